package sydavel.rules;

import core.Element;
import core.ListElem;
import core.NullElem;
import core.OperationElem;

/**
 * Calls, in order, each rule path listed in the globals list <i>_shutDown</i>.
 */
public class SystemShutDownRule extends OperationElem {
   public Element eval(Element context, ListElem argList) {
      SystemStartUpRule.callAll("_shutDown");
      return NullElem.getInstance();
   }
}
