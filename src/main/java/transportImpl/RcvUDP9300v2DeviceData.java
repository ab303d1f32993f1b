/*
 * Parses a received UDP 9300 version 2 packet into header fields and an NPA payload, then answers
 * the receive-side questions about it: its sequence number, whether it is the last packet, and
 * whether and where to acknowledge it. The constructor reads an 11-byte header and copies the
 * remaining bytes as payload. A nonzero ack number marks the packet as an alert, and only alerts
 * are acked, at the sender's IP on port 9301.
 */
package transportImpl;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import transport.RcvDeviceData;
import transport.TransportAddress;
import transport.UDP9300v2DeviceData;

public class RcvUDP9300v2DeviceData extends UDP9300v2DeviceData // superclass
        implements RcvDeviceData // interface
{

    // Attributes specific to the received packet
    short _ackNum;
    short _seqNum;
    byte[] _NPAData;

    //
    // Public Overriden Methods
    //
    public short getSequenceNumber() {
        return _seqNum;
    }

    public boolean isLastPacket() {
        // A payload shorter than four bytes counts as last; otherwise the NPA_MORE bit of its
        // fourth byte must be clear.
        return _NPAData.length < 4 || (_NPAData[3] & NPA_MORE) == 0;
    } // It's the NPA mgmt packet declaring it's the last one

    public byte[] getAckData() {
        byte[] ackData;

        try {
            ByteArrayOutputStream byteStream = new ByteArrayOutputStream(2);
            DataOutputStream dataStream = new DataOutputStream(byteStream);
            // The ack body is just the big-endian ack number, e.g. 0x0105 gives {0x01, 0x05}.
            dataStream.writeShort(_ackNum);
            ackData = byteStream.toByteArray();
        } catch (Exception e) {
            ackData = null;
            // This will never fail.
        }
        return ackData;
    }

    public TransportAddress getAckAddress() {

        TcpipAddress ackAddress;

        try {
            // Cloning leaves the sender's address unchanged; an address that is not a TcpipAddress
            // fails the cast and yields null.
            ackAddress = (TcpipAddress) ((TcpipAddress) _address).clone();

            ackAddress.setIPPortNumber(9301);
        } catch (Exception e) {
            ackAddress = null;
            // Again, won't happen.
        }
        return ackAddress;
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
        return isAlert();
    }

    public boolean isAlert() {
        return (_ackNum != 0);
    }

    public boolean supportsMultiPacketDsa() {
        return false;
    }

    //
    // Constructor
    //
    public RcvUDP9300v2DeviceData(byte[] rawPacket, TransportAddress theAddress) {

        _address = theAddress;
        _packetType = 1;

        ByteArrayInputStream byteStream = new ByteArrayInputStream(rawPacket);
        DataInputStream dataStream = new DataInputStream(byteStream);

        // The header is 1+1+2+2+1+2+2 = 11 bytes, so a 20-byte packet gives 9 payload bytes;
        // shorter packets get an empty payload.
        _NPAData = new byte[Math.max(0, rawPacket.length - 11)];

        try {

            // UDP9300v2 header fields
            _version = dataStream.readByte();
            dataStream.readByte(); // Skip one byte
            _ackNum = dataStream.readShort();
            _seqNum = dataStream.readShort();
            _portNumber = dataStream.readByte();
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
    }
}
