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

/** Job accounting from the disks of printers on the device stand-in. */
class JobAccountingFromDiskTest {
   static final String PRINTER = "deviceFactory.devices.jaPr61", BARE = "deviceFactory.devices.jaPr63";

   @BeforeAll
   static void setUp() throws Exception {
      Support.printer("jaPr61", "127.0.0.61", "jaPs", 100000, 0);
      Support.printer("jaPr63", "127.0.0.63", "jaPs", 100000, 0);
      call("jobAccountingFromDiskService.Control", "startup");
   }

   @AfterAll
   static void stopStandIn() throws Exception {
      Support.stopStandIn();
   }

   @Test
   void collectsAPrintersRecordsIntoTheCsvDatabase() throws Exception {
      File dir = new File(Parameter.get("directories.workingDir"), "jaCsv");
      new File(dir, "JOB_ACCOUNTING.csv").delete();
      Element result = call("jobAccountingFromDiskService.Control", "run", new MapElem()
         .add("writerData", new MapElem().add("writerName", "_DatabaseWriter").add("writerParams", new MapElem()
            .add("driver", "CSV").add("databaseName", "jaDb").add("conf", new MapElem().add("directory", dir.getPath()))))
         .add("printerSelection", new MapElem().add("typeName", "deviceIdList").add("typeData", new ListElem().add(PRINTER))));
      assertEquals("SUCCESS", result.getChild("state").stringValue(), result.print("result"));
      String csv = Files.readString(new File(dir, "JOB_ACCOUNTING.csv").toPath());
      assertTrue(csv.contains("report") && csv.contains("letter") && csv.contains(PRINTER), csv);
   }

   @Test
   void turnsTheOptionOnAndOffPerDevice() throws Exception {
      Map<String, Object> disk = Support.standIn().device("127.0.0.61").object("storageManagement.Disk");
      Element on = call("jobAccountingFromDiskService.Control", "changestate",
         new MapElem().add("devices", new MapElem().add(PRINTER, true).add(BARE, true)));
      assertEquals("ERROR", on.getChild("state").stringValue());
      assertEquals("SUCCESS", on.getChild("results").getChild(PRINTER).getChild("state").stringValue());
      assertEquals("ERROR", on.getChild("results").getChild(BARE).getChild("state").stringValue());
      assertEquals(Boolean.TRUE, disk.get("jobAccounting"));
      call("jobAccountingFromDiskService.Control", "changestate", new MapElem().add("devices", new MapElem().add(PRINTER, false)));
      assertEquals(Boolean.FALSE, disk.get("jobAccounting"));
   }
}
