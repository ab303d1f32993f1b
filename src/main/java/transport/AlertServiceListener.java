package transport;

/**
 * Receives every unsolicited frame the AlertService matched to a device.
 */
public interface AlertServiceListener {
    void handleAlert(ManagementData mgmtData);
}
