// Stand-in of the Paper API: a plain in-memory version of what the plug-in calls.
package org.bukkit;

import java.util.Collection;
import java.util.List;
import java.util.UUID;
import java.util.logging.Logger;
import org.bukkit.block.data.BlockData;
import org.bukkit.boss.BarColor;
import org.bukkit.boss.BarStyle;
import org.bukkit.boss.KeyedBossBar;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.scheduler.BukkitScheduler;

/** Static access to the one server. */
public final class Bukkit {
    /**
     * Each new Server replaces the one before, whereas Bukkit's setServer throws once a server is
     * already set.
     */
    private static volatile Server server;

    private Bukkit() {}

    public static Server getServer() { return server; }

    /** Set by the server when it is made. */
    static void setServer(Server s) { server = s; }

    public static Logger getLogger() { return server.getLogger(); }
    public static Collection<? extends Player> getOnlinePlayers() { return server.getOnlinePlayers(); }
    public static List<World> getWorlds() { return server.getWorlds(); }
    public static World getWorld(String name) { return server.getWorld(name); }
    public static Entity getEntity(UUID id) { return server.getEntity(id); }
    public static BukkitScheduler getScheduler() { return server.getScheduler(); }
    public static boolean isPrimaryThread() { return server.isPrimaryThread(); }
    public static boolean isStopping() { return server.isStopping(); }
    public static void shutdown() { server.shutdown(); }

    public static KeyedBossBar createBossBar(NamespacedKey key, String title, BarColor color, BarStyle style) {
        return server.createBossBar(key, title, color, style);
    }

    public static KeyedBossBar getBossBar(NamespacedKey key) { return server.getBossBar(key); }
    public static boolean removeBossBar(NamespacedKey key) { return server.removeBossBar(key); }

    public static Inventory createInventory(InventoryHolder holder, int size, String title) {
        return server.createInventory(holder, size, title);
    }

    public static BlockData createBlockData(String data) { return server.createBlockData(data); }
}
