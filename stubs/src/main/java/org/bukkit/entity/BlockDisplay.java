// Stand-in of the Paper API: a plain in-memory version of what the plug-in calls.
package org.bukkit.entity;

import org.bukkit.block.data.BlockData;

/** An entity that shows a block. */
public interface BlockDisplay extends Display {
    void setBlock(BlockData block);
}
