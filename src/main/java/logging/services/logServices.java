package logging.services;

import logging.Severity;
import logging.log;

/**
 * Report log of one service: each report is an INFORMATION entry in the service's category.
 */
public class logServices {
   private final String _serviceName;

   private logServices(String serviceName) { _serviceName = serviceName; }

   public static logServices getlogServices(String serviceName) {
      return new logServices(serviceName);
   }

   /** Writes text, headed by the service name and id, in category. */
   public boolean write(String category, String id, String text) {
      return log.write(category, Severity.INFORMATION,
            new StringBuffer(_serviceName).append(" report ").append(id).append(text).toString());
   }
}
