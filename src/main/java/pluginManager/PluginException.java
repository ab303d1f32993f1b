/*
 * Builds its message from a PluginError: the error's string form alone, or followed by a colon and
 * the detail's string value. PluginError defines five named kinds.
 */
package pluginManager;

import core.Element;
import core.ObjectStoreException;

import util.Enum;

/**
 * Why a plugin could not be installed or removed. Unchecked, so it reaches the client through eval.
 */
public class PluginException extends ObjectStoreException {
    public static final class PluginError extends Enum {
        public static final PluginError ALREADY_INSTALLED = new PluginError("ALREADY_INSTALLED");
        public static final PluginError INCOMPATIBLE = new PluginError("INCOMPATIBLE");
        public static final PluginError REQUIRED = new PluginError("REQUIRED");
        public static final PluginError INSTALL_FAILURE = new PluginError("INSTALL_FAILURE");
        public static final PluginError INVALID = new PluginError("INVALID");

        private PluginError(String name) {
            super(name);
        }
    }

    public PluginException(PluginError error) {
        super(error.toString());
    }

    public PluginException(PluginError error, Element detail) {
        // detail must not be null, since its stringValue is read here.
        super(error + ": " + detail.stringValue());
    }
}
