package transport;

import core.Element;
import core.ListElem;
import core.MapElem;
import core.ObjectStore;
import core.OperationElem;
import core.Task;

import devices.DeviceStandIn;

import java.nio.file.Path;

/**
 * Test support: the device stand-in on stubs/devices/devices.json (started by a test class, stopped
 * when it ends), the store booted from the scripts, and device elements under globals.tdev that reach it.
 */
public final class StandIn {
    public static DeviceStandIn standIn;

    /** The device method getAddress(protocol): the device's addresses.<protocol>. */
    public static final class GetAddress extends OperationElem {
        public Element eval(Element device, ListElem args) {
            return device.getChild("addresses").getChild(args.getChild(0).stringValue());
        }
    }

    /** Records notifyObservers calls as the list _events of the device. */
    public static final class Events extends OperationElem {
        public synchronized Element eval(Element device, ListElem args) {
            ((ListElem) device.getChild("_events")).add(args);
            return args;
        }
    }

    public static synchronized void start() throws Exception {
        if (standIn == null) {
            standIn = DeviceStandIn.start(Path.of("stubs/devices/devices.json"));
            ObjectStore.setAttribute("tdev", new MapElem());
        }
    }

    public static synchronized void stop() {
        if (standIn != null) {
            standIn.stop();
            standIn = null;
        }
    }

    /** A device element globals.tdev.<name> with the given addresses (see address()). */
    public static Element device(String name, Element... addresses) {
        Element d = new MapElem();
        Element a = new MapElem();
        for (Element x : addresses) {
            a.addChild(x.getChild("managementProtocol").stringValue(), x);
        }
        d.addChild("addresses", a);
        d.addChild("getAddress", new GetAddress());
        d.addChild("notifyObservers", new Events());
        d.addChild("encodeString", new commands.EncodeString());
        d.addChild("_events", new ListElem());
        d.addChild("_integratedPortNumberRoot", new core.IntegerElem(0));
        ObjectStore.setAttribute("tdev." + name, d);
        return d;
    }

    /** An IP address element: management protocol, device protocol, IP, the device it is on. */
    public static MapElem address(String mgmt, String deviceProtocol, String ip, String primary) {
        return (MapElem) new MapElem().add("managementProtocol", mgmt).add("deviceProtocol", deviceProtocol)
                .add("transportProtocol", "IP").add("relativeDestination", "self")
                .add("primaryDeviceReference", "tdev." + primary).add("tunneledDevice", "")
                .add("readCommunityName", "public").add("writeCommunityName", "private")
                .add("transportAddress", new MapElem().add("ipAddress", ip));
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
