package deviceFactory.persistence.xml;

import core.Element;
import core.Evaluatable;
import core.ExceptionElem;
import core.ListElem;
import core.Noop;
import core.NullElem;
import core.ObjectStore;
import core.OperationElem;

import deviceFactory.persistence.PersistenceStrategy;

import java.util.HashMap;
import java.util.Map;

/**
 * Command interpretter that responds to messages from the device factory about
 * devices that were created or removed.
 * <P>
 *
 */
public final class DeviceFactoryObserverForPersistence
extends OperationElem
{
    //
    // Attributes
    //
    private final Evaluatable _strategy;


    /**
     * Interpret the commands passed from deviceFactory regarding devices that it 
     * has created or destroyed.
     * <P>
     *
     * @param eventArgs PrimaryId, secondaryId, actual device and the operation
     */
    public Element eval(Element device, ListElem eventArgs)
    {
        // The operation chosen at construction receives this element as its persistenceStrategy
        // argument.
        return _strategy.eval(device, eventArgs);
    }


    /**
     * Selects the operation named by the first argument when persistence is
     * enabled; otherwise a no-op is used.
     * <P>
     *
     * @param eventArgs PrimaryId, secondaryId, actual device and the operation
     */
    public DeviceFactoryObserverForPersistence(ListElem eventArgs)
    {
        // When persistence is disabled, eventArgs is not read and every eval does nothing.
        Evaluatable strategy  = Noop.getInstance();
        if (PersistenceStrategy.isPersistenceEnabled())
        {
            String opStr = eventArgs.getChild(0).stringValue();
            // Names are matched in lower case, so "newDeviceCallback" and "NewDeviceCallback"
            // select the same operation.
            strategy = (Evaluatable) availableOps.get(opStr.toLowerCase());
            if (strategy == null)
            {
                // An unknown name is not rejected here; an ExceptionElem is stored as the strategy
                // instead.
                strategy = new ExceptionElem(
                    new ListElem().add("Unknown operation: " + opStr));
            }
        }

        _strategy = strategy;
    }



    ///////////////////////////////////////////////////////////////////////

    /** Available strategies */


    /** Namespace binding available strategies - only allow lower case keys! */
    private static final Map availableOps = new HashMap();
    /**
     * These instances are shared by every observer, so they hold no per-call state.
     */
    static
    {
        availableOps.put("startobserving", new StartObserving());
        availableOps.put("stopobserving", new StopObserving());
        availableOps.put("newdevicecallback", new NewDeviceCallback());
        availableOps.put("deviceremovedcallback", new DeviceRemovedCallback());
    }



    /**
     * Registers for newDevice and deviceRemoved callbacks from the deviceFactory.
     * <P>
     */  
    private final static class StartObserving implements Evaluatable
    {
        /**
         * The callback names are built from the strategy's store name. StopObserving must build
         * identical strings to remove them.
         */
        public Element eval(Element persistenceStrategy, ListElem args)
        {
            // request that newDevice callbacks be provided form the deviceFactory
            ObjectStore.callMethod("deviceFactory", "addObserver",
                        new ListElem().add("newDevice").add(ObjectStore.getName(persistenceStrategy) + "._newDeviceCallback"));

            // request that deviceRemoved callbacks be provided form the deviceFactory
            ObjectStore.callMethod("deviceFactory", "addObserver",
                        new ListElem().add("deviceRemoved").add(ObjectStore.getName(persistenceStrategy) + "._deviceRemovedCallback"));

            return NullElem.getInstance();
        }
    }


    /**
     * Disconnects the strategy from the deviceFactory observing.
     * <P>
     */  
    private final static class StopObserving implements Evaluatable
    {
        public Element eval(Element persistenceStrategy, ListElem args)
        {
            // request that newDevice callbacks be deleted
            ObjectStore.callMethod("deviceFactory", "removeObserver",
                        new ListElem().add("newDevice").add(ObjectStore.getName(persistenceStrategy) + "._newDeviceCallback"));

            // request that deviceRemoved callbacks be deleted
            ObjectStore.callMethod("deviceFactory", "removeObserver",
                        new ListElem().add("deviceRemoved").add(ObjectStore.getName(persistenceStrategy) + "._deviceRemovedCallback"));

            return NullElem.getInstance();
        }
    }


    /**
     * The deviceFactory is indicating that a new device has been created.
     * <P>
     */  
    private final static class NewDeviceCallback implements Evaluatable
    {
        public Element eval(Element persistenceStrategy, ListElem eventArgs)
        {
            // The persistenceStrategy argument is ignored; the current global strategy receives
            // the event.
            PersistenceStrategy.getStrategy().newDevice(eventArgs);

            return NullElem.getInstance();
        } 
    }


    /**
     * The deviceFactory is indicating that a device has been destroyed.
     * <P>
     */  
    private final static class DeviceRemovedCallback implements Evaluatable
    {
        public Element eval(Element persistenceStrategy, ListElem eventArgs)
        {
            PersistenceStrategy.getStrategy().deviceRemoved(eventArgs);

            return NullElem.getInstance();
        } 
    }

}
