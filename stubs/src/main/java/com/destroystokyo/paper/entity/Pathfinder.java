// Stand-in of the Paper API: a plain in-memory version of what the plug-in calls.
package com.destroystokyo.paper.entity;

import org.bukkit.Location;

/** Sends a mob walking to a place. */
public interface Pathfinder {
    boolean moveTo(Location to, double speed);
}
