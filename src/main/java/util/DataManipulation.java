package util;

import core.Element;
import core.ElementIterator;
import core.MapElem;

/**
 * Reshapes element trees read from devices.
 */
public final class DataManipulation {

    /**
     * Copies raw into target (a new map when null), renaming children by the spec: spec.<id> is
     * either the new name, or a map {name, children} whose children spec applies one level
     * down. Children the spec does not name keep their name.
     */
    public static Element transformElementTree(Element raw, Element spec, Element target) {
        if (target == null) {
            target = new MapElem();
        }
        ElementIterator it = raw.iterator();
        while (it.hasNext()) {
            String name = it.nextName();
            Element child = it.next();
            Element s = spec instanceof MapElem && spec.hasChild(name) ? spec.getChild(name) : null;
            Element sub = null;
            if (s instanceof MapElem) {
                sub = s.hasChild("children") ? s.getChild("children") : null;
                s = s.getChild("name");
            }
            String newName = s == null ? name : s.stringValue();
            target.addChild(newName, child instanceof MapElem ? transformElementTree(child, sub, null) : child);
        }
        return target;
    }

    private DataManipulation() {
    }
}
