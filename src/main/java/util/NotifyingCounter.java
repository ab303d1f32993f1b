package util;

/** A counter that wakes the threads waiting on it when it reaches the notify value. */
public class NotifyingCounter {
    private int current;
    private final int notifyValue;

    public NotifyingCounter(int initial, int notifyValue) {
        this.current = initial;
        this.notifyValue = notifyValue;
    }

    public synchronized void increment() {
        if (++current == notifyValue) notifyAll();
    }

    public synchronized void decrement() {
        if (--current == notifyValue) notifyAll();
    }

    public synchronized int getCurrent() {
        return current;
    }
}
