// Stand-in of the Paper API: a plain in-memory version of what the plug-in calls.
package org.bukkit.entity;

/** A mob that grows from young to adult. */
public interface Ageable extends Mob {
    boolean isAdult();

    void setAdult();
}
