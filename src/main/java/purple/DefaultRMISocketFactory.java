package purple;

import java.io.IOException;
import java.io.Serializable;
import java.net.ServerSocket;
import java.net.Socket;
import java.rmi.server.RMISocketFactory;

/**
 * Plain TCP sockets for sessions. Serializable, since the session stub carries it to the client;
 * all instances are equal, so sessions share one listening port.
 **/
public class DefaultRMISocketFactory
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
    return new Socket(host, port);
  }

  public ServerSocket createServerSocket(int port)
    throws IOException
  {
    return new ServerSocket(port);
  }

  public boolean equals(Object other)
  {
    return other != null && other.getClass() == getClass();
  }

  public int hashCode()
  {
    return getClass().hashCode();
  }

  private static final DefaultRMISocketFactory _instance = new DefaultRMISocketFactory();
}
