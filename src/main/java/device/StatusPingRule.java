package device;

import core.BooleanElem;
import core.Element;
import core.ListElem;
import core.MapElem;
import core.NoSuchElementException;
import core.ObjectStore;
import core.ObjectStoreException;
import core.OperationElem;
import core.StringElem;

/**
 * Runs the StatusPing service and schedules itself when a StatusPingInterval is set.
 */
public class StatusPingRule extends OperationElem {
	private boolean statusPingInitialized = false;
	private Element _statusPingService = null;

	/**
	 * @param device  context of call
	 * @param context optional name passed as firstParam and optional dontCheckPOR flag
	 * @return BooleanElem.TRUE if ping succeeded, BooleanElem.FALSE otherwise
	 * @throws ObjectStoreException
	 */
	public Element eval( Element device, ListElem context ) throws ObjectStoreException {
		BooleanElem retVal = BooleanElem.FALSE;
		Element params = new MapElem();
		String refineryName = "StatusPing";

		try {
			// Child 0 overrides the refinery name. If child 1 is missing, the name from child 0 is
			// kept, because it is assigned before the exception.
			refineryName = context.getChild(0).stringValue();
			Element dontCheckPOR = context.getChild(1);	// Should we check POR or not
			// Only a BooleanElem flag is passed on; any other type is ignored.
			if (dontCheckPOR instanceof BooleanElem) {
				params.addChild("dontCheckPOR", dontCheckPOR);
			}
		}
		catch (NoSuchElementException nse) {
			//Ignore
		}
		params.addChild("firstParam", new StringElem(refineryName));

		// The service is looked up once per rule instance and then reused.
		if( !statusPingInitialized ) {
			_statusPingService = ObjectStore.callMethod("serviceManager", "GetService", new ListElem().add("StatusPing"));
			statusPingInitialized = true;
		}

		String spService = ObjectStore.getName(_statusPingService);
		// Each run gets a fresh task id from the service.
		params.addChild( "taskId", ObjectStore.callMethod(spService, "GetUniqueId", new ListElem()));
		Element task = ObjectStore.callMethod(spService, "Control", new ListElem().add("Run").add(params));
		try {
			// Only a SUCCESS state counts. A missing state or any failure reading it yields FALSE.
			if( "SUCCESS".equals(task.getChild("state").stringValue())) {
				retVal = BooleanElem.TRUE;
			}
		}
		catch( Exception e ) {
			// Ignore
		}
		return retVal;
	}

	// No parameters.
	public StatusPingRule() {
		try {
			// Schedules this rule only for a positive interval. Any failure is swallowed, so
			// construction still succeeds without a schedule.
			int statusPingInterval = ObjectStore.callRule("StatusPingInterval", new ListElem()).intValue();
			if (statusPingInterval > 0) {
				ObjectStore.setAttribute("_scheduledGlobalRules",
											"StatusPing",
								            ObjectStore.callRule("Scheduler.schedule",
					            new ListElem().add("StatusPing").add(statusPingInterval))
				            );
			}
		}
		catch (Exception e) {
		}
	}
}
