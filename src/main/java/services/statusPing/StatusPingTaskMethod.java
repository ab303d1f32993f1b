/*
 * Pings one device per evaluate call, for use by ApplyMethod, and marks the device as successful
 * or failed. It returns a map whose "state" is the success or error code. Each device reference is
 * first checked against the object store. The ping is a "_statusPing" call on the device's
 * refinery object, found through the device's "_statusPingRefineryId" child or, if that is absent,
 * the reference itself. The constructor fixes the argument list for every ping call and records
 * the device list from the task parameters.
 */
package services.statusPing;

import core.BooleanElem;
import core.Element;
import core.ElementIterator;
import core.ListElem;
import core.MapElem;
import core.NoSuchElementException;
import core.NullElem;
import core.ObjectStore;
import core.ObjectStoreException;

import logging.Severity;
import logging.log;

import util.ApplyMethodAdapter;

public final class StatusPingTaskMethod extends ApplyMethodAdapter {

    /**
     * Three outcomes: a false ping or an ObjectStoreException marks the device failed but
     * retryable. Any other exception, or a device no longer in the store, marks it failed with no
     * retries.
     */
    public Element evaluate(Element arg) {
        final String deviceobjref = arg.stringValue();
        Element result = new MapElem();
        try {
			//make sure we still have this device
			ObjectStore.getObject(deviceobjref);
            // Store errors raised inside this block are caught by the inner handler, so the outer
            // catch only sees a failed lookup of the device itself.
            try {
				Element resultElem = pingDeviceRef(arg);
				// Did the ping succeed?
				if (resultElem.booleanValue()) {
					setSuccessful(arg);
					result.addChild("state", services.Service.RC_SUCCESS_ELEM);
					log.write(LoggingId, Severity.INFORMATION, Success + deviceobjref);
				}
				else {
					setFailed(arg);
					result.addChild("state", services.Service.RC_ERROR_ELEM);
					log.write(LoggingId, Severity.INFORMATION, Failure + deviceobjref);
				}
			
            } catch (ObjectStoreException e) {
				// Failed, but may be retried later.
				setFailed(arg);
                result.addChild("state", services.Service.RC_ERROR_ELEM);
                log.write(LoggingId, Severity.ERROR, ObjectStoreError, e);
            } catch (Exception e) {
                // Unexpected error: do not retry.
                setFailedNoRetries(arg);
                result.addChild("state", services.Service.RC_ERROR_ELEM);
                log.write(LoggingId, Severity.ERROR, GeneralError, e);
            }
        } catch (ObjectStoreException e) {
			// The device is gone, do not try to statusping it again
			setFailedNoRetries(arg);
            result.addChild("state", services.Service.RC_ERROR_ELEM);
			log.write(LoggingId, Severity.WARNING,
            	"The specified device, " + deviceobjref +
              	", is no longer in the ObjectStore.");
		}
        return result;
    }


    /*
     * Calls _statusPing on the device's refinery object; a missing method
     * counts as a failed ping.
     */
    private Element pingDeviceRef(final Element arg) 
    {
        // A NoSuchElementException from the call, for example when the target has no _statusPing
        // method, becomes FALSE, which evaluate treats as a failed ping.
        final String deviceRef = arg.stringValue();
        try {
			return ObjectStore.callMethod(getRefineryId(deviceRef),
										  "_statusPing", _statusPingParamToBePassed);
        } catch (NoSuchElementException e) {
			return BooleanElem.FALSE;
		}
    }
    
	/**
	 * A device with "_statusPingRefineryId" equal to "r7" gives "deviceRefinery.devices.r7".
	 * Without that child the device reference is returned unchanged, so the ping goes to the
	 * device object.
	 */
	private String getRefineryId(final String deviceRef) {
       Element device = ObjectStore.getObject(deviceRef);
       String refineryId = deviceRef;

       try { 
        refineryId = "deviceRefinery.devices." +
            device.getChild("_statusPingRefineryId").stringValue();
       } catch (ObjectStoreException e) {
       	log.write(LoggingId, Severity.INFORMATION,
        			"No refinery id for device: " + refineryId);			
       }

       return refineryId;
    }
    
    /**
     * Needs "deviceList" to hold a ListElem, as StatusPingTask stores it. An optional
     * "dontCheckPOR" becomes the only argument of every _statusPing call.
     */
    public StatusPingTaskMethod(Element taskParameters) {
        _devicesToActuallyPing = new MapElem();
        if (taskParameters.hasChild("dontCheckPOR")) 
            _statusPingParamToBePassed.add(taskParameters.getChild("dontCheckPOR"));
        ListElem deviceRefs = (ListElem) taskParameters.getChild("deviceList");
        ElementIterator iter = deviceRefs.iterator();
        while (iter.hasNext()) {
            final Element key = iter.next();
            // Each device reference becomes a key with a null value.
            _devicesToActuallyPing.addChild(key.stringValue(), NullElem.getInstance());
        }
    }

    private Element _devicesToActuallyPing;
    /**
     * Either empty or holding the dontCheckPOR value; the same list is passed on every ping.
     */
    private ListElem _statusPingParamToBePassed = new ListElem();
    
    private static final String LoggingId = "device.ping";
    private static final String Success =
        "StatusPingTaskMethod: Successful statusPing- ";
    private static final String Failure =
        "StatusPingTaskMethod: Failure statusPing- ";
    private static final String GeneralError =
        "StatusPingTaskMethod: General Exception- ";
    private static final String ObjectStoreError =
        "StatusPingTaskMethod: Object Store Exception- ";
}
