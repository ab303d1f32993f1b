/*
 * Tests device factory persistence. With strategy 0, one file per device goes in the devices data
 * directory. With strategy 1, address properties files are written and restore rediscovers from
 * them. persist writes the device tree and restore reads it back into
 * globals.deviceFactory.devices. The persistence observer, while observing, writes or deletes a
 * device's file when newDevice or deviceRemoved is notified. The last test runs the server in a
 * separate JVM and checks that its devices survive a restart.
 */
package deviceFactory;

import static org.junit.jupiter.api.Assertions.*;
import static services.Support.call;

import core.Element;
import core.ListElem;
import core.MapElem;
import core.ObjectStore;
import core.StringElem;

import java.io.File;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;


import purple.CoreServiceFactory;
import purple.CoreSession;
import services.Support;
import util.Parameter;

/**
 * Device factory persistence: the XML files (strategy 0) and the address files with rediscovery
 * (strategy 1), with print servers discovered from the device stand-in (127.0.0.64, .65).
 */
class DeviceFactoryPersistenceTest {
   static final String KEY = "ps000400000064";
   /**
    * The devices directory under directories.dataDir, or under ./data when that parameter is
    * unset.
    */
   static final File DIR = new File(Parameter.get("directories.dataDir", "./data"), "devices");

   @BeforeAll
   static void discover() throws Exception {
      Support.standIn();
      // Discovers the print server at .64, whose key KEY most tests use.
      call("SyncDiscover", new MapElem().add("include addresses", new ListElem().add(new MapElem().add("address", "127.0.0.64"))));
      assertTrue(devices().hasChild(KEY));
   }

   @AfterAll
   static void stopStandIn() throws Exception {
      Support.stopStandIn();
   }

   static Element devices() {
      return ObjectStore.getElement("globals.deviceFactory.devices");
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
         // After the newDevice notification, the backup is gone and both the earlier device and
         // the new one have files.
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
      // Both address files go in directories.workingDir. They are set before strategy 1 is
      // switched on, and the finally block sets the strategy back to 0.
      File addresses = new File(Parameter.get("directories.workingDir"), "dfAddresses.properties");
      Parameter.set("addresses.fileName", addresses.getPath());
      File ipx = new File(Parameter.get("directories.workingDir"), "dfIpx.properties");
      Parameter.set("ipxAddresses.fileName", ipx.getPath());
      Parameter.set("deviceFactory.persistenceStrategy", 1);
      // IPX cannot run here: a primary device that only has an IPX address
      devices().addChild("dfIpxDevice", new MapElem().add("transportAddresses", new MapElem()
         .add("IPX", new MapElem().add("ipxAddress", "00000001:000400000066"))));
      try {
         call("deviceFactory.persist");
         devices().removeChild("dfIpxDevice");
         Properties saved = new Properties();
         saved.load(Files.newInputStream(addresses.toPath()));
         // Each IP address line holds the read community, the write community and the device kind,
         // separated by commas.
         assertEquals("public,private,PrintServer", saved.getProperty("127.0.0.65"));
         saved.clear();
         saved.load(Files.newInputStream(ipx.toPath()));
         // The colon in the network:node address becomes an underscore in the property key.
         assertTrue(saved.containsKey("00000001_000400000066"), saved.toString());

         devices().removeChild(key);
         // restore rediscovers .65 from the address file, after the device itself was removed.
         call("deviceFactory.restore");
         assertTrue(devices().hasChild(key));
      } finally {
         Parameter.set("deviceFactory.persistenceStrategy", 0);
      }
   }

   @Test
   void aRestoredPrinterHasTheMembersOfItsClassAndAnswersItsStatusPing() throws Exception {
      call("SyncDiscover", new MapElem().add("include addresses", new ListElem().add(new MapElem().add("address", "127.0.0.28")))
         .add("adapter types", new ListElem().add("Generic SNMP")));
      call("deviceFactory.persist");
      devices().removeChild("prSN28");
      call("deviceFactory.restore");
      // A device read from a file carries retrievedViaDfp as its discovery date. The status ping
      // then shows the restored printer works.
      assertEquals("retrievedViaDfp", devices().getChild("prSN28").getChild("dateLastDiscovered").stringValue());
      assertTrue(call("CallMethod", "deviceFactory.devices.prSN28", "_statusPing").booleanValue());

      // a printer behind a print server, read whole by a client, comes back while it does not answer
      Support.discover("127.0.0.21");
      // Reading prSN21 whole as a client does is what this part checks. With .21 answering
      // nothing, restore must still bring it back.
      call("deviceFactory.devices.prSN21");
      call("deviceFactory.persist");
      devices().removeChild("prSN21");
      Support.drop("127.0.0.21", 100);
      try {
         call("deviceFactory.restore");
      } finally {
         Support.drop("127.0.0.21", 0);
      }
      assertTrue(devices().hasChild("prSN21"));
   }

   @Test
   void aRestoredDeviceKeepsTheLineBreaksOfItsValues() throws Exception {
      devices().getChild(KEY).addChild("description", new StringElem("first line\nsecond line"));
      call("deviceFactory.persist");
      devices().removeChild(KEY);
      call("deviceFactory.restore");
      assertEquals("first line\nsecond line", devices().getChild(KEY).getChild("description").stringValue());
   }

   @Test
   void aDeviceFileThatCannotBeFlushedIsReportedAsAFailure(@TempDir Path dir) throws Exception {
      // a new device's file on a full disk: its data fits the writer's buffer and is written on close
      File full = new File(DIR, "dfFullDisk");
      Files.createSymbolicLink(full.toPath(), new File("/dev/full").toPath());
      devices().addChild("dfFullDisk", ObjectStore.instantiate("Printer", null));
      boolean wasEnabled = Support.logTo(dir, "df.log");
      call("deviceFactory.persistenceObserver.startObserving");
      try {
         call("deviceFactory.notifyObservers", "newDevice", "deviceFactory.devices.dfFullDisk");
      } finally {
         call("deviceFactory.persistenceObserver.stopObserving");
         Support.endLogTo(wasEnabled);
         devices().removeChild("dfFullDisk");
         full.delete();
      }
      String text = Files.readString(dir.resolve("df.log"));
      assertTrue(text.contains("No space left on device"), text);
   }

   /** Starts the server in dir in its own JVM, as the README does, and waits until it serves. */
   static Process startServer(File dir, int port) throws Exception {
      File output = new File(dir, "out.txt");
      // The child JVM uses this JVM's java and class path, with dir as its working directory. Its
      // output and errors go to out.txt.
      Process server = new ProcessBuilder(System.getProperty("java.home") + "/bin/java",
         "-cp", System.getProperty("java.class.path"), "-Djava.rmi.server.hostname=127.0.0.1",
         "-Drmi.registry.port=" + port, "server.Server").directory(dir).redirectErrorStream(true).redirectOutput(output).start();
      // Polls every 100 ms, up to 600 times (60 s), until out.txt says Server started or the
      // process exits. The process is returned either way.
      for (int i = 0; i < 600 && server.isAlive() && !(output.exists() && Files.readString(output.toPath()).contains("Server started")); i++) {
         Thread.sleep(100);
      }
      return server;
   }

   @Test
   void theServerFindsItsDevicesAgainAfterARestart() throws Exception {
      File dir = Files.createTempDirectory("dfRestart").toFile();
      int port;
      // Port 0 asks the system for a free port. The socket is closed at once so the server can
      // bind that port for its RMI registry.
      try (ServerSocket s = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
         port = s.getLocalPort();
      }
      Process server = startServer(dir, port);
      try {
         CoreSession session = CoreServiceFactory.getInstance().getCoreService("127.0.0.1", port).requestSession("");
         session.callRule("SyncDiscover", new ListElem().add(new MapElem().add("include addresses",
            new ListElem().add(new MapElem().add("address", "127.0.0.64")))));
         session.releaseSession();
         // Stopping the process must leave the device file under work/data/devices of the server's
         // directory.
         server.destroy();
         assertTrue(server.waitFor(60, TimeUnit.SECONDS));
         assertTrue(new File(dir, "work/data/devices/" + KEY).isFile());

         server = startServer(dir, port);
         session = CoreServiceFactory.getInstance().getCoreService("127.0.0.1", port).requestSession("");
         // The second server answers the device as primary and marks it retrievedViaDfp, so it
         // came from the file rather than from a new discovery.
         assertTrue(contains(session.callMethod("deviceFactory", "getPrimaryDevices", new ListElem()), KEY));
         assertEquals("retrievedViaDfp", session.getAttribute("deviceFactory.devices." + KEY, "dateLastDiscovered").stringValue());
         session.releaseSession();
      } finally {
         server.destroy();
         server.waitFor(60, TimeUnit.SECONDS);
      }
   }

   /**
    * Compares each child's string value with value, and answers false for an empty list.
    */
   static boolean contains(Element list, String value) {
      for (int i = 0; i < list.getNumChildren(); i++)
         if (list.getChild(i).stringValue().equals(value)) return true;
      return false;
   }
}
