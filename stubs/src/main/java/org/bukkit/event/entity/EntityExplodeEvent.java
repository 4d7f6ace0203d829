// Stand-in of the Paper API: a plain in-memory version of what the plug-in calls.
package org.bukkit.event.entity;

import java.util.List;
import org.bukkit.block.Block;
import org.bukkit.event.Event;

/** An entity explodes and takes these blocks with it. */
public class EntityExplodeEvent extends Event {
    private final List<Block> blockList;

    public EntityExplodeEvent(List<Block> blockList) {
        this.blockList = blockList;
    }

    public List<Block> blockList() { return blockList; }
}
