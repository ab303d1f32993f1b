/*
 * A session exported in this process that relays each call to a CoreSession on another host. The
 * port and socket factories go to CoreSessionImpl's constructor. Every session call is overridden
 * to forward to _remote, except getObject, which stays local.
 */
package purple;

import core.Element;
import core.ListElem;
import core.ObjectStoreException;

import java.rmi.RemoteException;
import java.rmi.server.RMIClientSocketFactory;
import java.rmi.server.RMIServerSocketFactory;
import java.rmi.server.UnicastRemoteObject;

/**
 * A session exported here that forwards every call to a session on another host.
 **/
class CoreSessionProxy
  extends CoreSessionImpl
{
  CoreSessionProxy(int port, RMIClientSocketFactory csf, RMIServerSocketFactory ssf, CoreSession remote)
    throws RemoteException
  {
    super(port, csf, ssf);
    _remote = remote;
  }

  /**
   * Releases the remote session first, then unexports this proxy with force true, which drops it
   * even while calls are in progress. If the remote release throws, the proxy stays exported.
   */
  public void releaseSession()
    throws RemoteException
  {
    _remote.releaseSession();
    UnicastRemoteObject.unexportObject(this, true);
  }

  /**
   * Not forwarded: the handle names this proxy, so calls made through it are also relayed from
   * here.
   */
  public CoreObject getObject(String objectId)
    throws RemoteException
  {
    return new CoreObject(objectId, this);
  }

  public Element callRule(String ruleName, ListElem arguments)
    throws RemoteException, ObjectStoreException
  {
    return _remote.callRule(ruleName, arguments);
  }

  public Element callMethod(String objectId, String method, ListElem arguments)
    throws RemoteException, ObjectStoreException
  {
    return _remote.callMethod(objectId, method, arguments);
  }

  public Element getAttribute(String objectId, String attribute)
    throws RemoteException, ObjectStoreException
  {
    return _remote.getAttribute(objectId, attribute);
  }

  public Element getAttributes(String objectId, ListElem attributes)
    throws RemoteException, ObjectStoreException
  {
    return _remote.getAttributes(objectId, attributes);
  }

  public void setAttribute(String objectId, String attribute, Element value)
    throws RemoteException, ObjectStoreException
  {
    _remote.setAttribute(objectId, attribute, value);
  }

  public Element getAttribute(String attribute)
    throws RemoteException, ObjectStoreException
  {
    return _remote.getAttribute(attribute);
  }

  public Element getAttributes(ListElem attributes)
    throws RemoteException, ObjectStoreException
  {
    return _remote.getAttributes(attributes);
  }

  public void setAttribute(String attribute, Element value)
    throws RemoteException, ObjectStoreException
  {
    _remote.setAttribute(attribute, value);
  }

  public void addObserver(String objectId, String event, CoreObserver observer)
    throws RemoteException, ObjectStoreException
  {
    // The observer is passed on unchanged.
    _remote.addObserver(objectId, event, observer);
  }

  public void removeObserver(String objectId, String event, CoreObserver observer)
    throws RemoteException, ObjectStoreException
  {
    _remote.removeObserver(objectId, event, observer);
  }

  public void instantiate(String type, String name, ListElem parameters)
    throws RemoteException, ObjectStoreException
  {
    _remote.instantiate(type, name, parameters);
  }

  /**
   * The session every call is relayed to; it is set once at construction.
   */
  private final CoreSession _remote;
}
