package commands;

import core.Element;
import core.ListElem;
import core.MapElem;
import core.NullElem;
import core.OperationElem;

/**
 * Scanner and fax status of a version 2 multifunction device: an alert's scannerStatus and
 * faxStatus children merged into its "status".
 */
public class MaconXmlAlertHandler extends OperationElem {

    public Element eval(Element parent, ListElem args) {
        Element cmd = args.getChild(1);
        cmd.addChild("status", mergeSynchronousStatus(childOrNull(cmd, "scannerStatus"),
                childOrNull(cmd, "faxStatus")));
        return cmd;
    }

    public static Element mergeSynchronousStatus(Element scanner, Element fax) {
        return new MapElem().add("scanner", scanner).add("fax", fax);
    }

    static Element childOrNull(Element e, String name) {
        return e.hasChild(name) ? e.getChild(name) : NullElem.getInstance();
    }
}
