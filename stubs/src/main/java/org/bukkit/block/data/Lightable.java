// Stand-in of the Paper API: a plain in-memory version of what the plug-in calls.
package org.bukkit.block.data;

/** A block that can be lit. */
public interface Lightable extends BlockData {
    boolean isLit();

    void setLit(boolean lit);
}
