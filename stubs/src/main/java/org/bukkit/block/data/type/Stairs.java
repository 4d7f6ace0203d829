// Stand-in of the Paper API: a plain in-memory version of what the plug-in calls.
package org.bukkit.block.data.type;

import org.bukkit.block.data.*;

/** Stairs. */
public interface Stairs extends Directional, Bisected {
}
