package device.discovery.ip;

import core.Element;
import core.ListElem;
import core.MapElem;
import core.ObjectStoreException;

import device.discovery.Discovery;
import device.discovery.DiscoveryBuilder;

import java.io.IOException;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import util.Convert;

/**
 * Discovery of the IP addresses in the include ranges less the excludes: each address is handed
 * to the refinement throttle, whose NewDevice task probes it and refines what answers.
 */
public final class IpUnicastDiscovery extends Discovery {
	private final Map _targets;
	private final Map _properties;
	private volatile boolean _stopped = false;

	public void run() {
		for (Iterator it = _targets.entrySet().iterator(); it.hasNext() && !_stopped;) {
			Map.Entry target = (Map.Entry) it.next();
			getRefinementFacade().initRefinement(report((String) target.getKey(), (Element) target.getValue(), _properties));
		}
	}

	public void stop() {
		_stopped = true;
	}

	/**
	 * The parameters NewDevice gets for one address: the properties, the transport and the
	 * community names of the include entry it came from.
	 */
	public static Map report(String ipAddress, Element include, Map properties) {
		Map params = new HashMap(properties);
		params.put("transportProtocol", "IP");
		params.put("ipAddress", ipAddress);
		params.put("readCommunityName", include.hasChild("readCommunityName")
			? include.getChild("readCommunityName").stringValue() : "public");
		params.put("writeCommunityName", include.hasChild("writeCommunityName")
			? include.getChild("writeCommunityName").stringValue() : "public");
		return params;
	}

	/**
	 * Every address of the includes that no exclude covers, mapped to its include entry. Each
	 * entry has "address": "a.b.c.d", "a.b.c.d-a.b.c.e" or "a.b.c.d/length".
	 */
	public static Map expand(ListElem includes, ListElem excludes) {
		Set excluded = new HashSet();
		for (int i = 0; i < excludes.getNumChildren(); i++) {
			long[] range = range(excludes.getChild(i).getChild("address").stringValue());
			for (long a = range[0]; a <= range[1]; a++) {
				excluded.add(Long.valueOf(a));
			}
		}
		Map targets = new LinkedHashMap();
		for (int i = 0; i < includes.getNumChildren(); i++) {
			Element include = includes.getChild(i);
			long[] range = range(include.getChild("address").stringValue());
			for (long a = range[0]; a <= range[1]; a++) {
				if (!excluded.contains(Long.valueOf(a))) {
					targets.put(toString(a), include);
				}
			}
		}
		return targets;
	}

	private static long[] range(String spec) {
		spec = spec.trim();
		int dash = spec.indexOf('-');
		int slash = spec.indexOf('/');
		if (dash > 0) {
			return new long[] {toLong(spec.substring(0, dash)), toLong(spec.substring(dash + 1))};
		}
		if (slash > 0) {
			int length = Integer.parseInt(spec.substring(slash + 1).trim());
			long mask = length == 0 ? 0 : (0xFFFFFFFFL << (32 - length)) & 0xFFFFFFFFL;
			long network = toLong(spec.substring(0, slash)) & mask;
			return new long[] {network, network | (~mask & 0xFFFFFFFFL)};
		}
		long address = toLong(spec);
		return new long[] {address, address};
	}

	private static long toLong(String dotted) {
		byte[] parts;
		try {
			parts = Convert.ipAddressStringTobyteArray(dotted);
		}
		catch (NumberFormatException e) {
			throw new ObjectStoreException("Not an IP address: " + dotted);
		}
		long result = 0;
		for (int i = 0; i < 4; i++) {
			result = (result << 8) | (parts[i] & 0xFF);
		}
		return result;
	}

	private static String toString(long a) {
		return ((a >> 24) & 0xFF) + "." + ((a >> 16) & 0xFF) + "." + ((a >> 8) & 0xFF) + "." + (a & 0xFF);
	}

	/**
	 * The properties become the discovery parameters (String values), taskId among them.
	 */
	public static Map toMap(MapElem properties) {
		Map map = new HashMap();
		for (Enumeration e = properties.getChildNames(); e.hasMoreElements();) {
			String name = (String) e.nextElement();
			map.put(name, properties.getChild(name).stringValue());
		}
		return map;
	}

	public IpUnicastDiscovery(ListElem addresses, ListElem exclusions, DiscoveryBuilder.DeviceClass devClass,
	                          MapElem properties, Map interfaceToAddressLengthMap) throws IOException {
		super(toMap(properties));
		_properties = toMap(properties);
		_properties.put("deviceClass", devClass.toString());
		_targets = expand(addresses, exclusions);
	}
}
