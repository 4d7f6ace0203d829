// Stand-in of the Paper API: a plain in-memory version of what the plug-in calls.
package io.papermc.paper.event.player;

import net.kyori.adventure.text.Component;
import org.bukkit.entity.Player;
import org.bukkit.event.Event;

/** A player sent a chat message. */
public class AsyncChatEvent extends Event {
    /**
     * Not cancellable here, unlike Paper's AsyncChatEvent, which implements Cancellable.
     */
    private final Player player;
    private final Component message;

    public AsyncChatEvent(Player player, Component message) {
        this.player = player;
        this.message = message;
    }

    public Player getPlayer() { return player; }
    public Component message() { return message; }
}
