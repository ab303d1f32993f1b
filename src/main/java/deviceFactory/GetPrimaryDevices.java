/*
 * Returns the names of the devices under the context's devices child that have at least one
 * transport address. eval collects the names, filterDeviceList walks the devices, and
 * isPrimaryDevice decides each one.
 */
package deviceFactory;

import core.Element;
import core.ElementIterator;
import core.ListElem;
import core.OperationElem;

public final class GetPrimaryDevices extends OperationElem 
{

    public Element eval(final Element context, final ListElem params)
    {
        final ListElem result = new ListElem();

        filterDeviceList( result, context.getChild("devices") );

        return result;
    }
    
    private void filterDeviceList( final ListElem result, final Element devices )
    {
        final ElementIterator it = devices.iterator();
    
        while ( it.hasNext() )
        {
            final Element current = it.next();
            
            if ( isPrimaryDevice( current ) )
            {   
                // Only the device's name is added, not the device element, in iteration order.
                result.add( current.getName() );
            }
        }
    }
    
    /**
     * hasChild is tested first, so getChild is reached only when the child exists.
     */
    private boolean isPrimaryDevice( final Element device )
    {
        // A printer reached through a print server carries the child too, empty.
        return device.hasChild("transportAddresses") && device.getChild("transportAddresses").getNumChildren() > 0;
    }
}
