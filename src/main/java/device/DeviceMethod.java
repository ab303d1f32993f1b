package device;

import core.AliasElem;
import core.BooleanElem;
import core.Element;
import core.ElementIterator;
import core.Events;
import core.ListElem;
import core.NoSuchElementException;
import core.NullElem;
import core.ObjectStore;
import core.OperationElem;
import core.StringElem;

/**
 * The small device, port, address and refinery methods the scripts bind, picked by the first
 * constructor argument: getAddress, hasAddress, addAddress, getTransportAddress,
 * getName, getDisplayString, refreshName, refinePrinter ("pr" and the serial number), connectedDeviceReset, refreshEvents (a
 * device with observers runs its firstObserverAdded again), refineryAdd, refineryRemove.
 */
public final class DeviceMethod extends OperationElem {
	private static int _refineryIds = 0;
	private final String _op;

	public DeviceMethod(ListElem args) {
		_op = args.getChild(0).stringValue();
	}

	public Element eval(Element self, ListElem args) {
		if ("getAddress".equals(_op)) {
			return getAddress(self, args != null && args.hasChild(0) ? args.getChild(0).stringValue() : null);
		}
		else if ("hasAddress".equals(_op)) {
			try {
				getAddress(self, args.getChild(0).stringValue());
				return BooleanElem.TRUE;
			}
			catch (NoSuchElementException e) {
				return BooleanElem.FALSE;
			}
		}
		else if ("addAddress".equals(_op)) {
			Element address = args.getChild(0);
			removeAddress(self, address.getChild("managementProtocol").stringValue());
			((ListElem) self.getChild("addresses")).add(address);
		}
		else if ("getTransportAddress".equals(_op)) {
			return self.getChild("transportAddresses").getChild(args.getChild(0).stringValue());
		}
		else if ("getName".equals(_op)) {
			return self.getChild("name");
		}
		else if ("getDisplayString".equals(_op)) {
			return self.getChild(self.hasChild("ipAddress") ? "ipAddress" : "ipxAddress");
		}
		else if ("refreshName".equals(_op)) {
			// a printer reached through a print server has no transport address of its own
			if (self.getChild("transportAddresses").getNumChildren() > 0) {
				Element transport = self.getChild("transportAddresses").iterator().next();
				ObjectStore.setAttribute(self, "name", transport.getChild("getDisplayString"));
			}
		}
		else if ("connectedDeviceReset".equals(_op)) {
			self.getChild("_setBidiStatus", new ListElem().add(SetBidiStatus.BIDI_INACTIVE));
		}
		else if ("refreshEvents".equals(_op)) {
			// a device that still has observers (Events lists more than its name) listens again
			String name = ObjectStore.getName(self);
			if (!name.equals(Events.getEventDump(name))) {
				ObjectStore.callMethod(self, "firstObserverAdded", ListElem.EMPTY_LIST);
			}
		}
		else if ("refinePrinter".equals(_op)) {
			// a printer reached through a print server answers XML through it too, and the storage
			// downloader groups its work by that print server
			Element published = getAddress(self, null);
			String printServer = published.getChild("tunneledDevice").stringValue();
			if (printServer.length() > 0) {
				Element xml = (Element) published.clone();
				if (xml.hasChild("_rawTransportAddressObject")) {
					xml.removeChild("_rawTransportAddressObject");
				}
				xml.addChild("managementProtocol", new StringElem("XML"));
				xml.addChild("deviceProtocol", new StringElem("XMLNT"));
				ObjectStore.callMethod(self, "addAddress", new ListElem().add(xml));
				self.addChild("_printServerWeAreTalkingThrough", new AliasElem(ObjectStore.getObject(printServer)));
			}
			return new StringElem("pr" + ObjectStore.callMethod(self, "getVariable", new ListElem().add("printer.serialNumber"))
				.getChild("printer.serialNumber").stringValue());
		}
		else if ("refineryAdd".equals(_op)) {
			String id;
			synchronized (DeviceMethod.class) {
				id = "d" + (++_refineryIds);
			}
			self.getChild("devices").addChild(id, args.getChild(0));
			return new StringElem(id);
		}
		else if ("refineryRemove".equals(_op)) {
			self.getChild("devices").removeChild(args.getChild(0).stringValue());
		}
		else {
			throw new NoSuchElementException(_op);
		}
		return NullElem.getInstance();
	}

	/**
	 * The address whose managementProtocol is the one asked for; without a protocol, the first.
	 */
	static Element getAddress(Element self, String protocol) {
		ElementIterator it = self.getChild("addresses").iterator();
		while (it.hasNext()) {
			Element address = it.next();
			if (protocol == null || protocol.equals(address.getChild("managementProtocol").stringValue())) {
				return address;
			}
		}
		throw new NoSuchElementException("No " + protocol + " address");
	}

	public static void removeAddress(Element self, String protocol) {
		ListElem addresses = (ListElem) self.getChild("addresses");
		for (int i = addresses.getNumChildren() - 1; i >= 0; i--) {
			if (protocol.equals(addresses.getChild(i).getChild("managementProtocol").stringValue())) {
				addresses.removeChild(i);
			}
		}
	}
}
