package transportImpl;

import java.io.Serializable;

import transport.TransportAddress;

import util.Convert;

/**
 * The IPX abstraction for TransportAddress.
 */
public class IpxAddress implements TransportAddress, Cloneable,
        Serializable  {


    /**
     * Serial Version UID for this serializable type.
     */
    private static final long serialVersionUID = -77141676234260753L;
    
    // Instance Variables
    byte[] _rawAddress = null;

    /**
     * The PS port is held separately from the 12 raw bytes. Every constructor sets it to 0x29, so
     * clone() yields 0x29 rather than this object's current value.
     */
    private byte _psPort;
    
    public Object clone(){
        return new IpxAddress(_rawAddress)  ;      
    }
    /**
     * Returns a String containing the IPX address in hex format (without "0x").
     * Example: "FDDB4334:00010002E597:861D"
     */
    public String getDisplayString() {
        // Raw layout: bytes 0-3 are the network, bytes 4-9 the node and bytes 10-11 the socket.
        String network = Convert.byteArrayToHexString(_rawAddress, 0, 4);
        String node = Convert.byteArrayToHexString(_rawAddress, 4, 6);
        String socket = Convert.byteArrayToHexString(_rawAddress, 10, 2);

        return (network + ":" + node + ":" + socket);
    }

    public void setPortNumber(byte portNumber) {
        _psPort = portNumber;
    }

    public byte getPortNumber() {
        return _psPort;
    }

    public String getIpxPortNumber() {
        return Convert.byteArrayToHexString(_rawAddress, 10, 2);
    }

    public byte[] getRawAddress() {
        return _rawAddress;
    }

    public void setRawAddress(byte[] theRaw) {
        // This copies exactly 12 bytes into the existing array. theRaw must be at least that long,
        // and any extra bytes are ignored.
        System.arraycopy(theRaw, 0, _rawAddress, 0, _rawAddress.length);
    }

    public void setIpxPortNumber(String thePort) {
        // Only the socket bytes 10-11 are replaced. thePort must convert to at least two bytes.
        System.arraycopy(Convert.hexStringToByteArray(thePort), 0, _rawAddress,
                10, 2);
    }

    public boolean isBroadcastAddress() {
        String node = Convert.byteArrayToHexString(_rawAddress, 4, 6);

        // Broadcast means all six node bytes are 0xFF. The network and socket are not considered.
        if (node.equals("FFFFFFFFFFFF")) {
            return true;
        }
        return false;
    }

    /**
     * Return the protocol for this address.
     */
    public String getProtocol() {
    	return "IPX";
    }

    /**
     * Constructs a new IpxAddress from the network number, node number, and
     * socket number, given as Hex String's.
     */
    public IpxAddress(String network, String node, String socket) {

        _rawAddress = Convert.hexStringToByteArray(network + node + socket);
        // Set the PS port number for Standard SPARTA Unix for now - psPort
        // Temp solution!
        _psPort = 0x29;
    }

    /**
     * Constructs a new IpxAddress from the IPX Address.
     */
	public IpxAddress(byte[] rawAddress) {
		_rawAddress = new byte[12];
		// Only the first 12 bytes are copied. A shorter array makes arraycopy throw
		// IndexOutOfBoundsException.
		System.arraycopy(rawAddress, 0, _rawAddress, 0, _rawAddress.length);
		_psPort = 0x29;
	}

    /**
	 * Constructs a new IpxAddress from the full address, given as a String of
	 * the form "XXXXXXXX:XXXXXXXXXXXX:XXXX" (where X is a hexidecimal digit).
	 */
    public IpxAddress(String fullAddress) {

        // The offsets are fixed. "FDDB4334:00010002E597:861D" becomes "FDDB4334" + "00010002E597"
        // + "861D", which is 24 hex digits or 12 bytes. The colons at positions 8 and 21 are
        // skipped, not checked, and input shorter than 26 characters throws.
        _rawAddress = Convert.hexStringToByteArray(
                    fullAddress.substring(0, 8)+
                    fullAddress.substring(9, 21) +
                    fullAddress.substring(22, 26));

        _psPort = 0x29;
    }
}
