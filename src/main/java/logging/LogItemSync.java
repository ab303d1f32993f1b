package logging;

/**
 * Passes each item on in the caller's thread, then gives it back to LogItemPool. Without
 * throwArchiveExceptions an archive failure is printed instead of thrown.
 */
final class LogItemSync implements LogItemHandler {
   private LogItemHandler _next;
   private final boolean _throwArchiveExceptions;

   LogItemSync() { this(false); }

   LogItemSync(boolean throwArchiveExceptions) {
      _throwArchiveExceptions = throwArchiveExceptions;
   }

   public void add(LogItemHandler h) {
      if (_next == null) _next = h;
      else _next.add(h);
   }

   public void write(LogItem l) throws LogFlowCommException, LogArchiveException, LogFilteredException {
      try {
         if (_next == null)
            throw new LogFlowCommException("LogItemHandler reference is null in LogItemSync.");
         _next.write(l);
      } catch (LogArchiveException lae) {
         if (_throwArchiveExceptions) throw lae;
         System.err.println(lae.getMessage());
      } finally {
         LogItemPool.addLogItemToList(l);
      }
   }

   public void cleanup() throws LogArchiveException {
      if (_next != null) _next.cleanup();
   }
}
