// Stand-in of the Paper API: a plain in-memory version of what the plug-in calls.
package org.bukkit.block.data.type;

import org.bukkit.block.data.*;

/** Leaves; persistent ones never decay. */
public interface Leaves extends BlockData {
    boolean isPersistent();

    void setPersistent(boolean persistent);
}
