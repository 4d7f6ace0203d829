// Stand-in of the Paper API: a plain in-memory version of what the plug-in calls.
package org.bukkit.event.block;

import org.bukkit.block.Block;
import org.bukkit.block.BlockState;
import org.bukkit.entity.Player;
import org.bukkit.event.Event;
import org.bukkit.inventory.ItemStack;

/** A player placed a block (it is in the world already; what was there before is the replaced state). */
public class BlockPlaceEvent extends Event {
    private final Block block;
    private final BlockState blockReplacedState;
    private final ItemStack itemInHand;
    private final Player player;

    public BlockPlaceEvent(Block block, BlockState blockReplacedState, ItemStack itemInHand, Player player) {
        this.block = block;
        this.blockReplacedState = blockReplacedState;
        this.itemInHand = itemInHand;
        this.player = player;
    }

    public Block getBlock() { return block; }
    public BlockState getBlockReplacedState() { return blockReplacedState; }
    public ItemStack getItemInHand() { return itemInHand; }
    public Player getPlayer() { return player; }

    public Block getBlockPlaced() { return block; }
}
