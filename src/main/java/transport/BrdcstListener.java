package transport;

/**
 * Receives each reply to a broadcast.
 */
public interface BrdcstListener {
    void receive(ManagementData reply);
}
