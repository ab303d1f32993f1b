package pluginManager;

import core.Element;
import core.ElementIterator;
import core.MapElem;

import java.util.Enumeration;

/**
 * A plugin's registration record. Keys starting with "+" are private to the server.
 */
public class RegistrationTemplate {
    private final MapElem _info = new MapElem();

    public void addElement(String key, Element value) {
        // a copy, so shared elements (ListElem.EMPTY_LIST) never join the record
        _info.addChild(key, (Element) value.clone());
    }

    public Element retrieveRegistrationInfo() {
        return _info;
    }

    /** Drops the private keys of every plugin record in allPlugins (keyed by plugin id). */
    public static void removePrivateData(Element allPlugins) {
        for (Enumeration e = allPlugins.getChildren(); e.hasMoreElements();) {
            Element plugin = (Element) e.nextElement();
            for (ElementIterator i = plugin.iterator(); i.hasNext();) {
                String key = i.nextName();
                i.next();
                if (key.startsWith("+")) plugin.removeChild(key);
            }
        }
    }
}
