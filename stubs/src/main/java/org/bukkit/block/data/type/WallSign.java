// Stand-in of the Paper API: a plain in-memory version of what the plug-in calls.
package org.bukkit.block.data.type;

import org.bukkit.block.data.*;

/** A sign on a wall. */
public interface WallSign extends Directional {
}
