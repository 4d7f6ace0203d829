// Stand-in of the Paper API: a plain in-memory version of what the plug-in calls.
package org.bukkit;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Formatter;
import java.util.logging.LogRecord;
import java.util.logging.Logger;
import java.util.logging.StreamHandler;
import org.bukkit.block.data.BlockData;
import org.bukkit.block.data.MemBlockData;
import org.bukkit.boss.BarColor;
import org.bukkit.boss.BarStyle;
import org.bukkit.boss.KeyedBossBar;
import org.bukkit.entity.Entity;
import org.bukkit.entity.MemEntity;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.plugin.PluginManager;
import org.bukkit.scheduler.BukkitScheduler;

/**
 * One in-memory server: its worlds, online players, scheduler, plug-in manager and boss bars. A host makes one
 * ({@code new Server(folder)}), adds worlds and players, and runs the tick loop with {@link #run()}.
 */
public class Server {
    private static final long TICK_NANOS = 50_000_000L;

    private final Map<String, World> worlds = new LinkedHashMap<>();
    private final List<Player> players = new CopyOnWriteArrayList<>();
    private final Map<NamespacedKey, KeyedBossBar> bossBars = new ConcurrentHashMap<>();
    private final BukkitScheduler scheduler = new BukkitScheduler();
    private final PluginManager pluginManager = new PluginManager();
    private final Logger logger = logger("Server");
    private final File worldContainer;
    private volatile Thread mainThread = Thread.currentThread();
    private volatile boolean stopping;

    /** A server whose world folders (and plugins/) are under that folder; it becomes {@link Bukkit#getServer()}. */
    public Server(File worldContainer) {
        this.worldContainer = worldContainer;
        Bukkit.setServer(this);
    }

    /** A logger that writes one plain line a record to the console log (stdout). */
    public static Logger logger(String name) {
        Logger l = Logger.getLogger(name);
        if (l.getHandlers().length == 0) {
            StreamHandler h = new StreamHandler(System.out, new Formatter() {
                @Override
                public String format(LogRecord r) {
                    String s = "[" + r.getLevel() + "] [" + name + "] " + formatMessage(r) + System.lineSeparator();
                    if (r.getThrown() == null) return s;
                    java.io.StringWriter trace = new java.io.StringWriter();
                    r.getThrown().printStackTrace(new java.io.PrintWriter(trace));
                    return s + trace;
                }
            }) {
                @Override
                public synchronized void publish(LogRecord r) {
                    super.publish(r);
                    flush();
                }
            };
            l.addHandler(h);
            l.setUseParentHandlers(false);
        }
        return l;
    }

    // ---- worlds and players

    /** Makes a world with that name and seed (its ground is flat whatever the seed), with the blocks its folder kept. */
    public synchronized World createWorld(String name, long seed) {
        // A second call with the same name puts a new world in place of the old one, whereas
        // Bukkit's createWorld returns the world already loaded under that name.
        World w = new World(this, name, World.Environment.NORMAL, seed);
        w.load();
        worlds.put(name, w);
        return w;
    }

    public synchronized List<World> getWorlds() { return new ArrayList<>(worlds.values()); }
    public synchronized World getWorld(String name) { return worlds.get(name); }
    public File getWorldContainer() { return worldContainer; }

    /** A player joins the first world at its spawn; the host then fires the join event. */
    public Player addPlayer(String name) {
        World w = getWorlds().get(0);
        Player p = MemEntity.createPlayer(name, w.getSpawnLocation());
        w.add(p);
        players.add(p);
        return p;
    }

    /** The player quits: he leaves the online players and his world (stand-in bookkeeping, not in the real API). */
    public void removePlayer(Player p) {
        players.remove(p);
        p.remove();
    }

    /** A player who quit joins again where he left; the host then fires the join event (stand-in bookkeeping). */
    public void rejoin(Player p) {
        MemEntity.revive(p);
        p.getWorld().add(p);
        players.add(p);
    }

    public Collection<? extends Player> getOnlinePlayers() { return List.copyOf(players); }

    public Entity getEntity(UUID id) {
        for (World w : getWorlds())
            for (Entity e : w.getEntities()) if (e.getUniqueId().equals(id)) return e;
        return null;
    }

    // ---- services

    public BukkitScheduler getScheduler() { return scheduler; }
    public PluginManager getPluginManager() { return pluginManager; }
    public Logger getLogger() { return logger; }

    public KeyedBossBar createBossBar(NamespacedKey key, String title, BarColor color, BarStyle style) {
        KeyedBossBar bar = new KeyedBossBar(key, title, color, style);
        bossBars.put(key, bar);
        return bar;
    }

    public KeyedBossBar getBossBar(NamespacedKey key) { return bossBars.get(key); }

    public boolean removeBossBar(NamespacedKey key) { return bossBars.remove(key) != null; }

    /**
     * The title is ignored and the size is unchecked, whereas Bukkit shows the title and rejects
     * any size that is not a multiple of 9 from 9 to 54.
     */
    public Inventory createInventory(InventoryHolder holder, int size, String title) { return new Inventory(holder, size); }

    public BlockData createBlockData(String data) { return MemBlockData.parse(data); }

    // ---- the tick loop

    public boolean isPrimaryThread() { return Thread.currentThread() == mainThread; }

    /** One tick: due tasks run, the worlds' clocks move on, entities take a step. */
    private void tick() {
        scheduler.tick();
        for (World w : getWorlds()) {
            w.tick();
            for (Entity e : w.getEntities()) ((MemEntity) StandIn.unwrap(e)).tick();
        }
    }

    /** Runs the tick loop on this thread, 20 ticks a second, until {@link #shutdown()}. */
    public void run() {
        mainThread = Thread.currentThread();
        long next = System.nanoTime();
        while (!stopping) {
            tick();
            next += TICK_NANOS;
            long wait = next - System.nanoTime();
            if (wait > 0) {
                try {
                    Thread.sleep(wait / 1_000_000L, (int) (wait % 1_000_000L));
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    return;
                }
            } else {
                next = System.nanoTime();
            }
        }
    }

    /** Ends the tick loop. */
    public void shutdown() {
        // Only raises the flag that ends run(); disabling plug-ins and saving worlds are left to
        // the caller (Host.stopped), whereas Bukkit's shutdown stops the whole server itself.
        stopping = true;
        logger.info("Stopping the server");
    }

    public boolean isStopping() { return stopping; }
}
