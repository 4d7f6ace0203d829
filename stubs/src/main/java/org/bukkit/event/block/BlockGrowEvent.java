// Stand-in of the Paper API: a plain in-memory version of what the plug-in calls.
package org.bukkit.event.block;

import org.bukkit.block.Block;
import org.bukkit.block.BlockState;
import org.bukkit.event.Event;

/** A block grows by itself (a crop ripens, a fruit or a cane comes up); cancelled, it stays as it was. */
public class BlockGrowEvent extends Event {
    private final Block block;
    private final BlockState newState;

    public BlockGrowEvent(Block block, BlockState newState) {
        this.block = block;
        this.newState = newState;
    }

    public Block getBlock() { return block; }
    public BlockState getNewState() { return newState; }
}
