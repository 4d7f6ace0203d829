// Stand-in of the Paper API: a plain in-memory version of what the plug-in calls.
package org.bukkit.entity;

/** An animal that a player can tame. */
public interface Tameable extends Ageable {
    boolean isTamed();

    void setTamed(boolean tamed);

    /**
     * Bukkit's setOwner takes any AnimalTamer.
     */
    void setOwner(Player owner);
}
