// Stand-in of the Paper API: a plain in-memory version of what the plug-in calls.
package org.bukkit.block;

import org.bukkit.inventory.Inventory;

/** A block that holds items, like a chest. */
public class Container extends BlockState {
    private final Inventory inventory;

    Container(Block block, Inventory inventory) {
        super(block);
        this.inventory = inventory;
    }

    /** The block's own inventory (changes reach the block at once). */
    public Inventory getInventory() { return inventory; }
}
