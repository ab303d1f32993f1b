/*
 * Turns a command element into the UTF-8 XML request that SendCommand sends. Named entries, of the
 * command and of nested maps, go through children; list items and leaf values go through value,
 * which calls back into children for maps. The tags map, list and child, with its name and
 * type="bytes" attributes, are the ones InitialState accepts.
 */
package commands;

import core.BooleanElem;
import core.Element;
import core.ElementIterator;
import core.IntegerElem;
import core.ListElem;
import core.MapElem;
import core.NullElem;
import core.NumberElem;
import core.ObjectElem;
import core.ObjectStoreException;
import core.StringElem;

import java.io.UnsupportedEncodingException;

import transport.ManagementData;

import util.Convert;

/**
 * Writes a command as <command type="..."> with one <child name="..."> per field. Values use
 * the tags XmlCompiler reads: NullElem, BooleanElem, IntegerElem, DoubleElem, StringElem, map
 * (of child) and list. Bytes (and the payload of a ManagementData) go as hex in a StringElem of
 * a child marked type="bytes".
 */
public class MaconXmlSerializer implements XmlSerializer {

    public byte[] serialize(Element command) {
        StringBuffer b = new StringBuffer("<command type=\"");
        b.append(escape(command.stringValue())).append("\">");
        children(b, command);
        try {
            return b.append("</command>").toString().getBytes("UTF-8");
        } catch (UnsupportedEncodingException e) {
            // Every Java platform must support UTF-8, so this branch is not expected to run; it
            // turns the checked exception into the store's unchecked one.
            throw new ObjectStoreException(e.toString());
        }
    }

    static void children(StringBuffer b, Element map) {
        ElementIterator it = map.iterator();
        while (it.hasNext()) {
            String name = it.nextName();
            Element e = it.next();
            // The bytes check has to come before the opening tag, because type="bytes" goes inside
            // it; XmlCompiler.addElement reads that flag to turn the hex back into a byte array.
            byte[] bytes = bytes(e);
            b.append("<child name=\"").append(escape(name)).append(bytes != null ? "\" type=\"bytes\">" : "\">");
            if (bytes != null) {
                b.append("<StringElem>").append(Convert.byteArrayToHexString(bytes)).append("</StringElem>");
            } else {
                value(b, e);
            }
            b.append("</child>");
        }
    }

    /**
     * Null for everything else, so an ObjectElem holding any other object falls through value to a
     * StringElem of its string value.
     */
    private static byte[] bytes(Element e) {
        if (e instanceof ObjectElem) {
            Object o = e.objectValue();
            if (o instanceof byte[]) {
                return (byte[]) o;
            }
            if (o instanceof ManagementData) {
                return ((ManagementData) o).getData();
            }
        }
        return null;
    }

    private static void value(StringBuffer b, Element e) {
        if (e instanceof MapElem) {
            b.append("<map>");
            children(b, e);
            b.append("</map>");
        } else if (e instanceof ListElem) {
            // List items go straight to value without the bytes check, so only named entries get
            // the hex form.
            b.append("<list>");
            ElementIterator it = e.iterator();
            while (it.hasNext()) {
                value(b, it.next());
            }
            b.append("</list>");
        } else if (e instanceof NullElem) {
            b.append("<NullElem/>");
        } else if (e instanceof BooleanElem) {
            leaf(b, "BooleanElem", String.valueOf(e.booleanValue()));
        } else if (e instanceof IntegerElem) {
            leaf(b, "IntegerElem", String.valueOf(e.intValue()));
        } else if (e instanceof NumberElem) {
            Number n = e.numberValue();
            // Whole means an integral type whose value fits in an int: Long 5 gives IntegerElem 5,
            // but Long 3000000000 has intValue -1294967296 and gives DoubleElem 3.0E9.
            boolean whole = !(n instanceof Double || n instanceof Float) && n.longValue() == n.intValue();
            leaf(b, whole ? "IntegerElem" : "DoubleElem", whole ? String.valueOf(n.intValue()) : String.valueOf(n.doubleValue()));
        } else {
            leaf(b, "StringElem", e.stringValue());
        }
    }

    private static void leaf(StringBuffer b, String tag, String text) {
        b.append('<').append(tag).append('>').append(escape(text)).append("</").append(tag).append('>');
    }

    static String escape(String s) {
        // The ampersand is replaced first so the entities added later are not escaped twice: a<b&c
        // becomes a&lt;b&amp;c.
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }
}
