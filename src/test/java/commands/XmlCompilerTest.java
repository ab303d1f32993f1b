/*
 * Checks XmlCompiler, which parses reply bytes into a CommandElem tree, against MaconXmlSerializer
 * output and against hand-written replies. The round-trip test serializes a command holding each
 * value kind used here, renames its root tag from command to response, and compiles it back. The
 * remaining tests feed literal XML for exceptions, events and input the compiler must reject.
 */
package commands;

import static org.junit.jupiter.api.Assertions.*;

import core.Element;
import core.ListElem;
import core.MapElem;
import core.ObjectElem;

import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.Test;
import org.xml.sax.SAXException;

class XmlCompilerTest {

    /**
     * compile takes bytes, so the text is encoded as UTF-8 first.
     */
    static CommandElem compile(String xml) throws SAXException {
        return XmlCompiler.compile(xml.getBytes(StandardCharsets.UTF_8));
    }

    @Test
    void aSerializedCommandReadsBackAsTheSameTree() throws Exception {
        CommandElem c = new CommandElem("Xml.Request.callMethod");
        // Markup characters and quotes in a text value check that the serializer escapes them and
        // the compiler restores them.
        c.setAttribute("text", "a<b & \"c\"");
        c.setAttribute("none", null);
        c.add("flag", true).add("n", 7).add("x", 1.5).add("bytes", new byte[] {0, -1, 16});
        c.add("params", new ListElem().add(new MapElem().add("setting", "s").add("value", 2)).add(new ListElem()));
        String xml = new String(new MaconXmlSerializer().serialize(c), StandardCharsets.UTF_8);
        assertTrue(xml.startsWith("<command type=\"Xml.Request.callMethod\">"));
        // replace changes every occurrence of "command" in the text, in both the opening and
        // closing tags; none of the values set above contains that word.
        CommandElem r = compile(xml.replace("command", "response"));
        assertEquals("a<b & \"c\"", r.getChild("text").stringValue());
        assertNull(r.getChild("none").objectValue());
        assertTrue(r.getChild("flag").booleanValue());
        assertEquals(7, r.getChild("n").intValue());
        assertEquals(1.5, r.getChild("x").numberValue().doubleValue());
        assertArrayEquals(new byte[] {0, -1, 16}, (byte[]) r.getChild("bytes").objectValue());
        assertEquals(2, r.getChild("params").getChild(0).getChild("value").intValue());
        // An empty nested list comes back as a child with zero children.
        assertEquals(0, r.getChild("params").getChild(1).getNumChildren());
    }

    @Test
    void readsExceptionsAndAlerts() throws Exception {
        // An Exception value inside a child becomes a map with isException and exceptionText,
        // while a top-level exception element sets exceptionText on the response itself.
        CommandElem r = compile("<response><child name=\"data\"><Exception>busy</Exception></child></response>");
        assertTrue(r.getChild("data").getChild("isException").booleanValue());
        assertEquals("busy", r.getChild("data").getChild("exceptionText").stringValue());
        r = compile("<response><exception>No object x</exception></response>");
        assertEquals("No object x", r.getChild("exceptionText").stringValue());
        // For an event root, the type attribute becomes the string value of the compiled element.
        r = compile("<event type=\"Panel\"><child name=\"n\"><IntegerElem>1</IntegerElem></child></event>");
        assertEquals("Panel", r.stringValue());
    }

    @Test
    void rejectsRepliesItCannotRead() {
        // Each of these fails with SAXException: an unknown root tag, the unknown value tag Blob,
        // non-integer text inside IntegerElem, and a document left unclosed.
        assertThrows(SAXException.class, () -> compile("<reply/>"));
        assertThrows(SAXException.class, () -> compile("<response><child name=\"a\"><Blob>1</Blob></child></response>"));
        assertThrows(SAXException.class, () -> compile("<response><child name=\"a\"><IntegerElem>1.5</IntegerElem></child></response>"));
        assertThrows(SAXException.class, () -> compile("<response><child name=\"a\"><StringElem>x</StringElem>"));
    }
}
