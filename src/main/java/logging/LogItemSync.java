package logging;

/**
 * Passes each item on in the caller's thread, then gives it back to LogItemPool. Archive failures
 * come from the LogItemMulti behind it, which already prints or throws them by
 * throwArchiveExceptions.
 */
final class LogItemSync implements LogItemHandler {
   private LogItemHandler _next;

   LogItemSync() {}

   /** Same as the no-argument constructor: LogItemMulti applies the flag. */
   LogItemSync(boolean throwArchiveExceptions) {}

   public void add(LogItemHandler h) {
      if (_next == null) _next = h;
      else _next.add(h);
   }

   public void write(LogItem l) throws LogFlowCommException, LogArchiveException, LogFilteredException {
      try {
         if (_next == null)
            throw new LogFlowCommException("LogItemHandler reference is null in LogItemSync.");
         _next.write(l);
      } finally {
         LogItemPool.addLogItemToList(l);
      }
   }

   public void cleanup() throws LogArchiveException {
      if (_next != null) _next.cleanup();
   }
}
