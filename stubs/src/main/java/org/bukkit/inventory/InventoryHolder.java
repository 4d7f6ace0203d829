// Stand-in of the Paper API: a plain in-memory version of what the plug-in calls.
package org.bukkit.inventory;

/** Something that owns an inventory. */
public interface InventoryHolder {
    Inventory getInventory();
}
