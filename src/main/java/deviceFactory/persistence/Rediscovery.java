package deviceFactory.persistence;

import core.Element;
import core.ElementIterator;
import core.IntegerElem;
import core.ListElem;
import core.MapElem;
import core.ObjectStore;
import core.StringElem;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.NoSuchElementException;
import java.util.Properties;
import java.util.Set;
import java.util.StringTokenizer;

import logging.Severity;
import logging.log;

import util.Debug;
import util.Parameter;

/**
 * Utility methods for the methods of persisting devices to be
 * discovered on restartup and restoring devices to be not stored/persisted
 * in a database or directory but just needing to be rediscoveried on
 * restart to redefine the device factory.
 *
 */
final public class Rediscovery
{
    /**
     * Gets the ip addresses from a file (addresses.properties name parameterized).
     * <P>
     * 
     * @return A map element suitable to send to the discovery service to define
     * subnets to rediscoveru
     */  
    public static MapElem restoreIpAddresses(Element attrs)
    {
        // load map from file
        String fileName = Parameter.get("addresses.fileName", "addresses.properties"); 
        // A missing or unreadable file is ignored and leaves the properties empty, so the method
        // returns null.
        Properties props = new Properties();
        FileInputStream is = null;

        try
        {
            is = new FileInputStream(fileName);
            props.load(is);
        } 
        catch (IOException ioe)
        {
        }
        finally
        {
            try
            {
                if (is != null) is.close();
            }
            catch (Exception e)
            {}
        }


        // reset tracking vars
        boolean printServerFound = false;
        boolean printerFound     = false;

        // extract addresses from props
        ListElem addresses = new ListElem();
        // Properties enumerates keys in hash order, not file order, so the address list order is
        // unspecified.
        Enumeration enumeration = props.propertyNames();
        while (enumeration.hasMoreElements())
        {
            String ip = (String) enumeration.nextElement();

            String value = props.getProperty(ip);

            // Each value has the form "readCommunity,writeCommunity,category", as written by
            // getValue; for example "public,private,Printer".
            StringTokenizer st = new StringTokenizer(value, ",");

            MapElem address = new MapElem();
            // If the value has fewer than three tokens, the fields read so far are kept and the
            // address is still added, but it does not count toward either category flag.
            try
            {
                address.addChild("address", new StringElem(ip));
                address.addChild("readCommunityName", new StringElem(st.nextToken()));
                address.addChild("writeCommunityName", new StringElem(st.nextToken()));
                String category = st.nextToken();

                if (category.equals("PrintServer"))
                    printServerFound = true;
                else if (category.equals("Printer"))
                    printerFound = true;
            }
            catch (NoSuchElementException failureToExtractAddressAttributes)
            {
                // accept what was provided
            }
            addresses.add(address);
        }

        // Addresses are dropped entirely unless at least one entry has the category PrintServer or
        // Printer.
        if ((!printServerFound) && (!printerFound))
            return null;  // no changes to discovery data if no MPS or printers were identified


        // build response
        // methods
        ListElem methods = new ListElem().add("IP Unicast");

        ListElem adapterTypes = new ListElem();
        // The Lexmark adapter is always requested; Generic SNMP is added only when a Printer entry
        // was seen.
        adapterTypes.add("Lexmark");
        if (printerFound)
            adapterTypes.add("Generic SNMP");

        // data for the discovery service
        MapElem data = new MapElem();
        data.addChild("include addresses", addresses);
        data.addChild("adapter types", adapterTypes);
        data.addChild("methods", methods);

        return data;
    }


    /**
     * Gets the ipx addresses from a file (ipxAddresses.properties name parameterized).
     * <P>
     * 
     * @return A map element suitable to send to the discovery service to define
     * subnets to rediscoveru
     */  
    public static MapElem restoreIpxAddresses(Element attrs)
    {
        // load map from file
        String fileName = Parameter.get("ipxAddresses.fileName", "ipxAddresses.properties");  
        Properties props = new Properties();
        ListElem addresses = new ListElem();
        FileInputStream is = null;

        try
        {
            is = new FileInputStream(fileName);
            props.load(is);
        } 
        catch (IOException e)
        {
        }
        finally
        {
            try
            {
                if (is != null) is.close();
            }
            catch (Exception e)
            {}
        }

        // turn map into list of network addresses
        Enumeration enumeration = props.propertyNames();
        while (enumeration.hasMoreElements())
        {
            MapElem address = new MapElem();
            String encodedAddress = (String) enumeration.nextElement();
            // Reverses the ':' to '_' key encoding done in saveIpxAddresses, so any '_' in a
            // stored key comes back as ':'.
            address.addChild("address", new StringElem(encodedAddress.replace('_', ':')));
            addresses.add(address);
        }


        // check to see if any ipx address were pulled from the file
        if (addresses.getNumChildren() > 0)
        {
            // methods
            ListElem methods = new ListElem().add("IPX Broadcast");

            // data for the discovery service
            MapElem data = new MapElem();
            data.addChild("include addresses", addresses);
            data.addChild("methods", methods);

            return data;
	    }
	    else
	    {
            return null;
	    }
    }


    /**
     * Saves the ip addresses from the device factory to a file (addresses.properties name
     * parameterized).
     * <P>
     * 
     * @param devices unused; the addresses of all primary devices that are not session
     * based are saved
     */  
    public static void saveIpAddresses(Element devices)
    {
        // Uses the same parameter and default as restoreIpAddresses, so the save and restore use
        // the same file.
        String fileName = Parameter.get("addresses.fileName", "addresses.properties");


        // get a list of all devices that can be accessed via ip addresses
        Properties properties = new Properties();

	    // primary device ids
        Element deviceIds = ObjectStore.callMethod("deviceFactory", "getPrimaryDevices", ListElem.EMPTY_LIST);


        for (ElementIterator it = deviceIds.iterator(); it.hasNext(); )
        {
            String id = it.next().stringValue();
            Element device = ObjectStore.getAttribute("deviceFactory.devices."+id);

            // Only devices bound to discoveryService and having an IP transport address are saved.
            if (notSessionBased(device) && hasIpAddress(device))
            {
                String hostName = null;
                try 
                {
                    // The host name is the key, so devices sharing a host name keep only the last
                    // value written.
                    hostName = device.getChild("transportAddresses").getChild("IP").getChild("hostName").stringValue();
                    properties.put(hostName, getValue(device));
                }
                catch (Exception exception)
                {
                    // A device whose path or SNMP data cannot be read is logged and skipped;
                    // hostName is still null if the failure came before it was read.
                    log.write(TRACE_KEY, Severity.CRITICAL,
                        "Unexpected exception in peristing IP addresses [" +device+ "-"+hostName+ "]", exception);
                }
            }
        }

        // The whole file is rewritten, even when no devices qualified, which leaves a restore with
        // nothing to find.
        writePropertiesToFile(fileName, properties, "MarkVision Server IP Address List");
    }



    /**
     * Saves the ipx addresses from the device factory to a file (ipxAddresses.properties name
     * parameterized).
     * <P>
     * 
     * @param devices unused; the addresses of all primary devices with an ipx address
     * are saved
     */  
    public static void saveIpxAddresses(Element devices)
    {
        String fileName = Parameter.get("ipxAddresses.fileName", "ipxAddresses.properties");


	// get a list of all devices that can be accessed via ipx addresses
	    Properties properties = new Properties();

	    // primary devices
	    Element deviceIds = ObjectStore.callMethod("deviceFactory", "getPrimaryDevices", 
                                                                ListElem.EMPTY_LIST);

        for (ElementIterator it = deviceIds.iterator(); it.hasNext(); )
	    {
            Element device = ObjectStore.getAttribute("deviceFactory.devices."+it.next().stringValue());
            try 
            {
                // Devices without this IPX path throw here and are skipped by the empty catch.
                String ipxAddress = (device.getChild("transportAddresses").getChild("IPX").getChild("ipxAddress").stringValue());
                // ':' is replaced with '_' because ':' is a key separator in properties syntax;
                // the value is unused on restore.
                properties.put(ipxAddress.replace(':', '_'), "");
            }
            catch (Exception e)
            {} // no ipx address - skip device
	    }

        writePropertiesToFile(fileName, properties, "MarkVision Server IPX Address List");    
    }




    /**
     * Save addresses from the device factory
     * prepatory for a discovery of the normal subnets.
     * <P>
     */  
    public static void persistAddressesForFullDiscovery()
    {
        saveIpAddresses(null);
        saveIpxAddresses(null);
    }


    /**
     * Restore the entire device factory through the means of discovery upon the subnets
     * found in the files addresses.properties (name parameterized) and ipxAddresses.properties
     * (name parameterized).
     * <P>
     */  
    public static void restoreDeviceFactoryViaDiscovery()
    {
        // compile the discovery cmd request to execute on discovery's control interface
        MapElem requestData = compileDiscoveryBasedUponDeviceLists();

        // run same as a discovery request
        if (requestData != null)
        {
            ObjectStore.callMethod("discoveryService", "Control",
                new ListElem().add("run").add(requestData));
        }
    }


    /**
     * Construct the request to send to the discovery control interface after examining
     * files from the last shutdown.  Causes the discovery startup to be performed with the devices
     * and subnets from the prior invocation - no discover on the entire in the
     * reach subnets of the platform would take place -- just the devices and subnets
     * found previously.
     * <P>
     * 
     * @return A map element suitable to send to the discovery service to run
     */  
    public static MapElem compileDiscoveryBasedUponDeviceLists()
    {
        // Reads the files written by persistAddressesForFullDiscovery on the previous run.
        MapElem ipData = restoreIpAddresses(null);
        MapElem ipxData = restoreIpxAddresses(null);

        MapElem data = new MapElem();

        if (ipData != null) data.addChild("IP", ipData);
        if (ipxData != null) data.addChild("IPX", ipxData);

        // Returns null when neither file produced data, and restoreDeviceFactoryViaDiscovery then
        // sends nothing.
        if (data.getNumChildren() > 0)
        {
            // build request
            MapElem discoveryRequest = new MapElem();
            discoveryRequest.addChild("data", data);
            discoveryRequest.addChild("type", new StringElem("specified")); 
            discoveryRequest.addChild("taskId", new StringElem("startupTask"));
            // Defaults to one retry when the parameter is not set.
            discoveryRequest.addChild("retries", new IntegerElem(Parameter.get("services.discovery.initialRetries", 1)));

            return discoveryRequest;
        }
        else
        {
            return null;
        }
    }


    /** 
     * Given a filename, a list of properties, and a comment write the properties to the file.
     * <p>
     *
     * @param fileName filename of file to write to
     * @param properties list of properties
     * @param comment comment to record in file
     */
    private static void writePropertiesToFile(String fileName, Properties properties, String comment)
    {
        // write file
        FileOutputStream os = null;
        try
        {
            // Opening the stream truncates any previous contents before the new properties are
            // stored.
            os = new FileOutputStream(fileName);
            properties.store(os, comment);
        }
        catch (IOException e)
        {
            Debug.TRACE(TRACE_KEY, fileName + " could not be opened for writing.  Addresses will not be persisted.");
            log.write(TRACE_KEY, Severity.ERROR, fileName + " could not be opened for writing.  Addresses will not be persisted.", e);
        }
        finally
        {
            try
            {
                // Errors on close are ignored; the write has already succeeded or been logged.
                if (os != null) os.close();
            }
            catch (Exception e)
            {}
        }

    }


    /**
     * Gets the string value for the device element.
     * <P>
     *
     * @param device device to get the string value of
     * @return String representation of the value of the device, i.e. "communityName,writeCommunityName,category"
     */
    private static String getValue(Element device)
    {
        // Devices that refer to a refinery entry take their SNMP data and category from that
        // entry. The lookup repeats until an entry without the id is reached.
        if (device.hasChild("_statusPingRefineryId"))
        {
            return getValue(ObjectStore.getAttribute("deviceRefinery.devices." +
                                 device.getChild("_statusPingRefineryId").stringValue()));
        }
        else
        {
            // write SNMP access info and category to file
            Element snmpMap = device.getChild("getAddress", new ListElem().add("SNMP"));
            // Produces the comma format that restoreIpAddresses splits, with the category as the
            // third token.
            return snmpMap.getChild("readCommunityName").stringValue() + "," +
                   snmpMap.getChild("writeCommunityName").stringValue() + "," +
                   device.getChild("category").stringValue();
        }
    }


    /**
     * @return true if device has ip address; false otherwise
     */
    private static boolean hasIpAddress(Element device)
    {
        return device.getChild("transportAddresses").hasChild("IP");
    }

    /**
     * @return true if device is not session based; false otherwise
     */
    private static boolean notSessionBased(Element device)
    {
        // Despite the name, this returns true only when the device is bound to discoveryService.
        if (device.hasChild("_sessionBindings"))     // test for existance of attribute
        {
            Set sessionBindings = (Set)device.getChild("_sessionBindings").objectValue();

            return sessionBindings.contains("discoveryService");  // not SessionBased if bound to the discovery service
        }
        // Without a bindings set, the device is excluded from the saved IP list.
        return false;  // device without sessionBindings is treated as session based
    }



    // Debug trace mnemonic
    private static final String TRACE_KEY = "deviceFactory.persistence";

}
