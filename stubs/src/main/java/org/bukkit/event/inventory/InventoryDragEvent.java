// Stand-in of the Paper API: a plain in-memory version of what the plug-in calls.
package org.bukkit.event.inventory;

import org.bukkit.event.Event;
import org.bukkit.inventory.Inventory;

/** A player drags items in an open inventory. */
public class InventoryDragEvent extends Event {
    private final Inventory inventory;

    public InventoryDragEvent(Inventory inventory) {
        this.inventory = inventory;
    }

    public Inventory getInventory() { return inventory; }
}
