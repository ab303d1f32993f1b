/*
 * Uses the ctSem rule as a counting semaphore. Acquires that may block run inside started Tasks,
 * so the test thread stays free to release them. Releases go through ObjectStore.callRule and
 * return at once.
 */
package core;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class SemaphoreElemTest {
   @BeforeAll
   static void load() {
      RecordingOp.loadTestScript();
   }

   private static Task start(String rule, ListElem args) {
      Task task = new Task(rule, args);
      task.start();
      return task;
   }

   @Test
   void acquireWaitsForReleaseOrTimesOut() throws Exception {
      // count 0: a timed acquire gives up
      assertFalse(start("ctSem", new ListElem().add("acquire").add(50)).getResult().booleanValue());

      // An acquire with no timeout blocks. After 100 ms it is still not done, and only the release
      // below lets it finish with true.
      Task waiting = start("ctSem", new ListElem().add("acquire"));
      Thread.sleep(100);
      assertFalse(waiting.isDone());
      assertTrue(ObjectStore.callRule("ctSem", new ListElem().add("release")).booleanValue());
      assertTrue(waiting.getResult().booleanValue());

      // a permit released beforehand is taken at once
      ObjectStore.callRule("ctSem", new ListElem().add("release"));
      assertTrue(start("ctSem", new ListElem().add("acquire").add(50)).getResult().booleanValue());

      // grab is not an operation ctSem accepts, so the call throws NotSupportedException.
      assertThrows(NotSupportedException.class, () -> ObjectStore.callRule("ctSem", new ListElem().add("grab")));
   }
}
