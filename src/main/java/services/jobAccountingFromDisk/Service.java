/*
 * Dispatches on the operation name given as the first config entry, which the constructor
 * lowercases once. run and changestate build a task, give it to the context's _runTask and turn
 * the task's results into service feedback. _jobaccountingfromdiskwritedatatodb is the writer that
 * the run task's method calls back with its rows; it passes them to a database driver. Any other
 * operation does nothing and answers TRUE.
 */
package services.jobAccountingFromDisk;

import core.BooleanElem;
import core.Element;
import core.ListElem;
import core.MapElem;
import core.ObjectElem;
import core.ObjectStore;
import core.ObjectStoreException;
import core.OperationElem;

import database.DbDriver;
import database.DbDriverFactory;

import logging.Severity;
import logging.log;

import services.ServiceTask;

/**
 * Job accounting from disk. run [{taskId?, writerData, printerSelection}] collects the printers'
 * records; changestate [{taskId?, devices: {deviceId: Boolean}}] turns the option on or off;
 * _jobaccountingfromdiskwritedatatodb [{driver, databaseName, conf}, rows] is the writer that
 * hands the rows to the database driver. The other operations return TRUE.
 */
public final class Service extends OperationElem
    {
    private static final String LoggingId = "objectModel.services.jobAccountingFromDisk";
    private final String _op;

    public Service (ListElem config)
        {
        _op = config.getChild(0).stringValue().toLowerCase();
        }

    public Element eval (Element context, ListElem args) throws ObjectStoreException
        {
        if (_op.equals("run") || _op.equals("changestate"))
            {
            try
                {
                Element job = args.getChild(0);
                // When the job has no taskId, the context's GetUniqueId supplies one.
                Element taskId = job.hasChild("taskId") ? job.getChild("taskId")
                    : ObjectStore.callMethod(context, "GetUniqueId", new ListElem());
                ServiceTask task = _op.equals("run")
                    ? new JobAccountingFromDiskTask(context, taskId, job)
                    : new JobAccountingFromDiskActivationTask(context, (MapElem) job.getChild("devices"), taskId);
                // A false answer from _runTask is reported as an application failure, and the
                // task's results are not read.
                if (!ObjectStore.callMethod(context, "_runTask", new ListElem().add(new ObjectElem(task))).booleanValue())
                    {
                    // The shared failure constant is cloned, so each caller gets a copy of its
                    // own.
                    return (Element) services.Service.RC_APPLICATION_FAILURE.clone();
                    }
                return services.Service.generateServiceFeedback(task.getResults());
                }
            catch (ObjectStoreException e)
                {
                log.write(LoggingId, Severity.ERROR, "Problem running job accounting from disk task.", e);
                return (Element) services.Service.RC_APPLICATION_FAILURE.clone();
                }
            }
        if (_op.equals("_jobaccountingfromdiskwritedatatodb"))
            {
            Element params = args.getChild(0);
            // The driver is created outside the try, so a failure here is not wrapped by the catch
            // below.
            DbDriver driver = DbDriverFactory.getInstance().newDbDriver(params.getChild("driver").stringValue());
            try
                {
                // The driver's boolean answer becomes TRUE or FALSE; the run task's method treats
                // FALSE as a failed write.
                return BooleanElem.valueOf(driver.writeToDatabase(params.getChild("databaseName").stringValue(),
                                                                  params.getChild("conf"), args.getChild(1)));
                }
            catch (Exception e)
                {
                throw new ObjectStoreException("Could not write job accounting data", e);
                }
            }
        return BooleanElem.TRUE;
        }
    }
