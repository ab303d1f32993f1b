/*
 * Runs the device's _adapterAuthorizedState method and returns the child of that name from the
 * device; if any exception occurs it logs to both the general log and the device's log and returns
 * the null element.
 */
package device.lexPrintServer;

import core.Element;
import core.ListElem;
import core.NullElem;
import core.ObjectStore;
import core.OperationElem;

import logging.Severity;
import logging.log;

import util.ObjectModel;

public final class GetAdapterAuthorizedState extends OperationElem {


    public Element eval (Element dev, ListElem args) {
      try {
        ObjectStore.callMethod(dev, "_adapterAuthorizedState", ListElem.EMPTY_LIST);
        
        // The call's return value is not used; the result is read from the device afterwards.
        return dev.getChild("_adapterAuthorizedState");
      }
      catch (Exception e) {
        log.write(
            "device.passwordConformance",
            Severity.ERROR,
            "Error in setting device password.");
        ObjectModel.logWithDevice(
            dev,
            "device.passwordConformance",
            Severity.ERROR,
            "GetAuthorizedState:eval() ::: Error in getting device's authorized State. Details below:-\n "
                + e);
        return NullElem.getInstance();
      }
    }
}
