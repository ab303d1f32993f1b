package transportImpl;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;

import transport.DeviceData;
import transport.ManagementData;

/**
 * An SNMP message: the community name (read or write), a newline, then the payload.
 */
public class SnmpManagementData extends ManagementData {
    private String _readCommunityName = "public";
    private String _writeCommunityName = "public";
    private boolean _write;

    public SnmpManagementData(DeviceData deviceData, byte[] data) {
        super("SNMP", deviceData, data);
    }

    public void setReadCommunityName(String name) {
        _readCommunityName = name;
    }

    public void setWriteCommunityName(String name) {
        _writeCommunityName = name;
    }

    /** A write goes out with the write community name. */
    public void setWrite(boolean write) {
        _write = write;
    }

    public byte[] getWireData() {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        b.writeBytes(((_write ? _writeCommunityName : _readCommunityName) + "\n")
                .getBytes(StandardCharsets.UTF_8));
        b.writeBytes(getData());
        return b.toByteArray();
    }
}
