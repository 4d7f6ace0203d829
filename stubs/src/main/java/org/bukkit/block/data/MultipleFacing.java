// Stand-in of the Paper API: a plain in-memory version of what the plug-in calls.
package org.bukkit.block.data;

import java.util.Set;
import org.bukkit.block.BlockFace;

/** A block that joins to its neighbours on several sides. */
public interface MultipleFacing extends BlockData {
    void setFace(BlockFace face, boolean has);

    Set<BlockFace> getAllowedFaces();
}
