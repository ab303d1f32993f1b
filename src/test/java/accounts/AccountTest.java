/*
 * Exercises the accounts objects end to end: users and groups, logins that are local, LDAP and
 * Kerberos through in-process sessions, admin settings and the files they write, and Account.main.
 * Calls go either straight to ObjectStore or through a labelled CoreSessionLocal, and the current
 * user belongs to the session. Admin credentials, sessions and ldapdata files are static or shared
 * across tests, so each test that switches LDAP on switches it off again.
 */
package accounts;

import static org.junit.jupiter.api.Assertions.*;

import core.Element;
import core.ElementAlreadyExistsException;
import core.ListElem;
import core.MapElem;
import core.NullElem;
import core.ObjectElem;
import core.ObjectStore;
import core.ObjectStoreException;
import core.OperationElem;

import com.unboundid.ldap.listener.InMemoryDirectoryServer;
import com.unboundid.ldap.listener.InMemoryDirectoryServerConfig;
import com.unboundid.ldap.listener.InMemoryListenerConfig;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.cert.X509Certificate;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.apache.kerby.kerberos.kerb.server.SimpleKdcServer;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import purple.CoreSessionLocal;

import util.Parameter;

class AccountTest {
   /**
    * setUp installs these as the admin credentials; adminSettings renames the admin and then
    * restores them so other tests can still log in.
    */
   static final String ADMIN = "accAdmin", ADMIN_PW = "accAdminPw";
   /**
    * Object name returned by getAdmin, to which admin-level calls are addressed.
    */
   static String admin;

   @BeforeAll
   static void setUp() throws Exception {
      admin = call("accounts", "getAdmin").stringValue();
      call("accounts", "setAdmin", ADMIN, ADMIN_PW);
      // With LDAP off, logins are checked against local passwords until a test turns it on.
      call(admin, "setLdapStatus", "false");
      // the keystore and Kerberos files of earlier runs
      File ldapdata = new File(Parameter.get("directories.workingDir"), "ldapdata");
      for (String f : new String[] { "ldapKeystore.jks", "krb5.conf", "kerberosLogin.conf" })
         new File(ldapdata, f).delete();
   }

   /**
    * Calls outside any session; loginAsAdminAndAsLocalUser expects the current user there to be
    * the admin.
    */
   static Element call(String object, String method, Object... args) {
      ListElem list = new ListElem();
      for (Object a : args) list.add(a);
      return ObjectStore.callMethod(object, method, list);
   }

   /**
    * One session per label, created on first use and kept for the whole class, so successive
    * logins under one label act on the same session.
    */
   static final Map<String, CoreSessionLocal> sessions = new HashMap<>();
   /**
    * Maps a label to the child name its session registered under _sessions.
    */
   static final Map<String, String> sessionIds = new HashMap<>();

   /** Calls object.method through the in-process session named label, as its client would. */
   static Element inSession(String label, String object, String method, Object... args) throws Exception {
      if (!sessions.containsKey(label)) {
         // Names present before the session exists; the new session's name is found as the
         // difference.
         Set<Object> before = new HashSet<>(Collections.list(ObjectStore.getAttribute("_sessions").getChildNames()));
         sessions.put(label, new CoreSessionLocal());
         // the session registers itself under _sessions in a task of its own
         for (int i = 0; i < 100 && !sessionIds.containsKey(label); i++) {
            for (Object name : Collections.list(ObjectStore.getAttribute("_sessions").getChildNames()))
               if (!before.contains(name)) sessionIds.put(label, (String) name);
            Thread.sleep(20);
         }
      }
      ListElem list = new ListElem();
      for (Object a : args) list.add(a);
      return sessions.get(label).callMethod(object, method, list);
   }

   @AfterAll
   static void release() throws Exception {
      // Ends every session this class opened.
      for (CoreSessionLocal s : sessions.values()) s.releaseSession();
   }

   static Element login(String session, String name, String password) throws Exception {
      return inSession(session, "accounts", "SetCurrentUser", name, password);
   }

   static boolean contains(Element list, String value) {
      for (int i = 0; i < list.getNumChildren(); i++)
         if (list.getChild(i).stringValue().equals(value)) return true;
      return false;
   }

   /** The events the object sends observers of event from now on. */
   static ListElem watch(String object, String event) {
      ListElem events = new ListElem();
      String path = "accWatch.on" + event;
      // The operation stored at accWatch.on<event> records argument 1 of each call; usersAndGroups
      // expects that argument to be the event name.
      ObjectStore.setAttribute(path, new OperationElem() {
         public Element eval(Element parent, ListElem args) {
            events.add(args.getChild(1).stringValue());
            return NullElem.getInstance();
         }
      });
      call(object, "addObserver", event, path);
      return events;
   }

   @Test
   void usersAndGroups() {
      ListElem events = watch("accounts", "newUser");

      // newUser and newGroup return the new object's name, which later calls use as their target.
      String ann = call("accounts", "newUser", "accAnn", "pw1").stringValue();
      String staff = call("accounts", "newGroup", "accStaff").stringValue();
      assertEquals("newUser", events.getChild(0).stringValue());
      // A second user or group with an existing name fails with ElementAlreadyExistsException,
      // even when no password is passed.
      assertThrows(ElementAlreadyExistsException.class, () -> call("accounts", "newUser", "accAnn"));
      assertThrows(ElementAlreadyExistsException.class, () -> call("accounts", "newGroup", "accStaff"));

      // Membership is set by writing the user's _groups list; _registerGroups then lists the user
      // among each group's users.
      ObjectStore.setAttribute(ann, "_groups", new ListElem().add(staff));
      call(ann, "_registerGroups");
      assertTrue(contains(call(staff, "getUsers"), ann));

      // Renaming keeps the same object: the new name finds it and the old name no longer resolves.
      assertEquals(ann, call("accounts", "renameUser", ann, "accAnna").stringValue());
      assertEquals(ann, call("accounts", "getUser", "accAnna").stringValue());
      assertThrows(ObjectStoreException.class, () -> call("accounts", "getUser", "accAnn"));
      assertEquals(staff, call("accounts", "renameGroup", staff, "accTeam").stringValue());
      assertEquals(staff, call("accounts", "getGroup", "accTeam").stringValue());

      // The copy is a separate object with its own password but the same group membership.
      String ben = call("accounts", "copyUser", ann, "accBen", "pw2").stringValue();
      assertNotEquals(ann, ben);
      assertTrue(call("accounts", "verifyUser", "accBen", "pw2").getChild("state").booleanValue());
      assertTrue(contains(call(staff, "getUsers"), ben));
      // copyGroup carries the members over, so ann also belongs to the copy.
      String team2 = call("accounts", "copyGroup", staff, "accTeam2").stringValue();
      assertTrue(contains(call(ann, "getGroups"), team2));
      assertTrue(contains(call("accounts", "getUsers"), ben));
      assertTrue(contains(call("accounts", "getGroups"), team2));

      StringWriter out = new StringWriter();
      // snapshot writes a text report to the PrintWriter; the checks look for the admin line and
      // one heading each for a user and for a group.
      call("accounts", "snapshot", new PrintWriter(out));
      assertTrue(out.toString().contains("admin: " + ADMIN), out.toString());
      assertTrue(out.toString().contains("accBen is a member of the following groups:"), out.toString());
      assertTrue(out.toString().contains("accTeam2 contains the following users:"), out.toString());

      // Removal also unlinks: the removed user leaves its group, and the removed group leaves its
      // member's group list.
      call("accounts", "removeUser", ben);
      assertFalse(contains(call(staff, "getUsers"), ben));
      assertFalse(contains(call("accounts", "getUsers"), ben));
      call("accounts", "removeGroup", team2);
      assertFalse(contains(call(ann, "getGroups"), team2));
      assertThrows(ObjectStoreException.class, () -> call("accounts", "getGroup", "accTeam2"));
   }

   @Test
   void loginAsAdminAndAsLocalUser() throws Exception {
      // Admin login marks the session's entry under _sessions with isAdmin and records a
      // last-login value.
      assertTrue(login("accS:1", ADMIN, ADMIN_PW).getChild("state").booleanValue());
      assertTrue(ObjectStore.getAttribute("_sessions." + sessionIds.get("accS:1")).hasChild("isAdmin"));
      assertTrue(call(admin, "getLastLogin").stringValue().length() > 0);
      // an admin session has no current user
      assertThrows(ObjectStoreException.class, () -> inSession("accS:1", "accounts", "_getCurrentUser"));

      String user = call("accounts", "newUser", "accLocal", "localPw").stringValue();
      // A local user logs in with the password given at creation and becomes the session's current
      // user.
      assertTrue(login("accS:2", "accLocal", "localPw").getChild("state").booleanValue());
      assertEquals(user, inSession("accS:2", "accounts", "_getCurrentUser").stringValue());
      assertTrue(call(user, "_lastLogin").stringValue().length() > 0);
      StringWriter out = new StringWriter();
      call("accounts", "sessionSnapshot", new PrintWriter(out));
      // Each session appears as its id followed by indented connection and user lines; a local
      // session shows <local>.
      assertTrue(out.toString().contains(sessionIds.get("accS:2") + "\n    connection:  <local>\n    user:  accLocal"), out.toString());

      // A wrong password reports InvalidPassword and leaves the session with no current user; an
      // unknown name reports InvalidUserIdOrPassword instead.
      Element wrong = login("accS:2", "accLocal", "bad");
      assertFalse(wrong.getChild("state").booleanValue());
      assertEquals("InvalidPassword", wrong.getChild("message").stringValue());
      assertThrows(ObjectStoreException.class, () -> inSession("accS:2", "accounts", "_getCurrentUser"));
      assertEquals("InvalidUserIdOrPassword", login("accS:2", "accNobody", "x").getChild("message").stringValue());
      // outside a session the admin is named
      assertEquals(ADMIN, AccountUtil.getCurrentUsername());
   }

   @Test
   void adminSettings() throws Exception {
      // setAdmin renames the admin object in place, so admin still addresses it, and verifyAdmin
      // then accepts only the new password.
      call("accounts", "setAdmin", "accRenamed", "otherPw");
      assertEquals("accRenamed", call(admin, "getName").stringValue());
      assertTrue(call("accounts", "verifyAdmin", "accRenamed", "otherPw").booleanValue());
      assertFalse(call("accounts", "verifyAdmin", "accRenamed", ADMIN_PW).booleanValue());
      call("accounts", "setAdmin", ADMIN, ADMIN_PW);

      call(admin, "setAuthType", "KERBEROS");
      assertEquals("KERBEROS", call(admin, "getAuthType").stringValue());
      call(admin, "setLdapStatus", "true");
      // The observer is added after LDAP is on, so only the setLdapParameters call below is
      // counted.
      ListElem events = watch(admin, "setLdapParameters");
      // The unknown key bogus is dropped from the stored parameters.
      call(admin, "setLdapParameters", new MapElem().add("serverAddress", "ldap.test").add("bogus", "x"));
      assertEquals(1, events.getNumChildren());
      Element params = call(admin, "getLdapParameters");
      assertEquals("ldap.test", params.getChild("serverAddress").stringValue());
      assertFalse(params.hasChild("bogus"));
      call(admin, "setSSLStatus", "true");
      assertTrue(call(admin, "getSSLStatus").booleanValue());
      call(admin, "setSSLStatus", "false");

      MapElem kerberos = new MapElem().add("currentKDC", "kdc.test:88").add("currentKerberosDomain", "test.org");
      // The domain test.org becomes the realm TEST.ORG in krb5.conf, written with CRLF line ends
      // next to kerberosLogin.conf.
      assertTrue(call(admin, "setKerberosConfiguration", kerberos).booleanValue());
      File ldapdata = new File(Parameter.get("directories.workingDir"), "ldapdata");
      String krb5 = new String(Files.readAllBytes(new File(ldapdata, "krb5.conf").toPath()));
      assertTrue(krb5.contains("default_realm = TEST.ORG\r"), krb5);
      assertTrue(krb5.contains(" TEST.ORG = {\r\n  kdc = kdc.test:88\r"), krb5);
      assertTrue(krb5.contains(".test.org = TEST.ORG\r"), krb5);
      assertTrue(new File(ldapdata, "kerberosLogin.conf").isFile());
      // Switching LDAP off clears both the LDAP parameters and the Kerberos configuration.
      call(admin, "setLdapStatus", "false");
      assertEquals(0, call(admin, "getLdapParameters").getNumChildren());
      assertEquals(0, call(admin, "getKerberosConfiguration").getNumChildren());

      // certificates: a CA certificate from the JDK's trust store
      KeyStore cacerts = KeyStore.getInstance(new File(System.getProperty("java.home"), "lib/security/cacerts"), (char[]) null);
      // The loop stops at the first trusted certificate whose subject has an O= part, because the
      // owner reported by viewCertificates is checked against it below.
      X509Certificate cert = null;
      for (String alias : Collections.list(cacerts.aliases())) {
         cert = (X509Certificate) cacerts.getCertificate(alias);
         if (cert.getSubjectX500Principal().getName().contains("O=")) break;
      }
      // The certificate is imported as its DER bytes wrapped in an ObjectElem, under the alias
      // accca.
      assertTrue(call(admin, "importCertificate", "accca", new ObjectElem(cert.getEncoded())).booleanValue());
      assertTrue(call(admin, "setKeystorePassword", "accKsPw").booleanValue());
      assertEquals("accKsPw", call(admin, "getKeystorePassword").stringValue());
      Element certs = call(admin, "viewCertificates");
      // viewCertificates gives one map per entry, holding the alias and the owner.
      assertEquals(1, certs.getNumChildren());
      assertEquals("accca", certs.getChild(0).getChild("alias").stringValue());
      assertTrue(cert.getSubjectX500Principal().getName().contains("O=" + certs.getChild(0).getChild("owner").stringValue()));
      call(admin, "removeCertificate", "accca");
      assertEquals(0, call(admin, "viewCertificates").getNumChildren());
   }

   @Test
   void loginAsLdapUser() throws Exception {
      InMemoryDirectoryServerConfig config = new InMemoryDirectoryServerConfig("dc=acc,dc=test");
      // Port 0 lets the system pick a free loopback port, which is read back with getListenPort.
      config.setListenerConfigs(InMemoryListenerConfig.createLDAPConfig("ldap", InetAddress.getLoopbackAddress(), 0, null));
      InMemoryDirectoryServer server = new InMemoryDirectoryServer(config);
      // A base entry and one person whose uid and userPassword serve as the login name and
      // password.
      server.add("dn: dc=acc,dc=test", "objectClass: top", "objectClass: domain", "dc: acc");
      server.add("dn: uid=accLdap,dc=acc,dc=test", "objectClass: inetOrgPerson", "uid: accLdap", "cn: L", "sn: L",
         "userPassword: ldapPw");
      server.startListening();
      try {
         call(admin, "setAuthType", "LDAP");
         call(admin, "setLdapStatus", "true");
         // Simple bind, finding users by uid under the base DN.
         call(admin, "setLdapParameters", new MapElem().add("authType", "simple").add("serverAddress", "127.0.0.1")
            .add("port", String.valueOf(server.getListenPort())).add("baseDN", "dc=acc,dc=test").add("userAttribute", "uid"));
         // Created without a local password, so the login below is checked against the directory
         // entry.
         String user = call("accounts", "newUser", "accLdap").stringValue();

         assertTrue(login("accS:3", "accLdap", "ldapPw").getChild("state").booleanValue());
         assertEquals(user, inSession("accS:3", "accounts", "_getCurrentUser").stringValue());
         assertEquals("VerifyLDAPAuthenticationParams", login("accS:3", "accLdap", "bad").getChild("message").stringValue());
         // in anonymous mode the user's password is checked all the same
         call(admin, "setLdapParameters", new MapElem().add("authType", "anonymous"));
         assertFalse(login("accS:3", "accLdap", "bad").getChild("state").booleanValue());
         assertTrue(login("accS:3", "accLdap", "ldapPw").getChild("state").booleanValue());
         // the admin still logs in with the local password
         assertTrue(login("accS:3", ADMIN, ADMIN_PW).getChild("state").booleanValue());
      } finally {
         // LDAP is switched off before the server stops, so later tests log in locally.
         call(admin, "setLdapStatus", "false");
         server.shutDown(true);
      }
   }

   @Test
   void loginAsKerberosUser(@TempDir File kdcDir) throws Exception {
      int port;
      // The socket is closed again, leaving its free number for the KDC's TCP and UDP listeners.
      try (ServerSocket s = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
         port = s.getLocalPort();
      }
      SimpleKdcServer kdc = new SimpleKdcServer();
      kdc.setWorkDir(kdcDir);
      kdc.setKdcHost("127.0.0.1");
      // Matches the upper-cased domain acc.test passed to setKerberosConfiguration, the same
      // mapping adminSettings shows for test.org.
      kdc.setKdcRealm("ACC.TEST");
      kdc.setAllowUdp(true);
      kdc.setKdcTcpPort(port);
      kdc.setKdcUdpPort(port);
      kdc.init();
      kdc.start();
      try {
         // The principal's name and password are the login used below; the account is created
         // without a password.
         kdc.createPrincipal("acckrb", "krbPw");
         call(admin, "setLdapStatus", "true");
         call(admin, "setAuthType", "KERBEROS");
         MapElem kerberos = new MapElem().add("currentKDC", "127.0.0.1:" + port).add("currentKerberosDomain", "acc.test")
            .add("authType", "GSSAPI");
         assertTrue(call(admin, "setKerberosConfiguration", kerberos).booleanValue());
         String user = call("accounts", "newUser", "acckrb").stringValue();

         assertTrue(login("accS:4", "acckrb", "krbPw").getChild("state").booleanValue());
         assertEquals(user, inSession("accS:4", "accounts", "_getCurrentUser").stringValue());
         assertEquals("VerifyKerberosAuthentication", login("accS:4", "acckrb", "bad").getChild("message").stringValue());
      } finally {
         // Switched off before the KDC stops, as in the LDAP test.
         call(admin, "setLdapStatus", "false");
         kdc.stop();
      }
   }

   @Test
   void mainPrintsItsLineAndWaitsForInput() {
      // The real streams are restored in finally, even if main throws.
      InputStream in = System.in;
      PrintStream out = System.out;
      ByteArrayOutputStream printed = new ByteArrayOutputStream();
      try {
         // One newline serves as standard input, and output goes to an autoflushing stream over
         // printed.
         System.setIn(new ByteArrayInputStream("\n".getBytes()));
         System.setOut(new PrintStream(printed, true));
         Account.main(new String[0]);
      } finally {
         System.setIn(in);
         System.setOut(out);
      }
      assertEquals("In Account() main...", printed.toString().trim());
   }
}
