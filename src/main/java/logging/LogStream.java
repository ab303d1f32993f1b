/*
 * Prints each item as a block framed by dashed lines: time, thread, category, severity, then label
 * and message. Any attached object follows; a byte array is formatted by Format, a throwable
 * prints its stack trace, and anything else is printed through println.
 */
package logging;

import java.io.PrintWriter;

import util.Format;

/**
 * Screen leaf: writes entries in the file layout to a PrintWriter. It has no file, so the file
 * attributes are ignored.
 */
final class LogStream extends LogLeafImpl {
   private static final String _LINE = "--------------------------------------------------------";
   private final PrintWriter _out;

   LogStream(PrintWriter out) { _out = out; }

   public void write(LogItem item) {
      // Locking on the writer keeps the lines of one block together when several threads log at
      // once.
      synchronized (_out) {
         _out.println(_LINE);
         _out.println("Time:         " + item.getDate());
         _out.println("Thread Name:  " + item.getThreadName());
         _out.println("Category:     " + item.getCategory());
         // The severity must be set, because a null severity makes this line throw.
         _out.println("Severity:     " + item.getSeverity().getLevelString());
         _out.println(item.getLabel() + item.getMessage());
         Object o = item.getSerializableObject();
         if (o != null) {
            _out.println("Serializable Object:");
            if (o instanceof byte[]) _out.println(Format.byteArrayToString((byte[])o));
            else if (o instanceof Throwable) ((Throwable)o).printStackTrace(_out);
            else _out.println(o);
         }
         _out.println(_LINE);
         _out.println();
         // Flushing after each block makes an entry visible as soon as it is written.
         _out.flush();
      }
   }

   public void cleanup() { _out.flush(); }

   public void setAttributes(String attributeId, String value) {
   }
}
