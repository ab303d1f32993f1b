package logging;

/**
 * Base of the leaves. A leaf has no next handler, so add ignores its argument.
 */
abstract class LogLeafImpl implements LogLeaf {
   public void add(LogItemHandler h) {
   }

   public void cleanup() throws LogArchiveException {
   }
}
