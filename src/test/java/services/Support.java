package services;

import core.Element;
import core.ListElem;
import core.MapElem;
import core.ObjectStore;
import core.OperationElem;
import core.Task;

import devices.DeviceStandIn;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;

import logging.log;

import util.Parameter;

/**
 * Test support for the services: runs a rule in a Task as a session does, records the calls an
 * observer gets, and discovers devices of the device stand-in (stubs/devices/devices.json).
 */
public final class Support {
   private static DeviceStandIn _standIn;

   public static Element call(String path, Object... args) {
      ListElem list = new ListElem();
      for (Object a : args) list.add(a);
      Task task = new Task(path, list);
      task.start();
      return task.getResult();
   }

   /** Appends its arguments to the list _calls of the element it is called on. */
   public static final class Recorder extends OperationElem {
      public Element eval(Element parent, ListElem args) {
         synchronized (Recorder.class) {
            ((ListElem) parent.getChild("_calls")).add(args);
         }
         return args;
      }
   }

   /** globals.<name> = {_calls: [], record: Recorder}; returns the element. */
   public static Element recorder(String name) {
      Element r = new MapElem().add("_calls", new ListElem()).add("record", new Recorder());
      ObjectStore.setAttribute(name, r);
      return r;
   }

   public static synchronized DeviceStandIn standIn() throws Exception {
      if (_standIn == null) {
         for (String p : new String[] {"9300V2", "SNMP", "NPANT", "XMLNT"}) {
            Parameter.set("transport." + p + ".timeout", 1);
            Parameter.set("transport." + p + ".retries", 0);
         }
         _standIn = DeviceStandIn.start(Path.of("stubs/devices/devices.json"));
      }
      return _standIn;
   }

   /** Stops the stand-in and puts the transport settings back (each test class ends with it). */
   public static synchronized void stopStandIn() throws Exception {
      if (_standIn != null) {
         _standIn.stop();
         _standIn = null;
         for (String p : new String[] {"9300V2", "SNMP", "NPANT", "XMLNT"}) {
            Parameter.remove("transport." + p + ".timeout");
            Parameter.remove("transport." + p + ".retries");
         }
      }
   }

   /** Logs to the file name in dir alone, written at once; returns whether logging was on before. */
   public static boolean logTo(Path dir, String name) throws Exception {
      boolean wasEnabled = log.isLoggingEnabled();
      Files.writeString(dir.resolve("log.properties"), "log.async=false\nlog.screen=false\nlog.file=true\n");
      System.setProperty("log.properties", dir.resolve("log.properties").toString());
      System.setProperty("log.fileName", dir.resolve(name).toString());
      log.shutdown();
      log.enable();
      return wasEnabled;
   }

   /** Ends the log of logTo, and logs as before if logging was on. */
   public static void endLogTo(boolean wasEnabled) {
      log.shutdown();
      System.clearProperty("log.properties");
      System.clearProperty("log.fileName");
      if (wasEnabled) {
         log.enable();
      }
   }

   public static void drop(String ip, int n) throws Exception {
      standIn().drop(ip, n);
   }

   /** Discovers the devices of the stand-in at the addresses ("a" or "a-b") through SyncDiscover. */
   public static Element discover(String addresses) throws Exception {
      standIn();
      return call("SyncDiscover", new MapElem().add("include addresses", new ListElem().add(new MapElem().add("address", addresses))));
   }

   /** The object storageManagement.<storage> of the printer on integratedPort1 of the stand-in's print server at ip. */
   @SuppressWarnings("unchecked")
   public static Map<String, Object> storage(String ip, String storage) throws Exception {
      Map<String, Object> port = (Map<String, Object>) ((Map<String, Object>) standIn().device(ip).data.get("ports")).get("integratedPort1");
      return (Map<String, Object>) ((Map<String, Object>) port.get("objects")).get("storageManagement." + storage);
   }

   private Support() {
   }
}
