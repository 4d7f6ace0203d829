// Stand-in of the Paper API: a plain in-memory version of what the plug-in calls.
package org.bukkit.entity;

import org.bukkit.block.BlockFace;

/** An entity hung on a block face. */
public interface Hanging extends Entity {
    boolean setFacingDirection(BlockFace face, boolean force);
}
