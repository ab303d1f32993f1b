package device;

import core.Element;
import core.ElementIterator;
import core.ListElem;
import core.NoSuchElementException;
import core.NullElem;
import core.ObjectStore;
import core.OperationElem;
import core.StringElem;

import util.ObjectModel;

/**
 * Primitive to set the bidiStatus attribute of this device <br>
 * If the new bidiStatus is bidiActive the device is removed from the deviceRefinery. <br>
 * If the new bidiStatus is bidiInactive the device is added to the deviceRefinery.
 * <p/>
 * In both cases members belonging to the old <br>
 * bidiStatus are cleared (alerts and events, or cached children and addresses)
 */
public final class SetBidiStatus extends OperationElem {

	// attribute values for bidiStatus
	public static final String BIDI_ACTIVE = "bidiActive";
	public static final String BIDI_INACTIVE = "bidiInactive";

	private static final String TRACE_KEY = "device.ping";

	/**
	 * These same element instances are added to every device whose status changes.
	 */
	private static final StringElem BIDI_ACTIVE_ELEM = new StringElem(BIDI_ACTIVE);
	private static final StringElem BIDI_INACTIVE_ELEM = new StringElem(BIDI_INACTIVE);

	/**
	 * @param device  context of call
	 * @param context first child: the bidiStatus to apply
	 * @return NullElem
	 */
	public Element eval(Element device, ListElem context) {
		// param: bidiStatus to apply
		String newStatus = context.getChild(0).stringValue();

		// do not apply same status
		if (newStatus.equals(device.getChild("bidiStatus").stringValue())) {
			// Reapplying the current status does nothing, so refinery registration and cleanup run
			// only on a real change.
			return NullElem.getInstance();
		}

		// setting the new bidi status
		if (BIDI_ACTIVE.equals(newStatus)) {
			setBidiActive(device);
		}
		else {
			// Any value other than bidiActive, including an unknown string, takes the inactive
			// path.
			setBidiInactive(device);
		}

		return NullElem.getInstance();
	}

	/**
	 * Operations for setting the bidiStatus to bidiActive <br/>
	 * - remove device from device Refinery (remove _statusPingRefineryId attribute) <br>
	 * - unregister alerts and refresh events
	 */
	private void setBidiActive(Element device) {
		// remove device form device Refinery
		if (device.hasChild("_statusPingRefineryId")) {
			// The id is the one addDevice returned in setBidiInactive; it is read before the
			// attribute is removed.
			String refineryID = device.getChild("_statusPingRefineryId").stringValue();
			device.removeChild("_statusPingRefineryId");
			ObjectStore.callMethod("deviceRefinery", "removeDevice", new ListElem().add(refineryID));
		}

		// clean alerts
		ObjectStore.callMethod(device, "_unregisterAlerts", ListElem.EMPTY_LIST);
		// clean ticks
		ObjectStore.callMethod(device, "_refreshEvents", new ListElem().add(false));
		// set new status
		setBidiStatusAndNotify(device, BIDI_ACTIVE_ELEM);

	}

	/**
	 * Operations for setting the bidiStatus to bidiInactive <br/>
	 * - remove device scoped _childrenToDelete <br>
	 * - add device to be status ping'ged <br>
	 * - delete the device addresses <br>
	 */
	private void setBidiInactive(Element device) {
		// remove children to be deleted
		ObjectModel.deleteCache(device, "_childrenToDelete");

		// add a bidiInactive copy of the device to the deviceRefinery
		// add _statusPingRefineryId attribute to device
		Element refineryDevice = (Element) device.clone();
		// The clone is taken before the device's own status changes, so the copy is set to
		// inactive explicitly.
		refineryDevice.addChild("bidiStatus", BIDI_INACTIVE_ELEM);
		// The stored id is what setBidiActive later hands to removeDevice.
		device.addChild("_statusPingRefineryId",
		                ObjectStore.callMethod("deviceRefinery",
		                                       "addDevice",
		                                       new ListElem().add(refineryDevice)));
		// delete the device and port addresses
		deleteAddresses(device);

		// set new bidiStatus
		setBidiStatusAndNotify(device, BIDI_INACTIVE_ELEM);
	}

	/**
	 * Sets the bidi status and notifies observers
	 *
	 * @param device to which set the bidi status
	 * @param status bidi status to set
	 */
	private void setBidiStatusAndNotify(Element device, StringElem status) {
		// set the status
		device.addChild("bidiStatus", status);

		// notify observers
		ObjectStore.callMethod(device, "notifyObservers", new ListElem().add("bidiStatus").add(status));
	}

	/**
	 * Delete the device addresses (for all ports).
	 */
	private void deleteAddresses(Element device) {
		// Only the ports lookup is inside the try; a device without ports still loses its own
		// addresses.
		device.getChild("addresses").removeChildren();
		try {
			Element ports = device.getChild("ports");
			ElementIterator iter = ports.iterator();
			while (iter.hasNext()) {
				Element port = iter.next();
				Element portAddrs = port.getChild("addresses");
				portAddrs.removeChildren();
			}
		}
		catch (NoSuchElementException e) {
		}
	}

}
