package core;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;

import logging.Severity;
import logging.log;

import util.Parameter;

/**
 * Singleton for scheduling Rule calls.
 *
 * @see core.Task
 */
public class TaskScheduler {

  /*
   * This queue sorts the tasks by priority and adheres to the rules of
   * Task.compareTo().  It is synchronized on _sync.
   */
  final SortedSet _taskQueue = new InstrumentedTreeSet();
  /**
   * Records the peak size. Each successful add grows the set by one, so incrementing whenever size
   * exceeds the recorded peak keeps the two equal at the peak.
   */
  private static final class InstrumentedTreeSet extends TreeSet {
    private long maximumSize = 0;
    
    public boolean add(final Object o){
      boolean succeeded = super.add(o);
      if(succeeded && shouldIncrement()){
        ++maximumSize;
      }
      return succeeded;
    }
    
    public long getMaximumSize(){
      return maximumSize;
    }
    private boolean shouldIncrement() {
      return this.size() > maximumSize;
    }
  }
  
  /**
   * Holds tasks that are being resumed. Each of them is also in _taskQueue, and whichever thread
   * type takes it removes it from both queues.
   */
  final SortedSet _blockingTaskQueue = new InstrumentedTreeSet();

  final Set _runningTasks = Collections.synchronizedSet(new HashSet());

  private Thread _schedulerThread = null;

  /**
   * A single field shared by all scheduler threads, set and cleared by Task.
   */
  Task _currentTask;

  /**
   * schedule() takes _blockingSync inside _sync. The scheduler threads take the two monitors one
   * after the other, never nested, so there is no opposite lock order.
   */
  final Object _sync = new Object();
  final Object _blockingSync = new Object();

  private int _threadCnt = 0;
  private int _taskThreadCnt = 0;
  private int _maxTaskThreadAllowed;
  private int _maxTaskThreadCnt = 0;

  private static final TaskScheduler _instance = new TaskScheduler();

  private TaskScheduler() {
    // figure out how many tasks you're allowed to run concurrently.
    // if this value is < 5, just run 5 no matter what
    _maxTaskThreadAllowed = Parameter.get("core.maxTasksAllowed", 32);
    // Values below 5 are raised to 5, e.g. a configured 2 allows 5.
    if (_maxTaskThreadAllowed < 5) {
      _maxTaskThreadAllowed = 5;
    }

    // start the first scheduler thread
    requestThread();
  }

  /**
   * Schedules a Task to be run by this scheduler.
   * 
   * @param task The task to be scheduled.
   */
  public void schedule(Task task) {
    synchronized (_sync) {
      // schedule processing for the Task
      _taskQueue.add(task);
      // A task that has run before is being resumed, so it also goes into the blocking queue where
      // MaxSchedulerThreads can reach it.
      if (!task.isFirstRun()) {
        synchronized (_blockingSync) {
          _blockingTaskQueue.add(task);
          _blockingSync.notifyAll();
        }
      }
      _sync.notifyAll();
    }
  }
  
  /**
   * Unschedules a previously scheduled Task.  This only works if the
   * task has not yet been picked up by a worker thread.
   */
  public boolean unschedule(Task task) {
    synchronized (_sync) {
      return _taskQueue.remove(task);
    }
  }

  /**
   * @return the TaskScheduler instance.
   */
  public static TaskScheduler getInstance() {
    return _instance;
  }

  /**
   * Starts one more scheduler thread.
   */
  synchronized void requestThread() {
    ++_taskThreadCnt;
    if (_taskThreadCnt > _maxTaskThreadCnt) {
      _maxTaskThreadCnt = _taskThreadCnt;
    }

    // Once the count reaches the cap, new threads are MaxSchedulerThreads. These only resume
    // blocked tasks, so no new rule calls start beyond the cap. With the default 32, the 32nd
    // concurrent thread is the first of this kind.
    if (_taskThreadCnt >= _maxTaskThreadAllowed) {
      _schedulerThread = new MaxSchedulerThread(this);
      _schedulerThread.setName("MaxTaskThread" + (++_threadCnt));
    } else {
      _schedulerThread = new SchedulerThread(this);
      _schedulerThread.setName("TaskThread" + (++_threadCnt));
    }
    // the thread priority comes from the parameters
    try {
      // Thread.setPriority() rejects values outside Thread.MIN_PRIORITY..MAX_PRIORITY. In that
      // case the thread keeps its default priority.
      _schedulerThread.setPriority(Parameter
          .get("core.taskThreadPriority", Thread.NORM_PRIORITY));
    } catch (IllegalArgumentException ex) {
      log.write("core.task", Severity.WARNING,
          "Bad priority in Parameters for core.taskThreadPriority");
    }
    // Daemon threads do not keep the JVM alive.
    _schedulerThread.setDaemon(true);
    _schedulerThread.start();
  }

  /**
   * Decrements the count of task threads in use.
   */
  synchronized void releaseThread() {
    // Only the count changes. The thread that actually exits is the one whose Task.run() returned
    // true.
    --_taskThreadCnt;
  }

  /**
   * @return the task currently marked as running.
   */
  Task getCurrentTask() {
    return _currentTask;
  }
  
  public int getTaskQueueSize() {
    synchronized (_sync) {
      return _taskQueue.size();
    }
  }

  /**
   * @return the maximum size the task queue has ever reached.
   */
  public long getTaskQueueMaxSize() {
    synchronized (_sync) {
      return ((InstrumentedTreeSet)_taskQueue).getMaximumSize();
    }
  }
  
  /**
   * @return the number of Tasks currently running.
   */
  public int getRunningTaskCount() {
    return _runningTasks.size();
  }
  
  /**
   * @return the maximum number of concurrent task threads seen.
   */
  public int getMaximumTaskCount(){
    return _maxTaskThreadCnt;
  }
  
  /**
   * Resets the statistics kept on the maximum number of concurrent task threads.
   */
  public void resetMaximumTaskCount(){
    _maxTaskThreadCnt = 0;
  }
  
  /**
   * Gets a Set of all the tasks that are currently running.
   * 
   * @return non-null Set of all running tasks.
   */
  public Set getRunningTasks() {
    return Collections.unmodifiableSet(_runningTasks);
  }

  private static class SchedulerThread extends Thread {
    private final TaskScheduler scheduler;

    SchedulerThread(final TaskScheduler sched) {
      scheduler = sched;
    }
    
    public void run() {
      boolean doExitMe = false;
      Task t = null;

      while (!doExitMe) {
        synchronized (scheduler._sync) {
          // if we have no tasks to do, then wait
          while (scheduler._taskQueue.isEmpty()) {
            try {
              scheduler._sync.wait();
            } catch (InterruptedException ignore) {
              System.out.println(ignore);
            }
          }

          // grab the task with the lowest sort order
          t = (Task) scheduler._taskQueue.first();
          scheduler._taskQueue.remove(t);
        }
        
        synchronized (scheduler._blockingSync) {
          // Removed from the blocking queue too, so a MaxSchedulerThread will not run it again.
          scheduler._blockingTaskQueue.remove(t);
        }
        
        // if run() returns true, this thread has handed its work off
        // and exits
        doExitMe = t.run();

        // clear out the variable to let GC happen
        t = null;
        Thread.yield();
      }
    }
  };
  
  private static class MaxSchedulerThread extends Thread {
    private final TaskScheduler scheduler;

    MaxSchedulerThread(final TaskScheduler sched) {
      scheduler = sched;
    }
    
    /**
     * Serves only _blockingTaskQueue, so threads above the cap never start new rules.
     */
    public void run() {
      boolean doExitMe = false;
      Task t = null;

      while (!doExitMe) {
        // only tasks that are waiting to be resumed are taken here
        synchronized (scheduler._blockingSync) {
          while (scheduler._blockingTaskQueue.isEmpty()) {
            try {
              scheduler._blockingSync.wait();
            } catch (InterruptedException ignore) {
              System.out.println(ignore);
            }
          }
          
          // grab the blocked task with the highest sort order
          t = (Task) scheduler._blockingTaskQueue.last();
          scheduler._blockingTaskQueue.remove(t);
        }
        synchronized (scheduler._sync) {
          // Removed from the main queue too, so a SchedulerThread will not run it again. If a
          // SchedulerThread has already taken it from there, that thread runs it.
          if (!scheduler._taskQueue.remove(t)) {
            continue;
          }
        }
        
        // if run() returns true, this thread has handed its work off
        // and exits
        doExitMe = t.run();

        // clear out the variable to let GC happen
        t = null;
        Thread.yield();
      }
    }
  };
}
