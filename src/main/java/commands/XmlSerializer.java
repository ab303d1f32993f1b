package commands;

import core.Element;

/**
 * Writes a command element as the XML request a device reads.
 */
public interface XmlSerializer {
    byte[] serialize(Element command);
}
