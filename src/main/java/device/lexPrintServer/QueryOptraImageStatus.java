/*
 * Reads scanner and fax status from the device through _getVariable and combines them into one
 * status element, choosing setting names and merge helper by the device's mfpSupportVersion
 * capability. Level 2 passes both raw status values to the first handler; level 4 first condenses
 * the scanner status into a short list of one entry plus its category label. Any other level, and
 * any ObjectStoreException along the way, is logged against the device and rethrown.
 */
package device.lexPrintServer;

import commands.GnXmlAlertHandler;
import commands.MaconXmlAlertHandler;

import core.Element;
import core.LazyEvalElem;
import core.ListElem;
import core.ObjectStore;
import core.ObjectStoreException;
import core.StringElem;

import logging.Severity;

import util.ObjectModel;

/**
 * This Lazy evaluation element queries the devices for the status of Optra Image 
 * related processes like scan and fax.<br>
 * Signature - evaluate()</br>
 * Return - Element
 **/
public class QueryOptraImageStatus extends LazyEvalElem {
  public Element eval (Element devDir, ListElem args) 
      throws ObjectStoreException {
    Element dev = ObjectModel.getDevice(devDir);
    try {
      Element supportLevel = dev.getChild("capabilities")
          .getChild("mfpSupportVersion");

      if (supportLevel.intValue() == 2) // Macon
      {
        String scannerSettingName = "macon.scannerStatus";
        // Each read takes the named setting from the _getVariable result and then its value child.
        Element scannerStatus = ObjectStore.callMethod(dev, "_getVariable",
                                                       new ListElem()
                                                           .add(scannerSettingName))
                                           .getChild(scannerSettingName)
                                           .getChild("value");
        String faxSettingName = "macon.faxStatus";
        Element faxStatus = ObjectStore.callMethod(dev, "_getVariable",
                                                   new ListElem()
                                                       .add(faxSettingName))
                                       .getChild(faxSettingName)
                                       .getChild("value");

        return MaconXmlAlertHandler.mergeSynchronousStatus(scannerStatus, faxStatus);
      } else if (supportLevel.intValue() == 4) // GN
      {
        String scannerSettingName = "gn.scannerStatus";
        Element scannerStatus = ObjectStore.callMethod(dev, "_getVariable",
                                                       new ListElem()
                                                           .add(scannerSettingName))
                                           .getChild(scannerSettingName)
                                           .getChild("value");
        // Statuses, then warnings, then IRs are checked in that order, each non-empty one writing
        // its first entry at index 0 and a category label at index 1; with none of them populated
        // the list stays empty.
        Element scannerData = new ListElem();
        if (scannerStatus.getChild("statuses").getNumChildren() > 0) {
          scannerData.addChild(0, scannerStatus.getChild("statuses").getChild(0));
          scannerData.addChild(1, new StringElem("scanner"));
        }
        if (scannerStatus.getChild("warnings").getNumChildren() > 0) {
          scannerData.addChild(0, scannerStatus.getChild("warnings").getChild(0));
          scannerData.addChild(1, new StringElem("scannerWarning"));
        }
        if (scannerStatus.getChild("IRs").getNumChildren() > 0) {
          scannerData.addChild(0, scannerStatus.getChild("IRs").getChild(0));
          scannerData.addChild(1, new StringElem("scannerIR"));
        }

        String faxSettingName = "gn.faxStatus";
        Element faxStatus = ObjectStore.callMethod(dev, "_getVariable",
                                                   new ListElem()
                                                       .add(faxSettingName))
                                       .getChild(faxSettingName)
                                       .getChild("value");

        return GnXmlAlertHandler.mergeSynchronousStatus(scannerData, faxStatus); 
      }
      else {
        // Unknown support levels are raised as ObjectStoreException so they are logged and
        // rethrown by the handler below.
        throw new ObjectStoreException();
      }
    } catch (ObjectStoreException e) {
      ObjectModel.logWithDevice(dev, "objectModel.read",
                                Severity.ERROR,
                                "Unable to query scanner status.",
                                e);
      // Rethrown after logging, so callers still see the failure.
      throw e;
    }
  }
}
