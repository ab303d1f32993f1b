package util;

/** Base of the type-safe enumerations; the name is the text. */
public abstract class Enum {
    private final String name;

    protected Enum(String name) {
        this.name = name;
    }

    public String toString() {
        return name;
    }
}
