package deviceFactory;

import static org.junit.jupiter.api.Assertions.*;
import static services.Support.call;

import core.CompositeElem;
import core.Element;
import core.ListElem;
import core.MapElem;
import core.ObjectStore;

import java.io.File;
import java.nio.file.Files;
import java.util.Properties;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import services.Support;
import util.Parameter;

/**
 * Device factory persistence: the XML files (strategy 0) and the address files with rediscovery
 * (strategy 1), with print servers discovered from the device stand-in (127.0.0.64, .65).
 */
class DeviceFactoryPersistenceTest {
   static final String KEY = "ps000400000064";
   static final File DIR = new File(Parameter.get("directories.dataDir", "./data"), "devices");

   @BeforeAll
   static void discover() throws Exception {
      Support.standIn();
      call("SyncDiscover", new MapElem().add("include addresses", new ListElem().add(new MapElem().add("address", "127.0.0.64"))));
      assertTrue(devices().hasChild(KEY));
   }

   static Element devices() {
      return ObjectStore.getElement("globals.deviceFactory.devices");
   }

   @Test
   void xmlFilesKeepTheDevicesAcrossARestart() throws Exception {
      assertTrue(contains(call("deviceFactory.getPrimaryDevices"), KEY));
      Element before = devices().getChild(KEY);
      call("deviceFactory.persist");
      assertTrue(Files.readString(new File(DIR, KEY).toPath()).contains("<CompositeElem name=\"" + KEY + "\""));

      devices().removeChild(KEY);
      call("deviceFactory.restore");
      CompositeElem after = (CompositeElem) devices().getChild(KEY);
      assertEquals(((CompositeElem) before).getEnclosure(), after.getEnclosure());
      assertEquals(before.getChild("name").stringValue(), after.getChild("name").stringValue());
      assertEquals("retrievedViaDfp", after.getChild("dateLastDiscovered").stringValue());
   }

   @Test
   void theObserversWriteAndDeleteOneDeviceAndALeftBackupIsRolledBack() throws Exception {
      call("deviceFactory.persistenceObserver.startObserving");
      try {
         call("deviceFactory.persist");
         // a session that never ended: the files are in the backup and the main directory is gone
         File backup = new File(DIR.getPath() + "Backup");
         assertTrue(DIR.renameTo(backup));
         Element copy = ObjectStore.instantiate("Printer", null);
         copy.addChild("name", new core.StringElem("obsPrinter"));
         devices().addChild("obsPrinter", copy);
         call("deviceFactory.notifyObservers", "newDevice", "deviceFactory.devices.obsPrinter");
         assertFalse(backup.exists());
         assertTrue(new File(DIR, KEY).isFile());
         assertTrue(new File(DIR, "obsPrinter").isFile());

         devices().removeChild("obsPrinter");
         call("deviceFactory.notifyObservers", "deviceRemoved", "deviceFactory.devices.obsPrinter");
         assertFalse(new File(DIR, "obsPrinter").exists());
      } finally {
         call("deviceFactory.persistenceObserver.stopObserving");
      }
   }

   @Test
   void addressFilesAndRediscovery() throws Exception {
      String key = "ps000400000065";
      call("discoveryService.Control", "run", new MapElem().add("type", "specified").add("taskId", "dfRediscovery").add("data", new MapElem()
         .add("include addresses", new ListElem().add(new MapElem().add("address", "127.0.0.65")
            .add("readCommunityName", "public").add("writeCommunityName", "private")))));
      assertTrue(devices().hasChild(key));
      File addresses = new File(Parameter.get("directories.workingDir"), "dfAddresses.properties");
      Parameter.set("addresses.fileName", addresses.getPath());
      Parameter.set("ipxAddresses.fileName", new File(Parameter.get("directories.workingDir"), "dfIpx.properties").getPath());
      Parameter.set("deviceFactory.persistenceStrategy", 1);
      try {
         call("deviceFactory.persist");
         Properties saved = new Properties();
         saved.load(Files.newInputStream(addresses.toPath()));
         assertEquals("public,private,PrintServer", saved.getProperty("127.0.0.65"));

         devices().removeChild(key);
         call("deviceFactory.restore");
         assertTrue(devices().hasChild(key));
      } finally {
         Parameter.set("deviceFactory.persistenceStrategy", 0);
      }
   }

   static boolean contains(Element list, String value) {
      for (int i = 0; i < list.getNumChildren(); i++)
         if (list.getChild(i).stringValue().equals(value)) return true;
      return false;
   }
}
