package deviceFactory.persistence.xml;

import core.Element;

import deviceFactory.persistence.DevicePersistenceLayer;
import deviceFactory.persistence.DevicePersistenceLayerFactory;

import java.util.List;

import util.ElementToXmlTranslator;

/**
 * This is ths class which writes/persists to XML
 * <P>
 *
 * @see XmlPersistenceStrategy
 */
final public class XmlPersister
{
    public static final XmlPersister getInstance()
    {
        return _instance;
    }


    public void startSession()
    {
        _devicePersistenceLayer.startSession();
    }

    public void endSession()
    {
        _devicePersistenceLayer.endSession();
    }

    public void persist(String category, Element device)
    throws Exception
    {
        // The category is used both as the serializer's root name and as the storage key.
        String xmlText = exportToXml(category, device);

        _devicePersistenceLayer.store(category, xmlText);
    }



    public Element restore(String category)
    throws Exception
    {
        String xmlText = _devicePersistenceLayer.retrieve(category);

        // Null means nothing is stored under this category.
        if (xmlText == null)
        {
            return null;
        }


        // this is to prevent any inadvertant changes to elements from being reflected at
        // db - performed by reading from the db each time.
        return importFromXml(xmlText);
    }


    public List keys()
    {
        return _devicePersistenceLayer.keys();
    }


    public void delete(String category)
    {
        _devicePersistenceLayer.delete(category);
    }

    /**
     * Imports a device from XML text
     * <P>
     *
     * @param dataAsXml the XML text
     */
    public Element importFromXml(String dataAsXml)  throws Exception
    {
        return ElementToXmlTranslator.deserialize(dataAsXml);
    }

    public String exportToXml(String category, Element device) throws Exception
    {
        return ElementToXmlTranslator.serialize(device, category);
    }

    /////////////////////////////////////////////////////////////////////////////////////
    // private methods

    private final DevicePersistenceLayer _devicePersistenceLayer;

    /**
     * The persistence layer is chosen once, when the singleton is created, and never changes
     * afterwards.
     */
    private XmlPersister()
    {
        _devicePersistenceLayer = DevicePersistenceLayerFactory.getInstance().getDevicePersistenceLayer();

    }

    /**
     * Created eagerly at class load, so a failure obtaining the persistence layer surfaces as a
     * class initialization error.
     */
    private static final XmlPersister _instance = new XmlPersister();

}
