/*
 * Passes SNMP messages through with no framing. buildPacket returns the chunk unchanged, and
 * receive wraps each datagram as one final packet with sequence 1, no ack and protocol "SNMP".
 */
package transport;

/**
 * SNMP frames carry no header of their own: one datagram is one whole message.
 */
class SnmpDeviceData extends DeviceData {

    public byte[] buildPacket(byte[] chunk, short seq, boolean more) {
        return chunk;
    }

    public int getMaxPayload() {
        // A whole message must fit in one datagram, so this limit also bounds the message size.
        return 60000;
    }

    public RcvDeviceData receive(final byte[] raw, final TransportAddress from) {
        return new RcvDeviceData() {
            public short getSequenceNumber() { return 1; }
            public boolean isLastPacket() { return true; }
            public byte[] getAckData() { return null; }
            public TransportAddress getAckAddress() { return null; }
            public byte[] getMgmtProtoData() { return raw; }
            public String getMgmtProtocol() { return "SNMP"; }
            public void setDeviceID(String theID) { }
            public boolean shouldAck() { return false; }
            public boolean supportsMultiPacketDsa() { return false; }
        };
    }
}
