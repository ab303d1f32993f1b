/*
 * Runs the persistence service's lifecycle actions, picking one by the first entry of the
 * constructor's parameter list each time eval is called. Startup and start clear and then
 * re-register periodic persist and purge runs with the service manager and start the device
 * factory's persistence observer; only start also starts the queue writer thread. Stop and
 * shutdown undo that and then ask the service manager's persist services for a final "persist".
 * Persist calls every registered persistent element, then saves parameters and the device factory,
 * while reset deletes the data directory's ".elm" files and removes parameters.
 */
package services.persistence;

import core.BooleanElem;
import core.Element;
import core.ListElem;
import core.MapElem;
import core.NullElem;
import core.ObjectStore;
import core.ObjectStoreException;
import core.OperationElem;
import core.PersistentElem;
import core.StringElem;
import core.Task;

import java.io.File;
import java.io.FilenameFilter;
import java.util.Arrays;
import java.util.Set;

import logging.Severity;
import logging.log;

import services.alertBasedServices.QueueWriterThread;

import util.Parameter;

public final class Service extends OperationElem
    {
    private final ListElem _parameters;

    public Element eval(Element context, ListElem parms) throws ObjectStoreException
        {
        // The action comes from the constructor's list, not from parms, and is lowercased, so
        // "Start" and "START" both select start; an unknown action falls through and returns
        // NullElem.
        String action = _parameters.getChild (0).stringValue().toLowerCase();
        logAndTrace(MsgMethod + action);
        if ( action.equals("startup") )
            return startup(context, parms);
        if ( action.equals("start") )
            return start(context, parms);
        if ( action.equals("stop") )
            return stop(context, parms);
        // Shutdown is handled the same way as stop.
        if ( action.equals("shutdown") )
            return stop(context, parms);
        if ( action.equals("reset") )
            return reset(context, parms);
        if ( action.equals("persist") )
            return persist(context, parms);
        if ( action.equals("run") )
            return run(context, parms);
        return NullElem.getInstance();
        }

    public Service(ListElem params)
        {
        _parameters = params;
        }

    private Element startup (Element context, ListElem parms)
        {
        logAndTrace ("Persistence->Startup");
        // unscheduling errors are only logged as information
        unscheduleRuns (context, true);
        // Unscheduling comes first so that schedules already registered under ServiceName are
        // removed before the new ones are added.
        scheduleRuns (context);
        ObjectStore.callMethod(MaintenanceWatcher, "startObserving", ListElem.EMPTY_LIST);
        return BooleanElem.TRUE;
        }

    private Element start (Element context, ListElem parms)
        {
        logAndTrace ("Persistence->Start");
        // Unlike startup, a failure to unschedule is logged here at ERROR severity, and the queue
        // writer thread is started as well.
        unscheduleRuns (context, false);
        scheduleRuns (context);
        QueueWriterThread.start();
        ObjectStore.callMethod(MaintenanceWatcher, "startObserving", ListElem.EMPTY_LIST);
        return BooleanElem.TRUE;
        }

    private Element stop (Element context, ListElem parms)
        {
        logAndTrace ("Persistence->Stop");
        unscheduleRuns (context, false);
        QueueWriterThread.stop();
        ObjectStore.callMethod(MaintenanceWatcher, "stopObserving", ListElem.EMPTY_LIST);
        // The final persist runs only after scheduling and the writer thread have been stopped, so
        // no scheduled run is requested by this service while it executes.
        ObjectStore.callMethod(PersistServices, new ListElem().add("persist"));
        return NullElem.getInstance();
        }

    private Element reset(Element context, ListElem parms)
        {
        logAndTrace ("Persistence->reset");
        // Files are deleted before parameters are removed; neither step persists anything first.
        removeElements (context);
        Parameter.remove();
        return NullElem.getInstance();
        }

    private Element persist(Element context, ListElem parms)
        {
        logAndTrace ("Persistence->persist");
        persistElements (context, parms);
        Parameter.persist();

        //Persist device factory
        ObjectStore.callRule(DeviceFactory + ".persist", ListElem.EMPTY_LIST);

        return NullElem.getInstance();
        }

    private Element run(Element context, ListElem parms)
        {
        logAndTrace(MsgRunMethod);
        // The caller's parms are forwarded unchanged; the context is then told the run is done and
        // gets back a map whose "state" is success.
        ObjectStore.callMethod(PersistServices, parms);

        ObjectStore.callMethod(context, ServiceDoneRunningMethod, ListElem.EMPTY_LIST);
        Element ret = new MapElem();
        ret.addChild("state", services.Service.RC_SUCCESS_ELEM);
        return ret;
        }

    private Element scheduleRuns(Element context)
        {
        // persisting
        try
            {
            // The parameter gives minutes and defaults to 5, and zero or a negative value disables
            // the schedule; for example 15 produces the frequency string "minute.15".
            int persistFrequency = Parameter.get(PersistParameter, 5);
            if (persistFrequency > 0)
                {
                logAndTrace("Scheduling persistence every " + persistFrequency + " minutes");
                MapElem schedule = new MapElem();
                schedule.addChild ("frequency", new StringElem("minute." + persistFrequency));
                schedule.addChild ("_priority", new StringElem("lowest"));
                ObjectStore.callMethod (
                    ServiceManager,
                    "ScheduleService",
                    new ListElem().add(ServiceName).add(schedule).add(PersistMethod));
                }
            }
        catch (ObjectStoreException e)
            {
            log.write (LoggingId, Severity.ERROR, "Error scheduling persistence: ", e);
            // Rethrowing after logging means a failure here also skips purge scheduling, and in
            // startup or start the observer is never started.
            throw e;
            }

        // purging
        try
            {
            // Purging defaults to 0, so it is scheduled only when the parameter is set to a
            // positive number of minutes.
            int purgeFrequency = Parameter.get(PurgePersistParameter, 0);
            if (purgeFrequency > 0)
                {
                logAndTrace("Scheduling purge every " + purgeFrequency + " minutes");
                MapElem schedule = new MapElem();
                schedule.addChild ("frequency", new StringElem("minute." + purgeFrequency));
                schedule.addChild ("_priority", new StringElem("lowest"));
                ObjectStore.callMethod (
                    ServiceManager,
                    "ScheduleService",
                    new ListElem().add(ServiceName).add(schedule).add(PurgePersistMethod));
                }
            }
        catch (ObjectStoreException e)
            {
            log.write (LoggingId, Severity.ERROR, "Error scheduling purging of persistent data: ", e);
            throw e;
            }

        return NullElem.getInstance();
        }

    private void unscheduleRuns (Element context, boolean ignoreErrors)
        {
        logAndTrace ("Unscheduling Runs");
        try
            {
            ObjectStore.callMethod (ServiceManager, "UnscheduleService", new ListElem().add(ServiceName));
            }
        catch (ObjectStoreException e)
            {
            // The exception is never propagated; ignoreErrors only chooses between INFORMATION and
            // ERROR severity.
            log.write (LoggingId, ignoreErrors ? Severity.INFORMATION : Severity.ERROR, "Exception unscheduling persistence service: ", e);
            }
        }

    private void persistElements(Element context, ListElem params)
        {
        // Each registered name is called as a method with the caller's params, and any exception
        // is dumped so the remaining elements are still persisted.
        for (String element : (Set<String>) PersistentElem.getRegistry())
            {
            try
                {
                ObjectStore.callMethod (element, params);
                logAndTrace( "Persisted " + element );
                }
            catch (Exception e)
                {
                log.dump (LoggingId, Severity.ERROR, "Did not persist " + element, e);
                }
            }
        }

    private void removeElements (Element context)
        {
        logAndTrace("in removeElements()");
        // data files are in the data dir
        final File dataDir = new File(Parameter.get("directories.dataDir", "."));
        Task currentTask = Task.getCurrentTask();

        // Listing and deleting the files are handed to the current task's invokeBlocking rather
        // than done directly in this method.
        currentTask.invokeBlocking(new Runnable()
            {
            public void run()
                {
                //get names of data files
                String [] names = dataDir.list(new FilenameFilter()
                    {
                    public boolean accept( File dir, String name )
                        {
                        // Only names ending in ".elm" are matched; "devices.elm" is selected but
                        // "devices.elm.bak" is not.
                        return name.endsWith(".elm");
                        }
                    } );

                //remove each *.elm file
                logAndTrace( "Files to Remove: " + Arrays.asList(names) );

                for ( int i = 0; i < names.length; i++ )
                    {
                    logAndTrace( "Deleted " + names[ i ] );
                    // The result of delete is not checked, so a file that cannot be removed stays
                    // in place while its deletion is still logged.
                    new File( dataDir, names[ i ] ).delete();
                    }
                }
            } );
        }

    /**
     * Every message from this class goes out at INFORMATION severity under LoggingId.
     */
    static final void logAndTrace (String message)
        {
        log.write (LoggingId, Severity.INFORMATION, message);
        }

    private static final String LoggingId                       = "services.persistence";

    private static final String DeviceFactory                   = "deviceFactory";
    private static final String MaintenanceWatcher              = DeviceFactory + ".persistenceObserver";
    private static final String PersistParameter                = "services.persistence.persist";
    private static final String PurgePersistParameter           = "services.persistence.purge";
    private static final String ServiceManager                  = "serviceManager";
    private static final String ServiceName                     = "Persistence";
    private static final String PersistMethod                   = "persist";
    private static final String PurgePersistMethod              = "persistPurge";
    /**
     * Stop and run both call this service-manager path, stop with a "persist" argument and run
     * with the caller's parms.
     */
    private static final String PersistServices                 = ServiceManager + "._persistServices";

    private static final String MsgMethod                       = "Persistence: invoking- ";
    private static final String MsgRunMethod                    = "Persistence: invoking run";

    private static final String ServiceDoneRunningMethod = "_serviceDoneRunning";
}
