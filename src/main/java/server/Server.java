package server;

import core.ListElem;
import core.Task;

import java.io.InputStream;
import java.rmi.registry.LocateRegistry;
import java.rmi.registry.Registry;
import java.util.Properties;

import logging.Severity;
import logging.log;

import purple.CoreServiceLocal;
import purple.ssl.SSLCoreService;

import util.Parameter;

/**
 * Starts the server: logging, the object store (its first use parses the scripts), the rule
 * SystemStartUp, then the RMI registry on rmi.registry.port with CoreService and CoreService3 bound
 * (port and names from the client properties, mvclient.properties; a server setting or system
 * property rmi.registry.port wins). Stopping the JVM runs SystemShutDown and shuts logging down;
 * so does a failed start, which then ends the JVM with status 1.
 */
public final class Server {

   public static void main(String[] args) throws Exception {
      int port;
      try {
         port = start();
      }
      catch (Exception e) {
         // Logging's thread would keep the JVM alive: a failed start stops and ends here.
         log.write("server", Severity.CRITICAL, "Server failed to start", e);
         System.err.println("Server failed to start");
         e.printStackTrace();
         try {
            stop();
         }
         finally {
            System.exit(1);
         }
         return;
      }
      Runtime.getRuntime().addShutdownHook(new Thread("ServerShutdown") {
         public void run() {
            Server.stop();
            System.out.println("Server stopped");
         }
      });
      System.out.println("Server started: RMI registry on port " + port);
   }

   /** Boots the store, runs SystemStartUp and binds the services; returns the registry port. */
   public static int start() throws Exception {
      log.enable();
      runRule("SystemStartUp");
      Properties client = new Properties();
      InputStream in = Server.class.getResourceAsStream("/mvclient.properties");
      if (in != null) {
         client.load(in);
         in.close();
      }
      int port = Integer.parseInt(Parameter.get("rmi.registry.port", client.getProperty("rmi.registry.port", "9188")));
      Registry registry = LocateRegistry.createRegistry(port);
      registry.rebind(client.getProperty("core.service.name", "CoreService"), CoreServiceLocal.getInstance());
      registry.rebind(client.getProperty("core.sslservice.name", "CoreService3"), SSLCoreService.getInstance());
      return port;
   }

   /** Runs SystemShutDown and shuts logging down. */
   public static void stop() {
      try {
         runRule("SystemShutDown");
      }
      finally {
         log.shutdown();
      }
   }

   private static void runRule(String rule) {
      Task task = new Task(rule, new ListElem());
      task.start();
      task.getResult();
   }
}
