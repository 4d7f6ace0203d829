// Stand-in of the Paper API: a plain in-memory version of what the plug-in calls.
package org.bukkit.entity;

import java.util.UUID;
import org.bukkit.inventory.ItemStack;

/** An item stack lying in the world. */
public interface Item extends Entity {
    ItemStack getItemStack();

    void setItemStack(ItemStack stack);

    void setOwner(UUID owner);

    void setCanMobPickup(boolean can);

    void setUnlimitedLifetime(boolean unlimited);
}
