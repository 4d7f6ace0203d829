// Stand-in of the Paper API: a plain in-memory version of what the plug-in calls.
package org.bukkit.block;

import java.util.Set;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.data.BlockData;
import org.bukkit.inventory.Inventory;

/** One block position of a world; what is there is kept by the world. */
public final class Block {
    private static final Set<Material> REPLACEABLE = Set.of(Material.AIR, Material.CAVE_AIR, Material.WATER,
            Material.LAVA, Material.FERN, Material.DEAD_BUSH, Material.SNOW, Material.FIRE, Material.SOUL_FIRE);

    private final World world;
    private final int x, y, z;

    public Block(World world, int x, int y, int z) {
        this.world = world;
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public World getWorld() { return world; }
    public int getX() { return x; }
    public int getY() { return y; }
    public int getZ() { return z; }
    public Location getLocation() { return new Location(world, x, y, z); }
    public Material getType() { return world.typeAt(x, y, z); }
    public BlockData getBlockData() { return world.dataAt(x, y, z).clone(); }

    /**
     * applyPhysics is ignored here and in setBlockData, so no neighbour updates happen, unlike
     * Paper.
     */
    public void setType(Material type, boolean applyPhysics) {
        if (getType() != type) world.setDataAt(x, y, z, type.createBlockData());
    }

    public void setBlockData(BlockData data, boolean applyPhysics) { world.setDataAt(x, y, z, data.clone()); }

    public Block getRelative(int dx, int dy, int dz) { return world.getBlockAt(x + dx, y + dy, z + dz); }
    public Block getRelative(BlockFace face) { return getRelative(face.getModX(), face.getModY(), face.getModZ()); }

    public boolean isEmpty() { return getType().isAir(); }
    public boolean isLiquid() { return getType() == Material.WATER || getType() == Material.LAVA; }
    public boolean isPassable() { return !getType().isSolid(); }
    /**
     * Only this fixed set counts here, where Paper asks each material's own replaceable property,
     * so plants such as tall grass or vines differ.
     */
    public boolean isReplaceable() { return REPLACEABLE.contains(getType()); }

    /** A snapshot of the block; signs and containers get their own kinds. */
    public BlockState getState() {
        // Only signs and these five containers get their own state kind; a furnace or hopper gets
        // a plain BlockState here, unlike Paper.
        String n = getType().name();
        if (n.endsWith("_SIGN")) return new Sign(this);
        int size = switch (n) {
            case "CHEST", "BARREL" -> 27;
            case "DISPENSER" -> 9;
            case "SMOKER", "BLAST_FURNACE" -> 3;
            default -> 0;
        };
        if (size > 0) return new Container(this, world.tileAt(x, y, z, Inventory.class, () -> new Inventory(null, size)));
        return new BlockState(this);
    }

    @Override
    public boolean equals(Object o) { return o instanceof Block b && b.world == world && b.x == x && b.y == y && b.z == z; }

    @Override
    public int hashCode() { return ((x * 31 + y) * 31 + z) * 31 + world.hashCode(); }

    @Override
    public String toString() { return "Block{" + world.getName() + "," + x + "," + y + "," + z + "," + getType() + "}"; }
}
