// Stand-in of the Paper API: a plain in-memory version of what the plug-in calls.
package org.bukkit.event.player;

import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.event.Event;

/** A player fishing catches a fish (an item) or an entity on the hook. */
public class PlayerFishEvent extends Event {
    private final Player player;
    private final Entity caught;
    private final State state;

    public PlayerFishEvent(Player player, Entity caught, State state) {
        this.player = player;
        this.caught = caught;
        this.state = state;
    }

    public Player getPlayer() { return player; }
    public Entity getCaught() { return caught; }
    public State getState() { return state; }

    /**
     * Bukkit has more states, such as FISHING, BITE, REEL_IN and FAILED_ATTEMPT.
     */
    public enum State { CAUGHT_FISH, CAUGHT_ENTITY }
}
