package services.jobAccountingFromDisk;

import static org.junit.jupiter.api.Assertions.*;
import static services.Support.call;

import core.Element;
import core.ListElem;
import core.MapElem;

import java.io.File;
import java.nio.file.Files;
import java.util.Map;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import services.Support;
import util.Parameter;

/**
 * Job accounting from the disks of printers discovered behind the stand-in's print servers
 * 127.0.0.61 (job accounting on its disk), .62 (a disk without) and .63 (no storage).
 */
class JobAccountingFromDiskTest {
   static final String PRINTER = "deviceFactory.devices.prSN61", DISK = "deviceFactory.devices.prSN62",
      BARE = "deviceFactory.devices.prSN63";

   @BeforeAll
   static void setUp() throws Exception {
      Support.discover("127.0.0.61-127.0.0.63");
      call("jobAccountingFromDiskService.Control", "startup");
   }

   @AfterAll
   static void stopStandIn() throws Exception {
      Support.stopStandIn();
   }

   /**
    * writerData names the writer and its CSV database settings; printerSelection holds the
    * typeName and typeData chosen by each test.
    */
   static Element run(String directory, String typeName, Element typeData) {
      return call("jobAccountingFromDiskService.Control", "run", new MapElem()
         .add("writerData", new MapElem().add("writerName", "_DatabaseWriter").add("writerParams", new MapElem()
            .add("driver", "CSV").add("databaseName", "jaDb").add("conf", new MapElem().add("directory", directory))))
         .add("printerSelection", new MapElem().add("typeName", typeName).add("typeData", typeData)));
   }

   /**
    * Resolved under the working directory; used both as the CSV directory and to read the file
    * back.
    */
   static String csv(String name) {
      return new File(Parameter.get("directories.workingDir"), name).getPath();
   }

   @Test
   void allCollectsTheRecordsOfThePrintersKeepingThem() throws Exception {
      Element result = run(csv("jaAll"), "all", new ListElem());
      assertEquals("SUCCESS", result.getChild("state").stringValue(), result.print("result"));
      assertTrue(result.getChild("results").hasChild(PRINTER));
      // The .62 disk has no job accounting, so that printer is absent from the results even under
      // "all".
      assertFalse(result.getChild("results").hasChild(DISK));
      String records = Files.readString(new File(csv("jaAll"), "JOB_ACCOUNTING.csv").toPath());
      assertTrue(records.contains("report") && records.contains("letter") && records.contains(PRINTER), records);
   }

   @Test
   void aFolderMadeThroughTheSessionSelectsItsPrinters() throws Exception {
      // The folder is made through the same rules a session calls, holding one printer with
      // records and one without storage.
      call("Instantiate", "Folder", "jaFolders.accounting", new ListElem());
      call("SetAttribute", "jaFolders.accounting", "devices", new ListElem().add(PRINTER).add(BARE));
      Element result = run(csv("jaFolder"), "folderList", new ListElem().add("jaFolders.accounting"));
      assertEquals("SUCCESS", result.getChild("state").stringValue(), result.print("result"));
      // Only PRINTER yields a result; BARE adds nothing.
      assertEquals(1, result.getChild("results").getNumChildren());
      assertTrue(Files.readString(new File(csv("jaFolder"), "JOB_ACCOUNTING.csv").toPath()).contains(PRINTER));
   }

   @Test
   void aDirectoryThatCannotBeWrittenIsAnError() throws Exception {
      File notADirectory = new File(csv("jaNotADirectory"));
      // An empty regular file where the writer expects a directory.
      Files.write(notADirectory.toPath(), new byte[0]);
      Element result = run(notADirectory.getPath(), "deviceIdList", new ListElem().add(PRINTER));
      assertEquals("ERROR", result.getChild("state").stringValue(), result.print("result"));
   }

   @Test
   void turnsTheOptionOnAndOffPerDevice() throws Exception {
      Map<String, Object> disk = Support.storage("127.0.0.61", "Disk");
      Element on = call("jobAccountingFromDiskService.Control", "changestate",
         new MapElem().add("devices", new MapElem().add(PRINTER, true).add(BARE, true)));
      // The overall state is ERROR when any device fails. The per-device states show that PRINTER
      // succeeded and BARE, which has no storage, failed.
      assertEquals("ERROR", on.getChild("state").stringValue());
      assertEquals("SUCCESS", on.getChild("results").getChild(PRINTER).getChild("state").stringValue());
      assertEquals("ERROR", on.getChild("results").getChild(BARE).getChild("state").stringValue());
      assertEquals(Boolean.TRUE, disk.get("jobAccounting"));
      call("jobAccountingFromDiskService.Control", "changestate", new MapElem().add("devices", new MapElem().add(PRINTER, false)));
      assertEquals(Boolean.FALSE, disk.get("jobAccounting"));
   }
}
