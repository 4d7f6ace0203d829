// Stand-in of the Paper API: a plain in-memory version of what the plug-in calls.
package org.bukkit.entity;

import com.destroystokyo.paper.profile.PlayerProfile;
import net.kyori.adventure.text.Component;
import org.bukkit.Location;
import org.bukkit.Particle;
import org.bukkit.Sound;
import org.bukkit.Statistic;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.PlayerInventory;
import org.bukkit.util.RayTraceResult;

/** A player in the game. */
public interface Player extends LivingEntity {
    String getName();

    PlayerInventory getInventory();

    Inventory getEnderChest();

    void openInventory(Inventory inventory);

    void sendMessage(String message);

    void sendActionBar(Component message);

    void sendTitle(String title, String subtitle, int fadeIn, int stay, int fadeOut);

    void playSound(Location at, Sound sound, float volume, float pitch);

    void spawnParticle(Particle particle, Location at, int count, double ox, double oy, double oz, double extra);

    void setAllowFlight(boolean allow);

    void setFlying(boolean flying);

    boolean isSneaking();

    void setSneaking(boolean sneaking);

    int getStatistic(Statistic statistic);

    RayTraceResult rayTraceBlocks(double maxDistance);

    PlayerProfile getPlayerProfile();

    void setPlayerProfile(PlayerProfile profile);

    Entity getShoulderEntityLeft();

    void setShoulderEntityLeft(Entity e);

    Entity getShoulderEntityRight();

    void setShoulderEntityRight(Entity e);
}
