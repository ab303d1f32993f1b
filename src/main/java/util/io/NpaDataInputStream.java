package util.io;

import core.Element;
import core.ListElem;
import core.NoSuchElementException;
import core.ObjectStore;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads NPA data (big-endian): unsigned ints, length-prefixed blocks and text, which is decoded
 * by the connection's encodeString method when it has one.
 */
public class NpaDataInputStream extends DataInputStream {
    private final Element _conn;

    public NpaDataInputStream(InputStream in, Element conn) {
        super(in);
        _conn = conn;
    }

    public long readUnsignedInt() throws IOException {
        return readInt() & 0xFFFFFFFFL;
    }

    /** An unsigned-short length, then that many bytes. */
    public byte[] readUShortLPData() throws IOException {
        byte[] b = new byte[readUnsignedShort()];
        readFully(b);
        return b;
    }

    /** A container header of the given version: length-prefixed ASCII text such as P{ID:1,DT:1}. */
    public String readContainerHeader(int version) throws IOException {
        return new String(readUShortLPData(), "US-ASCII");
    }

    public String readString(int numBytes) throws IOException {
        byte[] b = new byte[numBytes];
        readFully(b);
        if (_conn != null) {
            try {
                return ObjectStore.callMethod(_conn, "encodeString", new ListElem().add(b)).stringValue();
            } catch (NoSuchElementException e) {
            }
        }
        return new String(b, "ISO-8859-1");
    }
}
