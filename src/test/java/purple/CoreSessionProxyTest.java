package purple;

import static org.junit.jupiter.api.Assertions.*;

import core.ListElem;
import core.ObjectStoreException;
import core.StringElem;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.rmi.RemoteException;
import java.rmi.registry.LocateRegistry;
import java.rmi.registry.Registry;
import java.rmi.server.UnicastRemoteObject;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import org.junit.jupiter.api.Test;

/**
 * A client naming another host gets a proxy session that forwards to a session of the service on
 * that host. Here the other host is 127.0.0.2: its registry must be on the port the service looks
 * it up on, rmi.registry.port of mvclient.properties.
 */
class CoreSessionProxyTest {
   @Test
   void callsThroughTheProxyReachTheRemoteSession() throws Exception {
      System.setProperty("java.rmi.server.hostname", "127.0.0.1");
      Properties client = new Properties();
      client.load(CoreServiceFactory.class.getResourceAsStream("/mvclient.properties"));
      // The far registry has to sit on this port, because that is where the local service looks up
      // 127.0.0.2.
      int farPort = Integer.parseInt(client.getProperty("rmi.registry.port"));
      InetAddress far = InetAddress.getByName("127.0.0.2");
      List<String> asked = new ArrayList<String>();
      List<CoreSession> farSessions = new ArrayList<CoreSession>();
      CoreServiceImpl farService = new CoreServiceImpl(CoreServiceFactory.DEFAULT_SERVICE_TYPE) {
         {
            // Instance initializer: it runs after the superclass constructor, so this service
            // reports the far address as its own.
            _serviceAddress = far;
         }

         // Records only after super returns, so a request that throws leaves both lists unchanged.
         public CoreSession requestSession(String clientaddr) throws RemoteException {
            CoreSession session = super.requestSession(clientaddr);
            asked.add(clientaddr);
            farSessions.add(session);
            return session;
         }
      };
      Registry farRegistry = LocateRegistry.createRegistry(farPort, null, p -> new ServerSocket(p, 50, far));
      int port = CoreSessionLocalTest.freePort();
      Registry registry = LocateRegistry.createRegistry(port);
      try {
         farRegistry.rebind("CoreService", farService);
         registry.rebind("CoreService", CoreServiceLocal.getInstance());

         // The far host is passed as the client address, so asked must then hold exactly that one
         // string.
         CoreSession proxy = CoreServiceFactory.getInstance().getCoreService("127.0.0.1", port).requestSession("127.0.0.2");
         assertEquals(List.of("127.0.0.2"), asked);
         proxy.instantiate("Object", "proxyObj", new ListElem());
         proxy.getObject("proxyObj").setAttribute("color", new StringElem("red"));
         assertEquals("red", farSessions.get(0).getAttribute("proxyObj", "color").stringValue());

         // After the release, the far session itself refuses calls with "Session released", which
         // shows the release was forwarded.
         proxy.releaseSession();
         ObjectStoreException e = assertThrows(ObjectStoreException.class,
            () -> farSessions.get(0).callRule("CallMethod", CoreSessionLocalTest.list("proxyObj", "color")));
         assertEquals("Session released", e.getMessage());
      } finally {
         // Forced unexport, so no pending call can keep a registry or the far service exported
         // after the test.
         UnicastRemoteObject.unexportObject(registry, true);
         UnicastRemoteObject.unexportObject(farRegistry, true);
         UnicastRemoteObject.unexportObject(farService, true);
      }
   }
}
