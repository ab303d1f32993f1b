package core;

/**
 * Object method addObserver(event, methodPath[, userData]): registers the method to be called
 * when the object notifies the event.
 */
public class AddObserverMethod extends OperationElem {
   public Element eval(Element parent, ListElem params) {
      if (params.getNumChildren() > 2) {
         Events.register(parent, params.getChild(0).stringValue(), params.getChild(1).stringValue(), params.getChild(2));
      } else {
         Events.register(parent, params.getChild(0).stringValue(), params.getChild(1).stringValue());
      }
      return NullElem.getInstance();
   }
}
