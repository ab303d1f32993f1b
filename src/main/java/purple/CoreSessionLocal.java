package purple;

import core.Element;
import core.ElementIterator;
import core.ListElem;
import core.MapElem;
import core.NotSupportedException;
import core.ObjectStoreException;
import core.StringElem;
import core.Task;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.rmi.RemoteException;
import java.rmi.ServerException;
import java.rmi.ServerRuntimeException;
import java.rmi.server.RMIClientSocketFactory;
import java.rmi.server.RMIServerSocketFactory;
import java.rmi.server.RemoteServer;
import java.rmi.server.ServerNotActiveException;
import java.rmi.server.Unreferenced;

import logging.Severity;
import logging.log;

import util.Parameter;
import util.RunnableScheduler;

/**
 * Server-side session that runs each request as a named Task. Unreferenced lets the RMI runtime
 * release the session once no client holds a reference.
 */
public class CoreSessionLocal
  extends CoreSessionImpl
  implements Unreferenced
{
  //
  //------------------------------------------------------------------
  // client interface

  /**
   * Initialize the CoreSession
   **/
  public void
    initialize()
  {
    // One scheduler per session; for example, session 3 gets a thread named
    // "CoreSession3EventThread". This relies on _uniqueId being set before initialize runs.
    _scheduler = new RunnableScheduler(new RunnableScheduler.Options()
      .setName("CoreSession"+_uniqueId+"EventThread") );

    // get the number of event retries
    _eventRetries = Parameter.get("coreSession.event.retries", 0);
    // Negative values are clamped to 0, meaning one attempt and no retries.
    if (_eventRetries < 0)
      _eventRetries = 0;

    try {
      // getClientHost only works inside an RMI call. A session built in-process throws
      // ServerNotActiveException and is treated as local.
      _clientHost = RemoteServer.getClientHost();
      // if the client is on localhost, it does not count against the connection limit
      try {
        InetAddress clienthost = InetAddress.getByName(_clientHost);
        InetAddress localhost = InetAddress.getLocalHost();
        // Local if the client resolves to this host's address or to any loopback address. A host
        // that cannot be resolved stays non-local and is counted.
        if ( clienthost.getHostAddress().equals(localhost.getHostAddress()) ||
             clienthost.isLoopbackAddress() ) {
          _isLocalHost = true;
        }
      } catch ( UnknownHostException e ) { /* ignore */ }
      if ( ! _isLocalHost ) {
        // 0 or a negative value means no limit on non-local sessions.
        int maxSessions = Parameter.get("core.maxClientConnections",0);
        // The class lock guards the static counter. It is the same lock doRelease and id
        // allocation use.
        synchronized(this.getClass()) {
          if ( maxSessions > 0 && _numNonLocalSessions >= maxSessions ) {
            log.write(TRACE_KEY, Severity.WARNING, "Maximum number of non-local sessions reached: " + maxSessions);
            // a refused session is not counted, and is never released
            _released = true;
            _scheduler.shutdown();
            throw new ObjectStoreException("Maximum number of non-local sessions reached: " + maxSessions);
          }
          _numNonLocalSessions++;
        }
      }
    } catch (ServerNotActiveException e) {
      _clientHost = "<local>";
      _isLocalHost = true;
    }
        
    // Get the session object to show as instantiated.
    Task instantiate = new Task("Instantiate",
            new ListElem().add("Session")
                    .add("_sessions." + _sessionName)
                    .add(_clientHost)
                    .add(_sessionName) );
    // Registers the session as "_sessions.session:N" with its client host and name. The task's
    // result is not read.
    instantiate.start();
  }

  //-----------------------------------------------
  // object management

  /**
   * Release this CoreSession
   **/
  public void
    releaseSession()
    throws RemoteException, ObjectStoreException
  {
    // doRelease is idempotent, so calling this again after release does nothing.
    doRelease();
  }

  /** 
   * Create and return a CoreObject for a object in the ObjectStore
   *
   * @param objectId the id of the object to create a proxy to
   *
   * @throws ObjectStoreException if the session has been released
   **/
  public CoreObject
    getObject(String objectId)
    throws RemoteException, ObjectStoreException
  {
    // Reject work once released, because the scheduler and the registration are gone by then.
    if (_released) {
      throw new ObjectStoreException("Session released");
    }
    return new CoreObject(objectId, this);
  }
  
  /**
   * Execute a rule.
	 *
   * @param   ruleName      name of the rule to execute
   * @param   arguments     ListElem with all parameters for the rule
   *
	 * @see   core.ObjectConstants
   * @return  Object representing the method result 
   **/
  public Element
    callRule(String ruleName, ListElem arguments)
    throws RemoteException, ObjectStoreException
  {
    if (_released) {
      throw new ObjectStoreException("Session released");
    }
    // The attributes let the rule see the calling session, its name and the client host.
    Task task = new Task(ruleName, arguments);
    task.addAttribute("session", this);
    task.addAttribute("sessionId", _sessionName);
    task.addAttribute("clienthost",_clientHost);
    task.start();
    return task.getResult();
  }

  /**
   * Execute a method on the specified object, returning
   * the result to the caller.
   *
   * @param   objectId      ref of object requesting instance method execution
   * @param   method        name of the method to execute
   * @param   arguments     Element with all parameters for method
   *
   * @see   core.ObjectConstants
   * @return  Object representing the method result 
   **/
  public Element
    callMethod(String objectId, String method, ListElem arguments)
    throws RemoteException, ObjectStoreException
  {
    // objectId and method go ahead of the given arguments. For example, [x] becomes [objectId,
    // method, x] before the generic "CallMethod" rule runs.
    arguments.addChild(new StringElem(objectId),0);
    arguments.addChild(new StringElem(method),1);
    return callRule("CallMethod", arguments);
  }

  //---------------------------------------------------------------------
  // attribute client interface

  /**
   * Get a single attribute value from the specified object, returning
   * the result to the caller.
   *
   * @param   objectId      ref of object receiving instance method execution
   * @param   attribute     name of the attribute to retrieve
   *
   * @throws  ObjectStoreException if the attribute is not defined in the specified class
   **/
  public Element 
    getAttribute(String objectId, String attribute)
    throws RemoteException, ObjectStoreException
  {
    // An attribute read is a method call named after the attribute, with no arguments.
    return callMethod(objectId, attribute, new ListElem());
  }

  /**
   * Get several attribute values for this object, returning
   * the result to the sender
   *
   * @param   objectId      ref of object receiving instance method execution
   * @param   attributes    name of the attribute to retrieve
   *
   * @throws  ObjectStoreException if the attribute is not defined in the specified class
   **/
  public Element
    getAttributes(String objectId, ListElem attributes)
    throws RemoteException, ObjectStoreException
  {
    // Per-attribute ObjectStoreExceptions are logged and skipped, so the map simply lacks those
    // keys. A RemoteException still aborts the whole call.
    ElementIterator it;
    MapElem     values= new MapElem();
    String  attribute;
    
    it = attributes.iterator();
    while ( it.hasNext() == true ) {
      attribute = it.next().stringValue();
      try {
        values.addChild(attribute, getAttribute(objectId, attribute));
      } catch ( ObjectStoreException e ) {
        log.write(TRACE_KEY, Severity.INFORMATION, "Unable to get the " + attribute + " attribute.", e);
      }
    }
    return values;
  }

  /**
   * Set a single attribute value for this object
   *
   * @param   objectId      ref of object receiving instance method execution
   * @param   attribute     name of the attribute to set
   * @param   value         new value of attribute
   *
   * @throws  ObjectStoreException if the attribute is not defined in the specified class
   **/
  public void
    setAttribute( String objectId, String attribute, Element value)
    throws RemoteException, ObjectStoreException
  {
    callRule("SetAttribute", new ListElem()
             .add( new StringElem(objectId))
             .add( new StringElem(attribute))
             .add( value));
  }

  /**
   * Get a single global attribute value, returning
   * the result to the caller.
   *
   * @param   attribute     name of the attribute to retrieve
   *
   * @throws  ObjectStoreException if the attribute is not defined in the specified class
   **/
  public Element
    getAttribute(String attribute)
    throws RemoteException, ObjectStoreException
  {
    // A global attribute read runs the rule named by the attribute.
    return callRule(attribute, new ListElem());
  }

  /**
   * Get several global attribute values, returning
   * the result to the sender
   *
   * @param   attributes    name of the attribute to retrieve
   *
   * @throws  ObjectStoreException if the attribute is not defined in the specified class
   **/
  public Element
    getAttributes(ListElem attributes)
    throws RemoteException, ObjectStoreException
  {
    // Same partial-result rule as the per-object variant: failed attributes are left out of the
    // map.
    ElementIterator it;
    MapElem     values= new MapElem();
    String  attribute;
    
    it = attributes.iterator();
    while ( it.hasNext() == true ) {
      attribute = it.next().stringValue();
      try {
        values.addChild(attribute, getAttribute(attribute));
      } catch ( ObjectStoreException e ) {
        log.write(TRACE_KEY, Severity.INFORMATION, "Unable to get the " + attribute + " attribute.", e);
      }
    }
    return values;
  }

  /**
   * Setting a global attribute is not supported
   *
   * @param   attribute     name of the attribute to set
   * @param   value         new value of attribute
   *
   * @throws  NotSupportedException always
   **/
  public void
    setAttribute( String attribute, Element value)
    throws RemoteException, ObjectStoreException
  {
    // Always throws, whatever the arguments.
    throw new NotSupportedException("setAttribute not supported");
  }

  //--------------------------------------------------------------------------
  // notifications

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
  public void addObserver(String objectId, String event, CoreObserver observer)
          throws RemoteException, ObjectStoreException {
    // The observer travels inside the task arguments. Release removes all observers of this
    // session with a "RemoveAllObservers" task.
    callRule("AddObserver", new ListElem().add(objectId).add(event).add(observer));
  }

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
  public void removeObserver(String objectId, String event, CoreObserver observer)
          throws RemoteException, ObjectStoreException {
    callRule("RemoveObserver", new ListElem().add(objectId).add(event).add(observer));
  }

  /**
   * Create a new ObjectStore object with the given name and
   * a method REF. Parameters can be as an templist.
   * 
   * @param  type        the class name of the object to instantiate
   * @param  name        the objectId of the object to bind to
   * @param  parameters  a method REF that object should be bound to
   *
   * @throws ObjectStoreException if an error occurs while creating the new
   *      instance.
   **/
  public void instantiate(String type, String name, ListElem parameters )
          throws RemoteException, ObjectStoreException {
    // type and name are put at positions 0 and 1 ahead of the given parameters, as "Instantiate"
    // expects.
    parameters.addChild(new StringElem(type),0);
    parameters.addChild(new StringElem(name),1);
    callRule("Instantiate", parameters);
  }

  
  //===================================================================
  // implementation 
  private static final String TRACE_KEY = "purple.session";
  /**
   * Shared across all sessions and read and advanced only under the class lock. The first session
   * is "session:0".
   */
  private static long _lastId = 0;
  private boolean _released=false;
  private String _clientHost;
  /**
   * Counts non-local sessions toward core.maxClientConnections. It is lowered by doRelease.
   */
  private static int _numNonLocalSessions = 0;
  private boolean _isLocalHost = false;
  private final long _uniqueId;
  private final String _sessionName;
  RunnableScheduler _scheduler;
  private int _eventRetries;
  
  protected void
    finalize()
    throws Throwable
  {
    // Last-resort release. It does no work if the session was already released.
    doRelease();
  }

  /** do any cleanup needed when releasing the session **/
  public synchronized void doRelease() {
    // Explicit release, unreferenced, finalize and a failed event send can all reach here. The
    // synchronized method and the flag make the cleanup run once.
    if (!_released) {
      synchronized(getClass()) {
        if ( ! _isLocalHost ) {
          _numNonLocalSessions--;
        }
      }

      // Notifies the session's registered object that it is going away. Its result is read before
      // the session is marked released.
      Task task = new Task( "_sessions." + _sessionName +"._released",
                            new ListElem().add("release") );
      task.start();
      task.getResult();

      _released=true;
      // After this, sendEvent throws, because _released is already set.
      _scheduler.shutdown();
      new Task("RemoveAllObservers", new ListElem().add(this)).start();
    }
  }

  /**
   * Tells us this CoreSession is no longer referenced by anyone: remove it from the server
   **/
  public void
    unreferenced()
  {
    // Called by the RMI runtime when no client holds a reference to this session.
    doRelease();
  }
  
  /** creates and exports a new CoreSession object **/
  public CoreSessionLocal()
    throws RemoteException, ObjectStoreException
  {
    super();
    synchronized(getClass()) {
      // Allocated under the class lock so concurrent constructors get distinct ids.
      _uniqueId = _lastId++;
    }
    _sessionName = "session:" + _uniqueId;
    // Must follow the id and name assignment, since initialize uses both.
    initialize();
  }

  /** creates and exports a new CoreSession object using the given port, 
   * client socket factory, and server socket factory. */
  public CoreSessionLocal(int port, RMIClientSocketFactory csf, RMIServerSocketFactory ssf)
      throws RemoteException, ObjectStoreException
  {
    super(port, csf, ssf);
    synchronized(getClass()) {
      _uniqueId = _lastId++;
    }
    _sessionName = "session:" + _uniqueId;
    // Same order rule as the other constructor: the id and name must be set before initialize.
    initialize();
  }
  
  /** send the given event to the observer **/
  public void sendEvent( final CoreObserver observer, final String objName, final String event, final Element data )
    throws ObjectStoreException
  {
    // Fails fast once released instead of queueing work for a shut-down scheduler.
    if (_released) {
      throw new ObjectStoreException("Session released");
    }

    // send the event on the event thread
    _scheduler.schedule( new Runnable() {
      // Runs on the session's scheduler, so the caller does not wait on the remote observer.
      public void run() {
        int retry = 0;
        // With _eventRetries = 2, the attempts are numbered 0, 1 and 2. At most three sends happen
        // before the session is released.
        while ( retry <= _eventRetries ) {
          try {
            observer.event( objName, event,  data);
            // break if sent with no exception
            break;
          } catch ( ServerException e ) {
            // Both exception types extend RemoteException, so they must be caught before it. They
            // mean the call reached the observer and its own code failed. That is logged without a
            // retry, and the session is kept.
            log.dump(TRACE_KEY, Severity.WARNING,
              "Exception sending event to " +observer +
              "\nobject=" + objName +
              "\nevent=" + event +
              data.print("\ndata"), e);
            break;
          } catch ( ServerRuntimeException e ) {
            log.dump(TRACE_KEY, Severity.WARNING,
              "Exception sending event to " +observer +
              "\nobject=" + objName +
              "\nevent=" + event +
              data.print("\ndata"), e);
            break;
          } catch ( RemoteException e ) {
            log.dump(TRACE_KEY, Severity.ERROR,
              "Error sending event (" +retry+ ") to " +observer +
              "\nobject=" + objName +
              "\nevent=" + event +
              data.print("\ndata"), e);
            // Only a transport-level failure on the final attempt treats the observer as
            // unreachable and releases the whole session.
            if (retry == _eventRetries ) {
              log.write(TRACE_KEY, Severity.ERROR, "Releasing session");
              doRelease();
            } else { // sleep before next retry
              try {
                // Pause 100 ms between attempts. An interrupt only shortens the pause.
                Thread.currentThread().sleep(100L);
              } catch ( InterruptedException ee ) {
                // ignore
              }
            }
          }
          retry++;
        }
      }
    });
  }
}
