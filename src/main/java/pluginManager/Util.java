package pluginManager;

import core.CoreUtil;
import core.Element;
import core.ListElem;
import core.MapElem;
import core.ObjectStore;

import java.io.File;
import java.util.Enumeration;

import util.Parameter;

/**
 * The plugin registry: records keyed by plugin id, kept in PluginPersistenceObject.
 */
public final class Util {
    public static String TRACE_KEY = "pluginManager";

    private Util() {}

    public static boolean isInstalled(int id) {
        return registry().hasChild(id);
    }

    /** Ids no plugin may use: the keys of pluginManager._disallowedPlugins. */
    public static Element getDisallowedPlugins() {
        return ObjectStore.getAttribute("pluginManager", "_disallowedPlugins");
    }

    /** A copy of the registry; callers may change it. */
    public static Element getRegisteredPlugins() {
        return (Element) registry().clone();
    }

    public static String getInstalledPlugin(int id) {
        return getInstalledPluginDirectory() + id;
    }

    /** The directory plugins are unpacked in (setting directories.pluginDir), with a trailing separator. */
    public static String getInstalledPluginDirectory() {
        File dir = new File(Parameter.get("directories.pluginDir"));
        dir.mkdirs();
        return dir.getAbsolutePath() + File.separator;
    }

    public static void registerPluginData(int id, Element record) {
        registry().addChild(String.valueOf(id), record);
        PluginPersistenceObject.getInstance().save();
    }

    /** Each plugin in dependencies may not be removed while id is installed. */
    public static void addRemoveDependencies(int id, Element dependencies) {
        MapElem registry = registry();
        for (int i = 0; i < dependencies.getNumChildren(); i++) {
            String dep = dependencies.getChild(i).stringValue().trim();
            if (registry.hasChild(dep)) ((ListElem) registry.getChild(dep).getChild("+removeDependencies")).add(String.valueOf(id));
        }
        PluginPersistenceObject.getInstance().save();
    }

    /** Takes the plugin out of the registry and out of the remove dependencies of the others. */
    static void unregisterPlugin(int id) {
        MapElem registry = registry();
        registry.removeChild(String.valueOf(id));
        for (Enumeration e = registry.getChildren(); e.hasMoreElements();)
            CoreUtil.removeValueFromElement(((Element) e.nextElement()).getChild("+removeDependencies"), String.valueOf(id));
        PluginPersistenceObject.getInstance().save();
    }

    private static MapElem registry() {
        return PluginPersistenceObject.getInstance().getPlugins();
    }
}
