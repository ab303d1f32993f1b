package util;

import core.NotSupportedException;

/** Text formatting helpers. */
public class Format {
    /** Hex dump: 16 bytes a line, offset, hex bytes and printable characters. */
    public static String byteArrayToString(byte[] data) {
        if (data == null) return "null";
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < data.length; i += 16) {
            sb.append(pad(Integer.toHexString(i).toUpperCase(), '0', 8, true)).append(": ");
            StringBuffer chars = new StringBuffer();
            for (int j = i; j < i + 16; j++) {
                if (j < data.length) {
                    int b = data[j] & 0xFF;
                    sb.append(Convert.byteArrayToHexString(data, j, 1)).append(' ');
                    chars.append(b >= 0x20 && b < 0x7F ? (char) b : '.');
                } else {
                    sb.append("   ");
                }
            }
            sb.append(' ').append(chars).append('\n');
        }
        return sb.toString();
    }

    /** Pads s with c to width; left = true pads on the left (right-justifies). */
    public static String pad(String s, char c, int width, boolean left) {
        StringBuffer sb = new StringBuffer();
        for (int i = s.length(); i < width; i++) sb.append(c);
        return left ? sb + s : s + sb;
    }

    /** The adapter password scheme is not known here; nothing in the program reaches this. */
    public static String unencryptPassword(String encrypted, String key) {
        throw new NotSupportedException("adapter password decoding is not available");
    }
}
