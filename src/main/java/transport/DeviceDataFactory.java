/*
 * Singleton that maps a device protocol name to its DeviceData subclass and initialises the new
 * object with that name, the reference as its device ID, and the address.
 */
package transport;

import core.NotSupportedException;

/**
 * Makes the DeviceData for a device protocol ("NPANT", "NPAV0", "9300V2", "XMLNT", "SNMP").
 */
public final class DeviceDataFactory {
    private static final DeviceDataFactory _instance = new DeviceDataFactory();

    public static DeviceDataFactory getInstance() {
        return _instance;
    }

    public DeviceData newDeviceData(String deviceProtocol, String deviceReference,
            TransportAddress address) {
        DeviceData d;
        // Names match exactly and case-sensitively; any other value, null included, throws.
        if ("NPANT".equals(deviceProtocol)) {
            d = new NpantDeviceData();
        } else if ("NPAV0".equals(deviceProtocol)) {
            d = new NPAv0DeviceData();
        } else if ("9300V2".equals(deviceProtocol)) {
            d = new UDP9300v2DeviceData();
        } else if ("XMLNT".equals(deviceProtocol)) {
            d = new XmlntDeviceData();
        } else if ("SNMP".equals(deviceProtocol)) {
            d = new SnmpDeviceData();
        } else {
            throw new NotSupportedException("Unknown device protocol: " + deviceProtocol);
        }
        // init also takes the port number byte from the address, or 0 when the address is null.
        d.init(deviceProtocol, deviceReference, address);
        return d;
    }

    private DeviceDataFactory() {
    }
}
