package core;

/**
 * Unchecked, so that it can pass through element methods and across RMI.
 */
public class ValueConversionException extends ObjectStoreException {
   public ValueConversionException() {
      super();
   }

   public ValueConversionException(String message) {
      super(message);
   }

}
