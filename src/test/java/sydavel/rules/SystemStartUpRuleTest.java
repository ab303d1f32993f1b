/*
 * Tests that SystemStartUp and SystemShutDown call the rules listed in _startUp and _shutDown in
 * list order. An entry that throws or names no rule does not stop the entries after it.
 * RecordingOp elements record their calls under ssTarget._calls, and the order is read back from
 * there.
 */
package sydavel.rules;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

import core.Element;
import core.ListElem;
import core.ObjectStore;
import core.RecordingOp;

class SystemStartUpRuleTest {
   /** Runs the rule over the list given in place of the scripts' list. */
   private static void run(String rule, String listName, String text) {
      // The program's list is restored in finally, so the test's list never remains in place, even
      // when a rule throws.
      Element saved = ObjectStore.getAttribute(listName);
      try {
         ObjectStore.callRule("ParseTextStream", new ListElem().add(text));
         ObjectStore.callRule(rule, null);
      } finally {
         ObjectStore.setAttribute(listName, saved);
      }
   }

   /**
    * Joins the label of each recorded call. Calls pile up across both runs, since nothing clears
    * them.
    */
   private static String callOrder() {
      Element calls = ObjectStore.getAttribute("ssTarget._calls");
      StringBuilder sb = new StringBuilder();
      for (int i = 0; i < calls.getNumChildren(); i++) {
         sb.append(calls.getChild(i).getChild(0).getChild(0).stringValue());
      }
      return sb.toString();
   }

   @Test
   void startUpAndShutDownCallTheirListsInOrder() {
      ObjectStore.callRule("ParseTextStream", new ListElem().add("ssTarget = {"
         + " one: new core.RecordingOp(\"1\"), two: new core.RecordingOp(\"2\"),"
         + " three: new core.RecordingOp(\"3\"), broken: new core.ExceptionElem(\"x\") };"));
      run("SystemStartUp", "_startUp",
         "_startUp = []; _startUp += \"ssTarget.two\"; _startUp += \"ssTarget.broken\"; _startUp += \"ssTarget.one\";");
      // "21": the throwing ExceptionElem between two and one does not stop one from running.
      assertEquals("21", callOrder());
      run("SystemShutDown", "_shutDown", "_shutDown = [\"ssTarget.three\", \"ssNoSuchRule\", \"ssTarget.one\"];");
      // Shutdown adds "31" after the earlier "21"; the missing ssNoSuchRule is skipped.
      assertEquals("2131", callOrder());
   }
}
