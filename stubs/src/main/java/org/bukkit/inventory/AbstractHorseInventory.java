// Stand-in of the Paper API: a plain in-memory version of what the plug-in calls.
package org.bukkit.inventory;

import org.bukkit.entity.AbstractHorse;

/** A horse's inventory; slot 0 holds the saddle. */
public class AbstractHorseInventory extends Inventory {
    public AbstractHorseInventory(AbstractHorse horse) { super(horse, 2); }

    public void setSaddle(ItemStack saddle) { setItem(0, saddle); }
}
