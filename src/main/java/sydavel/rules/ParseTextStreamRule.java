package sydavel.rules;

import core.Element;
import core.ElementIterator;
import core.ListElem;
import core.NullElem;
import core.OperationElem;

import sydavel.parser.SydaVel;

/**
 * Parses SydaVel code given as text.
 */
public class ParseTextStreamRule extends OperationElem {
   /**
    * @param argList ("code1" ... "codeN"), each parsed in turn into the globals
    * @return NullElem; a script error is thrown as ObjectStoreException
    */
   public Element eval(Element context, ListElem argList) {
      ElementIterator args = argList.iterator();
      while (args.hasNext()) {
         new SydaVel().parseText("ParseTextStream", args.next().stringValue());
      }
      return NullElem.getInstance();
   }
}
