/*
 * Installs, inspects and removes real plugin archives through the pluginManager object. setUp
 * points the plugin and web directories into the temp directory and makes two EC key pairs with
 * keytool. It stores only the trusted certificate in a PKCS12 trust store and compiles a
 * server.Plugin class. That class sets system properties on install and uninstall and reports its
 * resources. It also registers an observer that collects pluginChanged event data into events.
 * plugin() packages a properties file, a build file, the compiled inner jar and a help page, and
 * signs the result on request. Refusals are checked by the prefix of the PluginException message.
 */
package pluginManager;

import static org.junit.jupiter.api.Assertions.*;

import core.Element;
import core.ListElem;
import core.NullElem;
import core.ObjectStore;
import core.OperationElem;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.Arrays;
import java.util.Collections;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import javax.tools.ToolProvider;

import jdk.security.jarsigner.JarSigner;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import util.Parameter;

class PluginManagerTest {
   @TempDir
   static File dir;
   static File trusted, untrusted, pluginJar;
   /**
    * Taken modulo 100000000 to fit an int, e.g. 123456789012 gives 56789012; the tests use id, id
    * + 1 and id + 2.
    */
   static int id = (int) (System.currentTimeMillis() % 100000000);
   /**
    * Shared by both tests; the observer appends each event's data, so the newest event is the last
    * child.
    */
   static ListElem events = new ListElem();

   @BeforeAll
   static void setUp() throws Exception {
      Parameter.set("directories.pluginDir", new File(dir, "plugins").getPath());
      Parameter.set("webserver.pluginDir", new File(dir, "web").getPath());
      Parameter.set("webserver.pluginUrl", "http://acc.test/plugins");
      trusted = keyPair("trusted");
      untrusted = keyPair("untrusted");
      // load(null, null) initialises an empty store; only the trusted certificate goes in, so the
      // untrusted key's signatures are rejected.
      KeyStore signers = KeyStore.getInstance("PKCS12");
      signers.load(null, null);
      signers.setCertificateEntry("signer", load(trusted).getCertificate("signer"));
      File store = new File(dir, "signers.p12");
      try (FileOutputStream out = new FileOutputStream(store)) {
         signers.store(out, "storePw".toCharArray());
      }
      Parameter.set("plugins.trustStore", store.getPath());
      Parameter.set("plugins.trustStorePassword", "storePw");

      // the plugin's server.Plugin, compiled against the server's classes
      File src = new File(dir, "src/server/Plugin.java");
      src.getParentFile().mkdirs();
      Files.writeString(src.toPath(), "package server;\n"
         + "public class Plugin implements pluginManager.GranitePlugin {\n"
         + "  public void install() { System.setProperty(\"accPlugin.installed\", \"yes\"); }\n"
         + "  public void uninstall() { System.setProperty(\"accPlugin.removed\", \"yes\"); }\n"
         + "  public core.MapElem reportResources() {\n"
         + "    return new core.MapElem().add(\"server\", new core.ListElem().add(\"plugin.jar\"))\n"
         + "      .add(\"mvp_client\", new core.ListElem().add(\"client/help.html\"));\n"
         + "  }\n}\n");
      File classes = new File(dir, "classes");
      // Compiles against wherever GranitePlugin was loaded from, so the generated class can
      // implement that interface.
      String cp = new File(GranitePlugin.class.getProtectionDomain().getCodeSource().getLocation().toURI()).getPath();
      assertEquals(0, ToolProvider.getSystemJavaCompiler().run(null, null, null, "-cp", cp, "-d", classes.getPath(), src.getPath()));
      pluginJar = new File(dir, "plugin.jar");
      // The inner jar holds only the compiled class, and plugin() stores it as "plugin.jar", the
      // name the class reports as its server resource.
      try (JarOutputStream out = new JarOutputStream(new FileOutputStream(pluginJar))) {
         out.putNextEntry(new JarEntry("server/"));
         out.putNextEntry(new JarEntry("server/Plugin.class"));
         out.write(Files.readAllBytes(new File(classes, "server/Plugin.class").toPath()));
      }

      ObjectStore.setAttribute("accPluginWatch.seen", new OperationElem() {
         public Element eval(Element parent, ListElem args) {
            // The third argument carries the event data, e.g. a map holding pluginInstalled or
            // pluginRemoved.
            events.add(args.getChild(2));
            return NullElem.getInstance();
         }
      });
      ObjectStore.callMethod("pluginManager", "addObserver", new ListElem().add("pluginChanged").add("accPluginWatch.seen"));
   }

   static File keyPair(String name) throws Exception {
      File ks = new File(dir, name + ".p12");
      // The store password "keyPass" and alias "signer" must match what load() and plugin() use.
      Process p = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/keytool").getPath(), "-genkeypair",
         "-keystore", ks.getPath(), "-storetype", "PKCS12", "-storepass", "keyPass", "-alias", "signer", "-keyalg", "EC",
         "-dname", "CN=" + name + ",O=Acc Test", "-validity", "2").redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
      assertEquals(0, p.waitFor());
      return ks;
   }

   static KeyStore load(File ks) throws Exception {
      KeyStore store = KeyStore.getInstance("PKCS12");
      try (FileInputStream in = new FileInputStream(ks)) {
         store.load(in, "keyPass".toCharArray());
      }
      return store;
   }

   /** A plugin file with the given properties (null: none), signed with signer (null: unsigned). */
   static String plugin(String name, String properties, File signer) throws Exception {
      File jar = new File(dir, name + ".jar");
      try (JarOutputStream out = new JarOutputStream(new FileOutputStream(jar))) {
         for (String d : new String[] { "install/", "client/" }) out.putNextEntry(new JarEntry(d));
         if (properties != null) {
            out.putNextEntry(new JarEntry("install/plugin.properties"));
            out.write(properties.getBytes());
         }
         // Supplies the "b42" later expected as the record's buildInfo.
         out.putNextEntry(new JarEntry("_buildVersion.cs"));
         out.write("build = \"b42\";\n".getBytes());
         out.putNextEntry(new JarEntry("plugin.jar"));
         out.write(Files.readAllBytes(pluginJar.toPath()));
         out.putNextEntry(new JarEntry("client/help.html"));
         out.write("<p>help</p>".getBytes());
      }
      if (signer == null) return jar.getPath();
      File signed = new File(dir, name + "-signed.jar");
      KeyStore ks = load(signer);
      // Signs a copy; the unsigned jar stays beside it.
      JarSigner js = new JarSigner.Builder((KeyStore.PrivateKeyEntry) ks.getEntry("signer",
         new KeyStore.PasswordProtection("keyPass".toCharArray()))).build();
      try (ZipFile in = new ZipFile(jar); FileOutputStream out = new FileOutputStream(signed)) {
         js.sign(in, out);
      }
      return signed.getPath();
   }

   /**
    * The extra lines are appended after the fixed ones, e.g. an installDeps entry.
    */
   static String properties(int pluginId, String extra) {
      return "plugIn.id=" + pluginId + "\nplugIn.name=accPlugin\ndisplayName=Acc Plugin\nplugIn.version=1.2\n"
         + "plugIn.removeRequiresServerRestart=false\n" + extra;
   }

   static Element call(String method, Object arg) {
      return ObjectStore.callMethod("pluginManager", method, new ListElem().add(arg));
   }

   static String refusal(String file) {
      return assertThrows(PluginException.class, () -> call("install", file)).getMessage();
   }

   @Test
   void installShowAndRemoveASignedPlugin() throws Exception {
      // The returned record carries the id and build info read from the archive.
      Element record = call("install", plugin("good", properties(id, ""), trusted));
      assertEquals(id, record.getChild("referenceID").intValue());
      assertEquals("b42", record.getChild("buildInfo").stringValue());
      assertEquals("yes", System.getProperty("accPlugin.installed"));
      assertTrue(new File(dir, "web/" + id + "/help.html").isFile());
      // Restart-needed is reported true at install although the properties say removal needs no
      // restart.
      Element installed = events.getChild(events.getNumChildren() - 1).getChild("pluginInstalled");
      assertEquals(id, installed.getChild("referenceID").intValue());
      assertTrue(installed.getChild("serverRestartNeeded").booleanValue());

      // The public view lists help.html as a URL under the configured plugin URL and the id's
      // directory, whereas the private view keeps the archive path.
      Element info = ObjectStore.callMethod("pluginManager", "GetPluginInfo", new ListElem()).getChild(String.valueOf(id));
      assertFalse(info.hasChild("+removeDependencies"));
      assertEquals("http://acc.test/plugins/" + id + "/help.html", info.getChild("components").getChild("mvp_client").getChild(0).stringValue());
      Element full = ObjectStore.callMethod("pluginManager", "GetPrivatePluginInfo", new ListElem()).getChild(String.valueOf(id));
      assertEquals("client/help.html", full.getChild("components").getChild("mvp_client").getChild(0).stringValue());
      assertFalse(full.getChild("+removeServerRestartRequired").booleanValue());

      // A second plugin with the same id is refused.
      assertTrue(refusal(plugin("again", properties(id, ""), trusted)).startsWith("ALREADY_INSTALLED"));
      // a plugin that needs this one keeps it from being removed
      Element dependent = call("install", plugin("dependent", properties(id + 1, "plugIn.installDeps=" + id + "\n"), trusted));
      // Removal is refused with REQUIRED while the dependent is installed, so the dependent must
      // be removed first.
      assertTrue(assertThrows(PluginException.class, () -> call("remove", id)).getMessage().startsWith("REQUIRED"));
      call("remove", dependent.getChild("referenceID").intValue());

      // Removal runs uninstall, deletes the installed file and the web directory, and announces
      // that no restart is needed.
      call("remove", id);
      assertEquals("yes", System.getProperty("accPlugin.removed"));
      assertFalse(Util.isInstalled(id));
      assertFalse(new File(Util.getInstalledPlugin(id)).exists());
      assertFalse(new File(dir, "web/" + id).exists());
      Element removed = events.getChild(events.getNumChildren() - 1).getChild("pluginRemoved");
      assertFalse(removed.getChild("serverRestartNeeded").booleanValue());
      // Removing an id that is no longer installed is refused as INVALID.
      assertTrue(refusalToRemove(id).startsWith("INVALID"));
   }

   static String refusalToRemove(int pluginId) {
      return assertThrows(PluginException.class, () -> call("remove", pluginId)).getMessage();
   }

   @Test
   void refusesUnsignedUntrustedAndBrokenPlugins() throws Exception {
      // Differs from both ids the other test installs.
      int other = id + 2;
      assertTrue(refusal(plugin("unsigned", properties(other, ""), null)).startsWith("INVALID: Plugin is not signed"));
      assertTrue(refusal(plugin("untrusted", properties(other, ""), untrusted)).startsWith("INVALID: Plugin is not signed by a trusted signer"));
      assertTrue(refusal(plugin("noProperties", null, trusted)).startsWith("INVALID"));
      // A base version requirement of 99.0 yields INCOMPATIBLE.
      assertTrue(refusal(plugin("tooNew", properties(other, "plugIn.baseGraniteVersion=99.0\n"), trusted)).startsWith("INCOMPATIBLE"));
      // Plugin 7 is not installed, and the message names it by its installDepNames value.
      assertTrue(refusal(plugin("needy", properties(other, "plugIn.installDeps=7\nplugIn.installDepNames=Seven\n"), trusted))
         .startsWith("REQUIRED: Requires plugin(s): Seven"));

      // content changed after signing
      File signed = new File(plugin("tampered", properties(other, ""), trusted));
      File tampered = new File(dir, "tampered2.jar");
      // Copies every entry, signature files included, into a new jar, but lengthens
      // client/help.html by one zero byte so its digest no longer matches.
      try (ZipFile in = new ZipFile(signed); JarOutputStream out = new JarOutputStream(new FileOutputStream(tampered))) {
         for (ZipEntry e : Collections.list(in.entries())) {
            out.putNextEntry(new JarEntry(e.getName()));
            byte[] data = in.getInputStream(e).readAllBytes();
            out.write(e.getName().equals("client/help.html") ? Arrays.copyOf(data, data.length + 1) : data);
         }
      }
      assertTrue(refusal(tampered.getPath()).startsWith("INVALID"));
      // The refusals must leave nothing installed under this id.
      assertFalse(Util.isInstalled(other));
   }
}
