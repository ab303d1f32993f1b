/*
 * Stores tabular element data as a directory of CSV files, one file per table, named after the
 * prefixed table name plus .csv. writeFiles checks or creates the directory, walks the tables
 * under each child of the raw data, strips their key markers and passes each row to addRow, which
 * maps column values by key and hands them to execute. When a table's file is missing,
 * createTables first writes header lines for the table definitions. Then getColumnNames reads the
 * header back and writeToFile appends one row in header order. The noColumnNames flag must be the
 * same when a file's header is made and when rows are added, because it decides whether header
 * entries and row keys are plain names or full "name datatype" definitions.
 */
package database;

import org.apache.oro.text.regex.MalformedPatternException;

import core.Element;
import core.ElementIterator;
import core.NoSuchElementException;
import core.ObjectStoreException;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.StringTokenizer;
import java.util.Vector;

import logging.Severity;
import logging.log;

import util.FileNameOps;
import util.Parameter;

public class CSVDbDriver extends DbDriverImpl {
	private static final String _CSV_EXTENSION = ".csv";
	
	/** Writes tabular data to the CSV database of files. */
    public boolean writeToDatabase(String databaseName, Element conf, Element data) throws Exception {
        // CSV files don't have schemas, hence the table definitions are used for the header line.
    	// Rows are keyed by the plain column names, without the datatype.
        return writeFiles(databaseName, conf.getChild("directory").stringValue(), data, true);
    }
    
    /** Writes tabular data to the CSV database of files including the column names in the raw data. */
    public static boolean writeFiles(String databaseName, String directoryName, Element rawData) {
        // Passing false keys each row and header entry by the full "name datatype" definition, so
        // the header line keeps the datatypes.
        return writeFiles(databaseName, directoryName, rawData, false);
    }

    /** Writes tabular data to the CSV database of files. */
    public static boolean writeFiles(String databaseName, String directoryName, Element rawData, boolean noColumnNames) {
        // Stays false unless the loop finishes; an ObjectStoreException from any step leaves it
        // false and stops the remaining tables, while rows already appended to earlier files stay
        // there.
        boolean isSuccessful = false;
        // Checks the target directory and creates it if needed; null means it is unusable and
        // nothing is written.
        File file = getFileReference(directoryName);
        if (file == null) {
            return isSuccessful;
        }

        try {
            ElementIterator tables = null;
            Element tableData = null;
            ElementIterator tableRows = null;
            String tableName = null;
            Element primaryKey = null;
            Element foreignKey = null;
            Element foreignTable = null;
            // Each child of rawData holds named tables; a table is either one row of columns or,
            // when it carries _foreignKey, a container of rows.
            int size = rawData.getNumChildren();

            for (int i = 0; i < size; i++) {
                tables = rawData.getChild(i).iterator();
                while (tables.hasNext()) {
                    tableName = tables.nextName();
                    tableData = tables.next();
                    // The prefix from the databaseWriter.tableNamePrefix parameter, empty by
                    // default, becomes part of the file name, e.g. prefix "T_" and table "ORDERS"
                    // give T_ORDERS.csv in execute.
                    tableName = new StringBuffer(Parameter.get("databaseWriter.tableNamePrefix", "")).append(tableName).toString();
                    
                    // Tables that have a primary key get a DATA_READY flag column.
                    try {
                        // The value is read only to test whether _primaryKey exists. The
                        // DATA_READY column it adds stays in the row (tableData, or each of its
                        // rows when it holds rows) after this method returns.
                        tableData.getChild("_primaryKey").stringValue();
                        tableData.addChild("DATA_READY VARCHAR2(1)", _YES);
                    } catch (NoSuchElementException e) {
                        // void
                    }
                    
                    // Make sure the primary and foreign keys do not end up in the database.
                    try {
                        // Removed so addRow does not take it as a column; if removal throws, the
                        // key is treated as absent.
                        primaryKey = tableData.removeChild("_primaryKey");
                    } catch (Exception e) {
                        primaryKey = null;
                    }
                    try {
                        // _foreignKey and _foreignTable are removed together; if either removal
                        // throws, both are treated as absent.
                        foreignKey = tableData.removeChild("_foreignKey");
                        foreignTable = tableData.removeChild("_foreignTable");
                    } catch (Exception e) {
                        foreignKey = null;
                        foreignTable = null;
                    }

                    try {
                        // A foreign key marks tableData as a list of row elements; without one,
                        // tableData is itself the single row to write.
                        if (foreignKey != null) {
                            // The DATA_READY flag goes into each row, not into the row container.
                            if (primaryKey != null) {
                                tableData.removeChild("DATA_READY VARCHAR2(1)");
                            }
                            tableRows = tableData.iterator();
                            while (tableRows.hasNext()) {
                                Element tableRow = tableRows.next();
                                if (primaryKey != null) {
                                    tableRow.addChild("DATA_READY VARCHAR2(1)", _YES);
                                }
                                addRow(file, tableName, tableRow, noColumnNames);
                            }
                        } else {
                            addRow(file, tableName, tableData, noColumnNames);
                        }
                    } finally {
                        // Restoring in finally puts the key children back on tableData even when a
                        // write throws, so the caller's element keeps them.
                        if (primaryKey != null) {
                            tableData.addChild("_primaryKey", primaryKey);
                        }
                        if (foreignKey != null) {
                            tableData.addChild("_foreignKey", foreignKey);
                            tableData.addChild("_foreignTable", foreignTable);
                        }
                    }
                }
            }
            isSuccessful = true;
        } catch (ObjectStoreException ose) {
            // Failures from createTables, getColumnNames and writeToFile all arrive here as
            // ObjectStoreException and are reported to the caller only through the false result.
            log.write("objectModel.services.database", Severity.ERROR, "Problem writing CSV data.", ose);
        }
        return isSuccessful;
    }

    /** Insures that the directory exists. */
    public boolean accessDatabase(Element conf) {
        // True only when the directory exists or could be created and is a writable directory; a
        // missing directory is created as a side effect.
        if (getFileReference(conf.getChild("directory").stringValue()) != null) {
            return true;
        } else {
            return false;
        }
    }
    
    private static File getFileReference(String directoryName) {
        try {
            // Path separators are normalized before the File is built; a name the pattern code
            // cannot handle is logged and yields null.
            directoryName = FileNameOps.substitutePathSep(directoryName);
        } catch (MalformedPatternException e) {
            log.write("objectModel.services.database", Severity.ERROR, 
              new StringBuffer("Invalid directory name: ").append(directoryName).toString(), e);
            return null;
        }
        File dir = new File(directoryName);
        // mkdirs also creates missing parent directories; if it fails the path cannot be used.
        if (!dir.exists() && !dir.mkdirs()) {
            log.write("objectModel.services.database", Severity.ERROR, 
              new StringBuffer("Unable to create directory: ").append(directoryName).toString());
            return null;
        }
        // An existing path that is a regular file, or a directory without write permission, is
        // rejected.
        if (dir.isDirectory()) {
            if (dir.canWrite()) {
                return dir;
            } else {
                log.write("objectModel.services.database", Severity.ERROR, 
                  new StringBuffer("Directory not writeable: ").append(directoryName).toString());
            }
        } else {
            log.write("objectModel.services.database", Severity.ERROR, 
                     new StringBuffer("Not a directory: ").append(directoryName).toString());
        }
        return null;
    }
    
    /**
     * Builds a map from column key to formatted value for one row element and passes it to execute
     * for appending.
     */
    private static void addRow(File file, String tableName, Element dataElement, boolean noColumnNames) {
        // The data elements consist of table column definitions strings ("name datatype")
        // with their respective tabular data.

        // Map only the columns that contain data.
        Hashtable dataToInsert = new Hashtable();
        ElementIterator dataColumn = dataElement.iterator();
        while (dataColumn.hasNext()) {
            String columnDefinition = dataColumn.nextName();
            StringTokenizer columnTokens = new StringTokenizer(columnDefinition); // [0] - column name, [1] - datatype
            // Each child name must hold at least two whitespace-separated tokens, the column name
            // and the datatype; with fewer, nextToken throws.
            String columnName = columnTokens.nextToken();
            String columnDatatype = columnTokens.nextToken();
            String columnValue = dataColumn.next().stringValue();
            // Columns with a null value are left out of the map, so writeToFile writes an empty
            // field for them.
            if (columnValue != null) {
                // The key form must match the header that createTables wrote under the same flag,
                // plain name when true and full definition when false; otherwise the value finds
                // no header column.
                if (noColumnNames)
                    dataToInsert.put(columnName, handleSpecialChars(massageData(tableName, columnName, columnDatatype, columnValue)));
                else
                    dataToInsert.put(columnDefinition, handleSpecialChars(massageData(tableName, columnName, columnDatatype, columnValue)));
            }
        }
        log.write("objectModel.services.database", Severity.INFORMATION, 
                  new StringBuffer("addRow(): Writing to file ").append("tableName=").append(tableName).append(", dataToInsert=").append(dataToInsert).toString());
            execute(file, tableName, dataToInsert, noColumnNames);
    }
    
    private static void execute(File file, String tableName, Hashtable dataToInsert, boolean noColumnNames) {
        // Check if file (table) exists.
        File csvFile = new File (new StringBuffer(file.getPath()).
                                 append(File.separator).
                                 append(tableName).
                                 append(_CSV_EXTENSION).
                                 toString());

        // Only a missing file triggers createTables; an existing file keeps its header and just
        // gets a row appended.
        if (! csvFile.exists()) {
            // Assume other database objects do not yet exist either if this one
            // does not.
            createTables(file, tableName, noColumnNames);
        }
        // The header is read back from the file rather than from the table definitions, so rows
        // follow whatever column order the file already has.
        writeToFile(csvFile, getColumnNames(csvFile), dataToInsert);
    }

    private static void createTables(File file, String tableName, boolean noColumnNames) {
        // Gets the table definitions by database object type.
        ElementIterator dbObjectsOfTypeTable = null;
        String prefixedTableName = null;
        Element tableDefinition = null;
        File csvFile = null;
        try {
            // Every definition returned for this table name gets its own file, so one call can
            // create several CSV files.
            dbObjectsOfTypeTable = DbDriverImpl.getTableDefinitions(tableName).iterator();
            while (dbObjectsOfTypeTable.hasNext()) {
                prefixedTableName = new StringBuffer(Parameter.get("databaseWriter.tableNamePrefix", "")).append(dbObjectsOfTypeTable.nextName()).toString();
                tableDefinition = dbObjectsOfTypeTable.next();
                csvFile = new File (new StringBuffer(file.getPath()).
                                    append(File.separator).
                                    append(prefixedTableName).
                                    append(_CSV_EXTENSION).
                                    toString());

                // Write column definitions as the first line in the file.
                if (! csvFile.exists()) {
                    OutputStream fileOutputStream = null;
                    boolean firstColumn = true;
                    try {
                        fileOutputStream = new BufferedOutputStream(new FileOutputStream(csvFile));
                        String columnName = null;
                        ElementIterator tableColumns = tableDefinition.iterator();
                        while (tableColumns.hasNext()) {
                            columnName = tableColumns.nextName();
                            // Example: columns "ID NUMBER", "NAME VARCHAR2(10)" and "_primaryKey"
                            // give the header "ID","NAME" when noColumnNames is true and "ID
                            // NUMBER","NAME VARCHAR2(10)" when false; with noColumnNames, a name
                            // without a space makes substring throw, which ends as
                            // ObjectStoreException.
                            if( (columnName.charAt(0) != '_') && (columnName.charAt(0) != '%') ) {
                                // Columns that start with an underscore or percent sign are not part of the tabular definition
                                if (noColumnNames)
                                    columnName = columnName.substring(0, columnName.indexOf(' ')); // 0 - column name, 1 - datatype
                                if (!firstColumn) fileOutputStream.write(',');
                                fileOutputStream.write('"');
                                fileOutputStream.write(columnName.getBytes());
                                fileOutputStream.write('"');
                                firstColumn = false;
                            }
                            // The value is not needed, but next() pairs with nextName() to step to
                            // the following column, as in the other iterator loops of this file.
                            tableColumns.next(); // gets value, but abandons it.
                        }
                        // Ending the header with a newline lets getColumnNames read it back as the
                        // first line.
                        fileOutputStream.write('\n');
                    } finally {
                        flushAndClose(fileOutputStream);
                    }
                } else {
                    // An existing file is never overwritten; this case only logs.
                    log.write("objectModel.services.database", Severity.ERROR, 
                              new StringBuffer("createTables(): CSV file already exists: ").append(csvFile.getName()).toString());
                }
            }
        } catch (Exception e) {
            log.write("objectModel.services.database", Severity.ERROR, 
                      new StringBuffer("createTables(): Error creating tables: ").append(file.getName()).toString(), e);
            // Any failure, including one thrown by flushAndClose, is rethrown as
            // ObjectStoreException, which makes writeFiles return false.
            throw new ObjectStoreException(new StringBuffer("createTables(): Error creating tables: ").append(file.getName()).toString(), e);
        }
    }

    /**
     * A flush failure is thrown as ObjectStoreException; close failures are swallowed. Close is
     * still attempted when flush fails.
     */
    private static void flushAndClose(OutputStream fileOutputStream) {
        if (fileOutputStream != null) {
            try {
                fileOutputStream.flush();
            } catch (Exception e) {
                throw new ObjectStoreException("flushAndClose(): Error writing to file", e);
            } finally {
                try { fileOutputStream.close(); } catch (Exception ignore) {}
            }
        }
    }

    private static Enumeration getColumnNames(File csvFile) {
        Vector vColumnNames = new Vector();
        RandomAccessFile f = null;

        String header = null;
        StringTokenizer st = null;
        long curpos;
        try {
            f = new RandomAccessFile (csvFile, "r");
            curpos = f.getFilePointer();
            // The header is always the first line; the saved position is restored after reading
            // it.
            f.seek(0);
            // An empty file makes readLine return null, which fails at the tokenizer and is
            // rethrown as ObjectStoreException.
            header = f.readLine();
            f.seek(curpos);

            // Commas and double quotes both act as delimiters, so the line "ID","NAME" yields ID
            // and NAME; a name containing either character would be split into several columns.
            st = new StringTokenizer(header, ",\"");
            while (st.hasMoreTokens()) {
                vColumnNames.add(st.nextToken().trim());
            }
        } catch (Exception e) {
            log.write("objectModel.services.database", Severity.ERROR, 
                      new StringBuffer("getColumnNames(): Error reading column names: ").append(csvFile.getName()).toString(), e);
            throw new ObjectStoreException(new StringBuffer("getColumnNames(): Error reading column names: ").append(csvFile.getName()).toString(), e);
        } finally {
            // If the file could not be opened, f is null and the exception from close is ignored.
            try { f.close(); } catch (Exception ignore0) {}
        }
        return vColumnNames.elements();
    }

    private static void writeToFile(File csvFile, Enumeration enumColumnNames, Hashtable dataToInsert) {
        String columnName = null;
        String columnValue = null;
        OutputStream fileOutputStream = null;
        try {
            // Opening in append mode adds one line after the existing header and rows on each
            // call.
            fileOutputStream = new BufferedOutputStream( new FileOutputStream(csvFile.getPath(), true) );
            boolean firstColumn = true;
            while (enumColumnNames.hasMoreElements()) {
                columnName = (String) enumColumnNames.nextElement();
                if (!firstColumn) fileOutputStream.write(',');
                // Removing each matched value leaves only unmatched keys in the map; a missing
                // value writes an empty field. Example: header ID,NAME,DATA_READY with data {ID=7,
                // NAME=x} writes "7","x", and then a newline.
                if ((columnValue = (String) dataToInsert.remove(columnName)) != null) {
                    fileOutputStream.write('"');
                    fileOutputStream.write(columnValue.getBytes());
                    fileOutputStream.write('"');
                }
                firstColumn = false;
            }
            fileOutputStream.write('\n');
            // Leftover keys had no header column; they are logged as an error, but the row has
            // already been written without them.
            if (! dataToInsert.isEmpty()) {
                log.write("objectModel.services.database", Severity.ERROR, 
                    new StringBuffer("writeToFile(): Additional information not written to CSV file: ")
                    .append(csvFile.getName()).append(", dataToInsert=").append(dataToInsert).toString());
            }
        } catch (Exception e) {
            log.write("objectModel.services.database", Severity.ERROR, 
                new StringBuffer("writeToFile(): Error writing to file: ").append(csvFile.getName()).toString(), e);
            throw new ObjectStoreException(new StringBuffer("writeToFile(): Error writing to file: ").append(csvFile.getName()).toString(), e);
        } finally {
            flushAndClose(fileOutputStream);
        }
    }
    
    /**
     * DbDriverFactory creates drivers by reflection through a constructor taking a single String,
     * so this signature must stay as it is.
     */
    public CSVDbDriver(String cardName) {
        super(cardName);
    }
}
