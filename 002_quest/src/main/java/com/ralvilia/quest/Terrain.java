/*
 * Static block operations on a world for building sites. flatten, sealWater and erase reshape a
 * rectangle, writing with setType and physics off. wetShare, skyShare and spread measure ground
 * before a site is chosen, and readyArea lets a caller check first that measuring will not
 * generate chunks. groundY, standY, canStand and headroom find where feet can go. evacuate uses
 * groundY without a player to set players down on open ground just outside a rectangle.
 */
package com.ralvilia.quest;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.Tag;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.entity.Player;

/**
 * 地ならしと 地形の ものさし。
 * Levels pads for builds and measures ground (height, water, sky) for the site pickers.
 * Rectangles are given by their north-west corner (x,z), width along x and depth along z.
 */
final class Terrain {
    private Terrain() {}

    /** A column counts as covered when something stands this many blocks over the base. */
    private static final int SKY_CLEAR = 4;
    /** How far above or below a player groundY looks for a floor near the player's feet. */
    private static final int NEAR = 8;

    /**
     * Levels a pad: air from grade y up to y+clearUp, the floor at y-1 set to {@code top} (when top is
     * null the floor is kept and only filled where it is air or liquid), then {@code fill} from y-2
     * down at most fillDown blocks through air or liquid, stopping at the first solid block.
     */
    static void flatten(World w, int x, int z, int wd, int dp, int y, int clearUp, int fillDown,
                        Material top, Material fill) {
        // yTop is capped one below the world's height limit so the air loop never leaves the
        // world; yLow stops filling at the world floor.
        int yTop = Math.min(y + clearUp, w.getMaxHeight() - 1), yLow = w.getMinHeight();
        for (int i = 0; i < wd; i++)
            for (int j = 0; j < dp; j++) {
                // Air is written with physics off, so neighbouring sand or water is not updated
                // block by block while the pad is cut.
                for (int k = y; k <= yTop; k++) w.getBlockAt(x + i, k, z + j).setType(Material.AIR, false);
                Block floor = w.getBlockAt(x + i, y - 1, z + j);
                // With top given, the floor is replaced whatever it was. Without it, only an open
                // floor is filled, and with fill rather than top.
                if (top != null) floor.setType(top, false);
                else if (open(floor)) floor.setType(fill, false);
                // Example with y = 64 and fillDown = 3: k runs 62, 61, 60; the floor at 63 is not
                // counted. The first solid block ends the column, so air below a solid layer
                // stays.
                for (int k = y - 2; k > y - 2 - fillDown && k >= yLow; k--) {
                    Block b = w.getBlockAt(x + i, k, z + j);
                    if (!open(b)) break;
                    b.setType(fill, false);
                }
            }
    }

    /** Air or liquid: what flatten may fill. */
    private static boolean open(Block b) { return b.isEmpty() || b.isLiquid(); }

    /**
     * 堤防: replaces liquid under the pad and in a one-block ring round it with {@code m}, from grade y
     * down to depth blocks below the floor, so water cannot flow onto the pad.
     */
    static void sealWater(World w, int x, int z, int wd, int dp, int y, int depth, Material m) {
        // i and j run from -1 to wd and dp to take in the ring: wd = 3 gives i = -1..3, five
        // columns. k runs from y down to y-1-depth, so y = 64 with depth 2 covers 64 to 61.
        for (int i = -1; i <= wd; i++)
            for (int j = -1; j <= dp; j++)
                for (int k = y; k >= y - 1 - depth; k--) {
                    Block b = w.getBlockAt(x + i, k, z + j);
                    if (b.isLiquid()) b.setType(m, false);
                }
    }

    /** Gives a flattened plot back as plain ground: everything on it cleared, a grass floor. */
    static void erase(World w, int x, int z, int wd, int dp, int y, int clearUp, int fillDown) {
        // Always sets a grass floor and fills open space below it with dirt.
        flatten(w, x, z, wd, dp, y, clearUp, fillDown, Material.GRASS_BLOCK, Material.DIRT);
    }

    /** Share (0..1) of the rectangle's columns whose top block is a liquid. */
    static double wetShare(World w, int x, int z, int wd, int dp) {
        int wet = 0, n = 0;
        for (int i = 0; i < wd; i++)
            for (int j = 0; j < dp; j++) {
                n++;
                // Only the topmost block is tested, so water under leaves or another block counts
                // as dry.
                if (w.getBlockAt(x + i, w.getHighestBlockYAt(x + i, z + j), z + j).isLiquid()) wet++;
            }
        // An empty rectangle (wd or dp of 0 or less) gives 0 rather than NaN.
        return n == 0 ? 0 : wet / (double) n;
    }

    /** True when every chunk under the rectangle is already generated, so measuring it generates nothing. */
    static boolean readyArea(World w, int x, int z, int wd, int dp) {
        // >> floors negatives too: x = -1 lies in chunk -1.
        for (int cx = x >> 4; cx <= (x + Math.max(1, wd) - 1) >> 4; cx++)
            for (int cz = z >> 4; cz <= (z + Math.max(1, dp) - 1) >> 4; cz++)
                if (!w.isChunkGenerated(cx, cz)) return false;
        // Reached only when every chunk was generated. Through Math.max(1, …), a zero or negative
        // width or depth still checks the chunk holding (x,z).
        return true;
    }

    /**
     * Feet height at the column. Without a player it is the surface (leaves and plants skipped, water
     * is stood on). With a player whose feet are well below that surface (a cave, a house) it is the
     * nearest floor around the player's height, when there is one.
     */
    static int groundY(World w, int x, int z, Player p) {
        // Steps down from the highest block past leaves and passable blocks. Liquids are not
        // skipped, so on water the feet land one above its surface.
        int y = w.getHighestBlockYAt(x, z);
        while (y > w.getMinHeight() && skip(w.getBlockAt(x, y, z), false)) y--;
        int surface = y + 1;
        // With no player, or a player in another world, the surface is used.
        if (p == null || !w.equals(p.getWorld())) return surface;
        int py = p.getLocation().getBlockY();
        // A player at most two blocks below the surface, or above it, gets the surface. With
        // surface 70, py 68 returns 70, and py 60 goes on to the search.
        if (surface <= py + 2) return surface;
        // At each distance the floor below is tried before the one above, so the lower of two
        // equally near floors wins. If nothing is found within NEAR blocks either way, the surface
        // is used.
        for (int d = 0; d <= NEAR; d++) {
            if (canStand(new Location(w, x, py - d, z))) return py - d;
            if (canStand(new Location(w, x, py + d, z))) return py + d;
        }
        return surface;
    }

    /** Surface feet height for the site scan, standing on the bottom under water. */
    static int standY(World w, int x, int z) {
        // Same downward walk as groundY, but liquids are skipped too, so under water the feet
        // stand on the bed.
        int y = w.getHighestBlockYAt(x, z);
        while (y > w.getMinHeight() && skip(w.getBlockAt(x, y, z), true)) y--;
        return y + 1;
    }

    /** Blocks the ground search looks through: leaves and passable blocks, liquids only when asked. */
    private static boolean skip(Block b, boolean liquid) {
        // Liquids are decided first, so only the flag governs them whatever isPassable says.
        if (b.isLiquid()) return liquid;
        return b.isPassable() || Tag.LEAVES.isTagged(b.getType());
    }

    /** Whether a player fits at this block position: open, dry feet and head over a solid block. */
    static boolean canStand(Location at) {
        World w = at.getWorld();
        // A location without a world cannot be tested and is refused.
        if (w == null) return false;
        int x = at.getBlockX(), y = at.getBlockY(), z = at.getBlockZ();
        Block feet = w.getBlockAt(x, y, z);
        Block head = w.getBlockAt(x, y + 1, z);
        Block below = w.getBlockAt(x, y - 1, z);
        Material bm = below.getType();
        // Fences, walls and gates are not passable but are taller than a block, so standing on them is
        // refused.
        if (Tag.FENCES.isTagged(bm) || Tag.WALLS.isTagged(bm) || Tag.FENCE_GATES.isTagged(bm)) return false; // 柵や壁の上には立たせない
        // Needs open, non-liquid space at feet and head over a solid block.
        return feet.isPassable() && !feet.isLiquid() && head.isPassable() && !head.isLiquid() && !below.isPassable();
    }

    /** Passable blocks straight above (x,y,z), starting at y, counted up to max. */
    static int headroom(World w, int x, int y, int z, int max) {
        // Stops at max, at the world's height limit, or at the first block that is not passable.
        // With max 3 and two air blocks under stone, the result is 2.
        int n = 0;
        while (n < max && y + n < w.getMaxHeight() && w.getBlockAt(x, y + n, z).isPassable()) n++;
        return n;
    }

    /** 高低差: highest minus lowest ground over a size×size square centred on (cx,cz). */
    static int spread(World w, int cx, int cz, int size) {
        // A size of 0 or less would leave lo and hi at their extremes, so 0 is returned first.
        if (size <= 0) return 0;
        // For an even size the square reaches one block further to the negative side: size 4
        // around cx = 10 covers 8..11.
        int x0 = cx - size / 2, z0 = cz - size / 2, lo = Integer.MAX_VALUE, hi = Integer.MIN_VALUE;
        for (int i = 0; i < size; i++)
            for (int j = 0; j < size; j++) {
                // standY is used, so water columns count at their bed. Heights from 63 to 66 give
                // a spread of 3.
                int y = standY(w, x0 + i, z0 + j);
                lo = Math.min(lo, y);
                hi = Math.max(hi, y);
            }
        return hi - lo;
    }

    /**
     * Share (0..1) of the rectangle's columns covered over base y: trees, cliffs or overhangs whose
     * top block stands {@link #SKY_CLEAR} or more above it.
     */
    static double skyShare(World w, int x, int z, int wd, int dp, int y) {
        int covered = 0, n = 0;
        for (int i = 0; i < wd; i++)
            for (int j = 0; j < dp; j++) {
                n++;
                // The raw highest block is compared with y + SKY_CLEAR: with base 64, a top at 68
                // counts as covered and one at 67 does not.
                if (w.getHighestBlockYAt(x + i, z + j) >= y + SKY_CLEAR) covered++;
            }
        // An empty rectangle gives 0 rather than NaN.
        return n == 0 ? 0 : covered / (double) n;
    }

    /**
     * Moves every player standing inside the rectangle x0..x1, z0..z1 (inclusive) out over its nearest
     * edge, margin blocks past it, onto the ground there, keeping the way they face.
     */
    static void evacuate(World w, int x0, int z0, int x1, int z1, int margin) {
        // Only players in world w are looked at.
        for (Player p : w.getPlayers()) {
            Location l = p.getLocation();
            int bx = l.getBlockX(), bz = l.getBlockZ();
            if (bx < x0 || bx > x1 || bz < z0 || bz > z1) continue;
            // Ties between edges go to west, then east, then north, then south. Example: rectangle
            // x 0..9, z 0..9, player at (2,5), margin 2. West 2 is the least, so the player goes
            // to x = -2.
            int west = bx - x0, east = x1 - bx, north = bz - z0, south = z1 - bz;
            int m = Math.min(Math.min(west, east), Math.min(north, south));
            int nx = bx, nz = bz;
            if (m == west) nx = x0 - margin;
            else if (m == east) nx = x1 + margin;
            else if (m == north) nz = z0 - margin;
            else nz = z1 + margin;
            // groundY is called without a player, so the drop point is the surface height. The
            // +0.5 puts the player in the middle of the block.
            p.teleport(new Location(w, nx + 0.5, groundY(w, nx, nz, null), nz + 0.5, l.getYaw(), l.getPitch()));
        }
    }
}
