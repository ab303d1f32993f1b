package server;

import core.ListElem;
import core.Task;

import java.io.InputStream;
import java.rmi.registry.LocateRegistry;
import java.rmi.registry.Registry;
import java.util.Properties;

import logging.log;

import purple.CoreServiceLocal;
import purple.ssl.SSLCoreService;

import util.Parameter;

/**
 * Starts the server: logging, the object store (its first use parses the scripts), the rule
 * SystemStartUp, then the RMI registry on rmi.registry.port with CoreService and CoreService3 bound
 * (port and names from the client properties, mvclient.properties; a server setting or system
 * property rmi.registry.port wins). Stopping the JVM runs SystemShutDown and shuts logging down.
 */
public final class Server {

   public static void main(String[] args) throws Exception {
      int port = start();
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
      runRule("SystemShutDown");
      log.shutdown();
   }

   private static void runRule(String rule) {
      Task task = new Task(rule, new ListElem());
      task.start();
      task.getResult();
   }
}
