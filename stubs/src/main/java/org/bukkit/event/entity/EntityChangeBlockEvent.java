// Stand-in of the Paper API: a plain in-memory version of what the plug-in calls.
package org.bukkit.event.entity;

import org.bukkit.Material;
import org.bukkit.block.Block;
import org.bukkit.event.Event;

/** An entity changes a block, like a mob trampling farmland. */
public class EntityChangeBlockEvent extends Event {
    private final Block block;
    private final Material to;

    public EntityChangeBlockEvent(Block block, Material to) {
        this.block = block;
        this.to = to;
    }

    public Block getBlock() { return block; }
    public Material getTo() { return to; }
}
