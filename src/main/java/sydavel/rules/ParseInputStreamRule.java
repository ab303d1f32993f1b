package sydavel.rules;

import core.Element;
import core.ElementIterator;
import core.ListElem;
import core.NullElem;
import core.OperationElem;

import java.io.InputStream;

import sydavel.parser.SydaVel;

/**
 * Parses SydaVel code read from streams.
 */
public class ParseInputStreamRule extends OperationElem {
   /**
    * @param argList (ObjectElem(InputStream) ...), each parsed in turn into the globals
    * @return NullElem; a script error is thrown as ObjectStoreException
    */
   public Element eval(Element context, ListElem argList) {
      ElementIterator args = argList.iterator();
      while (args.hasNext()) {
         new SydaVel().parseStream("ParseInputStream", (InputStream)args.next().objectValue());
      }
      return NullElem.getInstance();
   }
}
