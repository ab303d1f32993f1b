package util;

import java.util.LinkedList;

import core.Element;

/**
 * A blocking first-in first-out queue of elements. remove hands out a cursor: the entry is gone
 * once the cursor is deleted, or goes back to the head of the queue with putBack.
 */
public class Queue {
    private final LinkedList _entries = new LinkedList();

    public synchronized void put(Element e) {
        _entries.addLast(new Cursor(e));
        stored((Cursor) _entries.getLast());
        notifyAll();
    }

    /** Waits until an entry exists. */
    public synchronized Cursor remove() throws InterruptedException {
        while (_entries.isEmpty()) {
            wait();
        }
        return (Cursor) _entries.removeFirst();
    }

    public synchronized int size() {
        return _entries.size();
    }

    /** Hook for a queue that keeps its entries elsewhere too. */
    void stored(Cursor c) {
    }

    /** Hook called when an entry is deleted. */
    void deleted(Cursor c) {
    }

    synchronized void restoreEntry(Element e, Object key) {
        Cursor c = new Cursor(e);
        c._key = key;
        _entries.addLast(c);
    }

    public class Cursor {
        private final Element _element;
        Object _key;

        Cursor(Element e) {
            _element = e;
        }

        public Element get() {
            return _element;
        }

        public void delete() {
            deleted(this);
        }

        public void putBack() {
            synchronized (Queue.this) {
                _entries.addFirst(this);
                Queue.this.notifyAll();
            }
        }
    }
}
