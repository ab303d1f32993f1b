/*
 * When the context is null, restore is handed to a low-priority "deviceFactory.restore" task and
 * the call returns at once. Otherwise, if globals holds _migrationRediscovery, a discovery run is
 * started instead of a restore. With neither condition, state is restored through the current
 * PersistenceStrategy.
 */
package deviceFactory;

import core.Element;
import core.ListElem;
import core.NullElem;
import core.ObjectStore;
import core.OperationElem;
import core.Task;

import deviceFactory.persistence.PersistenceStrategy;

public final class Restore extends OperationElem 
{
    public Element eval(final Element context, final ListElem params) 
    {    
        // With no context, the work is started as a separate task and nothing is restored in this
        // call.
        if ( context == null ) 
        {
            new Task( "deviceFactory.restore", ListElem.EMPTY_LIST, 
                    Task.LOW_CORE_PRIORITY ).start();

            return NullElem.getInstance();
        }
        
        final Element globals = ObjectStore.getElement( GLOBALS );
        
        // The migration branch returns without calling the strategy's restore.
        if ( globals.hasChild( "_migrationRediscovery" ) )
        {
            doMigrationDiscovery();

            return NullElem.getInstance();
        }
        
        PersistenceStrategy.getStrategy().restore();
        
        return NullElem.getInstance();
    }
    
    private void doMigrationDiscovery()
    {
        final Element globals = ObjectStore.getElement( GLOBALS );
        // Removing the child means a later call finds no flag and restores normally.
        final Element discoveryRequest =
            globals.removeChild( "_migrationRediscovery" );

        // The discovery service's Control method receives "run" followed by the removed request
        // element.
        ObjectStore.callMethod( "discoveryService", "Control", new ListElem().
                add( "run" ).
                add( discoveryRequest ) );
    }

    private static final String TRACE_KEY = "deviceFactory";
    private static final String GLOBALS = "globals";
}
