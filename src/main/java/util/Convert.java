/*
 * Static helpers that convert between bytes and upper-case hex, big-endian integers and dotted
 * IPv4 text.
 */
package util;

/** Byte/hex conversions; hex is upper-case without separators. */
public class Convert {
    public static String byteArrayToHexString(byte[] b) {
        return byteArrayToHexString(b, 0, b.length);
    }

    public static String byteArrayToHexString(byte[] b, int offset, int length) {
        StringBuffer sb = new StringBuffer(length * 2);
        for (int i = offset; i < offset + length; i++) {
            // Masking after the shift undoes sign extension: the byte -1 shifts to -1, masks to 15
            // and prints F. forDigit gives lower case, hence toUpperCase.
            sb.append(Character.toUpperCase(Character.forDigit((b[i] >> 4) & 0xF, 16)));
            sb.append(Character.toUpperCase(Character.forDigit(b[i] & 0xF, 16)));
        }
        return sb.toString();
    }

    /** Two hex digits a byte; throws NumberFormatException on an odd length or a non-hex digit. */
    public static byte[] hexStringToByteArray(String hex) {
        if (hex.length() % 2 != 0) throw new NumberFormatException("odd hex length: " + hex);
        byte[] b = new byte[hex.length() / 2];
        // "FF" parses to 255, and the cast makes it the byte -1.
        for (int i = 0; i < b.length; i++) b[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
        return b;
    }

    /** The low numBytes bytes of value, big-endian. */
    public static byte[] intToByteArray(int value, int numBytes) {
        byte[] b = new byte[numBytes];
        // >>> shifts in zeros, so negative values work; for example, 0x01020304 with numBytes 2
        // gives {0x03, 0x04}.
        for (int i = numBytes - 1; i >= 0; i--, value >>>= 8) b[i] = (byte) value;
        return b;
    }

    public static String stripCharacter(String s, char c) {
        return s.replace(String.valueOf(c), "");
    }

    public static byte[] ipAddressStringTobyteArray(String dottedQuad) {
        String[] p = dottedQuad.trim().split("\\.");
        // split drops trailing empty parts, so "1.2.3." has 3 parts and is rejected; an empty
        // inner part fails in parseInt.
        if (p.length != 4) throw new NumberFormatException("not an IP address: " + dottedQuad);
        byte[] b = new byte[4];
        for (int i = 0; i < 4; i++) {
            int v = Integer.parseInt(p[i]);
            if (v < 0 || v > 255) throw new NumberFormatException("not an IP address: " + dottedQuad);
            b[i] = (byte) v;
        }
        return b;
    }
}
