package device.discovery.rules;

import core.Element;
import core.ListElem;
import core.NullElem;
import core.OperationElem;

/**
 * Callback called as discoveryService discovers devices. This will append new devices
 * to a ListElem so the synchronous control operation can easily add them to its result.
 */
public class SyncDiscoverCallback extends OperationElem
{

  /**
   * parameters: 1 is the event name, 2 the event data and 3 the observer map from SyncDiscover.
   * Events for other tasks are ignored, so concurrent runs do not mix results.
   */
  @Override
  public Element eval(Element context, ListElem parameters)
  {
    // Tear out our parameters -- and check if the task numbers match.
    String event = parameters.getChild(1).stringValue();
    Element eventData = parameters.getChild(2);
    Element collector = parameters.getChild(3);

    if (event.equals("deviceDiscovered") &&
        eventData.getChild("taskNumber").equals(collector.getChild("taskId")))
    {
      // Get the newly found device.
      Element device = eventData.getChild("device");

      // Toss it into the list.
      ((ListElem)collector.getChild("devices")).add(device);
    }

    return NullElem.getInstance();
  }

}
