/*
 * Holds one log entry: its category, severity, message, an optional attached object, the thread
 * name and the time. Callers fill it through the setters and LogStream reads it back. Because
 * LogItemPool hands the same instances out again, clear resets every field to null before an item
 * is reused.
 */
package logging;

import java.util.Calendar;
import java.util.Date;

/**
 * One log entry. Items are reused through LogItemPool.
 */
final class LogItem {
   private String _category;
   private Severity _severity;
   private Object _message;
   private Object _serializableObject;
   private String _threadName;
   private Calendar _date;

   void setCategory(String category) { _category = category; }
   void setSeverity(Severity severity) { _severity = severity; }
   void setMessage(Object message) { _message = message; }
   void setSerializableObject(Object o) { _serializableObject = o; }
   void setThreadName(String threadName) { _threadName = threadName; }
   void setDate(Calendar date) { _date = date; }

   String getCategory() { return _category; }
   Severity getSeverity() { return _severity; }
   Object getMessage() { return _message; }
   Object getSerializableObject() { return _serializableObject; }
   String getThreadName() { return _threadName; }
   /**
    * Converts the stored Calendar to a Date on each call, so this is null until setDate is called
    * and again after clear.
    */
   Date getDate() { return _date == null ? null : _date.getTime(); }

   /** Printed before the message, as wide as the other labels of an entry. */
   String getLabel() { return "Message:      "; }

   /**
    * LogItemPool calls this before putting an item back, so a recycled item carries nothing from
    * its previous entry.
    */
   void clear() {
      _category = null; _severity = null; _message = null;
      _serializableObject = null; _threadName = null; _date = null;
   }
}
