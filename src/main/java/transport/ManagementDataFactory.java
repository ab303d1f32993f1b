/*
 * Singleton that picks the ManagementData class for a management protocol name and wraps an
 * optional raw payload together with the device data.
 */
package transport;

import transportImpl.SnmpManagementData;

/**
 * Makes the ManagementData for a management protocol: SNMP gets SnmpManagementData.
 */
public final class ManagementDataFactory {
    private static final ManagementDataFactory _instance = new ManagementDataFactory();

    public static ManagementDataFactory getInstance() {
        return _instance;
    }

    public ManagementData newManagementData(String protocol, DeviceData deviceData) {
        return newManagementData(null, protocol, deviceData);
    }

    /**
     * SNMP must match exactly; any other protocol gets a plain ManagementData, which stores an
     * empty array when raw is null.
     */
    public ManagementData newManagementData(byte[] raw, String protocol, DeviceData deviceData) {
        if ("SNMP".equals(protocol)) {
            return new SnmpManagementData(deviceData, raw);
        }
        return new ManagementData(protocol, deviceData, raw);
    }

    private ManagementDataFactory() {
    }
}
