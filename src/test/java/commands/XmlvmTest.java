package commands;

import static org.junit.jupiter.api.Assertions.*;
import static transport.StandIn.*;

import core.Element;
import core.ListElem;
import core.MapElem;
import core.ObjectStore;

import devices.DeviceStandIn;

import java.util.LinkedHashMap;
import java.util.Map;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class XmlvmTest {
    static Element macon, gn;

    @BeforeAll
    static void setUp() throws Exception {
        start();
        macon = device(MACON);
        gn = device(MFP);
    }

    @AfterAll
    static void tearDown() throws Exception {
        stop();
    }

    /**
     * Each request carries the _info_x attribute set to null plus one named setting. Reads pass
     * null as the value, and writes pass the new value as a string, such as "3".
     */
    static Element xmlvm(Element dev, String type, String name, Object value) {
        Command request = (Command) command(type);
        request.setAttribute("_info_x", null);
        request.setAttribute(name, value);
        return run("commands.sendCommand", new ListElem().add(dev).add(request));
    }

    @Test
    void readsAndWritesSettingsOfAVersion2Device() {
        assertEquals(1, xmlvm(macon, "Xmlvm.Request.Read", "copyCount", null).getChild("copyCount").intValue());
        // A version 2 write returns the value written, 3, and the read that follows shows it was
        // kept.
        assertEquals(3, xmlvm(macon, "Xmlvm.Request.Write", "copyCount", "3").getChild("copyCount").intValue());
        assertEquals(3, xmlvm(macon, "Xmlvm.Request.Read", "copyCount", null).getChild("copyCount").intValue());
        assertEquals("Front desk", xmlvm(macon, "Xmlvm.Request.Read", "contactName", null).getChild("contactName").stringValue());
    }

    @Test
    void readsAndWritesSettingsOfAGnDeviceAndFlagsItsErrors() {
        Element read = xmlvm(gn, "XmlvmGn.Request.Read", "copies", null).getChild("copies");
        assertEquals(2, read.getChild("value").intValue());
        assertEquals("Setting", read.getChild("commandType").stringValue());
        // A Gn write returns 0 for copies rather than the new value; only the read that follows
        // shows 5.
        assertEquals(0, xmlvm(gn, "XmlvmGn.Request.Write", "copies", "5").getChild("copies").intValue());
        assertEquals(5, xmlvm(gn, "XmlvmGn.Request.Read", "copies", null).getChild("copies").getChild("value").intValue());
        // The new map entry gives xmissing an object name whose read fails, so the reply reports
        // it under "!xmissing" with an errorFlags.invalidId child.
        ObjectStore.setAttribute("XmlVmGnMap.xmissing", new MapElem().add("objName", "mfp.missing")
                .add("attribName", "value").add("type", "RN"));
        Element r = xmlvm(gn, "XmlvmGn.Request.Read", "xmissing", null);
        assertTrue(r.getChild("!xmissing").getChild("errorFlags.invalidId").booleanValue());

        // a reply whose settings fail only in part reports the flag of the one that failed
        DeviceStandIn.Call getSetting = DeviceStandIn.CALLS.get("getSetting");
        // The stub replaces a handler in the shared CALLS map. The finally block puts the original
        // back so the stub cannot leak into later requests.
        DeviceStandIn.CALLS.put("getSetting", (d, o, p) -> {
            Map<String, Object> reply = new LinkedHashMap<>();
            reply.put("mfp.copies", Map.of("value", 2));
            reply.put("mfp.duplex", Map.of("errorFlags", Map.of("busy", Boolean.TRUE)));
            return reply;
        });
        try {
            Element partly = xmlvm(gn, "XmlvmGn.Request.Read", "copies", null);
            assertTrue(partly.getChild("!copies").getChild("errorFlags.busy").booleanValue());
        } finally {
            DeviceStandIn.CALLS.put("getSetting", getSetting);
        }
    }
}
