// Stand-in of the Paper API: a plain in-memory version of what the plug-in calls.
package org.bukkit.persistence;

/** The kind of a stored value. */
public final class PersistentDataType<T> {
    /**
     * Bukkit offers many more types, such as INTEGER, LONG and DOUBLE.
     */
    public static final PersistentDataType<Byte> BYTE = new PersistentDataType<>(Byte.class);
    public static final PersistentDataType<String> STRING = new PersistentDataType<>(String.class);

    private final Class<T> type;

    private PersistentDataType(Class<T> type) { this.type = type; }

    boolean isInstance(Object v) { return type.isInstance(v); }

    T cast(Object v) { return type.cast(v); }
}
