package pluginManager;

import core.Element;
import core.ObjectStoreException;

/**
 * Why a plugin could not be installed or removed. Unchecked, so it reaches the client through eval.
 */
public class PluginException extends ObjectStoreException {
    public enum PluginError { ALREADY_INSTALLED, INCOMPATIBLE, REQUIRED, INSTALL_FAILURE, INVALID }

    public PluginException(PluginError error) {
        super(error.toString());
    }

    public PluginException(PluginError error, Element detail) {
        super(error + ": " + detail.stringValue());
    }
}
