// Stand-in of the Paper API: a plain in-memory version of what the plug-in calls.
package org.bukkit;

public enum Statistic {
    LEAVE_GAME, PLAY_ONE_MINUTE;
}
