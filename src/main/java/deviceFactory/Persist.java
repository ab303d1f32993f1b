/*
 * Runs persist() on the strategy returned by PersistenceStrategy.getStrategy() and evaluates to
 * the null element. The context and params are not read.
 */
package deviceFactory;

import core.Element;
import core.ListElem;
import core.NullElem;
import core.OperationElem;

import deviceFactory.persistence.PersistenceStrategy;

public final class Persist extends OperationElem 
{

    public Element eval(final Element context, final ListElem params) 
    {    
        PersistenceStrategy.getStrategy().persist();
        
        return NullElem.getInstance();
    }
    
    private static final String TRACE_KEY = "deviceFactory";
}
