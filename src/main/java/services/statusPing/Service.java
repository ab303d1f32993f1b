/*
 * Runs the status-ping service operation, choosing at construction the behaviour to use for every
 * later call from a strategy name given as the first config entry. The "run" strategy takes the
 * task parameters from the call's arguments, builds a StatusPingTask and hands it to the context
 * object. Pinging all devices goes through "_runTask", while a single device goes through
 * "_runTaskImmediatelyOutsideService". It then turns the task's results into service feedback.
 * Other names give a fixed answer, a no-op, or an error element.
 */
package services.statusPing;

import core.BooleanElem;
import core.Element;
import core.Evaluatable;
import core.ExceptionElem;
import core.ListElem;
import core.NoSuchElementException;
import core.Noop;
import core.ObjectElem;
import core.ObjectStore;
import core.ObjectStoreException;
import core.OperationElem;

import logging.Severity;
import logging.log;

import services.ServiceTask;

public final class Service extends OperationElem {

    /**
     * Every call goes through the strategy fixed by the constructor, so the same Service instance
     * always behaves the same way.
     */
    public Element eval(Element context, ListElem args)
		throws ObjectStoreException {
        return _strategy.eval(context, args);
    }

    public Service(final ListElem config) {
        // pick the strategy named by the first argument
        final String strategyName = (config.getChild(0).stringValue()).toLowerCase();
        log.write(LoggingId, Severity.INFORMATION, MsgMethod + strategyName);
        // Matching ignores case because the name was lowercased, so "RUN" selects Run. "startup"
        // and "start" both get Startup, and stop, shutdown, reset and persist all share the Noop
        // instance.
        if (strategyName.equals("startup"))
            _strategy = new Startup();
        else if (strategyName.equals("start"))
            _strategy = new Startup();
        else if (strategyName.equals("stop"))
            _strategy = Noop.getInstance();
        else if (strategyName.equals("shutdown"))
            _strategy = Noop.getInstance();
        else if (strategyName.equals("reset"))
            _strategy = Noop.getInstance();
        else if (strategyName.equals("persist"))
            _strategy = Noop.getInstance();
        else if (strategyName.equals("run"))
            _strategy = new Run();
        else {
            // An unknown name does not throw here; an ExceptionElem carrying the message becomes
            // the strategy, so the problem shows up only when eval is called.
            final ListElem msg = new ListElem().add(
                "Unknown strategy requested: " + strategyName);
            _strategy = new ExceptionElem(msg);
        }
    }

    /**
     * Answers every call with TRUE and ignores both the context and the arguments.
     */
    private final static class Startup implements Evaluatable {
		Startup() {
		}

		public Element eval(Element context, ListElem args) {
			return BooleanElem.TRUE;
		}
    }

    /**
     * Builds and dispatches a StatusPingTask, turning any ObjectStoreException into the
     * application-failure code instead of passing it on.
     */
    private final static class Run implements Evaluatable {
		Run() {
		}

		public Element eval(Element context, ListElem args) {
			log.write(LoggingId, Severity.INFORMATION, MsgRunMethod);
	    	try {
	    		// Removing the first argument changes the caller's args list; that element is the
	    		// parameter map used for the rest of this call.
	    		final Element taskParameters = args.removeChild(0);
	    		Element taskId;
	    		try {
	    			// The taskId is removed from the parameter map, so it is not passed along in
	    			// the parameters given to the task; without one, the context's GetUniqueId
	    			// method supplies an id.
	    			taskId = taskParameters.removeChild("taskId");
	    		} catch (NoSuchElementException e) {
	    			taskId =
	    				ObjectStore.callMethod(context, "GetUniqueId", new ListElem());
	    		}

	    		final ServiceTask task = new StatusPingTask(context,  taskId, taskParameters);
				final ListElem params = new ListElem().add(new ObjectElem(task));
				log.write(LoggingId, Severity.INFORMATION, MsgStatusPingTask);
				// Pinging all devices runs as a regular task; a single device
				// is run immediately outside the service.
				if ("StatusPing".equals(taskParameters.getChild("firstParam").stringValue())) {
					final Element accepted =
						ObjectStore.callMethod(context, "_runTask", params);
					// A false answer means the context did not accept the task; a clone is
					// returned so the caller never holds the shared static failure element.
					if (!accepted.booleanValue()) {
						return (Element)services.Service.RC_APPLICATION_FAILURE.clone();
					}
				} else {
					final Element accepted =
						ObjectStore.callMethod(context, "_runTaskImmediatelyOutsideService", params);
					if (!accepted.booleanValue()) {
						return (Element)services.Service.RC_APPLICATION_FAILURE.clone();
					}
				}
				// Reached only after the context accepted the task; the feedback is built from
				// whatever results the task holds at this point.
				return services.Service.generateServiceFeedback(task.getResults());
			} catch (ObjectStoreException e) {
				// Covers store failures from the id lookup, task construction and dispatch alike,
				// all reported with the same failure code.
				log.write(LoggingId, Severity.ERROR, "Problem running statusPing task.", e);
				return (Element)services.Service.RC_APPLICATION_FAILURE.clone();
			}
		}
    }

	private final Evaluatable _strategy;

	private static final String LoggingId = "device.ping";

	private static final String MsgMethod = "StatusPing: invoking- ";

	private static final String MsgRunMethod = "StatusPing: invoking- run";

	private static final String MsgStatusPingTask = "preparing StatusPing task";
}
