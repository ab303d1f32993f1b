/*
 * Pairs an object id with the CoreSession that reaches that object, so callers can call methods,
 * read and write attributes, and add or remove observers without repeating the id. Every call
 * forwards to the session with _objectId as its first argument, and remote or store errors pass
 * straight through.
 */
package purple;

import core.Element;
import core.ListElem;
import core.ObjectStoreException;

import java.io.Serializable;
import java.rmi.RemoteException;

/**
 * A client's handle on one object of the store: its id and the session that reaches it.
 **/
public class CoreObject
  implements Serializable
{
  /**
   * Neither argument is checked, so a null session only fails on the first call.
   */
  public CoreObject(String objectId, CoreSession session)
  {
    _objectId = objectId;
    _session = session;
  }

  public String getObjectId() { return _objectId; }

  public CoreSession getSession() { return _session; }

  public Element callMethod(String method, ListElem arguments)
    throws RemoteException, ObjectStoreException
  {
    return _session.callMethod(_objectId, method, arguments);
  }

  public Element getAttribute(String attribute)
    throws RemoteException, ObjectStoreException
  {
    return _session.getAttribute(_objectId, attribute);
  }

  public void setAttribute(String attribute, Element value)
    throws RemoteException, ObjectStoreException
  {
    _session.setAttribute(_objectId, attribute, value);
  }

  public void addObserver(String event, CoreObserver observer)
    throws RemoteException, ObjectStoreException
  {
    _session.addObserver(_objectId, event, observer);
  }

  public void removeObserver(String event, CoreObserver observer)
    throws RemoteException, ObjectStoreException
  {
    _session.removeObserver(_objectId, event, observer);
  }

  private final String _objectId;
  private final CoreSession _session;
}
