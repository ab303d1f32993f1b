package util;

import java.util.Enumeration;

import core.Element;
import core.ListElem;
import core.MapElem;

/** Helpers for variable lists. */
public class Variable {
    /** Adds item to list unless an entry with the same data is there already; true if added. */
    public static boolean addUniquelyToList(ListElem list, MapElem item) {
        Enumeration e = list.getChildren();
        while (e.hasMoreElements()) {
            if (same((Element) e.nextElement(), item)) return false;
        }
        list.add(item);
        return true;
    }

    private static boolean same(Element a, Element b) {
        if (a.isDataEqual(b)) return true;
        if (!(a instanceof MapElem) || !(b instanceof MapElem) || a.getNumChildren() != b.getNumChildren()) return false;
        Enumeration names = a.getChildNames();
        while (names.hasMoreElements()) {
            String n = names.nextElement().toString();
            if (!b.hasChild(n) || !same(a.getChild(n), b.getChild(n))) return false;
        }
        return true;
    }
}
