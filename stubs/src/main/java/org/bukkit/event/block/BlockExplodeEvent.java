// Stand-in of the Paper API: a plain in-memory version of what the plug-in calls.
package org.bukkit.event.block;

import java.util.List;
import org.bukkit.block.Block;
import org.bukkit.event.Event;

/** A block explodes and takes other blocks with it. */
public class BlockExplodeEvent extends Event {
    private final Block block;
    private final List<Block> blockList;

    public BlockExplodeEvent(Block block, List<Block> blockList) {
        this.block = block;
        this.blockList = blockList;
    }

    public Block getBlock() { return block; }
    public List<Block> blockList() { return blockList; }
}
