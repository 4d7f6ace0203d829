// Stand-in of the Paper API: a plain in-memory version of what the plug-in calls.
package org.bukkit.event.player;

import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.event.Event;

/** A player catches an entity (a fish) in a water bucket. */
public class PlayerBucketEntityEvent extends Event {
    private final Player player;
    private final Entity entity;

    public PlayerBucketEntityEvent(Player player, Entity entity) {
        this.player = player;
        this.entity = entity;
    }

    public Player getPlayer() { return player; }
    public Entity getEntity() { return entity; }
}
