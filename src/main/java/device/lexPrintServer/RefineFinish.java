/*
 * Finishes print-server refinement by building port objects through the first protocol the device
 * has an address for, trying NPA, then SNMP, then LPA. It then returns an identifier built from
 * the cached UAA, or throws NotSupportedException when none of the three addresses exists.
 */
package device.lexPrintServer;

public final class RefineFinish
    extends core.OperationElem
{
    public core.Element eval(core.Element currentContext, core.ListElem args)
    {
        // Each lookup is made only for its effect on the device, and its result is discarded. Only
        // the first matching protocol is used.
        if (hasAddress(currentContext, "NPA"))
        {
            currentContext.getChild("_refinePortsUsingNpa");
        }
        else if (hasAddress(currentContext, "SNMP"))
        {
            currentContext.getChild("_refinePortsUsingSnmp");
        }
        else if (hasAddress(currentContext, "LPA"))
        {
            currentContext.getChild("_refinePortsUsingLpa");
        }
        else
        {
            throw new core.NotSupportedException(
                "Could not find a protocol to refine ports for print server.");
        }
        return new core.StringElem(buildDeviceIdString(currentContext));
    }
    private boolean hasAddress(core.Element device,
                               String protocol)
    {
        return core.ObjectStore.callMethod(
            device,
            "hasAddress",
            new core.ListElem().add(protocol)).
            booleanValue();
    }
    private String buildDeviceIdString(core.Element device)
    {
        // Relies on the UAA cached by Refine; for example, a UAA of "ABC" gives "psABC".
        return (new StringBuffer().append("ps").append(
            device.getChild("configuration").getChild("uaa").stringValue()).toString());
    }
}
