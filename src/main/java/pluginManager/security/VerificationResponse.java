/*
 * The outcome of a plugin check: verified exactly when no error message was set.
 */
package pluginManager.security;

public final class VerificationResponse {
    private final String _error;

    /** error null means verified. */
    VerificationResponse(String error) {
        _error = error;
    }

    public boolean isVerified() {
        return _error == null;
    }

    public String getError() {
        return _error;
    }
}
