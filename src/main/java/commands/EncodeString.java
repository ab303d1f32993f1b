package commands;

import core.Element;
import core.ListElem;
import core.OperationElem;
import core.StringElem;

import java.io.UnsupportedEncodingException;

/**
 * The connection method encodeString([bytes, hint, encoding]): device text bytes as a string, in
 * the given encoding or else the connection's _encoding, else Cp850.
 */
public class EncodeString extends OperationElem {

    public Element eval(Element conn, ListElem args) {
        byte[] bytes = (byte[]) args.getChild(0).objectValue();
        String enc = args.hasChild(2) ? args.getChild(2).stringValue()
                : conn.hasChild("_encoding") ? conn.getChild("_encoding").stringValue() : "Cp850";
        try {
            return new StringElem(new String(bytes, enc));
        } catch (UnsupportedEncodingException e) {
            char[] chars = new char[bytes.length];
            for (int i = 0; i < bytes.length; i++) {
                chars[i] = (char) (bytes[i] & 0xFF);
            }
            return new StringElem(new String(chars));
        }
    }
}
