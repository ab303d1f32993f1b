/*
 * Exercises persistenceService on elements wrapped in PersistentElem, which are written as
 * name.elm files under directories.dataDir. The Order annotations run the run/reset test before
 * the scheduled test, and the two tests without an order run after both. The scheduled test
 * schedules persist through serviceManager and waits for the file, unscheduling in a finally.
 * Another test checks that the EnhancedReporting writer empties its queue after the persistence
 * service is stopped and started again.
 */
package services.persistence;

import static org.junit.jupiter.api.Assertions.*;
import static services.Support.call;

import core.Element;
import core.ListElem;
import core.MapElem;
import core.ObjectStore;
import core.ObjectStoreException;
import core.PersistentElem;

import java.io.File;

import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

import util.Parameter;

@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class PersistenceServiceTest {
   static File data(String name) {
      return new File(Parameter.get("directories.dataDir", "."), name);
   }

   @Test
   @Order(2)
   void persistsOnItsSchedule() throws Exception {
      ObjectStore.setAttribute("psScheduled", new PersistentElem(new MapElem().add("n", 1)));
      ObjectStore.getObject("psScheduled");
      File file = data("psScheduled.elm");
      // Deleted first, so the wait below only sees a file written by the scheduled persist.
      file.delete();
      call("persistenceService.Control", "startup");
      call("serviceManager.ScheduleService", "Persistence",
           new MapElem().add("frequency", "minute.0.002").add("_priority", "lowest"), "persist");
      try {
         for (int i = 0; i < 100 && !file.isFile(); i++) Thread.sleep(100);
      } finally {
         // Unscheduled even if the wait fails, so the schedule does not keep running into later
         // tests.
         call("serviceManager.UnscheduleService", "Persistence");
         Thread.sleep(500);
      }
      assertTrue(file.isFile());
      // A persist also leaves a devices directory in the data directory.
      assertTrue(data("devices").isDirectory());
   }

   @Test
   @Order(1)
   void runPersistPurgeAndReset() {
      ObjectStore.setAttribute("psPurged", new PersistentElem(new MapElem().add("n", 2)));
      ObjectStore.getObject("psPurged");
      // persistPurge writes each persistent element to its file and drops it from memory.
      Element result = call("persistenceService.Control", "run", "persistPurge");
      assertEquals("SUCCESS", result.getChild("state").stringValue());
      assertTrue(data("psPurged.elm").isFile());
      // purged from memory: the next use reads it back from its file
      assertEquals(2, ObjectStore.getAttribute("psPurged.n").intValue());

      // reset deletes the persisted files.
      call("persistenceService.Control", "reset");
      assertFalse(data("psPurged.elm").exists());
   }

   @Test
   void theEnhancedReportingWriterWritesAgainAfterStopAndStart() throws Exception {
      call("persistenceService.Control", "stop");
      call("persistenceService.Control", "start");
      call("serviceManager.UnscheduleService", "Persistence");
      File queue = data("queues/EnhancedReporting");
      call("enhancedReportingService.Control", "startup");
      call("enhancedReportingService._databasewriter", ObjectStore.instantiate("EnhancedReportingTransaction", ListElem.EMPTY_LIST));
      // Waits at most 5 s for the queue directory to empty.
      for (int i = 0; i < 50 && queue.list().length > 0; i++) Thread.sleep(100);
      assertEquals(0, queue.list().length);
   }

   @Test
   void aFrequencyOtherThanMinutesIsRefused() {
      // Only minute-based frequencies are accepted; an hour frequency throws.
      assertThrows(ObjectStoreException.class, () -> call("serviceManager.ScheduleService", "Persistence",
            new MapElem().add("frequency", "hour.1"), "persist"));
   }
}
