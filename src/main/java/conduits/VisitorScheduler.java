package conduits;

import java.util.Hashtable;
import java.util.TreeSet;

import logging.Severity;
import logging.log;

import util.Parameter;

/**
 * Util class for threaded Visitors. To use, create a class that extends
 * Visitor. Then call VisitorScheduler.getInstance().schedule(aVisitor, priority).
 * This will cause aVisitor to take possession of a thread and call
 * aVisitor.run(), then cause aVisitor to release the thread.
 * 
 * There is only one instance of this class per VM. It binds a priority queue
 * to a single thread and manages synchronization between them.
 */
public final class VisitorScheduler
{

   /**
    * Use thismethod to run system visitors (within the Loader or PDS).
    */
   public static int SYSTEM_PRIORITY = 100;
   /**
    * Commands from other applications
    */
   public static int HIGHER_PRIORITY = 300;
   /**
    * Device input
    */
   public static int HIGH_PRIORITY = 500;
   /**
    * Default priority
    */
   public static int NORMAL_PRIORITY = 700;
   /**
    * So other applications get time to process.
    */
   public static int LOW_PRIORITY = 900;
   private final static VisitorScheduler _instance = new VisitorScheduler();
   //mapping between Visitor (as key) and its PrioritizedVisitor wrapper
   static Hashtable _pvisitors = new Hashtable();
   /**
    * Incremented only under _sync. It breaks ties so that equal priorities run in scheduling
    * order.
    */
   private static long _nextUniqueID = 0;

   /**
    * A queue containing the Visitors that have work to be done. Gets read and
    * the corresponding thread gets filled. This is a tree set wrapping
    * elements that get sorted by priority value, the lowest value (highest
    * priority) being FIRST.
    */
   /* package */
   final TreeSet _visitorQueue = new TreeSet();
   /**
    * The thread scheduling and calling the Visitor.run()
    */
   private final SchedulerThread _schedulerThread;
   /**
    * The object on which all the synchronized scheduling and running occurs
    */
   final Object _sync;
   /**
    * Try to schedule a visitor. Visitors with equal priority run in the
    * order in which they were scheduled.
    * 
    * @param visitor
    * @param priority
    */
   public void schedule(Visitor visitor, int priority)
   {
      synchronized (_sync)
      {
         // The unique ID keeps compareTo from returning 0 for two distinct wrappers. Otherwise the
         // TreeSet would treat a second visitor with equal priority as a duplicate and drop it.
         PrioritizedVisitor pvisitor =
            new PrioritizedVisitor(priority, visitor, _nextUniqueID++);
         _pvisitors.put(visitor, pvisitor);
         _visitorQueue.add(pvisitor);
         // Every insertion may become the new first element, so the thread is always woken.
         _sync.notifyAll(); // cause the schedulerThread to wake up
      } /* synchronized */
   } /* schedule */

   /**
    * Stop this visitor from running, <b>only if it has not started
    * executing</b>. Don't count on this to work!
    * 
    * @param visitor
    * @return <code>true</code> if this visitor was found in the scheduling
    *         queue
    */
   public boolean unschedule(Visitor visitor)
   {
      synchronized (_sync)
      {
         Object pvisitor = _pvisitors.remove(visitor);
         // Fails once the scheduler thread has taken the visitor, because the mapping is removed
         // at that point.
         return null != pvisitor && _visitorQueue.remove(pvisitor);
      }
   } /* unschedule */

   /**
    * Returns the unique instance of VisitorScheduler.
    */
   public static VisitorScheduler getInstance()
   {
      return _instance;
   }

   /**
    * Create the single VisitorScheduler.
    */
   private VisitorScheduler()
   {
      _schedulerThread = new SchedulerThread(this);
      _sync = new Object();
      _schedulerThread.setName("ConduitVisitorThread"); //allow identification at the OS level
      _schedulerThread.setDaemon(true);
      try
      {
         // An out-of-range priority throws IllegalArgumentException, and the thread keeps the
         // priority it was created with.
         _schedulerThread.setPriority(
            Parameter.get(
               "conduits.visitorThreadPriority",
               Thread.NORM_PRIORITY));
      }
      catch (IllegalArgumentException e)
      {
         log.write(
            "conduits",
            Severity.WARNING,
            "Bad priority in Parameters for conduits.visitorThreadPriority");
      }
      // Started after _sync is assigned, because run() synchronizes on it.
      _schedulerThread.start();
   } /* VisitorScheduler */

   /**
    * Block until one of the scheduled Visitors is ready to run, then call
    * Visitor.run() on this thread.
    */
   private static class SchedulerThread extends Thread
   {
      private final VisitorScheduler scheduler;

      public void run()
      {
         while (true)
         {
            // Wait for a visitor to appear to take possession of
            PrioritizedVisitor visitor = null;
            synchronized (scheduler._sync)
            {
               while (scheduler._visitorQueue.isEmpty())
               {
                  try
                  {
                     scheduler._sync.wait();
                  }
                  catch (InterruptedException ex)
                  {
                     System.out.println(ex);
                  }
               }
               // Make a reservation on this Visitor
               visitor = (PrioritizedVisitor) scheduler._visitorQueue.first();
               // The wrapper is taken out of both the queue and the map under the lock. From here
               // on unschedule returns false for this visitor.
               scheduler._visitorQueue.remove(visitor);
               // Disconnect the Visitor to be attached to the thread.
               _pvisitors.remove(visitor.getVisitor());

            } /* synchronized */

            try
            { 
               // Runs outside the lock so other threads can schedule and unschedule while the
               // visitor works.
               visitor.getVisitor().run();
            }
            catch (Exception e)
            {
               log.dump(
                  "conduits",
                  Severity.ERROR,
                  "Exception caught on visitor thread. Continuing.",
                  e);
            }
            catch (Error e)
            {
               log.dump(
                  "conduits",
                  Severity.CRITICAL,
                  "Error caught on visitor thread. Ending thread.",
                  e);
               // Exceptions are logged and the loop continues. An Error ends this thread, the only
               // one that runs scheduled visitors, so nothing queued afterwards runs.
               throw e;
            }
         } /* while */
      } /* run */

	  SchedulerThread(VisitorScheduler owner) {
         scheduler = owner;   
	  }
   } /* SchedulerThread */
   /**
    * A wrapper for a Visitor that prioritizes it within a TreeSet.
    */
   private class PrioritizedVisitor implements Comparable
   {
      private long _uniqueID;
      private int _priority;
      private Visitor _visitor;

      /**
       * Comparisons that imply an ordering.
       */
      public int compareTo(Object ob)
      {
         // Orders by priority ascending, then by scheduling order. For example, (500, id 7) comes
         // before (500, id 9), which comes before (700, id 1).
         if (_priority < ((PrioritizedVisitor) ob).getPriority())
            return -1;
         if (_priority > ((PrioritizedVisitor) ob).getPriority())
            return 1;
         if (_uniqueID < ((PrioritizedVisitor) ob).getUniqueID())
            return -1;
         if (_uniqueID > ((PrioritizedVisitor) ob).getUniqueID())
            return 1;
         return 0;
      }

      /**
       * Gets the priority.
       */
      public int getPriority()
      {
         return _priority;
      }

      /**
       * Gets the visitor.
       */
      public Visitor getVisitor()
      {
         return _visitor;
      }

      /**
       * Gets the uniqueID.
       */
      public long getUniqueID()
      {
         return _uniqueID;
      }

      /**
       * Constructor for PrioritizedVisitor.
       */
      public PrioritizedVisitor(int priority, Visitor visitor, long uniqueID)
      {
         _priority = priority;
         _visitor = visitor;
         _uniqueID = uniqueID;
      }

   } // PrioritizedVisitor
} /* VisitorScheduler */
