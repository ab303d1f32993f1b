package logging;

/**
 * Attribute ids for LogLeaf.setAttributes. equals also accepts the id as a String, which is how
 * the leaves compare the id they are given.
 */
final class LogLeafAttr {
   static final LogLeafAttr MAX_FILE_SIZE = new LogLeafAttr("MAX_FILE_SIZE");
   static final LogLeafAttr FILE_NAME = new LogLeafAttr("FILE_NAME");
   static final LogLeafAttr CLEAN_LOG = new LogLeafAttr("CLEAN_LOG");
   static final LogLeafAttr TRUNC_PER = new LogLeafAttr("TRUNC_PER");

   private final String _id;

   private LogLeafAttr(String id) { _id = id; }

   String getAttribute() { return _id; }

   public boolean equals(Object o) {
      return o == this || _id.equals(o);
   }

   public int hashCode() { return _id.hashCode(); }

   public String toString() { return _id; }
}
