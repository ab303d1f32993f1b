package commands;

/**
 * A command for a device, made by commands.newCommand: its children are the request fields.
 */
public interface Command {
    /** Sets a request field: null for a read, a value for a write. */
    void setAttribute(String name, Object value);

    /** A field's value as a Java object. */
    Object getAttribute(String name);
}
