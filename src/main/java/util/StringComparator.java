package util;

import java.util.Comparator;

/** Orders child names as Strings. */
public class StringComparator implements Comparator {
    public int compare(Object a, Object b) {
        return a.toString().compareTo(b.toString());
    }
}
