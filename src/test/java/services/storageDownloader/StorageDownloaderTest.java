package services.storageDownloader;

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

/** Downloads of catalogue files to printers on the device stand-in. */
class StorageDownloaderTest {
   static String font, overlay;

   @BeforeAll
   static void setUp() throws Exception {
      Support.printer("sdPr61", "127.0.0.61", "sdPs", 100000, 10);
      Support.printer("sdPr62", "127.0.0.62", "sdPs", 100000, 0);
      Support.printer("sdPr63", "127.0.0.63", "sdPs2", 100000, 0);
      File dir = new File(Parameter.get("directories.workingDir"), "sdDownload");
      dir.mkdirs();
      Files.write(new File(dir, "sdOverlay.ps").toPath(), "%!PS\n/form { } def\n".getBytes());
      Files.write(new File(dir, "sdType1.pfa").toPath(), "%!PS-AdobeFont-1.0: SdType1\n".getBytes());
      call("storageDownloaderService.Control", "startup");
      overlay = call("storageDownloaderService.Configure", "Add", new MapElem().add("type", "OverlayPS")
         .add("path", "sdDownload/sdOverlay.ps")).getChild("fileId").stringValue();
      font = call("storageDownloaderService.Configure", "Add", new MapElem().add("type", "FontType1")
         .add("path", "sdDownload/sdType1.pfa")).getChild("fileId").stringValue();
   }

   @AfterAll
   static void stopStandIn() throws Exception {
      Support.stopStandIn();
   }

   static MapElem tuple(String printer, String fileId, String target) {
      return (MapElem) new MapElem().add("deviceName", "deviceFactory.devices." + printer).add("fileId", fileId).add("target", target);
   }

   static Element download(MapElem... tuples) {
      ListElem devices = new ListElem();
      for (MapElem t : tuples) devices.add(t);
      return call("storageDownloaderService.Control", "run", new MapElem().add("printerSelection", new MapElem()
         .add("typeName", "deviceIdList").add("typeData", new MapElem().add("devices", devices))));
   }

   static Map<String, Object> stored(String ip, String object) throws Exception {
      return Support.standIn().device(ip).object(object);
   }

   @Test
   void fontAndOverlayToOnePrinterWithProgress() throws Exception {
      Element observer = Support.recorder("sdProgress");
      call("storageDownloaderService.addObserver", "progress", "sdProgress.record");
      Element result = download(tuple("sdPr61", font, "Disk"), tuple("sdPr61", overlay, "Disk"));
      assertEquals("SUCCESS", result.getChild("state").stringValue(), result.print("result"));
      String stored = (String) stored("127.0.0.61", "storageManagement.Disk").get("disk0/sdType1.dsk");
      String job = new String(java.util.Base64.getDecoder().decode(stored));
      assertTrue(job.startsWith("\u001B%-12345X@PJL SET LDOWNLOADTARGET = disk"), job);
      assertTrue(job.contains("%!PS-AdobeFont-1.0: SdType1"));
      assertTrue(stored("127.0.0.61", "storageManagement.Disk").containsKey("disk0/sdOverlay.dsk"));
      Element progress = observer.getChild("_calls");
      assertEquals(100, progress.getChild(progress.getNumChildren() - 1).getChild(2).getChild("percentComplete").intValue());
      assertEquals(100, call("deviceFactory.devices.sdPs.flashStatus.percentComplete").intValue());
   }

   @Test
   void severalPrintersOneRefusesTheFileAndIsTriedAgain() throws Exception {
      Element observer = Support.recorder("sdRefused");
      call("deviceFactory.devices.sdPs2.addObserver", "FlashStatus", "sdRefused.record");
      Element result = download(tuple("sdPr62", overlay, "Disk"), tuple("sdPr63", overlay, "Disk"));
      assertEquals("ERROR", result.getChild("state").stringValue());
      Element results = result.getChild("results");
      assertEquals("SUCCESS", results.getChild("deviceFactory.devices.sdPs").getChild("state").stringValue());
      assertEquals("ERROR", results.getChild("deviceFactory.devices.sdPs2").getChild("state").stringValue());
      assertTrue(stored("127.0.0.62", "storageManagement.Disk").containsKey("disk0/sdOverlay.dsk"));
      // queued, then one failed attempt and its retry (services.flash.NumberOfRetries = 1)
      Element calls = observer.getChild("_calls");
      assertEquals(3, calls.getNumChildren());
      assertTrue(calls.getChild(2).getChild(2).getChild("flashStatusString").stringValue().startsWith("Failed"));
   }

   @Test
   void aFileOverTheCapacityIsNotSent() throws Exception {
      Element result = download(tuple("sdPr61", overlay, "Flash"));
      Element sdPs = result.getChild("results").getChild("deviceFactory.devices.sdPs");
      assertEquals("ERROR", sdPs.getChild("state").stringValue(), result.print("r"));
      assertTrue(sdPs.getChild("failureReport").getChild("notEnoughMemory").hasChild("Flash"));
      assertFalse(stored("127.0.0.61", "storageManagement.Flash").containsKey("disk0/sdOverlay.fls"));
   }
}
