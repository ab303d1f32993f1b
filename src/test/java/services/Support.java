package services;

import core.AliasElem;
import core.Element;
import core.ListElem;
import core.MapElem;
import core.ObjectStore;
import core.OperationElem;
import core.Task;

import devices.DeviceStandIn;

import java.nio.file.Path;

import util.Parameter;

/**
 * Test support for the services: runs a rule in a Task as a session does, records the calls an
 * observer gets, and gives printers with storage on the device stand-in
 * (stubs/devices/devices.json, 127.0.0.61-65).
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

   public static void drop(String ip, int n) throws Exception {
      standIn().drop(ip, n);
   }

   /**
    * deviceFactory.devices.<name>: a printer answering XML at ip, reached through the print server
    * <printServer> (created when missing) on its port1, with the given free space on Disk and Flash.
    */
   public static Element printer(String name, String ip, String printServer, int diskFree, int flashFree) throws Exception {
      standIn();
      Element devices = ObjectStore.getAttribute("deviceFactory.devices");
      if (!devices.hasChild(printServer)) {
         Element ps = ObjectStore.instantiate("PrintServer", null);
         devices.addChild(printServer, ps);
         ObjectStore.setAttribute(ps, "name", new core.StringElem(printServer));
         ObjectStore.setAttribute(ps, "_connectionToRemoteDestination", new MapElem().add("port1", "disk0"));
      }
      Element p = ObjectStore.instantiate("Printer", null);
      devices.addChild(name, p);
      ObjectStore.setAttribute(p, "name", new core.StringElem(name));
      ((ListElem) p.getChild("addresses")).add(new MapElem().add("managementProtocol", "XML")
         .add("deviceProtocol", "XMLNT").add("transportProtocol", "IP").add("relativeDestination", "self")
         .add("primaryDeviceReference", "deviceFactory.devices." + name).add("tunneledDevice", "")
         .add("transportAddress", new MapElem().add("ipAddress", ip)));
      p.addChild("_printServerWeAreTalkingThrough", new AliasElem(devices.getChild(printServer)));
      ObjectStore.setAttribute(p, "connectedDevices." + printServer, new MapElem().add("connectedToPrintServerVia", "port1"));
      ObjectStore.setAttribute(p, "configuration.options", new MapElem().add("name", new MapElem()
         .add("Disk", new MapElem().add("freeSpace", diskFree)).add("Flash", new MapElem().add("freeSpace", flashFree))));
      ObjectStore.setAttribute(p, "capabilities", new MapElem().add("storageManagement",
         new MapElem().add("Disk", new MapElem().add("jobAccounting", true))));
      return p;
   }

   private Support() {
   }
}
