package device.lexPrintServer;

import core.Element;
import core.ListElem;
import core.NullElem;
import core.OperationElem;

/** This object-operation adds one of this device's transport addresses to the "transportAddresses" element of this device.
 * <br> ASSUMPTIONS: first child of args is the transport name, second child is the address to store under that name. </br>
 * <br>Signature: eval(TargIP,ParameterList)</br>
 * @return NULL ( Sucess will be indicated by the transport address being present in the list when it is next called )
 */
public class AddTransportAddress extends OperationElem {

  public Element eval (Element targ, ListElem args) {
    Element transportAddresses = targ.getChild("transportAddresses");
    // Both removals take index 0: removing the name shifts the address to the front. args is left
    // two entries shorter after the call.
    String transportName = args.removeChild(0).stringValue();
    Element transportAddress = args.removeChild(0);
    transportAddresses.addChild(transportName , transportAddress);
    return NullElem.getInstance();
  }
}
