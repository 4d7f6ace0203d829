// Stand-in of the Paper API: a plain in-memory version of what the plug-in calls.
package org.bukkit.block;

import org.bukkit.Material;
import org.bukkit.block.data.BlockData;

/** A snapshot of a block, written back by {@link #update}. */
public class BlockState {
    private final Block block;
    private final BlockData data;

    public BlockState(Block block) {
        this(block, block.getBlockData());
    }

    /** A state holding other data than the block has now (the state a block is about to take). */
    public BlockState(Block block, BlockData data) {
        this.block = block;
        this.data = data;
    }

    public Block getBlock() { return block; }
    public Material getType() { return data.getMaterial(); }

    /** Puts the snapshot back; without {@code force} only while the block still has the same material. */
    public boolean update(boolean force, boolean applyPhysics) {
        if (!force && block.getType() != getType()) return false;
        block.setBlockData(data, applyPhysics);
        return true;
    }
}
