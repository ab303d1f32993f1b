package transport.rules;

import core.ObjectStoreException;

/**
 * A device could not be reached or did not answer.
 */
public class CommunicationException extends ObjectStoreException {
    public CommunicationException(String message) {
        super(message);
    }

    public CommunicationException(String message, Throwable cause) {
        super(message, cause);
    }
}
