package transportImpl;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import transport.NpantDeviceData;
import transport.RcvDeviceData;
import transport.TransportAddress;

public class RcvNpantDeviceData extends NpantDeviceData // superclass
                               implements RcvDeviceData // interface
{

    // Attributes specific to the received packet
    short _ackNum;
    short _seqNum;
    byte _bitfield;
    byte[] _NPAData;
    boolean _supportsMultiPacketDsa;

    //
    // Public Overriden Methods
    //
    public short getSequenceNumber() {
        return _seqNum;
    }

    public boolean isLastPacket() {
        // A payload shorter than 4 bytes counts as the last packet. Otherwise bit 0x20 of payload
        // byte 3 being set means more packets follow.
        return _NPAData.length < 4 || (_NPAData[3] & NPA_MORE) == 0;
    } // It's the NPA mgmt packet declaring it's the last one

    public byte[] getAckData() {

        ByteArrayOutputStream byteStream = new ByteArrayOutputStream(6);
        DataOutputStream dataStream = new DataOutputStream(byteStream);
        try {
            // The 6-byte ack is version, type 3, the received bitfield, the port number and the
            // 2-byte ack number.
            dataStream.writeByte(_version);
            dataStream.writeByte(3);
            dataStream.writeByte(_bitfield);
            dataStream.writeByte(_portNumber);
            dataStream.writeShort(_ackNum);
        } catch (Exception e) {
            // Not going to fail
        }

        return byteStream.toByteArray();
    }

    public byte[] getMgmtProtoData() {
        return _NPAData;
    }

    public String getMgmtProtocol() {
        return "NPA";
    }

    public void setDeviceID(String theID) {
        _deviceID = theID;
    }

    public boolean shouldAck() {
        // An ack is sent when the packet carries a non-zero ack number, or when bit 0x80 of the
        // bitfield is clear.
        return (_ackNum != 0 || (_bitfield & 0x80) == 0) ? true : false;
    } // Implied seq # OR seq # in packet

    public TransportAddress getAckAddress() {
        // The ack goes back to the address the packet came from.
        return getAddress();
    } // Our destination to NPANT is the sender in this case

    public boolean supportsMultiPacketDsa() {
        return _supportsMultiPacketDsa;
    }

    //
    // Constructor
    //
    public RcvNpantDeviceData(byte[] rawPacket, TransportAddress theAddress) {

        _address = theAddress;

        ByteArrayInputStream byteStream = new ByteArrayInputStream(rawPacket);
        DataInputStream dataStream = new DataInputStream(byteStream);

        // The 12-byte header holds version, type, bitfield and port at 1 byte each, then ack,
        // sequence, request and channel at 2 bytes each, big-endian. Everything after it is
        // payload.
        _NPAData = new byte[Math.max(0, rawPacket.length - 12)];

        try {

            // NPANT header fields
            _version = dataStream.readByte();
            _packetType = dataStream.readByte();
            _bitfield = dataStream.readByte();
            _portNumber = dataStream.readByte();
            _ackNum = dataStream.readShort();
            _seqNum = dataStream.readShort();
            _requestID = dataStream.readShort();
            _channelID = dataStream.readShort();

            // Remember all of the NPAData.
            dataStream.readFully(_NPAData);

            // Close the stream
            dataStream.close();
        }
        // Malformed packets are ignored
        catch (Exception e) {
        }

        // This is evaluated after the catch, so even a truncated packet gets a value. A packet too
        // short to reach the bitfield reads as 0, giving false.
        _supportsMultiPacketDsa = ((_bitfield & 0x40) == 0x40) ? true : false;
    }
}
