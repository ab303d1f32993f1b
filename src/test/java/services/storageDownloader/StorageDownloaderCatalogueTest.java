package services.storageDownloader;

import static org.junit.jupiter.api.Assertions.*;
import static services.Support.call;

import core.Element;
import core.MapElem;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;

import org.junit.jupiter.api.Test;

import services.Support;
import util.Parameter;

class StorageDownloaderCatalogueTest {
   static final File DIR = new File(Parameter.get("directories.workingDir"), "sdCatalogue");

   static String file(String name, byte[] content) throws Exception {
      DIR.mkdirs();
      Files.write(new File(DIR, name).toPath(), content);
      return "sdCatalogue/" + name;
   }

   /** A binary Type 1 font: one text segment, one binary segment, the end marker. */
   static byte[] pfb() throws Exception {
      ByteArrayOutputStream o = new ByteArrayOutputStream();
      byte[] text = "%!PS-AdobeFont-1.0: SdFont\n".getBytes();
      o.write(new byte[] {(byte) 0x80, 1, (byte) text.length, 0, 0, 0});
      o.write(text);
      o.write(new byte[] {(byte) 0x80, 2, 3, 0, 0, 0, 1, 2, (byte) 0xFF, (byte) 0x80, 3});
      return o.toByteArray();
   }

   static Element configure(String command, Object... args) {
      Object[] all = new Object[args.length + 1];
      all[0] = command;
      System.arraycopy(args, 0, all, 1, args.length);
      return call("storageDownloaderService.Configure", all);
   }

   static Element add(String type, String path) {
      return configure("Add", new MapElem().add("type", type).add("path", path).add("description", type));
   }

   @Test
   void catalogue() throws Exception {
      Element observer = Support.recorder("sdCatalogueObserver");
      call("storageDownloaderService.addObserver", "change", "sdCatalogueObserver.record");
      String pjl = "\u001B%-12345X@PJL JOB\r\n@PJL ENTER LANGUAGE = PCL\r\n";
      Element ps = add("OverlayPS", file("sdLogo.ps", "%!PS\nshowpage\n".getBytes()));
      Element t1 = add("FontType1", file("sdFont.pfb", pfb()));
      Element bitmap = add("FontPCLBitmapped", file("sdBitmap.sfp", new byte[] {27, ')', 's', '6', '4', 'W'}));
      Element pcl5 = add("OverlayPCL5", file("sdForm.pcl", (pjl + "\u001BE\r\nFORM\f\u001BE").getBytes("ISO-8859-1")));
      Element pclxl = add("OverlayPCLXL", file("sdForm.pxl", (pjl + ") HP-PCL XL;2;0\r\n" + "x".repeat(71) + "AB\u00C1\u0001")
            .getBytes("ISO-8859-1")));
      for (Element e : new Element[] {ps, t1, bitmap, pcl5, pclxl}) {
         assertFalse(e.hasChild("Error"), e.print("added"));
      }
      // a Type 1 font is kept as its ASCII form, PCL overlays without their PJL header
      assertEquals("sdCatalogue/sdFont.PFA", t1.getChild("path").stringValue());
      assertEquals("%!PS-AdobeFont-1.0: SdFont\n0102ff\n", Files.readString(new File(DIR, "sdFont.PFA").toPath()));
      assertEquals("sdCatalogue/sdForm.prn", pcl5.getChild("path").stringValue());
      assertTrue(new File(DIR, "sdForm.prn").length() > 0);

      String psId = ps.getChild("fileId").stringValue();
      assertEquals("sdCatalogue/sdLogo.ps", configure("Get", new MapElem().add("fileId", psId)).getChild("path").stringValue());
      assertTrue(configure("List").hasChild(t1.getChild("fileId").stringValue()));
      assertTrue(configure("CheckExistence", new MapElem().add("type", "FontType1").add("name", "sdFont")).booleanValue());
      assertFalse(configure("CheckExistence", new MapElem().add("type", "OverlayPS").add("name", "sdFont")).booleanValue());
      assertTrue(configure("ListStorageDownloaderTypes").hasChild("OverlayPCLXL"));

      configure("Remove", new MapElem().add("fileId", psId));
      assertFalse(new File(DIR, "sdLogo.ps").exists());
      assertFalse(configure("List").hasChild(psId));
      Element calls = observer.getChild("_calls");
      assertEquals("Saved", calls.getChild(0).getChild(2).getChild(0).stringValue());
      Element last = calls.getChild(calls.getNumChildren() - 1).getChild(2);
      assertEquals("Removed", last.getChild(0).stringValue());
      assertEquals(psId, last.getChild(1).stringValue());

      configure("RemoveAll");
      assertEquals(0, configure("List").getNumChildren());
      assertFalse(new File(DIR, "sdFont.PFA").exists());
   }

   @Test
   void refusedFiles() throws Exception {
      assertEquals("FileShort", add("OverlayPS", file("sdEmpty.ps", new byte[0])).getChild("Error").stringValue());
      File outside = new File(DIR.getAbsoluteFile().getParentFile().getParentFile(), "sdOutside.ps");
      Files.write(outside.toPath(), "%!PS\n".getBytes());
      assertEquals("FileAdditionError", add("OverlayPS", "../sdOutside.ps").getChild("Error").stringValue());
      outside.delete();
      assertEquals("FileAdditionError", add("OverlayPS", "sdCatalogue/sdMissing.ps").getChild("Error").stringValue());
      assertEquals("FileCouldNotBeParsed", add("FontType1", file("sdBroken.pfb", "not a font".getBytes())).getChild("Error").stringValue());
      assertFalse(new File(DIR, "sdBroken.pfb").exists());
   }
}
