package services.storageDownloader;

import static org.junit.jupiter.api.Assertions.*;
import static services.Support.call;

import core.Element;
import core.ListElem;
import core.MapElem;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import services.Support;
import util.Parameter;

/**
 * Downloads of catalogue files to printers discovered behind the stand-in's print servers
 * 127.0.0.61 (a disk and a small flash), .62 (a disk) and .63 (a disk that refuses files).
 */
class StorageDownloaderTest {
   static String font, overlay, pcl5, bitmap;

   static String add(String type, String name, byte[] content) throws Exception {
      File dir = new File(Parameter.get("directories.workingDir"), "sdDownload");
      dir.mkdirs();
      Files.write(new File(dir, name).toPath(), content);
      return call("storageDownloaderService.Configure", "Add", new MapElem().add("type", type)
         .add("path", "sdDownload/" + name)).getChild("fileId").stringValue();
   }

   @BeforeAll
   static void setUp() throws Exception {
      Support.discover("127.0.0.61-127.0.0.63");
      call("storageDownloaderService.Control", "startup");
      overlay = add("OverlayPS", "sdOverlay.ps", "%!PS\n/form { } def\n".getBytes());
      font = add("FontType1", "sdType1.pfa", "%!PS-AdobeFont-1.0: SdType1\n".getBytes());
      pcl5 = add("OverlayPCL5", "sdForm.pcl", "\u001B%-12345X@PJL JOB\r\n@PJL ENTER LANGUAGE = PCL\r\n\u001BE\r\nFORM\f\u001BE".getBytes("ISO-8859-1"));
      bitmap = add("FontPCLBitmapped", "sdBitmap.sfp", new byte[] {27, ')', 's', '6', '4', 'W'});
   }

   @AfterAll
   static void stopStandIn() throws Exception {
      Support.stopStandIn();
   }

   /** The file that Configure's Add made of the content and stored as the entry's path. */
   static byte[] parsed(String type, String name, byte[] content) throws Exception {
      Element entry = call("storageDownloaderService.Configure", "Get", new MapElem().add("fileId", add(type, name, content)));
      return Files.readAllBytes(new File(Parameter.get("directories.workingDir"), entry.getChild("path").stringValue()).toPath());
   }

   static byte[] bytes(String s, int... more) throws Exception {
      byte[] head = s.getBytes("ISO-8859-1");
      byte[] b = Arrays.copyOf(head, head.length + more.length);
      for (int i = 0; i < more.length; i++) b[head.length + i] = (byte) more[i];
      return b;
   }

   static String xl(String lineEnd) {
      return "\u001B%-12345X@PJL JOB" + lineEnd + "@PJL ENTER LANGUAGE = PCLXL" + lineEnd + ") HP-PCL XL;2;0;\n" + "#".repeat(71) + "DATA";
   }

   static MapElem tuple(String printer, String fileId, String target) {
      return new MapElem().add("deviceName", "deviceFactory.devices." + printer).add("fileId", fileId).add("target", target);
   }

   static Element download(MapElem... tuples) {
      ListElem devices = new ListElem();
      for (MapElem t : tuples) devices.add(t);
      return call("storageDownloaderService.Control", "run", new MapElem().add("printerSelection", new MapElem()
         .add("typeName", "deviceIdList").add("typeData", new MapElem().add("devices", devices))));
   }

   static String stored(String ip, String storage, String name) throws Exception {
      return new String(java.util.Base64.getDecoder().decode((String) Support.storage(ip, storage).get("integratedPort1/" + name)), "ISO-8859-1");
   }

   @Test
   void fontAndOverlayToADiscoveredPrinterWithProgress() throws Exception {
      Element observer = Support.recorder("sdProgress");
      call("storageDownloaderService.addObserver", "progress", "sdProgress.record");
      Element result = download(tuple("prSN61", font, "Disk"), tuple("prSN61", overlay, "Disk"));
      assertEquals("SUCCESS", result.getChild("state").stringValue(), result.print("result"));
      String job = stored("127.0.0.61", "Disk", "sdType1.dsk");
      assertTrue(job.startsWith("\u001B%-12345X@PJL SET LDOWNLOADTARGET = disk"), job);
      assertTrue(job.contains("%!PS-AdobeFont-1.0: SdType1"));
      assertTrue(stored("127.0.0.61", "Disk", "sdOverlay.dsk").contains("/form { } def"));
      Element progress = observer.getChild("_calls");
      assertEquals(100, progress.getChild(progress.getNumChildren() - 1).getChild(2).getChild("percentComplete").intValue());
      assertEquals(100, call("deviceFactory.devices.ps000400000061.flashStatus.percentComplete").intValue());
   }

   @Test
   void pclOverlayAndBitmappedFontTakeTheNextFreeIdsOfEachPrintersListingInOneRun() throws Exception {
      Element result = download(tuple("prSN61", pcl5, "Disk"), tuple("prSN61", bitmap, "Disk"),
         tuple("prSN62", pcl5, "Disk"), tuple("prSN62", bitmap, "Disk"));
      assertEquals("SUCCESS", result.getChild("state").stringValue(), result.print("result"));
      // the disk of .61 lists macros 3 and 12 and bitmapped font 7, that of .62 nothing
      assertTrue(stored("127.0.0.61", "Disk", "sdForm.dsk").contains("\u001B&f13y0X"));
      assertTrue(stored("127.0.0.61", "Disk", "sdBitmap.dsk").contains("\u001B*c8D"));
      assertTrue(stored("127.0.0.62", "Disk", "sdForm.dsk").contains("\u001B&f0y0X"));
      assertTrue(stored("127.0.0.62", "Disk", "sdBitmap.dsk").contains("\u001B*c0D"));
   }

   @Test
   void severalPrintersOneRefusesTheFileAndIsTriedAgain() throws Exception {
      Element observer = Support.recorder("sdRefused");
      call("deviceFactory.devices.ps000400000063.addObserver", "FlashStatus", "sdRefused.record");
      Element result = download(tuple("prSN62", overlay, "Disk"), tuple("prSN63", overlay, "Disk"));
      assertEquals("ERROR", result.getChild("state").stringValue());
      Element results = result.getChild("results");
      assertEquals("SUCCESS", results.getChild("deviceFactory.devices.ps000400000062").getChild("state").stringValue());
      assertEquals("ERROR", results.getChild("deviceFactory.devices.ps000400000063").getChild("state").stringValue());
      assertTrue(stored("127.0.0.62", "Disk", "sdOverlay.dsk").contains("/form { } def"));
      // queued, then one failed attempt and its retry (services.flash.NumberOfRetries = 1)
      Element calls = observer.getChild("_calls");
      assertEquals(3, calls.getNumChildren());
      assertTrue(calls.getChild(2).getChild(2).getChild("flashStatusString").stringValue().startsWith("Failed"));
   }

   @Test
   void overlaysAreCutAtTheirLastMarkerThatStartsAByte() throws Exception {
      // the bytes 20 C1 B0 and 0C 10 1F after the markers hold their hex digits across a byte boundary
      byte[] pcl5 = parsed("OverlayPCL5", "sdOdd.pcl", bytes("\u001B%-12345X@PJL JOB\n@PJL ENTER LANGUAGE = PCL\n\u001BE\nFORM\f\u001BE", 0x20, 0xC1, 0xB0));
      assertEquals("\nFORM", new String(pcl5, "ISO-8859-1"));
      String xl = new String(parsed("OverlayPCLXL", "sdOdd.pxl", bytes(xl("\n"), 0xC1, 0x01, 0x0C, 0x10, 0x1F)), "ISO-8859-1");
      assertTrue(xl.endsWith(") HP-PCL XL;1;1;\nDATA"), xl);
      assertTrue(xl.contains("\u0015\u0000\u0000\u0000\u00F8\u008C\\\u00FA\u0015\u0000\u0000\u0000"), xl);
   }

   @Test
   void pjlLinesEndedByCrLfAreStrippedFromOverlays() throws Exception {
      byte[] pcl5 = parsed("OverlayPCL5", "sdCrLf.pcl", bytes("\u001B%-12345X@PJL JOB\r\n@PJL ENTER LANGUAGE = PCL\r\n\u001BE\r\nFORM\f\u001BE"));
      assertEquals("\r\nFORM", new String(pcl5, "ISO-8859-1"));
      String xl = new String(parsed("OverlayPCLXL", "sdCrLf.pxl", bytes(xl("\r\n"), 0xC1, 0x01, 0x00)), "ISO-8859-1");
      assertTrue(xl.endsWith(") HP-PCL XL;1;1;\nDATA"), xl);
   }

   @Test
   void aFileOverTheCapacityOrToAStorageThePrinterLacksIsNotSent() throws Exception {
      Element result = download(tuple("prSN61", overlay, "Flash"), tuple("prSN62", overlay, "Flash"));
      Element ps = result.getChild("results").getChild("deviceFactory.devices.ps000400000061");
      assertEquals("ERROR", ps.getChild("state").stringValue(), result.print("r"));
      assertTrue(ps.getChild("failureReport").getChild("notEnoughMemory").hasChild("Flash"));
      assertFalse(Support.storage("127.0.0.61", "Flash").containsKey("integratedPort1/sdOverlay.fls"));
      Element lacking = result.getChild("results").getChild("deviceFactory.devices.ps000400000062");
      assertTrue(lacking.getChild("failureReport").getChild("noSuchStorage").hasChild("Flash"), result.print("r"));
   }
}
