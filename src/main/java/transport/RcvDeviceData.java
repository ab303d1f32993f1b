package transport;

/**
 * A received frame: header fields, payload and what to ack.
 */
public interface RcvDeviceData {
    short getSequenceNumber();
    boolean isLastPacket();
    byte[] getAckData();
    TransportAddress getAckAddress();
    byte[] getMgmtProtoData();
    String getMgmtProtocol();
    void setDeviceID(String theID);
    boolean shouldAck();
    boolean supportsMultiPacketDsa();
}
