// Stand-in of the Paper API: a plain in-memory version of what the plug-in calls.
package org.bukkit.entity;

import org.bukkit.Location;
import org.bukkit.potion.PotionEffect;

/** An entity with a body, health and effects. */
public interface LivingEntity extends Entity {
    Location getEyeLocation();

    boolean hasAI();

    void setAI(boolean ai);

    void setRemoveWhenFarAway(boolean remove);

    boolean addPotionEffect(PotionEffect effect);
}
