package sydavel.rules;

import core.Element;
import core.ElementIterator;
import core.ListElem;
import core.NullElem;
import core.ObjectStore;
import core.ObjectStoreException;
import core.OperationElem;

import logging.Severity;
import logging.log;

/**
 * Calls, in order, each rule path listed in the globals list <i>_startUp</i>.
 */
public class SystemStartUpRule extends OperationElem {
   public Element eval(Element context, ListElem argList) {
      callAll("_startUp");
      return NullElem.getInstance();
   }

   /**
    * A failing rule is logged and the rest still run.
    */
   static void callAll(String listName) {
      ElementIterator rules = ObjectStore.getAttribute(listName).iterator();
      while (rules.hasNext()) {
         String rule = rules.next().stringValue();
         try {
            ObjectStore.callRule(rule, new ListElem());
         }
         catch (ObjectStoreException e) {
            log.write("sydavel", Severity.ERROR, listName + ": rule " + rule + " failed", e);
         }
      }
   }
}
