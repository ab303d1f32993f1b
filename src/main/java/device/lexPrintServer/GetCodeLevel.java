/*
 * Reads the adapter code level from the device that contains the given element, using the new code
 * level variable instead when the first reads 00.00.00. The value is returned directly, or, when
 * caching was switched on at construction, first stored on the given element under this element's
 * name and then read back from there.
 */
package device.lexPrintServer;

import core.Element;
import core.ExceptionElem;
import core.LazyEvalElem;
import core.ListElem;
import core.NoSuchElementException;
import core.ObjectStore;

import util.ObjectModel;

public class GetCodeLevel extends LazyEvalElem {

  /**
   * Taken from the first constructor argument; stays false when there is none.
   */
  boolean _cache  = false;

  public Element eval (Element dev, ListElem args) {
    String variableName = "adapter.codeLevel";
    Element device = ObjectModel.getDevice(dev);
    Element codeLevel = ObjectStore.callMethod(device, "getVariable", 
        new ListElem().add(variableName)) ;
    // Note: If the code level is 00.00.00,
    // then get the value of newCodeLevel
    if (codeLevel.getChild(variableName).stringValue().equals("00.00.00")) {
      variableName = "adapter.newCodeLevel";
      codeLevel = ObjectStore.callMethod(device, "getVariable", 
          new ListElem().add(variableName)) ;
    }
    if (_cache) {
      try {
        dev.addChild(
            getName(), 
            codeLevel.getChild(variableName));
      }
      catch (NoSuchElementException e) {
        dev.addChild(getName(), ExceptionElem.getNoSuchElementException());
      }
      return dev.getChild(getName());
    }
    else {
      return codeLevel.getChild(variableName);
    }
  }
  
  public GetCodeLevel (ListElem subs) {
    try {
      _cache  = subs.getChild(0).booleanValue();
    }
    catch (NoSuchElementException e) {}
  }

}
