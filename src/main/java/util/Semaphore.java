/*
 * A counting semaphore on this object's monitor: acquire waits for a positive count, and release
 * adds one and wakes a single waiter.
 */
package util;

/** Counting semaphore. */
public class Semaphore {
    private int _permits;

    public Semaphore(int permits) {
        _permits = permits;
    }

    public synchronized void acquire() throws InterruptedException {
        while (_permits <= 0) wait();
        _permits--;
    }

    public synchronized void release() {
        _permits++;
        notify();
    }
}
