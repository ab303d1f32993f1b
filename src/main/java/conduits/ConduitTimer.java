package conduits;

import java.util.Vector;

import logging.Severity;
import logging.log;

import util.Parameter;

/**
 * Util class for handling timeouts of Messengers. To use, create a class that
 * implements Timeout with an expired() method. If this Timeout is
 * scheduled then expired() will be called when the Timeout times out.
 * 
 * Visitor must implement Timeout interface, e.g.
 * 
 * class TMsgr implements Timeout { ... }
 * 
 * TMsgr t = new TMsgr(); doSomethingThatTimesOut(t); ConduitTimer.getInstance(). 
 * schedule(t);
 * 
 * Note: Priority of this thread should be higher than any conduits (which
 * means this is the highest priority of all java threads.
 */
public final class ConduitTimer
{
   /**
    * The unique singleton instance
    */
   private final static ConduitTimer _instance = new ConduitTimer();
   /**
    * A queue containing the timers for Timeout objects. 
    * This is altogether simple.
    * Could be made more efficient, e.g. set of sets
    */
   /* package */
   final Vector _timerQueue = new Vector();
   /**
     * The private timer thread
     */
   private final TimerThread _timerThread;
   /**
    * The object on which all the synchronized scheduling and running occurs
    */
   final Object _sync;
   /**
    * Try to schedule a timer. If and when it expires the expired() method will 
    * be called on the thread owned by the timer. The queue is kept ordered by
    * expiry time.
    */
   public void schedule(Timeout timeout)
   {
      // The queue stays sorted by expiry time. A new timeout goes before the first entry that does
      // not expire earlier, so with equal times it lands ahead of existing ones. For example, with
      // 100 and 200 queued, a new 200 goes at index 1.
      synchronized (_sync)
      {
         // This queue will be short and ordered
         int i = 0;
         while (i < _timerQueue.size()
            && timeout.getExpiresTime()
               > ((Timeout) _timerQueue.elementAt(i)).getExpiresTime())
            i++;

         _timerQueue.insertElementAt(timeout, i);
         // Only a new head moves the earliest deadline. An insertion further back is still covered
         // by the thread's current wait.
         if (i == 0)
            _sync.notifyAll(); // cause the timer thread to wake up

      } /* synchronized */
   }
   /**
    * Stop this timer from running. (only calls removeElement() on the Vector. 
    * But this may be more useful as additional code is added).
    */
   public boolean cancel(Timeout timeout)
   {
      synchronized (_sync)
      {
         // Returns false once the timer thread has taken the entry, even if expired() is still
         // running, and also for a timeout that was never scheduled.
         return _timerQueue.removeElement(timeout);
      }
   } /* cancel */

   /**
    * Returns the unique instance of ConduitTimer.
    */
   public static ConduitTimer getInstance()
   {
      return _instance;
   }
   /**
    * Create the single ConduitTimer.
    */
   private ConduitTimer()
   {
      _timerThread = new TimerThread(this);
      _sync = new Object();
      _timerThread.setName("ConduitTimerThread"); //allow identification at the OS level
      // Thread.setPriority throws IllegalArgumentException for values outside
      // MIN_PRIORITY..MAX_PRIORITY. In that case the warning below is logged and MAX_PRIORITY
      // stays.
      _timerThread.setPriority(Thread.MAX_PRIORITY); //highest priority available
      // override with configured priority (if available)
      try
      {
         _timerThread.setPriority(
            Parameter.get(
               "conduits.timerThreadPriority",
               Thread.MAX_PRIORITY));
      }
      catch (IllegalArgumentException e)
      {
         log.write(
            "conduits",
            Severity.WARNING,
            "Bad priority in Parameters for conduits.timerThreadPriority");
      }
      _timerThread.setDaemon(true); //does not keep the vm running
      // Started last because run() synchronizes on _sync, which must already be assigned.
      _timerThread.start();
   }

   /**
    * Block until one of the timers is ready to be run.
    * Could implement priority as well.
     */
   private static class TimerThread extends Thread
   {
      private final ConduitTimer timer;
 
 	  TimerThread (ConduitTimer owner) {
	     timer = owner;
	  } 

      public void run()
      {
         while (true)
         { // Wait for a timeout to appear
            Timeout timeout;
            synchronized (timer._sync)
            {
               // Looping re-checks the queue after spurious wakeups and interrupts.
               while (timer._timerQueue.isEmpty())
               {
                  try
                  {
                     timer._sync.wait();
                  }
                  catch (InterruptedException ex)
                  {
                     System.out.println(ex);
                  }
               }

               timeout = (Timeout) timer._timerQueue.firstElement();
               long expiresTime = timeout.getExpiresTime();
               long current = System.currentTimeMillis();

               // After a timed wait the loop re-reads the head, since schedule may have inserted
               // an earlier entry or cancel may have removed this one.
               if (expiresTime > current)
               {
                  try
                  {
                     timer._sync.wait(expiresTime - current);
                     continue;
                  }
                  catch (InterruptedException ex)
                  {
                     System.out.println(ex);
                  }
               }
               // Removed under the lock, so a later cancel returns false.
               timer._timerQueue.removeElement(timeout);
            } /* synchronized */
            // Called outside the lock so other threads can schedule or cancel while the callback
            // runs.
            timeout.expired();
         } /* while */
      } /* run */
   } /* TimerThread */

   /**
    * Visitors that wish to use the ConduitTimer must implement this interface.
    * The ConduitTimer class will then call expired() on the thread owned by the
    * ConduitTimer.
    * 
    * Note that the Timeout object cannot be statically scheduled (as opposed
    * to the VisitorScheduler) since timer info is encapsulated in this object
    * and will only work properly if dynamically used.
    */
   public interface Timeout
   {
	  /**
	   * When does this Timeout expire
	   */
	  long getExpiresTime();
      /**
       * Called if the Timeout times out
       *                  
       */
      void expired();
   }
} /* ConduitTimer */
