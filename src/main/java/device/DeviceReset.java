/*
 * Resets a device by notifying each connected device through its _connectedDeviceReset method,
 * marking it bidi inactive, then calling the StatusPing rule until one returns true or the retries
 * run out. Context child 1, if present, is a timeout in seconds spread evenly over the retries;
 * child 0, when true, adds a fixed pause before pinging.
 */
package device;

import core.BooleanElem;
import core.Element;
import core.ElementIterator;
import core.ListElem;
import core.NoSuchElementException;
import core.ObjectStore;
import core.OperationElem;
import core.Task;

/**
 * Resets a device: tells its connected devices, sets it bidi inactive and then
 * status pings it up to _retries times until a ping succeeds.
 */
public class DeviceReset extends OperationElem {
	private static final long PAUSE_BEFORE_STATUS_PING = 10000;
	private static final long DEFAULT_STATUS_PING_SLEEP = 10000;    // amount of time to sleep in ms
	private int _retries = 10;

	public Element eval(Element device, ListElem context) {
		long pingSleep = DEFAULT_STATUS_PING_SLEEP;
		String deviceName = ObjectStore.getName(device);

		ElementIterator connectedDevices = device.getChild("connectedDevices").iterator();
		while (connectedDevices.hasNext()) {
			Element connection = connectedDevices.next();
			String connectedDeviceName = connection.getChild("name").stringValue();

			ObjectStore.callMethod(connectedDeviceName, "_connectedDeviceReset", new ListElem().add(deviceName));
		}

		device.getChild("_setBidiStatus", new ListElem().add(SetBidiStatus.BIDI_INACTIVE));

		// Timeout
		try {
			int wait = context.getChild(1).intValue();
			// Integer math, e.g. wait 30 with 10 retries gives 3000 ms between pings; wait 0 gives
			// 0 and returns TRUE without pinging.
			pingSleep = (wait * 1000) / _retries;
			if (pingSleep == 0) {
				return BooleanElem.TRUE;
			}
		}
		catch (NoSuchElementException nse) {
		}

		// Wait
		try {
			boolean wait = context.getChild(0).booleanValue();
			if (wait) {
				Task.getCurrentTask().sleep(PAUSE_BEFORE_STATUS_PING);
			}
		}
		catch (NoSuchElementException nse) {
		}

		Element retVal = BooleanElem.FALSE;
		for (int i = 0; i < _retries; i++) {
			retVal = ObjectStore.callRule("StatusPing", new ListElem().add(deviceName));
			if (retVal.booleanValue()) {
				break;
			}
			// The pause also follows the final failed ping.
			Task.getCurrentTask().sleep(pingSleep);
		}

		return retVal;
	}

	public DeviceReset() {
	}

	public DeviceReset(ListElem context) {
		try {
			_retries = context.getChild(0).intValue();
			// A count below 1 becomes 1, so the divisor above is never zero; a missing or
			// unreadable child keeps the default 10.
			if (_retries < 1) _retries = 1;
		}
		catch (Exception e) {
		}
	}
}
