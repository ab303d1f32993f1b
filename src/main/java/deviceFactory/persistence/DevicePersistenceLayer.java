package deviceFactory.persistence;

import java.util.List;

/**
 * Where the device XML is kept: one entry per key, written inside a session.
 */
public interface DevicePersistenceLayer
{
    void startSession();

    void endSession();

    void store(String key, String xml);

    /** Returns null when nothing is stored under the key. */
    String retrieve(String key);

    void delete(String key);

    List keys();
}
