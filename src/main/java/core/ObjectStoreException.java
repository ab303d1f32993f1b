package core;

/**
 * Unchecked, so that it can pass through element methods and across RMI.
 */
public class ObjectStoreException extends RuntimeException {
   public ObjectStoreException() {
      super();
   }

   public ObjectStoreException(String message) {
      super(message);
   }

   public ObjectStoreException(String message, Throwable cause) {
      super(message, cause);
   }
}
