/*
 * Keeps the device factory's "devices" collection in step with XmlPersister. New and removed
 * devices are written or deleted one at a time. A full save writes every device inside one
 * persister session, and a restore rebuilds devices from every stored key and then marks generic
 * ones bidi-inactive. A single shared BusyState guards all four entry points, so while one runs,
 * any other call skips its persister work instead of waiting. Restored devices carry a flag in
 * dateLastDiscovered, which handleNewDevice checks so it does not write them straight back.
 */
package deviceFactory.persistence;

import core.CompositeElem;
import core.Element;
import core.ElementIterator;
import core.ListElem;
import core.ObjectStore;
import core.StringElem;
import core.Task;

import deviceFactory.persistence.xml.XmlPersister;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import logging.Severity;
import logging.log;

public final class DeviceFactoryPersistence
{
    /**
     * Stored as dateLastDiscovered on every device rebuilt by restoreDevice; handleNewDevice skips
     * any device whose dateLastDiscovered equals it.
     */
    public static final String RETRIEVED_BY_DFP_FLAG = "retrievedViaDfp";
    
    /**
     * Enclosure class names whose restored devices are switched back to bidiInactive by
     * rerefineGenericDevices.
     */
    private static final Set GENERIC_CLASS_TYPES = new HashSet(Arrays.asList(new String[] { "NpaGeneric", "SnmpPrinter" }));
    private static final String TRACE_KEY = "deviceFactory.persistence";
    /**
     * One non-blocking flag shared by every entry point: a caller whose setBusy returns false
     * skips its persister work entirely, and each successful setBusy is paired with clearBusy in a
     * finally.
     */
    private static final BusyState BUSY_STATE = new BusyState();
    
    
    /**
     * Child 2 of params is the device's fully qualified name; the device is stored under only its
     * last dotted part, e.g. "factory.printer1" becomes "printer1". Any exception is logged, never
     * thrown to the caller.
     */
    public static void handleNewDevice(ListElem params) {
        try {
            final String fullyQualifiedName = params.getChild(2).stringValue();
            final Element devEle = ObjectStore.getObject(fullyQualifiedName);
            if (!RETRIEVED_BY_DFP_FLAG.equals(devEle.getChild("dateLastDiscovered").stringValue())) {
                // While another persistence call holds the flag, this device is not persisted at
                // all; nothing retries it later.
                if (BUSY_STATE.setBusy()) {
                    try {
                        XmlPersister.getInstance().persist(getUniqueName(fullyQualifiedName), devEle);
                    } finally {
                        BUSY_STATE.clearBusy();
                    }
                }
            }
        }
        catch (Exception e) {
            log.write(TRACE_KEY, Severity.ERROR, "Unexpected exception in handleNewDevice()",  e);
        }
    }
    
    /**
     * Deletes under the same shortened key handleNewDevice stores under, and silently does nothing
     * while busy.
     */
    public static void handleDeviceRemoved(final ListElem params) {
        try {
            if (BUSY_STATE.setBusy()) {
                try {
                    XmlPersister.getInstance().delete(getUniqueName(params.getChild(2).stringValue()));
                } finally {
                    BUSY_STATE.clearBusy();
                }
            }
        } catch (Exception e) {
            log.write(TRACE_KEY, Severity.ERROR, "Unexpected exception in handleDeviceRemoved()", e);
        }
    }

    /**
     * Keys for the full save are the child names of the devices collection as they stand, not
     * shortened by getUniqueName. endSession sits in a finally so the session closes even if the
     * loop aborts.
     */
    public static void persistViaDeviceFactoryPersistence() {
        final Element devices = ObjectStore.getAttribute("deviceFactory", "devices");
        if (BUSY_STATE.setBusy()) {
            try
            {
                XmlPersister.getInstance().startSession();
                try
                {
                    ElementIterator it = devices.iterator();
                    while (it.hasNext()) {
                        final String ip = it.nextName();
                        Element device = it.next();
                        // A device with a _statusPingRefineryId is replaced by the deviceRefinery
                        // entry with that id, which is then stored under the factory device's
                        // name.
                        if (isBidiInactive(device)) {
                            device = getDeviceRefineryDevice(device);
                        } 
                        persistDevice(device, ip);
                    }
                } catch (Exception e) {
                    // persistDevice already swallows per-device errors, so only failures outside
                    // it, such as in the iterator, stop the loop here.
                    log.write(TRACE_KEY, Severity.CRITICAL, "Unexpected toplevel exception persisting devices:", e);
                } finally {
                    XmlPersister.getInstance().endSession();
                }
            } finally {
                BUSY_STATE.clearBusy();
            }
        }
    }
    
    /**
     * rerefineGenericDevices runs outside the busy guard, so it still runs over whatever devices
     * holds even when the restore itself was skipped.
     */
    public static void restoreViaDeviceFactoryPersistence() {
        final Element devices = ObjectStore.getAttribute("deviceFactory", "devices");
        if (BUSY_STATE.setBusy()) {
            try
            {
                for (Iterator it = XmlPersister.getInstance().keys().iterator(); 
                    it.hasNext();) 
                {
                    restoreDevice(devices, (String) it.next());
                }
            } finally {
                BUSY_STATE.clearBusy();
            }
        }
        rerefineGenericDevices(devices);
    }

    /**
     * The restored parent holds "name", the key for the devices collection, and "value", the
     * device itself. The device is detached, flagged, added, set bidiActive and announced to
     * observers as "newDevice". A failure discards only this device, and steps already done before
     * it are not undone.
     */
    private static void restoreDevice(Element devices, String uniqueIdentifier)
    {
        try {
            final Element parent = XmlPersister.getInstance().restore(uniqueIdentifier);
            if (parent == null) {
                log.write(TRACE_KEY, Severity.WARNING, new StringBuffer("Error retrieving: ").append(uniqueIdentifier).toString());
            } else {
                final String deviceIdentifier = parent.getChild("name").stringValue();
                final Element device = parent.removeChild("value");
                device.addChild("dateLastDiscovered", new StringElem(RETRIEVED_BY_DFP_FLAG));
                devices.addChild(deviceIdentifier, device);
                ObjectStore.callMethod(device, "_setBidiStatus", new ListElem().add("bidiActive"));
                ObjectStore.callMethod(ObjectStore.getAttribute("deviceFactory"), "notifyObservers", 
                    new ListElem().add("newDevice")
                    .add(ObjectStore.getName(device)));
            }
        }
        catch (Exception e) {            
            String msg = new StringBuffer()
                    .append("Exception restoring device (")
                    .append(uniqueIdentifier)
                    .append("), discarding")
                    .toString();
            log.write(TRACE_KEY, Severity.ERROR, msg, e);
        }
    }

    /**
     * Marks generic devices as bidi-inactive and starts a status ping
     * if any of them were found.
     */
    private static void rerefineGenericDevices(final Element devices)
    {
        boolean genericsFound = false;
        for (ElementIterator it = devices.iterator(); it.hasNext();) 
        {
            // Each device must be a CompositeElem; otherwise the ClassCastException escapes
            // restoreViaDeviceFactoryPersistence, since nothing here catches it.
            CompositeElem dev = (CompositeElem) it.next();
            String clazz = dev.getEnclosure().getName();
            if (GENERIC_CLASS_TYPES.contains(clazz)) {
                genericsFound = true;
                dev.getChild("_setBidiStatus", new ListElem().add("bidiInactive"));
            }
        }
        if (genericsFound) {
            // One StatusPing task is started no matter how many generic devices were found.
            new Task("StatusPing", ListElem.EMPTY_LIST).start();
        }
    }

    /**
     * Errors are logged and swallowed so that one failing device does not end the full save loop.
     */
    private static void persistDevice(Element device, String uniqueIdentifier)
    {
        try
        {
            XmlPersister.getInstance().persist(uniqueIdentifier, device);
        }
        catch (Exception e)
        {
            String msg = new StringBuffer()
                .append("Error persisting device: ")
                .append(uniqueIdentifier)
                .toString();
            log.write(TRACE_KEY, Severity.ERROR, msg, e);            
        }
    }
    
    /**
     * Only the presence of the child decides; its value is not checked.
     */
    private static boolean isBidiInactive(Element deviceClassEle) {
        return deviceClassEle.hasChild("_statusPingRefineryId");
    }


    /**
     * Returns the part of the name after the last '.', or the whole name
     * if it contains no '.'.
     */
    private static String getUniqueName(String name)
    {
        if (name.indexOf('.') == -1) return name;
        // Example: "a.b.c" gives "c"; a name ending in '.' gives an empty string.
        return name.substring(name.lastIndexOf('.') + 1);
    }
    
    private static Element getDeviceRefineryDevice(final Element npaDeviceClass) {
        String refineryUid = npaDeviceClass.getChild("_statusPingRefineryId").stringValue();
        return ObjectStore.getAttribute("deviceRefinery", "devices").getChild(refineryUid);
    }
    
    /**
     * Works as a try-lock: synchronized makes the check and set atomic, so setBusy returns true
     * only to the caller that turned false into true.
     */
    private static final class BusyState
    {
        private boolean _busy = false;
        
        public synchronized boolean setBusy() {
            if (_busy) return false;
            // The assignment expression evaluates to true, which is what the caller receives.
            return _busy = true;
        }
        
        public synchronized void clearBusy() {
            _busy = false;
        }
    }
}
