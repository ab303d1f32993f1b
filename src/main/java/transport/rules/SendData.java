package transport.rules;

import core.Element;
import core.ListElem;
import core.ObjectElem;
import core.ObjectStore;
import core.ObjectStoreException;
import core.OperationElem;
import core.Task;

import transport.BrdcstListener;
import transport.ManagementData;
import transport.SendService;
import transport.TransportException;

/**
 * A rule operator: SendData.
 *
 * A SendData operator is used to send a ManagementData to a particular device.
 * The device is named by the first input operand to this operator, and the content
 * is named by the second input operand.
 */
public final class SendData extends OperationElem {

    // Class variables
    private static final String TRACE_KEY = "transport.rules";

    /**
     * These carry state from isTunneledDevice into tunnelData within one eval call, and are
     * cleared once tunnelData returns.
     */
    private String _tunneledDevice;
    private Element _addressObject;

    /**
     * Implements sending PDU to the wire.
     */
    public Element eval(Element context, final ListElem operands) {

        try {
            Element device = operands.getChild(0);
            final ManagementData mgmtData = (ManagementData) operands
                    .getChild(1).objectValue();
            // object variable in rule should be of type BrdcstListener
            final BrdcstListener theListener = (operands.hasChild(2)) ? (BrdcstListener) operands
                    .getChild(2).objectValue()
                    : null;
            // One-element arrays let the anonymous Runnable hand back its result and exception,
            // because the locals it captures must be final.
            final ManagementData[] reply = new ManagementData[1];
            final TransportException[] failure = new TransportException[1];

            // The tunnel check must come first, because it fills _addressObject and
            // _tunneledDevice, which tunnelData reads.
            if (isTunneledDevice(device, (mgmtData.getProtocol()))) {
                reply[0] = tunnelData(mgmtData);
                // Re initialize global variables
                _addressObject = null;
                _tunneledDevice = null;
            } else {

                // The Runnable runs through the current Task's invokeBlocking. eval waits for it,
                // so reply[0] and failure[0] are set before they are read below.
                Runnable r = new Runnable() {
                    public void run() {
                        try {
                            // send the data out on the wire
                            if (!mgmtData.getDeviceData().getAddress()
                                    .isBroadcastAddress()) {
                                reply[0] = SendService.getInstance()
                                        .sendData(mgmtData);
                            } else {
                                // theListener is null when no third operand was given.
                                reply[0] = SendService.getInstance()
                                        .broadcastData(mgmtData, theListener);
                            }
                        } catch (TransportException e) {
                            failure[0] = e;
                        }
                    }
                };

                Task.getCurrentTask().invokeBlocking(r);
            }

            // Only the direct path sets failure. Failures on the tunnel path propagate as
            // ObjectStoreException.
            if (failure[0] != null) {
                throw new CommunicationException("SendData Failed", failure[0]);
            }
            return new ObjectElem(reply[0]);
        } catch (ObjectStoreException e1) {
            throw e1;
        }
    }

    /**
     * Checks whether the device is a tunneledDevice or not.
     *
     * @param device
     *            The device reference.
     * @param managementProtocol
     *            The default managementProtocol.
     */
    private boolean isTunneledDevice(Element device, String managementProtocol) {
        try {
            _addressObject = ObjectStore.callMethod(device, "getAddress",
                    new ListElem().add(managementProtocol));
            _tunneledDevice = _addressObject.getChild("tunneledDevice")
                    .stringValue();
            // A non-empty tunneledDevice name marks a tunneled device. Any ObjectStoreException
            // during the lookup treats the device as reached directly.
            return (_tunneledDevice.length() > 0);
        } catch (ObjectStoreException e) {
            return false;
        }
    }

    /**
     * If the device is tunneledDevice, send out a Tunnel.Request Command and
     * return the response data.
     * @throws ObjectStoreException
     */
    private ManagementData tunnelData(ManagementData mgmtData)
            throws ObjectStoreException {
        Element tunnelDevice = ObjectStore.getObject(_tunneledDevice);
        Element tunnelRequest = ObjectStore.callMethod("commands", "newCommand",
                new ListElem().add("Tunnel.Request"));
        // The relativeDestination of the address goes out as the "port" field. The reply's "data"
        // child is returned as the resulting ManagementData.
        tunnelRequest.addChild(_addressObject.getChild("relativeDestination"), "port");
        tunnelRequest.addChild(new ObjectElem(mgmtData), "data");

        Element tunnelReply = ObjectStore.callMethod("commands", "sendCommand",
                new ListElem().add(tunnelDevice).add(tunnelRequest));
        return (ManagementData) (tunnelReply.getChild("data").objectValue());
    }

}
