/*
 * Implements the serviceManager operations, one OperationElem per operation, chosen by the
 * lower-cased first parameter. Each service name is resolved to its object path through the
 * context's _services child. ScheduleService adds a repeating timer task that starts a Task
 * calling the service's Control("run", arg), and UnscheduleService cancels every task kept for
 * that name. _persistServices calls persist on each listed path.
 */
package services;

import core.BooleanElem;
import core.Element;
import core.ElementIterator;
import core.ListElem;
import core.ObjectStore;
import core.ObjectStoreException;
import core.OperationElem;
import core.Task;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import logging.Severity;
import logging.log;

/**
 * Members of the object serviceManager, picked by the name given at construction: GetService,
 * ScheduleService, UnscheduleService and _persistServices. Its child _services maps each service
 * name to the path of the service object.
 */
public class ServiceManager extends OperationElem {
    private static final String LoggingId = "services";
    /**
     * A single daemon timer thread drives every schedule, so it does not keep the JVM alive.
     */
    private static final Timer _timer = new Timer("ServiceSchedule", true);
    /**
     * Maps a service name to the TimerTasks scheduled for it; calling ScheduleService again for a
     * name adds a task instead of replacing the old one.
     */
    private static final Map _schedules = new HashMap();
    private final String _op;

    public ServiceManager(ListElem params) {
        _op = params.getChild(0).stringValue().toLowerCase();
    }

    /** The persistent data shared by the services (serviceManager._persistentData). */
    public static Element getPersistentData() {
        return ObjectStore.getAttribute("serviceManager._persistentData");
    }

    public Element eval(Element context, ListElem args) {
        if (_op.equals("getservice")) {
            return ObjectStore.getObject(path(context, args.getChild(0).stringValue()));
        }
        if (_op.equals("scheduleservice")) {
            schedule(path(context, args.getChild(0).stringValue()), args.getChild(0).stringValue(),
                     args.getChild(1), args.getChild(2));
            return BooleanElem.TRUE;
        }
        if (_op.equals("unscheduleservice")) {
            synchronized (_schedules) {
                // Removing the list lets a later ScheduleService for the name start a fresh one;
                // an unknown name does nothing.
                List tasks = (List) _schedules.remove(args.getChild(0).stringValue());
                for (int i = 0; tasks != null && i < tasks.size(); i++) {
                    ((TimerTask) tasks.get(i)).cancel();
                }
            }
            return BooleanElem.TRUE;
        }
        if (_op.equals("_persistservices")) {
            // Walks the values of _services, which are paths, and hands the same args to each; a
            // failing persist is logged and the others still run.
            for (ElementIterator it = context.getChild("_services").iterator(); it.hasNext();) {
                String service = it.next().stringValue();
                try {
                    ObjectStore.callMethod(service, "persist", args);
                } catch (ObjectStoreException e) {
                    log.write(LoggingId, Severity.ERROR, "Could not persist service " + service, e);
                }
            }
            return BooleanElem.TRUE;
        }
        throw new ObjectStoreException("Unknown service manager operation: " + _op);
    }

    private static String path(Element context, String name) {
        return context.getChild("_services").getChild(name).stringValue();
    }

    /**
     * Every N minutes of {frequency: "minute.N"} a task calls the service's Control("run", arg),
     * at the task priority named by _priority (lowest, low, normal, high).
     */
    private static void schedule(final String path, String name, Element schedule, final Element arg) {
        String frequency = schedule.getChild("frequency").stringValue();
        if (!frequency.startsWith("minute.")) {
            throw new ObjectStoreException("Unknown frequency: " + frequency);
        }
        // The text after "minute." may be fractional: "minute.15" gives 15 * 60000 = 900000 ms,
        // and "minute.0.5" gives 30000 ms. A non-numeric value throws NumberFormatException.
        long period = (long) (Double.parseDouble(frequency.substring(7)) * 60000);
        // The cast truncates, so "minute.0.00001" gives 0.6, which becomes 0 and is rejected here,
        // as is any zero or negative value.
        if (period <= 0) {
            throw new ObjectStoreException("Bad frequency: " + frequency);
        }
        String priority = schedule.hasChild("_priority") ? schedule.getChild("_priority").stringValue() : "normal";
        // A missing or unrecognised _priority name falls back to the normal priority.
        final int pri = priority.equals("lowest") ? Task.LOWEST_CORE_PRIORITY
            : priority.equals("low") ? Task.LOW_CORE_PRIORITY
            : priority.equals("high") ? Task.HIGH_CORE_PRIORITY : Task.NORMAL_CORE_PRIORITY;
        TimerTask task = new TimerTask() {
            public void run() {
                // The Task is started but its result is not waited for on the timer thread.
                new Task(path + ".Control", new ListElem().add("run").add(arg), pri).start();
            }
        };
        synchronized (_schedules) {
            List tasks = (List) _schedules.get(name);
            if (tasks == null) {
                tasks = new ArrayList();
                _schedules.put(name, tasks);
            }
            // Recorded before scheduling, so an UnscheduleService for this name can find and
            // cancel the task.
            tasks.add(task);
        }
        // The first run comes one period after scheduling, then once every period.
        _timer.scheduleAtFixedRate(task, period, period);
    }
}
