/*
 * Chooses how device-factory events are persisted from two configuration parameters, which are
 * read again on every getStrategy call. With persistence disabled, every operation is a no-op.
 * Otherwise type 0 selects the XML device store in DeviceFactoryPersistence, and type 1 selects
 * rediscovery, which handles only whole-factory save and restore. The strategies are field-less
 * instances created once at class load and shared by all callers.
 */
package deviceFactory.persistence;

import core.ListElem;

import util.Parameter;

public abstract class PersistenceStrategy
{
    private static final String TRACE_KEY = "deviceFactory.persistence";
    private static final String PERSISTENCE_ENABLED_PARAMETER = "deviceFactory.persistenceEnabled";
    private static final String PERSISTENCE_STRATEGY_PARAMETER = "deviceFactory.persistenceStrategy";
    
    private static final PersistenceStrategy NULL_STRATEGY = new NullStrategy();
    private static final PersistenceStrategy XML_STRATEGY = new XmlPersistenceStrategy();
    private static final PersistenceStrategy REDISCOVERY_STRATEGY = new RediscoveryPersistenceStrategy();
    
    public abstract void persist();
    public abstract void restore();
    public abstract void newDevice(ListElem params);
    public abstract void deviceRemoved(ListElem params);
    
    /**
     * With the defaults (enabled "true", type 0) this returns XML_STRATEGY; a configured type of 2
     * throws IllegalArgumentException.
     */
    public static final PersistenceStrategy getStrategy() {
        if (!isPersistenceEnabled()) {
            return NULL_STRATEGY;
        }
        
        final int type = getPersistenceType();
        switch (type) {
            case StrategyOptions.DEVICE_FACTORY_PERSISTENCE:
                return XML_STRATEGY;
            case StrategyOptions.FULL_DISCOVERY_PERSISTENCE:
                return REDISCOVERY_STRATEGY;
            default :
                throw new IllegalArgumentException(new StringBuffer().append("Unknown persistence strategy selected: ").append(type).toString());
        }
    }
    
    public static final boolean isPersistenceEnabled() {
        // Boolean.valueOf gives true only for "true", ignoring case, so any other configured
        // value, e.g. "yes", disables persistence; the default when unset is "true".
        return Boolean.valueOf(Parameter.get(PERSISTENCE_ENABLED_PARAMETER, "true")).booleanValue();
    }
    
    private static final int getPersistenceType() {
        // Uses the int form of Parameter.get, with DEVICE_FACTORY_PERSISTENCE as the default when
        // the parameter is unset.
        return Parameter.get(PERSISTENCE_STRATEGY_PARAMETER, StrategyOptions.DEVICE_FACTORY_PERSISTENCE);
    }
    
    private static final class StrategyOptions {
        private static final int DEVICE_FACTORY_PERSISTENCE = 0;
        private static final int FULL_DISCOVERY_PERSISTENCE = 1;
    }
    
    /**
     * Left non-final so RediscoveryPersistenceStrategy can inherit its empty newDevice and
     * deviceRemoved.
     */
    private static class NullStrategy extends PersistenceStrategy {
        public void persist() {}
        public void restore() {}
        public void newDevice(ListElem params) {}
        public void deviceRemoved(ListElem params) {}
    }
    
    /**
     * Per-device events fall through to NullStrategy's no-ops; only persist and restore do work.
     */
    private static final class RediscoveryPersistenceStrategy extends NullStrategy {
        public void persist() {
            Rediscovery.persistAddressesForFullDiscovery();    
        }
        public void restore() {
            Rediscovery.restoreDeviceFactoryViaDiscovery();
        }
    }
    
    private static final class XmlPersistenceStrategy extends PersistenceStrategy {
        public void persist() {
            DeviceFactoryPersistence.persistViaDeviceFactoryPersistence();
        }
        public void restore() {
            DeviceFactoryPersistence.restoreViaDeviceFactoryPersistence();
        }
        public void newDevice(ListElem params) { 
            DeviceFactoryPersistence.handleNewDevice(params);
        }
        public void deviceRemoved(ListElem params) {
            DeviceFactoryPersistence.handleDeviceRemoved(params);
        }
    }
    
}
