// Stand-in of the Paper API: a plain in-memory version of what the plug-in calls.
package org.bukkit.block.data;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import org.bukkit.Material;
import org.bukkit.StandIn;
import org.bukkit.block.BlockFace;
import org.bukkit.block.data.type.*;

/**
 * The one in-memory implementation of block data (not part of the real API): a material and its states as
 * name=value text, handed out behind the data interfaces that the material's kind has.
 */
public final class MemBlockData implements Cloneable {
    private static final Set<BlockFace> FLAT = EnumSet.of(BlockFace.NORTH, BlockFace.EAST, BlockFace.SOUTH, BlockFace.WEST);
    private static final Set<String> TURNS_UP = Set.of("OBSERVER", "PISTON", "STICKY_PISTON", "DISPENSER", "END_ROD");
    private static final Set<String> FACING = Set.of("WALL_TORCH", "REDSTONE_WALL_TORCH", "CHEST", "SMOKER",
            "BLAST_FURNACE", "DISPENSER", "OBSERVER", "PISTON", "STICKY_PISTON", "REPEATER", "CARVED_PUMPKIN",
            "JACK_O_LANTERN", "LADDER", "TRIPWIRE_HOOK", "BELL", "CAMPFIRE", "SOUL_CAMPFIRE", "BARREL", "BEEHIVE",
            "BEE_NEST", "END_ROD", "RED_BED", "ATTACHED_MELON_STEM", "ATTACHED_PUMPKIN_STEM");
    private static final Set<String> LIGHTS = Set.of("REDSTONE_LAMP", "REDSTONE_TORCH", "REDSTONE_WALL_TORCH",
            "CAMPFIRE", "SOUL_CAMPFIRE", "SMOKER", "BLAST_FURNACE", "CANDLE");
    private static final Map<String, Integer> MAX_AGE = Map.ofEntries(Map.entry("WHEAT", 7), Map.entry("CARROTS", 7),
            Map.entry("POTATOES", 7), Map.entry("MELON_STEM", 7), Map.entry("PUMPKIN_STEM", 7),
            Map.entry("BEETROOTS", 3), Map.entry("FROSTED_ICE", 3), Map.entry("SUGAR_CANE", 15),
            Map.entry("CACTUS", 15), Map.entry("FIRE", 15), Map.entry("KELP", 25), Map.entry("BAMBOO", 1));

    private final Material material;
    private TreeMap<String, String> states = new TreeMap<>();

    private MemBlockData(Material material) { this.material = material; }

    /** Block data of the material with its default states. */
    public static BlockData create(Material m) {
        MemBlockData d = new MemBlockData(m);
        List<Class<?>> kinds = new ArrayList<>();
        String n = m.name();
        if (n.endsWith("_STAIRS")) kinds.add(Stairs.class);
        else if (n.endsWith("_SLAB")) kinds.add(Slab.class);
        else if (n.endsWith("_TRAPDOOR")) kinds.add(TrapDoor.class);
        else if (n.endsWith("_DOOR")) kinds.add(Door.class);
        else if (n.endsWith("_FENCE_GATE")) kinds.add(Gate.class);
        else if (n.endsWith("_WALL_SIGN")) kinds.add(WallSign.class);
        else if (n.endsWith("_SIGN")) kinds.add(Sign.class);
        else if (n.endsWith("_WALL")) kinds.add(Wall.class);
        else if (n.endsWith("_LEAVES")) kinds.add(Leaves.class);
        else if (n.equals("LANTERN")) kinds.add(Lantern.class);
        else if (n.equals("LEVER") || n.endsWith("_BUTTON")) kinds.add(Switch.class);
        else if (n.endsWith("_FENCE") || n.equals("IRON_BARS") || n.endsWith("GLASS_PANE")) kinds.add(MultipleFacing.class);
        else if (n.equals("ROSE_BUSH")) kinds.add(Bisected.class);
        else if (n.endsWith("_BANNER")) kinds.add(Rotatable.class);
        else if (n.equals("BEEHIVE") || n.equals("BEE_NEST")) kinds.add(Beehive.class);
        if (FACING.contains(n)) kinds.add(Directional.class);
        if (LIGHTS.contains(n)) kinds.add(Lightable.class);
        if (MAX_AGE.containsKey(n)) kinds.add(Ageable.class);
        for (Class<?> k : kinds) d.defaults(k);
        if (kinds.isEmpty()) return StandIn.proxy(d, BlockData.class);
        return (BlockData) StandIn.proxy(d, kinds.get(0), kinds.subList(1, kinds.size()).toArray(new Class<?>[0]));
    }

    /**
     * Only these states are kept, so getAsString omits states Paper writes, such as waterlogged or
     * stair shape.
     */
    private void defaults(Class<?> k) {
        if (Directional.class.isAssignableFrom(k)) states.put("facing", "north");
        if (Bisected.class.isAssignableFrom(k)) states.put("half", "bottom");
        if (k == Door.class || k == TrapDoor.class || k == Gate.class) states.put("open", "false");
        if (k == Slab.class) states.put("type", "bottom");
        if (k == Lantern.class) states.put("hanging", "false");
        if (k == Leaves.class) states.put("persistent", "false");
        if (k == Switch.class) states.put("face", "wall");
        // lit starts false for every lightable, while in the game campfires and redstone torches
        // start lit.
        if (k == Lightable.class) states.put("lit", "false");
        if (k == Ageable.class) states.put("age", "0");
        if (k == Beehive.class) states.put("honey_level", "0");
        // Rotation is kept as a face name, so getAsString writes rotation=south where Paper writes
        // a number from 0 to 15.
        if (k == Rotatable.class || k == Sign.class) states.put("rotation", "south");
        if (k == Wall.class) states.put("up", "true");
        if (k == MultipleFacing.class || k == Wall.class)
            for (BlockFace f : FLAT) states.put(f.name().toLowerCase(Locale.ROOT), k == Wall.class ? "none" : "false");
    }

    /** Parses text like {@code minecraft:oak_stairs[facing=east,half=top]}. */
    public static BlockData parse(String text) {
        int b = text.indexOf('[');
        Material m = Material.matchMaterial(b < 0 ? text : text.substring(0, b));
        if (m == null) throw new IllegalArgumentException("Could not parse data: " + text);
        BlockData data = create(m);
        MemBlockData d = (MemBlockData) StandIn.unwrap(data);
        if (b >= 0)
            for (String kv : text.substring(b + 1, text.lastIndexOf(']')).split(",")) {
                // Any key is accepted without checking, where Paper throws
                // IllegalArgumentException for a state the block does not have.
                String[] p = kv.trim().split("=", 2);
                if (p.length < 2) throw new IllegalArgumentException("Could not parse data: " + text);
                String v = p[1].trim().toLowerCase(Locale.ROOT);
                // upper and lower are stored as top and bottom, so a door parsed from half=upper
                // is written back as half=top, unlike Paper.
                d.states.put(p[0].trim().toLowerCase(Locale.ROOT), v.equals("upper") ? "top" : v.equals("lower") ? "bottom" : v);
            }
        return data;
    }

    public Material getMaterial() { return material; }

    public String getAsString() {
        String id = "minecraft:" + material.name().toLowerCase(Locale.ROOT);
        if (states.isEmpty()) return id;
        StringBuilder sb = new StringBuilder(id).append('[');
        states.forEach((k, v) -> sb.append(sb.charAt(sb.length() - 1) == '[' ? "" : ",").append(k).append('=').append(v));
        return sb.append(']').toString();
    }

    private String get(String key) { return states.get(key); }
    private void set(String key, Object value) { states.put(key.toLowerCase(Locale.ROOT), String.valueOf(value).toLowerCase(Locale.ROOT)); }

    public BlockFace getFacing() { return BlockFace.valueOf(get("facing").toUpperCase(Locale.ROOT)); }
    public void setFacing(BlockFace f) { set("facing", f); }

    public Set<BlockFace> getFaces() {
        Set<BlockFace> s = EnumSet.copyOf(FLAT);
        // DOWN is never added, while in Paper observers, pistons, dispensers and end rods can face
        // all six ways.
        if (TURNS_UP.contains(material.name())) s.add(BlockFace.UP);
        return s;
    }

    public void setHalf(Bisected.Half h) { set("half", h); }
    public void setOpen(boolean open) { set("open", open); }
    public void setType(Slab.Type t) { set("type", t); }
    public void setHanging(boolean hanging) { set("hanging", hanging); }
    public boolean isPersistent() { return Boolean.parseBoolean(get("persistent")); }
    public void setPersistent(boolean persistent) { set("persistent", persistent); }
    public void setAttachedFace(FaceAttachable.AttachedFace f) { set("face", f); }
    public boolean isLit() { return Boolean.parseBoolean(get("lit")); }
    public void setLit(boolean lit) { set("lit", lit); }
    public int getAge() { return Integer.parseInt(get("age")); }
    public void setAge(int age) { set("age", age); }
    public int getMaximumAge() { return MAX_AGE.get(material.name()); }
    public int getHoneyLevel() { return Integer.parseInt(get("honey_level")); }
    public void setHoneyLevel(int level) { set("honey_level", level); }
    public int getMaximumHoneyLevel() { return 5; }
    public void setRotation(BlockFace f) { set("rotation", f); }
    public Set<BlockFace> getAllowedFaces() { return EnumSet.copyOf(FLAT); }
    public void setFace(BlockFace f, boolean on) { set(f.name(), on); }
    public void setHeight(BlockFace f, Wall.Height h) { set(f.name(), h); }
    public void setUp(boolean up) { set("up", up); }

    @Override
    public BlockData clone() {
        BlockData copy = create(material);
        ((MemBlockData) StandIn.unwrap(copy)).states = new TreeMap<>(states);
        return copy;
    }

    @Override
    public boolean equals(Object o) { return o instanceof MemBlockData d && d.material == material && d.states.equals(states); }

    @Override
    public int hashCode() { return material.hashCode() * 31 + states.hashCode(); }

    @Override
    public String toString() { return getAsString(); }
}
