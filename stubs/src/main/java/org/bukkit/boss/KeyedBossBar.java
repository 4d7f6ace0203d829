// Stand-in of the Paper API: a plain in-memory version of what the plug-in calls.
package org.bukkit.boss;

import org.bukkit.NamespacedKey;

/** A boss bar that the server keeps under a key. */
public class KeyedBossBar extends BossBar {
    private final NamespacedKey key;

    public KeyedBossBar(NamespacedKey key, String title, BarColor color, BarStyle style) {
        super(title, color, style);
        this.key = key;
    }

    @Override
    public String toString() { return key + "=" + super.toString(); }
}
