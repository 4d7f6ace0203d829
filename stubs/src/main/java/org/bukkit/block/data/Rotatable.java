// Stand-in of the Paper API: a plain in-memory version of what the plug-in calls.
package org.bukkit.block.data;

import org.bukkit.block.BlockFace;

/** A standing block turned towards a face. */
public interface Rotatable extends BlockData {
    void setRotation(BlockFace rotation);
}
