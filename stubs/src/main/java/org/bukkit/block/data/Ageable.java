// Stand-in of the Paper API: a plain in-memory version of what the plug-in calls.
package org.bukkit.block.data;

/** A block that grows in steps. */
public interface Ageable extends BlockData {
    int getAge();

    void setAge(int age);

    int getMaximumAge();
}
