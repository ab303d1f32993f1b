package device.discovery;

import core.ListElem;
import core.MapElem;
import core.ObjectStoreException;

import device.discovery.ip.IpUnicastDiscovery;
import device.discovery.ipx.IpxDiscovery;
import device.discovery.slp.SlpMulticastDiscovery;

import java.io.IOException;
import java.util.Map;

import logging.Severity;
import logging.log;

/**
 * Builds the appropriate {@link Discovery} based on input parameters. Example usage:
 *
 * <pre>
 * Discovery d = DiscoveryBuilder.buildDiscovery(
 *     DiscoveryBuilder.DiscoveryType.IP_UNICAST,
 *     DiscoveryBuilder.DeviceClass.ALL,
 *     includes, excludes, properties, interfaceToAddressLengthMap);
 * </pre>
 */
public final class DiscoveryBuilder {

	/**
	 * Builds a discovery based on the given discovery type.
	 *
	 * @param discoveryType               which type of discovery to perform
	 * @param devClass                    class of device discovered from this discovery
	 * @param addresses                   the addresses to use in this discovery
	 * @param exclusions                  the addresses to exclude from this discovery
	 * @param properties                  the properties passed to the discovery
	 * @param interfaceToAddressLengthMap the interface map passed to the discovery
	 * @return the new discovery
	 */
	public static Discovery buildDiscovery(DiscoveryType discoveryType,
										   DeviceClass devClass,
										   ListElem addresses,
										   ListElem exclusions,
										   MapElem properties,
										   Map interfaceToAddressLengthMap) {
		// Checked before any type-specific construction, so every type needs at least one include
		// address.
		if (addresses.getNumChildren() == 0) {
			throw new ObjectStoreException("Must have at least 1 include Address for active discovery");
		}
		try {
			// devClass moves after exclusions in the type-specific call.
			return discoveryType.buildDiscovery(addresses, exclusions, devClass, properties, interfaceToAddressLengthMap);
		}
		catch (IOException e) {
			log.write(Discovery.TRACE_KEY, Severity.WARNING, "Error in building Discovery: " + discoveryType, e);
			// ObjectStoreException is thrown here without being declared, so it is unchecked. The
			// IOException goes only to the log, not to the new exception.
			throw new ObjectStoreException("Error in building discovery type: " + discoveryType);
		}
	}

	/**
	 * Static use only.
	 */
	private DiscoveryBuilder() {
	}

	/**
	 * Each constant is an anonymous subclass supplying its own builder. The package-private
	 * constructor keeps new types inside this package.
	 */
	public abstract static class DiscoveryType extends util.Enum {
		public static final DiscoveryType IP_UNICAST = new DiscoveryType("IP_UNICAST") {
			Discovery buildDiscovery(ListElem addresses,
									 ListElem exclusions,
									 DeviceClass devClass,
									 MapElem properties,
									 Map interfaceToAddressLengthMap)
					throws IOException {
				return new IpUnicastDiscovery(addresses, exclusions, devClass, properties, interfaceToAddressLengthMap);
			}
		};

		public static final DiscoveryType IPX = new DiscoveryType("IPX") {
			Discovery buildDiscovery(ListElem addresses,
									 ListElem exclusions,
									 DeviceClass devClass,
									 MapElem properties,
									 Map interfaceToAddressLengthMap)
					throws IOException {
				return new IpxDiscovery(addresses, exclusions, devClass, properties, interfaceToAddressLengthMap);
			}
		};

		public static final DiscoveryType SLP_MULTICAST = new DiscoveryType("SLP_MULTICAST") {
			Discovery buildDiscovery(ListElem addresses,
									 ListElem exclusions,
									 DeviceClass devClass,
									 MapElem properties,
									 Map interfaceToAddressLengthMap)
					throws IOException {
				return new SlpMulticastDiscovery(addresses, exclusions, devClass, properties, interfaceToAddressLengthMap);
			}
		};

		abstract Discovery buildDiscovery(ListElem addresses,
										  ListElem exclusions,
										  DeviceClass devClass,
										  MapElem properties,
										  Map interfaceToAddressLengthMap)
				throws IOException;

		DiscoveryType(String name) {
			super(name);
		}
	}

	public static final class DeviceClass extends util.Enum {
		public static final DeviceClass LEXMARK = new DeviceClass("LEXMARK");
		/**
		 * The display name differs from the field name.
		 */
		public static final DeviceClass SNMP = new DeviceClass("GENERIC SNMP");
		public static final DeviceClass ALL = new DeviceClass("ALL");

		/**
		 * The private constructor fixes the set to these three values.
		 */
		private DeviceClass(String name) {
			super(name);
		}
	}
}
