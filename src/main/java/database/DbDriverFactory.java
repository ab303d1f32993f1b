/*
 * Creates database drivers by card name through reflection and caches one instance per name,
 * handed out by the single shared factory.
 */
package database;

import java.util.Hashtable;

import logging.Severity;
import logging.log;

public final class DbDriverFactory {
    private static DbDriverFactory _instance = new DbDriverFactory();
    private Hashtable _drivers = new Hashtable();

    public static DbDriverFactory getInstance() {
        return _instance;
    }

    public synchronized DbDriver newDbDriver(String cardName) {
        DbDriver dbDriver = null;
        String className = null;
        try {
            dbDriver = (DbDriver)_drivers.get(cardName);
            if (dbDriver == null) {
                // Example: card name "CSV" loads database.CSVDbDriver; a failure is logged and
                // returns null without being cached, so the next call tries again.
                className = new StringBuffer("database.").append(cardName).append("DbDriver").toString();
                dbDriver = (DbDriver)Class.forName(className).getConstructor(cardName.getClass()).newInstance(cardName);
                _drivers.put(cardName, dbDriver);
            }
        } catch (Exception e) {
            log.write("database", Severity.ERROR, new StringBuffer("Unknown database driver <").append(cardName).append(">").toString(), e);
        }
        return dbDriver;
    }
}
