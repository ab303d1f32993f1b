package device.mfp;

import static org.junit.jupiter.api.Assertions.*;
import static services.Support.call;

import core.Element;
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
      assertEquals("No destination nobody", result.getChild("exceptionText").stringValue());
   }
}
