/*
 * Drives plugin installation as two phases over abstract hooks that subclasses supply for a
 * particular package format. preinstall authenticates, loads metadata, rejects installed,
 * disallowed, incompatible or dependency-missing plugins, and removes registered plugins the new
 * one marks obsolete. It then unpacks the plugin, builds a minimal record and puts the server
 * components on the classpath. postinstall reloads metadata, repeats the id check, runs the
 * subclass install step, registers the full record with dependency links, and drops the plugin
 * from the persisted deletable list. The metadata field is shared state that each phase sets
 * before any check reads it.
 */
package pluginManager;

import accounts.AccountUtil;

import core.Element;
import core.ElementIterator;
import core.ListElem;
import core.MapElem;
import core.NoSuchElementException;
import core.ObjectStore;
import core.ObjectStoreException;
import core.StringElem;

import java.io.File;
import java.lang.reflect.Method;
import java.util.Date;
import java.util.List;

import util.Debug;
import util.FileNameOps;
import util.Parse;

abstract class AbstractPluginInstaller extends PluginInstaller {
    protected static String TRACE_KEY = Util.TRACE_KEY + ".install";
    /**
     * Set by loadPluginMetadata at the start of each phase. Every check and record builder reads
     * it, so none of them may run before the load.
     */
    protected PluginMetadata metadata;

    protected AbstractPluginInstaller(final File pluginFile) {
        super(pluginFile);
    }

    /**
     * The order matters. The checks run before decompress so a rejected plugin is never unpacked,
     * and the record must exist before addToClasspath because the classpath entries come from it.
     */
    public Element preinstall() throws PluginException {
        authenticate();
        loadPluginMetadata();
        checkPluginId();
        checkCompatibility();
        checkPluginInstallDependencies();
        checkPluginObsoleteDependencies();
        decompress();
        Element rec = buildPreRegistrationRecord(getPluginRegistrationInformation());
        addToClasspath(rec);
        return rec;
    }

    /**
     * Reloads metadata itself instead of relying on the field set by preinstall.
     */
    public Element postinstall() throws PluginException {
        loadPluginMetadata();
        checkPluginId();
        // Runs before registration. If it throws, no registration record is written and the plugin
        // stays on the deletable list.
        _install();
        Element child = registerPlugin(buildRegistrationRecord(getPluginRegistrationInformation()));
        removeFromDeletableList();
        return child;
    }

    /**
     * Rejects a plugin whose unique id is already installed (ALREADY_INSTALLED) or appears among
     * the disallowed plugins (INCOMPATIBLE).
     */
    private void checkPluginId() throws PluginException {
        int uniqueId = metadata.getUniqueId().intValue();
        if (Util.isInstalled(uniqueId)) {
            throw new PluginException(PluginException.PluginError.ALREADY_INSTALLED);
        }
        if (Util.getDisallowedPlugins().hasChild(uniqueId)) {
            throw new PluginException(PluginException.PluginError.INCOMPATIBLE);
        }
    }

    private void checkCompatibility() throws PluginException {
        // Asks the "version" rule for the running system's version and takes its "granite" entry.
        String replyString = ObjectStore.callRule( "version", ListElem.EMPTY_LIST).getChild("granite").stringValue();

        String baseGraniteVersion = metadata.getBaseGraniteVersion().stringValue();

        int result = Parse.compareJavaVersionStrings(replyString, baseGraniteVersion);
        // A negative comparison of the running version against the plugin's base version means the
        // plugin requires a newer base, so it is refused.
        if (result < 0) {
            throw new PluginException(PluginException.PluginError.INCOMPATIBLE);
        }
    }

    private void checkPluginInstallDependencies() throws PluginException {
        Element installDependencies = metadata.getInstallDependencies();
        Element installDependencyNames = metadata.getInstallDependencyNames();
        // Names are only used when there is exactly one per dependency id. Otherwise the raw ids
        // are reported, so a short or long name list cannot misalign.
        boolean namesMatchNumbers = installDependencies.getNumChildren() == installDependencyNames.getNumChildren();

        if (installDependencies.getNumChildren() > 0) {
            int numDependencies = installDependencies.getNumChildren();
            Element registeredPlugins = Util.getRegisteredPlugins();
            ListElem missingDependencies = new ListElem();
            for (int i = 0; i < numDependencies; i++) {
                Element dependencyID = installDependencies.getChild(i);
                if (!registeredPlugins.hasChild(dependencyID.intValue())) {
                    // Collects every missing dependency instead of stopping at the first, so the
                    // error lists them all.
                    missingDependencies.add((namesMatchNumbers)? installDependencyNames.getChild(i) : dependencyID);
                }
            }
            if (missingDependencies.getNumChildren() <= 0) {
                return;
            }
            // With two missing dependencies named A and B, this builds "Requires plugin(s): A, B".
            // The comma is added only when another entry follows.
            String missingDependencyList = "Requires plugin(s): ";
            for (int j = 0; j < missingDependencies.getNumChildren(); j++) {
                missingDependencyList = missingDependencyList + missingDependencies.getChild(j).stringValue();
                if (j + 1 < missingDependencies.getNumChildren()) {
                    missingDependencyList += ", ";
                }
            }
            throw new PluginException(PluginException.PluginError.REQUIRED, new StringElem(missingDependencyList));
        }
    }

    /**
     * Removes each obsolete plugin that is currently registered through the "pluginManager"
     * "remove" method. A failed removal is swallowed, so it never blocks the install.
     */
    private void checkPluginObsoleteDependencies() throws PluginException {
        Element obsoleteDependencies = metadata.getObsoleteDependencies();
        if (obsoleteDependencies.getNumChildren() <= 0) {
            return;
        }
        int numDependencies = obsoleteDependencies.getNumChildren();
        Element registeredPlugins = Util.getRegisteredPlugins();
        for (int i = 0; i < numDependencies; i++) {
            Element obsoletePlugin = obsoleteDependencies.getChild(i);
            if (registeredPlugins.hasChild(obsoletePlugin.intValue())) {
                try {
                    ObjectStore.callMethod("pluginManager", "remove", new ListElem().add(obsoletePlugin.intValue()));
                } catch (ObjectStoreException e) {
                }
            }
        }
    }

    /**
     * Makes the new plugin's server components loadable. If the class loader is the file-based
     * loader, each component file is added to it reflectively. Otherwise the components are
     * written into the persisted classpath.
     */
    private void addToClasspath(Element registrationRecord) throws PluginException {
        ClassLoader cl = getClass().getClassLoader();
        int newPlugin = registrationRecord.getChild("referenceID").intValue();
        String path = new StringBuffer().append(Util.getInstalledPlugin(newPlugin)).append("/").toString();
        // Matching on the class name avoids a compile-time dependency on that loader class.
        // addResource(File) is looked up by reflection for the same reason.
        if ("classLoader.FileClassLoader".equals(cl.getClass().getName())) {
            Debug.TRACE(TRACE_KEY, "Adding normal installation components to classpath");
            try {
                Method m = cl.getClass().getMethod("addResource", File.class);
                Element components = registrationRecord.getChild("components").getChild("server");
                int nc = components.getNumChildren();
                for (int i = 0; i < nc; i++) {
                    String component = components.getChild(i).stringValue();
                    m.invoke(cl, new File(new StringBuffer().append(path).append(component).toString()));
                }
                return;
            } catch (NoSuchElementException e) {
                return;
            } catch (Exception e) {
                throw new PluginException(PluginException.PluginError.INSTALL_FAILURE, new StringElem("Unable to add components to classloader (normal install)"));
            }
        }
        Debug.TRACE(TRACE_KEY, "Adding autoload components to classpath");
        try {
            updateClasspathDirectly(newPlugin, registrationRecord.getChild("components").getChild("server"));
        } catch (NoSuchElementException e) {
        } catch (Exception e) {
            throw new PluginException(PluginException.PluginError.INSTALL_FAILURE, new StringElem("Unable to add components to classloader (autoload)"));
        }
    }

    /**
     * Each entry is inserted at index 0, so components [a, b] end up as b, a ahead of the existing
     * entries. A component that fails is printed and skipped; the rest are still added and the
     * list is saved.
     */
    private void updateClasspathDirectly(int newPlugin, Element components) {
        if (components.getNumChildren() == 0) {
            return;
        }
        List pathList = PluginPersistenceObject.getInstance().getClassPath();
        String path = Util.getInstalledPlugin(newPlugin);
        for (ElementIterator i = components.iterator(); i.hasNext();) {
            try {
                pathList.add(0, FileNameOps.substitutePathSep(new StringBuffer().append(path).append("/").append(i.next().stringValue()).toString()));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        PluginPersistenceObject.getInstance().setClassPath(pathList);
    }

    /**
     * Keys with a leading "+" hold restart flags and dependency lists. "+removeDependencies"
     * starts empty for a fresh plugin.
     */
    private void addPrivateData(RegistrationTemplate template) throws PluginException {
        template.addElement("+installDependencies", metadata.getInstallDependencies());
        template.addElement("+removeDependencies", new ListElem());
        template.addElement("+installServerRestartRequired", metadata.getServerInstallRestartRequired());
        template.addElement("+removeServerRestartRequired", metadata.getServerRemoveRestartRequired());
        template.addElement("+installClientRestartRequired", metadata.getClientInstallRestartRequired());
        template.addElement("+removeClientRestartRequired", metadata.getClientRemoveRestartRequired());
    }

    /**
     * Adds the identity, version, build, install time, installing user and component lists to the
     * template.
     */
    private void addPublicData(RegistrationTemplate template, Element components) throws PluginException {
        template.addElement("referenceID", metadata.getUniqueId());
        template.addElement("name", metadata.getName());
        template.addElement("displayName", metadata.getDisplayName());
        template.addElement("version", metadata.getVersion());
        template.addElement("buildInfo", metadata.getBuildInfo());
        template.addElement("date", new StringElem(getTimeStamp()));
        template.addElement("userId", new StringElem(getCurrentUsername()));
        template.addElement("components", components);
    }

    /**
     * Holds only the id and components, which is all addToClasspath needs before the full
     * registration exists.
     */
    private Element buildPreRegistrationRecord(Element components) throws PluginException {
        MapElem record = new MapElem();
        record.addChild("referenceID", metadata.getUniqueId());
        record.addChild("components", components);
        return record;
    }

    private Element buildRegistrationRecord(Element components) throws PluginException {
        RegistrationTemplate regInfo = new RegistrationTemplate();
        addPublicData(regInfo, components);
        addPrivateData(regInfo);
        return regInfo.retrieveRegistrationInfo();
    }

    /**
     * Uses Date.toString, so the timestamp is in the server's default zone and format.
     */
    private String getTimeStamp() {
        return new Date().toString();
    }

    private String getCurrentUsername() {
        return AccountUtil.getCurrentUsername();
    }

    private void loadPluginMetadata() throws PluginException {
        metadata = getPluginMetadata();
    }

    /**
     * Stores the record under the plugin's id, then records the new plugin against each of its
     * install dependencies. A record without "referenceID" becomes INSTALL_FAILURE.
     */
    private Element registerPlugin(Element record) throws PluginException {
        try {
            int newPluginUID = record.getChild("referenceID").intValue();
            Util.registerPluginData(newPluginUID, record);
            Util.addRemoveDependencies(newPluginUID, metadata.getInstallDependencies());
            return record;
        } catch (NoSuchElementException e) {
            throw new PluginException(PluginException.PluginError.INSTALL_FAILURE, new StringElem("Unable to register plugin"));
        }
    }

    /**
     * Runs last, so the plugin is only taken off the deletable list after registration has
     * succeeded.
     */
    private void removeFromDeletableList() throws PluginException {
        PluginPersistenceObject.getInstance().removeDeletablePlugin(metadata.getUniqueId().intValue());
    }

    protected abstract void decompress() throws PluginException;

    protected abstract void _install() throws PluginException;

    protected abstract Element getPluginRegistrationInformation() throws PluginException;

    protected abstract PluginMetadata getPluginMetadata() throws PluginException;

    public abstract void authenticate() throws PluginException;
}
