package transport;

import java.io.Serializable;

/**
 * One management message (request, reply or alert) for a device: its management protocol,
 * the device's frame kind and address, and the payload.
 */
public class ManagementData implements Serializable {
    private final String _protocol;
    private final DeviceData _deviceData;
    private final byte[] _data;

    public ManagementData(String protocol, DeviceData deviceData, byte[] data) {
        _protocol = protocol;
        _deviceData = deviceData;
        _data = data == null ? new byte[0] : data;
    }

    public String getProtocol() {
        return _protocol;
    }

    public DeviceData getDeviceData() {
        return _deviceData;
    }

    public String getDeviceID() {
        return _deviceData.getDeviceID();
    }

    public byte[] getData() {
        return _data;
    }

    /** The bytes that go on the wire. */
    public byte[] getWireData() {
        return _data;
    }

    /** A message of the same protocol and device holding the given payload. */
    public ManagementData reply(byte[] data) {
        return new ManagementData(_protocol, _deviceData, data);
    }
}
