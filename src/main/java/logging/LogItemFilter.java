package logging;

import java.util.Enumeration;
import java.util.Properties;

/**
 * Head of the chain: passes on only the items whose severity and category are logged.
 */
interface LogItemFilter extends LogItemHandler {
   void setCatFilter(Properties properties);

   Severity getSevFilter();

   void setSevFilter(Severity severity);

   void setCategoryState(String category, LogCatState state);

   boolean isLoggingEnabled(Severity severity, String category);

   /** Alternates category name and LogCatState. */
   Enumeration getAllKnownCategories();

   String identifyAllCategories();
}
