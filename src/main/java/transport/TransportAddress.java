package transport;

/**
 * A device address on one transport (IP or IPX), with the PS port byte that goes in the frame
 * headers.
 */
public interface TransportAddress {
    String getDisplayString();
    byte getPortNumber();
    void setPortNumber(byte portNumber);
    byte[] getRawAddress();
    void setRawAddress(byte[] raw);
    boolean isBroadcastAddress();
    /** "IP" or "IPX". */
    String getProtocol();
}
