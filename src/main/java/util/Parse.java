package util;

/** Parsing helpers. */
public class Parse {
    /**
     * Compares version strings such as "1.4.2_05" part by part (split at '.', '_', '-'), numbers
     * numerically, other parts as text; a missing part counts as 0. Negative if a is older than b.
     */
    public static int compareJavaVersionStrings(String a, String b) {
        String[] pa = a.trim().split("[._-]");
        String[] pb = b.trim().split("[._-]");
        for (int i = 0; i < Math.max(pa.length, pb.length); i++) {
            String x = i < pa.length ? pa[i] : "0";
            String y = i < pb.length ? pb[i] : "0";
            int r;
            try {
                r = Long.compare(Long.parseLong(x), Long.parseLong(y));
            } catch (NumberFormatException e) {
                r = x.compareTo(y);
            }
            if (r != 0) return r;
        }
        return 0;
    }
}
