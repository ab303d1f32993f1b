package logging;

/**
 * An end of the chain that stores or shows log items; attribute ids are LogLeafAttr ids.
 */
interface LogLeaf extends LogItemHandler {
   void setAttributes(String attributeId, String value) throws LogArchiveException;
}
