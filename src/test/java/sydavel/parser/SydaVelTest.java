/*
 * Tests the SydaVel script parser by parsing script text from a byte stream and reading back what
 * it built in the static ObjectStore. Plain names land under globals and are read with
 * getAttribute, while class declarations land under sys.class and root-based paths under sys, both
 * read with getElement. Since the store is shared, every test uses its own names, and entries left
 * by one parse stay visible to later ones. The error test relies on the parser putting the script
 * name and line number at the front of each exception message.
 */
package sydavel.parser;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayInputStream;

import org.junit.jupiter.api.Test;

import core.AliasElem;
import core.BooleanElem;
import core.CompositeElem;
import core.Element;
import core.IntegerElem;
import core.ListElem;
import core.MapElem;
import core.MetaCompositeElement;
import core.MetaElement;
import core.NullElem;
import core.NumberElem;
import core.ObjectStore;
import core.ObjectStoreException;
import core.PersistentElem;
import core.SemaphoreElem;
import core.StringElem;
import core.TransientElem;

class SydaVelTest {
   /**
    * The name is only the script's label, which becomes the "name:line:" prefix of parse errors;
    * getBytes() encodes with the platform default charset.
    */
   private static void parse(String name, String text) {
      new SydaVel().parseStream(name, new ByteArrayInputStream(text.getBytes()));
   }

   @Test
   void valuesPathsAndLists() {
      // The Java literal for svA.s yields the script text "q\"x\\", so escaping must produce q"x\;
      // the two += lines on an unset name build a list instead of adding numbers.
      parse("values", "# comment\n"
         + "svA.s = \"q\\\"x\\\\\";  svA.i = -12; svA.big = 5000000000; svA.d = 2.5;\n"
         + "svA.t = true; svA.f = false; svA.n = null;\n"
         + "svA.m = { a: 1, \"b.c\": [1, \"two\"], 3: {} };\n"
         + "svA.l += 1; svA.l += \"2\";\n"
         + "root.sys.svMark = 1;\n");
      assertTrue(ObjectStore.getAttribute("svA") instanceof MapElem);
      assertEquals("q\"x\\", ObjectStore.getAttribute("svA.s").stringValue());
      assertEquals(-12, ((IntegerElem)ObjectStore.getAttribute("svA.i")).intValue());
      // 5000000000 is above Integer.MAX_VALUE (2147483647), so the parser has to keep it as a
      // long-valued NumberElem rather than an IntegerElem.
      assertEquals(5000000000L, ((NumberElem)ObjectStore.getAttribute("svA.big")).numberValue());
      assertEquals(2.5, ((NumberElem)ObjectStore.getAttribute("svA.d")).numberValue());
      // assertSame: true, false and null are shared singletons, not fresh elements per assignment.
      assertSame(BooleanElem.TRUE, ObjectStore.getAttribute("svA.t"));
      assertSame(BooleanElem.FALSE, ObjectStore.getAttribute("svA.f"));
      assertSame(NullElem.getInstance(), ObjectStore.getAttribute("svA.n"));
      Element m = ObjectStore.getAttribute("svA.m");
      assertEquals(1, m.getChild("a").intValue());
      // A quoted key keeps its dot as part of a single key ("b.c"), unlike the dotted paths on the
      // left of the assignments.
      assertEquals("two", m.getChild("b.c").getChild(1).stringValue());
      // The bare number key 3 is stored under the string key "3".
      assertTrue(m.getChild("3") instanceof MapElem);
      Element l = ObjectStore.getAttribute("svA.l");
      assertTrue(l instanceof ListElem);
      assertEquals("2", l.getChild(1).stringValue());
      // The root.sys prefix put svMark under sys rather than under globals, so it is read with
      // getElement.
      assertEquals(1, ObjectStore.getElement("sys.svMark").intValue());
   }

   @Test
   void classesInstancesJavaElementsCallsAndLoad() {
      parse("classes", "class SvBase extends Object { v = 1; }\n"
         + "class SvSub extends SvBase { w = 2; sub.x = 3; }\n"
         + "class SvFree { }\n"
         + "svObj = new SvSub();\n"
         + "svSem = new core.SemaphoreElem();\n"
         + "svErr = new core.ExceptionElem(\"why\");\n"
         + "class SvBase { v = 5; }\n"
         + "call ParseTextStream(\"svCalled = 1;\");\n"
         + "load \"scripts/svLoaded.cs\";\n");
      CompositeElem sub = (CompositeElem)ObjectStore.getElement("sys.class.SvSub");
      // The superclass named after extends is kept as the class's enclosure; a class without
      // extends (SvFree) has none.
      assertSame(ObjectStore.getElement("sys.class.SvBase"), sub.getEnclosure());
      assertNull(((CompositeElem)ObjectStore.getElement("sys.class.SvFree")).getEnclosure());
      // The instanceOf check passes through the chain SvSub, SvBase, Object.
      assertTrue(ObjectStore.instanceOf(ObjectStore.getObject("svObj"), "Object"));
      // declared again: same class, new member value, instances see it
      assertEquals(5, ObjectStore.getAttribute("svObj.v").intValue());
      assertEquals(3, ObjectStore.getAttribute("svObj.sub.x").intValue());
      assertTrue(ObjectStore.getElement("globals.svSem") instanceof SemaphoreElem);
      // A core.ExceptionElem built by the script throws, when called as a rule, an
      // ObjectStoreException carrying its constructor text.
      assertEquals("why", assertThrows(ObjectStoreException.class, () -> ObjectStore.callRule("svErr", null)).getMessage());
      assertEquals(1, ObjectStore.getAttribute("svCalled").intValue());
      assertEquals("yes", ObjectStore.getAttribute("svLoaded").stringValue());
   }

   @Test
   void wrappers() {
      // meta(...) inside a class body marks a member that each instance gets its own copy of, and
      // alias(...) resolves through to its target, either under globals or from root.
      parse("wrappers", "class SvKid { }\n"
         + "class SvHolder { kids = meta(new SvKid()); list = meta([]); }\n"
         + "svW.target = { x: 1 };\n"
         + "svW.al = alias(svW.target);\n"
         + "svW.rootAl = alias(root.sys.class.SvKid);\n"
         + "svW.p = persistent({ y: 2 });\n"
         + "svW.t = transient({ z: 3 });\n"
         + "svH1 = new SvHolder(); svH2 = new SvHolder();\n");
      assertTrue(ObjectStore.getElement("globals.svW.al") instanceof AliasElem);
      assertEquals(1, ObjectStore.getAttribute("svW.al.x").intValue());
      assertSame(ObjectStore.getElement("sys.class.SvKid"), ObjectStore.getAttribute("svW.rootAl"));
      assertTrue(ObjectStore.getElement("globals.svW.p") instanceof PersistentElem);
      assertEquals(2, ObjectStore.getAttribute("svW.p.y").intValue());
      assertTrue(ObjectStore.getElement("globals.svW.t") instanceof TransientElem);
      assertEquals(3, ObjectStore.getAttribute("svW.t.z").intValue());

      assertTrue(ObjectStore.getElement("sys.class.SvHolder.kids") instanceof MetaCompositeElement);
      assertTrue(ObjectStore.getElement("sys.class.SvHolder.list") instanceof MetaElement);
      Element kids1 = ObjectStore.getAttribute("svH1.kids");
      assertTrue(ObjectStore.instanceOf(kids1, "SvKid"));
      // Two instances get different kids objects, but reading the same instance twice returns the
      // same one, so the copy is made once per instance.
      assertNotSame(kids1, ObjectStore.getAttribute("svH2.kids"));
      assertSame(kids1, ObjectStore.getAttribute("svH1.kids"));
      // The list is changed through svH1 only; svH2's list staying empty shows that the meta list
      // is not shared.
      ObjectStore.getAttribute("svH1.list").addChild(new StringElem("a"), 0);
      assertEquals(0, ObjectStore.getAttribute("svH2.list").getNumChildren());
   }

   @Test
   void errorsNameTheScriptAndLine() {
      String[][] cases = {
         {"svE1 = ;", "bad1:1:"},
         {"\n\nsvE2 = \"open;", "bad2:3:"},
         {"svE3 = 1", "bad3:1:"},
         {"\nsvE4 = 1 @;", "bad4:2:"},
         {"svE5 = 1;\nsvE5b = new SvNoSuchClass();", "bad5:2: unknown class SvNoSuchClass"},
         {"svE6 = new no.such.Cls();", "bad6:1: cannot create no.such.Cls"},
         {"class SvE7 extends SvNoSuch { }", "bad7:1: unknown class SvNoSuch"},
         {"\ncall svNoSuchRule();", "bad8:2: core.NoSuchElementException"},
         {"svE9 = { a 1 };", "bad9:1: ':' expected"},
         {"svE10 = new core.MapElem(1);\nsvE10b = new java.lang.String();", "bad10:2: cannot create java.lang.String"},
         {"class SvE11 {\n a.b = 1;\n a.b.c = 2; }", "bad11:3: core.NotSupportedException"},
      };
      for (int i = 0; i < cases.length; i++) {
         // name and text are copied into locals because the lambda can only capture effectively
         // final variables, and i changes.
         String name = "bad" + (i + 1);
         String text = cases[i][0];
         ObjectStoreException e = assertThrows(ObjectStoreException.class, () -> parse(name, text));
         // Only the prefix is fixed, so the wording after it can change; the full message is also
         // the failure text.
         assertTrue(e.getMessage().startsWith(cases[i][1]), e.getMessage());
      }
   }
}
