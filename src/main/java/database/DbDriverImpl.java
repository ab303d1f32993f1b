package database;

import core.Element;
import core.ObjectStore;
import core.StringElem;

/**
 * Base of the drivers. Table definitions live in the object store under the global
 * "databaseTables": databaseTables.<table> maps each database object to create with that table to
 * its definition, a map of "COLUMN DATATYPE" to value; names starting with '_' or '%' are not columns.
 */
public abstract class DbDriverImpl implements DbDriver {
    /** Value of the DATA_READY flag column. */
    protected static final Element _YES = new StringElem("Y");

    protected final String _cardName;

    public DbDriverImpl(String cardName) {
        _cardName = cardName;
    }

    /** Throws NoSuchElementException when the table has no definitions. */
    protected static Element getTableDefinitions(String tableName) {
        return ObjectStore.getAttribute("databaseTables." + tableName);
    }

    /** The value as the column stores it; text columns take it unchanged. */
    protected static String massageData(String tableName, String columnName, String datatype, String value) {
        return value;
    }

    /** Doubles the quotes, so the value can stand inside a quoted CSV field. */
    protected static String handleSpecialChars(String value) {
        return value.replace("\"", "\"\"");
    }
}
