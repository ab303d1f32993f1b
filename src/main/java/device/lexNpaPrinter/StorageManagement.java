package device.lexNpaPrinter;

import core.Element;
import core.ListElem;
import core.MapElem;
import core.ObjectStore;
import core.ObjectStoreException;
import core.OperationElem;
import core.StringElem;

import util.ObjectModel;

/**
 * The storage of a printer, its Disk and its Flash, as the printer answers for them over its XML
 * address: each is the attribute Disk or Flash of the device object "storageManagement"
 * (Xml.Request.getAttribute). A storage the printer does not answer for is left out. The
 * constructor argument picks the member:
 * "options" (configuration.options): {name: {storage: {freeSpace}}};
 * "capabilities" (capabilities.storageManagement): {storage: {jobAccounting}} for each storage
 * that keeps job accounting;
 * "listing" (storageManagement.files.listing [storage]): {listing: the storage's file list, each
 * {fileName, fileInfo}}.
 */
public final class StorageManagement extends OperationElem
{
  private static final String[] STORAGE = { "Disk", "Flash" };

  private final String _member;

  public StorageManagement(ListElem args)
  {
    _member = args.getChild(0).stringValue();
  }

  public Element eval(Element parent, ListElem args)
  {
    Element device = ObjectModel.getDevice(parent);
    if ("listing".equals(_member))
    {
      return new MapElem().add("listing", read(device, args.getChild(0).stringValue()).getChild("listing"));
    }
    Element result = new MapElem();
    for (int i = 0; i < STORAGE.length; i++)
    {
      try
      {
        Element storage = read(device, STORAGE[i]);
        if ("options".equals(_member))
        {
          result.addChild(STORAGE[i], new MapElem().add("freeSpace", storage.getChild("freeSpace")));
        }
        else
        {
          result.addChild(STORAGE[i], new MapElem().add("jobAccounting", storage.getChild("jobAccounting")));
        }
      }
      catch (ObjectStoreException e)
      {
        // the printer has no such storage, or no job accounting on it
      }
    }
    return "options".equals(_member) ? new MapElem().add("name", result) : result;
  }

  private static Element read(Element device, String storage)
  {
    Element command = ObjectStore.callMethod("commands", "newCommand", new ListElem().add("Xml.Request.getAttribute"));
    command.addChild("objName", new StringElem("storageManagement"));
    command.addChild("attribName", new StringElem(storage));
    return ObjectStore.callMethod("commands", "sendCommand", new ListElem().add(device).add(command)).getChild("data");
  }
}
