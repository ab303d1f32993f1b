package transport;

import java.io.DataOutputStream;
import java.io.IOException;

import transportImpl.RcvXmlntDeviceData;

/**
 * XMLNT frames: version, type, bitfield (bit 0 = more packets), reserved (3 bytes), seq,
 * request id, channel id, XML bytes. Requests are type 1.
 */
public class XmlntDeviceData extends DeviceData {

    public byte[] buildPacket(final byte[] chunk, final short seq, final boolean more) {
        return frame(new Writer() {
            public void write(DataOutputStream out) throws IOException {
                out.writeByte(_version);
                out.writeByte(1);
                out.writeByte(more ? 1 : 0);
                out.writeByte(0);
                out.writeShort(0);
                out.writeShort(seq);
                out.writeShort(_requestID);
                out.writeShort(_channelID);
                out.write(chunk);
            }
        });
    }

    public RcvDeviceData receive(byte[] raw, TransportAddress from) {
        return new RcvXmlntDeviceData(raw, from);
    }
}
