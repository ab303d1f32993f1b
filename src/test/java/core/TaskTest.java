/*
 * Runs rules through Task. start sets the named rule going with its argument list, and getResult
 * waits for the outcome: it returns the rule's value or rethrows the rule's exception.
 */
package core;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class TaskTest {
   @BeforeAll
   static void load() {
      RecordingOp.loadTestScript();
   }

   @Test
   void runsARuleAndHandsBackItsResult() {
      Task task = new Task("ctRule", new ListElem().add("t"));
      task.start();
      Element result = task.getResult();
      assertTrue(task.isDone());
      // ctRule answers a list whose first entry holds rule and whose second holds the argument t
      // it was given.
      assertEquals("rule", result.getChild(0).getChild(0).stringValue());
      assertEquals("t", result.getChild(1).getChild(0).stringValue());
   }

   @Test
   void handsBackTheRuleFailure() {
      Task broken = new Task("ctBroken", new ListElem());
      Task missing = new Task("tkNoSuchRule", new ListElem());
      broken.start();
      missing.start();
      assertEquals("broken", assertThrows(ObjectStoreException.class, broken::getResult).getMessage());
      // An unknown rule name does not fail at start. The NoSuchElementException only surfaces when
      // getResult is called.
      assertThrows(NoSuchElementException.class, missing::getResult);
   }
}
