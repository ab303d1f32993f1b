package device.lexPrintServer;

import core.BooleanElem;
import core.Element;
import core.LazyEvalElem;
import core.ListElem;
import core.NoSuchElementException;
import core.ObjectStore;

/**
 * return true if the adapter supports set and get password variables <br>
 * 
 * Signature: evalute() 
 * <br>Returns:Boolean
 */
public class AdapterPasswordSupport extends LazyEvalElem {

  /**
   * determines if the adapter supports set and get password <br>
   * The result is also cached on the parent under this element's name. */
  public Element eval (Element parent, ListElem args) {
    // Only NoSuchElementException is caught, so any other failure from getVariable propagates and
    // stores nothing on the parent.
    try {
      Element adapterPasswordSupport = ObjectStore.callMethod(parent,
          "getVariable",
          new ListElem().add("adapter.password"));
      // The exception will be thrown if the child does not exist
      adapterPasswordSupport.getChild("adapter.password");
      // The adapter supports set and get password
      parent.addChild(getName(), BooleanElem.TRUE);
      // Each branch stores the same value it returns, so the parent's child under this name always
      // matches the result.
      return BooleanElem.TRUE;
    } catch (NoSuchElementException e) {
      // The device does not support set and get password
      parent.addChild(getName(), BooleanElem.FALSE);
      return BooleanElem.FALSE;
    }
  }
}
