package transport;

/**
 * One packet waiting to be sent: its sequence number, retry count and data.
 */
public class PacketControlInfo {
    private short _sequenceNumber;
    private int _currentRetry;
    private byte[] _data;

    public short getSequenceNumber() { return _sequenceNumber; }
    public void setSequenceNumber(short seq) { _sequenceNumber = seq; }
    public int getCurrentRetry() { return _currentRetry; }
    public void setCurrentRetry(int retry) { _currentRetry = retry; }
    public byte[] getData() { return _data; }
    public void setData(byte[] data) { _data = data; }
}
