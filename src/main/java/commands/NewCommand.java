package commands;

import core.Element;
import core.ListElem;
import core.NoSuchElementException;
import core.OperationElem;

/**
 * commands.newCommand([type]): an empty CommandElem of a type whose family (the part before the
 * first dot) is in commands._protocols.
 */
public class NewCommand extends OperationElem {

    public Element eval(Element commands, ListElem args) {
        String type = args.getChild(0).stringValue();
        if (!commands.getChild("_protocols").hasChild(SendCommand.family(type))) {
            throw new NoSuchElementException("Unknown command: " + type);
        }
        return new CommandElem(type);
    }
}
