/*
 * Runs the session-level rule named by the constructor's first argument, branching on that string
 * in eval. The observer commands share a static list of Entry records, guarded by the class lock.
 * One stored ObserverElem exists per observer and session, and it is reused for each further
 * (object, event) pair. When its last pair goes, drop removes it from the list and from
 * _observers. RemoveAllObservers collects a session's entries under the lock, then unregisters
 * each pair with Events.
 */
package core;

import java.util.Vector;

import purple.CoreObserver;
import purple.CoreSessionLocal;

/**
 * The rules a CoreSession calls by name (Instantiate, CallMethod, SetAttribute, AddObserver,
 * RemoveObserver, RemoveAllObservers) and the members instantiate and _released of the class
 * Session, picked by the constructor argument. A client's observer becomes an ObserverElem stored
 * as _observers.observer:N, the method path Events calls.
 */
public class SessionRule extends OperationElem {

   public Element eval(Element parent, ListElem args) {
      if (_command.equals("Instantiate")) {
         // Type and name are removed from args, so only the constructor arguments remain for
         // instantiate.
         String type = args.removeChild(0).stringValue();
         String name = args.removeChild(0).stringValue();
         ObjectStore.setAttribute(name, ObjectStore.instantiate(type, args));
      }
      else if (_command.equals("CallMethod")) {
         String object = args.removeChild(0).stringValue();
         // After both removals, args holds only the method's own arguments.
         String method = args.removeChild(0).stringValue();
         return ObjectStore.callMethod(object, method, args);
      }
      else if (_command.equals("SetAttribute")) {
         // The value at index 2 is removed first, so the object name and attribute name stay at
         // indexes 0 and 1.
         Element value = args.removeChild(2);
         ObjectStore.setAttribute(args.getChild(0).stringValue(), args.getChild(1).stringValue(), value);
      }
      else if (_command.equals("AddObserver") || _command.equals("RemoveObserver")) {
         Element object = ObjectStore.getObject(args.getChild(0).stringValue());
         String event = args.getChild(1).stringValue();
         // The observer is paired with the session stored on the current task, and find matches on
         // both.
         ObserverElem observer = new ObserverElem((CoreObserver)args.getChild(2).objectValue(),
            (CoreSessionLocal)Task.getCurrentTask().getAttribute("session"));
         if (_command.equals("AddObserver")) {
            // register returns the path Events will call, for example _observers.observer:0 for
            // the first entry ever made.
            Events.register(object, event, register(observer, object, event));
         }
         else {
            String path = unregister(observer, object, event);
            // A null path means no matching registration existed, so Events is not touched.
            if (path != null) {
               Events.unregister(object, event, path);
            }
         }
      }
      else if (_command.equals("RemoveAllObservers")) {
         Object session = args.getChild(0).objectValue();
         // Entries are dropped under the lock; the Events calls below run on the returned entries
         // outside it.
         Vector removed = removeAll(session);
         for (int i = 0; i < removed.size(); i++) {
            Entry entry = (Entry)removed.elementAt(i);
            for (int j = 0; j < entry._registrations.size(); j++) {
               Object[] r = (Object[])entry._registrations.elementAt(j);
               Events.unregister((Element)r[0], (String)r[1], entry._path);
            }
         }
      }
      else if (_command.equals("Session.instantiate")) {
         ObjectStore.setAttribute(parent, "address", args.removeChild(0));
      }
      else if (_command.equals("Session._released")) {
         parent.getParent().removeChild(parent.getName());
      }
      return NullElem.getInstance();
   }

   /** Returns the path of the session's ObserverElem for this observer (stored when new). */
   private static synchronized String register(ObserverElem observer, Element object, String event) {
      // Repeating an (object, event) pair appends it again, so each copy needs its own unregister.
      Entry entry = find(observer);
      if (entry == null) {
         // _lastId only grows, so ids are never reused: the second entry made is observer:1.
         entry = new Entry(observer, "observer:" + _lastId++);
         ObjectStore.setAttribute(entry._path, observer);
         _entries.addElement(entry);
      }
      entry._registrations.addElement(new Object[] { object, event });
      return entry._path;
   }

   /** Forgets one registration; returns the observer's path, or null when it had none. */
   private static synchronized String unregister(ObserverElem observer, Element object, String event) {
      Entry entry = find(observer);
      for (int i = 0; entry != null && i < entry._registrations.size(); i++) {
         Object[] r = (Object[])entry._registrations.elementAt(i);
         if (r[0] == object && r[1].equals(event)) {
            entry._registrations.removeElementAt(i);
            // Emptying the list drops the entry and its stored element, but the path is still
            // returned so the caller unregisters it from Events.
            if (entry._registrations.isEmpty()) {
               drop(entry);
            }
            return entry._path;
         }
      }
      return null;
   }

   /** Forgets and returns every entry of the session. */
   private static synchronized Vector removeAll(Object session) {
      Vector removed = new Vector();
      // Loops over a copy, because drop removes from _entries during the loop.
      Vector entries = new Vector(_entries);
      for (int i = 0; i < entries.size(); i++) {
         Entry entry = (Entry)entries.elementAt(i);
         if (entry._observer.getSession() == session) {
            drop(entry);
            removed.addElement(entry);
         }
      }
      return removed;
   }

   /**
    * Not synchronized itself; it is called only from the synchronized methods.
    */
   private static Entry find(ObserverElem observer) {
      for (int i = 0; i < _entries.size(); i++) {
         Entry entry = (Entry)_entries.elementAt(i);
         if (entry._observer.equals(observer) && entry._observer.getSession() == observer.getSession()) {
            return entry;
         }
      }
      return null;
   }

   private static void drop(Entry entry) {
      _entries.removeElement(entry);
      // _name is the key under _observers, while _path is the full dotted path.
      ObjectStore.getAttribute("_observers").removeChild(entry._name);
   }

   /** A stored ObserverElem and the (object, event) pairs it is registered for. */
   private static final class Entry {
      final ObserverElem _observer;
      final String _name, _path;
      final Vector _registrations = new Vector();

      Entry(ObserverElem observer, String name) {
         _observer = observer;
         _name = name;
         _path = "_observers." + name;
      }
   }

   public SessionRule(ListElem args) {
      _command = args.getChild(0).stringValue();
   }

   private final String _command;
   /**
    * Shared by every SessionRule instance and guarded by the class lock.
    */
   private static final Vector _entries = new Vector();
   private static long _lastId = 0;
}
