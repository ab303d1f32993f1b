package transport.rules;

import core.Element;
import core.ListElem;
import core.ObjectStore;
import core.ObjectStoreException;
import core.Task;

import java.util.Hashtable;

import transport.AlertService;
import transport.AlertServiceListener;
import transport.DeviceData;
import transport.DeviceDataFactory;
import transport.ManagementData;
import transport.TransportAddress;

/**
 * Maps deviceIDs to device name for alerts.
 */
public final class AlertMapper {
    //
    // Singleton Pattern
    //
    private static AlertMapper _instance = new AlertMapper();

    //
    // Access the Singleton
    //
    public static AlertMapper getInstance() {
        // The single instance is created when the class loads, so every caller shares one table
        // and one listener.
        return _instance;
    }
    
    /**
     * This provides synchronized access to _alertHashtable
     */
    private final Object _sync = new Object();
    
    /**
     * _alertHashtable stores the Management Alert to rule mapping info.
     * It is a Hashtable that uses deviceIDs as keys.  The Hashtable contains
     * AlertData objects.
     */
    private Hashtable _alertHashtable = new Hashtable();

    /**
     * This bool keeps track of whether our TransportListener has been registered.
     * It gets registered the first time a device is added.
     */
    private boolean _listenerHasBeenRegisteredWithAlertService = false;
    
    
    /**
     * Adds a name to the Hashtable.  Also, adds the device to the AlertService.
     */
    public void addListener(Element device, String rule) throws ObjectStoreException {
        // If this is the first time, register this guy
        if (!_listenerHasBeenRegisteredWithAlertService) {
            // The flag is never reset, so the listener stays registered with AlertService even
            // after every device has been removed.
            AlertService.getInstance().registerListener(new OneAndOnlyTransportListener());
            _listenerHasBeenRegisteredWithAlertService = true;
        }
        
        // Find the deviceID
        String name = ObjectStore.getName(device);
        
        // Do this while synchronizing so that our
        // somewhat non-atomic operation of 
        // (1) testing if the element is already there, and
        // (2) adding it if necessary
        // is indeed atomic.
        synchronized(_sync) {
            // Entries are keyed by the ObjectStore name. A repeat add for the same name only
            // raises the count and keeps the rule from the first add, so a different rule passed
            // later is ignored.
            if (_alertHashtable.containsKey(name)) {
                // The name's already there, just increase the ref count
                AlertData alertData = (AlertData)_alertHashtable.get(name);
                alertData._referenceCount++;
            } else {
                // Add the name
                _alertHashtable.put(name, new AlertData(rule, device));
                
                // Send the new alert device to the AlertService
                Element devAddressObject = ObjectStore.callMethod(device, "getAddress", new ListElem().add("NPA"));
                // The address is always fetched for "NPA". The AlertService call is made while
                // holding _sync, so a concurrent removeListener for the same name cannot
                // interleave with it.
                String deviceProtocol = devAddressObject.getChild("deviceProtocol").stringValue();
                TransportAddress devAddress = Util.getTransportAddress(devAddressObject);
                DeviceData devData = DeviceDataFactory.getInstance().newDeviceData(deviceProtocol, name, devAddress);
                AlertService.getInstance().addDevice(devData);
            }
        }
    }
    
    
    /**
     * When an Alert for this name arrives, it is mapped to a AlertData object.
     * Any objects mapped as such are rule/device combinations.
     */
    private final class AlertData {
        /**
         * The rule and device are fixed per name. Only the count changes, and always under _sync.
         */
        public final String _rule;
        public final Element _device;
        public int _referenceCount;

        /**
         * A new entry starts at one reference, matching the addListener call that created it.
         */
        AlertData(String rule, Element device) {
            this(rule, device, 1);
        }

        AlertData(String rule, Element device, int initialRefCount) {
            _rule = rule;
            _device = device;
            _referenceCount = initialRefCount;
        }
    }
    
    
    /**
     * Remove a device from the alert mapper
     */
    public void removeListener(Element device) {
        // Find the deviceID
        String name = ObjectStore.getName(device);
        
        // Furthermore, do this while synchronizing so that our
        // somewhat non-atomic operation of
        // (1) getting the referenceCount, and
        // (2) removing it if necessary
        // is indeed atomic.
        synchronized(_sync) {
            // If it's already there, decrement the referenceCount
            AlertData alertData = (AlertData)_alertHashtable.get(name);
            // Removing a name that was never added, or was already fully removed, does nothing.
            if (alertData != null) {
                // A count of one means this is the last reference. The DeviceData handed to
                // removeDevice is built exactly as in addListener, so both calls describe the
                // device the same way.
                if (alertData._referenceCount > 1) {
                    // Decrement the referenceCount
                    alertData._referenceCount--;
                } else {
                    // Remove the device
                    _alertHashtable.remove(name);
                    
                    // Remove the alert device from the AlertService
                    Element devAddressObject = ObjectStore.callMethod(device, "getAddress", new ListElem().add("NPA"));
                    String deviceProtocol = devAddressObject.getChild("deviceProtocol").stringValue();
                    TransportAddress devAddress = Util.getTransportAddress(devAddressObject);
                    DeviceData devData = DeviceDataFactory.getInstance().newDeviceData(deviceProtocol, name, devAddress);
                    AlertService.getInstance().removeDevice(devData);
                }
            }
        }
    }
    
        
    /**
     * This guy receives all Management Data Alerts.   This is made an inner class
     * of AlertMapper so it will have access to AlertMapper's information.
     */
    final class OneAndOnlyTransportListener implements AlertServiceListener {
        
        /**
         * Manufactures a new Task whenever alert data matches a device which has a
         * rule attached to it.
         */
        public void handleAlert(ManagementData mgmtData) {
            // Find the deviceID
            String deviceID = mgmtData.getDeviceID();
            // These are copied out under the lock so the Task can be started after _sync is
            // released.
            String rule = null;
            Element device = null;

            try {
                // Use synchronized to read the info from the _alertHashtable
                // so that its info doesn't get changed while we're reading it.
                // The variable deviceID, above, is a unique identifier for both
                // the rule string and the device Element object (which get copied
                // and stored in the Task object)
                synchronized(_sync) {
                    // Get the info from the hash
                    AlertData alertData = (AlertData)_alertHashtable.get(deviceID);
                    // For an unknown deviceID, alertData is null here. The NullPointerException is
                    // caught below and the alert is dropped.
                    rule = alertData._rule;
                    device = alertData._device;
                }

                // Create new Task and pass the data to its constructor so that
                // it can start running.  If there's no match found in the hash,
                // then it'll go to the catch block, below, and
                // drop the packet.
                (new Task(rule, new ListElem().add(device).add(mgmtData))).start();
            }
            // If no match was found in the hash (e.g. for device that already unregistered)
            // then drop the packet
            catch (NullPointerException e) {}
        }
    }
}
