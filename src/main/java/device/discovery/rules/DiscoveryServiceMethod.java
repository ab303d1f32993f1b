package device.discovery.rules;

import core.Element;
import core.ElementIterator;
import core.ListElem;
import core.ObjectStore;
import core.MapElem;
import core.NoSuchElementException;
import core.NotSupportedException;
import core.ObjectStoreException;
import core.OperationElem;
import core.StringElem;

import device.discovery.Discovery;
import device.discovery.DiscoveryBuilder;

import java.util.Collections;

/**
 * The methods of discoveryService, picked by the constructor argument.
 * "GetUniqueId": a new task id (StringElem). "Control": ("run", request) runs the discovery the
 * request describes in the calling task and returns {state, taskId} when every refinement is
 * done. request: {taskId, type ("session-based", "specified", ...), data}; data is one
 * transport's part or a map of them keyed "IP"/"IPX", each {"include addresses": [{address,
 * readCommunityName, writeCommunityName}], "exclude addresses", "adapter types" ("Lexmark",
 * "Generic SNMP"), "methods" ("IP Unicast", "SLP Multicast", "IPX Broadcast")}. An address is a
 * dotted address, a range "first-last" or a subnet "address/length".
 */
public final class DiscoveryServiceMethod extends OperationElem
{
  private static long _ids = 0;
  private final String _op;

  public DiscoveryServiceMethod(ListElem args)
  {
    _op = args.getChild(0).stringValue();
  }

  public Element eval(Element service, ListElem args)
  {
    if ("GetUniqueId".equals(_op))
    {
      synchronized (DiscoveryServiceMethod.class)
      {
        return new StringElem("discovery" + (++_ids));
      }
    }
    if (!"run".equalsIgnoreCase(args.getChild(0).stringValue()))
    {
      throw new NotSupportedException("discoveryService cannot " + args.getChild(0).stringValue());
    }
    Element request = args.getChild(1);
    String taskId = request.hasChild("taskId") ? request.getChild("taskId").stringValue()
        : ObjectStore.callMethod(service, "GetUniqueId", ListElem.EMPTY_LIST).stringValue();
    Element data = request.getChild("data");
    if (data.hasChild("include addresses"))
    {
      run(data, "IP", taskId, request);
    }
    else
    {
      ElementIterator it = data.iterator();
      while (it.hasNext())
      {
        String transport = it.nextName();
        run(it.next(), transport, taskId, request);
      }
    }
    MapElem result = new MapElem();
    result.addChild("state", new StringElem("SUCCESS"));
    result.addChild("taskId", new StringElem(taskId));
    return result;
  }

  private void run(Element data, String transport, String taskId, Element request)
  {
    MapElem properties = new MapElem();
    properties.add("taskId", taskId);
    if (request.hasChild("type"))
    {
      properties.addChild("type", request.getChild("type"));
    }
    ListElem excludes = data.hasChild("exclude addresses") ? (ListElem) data.getChild("exclude addresses")
        : new ListElem();
    ListElem methods = data.hasChild("methods") ? (ListElem) data.getChild("methods")
        : new ListElem().add("IPX".equals(transport) ? "IPX Broadcast" : "IP Unicast");
    for (int i = 0; i < methods.getNumChildren(); i++)
    {
      Discovery discovery = DiscoveryBuilder.buildDiscovery(type(methods.getChild(i).stringValue()),
          deviceClass(data), (ListElem) data.getChild("include addresses"), excludes, properties,
          Collections.EMPTY_MAP);
      discovery.start();
    }
  }

  private static DiscoveryBuilder.DiscoveryType type(String method)
  {
    if (method.startsWith("IPX"))
    {
      return DiscoveryBuilder.DiscoveryType.IPX;
    }
    if (method.startsWith("SLP"))
    {
      return DiscoveryBuilder.DiscoveryType.SLP_MULTICAST;
    }
    if (method.startsWith("IP"))
    {
      return DiscoveryBuilder.DiscoveryType.IP_UNICAST;
    }
    throw new ObjectStoreException("Unknown discovery method: " + method);
  }

  private static DiscoveryBuilder.DeviceClass deviceClass(Element data)
  {
    boolean lexmark = true;
    boolean snmp = false;
    try
    {
      Element types = data.getChild("adapter types");
      lexmark = false;
      for (int i = 0; i < types.getNumChildren(); i++)
      {
        String type = types.getChild(i).stringValue();
        lexmark |= type.equals("Lexmark");
        snmp |= type.equals("Generic SNMP");
      }
    }
    catch (NoSuchElementException e)
    {
    }
    return lexmark && snmp ? DiscoveryBuilder.DeviceClass.ALL
        : snmp ? DiscoveryBuilder.DeviceClass.SNMP : DiscoveryBuilder.DeviceClass.LEXMARK;
  }
}
