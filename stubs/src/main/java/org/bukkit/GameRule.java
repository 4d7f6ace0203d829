// Stand-in of the Paper API: a plain in-memory version of what the plug-in calls.
package org.bukkit;

/** A world rule with a value of type T. */
public final class GameRule<T> {
    /**
     * Only two of Bukkit's game rules, and no getName().
     */
    public static final GameRule<Boolean> DO_DAYLIGHT_CYCLE = new GameRule<>("doDaylightCycle");
    public static final GameRule<Boolean> DO_FIRE_TICK = new GameRule<>("doFireTick");

    private final String name;

    private GameRule(String name) { this.name = name; }

    @Override
    public String toString() { return name; }
}
