/*
 * Tests the send path for management data. NewManagementData wraps a serialized command for a
 * device and protocol, then SendData runs in a Task and returns ManagementData whose reply is
 * compiled back into a command. The cases cover a broadcast whose replies also go to a listener,
 * tunnelling to the printer behind a print server, a multi-packet write with a dropped reply, and
 * a device that never answers.
 */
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
    @BeforeAll
    static void setUp() throws Exception {
        start();
        // One timeout and one retry for 9300V2; the no-answer test relies on this when it expects
        // the failure to take at least 2000 ms.
        Parameter.set("transport.9300V2.timeout", 1);
        Parameter.set("transport.9300V2.retries", 1);
    }

    @AfterAll
    static void tearDown() throws Exception {
        stop();
    }

    /** NewManagementData for the device and protocol, then SendData in a Task: the reply read back. */
    static CommandElem send(Element dev, String protocol, Element cmd, BrdcstListener listener) throws Exception {
        Element md = ObjectStore.callRule("NewManagementData", new ListElem().add(dev).add(protocol)
                .add(new MaconXmlSerializer().serialize(cmd)));
        ListElem args = new ListElem().add(dev).add(md);
        // The listener is optional; wrapped as a third argument, it receives each reply of a
        // broadcast.
        if (listener != null) {
            args.add(new ObjectElem(listener));
        }
        // SendData's result holds the ManagementData; its reply data is compiled into a
        // CommandElem.
        return XmlCompiler.compile(((ManagementData) run("SendData", args).objectValue()).getData());
    }

    static Element read(String name) {
        // A read request names the attribute with a null value.
        Element cmd = command("Navm.Request.Read");
        ((commands.Command) cmd).setAttribute(name, null);
        return cmd;
    }

    @Test
    void broadcastsAndHandsEveryReplyToTheListener() throws Exception {
        Element all = probe("127.255.255.255");
        List<ManagementData> replies = new ArrayList<>();
        // replies::add serves as the BrdcstListener; the reply SendData returns must match the
        // first one the listener got.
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
        assertEquals("SN0001", send(device(PRINTER), "NPA", read("printer.serialNumber"), null)
                .getChild("printer.serialNumber").getChild("value").stringValue());
    }

    @Test
    void sendsAndReassemblesSeveralPacketsAndResendsAfterALostReply() throws Exception {
        String big = "x".repeat(3000);
        Element write = command("Navm.Request.Write");
        ((commands.Command) write).setAttribute("Big", big);
        standIn.drop("127.0.0.2", 1);
        assertEquals(big, send(device(PS), "NPA", write, null).getChild("Big").getChild("value").stringValue());
        assertEquals(big, standIn.device("127.0.0.2").map("variables").get("Big"));
    }

    @Test
    void aDeviceThatDoesNotAnswerFailsAfterTheRetries() {
        Element none = probe("127.0.0.9");
        long t = System.currentTimeMillis();
        CommunicationException e = assertThrows(CommunicationException.class, () -> send(none, "NPA", read("UAA"), null));
        assertTrue(e.getCause() instanceof TransportException);
        assertTrue(System.currentTimeMillis() - t >= 2000);
    }
}
