/*
 * Tests ObjectStore, the named tree that holds classes under sys.class and global objects, after
 * booting it and loading the core test script. The tests cover the class enclosure chain,
 * script-bound rules and methods, attribute lookup that falls through to the class, instantiate,
 * changeClass and instanceOf, numeric equality, and the exception raised on each error path. They
 * depend on names the script defines, such as ctRule, ctSquare, ctAlias and ctBroken, and all of
 * them share one store.
 */
package core;

import static org.junit.jupiter.api.Assertions.*;

import java.util.HashSet;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class ObjectStoreTest {
   @BeforeAll
   static void load() {
      RecordingOp.loadTestScript();
   }

   /**
    * Wraps the values in a ListElem; args() gives an empty list.
    */
   private static ListElem args(Object... values) {
      ListElem list = new ListElem();
      for (Object v : values) list.add(v);
      return list;
   }

   @Test
   void bootsFromCoreInitializationScript() {
      // Object is the root class with no enclosure. CtSquare is enclosed by CtShape, which is
      // enclosed by Object, and this is how the class chain is linked.
      CompositeElem object = (CompositeElem)ObjectStore.getElement("sys.class.Object");
      assertNull(object.getEnclosure());
      assertTrue(ObjectStore.getElement("sys.class.Object.addObserver") instanceof AddObserverMethod);
      assertTrue(ObjectStore.getAttribute("_startUp") instanceof ListElem);
      assertTrue(ObjectStore.getAttribute("_shutDown") instanceof ListElem);
      assertSame(ObjectStore.getElement("sys.class.CtShape"),
         ((CompositeElem)ObjectStore.getElement("sys.class.CtSquare")).getEnclosure());
      assertSame(object, ((CompositeElem)ObjectStore.getElement("sys.class.CtShape")).getEnclosure());
   }

   @Test
   void callsScriptBoundJavaRuleAndMethod() {
      // The result is a RecordingOp entry: child 0 holds the constructor arguments from the script
      // binding, and child 1 holds the call arguments.
      Element result = ObjectStore.callRule("ctRule", args("x"));
      assertEquals("rule", result.getChild(0).getChild(0).stringValue());
      assertEquals("x", result.getChild(1).getChild(0).stringValue());

      // the script's "new CtSquare(made)" ran the class's instantiate method
      assertEquals("made", ObjectStore.getAttribute("ctSquare._calls.0.1.0").stringValue());
      ObjectStore.callMethod("ctSquare", "describe", args("y"));
      assertEquals("shape", RecordingOp.lastCall("ctSquare").getChild(0).getChild(0).stringValue());
      assertEquals("y", RecordingOp.lastCall("ctSquare").getChild(1).getChild(0).stringValue());

      // through the alias the method runs on the object it names
      ObjectStore.callMethod("ctAlias", "describe", args("z"));
      assertEquals("z", RecordingOp.lastCall("ctSquare").getChild(1).getChild(0).stringValue());
      // A single dotted path naming the method works the same as passing object and method name
      // separately.
      ObjectStore.callMethod("ctAlias.describe", args("w"));
      assertEquals("w", RecordingOp.lastCall("ctSquare").getChild(1).getChild(0).stringValue());
   }

   @Test
   void attributesFallThroughToTheClass() {
      Element shape = ObjectStore.instantiate("CtSquare", args("a"));
      ObjectStore.setAttribute("ctAttrSquare", shape);
      assertEquals("a", RecordingOp.lastCall("ctAttrSquare").getChild(1).getChild(0).stringValue());
      // sides is not set on the instance, so lookup falls through to CtSquare's value 4, both
      // directly and through the alias.
      assertEquals(4, ObjectStore.getAttribute("ctAttrSquare", "sides").intValue());
      assertEquals(4, ObjectStore.getAttribute("ctAlias.sides").intValue());

      // Setting sides on the instance shadows the class value: the instance now reads 5 while the
      // class keeps 4.
      ObjectStore.setAttribute("ctAttrSquare", "sides", new IntegerElem(5));
      assertEquals(5, ObjectStore.getAttribute(shape, "sides").intValue());
      assertEquals(4, ObjectStore.getElement("sys.class.CtSquare.sides").intValue());

      // Setting a deep path creates the missing intermediate level as a MapElem, and getName gives
      // back its full dotted path.
      ObjectStore.setAttribute("ctAttrNew.a.b", new StringElem("deep"));
      assertTrue(ObjectStore.getAttribute("ctAttrNew.a") instanceof MapElem);
      assertEquals("deep", ObjectStore.getObject("ctAttrNew.a.b").stringValue());
      assertEquals("ctAttrNew.a", ObjectStore.getName(ObjectStore.getObject("ctAttrNew.a")));
   }

   @Test
   void instantiateChangeClassAndInstanceOf() {
      Element shape = ObjectStore.instantiate("CtShape", null);
      assertTrue(ObjectStore.instanceOf(shape, "Object"));
      assertTrue(ObjectStore.instanceOf(shape, "CtShape"));
      assertFalse(ObjectStore.instanceOf(shape, "CtSquare"));
      assertEquals(0, ObjectStore.getAttribute(shape, "sides").intValue());

      // Moving down to the subclass changes sides from 0 to 4 through class lookup.
      ObjectStore.changeClass(shape, "CtSquare");
      assertTrue(ObjectStore.instanceOf(shape, "CtSquare"));
      assertEquals(4, ObjectStore.getAttribute(shape, "sides").intValue());
      // only down the hierarchy
      assertThrows(ClassCastException.class, () -> ObjectStore.changeClass(shape, "Object"));
      assertThrows(ClassCastException.class, () -> ObjectStore.changeClass(new MapElem(), "CtSquare"));
   }

   @Test
   void equalNumbersFindEachOtherInHashedCollections() {
      // Integer 2 and decimal 2.0 compare equal and hash alike, so a HashSet holding one finds the
      // other.
      ListElem numbers = args(2, 2.0);
      assertEquals(numbers.getChild(0), numbers.getChild(1));
      HashSet set = new HashSet();
      set.add(numbers.getChild(0));
      assertTrue(set.contains(numbers.getChild(1)));
   }

   @Test
   void errorPaths() {
      // missing child
      assertThrows(NoSuchElementException.class, () -> ObjectStore.getAttribute("ctSquare", "nope"));
      assertThrows(NoSuchElementException.class, () -> ObjectStore.callMethod("ctSquare", "nope", args()));
      assertThrows(NoSuchElementException.class, () -> ObjectStore.callRule("ctNoSuchRule", args()));
      // wrong type
      assertThrows(NotSupportedException.class, () -> ObjectStore.getAttribute("ctSquare.sides.x"));
      assertThrows(NotSupportedException.class, () -> ObjectStore.getObject("ctSquare").stringValue());
      ObjectStore.setAttribute("ctErrText", new StringElem("abc"));
      assertThrows(ValueConversionException.class, () -> ObjectStore.getObject("ctErrText").intValue());
      // unknown class
      assertThrows(NoSuchElementException.class, () -> ObjectStore.instantiate("CtNoSuchClass", null));
      assertThrows(NoSuchElementException.class, () -> ObjectStore.instanceOf(new MapElem(), "CtNoSuchClass"));
      // a bound ExceptionElem throws when called
      ObjectStoreException e = assertThrows(ObjectStoreException.class, () -> ObjectStore.callRule("ctBroken", args()));
      assertEquals("broken", e.getMessage());
   }
}
