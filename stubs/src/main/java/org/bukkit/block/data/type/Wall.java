// Stand-in of the Paper API: a plain in-memory version of what the plug-in calls.
package org.bukkit.block.data.type;

import org.bukkit.block.BlockFace;
import org.bukkit.block.data.*;

/** A wall that joins its neighbours. */
public interface Wall extends BlockData {
    void setHeight(BlockFace face, Height height);

    void setUp(boolean up);

    /**
     * No TALL height here, unlike Paper.
     */
    enum Height { NONE, LOW }
}
