package device.mfp;

import static org.junit.jupiter.api.Assertions.*;
import static services.Support.call;

import core.Element;
import core.IntegerElem;
import core.ListElem;
import core.MapElem;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.Test;

import services.Support;

/** The destinations of a multifunction device (GN object model) discovered from the stand-in (127.0.0.22). */
class DestinationRequestTest {
   @AfterAll
   static void stopStandIn() throws Exception {
      Support.stopStandIn();
   }

   @Test
   void removingADestinationTheDeviceDoesNotHaveGivesItsText() throws Exception {
      Support.discover("127.0.0.22");
      Element result = call("deviceFactory.devices.ps000400000022.emailDestinations", "remove", new MapElem().add("Name", "nobody"));
      // Removing a name the device does not hold answers exceptionText instead of throwing.
      assertEquals("No destination nobody", result.getChild("exceptionText").stringValue());
   }

   @Test
   void aColorUserNameLongerThanItsFieldIsRefused() throws Exception {
      Support.discover("127.0.0.22");
      String users = "deviceFactory.devices.ps000400000022.colorUsers";
      Element result = call(users, "add", new ListElem().add(new ListElem().add(new MapElem()
         .add("Name", "a.user.name.longer.than.its.field").add("Color", new IntegerElem(1)).add("Fixed", new IntegerElem(0)))));
      // A name that does not fit its field gives error DATA_ERROR. The colour user list still
      // holds only alice afterwards, so nothing was added.
      assertEquals("DATA_ERROR", result.getChild("error").stringValue());
      Element listed = call(users, "get");
      assertEquals(1, listed.getNumChildren());
      assertEquals("alice", listed.getChild(0).getChild("Name").stringValue());
   }
}
