/*
 * Resets the print server, preferring an NPA write of Reset set to 1. It falls back to an SNMP
 * write of lexTimeToReset set to 0 when the device has no NPA address or the NPA path throws
 * NoSuchElementException. It returns TRUE only when the NPA write is sent and FALSE after the SNMP
 * write. With neither address it logs and throws NoSuchElementException.
 */
package device.lexPrintServer;

import commands.Command;

import core.BooleanElem;
import core.Element;
import core.ListElem;
import core.NoSuchElementException;
import core.ObjectStore;
import core.OperationElem;

import logging.Severity;

import util.ObjectModel;

public class ResetPrintServer extends OperationElem {

   public ResetPrintServer() { super(); }

   public Element eval(Element self, ListElem args) {

      Element device = ObjectModel.getDevice(self);
      // Set only after the NPA send returns, so the SNMP fallback always reports FALSE.
      boolean goodReset = false;

      try {
         if (ObjectStore.callMethod(device, "hasAddress",
                                    new ListElem().add("NPA")).booleanValue()) {

            Command resetCmd = (Command)
               ObjectStore.callMethod("commands", "newCommand",
                                      new ListElem().add("Navm.Request.Write"));
            resetCmd.setAttribute("Reset", "1");
            ObjectStore.callMethod("commands", "sendCommand",
                                   new ListElem().add(device).add(resetCmd));
            goodReset = true;
         }
         else throw (new NoSuchElementException()); // going to use SNMP
      }
      catch (NoSuchElementException e) {

         if (ObjectStore.callMethod(device, "hasAddress",
                                      new ListElem().add("SNMP"))
                                                          .booleanValue()) {
            Command resetCmd = (Command) ObjectStore.callMethod("commands",
               "newCommand", new ListElem().add("Snmp.Request.Write"));
            resetCmd.setAttribute("lexTimeToReset", "0");
            ObjectStore.callMethod("commands", "sendCommand",
                                  new ListElem().add(device).add(resetCmd));
         }
         else {
            ObjectModel.logWithDevice(device, "device", Severity.INFORMATION,
                  "Unable to reset the print server.");
            throw (new NoSuchElementException());
         }
      }

      return (BooleanElem.valueOf(goodReset));
   }

}
