package transport;

import static org.junit.jupiter.api.Assertions.*;
import static transport.StandIn.*;

import core.Element;
import core.ListElem;
import core.MapElem;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import transport.rules.RegisterAlerts;
import transport.rules.UnregisterAlerts;

import util.Parameter;

class AlertTest {
    static Element ps, mfp;
    static String target;

    @BeforeAll
    static void setUp() throws Exception {
        start();
        ps = device("aps", address("NPA", "9300V2", "127.0.0.2", "aps"));
        mfp = device("amfp", address("NPA", "NPANT", "127.0.0.3", "amfp"));
        mfp.addChild("_containerParseRdc", new MapElem().add("0", new MapElem().add("name", "rdc")
                .add("children", new MapElem().add("1", new MapElem().add("name", "toner")
                        .add("children", new MapElem().add("2", "message"))).add("2", "pages"))));
        Parameter.set("transport.alert.port", 0);
        new RegisterAlerts(new ListElem().add("commands.dispatchAlert")).eval(ps, null);
        new RegisterAlerts(new ListElem().add("commands.dispatchAlert")).eval(mfp, null);
        target = "127.0.0.1:" + AlertService.getInstance().getPort();
    }

    @AfterAll
    static void tearDown() {
        stop();
    }

    /** Has the device send the alert and waits for the n-th event it dispatches; null if none. */
    static Element alert(Element dev, String ip, String type, int n) throws Exception {
        standIn.sendAlert(ip, type, target);
        Element events = dev.getChild("_events");
        for (int i = 0; i < 100 && events.getNumChildren() < n; i++) {
            Thread.sleep(30);
        }
        return events.getNumChildren() < n ? null : events.getChild(n - 1).getChild(1);
    }

    @Test
    void decodesAnAckedPanelAlert() throws Exception {
        int acks = standIn.acks("127.0.0.2");
        Element panel = alert(ps, "127.0.0.2", "Panel", 1).getChild("panelData");
        assertEquals("Ready", panel.getChild("lines").getChild(0).stringValue().trim());
        assertEquals(16, panel.getChild("panelWidth").intValue());
        Element led = panel.getChild("leds").getChild(0);
        assertEquals("Blink", led.getChild("state").stringValue());
        assertEquals(250, led.getChild("offDuration").intValue());
        assertEquals("right", led.getChild("function").stringValue());
        Thread.sleep(100);
        assertEquals(acks + 1, standIn.acks("127.0.0.2"));
        Element bad = new MapElem().add("data", new core.ObjectElem(new byte[] {0, 9, 0, 0}));
        assertFalse(new commands.PanelAlertHandler().eval(null, new ListElem().add(ps).add(bad)).hasChild("panelData"));
    }

    @Test
    void decodesRdcAndStatusAlertsAndStopsAfterUnregister() throws Exception {
        int acks = standIn.acks("127.0.0.3");
        Element rdc = alert(mfp, "127.0.0.3", "Rdc", 1).getChild("rdcContainer").getChild("rdc");
        assertEquals("toner low", rdc.getChild("toner").getChild("message").stringValue());
        assertEquals(7, rdc.getChild("pages").intValue());
        Element status = alert(mfp, "127.0.0.3", "MaconXml", 2).getChild("status");
        assertEquals("idle", status.getChild("fax").getChild("state").stringValue());
        new UnregisterAlerts().eval(mfp, null);
        assertNull(alert(mfp, "127.0.0.3", "Rdc", 3));
        assertEquals(acks + 2, standIn.acks("127.0.0.3"));
    }
}
