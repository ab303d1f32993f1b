/*
 * Pings a list of devices as one service task by handing a StatusPingTaskMethod and the device
 * list to ApplyMethod, which runs it per device under a concurrency limit. The constructor gathers
 * the ping parameters and resolves the devices: "StatusPing" means every device under the device
 * factory, anything else a single named device. runServiceTask wires a progress pass-through to an
 * observed object for this task id, runs ApplyMethod synchronously, then in a finally block
 * removes that wiring. It then reports _taskStopped or _taskComplete to the context.
 * stopServiceTask sets a flag and stops the ApplyMethod registered under the same task id.
 */
package services.statusPing;

import core.Element;
import core.ElementIterator;
import core.ListElem;
import core.MapElem;
import core.NullElem;
import core.NumberElem;
import core.ObjectStore;
import core.ObjectStoreException;
import core.StringElem;

import logging.Severity;
import logging.log;

import services.ServiceProgressPassThrough;
import services.ServiceTask;

import util.ApplyMethod;
import util.Parameter;

/*
 * Runs a status ping on each requested device by delegating to ApplyMethod,
 * which executes a StatusPingTaskMethod for every device.
 */
public final class StatusPingTask extends ServiceTask {

    /**
     * Blocks until every device has been processed or the task is stopped; cleanup and the report
     * to the context run even when an exception escapes.
     */
    public void runServiceTask() {
        log.write(LoggingId, Severity.INFORMATION, MsgExecuting);

        // Name of the observed object for this task and of its progress observer.
        final String observedPath = _observedContainer + '.' + getId();
        // For task id "42" these are "<context name>._observedIds.42" and "_observers.42"; the
        // same two names are used again in the finally block.
        final String observerName = ObserverContainer + '.' + getId();
        try {
            // Register a progress pass-through for this task.
            ObjectStore.setAttribute(ObserverContainer, getId(), new ServiceProgressPassThrough(_context));
            
            // Create the observed object for this task.
            ObjectStore.setAttribute(_observedContainer, getId(), ObjectStore.instantiate("Object", null));

            // Forward its progress events to the pass-through.
            ObjectStore.callMethod(observedPath, "addObserver", new ListElem().add("progress").add(observerName));

            final StringElem taskId = new StringElem(getId());
            final NullElem operation = NullElem.getInstance();
            final StatusPingTaskMethod statuspingTaskMethod = new StatusPingTaskMethod(_statusPingParameters);
            // The task id is given to ApplyMethod so that stopServiceTask can later stop it
            // through ApplyMethod.stopTask with the same id.
            _applyMethod = new ApplyMethod(taskId, statuspingTaskMethod,
                                           _deviceIdList, operation, new StringElem(observedPath));
            // The limit comes from the constructor's parameter lookup, 10 when the parameter is
            // not set.
            _applyMethod.setConcurrentTaskLimit(_maxTasks);
            // Returns only after synchronous execution ends; its results are kept in _taskResults.
            _taskResults = _applyMethod.startSynchronousExecution();
        } finally {
            // Detach the progress observer
            ObjectStore.callMethod(observedPath, "removeObserver",
                                        new ListElem().add("progress").add(observerName));
            // Remove the observed object.
            ObjectStore.getObject(_observedContainer).removeChild(getId());
            // Remove the progress/pass-through service.
            ObjectStore.getObject(ObserverContainer).removeChild(getId());
            // Now report back to the device factory
            if (_stopped)
                ObjectStore.callMethod(_context, "_taskStopped",
                                       new ListElem().add(getId()));
            else
                ObjectStore.callMethod(_context, "_taskComplete",
                                       new ListElem().add(getId()));
        }
        // Logged only when the try block finished normally, because an exception leaves the method
        // right after the finally block.
        log.write(LoggingId, Severity.INFORMATION, MsgStopped);
    }

    /**
     * The flag is set before stopping so that runServiceTask's finally block reports _taskStopped
     * instead of _taskComplete. A failed stop is only logged, and the flag stays set.
     */
    public void stopServiceTask() {
        log.write(LoggingId, Severity.INFORMATION, MsgStopPending);
        _stopped = true;
		try { ApplyMethod.stopTask(getId()); }
		catch (ObjectStoreException e) {
			log.write(LoggingId, Severity.WARNING,
				"Problem stopping StatusPing task: " + getId());
		}
    }

    /**
     * Besides returning the list, stores a separate clone under "deviceList" in the ping
     * parameters, where StatusPingTaskMethod reads it.
     */
    private Element getDeviceList(final Element deviceSpecElem) {
        // "StatusPing" means all devices; otherwise the spec names a single device
        final String deviceSpec = deviceSpecElem.stringValue();
        ListElem deviceList = new ListElem();
        if ("StatusPing".equals(deviceSpec)) {
            deviceList = (ListElem) getAllDevices();
        } else {
            deviceList.add(deviceSpec);
        }
        _statusPingParameters.addChild("deviceList", (Element) deviceList.clone());
        return deviceList;
    }

    private Element getAllDevices() {
        final ListElem devices = new ListElem();
        // A child named "p1" under this element becomes "deviceFactory.devices.p1" in the result.
        final ElementIterator iter =
            ObjectStore.getElement("globals.deviceFactory.devices.").iterator();
        while (iter.hasNext()) {
            devices.add("deviceFactory.devices." + iter.nextName());
            // The name is read before next() advances the iterator; swapping the two calls would
            // pair each entry with the wrong name.
            iter.next();
        }
        return devices;
    }

    private boolean _stopped = false;

    /**
     * Parameter key for the concurrency limit; a value that is not an integer makes the
     * constructor throw NumberFormatException.
     */
    private final static String MaxConcurrentTasks =
        "services.statusPing.maxConcurrentPrinters";
    private final static String ObserverContainer = "_observers";
    private int _maxTasks;

    private ApplyMethod _applyMethod;

    /**
     * Holds pingType, an optional dontCheckPOR and deviceList, and is passed whole to
     * StatusPingTaskMethod.
     */
    private Element _statusPingParameters = new MapElem();

    private Element _deviceIdList;

    private String _observedContainer;

    private final static String LoggingId = "device.ping";
    private final static String MsgStartPending = "StatusPingTask start pending";
    private final static String MsgExecuting = "StatusPingTask executing";
    private final static String MsgStopPending = "StatusPingTask ending execution";
    private final static String MsgStopped = "StatusPingTask ended execution";

    private final static Element _INITIAL_STATE =
        new StringElem("StatusPing request queued");
    private final static Element _INITIAL_PERCENTAGE =
        new NumberElem(new Integer(10));
    private final static Element _INITIAL_EVENT = new MapElem();
    static {
        _INITIAL_EVENT.addChild("pingStatusString", _INITIAL_STATE);
        _INITIAL_EVENT.addChild("percentComplete", _INITIAL_PERCENTAGE);
    }

    /**
     * Expects "firstParam" in the parameters; it serves both as the ping type and as the device
     * specification.
     */
    public StatusPingTask(final Element context, final Element taskid, final Element taskParameter)
        throws ObjectStoreException {
        super(context, taskid.stringValue());

        // Collect the ping parameters and the list of devices to ping.
        _statusPingParameters.addChild("pingType", taskParameter.getChild("firstParam"));
        if (taskParameter.hasChild("dontCheckPOR")) {
            _statusPingParameters.addChild("dontCheckPOR", taskParameter.getChild("dontCheckPOR"));
        }
        // Safe to call here because _statusPingParameters is set by its field initializer before
        // this body runs, and getDeviceList adds to it.
        _deviceIdList = getDeviceList(taskParameter.getChild("firstParam"));

        _maxTasks = Integer.parseInt(Parameter.get(MaxConcurrentTasks, "10"));

        // For a context stored under the name "svc" this gives "svc._observedIds", the container
        // that runServiceTask uses for its observed object.
        _observedContainer = ObjectStore.getName(_context) + "._observedIds";
        log.write(LoggingId, Severity.INFORMATION, MsgStartPending);
    }
}
