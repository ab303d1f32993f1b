/*
 * Singleton that runs one request/reply exchange per call, each on its own ephemeral UDP socket.
 * exchange clones the caller's DeviceData with a fresh request id, cuts the wire data into framed
 * packets and sends them all. collect then reads replies until a whole one is in or the attempt
 * times out, and exchange resends on each retry. collect drops frames of other requests, acks the
 * rest and reassembles them per sender. AlertService also uses the static helpers bytes, sender,
 * ack and Reassembly.
 */
package transport;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import transportImpl.TcpipAddress;

import util.Parameter;

/**
 * Sends a request to a device (or a broadcast address) over UDP and gathers the reply: splits the
 * payload into packets, acks reply packets that ask for it, reassembles several packets by
 * sequence number and resends the request on a timeout. Settings per device protocol P:
 * transport.P.timeout (seconds, 5) and transport.P.retries (2).
 */
public final class SendService {
    private static final SendService _instance = new SendService();
    /**
     * Shared by all exchanges; changed only inside the synchronized nextRequestID.
     */
    private short _nextRequestID = 0;

    public static SendService getInstance() {
        return _instance;
    }

    public ManagementData sendData(ManagementData mgmtData) throws TransportException {
        return exchange(mgmtData, null, false);
    }

    public ManagementData broadcastData(ManagementData mgmtData, BrdcstListener listener)
            throws TransportException {
        return exchange(mgmtData, listener, true);
    }

    private ManagementData exchange(ManagementData md, BrdcstListener listener, boolean broadcast)
            throws TransportException {
        // Cloning keeps the new request id out of the caller's DeviceData; the clone is shallow,
        // so the address object is shared.
        DeviceData dd = (DeviceData) md.getDeviceData().clone();
        dd.setRequestID(nextRequestID());
        if (!(dd.getAddress() instanceof TcpipAddress)) {
            throw new TransportException("No " + dd.getAddress().getProtocol() + " transport on this host");
        }
        TcpipAddress to = (TcpipAddress) dd.getAddress();
        String key = "transport." + dd.getDeviceProtocol();
        // Example: with no setting, 5 becomes 5000 ms, the wait for each attempt.
        int timeout = Parameter.get(key + ".timeout", 5) * 1000;
        // Two retries give three attempts; a broadcast gets exactly one.
        int retries = broadcast ? 0 : Parameter.get(key + ".retries", 2);
        List packets = packets(dd, md.getWireData());
        try {
            DatagramSocket socket = new DatagramSocket();
            try {
                socket.setBroadcast(broadcast);
                // Each attempt resends every packet with the same request id, so a late reply to
                // an earlier attempt still matches.
                for (int attempt = 0; attempt <= retries; attempt++) {
                    for (int i = 0; i < packets.size(); i++) {
                        byte[] p = (byte[]) packets.get(i);
                        socket.send(new DatagramPacket(p, p.length, to.getInetAddress(), to.getIPPortNumber()));
                    }
                    ManagementData reply = collect(socket, md, dd, timeout, listener, broadcast);
                    if (reply != null) {
                        return reply;
                    }
                }
            } finally {
                socket.close();
            }
        } catch (IOException e) {
            throw new TransportException("Send to " + to.getDisplayString() + " failed", e);
        }
        // Reached only when collect returned null on every attempt.
        throw new TransportException("No reply from " + to.getDisplayString() + " after "
                + (retries + 1) + " tries");
    }

    /**
     * Example: 2500 bytes with a 1200 maximum give chunks of 1200, 1200 and 100 with sequence
     * numbers 1, 2 and 3, and the more flag is set on the first two. The do-while makes empty data
     * still yield one empty packet.
     */
    private static List packets(DeviceData dd, byte[] data) {
        List r = new ArrayList();
        int max = dd.getMaxPayload();
        short seq = 1;
        int off = 0;
        do {
            int n = Math.min(max, data.length - off);
            byte[] chunk = new byte[n];
            System.arraycopy(data, off, chunk, 0, n);
            off += n;
            r.add(dd.buildPacket(chunk, seq++, off < data.length));
        } while (off < data.length);
        return r;
    }

    /**
     * Reads packets until a whole reply is in (unicast) or the time is up (broadcast: each whole
     * reply goes to the listener, the first is returned). Null when nothing whole came.
     */
    private ManagementData collect(DatagramSocket socket, ManagementData md, DeviceData dd,
            int timeout, BrdcstListener listener, boolean broadcast) throws IOException {
        // One deadline for the whole attempt; the socket timeout is reset to what is left before
        // each receive, so extra frames cannot stretch the wait.
        long deadline = System.currentTimeMillis() + timeout;
        Map partial = new HashMap();
        ManagementData first = null;
        byte[] buf = new byte[65535];
        while (true) {
            long left = deadline - System.currentTimeMillis();
            if (left <= 0) {
                return first;
            }
            socket.setSoTimeout((int) left);
            DatagramPacket p = new DatagramPacket(buf, buf.length);
            try {
                socket.receive(p);
            } catch (SocketTimeoutException e) {
                return first;
            }
            TcpipAddress from = sender(dd, p);
            RcvDeviceData rcv = dd.receive(bytes(p), from);
            // Frames of another request are dropped without an ack; frames that are not DeviceData
            // are not filtered here.
            if (rcv instanceof DeviceData && ((DeviceData) rcv).getRequestID() != dd.getRequestID()) {
                continue;
            }
            ack(socket, rcv);
            // Keyed by sender, so broadcast replies from several devices reassemble apart; the map
            // is new for each attempt.
            byte[] whole = Reassembly.add(partial, from.getDisplayString(), dd, rcv);
            if (whole == null) {
                continue;
            }
            if (!broadcast) {
                return md.reply(whole);
            }
            DeviceData replyDd = (DeviceData) dd.clone();
            // The reply's device data points at the responder rather than the broadcast address,
            // and keeps the protocol and ID.
            replyDd.init(dd.getDeviceProtocol(), dd.getDeviceID(), from);
            ManagementData reply = new ManagementData(md.getProtocol(), replyDd, whole);
            if (first == null) {
                first = reply;
            }
            if (listener != null) {
                listener.receive(reply);
            }
        }
    }

    /** The datagram's bytes. */
    static byte[] bytes(DatagramPacket p) {
        // Copies the bytes out of the reused receive buffer.
        return Arrays.copyOfRange(p.getData(), p.getOffset(), p.getOffset() + p.getLength());
    }

    /** The sender of a datagram, with the PS port byte of the device it answers for. */
    static TcpipAddress sender(DeviceData dd, DatagramPacket p) {
        // The IP comes from the datagram, the PS port byte from the device, and the UDP port from
        // the datagram.
        TcpipAddress from = new TcpipAddress(p.getAddress().getHostAddress(), dd.getAddress().getPortNumber());
        from.setIPPortNumber(p.getPort());
        return from;
    }

    static void ack(DatagramSocket socket, RcvDeviceData rcv) throws IOException {
        // Only frames that ask for an ack and give a TcpipAddress as ack address are answered, on
        // the given socket.
        if (rcv.shouldAck() && rcv.getAckAddress() instanceof TcpipAddress) {
            TcpipAddress a = (TcpipAddress) rcv.getAckAddress();
            byte[] d = rcv.getAckData();
            socket.send(new DatagramPacket(d, d.length, a.getInetAddress(), a.getIPPortNumber()));
        }
    }

    private synchronized short nextRequestID() {
        // Starting from 0, the first id is 1; after 32767 the increment wraps to -32768, which
        // resets it to 1, so ids stay in 1..32767.
        if (++_nextRequestID <= 0) {
            _nextRequestID = 1;
        }
        return _nextRequestID;
    }

    /** The packets of one message by sequence number (numbered from 1). */
    static final class Reassembly {
        private final TreeMap _chunks = new TreeMap();
        /**
         * -1 until the packet flagged as last arrives.
         */
        private int _last = -1;

        /**
         * Adds a received packet to the message of key in partial (Reassembly by key); returns the
         * whole payload, and forgets the key, once every packet is in, else null.
         */
        static byte[] add(Map partial, Object key, DeviceData dd, RcvDeviceData rcv) {
            Reassembly r = (Reassembly) partial.get(key);
            if (r == null) {
                r = new Reassembly();
                partial.put(key, r);
            }
            byte[] whole = r.add(rcv.getSequenceNumber(), dd.payloadOf(rcv), rcv.isLastPacket());
            if (whole != null) {
                partial.remove(key);
            }
            return whole;
        }

        private byte[] add(short seq, byte[] chunk, boolean last) {
            // A duplicate sequence number overwrites its earlier chunk and is not counted twice.
            _chunks.put(Integer.valueOf(seq), chunk);
            if (last) {
                _last = seq;
            }
            // The message is whole once the last packet is known and as many distinct chunks are
            // held as its number: last 3 with 1, 2 and 3 held gives the message, even if 3 came
            // first.
            if (_last < 0 || _chunks.size() < _last) {
                return null;
            }
            ByteArrayOutputStream b = new ByteArrayOutputStream();
            // TreeMap values come in ascending sequence order, so the payload is joined in order
            // whatever order the packets arrived in.
            for (Iterator i = _chunks.values().iterator(); i.hasNext();) {
                byte[] c = (byte[]) i.next();
                b.write(c, 0, c.length);
            }
            return b.toByteArray();
        }
    }

    private SendService() {
    }
}
