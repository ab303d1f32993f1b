/*
 * Uses sessions over RMI as a remote client would. A registry on a free loopback port binds the
 * local core service and the SSL core service, and each test opens a fresh session through
 * CoreServiceFactory at 127.0.0.1. The tests check the session's entry in the _sessions attribute,
 * object and global attribute forms, and observer callbacks through an exported Recorder. They
 * also cover release, unknown rules and objects, and the limit on non-local sessions. All objects
 * share one ObjectStore, so each test uses its own object names.
 */
package purple;

import static org.junit.jupiter.api.Assertions.*;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import core.Element;
import core.ListElem;
import core.NotSupportedException;
import core.ObjectStore;
import core.ObjectStoreException;
import core.StringElem;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.lang.ref.Reference;
import java.net.ServerSocket;
import java.rmi.RemoteException;
import java.rmi.registry.LocateRegistry;
import java.rmi.registry.Registry;
import java.rmi.server.RemoteObject;
import java.rmi.server.UnicastRemoteObject;
import java.util.Collections;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import purple.ssl.SSLCoreService;

/** Sessions as a client uses them: through a registry on a free loopback port. */
class CoreSessionLocalTest {
   static int port;

   @BeforeAll
   static void startRegistry() throws Exception {
      System.setProperty("java.rmi.server.hostname", "127.0.0.1");
      port = freePort();
      Registry registry = LocateRegistry.createRegistry(port);
      registry.rebind("CoreService", CoreServiceLocal.getInstance());
      registry.rebind("CoreService3", SSLCoreService.getInstance());
   }

   static int freePort() throws Exception {
      // Port 0 asks the system for a free port; the socket is closed before the registry binds it.
      try (ServerSocket s = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
         return s.getLocalPort();
      }
   }

   static CoreSession session() throws Exception {
      return CoreServiceFactory.getInstance().getCoreService("127.0.0.1", port).requestSession("");
   }

   /** A client's observer: records "object event data". */
   static class Recorder extends UnicastRemoteObject implements CoreObserver {
      final BlockingQueue<String> events = new LinkedBlockingQueue<String>();

      Recorder() throws RemoteException {
      }

      public void event(String objectName, String event, Element data) {
         events.add(objectName + " " + event + " " + data.stringValue());
      }
   }

   static ListElem list(Object... values) {
      ListElem l = new ListElem();
      for (Object v : values) l.add(v);
      return l;
   }

   static void notify(CoreSession s, String object, String data) throws Exception {
      s.callMethod(object, "notifyObservers", list("changed", data));
   }

   @Test
   void requestSessionRecordsTheClientInSessions() throws Exception {
      CoreSession s = session();
      s.callRule("Instantiate", list("Object", "rmiReq"));   // queued after the session's Instantiate
      s.callRule("SetAttribute", list("rmiReq", "x", 1));
      boolean found = false;
      // Passes if any recorded session entry has the loopback address.
      for (java.util.Enumeration e = ObjectStore.getAttribute("_sessions").getChildNames(); e.hasMoreElements(); ) {
         Element entry = ObjectStore.getAttribute("_sessions").getChild((String)e.nextElement());
         found |= entry.getChild("address").stringValue().equals("127.0.0.1");
      }
      assertTrue(found);
      assertEquals(1, s.getAttribute("rmiReq", "x").intValue());
   }

   @Test
   void instantiateAndAttributesInObjectAndGlobalForms() throws Exception {
      CoreSession s = session();
      s.instantiate("Object", "rmiAttr.obj", new ListElem());
      s.setAttribute("rmiAttr.obj", "color", new StringElem("red"));
      s.callRule("SetAttribute", list("rmiAttr.obj", "size", 3));

      assertEquals("red", s.getAttribute("rmiAttr.obj", "color").stringValue());
      assertEquals(3, s.callMethod("rmiAttr.obj", "size", new ListElem()).intValue());
      // A missing attribute is left out of the answer rather than raising an error.
      Element some = s.getAttributes("rmiAttr.obj", list("color", "noSuchAttribute"));
      assertEquals("red", some.getChild("color").stringValue());
      assertFalse(some.hasChild("noSuchAttribute"));

      // Dotted "object.attribute" names reach the same values, but setting through that form
      // throws NotSupportedException.
      assertEquals("red", s.getAttribute("rmiAttr.obj.color").stringValue());
      assertEquals(3, s.getAttributes(list("rmiAttr.obj.size")).getChild("rmiAttr.obj.size").intValue());
      assertThrows(NotSupportedException.class, () -> s.setAttribute("rmiAttr.obj.color", new StringElem("blue")));
      assertTrue(ObjectStore.instanceOf(ObjectStore.getObject("rmiAttr.obj"), "Object"));
   }

   @Test
   void observerReceivesEventsUntilRemoved() throws Exception {
      CoreSession s = session();
      s.instantiate("Object", "rmiObs", new ListElem());
      Recorder observer = new Recorder();
      s.addObserver("rmiObs", "changed", observer);
      notify(s, "rmiObs", "one");
      // Callbacks arrive on another thread, so this waits up to ten seconds.
      assertEquals("rmiObs changed one", observer.events.poll(10, TimeUnit.SECONDS));

      s.removeObserver("rmiObs", "changed", observer);
      notify(s, "rmiObs", "two");
      // A half-second with no event shows the removed observer is no longer called.
      assertNull(observer.events.poll(500, TimeUnit.MILLISECONDS));
      assertEquals("rmiObs", core.Events.getEventDump("rmiObs"));
   }

   @Test
   void releaseRemovesTheSessionAndItsObservers() throws Exception {
      CoreSession s = session();
      CoreSession other = session();
      s.instantiate("Object", "rmiRel", new ListElem());
      Recorder observer = new Recorder();
      s.addObserver("rmiRel", "changed", observer);
      int sessions = ObjectStore.getAttribute("_sessions").getNumChildren();

      s.releaseSession();
      assertEquals(sessions - 1, ObjectStore.getAttribute("_sessions").getNumChildren());
      // Sent through the second session, since s is about to be released.
      notify(other, "rmiRel", "late");
      assertNull(observer.events.poll(500, TimeUnit.MILLISECONDS));
      assertEquals("rmiRel", core.Events.getEventDump("rmiRel"));

      // Once released, the session refuses calls with "Session released".
      ObjectStoreException e = assertThrows(ObjectStoreException.class, () -> s.callRule("CallMethod", list("rmiRel", "notifyObservers")));
      assertEquals("Session released", e.getMessage());
      assertThrows(ObjectStoreException.class, () -> s.getObject("rmiRel"));
      s.releaseSession();   // a second release does nothing
   }

   @Test
   void unknownRuleFails() throws Exception {
      CoreSession s = session();
      assertThrows(ObjectStoreException.class, () -> s.callRule("rmiNoSuchRule", new ListElem()));
      assertThrows(ObjectStoreException.class, () -> s.callMethod("rmiNoSuchObject", "x", new ListElem()));
   }

   /**
    * Loopback clients are not counted, so this reaches a service exported on another address of
    * this host (skipped when there is none).
    */
   @Test
   void refusesNonLocalSessionsPastTheLimit() throws Exception {
      // Keeps the last up, non-loopback IPv4 address that differs from the local host's own
      // address.
      String address = null;
      String local = InetAddress.getLocalHost().getHostAddress();
      for (NetworkInterface ni : Collections.list(NetworkInterface.getNetworkInterfaces())) {
         for (InetAddress a : Collections.list(ni.getInetAddresses())) {
            if (ni.isUp() && a instanceof Inet4Address && !a.isLoopbackAddress() && !a.getHostAddress().equals(local)) {
               address = a.getHostAddress();
            }
         }
      }
      assumeTrue(address != null, "no non-loopback address");
      CoreService far;
      // held for the test's length: exported, it is reachable only through its stub and may be collected
      CoreServiceImpl service;
      // Set only while the service is exported, so its stub points at that address; restored in
      // the finally block.
      System.setProperty("java.rmi.server.hostname", address);
      try {
         service = new CoreServiceImpl(CoreServiceFactory.DEFAULT_SERVICE_TYPE) {};
         far = (CoreService)RemoteObject.toStub(service);
      } finally {
         System.setProperty("java.rmi.server.hostname", "127.0.0.1");
      }
      // Allows one non-local session; cleared afterwards so other sessions are not limited.
      System.setProperty("core.maxClientConnections", "1");
      try {
         CoreSession first = far.requestSession("");
         RemoteException e = assertThrows(RemoteException.class, () -> far.requestSession(""));
         assertTrue(e.getMessage().contains("Maximum number of non-local sessions reached: 1"), e.getMessage());
         // Releasing the first session frees room, so a new request succeeds.
         first.releaseSession();
         far.requestSession("").releaseSession();
      } finally {
         System.clearProperty("core.maxClientConnections");
         Reference.reachabilityFence(service);
      }
   }
}
