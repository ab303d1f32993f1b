/*
 * Creates a throwaway RSA PKCS12 keystore with the JDK's keytool before all tests. It points the
 * JSSE keystore and truststore properties at that one file and binds the plain CoreService and the
 * SSL CoreService3 in a registry on a free loopback port. The test asks the factory for a secure
 * session, checks that its stub carries the SSL client socket factory, and round-trips an
 * attribute. It then checks that a later plain lookup still gets the plain socket factory. The
 * JSSE properties are cleared after all tests so that later classes do not inherit them.
 */
package purple.ssl;

import static org.junit.jupiter.api.Assertions.*;

import core.ListElem;
import core.StringElem;

import java.io.File;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.rmi.registry.LocateRegistry;
import java.rmi.registry.Registry;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import purple.CoreObject;
import purple.CoreServiceFactory;
import purple.CoreServiceLocal;
import purple.CoreSession;

/** The SSL service (CoreService3): its sessions talk over SSL with a keystore made by keytool. */
class SSLCoreServiceTest {
   /**
    * Property names, index-matched with the values array in the setup; the same list is cleared
    * afterwards.
    */
   static final String[] KEYS = { "javax.net.ssl.keyStore", "javax.net.ssl.keyStorePassword",
      "javax.net.ssl.trustStore", "javax.net.ssl.trustStorePassword" };
   static int port;

   @BeforeAll
   static void keystoreAndRegistry() throws Exception {
      // A fresh temp directory each run, so keystores from earlier runs never collide.
      File keystore = new File(Files.createTempDirectory("rmissl").toFile(), "server.p12");
      Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair",
         "-alias", "server", "-keyalg", "RSA", "-dname", "CN=127.0.0.1", "-validity", "2",
         "-storetype", "PKCS12", "-keystore", keystore.getPath(), "-storepass", "rmissl1",
         "-keypass", "rmissl1").inheritIO().start();
      // keytool must exit with 0, since a failed run leaves no usable keystore.
      assertEquals(0, keytool.waitFor());
      String[] values = { keystore.getPath(), "rmissl1", keystore.getPath(), "rmissl1" };
      for (int i = 0; i < KEYS.length; i++) System.setProperty(KEYS[i], values[i]);

      System.setProperty("java.rmi.server.hostname", "127.0.0.1");
      // Binding port 0 yields a free port. The socket is closed before the registry takes that
      // port.
      try (ServerSocket s = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
         port = s.getLocalPort();
      }
      Registry registry = LocateRegistry.createRegistry(port);
      registry.rebind("CoreService", CoreServiceLocal.getInstance());
      registry.rebind("CoreService3", SSLCoreService.getInstance());
   }

   @AfterAll
   static void clearKeys() {
      for (String key : KEYS) System.clearProperty(key);
   }

   @Test
   void sslSessionServesCalls() throws Exception {
      CoreSession s = CoreServiceFactory.getInstance()
         .getCoreService("127.0.0.1", port, CoreServiceFactory.SECURE_SERVICE_TYPE).requestSession("");
      // A stub's toString includes its client socket factory class, which is how SSL is told apart
      // from plain here.
      assertTrue(s.toString().contains("RMISSLClientSocketFactory"), s.toString());
      s.instantiate("Object", "sslObj", new ListElem());
      CoreObject handle = s.getObject("sslObj");
      handle.setAttribute("x", new StringElem("over ssl"));
      assertEquals("over ssl", s.getAttribute("sslObj", "x").stringValue());
      s.releaseSession();

      // a later plain lookup still finds the plain service
      CoreSession plain = CoreServiceFactory.getInstance().getCoreService("127.0.0.1", port).requestSession("");
      assertTrue(plain.toString().contains("purple.DefaultRMISocketFactory"), plain.toString());
      plain.releaseSession();
   }
}
