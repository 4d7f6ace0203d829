// Stand-in of the Paper API: a plain in-memory version of what the plug-in calls.
package org.bukkit.entity;

import com.destroystokyo.paper.entity.Pathfinder;
import com.destroystokyo.paper.profile.PlayerProfile;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.legacy.LegacyComponentSerializer;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.Particle;
import org.bukkit.Sound;
import org.bukkit.StandIn;
import org.bukkit.Statistic;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.block.data.BlockData;
import org.bukkit.inventory.AbstractHorseInventory;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;
import org.bukkit.inventory.meta.FireworkMeta;
import org.bukkit.persistence.PersistentDataContainer;
import org.bukkit.potion.PotionEffect;
import org.bukkit.util.RayTraceResult;
import org.bukkit.util.Transformation;
import org.bukkit.util.Vector;

/**
 * The one in-memory implementation of entities and players (not part of the real API). It is handed out behind
 * the interfaces of its {@link EntityType}; what a kind does not have stays unused.
 */
public final class MemEntity {
    private final UUID id = UUID.randomUUID();
    private final EntityType type;
    private Entity self;
    private Location location;
    private Vector velocity = new Vector(0, 0, 0);
    private boolean valid = true, glowing, invulnerable, persistent, silent, nameVisible;
    private Component customName;
    private final Set<String> tags = ConcurrentHashMap.newKeySet();
    private final PersistentDataContainer data = new PersistentDataContainer();
    // living entities and mobs
    private boolean ai = true, removeWhenFarAway = true, adult = true, tamed, sitting, fromBucket;
    private final List<PotionEffect> effects = new ArrayList<>();
    private Location walkTarget;
    private double walkSpeed;
    private Player owner;
    private int domestication;
    private Inventory inventory;
    // items, fireworks, TNT, hanging and display entities
    private ItemStack itemStack;
    private UUID itemOwner;
    private boolean canMobPickup = true, unlimitedLifetime;
    private FireworkMeta fireworkMeta;
    private int fuseTicks = 80;
    private BlockFace facing = BlockFace.SOUTH;
    private Transformation transformation = Transformation.identity();
    private int interpolationDelay, interpolationDuration, teleportDuration, lineWidth = 200;
    private Display.Billboard billboard;
    private Display.Brightness brightness;
    private float viewRange = 1f;
    private BlockData block;
    private Component text = Component.empty();
    private org.bukkit.Color background;
    private boolean seeThrough;
    // players
    private String name;
    private Inventory enderChest, openInventory;
    private boolean allowFlight, flying, sneaking;
    private final Map<Statistic, Integer> statistics = new EnumMap<>(Statistic.class);
    private PlayerProfile profile;
    private Entity shoulderLeft, shoulderRight;

    private MemEntity(EntityType type, Location at) {
        this.type = type;
        this.location = at.clone();
    }

    /** A new entity of that kind at that place, not yet in the world's list. */
    public static Entity create(EntityType type, Location at) {
        MemEntity e = new MemEntity(type, at);
        e.self = StandIn.proxy(e, type.kind(), type.also());
        if (type == EntityType.FIREWORK_ROCKET) e.fireworkMeta = (FireworkMeta) new ItemStack(Material.FIREWORK_ROCKET).getItemMeta();
        if (e.self instanceof AbstractHorse h) e.inventory = new AbstractHorseInventory(h);
        return e.self;
    }

    /** A new player of that name at that place, not yet in the world's list. */
    public static Player createPlayer(String name, Location at) {
        Player p = (Player) create(EntityType.PLAYER, at);
        MemEntity e = (MemEntity) StandIn.unwrap(p);
        e.name = name;
        e.inventory = new PlayerInventory(p);
        e.enderChest = new Inventory(p, 27);
        e.profile = new PlayerProfile(e.id, name);
        return p;
    }

    /** A removed entity is valid again (a player who joins again). */
    public static void revive(Entity e) { ((MemEntity) StandIn.unwrap(e)).valid = true; }

    /** One game tick: a mob with a path target walks a step towards it; players count their play time. */
    public void tick() {
        if (type == EntityType.PLAYER) statistics.merge(Statistic.PLAY_ONE_MINUTE, 1, Integer::sum);
        // Walks in a straight line through blocks at 0.2 times the speed per tick and lands
        // exactly on the target once within one step, unlike Paper's route planning; with speed 1
        // and the target 5 blocks away it arrives on the 25th tick.
        if (walkTarget == null || !ai) return;
        Vector to = walkTarget.toVector().subtract(location.toVector());
        double d = Math.sqrt(to.lengthSquared()), step = 0.2 * walkSpeed;
        if (d <= step) {
            location = walkTarget.clone();
            walkTarget = null;
        } else {
            location.setDirection(to.clone());
            location.add(to.multiply(step / d));
        }
    }

    // ---- every entity

    public UUID getUniqueId() { return id; }
    public EntityType getType() { return type; }
    public World getWorld() { return location.getWorld(); }
    public Location getLocation() { return location.clone(); }

    /**
     * Always succeeds and drops any walk target; Paper can refuse a teleport, for example when an
     * event cancels it.
     */
    public boolean teleport(Location to) {
        if (to.getWorld() != location.getWorld()) {
            location.getWorld().remove(self);
            to.getWorld().add(self);
        }
        location = to.clone();
        walkTarget = null;
        return true;
    }

    public void setRotation(float yaw, float pitch) {
        location.setYaw(yaw);
        location.setPitch(pitch);
    }

    /** The horizontal face the entity looks towards. */
    public BlockFace getFacing() {
        if (self instanceof Hanging) return facing;
        int quarter = Math.floorMod(Math.round(location.getYaw() / 90f), 4);
        return new BlockFace[] {BlockFace.SOUTH, BlockFace.WEST, BlockFace.NORTH, BlockFace.EAST}[quarter];
    }

    public Vector getVelocity() { return velocity.clone(); }
    public void setVelocity(Vector v) { velocity = v.clone(); }
    /**
     * Fixed heights, 1.8 for players and 1.0 for every other kind, unlike Paper's per-kind
     * hitboxes, so mob eye heights differ too.
     */
    public double getHeight() { return type == EntityType.PLAYER ? 1.8 : 1.0; }

    public List<Entity> getNearbyEntities(double dx, double dy, double dz) {
        List<Entity> out = new ArrayList<>(getWorld().getNearbyEntities(location, dx, dy, dz));
        out.remove(self);
        return out;
    }

    public boolean isValid() { return valid; }

    public void remove() {
        valid = false;
        getWorld().remove(self);
    }

    public Component customName() { return customName; }
    public void customName(Component name) { customName = name; }
    public String getCustomName() { return customName == null ? null : LegacyComponentSerializer.legacySection().serialize(customName); }
    public void setCustomName(String name) { customName = name == null ? null : LegacyComponentSerializer.legacySection().deserialize(name); }
    public void setCustomNameVisible(boolean visible) { nameVisible = visible; }
    public Set<String> getScoreboardTags() { return tags; }
    public boolean addScoreboardTag(String tag) { return tags.add(tag); }
    public PersistentDataContainer getPersistentDataContainer() { return data; }
    public boolean isGlowing() { return glowing; }
    public void setGlowing(boolean glowing) { this.glowing = glowing; }
    public boolean isInvulnerable() { return invulnerable; }
    public void setInvulnerable(boolean invulnerable) { this.invulnerable = invulnerable; }
    public void setPersistent(boolean persistent) { this.persistent = persistent; }
    public void setSilent(boolean silent) { this.silent = silent; }

    // ---- living entities, mobs and animals

    public Location getEyeLocation() { return getLocation().add(0, getHeight() * 0.9, 0); }
    public boolean hasAI() { return ai; }
    public void setAI(boolean ai) { this.ai = ai; }
    public void setRemoveWhenFarAway(boolean remove) { removeWhenFarAway = remove; }
    public boolean addPotionEffect(PotionEffect effect) { return effects.add(effect); }

    /**
     * Only stores the target and speed for tick and always reports success; Paper's pathfinder can
     * fail to find a route.
     */
    public Pathfinder getPathfinder() {
        return (to, speed) -> {
            walkTarget = to.clone();
            walkSpeed = speed;
            return true;
        };
    }

    public boolean isAdult() { return adult; }
    public boolean isFromBucket() { return fromBucket; }
    public void setFromBucket(boolean fromBucket) { this.fromBucket = fromBucket; }
    public void setAdult() { adult = true; }
    public boolean isTamed() { return tamed; }
    public void setTamed(boolean tamed) { this.tamed = tamed; }
    public void setOwner(Player owner) { this.owner = owner; }
    public void setSitting(boolean sitting) { this.sitting = sitting; }
    public Inventory getInventory() { return inventory; }
    public void setDomestication(int level) { domestication = level; }
    /**
     * The same for every kind here; in Paper the maximum depends on the animal, and llamas have a
     * lower one.
     */
    public int getMaxDomestication() { return 100; }

    // ---- items, fireworks, TNT, hanging and display entities

    public ItemStack getItemStack() { return itemStack; }
    public void setItemStack(ItemStack stack) { itemStack = stack.clone(); }
    public void setOwner(UUID owner) { itemOwner = owner; }
    public void setCanMobPickup(boolean can) { canMobPickup = can; }
    public void setUnlimitedLifetime(boolean unlimited) { unlimitedLifetime = unlimited; }
    public FireworkMeta getFireworkMeta() { return fireworkMeta.clone(); }
    public void setFireworkMeta(FireworkMeta meta) { fireworkMeta = meta.clone(); }

    /** The rocket bursts at once and is gone. */
    public void detonate() { remove(); }

    public void setFuseTicks(int ticks) { fuseTicks = ticks; }

    /**
     * Ignores force and always succeeds; Paper may refuse a face the entity cannot hang on.
     */
    public boolean setFacingDirection(BlockFace face, boolean force) {
        facing = face;
        return true;
    }

    public Transformation getTransformation() { return transformation; }
    public void setTransformation(Transformation t) { transformation = t; }
    public void setInterpolationDelay(int ticks) { interpolationDelay = ticks; }
    public void setInterpolationDuration(int ticks) { interpolationDuration = ticks; }
    public void setTeleportDuration(int ticks) { teleportDuration = ticks; }
    public void setBillboard(Display.Billboard billboard) { this.billboard = billboard; }
    public void setBrightness(Display.Brightness brightness) { this.brightness = brightness; }
    public void setViewRange(float range) { viewRange = range; }
    public void setBlock(BlockData block) { this.block = block.clone(); }
    public void text(Component text) { this.text = text; }
    public void setBackgroundColor(org.bukkit.Color color) { background = color; }
    public void setLineWidth(int width) { lineWidth = width; }
    public void setSeeThrough(boolean seeThrough) { this.seeThrough = seeThrough; }

    // ---- players: what they are told goes to the console log as plain text

    public String getName() { return name; }
    public Inventory getEnderChest() { return enderChest; }
    public void openInventory(Inventory inventory) { openInventory = inventory; }

    private static String plain(Component c) { return PlainTextComponentSerializer.plainText().serialize(c); }

    private static String plain(String legacy) {
        return legacy == null ? "" : plain(LegacyComponentSerializer.legacySection().deserialize(legacy));
    }

    public void sendMessage(String message) { StandIn.console("[chat -> " + name + "] " + plain(message)); }
    public void sendActionBar(Component message) { StandIn.console("[actionbar -> " + name + "] " + plain(message)); }

    public void sendTitle(String title, String subtitle, int fadeIn, int stay, int fadeOut) {
        StandIn.console("[title -> " + name + "] " + plain(title) + " / " + plain(subtitle));
    }

    /**
     * Does nothing; no sound is played or logged.
     */
    public void playSound(Location at, Sound sound, float volume, float pitch) {}

    /**
     * Does nothing; no particles are shown or logged.
     */
    public void spawnParticle(Particle particle, Location at, int count, double ox, double oy, double oz, double extra) {}

    public void setAllowFlight(boolean allow) { allowFlight = allow; }
    public void setFlying(boolean flying) { this.flying = flying; }
    public boolean isSneaking() { return sneaking; }
    public void setSneaking(boolean sneaking) { this.sneaking = sneaking; }
    public int getStatistic(Statistic statistic) { return statistics.getOrDefault(statistic, 0); }

    /** The first solid block along the line of sight, within that distance. */
    public RayTraceResult rayTraceBlocks(double maxDistance) {
        Location eye = getEyeLocation();
        Vector step = eye.getDirection().multiply(0.1);
        for (double d = 0; d <= maxDistance; d += 0.1, eye.add(step)) {
            Block b = eye.getBlock();
            if (b.getType().isSolid()) return new RayTraceResult(b);
        }
        return null;
    }

    public PlayerProfile getPlayerProfile() { return profile.clone(); }
    public void setPlayerProfile(PlayerProfile profile) { this.profile = profile.clone(); }
    public Entity getShoulderEntityLeft() { return shoulderLeft; }
    public void setShoulderEntityLeft(Entity e) { shoulderLeft = e; }
    public Entity getShoulderEntityRight() { return shoulderRight; }
    public void setShoulderEntityRight(Entity e) { shoulderRight = e; }

    @Override
    public String toString() { return type + (name != null ? "{" + name + "}" : "{" + id + "}"); }
}
