/*
 * Thrown when verifying a plugin fails with an exception; it carries the cause.
 */
package pluginManager.security;

public class PluginSecurityException extends Exception {
    public PluginSecurityException(String message, Throwable cause) {
        super(message, cause);
    }
}
