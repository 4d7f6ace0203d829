// Stand-in of the Paper API: a plain in-memory version of what the plug-in calls.
package org.bukkit.event;

/**
 * Something that happened, handed to the listeners' {@link EventHandler} methods. Every event here keeps a
 * cancelled flag; the ones that the game can undo read it after the handlers ran.
 */
public abstract class Event {
    /**
     * Every event here carries a cancelled flag, while in Bukkit only events that implement
     * Cancellable have one.
     */
    private boolean cancelled;

    public boolean isCancelled() { return cancelled; }
    public void setCancelled(boolean cancel) { cancelled = cancel; }
}
