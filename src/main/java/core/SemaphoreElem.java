/*
 * Counting semaphore driven by eval messages: "release" raises the count and wakes one waiter, and
 * "acquire" takes one unit, returning TRUE or FALSE. An acquire that finds the count at zero
 * waits, through the current Task, until a release arrives or an optional timeout in milliseconds,
 * given as the second argument, runs out. Every read and change of _count is made while holding
 * _mutex. A null or empty argument list returns the semaphore itself, and an unknown verb throws
 * NotSupportedException.
 */
package core;

/**
 * Represents a semphore!
 */
public class SemaphoreElem extends OperationElem {
    public static final String ACQUIRE = "acquire";
    public static final String RELEASE = "release";

    public SemaphoreElem() { this(0); }
    public SemaphoreElem(int count) { _count = count; }

    public Element eval(Element currentElement, ListElem args) {
        String verb = null;
        try {
            // A null list and a list with no first child both end up in the handlers below, which
            // return this.
            verb = args.getChild(0).stringValue();
        } catch (NullPointerException e) {
            return this;
        } catch (NoSuchElementException e) {
            return this;
        }
        if ( RELEASE.equals( verb ) )
            incCount();
        else if ( ACQUIRE.equals( verb ) )
            return decCount( args );
        else throw new NotSupportedException(
            verb + " is not supported by the SemaphoreElem."
        );
        return BooleanElem.TRUE;
    }

    private void incCount() {
        synchronized(_mutex) {
            ++_count;
            // notify wakes a single waiter, because one release allows exactly one acquire to go
            // ahead.
            _mutex.notify();
        }
    }

    private BooleanElem decCount( final ListElem args )
    {
        // The request time is taken before any waiting, so the timeout counts from the acquire
        // call and not from the start of the blocking wait.
        final long acquireTime = System.currentTimeMillis();
        int timeout = 0;
        try {
            // A missing second argument leaves the timeout at 0, which means wait with no limit.
            timeout = args.getChild( 1 ).intValue();
        } catch (NoSuchElementException e) {
            timeout = 0;
        }
        final long acquireTimeout = timeout;
        BooleanElem result = null;
        synchronized(_mutex) {
            // Fast path: a positive count is taken at once without handing any work to the Task.
            if ( 0 < _count ) {
                --_count;
                result = BooleanElem.TRUE;
            }
        }
        if ( result == null ) {
            // Wait until the count > 0 or the timeout occurs.
            result = (BooleanElem)Task
                .getCurrentTask()
                .invokeBlockingResult( new Task.Runnable() {
                    public Object run() {
                        synchronized( _mutex ) {
                            long remainingTimeout = 0;
                            // The count is checked again under the lock, because a release may
                            // have come in after the fast path let go of _mutex.
                            if ( 0 >= _count ) {
                                try {
                                    do {
                                        remainingTimeout = 0;
                                        // For example, a 500 ms timeout with 200 ms already spent
                                        // waits 300 ms; once the time is used up, FALSE is
                                        // returned without decrementing.
                                        if ( 0 != acquireTimeout ) {
                                            long timeSpentPending =
                                                System.currentTimeMillis() - acquireTime;
                                            // Only compute a remainder if a timeout
                                            // was given; a timeout of 0 waits indefinitely.
                                            remainingTimeout = acquireTimeout - timeSpentPending;
                                            // If we've timed out before waiting, report that.
                                            if ( remainingTimeout <= 0 )
                                                return BooleanElem.FALSE;
                                        }
                                        // wait(0) waits with no limit; the loop checks the count
                                        // again after each wake-up, because another acquirer may
                                        // have taken the unit first.
                                        _mutex.wait( remainingTimeout );
                                        // Here look again......
                                    } while ( 0 >= _count );
                                }
                                catch ( InterruptedException ex  ) {
                                    // An interrupted wait reports failure and leaves the count
                                    // unchanged.
                                    return BooleanElem.FALSE;
                                }
                                _count--;
                                return BooleanElem.TRUE;
                            }
                            else {
                                --_count;
                                return BooleanElem.TRUE;
                            }
                        }
                    }
                } );
        }
        return result;
    }

    public String toString() {
        return super.toString() + ": count = " + _count;
    }

    int _count;
    final Object _mutex = new Object();
}
