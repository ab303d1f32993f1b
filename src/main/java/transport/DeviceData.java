package transport;

import core.ObjectStoreException;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.Serializable;

/**
 * The frame kind a device speaks and where it is. The subclasses build the request frames
 * (buildPacket) that the matching transportImpl.Rcv* classes parse on the way back.
 */
public abstract class DeviceData implements Serializable, Cloneable {

    /** Bit of NPA payload byte 3: more packets follow. */
    public static final int NPA_MORE = 0x20;

    protected TransportAddress _address;
    protected String _deviceID;
    protected byte _version = 1;
    protected byte _packetType;
    protected byte _portNumber;
    protected short _requestID;
    protected short _channelID = 1;
    private String _deviceProtocol = "";

    public TransportAddress getAddress() {
        return _address;
    }

    public String getDeviceID() {
        return _deviceID;
    }

    /** "NPANT", "NPAV0", "9300V2", "XMLNT" or "SNMP": the key of the transport settings. */
    public String getDeviceProtocol() {
        return _deviceProtocol;
    }

    public short getRequestID() {
        return _requestID;
    }

    public void setRequestID(short requestID) {
        _requestID = requestID;
    }

    public boolean shouldAck() {
        return false;
    }

    public boolean supportsMultiPacketDsa() {
        return false;
    }

    /** The largest management payload one packet carries. */
    public int getMaxPayload() {
        return 1200;
    }

    /** Frames one packet of a request: this kind's header, then the payload chunk. */
    public abstract byte[] buildPacket(byte[] chunk, short seq, boolean more);

    /** Parses one received frame of this kind. */
    public abstract RcvDeviceData receive(byte[] raw, TransportAddress from);

    /** The management payload of a received frame, without the NPA header. */
    public byte[] payloadOf(RcvDeviceData rcv) {
        byte[] p = rcv.getMgmtProtoData();
        if (!"NPA".equals(rcv.getMgmtProtocol())) {
            return p;
        }
        byte[] r = new byte[Math.max(0, p.length - 4)];
        System.arraycopy(p, p.length - r.length, r, 0, r.length);
        return r;
    }

    void init(String deviceProtocol, String deviceID, TransportAddress address) {
        _deviceProtocol = deviceProtocol;
        _deviceID = deviceID;
        _address = address;
        _portNumber = address == null ? 0 : address.getPortNumber();
    }

    public Object clone() {
        try {
            return super.clone();
        } catch (CloneNotSupportedException e) {
            throw new InternalError(e.toString());
        }
    }

    /** The 4-byte NPA header before the chunk; byte 3 carries the more-packets bit. */
    protected static void writeNpa(DataOutputStream out, byte[] chunk, boolean more, int flags)
            throws IOException {
        out.writeByte(1);
        out.writeByte(0);
        out.writeByte(0);
        out.writeByte(flags | (more ? NPA_MORE : 0));
        out.write(chunk);
    }

    /** Runs a header writer into a byte array. */
    protected static byte[] frame(Writer w) {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        try {
            w.write(new DataOutputStream(b));
        } catch (IOException e) {
            throw new ObjectStoreException(e.toString(), e);
        }
        return b.toByteArray();
    }

    protected interface Writer {
        void write(DataOutputStream out) throws IOException;
    }
}
