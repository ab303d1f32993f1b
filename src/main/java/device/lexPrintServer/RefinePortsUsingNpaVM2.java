/*
 * Builds the port children of a print server from a single NPA read that returns the port count
 * and parallel lists of port types and NPAP status flags. Each integrated, parallel or serial
 * entry becomes a port object whose class name carries a V2 or V3 suffix chosen from the device
 * configuration. The port is keyed by type and per-type count and linked to the server. It gets a
 * clone of the NPA address and a configuration with its number, nickname and NPAP status.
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

/**
 *	Refine the ports of this device using NPA.  Divides the possible ports
 *	into the supported Port types for this version of the code and creates
 *	the supported ports.
 */
public final class RefinePortsUsingNpaVM2 extends OperationElem
{
	private static final String TRACE_KEY = "device.refine.attachments";

	public Element eval(Element self, ListElem parms)
	{
		int integratedPortNumber = 0;
		int parallelPortNumber = 0;
		int serialPortNumber = 0;
		Element portAddress = null;
		Element configurationChildren = null;
		String newTypeName = null;
		String newTypeNickname = null;
		String portKey = null;
		String portType = null;
		String npapStatus = null;

		Command command = (Command) ObjectStore.callMethod( "commands",
			"newCommand", new ListElem().add( "Navm.Request.Read" ) );
		command.setAttribute( "Number Of Ports", null );
		command.setAttribute( "Port Type", null );
		command.setAttribute( "Port Status", null );

		Element response = ObjectStore.callMethod( "commands", "sendCommand", new
			ListElem().add( self ).add( command ) );

		// An empty reply stops the refinement with NoSuchElementException before any port is
		// created.
		if( NullElem.getInstance() == response )
		{
			throw new NoSuchElementException();
		}

		// Port classes default to the V2 variants; V3 is used only when
		// configuration._appleTalkAdvanced reads true, and a missing child leaves V2, so a
		// parallel port becomes ParallelPortV3 or ParallelPortV2.
		String classVersion = "V2";

		try
		{
			boolean appleTalkAdvanced = self.getChild( "configuration" ).getChild(
					"_appleTalkAdvanced" ).booleanValue();

			if( appleTalkAdvanced )
			{
				classVersion = "V3";
			}
		}
		catch( NoSuchElementException e )
		{
			/* here to catch mis-classified devices. */
		}

		int numberPorts = response.getChild(
			"Number Of Ports" ).getChild( "value" ).intValue();

		// value - this is presently an "array", so strip off the outer element
		Element portList = response.getChild( "Port Type" ).getChild( "value" );
		Element statusList = response.getChild( "Port Status" ).getChild( "value" );

		for( int counter = 0; counter < numberPorts; counter++ )
		{
			portType = portList.getChild( counter ).stringValue();

			// Status is worked out before the type check, so it is computed even for USB and
			// unknown entries that are then skipped.
			if( statusList.getChild( counter ).getChild( "NPAP Active" ).booleanValue() )
			{
				npapStatus = "NPAP Active";
			}
			else
			{
				npapStatus = "NPAP Inactive";
			}

			Element newPort = null;
			portAddress = null;
			configurationChildren = null;
			int portNumber = 0;

			// IOP and IOP2 entries share the integrated counter, so an IOP followed by an IOP2
			// gives integratedPort1 and integratedPort2.
			if( "IOP".equals( portType ) || "IOP2".equals( portType ) )
			{
				newTypeName = "IntegratedPort" + classVersion;
				portKey = "integratedPort";
				newTypeNickname = "integrated";

				integratedPortNumber++;
				portNumber = integratedPortNumber;
			}
			else if( "PARALLEL".equals( portType ) )
			{
				newTypeName = "ParallelPort" + classVersion;
				portKey = "parallelPort";
				newTypeNickname = "parallel";

				parallelPortNumber++;
				portNumber = parallelPortNumber;
			}
			else if( "SERIAL".equals( portType ) )
			{
				newTypeName = "SerialPort" + classVersion;
				portKey = "serialPort";
				newTypeNickname = "serial";

				serialPortNumber++;
				portNumber = serialPortNumber;
			}
			else if( "USB".equals( portType ) )
			{
				continue;
			}
			else
			{
				log.write( TRACE_KEY, Severity.ERROR,
					"Unknown NPA port type: " + portType );
				continue;
			}

			// Create a new port for this type
			newPort = ObjectStore.instantiate(
				newTypeName, null );
			self.getChild( "ports" ).addChild( portKey + portNumber,
				newPort );
			newPort.getChild( "connectedDevices" ).addChild(
				"thePrintServer", new AliasElem( self ) );

			//--------------- Add NPA Address ---------------
			try
			{
				// Only an NPA address is attached; if the device has none, the error is logged and
				// the port is kept with whatever its addresses list already holds.
				Element developedAddress = self.getChild(
					"getAddress", new ListElem().add( "NPA" ) );

				Element newPortNPAAddress = (Element) developedAddress.clone();
				portAddress = newPort.getChild( "addresses" );
				((ListElem) portAddress).add( newPortNPAAddress );
			}
			catch( NoSuchElementException e )
			{
				log.write( TRACE_KEY, Severity.ERROR,
					"Could not find an NPA address to add for this " +
					newTypeName + " object." );
			}

			configurationChildren = newPort.getChild(
				"configuration" );
			configurationChildren.addChild( new IntegerElem( portNumber ),
				"portNumber" );
			configurationChildren.addChild( new StringElem( newTypeNickname ),
				"portType" );

			configurationChildren.addChild( new StringElem( npapStatus ), "_npapStatusAtRefine" );
		}

		return NullElem.getInstance();
	}
}
