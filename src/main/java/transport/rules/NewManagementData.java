package transport.rules;

import core.Element;
import core.ListElem;
import core.ObjectElem;
import core.ObjectStore;
import core.OperationElem;

import transport.DeviceData;
import transport.DeviceDataFactory;
import transport.ManagementData;
import transport.ManagementDataFactory;
import transport.TransportAddress;

import transportImpl.SnmpManagementData;

/**
 * A rule operator: NewManagementData.
 *
 * This operator is used to set up the management data for a particular
 * device. The operands are the device object, the protocol and optional
 * raw management data.
 */
public final class NewManagementData extends OperationElem {

    // Class variables
    private static final String TRACE_KEY = "transport.rules";

    /**
     * Creates a new ManagementData object for the given device.
     */
    public Element eval(Element context, ListElem operands) {
        // All three operands are read, so a third operand must always be present. A null object
        // value in it means no raw data is given.
        Element device = operands.getChild(0); // the device object
        String managementProtocol = operands.getChild(1).stringValue(); // the
                                                                        // managementProtocol
        Object rawData = operands.getChild(2).objectValue(); // the
                                                             // rawData
        try {

            // String which has the object references
            String deviceReference = ObjectStore.getName(device);

            Element devAddr = ObjectStore.callMethod(device, "getAddress",
                    new ListElem().add(managementProtocol));
            // The protocol taken from the address object decides the SNMP handling below. The
            // operand protocol chooses the address lookup and the ManagementData type, and the two
            // may differ.
            String dataLinkProtocol = devAddr.getChild("deviceProtocol")
                    .stringValue();
            TransportAddress addr = Util.getTransportAddress(devAddr);
            DeviceData devData = DeviceDataFactory.getInstance()
                    .newDeviceData(dataLinkProtocol, deviceReference,
                            addr);

            ManagementData mgmtData = getManagementData(managementProtocol,
                    rawData, devData);

            // Add the SNMP community names
            if ("SNMP".equals(dataLinkProtocol)) {

                // The casts below assume the factory returns SnmpManagementData whenever the
                // address reports SNMP. Otherwise a ClassCastException ends up wrapped below.
                String rcomm = devAddr.getChild("readCommunityName")
                        .stringValue();
                String wcomm = devAddr.getChild("writeCommunityName")
                        .stringValue();
                ((SnmpManagementData) mgmtData).setReadCommunityName(rcomm);
                ((SnmpManagementData) mgmtData).setWriteCommunityName(wcomm);

            }

            return new ObjectElem(mgmtData);
        } catch (Exception e) {
            // Every failure, including lookups and casts, surfaces as CommunicationException
            // naming the operand protocol.
            throw new CommunicationException(
                    "NewManagementData Failed for " + managementProtocol, e);
        }

    }

    private ManagementData getManagementData(
            String managementProtocol, Object rawData, DeviceData devData)
            throws Exception {

        ManagementData mgmtData = null;

        // Non-null raw data must be a byte[]. Any other type fails the cast and is reported as
        // CommunicationException by eval.
        if (rawData == null) { // No raw data given
            mgmtData = ManagementDataFactory.getInstance().newManagementData(
                    managementProtocol, devData);
        } else {
            // Create data from the raw bytes
            mgmtData = ManagementDataFactory.getInstance().newManagementData(
                    (byte[]) rawData, managementProtocol, devData);
        }

        return mgmtData;
    }

}
