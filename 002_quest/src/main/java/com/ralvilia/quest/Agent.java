package com.ralvilia.quest;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Sound;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.block.data.MultipleFacing;
import org.bukkit.entity.BlockDisplay;
import org.bukkit.entity.Display;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.LivingEntity;
import org.bukkit.scheduler.BukkitTask;
import org.bukkit.util.Transformation;

// the programmable agent: a blocky figure made of block displays that steps over
// the terrain and edits blocks inside its bounds.
final class Agent {
    static final int SLOTS = 27;
    static final String TAG = "progagent";   // all agent entities carry this (cleanup id)

    // grid direction the agent faces, with its step and yaw
    enum Facing {
        NORTH(0, -1, BlockFace.NORTH),
        EAST(1, 0, BlockFace.EAST),
        SOUTH(0, 1, BlockFace.SOUTH),
        WEST(-1, 0, BlockFace.WEST);

        final int dx;
        final int dz;
        final BlockFace face;

        Facing(int dx, int dz, BlockFace face) {
            this.dx = dx;
            this.dz = dz;
            this.face = face;
        }

        /**
         * These are the usual Minecraft yaw values: 0 faces south, 90 west, 180 north, 270 east.
         */
        float yaw() {
            return switch (this) {
                case NORTH -> 180f;
                case EAST -> 270f;
                case SOUTH -> 0f;
                case WEST -> 90f;
            };
        }
    }

    // --- walk animation ---
    // each walk-bound limb pivots at its own top (hip/shoulder) and swings about the
    // side axis, so it only rotates front-back. opposite limbs alternate.
    /** return to the standing pose. */
    void stand() {
        // stride 0 means the pose is already neutral. This avoids re-sending transformations every
        // time stand is called.
        if (stride == 0) return;      // already standing -- don't re-set the pose
        stride = 0; applyPose();
    }

    private static final int STEP_TICKS = 4;   // smooth glide between grid cells
    // --- footprints: a trail showing where the agent went ---
    private static final org.bukkit.Material[] FOOT = {     // colours cycled by step
            org.bukkit.Material.LIGHT_BLUE_CONCRETE, org.bukkit.Material.CYAN_CONCRETE,
            org.bukkit.Material.LIME_CONCRETE, org.bukkit.Material.YELLOW_CONCRETE,
            org.bukkit.Material.ORANGE_CONCRETE };
    private static final String FOOT_TAG = "progfoot";
    private static final long FOOT_LINGER = 100;          // ~5s, then the trail clears
    // --- agent-placed creatures carry this tag, so a clean-up targets only them ---
    static final String MOB_TAG = "progmob";
    static final String DROP_TAG = "progdrop";

    private static final float HIP = 0.18f, SHOULDER = 0.46f;   // pivot heights (limb tops)
    /**
     * tx/ty/tz is the box corner, sx/sy/sz is the box size, and rz is a roll about Z in degrees.
     * swing is the peak front-back angle in degrees. pivotY is the height of the swing axis. A
     * swing of 0 means the part never moves with the stride.
     */
    private record Part(org.bukkit.Material mat, float tx, float ty, float tz,
            float sx, float sy, float sz, float rz, float swing, float pivotY,
            /** full brightness for the glow pieces (visor, eyes, antenna tip). */
            boolean lit) {
        Part(org.bukkit.Material mat, float tx, float ty, float tz,
                float sx, float sy, float sz, boolean lit) {
            this(mat, tx, ty, tz, sx, sy, sz, 0, 0, 0, lit);
        }
        Part(org.bukkit.Material mat, float tx, float ty, float tz,
                float sx, float sy, float sz, float rz, boolean lit) {
            this(mat, tx, ty, tz, sx, sy, sz, rz, 0, 0, lit);
        }
        static Part walk(org.bukkit.Material mat, float tx, float ty, float tz,
                float sx, float sy, float sz, float swing, float pivotY) {
            return new Part(mat, tx, ty, tz, sx, sy, sz, 0, swing, pivotY, false);
        }
    }
    /**
     * The order of entries is the order of the spawned displays and must stay aligned with parts.
     * Coordinates are box corners relative to the cell centre at the agent's feet. Walk parts
     * carry the swing in degrees and the pivot height. Parts on the same side share a sign, so the
     * opposite shoe and leg move against them.
     */
    private static final Part[] BUILD = {
        // shoes and legs are walk-bound: they swing with the stride, opposite sides alternating.
        Part.walk(org.bukkit.Material.WHITE_CONCRETE,   -0.22f, 0f, -0.11f, 0.17f, 0.055f, 0.24f, 22f, HIP),  // L shoe
        Part.walk(org.bukkit.Material.WHITE_CONCRETE,    0.05f, 0f, -0.11f, 0.17f, 0.055f, 0.24f, -22f, HIP), // R shoe
        Part.walk(org.bukkit.Material.LIGHT_BLUE_CONCRETE, -0.185f, 0.05f, -0.075f, 0.15f, 0.13f, 0.15f, 22f, HIP),  // L leg
        Part.walk(org.bukkit.Material.LIGHT_BLUE_CONCRETE,  0.035f, 0.05f, -0.075f, 0.15f, 0.13f, 0.15f, -22f, HIP), // R leg
        new Part(org.bukkit.Material.WHITE_CONCRETE,   -0.28f, 0.17f, -0.155f, 0.56f, 0.08f, 0.31f, false),  // hip
        new Part(org.bukkit.Material.WHITE_CONCRETE,   -0.25f, 0.17f, -0.145f, 0.50f, 0.33f, 0.29f, false),  // torso
        new Part(org.bukkit.Material.LIGHT_BLUE_CONCRETE, -0.09f, 0.34f, 0.145f, 0.18f, 0.16f, 0.02f, false), // chest panel
        new Part(org.bukkit.Material.BLUE_CONCRETE,     -0.035f, 0.32f, 0.165f, 0.07f, 0.16f, 0.02f, false),  // chest stripe
        new Part(org.bukkit.Material.WHITE_CONCRETE,    -0.38f, 0.30f, -0.020f, 0.10f, 0.16f, 0.12f, false), // left arm
        new Part(org.bukkit.Material.WHITE_TERRACOTTA,  -0.37f, 0.46f, -0.010f, 0.08f, 0.14f, 0.10f, false), // raised arm
        new Part(org.bukkit.Material.WHITE_TERRACOTTA,  -0.365f, 0.60f, 0.000f, 0.08f, 0.08f, 0.10f, false),// raised arm, upper
        new Part(org.bukkit.Material.WHITE_TERRACOTTA,  -0.345f, 0.68f, 0.020f, 0.045f, 0.12f, 0.05f, false),// raised hand
        // the right arm is walk-bound and swings at the shoulder.
        Part.walk(org.bukkit.Material.WHITE_CONCRETE,    0.28f, 0.28f, -0.02f, 0.10f, 0.18f, 0.12f, 14f, SHOULDER),  // right arm
        Part.walk(org.bukkit.Material.WHITE_TERRACOTTA,  0.285f, 0.22f, -0.01f, 0.08f, 0.07f, 0.10f, 14f, SHOULDER), // right hand
        Part.walk(org.bukkit.Material.BLUE_CONCRETE,     0.25f, 0.24f, 0.10f, 0.15f, 0.20f, 0.045f, 14f, SHOULDER),  // held panel
        new Part(org.bukkit.Material.LIGHT_BLUE_CONCRETE, -0.28f, 0.50f, -0.18f, 0.56f, 0.36f, 0.36f, false),// head
        // visor and eyes glow
        new Part(org.bukkit.Material.WHITE_CONCRETE,   -0.20f, 0.55f, 0.180f, 0.40f, 0.26f, 0.020f, true),  // visor
        new Part(org.bukkit.Material.LIGHT_BLUE_CONCRETE, -0.145f, 0.645f, 0.200f, 0.09f, 0.09f, 0.015f, true), // left eye
        new Part(org.bukkit.Material.LIGHT_BLUE_CONCRETE,  0.055f, 0.645f, 0.200f, 0.09f, 0.09f, 0.015f, true),// right eye
        new Part(org.bukkit.Material.LIGHT_BLUE_CONCRETE, -0.25f, 0.86f, -0.14f, 0.17f, 0.04f, 0.28f, false),// top crest
        new Part(org.bukkit.Material.LIGHT_BLUE_CONCRETE,  0.15f, 0.86f, -0.055f, 0.12f, 0.085f, 0.12f, false),// antenna base
        new Part(org.bukkit.Material.WHITE_CONCRETE,       0.155f, 0.945f, -0.050f, 0.11f, 0.015f, 0.11f, false),// antenna rim
        new Part(org.bukkit.Material.ORANGE_CONCRETE,      0.175f, 0.955f, -0.040f, 0.07f, 0.07f, 0.07f, 45f, true),// antenna tip
    };
    private float stride;   // walk phase: flips between -1 and 1 on each step, 0 when standing

    /** transformation for a part, with its walk swing scaled by dir. */
    private static Transformation pose(Part p, float dir) {
        org.joml.Vector3f h = new org.joml.Vector3f(p.sx() / 2f, p.sy() / 2f, p.sz() / 2f);
        org.joml.Vector3f c = new org.joml.Vector3f(p.tx() + h.x, p.ty() + h.y, p.tz() + h.z);
        org.joml.Quaternionf q = new org.joml.Quaternionf().rotateZ((float) Math.toRadians(p.rz()));
        org.joml.Vector3f at = new org.joml.Vector3f(c).sub(q.transform(new org.joml.Vector3f(h)));
        float deg = p.swing() * dir;
        if (deg != 0) {
            org.joml.Quaternionf sw = new org.joml.Quaternionf().rotateX((float) Math.toRadians(deg));
            org.joml.Vector3f pv = new org.joml.Vector3f(c.x, p.pivotY(), c.z);
            at = new org.joml.Vector3f(pv).add(sw.transform(new org.joml.Vector3f(at).sub(pv)));
            // sw is applied after the part's own roll (sw * q), so the swing tilts the already
            // rolled box rather than rolling a swung one.
            q = sw.mul(q, new org.joml.Quaternionf());
        }
        return new Transformation(at, q, new org.joml.Vector3f(p.sx(), p.sy(), p.sz()),
                new org.joml.Quaternionf());
    }

    /** re-pose the swinging parts (walk animation) without moving the body. */
    private void applyPose() {
        // Index i of parts matches BUILD[i] because spawn adds one display per BUILD entry, in
        // order. Reordering either array breaks the pose mapping. The size check covers a
        // despawned agent, whose parts list is empty.
        for (int i = 0; i < parts.size() && i < BUILD.length; i++) {
            if (BUILD[i].swing() == 0) continue;
            BlockDisplay bd = parts.get(i);
            if (bd == null || !bd.isValid()) continue;
            // With a delay of 0 the new pose starts blending on the next tick. It then takes the
            // STEP_TICKS interpolation set at spawn, so the limbs swing while the body glides.
            bd.setInterpolationDelay(0);
            bd.setTransformation(pose(BUILD[i], stride));
        }
    }
    private final QuestPlugin plugin;
    private World world;
    private int x, y, z;
    private Facing facing = Facing.NORTH;
    private final List<BlockDisplay> parts = new ArrayList<>();
    private final List<BlockDisplay> foot = new ArrayList<>();   // footprint trail displays
    private BukkitTask fade;                                     // the pending trail clear
    private int bx0, bz0, bx1, bz1, by0, by1;     // bounds of what it may edit
    private boolean bounded;
    private int blocked;                          // edits refused by bounds or watch
    // the owner of the agent's world approves each edit and is told what was
    // placed and spawned.
    interface Watch {
        /**
         * Returning false refuses the edit and counts it in blocked. now is the block before any
         * change.
         */
        boolean block(int x, int y, int z, Block now);      // permit this edit?
        void mob(Entity e);                                 // a creature was spawned
        default void placed(int x, int y, int z, org.bukkit.Material now) {}
        /** true when placed CARVED_PUMPKIN/JACK_O_LANTERN heads may build golems. */
        default boolean golems() { return false; }
    }
    private Watch watch;
    void watch(Watch w) { this.watch = w; }

    Agent(QuestPlugin plugin) { this.plugin = plugin; }

    // --- spawn / placement ---

    void spawn(Location home) {
        // Old parts and the old trail are removed first, so a respawn never leaves a second figure
        // behind.
        despawn();
        blocked = 0;
        stride = 0;
        world = home.getWorld();
        x = home.getBlockX(); y = home.getBlockY(); z = home.getBlockZ();
        facing = Facing.NORTH;
        Location at = centre();
        for (Part p : BUILD) {
            // The consumer configures each display before it enters the world, so it never shows
            // with default block or pose.
            BlockDisplay bd = world.spawn(at, BlockDisplay.class, b -> {
                b.setBlock(p.mat().createBlockData());
                b.setTeleportDuration(STEP_TICKS);   // smooth move between cells
                b.setInterpolationDuration(STEP_TICKS);
                b.setTransformation(pose(p, 0));
                if (p.lit()) b.setBrightness(new Display.Brightness(15, 15));  // glow pieces stay lit at night
                b.addScoreboardTag(TAG);   // the agent's own entities (cleanup id)
            });
            parts.add(bd);
        }
    }

    void despawn() {
        for (BlockDisplay bd : parts) if (bd != null && bd.isValid()) bd.remove();
        parts.clear();
        clearFootprints();
    }

    /** remove the footprint trail displays (cancel any pending fade first). */
    void clearFootprints() {
        cancelFade();
        for (BlockDisplay f : foot) if (f != null && f.isValid()) f.remove();
        foot.clear();
    }

    /** schedule the trail to clean itself up after it's had time to be read. */
    void clearFootprintsLater() {
        // If there is no trail, or no world, the trail is cleared at once. That also cancels any
        // fade still pending.
        if (world == null || foot.isEmpty()) { clearFootprints(); return; }
        cancelFade();
        // fade is cleared before clearFootprints runs so that its cancelFade does not cancel the
        // task that is currently running.
        fade = org.bukkit.Bukkit.getScheduler().runTaskLater(plugin, () -> { fade = null; clearFootprints(); }, FOOT_LINGER);
    }

    private void cancelFade() {
        if (fade != null) { fade.cancel(); fade = null; }
    }

    /** stamp a footprint under the agent: a trail showing where it went. */
    void footprint(int step) {
        // The 400-display cap means steps beyond it leave no mark until the trail is cleared.
        if (world == null || foot.size() >= 400) return;     // capped trail length
        cancelFade();    // a fresh step supersedes the pending clean-up
        // step must be non-negative. The colour cycles every five steps: step 7 picks FOOT[2].
        org.bukkit.Material m = FOOT[step % FOOT.length];
        BlockDisplay f = world.spawn(new Location(world, x + 0.5, y + 0.02, z + 0.5),
                BlockDisplay.class, b -> {
                    b.setBlock(m.createBlockData());
                    // A 0.88 × 0.88 slab offset by -0.44 sits centred on the cell. It is 0.03
                    // thick and raised 0.02 so it shows above the floor.
                    b.setTransformation(new Transformation(new org.joml.Vector3f(-0.44f, 0, -0.44f),
                            new org.joml.AxisAngle4f(0, 0, 0, 1), new org.joml.Vector3f(0.88f, 0.03f, 0.88f),
                            new org.joml.AxisAngle4f(0, 0, 0, 1)));
                    b.addScoreboardTag(TAG);
                    b.addScoreboardTag(FOOT_TAG);
                });
        foot.add(f);
    }

    /** despawn any agent displays left in a world. */
    static void despawnStrays(World w) {
        for (Entity e : w.getEntities())
            if (e instanceof BlockDisplay && e.getScoreboardTags().contains(TAG)) e.remove();
    }

    /** remove leftover agent displays within r blocks of a spot. */
    static void sweepStraysNear(Location at, int r) {
        if (at == null || at.getWorld() == null) return;
        for (Entity e : at.getWorld().getNearbyEntities(at, r, r, r))
            if (e instanceof BlockDisplay && e.getScoreboardTags().contains(TAG)) e.remove();
    }

    /**
     * Only the first part is checked. The agent counts as gone once that display is invalid.
     */
    boolean alive() { return !parts.isEmpty() && parts.get(0).isValid(); }

    /** true if the entity is one of this agent's parts or footprints. */
    boolean owns(Entity e) {
        if (e == null) return false;
        java.util.UUID id = e.getUniqueId();
        for (BlockDisplay bd : parts)
            if (bd != null && id.equals(bd.getUniqueId())) return true;
        for (BlockDisplay bd : foot)
            if (bd != null && id.equals(bd.getUniqueId())) return true;
        return false;
    }

    int blocked() { return blocked; }

    // --- move (no wall/edge checks here -- those are the caller's) ---

    void moveTo(int wx, int y, int wz, int fx, int fz) {
        boolean moved = (wx != x || y != this.y || wz != z);
        x = wx; this.y = y; z = wz;
        facing = of(fx, fz);
        // The first step from standing goes to 1, because 0 is not > 0. After that the value
        // alternates -1, 1, -1, and so on. A turn in place leaves the stride unchanged.
        if (moved) { stride = (stride > 0 ? -1f : 1f);
            applyPose(); }   // sign flip -> each step swings the limbs the other way
        refresh();
    }

    /** redstone and rail blocks: placing one of these, or over one, applies physics
     *  so the neighbours connect. */
    static final java.util.Set<org.bukkit.Material> CONNECTS = java.util.EnumSet.of(
            org.bukkit.Material.RAIL, org.bukkit.Material.POWERED_RAIL, org.bukkit.Material.DETECTOR_RAIL,
            org.bukkit.Material.ACTIVATOR_RAIL, org.bukkit.Material.REDSTONE_WIRE, org.bukkit.Material.LEVER, org.bukkit.Material.REDSTONE_LAMP,
            org.bukkit.Material.REPEATER, org.bukkit.Material.REDSTONE_TORCH, org.bukkit.Material.REDSTONE_WALL_TORCH,
            org.bukkit.Material.OBSERVER, org.bukkit.Material.PISTON, org.bukkit.Material.STICKY_PISTON, org.bukkit.Material.DISPENSER,
            org.bukkit.Material.NOTE_BLOCK, org.bukkit.Material.DAYLIGHT_DETECTOR, org.bukkit.Material.OAK_BUTTON, org.bukkit.Material.STONE_BUTTON,
            org.bukkit.Material.OAK_PRESSURE_PLATE, org.bukkit.Material.STONE_PRESSURE_PLATE, org.bukkit.Material.TRIPWIRE_HOOK, org.bukkit.Material.TRIPWIRE);

    /** light a short-lived fire on one air block (bound like setBlockAt); it is
     *  removed again two ticks later. */
    void ignite(int wx, int y, int wz) {
        if (world == null) return;
        // The air test comes before mayWrite, so a non-air target is skipped without counting as a
        // refusal.
        if (!world.getBlockAt(wx, y, wz).getType().isAir()) return;   // only on air
        if (!mayWrite(wx, y, wz)) return;        // bound like every write
        world.getBlockAt(wx, y, wz).setType(org.bukkit.Material.FIRE, true);
        if (watch != null) watch.placed(wx, y, wz, org.bukkit.Material.FIRE);
        // The world is captured here, so the removal runs in the world where the fire was lit even
        // if the agent has since been moved elsewhere.
        org.bukkit.World w = world;
        org.bukkit.Bukkit.getScheduler().runTaskLater(plugin, () -> {
            org.bukkit.block.Block bb = w.getBlockAt(wx, y, wz);
            // The block is cleared only if it is still fire, and without physics. If the fire was
            // replaced in the meantime, it is left alone.
            if (bb.getType() == org.bukkit.Material.FIRE) bb.setType(org.bukkit.Material.AIR, false);
        }, 2L);                                  // the fire is a tap, not a blaze
    }

    /** place one block at (wx,y,wz), resolving connections. */
    void setBlockAt(int wx, int y, int wz, org.bukkit.Material m) {
        if (m == null) return;
        // A material that is not a block is logged and skipped. It is not counted in blocked.
        if (!m.isBlock()) { Bukkit.getLogger().warning("[prog] \uD83D\uDEA8 ブロックではない材料は置けない: " + m); return; }
        if (!mayWrite(wx, y, wz)) return;        // bounds + lot-permission (one door)
        // Heads go through head() only when the watch enables golems. That path always places with
        // physics so the golem shape can form.
        if (watch != null && watch.golems() && HEADS.contains(m)) {
            head(wx, y, wz, m.createBlockData());
            return;
        }
        org.bukkit.block.Block b = world.getBlockAt(wx, y, wz);
        // Physics runs when either the new block or the one being replaced connects. That way
        // removing a rail or wire also updates its neighbours.
        b.setType(m, CONNECTS.contains(m) || CONNECTS.contains(b.getType()));   // physics when it connects
        if (watch != null) watch.placed(wx, y, wz, m);
        after(wx, y, wz, m);
    }

    // same, with explicit block data (block variants).
    void setBlockAt(int wx, int y, int wz, org.bukkit.block.data.BlockData d) {
        if (d == null) return;
        if (!mayWrite(wx, y, wz)) return;
        if (watch != null && watch.golems() && HEADS.contains(d.getMaterial())) {
            head(wx, y, wz, d);
            return;
        }
        org.bukkit.block.Block b = world.getBlockAt(wx, y, wz);
        b.setBlockData(d, CONNECTS.contains(d.getMaterial()) || CONNECTS.contains(b.getType()));   // physics when it connects
        if (watch != null) watch.placed(wx, y, wz, d.getMaterial());
        after(wx, y, wz, d.getMaterial());
    }

    /** place a pumpkin head; if it completes a golem, tag and report the golem. */
    private void head(int wx, int y, int wz, org.bukkit.block.data.BlockData d) {
        if (watch != null) watch.placed(wx, y, wz, d.getMaterial());
        org.bukkit.entity.Entity g = placeHead(world, wx, y, wz, d);
        if (g != null) {
            g.addScoreboardTag(MOB_TAG);
            if (watch != null) watch.mob(g);
            log(null, "⛄ ゴーレムが できた: " + g.getType());
        }
        after(wx, y, wz, d.getMaterial());
    }

    /** heads that can complete a golem. */
    static final java.util.Set<org.bukkit.Material> HEADS = java.util.EnumSet.of(
            org.bukkit.Material.CARVED_PUMPKIN, org.bukkit.Material.JACK_O_LANTERN);

    /** place the head block with physics and return a golem it created nearby,
     *  or null. */
    static org.bukkit.entity.Entity placeHead(org.bukkit.World w, int x, int y, int z,
            org.bukkit.block.data.BlockData d) {
        // The search box is centred one block below the head and reaches 3 blocks each way.
        // Entities present before the placement are recorded so that only a newly formed golem is
        // returned.
        org.bukkit.Location c = new org.bukkit.Location(w, x + 0.5, y - 1, z + 0.5);
        java.util.Set<java.util.UUID> was = new java.util.HashSet<>();
        for (org.bukkit.entity.Entity o : w.getNearbyEntities(c, 3, 3, 3)) was.add(o.getUniqueId());
        w.getBlockAt(x, y, z).setBlockData(d, true);
        for (org.bukkit.entity.Entity o : w.getNearbyEntities(c, 3, 3, 3))
            if (!was.contains(o.getUniqueId()) && o instanceof org.bukkit.entity.Golem g) {
                g.setInvulnerable(true);
                g.setPersistent(true);           // kept from despawning
                g.setRemoveWhenFarAway(false);
                return g;
            }
        return null;
    }

    /** the guardrails in one door: bound check (refusal counted) + watch veto. */
    private boolean mayWrite(int wx, int y, int wz) {
        if (world == null) return false;
        if (bounded && (wx < bx0 || wx > bx1 || y < by0 || y > by1
                || wz < bz0 || wz > bz1)) { blocked++; return false; }
        if (watch != null && !watch.block(wx, y, wz, world.getBlockAt(wx, y, wz))) { blocked++; return false; }
        return true;
    }

    private void after(int wx, int y, int wz, org.bukkit.Material m) {
        link(world, wx, y, wz);
        // Placing AIR counts as digging, so it plays no sound. link still runs so that neighbours
        // drop their side toward the emptied cell.
        if (m != org.bukkit.Material.AIR)    // placing, not digging -- play the sound
        world.playSound(new Location(world, wx + 0.5, y + 0.5, wz + 0.5), Sound.BLOCK_STONE_PLACE, 0.8f, 1.2f);
    }

    /** summon a vanilla mob (COW when no type); 'type|Name' also gives it a visible
     *  name. planted mobs stand still, can't be hurt and are tagged MOB_TAG. */
    void spawnMob(int wx, int y, int wz, String type) {
        if (world == null) return;
        String name = null;                                   // optional 'type|Name' -> a name label
        // The name is split off only when '|' comes after at least one character. "sheep|Wool"
        // gives type "sheep" and name "Wool". A leading '|' keeps the whole string as the type.
        if (type != null && type.indexOf('|') > 0) { int i = type.indexOf('|'); name = type.substring(i + 1); type = type.substring(0, i); }
        // Spawning checks only the bounds box. The watch veto is not consulted here.
        if (bounded && (wx < bx0 || wx > bx1 || y < by0 || y > by1 || wz < bz0 || wz > bz1)) {
            blocked++; return;    // refusal is counted, not logged
        }
        org.bukkit.entity.EntityType et;
        // The type is upper-cased, so "pig" works. null defaults to COW. An unknown name is logged
        // and not counted as blocked.
        try { et = org.bukkit.entity.EntityType.valueOf(type == null ? "COW" : type.toUpperCase()); }
        catch (IllegalArgumentException e) { log(null, "🚨 知らない生きもの: " + type); return; }
        // Yaw 180 faces the new mob north.
        Location at = new Location(world, wx + 0.5, y, wz + 0.5, 180, 0);
        // mobs already planted on this spot: nudge the new one onto a small ring so
        // they don't overlap and stay visible.
        int already = 0;
        // Only tagged mobs within 0.45 sideways and 0.9 vertically count. The second mob on a spot
        // gets ring[0] (+0.3 x), and the tenth wraps back to ring[0].
        for (org.bukkit.entity.Entity o : world.getNearbyEntities(at, 0.45, 0.9, 0.45))
            if (o.getScoreboardTags().contains(MOB_TAG)) already++;
        if (already > 0) {
            double[][] ring = { {0.3,0},{-0.3,0},{0,0.3},{0,-0.3},{0.3,0.3},{-0.3,-0.3},{0.3,-0.3},{-0.3,0.3} };
            double[] d = ring[(already - 1) % ring.length];
            at.add(d[0], 0, d[1]);
            log(null, "🐄 同じ場所に " + (already + 1) + " ひきめ＝少しずらして出した（重なると見えないため）");
        }
        org.bukkit.entity.Entity e = world.spawnEntity(at, et);
        e.addScoreboardTag(MOB_TAG);    // agent-placed -> cleared with the agent's mobs
        e.setPersistent(true);
        if (name != null && !name.isBlank()) {
            e.customName(net.kyori.adventure.text.Component.text(name));
            e.setCustomNameVisible(true);
        }
        // With AI off the mob stays where it was placed until wakeMobs turns AI back on.
        if (e instanceof org.bukkit.entity.LivingEntity m) {   // a planted mob stays put
            m.setAI(false);
            m.setInvulnerable(true);
            m.setRemoveWhenFarAway(false);
        }
        world.playSound(at, Sound.ENTITY_CHICKEN_EGG, 0.9f, 1.4f);
        if (watch != null) watch.mob(e);
    }

    // --- links: re-resolve the side connections of fences, walls and bars at a
    // block and its four neighbours from the settled world, without further updates. ---
    static void link(org.bukkit.World w, int x, int y, int z) {
        if (w == null) return;
        org.bukkit.block.Block b = w.getBlockAt(x, y, z);
        if (linkable(b.getType())) face(b);
        for (org.bukkit.block.BlockFace f : SIDES) {
            org.bukkit.block.Block n = b.getRelative(f);
            if (linkable(n.getType())) face(n);
        }
    }

    // blocks whose side connections are re-resolved after a placement.
    private static boolean linkable(org.bukkit.Material m) {
        return m == org.bukkit.Material.IRON_BARS
                || org.bukkit.Tag.FENCES.isTagged(m)
                || org.bukkit.Tag.WALLS.isTagged(m);
    }
    private static final org.bukkit.block.BlockFace[] SIDES = {
            org.bukkit.block.BlockFace.NORTH, org.bukkit.block.BlockFace.SOUTH,
            org.bukkit.block.BlockFace.EAST, org.bukkit.block.BlockFace.WEST };
    static final String WORK_MOB_TAG = "progworkmob";

    // connect each allowed side to an occluding block or another multi-facing block or wall.
    private static void face(Block b) {
        if (b.getBlockData() instanceof MultipleFacing mf) {
            for (BlockFace f : SIDES) {
                if (!mf.getAllowedFaces().contains(f)) continue;
                Block n = b.getRelative(f);
                org.bukkit.Material t = n.getType();
                mf.setFace(f, t.isOccluding() || n.getBlockData() instanceof MultipleFacing);
            }
            // Physics is off, so resolving one block does not trigger updates that spread further.
            b.setBlockData(mf, false);
        } else if (b.getBlockData() instanceof org.bukkit.block.data.type.Wall wl) {
            for (BlockFace f : SIDES) {
                Block n = b.getRelative(f);
                boolean on = n.getType().isOccluding() || n.getBlockData() instanceof MultipleFacing
                        || n.getBlockData() instanceof org.bukkit.block.data.type.Wall;
                wl.setHeight(f, on ? org.bukkit.block.data.type.Wall.Height.LOW
                        : org.bukkit.block.data.type.Wall.Height.NONE);
            }
            b.setBlockData(wl, false);
        }
    }

    /** worker mobs: like spawnMob but tagged WORK_MOB_TAG instead of MOB_TAG, so the
     *  agent's mob sweeps never remove them; they keep their AI. */
    static Entity spawnWorkMob(org.bukkit.World w, int x, int y, int z, String type) {
        if (w == null || type == null) return null;
        String name = null;
        if (type.indexOf('|') > 0) { int i = type.indexOf('|'); name = type.substring(i + 1); type = type.substring(0, i); }
        EntityType et;
        try { et = EntityType.valueOf(type.toUpperCase()); }
        catch (IllegalArgumentException e) { return null; }
        Entity e = w.spawnEntity(new Location(w, x + 0.5, y, z + 0.5, 180, 0), et);
        e.addScoreboardTag(WORK_MOB_TAG);     // NOT MOB_TAG
        e.setPersistent(true);
        if (name != null && !name.isBlank()) {
            e.customName(net.kyori.adventure.text.Component.text(name));
            e.setCustomNameVisible(true);
        }
        if (e instanceof LivingEntity m) {
            m.setInvulnerable(true);
            m.setRemoveWhenFarAway(false);
        }
        return e;
    }

    /** wake the planted mobs inside the lot and keep them there: every 2 s a mob
     *  that left the lot is teleported back to where it woke.
     *  lot = {x0,y0,z0,x1,y1,z1}. returns how many woke. */
    static int wakeMobs(QuestPlugin plugin, org.bukkit.World w, int[] lot) {
        // lot must already be ordered min to max: x0,y0,z0 then x1,y1,z1. inLot does not normalise
        // it.
        if (w == null || lot == null) return 0;
        java.util.List<Entity> woke = new java.util.ArrayList<>();
        java.util.Map<java.util.UUID, Location> home = new java.util.HashMap<>();
        for (Entity e : w.getEntities()) {
            // Only living mobs tagged MOB_TAG wake. Work mobs and untagged entities are untouched.
            if (!e.getScoreboardTags().contains(MOB_TAG) || !inLot(lot, e.getLocation())
                    || !(e instanceof org.bukkit.entity.LivingEntity m)) continue;
            m.setAI(true);
            woke.add(e);
            home.put(e.getUniqueId(), e.getLocation().clone());
        }
        if (woke.isEmpty()) return 0;
        // The id is held in an array so the task can cancel itself from inside its own lambda.
        int[] job = new int[1];
        // the keeper task stops once none of the woken mobs is still valid.
        job[0] = org.bukkit.Bukkit.getScheduler().scheduleSyncRepeatingTask(plugin, () -> {
            boolean alive = false;
            for (Entity e : woke) {
                if (!e.isValid()) continue;
                alive = true;
                if (!inLot(lot, e.getLocation())) {
                    Location back = home.get(e.getUniqueId());
                    if (back != null) e.teleport(back);   // back to its post, AI still on
                }
            }
            if (!alive) org.bukkit.Bukkit.getScheduler().cancelTask(job[0]);
        }, 40L, 40L);
        return woke.size();
    }

    private static boolean inLot(int[] b, Location at) {
        return at != null && at.getBlockX() >= b[0] && at.getBlockX() <= b[3]
                && at.getBlockY() >= b[1] && at.getBlockY() <= b[4]
                && at.getBlockZ() >= b[2] && at.getBlockZ() <= b[5];
    }

    /** remove every agent-placed mob in the world. */
    static void despawnMobs(org.bukkit.World w) {
        for (Entity e : w.getEntities())
            if (e.getScoreboardTags().contains(MOB_TAG)) e.remove();
    }

    // --- facing from a step ---
    private static Facing of(int fx, int fz) {
        // z wins on a diagonal: (1,-1) faces NORTH. (0,0) falls through to WEST.
        if (fz < 0) return Facing.NORTH;
        if (fz > 0) return Facing.SOUTH;
        return (fx > 0) ? Facing.EAST : Facing.WEST;
    }

    /** confine this agent to a box (anything outside is skipped). */
    void bounds(int x0, int y0, int z0, int x1, int y1, int z1) {
        // The corners may be given in any order. The bounds are inclusive on every axis.
        bx0 = Math.min(x0, x1); bx1 = Math.max(x0, x1);
        by0 = Math.min(y0, y1); by1 = Math.max(y0, y1);
        bz0 = Math.min(z0, z1); bz1 = Math.max(z0, z1);
        bounded = true;
    }

    int x() { return x; } int y() { return y; } int z() { return z; }
    Facing facing() { return facing; }
    /**
     * This is the block corner. centre() adds 0.5 on x and z and the facing yaw.
     */
    Location location() { return new Location(world, x, y, z); }

    private Location centre() {
        return new Location(world, x + 0.5, y, z + 0.5, facing.yaw(), 0);
    }

    private void refresh() {
        if (!alive()) return;
        Location at = centre();
        for (BlockDisplay bd : parts) if (bd.isValid()) bd.teleport(at);
    }

    String describe() {
        return "x=" + x + " y=" + y + " z=" + z + " facing=" + facing;
    }

    QuestPlugin plugin() { return plugin; }
    static void log(QuestPlugin plugin, String msg) {
        org.bukkit.Bukkit.getLogger().info("[prog] " + msg);
    }
}
