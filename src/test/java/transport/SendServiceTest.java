package transport;

import static org.junit.jupiter.api.Assertions.*;
import static transport.StandIn.*;

import commands.CommandElem;
import commands.MaconXmlSerializer;
import commands.XmlCompiler;

import core.Element;
import core.ListElem;
import core.ObjectElem;
import core.ObjectStore;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import transport.rules.CommunicationException;

import util.Parameter;

class SendServiceTest {
    static Element ps;

    @BeforeAll
    static void setUp() throws Exception {
        start();
        ps = device("ps", address("NPA", "9300V2", "127.0.0.2", "ps"), address("SNMP", "SNMP", "127.0.0.2", "ps"));
        Parameter.set("transport.9300V2.timeout", 1);
        Parameter.set("transport.9300V2.retries", 1);
    }

    @AfterAll
    static void tearDown() {
        stop();
    }

    /** NewManagementData for the device and protocol, then SendData in a Task: the reply read back. */
    static CommandElem send(Element dev, String protocol, Element cmd, BrdcstListener listener) throws Exception {
        Element md = ObjectStore.callRule("NewManagementData", new ListElem().add(dev).add(protocol)
                .add(new MaconXmlSerializer().serialize(cmd)));
        ListElem args = new ListElem().add(dev).add(md);
        if (listener != null) {
            args.add(new ObjectElem(listener));
        }
        return XmlCompiler.compile(((ManagementData) run("SendData", args).objectValue()).getData());
    }

    static Element read(String name) {
        Element cmd = command("Navm.Request.Read");
        ((commands.Command) cmd).setAttribute(name, null);
        return cmd;
    }

    @Test
    void sendsToADeviceDirectlyAndGetsItsReply() throws Exception {
        assertEquals("PS Stand-in", send(ps, "NPA", read("Adapter Name"), null).getChild("Adapter Name").getChild("value").stringValue());
    }

    @Test
    void broadcastsAndHandsEveryReplyToTheListener() throws Exception {
        Element all = device("all", address("NPA", "9300V2", "127.255.255.255", "all"));
        List<ManagementData> replies = new ArrayList<>();
        CommandElem first = send(all, "NPA", read("UAA"), replies::add);
        assertEquals(XmlCompiler.compile(replies.get(0).getData()).getChild("UAA").getChild("value").stringValue(),
                first.getChild("UAA").getChild("value").stringValue());
        // other stand-ins on the loopback network may answer too: only ours is checked
        ManagementData own = replies.stream()
                .filter(r -> r.getDeviceData().getAddress().getDisplayString().equals("127.0.0.2:9300")).findFirst().orElseThrow();
        assertEquals("0004001A2B3C", XmlCompiler.compile(own.getData()).getChild("UAA").getChild("value").stringValue());
    }

    @Test
    void tunnelsThroughThePrintServerToThePrinterBehindIt() throws Exception {
        Element tunneled = address("NPA", "9300V2", "127.0.0.2", "ps").add("relativeDestination", "integratedPort1")
                .add("tunneledDevice", "tdev.ps");
        Element pr = device("pr", tunneled);
        assertEquals("SN0001", send(pr, "NPA", read("printer.serialNumber"), null)
                .getChild("printer.serialNumber").getChild("value").stringValue());
    }

    @Test
    void sendsAndReassemblesSeveralPacketsAndResendsAfterALostReply() throws Exception {
        String big = "x".repeat(3000);
        Element write = command("Navm.Request.Write");
        ((commands.Command) write).setAttribute("Big", big);
        standIn.drop("127.0.0.2", 1);
        assertEquals(big, send(ps, "NPA", write, null).getChild("Big").getChild("value").stringValue());
        assertEquals(big, standIn.device("127.0.0.2").map("variables").get("Big"));
    }

    @Test
    void aDeviceThatDoesNotAnswerFailsAfterTheRetries() {
        Element none = device("none", address("NPA", "9300V2", "127.0.0.9", "none"));
        long t = System.currentTimeMillis();
        CommunicationException e = assertThrows(CommunicationException.class, () -> send(none, "NPA", read("UAA"), null));
        assertTrue(e.getCause() instanceof TransportException);
        assertTrue(System.currentTimeMillis() - t >= 2000);
    }
}
