/*
 * Log items are queued by callers and passed on to another handler on a separate thread. Callers
 * push items under _sync and wake the worker. The worker waits while the queue is empty, copies
 * and clears the batch under the lock, then writes it oldest first and returns each item to
 * LogItemPool. cleanup clears _stillProcessing, wakes the worker and joins it; the worker then
 * drains what remains and calls the next handler's cleanup. Items written before any handler is
 * added are reported to standard error and still returned to the pool.
 */
package logging;

import java.util.LinkedList;

/**
 * An asynchronous LogItemHandler. This LogItemHandler is a repeater and inserts log items into
 * another LogItemHandler asynchronously.
 */
public final class LogItemAsync implements LogItemHandler {
   /**
    * The first call sets _next through the NullPointerException raised on the null reference;
    * later calls hand h to the existing next handler, so handlers form a chain.
    */
   public void add(LogItemHandler h) {
      try {
         _next.add(h);
      } catch (NullPointerException e) {
         _next = h;
      }
   }

   public void write(LogItem l) {
      synchronized(_sync) {
         // addFirst here and getLast in the worker make the queue first-in, first-out: the oldest
         // item sits at the tail.
         _logItemQueue.addFirst(l);
         _sync.notifyAll();
      }
      return;
   }

   public void cleanup() {
      synchronized(_sync) {
         _stillProcessing = false;
         _sync.notifyAll();          
      }

      try {
         // Waits until the worker has drained the queue and cleaned up the next handler; if
         // interrupted, the interrupt flag is restored and cleanup returns without waiting.
         _logItemQueueThread.join();
      } catch (InterruptedException e) {
         System.err.println("InterruptedException in LogItemAsync's cleanup().");
         Thread.currentThread().interrupt();
      }

      return;
   }

   /**
    * Constructor for inserting items into the next handler in a separate thread.
    */
   public LogItemAsync() {
      _next = null;
      _logItemQueue = new LinkedList();
      _logItemQueueThread = new LogItemQueueThread(this);
      _sync = new Object();
      _stillProcessing = true;
      _logItemQueueThread.setName("LogItemHandlerThread");
      _logItemQueueThread.start();
   }

   /**
    * Same as the no-argument constructor; the flag is ignored.
    */
   public LogItemAsync(boolean b) {
      _next = null;
      _logItemQueue = new LinkedList();
      _logItemQueueThread = new LogItemQueueThread(this);
      _sync = new Object();
      _stillProcessing = true;
      _logItemQueueThread.setName("LogItemHandlerThread");
      _logItemQueueThread.start();
   }

   LogItemHandler _next;
   final LinkedList _logItemQueue;
   private final LogItemQueueThread _logItemQueueThread;
   final Object _sync;
   boolean _stillProcessing;

   private static class LogItemQueueThread extends Thread {
      public void run() {
         LogItem l = null;

         while (owner._stillProcessing) {
            synchronized(owner._sync) {
               // The loop re-checks after each wakeup, and an interrupt ends processing instead of
               // waiting again.
               while (owner._logItemQueue.isEmpty() && owner._stillProcessing) {
                  try {
                     owner._sync.wait();
                  } catch (InterruptedException e) {
                     owner._stillProcessing = false;
                  }
               }
               // Copying and clearing under the lock lets writers keep queueing while this batch
               // is written outside it.
               tmplogItemQueue = (LinkedList)owner._logItemQueue.clone();
               owner._logItemQueue.clear();
            }
            while (!tmplogItemQueue.isEmpty()) {
               l = (LogItem)tmplogItemQueue.getLast();
               tmplogItemQueue.removeLast();
               try {owner._next.write(l);}
               catch (NullPointerException e) { System.err.println
                  ("LogItemHandler reference is null in LogItemAsync when logging data.");
               } catch (Exception e) { System.err.println
                     ("Exception: "+e.getMessage());
               }
               LogItemPool.addLogItemToList(l);
            }
         }
      
         // Items queued after the last batch are written while holding the lock, so a concurrent
         // write call blocks until this drain finishes.
         synchronized(owner._sync) {
            while (!owner._logItemQueue.isEmpty()) {
               l = (LogItem)owner._logItemQueue.getLast();
               owner._logItemQueue.removeLast();
               try {owner._next.write(l);}
               catch (NullPointerException e) { System.err.println
                  ("LogItemHandler reference is null in LogItemAsync.");
               } catch (Exception e) { System.err.println
                     ("Exception: "+e.getMessage());
               }
               LogItemPool.addLogItemToList(l);
            }
            // The next handler is cleaned up only after every remaining queued item has been
            // written.
            try{owner._next.cleanup();}
            catch (Exception e) {System.err.println(e.getMessage());}
         }
      }

      LogItemQueueThread(LogItemAsync owner) {
         this.owner = owner;
      }
      private final LogItemAsync owner;
      LinkedList tmplogItemQueue;
   }
}
