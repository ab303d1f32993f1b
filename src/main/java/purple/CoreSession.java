/*
 * Remote interface for one client session with the object store. It covers releasing the session,
 * getting CoreObject handles, calling rules and object methods, reading and writing attributes,
 * managing observers, and creating objects. Every call except releaseSession and getObject can
 * also throw ObjectStoreException.
 */
package purple;

import core.Element;
import core.ListElem;
import core.ObjectStoreException;

import java.rmi.Remote;
import java.rmi.RemoteException;

/**
 * A client's session with the object store. See CoreSessionImpl for the meaning of each call.
 **/
public interface CoreSession
  extends Remote
{
  public void releaseSession()
    throws RemoteException;

  public CoreObject getObject(String objectId)
    throws RemoteException;

  public Element callRule(String ruleName, ListElem arguments)
    throws RemoteException, ObjectStoreException;

  public Element callMethod(String objectId, String method, ListElem arguments)
    throws RemoteException, ObjectStoreException;

  public Element getAttribute(String objectId, String attribute)
    throws RemoteException, ObjectStoreException;

  public Element getAttributes(String objectId, ListElem attributes)
    throws RemoteException, ObjectStoreException;

  public void setAttribute(String objectId, String attribute, Element value)
    throws RemoteException, ObjectStoreException;

  /**
   * Unlike the overloads above, these take no object id; what they address is decided by the
   * implementing session.
   */
  public Element getAttribute(String attribute)
    throws RemoteException, ObjectStoreException;

  public Element getAttributes(ListElem attributes)
    throws RemoteException, ObjectStoreException;

  public void setAttribute(String attribute, Element value)
    throws RemoteException, ObjectStoreException;

  /**
   * The observer is a remote CoreObserver, reached through its event method.
   */
  public void addObserver(String objectId, String event, CoreObserver observer)
    throws RemoteException, ObjectStoreException;

  public void removeObserver(String objectId, String event, CoreObserver observer)
    throws RemoteException, ObjectStoreException;

  /**
   * Creates an object called name of the given type, handing parameters to it.
   */
  public void instantiate(String type, String name, ListElem parameters)
    throws RemoteException, ObjectStoreException;
}
