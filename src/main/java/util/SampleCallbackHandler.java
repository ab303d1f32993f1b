/*
 * Supplies fixed credentials to a JAAS login module: each NameCallback gets the stored user name
 * and each PasswordCallback gets the stored password.
 */
package util;

import javax.security.auth.callback.Callback;
import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.callback.NameCallback;
import javax.security.auth.callback.PasswordCallback;
import javax.security.auth.callback.UnsupportedCallbackException;

/** Answers a login module's name and password callbacks with the given values. */
public class SampleCallbackHandler implements CallbackHandler {
    private final String _userName;
    private final char[] _password;

    public SampleCallbackHandler(String userName, char[] password) {
        _userName = userName;
        // The array is kept as given, so changes the caller makes to it before handle runs show up
        // in the answer.
        _password = password;
    }

    public void handle(Callback[] callbacks) throws UnsupportedCallbackException {
        for (int i = 0; i < callbacks.length; i++) {
            if (callbacks[i] instanceof NameCallback) {
                ((NameCallback) callbacks[i]).setName(_userName);
            } else if (callbacks[i] instanceof PasswordCallback) {
                ((PasswordCallback) callbacks[i]).setPassword(_password);
            } else {
                // Any other callback type aborts here, though callbacks earlier in the array have
                // already been filled.
                throw new UnsupportedCallbackException(callbacks[i]);
            }
        }
    }
}
