package services;

import core.Element;
import core.ListElem;
import core.NullElem;
import core.ObjectStore;
import core.OperationElem;

/**
 * Observer of a task's progress object: passes each event [sender, type, data] on to the
 * service's own observers.
 */
public class ServiceProgressPassThrough extends OperationElem {
    private final Element _context;

    public ServiceProgressPassThrough(Element context) {
        _context = context;
    }

    public Element eval(Element parent, ListElem args) {
        ObjectStore.callMethod(_context, "notifyObservers",
            new ListElem().add(args.getChild(1)).add(args.getChild(2)));
        return NullElem.getInstance();
    }
}
