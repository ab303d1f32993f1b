package logging;

/**
 * A link in the chain a log item passes through: filter, async or sync stage, multi, leaves.
 */
interface LogItemHandler {
   /** Appends h at the end of the chain. */
   void add(LogItemHandler h);

   void write(LogItem l) throws LogFlowCommException, LogArchiveException, LogFilteredException;

   void cleanup() throws LogArchiveException;
}
