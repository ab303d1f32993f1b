package util;

/** Base of the type-safe enumerations; the name is the text. */
public abstract class Enum {
    private final String _name;

    protected Enum(String name) {
        _name = name;
    }

    public String toString() {
        return _name;
    }
}
