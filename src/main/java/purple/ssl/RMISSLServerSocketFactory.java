/*
 * Server half of the SSL socket factory pair. Each server socket gets a TLS context built from the
 * key store named by javax.net.ssl.keyStore, read again on every call. Client sockets are
 * delegated to RMISSLClientSocketFactory, and equality by class makes all instances count as one
 * factory.
 */
package purple.ssl;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.net.ServerSocket;
import java.net.Socket;
import java.rmi.server.RMISocketFactory;
import java.security.KeyStore;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * SSL server sockets for sessions, with the key of the JSSE key store settings
 * (javax.net.ssl.keyStore, keyStorePassword, keyStoreType), read when the socket is made.
 **/
public class RMISSLServerSocketFactory
  extends RMISocketFactory
  implements Serializable
{
  public static RMISocketFactory getInstance()
  {
    return _instance;
  }

  public ServerSocket createServerSocket(int port)
    throws IOException
  {
    try {
      // With no password property, an empty password is used both to load the store and to unlock
      // its keys.
      char[] password = System.getProperty("javax.net.ssl.keyStorePassword", "").toCharArray();
      KeyStore keyStore = KeyStore.getInstance(System.getProperty("javax.net.ssl.keyStoreType", KeyStore.getDefaultType()));
      // If the keyStore property is missing, this constructor throws NullPointerException, which
      // the catch below wraps as an IOException.
      InputStream in = new FileInputStream(System.getProperty("javax.net.ssl.keyStore"));
      try {
        keyStore.load(in, password);
      } finally {
        in.close();
      }
      KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
      keys.init(keyStore, password);
      SSLContext context = SSLContext.getInstance("TLS");
      // Only key managers are given; null trust managers select the default trust settings.
      context.init(keys.getKeyManagers(), null, null);
      return context.getServerSocketFactory().createServerSocket(port);
    } catch ( IOException e ) {
      throw e;
    } catch ( Exception e ) {
      throw new IOException(e.getMessage(), e);
    }
  }

  public Socket createSocket(String host, int port)
    throws IOException
  {
    return RMISSLClientSocketFactory.getInstance().createSocket(host, port);
  }

  public boolean equals(Object other)
  {
    return other != null && other.getClass() == getClass();
  }

  public int hashCode()
  {
    return getClass().hashCode();
  }

  private static final RMISSLServerSocketFactory _instance = new RMISSLServerSocketFactory();
}
