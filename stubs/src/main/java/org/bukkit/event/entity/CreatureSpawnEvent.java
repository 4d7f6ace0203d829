// Stand-in of the Paper API: a plain in-memory version of what the plug-in calls.
package org.bukkit.event.entity;

import org.bukkit.entity.LivingEntity;
import org.bukkit.event.Event;

/** A creature spawns. */
public class CreatureSpawnEvent extends Event {
    private final LivingEntity entity;
    private final SpawnReason spawnReason;

    public CreatureSpawnEvent(LivingEntity entity, SpawnReason spawnReason) {
        this.entity = entity;
        this.spawnReason = spawnReason;
    }

    public LivingEntity getEntity() { return entity; }
    public SpawnReason getSpawnReason() { return spawnReason; }

    /**
     * Bukkit has many more reasons, such as BREEDING and CUSTOM.
     */
    public enum SpawnReason { NATURAL, SPAWNER_EGG, DISPENSE_EGG, SPAWNER, TRIAL_SPAWNER, COMMAND }
}
