/*
 * Tests Parameter as a process-wide store of settings whose values are read from defaults, set at
 * runtime, saved to and reloaded from mvserver.properties in the data directory, and listed with
 * their descriptions. The tests share Parameter's static state, so each removes the keys it sets
 * before it ends.
 */
package util;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import core.Element;
import core.ListElem;

class ParameterTest {
   /**
    * dataDir resolves to the relative "work/data", so the file lies under the current working
    * directory.
    */
   private static File userFile() {
      return new File(Parameter.get("directories.dataDir"), "mvserver.properties");
   }

   @Test void setPersistRefreshGetRoundTrip() throws Exception {
      String key = "test.parameter.roundTrip";
      Parameter.set(key, "kept");
      Parameter.persist();
      assertTrue(Files.readString(userFile().toPath()).contains(key + "=kept"));
      // remove clears only the value in memory, and refresh reads the saved file back, so the key
      // returns as "kept".
      Parameter.remove(key);
      assertNull(Parameter.get(key));
      Parameter.refresh();
      assertEquals("kept", Parameter.get(key));
      // Removing the key and persisting again keeps it out of the user file for later runs.
      Parameter.remove(key);
      Parameter.persist();
   }

   @Test void defaultsComeFromTheResourcesWithSubstitution() {
      assertEquals("work", Parameter.get("directories.workingDir"));
      assertEquals("work/data", Parameter.get("directories.dataDir"));
      assertEquals("fallback", Parameter.get("test.parameter.absent", "fallback"));
   }

   @Test void intValuesReadHexOctalAndFallBack() {
      String key = "test.parameter.int";
      // Pairs of input and expected value: "0x" and "#" mean hex, a leading zero means octal, and
      // "08" (bad octal) or "zz" fall back to -1.
      String[][] cases = {{"0x1F", "31"}, {"#10", "16"}, {"010", "8"}, {"12", "12"}, {"08", "-1"}, {"zz", "-1"}};
      for (String[] c : cases) {
         Parameter.set(key, c[0]);
         assertEquals(Integer.parseInt(c[1]), Parameter.get(key, -1), c[0]);
      }
      Parameter.remove(key);
      assertEquals(7, Parameter.get(key, 7));
   }

   @Test void getAllDescribesEachParameter() {
      Parameter.set("test.parameter.all", 5);
      ListElem all = Parameter.getAll();
      Element dataDir = null, runtime = null;
      for (int i = 0; i < all.getNumChildren(); i++) {
         String key = all.getChild(i).getChild("key").stringValue();
         assertFalse(key.startsWith("_"), key);
         if (key.equals("directories.dataDir")) dataDir = all.getChild(i);
         if (key.equals("test.parameter.all")) runtime = all.getChild(i);
      }
      // getAll shows the value as written, before ${...} substitution.
      assertEquals("${directories.workingDir}/data", dataDir.getChild("value").stringValue());
      assertEquals("Directory of persisted settings and elements", dataDir.getChild("desc").stringValue());
      assertEquals("5", runtime.getChild("value").stringValue());
      assertEquals("(runtime parameter)", runtime.getChild("desc").stringValue());
      Parameter.remove("test.parameter.all");
   }

   @Test void mainListsTheSettingsAndWritesTheUserFile(@TempDir Path dir) throws Exception {
      // The child JVM runs in a temporary directory, so its relative work/data is created there
      // rather than in the project.
      Process p = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(),
         "-cp", System.getProperty("java.class.path"), "util.Parameter")
         .directory(dir.toFile()).redirectErrorStream(true).start();
      String out = new String(p.getInputStream().readAllBytes());
      assertEquals(0, p.waitFor());
      assertTrue(out.contains("directories.workingDir=work"), out);
      assertTrue(dir.resolve("work/data/mvserver.properties").toFile().isFile());
   }
}
