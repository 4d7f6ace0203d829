package com.ralvilia.quest;

import java.io.File;
import java.nio.file.Files;
import java.util.LinkedHashMap;
import java.util.Map;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.block.data.type.Sign;
import org.bukkit.block.sign.Side;
import org.bukkit.block.sign.SignSide;
import org.bukkit.entity.Player;
import org.bukkit.util.Vector;

/**
 * The English town: a grid of flattened plots where the English builds are placed, each
 * build in its own slot with a sign in front of it. The layout is saved to a small
 * tab-separated file.
 */
final class EnTown {

    /** Distance between plot origins. */
    static final int SPACING = 32;
    /** Width of the path along a plot's west and north edges. */
    static final int ROAD = 3;
    /** Plots per row before the town steps to the next row. */
    static final int COLS = 6;
    /** Usable length of a plot's pocket for builds. */
    static final int LOT = 29;
    /** The front yard under every house. */
    private static final int FRONT_YARD = 4;
    /** Blocks cleared above grade when a plot is flattened. */
    private static final int CLEAR_UP = 15;
    /** Blocks filled below grade when a plot is flattened. */
    private static final int FILL_DOWN = 16;
    /** A build this low (or a front row this low) lets a second row open behind it. */
    static final int LOW_BEHIND = 2;

    private final QuestPlugin plugin;
    private final File file;
    private Location origin;
    private int plotCount;
    /** Episode key → plot number, in creation order. */
    private final Map<String, Integer> plotOf = new LinkedHashMap<>();
    /**
     * Per plot: {x, z, row depth, row height, height ahead}. {@code x} and {@code z} are the
     * next slot's offsets in the pocket, {@code row depth} and {@code row height} the deepest
     * and tallest build in the current row, {@code height ahead} the tallest build in the
     * rows in front of it.
     */
    private final Map<Integer, int[]> cursor = new LinkedHashMap<>();
    /** The most recently reserved slot: {x, z, width, row z offset}. */
    private int[] lastSlot;
    private Location lastView;
    /** Height of the most recently reserved build. */
    private int lastHeight;

    EnTown(QuestPlugin plugin, File file) {
        this.plugin = plugin;
        this.file = file;
        load();
    }

    /** The X/Z bounds of the whole English site (with a 4-block margin) in a world, or null. */
    int[] siteBox(World w) {
        if (origin == null || origin.getWorld() == null || !origin.getWorld().equals(w)) {
            return null;
        }
        int x = origin.getBlockX();
        int z = origin.getBlockZ();
        // The X extent covers COLS plots of SPACING (192 blocks). The Z extent 416 is the depth
        // requested from buildSpot in reserve.
        return new int[]{x - 4, z - 4, x + COLS * SPACING + 4, z + 416 + 4};
    }

    /** Whether the town exists at all. */
    boolean hasTown() {
        return origin != null && origin.getWorld() != null;
    }

    /** A point in the middle of the town. Null before the town is placed. */
    Location townCentre() {
        // Halfway across the six columns (96 blocks) and 64 blocks in along Z.
        return origin == null ? null : origin.clone().add(COLS * SPACING / 2.0, 0, 64.0);
    }

    /**
     * Reserve a slot for the next English build. An episode's builds share its plot while
     * they fit; an oversized build, or one that no longer fits, gets a fresh plot. The town
     * is (re)placed near the online player when it has no origin in that player's world.
     */
    Location reserve(String epKey, int needW, int needD, int height) {
        // Only the first online player counts for placing the town.
        Player p = plugin.getServer().getOnlinePlayers().stream().findFirst().orElse(null);
        if (origin == null || origin.getWorld() == null
                || (p != null && !origin.getWorld().equals(p.getWorld()))) {
            if (p == null) {
                return null;                 // nobody online to place the town near
            }
            // Placing a new origin forgets all plots and cursors, but no blocks of the old town
            // are removed.
            origin = plugin.buildSpot(14, 416, "en");
            plotCount = 0;
            plotOf.clear();
            cursor.clear();
        }
        World w = origin.getWorld();
        int front = frontYard(height);
        // Anything too big for a shared pocket takes its own plot.
        boolean solo = solo(needW, needD, height);
        // A solo build always opens a new plot, and that plot then replaces the episode's recorded
        // one.
        int plot = plotOf.containsKey(epKey) && !solo ? plotOf.get(epKey) : newPlot(w, epKey);
        int[] cur = cursor.computeIfAbsent(plot, k -> freshCursor());
        int oy = origin.getBlockY();
        int tries = 0;
        int sx, sz;
        while (true) {
            // A fresh plot always has room, because makeRoom accepts the first slot of an empty
            // cursor.
            if (!makeRoom(cur, needW, needD, height, front)) {
                plot = newPlot(w, epKey);
                cur = cursor.computeIfAbsent(plot, k -> freshCursor());
            }
            sx = plotX(plot) + ROAD + cur[0];
            sz = plotZ(plot) + ROAD + front + cur[1];
            // At most 12 clear checks (24 blocks of sliding) are made. After that the last slot is
            // used even if blocked.
            if (tries++ >= 12 || isClear(w, sx, sz, needW, needD, oy)) {
                break;
            }
            cur[0] += 2;                     // slot blocked; slide right
        }
        // This row's Z offset is kept so standZ can step back from the row's front edge.
        int row = cur[1];
        advance(cur, needW, needD, height);
        lastSlot = new int[]{sx, sz, needW, row};
        lastHeight = height;
        // The file is rewritten on every reservation.
        save();
        return new Location(w, sx, oy, sz);
    }

    /** Teleport the player in front of the most recently reserved slot on this episode's plot. */
    void showPlot(String epKey) {
        Integer plot = plotOf.get(epKey);
        if (plot == null) {
            return;
        }
        if (origin == null || lastSlot == null) {
            return;                       // nothing has been placed yet
        }
        Player p = plugin.getServer().getOnlinePlayers().stream().findFirst().orElse(null);
        if (p == null) {
            return;
        }
        World w = origin.getWorld();
        int ox = plotX(plot);
        int oz = plotZ(plot);
        int oy = origin.getBlockY();
        double sx = standX(lastSlot[0], lastSlot[2]);
        double sz = standZ(oz, lastSlot[1], lastSlot[3], lastHeight);
        // Look up at tall builds, down at flat ones.
        float pitch = lastHeight >= 9 ? -12f : lastHeight <= 2 ? 28f : 10f;
        // If the stand is blocked, slide sideways within the plot.
        Location stand = openSpot(w, new Location(w, sx, oy, sz, 0, pitch), ox);
        p.teleport(stand);
        // Clears leftover motion so the player stays on the stand.
        p.setVelocity(new Vector(0, 0, 0));
        lastView = stand;
    }

    /** Where the player was last placed by {@link #showPlot}. */
    Location lastView() {
        return lastView;
    }

    /**
     * Put a sign in front of the most recently reserved slot, showing the English text,
     * the Japanese text and a tag.
     */
    void signLastSlot(String en, String ja, String tag) {
        if (lastSlot == null) {
            return;
        }
        if (origin == null) {
            return;
        }
        World w = origin.getWorld();
        int oy = origin.getBlockY();
        // Centred on the slot's width, two blocks in front of it.
        int sx = lastSlot[0] + lastSlot[2] / 2;
        int sz = lastSlot[1] - 2;
        // A flat build may cover the spot in front of it: move the sign to either side,
        // onto open air over solid ground.
        if (lastHeight <= LOW_BEHIND) {
            // The offset is at least 2 blocks and always past half the build's width.
            int off = Math.max(2, lastSlot[2] / 2 + 1);
            for (int cand : new int[]{sx - off, sx + off}) {
                Block c = w.getBlockAt(cand, oy, sz);
                if (c.getType().isAir() && w.getBlockAt(cand, oy - 1, sz).getType().isSolid()) {
                    sx = cand;
                    break;
                }
            }
        }
        Block b = w.getBlockAt(sx, oy, sz);
        // An existing sign may be overwritten, so signing the same slot again replaces its text.
        if (!b.isPassable() && b.getType() != Material.OAK_SIGN) {
            return;                       // spot is taken by something solid
        }
        Sign sd = (Sign) Material.OAK_SIGN.createBlockData();
        sd.setRotation(BlockFace.NORTH);
        // Physics is off so placing the sign triggers no neighbouring block updates.
        b.setBlockData(sd, false);
        if (b.getState() instanceof org.bukkit.block.Sign s) {
            SignSide f = s.getSide(Side.FRONT);
            f.setLine(0, plain(en));
            f.setLine(1, plain(ja));
            f.setLine(2, plain(tag));
            // Waxed so players cannot edit it.
            s.setWaxed(true);
            s.update(true, false);
        }
    }

    /**
     * Text for a sign line: ruby annotations reduced to their reading, emoji and arrows
     * removed, a leading action verb dropped, cut to 15 characters.
     */
    private static String plain(String s) {
        if (s == null) {
            return "";
        }
        // ｜漢字《かんじ》 becomes the reading only.
        String t = s.replaceAll("｜[^｜《》]+《([^》]*)》", "$1")
                .replace("｜", "")
                .replaceAll("[\\x{1F000}-\\x{1FAFF}\\x{2600}-\\x{27BF}\\x{2B00}-\\x{2BFF}\\x{FE0F}\\x{2190}-\\x{21FF}]", "")
                .trim();
        // Drop only the leading verb ("build wishing well" → "wishing well").
        for (String verb : new String[]{"build ", "plant ", "make ", "spawn ", "go to "}) {
            if (t.toLowerCase().startsWith(verb)) {
                t = t.substring(verb.length());
                break;
            }
        }
        // Each line is kept to at most 15 characters.
        return t.length() > 15 ? t.substring(0, 15) : t;
    }

    /** Samples every second column of the footprint; the two blocks at and above grade must be passable. */
    private boolean isClear(World w, int sx, int sz, int wdt, int dpt, int oy) {
        // Only even offsets are tested, so a build only one block off the sampled columns is not
        // seen.
        for (int i = 0; i < wdt; i += 2) {
            for (int j = 0; j < dpt; j += 2) {
                for (int k = 0; k <= 1; k++) {
                    if (!w.getBlockAt(sx + i, oy + k, sz + j).isPassable()) {
                        return false;
                    }
                }
            }
        }
        return true;
    }

    private int newPlot(World w, String epKey) {
        // Plots are numbered in order and laid out row by row, COLS per row.
        int plot = plotCount++;
        plotOf.put(epKey, plot);
        prepare(w, plot);
        return plot;
    }

    private int plotX(int plot) {
        return origin.getBlockX() + (plot % COLS) * SPACING;
    }

    private int plotZ(int plot) {
        return origin.getBlockZ() + (plot / COLS) * SPACING;
    }

    /** The front yard before a build: deeper for taller builds, between 3 and 14 blocks. */
    static int frontYard(int height) {
        // Example: height 5 gives a 7-block yard; height 0 gives 3 (ROAD).
        return Math.max(ROAD, Math.min(14, height + 2));
    }

    /** How far the viewing stand keeps back from a build, by height: between 4 and 17. */
    static double standBack(int height) {
        // Example: height 10 gives 13 blocks.
        return Math.max(4, Math.min(height + 3, 17));
    }

    /** Whether a build is too big to share a plot and needs one of its own. */
    static boolean solo(int needW, int needD, int height) {
        return needW > 27 || needD > 27 || height >= 9;
    }

    /** A plot's empty pocket cursor: {x, z, row depth, row height, height ahead}. */
    static int[] freshCursor() {
        return new int[]{0, 0, 0, 0, 0};
    }

    /**
     * Make room in the cursor for a build: left to right along the row; when the row is
     * full, a second row opens behind it only if the build and everything in front are
     * low. Returns false when the plot has no room left.
     */
    static boolean makeRoom(int[] cur, int needW, int needD, int height, int front) {
        boolean low = height <= LOW_BEHIND;
        // Once a rear row exists, it takes only low builds, and only while everything ahead is
        // low.
        if (cur[1] > 0 && (!low || cur[4] > LOW_BEHIND)) {
            return false;                 // a rear row only takes low builds
        }
        // The first build in an empty plot is always accepted, even if wider than LOT.
        if (cur[0] + needW > LOT && !(cur[0] == 0 && cur[1] == 0)) {
            int ahead = Math.max(cur[3], cur[4]);
            // The new row, placed two blocks behind the deepest build, must still fit before the
            // plot's back edge. Example: depth 5, need 4, front 3 → 0+5+2+4=11 ≤ 26.
            if (low && ahead <= LOW_BEHIND && cur[1] + cur[2] + 2 + needD <= LOT - front) {
                // The tallest height of the rows in front is carried into the new row.
                cur[4] = ahead;                       // open a row behind
                cur[1] += cur[2] + 2;
                cur[0] = 0;
                cur[2] = 0;
                cur[3] = 0;
                return true;
            }
            return false;
        }
        return true;
    }

    /** Commit a build's dimensions to the cursor. */
    static void advance(int[] cur, int needW, int needD, int height) {
        // Builds in a row are two blocks apart.
        cur[0] += needW + 2;
        cur[2] = Math.max(cur[2], needD);
        cur[3] = Math.max(cur[3], height);
    }

    /** X of the viewing stand: centred on the build's width. */
    static double standX(int slotX, int needW) {
        return slotX + needW / 2.0 + 0.5;
    }

    /** Z of the viewing stand: {@link #standBack} in front of the row, but not outside the plot. */
    static double standZ(int plotZ, int slotZ, int row, int height) {
        return Math.max(plotZ + 0.5, slotZ - row - standBack(height));
    }

    /**
     * Returns the stand if its column is open; otherwise the nearest open column to either
     * side within the plot, or the original stand if there is none.
     */
    private Location openSpot(World w, Location stand, int plotX) {
        int y = stand.getBlockY();
        int z = stand.getBlockZ();
        if (open(w, stand.getBlockX(), y, z)) {
            return stand;
        }
        for (int d = 1; d < SPACING; d++) {
            for (int sgn : new int[]{-1, 1}) {
                int x = stand.getBlockX() + sgn * d;
                // Stay inside this plot's columns.
                if (x >= plotX && x < plotX + SPACING && open(w, x, y, z)) {
                    plugin.getLogger().info("[entown] 見物の立ち位置が ふさがっていたので 横へ "
                            + (sgn * d) + "マス ずらした");
                    Location s = stand.clone();
                    s.setX(x + 0.5);
                    return s;
                }
            }
        }
        plugin.getLogger().warning("[entown] 見物の立ち位置が ふさがっていて、道の上に 空きが 見つからなかった");
        return stand;
    }

    /** Whether the 16 blocks from y upward in this column are all passable. */
    private static boolean open(World w, int x, int y, int z) {
        // The 16 blocks checked cover the height cleared above grade when a plot is flattened.
        for (int k = 0; k <= CLEAR_UP; k++) {
            if (!w.getBlockAt(x, y + k, z).isPassable()) {
                return false;
            }
        }
        return true;
    }

    /** Prepare a fresh plot: flatten it, lay the path along its west and north edges and add a lantern post. */
    private void prepare(World w, int plot) {
        int ox = plotX(plot);
        int oz = plotZ(plot);
        int oy = origin.getBlockY();
        // Plots are SPACING wide, so neighbouring flattened areas touch with no gap.
        Terrain.flatten(w, ox, oz, SPACING, SPACING, oy, CLEAR_UP, FILL_DOWN,
                Material.GRASS_BLOCK, Material.STONE);
        for (int i = 0; i < SPACING; i++) {
            for (int j = 0; j < SPACING; j++) {
                // The first three columns and rows (ROAD) are the west and north paths, laid at
                // grade level.
                if (i < ROAD || j < ROAD) {
                    w.getBlockAt(ox + i, oy - 1, oz + j).setType(Material.DIRT_PATH, false);
                }
            }
        }
        // Lantern on a two-high fence post at the north-west corner.
        w.getBlockAt(ox + 1, oy, oz + 1).setType(Material.OAK_FENCE, false);
        w.getBlockAt(ox + 1, oy + 1, oz + 1).setType(Material.OAK_FENCE, false);
        w.getBlockAt(ox + 1, oy + 2, oz + 1).setType(Material.LANTERN, false);
    }

    /** Clear every plot to air and forget the town. */
    void resetTown() {
        if (origin != null && origin.getWorld() != null) {
            World w = origin.getWorld();
            int oy = origin.getBlockY();
            for (int plot = 0; plot < plotCount; plot++) {
                int ox = plotX(plot);
                int oz = plotZ(plot);
                for (int i = 0; i < SPACING; i++) {
                    for (int j = 0; j < SPACING; j++) {
                        // This clears the grade layer and the cleared space above it. The fill
                        // below grade is left in place.
                        for (int k = -1; k <= CLEAR_UP; k++) {
                            w.getBlockAt(ox + i, oy + k, oz + j).setType(Material.AIR, false);
                        }
                    }
                }
            }
        }
        origin = null;
        plotCount = 0;
        plotOf.clear();
        cursor.clear();
        lastSlot = null;
        lastView = null;
        lastHeight = 0;
        // Writes a file with no lines, so the next load starts empty.
        save();
    }

    private void save() {
        try {
            if (!plugin.getDataFolder().exists()) {
                plugin.getDataFolder().mkdirs();
            }
            StringBuilder sb = new StringBuilder();
            if (origin != null && origin.getWorld() != null) {
                sb.append("origin\t").append(origin.getWorld().getName())
                        .append('\t').append(origin.getBlockX()).append('\t').append(origin.getBlockY())
                        .append('\t').append(origin.getBlockZ()).append('\t').append(plotCount).append('\n');
            }
            for (Map.Entry<String, Integer> e : plotOf.entrySet()) {
                // A plot with no cursor is saved as an empty cursor.
                int[] c = cursor.getOrDefault(e.getValue(), freshCursor());
                sb.append("plot\t").append(e.getKey()).append('\t').append(e.getValue())
                        .append('\t').append(c[0]).append('\t').append(c[1])
                        .append('\t').append(c[2]).append('\t').append(c[3]).append('\t').append(c[4]).append('\n');
            }
            // The whole file is replaced on each save.
            Files.writeString(file.toPath(), sb.toString());
        } catch (Exception e) {
            plugin.getLogger().warning("could not save the English town: " + e);
        }
    }

    private void load() {
        try {
            if (!file.exists()) {
                return;
            }
            for (String line : Files.readAllLines(file.toPath())) {
                // A limit of -1 keeps trailing empty fields, so the field count matches the line.
                String[] p = line.split("\t", -1);
                if (p.length >= 6 && "origin".equals(p[0])) {
                    World w = plugin.getServer().getWorld(p[1]);
                    // An origin in an unknown world is skipped, but plot lines are still loaded.
                    if (w == null) {
                        continue;
                    }
                    origin = new Location(w, Integer.parseInt(p[2]), Integer.parseInt(p[3]), Integer.parseInt(p[4]));
                    plotCount = Integer.parseInt(p[5]);
                } else if (p.length >= 6 && "plot".equals(p[0])) {
                    int plot = Integer.parseInt(p[2]);
                    plotOf.put(p[1], plot);
                    int x = Integer.parseInt(p[3]);
                    int z = Integer.parseInt(p[4]);
                    int d = Integer.parseInt(p[5]);
                    // Older lines carry no heights: treat them as unknown (high), so no
                    // rear row opens on such a plot.
                    cursor.put(plot, p.length >= 8
                            ? new int[]{x, z, d, Integer.parseInt(p[6]), Integer.parseInt(p[7])}
                            : new int[]{x, z, d, UNKNOWN_HIGH, z > 0 ? UNKNOWN_HIGH : 0});
                }
            }
        } catch (Exception e) {
            // A bad line stops the load; lines read before it stay loaded.
            plugin.getLogger().warning("could not load the English town: " + e);
        }
    }

    /** Stand-in height for cursors loaded without recorded heights. */
    private static final int UNKNOWN_HIGH = 99;
}
