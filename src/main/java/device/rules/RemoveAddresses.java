package device.rules;

import core.Element;
import core.ListElem;
import core.NullElem;
import core.OperationElem;

// Performs no action; always evaluates to the null element.
public class RemoveAddresses extends OperationElem {

   public RemoveAddresses() {}

   /**
    * The target and arguments are ignored.
    */
   public Element eval(final Element thiz, final ListElem args)
   {
      return NullElem.getInstance();
   }

}
