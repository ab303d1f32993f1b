package services.storageDownloader;

import core.Element;
import core.ListElem;
import core.NullElem;
import core.ObjectStore;
import core.OperationElem;
import core.StringElem;

/**
 * Rule UpdateFlashStatus(device, {flashStatusString, percentComplete}): keeps the status as the
 * device's flashStatus and sends it to the device's observers as a "FlashStatus" event.
 */
public final class UpdateFlashStatus extends OperationElem
{
    public Element eval(Element context, ListElem args)
    {
        Element device = args.getChild(0);
        if (device instanceof StringElem)
        {
            device = ObjectStore.getObject(device.stringValue());
        }
        Element status = (Element) args.getChild(1).clone();
        ObjectStore.setAttribute(device, "flashStatus", status);
        ObjectStore.callMethod(device, "notifyObservers", new ListElem().add("FlashStatus").add(status));
        return NullElem.getInstance();
    }
}
