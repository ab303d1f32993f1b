package services.enhancedReporting;

import core.Element;
import core.ListElem;
import core.NullElem;
import core.NumberElem;
import core.ObjectStore;
import core.ObjectStoreException;
import core.OperationElem;

import logging.Severity;
import logging.log;

import services.alertBasedServices.QueueWriter;
import services.alertBasedServices.QueueWriterThread;

import util.Parameter;
import util.PersistentQueue;
import util.Queue;

public class DatabaseWriter  extends        OperationElem
                             implements     QueueWriter
{
    private static final String LoggingId          = "services.enhancedReporting";
    private static final String MsgQueuing         = "DatabaseWriter Queueing ";
    private static final String MsgProcessing      = "DatabaseWriter Processing ";
    private static final String MsgRequeuing       = "DatabaseWriter Requeuing ";
    private static final String MsgRequeuingUpdate = "DatabaseWriter Requeuing Updated ";

    // Value in an integer representing the number of seconds until a cached method call is discarded.
    private static final String DiscardInterval     = "databaseWriter.cache.secondsUntilDiscarded";
    
    // Amount of time to sleep between errors.
    private static final String SleepInterval       = "databaseWriter.sleepBetweenErrors.EnhancedReporting";
        
    /**
     * Nothing is written here. The call is queued with an expiry time appended as the element
     * after it, and writeQueue() reads the call as child 0 and the expiry as child 1.
     */
    public Element eval(Element context, ListElem listelem) throws ObjectStoreException
    {
        int discardSeconds     = Integer.parseInt(Parameter.get(DiscardInterval, "0"));
        // Example: 3600 seconds gives now + 3,600,000 ms. The default 0 makes the expiry now, so
        // the first failed write is discarded. The product is computed in int, so the setting must
        // stay at or below 2147483 seconds.
        long discardTime       = System.currentTimeMillis() + (discardSeconds * 1000);

        String methodName = listelem.getChild(0).getChild("callmethod").stringValue();

        log.write(LoggingId, Severity.INFORMATION, MsgQueuing + methodName);

        listelem.add(new NumberElem(new Long(discardTime)));

        PersistentQueue.getInstance("EnhancedReporting").put(listelem);

        return NullElem.getInstance();
    }

    public void shutdown()
    {
    }

    /**
     * Loops until the thread is interrupted. A call that writes is deleted from the queue. A call
     * that fails is requeued until its expiry passes and then dropped.
     */
    public boolean writeQueue(String name) throws InterruptedException
    {
        Queue queue = PersistentQueue.getInstance(name);

        while ( !(Thread.currentThread().isInterrupted()) )
        {
            // Wait until a cached method call is queued, and store the cursor
            Queue.Cursor cursor = queue.remove();

            // Get the cached method call
            Element elem = cursor.get();

            String methodName = elem.getChild(0).getChild("callmethod").stringValue();

            try
            {   
                // Invoke the method to write to the database
                log.write(LoggingId, Severity.INFORMATION, MsgProcessing + methodName);
                
                ObjectStore.callMethod(elem.getChild(0),
                                       methodName,
                                       ListElem.EMPTY_LIST);

                // The write was successful, delete the cursor
                cursor.delete();
            }
            catch (ObjectStoreException e)
            {
                // Check if the method call hasn't timed out.
                // If it has not timed out, requeue it for later writing.
                try
                {   
                    // With repersist, the element is put in again as a new queue entry instead of
                    // putting the cursor back. It always goes to "EnhancedReporting", whatever
                    // name was passed.
                    boolean repersist = elem.getChild(0).getChild("repersist").booleanValue();

                    // Extract the expiration time from the cached method call
                    long expirationTime = elem.getChild(1).numberValue().longValue();

                    if (System.currentTimeMillis() < expirationTime)
                    {
                        if (repersist)
                        {
                            log.write(LoggingId, Severity.INFORMATION, MsgRequeuingUpdate + methodName);

                            // The cached method call needs updating to reflect the current
                            // state, delete the cursor, and put the new method call into the
                            // queue
                            cursor.delete();
                        
                            PersistentQueue.getInstance("EnhancedReporting").put(elem);
                        }
                        else
                        {
                            log.write(LoggingId, Severity.INFORMATION, MsgRequeuing + methodName);
                        
                            cursor.putBack();
                        }

                        // Pauses only after a requeue, never after a discard. The default is
                        // 600000 ms (ten minutes), and 0 or less skips the pause.
                        int sleepTime = Parameter.get(SleepInterval, 600000);

                        if (sleepTime > 0)
                            Thread.currentThread().sleep(sleepTime);
                    }
                    else
                    {
                        cursor.delete();
                    }
                }
                catch (InterruptedException e_)
                {
                    // An interrupt during the pause ends the loop. By then the entry has already
                    // been deleted, put back or requeued.
                    throw e_;
                }
                catch (Exception e_)
                {
                    // If anything else went wrong, discard the method call
                    cursor.delete();
                }
            }
        }
        return true;
    }

   /**
    * At construction time, register with the Queue owner.
    */
    public DatabaseWriter()
    {
        // Registers under the same queue name that eval() puts calls into.
        QueueWriterThread.getInstance().register(this, "EnhancedReporting");
    }

}
