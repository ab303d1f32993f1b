package commands;

/**
 * A device message carries a format version this code does not know.
 */
public class UnknownVersionException extends Exception {
    public UnknownVersionException(String version) {
        super(version);
    }
}
