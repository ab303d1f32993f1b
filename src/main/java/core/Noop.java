/*
 * Stateless singleton operation that ignores its arguments and always yields the shared NullElem.
 */
package core;

public final class Noop extends OperationElem {

   public Element eval(Element parent, ListElem params) {
      return NullElem.getInstance();
   }

   public final static Noop getInstance() {
      return INSTANCE;
   }

   private final static Noop INSTANCE = new Noop();
}
