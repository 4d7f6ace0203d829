// Stand-in of the Paper API: a plain in-memory version of what the plug-in calls.
package org.bukkit.entity;

/** An animal that can sit. */
public interface Sittable {
    void setSitting(boolean sitting);
}
