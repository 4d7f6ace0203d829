// Stand-in of the Paper API: a plain in-memory version of what the plug-in calls.
package org.bukkit;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;
import java.util.function.Predicate;
import org.bukkit.block.Block;
import org.bukkit.block.data.BlockData;
import org.bukkit.block.data.MemBlockData;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Item;
import org.bukkit.entity.MemEntity;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;

/**
 * An in-memory world: flat ground (grass on dirt on stone below {@link #GROUND_Y}, air above) under the blocks
 * that were set, its entities, seed, time, weather, game rules and spawn. {@link #save()} writes the set blocks to
 * {@code blocks.txt} in its folder, one {@code x y z data} a line, and {@link Server#createWorld} reads them back.
 */
public class World {
    /** The first air layer above the flat ground. */
    private static final int GROUND_Y = 64;
    private static final int MIN_Y = -64, MAX_Y = 320;

    private final Server server;
    private final String name;
    private final Environment environment;
    private final long seed;
    private final Map<Pos, BlockData> blocks = new HashMap<>();
    private final Map<Pos, Object> tiles = new HashMap<>();
    private final Set<Long> loadedChunks = new HashSet<>();
    private final List<Entity> entities = new CopyOnWriteArrayList<>();
    private final Map<GameRule<?>, Object> rules = new HashMap<>();
    private long fullTime;
    private boolean storm, thundering, autoSave = true, allowAnimals = true;
    private Difficulty difficulty = Difficulty.EASY;
    private Location spawn;

    private record Pos(int x, int y, int z) {}

    /** Made by {@link Server#createWorld}. */
    World(Server server, String name, Environment environment, long seed) {
        this.server = server;
        this.name = name;
        this.environment = environment;
        this.seed = seed;
        this.spawn = new Location(this, 0.5, GROUND_Y, 0.5);
    }

    public String getName() { return name; }
    public Environment getEnvironment() { return environment; }
    public long getSeed() { return seed; }
    public File getWorldFolder() { return new File(server.getWorldContainer(), name); }
    public int getMinHeight() { return MIN_Y; }
    public int getMaxHeight() { return MAX_Y; }
    public int getSeaLevel() { return GROUND_Y - 1; }
    public Location getSpawnLocation() { return spawn.clone(); }
    public void setSpawnLocation(int x, int y, int z) { spawn = new Location(this, x, y, z); }

    // ---- blocks

    public Block getBlockAt(int x, int y, int z) { return new Block(this, x, y, z); }

    /** The state of one block, as set or as the flat ground gives it (stand-in storage, not in the real API). */
    public synchronized BlockData dataAt(int x, int y, int z) {
        BlockData d = blocks.get(new Pos(x, y, z));
        return d != null ? d : ground(y).createBlockData();
    }

    /** The material of one block (stand-in storage, not in the real API). */
    public synchronized Material typeAt(int x, int y, int z) {
        BlockData d = blocks.get(new Pos(x, y, z));
        return d != null ? d.getMaterial() : ground(y);
    }

    private static Material ground(int y) {
        return y < MIN_Y || y >= GROUND_Y ? Material.AIR : y == GROUND_Y - 1 ? Material.GRASS_BLOCK
                : y >= GROUND_Y - 4 ? Material.DIRT : Material.STONE;
    }

    /** Stores the state of one block; a change of material drops the sign text or chest content kept there. */
    public synchronized void setDataAt(int x, int y, int z, BlockData data) {
        Pos p = new Pos(x, y, z);
        if (typeAt(x, y, z) != data.getMaterial()) tiles.remove(p);
        blocks.put(p, data);
        loadedChunks.add(chunkKey(x >> 4, z >> 4));
    }

    /** The sign text or content kept at a block, made by {@code make} the first time. */
    public synchronized <T> T tileAt(int x, int y, int z, Class<T> kind, java.util.function.Supplier<T> make) {
        Object t = tiles.get(new Pos(x, y, z));
        if (!kind.isInstance(t)) tiles.put(new Pos(x, y, z), t = make.get());
        return kind.cast(t);
    }

    public synchronized int getHighestBlockYAt(int x, int z) {
        for (int y = MAX_Y - 1; y > MIN_Y; y--)
            if (!typeAt(x, y, z).isAir()) return y;
        return MIN_Y;
    }

    /** Grows a small oak (five logs under a 5×5×3 ball of leaves) on grass or dirt when its room is free. */
    public synchronized boolean generateTree(Location at, TreeType type) {
        // The type is ignored: every call grows this same oak, where Paper grows the tree kind it
        // is given, with a random shape.
        int x = at.getBlockX(), y = at.getBlockY(), z = at.getBlockZ();
        Material soil = typeAt(x, y - 1, z);
        if (soil != Material.GRASS_BLOCK && soil != Material.DIRT) return false;
        for (int dy = 0; dy < 6; dy++) for (int dx = -2; dx <= 2; dx++) for (int dz = -2; dz <= 2; dz++)
            if ((dy >= 3 || dx == 0 && dz == 0) && !typeAt(x + dx, y + dy, z + dz).isAir()) return false;
        for (int dy = 3; dy < 6; dy++) for (int dx = -2; dx <= 2; dx++) for (int dz = -2; dz <= 2; dz++)
            setDataAt(x + dx, y + dy, z + dz, Material.OAK_LEAVES.createBlockData());
        for (int dy = 0; dy < 5; dy++) setDataAt(x, y + dy, z, Material.OAK_LOG.createBlockData());
        return true;
    }

    // ---- chunks

    private static long chunkKey(int cx, int cz) { return (long) cx << 32 | (cz & 0xFFFFFFFFL); }

    public synchronized Chunk getChunkAt(int cx, int cz) {
        loadedChunks.add(chunkKey(cx, cz));
        return new Chunk(this, cx, cz);
    }

    /**
     * The future is already complete when it is returned, and generate is ignored. Paper may
     * complete the future later, off the calling thread.
     */
    public CompletableFuture<Chunk> getChunkAtAsync(int cx, int cz, boolean generate) {
        return CompletableFuture.completedFuture(getChunkAt(cx, cz));
    }

    public synchronized boolean isChunkLoaded(int cx, int cz) { return loadedChunks.contains(chunkKey(cx, cz)); }

    /** The flat world has every chunk that was ever touched. */
    public boolean isChunkGenerated(int cx, int cz) { return isChunkLoaded(cx, cz); }

    // ---- entities

    public List<Entity> getEntities() { return new ArrayList<>(entities); }

    public List<Player> getPlayers() {
        List<Player> out = new ArrayList<>();
        for (Entity e : entities) if (e instanceof Player p) out.add(p);
        return out;
    }

    public Collection<Entity> getNearbyEntities(Location at, double dx, double dy, double dz) {
        return getNearbyEntities(at, dx, dy, dz, e -> true);
    }

    /** The entities in the box of those half sizes around the place that pass the filter. */
    public Collection<Entity> getNearbyEntities(Location at, double dx, double dy, double dz, Predicate<? super Entity> filter) {
        // Only each entity's location point is tested, where Paper tests whether the entity's
        // bounding box overlaps the box.
        List<Entity> out = new ArrayList<>();
        for (Entity e : entities) {
            Location l = e.getLocation();
            if (Math.abs(l.getX() - at.getX()) <= dx && Math.abs(l.getY() - at.getY()) <= dy
                    && Math.abs(l.getZ() - at.getZ()) <= dz && filter.test(e)) out.add(e);
        }
        return out;
    }

    public Entity spawnEntity(Location at, EntityType type) { return add(MemEntity.create(type, at)); }

    public <T extends Entity> T spawn(Location at, Class<T> kind) { return spawn(at, kind, null); }

    /** Spawns an entity of that kind, letting {@code setup} prepare it before it joins the world. */
    public <T extends Entity> T spawn(Location at, Class<T> kind, Consumer<? super T> setup) {
        T e = kind.cast(MemEntity.create(EntityType.of(kind), at));
        if (setup != null) setup.accept(e);
        return kind.cast(add(e));
    }

    public Item dropItem(Location at, ItemStack stack) {
        Item item = (Item) MemEntity.create(EntityType.ITEM, at);
        item.setItemStack(stack);
        return (Item) add(item);
    }

    /** Puts an entity into this world's list (stand-in bookkeeping, not in the real API). */
    public Entity add(Entity e) {
        entities.add(e);
        return e;
    }

    /** Takes an entity out of this world's list (stand-in bookkeeping, not in the real API). */
    public void remove(Entity e) { entities.remove(e); }

    // ---- effects (nothing to show in memory)

    public void playSound(Location at, Sound sound, float volume, float pitch) {}

    /**
     * These and playSound do nothing here, where Paper sends the sound or particles to nearby
     * players.
     */
    public void spawnParticle(Particle particle, Location at, int count) {}

    public void spawnParticle(Particle particle, Location at, int count, double ox, double oy, double oz) {}

    public void spawnParticle(Particle particle, Location at, int count, double ox, double oy, double oz, double extra) {}

    // ---- time, weather and rules

    public synchronized long getFullTime() { return fullTime; }
    public synchronized void setFullTime(long time) { fullTime = time; }
    public synchronized long getTime() { return Math.floorMod(fullTime, 24000L); }
    /**
     * Unlike Paper, this can move the clock backwards. Paper always moves forward to the next time
     * of day that matches. With fullTime 29000, setTime(1000) gives 25000 here, but 49000 in
     * Paper.
     */
    public synchronized void setTime(long time) { fullTime = Math.floorDiv(fullTime, 24000L) * 24000L + time; }
    public boolean hasStorm() { return storm; }
    public void setStorm(boolean storm) { this.storm = storm; }
    public boolean isThundering() { return thundering; }
    public void setThundering(boolean thundering) { this.thundering = thundering; }
    public Difficulty getDifficulty() { return difficulty; }
    public void setDifficulty(Difficulty difficulty) { this.difficulty = difficulty; }
    /**
     * allowMonsters is ignored, unlike Paper, which also stores it.
     */
    public void setSpawnFlags(boolean allowMonsters, boolean allowAnimals) { this.allowAnimals = allowAnimals; }
    public boolean getAllowAnimals() { return allowAnimals; }
    public void setAutoSave(boolean autoSave) { this.autoSave = autoSave; }

    /** Writes the set blocks to {@code blocks.txt} in the world's folder. */
    public synchronized void save() {
        // Only blocks are written; entities, time, weather, rules and spawn are not kept, unlike a
        // Paper world save.
        StringBuilder out = new StringBuilder();
        blocks.forEach((p, d) -> out.append(p.x()).append(' ').append(p.y()).append(' ').append(p.z()).append(' ')
                .append(d.getAsString()).append('\n'));
        try {
            Files.createDirectories(getWorldFolder().toPath());
            Files.writeString(new File(getWorldFolder(), "blocks.txt").toPath(), out);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** Reads back the blocks {@link #save()} wrote, if any (made by {@link Server#createWorld}). */
    synchronized void load() {
        File f = new File(getWorldFolder(), "blocks.txt");
        if (!f.isFile()) return;
        try {
            for (String line : Files.readAllLines(f.toPath())) {
                String[] a = line.split(" ", 4);
                if (a.length == 4) setDataAt(Integer.parseInt(a[0]), Integer.parseInt(a[1]), Integer.parseInt(a[2]), MemBlockData.parse(a[3]));
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /**
     * Always reports success, where Paper returns false when the value cannot be set.
     */
    public synchronized <T> boolean setGameRule(GameRule<T> rule, T value) {
        rules.put(rule, value);
        return true;
    }

    /** One game tick: the clock moves on unless the daylight cycle is off. */
    synchronized void tick() {
        if (!Boolean.FALSE.equals(rules.get(GameRule.DO_DAYLIGHT_CYCLE))) fullTime++;
    }

    /**
     * Paper also has NETHER and CUSTOM.
     */
    public enum Environment { NORMAL, THE_END }
}
