package sydavel.rules;

import core.Element;
import core.ElementIterator;
import core.ListElem;
import core.NullElem;
import core.ObjectStore;
import core.OperationElem;

import sydavel.parser.SydaVel;

/**
 * Parses SydaVel code given as text, with its plain paths starting at the element the rule is
 * evaluated in (the globals when called as a rule, the object when called as its method).
 */
public class ParseLocalTextStreamRule extends OperationElem {
   /**
    * @param argList ("code1" ... "codeN"), each parsed in turn
    * @return NullElem; a script error is thrown as ObjectStoreException
    */
   public Element eval(Element context, ListElem argList) {
      Element base = context.equals(ObjectStore.getElement("globals")) ? null : context;
      ElementIterator args = argList.iterator();
      while (args.hasNext()) {
         new SydaVel(base).parseText("ParseLocalTextStream", args.next().stringValue());
      }
      return NullElem.getInstance();
   }
}
