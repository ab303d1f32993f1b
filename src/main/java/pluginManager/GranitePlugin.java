package pluginManager;

import core.MapElem;

/**
 * Implemented by a plugin's server.Plugin (in its plugin.jar, with a no-argument constructor).
 */
public interface GranitePlugin {
    void install() throws PluginException;

    void uninstall() throws PluginException;

    /**
     * "server": list of jar paths and "mvp_client": list of client file paths, both relative to the
     * plugin's directory.
     */
    MapElem reportResources();
}
