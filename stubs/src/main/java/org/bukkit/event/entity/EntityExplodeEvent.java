// Stand-in of the Paper API: a plain in-memory version of what the plug-in calls.
package org.bukkit.event.entity;

import java.util.List;
import org.bukkit.block.Block;
import org.bukkit.entity.Entity;
import org.bukkit.event.Event;

/** An entity explodes and takes blocks with it. */
public class EntityExplodeEvent extends Event {
    private final Entity entity;
    private final List<Block> blockList;

    public EntityExplodeEvent(Entity entity, List<Block> blockList) {
        this.entity = entity;
        this.blockList = blockList;
    }

    public Entity getEntity() { return entity; }
    public List<Block> blockList() { return blockList; }
}
