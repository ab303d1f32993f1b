/*
 * For each printer it is applied to, reads the job accounting records kept on the printer's disk,
 * turns them into database rows and passes them to a writer method of the service. callDisk builds
 * an XML callMethod command for storageManagement.Disk and sends it through the commands object;
 * the activation task method reuses it to switch the option. A device whose records cannot be read
 * or written gets an error state and is marked failed without retries.
 */
package services.jobAccountingFromDisk;

import core.Element;
import core.ElementIterator;
import core.IntegerElem;
import core.ListElem;
import core.MapElem;
import core.ObjectStore;
import core.ObjectStoreException;
import core.StringElem;

import logging.Severity;
import logging.log;

import util.ApplyMethodAdapter;

/**
 * Reads the job accounting records a printer keeps on its disk (callMethod
 * storageManagement.Disk.getvalue [jobAccountingData] over the XML channel) and hands them, one row of
 * table JOB_ACCOUNTING (databaseTables.JOB_ACCOUNTING) per record, to the service's writer member.
 */
public final class JobAccountingFromDiskTaskMethod extends ApplyMethodAdapter
    {
    private static final String LoggingId = "objectModel.services.jobAccountingFromDisk";
    private static final String ServiceName = "jobAccountingFromDiskService";
    /**
     * Name of the writer method on jobAccountingFromDiskService, which is called with
     * [writerParams, rows].
     */
    private final String _writerName;
    private final Element _writerParams;

    public JobAccountingFromDiskTaskMethod (String writerName, Element writerParams, Element taskId)
        {
        _writerName = writerName;
        _writerParams = writerParams;
        }

    public Element evaluate (Element deviceRef)
        {
        Element result = new MapElem();
        String deviceName = deviceRef.stringValue();
        try
            {
            Element device = ObjectStore.getObject(deviceName);
            Element records = callDisk(device, "getvalue", new ListElem().add("jobAccountingData"));
            ListElem rows = new ListElem();
            for (ElementIterator it = records.iterator(); it.hasNext();)
                {
                // Each row starts with the device name column. Every field of the record then adds
                // a column named after the field plus the suffix " VARCHAR2(255)", with its value
                // turned into a string. For example, a record {JOB: 7} from device d gives
                // {"DEVICE VARCHAR2(255)": d, "JOB VARCHAR2(255)": "7"}.
                Element row = new MapElem().add("DEVICE VARCHAR2(255)", deviceName);
                for (ElementIterator fields = it.next().iterator(); fields.hasNext();)
                    {
                    String field = fields.nextName();
                    row.addChild(field + " VARCHAR2(255)", new StringElem(fields.next().stringValue()));
                    }
                // Each row is wrapped in a map keyed by the table name JOB_ACCOUNTING.
                rows.add(new MapElem().add("JOB_ACCOUNTING", row));
                }
            // A false answer from the writer takes the same error path as a failed disk call.
            if (!ObjectStore.callMethod(ServiceName, _writerName, new ListElem().add(_writerParams).add(rows)).booleanValue())
                {
                throw new ObjectStoreException("The records of " + deviceName + " were not written");
                }
            // The number of rows handed to the writer; it is zero when the disk returned no
            // records.
            result.addChild("records", new IntegerElem(rows.getNumChildren()));
            result.addChild("state", services.Service.RC_SUCCESS_ELEM);
            setSuccessful(deviceRef);
            }
        catch (ObjectStoreException e)
            {
            log.write(LoggingId, Severity.ERROR, "Job accounting from disk failed for " + deviceName, e);
            result.addChild("state", services.Service.RC_ERROR_ELEM);
            setFailedNoRetries(deviceRef);
            }
        return result;
        }

    /** Calls a method of the printer's disk through the XML channel and returns its data. */
    static Element callDisk (Element device, String method, ListElem params)
        {
        Element command = ObjectStore.callMethod("commands", "newCommand", new ListElem().add("Xml.Request.callMethod"));
        command.addChild("objName", new StringElem("storageManagement.Disk"));
        command.addChild("method", new StringElem(method));
        command.addChild("params", params);
        // Only the data child of the reply is returned to the caller.
        return ObjectStore.callMethod("commands", "sendCommand", new ListElem().add(device).add(command)).getChild("data");
        }
    }
