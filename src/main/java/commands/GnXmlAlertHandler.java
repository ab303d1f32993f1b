package commands;

import core.Element;
import core.ListElem;
import core.MapElem;
import core.NullElem;
import core.OperationElem;

/**
 * Scanner and fax status of a GN multifunction device. The scanner part is a list
 * [status, category] (empty when all is well); the merge gives {scanner, scannerCategory, fax}.
 */
public class GnXmlAlertHandler extends OperationElem {

    public Element eval(Element parent, ListElem args) {
        Element cmd = args.getChild(1);
        Element scanner = cmd.hasChild("scannerStatus") ? cmd.getChild("scannerStatus") : new ListElem();
        cmd.addChild("status", mergeSynchronousStatus(scanner,
                MaconXmlAlertHandler.childOrNull(cmd, "faxStatus")));
        return cmd;
    }

    public static Element mergeSynchronousStatus(Element scannerData, Element fax) {
        boolean any = scannerData.getNumChildren() > 1;
        return new MapElem()
                .add("scanner", any ? scannerData.getChild(0) : NullElem.getInstance())
                .add("scannerCategory", any ? scannerData.getChild(1) : NullElem.getInstance())
                .add("fax", fax);
    }
}
