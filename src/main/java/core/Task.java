package core;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import logging.Severity;
import logging.log;

/**
 * A task is an object used by the ObjectStore to make (possibly)
 * asynchronous rule calls.
 */
public class Task implements Comparable {
  /**
   * The priority that the core gives to any task for which it
   * is important to get a result as quickly as possible.
   */
  public static final int HIGH_CORE_PRIORITY = 6;

  /**
   * The priority given to normal implicit core tasks.
   */
  public static final int NORMAL_CORE_PRIORITY = 4;

  /**
   * The priority given to background core tasks.
   */
  public static final int LOW_CORE_PRIORITY = 2;

  /**
   * The priority that the core gives to any task that should not
   * be run unless there is nothing else to do.
   */
  public static final int LOWEST_CORE_PRIORITY = 0;

  /**
   * _isFirstRun separates the single rule execution from later resumes; _isFirstReschedule limits
   * the priority bump in invokeBlockingResult() to one.
   */
  private boolean _isFirstReschedule = true, _isFirstRun = true;

  private String _ruleName;

  private ListElem _params;

  /**
   * The thread suspended in invokeBlockingResult() waits on this monitor, and run() notifies it
   * when a scheduler thread picks the task up again.
   */
  private Object _blockSync = new Object();

  /**
   * Guards _result and _exception; getResult() waits here until one of them is set.
   */
  private Object _resultSync = new Object();

  private Element _result = null;

  private ObjectStoreException _exception = null;

  /**
   * Used by yield(): the task goes through a full reschedule cycle without doing any work.
   */
  private final static Runnable NoopRunnable = new Runnable() {
    public Object run() {
      return null;
    }
  };

  // generate unique ids for all tasks
  private static long _idGenerator = 0;

  // each task needs a different id
  long _uniqueID;

  // priority of the task; bigger is more important
  private int _priority = NORMAL_CORE_PRIORITY;

  // each task has a map of attributes
  private final Map _attributes = Collections.synchronizedMap(new HashMap());

  /**
   * Schedules the task for execution by the TaskScheduler.
   */
  public void start() {
    TaskScheduler.getInstance().schedule(this);
  }

  /**
   * This calls invokeBlockingResult() with a noop Runnable.
   */
  public void yield() {
    // With an empty queue there is nothing to give way to, so yield() returns at once without
    // rescheduling.
    if (TaskScheduler.getInstance().getTaskQueueSize() > 0) {
      Task.getCurrentTask().invokeBlockingResult(NoopRunnable);
    }
  }

  /**
   * Sleeps for millis milliseconds.
   */
  public void sleep(final long millis) {
    // The sleep runs inside invokeBlockingResult(), so another scheduler thread is started and
    // other tasks keep running meanwhile. An interrupted sleep is ignored.
    Task.getCurrentTask().invokeBlockingResult(new Runnable() {
      public Object run() {
        try {
          Thread.sleep(millis);
        } catch(Exception e) {
          // Do nothing.
        }
        return null;
      }
    });
  }

  /**
   * This method allows a rule to yield control while running so
   * that it can be resumed later.  A call to this method will
   * invoke the passed Runnable.
   *
   * Before running the Runnable, another scheduler thread is
   * requested so that other tasks can keep running while this
   * one blocks.
   *
   * After the Runnable returns, the task is placed back into
   * the TaskScheduler and this thread waits until a scheduler
   * thread picks the task up again.
   *
   * @return the object returned by Runnable.run()
   */
  public Object invokeBlockingResult(Runnable r) {
    // There is one _currentTask field for the whole scheduler, so it is cleared while this thread
    // runs outside it. The finally block restores it.
    TaskScheduler.getInstance()._currentTask = null;
    // Keeps the pool from shrinking while this thread is blocked. The matching releaseThread()
    // happens in run() when the task is resumed.
    TaskScheduler.getInstance().requestThread();
    Object result = null;
    // first run the block
    try {
       // Anything thrown by the Runnable is logged and swallowed, and the result stays null.
       result = r.run();
    } catch(Throwable t){
      log.dump("core.task", Severity.CRITICAL, "Exception in invokeBlockingResult() running runnable", t);
    }

    try {
      // now reschedule this task and wait until a scheduler thread
      // runs it again
      synchronized (_blockSync) {
        if (_isFirstReschedule) {
          // The first reschedule raises the priority by one, e.g. NORMAL_CORE_PRIORITY 4 becomes
          // 5, so a resumed task sorts ahead of new tasks of its base priority. Later reschedules
          // keep 5.
          _priority++;
          _isFirstReschedule = false;
        }
        // Scheduling inside _blockSync matters: run() must take the same monitor to notify, so the
        // wake-up cannot arrive before wait() has released it.
        TaskScheduler.getInstance().schedule(this);
        // this thread blocks here until run() wakes it up.
        _blockSync.wait();
      }
    } catch (InterruptedException ignore) {
      // In case this is interrupted, return what the Runnable produced.
      return result;
    }
    finally{
      // Runs on both the normal and the interrupted path.
      TaskScheduler.getInstance()._currentTask = this;
    }

    return result;
  }
  
  /**
   * A version of this method that takes in a java.lang.Runnable r.
   * Creates a Task.Runnable out of the java.lang.Runnable.
   * 
   * @param r The java.lang.Runnable to run.
   */
  public void invokeBlocking(final java.lang.Runnable r) {
    invokeBlockingResult(new Runnable() {
      public Object run() {
        r.run();
        return null;
      }    
    });
  }

  /**
   * Gets the current running task.  Will return null if this method
   * is not being executed in a running Task thread.
   */
  public static Task getCurrentTask() {
    return TaskScheduler.getInstance().getCurrentTask();
  }

  public Task(String name, ListElem params) {
    this(name, params, NORMAL_CORE_PRIORITY);
  }

  public Task(String name, ListElem params, int pri) {
    _ruleName = name;
    _params = params;
    _priority = pri;

    // Synchronize on the class to make sure there's no way any two
    // tasks ever get the same id.
    synchronized (this.getClass()) {
      // Ids rise in construction order and break ties in compareTo().
      _uniqueID = _idGenerator++;
    }
  }

  /**
   * Runs the task in the calling scheduler thread.  On the first run
   * the rule is executed; on later runs the thread blocked in
   * invokeBlockingResult() is woken up.
   *
   * @return true if the calling scheduler thread should exit
   */
  boolean run() {
    boolean removeMe = false;
    if (_isFirstRun) {
      // Marked current and running before the rule call, so code inside the rule can find its
      // task.
      TaskScheduler.getInstance()._currentTask = this;
      TaskScheduler.getInstance()._runningTasks
          .add(this);
      _isFirstRun = false;
      // this part only runs once
      try {
        Element e = ObjectStore.callRule(_ruleName, _params);
        // The result is externalized with a null root.
        setResult(e.externalize(null));
      } catch (ObjectStoreException ose) {
        setException(ose);
      } catch (Exception e) {
        log.dump("core.task", Severity.ERROR,
            "Exception executing rule " + _ruleName, e);
        // Every failure is turned into an ObjectStoreException so that threads blocked in
        // getResult() wake up.
        setException(new ObjectStoreException("Exception executing " + _ruleName, e));
      } catch (Error e) {
        log.dump("core.task", Severity.CRITICAL,
            "Error executing rule " + _ruleName, e);
        setException(new ObjectStoreException("Exception executing " + _ruleName, e));
        // The rethrown Error leaves the scheduler thread's loop and ends that thread, so a
        // replacement is started first.
        TaskScheduler.getInstance().requestThread();
        throw e;
      } finally{
        // Always undone, whether the rule returned or threw.
        TaskScheduler.getInstance()._runningTasks.remove(this);
        TaskScheduler.getInstance()._currentTask = null;
      }
    } else {
      // Resume path: the blocked thread continues the rule, the thread it asked for is released,
      // and this scheduler thread exits by returning true.
      synchronized (_blockSync) {
        // otherwise, it's being resumed after blocking
        _blockSync.notifyAll();
        // we've offloaded this to a different thread, so it's time to
        // re-adjust our thread pool size.
        TaskScheduler.getInstance().releaseThread();
        removeMe = true;
      }
    }

    // if it was unblocked, the calling scheduler thread exits
    return removeMe;
  }

  void setResult(Element e) {
    synchronized (_resultSync) {
      _result = e;
      _resultSync.notifyAll();
    }
  }

  void setException(ObjectStoreException ose){
    synchronized (_resultSync) {
      _exception = ose;
      _resultSync.notifyAll();
    }
  }

  /**
   * This is a blocking method: it will not return until the task
   * has completed running.
   *
   * @return the Element result of the execution of the Task
   */
  public Element getResult() throws ObjectStoreException {
    try {
      synchronized (_resultSync) {
        while (true) {
          // The loop covers spurious wake-ups. An exception takes precedence over a result.
          if (_result != null || _exception != null) {
            break;
          }
          _resultSync.wait();
        }
      }
    } catch (InterruptedException ie) {
      Thread.currentThread().interrupt();
      throw new ObjectStoreException("Interrupted waiting for " + _ruleName, ie);
    }
    if(_exception != null) {
    	throw _exception;
    }  
    return _result;
  }

  /**
   * Determines whether or not the Task is complete.
   * 
   * @return True if the Task has a result or an exception.
   */
  public boolean isDone(){
    return (_result != null || _exception != null);
  }
  
  public String toString() {
    return "Task(" + _isFirstRun + "): " + _ruleName + ": " +
      _params.print("params",2);
  }

  /**
   * @return the priority of the task
   */
  public int getPriority() {
    return _priority;
  }

  /**
   * @return the unique ID of the Task
   */
  public long getUniqueID() {
    return _uniqueID;
  }

  /**
   * @return true if this Task has not started running yet, false otherwise
   */
  public boolean isFirstRun() {
    return _isFirstRun;
  }
  
  // @see java.lang.Comparable#compareTo(java.lang.Object)
  public int compareTo(Object o) {
    // a higher priority task takes precedence over a lower
    if (_priority > ((Task) o).getPriority()) {
      // A higher priority sorts first. Returning 0 only for the same id matters, because the
      // TreeSet queues would treat equal tasks as duplicates and drop one.
      return -1;
    } else if (_priority < ((Task) o).getPriority()) {
      return 1;
    }

    // break ties with the unique ID, making the lower id glomp first
    if (_uniqueID < ((Task) o).getUniqueID()) {
      return -1;
    } else if (_uniqueID > ((Task) o).getUniqueID()) {
      return 1;
    }

    // no priority or uniqueness distinctions-- they're equal.
    return 0;
  }

  /**
   * Adds a new attribute to the Task.
   * 
   * @param key
   * @param val
   * @return the old value of the key if one existed, otherwise null
   */
  public Object addAttribute(String key, Object val){
    return _attributes.put(key, val);
  }

  /**
   * Removes an attribute from the Task.
   * 
   * @param key
   * @return the removed attribute's value if it existed, otherwise null
   */
  public Object removeAttribute(String key){
    return _attributes.remove(key);
  }

  /**
   * @param key
   * @return returns the value of the attribute or null if it doesn't exist
   */
  public Object getAttribute(String key){
    return _attributes.get(key);
  }

  /**
   * Unlike java.lang.Runnable, run() returns a value, which invokeBlockingResult() hands back.
   */
  public static interface Runnable {
    public Object run();
  }
}
