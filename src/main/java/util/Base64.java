/*
 * Encodes bytes as Base64 in 76-character lines split by the separator, unless the separator is
 * null or empty. Decoding uses the MIME decoder, which skips the line separators.
 */
package util;

/** Base64 text with an optional line separator every 76 characters. */
public class Base64 {
    private String _lineSeparator = System.lineSeparator();

    public void setLineSeparator(String sep) {
        _lineSeparator = sep;
    }

    public String encode(byte[] data) {
        if (_lineSeparator == null || _lineSeparator.length() == 0) return java.util.Base64.getEncoder().encodeToString(data);
        return java.util.Base64.getMimeEncoder(76, _lineSeparator.getBytes()).encodeToString(data);
    }

    public byte[] decode(String text) {
        return java.util.Base64.getMimeDecoder().decode(text);
    }
}
