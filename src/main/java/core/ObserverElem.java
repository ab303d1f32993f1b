/*
 * Operation that forwards an object event to a CoreObserver through a CoreSessionLocal. It expects
 * params in the order object, event name, event data. It turns the object into its name relative
 * to globals, externalizes the data and sends all of it through the session. It always returns
 * NullElem; if the data cannot be externalized it is logged and replaced by NullElem, and a send
 * that throws ObjectStoreException is ignored.
 */
package core;

import logging.Severity;
import logging.log;

import purple.CoreObserver;
import purple.CoreSessionLocal;

class ObserverElem extends OperationElem {

   public boolean equals(Object other) {
      // Identity of an observer element depends only on the wrapped observer; the session plays no
      // part in equals or hashCode.
      return (other instanceof ObserverElem)
      ? _observer.equals(((ObserverElem)other)._observer)
      : false;
   }

   public int hashCode() {
      return 37 * 17 + _observer.hashCode();
   }

   public Element eval(Element parent, ListElem params) {
      // ObjectStore.getName throws NotSupportedException when the object has no globals ancestor,
      // and that exception is not caught here.
      String objectName = ObjectStore.getName(params.getChild(0));
      String eventName = params.getChild(1).stringValue();
      Element eventData;
      try {
         // Externalizing with a null parent produces a detached copy that is suitable for sending.
         eventData = params.getChild(2).externalize(null);
      }
      catch (NotSupportedException e) {
         log.write("purple.session", Severity.ERROR,
         "Event data cannot be externalized: object="+objectName+" event="+eventName);
         eventData = NullElem.getInstance();
      }
      try {
         _session.sendEvent(_observer, objectName, eventName, eventData);
      }
      catch (ObjectStoreException e) {
      }
      return NullElem.getInstance();
   }

   public String toString() {
      StringBuffer sb = new StringBuffer();
      sb.append(super.toString()).append(": ").append(_observer);
      return sb.toString();
   }

   CoreSessionLocal getSession() {
      return _session;
   }

   public ObserverElem(CoreObserver observer, CoreSessionLocal session) {
      super();
      _observer = observer;
      _session = session;
   }

   private final CoreObserver _observer;
   private final CoreSessionLocal _session;
}
