package services;

import core.Element;
import core.ObjectStoreException;

/**
 * One run of a service: the service runs it through _runTask and reads its results afterwards.
 */
public abstract class ServiceTask {
    protected Element _context;
    protected Element _taskResults;
    private final String _id;

    protected ServiceTask(Element context, String id) throws ObjectStoreException {
        _context = context;
        _id = id;
    }

    public String getId() {
        return _id;
    }

    public Element getResults() {
        return _taskResults;
    }

    public abstract void runServiceTask();

    public abstract void stopServiceTask();
}
