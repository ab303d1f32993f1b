package transportImpl;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import transport.NPAv0DeviceData;
import transport.RcvDeviceData;
import transport.TransportAddress;

/**
 * The RcvNPAv0DeviceData object is created each time an NPA Version 0 packet
 * is received.
 */
public class RcvNPAv0DeviceData extends NPAv0DeviceData // superclass
                               implements RcvDeviceData // interface
{

    // Attributes specific to the received packet
    byte[] _NPAData;
    /**
     * This is a signed byte, so getSequenceNumber returns -1 for a raw 0xFF.
     */
    byte   _seqNum;

    //
    // Public DeviceData Methods
    //
    /**
     * @return short
     */
    public short getSequenceNumber() {
        return _seqNum;
    }

    /**
     * @return boolean
     */
    public boolean isLastPacket() {
        // A payload shorter than 4 bytes counts as the last packet. Otherwise bit 0x20 of payload
        // byte 3 being set means more packets follow.
        return _NPAData.length < 4 || (_NPAData[3] & NPA_MORE) == 0;
    }

    /**
     * @return null
     */
    public byte[] getAckData() {
        return null;
    }

    /**
     * @return null
     */
    public TransportAddress getAckAddress() {
        return null;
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


    // Overriden Method
    //
    public boolean shouldAck() {
        return false;
    }

    public boolean supportsMultiPacketDsa() {
        return false;
    }



    //
    // Constructor
    //

    /**
     * Constructor. Converts the raw NPA data into an NPAv0DeviceData object.
     *
     * @param rawPacket A byte[] containing a raw received packet from the NPA protocol.
     * @param theAddress The device address of the recipient
     */
    public RcvNPAv0DeviceData(byte[] rawPacket, TransportAddress theAddress) {

        _address = theAddress;

        ByteArrayInputStream byteStream = new ByteArrayInputStream(rawPacket);
        DataInputStream dataStream = new DataInputStream(byteStream);

        // The payload is everything after the 2-byte header. A packet shorter than 2 bytes gives
        // an empty payload.
        _NPAData = new byte[Math.max(0, rawPacket.length - 2)];

        // On a short packet, fields read before the failure keep their values and the rest stay at
        // defaults. _portNumber is set only when every read succeeds.
        try {

            // NPAv0 header fields
            _requestID = dataStream.readByte();
            _seqNum = dataStream.readByte();

            // Only need to remember the packet type
            dataStream.mark(5); // This should never move more than 5 bytes
            // After the 2-byte header, skipping 3 bytes lands on payload byte 3. Bit 0x10 clear
            // there gives type 2, set gives type 1. reset() returns to the payload start so
            // readFully still copies the whole payload.
            dataStream.skipBytes(3);
            _packetType = (byte) ((dataStream.readByte() & 0x10) == 0 ? 2 : 1);
            dataStream.reset();

            // Remember all of the NPAData.
            dataStream.readFully(_NPAData);

            // Close the stream
            dataStream.close();

            // Default the portNumber
            _portNumber = 0; //Hardcoded
        }
        // Malformed packets are ignored
        catch (Exception e) {
        }
    }
}
