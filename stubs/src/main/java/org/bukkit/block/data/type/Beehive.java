// Stand-in of the Paper API: a plain in-memory version of what the plug-in calls.
package org.bukkit.block.data.type;

import org.bukkit.block.data.Directional;

/** A bee nest or beehive, with the honey its bees have brought (0 to the maximum). */
public interface Beehive extends Directional {
    int getHoneyLevel();
    void setHoneyLevel(int level);
    int getMaximumHoneyLevel();
}
