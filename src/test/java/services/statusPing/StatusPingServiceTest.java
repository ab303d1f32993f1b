package services.statusPing;

import static org.junit.jupiter.api.Assertions.*;
import static services.Support.call;

import core.Element;
import core.ListElem;
import core.MapElem;
import core.ObjectStore;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import services.Support;

/** The status ping service against a print server on the device stand-in (127.0.0.64). */
class StatusPingServiceTest {
   static final String PS = "deviceFactory.devices.ps000400000064";

   @BeforeAll
   static void discover() throws Exception {
      Support.standIn();
      call("SyncDiscover", new MapElem().add("include addresses", new ListElem().add(new MapElem().add("address", "127.0.0.64"))));
      // substring(22) drops the 22-character "deviceFactory.devices.", leaving the device's key
      // under globals.deviceFactory.devices.
      assertTrue(ObjectStore.getElement("globals.deviceFactory.devices").hasChild(PS.substring(22)));
      call("statusPingService.Control", "startup");
   }

   @AfterAll
   static void stopStandIn() throws Exception {
      Support.stopStandIn();
   }

   @Test
   void pingOneDeviceAllDevicesAndReset() {
      assertTrue(call("StatusPing", PS).booleanValue());
      // Run applies StatusPing to every device, and its results are keyed by device path.
      Element all = call("statusPingService.Control", "Run", new MapElem().add("firstParam", "StatusPing"));
      assertEquals("SUCCESS", all.getChild("results").getChild(PS).getChild("state").stringValue());
      assertTrue(call(PS + ".reset", false, 1).booleanValue());
   }
}
