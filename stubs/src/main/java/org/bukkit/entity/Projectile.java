// Stand-in of the Paper API: a plain in-memory version of what the plug-in calls.
package org.bukkit.entity;

/** Something thrown or shot. */
public interface Projectile extends Entity {
}
