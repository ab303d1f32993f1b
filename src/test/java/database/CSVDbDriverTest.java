/*
 * Writes rows to CSV files through the driver that DbDriverFactory returns for CSV. A table's
 * columns come from its definition under databaseTables.<table> in ObjectStore, and each table is
 * written to <table>.csv in the configured directory. Rows that the driver cannot place, and
 * directories it cannot use, are reported through false return values.
 */
package database;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import core.ListElem;
import core.MapElem;
import core.ObjectStore;

class CSVDbDriverTest {
   @TempDir Path dir;

   private static MapElem row(String id, String name) {
      // Keys are column definitions such as ID VARCHAR2(10). The CSV header keeps only the name
      // before the type, here ID and NAME.
      return new MapElem().add("ID VARCHAR2(10)", id).add("NAME VARCHAR2(40)", name);
   }

   private static ListElem data(String table, MapElem row) {
      return new ListElem().add(new MapElem().add(table, row));
   }

   @Test void factoryHandsOutTheCsvDriverThatWritesRows() throws Exception {
      DbDriver driver = DbDriverFactory.getInstance().newDbDriver("CSV");
      assertTrue(driver instanceof CSVDbDriver);
      // The factory returns the same driver object for every CSV request.
      assertSame(driver, DbDriverFactory.getInstance().newDbDriver("CSV"));

      String table = "CSVTEST_PEOPLE";
      ObjectStore.setAttribute("databaseTables." + table,
         new MapElem().add(table, row("", "").add("_comment", "not a column")));
      MapElem conf = new MapElem().add("directory", dir.resolve("db").toString());
      assertTrue(driver.accessDatabase(conf));
      assertTrue(driver.writeToDatabase("test", conf, data(table, row("1", "Ann \"A\""))));
      // A row with no ID writes an empty, unquoted ID field, as the third line shows.
      assertTrue(driver.writeToDatabase("test", conf, data(table, new MapElem().add("NAME VARCHAR2(40)", "Bob"))));

      List<String> lines = Files.readAllLines(dir.resolve("db").resolve(table + ".csv"));
      assertEquals(3, lines.size());
      // Column order follows the table definition map, which is not fixed, so both orders are
      // accepted.
      boolean idFirst = lines.get(0).equals("\"ID\",\"NAME\"");
      assertTrue(idFirst || lines.get(0).equals("\"NAME\",\"ID\""), lines.get(0));
      // Embedded quotes are doubled inside a quoted field: Ann "A" is written as "Ann ""A""".
      assertEquals(idFirst ? "\"1\",\"Ann \"\"A\"\"\"" : "\"Ann \"\"A\"\"\",\"1\"", lines.get(1));
      assertEquals(idFirst ? ",\"Bob\"" : "\"Bob\",", lines.get(2));
   }

   @Test void rowsOfATableWithPrimaryAndForeignKeysEachGetTheDataReadyFlag() throws Exception {
      DbDriver driver = DbDriverFactory.getInstance().newDbDriver("CSV");
      String table = "CSVTEST_ORDERS";
      ObjectStore.setAttribute("databaseTables." + table,
         new MapElem().add(table, row("", "").add("DATA_READY VARCHAR2(1)", "")));
      // Keys starting with an underscore describe the table's keys. first and second are the two
      // rows, which gives a header plus two data lines.
      MapElem rows = new MapElem().add("_primaryKey", "ID").add("_foreignKey", "CUSTOMER").add("_foreignTable", "CUSTOMERS")
         .add("first", row("1", "Ann")).add("second", row("2", "Bob"));
      MapElem conf = new MapElem().add("directory", dir.toString());
      assertTrue(driver.writeToDatabase("test", conf, data(table, rows)));

      List<String> lines = Files.readAllLines(dir.resolve(table + ".csv"));
      assertEquals(3, lines.size(), lines.toString());
      int flag = List.of(lines.get(0).split(",")).indexOf("\"DATA_READY\"");
      // In every data row, the DATA_READY column must hold Y even though neither row set it.
      for (String line : lines.subList(1, 3)) assertEquals("\"Y\"", line.split(",")[flag], line);
   }

   @Test void unknownDriversAndTablesFail() throws Exception {
      assertNull(DbDriverFactory.getInstance().newDbDriver("NoSuch"));
      DbDriver driver = DbDriverFactory.getInstance().newDbDriver("CSV");
      MapElem conf = new MapElem().add("directory", dir.toString());
      // A table with no definition under databaseTables is refused, and no file is created for it.
      assertFalse(driver.writeToDatabase("test", conf, data("CSVTEST_UNDEFINED", row("1", "x"))));
      assertFalse(dir.resolve("CSVTEST_UNDEFINED.csv").toFile().exists());
      Files.writeString(dir.resolve("file"), "");
      // A directory setting that names an existing plain file cannot be used, so accessDatabase
      // returns false.
      assertFalse(driver.accessDatabase(new MapElem().add("directory", dir.resolve("file").toString())));
   }
}
