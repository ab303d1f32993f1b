package core;

/**
 * Unchecked, so that it can pass through element methods and across RMI.
 */
public class NotSupportedException extends ObjectStoreException {
   public NotSupportedException() {
      super();
   }

   public NotSupportedException(String message) {
      super(message);
   }

}
