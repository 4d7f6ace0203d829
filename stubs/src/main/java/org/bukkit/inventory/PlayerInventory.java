// Stand-in of the Paper API: a plain in-memory version of what the plug-in calls.
package org.bukkit.inventory;

import org.bukkit.entity.Player;

/** A player's inventory: 36 storage slots (0-8 the hotbar), four armour slots and the off hand. */
public class PlayerInventory extends Inventory {
    private int held;

    public PlayerInventory(Player owner) { super(owner, 41); }

    public int getHeldItemSlot() { return held; }

    public void setHeldItemSlot(int slot) {
        if (slot < 0 || slot > 8) throw new IllegalArgumentException("Slot is not between 0 and 8 inclusive");
        held = slot;
    }

    /** The stack in the held hotbar slot, air when it is empty. */
    public ItemStack getItemInMainHand() {
        ItemStack s = getItem(held);
        return s == null ? new ItemStack(org.bukkit.Material.AIR) : s;
    }

    /** The stack in the off hand (slot 40), air when it is empty. */
    public ItemStack getItemInOffHand() {
        ItemStack s = getItem(40);
        return s == null ? new ItemStack(org.bukkit.Material.AIR) : s;
    }

    @Override
    protected int storageSize() { return 36; }
}
