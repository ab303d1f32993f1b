/*
 * Mirrors a Queue on disk: each put writes its entry to a numbered serialized file, deleting a
 * cursor removes that file, and construction reloads the files in number order, deleting and
 * logging any it cannot read. getInstance hands out one instance per name.
 */
package util;

import java.io.File;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;


import logging.Severity;
import logging.log;

/**
 * A named Queue whose entries are also kept as files in <dataDir>/queues/<name>, so they are
 * there again after a restart.
 */
public final class PersistentQueue extends Queue {
    private static final Map _queues = new HashMap();
    private final File _dir;
    private long _next = 0;

    public static synchronized PersistentQueue getInstance(String name) {
        PersistentQueue q = (PersistentQueue) _queues.get(name);
        if (q == null) {
            q = new PersistentQueue(name);
            _queues.put(name, q);
        }
        return q;
    }

    private PersistentQueue(String name) {
        _dir = new File(new File(Parameter.get("directories.dataDir", "."), "queues"), name);
        _dir.mkdirs();
        String[] names = _dir.list();
        // Names are zero-padded to 19 digits, so a text sort gives put order; _next ends one past
        // the highest number, so a file numbered 7 makes it 8.
        Arrays.sort(names);
        for (int i = 0; i < names.length; i++) {
            File f = new File(_dir, names[i]);
            try {
                _next = Math.max(_next, Long.parseLong(names[i].substring(0, names[i].indexOf('.'))) + 1);
                restoreEntry(Persist.readElement(f.getPath()), f);
            } catch (Exception e) {
                log.write("util.queue", Severity.ERROR, "Dropping unreadable queue entry " + f, e);
                f.delete();
            }
        }
    }

    void stored(Cursor c) {
        // Runs under Queue.put's lock, so numbers are handed out one at a time; 19 digits fits
        // Long.MAX_VALUE.
        File f = new File(_dir, Format.pad(Long.toString(_next++), '0', 19, true) + ".q");
        try {
            Persist.writeElement(c.get(), f.getPath());
            // Stays null if writing fails, so deleting the cursor then touches no file.
            c._key = f;
        } catch (Exception e) {
            log.write("util.queue", Severity.ERROR, "Could not keep queue entry on disk: " + f, e);
        }
    }

    void deleted(Cursor c) {
        if (c._key != null) {
            ((File) c._key).delete();
        }
    }
}
