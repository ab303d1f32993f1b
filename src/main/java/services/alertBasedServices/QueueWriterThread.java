/*
 * Keeps one registry of queue writers and their queue names for the whole process, and runs each
 * writer's writeQueue on a daemon thread of its own. register records the pair and starts its
 * thread at once. stop interrupts every thread, calls shutdown on each writer and forgets the
 * threads, but keeps the registrations. start then starts a fresh thread for each registered pair.
 * All three synchronize on the single instance, so a registration cannot interleave with a stop or
 * a start.
 */
package services.alertBasedServices;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import logging.Severity;
import logging.log;

/**
 * Runs each registered QueueWriter on a daemon thread of its own until stop, and again after start.
 */
public final class QueueWriterThread
{
    private static final QueueWriterThread _instance = new QueueWriterThread();
    /**
     * Threads started since the last stop; a thread whose writer returned on its own stays in this
     * list until stop clears it.
     */
    private final List _threads = new ArrayList();
    /**
     * _writers and _queueNames are parallel lists: index i of one belongs to index i of the other,
     * and start relies on that.
     */
    private final List _writers = new ArrayList();
    private final List _queueNames = new ArrayList();

    public static QueueWriterThread getInstance()
    {
        return _instance;
    }

    public synchronized void register(QueueWriter writer, String queueName)
    {
        _writers.add(writer);
        _queueNames.add(queueName);
        run(writer, queueName);
    }

    private void run(final QueueWriter writer, final String queueName)
    {
        Thread t = new Thread("QueueWriter-" + queueName)
        {
            public void run()
            {
                try
                {
                    // An interrupt from stop ends the thread quietly; a runtime failure is logged
                    // and also ends it, and nothing restarts it until stop and start are called.
                    writer.writeQueue(queueName);
                }
                catch (InterruptedException e)
                {
                }
                catch (RuntimeException e)
                {
                    log.write("services.queueWriter", Severity.ERROR, "Queue writer ended: " + queueName, e);
                }
            }
        };
        t.setDaemon(true);
        _threads.add(t);
        t.start();
    }

    /** Runs the registered writers again after stop. */
    public static void start()
    {
        synchronized (_instance)
        {
            // Only an empty thread list means nothing is running, so a second start without a stop
            // starts no duplicate threads.
            if (_instance._threads.isEmpty())
            {
                for (int i = 0; i < _instance._writers.size(); i++)
                {
                    _instance.run((QueueWriter) _instance._writers.get(i), (String) _instance._queueNames.get(i));
                }
            }
        }
    }

    /** Interrupts every writer thread and shuts the writers down; they stay registered. */
    public static void stop()
    {
        synchronized (_instance)
        {
            for (Iterator it = _instance._threads.iterator(); it.hasNext();)
            {
                ((Thread) it.next()).interrupt();
            }
            for (Iterator it = _instance._writers.iterator(); it.hasNext();)
            {
                ((QueueWriter) it.next()).shutdown();
            }
            _instance._threads.clear();
        }
    }

    private QueueWriterThread()
    {
    }
}
