/*
 * Finds printers by SLP: run multicasts one service request and reads replies until the wait runs
 * out, and the host of each reply URL that is among the targets is reported once to the refinement
 * throttle through IpUnicastDiscovery.report. The targets and properties are built in the
 * constructor, so run only matches hosts against them. Because stop closes the shared socket, a
 * receive blocked in run throws, and closing it ends the discovery early.
 */
package device.discovery.slp;

import core.Element;
import core.ListElem;
import core.MapElem;

import device.discovery.Discovery;
import device.discovery.DiscoveryBuilder;
import device.discovery.ip.IpUnicastDiscovery;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.ByteArrayInputStream;
import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.MulticastSocket;
import java.net.NetworkInterface;
import java.net.SocketTimeoutException;
import java.net.URI;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import logging.Severity;
import logging.log;

import util.Parameter;

/**
 * SLP (version 2) discovery: one service request for printers to the SLP multicast group; every
 * service reply names a device URL, and its host, when it lies in the include ranges less the
 * excludes, is handed to the refinement throttle. Settings: device.discovery.slp.group, .port,
 * .wait (ms to collect replies), .interface (network interface name; default the system's).
 */
public final class SlpMulticastDiscovery extends Discovery {
	private final Map _targets;
	private final Map _properties;
	private volatile MulticastSocket _socket;

	public void run() {
		Set reported = new HashSet();
		try {
			_socket = new MulticastSocket();
			String ifName = Parameter.get("device.discovery.slp.interface", "");
			if (ifName.length() > 0) {
				_socket.setNetworkInterface(NetworkInterface.getByName(ifName));
			}
			int xid = (int) (System.currentTimeMillis() & 0xFFFF);
			byte[] request = request(xid);
			_socket.send(new DatagramPacket(request, request.length,
				InetAddress.getByName(Parameter.get("device.discovery.slp.group", "239.255.255.253")),
				Parameter.get("device.discovery.slp.port", 427)));
			// The time left is recomputed on each pass and set as the receive timeout, which
			// bounds the total wait: with a 3000 ms wait and 1200 ms gone, the next receive waits
			// at most 1800 ms. A timeout leaves the loop through the outer catch.
			long end = System.currentTimeMillis() + Parameter.get("device.discovery.slp.wait", 3000);
			byte[] buffer = new byte[1500];
			for (long left; (left = end - System.currentTimeMillis()) > 0;) {
				_socket.setSoTimeout((int) left);
				DatagramPacket reply = new DatagramPacket(buffer, buffer.length);
				_socket.receive(reply);
				DataInputStream in = new DataInputStream(new ByteArrayInputStream(reply.getData(), 0, reply.getLength()));
				// The reply must be version 2 and function 2, a service reply.
				if (in.readUnsignedByte() != 2 || in.readUnsignedByte() != 2) {
					continue;
				}
				// Skips the 3-byte length, the 2-byte flags and the 3-byte extension offset to
				// reach the transaction id.
				in.skipBytes(3 + 2 + 3);
				if (in.readUnsignedShort() != xid) {
					continue;
				}
				// Skips the language tag by its length prefix.
				in.skipBytes(in.readUnsignedShort());
				if (in.readUnsignedShort() != 0) {
					continue;
				}
				// Each URL entry starts with a reserved byte and a 2-byte lifetime, which are
				// skipped.
				for (int n = in.readUnsignedShort(); n > 0; n--) {
					in.skipBytes(3);
					byte[] url = new byte[in.readUnsignedShort()];
					in.readFully(url);
					for (int auths = in.readUnsignedByte(); auths > 0; auths--) {
						in.skipBytes(2);
						// An authentication block's length covers the whole block, including the 4
						// bytes already read.
						in.skipBytes(in.readUnsignedShort() - 4);
					}
					String host = URI.create(new String(url, "UTF-8").replaceFirst("^service:[^:]+:", "")).getHost();
					if (host != null && _targets.containsKey(host) && reported.add(host)) {
						getRefinementFacade().initRefinement(
							IpUnicastDiscovery.report(host, (Element) _targets.get(host), _properties));
					}
				}
			}
		}
		catch (SocketTimeoutException e) {
		}
		catch (IOException e) {
			// A socket already closed by stop means a requested stop, so nothing is logged.
			if (_socket != null && !_socket.isClosed()) {
				log.write(TRACE_KEY, Severity.WARNING, "SLP discovery failed", e);
			}
		}
		finally {
			if (_socket != null) {
				_socket.close();
			}
		}
	}

	public void stop() {
		if (_socket != null) {
			_socket.close();
		}
	}

	/**
	 * A SrvRqst for "service:printer" in scope "DEFAULT", language "en", multicast flag set.
	 */
	static byte[] request(int xid) throws IOException {
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(body);
		// The body holds the previous-responder list, the service type, the scope, the predicate
		// and the SPI, each prefixed by its length.
		writeString(out, "");
		writeString(out, "service:printer");
		writeString(out, "DEFAULT");
		writeString(out, "");
		writeString(out, "");
		byte[] payload = body.toByteArray();
		ByteArrayOutputStream packet = new ByteArrayOutputStream();
		out = new DataOutputStream(packet);
		// The 16 bytes are the 14-byte fixed header plus the length-prefixed "en" tag.
		int length = 16 + payload.length;
		out.writeByte(2);
		out.writeByte(1);
		// The 24-bit message length is written as a high byte followed by a short.
		out.writeByte(length >> 16);
		out.writeShort(length & 0xFFFF);
		// 0x2000 sets the request-multicast flag.
		out.writeShort(0x2000);
		out.writeByte(0);
		out.writeShort(0);
		out.writeShort(xid);
		writeString(out, "en");
		out.write(payload);
		return packet.toByteArray();
	}

	private static void writeString(DataOutputStream out, String s) throws IOException {
		byte[] bytes = s.getBytes("UTF-8");
		out.writeShort(bytes.length);
		out.write(bytes);
	}

	public SlpMulticastDiscovery(ListElem addresses, ListElem exclusions, DiscoveryBuilder.DeviceClass devClass,
	                             MapElem properties, Map interfaceToAddressLengthMap) throws IOException {
		super(IpUnicastDiscovery.toMap(properties));
		_properties = IpUnicastDiscovery.toMap(properties);
		_properties.put("deviceClass", devClass.toString());
		_targets = IpUnicastDiscovery.expand(addresses, exclusions);
	}
}
