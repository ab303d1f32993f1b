/*
 * Tests PersistentElem rules on the script's ctStore element and on a new peGone element. persist
 * writes <name>.elm into the data directory, taken from directories.dataDir or else the current
 * directory. purge drops the in-memory copy, and the next access reads it back from the file. Each
 * rule is invoked through callRule with a one-message list.
 */
package core;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import util.Parameter;

class PersistentElemTest {
   private static File _dataDir;

   @BeforeAll
   static void load() {
      RecordingOp.loadTestScript();
      _dataDir = new File(Parameter.get("directories.dataDir", "."));
      _dataDir.mkdirs();
   }

   private static ListElem msg(String message) {
      return new ListElem().add(message);
   }

   @Test
   void persistPurgeRestore() {
      File file = new File(_dataDir, "ctStore.elm");
      // The file is deleted first so that the isFile check proves persist wrote it.
      file.delete();
      ObjectStore.setAttribute("ctStore", "count", new IntegerElem(7));
      ObjectStore.callRule("ctStore", msg("persist"));
      assertTrue(file.isFile());
      assertTrue(PersistentElem.getRegistry().contains("ctStore"));

      ObjectStore.callRule("ctStore", msg("purge"));
      // Purging an element already purged returns the NullElem instance.
      assertSame(NullElem.getInstance(), ObjectStore.callRule("ctStore", msg("purge")));
      // the next use reads the element back from its file
      assertEquals(7, ObjectStore.getAttribute("ctStore.count").intValue());

      ObjectStore.setAttribute("ctStore", "count", new IntegerElem(8));
      // persistPurge saves and drops in one step, so restore reads back the 8 written before the
      // save.
      ObjectStore.callRule("ctStore", msg("persistPurge"));
      ObjectStore.callRule("ctStore", msg("restore"));
      assertEquals(8, ObjectStore.getAttribute("ctStore.count").intValue());
   }

   @Test
   void aPurgedElementWithoutFileIsRemoved() {
      ObjectStore.setAttribute("peGone", new PersistentElem(new MapElem()));
      File file = new File(_dataDir, "peGone.elm");
      file.delete();
      // With no file on disk, a purge removes the name from globals entirely, so both lookups
      // below fail.
      ObjectStore.getObject("peGone");
      ObjectStore.callRule("peGone", msg("purge"));
      assertThrows(NoSuchElementException.class, () -> ObjectStore.getObject("peGone"));
      assertThrows(NoSuchElementException.class, () -> ObjectStore.getElement("globals.peGone"));
   }
}
