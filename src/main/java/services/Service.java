/*
 * Implements the operations shared by service objects, one OperationElem per operation, chosen by
 * the lower-cased name in its first parameter. Control and the _start/_stop shortcuts move the
 * object's _status through "start pending" to "ready", or through "stop pending" to "stopped",
 * around a call to the named member. _runTask runs a ServiceTask only while the status is ready or
 * start pending. Running tasks are tracked per service name in a static map, so a stop can reach
 * all of them and completion removes them.
 */
package services;

import core.BooleanElem;
import core.Element;
import core.ElementIterator;
import core.ListElem;
import core.MapElem;
import core.ObjectStore;
import core.ObjectStoreException;
import core.OperationElem;
import core.StringElem;

import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import logging.Severity;
import logging.log;

/**
 * The members every service object shares, picked by the name given at construction:
 * Control, GetUniqueId, _runTask, _runTaskImmediatelyOutsideService, _taskComplete,
 * _taskStopped, _serviceDoneRunning, and _start/_stop (Control "startup"/"shutdown", for the
 * start-up and shut-down lists).
 */
public class Service extends OperationElem {
    public static final Element RC_SUCCESS_ELEM = new StringElem("SUCCESS");
    public static final Element RC_ERROR_ELEM = new StringElem("ERROR");
    /**
     * generateServiceFeedback returns clones of this, so the shared map is never handed to
     * callers.
     */
    public static final Element RC_APPLICATION_FAILURE = new MapElem().add("state", "APPLICATION_FAILURE");

    private static final String LoggingId = "services";
    /**
     * Maps each service object name to a synchronized map of task id to ServiceTask; it is shared
     * by every instance and locked while a name's map is created.
     */
    private static final Map _running = new HashMap();
    /**
     * Counter for GetUniqueId, only advanced under the Service class lock.
     */
    private static long _nextId = 0;
    private final String _op;

    public Service(ListElem params) {
        // Only the first parameter is read; lower-casing makes the matches in eval
        // case-insensitive, so "_runTask" becomes "_runtask".
        _op = params.getChild(0).stringValue().toLowerCase();
    }

    /**
     * Returns {state: SUCCESS when every result has state SUCCESS, else ERROR, results: the
     * results}; no results at all is an application failure.
     */
    public static Element generateServiceFeedback(Element taskResults) {
        if (taskResults == null) {
            return (Element) RC_APPLICATION_FAILURE.clone();
        }
        Element state = RC_SUCCESS_ELEM;
        for (ElementIterator it = taskResults.iterator(); it.hasNext();) {
            Element result = it.next();
            try {
                // A result whose state is anything but SUCCESS, or whose lookup throws, makes the
                // whole state ERROR: states SUCCESS and ERROR give ERROR, while an empty result
                // list stays SUCCESS.
                if (!RC_SUCCESS_ELEM.equals(result.getChild("state"))) {
                    state = RC_ERROR_ELEM;
                }
            } catch (ObjectStoreException e) {
                state = RC_ERROR_ELEM;
            }
        }
        return new MapElem().add("state", state).add("results", taskResults);
    }

    /** The persistent data of a service (its _serviceData child). */
    public static Element getServiceData(Element service) {
        return ObjectStore.getAttribute(service, "_serviceData");
    }

    public Element eval(Element context, ListElem args) {
        if (_op.equals("control")) {
            return control(context, args);
        }
        if (_op.equals("_start")) {
            return control(context, new ListElem().add("startup"));
        }
        if (_op.equals("_stop")) {
            return control(context, new ListElem().add("shutdown"));
        }
        if (_op.equals("getuniqueid")) {
            // The class-wide lock keeps ids unique across all services, giving task0, task1 and so
            // on.
            synchronized (Service.class) {
                return new StringElem("task" + (_nextId++));
            }
        }
        if (_op.equals("_runtask")) {
            String status = ObjectStore.getAttribute(context, "_status").stringValue();
            // Any other status, such as stop pending or stopped, refuses the task and returns
            // false without running it.
            if (!status.equals("ready") && !status.equals("start pending")) {
                return BooleanElem.FALSE;
            }
            return runTask(context, args);
        }
        if (_op.equals("_runtaskimmediatelyoutsideservice")) {
            // Skips the status check, so this runs even while the service is stopping or stopped.
            return runTask(context, args);
        }
        if (_op.equals("_taskcomplete") || _op.equals("_taskstopped")) {
            // The first argument is the task id; an id that is not tracked is ignored.
            tasks(context).remove(args.getChild(0).stringValue());
            return BooleanElem.TRUE;
        }
        if (_op.equals("_servicedonerunning")) {
            return BooleanElem.TRUE;
        }
        throw new ObjectStoreException("Unknown service operation: " + _op);
    }

    /**
     * Control(op, args...) calls the member op (lower case) with args and keeps _status.
     */
    private Element control(Element context, ListElem args) {
        // The first argument names the member to call; the rest are copied in order into a new
        // list for it.
        String op = args.getChild(0).stringValue().toLowerCase();
        ListElem rest = new ListElem();
        for (int i = 1; i < args.getNumChildren(); i++) {
            rest.add(args.getChild(i));
        }
        boolean starting = op.equals("startup") || op.equals("start");
        boolean stopping = op.equals("stop") || op.equals("shutdown");
        if (starting) {
            setStatus(context, "start pending");
        } else if (stopping) {
            setStatus(context, "stop pending");
            Map tasks = tasks(context);
            // The map's own lock must be held while iterating, so no task is added or removed
            // during the walk.
            synchronized (tasks) {
                for (Iterator it = tasks.values().iterator(); it.hasNext();) {
                    ((ServiceTask) it.next()).stopServiceTask();
                }
            }
        }
        log.write(LoggingId, Severity.INFORMATION, ObjectStore.getName(context) + ": Control " + op);
        try {
            // The finally sets ready or stopped even when the member throws, so a failed startup
            // still leaves the status ready.
            return ObjectStore.callMethod(context, op, rest);
        } finally {
            if (starting) {
                setStatus(context, "ready");
            } else if (stopping) {
                setStatus(context, "stopped");
            }
        }
    }

    private Element runTask(Element context, ListElem args) {
        // The first argument must wrap a ServiceTask; anything else fails the cast before tracking
        // starts.
        ServiceTask task = (ServiceTask) args.getChild(0).objectValue();
        Map tasks = tasks(context);
        // The task runs on the caller's thread and is tracked only while it runs, so a Control
        // stop arriving meanwhile can reach it; the finally drops it even when the task throws.
        tasks.put(task.getId(), task);
        try {
            task.runServiceTask();
        } finally {
            tasks.remove(task.getId());
        }
        return BooleanElem.TRUE;
    }

    private static void setStatus(Element context, String status) {
        ObjectStore.setAttribute(context, "_status", new StringElem(status));
    }

    private static Map tasks(Element context) {
        // Keyed by object name, so objects with the same name share one task map.
        String name = ObjectStore.getName(context);
        synchronized (_running) {
            Map tasks = (Map) _running.get(name);
            if (tasks == null) {
                // Synchronized so single puts and removes need no outer lock; iteration still
                // does, as control shows.
                tasks = Collections.synchronizedMap(new HashMap());
                _running.put(name, tasks);
            }
            return tasks;
        }
    }
}
