package deviceFactory.persistence;

/**
 * Hands out the persistence layer; the disk layer is the only one.
 */
public final class DevicePersistenceLayerFactory
{
    private static final DevicePersistenceLayerFactory _instance = new DevicePersistenceLayerFactory();

    public static DevicePersistenceLayerFactory getInstance()
    {
        return _instance;
    }

    public DevicePersistenceLayer getDevicePersistenceLayer()
    {
        return DeviceToDiskPersistenceLayer.getInstance();
    }

    private DevicePersistenceLayerFactory()
    {
    }
}
