// Stand-in of the Paper API: a plain in-memory version of what the plug-in calls.
package org.bukkit.event.block;

public enum Action {
    /**
     * Bukkit also has LEFT_CLICK_BLOCK, LEFT_CLICK_AIR and PHYSICAL.
     */
    RIGHT_CLICK_BLOCK, RIGHT_CLICK_AIR;
}
