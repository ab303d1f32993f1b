package purple;

import java.rmi.Remote;
import java.rmi.RemoteException;

/**
 * The remote entry point of the server: hands out CoreSessions.
 **/
public interface CoreService
  extends Remote
{
  /** create and return a CoreSession for the client host **/
  public CoreSession requestSession(String clientaddr)
    throws RemoteException;
}
