// Stand-in of the Paper API: a plain in-memory version of what the plug-in calls.
package org.bukkit.entity;

import com.destroystokyo.paper.entity.Pathfinder;

/** A living entity that walks where it wants. */
public interface Mob extends LivingEntity {
    Pathfinder getPathfinder();
}
