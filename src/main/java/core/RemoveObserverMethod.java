/*
 * Unregisters the given method path from the event on the receiving object and returns the null
 * element.
 */
package core;

/**
 * Object method removeObserver(event, methodPath).
 */
public class RemoveObserverMethod extends OperationElem {
   public Element eval(Element parent, ListElem params) {
      Events.unregister(parent, params.getChild(0).stringValue(), params.getChild(1).stringValue());
      return NullElem.getInstance();
   }
}
