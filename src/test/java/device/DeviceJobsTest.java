package device;

import static org.junit.jupiter.api.Assertions.*;

import core.Element;
import core.ListElem;
import core.MapElem;
import core.ObjectStore;
import core.Task;

import device.discovery.DiscoveryThrottle;
import device.discovery.ip.IpUnicastDiscovery;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeSet;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import services.Support;

import util.Parameter;

/**
 * Device jobs against the device stand-in (stubs/devices/devices.json, 127.0.0.21-24 and 26; .25
 * answers nothing), discovered once through SyncDiscover; .27 (a print server with a printer on
 * each of two ports) and .28 (an SNMP network printer) are discovered by the tests that use them.
 */
public class DeviceJobsTest {
	/**
	 * Kept static so that one DeviceStandIn serves the whole class. stopStandIn sets it back to
	 * null.
	 */
	static Object standIn;
	/**
	 * The SyncDiscover result, with its devices list and state.
	 * discoveryFindsTheAnsweringDevicesAndThePrinterBehind checks it.
	 */
	static Element discovered;
	static final String PS = "deviceFactory.devices.ps000400000021";
	static final String MFP = "deviceFactory.devices.ps000400000022";
	static final String PS27 = "deviceFactory.devices.ps000400000027";

	/**
	 * Wraps the arguments in a ListElem, starts the rule as a Task, and blocks in getResult. A
	 * rule failure is rethrown to the caller.
	 */
	static Element run(String rule, Object... args) throws Exception {
		ListElem params = new ListElem();
		for (Object a : args) {
			params.add(a);
		}
		Task t = new Task(rule, params);
		t.start();
		return t.getResult();
	}

	/** Calls a method of an object inside a task, as a session does. */
	static Element call(String object, String method, Object... args) throws Exception {
		// Builds the CallMethod argument list: object path, method name, then the method's own
		// arguments. For example, call(PS, "getVariable", "adapter.jobTimeout") gives three
		// entries.
		Object[] all = new Object[args.length + 2];
		all[0] = object;
		all[1] = method;
		System.arraycopy(args, 0, all, 2, args.length);
		return run("CallMethod", all);
	}

	@BeforeAll
	static void discover() throws Exception {
		for (String p : new String[] {"9300V2", "SNMP", "NPANT", "XMLNT"}) {
			Parameter.set("transport." + p + ".timeout", 1);
			Parameter.set("transport." + p + ".retries", 0);
		}
		// The guard starts DeviceStandIn only when none is running. The class is looked up by name
		// and started through reflection on devices.DeviceStandIn.start(Path).
		if (standIn == null) {
			standIn = Class.forName("devices.DeviceStandIn").getMethod("start", Path.class)
				.invoke(null, Path.of("stubs/devices/devices.json"));
		}
		MapElem include = new MapElem();
		include.add("address", "127.0.0.21-127.0.0.25");
		MapElem exclude = new MapElem();
		// .20 lies outside the include range. The exclude list is therefore passed without
		// removing any address here.
		exclude.add("address", "127.0.0.20");
		MapElem data = new MapElem();
		data.addChild("include addresses", new ListElem().add(include));
		data.addChild("exclude addresses", new ListElem().add(exclude));
		discovered = run("SyncDiscover", data);
	}

	@AfterAll
	static void stopStandIn() throws Exception {
		standIn.getClass().getMethod("stop").invoke(standIn);
		standIn = null;
	}

	/** SyncDiscover of the range with these adapter types; the names of the devices found. */
	static String syncDiscover(String range, String... adapterTypes) throws Exception {
		// The include list holds one range entry. adapter types is added only when types are
		// given, so without them SyncDiscover runs with none specified.
		MapElem data = new MapElem().add("include addresses", new ListElem().add(new MapElem().add("address", range)));
		if (adapterTypes.length > 0) {
			ListElem types = new ListElem();
			for (String t : adapterTypes) {
				types.add(t);
			}
			data.add("adapter types", types);
		}
		Element found = run("SyncDiscover", data).getChild("devices");
		TreeSet<String> names = new TreeSet<>();
		for (int i = 0; i < found.getNumChildren(); i++) {
			// substring(22) drops the 22-character prefix deviceFactory.devices., leaving names
			// such as prSN28. The TreeSet sorts them, which makes the string comparisons exact.
			names.add(found.getChild(i).stringValue().substring(22));
		}
		return names.toString();
	}

	/**
	 * Object paths used in these tests are relative to globals in ObjectStore.
	 */
	static Element device(String path) {
		return ObjectStore.getElement("globals." + path);
	}

	static void drop(String ip, int n) throws Exception {
		standIn.getClass().getMethod("drop", String.class, int.class).invoke(standIn, ip, n);
	}

	@Test
	void discoveryFindsTheAnsweringDevicesAndThePrinterBehind() {
		Element devices = ObjectStore.getElement("globals.deviceFactory.devices");
		for (String id : new String[] {"ps000400000021", "ps000400000022", "prSN21", "ps000400000023", "ps000400000024"}) {
			assertTrue(devices.hasChild(id), id);
		}
		// Five devices: four print servers at .21 to .24 and the printer prSN21 behind .21. .25
		// adds nothing.
		assertEquals(5, discovered.getChild("devices").getNumChildren());
		assertEquals("SUCCESS", discovered.getChild("state").stringValue());
		Element primary = ObjectStore.callMethod("deviceFactory", "getPrimaryDevices", new ListElem());
		java.util.Set<String> primaryNames = new java.util.HashSet<>();
		for (int i = 0; i < primary.getNumChildren(); i++) {
			primaryNames.add(primary.getChild(i).stringValue());
		}
		assertTrue(primaryNames.contains("ps000400000021"));
	}

	/** Only the SLP-visible .21 and .22 answer; rediscovering .21 keeps its printer connected. */
	@Test
	void slpMulticastDiscoveryFindsTheDevicesThatAnswer() throws Exception {
		// Multicast discovery is bound to the loopback interface and waits 1000 for answers, per
		// the device.discovery.slp parameters.
		Parameter.set("device.discovery.slp.interface", "lo");
		Parameter.set("device.discovery.slp.wait", 1000);
		MapElem include = new MapElem();
		include.add("address", "127.0.0.21-127.0.0.25");
		MapElem data = new MapElem();
		data.addChild("include addresses", new ListElem().add(include));
		data.addChild("methods", new ListElem().add("SLP Multicast"));
		Element found = run("SyncDiscover", data).getChild("devices");
		java.util.Set<String> names = new java.util.TreeSet<>();
		for (int i = 0; i < found.getNumChildren(); i++) {
			names.add(found.getChild(i).stringValue());
		}
		// The full paths are sorted, so prSN21 comes before the ps entries.
		assertEquals("[deviceFactory.devices.prSN21, " + PS + ", " + MFP + "]", names.toString());
		assertTrue(device(PS).getChild("connectedDevices").hasChild("prSN21"));
	}

	@Test
	void refineOverNpaSnmpAndFallbackClasses() {
		assertTrue(ObjectStore.instanceOf(device(PS), "LexMarkNetS"));
		// The port's enclosure names its class, IntegratedPortV2.
		assertEquals("IntegratedPortV2", ((core.CompositeElem) device(PS + ".ports.integratedPort1")).getEnclosure().getName());
		assertEquals("NPAP Inactive", device(PS + ".ports.parallelPort1.configuration._npapStatusAtRefine").stringValue());
		String xl = "deviceFactory.devices.ps000400000023";
		assertTrue(ObjectStore.instanceOf(device(xl), "LexMarkNetXL"));
		// The parallel port of .23 keeps SNMP port index 2 in its first address.
		assertEquals(2, device(xl + ".ports.parallelPort1").getChild("addresses").getChild(0).getChild("_snmpPortIndex").intValue());
		assertTrue(ObjectStore.instanceOf(device("deviceFactory.devices.ps000400000024"), "LexMarkNet0x0107"));
		assertTrue(ObjectStore.instanceOf(device(MFP), "LexMarkNet0x0100GN"));
		assertTrue(device(MFP).getChild("hasAddress", new ListElem().add("XML")).booleanValue());
	}

	@Test
	void printerBehindPrintServerIsConnectedBothWays() {
		Element printer = device("deviceFactory.devices.prSN21");
		assertEquals(PS, printer.getChild("connectedDevices").getChild("ps000400000021").getChild("name").stringValue());
		assertEquals("integratedPort1", device(PS).getChild("connectedDevices").getChild("prSN21").getChild("connectedToPrinterVia").stringValue());
		// The printer's NPA address tunnels through its print server, PS.
		assertEquals(PS, printer.getChild("getAddress", new ListElem().add("NPA")).getChild("tunneledDevice").stringValue());
	}

	@Test
	void statusPingAndBidiStatusWhenTheDeviceStopsAndAnswersAgain() throws Exception {
		assertTrue(call(PS, "_statusPing").booleanValue());
		String copy;
		// Replies from .21 are dropped until the finally block calls drop with 0. That lets the
		// test check the device going inactive and then coming back.
		drop("127.0.0.21", 1000);
		try {
			assertFalse(call(PS, "_statusPing").booleanValue());
			call(PS, "_setBidiStatus", "bidiInactive");
			assertEquals("bidiInactive", device(PS).getChild("bidiStatus").stringValue());
			// Setting bidiInactive clears the device's addresses.
			assertEquals(0, device(PS).getChild("addresses").getNumChildren());
			// read with no address to read it by, and kept until the device answers again
			assertFalse(call(PS, "adapterPasswordSupported").booleanValue());
			// _statusPingRefineryId names the copy kept under deviceRefinery.devices, which is
			// pinged until the device answers.
			copy = "deviceRefinery.devices." + device(PS).getChild("_statusPingRefineryId").stringValue();
			assertFalse(call(copy, "_statusPing").booleanValue());
		}
		finally {
			drop("127.0.0.21", 0);
		}
		// the copy kept to be pinged answers again: the device is rediscovered and active
		assertTrue(call(copy, "_statusPing").booleanValue());
		assertEquals("bidiActive", device(PS).getChild("bidiStatus").stringValue());
		assertTrue(device(PS).getChild("hasAddress", new ListElem().add("NPA")).booleanValue());
		assertTrue(call(PS, "adapterPasswordSupported").booleanValue());
		// substring(23) strips the 23-character prefix deviceRefinery.devices.. Once the device is
		// rediscovered, its copy is removed from the refinery.
		assertFalse(ObjectStore.getElement("globals.deviceRefinery.devices").hasChild(copy.substring(23)));
	}

	@Test
	void codeLevelsResetAndVariables() throws Exception {
		assertEquals("2.3.4", call(PS, "codeLevel").stringValue());
		Element levels = call("deviceFactory.devices.prSN21", "codeLevels");
		assertEquals("P21.1", levels.getChild("base").stringValue());
		assertTrue(call(PS, "resetPrintServer").booleanValue());
		assertFalse(call("deviceFactory.devices.ps000400000023", "resetPrintServer").booleanValue());
		// getVariable answers a map keyed by the variable's name. An unknown name such as no.such
		// leaves that key out rather than failing.
		assertEquals(90, call(PS, "getVariable", "adapter.jobTimeout").getChild("adapter.jobTimeout").intValue());
		// a single variable of a map read through a session is its value
		assertEquals("P21.1", call("deviceFactory.devices.prSN21", "summary").getChild("productRevision").stringValue());
		assertEquals(90, call("deviceFactory.devices.prSN21", "configuration").getChild("jobTimeout").intValue());
		assertFalse(call(PS, "getVariable", "no.such").hasChild("no.such"));
	}

	@Test
	void multifunctionDeviceStatusVariablesAndDestinations() throws Exception {
		assertNotNull(call(MFP, "scannerStatus"));
		assertEquals(2, call(MFP, "getVariable", "gn.copies").getChild("gn.copies").intValue());
		// _getVariable takes several names and answers one child per name, here 3.
		assertEquals(3, call(MFP, "_getVariable", "gn.scannerStatus", "gn.faxStatus", "gn.copies").getNumChildren());
		assertTrue(call(MFP, "variableInfo", "gn.copies").getChild("gn.copies").hasChild("variableInformation"));
		assertEquals(1, call(MFP, "emailDestinations", "get").getNumChildren());
		MapElem record = new MapElem();
		record.add("Name", "ann").add("short", 2).add("destination", "ann@example.org").add("content", 1)
			.add("fileType", 1).add("colorDepth", 8).add("resolution", 300);
		// Each edit of a destination list answers an empty list on success. The device's list
		// grows from 1 to 2 entries.
		assertEquals(0, call(MFP, "emailDestinations", "add", record).getNumChildren());
		assertEquals(2, call(MFP, "emailDestinations", "get").getNumChildren());
		assertEquals(0, call(MFP, "emailDestinations", "remove", new MapElem().add("Name", "ann")).getNumChildren());
		assertEquals(0, call(MFP, "emailDestinations", "removeAll").getNumChildren());
		assertEquals(0, call(MFP, "emailDestinations", "get").getNumChildren());
		assertEquals("scan1", call(MFP, "profileDestinations", "get").getChild(0).getChild("Name").stringValue());
		assertEquals(0, call(MFP, "profileDestinations", "remove", new MapElem().add("Name", "scan1")).getNumChildren());
		assertEquals(0, call(MFP, "profileDestinations", "removeAll").getNumChildren());
		assertEquals(0, call(MFP, "profileDestinations", "get").getNumChildren());
		Element users = call(MFP, "colorUsers", "get");
		assertEquals("alice", users.getChild(0).getChild("Name").stringValue());
	}

	/** Fax and ftp destinations and the colour host list of the GN device; a Macon device (.26). */
	@Test
	void faxFtpDestinationsColourHostsAndMaconDevice() throws Exception {
		MapElem fax = new MapElem();
		fax.add("Name", "desk").add("short", 3).add("faxNumbers", new ListElem().add("5550100"));
		assertEquals(0, call(MFP, "faxDestinations", "add", fax).getNumChildren());
		// modifyName picks the existing entry desk, which takes the new Name front. short is kept
		// at 3, as the next assertions show.
		fax.add("Name", "front").add("modifyName", "desk");
		assertEquals(0, call(MFP, "faxDestinations", "modify", fax).getNumChildren());
		Element faxes = call(MFP, "faxDestinations", "get");
		assertEquals("front", faxes.getChild(0).getChild("Name").stringValue());
		assertEquals(3, faxes.getChild(0).getChild("short").intValue());
		assertEquals(0, call(MFP, "faxDestinations", "remove", new MapElem().add("Name", "front")).getNumChildren());
		assertEquals(0, call(MFP, "faxDestinations", "get").getNumChildren());
		MapElem ftp = new MapElem();
		ftp.add("Name", "scans").add("short", 4).add("destination", "127.0.0.1").add("content", 1).add("fileType", 1)
			.add("colorDepth", 8).add("resolution", 300).add("loginID", "u").add("password", "p").add("filename", "/in");
		call(MFP, "ftpDestinations", "add", ftp);
		Element ftps = call(MFP, "ftpDestinations", "get");
		assertEquals("/in", ftps.getChild(0).getChild("filename").stringValue());
		assertEquals("u", ftps.getChild(0).getChild("loginID").stringValue());
		call(MFP, "ftpDestinations", "removeAll");
		assertEquals(0, call(MFP, "ftpDestinations", "get").getNumChildren());
		MapElem host = new MapElem();
		host.add("Name", "host1").add("Color", 1).add("overrideUser", 2).add("Fixed", 0);
		// Colour hosts are passed as a list of lists of host records.
		assertEquals(0, call(MFP, "colorHosts", "add", new ListElem().add(new ListElem().add(host))).getNumChildren());
		Element hosts = call(MFP, "colorHosts", "get");
		// The host name is stored upper-cased, so host1 reads back as HOST1.
		assertEquals("HOST1", hosts.getChild(0).getChild("Name").stringValue());
		assertEquals(2, hosts.getChild(0).getChild("overrideUser").intValue());

		MapElem include = new MapElem();
		include.add("address", "127.0.0.26");
		MapElem data = new MapElem();
		data.addChild("include addresses", new ListElem().add(include));
		// .26 lies outside the range of the shared discovery, so it is discovered here before its
		// class is checked.
		run("SyncDiscover", data);
		String macon = "deviceFactory.devices.ps000400000026";
		assertTrue(ObjectStore.instanceOf(device(macon), "LexMarkNet0x0100Macon"));
		Element status = call(macon, "scannerStatus");
		assertEquals("ready", status.getChild("scanner").getChild("state").stringValue());
		assertEquals("idle", status.getChild("fax").getChild("state").stringValue());
		assertEquals("Front desk", call(macon, "getVariable", "macon.contactName").getChild("macon.contactName").stringValue());
	}

	/** Lexmark: print servers (and the printers behind them); Generic SNMP: SNMP network printers. */
	@Test
	void theAdapterTypesOfADiscoveryPickTheDevicesKept() throws Exception {
		String range = "127.0.0.27-127.0.0.28";
		// The adapter type filters what is kept. Generic SNMP keeps only the SNMP printer at .28,
		// and Lexmark keeps the print server at .27 with its two printers.
		assertEquals("[prSN28]", syncDiscover(range, "Generic SNMP"));
		assertEquals("[prSN27A, prSN27B, ps000400000027]", syncDiscover(range, "Lexmark"));
		assertEquals("[prSN27A, prSN27B, prSN28, ps000400000027]", syncDiscover(range, "Lexmark", "Generic SNMP"));
		// the primary devices: print servers and SNMP network printers
		Element primary = ObjectStore.callMethod("deviceFactory", "getPrimaryDevices", new ListElem());
		TreeSet<String> names = new TreeSet<>();
		for (int i = 0; i < primary.getNumChildren(); i++) {
			names.add(primary.getChild(i).stringValue());
		}
		assertTrue(names.containsAll(java.util.List.of("prSN28", "ps000400000027", "ps000400000021")), names.toString());
		// Printers behind a print server are not primary devices.
		assertFalse(names.contains("prSN27A") || names.contains("prSN21"), names.toString());
	}

	@Test
	void aPrintServerKeepsOnePrinterOnEachPortAcrossRediscovery() throws Exception {
		// Rediscovering .27 must not add a second printer to any port.
		syncDiscover("127.0.0.27");
		syncDiscover("127.0.0.27");
		Element printers = device(PS27).getChild("connectedDevices");
		assertEquals("integratedPort1", printers.getChild("prSN27A").getChild("connectedToPrinterVia").stringValue());
		assertEquals("parallelPort1", printers.getChild("prSN27B").getChild("connectedToPrinterVia").stringValue());
		assertTrue(device("deviceFactory.devices.prSN27B").getChild("connectedDevices").hasChild("ps000400000027"));
	}

	/**
	 * A device as a session lists it: the SNMP printer without the NPA printer's members, a printer
	 * behind .27 with its code levels, and, with .27 inactive, its other printer without the values
	 * that are read through it.
	 */
	@Test
	void devicesAreListedWithoutTheValuesThatCannotBeRead() throws Exception {
		syncDiscover("127.0.0.27-127.0.0.28", "Lexmark", "Generic SNMP");
		// A device listed through the session holds only the members of its own kind, so the SNMP
		// printer has no storageManagement.
		assertFalse(call("deviceFactory.devices", "prSN28").hasChild("storageManagement"));
		assertEquals("27.1", call("deviceFactory.devices", "prSN27A").getChild("codeLevels").getChild("engine").stringValue());
		// With .27 inactive, values that can only be read through it are left out of prSN27B,
		// while the rest is still listed.
		call(PS27, "_setBidiStatus", "bidiInactive");
		Element printer = call("deviceFactory.devices", "prSN27B");
		assertFalse(printer.getChild("summary").hasChild("productRevision"));
		assertFalse(printer.hasChild("codeLevels"));
	}

	/** .27 has no adapter password support; a printer rediscovers through its print server's parameters. */
	@Test
	void aResetPrintServerAndAnInactivePrinterThatAnswersComeBack() throws Exception {
		syncDiscover("127.0.0.27");
		String printer = "deviceFactory.devices.prSN27B";
		// reset gets false and 10 as arguments. After it, .27 must be active again with its
		// printer reachable over NPA.
		assertTrue(call(PS27, "reset", false, 10).booleanValue());
		assertEquals("bidiActive", device(PS27).getChild("bidiStatus").stringValue());
		assertTrue(device(printer).getChild("hasAddress", new ListElem().add("NPA")).booleanValue());
		call(printer, "_setBidiStatus", "bidiInactive");
		// StatusPing run for a single printer rediscovers it through its print server and brings
		// it back to bidiActive.
		assertTrue(run("StatusPing", printer).booleanValue());
		assertEquals("bidiActive", device(printer).getChild("bidiStatus").stringValue());
		assertTrue(device(printer).getChild("hasAddress", new ListElem().add("NPA")).booleanValue());
	}

	/** IPX cannot run here: the discovery (of a restored network:node address) reaches the transport. */
	@Test
	void ipxDiscoveryReachesTheTransport(@TempDir Path dir) throws Exception {
		// logTo returns the earlier logging state, which endLogTo restores even when the run
		// fails.
		boolean wasEnabled = Support.logTo(dir, "ipx.log");
		try {
			// The IPX discovery is started through discoveryService.Control. Success shows in the
			// log text, since no IPX transport is available here.
			run("discoveryService.Control", "run", new MapElem().add("data", new MapElem().add("IPX", new MapElem()
				.add("include addresses", new ListElem().add(new MapElem().add("address", "00000001:000400000066"))))));
		}
		finally {
			Support.endLogTo(wasEnabled);
		}
		String text = Files.readString(dir.resolve("ipx.log"));
		assertTrue(text.contains("IPX discovery of 00000001 failed") && text.contains("No IPX transport on this host"), text);
	}

	@Test
	void adapterPasswordConformanceAgainstTheGlobalList() throws Exception {
		// Checked against the global adapter password list: PS conforms and MFP does not.
		assertTrue(call(PS, "adapterAuthorizedState").booleanValue());
		assertFalse(call(MFP, "adapterAuthorizedState").booleanValue());
	}

	@Test
	void changeScheduledRuleInterval() throws Exception {
		// An interval of 5 reads back as 300 through StatusPingInterval, and the StatusPing rule
		// is scheduled. An interval of 0 removes the schedule.
		run("ChangeStatusPingInterval", 5);
		assertTrue(ObjectStore.getElement("globals._scheduledGlobalRules").hasChild("StatusPing"));
		assertEquals(300, ObjectStore.callRule("StatusPingInterval", new ListElem()).intValue());
		run("ChangeStatusPingInterval", 0);
		assertFalse(ObjectStore.getElement("globals._scheduledGlobalRules").hasChild("StatusPing"));
	}

	@Test
	void evaluateAddTransportAddressRemoveAddresses() throws Exception {
		assertEquals("bidiActive", device(PS + ".ports.integratedPort1").getChild("bidiStatus").stringValue());
		// Adding an IPX address puts it under transportAddresses. removeAddresses must still leave
		// the device with addresses.
		Element address = ObjectStore.instantiate("IpxTransportAddress", null);
		call(PS, "addTransportAddress", "IPX", address);
		assertTrue(device(PS + ".transportAddresses").hasChild("IPX"));
		call(PS, "removeAddresses");
		assertTrue(device(PS).getChild("addresses").getNumChildren() > 0);
	}

	/**
	 * Refinements past device.discovery.throttle.maxConcurrentRefinements wait for a permit; a
	 * duplicate address is dropped at once.
	 */
	@Test
	void throttleLimitDuplicatesAndExcludes() throws Exception {
		DiscoveryThrottle throttle = DiscoveryThrottle.getInstance();
		// The default of 10 is used only when the parameter is unset. One more address than the
		// limit is reported, so exactly one refinement has to wait for a permit.
		int limit = Parameter.get("device.discovery.throttle.maxConcurrentRefinements", 10);
		DatagramSocket[] npa = new DatagramSocket[limit + 1];
		AtomicInteger done = new AtomicInteger();
		AtomicInteger calls = new AtomicInteger();
		try {
			for (int i = 0; i <= limit; i++) {
				// silent NPA ports: each refinement holds its permit until its request times out
				npa[i] = new DatagramSocket(new InetSocketAddress("127.0.0." + (200 + i), 9300));
				npa[i].setSoTimeout(10000);
				Map report = new HashMap();
				report.put("ipAddress", "127.0.0." + (200 + i));
				report.put("transportProtocol", "IP");
				throttle.reportPotentialDevice(report, "limit", o -> done.incrementAndGet());
			}
			for (int i = 0; i < limit; i++) {
				// Receiving one request on each of the first limit sockets shows that those
				// refinements hold every permit.
				npa[i].receive(new DatagramPacket(new byte[2048], 2048));
			}
			// The text before Addresses set in the throttle's toString lists the waiting
			// addresses. The extra address must be among them.
			String pending = throttle.toString().split("Addresses set")[0];
			assertTrue(pending.contains("127.0.0." + (200 + limit)), pending);
			// later requests fail at once, so the refinements end soon after the first timeouts
			Parameter.set("transport.9300V2.timeout", 0);
			Parameter.set("transport.SNMP.timeout", 0);
			// The extra address only sends its request once an earlier refinement has released a
			// permit.
			npa[limit].receive(new DatagramPacket(new byte[2048], 2048));

			Map params = new HashMap();
			params.put("ipAddress", "127.0.0.25");
			params.put("transportProtocol", "IP");
			// Holding the throttle's monitor while reporting the same address twice keeps the
			// state from changing between the two calls. Inside the block exactly one callback has
			// run, and the other runs later, giving 2 in the end.
			synchronized (throttle) {
				throttle.reportPotentialDevice(params, "t", o -> calls.incrementAndGet());
				throttle.reportPotentialDevice(params, "t", o -> calls.incrementAndGet());
				assertEquals(1, calls.get());
			}
		}
		finally {
			for (DatagramSocket s : npa) {
				if (s != null) {
					s.close();
				}
			}
			// The loop waits up to 200 times 20 ms, 4 s in all, for limit+1 done callbacks and 2
			// duplicate callbacks. Then the timeouts go back to 1 for the tests that follow.
			for (int i = 0; i < 200 && done.get() + calls.get() < limit + 3; i++) {
				Thread.sleep(20);
			}
			Parameter.set("transport.9300V2.timeout", 1);
			Parameter.set("transport.SNMP.timeout", 1);
		}
		assertEquals(limit + 1, done.get());
		assertEquals(2, calls.get());
		MapElem include = new MapElem();
		include.add("address", "10.0.0.0/30");
		MapElem exclude = new MapElem();
		exclude.add("address", "10.0.0.1-10.0.0.2");
		assertEquals("[10.0.0.0, 10.0.0.3]", IpUnicastDiscovery.expand(new ListElem().add(include), new ListElem().add(exclude)).keySet().toString());
	}
}
