package database;

import core.Element;

/** A database card: DbDriverFactory hands out one per card name. */
public interface DbDriver {
    /** Writes data (a list of maps of table name to rows) into the database that conf names. */
    boolean writeToDatabase(String databaseName, Element conf, Element data) throws Exception;

    /** True when the database that conf names can be written. */
    boolean accessDatabase(Element conf);
}
