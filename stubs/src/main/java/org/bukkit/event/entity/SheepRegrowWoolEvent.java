// Stand-in of the Paper API: a plain in-memory version of what the plug-in calls.
package org.bukkit.event.entity;

import org.bukkit.entity.Entity;
import org.bukkit.event.Event;

/** A sheep grows its wool back. */
public class SheepRegrowWoolEvent extends Event {
    private final Entity entity;

    public SheepRegrowWoolEvent(Entity entity) {
        this.entity = entity;
    }

    public Entity getEntity() { return entity; }
}
