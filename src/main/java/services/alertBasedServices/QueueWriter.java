package services.alertBasedServices;

/**
 * Drains a named queue; QueueWriterThread runs writeQueue on its own thread.
 */
public interface QueueWriter
{
    boolean writeQueue(String queueName) throws InterruptedException;

    void shutdown();
}
