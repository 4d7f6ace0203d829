// Stand-in of the Paper API: a plain in-memory version of what the plug-in calls.
package org.bukkit.block.data;

/** A block fixed to a floor, a wall or a ceiling. */
public interface FaceAttachable extends BlockData {
    void setAttachedFace(AttachedFace face);

    /**
     * Paper also has FLOOR and CEILING.
     */
    enum AttachedFace { WALL }
}
