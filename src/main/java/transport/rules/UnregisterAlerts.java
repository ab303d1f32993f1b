package transport.rules;

import core.Element;
import core.ListElem;
import core.NullElem;
import core.OperationElem;

/**
 * The device method _unregisterAlerts: undoes one _registerAlerts of the device.
 */
public final class UnregisterAlerts extends OperationElem {
    public Element eval(Element device, ListElem args) {
        AlertMapper.getInstance().removeListener(device);
        return NullElem.getInstance();
    }
}
