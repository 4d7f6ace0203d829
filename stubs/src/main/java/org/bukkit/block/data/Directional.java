// Stand-in of the Paper API: a plain in-memory version of what the plug-in calls.
package org.bukkit.block.data;

import java.util.Set;
import org.bukkit.block.BlockFace;

/** A block that faces one way. */
public interface Directional extends BlockData {
    BlockFace getFacing();

    void setFacing(BlockFace facing);

    /** The ways it may face. */
    Set<BlockFace> getFaces();
}
