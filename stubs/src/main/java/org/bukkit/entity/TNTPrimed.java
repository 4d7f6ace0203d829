// Stand-in of the Paper API: a plain in-memory version of what the plug-in calls.
package org.bukkit.entity;

/** Lit TNT. */
public interface TNTPrimed extends Entity {
    void setFuseTicks(int ticks);
}
