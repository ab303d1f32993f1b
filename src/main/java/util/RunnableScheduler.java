/*
 * Runs submitted Runnables one at a time, in submission order, on a single daemon thread that the
 * constructor starts; schedule and shutdown pass work and the stop flag to that thread through
 * this object's monitor.
 */
package util;

import java.util.LinkedList;

import logging.Severity;
import logging.log;

/** Runs the scheduled Runnables in order on one named thread. */
public class RunnableScheduler implements Runnable {
    public static class Options {
        private String _name = "RunnableScheduler";

        public Options() {
        }

        public Options setName(String name) {
            _name = name;
            return this;
        }
    }

    private final LinkedList _queue = new LinkedList();
    private boolean _stopped;

    public RunnableScheduler(Options options) {
        Thread t = new Thread(this, options._name);
        // A daemon thread does not keep the JVM running if shutdown is never called.
        t.setDaemon(true);
        t.start();
    }

    /** Queues r; after shutdown it is dropped. */
    public synchronized void schedule(Runnable r) {
        if (_stopped) return;
        _queue.addLast(r);
        notifyAll();
    }

    /** Ends the thread once the queued work is done. */
    public synchronized void shutdown() {
        _stopped = true;
        notifyAll();
    }

    public void run() {
        while (true) {
            Runnable r;
            synchronized (this) {
                while (_queue.isEmpty() && !_stopped) {
                    try {
                        wait();
                    } catch (InterruptedException e) {
                        return;
                    }
                }
                // The queue is empty here only after shutdown, so queued work drains first; an
                // interrupt while waiting ends the thread at once.
                if (_queue.isEmpty()) return;
                r = (Runnable) _queue.removeFirst();
            }
            try {
                // Runs outside the lock, so schedule is not blocked while a task runs.
                r.run();
            } catch (RuntimeException e) {
                log.write("util", Severity.ERROR, "Scheduled work failed", e);
            }
        }
    }
}
