/*
 * Receives unsolicited UDP frames from registered devices on one socket, which the first addDevice
 * opens along with a daemon thread running run. Each datagram is matched to a device by the
 * sender's IP address string, and unknown senders are logged and dropped. For a known device, its
 * DeviceData parses the frame, SendService.ack answers it, and SendService.Reassembly gathers
 * packets in _partial until the alert is whole. The whole alert then goes as ManagementData to
 * every listener. The listener list and device map are guarded by the instance lock, and listeners
 * are called outside it.
 */
package transport;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import core.NotSupportedException;
import core.ObjectStoreException;

import logging.Severity;
import logging.log;

import transportImpl.TcpipAddress;

import util.Parameter;

/**
 * Listens for unsolicited frames (alerts) from the devices added to it on UDP port
 * transport.alert.port (9302), acks them when the frame asks for it, and hands each whole alert
 * of a known device to the listeners.
 */
public final class AlertService implements Runnable {
    private static final String TRACE_KEY = "transport";
    private static final AlertService _instance = new AlertService();

    private final List _listeners = new ArrayList();
    /** IP address string -> DeviceData of the device there. */
    private final Map _devices = new HashMap();
    /**
     * Alerts still being reassembled, keyed by sender display string and request id; receive
     * touches it without the lock.
     */
    private final Map _partial = new HashMap();
    private DatagramSocket _socket;

    public static AlertService getInstance() {
        return _instance;
    }

    public synchronized void registerListener(AlertServiceListener listener) {
        _listeners.add(listener);
    }

    public synchronized void addDevice(DeviceData deviceData) {
        if (!(deviceData.getAddress() instanceof TcpipAddress)) {
            throw new NotSupportedException("No " + deviceData.getAddress().getProtocol() + " transport on this host");
        }
        // Keyed by getIPAddress, while receive looks up the sender's getHostAddress, so both
        // strings must be formatted alike; a second device at the same address replaces the first.
        _devices.put(((TcpipAddress) deviceData.getAddress()).getIPAddress(), deviceData);
        // If opening the socket fails, _socket stays null and the next addDevice tries again,
        // though this device is already in the map.
        if (_socket == null) {
            try {
                _socket = new DatagramSocket(Parameter.get("transport.alert.port", 9302));
            } catch (IOException e) {
                throw new ObjectStoreException("Cannot listen for alerts", e);
            }
            Thread t = new Thread(this, "AlertService");
            t.setDaemon(true);
            t.start();
        }
    }

    public synchronized void removeDevice(DeviceData deviceData) {
        if (deviceData.getAddress() instanceof TcpipAddress) {
            _devices.remove(((TcpipAddress) deviceData.getAddress()).getIPAddress());
        }
    }

    /** The port alerts are received on, or -1 before the first device is added. */
    public synchronized int getPort() {
        return _socket == null ? -1 : _socket.getLocalPort();
    }

    public void run() {
        // 65535 bytes holds any UDP datagram; the buffer is reused for each packet, so receive
        // works on a copy of its bytes.
        byte[] buf = new byte[65535];
        while (true) {
            try {
                DatagramPacket p = new DatagramPacket(buf, buf.length);
                _socket.receive(p);
                receive(p);
            } catch (Exception e) {
                log.write(TRACE_KEY, Severity.ERROR, "Alert receive failed", e);
            }
        }
    }

    private void receive(DatagramPacket p) throws IOException {
        DeviceData dd;
        AlertServiceListener[] listeners;
        // Snapshot taken under the lock so that listeners run without holding it.
        synchronized (this) {
            dd = (DeviceData) _devices.get(p.getAddress().getHostAddress());
            listeners = (AlertServiceListener[]) _listeners.toArray(new AlertServiceListener[0]);
        }
        if (dd == null) {
            log.write(TRACE_KEY, Severity.WARNING, "Alert from unknown device " + p.getAddress());
            return;
        }
        TcpipAddress from = SendService.sender(dd, p);
        RcvDeviceData rcv = dd.receive(SendService.bytes(p), from);
        SendService.ack(_socket, rcv);
        // The request id is 0 for frames that are not DeviceData; different ids from one sender
        // reassemble separately.
        String key = from.getDisplayString() + "/" + (rcv instanceof DeviceData ? ((DeviceData) rcv).getRequestID() : 0);
        byte[] whole = SendService.Reassembly.add(_partial, key, dd, rcv);
        if (whole == null) {
            return;
        }
        rcv.setDeviceID(dd.getDeviceID());
        ManagementData md = new ManagementData(rcv.getMgmtProtocol(),
                rcv instanceof DeviceData ? (DeviceData) rcv : dd, whole);
        for (int i = 0; i < listeners.length; i++) {
            listeners[i].handleAlert(md);
        }
    }

    private AlertService() {
    }
}
