/*
 * Prefixes an SNMP payload with a community name. setWrite chooses between the read and the write
 * name, and getWireData builds the bytes that are sent, leaving the stored payload unchanged.
 */
package transportImpl;

import core.ObjectStoreException;

import java.io.ByteArrayOutputStream;
import java.io.UnsupportedEncodingException;

import transport.DeviceData;
import transport.ManagementData;

/**
 * An SNMP message: the community name (read or write), a newline, then the payload.
 */
public class SnmpManagementData extends ManagementData {
    /**
     * Both names are "public" until the setters change them.
     */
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
        byte[] community;
        try {
            // With the read name "public" and a 2-byte payload, the result is the 7 bytes of
            // "public\n" and then the payload, 9 bytes in all. UTF-8 is always supported, so the
            // catch only wraps a checked exception.
            community = ((_write ? _writeCommunityName : _readCommunityName) + "\n").getBytes("UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new ObjectStoreException(e.toString());
        }
        b.write(community, 0, community.length);
        byte[] data = getData();
        b.write(data, 0, data.length);
        return b.toByteArray();
    }
}
