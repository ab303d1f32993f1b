/*
 * Builds the port children of a print server from NPA data. eval uses the port list cached under
 * _lpaParametersCommandResponse if there is one. Otherwise queryPortInformation builds that list
 * from the SNMP hardware port table. eval then sends one NPA read for the port status flags. Each
 * known port type becomes a new port object, keyed by type and a per-type count and linked back to
 * the server. The port gets LPA and NPA addresses through createAddressObjectOfType, plus a
 * configuration holding its number, nickname and NPAP status; USB and unknown types make no port.
 */
package device.lexPrintServer;

import commands.Command;

import core.AliasElem;
import core.Element;
import core.IntegerElem;
import core.ListElem;
import core.MapElem;
import core.NoSuchElementException;
import core.NullElem;
import core.ObjectStore;
import core.OperationElem;
import core.StringElem;

import logging.Severity;
import logging.log;

import util.ObjectModel;
import util.Parameter;

/**
 *	Refine the ports of this device using NPA.  Divides the possible ports
 *	into the supported Port types for this version of the code and creates
 *	the supported ports.
 */
public final class RefinePortsUsingNpaVM1 extends OperationElem
{
	/**
	 * Log category used by every error this operation writes.
	 */
	private static final String TRACE_KEY = "device.refine.attachments";

	// Native port type
	private static final Element _NATIVE = new StringElem( "NATIVE" );
	// Parallel port type
	private static final Element _PARALLEL = new StringElem( "PARALLEL" );
	// Serial port type
	private static final Element _SERIAL = new StringElem( "SERIAL" );

	public Element eval(Element self, ListElem parms)
	{
		// Per-type counters make each type number its ports from 1 in table order, so types
		// PARALLEL, NATIVE, PARALLEL give parallelPort1, integratedPort1 and parallelPort2.
		int integratedPortNumber = 0;
		int parallelPortNumber = 0;
		int serialPortNumber = 0;
		Element response = null;
		String newTypeName = null;
		String newTypeNickname = null;
		String portType = null;
		String npapStatus = null;
		String portKey = null;
		Element portInformation = null;

		// A cached response is used as is; it must hold Number Of Ports and an N.Port Type entry
		// for each index N, the same shape queryPortInformation builds.
		if( self.hasChild( "_lpaParametersCommandResponse" ) )
		{
			portInformation = self.getChild( "_lpaParametersCommandResponse" );
		}
		else
		{
			portInformation = queryPortInformation( self );
		}

		int numberPorts =
				portInformation.getChild( "Number Of Ports" ).intValue();

		//--------------- Query NPA Status ---------------
		Command command = (Command)ObjectStore.callMethod( "commands",
				"newCommand", new ListElem().add( "Navm.Request.Read" ) );

		// One read fetches all three status flags before the loop; NATIVE and SERIAL ports both
		// consult the Serial/Integrated entry, while parallel ports consult the entry matching
		// their parallel count.
		command.setAttribute( "Serial/Integrated Port Status", null );
		command.setAttribute( "Parallel Port 1 Status", null );
		command.setAttribute( "Parallel Port 2 Status", null );
		response = ObjectStore.callMethod( "commands", "sendCommand",
				new ListElem().add( self ).add( command ) );
		//--------------- Done ---------------

		for( int counter = 0; counter < numberPorts; counter++ )
		{
			// Keys are the zero-based index followed by .Port Type, such as 0.Port Type for the
			// first port.
			portType = portInformation.getChild(
					"" + counter + ".Port Type" ).stringValue();
			Element configParms = null;
			int portNumber = 0;

			if( "NATIVE".equals( portType ) )
			{
				newTypeName = "IntegratedPort";
				portKey = "integratedPort";
				newTypeNickname = "integrated";

				integratedPortNumber++;
				portNumber = integratedPortNumber;

				if( response.getChild( "Serial/Integrated Port Status" ).
						getChild( "value" ).getChild(
						"NPAP Active" ).booleanValue() )
				{
					npapStatus = "NPAP Active";
				}
				else
				{
					npapStatus = "NPAP Inactive";
				}
			}
			else if( "PARALLEL".equals( portType ) )
			{
				newTypeName = "ParallelPort";
				portKey = "parallelPort";
				newTypeNickname = "parallel";

				parallelPortNumber++;
				portNumber = parallelPortNumber;

				if( response.getChild(
						"Parallel Port " + portNumber + " Status" ).
						getChild( "value" ).getChild(
						"NPAP Active" ).booleanValue() )
				{
					npapStatus = "NPAP Active";
				}
				else
				{
					npapStatus = "NPAP Inactive";
				}
			}
			else if( "SERIAL".equals( portType ) )
			{
				newTypeName = "SerialPort";
				portKey = "serialPort";
				newTypeNickname = "serial";

				serialPortNumber++;
				portNumber = serialPortNumber;

				if( response.getChild( "Serial/Integrated Port Status" ).
						getChild( "value" ).getChild(
						"NPAP Active" ).booleanValue() )
				{
					npapStatus = "NPAP Active";
				}
				else
				{
					npapStatus = "NPAP Inactive";
				}
			}
			else if( "USB".equals( portType ) )
			{
				// Do nothing.  Ignore USB ports.
				continue;
			}
			else
			{
				// Unknown types are logged and skipped without advancing any counter, so the ports
				// after them keep consecutive numbers.
				log.write( TRACE_KEY, Severity.ERROR,
						"Unknown NPA port type: " + portType );
				continue;
			}

			// Create a new port for this type
			Element newPort = ObjectStore.instantiate(
					newTypeName, null );
			// The key joins the type key and its count, for example serialPort1, and the alias
			// added next lets the port reach its print server.
			self.getChild( "ports" ).addChild( portKey + portNumber,
					newPort );
			newPort.getChild( "connectedDevices" ).addChild(
					"thePrintServer", new AliasElem( self ) );

			//--------------- Add LPA Address ---------------
			if( self.getChild( "hasAddress", new ListElem().add(
					"LPA" ) ).booleanValue() )
			{
				createAddressObjectOfType( self, newPort, "LPA" );
			}

			//--------------- Add NPA Address ---------------
			if( self.getChild( "hasAddress", new ListElem().add(
					"NPA" ) ).booleanValue() )
			{
				createAddressObjectOfType( self, newPort, "NPA" );
			}

			// If there were no addresses for this port, log it.
			if( newPort.getChild( "addresses" ).getNumChildren() == 0 )
			{
				ObjectModel.logWithDevice( self, TRACE_KEY, Severity.ERROR,
						"Unable to create any addresses for port: " +
						newTypeName );
			}

			// portNumber is the per-type count, not the table index, and portType is the lowercase
			// nickname.
			configParms = newPort.getChild( "configuration" );
			configParms.addChild( new IntegerElem( portNumber ),
					"portNumber" );
			configParms.addChild( new StringElem( newTypeNickname ),
					"portType" );

			// NPAP Status - for discovery's use only.
			configParms.addChild( new StringElem( npapStatus ),
					"_npapStatusAtRefine" );
		}

		return NullElem.getInstance();
	}

	/**
	 * Appends a clone of the device's address of the given kind to the port's addresses list; a
	 * NoSuchElementException is logged with the device and swallowed, leaving the port without
	 * that address.
	 */
	private void createAddressObjectOfType( Element self,
			Element newPort, String typeString )
	{
		try
		{
			Element newAddress = (Element)self.getChild(
					"getAddress", new ListElem().add( typeString ) ).
					clone();
			( (ListElem)newPort.getChild(
					"addresses" ) ).add( newAddress );
		}
		catch( NoSuchElementException e )
		{
			ObjectModel.logWithDevice( self, TRACE_KEY, Severity.ERROR,
					"Error creating " + typeString +
					" address for device", e );
		}
	}

	/**
	 * Builds the same map shape as the cached LPA response from one SNMP read of the port table's
	 * type column, retried as the commands.snmp.retries parameter says, or once more than default
	 * of 1 when it is unset.
	 */
	private Element queryPortInformation( Element self )
	{
		Element portInformation = new MapElem();

		// Query the type of every entry within the hardware port table
		Command command = ( Command )ObjectStore.callMethod( "commands",
				"newCommand", new ListElem().add( "Snmp.Request.ReadOnce" ) );
		command.setAttribute( "lexhdwrPortTable.lexhdwrPortTableType", null );
		Element response = ObjectStore.callMethod( "commands",
				"sendCommandWithRetries",
				new ListElem().add( self ).add( command ).add(
				Parameter.get( "commands.snmp.retries",			"1" ) )
			);

		int numberPorts = response.getChild( "lexhdwrPortTable.count" ).
				intValue();
		portInformation.addChild( "Number Of Ports",
				new IntegerElem( numberPorts ) );

		int hardwarePortType = 0;
		// Fill in the type of each port, and ignore the other hardware information.
		for( int counter = 0; counter < numberPorts; counter++ )
		{
			hardwarePortType =
				response.getChild( "lexhdwrPortTable." + counter +
					".lexhdwrPortTableType" ).getChild(
					"value" ).intValue();

			// Any hardware type other than 2 or 3 is reported as NATIVE, so this path never yields
			// USB or unknown types: 2 maps to PARALLEL, 3 to SERIAL, and for example 1 to NATIVE.
			Element portType = _NATIVE;

			// Map the hardware port types to the ports
			if( 2 == hardwarePortType )
			{
				portType = _PARALLEL;
			}
			else if( 3 == hardwarePortType )
			{
				portType = _SERIAL;
			}

			portInformation.addChild( "" + counter + ".Port Type",
					portType );
		}

		return portInformation;
	}
}
