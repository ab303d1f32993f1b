package pluginManager;

import core.Element;

import java.io.File;

public abstract class PluginInstaller {
    protected File pluginFile;

    protected PluginInstaller(File pluginFile) {
        this.pluginFile = pluginFile;
    }

    public static PluginInstaller getInstaller(File pluginFile) {
        return new MvpPluginInstaller(pluginFile);
    }

    /** Verifies, checks and unpacks the plugin; returns {referenceID, components}. */
    public abstract Element preinstall() throws PluginException;

    /** Runs the plugin's installer, places its client files and registers it; returns the record. */
    public abstract Element postinstall() throws PluginException;
}
