/*
 * Holds an IPv4 address as raw bytes, together with a UDP port and the PS port byte, and turns it
 * into display text or an InetAddress for sending. Each copy made with clone has its own byte
 * array.
 */
package transportImpl;

import core.ObjectStoreException;

import java.io.Serializable;
import java.net.InetAddress;
import java.net.UnknownHostException;

import transport.TransportAddress;

/**
 * The IP abstraction for TransportAddress: an IPv4 address, a UDP port and the PS port byte.
 */
public class TcpipAddress implements TransportAddress, Cloneable, Serializable {

    private static final long serialVersionUID = 1L;

    private byte[] _rawAddress;
    private int _ipPort;
    private byte _psPort;

    public TcpipAddress(String ipAddress, byte psPort) {
        try {
            // getByName also accepts a host name and may resolve it; an unknown name becomes an
            // ObjectStoreException. The UDP port stays 0 until setIPPortNumber is called.
            _rawAddress = InetAddress.getByName(ipAddress).getAddress();
        } catch (UnknownHostException e) {
            throw new ObjectStoreException("Bad IP address: " + ipAddress);
        }
        _psPort = psPort;
    }

    public Object clone() {
        try {
            TcpipAddress a = (TcpipAddress) super.clone();
            // The array is copied because setRawAddress writes into it in place; a shared array
            // would change both addresses.
            a._rawAddress = _rawAddress.clone();
            return a;
        } catch (CloneNotSupportedException e) {
            throw new InternalError(e.toString());
        }
    }

    public String getDisplayString() {
        return getIPAddress() + ":" + _ipPort;
    }

    public String getIPAddress() {
        // Masking with 0xFF turns signed bytes into 0-255; for example, the byte -64 prints as
        // 192.
        return (_rawAddress[0] & 0xFF) + "." + (_rawAddress[1] & 0xFF) + "."
                + (_rawAddress[2] & 0xFF) + "." + (_rawAddress[3] & 0xFF);
    }

    public int getIPPortNumber() {
        return _ipPort;
    }

    public void setIPPortNumber(int port) {
        _ipPort = port;
    }

    public byte getPortNumber() {
        return _psPort;
    }

    public void setPortNumber(byte portNumber) {
        _psPort = portNumber;
    }

    public byte[] getRawAddress() {
        // Returns the internal array, so writes by the caller change this address.
        return _rawAddress;
    }

    public void setRawAddress(byte[] raw) {
        // Copies as many bytes as the current address holds; a shorter raw array throws
        // ArrayIndexOutOfBoundsException.
        System.arraycopy(raw, 0, _rawAddress, 0, _rawAddress.length);
    }

    /** x.x.x.255 and 255.255.255.255 are broadcast addresses. */
    public boolean isBroadcastAddress() {
        return (_rawAddress[3] & 0xFF) == 0xFF;
    }

    public String getProtocol() {
        return "IP";
    }

    public InetAddress getInetAddress() {
        try {
            return InetAddress.getByAddress(_rawAddress);
        } catch (UnknownHostException e) {
            throw new ObjectStoreException(e.toString(), e);
        }
    }
}
