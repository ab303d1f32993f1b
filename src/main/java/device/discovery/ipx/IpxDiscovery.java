package device.discovery.ipx;

import core.Element;
import core.ListElem;
import core.MapElem;
import core.ObjectElem;
import core.ObjectStore;
import core.ObjectStoreException;
import core.StringElem;
import core.Task;

import device.discovery.Discovery;
import device.discovery.DiscoveryBuilder;
import device.discovery.ip.IpUnicastDiscovery;
import device.discovery.rules.NewDevice;

import java.io.IOException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import logging.Severity;
import logging.log;

import transport.BrdcstListener;
import transport.ManagementData;

/**
 * IPX discovery: an NPA broadcast to every node of each include network (address: the network
 * number in hex, or a "network:node" address as a restore of the device factory gives), through a
 * stand-in device held in deviceRefinery; each node that answers and is not excluded is handed to
 * the refinement throttle by its "network:node" address.
 */
public final class IpxDiscovery extends Discovery {
	private final ListElem _networks;
	private final Set _excluded = new HashSet();
	private final Map _properties;
	private final Set _found = new HashSet();

	public void run() {
		for (int i = 0; i < _networks.getNumChildren(); i++) {
			broadcast(_networks.getChild(i).getChild("address").stringValue().split(":")[0]);
		}
	}

	private void broadcast(String network) {
		Element refinery = ObjectStore.getObject("deviceRefinery");
		Element probe = ObjectStore.instantiate("PrintServer", null);
		Element transportAddress = ObjectStore.instantiate("IpxTransportAddress", null);
		transportAddress.addChild("ipxAddress", new StringElem(network + ":FFFFFFFFFFFF"));
		probe.getChild("addTransportAddress", new ListElem().add("IPX").add(transportAddress));
		String key = ObjectStore.callMethod(refinery, "addDevice", new ListElem().add(probe)).stringValue();
		try {
			NewDevice.addAddress(probe, ObjectStore.getName(probe), "IPX", "NPA", "NPAV0", new MapElem());
			Element data = ObjectStore.callRule("NewManagementData", new ListElem().add(probe).add("NPA").add(null));
			// run() has no current task (Discovery.start's invokeBlocking): SendData runs in its own
			Task send = new Task("SendData", new ListElem().add(probe).add(data).add(new ObjectElem(new BrdcstListener() {
				public void receive(ManagementData reply) {
					String display = reply.getDeviceData().getAddress().getDisplayString();
					String node = display.substring(0, display.lastIndexOf(':'));
					if (!_excluded.contains(node) && _found.add(node)) {
						Map params = new HashMap(_properties);
						params.put("transportProtocol", "IPX");
						params.put("ipxAddress", node);
						getRefinementFacade().initRefinement(params);
					}
				}
			})));
			send.start();
			send.getResult();
		}
		catch (ObjectStoreException e) {
			log.write(TRACE_KEY, Severity.WARNING, "IPX discovery of " + network + " failed", e);
		}
		finally {
			ObjectStore.callMethod(refinery, "removeDevice", new ListElem().add(key));
		}
	}

	public void stop() {
		_networks.removeChildren();
	}

	public IpxDiscovery(ListElem addresses, ListElem exclusions, DiscoveryBuilder.DeviceClass devClass,
	                    MapElem properties, Map interfaceToAddressLengthMap) throws IOException {
		super(IpUnicastDiscovery.toMap(properties));
		_properties = IpUnicastDiscovery.toMap(properties);
		_properties.put("deviceClass", devClass.toString());
		_networks = (ListElem) addresses.clone();
		for (int i = 0; i < exclusions.getNumChildren(); i++) {
			_excluded.add(exclusions.getChild(i).getChild("address").stringValue());
		}
	}
}
