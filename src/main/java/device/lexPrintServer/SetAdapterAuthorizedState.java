package device.lexPrintServer;

import core.BooleanElem;
import core.Element;
import core.ListElem;
import core.NoSuchElementException;
import core.NullElem;
import core.ObjectStore;
import core.OperationElem;

import logging.Severity;

import passwordManager.AdapterPassword;

import transport.rules.CommunicationException;

import util.ObjectModel;

public final class SetAdapterAuthorizedState extends OperationElem
{
	/**
	 * Sets _adapterAuthorizedState from the adapter password. A blank password or one in the
	 * global list counts as authorized; any other value does not. A device that does not answer
	 * gives CommunicationException; other errors are logged, never thrown.
	 * Returns the null element except when the password variable is missing.
	 */
	public Element eval( Element self, ListElem parms )
	{
		try
		{
			ListElem getVariableParms = null;
			Element response = null;
			Element passwordValue = null;
			String password = null;

			try
			{
				getVariableParms = new ListElem().add( "adapter.password" );
				response = ObjectStore.callMethod( self, "getVariable", getVariableParms );
				passwordValue = response.getChild( "adapter.password" );
			}
			catch( NoSuchElementException e )
			{
				// No password variable available, treat the device as conforming.
				self.setChild( "_adapterAuthorizedState", BooleanElem.TRUE );
				// This path returns FALSE and sends no passwordChanged notification.
				return BooleanElem.FALSE;
			}
			catch( CommunicationException exception )
			{
				// Device is not responding in a valid manner; StatusPing needs to know.
				ObjectModel.logWithDevice( self, "device.passwordConformance",
					Severity.WARNING,
					"The device is not responding properly. Details below:-" +  exception );
				throw exception;
			}

			password = passwordValue.stringValue();

			// Through trim, a password of only whitespace counts as blank.
			if( password.trim().equals( "" ) == false )
			{
				// For a non-blank password, membership in the global list alone decides the state.
				// The stored state is then sent to observers on the owning device.
				if( AdapterPassword.isPasswordInGlobalList( password.trim().toUpperCase() ).booleanValue() == false )
				{
					// Non conformance
					self.setChild( "_adapterAuthorizedState", BooleanElem.FALSE );
				}
				else
				{
					// Conformance
					self.setChild( "_adapterAuthorizedState", BooleanElem.TRUE );
				}
			}

			// Blank password case
			else if( password.trim().equals( "" ) == true )
			{
				// Conformance
				self.setChild( "_adapterAuthorizedState", BooleanElem.TRUE );
			}

			// Send notification
			ObjectStore.callMethod( ObjectModel.getDevice( self ), "notifyObservers",
					new ListElem().add( "passwordChanged" ).add(
											self.getChild( "_adapterAuthorizedState" ) ) );
		}
		catch( CommunicationException e )
		{
			throw e;
		}
		catch( Exception e )
		{
			ObjectModel.logWithDevice( self, "device.passwordConformance", Severity.ERROR,
				"SetAdapterAuthorizedState:eval() ::: Error in setting device's authorized State. Details below:-\n " + e );
		}

		return NullElem.getInstance();
	}
}
