package transport;

import static org.junit.jupiter.api.Assertions.*;
import static transport.StandIn.*;

import core.Element;
import core.ListElem;
import core.MapElem;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import purple.CoreObserver;
import purple.CoreServiceLocal;
import purple.CoreSession;

import util.Parameter;

/** Alerts of discovered devices reach the observer a client adds through its session. */
class AlertTest {
    static CoreSession session;
    static final List<Element> events = new ArrayList<>();
    /**
     * The callback can run on another thread than the test, so additions to events are
     * synchronized.
     */
    static final CoreObserver observer = (object, event, data) -> {
        synchronized (events) {
            events.add(data);
        }
    };

    @BeforeAll
    static void setUp() throws Exception {
        // Set before start(); the port used is read back from AlertService instead of assumed.
        Parameter.set("transport.alert.port", 0);
        start();
        session = CoreServiceLocal.getInstance().requestSession("");
    }

    @AfterAll
    static void tearDown() throws Exception {
        session.releaseSession();
        stop();
    }

    /** Has the device send the alert to the program and waits for the event it dispatches; null if none. */
    static Element alert(String ip, String type) throws Exception {
        // The count taken before sending makes index n the new event. The wait lasts at most 100
        // polls of 30 ms, about 3 s, and gives null if nothing arrives.
        int n = events.size();
        standIn.sendAlert(ip, type, "127.0.0.1:" + AlertService.getInstance().getPort());
        for (int i = 0; i < 100 && events.size() == n; i++) {
            Thread.sleep(30);
        }
        return events.size() == n ? null : events.get(n);
    }

    @Test
    void anObservedPrintServerSendsAckedPanelAlertsUntilItsLastObserverGoes() throws Exception {
        session.addObserver(PS, "alert", observer);
        int acks = standIn.acks("127.0.0.2");
        Element panel = alert("127.0.0.2", "Panel").getChild("panelData");
        assertEquals("Ready", panel.getChild("lines").getChild(0).stringValue().trim());
        assertEquals(16, panel.getChild("panelWidth").intValue());
        Element led = panel.getChild("leds").getChild(0);
        assertEquals("Blink", led.getChild("state").stringValue());
        assertEquals(250, led.getChild("offDuration").intValue());
        assertEquals("right", led.getChild("function").stringValue());
        // The 100 ms pause lets the acknowledgement arrive before counting; exactly one ack per
        // panel alert is expected.
        Thread.sleep(100);
        assertEquals(acks + 1, standIn.acks("127.0.0.2"));
        // The handler is called directly with this four-byte payload and yields no panelData,
        // rather than throwing.
        Element bad = new MapElem().add("data", new core.ObjectElem(new byte[] {0, 9, 0, 0}));
        assertFalse(new commands.PanelAlertHandler().eval(null, new ListElem().add(device(PS)).add(bad)).hasChild("panelData"));
        session.removeObserver(PS, "alert", observer);
        // Once the last observer is removed, no event arrives within the wait, so alert returns
        // null.
        assertNull(alert("127.0.0.2", "Panel"));
    }

    @Test
    void rdcAndStatusAlertsOfMultifunctionDevicesAlsoAfterTheDeviceIsActiveAgain() throws Exception {
        session.addObserver(MFP, "alert", observer);
        session.addObserver(MACON, "alert", observer);
        Element rdc = alert("127.0.0.3", "Rdc").getChild("rdcContainer").getChild("rdc");
        assertEquals("toner low", rdc.getChild("toner").getChild("message").stringValue());
        assertEquals(7, rdc.getChild("pages").intValue());
        Element status = alert("127.0.0.3", "GnXml").getChild("status");
        assertEquals("jammed", status.getChild("scanner").stringValue());
        assertEquals("paper", status.getChild("scannerCategory").stringValue());
        assertEquals("idle", alert("127.0.0.26", "MaconXml").getChild("status").getChild("fax").getChild("state").stringValue());
        // inactive, then found again by discovery: it listens for its alerts again
        run("CallMethod", new ListElem().add(MFP).add("_setBidiStatus").add("bidiInactive"));
        run("SyncDiscover", new ListElem().add(new MapElem().add("include addresses", new ListElem().add(new MapElem().add("address", "127.0.0.3")))));
        assertEquals("bidiActive", device(MFP).getChild("bidiStatus").stringValue());
        assertNotNull(alert("127.0.0.3", "Rdc"));
        session.removeObserver(MFP, "alert", observer);
        session.removeObserver(MACON, "alert", observer);
    }
}
