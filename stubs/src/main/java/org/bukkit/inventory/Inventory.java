// Stand-in of the Paper API: a plain in-memory version of what the plug-in calls.
package org.bukkit.inventory;

import java.util.HashMap;
import org.bukkit.Material;

/** Numbered slots that hold item stacks. */
public class Inventory {
    private final Object holder;
    private final ItemStack[] slots;

    /** An inventory of that size; the holder is the block, entity or {@link InventoryHolder} that owns it. */
    public Inventory(Object holder, int size) {
        this.holder = holder;
        this.slots = new ItemStack[size];
    }

    public synchronized int getSize() { return slots.length; }
    public synchronized ItemStack getItem(int slot) { return slots[slot]; }

    public synchronized void setItem(int slot, ItemStack item) {
        slots[slot] = item == null || item.getType().isAir() || item.getAmount() <= 0 ? null : item;
    }

    public InventoryHolder getHolder() { return holder instanceof InventoryHolder h ? h : null; }

    public synchronized boolean contains(Material type) {
        for (ItemStack s : slots) if (s != null && s.getType() == type) return true;
        return false;
    }

    /** Puts the items into matching stacks first, then into empty slots; returns what did not fit, by argument index. */
    public synchronized HashMap<Integer, ItemStack> addItem(ItemStack... items) {
        HashMap<Integer, ItemStack> left = new HashMap<>();
        for (int i = 0; i < items.length; i++) {
            // A null item fails here with NullPointerException, while Bukkit rejects null items
            // with IllegalArgumentException.
            ItemStack add = items[i].clone();
            int max = add.getMaxStackSize();
            for (int pass = 0; pass < 2 && add.getAmount() > 0; pass++)
                for (int s = 0; s < storageSize() && add.getAmount() > 0; s++) {
                    ItemStack have = slots[s];
                    if (pass == 0 ? have == null || !have.isSimilar(add) : have != null) continue;
                    int now = pass == 0 ? have.getAmount() : 0, put = Math.min(max - now, add.getAmount());
                    if (put <= 0) continue;
                    if (pass == 0) have.setAmount(now + put);
                    else slots[s] = withAmount(add, put);
                    add.setAmount(add.getAmount() - put);
                }
            if (add.getAmount() > 0) left.put(i, add);
        }
        return left;
    }

    private static ItemStack withAmount(ItemStack s, int n) {
        ItemStack c = s.clone();
        c.setAmount(n);
        return c;
    }

    /** The slots that items are added to (a player's armour slots are not). */
    protected int storageSize() { return slots.length; }
}
