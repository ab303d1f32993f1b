package commands;

import logging.Severity;
import logging.log;

/**
 * <p>A Class that creates and returns the requested XmlSerializer class. This
 * class implements the GOF Abstract Factory design pattern.</p>
 */
public class XmlSerializerFactory {

    // statics
    public static String MACON = "Macon";
    // singleton
    private static final XmlSerializerFactory _thisFactory = new XmlSerializerFactory();

    /**
     * <p>Return the only instance of the factory for use by requestors.</p>
     *
     * @return The single instance of the XmlSerializerFactory.
     */
    public static XmlSerializerFactory getInstance() {
        // One shared instance, created when the class loads.
        return _thisFactory;
    }

    /**
     * <p>Get a specific serializer for a named implementation.</p>
     *
     * @param name The serializer implementation requested.
     * @return The serializer requested.
     */
    public final XmlSerializer getSerializer(String name) throws Exception {
        // Exact, case-sensitive match, and each call builds a new serializer. MACON is public and
        // not final, so reassigning it changes the name that is accepted.
        if (MACON.equals(name)) {
            return new MaconXmlSerializer();
        } else {
            // unrecognized serializer requested
            String errMsg = "Unrecognized serializer requested: " + name;
            // Unknown names, including null, are logged and then thrown.
            log.write("commands.xml", Severity.ERROR, errMsg);
            throw new Exception(errMsg);
        }
    }
}
