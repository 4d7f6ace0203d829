// Stand-in of the Paper API: a plain in-memory version of what the plug-in calls.
package org.bukkit.block.data.type;

import org.bukkit.block.data.*;

/** A trapdoor. */
public interface TrapDoor extends Directional, Bisected {
    void setOpen(boolean open);
}
