/*
 * Exercises the static log facade end to end: severity and category filtering, file and screen
 * output, the enhanced per-category filter, size-based cutting, appending to an existing file, and
 * failure reporting. Every test starts with the facade shut down. Afterwards it is shut down
 * again, the two system properties are cleared, and it is re-enabled only if it was on before. The
 * enable helper writes a properties file into the temp directory and points the log.properties and
 * log.fileName properties at it and at the log file. It then starts either the normal facade or
 * the debug subsystem. One test runs LogWriter.main in a child JVM so its setup cannot disturb
 * this JVM's facade.
 */
package logging;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import logging.services.logServices;
import util.Parameter;

class LogWriterTest {
   @TempDir Path dir;
   private boolean _wasEnabled;

   /**
    * Remembers whether logging was on so restore can bring it back; the shutdown gives each test a
    * disabled facade, which the first assertion of the filter test depends on.
    */
   @BeforeEach void off() {
      _wasEnabled = log.isLoggingEnabled();
      log.shutdown();
   }

   @AfterEach void restore() {
      log.shutdown();
      // Cleared so one test's configuration files are not picked up by a later enable.
      System.clearProperty("log.properties");
      System.clearProperty("log.fileName");
      if (_wasEnabled) log.enable();
   }

   /** Enables the facade with these log properties, logging to file name in dir. */
   private File enable(String name, String props, boolean debug) throws Exception {
      // The properties file takes the log file's name plus a suffix, e.g. "filters.log.properties"
      // beside "filters.log".
      Path p = dir.resolve(name + ".properties");
      Files.writeString(p, props);
      File file = dir.resolve(name).toFile();
      System.setProperty("log.properties", p.toString());
      System.setProperty("log.fileName", file.getPath());
      assertTrue(debug ? log.buildDebugSubsystem() : log.enable());
      return file;
   }

   private static String read(File f) throws Exception { return Files.readString(f.toPath()); }

   @Test void mainWritesItsFourEntriesToTheLogFile() throws Exception {
      File file = dir.resolve("main.log").toFile();
      // Same JDK and classpath, with the log file passed as a system property and the temp
      // directory as working directory.
      Process p = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(),
            "-cp", System.getProperty("java.class.path"), "-Dlog.fileName=" + file, "logging.LogWriter")
            .directory(dir.toFile()).redirectErrorStream(true).start();
      // Output is drained before waitFor so the child never blocks on a full pipe; it also serves
      // as the failure message.
      String out = new String(p.getInputStream().readAllBytes());
      assertEquals(0, p.waitFor(), out);
      assertTrue(out.contains("Exiting LogWriter.main()!"), out);
      String text = read(file);
      for (int i = 0; i < 4; i++) assertTrue(text.contains("Message:      test: " + i), text);
      assertTrue(text.contains("Category:     transport"));
   }

   @Test void writesToFileAndScreenThroughSeverityAndCategoryFilters() throws Exception {
      // Writes are refused while the facade is disabled.
      assertFalse(log.write("logtest", Severity.CRITICAL, "before enable"));
      ByteArrayOutputStream screen = new ByteArrayOutputStream();
      PrintStream out = System.out;
      // Screen output is captured with autoflush and restored in the finally block even if an
      // assertion fails.
      System.setOut(new PrintStream(screen, true));
      File file;
      try {
         // Threshold WARNING, and the category logtest.off switched OFF.
         file = enable("filters.log", "log.screen=true\nlog.file=true\nlog.sev=WARNING\n"
               + "log.cat.logtest.off=OFF\n", false);
         assertFalse(log.write("logtest", Severity.INFORMATION, "info-dropped"));
         // The byte payload must appear as "41 42" in both outputs.
         assertTrue(log.write("logtest", Severity.ERROR, "error-kept", new byte[] { 0x41, 0x42 }));
         assertTrue(log.write("logtest", Severity.WARNING, "warning-kept", new IllegalStateException("boom")));
         assertFalse(log.write("logtest.off", Severity.CRITICAL, "off-dropped"));
         // dump skips the check; the filter still drops the item
         assertTrue(log.dump("logtest.off", Severity.CRITICAL, "dump-dropped", null));
         assertTrue(log.identifyCategories().contains("logtest.off=OFF"));
         // Turning the category back on and lowering the level to INFORMATION is what lets
         // "on-again" through.
         assertTrue(log.setCategoryStatus("logtest.off", LogCatState.ON));
         assertTrue(log.setSeverityLevel(Severity.INFORMATION));
         assertTrue(log.write("logtest.off", Severity.INFORMATION, "on-again"));
         assertTrue(logServices.getlogServices("discovery").write("discovery", "task-7", "\nState: FOUND"));
         // Shut down inside the try, while output is still captured and before the file is read.
         log.shutdown();
      } finally {
         System.setOut(out);
      }
      assertFalse(log.write("logtest", Severity.CRITICAL, "after shutdown"));
      String text = read(file);
      // The same checks run against the file text and the captured screen text.
      for (String s : new String[] { text, screen.toString() }) {
         assertTrue(s.contains("Severity:     ERROR\nMessage:      error-kept"), s);
         assertTrue(s.contains("41 42"), s);
         assertTrue(s.contains("java.lang.IllegalStateException: boom"), s);
         assertTrue(s.contains("Message:      on-again"), s);
         assertTrue(s.contains("discovery report task-7\nState: FOUND"), s);
         // Covers all three refused items at once, since each message contains "dropped".
         assertFalse(s.contains("dropped"), s);
      }
   }

   @Test void enhancedFilterGivesACategoryItsOwnLevel() throws Exception {
      // Base level ERROR, with only logtest.chatty given its own INFORMATION level.
      enable("enhanced.log", "log.file=true\nlog.filter=Enhanced\nlog.baseSev=ERROR\n"
            + "log.cat.logtest.chatty=INFORMATION\n", false);
      assertEquals(Severity.ERROR, log.currentSeverityLevel());
      assertTrue(log.write("logtest.chatty", Severity.INFORMATION, "chatty"));
      // logtest.quiet has no level of its own, so the ERROR base rejects WARNING.
      assertFalse(log.write("logtest.quiet", Severity.WARNING, "quiet"));
      assertTrue(log.write("logtest.quiet", Severity.ERROR, "loud"));
   }

   @Test void fileIsCutAtItsMaximumSize() throws Exception {
      // Ensures the configured working directory exists before the facade is enabled.
      new File(Parameter.get("directories.workingDir")).mkdirs();
      // Synchronous writes, 2048-byte limit, cut percentage 50.
      File file = enable("trunc.log", "log.async=false\nlog.file=true\nlog.file.size=2048\n"
            + "log.file.truncper=50\n", false);
      // The trailing dot keeps each message a unique substring, so "entry-5." cannot match inside
      // "entry-59.".
      for (int i = 0; i < 60; i++) assertTrue(log.write("logtest", Severity.CRITICAL, "entry-" + i + "."));
      String text = read(file);
      // Allows up to 400 bytes past the limit.
      assertTrue(file.length() < 2048 + 400, "length " + file.length());
      assertTrue(text.contains("Granite Logging Continued"), text);
      assertTrue(text.contains("entry-59."), text);
      assertFalse(text.contains("entry-0."), text);
   }

   @Test void existingFileIsAppendedToWhenTheAppendSettingIsAbsent() throws Exception {
      Files.writeString(dir.resolve("kept.log"), "earlier entry\n");
      File file = enable("kept.log", "log.async=false\nlog.file=true\n", false);
      assertTrue(log.write("logtest", Severity.ERROR, "later entry"));
      String text = read(file);
      // The old content still leading the file shows it was appended to, not truncated.
      assertTrue(text.startsWith("earlier entry\n"), text);
      assertTrue(text.contains("Message:      later entry"), text);
   }

   @Test void archiveFailureFailsTheWriteOnlyInTheDebugSubsystem() throws Exception {
      // The directory "missing" is never created, so this path cannot be written.
      String bad = dir.resolve("missing/x.log").toString();
      enable("debug.log", "log.async=false\nlog.file=true\n", true);
      assertTrue(log.write("logtest", Severity.ERROR, "fine"));
      // Switching to the bad name is accepted; only the next write shows the failure.
      assertTrue(log.setLogFileName(bad));
      assertFalse(log.write("logtest", Severity.ERROR, "lost"));
      log.shutdown();
      // The normal facade, given the same bad path, still reports the write as done.
      enable("plain.log", "log.async=false\nlog.file=true\n", false);
      assertTrue(log.setLogFileName(bad));
      assertTrue(log.write("logtest", Severity.ERROR, "lost quietly"));
   }
}
