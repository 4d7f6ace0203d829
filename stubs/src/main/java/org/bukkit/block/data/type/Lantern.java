// Stand-in of the Paper API: a plain in-memory version of what the plug-in calls.
package org.bukkit.block.data.type;

import org.bukkit.block.data.*;

/** A lantern, standing or hanging. */
public interface Lantern extends BlockData {
    void setHanging(boolean hanging);
}
