package device.discovery.rules;

import core.AliasElem;
import core.BooleanElem;
import core.Element;
import core.ElementIterator;
import core.ListElem;
import core.MapElem;
import core.NoSuchElementException;
import core.NullElem;
import core.ObjectElem;
import core.ObjectStore;
import core.ObjectStoreException;
import core.OperationElem;
import core.StringElem;
import core.Task;

import device.DeviceMethod;
import device.LxkNonNpaRefinementException;
import device.discovery.DiscoveryBuilder;

import java.util.Calendar;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;

import logging.Severity;
import logging.log;

import transport.rules.CommunicationException;

import util.CallBack;
import util.ObjectModel;

/**
 * Rule NewDevice: turns a reported address into a device. args: 0 the discovery parameters (an
 * ObjectElem holding a Map, or a map element) with transportProtocol, ipAddress or ipxAddress,
 * readCommunityName, writeCommunityName, and optionally className, type and deviceClass; 1 an optional
 * ObjectElem(CallBack), always called back at the end. The device gets an NPA and an SNMP address
 * and is refined; when nothing answers over NPA it is refined over SNMP alone, and an adapter
 * without NPA is refined again as the class its refinement names. It is added to (or merged into)
 * deviceFactory.devices, the printers on its active ports are registered through
 * NewTunneledDevice, and discoveryService is told "deviceDiscovered". A device outside the
 * discovery's deviceClass (LEXMARK: print servers, GENERIC SNMP: SNMP printers) is dropped.
 */
public final class NewDevice extends OperationElem
{
  private static final String TRACE_KEY = "device.discovery";

  public Element eval(Element target, ListElem args)
  {
    CallBack callBack = args.hasChild(1) ? (CallBack) args.getChild(1).objectValue() : null;
    try
    {
      newDevice(toMap(args.getChild(0)));
    }
    catch (Exception e)
    {
      log.write(TRACE_KEY, Severity.INFORMATION, "No device added: " + e);
    }
    finally
    {
      if (callBack != null)
      {
        callBack.callBack(null);
      }
    }
    return NullElem.getInstance();
  }

  private static MapElem toMap(Element params)
  {
    MapElem result = new MapElem();
    if (params instanceof ObjectElem)
    {
      for (Iterator it = ((Map) params.objectValue()).entrySet().iterator(); it.hasNext(); )
      {
        Map.Entry entry = (Map.Entry) it.next();
        result.add((String) entry.getKey(), entry.getValue());
      }
    }
    else
    {
      ElementIterator it = params.iterator();
      while (it.hasNext())
      {
        String name = it.nextName();
        result.addChild(name, (Element) it.next().clone());
      }
    }
    return result;
  }

  private static String get(Element params, String name, String def)
  {
    return params.hasChild(name) ? params.getChild(name).stringValue() : def;
  }

  private void newDevice(MapElem params)
  {
    String transport = get(params, "transportProtocol", "IP");
    String className = get(params, "className", "PrintServer");
    Element device = ObjectStore.instantiate(className, null);
    Element transportAddress;
    if ("IPX".equals(transport))
    {
      transportAddress = ObjectStore.instantiate("IpxTransportAddress", null);
      transportAddress.addChild("ipxAddress", params.getChild("ipxAddress"));
    }
    else
    {
      transportAddress = ObjectStore.instantiate("IpTransportAddress", null);
      transportAddress.addChild("ipAddress", params.getChild("ipAddress"));
      transportAddress.addChild("hostName", params.getChild("ipAddress"));
    }
    device.getChild("addTransportAddress", new ListElem().add(transport).add(transportAddress));

    Element refinery = ObjectStore.getObject("deviceRefinery");
    String key = ObjectStore.callMethod(refinery, "addDevice", new ListElem().add(device)).stringValue();
    String id;
    try
    {
      String name = ObjectStore.getName(device);
      if ("IPX".equals(transport))
      {
        addAddress(device, name, transport, "NPA", "NPAV0", params);
        addAddress(device, name, transport, "LPA", "LPA", params);
      }
      else
      {
        addAddress(device, name, transport, "NPA", "9300V2", params);
        addAddress(device, name, transport, "SNMP", "SNMP", params);
      }
      try
      {
        id = refine(device, transport);
      }
      catch (CommunicationException e)
      {
        // Nothing answered over NPA: refine over the other protocol alone.
        if (!device.getChild("hasAddress", new ListElem().add("NPA")).booleanValue())
        {
          throw e;
        }
        DeviceMethod.removeAddress(device, "NPA");
        id = refine(device, transport);
      }
    }
    catch (LxkNonNpaRefinementException e)
    {
      ObjectStore.callMethod(refinery, "removeDevice", new ListElem().add(key));
      Element retry = ObjectStore.instantiate(e.getTargetClass(), null);
      // a copy: the address still belongs to the first device, so its aliases would not name retry's
      retry.getChild("addTransportAddress", new ListElem().add(transport).add(transportAddress.clone()));
      key = ObjectStore.callMethod(refinery, "addDevice", new ListElem().add(retry)).stringValue();
      device = retry;
      addAddress(device, ObjectStore.getName(device), transport, "SNMP", "SNMP", params);
      id = refine(device, transport);
    }
    finally
    {
      ObjectStore.callMethod(refinery, "removeDevice", new ListElem().add(key));
    }
    // the discovery's device class: Lexmark print servers, SNMP network printers or all
    String deviceClass = get(params, "deviceClass", DiscoveryBuilder.DeviceClass.ALL.toString());
    if (DiscoveryBuilder.DeviceClass.LEXMARK.toString().equals(deviceClass) && !ObjectStore.instanceOf(device, "PrintServer")
        || DiscoveryBuilder.DeviceClass.SNMP.toString().equals(deviceClass) && !ObjectStore.instanceOf(device, "SnmpPrinter"))
    {
      throw new ObjectStoreException(id + " is not of the discovery's device class " + deviceClass);
    }
    store(device, id, params);
  }

  private static String refine(Element device, String transport)
  {
    return ObjectStore.callMethod(device, "refine", new ListElem().add(transport)).stringValue();
  }

  /**
   * Gives the device an Address over its transport address for that transport; the community
   * names come from params (default "public").
   */
  public static void addAddress(Element device, String deviceName, String transport,
                                String managementProtocol, String deviceProtocol, Element params)
  {
    Element address = ObjectStore.instantiate("Address", null);
    ObjectStore.setAttribute(address, "deviceProtocol", new StringElem(deviceProtocol));
    ObjectStore.setAttribute(address, "transportProtocol", new StringElem(transport));
    ObjectStore.setAttribute(address, "managementProtocol", new StringElem(managementProtocol));
    ObjectStore.setAttribute(address, "relativeDestination", new StringElem("self"));
    ObjectStore.setAttribute(address, "primaryDeviceReference", new StringElem(deviceName));
    ObjectStore.setAttribute(address, "readCommunityName", new StringElem(get(params, "readCommunityName", "public")));
    ObjectStore.setAttribute(address, "writeCommunityName", new StringElem(get(params, "writeCommunityName", "public")));
    ObjectStore.setAttribute(address, "transportAddress", new AliasElem(
        device.getChild("getTransportAddress", new ListElem().add(transport))));
    ObjectStore.callMethod(device, "addAddress", new ListElem().add(address));
  }

  /**
   * Adds the refined device under its id, or merges it into the device already there, then
   * registers the printers on its ports and sends the notifications.
   */
  private void store(Element device, String id, MapElem params)
  {
    Element deviceFactory = ObjectStore.getObject("deviceFactory");
    Element devices = deviceFactory.getChild("devices");
    boolean firstTime = !devices.hasChild(id);
    String date = Calendar.getInstance().getTime().toString();
    if (firstTime)
    {
      devices.addChild(id, device);
      device.addChild("dateFirstDiscovered", new StringElem(date));
    }
    else
    {
      Element existing = devices.getChild(id);
      // For an inactive bidi device, the "_childrenToDelete" cache is cleared before the new data
      // is merged in.
      if ("bidiInactive".equals(existing.getChild("bidiStatus").stringValue()))
      {
        ObjectModel.deleteCache(existing, "_childrenToDelete");
      }
      // the new transport addresses move to the stored device, so the aliases of the addresses merged
      // below name its own
      Element transportAddresses = device.getChild("transportAddresses");
      ElementIterator it = transportAddresses.iterator();
      while (it.hasNext())
      {
        String transport = it.nextName();
        it.next();
        existing.getChild("addTransportAddress", new ListElem().add(transport).add(transportAddresses.removeChild(transport)));
      }
      it = device.getChild("addresses").iterator();
      while (it.hasNext())
      {
        existing.getChild("addAddress", new ListElem().add(it.next()));
      }
      ElementIterator ports = device.getChild("ports").iterator();
      while (ports.hasNext())
      {
        String portKey = ports.nextName();
        ElementIterator portAddresses = ports.next().getChild("addresses").iterator();
        while (portAddresses.hasNext() && existing.getChild("ports").hasChild(portKey))
        {
          existing.getChild("ports").getChild(portKey).getChild("addAddress", new ListElem().add(portAddresses.next()));
        }
      }
      device = existing;
    }
    device.setChild("dateLastDiscovered", new StringElem(date));
    device.addChild("_discoveryParameters", params);
    // StatusPing rediscovers a printer behind this device with these
    device.addChild("_discoveryParametersBackup", new ListElem().add(params.clone()));
    if (!"session-based".equals(get(params, "type", "")))
    {
      device.addChild("_sessionBindings", new ObjectElem(new HashSet(Collections.singleton("discoveryService"))));
    }
    String name = ObjectStore.getName(device);
    setPrimaryDeviceReference(device.getChild("addresses"), name);
    ElementIterator ports = device.getChild("ports").iterator();
    while (ports.hasNext())
    {
      setPrimaryDeviceReference(ports.next().getChild("addresses"), name);
    }
    if ("bidiInactive".equals(device.getChild("bidiStatus").stringValue()))
    {
      device.getChild("_setBidiStatus", new ListElem().add("bidiActive"));
    }
    if (firstTime)
    {
      ObjectStore.callMethod(deviceFactory, "notifyObservers", new ListElem().add("newDevice").add(name));
    }
    String discoveryNumber = Task.getCurrentTask() == null ? null
        : (String) Task.getCurrentTask().getAttribute("discoveryNumber");
    if (discoveryNumber != null)
    {
      MapElem event = new MapElem();
      event.addChild("device", new StringElem(name));
      event.addChild("firstTime", BooleanElem.valueOf(firstTime));
      event.addChild("taskNumber", new StringElem(discoveryNumber));
      ObjectStore.callMethod("discoveryService", "notifyObservers", new ListElem().add("deviceDiscovered").add(event));
    }
    registerAttachedDevices(device, name);
  }

  private static void setPrimaryDeviceReference(Element addresses, String name)
  {
    ElementIterator it = addresses.iterator();
    while (it.hasNext())
    {
      Element address = it.next();
      address.addChild("primaryDeviceReference", new StringElem(name));
      if (address.hasChild("_rawTransportAddressObject"))
      {
        address.removeChild("_rawTransportAddressObject");
      }
    }
  }

  /**
   * Each port whose NPAP was active at refine has a printer behind it, reached by tunnelling
   * through this print server to that port.
   */
  private static void registerAttachedDevices(Element printServer, String name)
  {
    ElementIterator ports = printServer.getChild("ports").iterator();
    while (ports.hasNext())
    {
      String portKey = ports.nextName();
      Element port = ports.next();
      try
      {
        if (!"NPAP Active".equals(port.getChild("configuration").getChild("_npapStatusAtRefine").stringValue()))
        {
          continue;
        }
        Element npa = printServer.getChild("getAddress", new ListElem().add("NPA"));
        Element address = ObjectStore.instantiate("Address", null);
        ElementIterator it = npa.iterator(false);
        while (it.hasNext())
        {
          String child = it.nextName();
          Element value = it.next();
          if (!child.startsWith("_"))
          {
            address.addChild(child, (Element) value.clone());
          }
        }
        address.addChild("relativeDestination", new StringElem(portKey));
        address.addChild("tunneledDevice", new StringElem(name));
        printServer.getChild("_portIDs").addChild(portKey, new StringElem(portKey));
        ObjectStore.callRule("NewTunneledDevice", new ListElem().add(printServer)
            .add(printServer.getChild("_printerClass")).add(address).add(portKey));
      }
      catch (ObjectStoreException e)
      {
        log.write(TRACE_KEY, Severity.INFORMATION, "No printer registered behind " + name + "." + portKey + ": " + e);
      }
    }
  }
}
