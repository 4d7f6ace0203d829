// Stand-in of the Paper API: a plain in-memory version of what the plug-in calls.
package org.bukkit.inventory.meta;

/** The meta data of an item that wears out. */
public class Damageable extends ItemMeta {
    private int damage;

    public void setDamage(int damage) { this.damage = damage; }

    @Override
    public boolean equals(Object o) { return super.equals(o) && ((Damageable) o).damage == damage; }

    @Override
    public int hashCode() { return super.hashCode() * 31 + damage; }
}
