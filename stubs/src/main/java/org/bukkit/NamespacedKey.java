// Stand-in of the Paper API: a plain in-memory version of what the plug-in calls.
package org.bukkit;

import java.util.Locale;
import org.bukkit.plugin.java.JavaPlugin;

/** A key in a plug-in's name space, like {@code myplugin:name}. */
public final class NamespacedKey {
    private final String namespace, key;

    public NamespacedKey(JavaPlugin plugin, String key) {
        this.namespace = plugin.getName().toLowerCase(Locale.ROOT);
        // Unlike Bukkit, key characters are not validated, so an invalid key is accepted rather
        // than rejected.
        this.key = key.toLowerCase(Locale.ROOT);
    }

    @Override
    public boolean equals(Object o) { return o instanceof NamespacedKey k && k.namespace.equals(namespace) && k.key.equals(key); }

    @Override
    public int hashCode() { return toString().hashCode(); }

    @Override
    public String toString() { return namespace + ":" + key; }
}
