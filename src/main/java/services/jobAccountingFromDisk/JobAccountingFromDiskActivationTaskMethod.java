/*
 * For each device id it is applied to, looks up the device, reads the wanted on/off state from the
 * map given at construction, and sends that state to the device's disk through
 * JobAccountingFromDiskTaskMethod.callDisk. The state entry of the returned map, together with the
 * success or no-retry failure mark on the id, reports the outcome.
 */
package services.jobAccountingFromDisk;

import core.BooleanElem;
import core.Element;
import core.ListElem;
import core.MapElem;
import core.ObjectStore;
import core.ObjectStoreException;

import logging.Severity;
import logging.log;

import util.ApplyMethodAdapter;

/**
 * Turns job accounting on the printer's disk on or off, as the map gives it per device id
 * (callMethod storageManagement.Disk.setvalue [jobAccounting, state] over the XML channel).
 */
public final class JobAccountingFromDiskActivationTaskMethod extends ApplyMethodAdapter
    {
    private static final String LoggingId = "objectModel.services.jobAccountingFromDisk";
    private final MapElem _deviceIdMap;

    public JobAccountingFromDiskActivationTaskMethod (MapElem deviceIdMap)
        {
        _deviceIdMap = deviceIdMap;
        }

    public Element evaluate (Element deviceId)
        {
        Element result = new MapElem();
        try
            {
            Element device = ObjectStore.getObject(deviceId.stringValue());
            // The map is keyed by the device id string; its value's booleanValue becomes the
            // jobAccounting setting.
            BooleanElem state = BooleanElem.valueOf(_deviceIdMap.getChild(deviceId.stringValue()).booleanValue());
            JobAccountingFromDiskTaskMethod.callDisk(device, "setvalue", new ListElem().add("jobAccounting").add(state));
            result.addChild("state", services.Service.RC_SUCCESS_ELEM);
            setSuccessful(deviceId);
            }
        catch (ObjectStoreException e)
            {
            log.write(LoggingId, Severity.ERROR, "Could not change job accounting of " + deviceId.stringValue(), e);
            result.addChild("state", services.Service.RC_ERROR_ELEM);
            setFailedNoRetries(deviceId);
            }
        return result;
        }
    }
