/*
 * Fans one log item out to every handler it holds, in the order they were added, rather than
 * chaining them. write and cleanup each try every leaf and keep only the first
 * LogArchiveException. After the loop they report it: it is rethrown when the constructor flag is
 * set, otherwise its message is printed to standard error. Any other exception from a leaf is not
 * caught and ends the loop early. All three methods are synchronized, so adding a leaf never
 * overlaps a write.
 */
package logging;

import java.util.Iterator;
import java.util.LinkedList;

/**
 * Writes each item to every leaf added. A leaf's archive failure does not stop the others; it is
 * thrown afterwards with throwArchiveExceptions, else printed.
 */
final class LogItemMulti implements LogItemHandler {
   private final LinkedList _leaves = new LinkedList();
   private final boolean _throwArchiveExceptions;

   LogItemMulti() { this(false); }

   LogItemMulti(boolean throwArchiveExceptions) {
      _throwArchiveExceptions = throwArchiveExceptions;
   }

   public synchronized void add(LogItemHandler h) {
      _leaves.add(h);
   }

   public synchronized void write(LogItem l) throws LogFlowCommException, LogArchiveException, LogFilteredException {
      LogArchiveException failure = null;
      for (Iterator i = _leaves.iterator(); i.hasNext();) {
         try {
            ((LogItemHandler)i.next()).write(l);
         } catch (LogArchiveException lae) {
            // Later archive failures in the same pass are dropped; only the first one is reported.
            if (failure == null) failure = lae;
         }
      }
      report(failure);
   }

   public synchronized void cleanup() throws LogArchiveException {
      LogArchiveException failure = null;
      for (Iterator i = _leaves.iterator(); i.hasNext();) {
         try {
            ((LogItemHandler)i.next()).cleanup();
         } catch (LogArchiveException lae) {
            if (failure == null) failure = lae;
         }
      }
      report(failure);
   }

   private void report(LogArchiveException failure) throws LogArchiveException {
      if (failure == null) return;
      if (_throwArchiveExceptions) throw failure;
      System.err.println(failure.getMessage());
   }
}
