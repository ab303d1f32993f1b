package commands;

import static org.junit.jupiter.api.Assertions.*;
import static transport.StandIn.*;

import core.Element;
import core.ListElem;
import core.NoSuchElementException;
import core.ObjectElem;

import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import transport.rules.CommunicationException;

class SendCommandTest {
    static Element ps, mfp;

    @BeforeAll
    static void setUp() throws Exception {
        start();
        ps = device(PS);
        mfp = device(MFP);
    }

    @AfterAll
    static void tearDown() throws Exception {
        stop();
    }

    /**
     * The rule takes a two-element argument list, device first and command second; the reply
     * element it returns is what the tests inspect.
     */
    static Element send(Element dev, Element cmd) {
        return run("commands.sendCommand", new ListElem().add(dev).add(cmd));
    }

    /**
     * fields holds name/value pairs read two at a time, so an odd count makes fields[i + 1] run
     * past the end. Read requests pass null as the value because only the name matters; for
     * example, cmd("Navm.Request.Read", "UAA", null) sets one attribute, UAA.
     */
    static Element cmd(String type, Object... fields) {
        Command c = (Command) command(type);
        for (int i = 0; i < fields.length; i += 2) {
            c.setAttribute((String) fields[i], fields[i + 1]);
        }
        return (Element) c;
    }

    @Test
    void readsAndWritesNavmVariables() {
        // "No Such" names a variable the device lacks; the read does not throw, and only asking
        // the reply for its value does.
        Element r = send(ps, cmd("Navm.Request.Read", "Adapter Name", null, "UAA", null, "No Such", null));
        assertEquals("PS Stand-in", r.getChild("Adapter Name").getChild("value").stringValue());
        assertEquals("0004001A2B3C", r.getChild("UAA").getChild("value").stringValue());
        assertThrows(NoSuchElementException.class, () -> r.getChild("No Such").getChild("value"));
        send(ps, cmd("Navm.Request.Write", "Reset", "1"));
        assertEquals("1", standIn.device("127.0.0.2").map("variables").get("Reset"));
    }

    @Test
    void readsAndWritesSnmpVariablesWithTheirCommunities() {
        // The retrying variant takes a third argument, here the string "1", after the device and
        // the command.
        Element r = run("commands.sendCommandWithRetries", new ListElem().add(ps)
                .add(cmd("Snmp.Request.ReadOnce", "lexAdapterName", null)).add("1"));
        assertEquals("PS Stand-in", r.getChild("lexAdapterName").getChild("value").stringValue());
        send(ps, cmd("Snmp.Request.Write", "lexTimeToReset", "0"));
        assertEquals("0", standIn.device("127.0.0.2").map("variables").get("lexTimeToReset"));
    }

    @Test
    void getsAttributesAndCallsMethodsOverXml() {
        Element get = cmd("Xml.Request.getAttribute", "objName", "system", "attribName", "objModelVersion");
        // The result is read from get itself, not from the returned element, so the rule fills the
        // reply into the command element it was given.
        send(mfp, get);
        assertEquals("AIO.1.0", get.getChild("data").stringValue());
        Element missing = send(mfp, cmd("Xml.Request.getAttribute", "objName", "system", "attribName", "none"));
        // A missing attribute is reported rather than thrown: the data child carries an
        // isException flag.
        assertTrue(missing.getChild("data").getChild("isException").booleanValue());
        Element macon = device(MACON);
        // The value 4 is set by one call and then read back by a separate getvalue call on the
        // same object.
        send(macon, cmd("Xml.Request.callMethod", "objName", "DOSettings", "method", "setvalue",
                "params", new ListElem().add("DOSettings.ctest").add(4)));
        Element call = cmd("Xml.Request.callMethod", "objName", "DOSettings", "method", "getvalue",
                "params", new ListElem().add("DOSettings.ctest"));
        assertEquals(4, send(macon, call).getChild("data").intValue());
    }

    @Test
    void readsAFileInSeveralPacketsAndWritesItInChunks() {
        String ext = "Npa.Request.VendorExtension.SubsystemFileIO.";
        Element read = send(mfp, cmd(ext + "ReadFile", "subsystemId", "Bios", "fileId", "UserControlFile"));
        byte[] file = (byte[]) read.getChild("data").objectValue();
        // The reply holds 3200 bytes as one array, although the test name says the device sends it
        // in several packets.
        assertEquals(3200, file.length);
        assertEquals("alice", new String(file, 0, 5, StandardCharsets.US_ASCII));
        // A 60-byte buffer with a single nonzero byte at index 55 makes a misplaced or dropped
        // chunk show up when the file is read back.
        byte[] data = new byte[60];
        data[55] = 9;
        // With a step of 50, two chunks are sent: offset 0 covers bytes 0 to 49, and offset 50
        // covers bytes 50 to 59 because min(60, 100) is 60. fileBufferSize stays 60, the total
        // size, in both.
        for (int off = 0; off < 60; off += 50) {
            byte[] chunk = java.util.Arrays.copyOfRange(data, off, Math.min(60, off + 50));
            send(mfp, cmd(ext + "WriteFile", "subsystemId", "Bios", "fileId", "HostControlFile",
                    "fileBufferSize", 60, "offset", off, "data", new ObjectElem(chunk)));
        }
        byte[] back = (byte[]) send(mfp, cmd(ext + "ReadFile", "subsystemId", "Bios", "fileId", "HostControlFile"))
                .getChild("data").objectValue();
        assertArrayEquals(data, back);
    }

    @Test
    void aCommandTheDeviceRefusesGivesCommunicationException() {
        // A command the device refuses surfaces as a CommunicationException whose message contains
        // "Unsupported command".
        CommunicationException e = assertThrows(CommunicationException.class,
                () -> send(ps, cmd("Npa.Request.Nothing")));
        assertTrue(e.getMessage().contains("Unsupported command"));
        // An unknown command type fails while the command is being built, before any device is
        // contacted.
        assertThrows(NoSuchElementException.class, () -> command("Bogus.Request"));
    }
}
