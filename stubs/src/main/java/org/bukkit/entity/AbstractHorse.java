// Stand-in of the Paper API: a plain in-memory version of what the plug-in calls.
package org.bukkit.entity;

import org.bukkit.inventory.AbstractHorseInventory;

/** A horse-like animal that can be ridden. */
public interface AbstractHorse extends Tameable {
    AbstractHorseInventory getInventory();

    void setDomestication(int level);

    int getMaxDomestication();
}
