package services.jobAccountingFromDisk;

import core.Element;
import core.ElementIterator;
import core.ListElem;
import core.NullElem;
import core.ObjectStore;
import core.ObjectStoreException;
import core.StringElem;

import java.util.Hashtable;

import logging.Severity;
import logging.log;

import services.ServiceProgressPassThrough;
import services.ServiceTask;

import util.ApplyMethod;
import util.Parameter;

/**
Task responsible for starting job accounting from disk on eligible printers.
*/
public class JobAccountingFromDiskTask extends ServiceTask
    {

    // constants
    private static final String DatabaseWriter         = "_JobAccountingFromDiskWriteDataToDb";
    /**
     * The default read in the constructor is "1", so printers are handled one at a time unless
     * this parameter is set.
     */
    private static final String MaxConcurrentTasks     = "services.jobAccountingFromDisk.maxConcurrentPrinters";
    private static final String ObserverContainer      = "_observers";

    // logging constants
    private static final String LoggingId              = "objectModel.services.jobAccountingFromDisk";
    private static final String MsgStartPending        = "JobAccountingFromDiskTask start pending";
    private static final String MsgExecuting           = "JobAccountingFromDiskTask executing";
    private static final String MsgStopPending         = "JobAccountingFromDiskTask ending execution";
    private static final String MsgStopped             = "JobAccountingFromDiskTask ended execution";

    private boolean _stopped = false;
    private int _maxTasks;
    private ApplyMethod _applyMethod;
    private String _observedContainer;
    private String _writerName;
    private Element _writerParm;
    private Element _deviceIdList;

    public void runServiceTask()
        {
        log.write (LoggingId,Severity.INFORMATION,MsgExecuting);

        // Both paths are keyed by this task's id, so concurrent tasks under the same context get
        // separate observer and observed entries.
        String observedPath = _observedContainer + '.' + getId();
        String observerPath = ObserverContainer + '.' + getId();

        // Order matters here. The observer and the observed object must both exist before
        // addObserver, which refers to them by path.
        try
            {
            // create observer
            ObjectStore.setAttribute(ObserverContainer, getId(), new ServiceProgressPassThrough(_context));

            // create observed object
            ObjectStore.setAttribute(_observedContainer, getId(), ObjectStore.instantiate("Object", null));

            // register as observer
            ObjectStore.callMethod (observedPath, "addObserver", new ListElem().add("progress").add(observerPath));

            // build parameters for apply method
            StringElem idElem       = new StringElem(getId());
            NullElem nullElem       = NullElem.getInstance();

            // create method applied to each device
            JobAccountingFromDiskTaskMethod taskMethod = new JobAccountingFromDiskTaskMethod (_writerName, _writerParm, idElem);

            // create apply method
            _applyMethod = new ApplyMethod (idElem,
                                            taskMethod,
                                            _deviceIdList,
                                            nullElem,
                                            new StringElem(observedPath));

            _applyMethod.setConcurrentTaskLimit (_maxTasks);

            _taskResults = _applyMethod.startSynchronousExecution();
            }
        finally
            {
            // discard observer and observed
            ObjectStore.callMethod (observedPath, "removeObserver", new ListElem().add("progress").add(observerPath));
            // removeObserver runs first, while the observed object still exists. The two entries
            // are removed afterwards.
            ObjectStore.getObject (_observedContainer).removeChild (getId());
            ObjectStore.getObject (ObserverContainer).removeChild (getId());

            // notify this class' creator that the task has completed (or terminated)
            if (_stopped)
                {
                ObjectStore.callMethod (_context, "_taskStopped", new ListElem().add(getId()));
                }
            else
                {
                // if the ApplyMethod task did not complete normally, we will
                // leave the results set to null at this point
                ObjectStore.callMethod (_context, "_taskComplete", new ListElem().add(getId()));
                }
            }

        log.write(LoggingId,Severity.INFORMATION,MsgStopped);
        }

    public void stopServiceTask()
        {
        log.write(LoggingId,Severity.INFORMATION,MsgStopPending);
        _stopped = true;

        // stop the apply method task running under this id
        try
            {
            // The ApplyMethod was created with this task's id, so stopping by getId() reaches it.
            // A failure is only logged, and _stopped stays set.
            ApplyMethod.stopTask(getId());
            }
        catch (ObjectStoreException e)
            {
            log.write(LoggingId, Severity.WARNING, "Problem stopping JobAccountingFromDisk task: " + getId());
            }
        }

    /**
    Returns a list of all (global) devices eligible for job accounting from disk
    */
    private Element getAllDevices()
        {
        ListElem devices = new ListElem();
        ElementIterator deviceIterator = ObjectStore.getElement("globals.deviceFactory.devices").iterator();
        while(deviceIterator.hasNext())
            {
            // The stored path leaves out the "globals." prefix that the iterator's element path
            // has.
            String devicePath = "deviceFactory.devices." + deviceIterator.nextName();
            Element device = deviceIterator.next();
            // A device without a "category" child is skipped.
            if (device.hasChild("category") && device.getChild("category").stringValue().equals("Printer"))
                {
                if (verifyCapability(device))
                    {
                    devices.add(devicePath);
                    }
                }
            }

        return devices;
        }

    /**
    Returns a list of devices from the passed folders list which are eligible for job accounting from disk.
    */
    private Element getFolderDevices(Element folders)
        {
        // use a hashtable to filter out duplicates
        Hashtable seen = new Hashtable();

        ListElem devices = new ListElem();
        ElementIterator folderIterator = folders.iterator();
        while(folderIterator.hasNext())
            {
            // get list of folder devices
            ElementIterator deviceIterator = ObjectStore.callMethod (folderIterator.next().stringValue(), "getDevices", new ListElem()).iterator();
            while(deviceIterator.hasNext())
                {
                String deviceName = deviceIterator.next().stringValue();
                try
                    {
                    // only worry about printers configured for job accounting from disk and not already
                    // in the list of devices to start accounting for
                    Element device = ObjectStore.getObject(deviceName);
                    if (device.getChild("category").stringValue().equals("Printer"))
                        {
                        if (verifyCapability(device))
                            {
                            if (!seen.containsKey(deviceName))
                                {
                                // Only the key matters. The value is a placeholder.
                                seen.put (deviceName, NullElem.getInstance());
                                devices.add(deviceName);
                                }
                            }
                        }
                    }
                catch (ObjectStoreException e)
                    {
                    // Only this device is skipped. The remaining devices and folders are still
                    // processed.
                    log.write (LoggingId, Severity.ERROR, "Problem starting job accounting from disk for device: " + deviceName);
                    }
                }
            }

        return devices;
        }

    /**
    This simple method verifies that the passed device has the required elements in its capabilities and configuration data.
    Specifically, it verifies that the job accounting from disk option can be enabled for the device.
    */
    public static boolean verifyCapability(Element device)
        {
        try
            {
            // make sure that device has job accounting from disk capability
            device.getChild("capabilities")
                  .getChild("storageManagement")
                  .getChild("Disk")
                  .getChild("jobAccounting");

            // make sure that job accounting from disk is an option that can be enabled
            device.getChild("configuration")
                  .getChild("options")
                  .getChild("name")
                  .getChild("Disk");
            }
        catch (ObjectStoreException e)
            {
            return false;
            }

        return true;
        }

    public JobAccountingFromDiskTask (Element context, Element idElem, Element config) throws ObjectStoreException
        {
        super (context, idElem.stringValue());

        Element writerData          = config.getChild ("writerData");
        Element printerSelection    = config.getChild ("printerSelection");

        String selectionType        = printerSelection.getChild("typeName").stringValue();
        Element selectionData       = (Element)printerSelection.getChild("typeData").clone();

        _writerName = writerData.getChild("writerName").stringValue();
        _writerParm = (Element)writerData.getChild("writerParams").clone();
        _maxTasks = Integer.parseInt (Parameter.get(MaxConcurrentTasks, "1"));
        // The observed objects live under the context's own name, for example
        // "<contextName>._observedIds.<taskId>".
        _observedContainer = ObjectStore.getName(_context) + "._observedIds";

        // Only the exact name "_DatabaseWriter" is replaced. Any other writer name is used
        // unchanged.
        if (_writerName.equals("_DatabaseWriter"))
            {
            // replace the default database writer name with this service's writer
            _writerName = DatabaseWriter;
            }

        // build list of device ids depending on the selection type
        if (selectionType.equals("all"))
            {
            _deviceIdList = getAllDevices();
            }
        else if (selectionType.equals("folderList"))
            {
            _deviceIdList = getFolderDevices(selectionData);
            }
        else if (selectionType.equals("deviceIdList"))
            {
            // The ids are taken as given, with no category check, capability check or duplicate
            // filtering.
            _deviceIdList = selectionData;
            }
        else
            {
            // An unknown selection type fails construction without a log message.
            throw new ObjectStoreException();
            }

        log.write (LoggingId,Severity.INFORMATION,MsgStartPending);
        }
    }
