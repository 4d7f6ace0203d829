// Stand-in of the Paper API: a plain in-memory version of what the plug-in calls.
package org.bukkit.block.data;

/** A block with an upper and a lower half. */
public interface Bisected extends BlockData {
    void setHalf(Half half);

    enum Half { TOP, BOTTOM }
}
