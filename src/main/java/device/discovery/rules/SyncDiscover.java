package device.discovery.rules;

import core.Element;
import core.ListElem;
import core.MapElem;
import core.ObjectStore;
import core.ObjectStoreException;
import core.OperationElem;
import core.StringElem;

/**
 * Runs device discovery (external to discoveryService thread) in a synchronous manner.
 */
public final class SyncDiscover extends OperationElem
{
  // Constants

  private static final String TRACE_KEY = "device.discovery.sync";
  private static final String DISCOVERY_SERVICE = "discoveryService";



  // Methods

  @Override
  public Element eval(Element target, ListElem args)
  {
    // No Arguments were sent in.
    if ( ! args.hasChild(0) )
    {
      // The first argument is required; it becomes the "data" of the discovery request.
      throw new ObjectStoreException("Invalid parameters!");
    }

    // Get a new Task Id and set up our paramaters/callback.
    Element taskId = ObjectStore.callMethod(DISCOVERY_SERVICE,
                                            "GetUniqueId",
                                             new ListElem());

    Element discoveryParams = getDiscoveryParams(args, taskId);
    // The observer is registered before Control("run") so devices reported during the run are
    // collected.
    Element observer = addObservers(taskId);

    Element result;
    try
    {
      // Call the control operation to "run" this synchronously.
      result = ObjectStore.callMethod(DISCOVERY_SERVICE,
                                      "Control",
                                       new ListElem().add("run")
                                                     .add(discoveryParams));

      // Add the discovered devices to the result and remove the observer.
      result.addChild("devices", observer.getChild("devices"));
    }
    finally
    {
      // Removed after "devices" has been copied into the result, or when the run failed; the
      // list is not cleared.
      removeObservers();
    }

    // Return the result.
    return result;
  }


  /**
   * Get the parameters for the call to discoveryService.Control("run")
   *
   *
   * @param args Arguments sent into the call; the first one holds the discovery data.
   * @param taskId The UniqueId used by Control/run to identify the callback for the results.
   */
  private Element getDiscoveryParams(ListElem args, Element taskId)
  {
    Element result = new MapElem();
    // The taskId ties the callbacks of this run to this call's observer.
    result.addChild("type", new StringElem("session-based"));
    result.addChild("data", args.getChild(0));
    result.addChild("taskId", taskId);

    return result;
  }


  /**
   * Set discoveryService to call back "_DiscoverDevicesCallback" when devices are
   * discovered. Pop in an easy collector ListElem for the callback to fill.
   *
   *
   * @param taskId The UniqueId used by Control/run to identify the callback for the results.
   */
  private Element addObservers(Element taskId)
  {
    // The callback appends to "devices" only for events whose taskNumber equals this taskId.
    Element observer = new MapElem();
    observer.addChild("devices", new ListElem());
    observer.addChild("taskId", taskId);

    ObjectStore.callMethod(DISCOVERY_SERVICE,
                           "addObserver",
                           new ListElem().add("deviceDiscovered")
                                         .add("_DiscoverDevicesCallback")
                                         .add(observer));

    return observer;
  }



  /**
   * Remove the observer from discoveryService.
   */
  private void removeObservers()
  {
    // Removal is by event name and callback name, which must match those passed to addObserver.
    ObjectStore.callMethod(DISCOVERY_SERVICE,
                           "removeObserver",
                           new ListElem().add("deviceDiscovered")
                                         .add("_DiscoverDevicesCallback"));
  }

}
