package logging.services;

import java.util.HashMap;
import java.util.Map;

import logging.Severity;
import logging.log;

/**
 * Report log of one service: each report is an INFORMATION entry in the service's category.
 */
public class logServices {
   private static final Map _services = new HashMap();

   private final String _serviceName;

   private logServices(String serviceName) { _serviceName = serviceName; }

   public static logServices getlogServices(String serviceName) {
      synchronized (_services) {
         logServices s = (logServices)_services.get(serviceName);
         if (s == null) _services.put(serviceName, s = new logServices(serviceName));
         return s;
      }
   }

   /** Writes text, headed by the service name and id, in category. */
   public boolean write(String category, String id, String text) {
      return log.write(category, Severity.INFORMATION,
            new StringBuffer(_serviceName).append(" report ").append(id).append(text).toString());
   }
}
