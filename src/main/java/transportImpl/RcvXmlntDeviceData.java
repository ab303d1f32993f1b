package transportImpl;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import transport.RcvDeviceData;
import transport.TransportAddress;
import transport.XmlntDeviceData;

/**
 * The RcvXmlntDeviceData object is created each time an XmlntDeviceData packet
 * is received.
 */
public class RcvXmlntDeviceData extends XmlntDeviceData // superclass
                               implements RcvDeviceData // interface
{
	
    // Attributes specific to the received packet
    short _seqNum;
    byte  _bitfield;
    byte  _reservedByte;
    short _reservedShort;
    byte[] _XMLData;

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
        // Bit 0 of the bitfield set means more packets follow.
        return (_bitfield & 1) == 0;
    }

    /**
     * @return the ack packet header
     */
    public byte[] getAckData() {
        
        // The ack echoes the 12-byte header with only the type byte changed, and carries no XML
        // payload.
        ByteArrayOutputStream byteStream = new ByteArrayOutputStream(12);
        DataOutputStream dataStream = new DataOutputStream(byteStream);
        try {

            dataStream.writeByte(_version);
            // The ack type is 4 when the received type is 2, and 3 for every other type.
            if( _packetType == 2 )
                dataStream.writeByte(4);
            else
                dataStream.writeByte(3);
            dataStream.writeByte(_bitfield);
            dataStream.writeByte(_reservedByte);
            dataStream.writeShort(_reservedShort);
            dataStream.writeShort(_seqNum);
            dataStream.writeShort(_requestID);
            dataStream.writeShort(_channelID);

            //ACKs are header only, return header only
        } catch (Exception e) {
            // Not going to fail
        }
        return byteStream.toByteArray();
    }

    /**
     * @return _XMLData
     */
    public byte[] getMgmtProtoData() {
        return _XMLData;
    }

    /**
     * @return String
     */
    public String getMgmtProtocol() {
        return "XML";
    }

    /**
     * @param theID String
     */
    public void setDeviceID(String theID) {
        _deviceID = theID;
    }


    // Overriden Method
    //
    public boolean shouldAck() {
        
        //Return value - init to true
        boolean ackFlag = true;
 
        // Every other type is acked, including a malformed packet whose type stays at its default.
        if( _packetType == 3 ) {    //Packets of type 3 are not acked

            ackFlag = false;
        }
        
        return ackFlag;
    }

    /**
     * @return the sender's address
     */
    public TransportAddress getAckAddress() {
        return getAddress();
    }

    /**
     * @return boolean
     */
    public boolean supportsMultiPacketDsa() {
        // XMLNT is the only received type here that always reports multi-packet support.
        return true;
    }



    //
    // Constructor
    //

    /**
     * Constructor. Converts the raw data into an XmlntDeviceData object.
     *
     * @param rawPacket A byte[] containing a raw received packet.
     * @param theAddress The device address of the recipient
     */
    public RcvXmlntDeviceData(byte[] rawPacket, TransportAddress theAddress) {

        _address = theAddress;

        ByteArrayInputStream byteStream = new ByteArrayInputStream(rawPacket);
        DataInputStream dataStream = new DataInputStream(byteStream);

        // The 12-byte header is version, type, bitfield and a reserved byte at 1 byte each, then
        // reserved, sequence, request and channel at 2 bytes each. A packet shorter than 12 bytes
        // gives empty XML data, and the header read stops early.
        _XMLData = new byte[Math.max(0, rawPacket.length - 12)];

        try {

            // XMLNT header fields
            _version = dataStream.readByte();
            _packetType = dataStream.readByte();
            _bitfield = dataStream.readByte();
            _reservedByte = dataStream.readByte();
            _reservedShort = dataStream.readShort();
            _seqNum = dataStream.readShort();
            _requestID = dataStream.readShort();
            _channelID = dataStream.readShort();
            //note that the _portNumber is not filled in.

            // Remember all of the XML data.
            dataStream.readFully(_XMLData);

            // Close the stream
            dataStream.close();

        }
        // Malformed packets are ignored
        catch (Exception e) {
        }
    }
}
