/*
 * Runs an adapter over targets as parallel core.Task children. runAll holds this object's monitor,
 * starts children up to the limit and waits. Each child runs runOne, which stores its result and
 * wakes runAll by decrementing the active count. Targets marked failed run again in later rounds,
 * and a static map keyed by task id lets stopTask reach a running instance.
 */
package util;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;

import core.Element;
import core.ElementIterator;
import core.ListElem;
import core.MapElem;
import core.NullElem;
import core.ObjectElem;
import core.ObjectStore;
import core.ObjectStoreException;
import core.OperationElem;
import core.Task;

import logging.Severity;
import logging.log;

/**
 * Applies an ApplyMethodAdapter to every target, each in its own core.Task with at most the
 * concurrent task limit running at once, tries the targets marked failed again, and reports
 * "progress" events to the observed object.
 */
public final class ApplyMethod {
    /**
     * Every child task runs the rule registered under this name in globals; the rule is created on
     * the first run.
     */
    private static final String ChildRule = "_applyMethodChild";
    private static final Map _running = new HashMap();

    private final String _taskId;
    private final ApplyMethodAdapter _method;
    private final Element _targets;
    private final String _observedObjectPath;
    /**
     * The limit starts at 1, so without setConcurrentTaskLimit the targets run one at a time.
     */
    private int _limit = 1;
    private int _active = 0;
    private int _done = 0;
    private int _total = 0;
    private boolean _stopped = false;
    private final MapElem _results = new MapElem();

    public ApplyMethod(Element taskId, ApplyMethodAdapter method, Element targets, Element operation) {
        this(taskId, method, targets, operation, null);
    }

    public ApplyMethod(Element taskId, ApplyMethodAdapter method, Element targets, Element operation,
                       Element observedObjectPath) {
        _taskId = taskId.stringValue();
        _method = method;
        _targets = targets;
        _observedObjectPath = observedObjectPath == null ? null : observedObjectPath.stringValue();
    }

    public void setConcurrentTaskLimit(int limit) {
        _limit = Math.max(1, limit);
    }

    /**
     * Blocks until every target has run; returns a map target -> the result of evaluate.
     */
    public Element startSynchronousExecution() {
        // Locking the class makes the check and the registration one step among callers here, so
        // two first runs do not both register the rule.
        synchronized (ObjectStore.class) {
            if (!ObjectStore.getRoot().getChild("globals").hasChild(ChildRule)) {
                ObjectStore.setAttribute(ChildRule, new Child());
            }
        }
        synchronized (_running) {
            // A second run under the same id replaces the first in this map until one of them
            // removes it.
            _running.put(_taskId, this);
        }
        try {
            Task current = Task.getCurrentTask();
            Task.Runnable run = new Task.Runnable() {
                public Object run() {
                    runAll();
                    return null;
                }
            };
            // Inside a core.Task the work goes through that task's invokeBlockingResult; outside
            // any task it runs on the calling thread.
            if (current != null) {
                current.invokeBlockingResult(run);
            } else {
                run.run();
            }
        } finally {
            synchronized (_running) {
                _running.remove(_taskId);
            }
        }
        return _results;
    }

    /** Stops the run registered under the task id: targets not yet started are dropped. */
    public static void stopTask(String taskId) throws ObjectStoreException {
        ApplyMethod applyMethod;
        synchronized (_running) {
            applyMethod = (ApplyMethod) _running.get(taskId);
        }
        if (applyMethod == null) {
            throw new ObjectStoreException("No such task: " + taskId);
        }
        synchronized (applyMethod) {
            applyMethod._stopped = true;
            applyMethod.notifyAll();
        }
    }

    private synchronized void runAll() {
        LinkedList pending = new LinkedList();
        for (ElementIterator it = _targets.iterator(); it.hasNext();) {
            pending.add(it.next());
        }
        _total = pending.size();
        // Round 0 is the first try, so with 2 retries a target runs at most 3 times. The loop also
        // ends once no target is left marked failed.
        for (int round = 0; round <= _method.getNumberOfRetries() && !pending.isEmpty(); round++) {
            LinkedList failed = new LinkedList();
            for (int i = 0; i < pending.size(); i++) {
                Element target = (Element) pending.get(i);
                // wait releases this monitor, which lets finishing children decrement _active and
                // call notifyAll.
                while (_active >= _limit && !_stopped) {
                    waitHere();
                }
                if (_stopped) {
                    break;
                }
                _active++;
                new Task(ChildRule, new ListElem().add(new ObjectElem(this)).add(target)).start();
            }
            // Even after a stop, the round waits for children already started before it looks at
            // failures.
            while (_active > 0) {
                waitHere();
            }
            for (int i = 0; i < pending.size(); i++) {
                Element target = (Element) pending.get(i);
                // After a stop no target is collected, so pending becomes empty and the loop ends.
                if (!_stopped && _method.hasFailed(target)) {
                    failed.add(target);
                }
            }
            pending = failed;
        }
    }

    private void waitHere() {
        try {
            wait();
        } catch (InterruptedException e) {
            // An interrupt counts as a stop, so runAll stops starting targets instead of waiting
            // forever.
            _stopped = true;
        }
    }

    private void runOne(Element target) {
        Element result = NullElem.getInstance();
        try {
            result = _method.evaluate(target);
        } catch (RuntimeException e) {
            log.write("util.applyMethod", Severity.ERROR, "Exception applying method to " + target.stringValue(), e);
            // A target that threw is not tried again, and its result stays NullElem.
            _method.setFailedNoRetries(target);
        }
        int percent;
        synchronized (this) {
            // A retried target replaces its earlier entry, so the map holds the result of the last
            // try.
            if (_results.hasChild(target.stringValue())) {
                _results.removeChild(target.stringValue());
            }
            _results.addChild(target.stringValue(), result == null ? NullElem.getInstance() : result);
            _done++;
            // _done counts every try, retries included, so it can pass _total. For example, 2 of 3
            // gives 66, and the cap keeps later tries at 100.
            percent = _total == 0 ? 100 : Math.min(100, _done * 100 / _total);
        }
        // The observer is called outside the lock, so runAll and the other children are not held
        // up while it runs.
        if (_observedObjectPath != null) {
            try {
                ObjectStore.callMethod(_observedObjectPath, "notifyObservers", new ListElem().add("progress")
                    .add(new MapElem().add("target", target.stringValue()).add("percentComplete", percent)));
            } catch (ObjectStoreException e) {
                log.write("util.applyMethod", Severity.WARNING, "Progress not sent for " + _taskId, e);
            }
        }
        synchronized (this) {
            // The count drops only after the result is stored, so runAll finds the result once it
            // wakes for this child.
            _active--;
            notifyAll();
        }
    }

    /** The rule each child task runs: [ObjectElem(ApplyMethod), target]. */
    private static final class Child extends OperationElem {
        public Element eval(Element parent, ListElem args) {
            ((ApplyMethod) args.getChild(0).objectValue()).runOne(args.getChild(1));
            return NullElem.getInstance();
        }
    }
}
