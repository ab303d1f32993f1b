/*
 * Tests the parse rules called through ObjectStore.callRule or as methods. ParseInputStream takes
 * stream-wrapping ObjectElems, ParseTextStream takes text, and ParseLocalTextStream resolves names
 * from wherever it is called. Errors reach the caller: a syntax error is prefixed with the rule's
 * name and line, and a missing script file gives a NoSuchElementException.
 */
package sydavel.rules;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayInputStream;

import org.junit.jupiter.api.Test;

import core.ListElem;
import core.NoSuchElementException;
import core.ObjectElem;
import core.ObjectStore;
import core.ObjectStoreException;

class ParseInputStreamRuleTest {
   @Test
   void parseRulesReadStreamsTextAndLocalText() {
      // Both streams in the one argument list are parsed.
      ObjectStore.callRule("ParseInputStream", new ListElem()
         .add(new ObjectElem(new ByteArrayInputStream("prIn = 1;".getBytes())))
         .add(new ObjectElem(new ByteArrayInputStream("prIn2 = 2;".getBytes()))));
      assertEquals(1, ObjectStore.getAttribute("prIn").intValue());
      assertEquals(2, ObjectStore.getAttribute("prIn2").intValue());

      ObjectStore.callRule("ParseTextStream", new ListElem().add("prText = { a: 1 };"));
      assertEquals(1, ObjectStore.getAttribute("prText.a").intValue());

      // as a rule the local text starts at the globals, as a method at its object
      ObjectStore.callRule("ParseLocalTextStream", new ListElem().add("prLocal = {}; prLocal.parse = alias(ParseLocalTextStream);"));
      // Called as prLocal's aliased method, the text resolves x and alias(x) inside prLocal, so
      // self reads 3.
      ObjectStore.callMethod("prLocal", "parse", new ListElem().add("x = 3; self = alias(x);"));
      assertEquals(3, ObjectStore.getAttribute("prLocal.x").intValue());
      assertEquals(3, ObjectStore.getAttribute("prLocal.self").intValue());
   }

   @Test
   void errorsReachTheCaller() {
      ObjectStoreException e = assertThrows(ObjectStoreException.class,
         () -> ObjectStore.callRule("ParseTextStream", new ListElem().add("prBad = ;")));
      // ParseTextStream uses its own name as the script name in the "name:line:" prefix.
      assertTrue(e.getMessage().startsWith("ParseTextStream:1:"), e.getMessage());
      assertThrows(NoSuchElementException.class,
         () -> ObjectStore.callRule("ParseFileStream", new ListElem().add("scripts/prNoSuchFile.cs")));
   }
}
