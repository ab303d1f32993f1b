package logging;

import java.util.Enumeration;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;
import java.util.Vector;

/**
 * Logs an item when its severity is at least as severe as the filter severity (WARNING until
 * log.sev sets it) and its category is not OFF. Categories come from "log.cat.<name>=ON|OFF";
 * categories never named are on. Archive failures pass through: LogWriter handles them by the
 * same throwArchiveExceptions flag.
 */
class LogItemFilterImpl implements LogItemFilter {
   static final String _CATEGORY_PREFIX = "log.cat.";

   private LogItemHandler _next;
   private volatile Severity _sev = Severity.WARNING;
   private final Map _categories = new TreeMap();

   LogItemFilterImpl(boolean throwArchiveExceptions) {
   }

   public void add(LogItemHandler h) {
      if (_next == null) _next = h;
      else _next.add(h);
   }

   public void write(LogItem l) throws LogFlowCommException, LogArchiveException, LogFilteredException {
      if (!isLoggingEnabled(l.getSeverity(), l.getCategory())) throw new LogFilteredException();
      if (_next == null)
         throw new LogFlowCommException("LogItemHandler reference is null in LogItemFilter.");
      _next.write(l);
   }

   public void cleanup() throws LogArchiveException {
      if (_next != null) _next.cleanup();
   }

   public void setCatFilter(Properties properties) {
      for (Iterator i = properties.stringPropertyNames().iterator(); i.hasNext();) {
         String key = (String)i.next();
         if (!key.startsWith(_CATEGORY_PREFIX)) continue;
         LogCatState state = LogCatState.getState(properties.getProperty(key));
         if (state != null) setCategoryState(key.substring(_CATEGORY_PREFIX.length()), state);
      }
   }

   public Severity getSevFilter() { return _sev; }

   public void setSevFilter(Severity severity) {
      if (severity != null) _sev = severity;
   }

   public void setCategoryState(String category, LogCatState state) {
      synchronized (_categories) {
         _categories.put(category, state);
      }
   }

   public boolean isLoggingEnabled(Severity severity, String category) {
      synchronized (_categories) {
         if (_categories.get(category) == LogCatState.OFF) return false;
      }
      return severity.getValue() <= levelFor(category).getValue();
   }

   /** The least severe level logged for category. */
   protected Severity levelFor(String category) { return _sev; }

   public Enumeration getAllKnownCategories() {
      Vector v = new Vector();
      synchronized (_categories) {
         for (Iterator i = _categories.entrySet().iterator(); i.hasNext();) {
            Map.Entry e = (Map.Entry)i.next();
            v.add(e.getKey());
            v.add(e.getValue());
         }
      }
      return v.elements();
   }

   public String identifyAllCategories() {
      synchronized (_categories) {
         return _categories.toString();
      }
   }
}
