package core;

/**
 * Unchecked, so that it can pass through element methods and across RMI.
 */
public class NoSuchElementException extends ObjectStoreException {
   public NoSuchElementException() {
      super();
   }

   public NoSuchElementException(String message) {
      super(message);
   }

   public NoSuchElementException(int index) {
      super(String.valueOf(index));
   }

}
