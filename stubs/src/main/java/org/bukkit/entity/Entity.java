// Stand-in of the Paper API: a plain in-memory version of what the plug-in calls.
package org.bukkit.entity;

import java.util.Collection;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import net.kyori.adventure.text.Component;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.block.BlockFace;
import org.bukkit.persistence.PersistentDataContainer;
import org.bukkit.util.Vector;

/** Anything that lives in a world apart from blocks. */
public interface Entity {
    UUID getUniqueId();

    EntityType getType();

    World getWorld();

    Location getLocation();

    boolean teleport(Location to);

    void setRotation(float yaw, float pitch);

    BlockFace getFacing();

    Vector getVelocity();

    void setVelocity(Vector v);

    double getHeight();

    List<Entity> getNearbyEntities(double dx, double dy, double dz);

    boolean isValid();

    void remove();

    Component customName();

    void customName(Component name);

    String getCustomName();

    void setCustomName(String name);

    void setCustomNameVisible(boolean visible);

    Set<String> getScoreboardTags();

    boolean addScoreboardTag(String tag);

    PersistentDataContainer getPersistentDataContainer();

    boolean isGlowing();

    void setGlowing(boolean glowing);

    boolean isInvulnerable();

    void setInvulnerable(boolean invulnerable);

    void setPersistent(boolean persistent);

    void setSilent(boolean silent);
}
