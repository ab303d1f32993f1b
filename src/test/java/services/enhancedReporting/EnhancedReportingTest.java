package services.enhancedReporting;

import static org.junit.jupiter.api.Assertions.*;
import static services.Support.call;

import core.Element;
import core.ListElem;
import core.MapElem;
import core.ObjectStore;

import java.io.File;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;

import org.firebirdsql.management.FBManager;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import services.Support;
import util.Parameter;

/**
 * Enhanced reporting on Firebird (the local server, SYSDBA/masterkey) and on MsAccess (.accdb).
 */
class EnhancedReportingTest {
   static final String DEVICE = "deviceFactory.devices.prSN61";

   @BeforeAll
   static void setUp() throws Exception {
      Support.discover("127.0.0.61");
      // Pause between database errors for the EnhancedReporting writer, set before any test
      // writes.
      Parameter.set("databaseWriter.sleepBetweenErrors.EnhancedReporting", 200);
   }

   @AfterAll
   static void stopStandIn() throws Exception {
      Support.stopStandIn();
   }

   /**
    * The file name is unique per call through nanoTime. With create false, only the alias is
    * returned, naming a database that does not exist yet.
    */
   static String firebirdDatabase(boolean create) throws Exception {
      String file = "/tmp/er" + System.nanoTime() + ".fdb";
      if (create) {
         FBManager manager = new FBManager();
         manager.setServer("localhost");
         manager.start();
         manager.createDatabase(file, "SYSDBA", "masterkey");
         manager.stop();
      }
      // Gives an alias such as localhost/3050:/tmp/er123.fdb. Prefixed with jdbc:firebirdsql:, it
      // is the URL that events reads.
      return "localhost/3050:" + file;
   }

   static void use(String platform, String dbalias) {
      call("enhancedReportingService.Control", "setdatabase", new MapElem().add("platform", platform)
         .add("dbalias", dbalias).add("username", "SYSDBA").add("password", "masterkey"));
      call("enhancedReportingService.Control", "setactiontypes", new MapElem().add("StorageDownload", true));
   }

   /**
    * Fails unless the service returns true. The ERROR value given under DEVICE's results is what
    * ends up in the ERRORCODE column.
    */
   static void recordKeyValue(String value, String error) {
      assertTrue(call("enhancedReportingService.Control", "recordkeyvalues", "StorageDownload",
         new ListElem().add(new MapElem().add("setting", "erSetting").add("value", value)),
         new MapElem().add(DEVICE, new MapElem().add("results", new MapElem().add("ERROR", error)))).booleanValue());
   }

   /** Rows of ACTIONDEVICESETTING as "actionId value errorcode", waiting until there are n. */
   static List<String> events(String url, int n) throws Exception {
      List<String> rows = new ArrayList<>();
      // At most 100 rounds 100 ms apart, about 10 s. rows is cleared on each round, so its size
      // always reflects one complete read.
      for (int i = 0; i < 100 && rows.size() < n; i++) {
         Thread.sleep(100);
         rows.clear();
         // the writer creates the .accdb file: opening it here first would race with it
         if (url.startsWith("jdbc:ucanaccess:") && !new File(url.substring(18, url.indexOf(';'))).isFile()) continue;
         try (Connection c = DriverManager.getConnection(url, "SYSDBA", "masterkey")) {
            ResultSet rs = c.createStatement().executeQuery(
               "SELECT ACTION_ID, VALUE_, ERRORCODE FROM ACTIONDEVICESETTING ORDER BY ACTION_ID, VALUE_");
            while (rs.next()) rows.add(rs.getInt(1) + " " + rs.getString(2) + " " + rs.getString(3));
         } catch (java.sql.SQLException e) {
         }
      }
      return rows;
   }

   @Test
   void firebirdRecordsADownloadAndKeyValues() throws Exception {
      String alias = firebirdDatabase(true);
      use("Firebird", alias);
      assertTrue(call("enhancedReportingService.Control", "getactiontypes").getChild("StorageDownload").booleanValue());
      assertEquals("masterkey", call("enhancedReportingService.Control", "getdatabase").getChild("password").stringValue());
      call("enhancedReportingService.Control", "startup");

      // The source file lies under the working directory, and the catalogue is given its path
      // relative to it.
      File dir = new File(Parameter.get("directories.workingDir"), "erDownload");
      dir.mkdirs();
      Files.write(new File(dir, "erOverlay.ps").toPath(), "%!PS\n".getBytes());
      String fileId = call("storageDownloaderService.Configure", "Add", new MapElem().add("type", "OverlayPS")
         .add("path", "erDownload/erOverlay.ps")).getChild("fileId").stringValue();
      call("storageDownloaderService.Control", "startup");
      Element result = call("storageDownloaderService.Control", "run", new MapElem().add("printerSelection",
         new MapElem().add("typeName", "deviceIdList").add("typeData", new MapElem().add("devices", new ListElem()
            .add(new MapElem().add("deviceName", DEVICE).add("fileId", fileId).add("target", "Disk"))))));
      assertEquals("SUCCESS", result.getChild("state").stringValue());
      recordKeyValue("10", "TIMEOUT");

      List<String> rows = events("jdbc:firebirdsql:" + alias, 2);
      // The download is action 1, with the .dsk path of its Disk target; the key value is action
      // 2, with its error code.
      assertEquals(List.of("1 erDownload/erOverlay.dsk SUCCESS", "2 10 TIMEOUT"), rows);
      // the ids read back after the writes are cached per database
      assertTrue(ObjectStore.getAttribute("enhancedReportingService._cached_ids").hasChild(alias));
      call("enhancedReportingService.Control", "shutdown");
      // shutdown empties the per-database id cache.
      assertEquals(0, ObjectStore.getAttribute("enhancedReportingService._cached_ids").getNumChildren());
   }

   @Test
   void msAccessTakesTheNewActionId() throws Exception {
      // The alias carries the newdatabaseversion option; the writer creates the .accdb file
      // itself.
      String alias = "/tmp/er" + System.nanoTime() + ".accdb;newdatabaseversion=V2010";
      use("MsAccess", alias);
      call("enhancedReportingService.Control", "startup");
      recordKeyValue("1", "OK1");
      recordKeyValue("2", "OK2");
      // Each recordkeyvalues call gets the next ACTION_ID, 1 and then 2.
      assertEquals(List.of("1 1 OK1", "2 2 OK2"), events("jdbc:ucanaccess://" + alias, 2));
   }

   @Test
   void aFailedWriteIsKeptUntilItExpires() throws Exception {
      File queue = new File(Parameter.get("directories.dataDir", "."), "queues/EnhancedReporting");
      // Failed writes are kept for 60 s instead of being dropped.
      Parameter.set("databaseWriter.cache.secondsUntilDiscarded", 60);
      try {
         String alias = firebirdDatabase(false);
         use("Firebird", alias);
         call("enhancedReportingService.Control", "startup");
         recordKeyValue("kept", "SUCCESS");
         Thread.sleep(1000);
         // The database file does not exist yet, so the write fails and is kept on disk in the
         // queue.
         assertTrue(queue.list().length > 0);
         // the database comes up: the kept write goes in
         FBManager manager = new FBManager();
         manager.setServer("localhost");
         manager.start();
         // Cuts at the first colon, turning "localhost/3050:/tmp/erN.fdb" into the file path.
         manager.createDatabase(alias.substring(alias.indexOf(':') + 1), "SYSDBA", "masterkey");
         manager.stop();
         Element transaction = ObjectStore.instantiate("EnhancedReportingTransaction", ListElem.EMPTY_LIST);
         ObjectStore.callMethod(transaction, "verifytables", ListElem.EMPTY_LIST);
         assertTrue(events("jdbc:firebirdsql:" + alias, 1).get(0).endsWith("kept SUCCESS"));
      } finally {
         // Put back to 0 even on failure; the second half of the test relies on that value.
         Parameter.set("databaseWriter.cache.secondsUntilDiscarded", 0);
      }
      // with no time to keep it, a failed write is dropped at once
      use("Firebird", firebirdDatabase(false));
      recordKeyValue("dropped", "SUCCESS");
      // Waits at most 5 s for the queue directory to empty.
      for (int i = 0; i < 50 && queue.list().length > 0; i++) Thread.sleep(100);
      assertEquals(0, queue.list().length);
   }
}
