// Stand-in of the Paper API: a plain in-memory version of what the plug-in calls.
package org.bukkit.entity;

/** A fish: cod, salmon, tropical fish, pufferfish. */
public interface Fish extends Mob {
    /** Whether it was let out of a bucket. */
    boolean isFromBucket();
}
