package pluginManager;

import core.BooleanElem;
import core.IntegerElem;
import core.ListElem;
import core.StringElem;

/**
 * DTO-ish interface metalizing the programmatic-access to MVP plugin things.
 */
public interface PluginMetadata {

	/**
	 * Retrieves the Plugin unique Id
	 * @return the plugin unique identifying number as an IntegerElem
	 */
	IntegerElem getUniqueId() throws PluginException;

	/**
	 * Returns the version of Plugin's target Granite
	 */
	StringElem getBaseGraniteVersion() throws PluginException;

	/**
	 * Retrieves the display name of the plugin
	 * @return the display name of the plugin
	 */
	StringElem getDisplayName() throws PluginException;

	/**
	 * Retrieves the raw name of the plugin
	 * @return the name of the plugin
	 */
	StringElem getName() throws PluginException;

	/**
	 * Retrieve the plugin version as a string
	 */
	StringElem getVersion() throws PluginException;

	/**
	 * Retrieves the install dependencies as a list of ids.
	 *
	 * @return a valid ListElem instance.
	 */
	ListElem getInstallDependencies() throws PluginException;

	/**
	 * Retrieves the install dependencies as an implicationally-parallel list of
	 * user-sensible names.
	 *
	 * @return a valid ListElem instance.
	 */
	ListElem getInstallDependencyNames() throws PluginException;

	/**
	 * Retrieves the obsolete dependencies as a list of ids.
	 *
	 * @return a valid ListElem instance.
	 */
	ListElem getObsoleteDependencies() throws PluginException;

	/**
	 * Retrieves the obsolete dependencies as a list of plugin names.
	 *
	 * @return a valid ListElem instance.
	 */
	ListElem getObsoleteDependencyNames() throws PluginException;

	/**
	 * Checks if full server shutdown/startup is required in order to make this plugin operable.
	 * @return BooleanElem
	 */
	BooleanElem getServerInstallRestartRequired() throws PluginException;

	/**
	 * Checks if full server shutdown/startup is required in order to remove the plugin.
	 * @return BooleanElem
	 */
	BooleanElem getServerRemoveRestartRequired() throws PluginException;

	/**
	 * Checks if full client shutdown/startup is required in order to make this plugin operable.
	 * @return BooleanElem
	 */
	BooleanElem getClientInstallRestartRequired() throws PluginException;

	/**
	 * Checks if full client shutdown/startup is required in order to remove the plugin.
	 * @return BooleanElem
	 */
	BooleanElem getClientRemoveRestartRequired() throws PluginException;

	/**
	 * Retrieves Plugin Source Build info.
	 * @return StringElem containing the build version.
	 */
	StringElem getBuildInfo() throws PluginException;

}
