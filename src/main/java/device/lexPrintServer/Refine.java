/*
 * Refines a discovered print-server object into a more specific class by querying the device and
 * recording what it finds. eval passes one Parameters instance through a fixed sequence of steps.
 * queryTargetDevice reads the UAA, adapter name and capability flags over NPA, SNMP or LPA and
 * picks a class name. ensureNpaAddressExists and determineXmlntSupport may then add addresses and
 * change that name, and queryCapabilities may replace the flags. changeToTargetClass switches the
 * object's class with fallbacks, cacheInformation stores the results on the device, and the
 * device's own "refine" method is called last with the original arguments.
 */
package device.lexPrintServer;

import device.LxkNonNpaRefinementException;

public final class Refine extends core.OperationElem
{
    /**
     * Holds one BooleanElem constant, TRUE or FALSE, per adapter capability flag, so
     * cacheConfiguration can attach each one directly as a child element. Every flag starts FALSE,
     * so any capability that no later read sets is cached as false.
     */
    private static final class Capabilities
    {
        private core.Element appleTalkAdvancedSupported =
            core.BooleanElem.FALSE;
        private core.Element faxSupported        = core.BooleanElem.FALSE;
        private core.Element httpConfigSupported = core.BooleanElem.FALSE;
        private core.Element httpSupported       = core.BooleanElem.FALSE;
        private core.Element maconAttached       = core.BooleanElem.FALSE;
        private core.Element noNetworkNpaSupport = core.BooleanElem.FALSE;
        private core.Element npantSupported      = core.BooleanElem.FALSE;
        
private core.Element ntpSupported        = core.BooleanElem.FALSE;
        
private core.Element powerBoxSupported   = core.BooleanElem.FALSE;
        private core.Element receiveOnlyFaxSupported =
            core.BooleanElem.FALSE;
        private core.Element scannerStatusSupported  =
            core.BooleanElem.FALSE;
        
private core.Element scsiSupported       = core.BooleanElem.FALSE;
        private core.Element xmlntSupported      = core.BooleanElem.FALSE;
        private core.Element noLexLinkSupport    = core.BooleanElem.FALSE;
        private core.Element noAppleTalkSupport  = core.BooleanElem.FALSE;
        private core.Element noNetwareSupport    = core.BooleanElem.FALSE;
        public core.Element getAppleTalkAdvancedSupported()
        {
            return appleTalkAdvancedSupported;
        }
        
        public core.Element getFaxSupported()
        {
            return faxSupported;
        }
        
        public core.Element getHttpConfigSupported()
        {
            return httpConfigSupported;
        }
        
        public core.Element getHttpSupported()
        {
            return httpSupported;
        }
        
        public core.Element getMaconAttached()
        {
            return maconAttached;
        }
        
        public core.Element getNoNetworkNpaSupport()
        {
            return noNetworkNpaSupport;
        }

        public core.Element getNpantSupported()
        {
            return npantSupported;
        }
        
        public core.Element getNtpSupported()
        {
            return ntpSupported;
        }
        
        public core.Element getPowerBoxSupported()
        {
            return powerBoxSupported;
        }
        
        public core.Element getReceiveOnlyFaxSupported()
        {
            return receiveOnlyFaxSupported;
        }
        
        public core.Element getScannerStatusSupported()
        {
            return scannerStatusSupported;
        }
        
        public core.Element getScsiSupported()
        {
            return scsiSupported;
        }
        
        public core.Element getXmlntSupported()
        {
            return xmlntSupported;
        }
        
        public core.Element getNoLexLinkSupport()
        {
            return noLexLinkSupport;
        }
        
        public core.Element getNoAppleTalkSupport()
        {
            return noAppleTalkSupport;
        }
        
        public core.Element getNoNetwareSupport()
        {
            return noNetwareSupport;
        }
        
        /**
         * Only these two flags have setters, because the SNMP path of queryTargetDevice sets them
         * one at a time instead of building a full Capabilities from a capability value.
         */
        public void setNoNetworkNpaSupport(boolean value)
        {
            noNetworkNpaSupport = (
                value ? core.BooleanElem.TRUE : core.BooleanElem.FALSE);
        }
        
        public void setNpantSupported(boolean value)
        {
            npantSupported = (
                value ? core.BooleanElem.TRUE : core.BooleanElem.FALSE);
        }
        
        /**
         * The no-argument form gives the all-FALSE default held by Parameters until some
         * capability value is read.
         */
        public Capabilities()
        {
            // Intentionally left blank
        }
        /**
         * Each of the sixteen flags is the booleanValue of one named child, mapped to the matching
         * constant. The caller stores the object only after construction finishes, so a failing
         * lookup here leaves the caller's previous Capabilities in place.
         */
        public Capabilities(core.Element element)
        {
            /* This object is created from the value of the "Adapter
             * Capabilities" variable.   Each named field of that value
             * is a flag for one capability of the device.
             */
            npantSupported = (
                element.getChild("NPANT").booleanValue() ?
                core.BooleanElem.TRUE : core.BooleanElem.FALSE);
            httpSupported = (
                element.getChild("Adapter HTTP").booleanValue() ?
                core.BooleanElem.TRUE : core.BooleanElem.FALSE);
            httpConfigSupported = (
                element.getChild("HTTP Configuration").booleanValue() ?
                core.BooleanElem.TRUE : core.BooleanElem.FALSE);
            ntpSupported = (
                element.getChild("NTP").booleanValue() ?
                core.BooleanElem.TRUE : core.BooleanElem.FALSE);
            appleTalkAdvancedSupported = (
                element.getChild("AppleTalk Data Modes").booleanValue() ?
                core.BooleanElem.TRUE : core.BooleanElem.FALSE);
            powerBoxSupported = (
                element.getChild("Power Box").booleanValue() ?
                core.BooleanElem.TRUE : core.BooleanElem.FALSE);
            receiveOnlyFaxSupported = (
                element.getChild("Receive-Only Fax").booleanValue() ?
                core.BooleanElem.TRUE : core.BooleanElem.FALSE);
            faxSupported = (
                element.getChild("Fax Support").booleanValue() ?
                core.BooleanElem.TRUE : core.BooleanElem.FALSE);
            /* The Navm Adapter capabilities has a specific bit, "Copier
             * Option", which is actually what corresponds
             * to the API "scsi" fields in this class.
             */
            scsiSupported = (
                element.getChild("Copier Option").booleanValue() ?
                core.BooleanElem.TRUE : core.BooleanElem.FALSE);
            // Field names and child names do not always match: like scsiSupported above, the
            // scanner-status flag comes from a child with a different name.
            scannerStatusSupported = (
                element.getChild("OptraImage Status Alert").booleanValue() ?
                core.BooleanElem.TRUE : core.BooleanElem.FALSE);
            // cacheFlashFileIds reads this flag to decide whether to request the enhanced flash
            // file id.
            maconAttached = (        
                element.getChild("Macon MFD Attached").booleanValue() ?
                core.BooleanElem.TRUE : core.BooleanElem.FALSE);
            
            xmlntSupported = (
                element.getChild("XMLNT Supported").booleanValue() ?
                core.BooleanElem.TRUE : core.BooleanElem.FALSE);
            
            noNetworkNpaSupport = (
                element.getChild("No Network NPA Support").booleanValue() ?
                core.BooleanElem.TRUE : core.BooleanElem.FALSE);
                
            noLexLinkSupport = (
                element.getChild("No Lexlink Support").booleanValue() ?
                core.BooleanElem.TRUE : core.BooleanElem.FALSE);
            noAppleTalkSupport = (
                element.getChild("No AppleTalk Support").booleanValue() ?
                core.BooleanElem.TRUE : core.BooleanElem.FALSE);
            noNetwareSupport = (
                element.getChild("No NetWare Support").booleanValue() ?
                core.BooleanElem.TRUE : core.BooleanElem.FALSE);
        }
    }
    /* This class keeps track of parameters related to the device being
     * refined.
     */
    private static final class Parameters
    {
        public Capabilities capabilities            = new Capabilities();
        /**
         * Cleared when the NPA path of queryTargetDevice has already read the full capability
         * value, so that queryCapabilities does not read it a second time.
         */
        public boolean      checkCapabilities       = true;
        /**
         * Only ever set to "INA Copier Option" or "unknown". For a "MarkNet S" adapter it decides
         * between two class names.
         */
        public String       deviceType              = null;
        /**
         * Null until queryTargetDevice picks a name. determineXmlntSupport and changeToTargetClass
         * may replace it, and the value left at the end is the class the device becomes.
         */
        public String       refinedClassName        = null;
        /**
         * Taken from eval's first argument. It is compared with "IP" and "IPX" and passed to
         * getTransportAddress when new addresses are built.
         */
        public final String transportFoundOver;
        public String       uaa                     = null;
        /**
         * Set true once one of the reads in queryTargetDevice succeeds, and reset to false for a
         * "MarkNet XL" adapter. It gates both NPA address creation and the capability read.
         */
        public boolean      variableManagerAvailable = false;
        public Parameters(String transportFoundOver)
        {
            this.transportFoundOver = transportFoundOver;
        }
    }
    private static final String TRACE_KEY = "device.refine";
    /* This method caches the device's configuration information,
     * including the UAA and the capability flags.
     */
    private void cacheConfiguration(core.Element device, Parameters parameters)
    {
        // Requires the device to already have a "configuration" child. The UAA is written with
        // setChild, so it replaces any earlier value, while each flag is added with addChild under
        // an underscore-prefixed name. The flags cached are those of whatever Capabilities object
        // is current after queryTargetDevice and queryCapabilities.
        core.Element configurationElement = device.getChild("configuration");
        configurationElement.setChild("uaa", new core.StringElem(
                                          parameters.uaa));
        configurationElement.addChild("_npantSupported",
                                      parameters.capabilities.
                                      getNpantSupported());
        configurationElement.addChild("_httpSupported",
                                      parameters.capabilities.
                                      getHttpSupported());
        configurationElement.addChild("_httpConfigSupported",
                                      parameters.capabilities.
                                      getHttpConfigSupported());
        configurationElement.addChild("_ntpSupported",
                                      parameters.capabilities.
                                      getNtpSupported());
        configurationElement.addChild("_appleTalkAdvanced",
                                      parameters.capabilities.
                                      getAppleTalkAdvancedSupported());
        configurationElement.addChild("_powerBoxSupported",
                                      parameters.capabilities.
                                      getPowerBoxSupported());
        configurationElement.addChild("_receiveOnlyFaxSupported",
                                      parameters.capabilities.
                                      getReceiveOnlyFaxSupported());
        configurationElement.addChild("_faxSupported",
                                      parameters.capabilities.
                                      getFaxSupported());
        configurationElement.addChild("_scsiSupported",
                                      parameters.capabilities.
                                      getScsiSupported());
        configurationElement.addChild("_scannerStatusSupported",
                                      parameters.capabilities.
                                      getScannerStatusSupported());
        configurationElement.addChild("_maconAttached",
                                      parameters.capabilities.
                                      getMaconAttached());
        configurationElement.addChild("_xmlntSupported",
                                      parameters.capabilities.
                                      getXmlntSupported());

        configurationElement.addChild("_noNetworkNpaSupport",
                                      parameters.capabilities.
                                      getNoNetworkNpaSupport());
        
        configurationElement.addChild("_noLexlinkSupport",
                                      parameters.capabilities.
                                      getNoLexLinkSupport());
        configurationElement.addChild("_noAppletalkSupport",
                                      parameters.capabilities.
                                      getNoAppleTalkSupport());
        configurationElement.addChild("_noNetwareSupport",
                                      parameters.capabilities.
                                      getNoNetwareSupport());
    }
    /**
     * Runs after changeToTargetClass, so these lookups resolve against the refined class. Each
     * lookup has its own try block, so a missing plain flash file id does not stop the enhanced
     * one from being read.
     */
    private void cacheFlashFileIds(core.Element device, Parameters parameters)
    {
        /* Indexing these fields makes the device obtain and keep their
         * values; failures are ignored.
         */
        try
        {
            device.getChild("flashFileId");
        }
        catch (core.ObjectStoreException exception)
        {
             // The flash file id is not available
        }
        try
        {
            // The enhanced id is requested only when the Macon flag is TRUE.
            if (parameters.capabilities.getMaconAttached().booleanValue())
            {
                device.getChild("enhancedFlashFileId");
            }
        }
        catch (core.ObjectStoreException exception)
        {
            // The enhanced flash file id is not available
        }
    }
    /**
     * Tries up to three class names in turn: the name chosen so far, then one built from the
     * device's model ID, then a generic name.
     */
    private void changeToTargetClass(
        core.Element device, Parameters parameters)
    {
        try
        {
            // Any exception here, including one caused by a null or unknown class name, moves on
            // to the model ID read instead of failing the refinement.
            core.ObjectStore.changeClass(device, parameters.refinedClassName);
        }
        catch (Exception exception)
        {
            try
            {
                commands.Command command =
                    (commands.Command) core.ObjectStore.callMethod(
                        "commands", "newCommand",
                        new core.ListElem().add("Navm.Request.Read"));
                command.setAttribute("Model ID", null);
                // Perform read of NAVM variable
                core.Element response = core.ObjectStore.callMethod(
                    "commands", "sendCommand",
                    new core.ListElem().add(device).add(command));
                // The Model ID integer is converted to two bytes and then to a hex string, which
                // is appended to the fixed class-name prefix.
                String modelString =
                    util.Convert.byteArrayToHexString(
                        util.Convert.intToByteArray(
                            response.getChild("Model ID").getChild(
                                "value").intValue(), 2));
                parameters.refinedClassName = new StringBuffer().
                    append("LexMarkNet0x").append(modelString).toString();
                core.ObjectStore.changeClass(
                    device, parameters.refinedClassName);
            }
            catch (Exception exception2)
            {
                // Reached when either the model ID read or the second class change fails. An
                // exception from this last changeClass is not caught and leaves eval.
                parameters.refinedClassName = "LexMarkNetGeneric";
                core.ObjectStore.changeClass(
                    device, parameters.refinedClassName);
            }
        }
    }

    /**
     * Runs after queryCapabilities, so it sees the final XMLNT flag. Only for an IP transport with
     * that flag set, it adds an XMLNT address and replaces refinedClassName with one of two class
     * names, which changeToTargetClass then tries first.
     */
    private void determineXmlntSupport(
        core.Element device, Parameters parameters)
    {
        // If the print server supports XMLNT over IP, add an XMLNT
        // address to it
        if (parameters.capabilities.getXmlntSupported().
            booleanValue() &&
            "IP".equals(parameters.transportFoundOver))
        {
            // Built like the NPA address in ensureNpaAddressExists, but with the XMLNT device
            // protocol and the XML management protocol.
            core.Element address =
                core.ObjectStore.instantiate(
                    "Address", null);
            core.ObjectStore.setAttribute(address,
                                          "deviceProtocol",
                                          new core.StringElem("XMLNT"));
            core.ObjectStore.setAttribute(
                address, "transportProtocol",
                new core.StringElem(parameters.transportFoundOver));
            core.ObjectStore.setAttribute(
                address, "managementProtocol",
                new core.StringElem("XML"));
            core.ObjectStore.setAttribute(
                address,
                "relativeDestination",
                new core.StringElem("self"));
            core.ObjectStore.setAttribute(
                address,
                "primaryDeviceReference",
                new core.StringElem(
                    core.ObjectStore.getName(device)));
            core.ObjectStore.setAttribute(
                address,
                "transportAddress",
                new core.AliasElem(
                    device.getChild("getTransportAddress",
                                    new core.ListElem().
                                    add(parameters.transportFoundOver))));
            core.ObjectStore.callMethod(
                device, "addAddress", new core.ListElem().add(address));
            
            /* Choose the class from the object model version.
             * Default is to assume we possibly have a Macon
             * attached.
             */
            try
            {
                // A version string such as "AIO.1.2" selects the GN class. Any other version, or a
                // read that raises ObjectStoreException, selects the Macon class; other exception
                // types from the read are not caught here.
                if (getObjectModelVersion(device).startsWith("AIO.1"))
                {
                    parameters.refinedClassName = "LexMarkNet0x0100GN";
                }
                else
                {
                    parameters.refinedClassName = "LexMarkNet0x0100Macon";
                }
            }
            catch (core.ObjectStoreException exception)
            {
                parameters.refinedClassName = "LexMarkNet0x0100Macon";
            }
        }
    }
    /**
     * Sends an "Xml.Request.getAttribute" command for the "objModelVersion" attribute of the
     * "system" object and returns the response's "data" child as a string.
     */
    private String getObjectModelVersion(core.Element device)
    {
        core.Element command =
            core.ObjectStore.callMethod(
                "commands", "newCommand",
                new core.ListElem().add("Xml.Request.getAttribute"));

        command.addChild("objName", new core.StringElem("system"));
        command.addChild("attribName",
                         new core.StringElem("objModelVersion"));
        // Perform objectstore read of 'objModelVersion'
        command = core.ObjectStore.callMethod(
            "commands", "sendCommand",
            new core.ListElem().add(device).add(command));
        return command.getChild("data").stringValue();
    }

    /**
     * Adds an address only when a variable manager was found and the device has no NPA address
     * yet. That is the case when the target query used the SNMP or LPA path, or the fallback over
     * SNMP. The protocol is chosen from the capabilities known before queryCapabilities runs.
     */
    private void ensureNpaAddressExists(
        core.Element device, Parameters parameters)
    {
        if (parameters.variableManagerAvailable &&
            !hasAddress(device, "NPA"))
            {
                core.Element newAddress =
                    core.ObjectStore.instantiate(
                        "Address", null);
                // NPANT support takes priority; otherwise the transport decides. For example, an
                // IPX device gets "NPAV0", and an IP device without NPANT gets "9300V2".
                if (parameters.capabilities.getNpantSupported().booleanValue())
                {
                    core.ObjectStore.setAttribute(newAddress, "deviceProtocol",
                                                  new core.StringElem("NPANT"));
                }
                else if ("IPX".equals(parameters.transportFoundOver))
                {
                    core.ObjectStore.setAttribute(newAddress, "deviceProtocol",
                                                  new core.StringElem("NPAV0"));
                }
                else
                {
                    core.ObjectStore.setAttribute(newAddress, "deviceProtocol",
                                                  new core.StringElem("9300V2"));
                }
                core.ObjectStore.setAttribute(
                    newAddress,
                    "transportProtocol",
                    new core.StringElem(parameters.transportFoundOver));
                core.ObjectStore.setAttribute(
                    newAddress,
                    "managementProtocol",
                    new core.StringElem("NPA"));
                core.ObjectStore.setAttribute(
                    newAddress,
                    "relativeDestination",
                    new core.StringElem("self"));
                core.ObjectStore.setAttribute(
                    newAddress,
                    "primaryDeviceReference",
                    new core.StringElem(
                        core.ObjectStore.getName(device)));
                // Uses the same transport-address alias as the XMLNT address, looked up for the
                // transport the device was found over.
                core.ObjectStore.setAttribute(
                    newAddress,
                    "transportAddress",
                    new core.AliasElem(
                        device.getChild(
                            "getTransportAddress",
                            new core.ListElem().
                            add(parameters.transportFoundOver))));
                core.ObjectStore.callMethod(device,
                                            "addAddress",
                                            new core.ListElem().
                                            add(newAddress));
            }
    }


/** Refines the print server to its target class.  The first argument is
 *  the transport the device was found over.
 */ 
    public core.Element eval(core.Element currentContext,
                              core.ListElem args)
    {
        /* First, query the target device 
         * to get its UAA, adapter name and type.
         */
        Parameters parameters =
            new Parameters(args.getChild(0).stringValue());
        // Must run first. It fills in the UAA, class name, capability flags and
        // variableManagerAvailable that every later step reads, and it throws
        // NotSupportedException for devices that cannot be refined.
        queryTargetDevice(currentContext, parameters);
        // Runs before queryCapabilities, so any NPA address it adds already exists when the Navm
        // capability read is sent.
        ensureNpaAddressExists(currentContext, parameters);
        // This flag is false only when the NPA path already read the capabilities;
        // queryCapabilities also checks it itself.
        if (parameters.checkCapabilities)
        {
            queryCapabilities(currentContext, parameters);
        }
        // Must follow queryCapabilities so it sees the final XMLNT flag, and must precede
        // changeToTargetClass because it may replace the class name.
        determineXmlntSupport(currentContext, parameters);
        
        changeToTargetClass(currentContext, parameters);
        // Caching comes after the class change, so lookups such as "familyId" resolve against the
        // refined class.
        cacheInformation(currentContext, parameters);
        // Hands off to the device's own "refine" method with the same arguments, and its result
        // becomes eval's result.
        return core.ObjectStore.callMethod(currentContext, "refine", args);
    }
    private void cacheInformation(core.Element device, Parameters parameters)
    {
        cacheConfiguration(device, parameters);
        // Looked up only for its effect of making the device fetch and keep the value. Unlike the
        // flash file ids, a failure here is not caught.
        device.getChild("familyId");
        cacheFlashFileIds(device, parameters);
    }
    /**
     * Asks the device's "hasAddress" method whether it holds an address of the given type, such as
     * "NPA", "SNMP" or "LPA".
     */
    private boolean hasAddress(core.Element device, String type)
    {
        return (core.ObjectStore.callMethod(
                    device, "hasAddress",
                    new core.ListElem().add(type))).booleanValue();
    }


/**
 * Called only with the SNMP response, which carries both "lexDeviceType" and
 * "lexAdapterCapabilities". Returns true only when the device type equals 0x0121 and the "No
 * Network NPA Support" capability reads "Yes".
 */
private boolean isMedusa(core.Element element)
    {
        return (element.getChild("lexDeviceType").getChild("value").intValue()
            == 0x0121) && (element.getChild("lexAdapterCapabilities").
            getChild("value").getChild("No Network NPA Support").
            stringValue().equals("Yes"));
    }


/**
 * A successful read replaces the whole Capabilities object, so flags that the SNMP path set one at
 * a time are discarded. The read is skipped for the XLe class, and any exception is swallowed,
 * which keeps the existing flags.
 */
private void queryCapabilities(core.Element device, Parameters parameters)
    {
        try
        {
            /* We can't query the NPA capabilities if it's not also
             * supported.  In addition, if we already know that we
             * can't perform an NPA query to obtain this information
             * (e.g., XLe), then there's no point in trying again.
             */
            if (parameters.checkCapabilities &&
                parameters.variableManagerAvailable &&
                !("LexMarkNetXLe".equals(parameters.refinedClassName)))
            {
                // Fetch and save off the capabilities
                commands.Command command =
                    (commands.Command) core.ObjectStore.callMethod(
                        "commands", "newCommand",
                        new core.ListElem().add("Navm.Request.Read"));
                command.setAttribute("Adapter Capabilities", null);
                core.Element response =
                    core.ObjectStore.callMethod(
                        "commands", "sendCommand",
                        new core.ListElem().add(device).add(command));
                // The constructor receives the "value" child, whose named children are the
                // individual flags.
                parameters.capabilities = new Capabilities(
                    response.getChild("Adapter Capabilities").
                    getChild("value"));
            }
        }
        catch (Exception exception)
        {
            // If this block fails, we really can't do anything.
        }
    }
    /* Obtains information about a device being refined, for the
     * purposes of refining it.
     */
    private void queryTargetDevice(
        core.Element device, Parameters parameters)
    {
        // Uses the first address type the device has, in the order NPA, SNMP, LPA, and throws
        // NotSupportedException if it has none. A NoSuchElementException in the main branch
        // switches to the EC-number fallback in the catch block below. Any NotSupportedException
        // is rethrown as a new instance.
        try
        {
            commands.Command command;
            String          npantSupport;
            core.Element    response;
            String          adapterName;
            /* First, we'll try to perform a NAVM read operation
             * over NPA.
             */
            if (hasAddress(device, "NPA"))
            {
                // Prepare and send command
                parameters.checkCapabilities = false;
                // The NPA path reads four variables in one command, including the full capability
                // value, which is why checkCapabilities is cleared first.
                command = (commands.Command) core.ObjectStore.callMethod(
                    "commands", "newCommand",
                    new core.ListElem().add("Navm.Request.Read"));
                command.setAttribute("Adapter Descriptor", null);
                command.setAttribute("Adapter Name", null);
                command.setAttribute("UAA", null);
                command.setAttribute("Adapter Capabilities", null);
                // Perform read of multiple NAVM variables
                response =
                    core.ObjectStore.callMethod(
                        "commands", "sendCommand",
                        new core.ListElem().add(device).add(command));
                 // Parse the response
                parameters.uaa = response.getChild("UAA").getChild("value").
                    stringValue();
                // 35 is an INA copier option
                if (response.getChild(
                    "Adapter Descriptor").getChild("value").intValue() == 35)
                {
                    // On this path 35 is compared with "Adapter Descriptor", and on the SNMP path
                    // with "lexDeviceType". Any other value gives "unknown".
                    parameters.deviceType = "INA Copier Option";
                }
                else
                {
                    parameters.deviceType = "unknown";
                }
                adapterName = response.getChild("Adapter Name").
                    getChild("value").stringValue();
                parameters.capabilities = new Capabilities(
                    response.getChild("Adapter Capabilities").getChild("value"));
            }
            /* If the device doesn't support Navm, perhaps it
             * supports SNMP.  Check to see if the device
             * implements the private MIB variables
             */
            else if (hasAddress(device, "SNMP"))
            {
                // Prepare and send command
                command = (commands.Command) core.ObjectStore.callMethod(
                    "commands", "newCommand",
                    new core.ListElem().add("Snmp.Request.ReadOnce"));
                // The SNMP path asks for the same four facts under MIB variable names. It is sent
                // with retries, using the "commands.snmp.retries" parameter, or "1" when that
                // parameter is unset.
                command.setAttribute("lexDeviceType", null);
                command.setAttribute("lexAdapterName", null);
                command.setAttribute("lexmacUAA", null);
                command.setAttribute("lexAdapterCapabilities", null);
                
                // Perform read of multiple MIB variables
                response =
                    core.ObjectStore.callMethod(
                    "commands", "sendCommandWithRetries",
                        new core.ListElem().add(device).add(command).add(
                        util.Parameter.get("commands.snmp.retries", "1")));
                // Parse the response
                parameters.uaa = response.getChild("lexmacUAA").
                    getChild("value").stringValue();
                
                // 35 is an INA copier option
                if (response.getChild("lexDeviceType").getChild("value").intValue() == 35)
                {
                    parameters.deviceType = "INA Copier Option";
                }
                else
                {
                    parameters.deviceType = "unknown";
                }
                adapterName = response.getChild("lexAdapterName").
                    getChild("value").stringValue();
                
                // Check for NPANT support
                npantSupport = response.getChild("lexAdapterCapabilities").
                    getChild("value").getChild("NPANT").
                    stringValue();
                // The SNMP capability value is read as strings, and only the NPANT flag and,
                // through isMedusa, the no-network-NPA flag are set. Every other flag keeps its
                // default until queryCapabilities.
                if (npantSupport.equals("Yes"))
                {
                    parameters.capabilities.setNpantSupported(true);
                }

                // Medusa devices have no network NPA support
                if (isMedusa(response))
                {
                    parameters.capabilities.setNoNetworkNpaSupport(true);
                }
            }
            else if (hasAddress(device, "LPA"))
            {
                // The LPA path reads no capability value, so checkCapabilities stays true.
                command = (commands.Command)core.ObjectStore.callMethod("commands",
                                                                    "newCommand",
                                                                    new core.ListElem().add("Lpa.Request.QueryLpaParameters.Ina"));

                response = core.ObjectStore.callMethod("commands",
                                                                       "sendCommand",
                                                                       new core.ListElem().add(device).add(command));
                // Stored on the device so that RefinePortsUsingLpa can later build ports from it
                // without another query.
                device.addChild("_lpaParametersCommandResponse", response);
                // Here the response children are read directly, not through a "value" child as on
                // the other paths.
                adapterName = response.getChild("Adapter Name").stringValue();
                // The device type is not determined over LPA
                parameters.deviceType = "unknown";
                parameters.uaa = response.getChild("UAA").stringValue();
            }
            else
            {
                throw new core.NotSupportedException();
            }
            // Reached only after one of the three reads has succeeded.
            parameters.variableManagerAvailable = true;
            
            /* Now that we have the information, we can try
             * to tack on a device class name.
             */
            if ("MarkNet S".equals(adapterName))
            {
                // A "MarkNet S" adapter that is a copier option becomes the Wedge class; any other
                // becomes the S class.
                if ("INA Copier Option".equals(parameters.deviceType))
                {
                    parameters.refinedClassName = "LexMarkNetWedge";
                }
                else
                {
                    parameters.refinedClassName = "LexMarkNetS";
                }
            }
            else if ("Ethernet-F".equals(adapterName))
            {
                // Not supported
                throw new core.NotSupportedException();
            }
            else if ("MarkNet XL".equals(adapterName))
            {
                /* No variable manager is available on this device.
                 */
                parameters.refinedClassName = "LexMarkNetXL";
                // Clearing this flag keeps ensureNpaAddressExists and queryCapabilities from
                // acting on this adapter.
                parameters.variableManagerAvailable = false;
            }
            else if ("4033".equals(adapterName))
            {
                // Not supported
                throw new core.NotSupportedException();
            }
            else
            {
                // This check reads "lexAdapterCapabilities" from the response, which only the SNMP
                // read asks for.
                if (adapterName.startsWith("Dell Laser Printer 1700n")
                    && response.getChild("lexAdapterCapabilities").getChild("value").getChild("No Network NPA Support").stringValue().equals("Yes"))
                {
                    /* Without network NPA support this printer is
                     * refined as an SNMP-only printer.
                     */
                    parameters.capabilities.setNoNetworkNpaSupport(true);
                    // The exception carries, as its argument, the name of the class to refine the
                    // printer as instead.
                    throw new LxkNonNpaRefinementException("SnmpPrinterDellLaser1700n");
                } 

                // Any other adapter whose flags report no network NPA support is likewise refined
                // without NPA.
                if (parameters.capabilities.getNoNetworkNpaSupport().booleanValue())
                {
                    // Printers without network NPA support are refined without NPA
                    throw new LxkNonNpaRefinementException("SnmpPrinterLexmark2");
                }

                // Any other adapter name becomes "Lex" plus the name with its spaces removed; for
                // example, "Abc Def 2" gives "LexAbcDef2".
                parameters.refinedClassName = new StringBuffer().
                    append("Lex").
                    append(util.Convert.stripCharacter(adapterName, ' ')).
                    toString();
            }
        }
        catch (core.NoSuchElementException exception)
        {
            /* Some adapters do not provide all of the variables read
             * above; fall back to the EC number and the number of
             * ports to determine the class name.
             */
            String ecNumber;
            // The fallback chooses the class from the EC number and the port count alone.
            int    numberOfPorts;
            /* If the device supports Navm, then perform a read
             * to get the UAA and EC Number, which we use to figure
             * out the class name.
             */
            if (hasAddress(device, "NPA"))
            {
                // The NPA form reads the UAA, EC number and port count in a single Navm command.
                commands.Command command =
                    (commands.Command) core.ObjectStore.callMethod(
                        "commands", "newCommand",
                        new core.ListElem().add("Navm.Request.Read"));
                
                command.setAttribute("UAA", null);
                command.setAttribute("EC Number", null);
                command.setAttribute("Number Of Ports", null);
                
                core.Element response =
                    core.ObjectStore.callMethod(
                        "commands", "sendCommand",
                        new core.ListElem().add(device).add(command));
                
                parameters.uaa =
                    response.getChild("UAA").getChild("value").stringValue();
                ecNumber = response.getChild("EC Number").getChild("value").
                    stringValue();
                numberOfPorts = response.getChild("Number Of Ports").getChild("value").intValue();
            }
            /* Let's try using the standard MIB EC and UAA
             *
             */
            else
            {
                // Prepare and send command
                commands.Command command =
                    (commands.Command) core.ObjectStore.callMethod(
                        "commands", "newCommand",
                        new core.ListElem().add("Snmp.Request.ReadOnce"));
                // This form is used whenever the device has no NPA address.
                command.setAttribute("lexmacUAA", null);
                command.setAttribute("lexCardEC", null);
                command.setAttribute("lexhdwrNumPorts", null);
                
                // Perform read of multiple MIB variables
                core.Element response =
                    core.ObjectStore.callMethod(
                    "commands", "sendCommandWithRetries",
                        new core.ListElem().add(device).add(command).add(
                        util.Parameter.get("commands.snmp.retries", "1")));
                // Parse the response
                parameters.uaa = response.getChild("lexmacUAA").
                    getChild("value").stringValue();
                ecNumber = response.getChild("lexCardEC").getChild(
                    "value").stringValue();
                numberOfPorts =
                    response.getChild("lexhdwrNumPorts").getChild("value").intValue();
            }
            /* An MN_XL_E that only supports 1 port
             * is not supported.
             */        
            if ("MN_XL_E".equals(ecNumber))
            {
                // An MN_XL_E with exactly one port is rejected. With any other port count it
                // becomes the XLe class with a variable manager, which also makes
                // queryCapabilities skip it.
                if (1 == numberOfPorts)
                {
                    throw new core.NotSupportedException();
                }
                parameters.refinedClassName = "LexMarkNetXLe";
                parameters.variableManagerAvailable = true;
            }
            else if ("MN_XL_1".equals(ecNumber))
            {
                // MN_XL_1 leaves variableManagerAvailable as it already was.
                parameters.refinedClassName = "LexMarkNetXL";
            }
            else if ("MN_SH_2".equals(ecNumber))
            {
                parameters.refinedClassName = "LexMarkNetS";
                parameters.variableManagerAvailable = true;
            }
            else
            {
                // Any other EC number is not supported.
                throw new core.NotSupportedException();
            }
        }
        catch (core.NotSupportedException exception)
        {
            // Re-throw as a new exception
            throw new core.NotSupportedException();
        }
    }
}
