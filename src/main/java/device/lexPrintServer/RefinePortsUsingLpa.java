/*
 * Builds port objects for a print server from the LPA parameters response that Refine stored on
 * the device, without querying the device again. For each reported port it reads the type and
 * status entries keyed by the port's index and creates an integrated, parallel or serial port. It
 * attaches that port under the device's "ports" child with a link back to the server and gives it
 * a clone of the server's LPA address. It also records the port's number, type and NPAP status,
 * and finally returns the null element.
 */
package device.lexPrintServer;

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

public final class RefinePortsUsingLpa
    extends OperationElem
{
    private static final String TRACE_KEY = "device.refine.attachments";

    /* Creates the port objects of the print server from the cached
     * "_lpaParametersCommandResponse" LPA parameters response.
     */ 
    public Element eval(Element currentContext, ListElem args)
    {
        // Separate counters number each port type from 1 independently, so a port's number is its
        // position among ports of the same type.
        int    integratedCounter      = 0;
        int    parallelCounter        = 0;
        int    serialCounter          = 0;

        Element         lpaResponse       = currentContext.getChild(
            "_lpaParametersCommandResponse");
        // A count of 0 creates no ports.
        int             numberOfPorts     = (lpaResponse.getChild(
            "Number Of Ports").intValue());
        
        for (int parseLoop = 0; parseLoop < numberOfPorts; ++parseLoop)
        {
            // Entries are keyed by a zero-based index; the first port uses "0.Port Type" and
            // "0.Port Status".
            String portType =
                (lpaResponse.getChild(
                    new StringBuffer().append("").append(
                        parseLoop).append(
                            ".Port Type").toString()).stringValue());
                 
            // The status is kept as text, so the recorded value reads either "NPAP Active" or
            // "NPAP Inactive".
            String npapStatus = (lpaResponse.getChild(
                new StringBuffer().append("").append(
                    parseLoop).append(
                        ".Port Status").toString()).getChild(
                            "NPAP Active").booleanValue() == true
                                            ?
                                                "NPAP Active"
                                            :
                                            "NPAP Inactive");
            String typeName         = null;
            String portName         = null;
            String classType        = null;
            Element portUnderConstruction = null;
            int portNumber = 0;
            if ("NATIVE".equals(portType))
            {
                portUnderConstruction = ObjectStore.instantiate("IntegratedPort", null);
                classType = "IntegratedPort";
                typeName = "integrated";
                portNumber = ++integratedCounter;
                portName = "integratedPort"; 
            }
            else if ("PARALLEL".equals(portType))
            {
                portUnderConstruction = ObjectStore.instantiate("ParallelPort", null);
                classType = "ParallelPort";
                typeName = "parallel";
                portNumber = ++parallelCounter;
                portName = "parallelPort";
            }
            else if ("SERIAL".equals(portType))
            {
                portUnderConstruction = ObjectStore.instantiate("SerialPort", null);
                classType = "SerialPort";
                typeName = "serial";
                portNumber = ++serialCounter;
                portName = "serialPort";
            }
            else
            {
                log.write(TRACE_KEY, Severity.ERROR, new StringBuffer().
                    append("Unknown LPA port type: ").append(
                        portType).toString());
                // Unknown types are logged and skipped before any counter changes, so they leave
                // no gap in the numbering of known types.
                continue;
            }
            // The name is the type's base name plus its counter; for example, types NATIVE,
            // PARALLEL, PARALLEL yield integratedPort1, parallelPort1 and parallelPort2.
            currentContext.getChild("ports").addChild(new StringBuffer().
                append(portName).append(portNumber).toString(),  portUnderConstruction);
            // The AliasElem gives each port a link back to the print server.
            portUnderConstruction.getChild("connectedDevices").
			    addChild("thePrintServer", new AliasElem(currentContext));
            // The server's LPA address is cloned so each port holds its own address element. If no
            // LPA address exists, that is logged and the port is still kept.
            try
            {
                // Get the print server's address of the type of protocol used
                Element lpaPrintServerAddress =
                    (Element) currentContext.getChild("getAddress",
                                                         new ListElem().
                                                         add("LPA")).clone();
                ((ListElem) portUnderConstruction.getChild(
                    "addresses")).add(lpaPrintServerAddress);
            }
            catch (NoSuchElementException exception)
            {
                // This print server has no LPA address attached
                log.write(TRACE_KEY, Severity.ERROR, new StringBuffer().
                    append("Could not find an LPA address to add for this ").
                    append(classType).append(" object.").toString());
            }
            // All three configuration values are written even when no address was found.
            portUnderConstruction.getChild(
                "configuration").addChild(new IntegerElem(portNumber),
                "portNumber");
            portUnderConstruction.getChild(
                "configuration").addChild(new StringElem(typeName), "portType");
        
            portUnderConstruction.getChild(
                "configuration").addChild(new StringElem(
                npapStatus), "_npapStatusAtRefine");
            
        }
        return NullElem.getInstance();
    }
}
