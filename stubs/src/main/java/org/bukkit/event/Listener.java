// Stand-in of the Paper API: a plain in-memory version of what the plug-in calls.
package org.bukkit.event;

/** An object whose {@link EventHandler} methods receive events. */
public interface Listener {
}
