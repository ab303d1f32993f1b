package transport;

import java.io.DataOutputStream;
import java.io.IOException;

import transportImpl.RcvNPAv0DeviceData;

/**
 * NPA version 0 frames (IPX): request id and sequence as one byte each, then the NPA payload.
 */
public class NPAv0DeviceData extends DeviceData {

    public byte[] buildPacket(final byte[] chunk, final short seq, final boolean more) {
        return frame(new Writer() {
            public void write(DataOutputStream out) throws IOException {
                out.writeByte(_requestID);
                out.writeByte(seq);
                writeNpa(out, chunk, more, 0x10);
            }
        });
    }

    public RcvDeviceData receive(byte[] raw, TransportAddress from) {
        return new RcvNPAv0DeviceData(raw, from);
    }
}
