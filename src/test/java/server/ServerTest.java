package server;

import static org.junit.jupiter.api.Assertions.*;

import core.ListElem;
import core.StringElem;

import java.io.File;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

import purple.CoreServiceFactory;
import purple.CoreSession;

/** Starts the server in its own JVM as the README does, calls it, then stops it. */
class ServerTest {
   /**
    * Decodes with the platform default charset; the outputs checked here are plain text lines.
    */
   static String read(File file) throws Exception {
      return new String(Files.readAllBytes(file.toPath()));
   }

   /** Starts server.Server in dir on the given registry port; its output goes to dir/out.txt. */
   static Process start(File dir, int port) throws Exception {
      return new ProcessBuilder(System.getProperty("java.home") + "/bin/java",
         "-cp", System.getProperty("java.class.path"),
         "-Djava.library.path=" + System.getProperty("java.library.path"),
         "-Djava.rmi.server.hostname=127.0.0.1", "-Drmi.registry.port=" + port, "server.Server")
         .directory(dir).redirectErrorStream(true).redirectOutput(new File(dir, "out.txt")).start();
   }

   @Test
   void startsServesAndStops() throws Exception {
      File dir = Files.createTempDirectory("server").toFile();
      File output = new File(dir, "out.txt");
      int port;
      try (ServerSocket s = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
         port = s.getLocalPort();
      }
      Process server = start(dir, port);
      try {
         // Polls every 100 ms for at most 600 rounds (60 s) and stops early if the process dies,
         // so a crashed server fails at the next assert instead of waiting out the time.
         for (int i = 0; i < 600 && server.isAlive() && !read(output).contains("Server started"); i++) {
            Thread.sleep(100);
         }
         // Matches the whole line, including the port and the newline; the failure message shows
         // the full output.
         assertTrue(read(output).contains("Server started: RMI registry on port " + port + "\n"), read(output));

         CoreSession session = CoreServiceFactory.getInstance().getCoreService("127.0.0.1", port).requestSession("");
         session.instantiate("Object", "serverTest", new ListElem());
         session.setAttribute("serverTest", "x", new StringElem("y"));
         assertEquals("y", session.getAttribute("serverTest", "x").stringValue());
         session.releaseSession();

         // A normal destroy rather than a forced one, since the output must still end with the
         // stop line.
         server.destroy();
         assertTrue(server.waitFor(60, TimeUnit.SECONDS));
         assertTrue(read(output).endsWith("Server stopped\n"), read(output));
      } finally {
         // Runs even after a failed assertion, so a failing test never leaves a server process
         // behind.
         server.destroyForcibly();
      }
      File registered = new File(dir, "LexLog.txt");
      // Checked only when the native LexLog library is on the library path; without it, no
      // LexLog.txt is expected.
      if (new File(System.getProperty("java.library.path"), System.mapLibraryName("LexLog")).exists()) {
         assertTrue(registered.exists(), "nothing registered: runtimeFile.enable and its paths are server settings");
         String lines = read(registered);
         // Each registered path is resolved against dir, the server's working directory.
         assertTrue(lines.contains("MVINET MVINETServer directory " + new File(dir, "work/data").getAbsolutePath() + "\n"), lines);
         assertTrue(lines.contains("MVINET MVINETServer file " + new File(dir, "MarkServ.log").getAbsolutePath() + "\n"), lines);
         assertTrue(lines.contains("MVINET MVINETServer directory " + new File(dir, "Granite").getAbsolutePath() + "\n"), lines);
      }
   }

   @Test
   void failedStartShutsDownAndEnds() throws Exception {
      File dir = Files.createTempDirectory("server").toFile();
      // Port 0 yields a free port, and holding it open makes the server's registry export fail
      // with "Port already in use".
      ServerSocket taken = new ServerSocket(0);
      try {
         Process server = start(dir, taken.getLocalPort());
         try {
            // The server must end by itself within 120 s after the failed start; waitFor returns
            // false on a timeout.
            assertTrue(server.waitFor(120, TimeUnit.SECONDS));
            assertEquals(1, server.exitValue());
         } finally {
            server.destroyForcibly();
         }
      } finally {
         taken.close();
      }
      String output = read(new File(dir, "out.txt"));
      assertTrue(output.contains("Server failed to start\njava.rmi.server.ExportException: Port already in use"), output);
      String logged = read(new File(dir, "MarkServ.log"));
      assertTrue(logged.contains("persistenceService: Control shutdown"), logged);
   }
}
