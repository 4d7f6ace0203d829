// Stand-in of the Paper API: a plain in-memory version of what the plug-in calls.
package org.bukkit.entity;

import org.bukkit.inventory.meta.FireworkMeta;

/** A firework rocket. */
public interface Firework extends Projectile {
    FireworkMeta getFireworkMeta();

    void setFireworkMeta(FireworkMeta meta);

    void detonate();
}
