package purple;

import core.ObjectStoreException;

import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.UnknownHostException;
import java.rmi.NotBoundException;
import java.rmi.RemoteException;
import java.rmi.server.UnicastRemoteObject;

/**
 * Implements the administrative portion of a remote CoreService server.
 *
 **/
public abstract class CoreServiceImpl
  extends UnicastRemoteObject
  implements CoreService
{
  //
  //
  //---------------------------------------------------------------------
  // client interface

  /**
   * create and return a CoreSession for the client host
   *
   * @param clientaddr the address of the remote host requesting the CoreSession
   *
   * @return the CoreSession 
   **/
  public CoreSession requestSession(String clientaddr)
    throws RemoteException
  {
    InetAddress clientHost;
    // An empty address means "this host": it resolves to the service's own address and so gives a
    // local session. A null clientaddr is not accepted here.
    if ( clientaddr.length() == 0 ) {
      clientHost = _serviceAddress;
    } else {
      try {
        clientHost = InetAddress.getByName(clientaddr);
      } catch (UnknownHostException e) {
        throw new RemoteException(e.getMessage(),e);
      }
    }
    CoreSession session = null;
    // create a local session if address is the service address
    if ( _serviceAddress.equals(clientHost) ) {
      try {
        session = CoreSessionFactory.getInstance().getCoreSession(CoreSessionFactory.DEFAULT_SESSION_TYPE,
          _serviceType );
      } catch ( Exception e ) {
        throw new RemoteException(e.getMessage(),e);
      }
    } else {
      // get the CoreService on the client host
      try {
        // For a remote client, ask the CoreService on that host for a session there, then wrap it
        // in a proxy session here.
        CoreService coreService = CoreServiceFactory.getInstance().getCoreService(clientHost.getHostName());
        // if we get an interface to us, don't call ourself over the network
        if ( coreService.equals(this) ) {
          try {
            session = CoreSessionFactory.getInstance().getCoreSession(CoreSessionFactory.DEFAULT_SESSION_TYPE,
              _serviceType );
          } catch (Exception e) {
            throw new RemoteException(e.getMessage(),e);
          }
        } else {
          // Passing the client host's own name makes the address check on that host match, so it
          // hands back a local session rather than forwarding again.
          CoreSession localSession = coreService.requestSession(clientHost.getHostName());

          try {
            // The proxy is exported with this service's socket factories, chosen by _serviceType.
            session = CoreSessionFactory.getInstance().getCoreSession(CoreSessionFactory.PROXY_SESSION_TYPE, localSession, _serviceType );
          } catch (Exception e) {
            throw new RemoteException(e.getMessage(),e);
          }
        }
      } catch ( RemoteException e ) {
        // Rethrown as is so the general Exception handler below does not wrap it a second time.
        throw e;
      } catch ( NotBoundException e ) {
        throw new RemoteException(e.getMessage(),e);
      } catch ( MalformedURLException e ) {
        throw new RemoteException(e.getMessage(),e);
      } catch ( Exception e ) {
        throw new RemoteException(e.getMessage(),e);
      }
    }
    return session;
  }
  
  
  //---------------------------------------------------------------------
  // implementation 

  protected           InetAddress     _serviceAddress = null;
  protected           String          _serviceType = null;

  /** create a new CoreService of the given type **/
  public CoreServiceImpl(String type)
    throws RemoteException, ObjectStoreException
  {
      super();
      _serviceType = type;
      try {
        // Fixed at construction. Later changes to this host's address are not seen by
        // requestSession.
        _serviceAddress = InetAddress.getLocalHost();
      } catch ( Exception e ) {
        throw new RemoteException(e.getMessage(),e);
      }
  }
 
  
  //-------------------------------------------------------------------
  // local static
  private static final String TRACE_KEY = "purple.service";
}
