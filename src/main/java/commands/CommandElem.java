package commands;

import core.MapElem;

/**
 * A command element: a map of request fields whose string value is its type name, such as
 * "Navm.Request.Read". The attribute "methodName" defaults to the last part of the type name.
 */
public class CommandElem extends MapElem implements Command {
    private final String _type;

    public CommandElem(String type) {
        _type = type;
    }

    public String stringValue() {
        return _type;
    }

    public void setAttribute(String name, Object value) {
        add(name, value);
    }

    public Object getAttribute(String name) {
        if ("methodName".equals(name) && !hasChild(name)) {
            return _type.substring(_type.lastIndexOf('.') + 1);
        }
        return getChild(name).objectValue();
    }
}
