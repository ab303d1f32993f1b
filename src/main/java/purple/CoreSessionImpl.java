package purple;

import core.Element;
import core.ListElem;
import core.ObjectStoreException;

import java.rmi.RemoteException;
import java.rmi.server.RMIClientSocketFactory;
import java.rmi.server.RMIServerSocketFactory;
import java.rmi.server.UnicastRemoteObject;

/**
 * CoreSession is the server-side implementation of the CoreSession
 * interface.
 **/
public abstract class CoreSessionImpl
  extends UnicastRemoteObject
  implements CoreSession
{
  /**
   * Not assigned by this class or CoreSessionLocal.
   */
  protected String _sessionType = null;

  //===================== interface methods ===============================

  /** 
   * Remove this CoreSession from the server
   **/
  public abstract void
    releaseSession()
    throws RemoteException;

  /** 
   * Create and return a CoreObject for a object in the ObjectStore
   *
   * @param objectId the id of the object to create a proxy to
   *
   * @return the CoreObject
   **/
  public abstract CoreObject
    getObject(String objectId)
    throws RemoteException;


  //-------------------------------------------------------------------
  // object method execution

  /**
   * Execute a rule.
   *
   * @param   ruleName      String name of the rule to execute
   * @param   arguments     ListElem with all parameters for method
   *
   * @see   core.ObjectConstants
   * @return  Object representing the method result 
   *
   * @throws  ObjectStoreException    if rule can't be executed
   **/
  public abstract Element
    callRule(String ruleName, ListElem arguments)
    throws RemoteException, ObjectStoreException;

  /**
   * Execute a method on the specified object, returning
   * the result to the caller.
   *
   * @param   objectId      ref of object requesting instance method execution
   * @param   method        String name of the method to execute
   * @param   arguments     Element with all parameters for method
   *
   * @see   core.ObjectConstants
   * @return  Object representing the method result 
   *
   * @throws  ObjectStoreException    if method can't be executed
   **/
  public abstract Element
    callMethod(String objectId, String method, ListElem arguments)
    throws RemoteException, ObjectStoreException;

  //---------------------------------------------
  // attribute interface
  
  /**
   * Get a single attribute value from the specified object, returning
   * the result to the caller.
   *
   * @param   objectId      ref of object receiving instance method execution
   * @param   attribute     name of the attribute
   *
   * @throws  ObjectStoreException    if attribute is not defined 
   **/
  public abstract Element
    getAttribute(String objectId, String attribute)
    throws RemoteException, ObjectStoreException;


  /**
   * Get several attribute values for this object, returning
   * the result to the sender
   *
   * @param   objectId      ref of object receiving instance method execution
   * @param   attributes    name of the attributes
   *
   * @throws  ObjectStoreException    if attribute is not defined 
   **/
  public abstract Element
    getAttributes(String objectId, ListElem attributes)
    throws RemoteException, ObjectStoreException;


  /**
   * Set a single attribute value for this object
   *
   * @param   objectId      ref of object receiving instance method execution
   * @param   attribute     name of the attribute
   * @param   value         new value for the attribute
   *
   * @throws  ObjectStoreException    if attribute is not defined 
   **/
  public abstract void
    setAttribute( String objectId, String attribute, Element value)
    throws RemoteException, ObjectStoreException;

  //---------------------------------------------
  // attribute interface
  
  /**
   * Get a single global attribute value, returning
   * the result to the caller.
   *
   * @param   attribute     name of the attribute
   *
   * @throws  ObjectStoreException    if attribute is not defined 
   **/
  public abstract Element
    getAttribute(String attribute)
    throws RemoteException, ObjectStoreException;


  /**
   * Get several global attribute values, returning
   * the result to the sender
   *
   * @param   attributes    name of the attributes
   *
   * @throws  ObjectStoreException    if attribute is not defined 
   **/
  public abstract Element
    getAttributes(ListElem attributes)
    throws RemoteException, ObjectStoreException;


  /**
   * Set a single global attribute value
   *
   * @param   attribute     name of the attribute
   * @param   value         new value for the attribute
   *
   * @throws  ObjectStoreException    if attribute is not defined 
   **/
  public abstract void
    setAttribute(String attribute, Element value)
    throws RemoteException, ObjectStoreException;

  /**
   * Add an observer of the specified on one or more objects. The observer
   * will have its <b>event</b> callback method called for any event notifications
   * of the type <b>event</b>.
   *
   * @param  objectId    Specified the objects(s) whose events should be observed.
   *                     This parameter may be a single object reference, or an
   *                     array of object references.
   * @param  event       Specifies the name(s) of the specific events that should
   *                     be observed. If this parameter is left blank, then all
   *                     events should match. Otherwise, this parameter can specify
   *                     a single event, or and array of events that should match.
   * @param  observer    the <b>CoreObserver<b> that will receive the <b>event<b>
   *                     notifications
   *
   * @throws ObjectStoreException if the specified object cannot be
   *                     referenced.
   **/
  public abstract void
    addObserver(String objectId, String event, CoreObserver observer)
    throws RemoteException, ObjectStoreException;


  /**
   * Remove an observer of the specified on one or more objects.
   *
   * @param  objectId    Specified the objects(s) whose events should be observed.
   *                     This parameter may be a single object reference, or an
   *                     array of object references.
   * @param  event       Specifies the name(s) of the specific events that should
   *                     be observed. If this parameter is left blank, then all
   *                     events should match. Otherwise, this parameter can specify
   *                     a single event, or and array of events that should match.
   * @param  observer    the <b>CoreObserver<b> that will receive the <b>event<b>
   *                     notifications
   *
   * @throws ObjectStoreException if the specified object cannot be
   *                     referenced.
   **/
  public abstract void
    removeObserver(String objectId, String event, CoreObserver observer)
    throws RemoteException, ObjectStoreException;


  /**
   * Instantiate an new ObjectStore object with the given name and
   * a method REF. Parameters can be as an templist.
   * 
   * @param  type        the class name of the object to instantiate
   * @param  name        the virtual objectId of the object to bind to
   * @param  parameters  a method REF that object should be bound to
   *
   * @throws ObjectStoreException if an error occurs while creating the new
   *      instance.
   **/
  public abstract void
    instantiate(String type, String name, ListElem parameters )
    throws RemoteException, ObjectStoreException;

  //===================================================================
  // CoreSessionImpl implementation (protected methods) 

  /** creates and exports a new CoreSession object **/
  CoreSessionImpl()
    throws RemoteException, ObjectStoreException
  {
    // UnicastRemoteObject exports the object on an anonymous port with default sockets during this
    // call. Remote calls can therefore arrive before the subclass constructor has finished.
    super();
  }

  /** creates and exports a new CoreSession object using the given port, 
   * client socket factory, and server socket factory. */
  CoreSessionImpl(int port, RMIClientSocketFactory csf, RMIServerSocketFactory ssf)
    throws RemoteException, ObjectStoreException
  {
    // Exports on the given port with the given socket factories; port 0 picks an anonymous port.
    // CoreSessionFactory passes 0 with plain or SSL factories according to the service type.
    super(port, csf, ssf);
  }
}
