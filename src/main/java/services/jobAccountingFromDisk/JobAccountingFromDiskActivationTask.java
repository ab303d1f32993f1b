package services.jobAccountingFromDisk;

import core.Element;
import core.ListElem;
import core.MapElem;
import core.NullElem;
import core.ObjectStore;
import core.ObjectStoreException;
import core.StringElem;

import java.util.Enumeration;

import logging.Severity;
import logging.log;

import services.ServiceTask;

import util.ApplyMethod;
import util.Parameter;

/**
Task that applies the activation method to each device in the device id map
*/
public class JobAccountingFromDiskActivationTask extends ServiceTask
    {

    // max concurrent change state tasks
    private static final String MaxConcurrentTasks     = "services.jobAccountingFromDisk.maxChangeState";

    // logging constants
    private static final String LoggingId              = "objectModel.services.jobAccountingFromDisk";
    private static final String MsgStartPending        = "JobAccountingFromDiskActivationTask start pending";
    private static final String MsgExecuting           = "JobAccountingFromDiskActivationTask executing";
    private static final String MsgStopPending         = "JobAccountingFromDiskActivationTask ending execution";
    private static final String MsgStopped             = "JobAccountingFromDiskActivationTask ended execution";

    /**
     * Set only by stopServiceTask. It decides which notification the creator gets when the run
     * ends.
     */
    private boolean _stopped = false;
    private MapElem _deviceIdMap;

    public void runServiceTask()
        {
        log.write (LoggingId,Severity.INFORMATION,MsgExecuting);

        try
            {
            // build parameters for apply method
            StringElem idElem       = new StringElem(getId());
            NullElem nullElem       = NullElem.getInstance();

            // build list of device ids
            ListElem deviceIds = new ListElem();
            // The device ids are the map's child names, and the map itself goes to the task
            // method. An empty map gives an empty id list.
            Enumeration childNames = _deviceIdMap.getChildNames();
            while (childNames.hasMoreElements())
                {
                deviceIds.add (childNames.nextElement());
                }

            // create method applied to each device
            JobAccountingFromDiskActivationTaskMethod taskMethod = new JobAccountingFromDiskActivationTaskMethod (_deviceIdMap);

            // create apply method
            ApplyMethod applyMethod = new ApplyMethod (idElem,
                                                       taskMethod,
                                                       deviceIds,
                                                       nullElem);

            // The default is 5 when the parameter is unset. A non-numeric value throws here,
            // before execution starts, but the finally block still notifies the creator.
            applyMethod.setConcurrentTaskLimit (Integer.parseInt(Parameter.get(MaxConcurrentTasks, "5")));

            _taskResults = applyMethod.startSynchronousExecution();
            }
        finally
            {
            // notify this class' creator that the task has completed (or terminated)
            if (_stopped)
                {
                // This sits in finally, so the creator is notified exactly once whether the apply
                // method returns or throws.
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

    /**
     * This only sets the flag. It does not stop the apply method.
     */
    public void stopServiceTask()
        {
        log.write(LoggingId,Severity.INFORMATION,MsgStopPending);
        _stopped = true;
        }

    public JobAccountingFromDiskActivationTask (Element context, MapElem deviceIdMap, Element idElem) throws ObjectStoreException
        {
        super (context, idElem.stringValue());

        _deviceIdMap = deviceIdMap;

        log.write (LoggingId,Severity.INFORMATION,MsgStartPending);
        }
    }
