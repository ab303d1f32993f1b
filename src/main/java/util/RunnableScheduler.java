package util;

import java.util.LinkedList;

/** Runs the scheduled Runnables in order on one named thread. */
public class RunnableScheduler implements Runnable {
    public static class Options {
        private String name = "RunnableScheduler";

        public Options() {
        }

        public Options setName(String name) {
            this.name = name;
            return this;
        }
    }

    private final LinkedList queue = new LinkedList();
    private boolean stopped;

    public RunnableScheduler(Options options) {
        Thread t = new Thread(this, options.name);
        t.setDaemon(true);
        t.start();
    }

    /** Queues r; after shutdown it is dropped. */
    public synchronized void schedule(Runnable r) {
        if (stopped) return;
        queue.addLast(r);
        notifyAll();
    }

    /** Ends the thread once the queued work is done. */
    public synchronized void shutdown() {
        stopped = true;
        notifyAll();
    }

    public void run() {
        while (true) {
            Runnable r;
            synchronized (this) {
                while (queue.isEmpty() && !stopped) {
                    try {
                        wait();
                    } catch (InterruptedException e) {
                        return;
                    }
                }
                if (queue.isEmpty()) return;
                r = (Runnable) queue.removeFirst();
            }
            try {
                r.run();
            } catch (RuntimeException e) {
                logging.log.write("util", logging.Severity.ERROR, "Scheduled work failed", e);
            }
        }
    }
}
