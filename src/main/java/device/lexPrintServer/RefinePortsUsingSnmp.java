/*
 * Builds the port children of a print server from one SNMP read of the hardware port table's
 * index, type and parameter-8 columns, retried as commands.snmp.retries says. Each row of type 1,
 * 2 or 3 becomes an integrated, parallel or serial port, keyed by type and per-type count and
 * linked to the server; other types are logged and skipped. The port gets a clone of the SNMP
 * address tagged with that row's table index. Its configuration holds its number, nickname and
 * NPAP status.
 */
package device.lexPrintServer;

import commands.Command;

import core.AliasElem;
import core.Element;
import core.IntegerElem;
import core.ListElem;
import core.NoSuchElementException;
import core.NullElem;
import core.ObjectStore;
import core.OperationElem;
import core.StringElem;

import logging.Severity;
import logging.log;

import util.Parameter;

/**
 *	Refine the ports of this device using SNMP.  Divides the possible ports
 *	into the supported Port types for this version of the code and creates
 *	the supported ports.
 */
public final class RefinePortsUsingSnmp extends OperationElem
{
	private static final String TRACE_KEY = "device.refine.attachments";

	// String indicating that NPAP is in use on this port
	private static final Element _NPAP_ACTIVE = new StringElem( "NPAP Active" );
	// String indicating that NPAP is not in use on this port
	private static final Element _NPAP_INACTIVE = new StringElem( "NPAP Inactive" );

	public Element eval(Element self, ListElem parms)
	{
		int integratedPortNumber = 0;
		int parallelPortNumber = 0;
		int serialPortNumber = 0;
		Element portAddress = null;
		Element configurationChildren = null;
		Element npapStatus = null;
		String newTypeName = null;
		String newTypeNickname = null;
		String portKey = null;
		int portType = 0;
		int portNumber = 0;
		int portIndex = 0;

		Command command = (Command) ObjectStore.callMethod( "commands",
			"newCommand", new ListElem().add( "Snmp.Request.ReadOnce" ) );
		command.setAttribute( "lexhdwrPortTable.lexhdwrPortTableIndex", null );
		command.setAttribute( "lexhdwrPortTable.lexhdwrPortTableType", null );
		command.setAttribute( "lexhdwrPortTable.lexhdwrPortTableParm8", null );

		Element response = ObjectStore.callMethod( "commands", "sendCommandWithRetries", new
			ListElem().add( self ).add( command ).add(
			Parameter.get( "commands.snmp.retries",	"1" ) ) );

		// Rows are read by zero-based position, not by table index; the index column is kept
		// separately for tagging the address.
		int numberPorts = response.getChild( "lexhdwrPortTable.count" ).intValue();

		for( int counter = 0; counter < numberPorts; counter++ )
		{
			portIndex = response.getChild( "lexhdwrPortTable." + counter +
				".lexhdwrPortTableIndex" ).getChild( "value" ).intValue();

			portType = response.getChild( "lexhdwrPortTable." + counter +
				".lexhdwrPortTableType" ).getChild( "value" ).intValue();

			int portParm8 = response.getChild( "lexhdwrPortTable." + counter +
				".lexhdwrPortTableParm8" ).getChild( "value" ).intValue();

			// Only a parameter-8 value of 2 marks NPAP active; any other value counts as inactive.
			npapStatus = _NPAP_INACTIVE;
			if( 2 == portParm8 )
			{
				npapStatus = _NPAP_ACTIVE;
			}

			Element newPort = null;
			portAddress = null;
			configurationChildren = null;

			// Counters rise per type in row order, so types 2, 3, 2 give parallelPort1,
			// serialPort1 and parallelPort2, whatever their table indexes.
			if( 1 == portType )
			{
				newTypeName = "IntegratedPort";
				portKey = "integratedPort";
				newTypeNickname = "integrated";

				integratedPortNumber++;
				portNumber = integratedPortNumber;
			}
			else if( 2 == portType )
			{
				newTypeName = "ParallelPort";
				portKey = "parallelPort";
				newTypeNickname = "parallel";

				parallelPortNumber++;
				portNumber = parallelPortNumber;
			}
			else if( 3 == portType )
			{
				newTypeName = "SerialPort";
				portKey = "serialPort";
				newTypeNickname = "serial";

				serialPortNumber++;
				portNumber = serialPortNumber;
			}
			else
			{
				log.write( TRACE_KEY, Severity.ERROR, "Unknown SNMP port type: " + portType );
				continue;
			}

			// Create a new port for this type
			newPort = ObjectStore.instantiate( newTypeName, null );
			self.getChild( "ports" ).addChild( portKey + portNumber, newPort );
			newPort.getChild( "connectedDevices" ).addChild(
					"thePrintServer", new AliasElem( self ) );

			//--------------- Add SNMP Address ---------------
			try
			{
				Element developedAddress = self.getChild(
					"getAddress", new ListElem().add( "SNMP" ) );

				Element newPortSNMPAddress = (Element) developedAddress.clone();
				// Tagging the cloned address with _snmpPortIndex ties the port to its own table
				// row, for example the row whose index column reads 3.
				ObjectStore.setAttribute( newPortSNMPAddress, "_snmpPortIndex",
					new IntegerElem( portIndex ) );
				portAddress = newPort.getChild( "addresses" );
				((ListElem) portAddress).add( newPortSNMPAddress );
			}
			catch( NoSuchElementException e )
			{
				// A device without an SNMP address still gets the port, with no SNMP address
				// added, after this error is logged.
				log.write( TRACE_KEY, Severity.ERROR,
					"Could not find an SNMP address to add for this " +
					newTypeName + " object." );
			}

			configurationChildren = newPort.getChild( "configuration" );
			configurationChildren.addChild( new IntegerElem( portNumber ), "portNumber" );
			configurationChildren.addChild( new StringElem( newTypeNickname ), "portType" );

			// NPAP Status - for discovery's use only.
			configurationChildren.addChild( npapStatus, "_npapStatusAtRefine" );
		}

		return NullElem.getInstance();
	}
}
