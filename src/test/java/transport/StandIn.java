package transport;

import core.Element;
import core.ListElem;
import core.MapElem;
import core.ObjectStore;
import core.StringElem;
import core.Task;

import device.discovery.rules.NewDevice;

import devices.DeviceStandIn;

import services.Support;

/**
 * Test support: the device stand-in on stubs/devices/devices.json (started by a test class, stopped
 * when it ends), whose print server 127.0.0.2 (with its printer), GN device 127.0.0.3 and Macon
 * device 127.0.0.26 the program discovers once (SyncDiscover).
 */
public final class StandIn {
    public static final String PS = "deviceFactory.devices.ps0004001A2B3C";
    public static final String PRINTER = "deviceFactory.devices.prSN0001";
    public static final String MFP = "deviceFactory.devices.ps000400000003";
    public static final String MACON = "deviceFactory.devices.ps000400000026";
    public static DeviceStandIn standIn;

    /** The stand-in with the services' short transport timeouts (services.Support), then the discovery. */
    public static synchronized void start() throws Exception {
        standIn = Support.standIn();
        if (!ObjectStore.getElement("globals.deviceFactory.devices").hasChild("ps000400000003")) {
            ListElem include = new ListElem().add(new MapElem().add("address", "127.0.0.2").add("writeCommunityName", "private"))
                    .add(new MapElem().add("address", "127.0.0.3")).add(new MapElem().add("address", "127.0.0.26"));
            MapElem data = new MapElem();
            data.addChild("include addresses", include);
            run("SyncDiscover", new ListElem().add(data));
        }
    }

    public static synchronized void stop() throws Exception {
        Support.stopStandIn();
        standIn = null;
    }

    public static Element device(String name) {
        return ObjectStore.getObject(name);
    }

    /** A print server made as discovery makes one, with an NPA address at ip (none answers, or a broadcast). */
    public static Element probe(String ip) {
        Element probe = ObjectStore.instantiate("PrintServer", null);
        Element transportAddress = ObjectStore.instantiate("IpTransportAddress", null);
        transportAddress.addChild("ipAddress", new StringElem(ip));
        probe.getChild("addTransportAddress", new ListElem().add("IP").add(transportAddress));
        ObjectStore.callMethod("deviceRefinery", "addDevice", new ListElem().add(probe));
        NewDevice.addAddress(probe, ObjectStore.getName(probe), "IP", "NPA", "9300V2", new MapElem());
        return probe;
    }

    /** Runs a rule in a Task, as the program does, and returns its result. */
    public static Element run(String rule, ListElem args) {
        Task t = new Task(rule, args);
        t.start();
        return t.getResult();
    }

    /** commands.newCommand(type). */
    public static Element command(String type) {
        return ObjectStore.callMethod("commands", "newCommand", new ListElem().add(type));
    }

    private StandIn() {
    }
}
