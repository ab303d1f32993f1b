/*
 * Client half of the SSL socket factory pair for sessions. Each socket comes from a fresh TLS
 * context using default trust, and server sockets are delegated to RMISSLServerSocketFactory.
 * Because equality is by class, every instance counts as the same factory.
 */
package purple.ssl;

import java.io.IOException;
import java.io.Serializable;
import java.net.ServerSocket;
import java.net.Socket;
import java.rmi.server.RMISocketFactory;

import javax.net.ssl.SSLContext;

/**
 * SSL client sockets for sessions, trusting the JSSE trust store settings
 * (javax.net.ssl.trustStore...), read when the socket is made. Serializable: it travels with the
 * session stub.
 **/
public class RMISSLClientSocketFactory
  extends RMISocketFactory
  implements Serializable
{
  public static RMISocketFactory getInstance()
  {
    return _instance;
  }

  public Socket createSocket(String host, int port)
    throws IOException
  {
    try {
      SSLContext context = SSLContext.getInstance("TLS");
      // Null key managers, trust managers and random source select the defaults, so trust comes
      // from the JSSE settings in force at this call.
      context.init(null, null, null);
      return context.getSocketFactory().createSocket(host, port);
    } catch ( IOException e ) {
      throw e;
    } catch ( Exception e ) {
      // Any other failure, such as a missing TLS provider, is wrapped so callers only see
      // IOException.
      throw new IOException(e.getMessage(), e);
    }
  }

  public ServerSocket createServerSocket(int port)
    throws IOException
  {
    return RMISSLServerSocketFactory.getInstance().createServerSocket(port);
  }

  public boolean equals(Object other)
  {
    return other != null && other.getClass() == getClass();
  }

  public int hashCode()
  {
    return getClass().hashCode();
  }

  private static final RMISSLClientSocketFactory _instance = new RMISSLClientSocketFactory();
}
