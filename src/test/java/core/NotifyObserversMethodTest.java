/*
 * Tests addObserver, notifyObservers and removeObserver, called through ObjectStore on CtShape
 * instances from the core test script. RecordingOp's _calls list shows which observer methods ran
 * and with what arguments. A watcher's first recorded entry is already there before any
 * notification, which is why a single notification brings its count to 2.
 */
package core;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class NotifyObserversMethodTest {
   @BeforeAll
   static void load() {
      RecordingOp.loadTestScript();
   }

   /**
    * Counts the entries RecordingOp has appended to _calls under the given path.
    */
   private static int calls(String path) {
      return ObjectStore.getAttribute(path + "._calls").getNumChildren();
   }

   @Test
   void notifiesRegisteredMethodsUntilRemoved() {
      ObjectStore.setAttribute("ntSubject", ObjectStore.instantiate("CtShape", null));
      ObjectStore.setAttribute("ntWatcherA", ObjectStore.instantiate("CtShape", null));
      ObjectStore.setAttribute("ntWatcherB", ObjectStore.instantiate("CtShape", null));
      ObjectStore.callMethod("ntSubject", "addObserver", new ListElem().add("ping").add("ntWatcherA.describe"));
      // The optional third argument is user data, which the observer receives as its fourth
      // argument.
      ObjectStore.callMethod("ntSubject", "addObserver", new ListElem().add("ping").add("ntWatcherB.describe").add("userB"));

      ObjectStore.callMethod("ntSubject", "notifyObservers", new ListElem().add("ping").add("d1"));
      // Child 1 is the call arguments of the recorded entry: the subject element itself, the event
      // name, then the notification data.
      Element a = RecordingOp.lastCall("ntWatcherA").getChild(1);
      assertSame(ObjectStore.getObject("ntSubject"), a.getChild(0));
      assertEquals("ping", a.getChild(1).stringValue());
      assertEquals("d1", a.getChild(2).stringValue());
      assertEquals(3, a.getNumChildren());
      assertEquals("userB", RecordingOp.lastCall("ntWatcherB").getChild(1).getChild(3).stringValue());
      assertEquals(2, calls("ntWatcherA"));

      // No observer is registered for "pong", so the count stays at 2.
      ObjectStore.callMethod("ntSubject", "notifyObservers", new ListElem().add("pong").add("d2"));
      assertEquals(2, calls("ntWatcherA"));

      // Removal matches on event name and method path; B is still notified, so its count reaches 3
      // while A's stays at 2.
      ObjectStore.callMethod("ntSubject", "removeObserver", new ListElem().add("ping").add("ntWatcherA.describe"));
      ObjectStore.callMethod("ntSubject", "notifyObservers", new ListElem().add("ping").add("d3"));
      assertEquals(2, calls("ntWatcherA"));
      assertEquals(3, calls("ntWatcherB"));
      assertEquals("d3", RecordingOp.lastCall("ntWatcherB").getChild(1).getChild(2).stringValue());
   }

   @Test
   void aFailingObserverDoesNotStopTheOthers() {
      ObjectStore.setAttribute("ntSubject2", ObjectStore.instantiate("CtShape", null));
      ObjectStore.setAttribute("ntWatcherC", ObjectStore.instantiate("CtShape", null));
      // ctBroken is bound to an element that throws when called. Registering it first shows that
      // notification goes on to the next observer after a failure.
      ObjectStore.callMethod("ntSubject2", "addObserver", new ListElem().add("e").add("ctBroken"));
      ObjectStore.callMethod("ntSubject2", "addObserver", new ListElem().add("e").add("ntWatcherC.describe"));
      ObjectStore.callMethod("ntSubject2", "notifyObservers", new ListElem().add("e").add("x"));
      assertEquals("x", RecordingOp.lastCall("ntWatcherC").getChild(1).getChild(2).stringValue());
   }
}
