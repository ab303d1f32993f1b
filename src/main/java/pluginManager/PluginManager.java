/*
 * Chooses an install or remove routine once, from the first constructor argument, and passes every
 * eval to it. Install runs the installer's preinstall and then its postinstall, notifies observers
 * with the resulting record, and returns a copy of it. Remove checks the id and the plugin's
 * dependents, then runs the plugin's own uninstall through a loader over its plugin.jar. After
 * that it strips the plugin's class path entries, unregisters it, deletes its directory and
 * notifies observers.
 */
package pluginManager;

import core.Element;
import core.Evaluatable;
import core.ListElem;
import core.NullElem;
import core.ObjectStore;
import core.ObjectStoreException;
import core.OperationElem;
import core.StringElem;

import java.io.File;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.Iterator;
import java.util.List;

import logging.Severity;
import logging.log;

import util.FileSystem;

/**
 * The methods of the pluginManager object, picked by init[0]: install [plugin file path] and
 * remove [plugin id]. Both tell the object's observers with a pluginChanged event.
 */
public class PluginManager extends OperationElem {
    private Evaluatable _command;

    public PluginManager(ListElem args) {
        String command = args.getChild(0).stringValue();

        if (command.equals("install"))
            _command = new Install();
        else if (command.equals("remove"))
            _command = new Remove();
    }

    public Element eval(Element context, ListElem args) throws ObjectStoreException {
        return _command.eval(context, args);
    }

    private class Install implements Evaluatable {
        public Element eval(Element pluginManager, ListElem args) throws ObjectStoreException {
            PluginInstaller installer = PluginInstaller.getInstaller(new File(args.getChild(0).stringValue()));
            // The returned value is discarded; a PluginException thrown here stops the install
            // before postinstall runs.
            installer.preinstall();
            Element record = installer.postinstall();
            ObjectStore.callMethod(pluginManager, "notifyObservers", PluginChangedEvent.buildPluginChanged(record, PluginChangedEvent.INSTALL));
            // Observers receive record itself, while the caller gets a clone rather than that same
            // object.
            return (Element) record.clone();
        }
    }

    private class Remove implements Evaluatable {
        public Element eval(Element pluginManager, ListElem args) throws ObjectStoreException {
            int id = args.getChild(0).intValue();
            if (!Util.isInstalled(id))
                throw new PluginException(PluginException.PluginError.INVALID, new StringElem("Invalid plugin id: " + id));

            Element record = Util.getRegisteredPlugins().getChild(String.valueOf(id));
            Element dependents = record.getChild("+removeDependencies");
            // A plugin that others still require can't be removed. For example, dependents a and b
            // give the message "Required by plugin(s): a, b".
            if (dependents.getNumChildren() > 0) {
                StringBuffer names = new StringBuffer("Required by plugin(s): ");
                for (int i = 0; i < dependents.getNumChildren(); i++)
                    names.append(i > 0 ? ", " : "").append(dependents.getChild(i).stringValue());
                throw new PluginException(PluginException.PluginError.REQUIRED, new StringElem(names.toString()));
            }

            File dir = new File(Util.getInstalledPlugin(id));
            try {
                // A fresh loader over the plugin's own jar, parented by this class's loader, finds
                // server.Plugin. It is closed whether or not uninstall succeeds.
                URLClassLoader loader = new URLClassLoader(new URL[] { new File(dir, "plugin.jar").toURI().toURL() }, getClass().getClassLoader());
                try {
                    ((GranitePlugin) loader.loadClass("server.Plugin").getDeclaredConstructor().newInstance()).uninstall();
                    WebServerInterface.remove(id);
                } finally {
                    loader.close();
                }
            } catch (PluginException e) {
                throw e;
            } catch (Exception e) {
                log.write(Util.TRACE_KEY, Severity.ERROR, "Unable to uninstall plugin " + id, e);
                throw new PluginException(PluginException.PluginError.INSTALL_FAILURE, new StringElem("Unable to uninstall plugin " + id));
            }

            // Matching the directory plus a separator removes only entries inside it. For
            // directory p/1, the entry p/1/a.jar is dropped while p/12/a.jar is kept.
            List classPath = PluginPersistenceObject.getInstance().getClassPath();
            for (Iterator i = classPath.iterator(); i.hasNext();)
                if (((String) i.next()).startsWith(dir.getPath() + File.separator)) i.remove();
            PluginPersistenceObject.getInstance().setClassPath(classPath);

            Util.unregisterPlugin(id);
            // If the directory can't be fully deleted, its id is recorded so
            // PluginPersistenceObject retries the deletion when it is next loaded.
            if (!FileSystem.deltree(dir)) PluginPersistenceObject.getInstance().addDeletablePlugin(id);

            // record was read before unregistering, so the event still carries the removed
            // plugin's data.
            ObjectStore.callMethod(pluginManager, "notifyObservers", PluginChangedEvent.buildPluginChanged(record, PluginChangedEvent.REMOVE));
            return NullElem.getInstance();
        }
    }
}
