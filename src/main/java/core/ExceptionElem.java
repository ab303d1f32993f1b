package core;

/**
 * Stands where a method could not be set up: evaluating it throws the exception it carries.
 */
public class ExceptionElem extends OperationElem {
   static final long serialVersionUID = 7384023416785210113L;

   private final String _message;
   private final boolean _noSuchElement;

   public ExceptionElem(ListElem args) {
      this(args.getChild(0).stringValue(), false);
   }

   private ExceptionElem(String message, boolean noSuchElement) {
      _message = message;
      _noSuchElement = noSuchElement;
   }

   public static Element getNoSuchElementException() {
      return new ExceptionElem(null, true);
   }

   public Element eval(Element parent, ListElem args) {
      if (_noSuchElement) {
         throw new NoSuchElementException(_message);
      }
      throw new ObjectStoreException(_message);
   }
}
