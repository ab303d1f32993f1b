/*
 * Tests the conduits runtime: ConduitTimer expiry order and cancel, VisitorScheduler priority
 * order, and message passing through Session, Mux, ConduitFactory and Adapter conduits driven by
 * MessageTransporter. The timer and scheduler are singletons from getInstance, so the tests share
 * them. Each wait is bounded by a CountDownLatch with a 5-second limit, so a failure cannot hang
 * the run.
 */
package conduits;

import static org.junit.jupiter.api.Assertions.*;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

class ConduitsTest {
   /**
    * A timeout whose expiry time is fixed when it is constructed, as now plus delay; expired
    * checks that it did not fire early, records its name and counts down the latch.
    */
   static class T implements ConduitTimer.Timeout {
      final long at;
      final String name;
      final List<String> fired;
      final CountDownLatch done;

      T(long delay, String name, List<String> fired, CountDownLatch done) {
         this.at = System.currentTimeMillis() + delay;
         this.name = name;
         this.fired = fired;
         this.done = done;
      }

      public long getExpiresTime() { return at; }

      public void expired() {
         // If this assertion fails on the timer thread, the name is not recorded and the latch is
         // not counted down, so the test fails at its 5-second await.
         assertTrue(System.currentTimeMillis() >= at);
         fired.add(name);
         done.countDown();
      }
   }

   @Test void timerFiresTimeoutsInExpiryOrderAndSkipsCancelled() throws Exception {
      List<String> fired = Collections.synchronizedList(new ArrayList<>());
      // The count of 2 matches the two timeouts expected to fire, early and late; the cancelled
      // one must not count it down.
      CountDownLatch done = new CountDownLatch(2);
      ConduitTimer timer = ConduitTimer.getInstance();
      T late = new T(300, "late", fired, done), cancelled = new T(100, "cancelled", fired, done);
      timer.schedule(late);
      timer.schedule(cancelled);
      timer.schedule(new T(150, "early", fired, done));
      // cancel returns true while a timeout is still pending; after late has fired, the final
      // assertion shows it returns false.
      assertTrue(timer.cancel(cancelled));
      assertTrue(done.await(5, TimeUnit.SECONDS));
      // early, at 150 ms, fires before late, at 300 ms, even though it was scheduled after it.
      assertEquals(List.of("early", "late"), fired);
      assertFalse(timer.cancel(late));
   }

   @Test void schedulerRunsByPriorityThenInOrder() throws Exception {
      VisitorScheduler s = VisitorScheduler.getInstance();
      List<String> ran = Collections.synchronizedList(new ArrayList<>());
      CountDownLatch gate = new CountDownLatch(1), done = new CountDownLatch(4);
      // The first visitor blocks on gate at system priority, so the five visitors that follow are
      // queued before any of them runs; the expected order below depends on this. The 100 ms sleep
      // gives the blocker time to start.
      s.schedule(() -> { try { gate.await(); } catch (InterruptedException e) { } }, VisitorScheduler.SYSTEM_PRIORITY);
      Thread.sleep(100);
      String[] names = {"low", "normal1", "system", "normal2", "dropped"};
      int[] prio = {VisitorScheduler.LOW_PRIORITY, VisitorScheduler.NORMAL_PRIORITY, VisitorScheduler.SYSTEM_PRIORITY,
         VisitorScheduler.NORMAL_PRIORITY, VisitorScheduler.HIGH_PRIORITY};
      Visitor dropped = null;
      for (int i = 0; i < names.length; i++) {
         String n = names[i];
         Visitor v = () -> { ran.add(n); done.countDown(); };
         s.schedule(v, prio[i]);
         // dropped ends up as the last visitor, the HIGH one, and is unscheduled before the gate
         // opens. The latch of 4 therefore counts only the remaining four.
         dropped = v;
      }
      assertTrue(s.unschedule(dropped));
      gate.countDown();
      assertTrue(done.await(5, TimeUnit.SECONDS));
      // The order shows SYSTEM before NORMAL before LOW, with the two NORMAL visitors run in the
      // order they were scheduled.
      assertEquals(List.of("system", "normal1", "normal2", "low"), ran);
      assertFalse(s.unschedule(dropped));
   }

   /** A Session named for the record, a factory that installs one, an adapter at the bottom. */
   @Test void messageTravelsThroughSessionsMuxFactoryToAdapter() throws Exception {
      List<String> applied = Collections.synchronizedList(new ArrayList<>());
      // The toString overrides give the record messenger readable labels such as "top:open".
      State open = new State() { public String toString() { return "open"; } };
      Session top = new Session(open) { public String toString() { return "top"; } };
      Mux mux = new Mux();
      List<Message> adapted = Collections.synchronizedList(new ArrayList<>());
      CountDownLatch arrived = new CountDownLatch(2);
      Adapter bottom = new Adapter() {
         public void adapt(Message m) { adapted.add(m); arrived.countDown(); }
      };
      int[] factored = {0};
      // The factory is connected on the mux's B0 side. On the first message it builds a Session
      // and wires mux, new session and adapter together. factored staying at 1 shows that the
      // second message takes that new path instead of reaching the factory again.
      ConduitFactory factory = new ConduitFactory() {
         public void factor(Message m) {
            factored[0]++;
            assertSame(this, m.getNextConduit());
            Session s = new Session(open) { public String toString() { return "made"; } };
            Conduit.connect(mux, Side.B, s, Side.A);
            Conduit.connect(s, Side.B, bottom, Side.A);
         }
      };
      Conduit.connect(top, Side.B, mux, Side.A);
      Conduit.connect(mux, Side.B0, factory, Side.A);
      Messenger record = (session, state, m) -> applied.add(session + ":" + state);

      Message first = new Message(record), second = new Message(record);
      // The first message is carried on this thread and the second through the scheduler, so
      // arrived waits for both.
      new MessageTransporter(null, top, first).run();
      VisitorScheduler.getInstance().schedule(new MessageTransporter(null, top, second), VisitorScheduler.NORMAL_PRIORITY);
      assertTrue(arrived.await(5, TimeUnit.SECONDS));
      assertEquals(List.of(first, second), adapted);
      // Each session applies the messenger with its own state, so every hop adds one session:state
      // entry, in the order the message passes.
      assertEquals(List.of("top:open", "made:open", "top:open", "made:open"), applied);
      assertEquals(1, factored[0]);
   }

   @Test void sessionMessengerCanTurnTheMessageBack() {
      Session a = new Session(null), b = new Session(null);
      Conduit.connect(a, Side.B, b, Side.A);
      List<Session> seen = new ArrayList<>();
      // The messenger reverses the message at b and stops it when it sees a for the second time,
      // so the path is a, b, a.
      Message m = new Message((session, state, msg) -> {
         seen.add(session);
         if (session == b) msg.reverseDirection();
         if (session == a && seen.size() > 1) msg.stop();
      });
      // Calling stop on a message that is not being transported throws IllegalStateException.
      assertThrows(IllegalStateException.class, m::stop);
      new MessageTransporter(null, a, m).run();
      assertEquals(List.of(a, b, a), seen);
   }
}
