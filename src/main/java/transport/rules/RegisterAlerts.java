package transport.rules;

import core.Element;
import core.ListElem;
import core.NullElem;
import core.OperationElem;

/**
 * The device method _registerAlerts: alerts from the device start the rule named by the
 * constructor argument with [device, ObjectElem(ManagementData)].
 */
public final class RegisterAlerts extends OperationElem {
    private final String _rule;

    public RegisterAlerts(ListElem params) {
        _rule = params.getChild(0).stringValue();
    }

    public Element eval(Element device, ListElem args) {
        AlertMapper.getInstance().addListener(device, _rule);
        return NullElem.getInstance();
    }
}
