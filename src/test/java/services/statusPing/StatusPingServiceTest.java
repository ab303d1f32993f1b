package services.statusPing;

import static org.junit.jupiter.api.Assertions.*;
import static services.Support.call;

import core.Element;
import core.ListElem;
import core.MapElem;
import core.ObjectStore;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

import services.Support;
import util.Parameter;

/** The status ping service against a print server on the device stand-in (127.0.0.64). */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class StatusPingServiceTest {
   static final String PS = "deviceFactory.devices.ps000400000064";

   @BeforeAll
   static void discover() throws Exception {
      Support.standIn();
      call("SyncDiscover", new MapElem().add("include addresses", new ListElem().add(new MapElem().add("address", "127.0.0.64"))));
      assertTrue(ObjectStore.getElement("globals.deviceFactory.devices").hasChild(PS.substring(22)));
      call("statusPingService.Control", "startup");
   }

   @AfterAll
   static void stopStandIn() throws Exception {
      Support.stopStandIn();
   }

   @Test
   @Order(1)
   void pingOneDeviceAllDevicesAndReset() {
      assertTrue(call("StatusPing", PS).booleanValue());
      Element all = call("statusPingService.Control", "Run", new MapElem().add("firstParam", "StatusPing"));
      assertEquals("SUCCESS", all.getChild("results").getChild(PS).getChild("state").stringValue());
      assertTrue(call(PS + ".reset", false, 1).booleanValue());
   }

   @Test
   @Order(2)
   void aDeviceThatDoesNotAnswerFails() throws Exception {
      Support.drop("127.0.0.64", 1000);
      try {
         assertFalse(call("StatusPing", PS).booleanValue());
         Element one = call("statusPingService.Control", "run", new MapElem().add("firstParam", PS));
         assertEquals("ERROR", one.getChild("state").stringValue());
      } finally {
         Support.drop("127.0.0.64", 0);
      }
   }

   @Test
   void theRuleSchedulesItselfByStatusPingInterval() {
      Parameter.set("device.statusPing.interval", 5);
      try {
         new device.StatusPingRule();
         Element handle = ObjectStore.getAttribute("_scheduledGlobalRules.StatusPing");
         call("Scheduler.unschedule", handle);
      } finally {
         Parameter.set("device.statusPing.interval", 0);
      }
   }
}
