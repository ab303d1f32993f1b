package transport;

import java.io.DataOutputStream;
import java.io.IOException;

import transportImpl.RcvNpantDeviceData;

/**
 * NPANT frames: version, type, bitfield, port, ack#, seq, request id, channel id, NPA payload.
 * Requests are type 1 with bitfield 0xC0 (0x80 no ack wanted, 0x40 multi-packet) and ack# 0.
 */
public class NpantDeviceData extends DeviceData {

    public byte[] buildPacket(final byte[] chunk, final short seq, final boolean more) {
        return frame(new Writer() {
            public void write(DataOutputStream out) throws IOException {
                out.writeByte(_version);
                out.writeByte(1);
                out.writeByte(0x80 | 0x40);
                out.writeByte(_portNumber);
                out.writeShort(0);
                out.writeShort(seq);
                out.writeShort(_requestID);
                out.writeShort(_channelID);
                writeNpa(out, chunk, more, 0);
            }
        });
    }

    public RcvDeviceData receive(byte[] raw, TransportAddress from) {
        return new RcvNpantDeviceData(raw, from);
    }
}
