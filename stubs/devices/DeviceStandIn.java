// Device stand-in for tests and demos, not a real device: see the class comment below.
package devices;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Node;

/**
 * DEVICE STAND-IN (not a real device, test and demo use only). It answers as the print servers,
 * printers and multifunction devices of a JSON data file on loopback addresses 127.0.0.x:
 * NPA on UDP 9300 (header "9300V2" or "NPANT", alert acks on 9301), SNMP on UDP 161
 * ("community\n" + XML) and XML on UDP 6000 (XMLNT header). Requests are commands written as XML
 * (<command type="..."><child name="...">value</child>...</command>); every answer is computed
 * from the request and the device's data (variables, objects, files, ports) and written as
 * <response> in the same value tags. A printer behind a print server is an entry of its "ports",
 * reached through Tunnel.Request. Told so, a device sends an alert (<event type="...">).
 * Devices with an "slp" service URL answer SLP v2 service requests on 239.255.255.253:427.
 *
 * Run: java stubs/devices/DeviceStandIn.java stubs/devices/devices.json
 * then on stdin: "alert IP TYPE [HOST:PORT]", "drop IP N" (lose the next N replies), "quit".
 */
public class DeviceStandIn {

    /** An answer to one command: (stand-in, device, request fields) -> reply fields. */
    public interface Handler {
        Map<String, Object> answer(DeviceStandIn s, Device d, Map<String, Object> req) throws Refusal;
    }

    /** A method of Xml.Request.callMethod: (device, object, params) -> data. */
    public interface Call {
        Object call(Device d, Map<String, Object> obj, List<Object> params) throws Refusal;
    }

    /** A reply-level failure: answered as <exception>. */
    public static class Refusal extends Exception {
        public Refusal(String m) {
            super(m);
        }
    }

    /** A value answered as the <Exception> leaf. */
    public static final class Fault {
        final String text;

        public Fault(String text) {
            this.text = text;
        }
    }

    /** Handlers by full command type, else by its last part. */
    public static final Map<String, Handler> METHODS = new HashMap<>();
    /** Xml.Request.callMethod methods by name. */
    public static final Map<String, Call> CALLS = new HashMap<>();
    /** Alert bodies computed from a device's data, by alert type (else its "alerts".TYPE map). */
    public static final Map<String, java.util.function.Function<Device, Map<String, Object>>> ALERTS = new HashMap<>();

    static {
        METHODS.put("Read", DeviceStandIn::read);
        METHODS.put("Write", DeviceStandIn::write);
        METHODS.put("getAttribute", (s, d, r) -> one("data", d.object(str(r.get("objName"))).getOrDefault(str(r.get("attribName")), new Fault("No attribute " + r.get("attribName")))));
        METHODS.put("callMethod", DeviceStandIn::callMethod);
        METHODS.put("ReadFile", (s, d, r) -> one("data", d.file(fileKey(r))));
        METHODS.put("WriteFile", DeviceStandIn::writeFile);
        METHODS.put("Tunnel.Request", DeviceStandIn::tunnel);
        CALLS.put("getvalue", (d, o, p) -> o.containsKey(str(p.get(0))) ? o.get(str(p.get(0))) : new Fault("No value " + p.get(0)));
        CALLS.put("setvalue", (d, o, p) -> { o.put(str(p.get(0)), p.get(1)); return p.get(1); });
        CALLS.put("getSetting", (d, o, p) -> one(str(p.get(0)), o.containsKey(str(p.get(0))) ? one("value", o.get(str(p.get(0))))
                : one("errorFlags", one("invalidId", Boolean.TRUE))));
        CALLS.put("setSetting", (d, o, p) -> {
            Map<String, Object> r = new LinkedHashMap<>();
            for (Object x : (List<?>) p.get(0)) {
                Map<?, ?> s = (Map<?, ?>) x;
                o.put(str(s.get("setting")), s.get("value"));
                r.put(str(s.get("setting")), one("value", s.get("value")));
            }
            return r;
        });
        ALERTS.put("Panel", d -> one("data", panel(d.map("panel"))));
        ALERTS.put("Rdc", d -> one("data", rdc(d.map("rdc"))));
    }

    // ---- Device jobs (discovery and device area): answers the generic part above lacks ----
    static {
        // an SNMP table column "T.col" of a list variable T answers T.count and T.<i>.col
        METHODS.put("Snmp.Request.ReadOnce", (s, d, r) -> {
            Map<String, Object> out = new LinkedHashMap<>();
            for (String name : r.keySet()) {
                int dot = name.indexOf('.');
                Object table = dot < 0 ? null : d.map("variables").get(name.substring(0, dot));
                if (table instanceof List) {
                    List<Object> rows = castList(table);
                    out.put(name.substring(0, dot) + ".count", (long) rows.size());
                    for (int i = 0; i < rows.size(); i++) {
                        out.put(name.substring(0, dot) + "." + i + name.substring(dot),
                                one("value", castMap(rows.get(i)).get(name.substring(dot + 1))));
                    }
                } else {
                    out.putAll(read(s, d, one(name, null)));
                }
            }
            return out;
        });
        // an attribute that is itself an object "objName.attribName" reads that object
        METHODS.put("Xml.Request.getAttribute", (s, d, r) -> {
            Object o = d.map("objects").get(r.get("objName") + "." + r.get("attribName"));
            return o != null ? one("data", o) : METHODS.get("getAttribute").answer(s, d, r);
        });
        // the code version text of a printer
        METHODS.put("CodeVersions", (s, d, r) -> {
            if (!d.data.containsKey("codeVersions")) {
                throw new Refusal("No code versions");
            }
            return one("data", str(d.data.get("codeVersions")).getBytes(StandardCharsets.UTF_8));
        });
        // GN setting information and the destination factories' create, modify, delete, clear
        CALLS.put("getSettingInfo", (d, o, p) -> {
            String n = str(castList(p.get(0)).get(0));
            return one(n, castMap(d.map("settingInfo").get(n)));
        });
        CALLS.put("create", (d, o, p) -> { entries(o).put(key(p), p.get(0)); return o; });
        CALLS.put("modify", (d, o, p) -> { entries(o).remove(str(p.get(1))); entries(o).put(key(p), p.get(0)); return o; });
        CALLS.put("delete", (d, o, p) -> entries(o).remove(str(p.get(0))) != null ? o : new Fault("No destination " + p.get(0)));
        CALLS.put("clear", (d, o, p) -> { entries(o).clear(); return o; });
    }

    private static Map<String, Object> entries(Map<String, Object> factory) {
        return castMap(factory.computeIfAbsent(factory.containsKey("profileList") ? "profileList" : "destinations", k -> new LinkedHashMap<>()));
    }

    private static String key(List<Object> params) {
        return str(castMap(params.get(0)).get("name"));
    }
    // ---- end of device jobs ----

    // ---- SLP responder: a service request (SrvRqst) on the SLP multicast group gets one service
    // reply (SrvRply) from each device with an "slp" service URL whose service type the request
    // names (or its abstract type), in scope DEFAULT, unless the device is a previous responder ----
    private void listenSlp() throws IOException {
        if (_devices.values().stream().noneMatch(d -> d.data.containsKey("slp"))) {
            return;
        }
        java.net.MulticastSocket s = new java.net.MulticastSocket(null);
        s.setReuseAddress(true);
        s.bind(new InetSocketAddress(427));
        for (java.net.NetworkInterface ni : java.util.Collections.list(java.net.NetworkInterface.getNetworkInterfaces())) {
            try {
                s.joinGroup(new InetSocketAddress(InetAddress.getByName("239.255.255.253"), 0), ni);
            } catch (IOException e) {
                // an interface that is down or has no IPv4 address
            }
        }
        _sockets.add(s);
        Thread t = new Thread(() -> {
            byte[] buf = new byte[1500];
            while (!s.isClosed()) {
                try {
                    DatagramPacket p = new DatagramPacket(buf, buf.length);
                    s.receive(p);
                    for (byte[] r : slpReplies(_devices.values(), java.util.Arrays.copyOf(p.getData(), p.getLength()))) {
                        reply(s, p, r);
                    }
                } catch (IOException e) {
                    if (!s.isClosed()) {
                        e.printStackTrace();
                    }
                }
            }
        }, "stand-in SLP");
        t.setDaemon(true);
        t.start();
    }

    static List<byte[]> slpReplies(java.util.Collection<Device> devices, byte[] request) throws IOException {
        java.io.DataInputStream in = new java.io.DataInputStream(new ByteArrayInputStream(request));
        List<byte[]> r = new ArrayList<>();
        if (in.readUnsignedByte() != 2 || in.readUnsignedByte() != 1) {
            return r;
        }
        in.skipBytes(8);
        int xid = in.readUnsignedShort();
        String lang = slpString(in);
        List<String> previous = List.of(slpString(in).split(","));
        String type = slpString(in).toLowerCase();
        // The predicate and SPI strings after the scopes are never read, so every predicate
        // matches, unlike an SLP service agent, which answers only when its attributes satisfy the
        // predicate.
        List<String> scopes = List.of(slpString(in).toLowerCase().split(","));
        for (Device d : devices) {
            String url = str(d.data.get("slp"));
            String own = url == null ? "" : url.substring(0, url.indexOf("://")).toLowerCase();
            if (url == null || !(own.equals(type) || own.startsWith(type + ":")) || !scopes.contains("default")
                    || previous.contains(d.ip)) {
                continue;
            }
            ByteArrayOutputStream bo = new ByteArrayOutputStream();
            DataOutputStream o = new DataOutputStream(bo);
            byte[] l = lang.getBytes(StandardCharsets.UTF_8), u = url.getBytes(StandardCharsets.UTF_8);
            int length = 14 + l.length + 4 + 5 + u.length + 1;
            o.writeByte(2); o.writeByte(2); o.writeByte(length >> 16); o.writeShort(length);
            o.writeShort(0); o.writeByte(0); o.writeShort(0); o.writeShort(xid);
            o.writeShort(l.length); o.write(l);
            o.writeShort(0); o.writeShort(1);
            o.writeByte(0); o.writeShort(10800); o.writeShort(u.length); o.write(u); o.writeByte(0);
            r.add(bo.toByteArray());
        }
        return r;
    }

    private static String slpString(java.io.DataInputStream in) throws IOException {
        byte[] b = new byte[in.readUnsignedShort()];
        in.readFully(b);
        return new String(b, StandardCharsets.UTF_8);
    }
    // ---- end of SLP responder ----

    /** One device (or a printer behind a port): its data entry of the file. */
    public static final class Device {
        public final String ip;
        public final Map<String, Object> data;
        int drop;
        int acks;

        Device(String ip, Map<String, Object> data) {
            this.ip = ip;
            this.data = data;
        }

        @SuppressWarnings("unchecked")
        public Map<String, Object> map(String name) {
            return (Map<String, Object>) data.computeIfAbsent(name, k -> new LinkedHashMap<>());
        }

        public Map<String, Object> object(String name) throws Refusal {
            Object o = map("objects").get(name);
            if (!(o instanceof Map)) {
                throw new Refusal("No object " + name);
            }
            @SuppressWarnings("unchecked")
            Map<String, Object> m = (Map<String, Object>) o;
            return m;
        }

        public byte[] file(String key) throws Refusal {
            Object f = map("files").get(key);
            if (f == null) {
                throw new Refusal("No file " + key);
            }
            return hex(str(f));
        }
    }

    private final Map<String, Object> _root;
    private final Map<String, Device> _devices = new LinkedHashMap<>();
    private final List<DatagramSocket> _sockets = new ArrayList<>();
    private final Map<String, DatagramSocket> _npaSockets = new HashMap<>();
    private final Map<String, ByteArrayOutputStream> _partial = new HashMap<>();
    private short _alertSeq = 0x100;

    @SuppressWarnings("unchecked")
    public DeviceStandIn(String json) throws IOException {
        _root = (Map<String, Object>) new Json(json).value();
        for (Map.Entry<String, Object> e : ((Map<String, Object>) _root.get("devices")).entrySet()) {
            _devices.put(e.getKey(), new Device(e.getKey(), (Map<String, Object>) e.getValue()));
        }
        for (Device d : _devices.values()) {
            String npa = str(d.data.get("npa"));
            if (npa != null) {
                _npaSockets.put(d.ip, listen(d, d.ip, 9300, npa));
                if ("9300V2".equals(npa)) {
                    listen(d, d.ip, 9301, "ACK");
                }
            }
            if (Boolean.TRUE.equals(d.data.get("snmp"))) {
                listen(d, d.ip, 161, "SNMP");
            }
            if (Boolean.TRUE.equals(d.data.get("xml"))) {
                listen(d, d.ip, 6000, "XMLNT");
            }
        }
        listen(null, "127.255.255.255", 9300, "BROADCAST");
        listenSlp();
    }

    public static DeviceStandIn start(Path dataFile) throws IOException {
        return new DeviceStandIn(Files.readString(dataFile));
    }

    public static void main(String[] args) throws Exception {
        DeviceStandIn s = start(Path.of(args[0]));
        System.out.println("Device stand-in answering as " + s._devices.keySet());
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        for (String line; (line = in.readLine()) != null && !line.trim().equals("quit");) {
            String[] w = line.trim().split("\\s+");
            if (w[0].equals("alert")) {
                s.sendAlert(w[1], w[2], w.length > 3 ? w[3] : null);
            } else if (w[0].equals("drop")) {
                s.drop(w[1], Integer.parseInt(w[2]));
            }
        }
        s.stop();
    }

    public void stop() {
        for (DatagramSocket s : _sockets) {
            s.close();
        }
    }

    public Device device(String ip) {
        return _devices.get(ip);
    }

    /** The next n requests to the device get no reply. */
    public synchronized void drop(String ip, int n) {
        _devices.get(ip).drop = n;
    }

    /** Acks the device has received for its alerts so far. */
    public synchronized int acks(String ip) {
        return _devices.get(ip).acks;
    }

    /** Sends alert TYPE from the device's NPA socket to target (default: data "alertTarget"). */
    public void sendAlert(String ip, String type, String target) throws IOException {
        Device d = _devices.get(ip);
        Map<String, Object> body;
        synchronized (this) {
            body = ALERTS.containsKey(type) ? ALERTS.get(type).apply(d) : castMap(d.map("alerts").get(type));
        }
        String t = target != null ? target : str(_root.getOrDefault("alertTarget", "127.0.0.1:9302"));
        InetSocketAddress to = new InetSocketAddress(t.substring(0, t.indexOf(':')), Integer.parseInt(t.substring(t.indexOf(':') + 1)));
        byte[] xml = ("<event type=\"" + esc(type) + "\">" + children(body) + "</event>").getBytes(StandardCharsets.UTF_8);
        short ack = ++_alertSeq;
        for (byte[] p : frames(str(d.data.get("npa")), xml, new int[] {1, 2, ack, 0x29, 0, 0})) {
            _npaSockets.get(ip).send(new DatagramPacket(p, p.length, to));
        }
    }

    // ---------------------------------------------------------------- frames

    private DatagramSocket listen(Device d, String ip, int port, String kind) throws IOException {
        DatagramSocket s = new DatagramSocket(null);
        s.setReuseAddress(true);
        s.bind(new InetSocketAddress(InetAddress.getByName(ip), port));
        _sockets.add(s);
        Thread t = new Thread(() -> {
            byte[] buf = new byte[65535];
            while (!s.isClosed()) {
                try {
                    DatagramPacket p = new DatagramPacket(buf, buf.length);
                    s.receive(p);
                    byte[] raw = java.util.Arrays.copyOf(p.getData(), p.getLength());
                    // an NPA device answers only requests framed as its "npa" says
                    String k = port == 9300 ? (raw[1] == 0 ? "9300V2" : "NPANT") : kind;
                    if (d == null) {
                        for (Device x : _devices.values()) {
                            if (k.equals(x.data.get("npa"))) {
                                packet(x, _npaSockets.get(x.ip), k, raw, p);
                            }
                        }
                    } else if (k.equals(kind)) {
                        packet(d, s, kind, raw, p);
                    }
                } catch (Exception e) {
                    if (!s.isClosed()) {
                        e.printStackTrace();
                    }
                }
            }
        }, "stand-in " + ip + ":" + port);
        t.setDaemon(true);
        t.start();
        return s;
    }

    /** Header sizes: 9300V2 11, NPANT and XMLNT 12; NPA kinds carry a 4-byte NPA header after it. */
    private synchronized void packet(Device d, DatagramSocket s, String kind, byte[] raw, DatagramPacket p) throws IOException {
        if (kind.equals("ACK") || (!kind.equals("9300V2") && !kind.equals("SNMP") && (raw[1] == 3 || raw[1] == 4))) {
            d.acks++;
            return;
        }
        byte[] payload;
        boolean more;
        int[] h; // version, type/bitfield, seq, port, requestID, channelID
        // The SNMP port takes a community line followed by XML, unlike a real SNMP agent, which
        // reads BER-encoded messages.
        if (kind.equals("SNMP")) {
            String m = new String(raw, StandardCharsets.UTF_8);
            String community = m.substring(0, m.indexOf('\n'));
            byte[] xml = m.substring(m.indexOf('\n') + 1).getBytes(StandardCharsets.UTF_8);
            boolean write = type(xml).endsWith("Write");
            Map<String, Object> c = d.map("community");
            if (!community.equals(c.getOrDefault(write ? "write" : "read", "public")) || d.drop-- > 0) {
                return;
            }
            reply(s, p, process(d, xml));
            return;
        }
        int off = kind.equals("9300V2") ? 11 : 12;
        java.nio.ByteBuffer b = java.nio.ByteBuffer.wrap(raw);
        if (kind.equals("9300V2")) {
            h = new int[] {raw[0], 0, b.getShort(4), raw[6], b.getShort(7), b.getShort(9)};
        } else {
            h = new int[] {raw[0], raw[2], b.getShort(6), raw[3], b.getShort(8), b.getShort(10)};
        }
        if (kind.equals("XMLNT")) {
            payload = java.util.Arrays.copyOfRange(raw, off, raw.length);
            more = (raw[2] & 1) != 0;
        } else {
            payload = java.util.Arrays.copyOfRange(raw, off + 4, raw.length);
            more = (raw[off + 3] & 0x20) != 0;
        }
        String key = d.ip + p.getSocketAddress() + "/" + h[4];
        ByteArrayOutputStream whole = _partial.computeIfAbsent(key, k -> new ByteArrayOutputStream());
        whole.writeBytes(payload);
        if (more) {
            return;
        }
        _partial.remove(key);
        if (d.drop-- > 0) {
            return;
        }
        for (byte[] f : frames(kind, process(d, whole.toByteArray()), new int[] {h[0], 2, 0, h[3], h[4], h[5]})) {
            reply(s, p, f);
        }
    }

    private static void reply(DatagramSocket s, DatagramPacket to, byte[] data) throws IOException {
        s.send(new DatagramPacket(data, data.length, to.getSocketAddress()));
    }

    /** Splits a payload into frames of the kind; h = version, type, ack#, port, requestID, channelID. */
    static List<byte[]> frames(String kind, byte[] payload, int[] h) throws IOException {
        List<byte[]> r = new ArrayList<>();
        int max = 1000;
        short seq = 1;
        for (int off = 0; off < payload.length || off == 0; off += max, seq++) {
            int n = Math.min(max, payload.length - off);
            boolean more = off + n < payload.length;
            ByteArrayOutputStream bo = new ByteArrayOutputStream();
            DataOutputStream o = new DataOutputStream(bo);
            if (kind.equals("9300V2")) {
                o.writeByte(h[0]); o.writeByte(0); o.writeShort(h[2]); o.writeShort(seq); o.writeByte(h[3]);
                o.writeShort(h[4]); o.writeShort(h[5]);
            } else {
                o.writeByte(h[0]); o.writeByte(h[1]);
                o.writeByte(kind.equals("XMLNT") ? (more ? 1 : 0) : (h[2] != 0 ? 0x40 : 0xC0));
                o.writeByte(kind.equals("XMLNT") ? 0 : h[3]); o.writeShort(kind.equals("XMLNT") ? 0 : h[2]);
                o.writeShort(seq); o.writeShort(h[4]); o.writeShort(h[5]);
            }
            if (!kind.equals("XMLNT")) {
                o.write(new byte[] {1, 0, 0, (byte) (more ? 0x20 : 0)});
            }
            o.write(payload, off, n);
            r.add(bo.toByteArray());
            if (n == 0) {
                break;
            }
        }
        return r;
    }

    // ---------------------------------------------------------------- answers

    /** Answers one XML command for the device: a <response> of the reply fields, or <exception>. */
    byte[] process(Device d, byte[] xml) {
        String body;
        try {
            Node root = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                    .parse(new ByteArrayInputStream(xml)).getDocumentElement();
            String type = ((org.w3c.dom.Element) root).getAttribute("type");
            Handler h = METHODS.containsKey(type) ? METHODS.get(type) : METHODS.get(type.substring(type.lastIndexOf('.') + 1));
            if (h == null) {
                throw new Refusal("Unsupported command " + type);
            }
            body = children(h.answer(this, d, readMap(root)));
        } catch (Refusal e) {
            body = "<exception>" + esc(e.getMessage()) + "</exception>";
        } catch (Exception e) {
            body = "<exception>" + esc("Bad request: " + e) + "</exception>";
        }
        return ("<response>" + body + "</response>").getBytes(StandardCharsets.UTF_8);
    }

    private static String type(byte[] xml) {
        String s = new String(xml, StandardCharsets.UTF_8);
        int i = s.indexOf("type=\"") + 6;
        return i < 6 ? "" : s.substring(i, s.indexOf('"', i));
    }

    static Map<String, Object> read(DeviceStandIn s, Device d, Map<String, Object> req) {
        Map<String, Object> r = new LinkedHashMap<>();
        Map<String, Object> vars = d.map("variables");
        for (String name : req.keySet()) {
            r.put(name, vars.containsKey(name) ? one("value", vars.get(name)) : one("error", "noSuchName"));
        }
        return r;
    }

    static Map<String, Object> write(DeviceStandIn s, Device d, Map<String, Object> req) {
        d.map("variables").putAll(req);
        return read(s, d, req);
    }

    static Map<String, Object> callMethod(DeviceStandIn s, Device d, Map<String, Object> req) throws Refusal {
        Call c = CALLS.get(str(req.get("method")));
        if (c == null) {
            throw new Refusal("Unsupported method " + req.get("method"));
        }
        Object params = req.get("params");
        return one("data", c.call(d, d.object(str(req.get("objName"))), params instanceof List ? castList(params) : new ArrayList<>()));
    }

    static String fileKey(Map<String, Object> r) {
        return r.get("subsystemId") + "/" + r.get("fileId");
    }

    static Map<String, Object> writeFile(DeviceStandIn s, Device d, Map<String, Object> r) {
        Object old = d.map("files").get(fileKey(r));
        byte[] f = java.util.Arrays.copyOf(old == null ? new byte[0] : hex(str(old)), ((Number) r.get("fileBufferSize")).intValue());
        byte[] chunk = (byte[]) r.get("data");
        System.arraycopy(chunk, 0, f, ((Number) r.get("offset")).intValue(), chunk.length);
        d.map("files").put(fileKey(r), hex(f));
        return one("written", (long) chunk.length);
    }

    static Map<String, Object> tunnel(DeviceStandIn s, Device d, Map<String, Object> r) throws Refusal {
        Object port = d.map("ports").get(str(r.get("port")));
        if (!(port instanceof Map)) {
            throw new Refusal("Nothing on port " + r.get("port"));
        }
        return one("data", s.process(new Device(d.ip + "/" + r.get("port"), castMap(port)), (byte[]) r.get("data")));
    }

    /** Panel format version 2: header, rows x cols text (Cp850), as many attribute bytes, LEDs. */
    static byte[] panel(Map<String, Object> p) {
        try {
            ByteArrayOutputStream bo = new ByteArrayOutputStream();
            DataOutputStream o = new DataOutputStream(bo);
            int rows = num(p.get("rows")), cols = num(p.get("cols"));
            o.writeShort(2); o.writeByte(0); o.writeShort(2009); o.writeShort(num(p.getOrDefault("panelType", 0L)));
            o.writeByte(rows); o.writeByte(cols);
            List<Object> lines = castList(p.getOrDefault("lines", new ArrayList<>()));
            for (int i = 0; i < rows; i++) {
                String l = i < lines.size() ? str(lines.get(i)) : "";
                o.write(java.util.Arrays.copyOf(String.format("%-" + cols + "s", l).getBytes("Cp850"), cols));
            }
            o.write(new byte[rows * cols]);
            List<Object> leds = castList(p.getOrDefault("leds", new ArrayList<>()));
            List<String> states = List.of("Off", "On", "Blink", "Alternate", "BlinkBoth");
            o.writeByte(leds.size());
            for (Object x : leds) {
                Map<String, Object> l = castMap(x);
                o.writeByte(0); o.writeByte(states.indexOf(str(l.get("state"))));
                o.writeShort(num(l.getOrDefault("blinkCount", 0L)));
                o.writeInt(num(l.getOrDefault("onDuration", 0L))); o.writeInt(num(l.getOrDefault("offDuration", 0L)));
                o.writeByte("right".equals(l.get("function")) ? 1 : 0);
            }
            return bo.toByteArray();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * An RDC block: unsigned-short length, then a version 1 container: header text
     * P{ID:2,DT:1}C{NE:2,LD:2}D{LD:2}, one root node (id 0) holding the map. Map keys are node
     * ids; numbers go as 4 bytes, strings as text, maps as containers.
     */
    static byte[] rdc(Map<String, Object> m) {
        try {
            ByteArrayOutputStream bo = new ByteArrayOutputStream();
            DataOutputStream o = new DataOutputStream(bo);
            byte[] header = "P{ID:2,DT:1}C{NE:2,LD:2}D{LD:2}".getBytes(StandardCharsets.US_ASCII);
            o.writeShort(1); o.writeShort(header.length); o.write(header);
            o.write(node(0, m));
            byte[] c = bo.toByteArray();
            bo = new ByteArrayOutputStream();
            o = new DataOutputStream(bo);
            o.writeShort(c.length); o.write(c);
            return bo.toByteArray();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    private static byte[] node(int id, Object v) throws IOException {
        ByteArrayOutputStream bo = new ByteArrayOutputStream();
        DataOutputStream o = new DataOutputStream(bo);
        o.writeShort(id);
        if (v instanceof Map) {
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            for (Map.Entry<String, Object> e : castMap(v).entrySet()) {
                body.write(node(Integer.parseInt(e.getKey()), e.getValue()));
            }
            o.writeByte(0); o.writeShort(castMap(v).size()); o.writeShort(body.size()); o.write(body.toByteArray());
        } else if (v instanceof Number) {
            o.writeByte(1); o.writeShort(4); o.writeInt(num(v));
        } else {
            byte[] b = str(v).getBytes(StandardCharsets.ISO_8859_1);
            o.writeByte(2); o.writeShort(b.length); o.write(b);
        }
        return bo.toByteArray();
    }

    // ---------------------------------------------------------------- XML values

    private static Map<String, Object> readMap(Node n) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (Node c = n.getFirstChild(); c != null; c = c.getNextSibling()) {
            if (c instanceof org.w3c.dom.Element) {
                org.w3c.dom.Element e = (org.w3c.dom.Element) c;
                Object v = readValue(first(e));
                m.put(e.getAttribute("name"), "bytes".equals(e.getAttribute("type")) ? hex(str(v)) : v);
            }
        }
        return m;
    }

    private static Node first(Node n) {
        for (Node c = n.getFirstChild(); c != null; c = c.getNextSibling()) {
            if (c instanceof org.w3c.dom.Element) {
                return c;
            }
        }
        return null;
    }

    private static Object readValue(Node v) {
        String t = v.getNodeName(), s = v.getTextContent();
        switch (t) {
            case "map": return readMap(v);
            case "list": {
                List<Object> l = new ArrayList<>();
                for (Node c = v.getFirstChild(); c != null; c = c.getNextSibling()) {
                    if (c instanceof org.w3c.dom.Element) {
                        l.add(readValue(c));
                    }
                }
                return l;
            }
            case "NullElem": return null;
            case "BooleanElem": return Boolean.valueOf(s.trim());
            case "IntegerElem": return Long.valueOf(s.trim());
            case "DoubleElem": return Double.valueOf(s.trim());
            case "Exception": return new Fault(s);
            default: return s;
        }
    }

    static String children(Map<String, Object> m) {
        StringBuilder b = new StringBuilder();
        for (Map.Entry<String, Object> e : m.entrySet()) {
            Object v = e.getValue();
            b.append("<child name=\"").append(esc(e.getKey())).append(v instanceof byte[] ? "\" type=\"bytes\">" : "\">");
            b.append(v instanceof byte[] ? "<StringElem>" + hex((byte[]) v) + "</StringElem>" : value(v)).append("</child>");
        }
        return b.toString();
    }

    private static String value(Object v) {
        if (v == null) {
            return "<NullElem/>";
        } else if (v instanceof Map) {
            return "<map>" + children(castMap(v)) + "</map>";
        } else if (v instanceof List) {
            StringBuilder b = new StringBuilder("<list>");
            for (Object x : (List<?>) v) {
                b.append(value(x));
            }
            return b.append("</list>").toString();
        } else if (v instanceof Fault) {
            return "<Exception>" + esc(((Fault) v).text) + "</Exception>";
        }
        String t = v instanceof Boolean ? "BooleanElem" : v instanceof Double ? "DoubleElem" : v instanceof Number ? "IntegerElem" : "StringElem";
        return "<" + t + ">" + esc(String.valueOf(v)) + "</" + t + ">";
    }

    // ---------------------------------------------------------------- small helpers

    static Map<String, Object> one(String k, Object v) {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put(k, v);
        return m;
    }

    @SuppressWarnings("unchecked")
    static Map<String, Object> castMap(Object o) {
        return o == null ? new LinkedHashMap<>() : (Map<String, Object>) o;
    }

    @SuppressWarnings("unchecked")
    static List<Object> castList(Object o) {
        return (List<Object>) o;
    }

    static String str(Object o) {
        return o == null ? null : String.valueOf(o);
    }

    static int num(Object o) {
        return ((Number) o).intValue();
    }

    static String esc(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    static String hex(byte[] b) {
        StringBuilder s = new StringBuilder();
        for (byte x : b) {
            s.append(String.format("%02X", x));
        }
        return s.toString();
    }

    static byte[] hex(String s) {
        byte[] b = new byte[s.length() / 2];
        for (int i = 0; i < b.length; i++) {
            b[i] = (byte) Integer.parseInt(s.substring(2 * i, 2 * i + 2), 16);
        }
        return b;
    }

    /** A small JSON reader: objects, arrays, strings, numbers (Long or Double), booleans, null. */
    static final class Json {
        private final String s;
        private int i;

        Json(String s) {
            this.s = s;
        }

        Object value() {
            skip();
            char c = s.charAt(i);
            if (c == '{') {
                Map<String, Object> m = new LinkedHashMap<>();
                i++;
                for (skip(); s.charAt(i) != '}'; skip()) {
                    String k = (String) value();
                    skip();
                    i++; // ':'
                    m.put(k, value());
                    skip();
                    if (s.charAt(i) == ',') {
                        i++;
                    }
                }
                i++;
                return m;
            }
            if (c == '[') {
                List<Object> l = new ArrayList<>();
                i++;
                for (skip(); s.charAt(i) != ']'; skip()) {
                    l.add(value());
                    skip();
                    if (s.charAt(i) == ',') {
                        i++;
                    }
                }
                i++;
                return l;
            }
            if (c == '"') {
                StringBuilder b = new StringBuilder();
                for (i++; s.charAt(i) != '"'; i++) {
                    char x = s.charAt(i);
                    if (x == '\\') {
                        x = s.charAt(++i);
                        if (x == 'u') {
                            x = (char) Integer.parseInt(s.substring(i + 1, i + 5), 16);
                            i += 4;
                        } else if (x == 'n') {
                            x = '\n';
                        }
                    }
                    b.append(x);
                }
                i++;
                return b.toString();
            }
            int start = i;
            while (i < s.length() && ",}] \t\r\n".indexOf(s.charAt(i)) < 0) {
                i++;
            }
            String w = s.substring(start, i);
            switch (w) {
                case "true": return Boolean.TRUE;
                case "false": return Boolean.FALSE;
                case "null": return null;
                default: return w.contains(".") || w.contains("e") ? (Object) Double.valueOf(w) : (Object) Long.valueOf(w);
            }
        }

        private void skip() {
            while (i < s.length() && Character.isWhitespace(s.charAt(i))) {
                i++;
            }
        }
    }
}
