package transport;

/**
 * A send or receive failed: no reply in time, a socket error or an address that cannot be used.
 */
public class TransportException extends Exception {
    public TransportException(String message) {
        super(message);
    }

    public TransportException(String message, Throwable cause) {
        super(message, cause);
    }
}
