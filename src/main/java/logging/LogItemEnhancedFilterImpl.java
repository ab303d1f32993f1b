package logging;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;

/**
 * Filter with a level per category: "log.cat.<name>=<severity>" logs that category down to that
 * severity (and turns it on); other categories use the filter severity, which starts at the base
 * severity (log.baseSev) when one is given.
 */
final class LogItemEnhancedFilterImpl extends LogItemFilterImpl {
   private final Map _levels = new HashMap();

   LogItemEnhancedFilterImpl(boolean throwArchiveExceptions) {
      this(null, throwArchiveExceptions);
   }

   LogItemEnhancedFilterImpl(Severity baseSev, boolean throwArchiveExceptions) {
      super(throwArchiveExceptions);
      setSevFilter(baseSev);
   }

   public void setCatFilter(Properties properties) {
      super.setCatFilter(properties);
      for (Iterator i = properties.stringPropertyNames().iterator(); i.hasNext();) {
         String key = (String)i.next();
         if (!key.startsWith(_CATEGORY_PREFIX)) continue;
         Severity level = Severity.getSeverity(properties.getProperty(key).trim());
         if (level == null) continue;
         String category = key.substring(_CATEGORY_PREFIX.length());
         synchronized (_levels) {
            _levels.put(category, level);
         }
         setCategoryState(category, LogCatState.ON);
      }
   }

   protected Severity levelFor(String category) {
      synchronized (_levels) {
         Severity level = (Severity)_levels.get(category);
         if (level != null) return level;
      }
      return getSevFilter();
   }
}
