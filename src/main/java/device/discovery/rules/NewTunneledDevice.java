package device.discovery.rules;

import commands.Command;

import core.BooleanElem;
import core.Element;
import core.ElementIterator;
import core.ListElem;
import core.MapElem;
import core.NoSuchElementException;
import core.NotSupportedException;
import core.NullElem;
import core.ObjectStore;
import core.ObjectStoreException;
import core.OperationElem;
import core.StringElem;
import core.Task;

import java.util.Calendar;

import logging.Severity;
import logging.log;

import util.ObjectModel;

/**
 * Registers a device found behind a print server. It reads the adapter capabilities and refines
 * the device, then merges it into an existing entry or stores it as new. Finally it links both
 * connection sides and sends the notifications.
 */
public class NewTunneledDevice extends OperationElem
{

  /**
   * args: 0 is the print server, 1 the device class name, 2 the published address and 3 the key
   * into the print server's "_portIDs".
   */
  public Element eval(Element target, ListElem args)
  {
    Element printServer = args.getChild(0); // first argument: printServer for the printer
    String className = args.getChild(1).stringValue(); // second argument: class name of the new device

    Element deviceRefinery = ObjectStore.getAttribute("deviceRefinery");

    // Variable to hold values for initializing "_npantSupported" below
    boolean npant = false;
    boolean http = false;
    boolean httpConfig = false;
    boolean ntp = false;
    boolean appleTalk = false;
    boolean powerBox = false;
    boolean receiveOnlyFax = false;
    boolean fax = false;
    boolean copier = false;

    int newDevice = 0; // If this value changes to 1, it becomes a 
                       // New Printer event; otherwise, it is a 
                       // previously discovered printer 

    // Discover the device
    Element device = ObjectStore.instantiate(className, args); // call to create new printer as specified by class name
    // The device is queued in the refinery only while it is refined. The returned key is what the
    // finally block, or a failed capability read, uses to remove it.
    String deviceKey = ObjectStore.callMethod(deviceRefinery, "addDevice", new ListElem()
                                                      .add(device)).stringValue(); // device put into queue

    // see if we can get NPA, HTTP or NTP capabilities from the device
    // these initial values are used in case we have an exception below
    Element addresses = device.getChild("addresses");
    // add the published address as the first element of the addresses element in device
    // since we don't know it at instantiation
    addresses.addChild(0, args.getChild(2));
    // Retrieve the Adapter Capabilities
    Command command = (Command)ObjectStore.callMethod("commands", "newCommand", new ListElem()
                      .add("Navm.Request.Read"));
    command.setAttribute("Adapter Capabilities", null);
    Element response;
    try
    {
      response =
          ObjectStore.callMethod("commands", "sendCommand", new ListElem()
                            .add(device)
                            .add(command));
    }
    catch (ObjectStoreException e)
    {
      // A device that does not answer leaves the refinery, as after a failed refine.
      ObjectStore.callMethod(deviceRefinery, "removeDevice", new ListElem().add(deviceKey));
      throw e;
    }

    // If any capability child is missing, the flags read before it keep their values and the rest
    // stay false. The device is still registered.
    try
    {
      // Process the adapter capabilities.
      Element capabilities = response.getChild("Adapter Capabilities").getChild("value");
      npant = capabilities.getChild("NPANT").booleanValue(); 
      http = capabilities.getChild("Adapter HTTP").booleanValue(); 
      httpConfig = capabilities.getChild("HTTP Configuration").booleanValue(); 
      ntp = capabilities.getChild("NTP").booleanValue();
      appleTalk = capabilities.getChild("AppleTalk Data Modes").booleanValue(); 
      powerBox = capabilities.getChild("Power Box").booleanValue();
      receiveOnlyFax = capabilities.getChild("Receive-Only Fax").booleanValue();
      fax = capabilities.getChild("Fax Support").booleanValue();
      copier = capabilities.getChild("Copier Option").booleanValue(); 
    }
    catch (NoSuchElementException e)
    {
      ObjectModel.logWithDevice (device, "device.refine", Severity.INFORMATION, "Unable to determine capabilities in NewTunneledDevice()");
    }

    // get "configuration" element so we can set "_npantSupported" and "_httpSupported" and "_httpConfigSupported"
    Element configuration = device.getChild("configuration");
    // These flags are written even when the capability read failed, so every device carries them.
    // "Copier Option" is stored as "_scsiSupported". Scanner status is always false here.
    configuration.addChild("_npantSupported", BooleanElem.valueOf(npant));
    configuration.addChild("_httpSupported", BooleanElem.valueOf(http));
    configuration.addChild("_httpConfigSupported", BooleanElem.valueOf(httpConfig));
    configuration.addChild("_ntpSupported", BooleanElem.valueOf(ntp));
    configuration.addChild("_appleTalkAdvanced", BooleanElem.valueOf(appleTalk));
    configuration.addChild("_powerBoxSupported", BooleanElem.valueOf(powerBox));
    configuration.addChild("_receiveOnlyFaxSupported", BooleanElem.valueOf(receiveOnlyFax));
    configuration.addChild("_faxSupported", BooleanElem.valueOf(fax));
    configuration.addChild("_scsiSupported", BooleanElem.valueOf(copier));
    configuration.addChild("_scannerStatusSupported", BooleanElem.FALSE);

    // Refine the device
    String deviceId;
    // A refine failure is logged with the published address at index 0 and rethrown, so deviceId
    // is only used after a successful refine.
    try
    {
      deviceId = ObjectStore.callMethod(device, "refine", new ListElem()).stringValue();
    }
    catch (NotSupportedException e)
    {
      log.write("device.refine", Severity.WARNING, "***FAILURE*** refining className=" + className + " address=" +
                addresses.getChild(0).getChild("transportAddress")
                .getChild("getDisplayString")
                .stringValue() + " : Not supported.");
      throw e;
    }
    catch (ObjectStoreException e)
    {
      log.write("device.refine", Severity.WARNING, "***FAILURE*** refining className=" + className + " address=" +
                addresses.getChild(0).getChild("transportAddress")
                .getChild("getDisplayString")
                .stringValue(), e);
      throw e;
    }
    finally
    {
      // This runs on success and on failure, so a device is never left in the refinery.
      ObjectStore.callMethod(deviceRefinery, "removeDevice", new ListElem().add(deviceKey));
    }

    Element deviceFactory = ObjectStore.getAttribute("deviceFactory");
    Element devices = ObjectStore.getAttribute(deviceFactory, "devices");
    boolean firstTime = false;
    try
    {
      // A missing deviceId throws NoSuchElementException to the outer catch, which treats the
      // device as new. Missing children during the update are caught by the inner catch instead.
      // There a partial merge is logged and the connection work below still runs.
      Element existingDevice = devices.getChild(deviceId);

      // Device already exists, update it
      try
      {
        // For an inactive bidi device, the "_childrenToDelete" cache is cleared before the new
        // data is merged in.
        if (existingDevice.getChild("bidiStatus").stringValue().equals("bidiInactive"))
        {
          ObjectModel.deleteCache(existingDevice, "_childrenToDelete");
        }

        // add new transport addresses
        ElementIterator transportAddressIterator = device.getChild("transportAddresses").iterator();
        while (transportAddressIterator.hasNext())
        {
          existingDevice.getChild("addTransportAddress", new ListElem()
                                   .add(transportAddressIterator.nextName())
                                   .add(transportAddressIterator.next().clone()));
        }
        // add new addresses
        ElementIterator addressIterator = device.getChild("addresses").iterator();
        while (addressIterator.hasNext())
        {
          existingDevice.getChild("addAddress", new ListElem().add(addressIterator.next().clone()));
        }
        // add new available port addresses - we would do this on a per port basis otherwise
        ElementIterator portIterator = device.getChild("ports").iterator();
        // nextName() reads the current port's name without moving. The next() at the end of the
        // loop advances to the following port.
        while (portIterator.hasNext())
        {
          ElementIterator portAddressIterator = device.getChild("ports").getChild(portIterator.nextName()).getChild("addresses").iterator();
          while (portAddressIterator.hasNext())
          {
            existingDevice.getChild("ports").getChild(portIterator.nextName()).getChild("addAddress", new ListElem().add(portAddressIterator.next().clone()));
          }
          portIterator.next();
        }

        ObjectModel.mergeData(existingDevice, device, "_childrenToMerge");
        // From here on, "device" is the stored entry, so connections and notifications refer to
        // it, not the refined copy.
        device = existingDevice;

        ObjectModel.deleteCache(device, "_childrenToDeleteWhenMerged");

        ObjectStore.callMethod(device, "refreshName", new ListElem()); // refresh device name in case published name has changed
        device.setChild("dateLastDiscovered", new StringElem(Calendar.getInstance().getTime().toString()));
      }
      catch (NoSuchElementException e)
      {
        log.write("device.refine", Severity.ERROR, "NewTunneledDevice() caught unexpected ".concat(e.toString()));
      }
    }
    catch (NoSuchElementException e) // New printer
    {
      // A new device is stored under its refined id. newDevice drives the factory notification and
      // firstTime the discovery event.
      devices.addChild(device, deviceId);
      newDevice = 1;
      firstTime = true;
      StringElem dateElem = new StringElem(Calendar.getInstance().getTime().toString());
      // dateFirstDiscovered is set only when reading it fails, so an existing value is kept. Both
      // dates share the same element.
      try
      {
        device.getChild("dateFirstDiscovered");
      }
      catch (ObjectStoreException ex)
      {
        ObjectStore.setAttribute(device, "dateFirstDiscovered", dateElem);
      }
      device.addChild("dateLastDiscovered", dateElem);
    }
    // connect port 1 of the print server to first port of printer since we know we have a list of one
    String portName = "integratedPort1";
    ObjectModel.verifyPrintServerConnectedDevices (device, printServer, portName); // set host side connection
    // The port element from "_portIDs" is stored as is on both connection sides.
    Element port = printServer.getChild("_portIDs").getChild(args.getChild(3).stringValue()); // server side connection to printer (print my name) takes in port element

    ObjectModel.verifyPrinterConnectedDevices (device, printServer, port.stringValue());

    // Check the device already knows about the printServer.
    if (device.getChild("connectedDevices").hasChild(printServer.getName()))
    {
      // Update connection with new information about newly
      // discovered print server. Names could have changed, for example.
      device.getChild("connectedDevices").getChild(printServer.getName()).
         setChild("connectedToPrintServerVia", new StringElem(portName));
      device.getChild("connectedDevices").getChild(printServer.getName()).
         setChild("connectedToPrinterVia", port);
      device.getChild("connectedDevices").getChild(printServer.getName()).
         setChild("name", new StringElem(ObjectStore.getName(printServer)));

      // This assumes the print server already holds an entry for the device whenever the device
      // holds one for the server, otherwise getChild throws here.
      printServer.getChild("connectedDevices").getChild(device.getName()).
         setChild("connectedToPrintServerVia", new StringElem(portName));
      printServer.getChild("connectedDevices").getChild(device.getName()).
         setChild("connectedToPrinterVia", port);
      printServer.getChild("connectedDevices").getChild(device.getName()).
         setChild("name", new StringElem(ObjectStore.getName(device)));
    }
    else // Build connected devices
    {
      // Create a Connection to printServer from printer.
      Element printerConnection = ObjectStore.instantiate("Connection", null);
      // The two Connection entries mirror each other except for "name", which is always the other
      // end's name.
      printerConnection.setChild("connectedToPrintServerVia", new StringElem(portName));
      printerConnection.setChild("connectedToPrinterVia", port);
      printerConnection.setChild("name", new StringElem(ObjectStore.getName(printServer)));
      device.getChild("connectedDevices").addChild(printServer.getName(), printerConnection);

      // Create a Connection to printer from printServer.
      Element printServerConnection = ObjectStore.instantiate("Connection", null);
      printServerConnection.setChild("connectedToPrintServerVia", new StringElem(portName));
      printServerConnection.setChild("connectedToPrinterVia", port);
      printServerConnection.setChild("name", new StringElem(ObjectStore.getName(device)));
      printServer.getChild("connectedDevices").addChild(device.getName(), printServerConnection);
    }

    // Devices without "bidiStatus" are skipped through the catch below.
    try
    {
      if (device.getChild("bidiStatus").stringValue().equals("bidiInactive"))
      {
        // Set the bidi status to active so that postcard transport will be used for NPA/SNMP/HTTP communication.
        device.getChild("_setBidiStatus", new ListElem().add("bidiActive")); // Set note: setBidiStatus != _setBidiStatus
      }
    }
    catch (NoSuchElementException e)
    {
      // Cannot set status for non-bidi devices -> ignore the exception
    }

    // notify observers of the device factory (if new device)
    if (newDevice != 0)
    {
      // Sent only for devices not found in the factory's "devices".
      ObjectStore.callMethod(deviceFactory, "notifyObservers", new ListElem()
                             .add("newDevice")
                             .add(ObjectStore.getName(device)));
    }

    // handle notification for discovery service
    String discoveryNumber = (String)Task.getCurrentTask().getAttribute("discoveryNumber");
    // The number is present only when running under a discovery task. SyncDiscoverCallback matches
    // it as "taskNumber" against its observer's "taskId".
    if (discoveryNumber != null) // check for discovery number
    {
      MapElem event = new MapElem();
      event.addChild("device", new StringElem(ObjectStore.getName(device)));
      event.addChild("firstTime", BooleanElem.valueOf(firstTime));
      event.addChild("taskNumber", new StringElem(discoveryNumber));
      ObjectStore.callMethod("discoveryService", "notifyObservers", new ListElem()
    		  	             .add("deviceDiscovered")
    		  	             .add(event));
    }

    return NullElem.getInstance();
  }

}
