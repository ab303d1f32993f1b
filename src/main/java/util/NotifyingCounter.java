package util;

/** A counter that wakes the threads waiting on it when it reaches the notify value. */
public class NotifyingCounter {
    private int _current;
    private final int _notifyValue;

    public NotifyingCounter(int initial, int notifyValue) {
        _current = initial;
        _notifyValue = notifyValue;
    }

    public synchronized void increment() {
        if (++_current == _notifyValue) notifyAll();
    }

    public synchronized void decrement() {
        if (--_current == _notifyValue) notifyAll();
    }

    public synchronized int getCurrent() {
        return _current;
    }
}
