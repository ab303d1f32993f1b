package transport.rules;

import core.Element;
import core.NotSupportedException;
import core.ObjectElem;
import core.ObjectStore;

import logging.Severity;
import logging.log;

import transport.TransportAddress;

import transportImpl.IpxAddress;
import transportImpl.TcpipAddress;

/**
 * This is a utility class that handles calculation and creation of derived info from the
 * network management element representation.
 */
final class Util {

    // Class variables
    private static final String TRACE_KEY = "transport.rules";

    /**
     * Returns the transport object for the given device.
     */
    static TransportAddress getTransportAddress(Element deviceAddress) {

        // The computed address is cached as a child of deviceAddress. Later calls on the same
        // element reuse it, so fields changed after the first call are not reflected.
        TransportAddress address = null;

        // If cache contains a TransportAddress, return it.
        // Otherwise create a new one from the managementAddress
        // property.

        if (deviceAddress.hasChild("_rawTransportAddressObject")) {
            address = (TransportAddress) deviceAddress.getChild(
                            "_rawTransportAddressObject").objectValue();
        } else {
            // The device globals are needed only for the port-number roots read in
            // makeTransportAddressObject.
            Element deviceGlobals = ObjectStore.getElement("globals."
                    + deviceAddress.getChild("primaryDeviceReference").stringValue());
            address = makeTransportAddressObject(deviceAddress, deviceGlobals);
            deviceAddress.addChild("_rawTransportAddressObject",
                    new ObjectElem(address));
        }
        return address;
    }

    /**
     * Returns a new TransportAddress for the given device address.
     * @param deviceAddress the device's address object.
     * @param deviceGlobals the device's globals, which hold the port number roots.
     */
    private static TransportAddress makeTransportAddressObject(Element deviceAddress,
            Element deviceGlobals) throws NotSupportedException {

        TransportAddress address = null;
        String portSuffix = null; // only used by IPX - temp fudge until we
                                    // sort the Standard vs. XP addressing
                                    // schemes
        byte psPort = 0; // the PS port number

        // Any relativeDestination other than the four below leaves psPort at 0 and portSuffix
        // null.
        String relativeDestination = deviceAddress.getChild("relativeDestination")
                .stringValue();

        if (relativeDestination.equals("self")) {
            psPort = 0x29;
            portSuffix = ":861C";
        } else if (relativeDestination.equals("integratedPort1")) {
            // The sum is truncated to a byte. For example, a root of 0x7F plus 1 gives (byte)0x80,
            // which is -128.
            psPort = (byte) (deviceGlobals.getChild("_integratedPortNumberRoot")
                    .intValue() + 1);
            portSuffix = ":862C"; // Standard SPARTA socket for XP2
        } else if (relativeDestination.equals("parallelPort1")) {
            psPort = (byte) (deviceGlobals.getChild("_parallelPortNumberRoot")
                    .intValue() + 1);
            portSuffix = ":862D"; // Standard SPARTA socket for XP4001
        } else if (relativeDestination.equals("parallelPort2")) {
            psPort = (byte) (deviceGlobals.getChild("_parallelPortNumberRoot")
                    .intValue() + 2);
            portSuffix = ":862E"; // Standard SPARTA socket for XP4002  NOT SURE OF THIS VALUE
        }

        Element transportAddr = deviceAddress.getChild("transportAddress");
        String transportProtocol = deviceAddress
                .getChild("transportProtocol").stringValue();

        // For IP, managementProtocol selects a fixed IP port number. An unknown value throws
        // before an address is returned.
        if ("IP".equals(transportProtocol)) { // If IP

            String ipAddress = transportAddr.getChild("ipAddress").stringValue();
            String managementProtocol = deviceAddress
                    .getChild("managementProtocol").stringValue();
            address = new TcpipAddress(ipAddress, psPort);
            if (managementProtocol.equals("NPA")) {
                ((TcpipAddress) address).setIPPortNumber(9300);
            } else if (managementProtocol.equals("SNMP")) {
                ((TcpipAddress) address).setIPPortNumber(0x00A1);
            } else if (managementProtocol.equals("XML")) {
                ((TcpipAddress) address).setIPPortNumber(6000);
            } else {
                throw new NotSupportedException("Unknown Management Protocol: "+managementProtocol);
            }

        } else if ("IPX".equals(transportProtocol)) { // If IPX

            String ipxNetworkNumber = transportAddr.getChild("ipxAddress").stringValue();
            String managementProtocol = deviceAddress.getChild("managementProtocol").stringValue();

            if ("NPA".equals(managementProtocol)) {
                String deviceProtocol = deviceAddress.getChild("deviceProtocol").stringValue();
                // NPANT uses a fixed socket with psPort as the PS port. Every other NPA device
                // uses the suffix chosen above with a PS port of 0.
                if (deviceProtocol.equals("NPANT")) {
                    address = new IpxAddress(ipxNetworkNumber + ":83C4");
                    address.setPortNumber(psPort);
                } else {
                    address = new IpxAddress(ipxNetworkNumber + portSuffix);
                    address.setPortNumber((byte)0);
                }
            } else if ("LPA".equals(managementProtocol)) {
                address = new IpxAddress(ipxNetworkNumber + ":83C1");
                address.setPortNumber((byte)0);
            } else {
                // Unsupported protocols are logged at CRITICAL with a stack trace before throwing.
                // The IP branch throws without logging.
                log.write(TRACE_KEY, Severity.CRITICAL,
                        "Unsupported management protocol: "+managementProtocol, new Throwable());
                throw new NotSupportedException("unsupported management protocol"+managementProtocol);
            }
        } else {
            log.write(TRACE_KEY, Severity.CRITICAL,
                    "Unsupported transport protocol: "+transportProtocol, new Throwable());
            throw new NotSupportedException("Unknown Transport Protocol");
        }

        return address;

    }
}
