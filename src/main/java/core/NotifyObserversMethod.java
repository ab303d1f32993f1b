package core;

/**
 * Object method notifyObservers(event, data): calls each method registered for the event with
 * (object, event, data[, userData]).
 */
public class NotifyObserversMethod extends OperationElem {
   public Element eval(Element parent, ListElem params) {
      Events.notify(parent, params.getChild(0).stringValue(), params.getChild(1));
      return NullElem.getInstance();
   }
}
