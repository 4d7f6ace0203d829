// Stand-in of the Paper API: a plain in-memory version of what the plug-in calls.
package org.bukkit.event.block;

import org.bukkit.block.Block;
import org.bukkit.entity.Player;
import org.bukkit.event.Event;

/** A player is breaking a block. */
public class BlockBreakEvent extends Event {
    private final Block block;
    private final Player player;

    public BlockBreakEvent(Block block, Player player) {
        this.block = block;
        this.player = player;
    }

    public Block getBlock() { return block; }
    public Player getPlayer() { return player; }
    private boolean dropItems = true;

    /**
     * The flag is kept but nothing here reads it, whereas in Bukkit false stops the broken block
     * from dropping items.
     */
    public void setDropItems(boolean drop) { dropItems = drop; }
}
