package transport;

import java.util.TreeMap;

/**
 * Pending packets by sequence number; next() gives the lowest one without removing it.
 */
public class PacketVector {
    private final TreeMap _packets = new TreeMap();

    public PacketVector(int initialCapacity) {
    }

    public synchronized void put(short seq, Object info) {
        _packets.put(Short.valueOf(seq), info);
    }

    public synchronized Object next() {
        return _packets.isEmpty() ? null : _packets.get(_packets.firstKey());
    }

    public synchronized Object remove(short seq) {
        return _packets.remove(Short.valueOf(seq));
    }

    public synchronized void clear() {
        _packets.clear();
    }
}
