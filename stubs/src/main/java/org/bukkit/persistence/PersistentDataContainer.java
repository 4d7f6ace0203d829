// Stand-in of the Paper API: a plain in-memory version of what the plug-in calls.
package org.bukkit.persistence;

import java.util.HashMap;
import java.util.Map;
import org.bukkit.NamespacedKey;

/** Values that the plug-in stores on an entity or item under its own keys. */
public class PersistentDataContainer {
    private final Map<NamespacedKey, Object> values = new HashMap<>();

    /**
     * A null value is stored as null here, so has then gives false, while Paper rejects a null
     * value with IllegalArgumentException.
     */
    public synchronized <T> void set(NamespacedKey key, PersistentDataType<T> type, T value) { values.put(key, type.cast(value)); }

    /**
     * A value stored under another type gives null here, while Paper throws
     * IllegalArgumentException.
     */
    public synchronized <T> T get(NamespacedKey key, PersistentDataType<T> type) {
        Object v = values.get(key);
        return type.isInstance(v) ? type.cast(v) : null;
    }

    public synchronized <T> boolean has(NamespacedKey key, PersistentDataType<T> type) { return type.isInstance(values.get(key)); }

    public synchronized boolean isEmpty() { return values.isEmpty(); }

    /** A copy with the same values (stand-in helper for copying item meta). */
    public synchronized PersistentDataContainer copy() {
        PersistentDataContainer c = new PersistentDataContainer();
        c.values.putAll(values);
        return c;
    }

    @Override
    public synchronized boolean equals(Object o) { return o instanceof PersistentDataContainer c && c.values.equals(values); }

    @Override
    public synchronized int hashCode() { return values.hashCode(); }
}
