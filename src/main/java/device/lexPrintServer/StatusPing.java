/*
 * Probes a print server by reading one child and returns TRUE if that read completes. It returns
 * FALSE, after logging, if the read throws CommunicationException or ObjectStoreException. A
 * device whose bidiStatus was bidiInactive before the probe and that now answers is rediscovered
 * through the NewDevice rule.
 */
package device.lexPrintServer;

import core.BooleanElem;
import core.Element;
import core.ElementIterator;
import core.ListElem;
import core.NoSuchElementException;
import core.ObjectStore;
import core.ObjectStoreException;
import core.OperationElem;

import logging.Severity;

import transport.rules.CommunicationException;

import util.ObjectModel;

/**
 * StatusPing overrides the base device's StatusPing for handling print server specific needs.
 */
public final class StatusPing extends OperationElem
{
	private static final String TRACE_KEY = "device.ping";

	public Element eval( Element self, ListElem args )
		throws ObjectStoreException
	{
		BooleanElem responded = BooleanElem.FALSE;
		// Captured before the probe, so the later comparison uses the status as it stood when the
		// ping began.
		String bidiStatusAtCall = self.getChild( "bidiStatus" ).stringValue();
		try
		{
			// Query the device to check whether it responds.
			if ( self.getChild( "adapterPasswordSupported" ).booleanValue() )
			{
				self.getChild( "setAdapterAuthorizedState" );
			}
			else
			{
				self.getChild( "configuration" ).getChild( "jobTimeout" );
			}
			responded = BooleanElem.TRUE;
			parseSuccessfulResponse( self, bidiStatusAtCall );
		}
		catch( CommunicationException e )
		{
			// the device has not responded.
			ObjectModel.logWithDevice( self, TRACE_KEY, Severity.WARNING,
				"The device has gone bidiInactive." );
		}
		catch ( ObjectStoreException e )
		{
			ObjectModel.logWithDevice( self, TRACE_KEY, Severity.ERROR,
				"Unexpected error pinging device" );
		}
		return( responded );
	}

	private void parseSuccessfulResponse(
		final Element self,
		final String bidiStatusAtCall )
	{
		if ( bidiStatusAtCall.equals( "bidiInactive" ) )
		{
			//--------------- Device Has Gone BiDi Active ---------------
			rediscoverDevice( self );
		}
	}

	private void rediscoverDevice(
		final Element self )
	{
		try
		{
			try
			{
				// Without _discoveryParameters, each entry of _discoveryParametersBackup is passed
				// to NewDevice in turn; that list is found on the object named by the NPA
				// address's primaryDeviceReference.
				ObjectStore.callRule( "NewDevice",
					new ListElem().add( self.getChild( "_discoveryParameters" ) ) );
			}
			catch( NoSuchElementException e )
			{
				ElementIterator backupIterator = ObjectStore.getObject( ObjectStore.callMethod(
					self, "getAddress", new ListElem().add( "NPA" ) ).getChild(
					"primaryDeviceReference" ).stringValue() ).getChild(
					"_discoveryParametersBackup" ).iterator();
				while( backupIterator.hasNext() )
				{
					ObjectStore.callRule( "NewDevice",
						new ListElem().add( backupIterator.next() ) );
				}
			}
		}
		catch( Exception e )
		{
			// Rediscovery failures are only logged, so a device that answered still returns TRUE.
			ObjectModel.logWithDevice( self, TRACE_KEY, Severity.ERROR,
				"rediscoverDevice(): Problem discovering device chain in lexPrintServer's StatusPing.", e );
		}
	}
}
