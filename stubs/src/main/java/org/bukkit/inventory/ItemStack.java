// Stand-in of the Paper API: a plain in-memory version of what the plug-in calls.
package org.bukkit.inventory;

import java.util.Objects;
import org.bukkit.Material;
import org.bukkit.inventory.meta.ItemMeta;

/** A number of items of one kind, with their meta data. */
public class ItemStack implements Cloneable {
    private Material type;
    private int amount;
    private ItemMeta meta;

    public ItemStack(Material type) { this(type, 1); }

    public ItemStack(Material type, int amount) {
        this.type = type;
        this.amount = amount;
    }

    public Material getType() { return type; }
    public int getAmount() { return amount; }
    public void setAmount(int amount) { this.amount = amount; }
    public int getMaxStackSize() { return type.getMaxStackSize(); }
    public boolean hasItemMeta() { return meta != null && !meta.equals(ItemMeta.of(type)); }

    /** A copy of the meta data to edit; null for air. */
    public ItemMeta getItemMeta() {
        if (type.isAir()) return null;
        return meta == null ? ItemMeta.of(type) : meta.clone();
    }

    /**
     * Any meta is kept and true is returned here, whereas Bukkit returns false when the meta does
     * not suit the item's material.
     */
    public boolean setItemMeta(ItemMeta meta) {
        this.meta = meta == null ? null : meta.clone();
        return true;
    }

    /** Same kind and meta data, whatever the amount. */
    public boolean isSimilar(ItemStack o) {
        return o != null && o.type == type && Objects.equals(getItemMeta(), o.getItemMeta());
    }

    @Override
    public ItemStack clone() {
        try {
            ItemStack c = (ItemStack) super.clone();
            if (meta != null) c.meta = meta.clone();
            return c;
        } catch (CloneNotSupportedException e) {
            throw new AssertionError(e);
        }
    }

    @Override
    public boolean equals(Object o) { return o instanceof ItemStack s && s.amount == amount && isSimilar(s); }

    @Override
    public int hashCode() { return type.hashCode() * 31 + amount; }

    @Override
    public String toString() { return "ItemStack{" + type + " x " + amount + (meta == null ? "" : ", " + meta) + "}"; }
}
