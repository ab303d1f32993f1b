/*
 * A lazily created singleton, read from the serialized file on first use and written back whole by
 * save after each change to the class path or the deletable list. A missing or unreadable file
 * gives an empty instance, and a read error is logged. Loading also retries deleting the
 * directories of plugins in the deletable list, dropping each id whose directory is gone or now
 * deleted.
 */
package pluginManager;

import core.MapElem;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import logging.Severity;
import logging.log;

import util.FileSystem;
import util.Parameter;

/**
 * What the plugin manager keeps across restarts, in <directories.dataDir>/plugins.ser: the
 * registry, the class path entries of autoloaded plugin jars, and the ids of removed plugins whose
 * files could not be deleted yet (they are deleted when this is next loaded).
 */
public final class PluginPersistenceObject implements Serializable {
    static final long serialVersionUID = 1L;

    private static PluginPersistenceObject _instance;

    private List _classPath = new ArrayList();
    private List _deletable = new ArrayList();
    private MapElem _plugins = new MapElem();

    public static synchronized PluginPersistenceObject getInstance() {
        if (_instance == null) {
            File file = getFile();
            if (file.exists()) {
                try {
                    ObjectInputStream in = new ObjectInputStream(new FileInputStream(file));
                    try {
                        _instance = (PluginPersistenceObject) in.readObject();
                    } finally {
                        in.close();
                    }
                } catch (Exception e) {
                    log.write(Util.TRACE_KEY, Severity.ERROR, "Unable to read " + file, e);
                }
            }
            if (_instance == null) _instance = new PluginPersistenceObject();
            // Iterates over a copy because ids are removed from _deletable inside the loop.
            List deletable = new ArrayList(_instance._deletable);
            for (int i = 0; i < deletable.size(); i++) {
                Object id = deletable.get(i);
                File dir = new File(Util.getInstalledPlugin(((Integer) id).intValue()));
                if (!dir.exists() || FileSystem.deltree(dir)) _instance._deletable.remove(id);
            }
        }
        return _instance;
    }

    public synchronized List getClassPath() {
        // Returns a copy, so a caller's edits take effect only when it is handed back through
        // setClassPath, which also saves.
        return new ArrayList(_classPath);
    }

    public synchronized void setClassPath(List classPath) {
        _classPath = new ArrayList(classPath);
        save();
    }

    public synchronized void removeDeletablePlugin(int id) {
        // Saves only when the id was actually in the list.
        if (_deletable.remove(Integer.valueOf(id))) save();
    }

    synchronized void addDeletablePlugin(int id) {
        // An id is never added twice, but the file is saved either way.
        if (!_deletable.contains(Integer.valueOf(id))) _deletable.add(Integer.valueOf(id));
        save();
    }

    /**
     * Returns the live map without locking or saving, so changes to it reach the file only at the
     * next save.
     */
    MapElem getPlugins() {
        return _plugins;
    }

    synchronized void save() {
        File file = getFile();
        // Creates the data directory first so the write works when it does not exist yet.
        file.getParentFile().mkdirs();
        try {
            ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(file));
            try {
                out.writeObject(this);
            } finally {
                out.close();
            }
        } catch (IOException e) {
            // A write failure is only logged; the in-memory state stays changed and callers aren't
            // told.
            log.write(Util.TRACE_KEY, Severity.ERROR, "Unable to write " + file, e);
        }
    }

    private static File getFile() {
        // The path is rebuilt from the parameter on every call.
        return new File(Parameter.get("directories.dataDir"), "plugins.ser").getAbsoluteFile();
    }
}
