package pluginManager;

import accounts.AccountUtil;

import core.Element;
import core.ListElem;
import core.MapElem;
import core.StringElem;

import java.util.Date;

/**
 * Utility class producing plugin event elements which are sent to the client.
 *
 * &lt;pluginInstalled&gt;
 * 			&lt;referenceID&gt;1&lt;/referenceID&gt;
 * 			&lt;name&gt;Sample Plugin&lt;/name&gt;
 * 			&lt;displayName&gt;Sample&lt;/displayName&gt;
 * 			&lt;version&gt;1&lt;/version&gt;
 * 			&lt;date&gt;...&lt;/date&gt;
 *			&lt;userId&gt;...&lt;/userId&gt;
 * 			&lt;serverRestartNeeded&gt;1&lt;/serverRestartNeeded&gt;
 * 			&lt;clientRestartNeeded&gt;1&lt;/clientRestartNeeded&gt;
 * 	&lt;/pluginInstalled&gt;
 */
final class PluginChangedEvent {

	/**
	 * These values are the switch keys in getBuilder. A new type needs its own builder and a case
	 * there.
	 */
	final static byte INSTALL = 0;
	final static byte REMOVE = 1;

	private static final String EVENT_NAME = "pluginChanged";
	private static final Element EVENT_NAME_ELEM = new StringElem( EVENT_NAME);

	// element tag names
	private static final String REFERENCE_ID = "referenceID";
	private static final String NAME = "name";
	private static final String DISPLAY_NAME = "displayName";
	private static final String VERSION = "version";
	private static final String TIMESTAMP = "date";
	private static final String USER_ID = "userId";

	private static final String SERVER_RESTART_NEEDED = "serverRestartNeeded";
	private static final String CLIENT_RESTART_NEEDED = "clientRestartNeeded";



	/**
	 *
	 * @param modifiedPlugin element containing the plugin, as per <pluginDefinition>
	 * @param eventType INSTALL or REMOVE
	 * @return the event name followed by the event map
	 */
	static ListElem buildPluginChanged( Element modifiedPlugin, byte eventType) {
		// An unknown eventType throws IllegalArgumentException from getBuilder.
		return PluginChangedBuilder.getBuilder( eventType).buildEvent( modifiedPlugin);
	}


	/**
	 * Simple implementation of a builder getting type specific behavior.  This
	 * removes the conditional inside the build event construction.
	 */
	private static abstract class PluginChangedBuilder {

		/** add detail which may be typespecific **/
		protected abstract void addTypeSpecificData( Element targetEvent, Element pluginDefinition);
		protected abstract String getEventType();


		public final ListElem buildEvent( Element pluginDefinition) {
			MapElem eventBody = new MapElem();

			// Copied under the same tag names, so the definition must use referenceID, name,
			// displayName and version.
			eventBody.add( REFERENCE_ID, pluginDefinition.getChild( REFERENCE_ID));
			eventBody.add( NAME, pluginDefinition.getChild( NAME));
			eventBody.add( DISPLAY_NAME, pluginDefinition.getChild( DISPLAY_NAME));
			eventBody.add( VERSION, pluginDefinition.getChild( VERSION));

			// Server clock and default time zone, in Date.toString form, taken when the event is
			// built.
			eventBody.add( TIMESTAMP, new java.util.Date().toString());
			eventBody.add( USER_ID, AccountUtil.getCurrentUsername());
			addTypeSpecificData( eventBody, pluginDefinition);

			// wrap the body in a map keyed by the event type
			MapElem aEvent = new MapElem().add( getEventType(), eventBody);

			// Two elements: the "pluginChanged" name, then a map whose single key, pluginInstalled
			// or pluginRemoved, holds the body.
			return new ListElem().add( EVENT_NAME_ELEM).add( aEvent);
		}



		private static PluginChangedBuilder INSTALL_BUILDER = new InstallPluginChangedBuilder();
		private static PluginChangedBuilder REMOVE_BUILDER = new RemovePluginChangedBuilder();

		/** Throws IllegalArgumentException for an unknown event type. **/
		public static PluginChangedBuilder getBuilder( byte eventType) {
			switch (eventType) {
				case INSTALL:
					return INSTALL_BUILDER;
				case REMOVE:
					return REMOVE_BUILDER;
				default:
					throw new IllegalArgumentException( "Unknown Type code: " + eventType);
			}
		}
	}


	private static final class InstallPluginChangedBuilder extends PluginChangedBuilder {
		private static final String EVENT_LABEL = "pluginInstalled";


		protected String getEventType() {
			return EVENT_LABEL;
		}

		protected void addTypeSpecificData( Element targetEvent, Element pluginDefinition) {
			// Install events carry the install-time flags, read from "+"-prefixed children, under
			// the generic serverRestartNeeded and clientRestartNeeded tags.
			targetEvent.addChild( SERVER_RESTART_NEEDED, pluginDefinition.getChild( "+installServerRestartRequired"));
			targetEvent.addChild( CLIENT_RESTART_NEEDED, pluginDefinition.getChild( "+installClientRestartRequired"));
		}
	}


	private static final class RemovePluginChangedBuilder extends PluginChangedBuilder {
		private static final String EVENT_LABEL = "pluginRemoved";

		protected String getEventType() {
			return EVENT_LABEL;
		}

		protected void addTypeSpecificData( Element targetEvent, Element pluginDefinition) {
			// Remove events reuse the same tags but take the remove-time flags.
			targetEvent.addChild( SERVER_RESTART_NEEDED, pluginDefinition.getChild( "+removeServerRestartRequired"));
			targetEvent.addChild( CLIENT_RESTART_NEEDED, pluginDefinition.getChild( "+removeClientRestartRequired"));
		}
	}

}
