/*
 * Builds UDP 9300 version 2 request frames from the shared version, port, request and channel
 * fields, and hands received datagrams to RcvUDP9300v2DeviceData for parsing.
 */
package transport;

import java.io.DataOutputStream;
import java.io.IOException;

import transportImpl.RcvUDP9300v2DeviceData;

/**
 * UDP 9300 version 2 frames: version, unused, ack#, seq, port, request id, channel id, NPA payload.
 */
public class UDP9300v2DeviceData extends DeviceData {

    public byte[] buildPacket(final byte[] chunk, final short seq, final boolean more) {
        return frame(new Writer() {
            public void write(DataOutputStream out) throws IOException {
                // DataOutputStream writes shorts big-endian, so the header before the NPA part is
                // 1+1+2+2+1+2+2 = 11 bytes.
                out.writeByte(_version);
                out.writeByte(0);
                out.writeShort(0);
                out.writeShort(seq);
                out.writeByte(_portNumber);
                out.writeShort(_requestID);
                out.writeShort(_channelID);
                writeNpa(out, chunk, more, 0);
            }
        });
    }

    public RcvDeviceData receive(byte[] raw, TransportAddress from) {
        return new RcvUDP9300v2DeviceData(raw, from);
    }
}
