package com.ralvilia.quest;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Hanging;
import org.bukkit.entity.Item;
import org.bukkit.entity.Projectile;

/**
 * A street of plots for programming quests. Each quest gets its own plot, laid out in rows
 * of {@link #COLS} from a corner ({@code origin}); the corner and the plot assignments are
 * saved to a tab-separated file and read back on start.
 */
public final class ProgTown {

    /** Plot grid pitch in blocks. */
    private static final int SPACING = 32;
    /** Width of the dirt path along a plot's two front edges. */
    private static final int ROAD = 3;
    /** Plots to a street row. */
    private static final int COLS = 6;
    /** Depth of a plot's buildable lot. */
    private static final int LOT = SPACING - ROAD;
    /** Default plot width, in grid units. */
    private static final int WIDE = 3;
    /** Buildable width of a plot that is {@code wide} grid units across. */
    private static int lotW(int wide) {
        // For example, width 3 gives 93 blocks and width 1 gives 29, which equals LOT.
        return wide * SPACING - ROAD;
    }
    /** Height cleared above the plot floor. */
    private static final int CLEAR_UP = 40;
    /** Depth levelled below the plot floor. */
    private static final int FILL_DOWN = 16;
    /** How far the home spot sits back from the lot's far edge. */
    private static final int HOME_BACK = 7;

    private final QuestPlugin plugin;
    private final java.io.File file;
    private final String site; // "prog" = general street, "progmachi" = district
    /** Margin around a candidate corner's area. */
    private static final int CORNER_PAD = 2;

    /** Wet share above which a plot or corner counts as being in the water. */
    private static final double WET_OK = 0.15;

    /** The street corner where plot 0 stands; {@code null} until a street is opened. */
    private Location origin;

    /** How many grid units of plots this town has laid out. */
    private int plotCount;

    /** Most plot rows a district reserves. */
    private static final int MACHI_ROWS = 13;

    /** The area this site claims in {@code w}, or null if it has no corner there. */
    int[] siteBox(org.bukkit.World w) {
        if (origin == null || origin.getWorld() == null || !origin.getWorld().equals(w)) return null;
        return isMachi() ? machiArea(origin.getBlockX(), origin.getBlockZ(), reservedRows())
                         : boxAt(origin.getBlockX(), origin.getBlockZ());
    }

    private boolean isMachi() { return "progmachi".equals(site); }

    /** Rows the district reserves: one more than the rows in use (at least two), capped. */
    private int reservedRows() {
        // One spare row beyond those in use, and never fewer than two. For example, plotCount 0 or
        // 6 gives 2 rows, 7 gives 3, and 73 gives 14, capped to 13.
        int rows = plotCount <= 0 ? 2 : (plotCount - 1) / COLS + 2;
        return Math.min(rows, MACHI_ROWS);
    }

    /** The district's area for the given number of rows. */
    private static int[] machiArea(int x, int z, int rows) {
        return new int[]{x - 4, z - 4, x + COLS * SPACING + 4, z + rows * SPACING + 4};
    }

    /** The area a freshly opened site at {@code at} would claim. */
    int[] freshArea(org.bukkit.Location at) {
        return isMachi() ? machiArea(at.getBlockX(), at.getBlockZ(), 2)
                         : boxAt(at.getBlockX(), at.getBlockZ());
    }

    /** The area of the next plot row, when the current rows are exactly full; otherwise null. */
    int[] nextRowArea() {
        // A new row is only needed when plotCount is an exact multiple of COLS. Then r is the
        // index of the next empty row, so plotCount 12 gives row 2, starting 64 blocks past origin
        // z.
        if (origin == null || origin.getWorld() == null || plotCount <= 0 || plotCount % COLS != 0) return null;
        int r = plotCount / COLS;
        int x = origin.getBlockX(), z = origin.getBlockZ() + r * SPACING;
        // No margin on the near z side, because the previous row's area already covers that edge.
        return new int[]{x - 4, z, x + COLS * SPACING + 4, z + SPACING + 4};
    }

    private static int[] boxAt(int x, int z) {
        // A plain street always claims the full 13 rows, the same as a district's cap, whatever
        // its plotCount.
        return new int[]{x - 4, z - 4, x + COLS * SPACING + 4, z + MACHI_ROWS * SPACING + 4};
    }

    /** quest key -> plot number, in the order the plots were laid. */
    private final Map<String, Integer> plotOf = new LinkedHashMap<>();
    /** quest key -> plot width in grid units. */
    private final Map<String, Integer> wideOf = new LinkedHashMap<>();

    /** The corner picked ahead of time by the survey, used when the street opens. */
    private Location reserved;

    ProgTown(QuestPlugin plugin, java.io.File file, String site) {
        this.plugin = plugin;
        this.file = file;
        this.site = site;
        // Worlds must already be loaded, or the saved corner is dropped.
        load();
    }

    /** Log lines carry the site's name ("prog" / "progmachi"). */
    private String tag() { return "[" + site + "] "; }

    boolean hasTown() {
        return origin != null && origin.getWorld() != null;
    }

    /** Town quests get single-width plots, the rest the default width. */
    private static int wideFor(String taskKey) {
        return taskKey != null && taskKey.startsWith("town:") ? 1 : WIDE;
    }

    Location openWorkshop(String taskKey) { return openWorkshop(taskKey, wideFor(taskKey)); }

    /**
     * Opens (or reuses) the plot for {@code taskKey} and returns its home spot, or null if no
     * street could be opened.
     */
    Location openWorkshop(String taskKey, int wide) {
        // Any online player will do; only their world matters. With nobody online, p is null and
        // the world check below is skipped.
        org.bukkit.entity.Player p = plugin.getServer().getOnlinePlayers().stream().findFirst().orElse(null);
        // No street yet, or the player is in another world: open one at the fixed spot,
        // the reserved corner, or a freshly picked corner.
        if (origin == null || origin.getWorld() == null
                || (p != null && !origin.getWorld().equals(p.getWorld()))) {
            // Only the "prog" site has a fixed spot.
            Location fixed = "prog".equals(site) ? plugin.fixedSpot(site, 416) : null;
            // If there is no player and no fixed spot, there is no world to open in. Past this
            // point, p is non-null whenever fixed is null, so p.getWorld() below is reached only
            // with a player.
            if (p == null && fixed == null) return null;
            if (fixed != null) {
                origin = fixed;
            } else if (reserved != null && reserved.getWorld() != null
                    && reserved.getWorld().equals(p.getWorld())
                    && !plugin.siteOverlaps(site, reserved.getWorld(), boxAt(reserved.getBlockX(), reserved.getBlockZ()))) {
                origin = reserved;
                plugin.getLogger().info(tag() + "先に 決めて おいた 角に 広場を 開きます → "
                        + origin.getBlockX() + "," + origin.getBlockY() + "," + origin.getBlockZ());
            } else {
                Location spot = plugin.buildSpot(14.0, 416, site);
                if (spot == null) return null;
                origin = pickCorner(spot);
            }
            // A survey's reservation is used at most once. Moving the street restarts plot
            // numbering from 0.
            reserved = null;
            plotCount = 0;
            plotOf.clear();
        }
        org.bukkit.World w = origin.getWorld();
        // The existing plot is in the water: move the street to a drier corner.
        if (p != null && plotOf.containsKey(taskKey)
                && Terrain.wetShare(w, plotX(plotOf.get(taskKey)), plotZ(plotOf.get(taskKey)),
                        wideOf(taskKey) * SPACING, SPACING) > WET_OK) {
            // buildSpot may return null; pickCorner then returns null and the street stays put.
            Location dry = pickCorner(plugin.buildSpot(14.0, 416, site));
            if (dry != null) {
                plugin.getLogger().info(tag() + "エージェント広場が 水の中だったので 引っ越します: "
                        + origin.getBlockX() + "," + origin.getBlockY() + "," + origin.getBlockZ()
                        + " → " + dry.getBlockX() + "," + dry.getBlockY() + "," + dry.getBlockZ());
                origin = dry;
                w = origin.getWorld();
                if (plotOf.containsKey(taskKey)) {
                    prepare(w, plotOf.get(taskKey), wideOf(taskKey));
                    wideOf.put(taskKey, wide);
                }
            }
        }
        boolean fresh = !plotOf.containsKey(taskKey);
        int plot = fresh ? newPlot(w, taskKey, wide) : plotOf.get(taskKey);
        // An existing plot that is now too narrow gets widened and prepared again.
        if (!fresh && wideOf.getOrDefault(taskKey, 1) < wide) {
            plugin.getLogger().info(tag() + "区画を 横" + wide + "マスぶんに 広げ直します: " + taskKey);
            if (plot + wideOf.getOrDefault(taskKey, 1) < plotCount) {
                // Other plots were laid after this one, so it moves to fresh cells at the end.
                plot = newPlot(w, taskKey, wide);
            } else {
                wideOf.put(taskKey, wide);
                // plotCount must cover the widened plot so later plots are numbered after it.
                plotCount = Math.max(plotCount, plot + wide);
                prepare(w, plot, wide);
            }
        }
        save();
        return home(w, plot, wideOf(taskKey));
    }

    /**
     * Picks the driest readable corner around {@code spot}. Returns {@code null} only if
     * {@code spot} or its world is null.
     */
    private Location pickCorner(Location spot) {
        if (spot == null || spot.getWorld() == null) return null;
        org.bukkit.World w = spot.getWorld();
        List<int[]> cands = corners(w, spot);
        // Candidates whose ground is not generated yet are skipped; the search stops at the
        // first corner that is dry enough.
        Location best = null;
        // 2.0 is above any possible wet share, so it marks "nothing measured yet". The warning at the
        // end relies on this by only warning when bestWet is at most 1.0.
        double bestWet = 2.0;
        int skipped = 0;
        for (int[] c : cands) {
            int x = c[0], z = c[1];
            if (!Terrain.readyArea(w, x - CORNER_PAD, z - CORNER_PAD,
                    WIDE * SPACING + 2 * CORNER_PAD, SPACING + 2 * CORNER_PAD)) {
                skipped++;
                continue;
            }
            double wet = Terrain.wetShare(w, x, z, WIDE * SPACING, SPACING);
            if (wet < bestWet) {
                bestWet = wet;
                best = new Location(w, x, Terrain.groundY(w, x + WIDE * SPACING / 2, z + SPACING / 2, null), z);
            }
            // 2% or less is taken as dry, and later candidates are not read.
            if (bestWet <= 0.02) break; // dry enough — stop walking
        }
        // No candidate readable yet: open on the first one without measuring water.
        if (best == null && !cands.isEmpty()) {
            int x = cands.get(0)[0], z = cands.get(0)[1];
            best = new Location(w, x, Terrain.groundY(w, x + WIDE * SPACING / 2, z + SPACING / 2, null), z);
            plugin.getLogger().warning(tag() + "広場の 候補が まだ 読めないので 水を 測らずに 開きます → "
                    + x + "," + z + "（飛ばした候補 " + skipped + "）");
        } else if (skipped > 0) {
            plugin.getLogger().info(tag() + "広場の 候補のうち 未生成で 飛ばした数 " + skipped);
        }
        // No candidates at all: fall back to a fixed offset from the spot.
        if (best == null) best = spot.clone().add(SPACING * 10, 0, 0);
        if (bestWet > WET_OK && bestWet <= 1.0) plugin.getLogger().info(tag() + "かわいた土地が見つからず、水の多い所に広場を開きます（堤防でふさぎます）: "
                + best.getBlockX() + "," + best.getBlockY() + "," + best.getBlockZ());
        return best;
    }

    /** Candidate corners in one and two steps around {@code spot}, skipping any that overlap another site. */
    private List<int[]> corners(org.bukkit.World w, Location spot) {
        int bx = spot.getBlockX(), bz = spot.getBlockZ();
        // Candidates are 320 blocks away: four on the axes, four diagonal, then four on the axes
        // at 640.
        int d = SPACING * 10;
        int[][] offs = {{d, 0}, {0, d}, {-d, 0}, {0, -d}, {d, d}, {d, -d}, {-d, d}, {-d, -d},
                {d * 2, 0}, {0, d * 2}, {-d * 2, 0}, {0, -d * 2}};
        java.util.List<int[]> out = new java.util.ArrayList<>();
        for (int[] o : offs) {
            int x = bx + o[0], z = bz + o[1];
            if (!plugin.siteOverlaps(site, w, boxAt(x, z))) out.add(new int[]{x, z});
        }
        return out;
    }

    /**
     * Starts a new corner survey and returns the areas of its candidate corners. Empty if the
     * town already stands or no starting spot was found.
     */
    List<int[]> cornerAreas() {
        List<int[]> out = new ArrayList<>();
        // Survey state is reset before the hasTown check, so a standing town also drops any
        // earlier reservation.
        reserved = null;
        reservedWet = 2.0;
        prepCands = List.of();
        if (hasTown()) return out;
        Location fixed = "prog".equals(site) ? plugin.fixedSpot(site, 416) : null;
        Location spot = fixed != null ? fixed : plugin.buildSpot(14.0, 416, site);
        if (spot == null || spot.getWorld() == null) return out;
        prepCands = fixed != null ? List.of(new int[]{fixed.getBlockX(), fixed.getBlockZ()})
                : corners(spot.getWorld(), spot);
        // Also set to null when there is no fixed spot, so an earlier survey's fixed corner does
        // not linger.
        fixedCorner = fixed;
        for (int[] c : prepCands) {
            out.add(new int[]{c[0] - CORNER_PAD, c[1] - CORNER_PAD,
                    c[0] + WIDE * SPACING + CORNER_PAD, c[1] + SPACING + CORNER_PAD});
        }
        return out;
    }

    /** The lowest wet share read so far in the current survey. */
    private double reservedWet = 2.0;
    private Location fixedCorner; // set when the site has a fixed spot; never chosen by dryness

    /** The candidates of the current survey, in the order {@link #offerCorner} reads them. */
    private java.util.List<int[]> prepCands = java.util.List.of();

    /**
     * Reads candidate {@code i} of the current survey and remembers it if it is the driest so
     * far. Returns true when the survey can stop (a dry corner was found, a fixed corner is
     * used, or there is nothing to survey).
     */
    boolean offerCorner(org.bukkit.World w, int i) {
        // An index out of range stops the survey instead of failing.
        if (hasTown() || i < 0 || i >= prepCands.size()) return true;
        // A fixed corner wins without being measured and counts as fully dry.
        if (fixedCorner != null) {
            reserved = fixedCorner;
            reservedWet = 0.0;
            plugin.getLogger().info(tag() + "広場の 角は 固定の 座標 → "
                    + reserved.getBlockX() + "," + reserved.getBlockY() + "," + reserved.getBlockZ());
            return true;
        }
        int x = prepCands.get(i)[0], z = prepCands.get(i)[1];
        if (Terrain.readyArea(w, x - CORNER_PAD, z - CORNER_PAD,
                WIDE * SPACING + 2 * CORNER_PAD, SPACING + 2 * CORNER_PAD)) {
            double wet = Terrain.wetShare(w, x, z, WIDE * SPACING, SPACING);
            if (wet < reservedWet) {
                reservedWet = wet;
                reserved = new Location(w, x, Terrain.groundY(w, x + WIDE * SPACING / 2, z + SPACING / 2, null), z);
            }
        }
        // The survey is logged as finished on the last candidate, but the return value is true
        // only when a corner at or under 2% wet was found. A last candidate that is still wet
        // returns false.
        boolean done = reservedWet <= 0.02 || i == prepCands.size() - 1;
        if (done && reserved != null) {
            plugin.getLogger().info(tag() + "広場の 角を 先に 決めた → "
                    + reserved.getBlockX() + "," + reserved.getBlockY() + "," + reserved.getBlockZ()
                    + "（水 " + (int) (reservedWet * 100) + "%・候補 " + (i + 1) + " 番目まで）");
        }
        return reservedWet <= 0.02;
    }

    /** The corner picked by the survey, while no town stands. */
    Location reservedCorner() { return hasTown() ? null : reserved; }

    /** The area around the reserved corner, or null if there is none. */
    int[] reservedArea() {
        Location r = reservedCorner();
        if (r == null) return null;
        int x = r.getBlockX(), z = r.getBlockZ();
        return new int[]{x - CORNER_PAD, z - CORNER_PAD,
                x + WIDE * SPACING + CORNER_PAD, z + SPACING + CORNER_PAD};
    }

    /** Is {@code loc} inside this quest's buildable lot (from the floor up to {@link #CLEAR_UP})?
     *  An unknown quest or another world never qualifies. */
    boolean inBuildArea(String taskKey, org.bukkit.Location loc) {
        Integer plot = plotOf.get(taskKey);
        if (plot == null || origin == null || origin.getWorld() == null || loc == null
                || !origin.getWorld().equals(loc.getWorld())) return false;
        int ox = plotX(plot) + ROAD, oz = plotZ(plot) + ROAD, oy = origin.getBlockY();
        // The bounds are half-open, and the lot starts ROAD blocks in from the cell corner, past
        // the paths.
        return loc.getBlockX() >= ox && loc.getBlockX() < ox + lotW(wideOf(taskKey))
                && loc.getBlockZ() >= oz && loc.getBlockZ() < oz + LOT
                && loc.getBlockY() >= oy && loc.getBlockY() < oy + CLEAR_UP;
    }

    /**
     * Moves the street's corner to {@code at} and forgets all plots. Returns false if
     * {@code at} is unusable or its area overlaps another site.
     */
    boolean placeAt(Location at) {
        if (at == null || at.getWorld() == null) return false;
        org.bukkit.World w = at.getWorld();
        int x = at.getBlockX(), z = at.getBlockZ();
        if (plugin.siteOverlaps(site, w, freshArea(at))) return false;
        // Height is read at the centre of the first single cell (x+16, z+16). pickCorner instead
        // reads it at the centre of a width-3 area.
        origin = new Location(w, x, Terrain.groundY(w, x + SPACING / 2, z + SPACING / 2, null), z);
        plotCount = 0;
        plotOf.clear();
        wideOf.clear();
        save();
        plugin.getLogger().info(tag() + "🏘️ 町の角を ここにした: "
                + origin.getBlockX() + "," + origin.getBlockY() + "," + origin.getBlockZ());
        return true;
    }

    Location corner() { return origin; }

    /** Would a fresh site at {@code at} overlap {@code other}'s claimed area? */
    boolean wouldHit(Location at, ProgTown other) {
        if (at == null || at.getWorld() == null || other == null) return false;
        int[] mine = freshArea(at);
        int[] his = other.siteBox(at.getWorld());
        // The bounds are inclusive, so areas that only touch at an edge still count as
        // overlapping.
        return his != null
                && mine[0] <= his[2] && mine[2] >= his[0]
                && mine[1] <= his[3] && mine[3] >= his[1];
    }

    /** Forgets the corner and all plots, unless town plots are present. */
    boolean forgetCorner() {
        // Town plots pin the corner, since their builds stand there.
        if (plotOf.keySet().stream().anyMatch(k -> k.startsWith("town:"))) return false;
        origin = null; plotCount = 0; plotOf.clear(); wideOf.clear();
        save();
        plugin.getLogger().info(tag() + "🧹 通りの角を忘れました（次に開くとき 別の場所を探します）");
        return true;
    }

    /**
     * Takes over the town plots of {@code plaza}, together with its corner, when this site has
     * no corner yet. {@code plaza} is left empty.
     */
    void adoptFrom(ProgTown plaza) {
        if (origin != null || plaza == null || plaza.origin == null) return;
        List<String> keys = new ArrayList<>();
        for (String k : plaza.plotOf.keySet()) if (k.startsWith("town:")) keys.add(k);
        if (keys.isEmpty()) return;
        // The corner is copied, not shared, so clearing plaza.origin below leaves this one intact.
        origin = plaza.origin.clone();
        // The whole plotCount is taken over, so new plots here are numbered after every plot the
        // plaza had laid, town or not.
        plotCount = plaza.plotCount;
        for (String k : keys) {
            plotOf.put(k, plaza.plotOf.remove(k));
            wideOf.put(k, plaza.wideOf.getOrDefault(k, 1));
            plaza.wideOf.remove(k);
        }
        save();
        plaza.origin = null;
        plaza.plotCount = 0;
        // The plaza's non-town plots are dropped, not moved.
        plaza.plotOf.clear();
        plaza.wideOf.clear();
        plaza.save();
        plugin.getLogger().info(tag() + "🏘️ 町の区画 " + keys.size()
                + " 件を 町の通りへ 引き取りました（角はそのまま " + origin.getBlockX() + "," + origin.getBlockZ()
                + "／練習の広場は 次に開くとき 別の場所へ）");
    }

    /**
     * Clears every non-town plot. Without town plots the ground is also erased and the corner
     * forgotten; with town plots the corner and those plots stay.
     */
    void resetTown() {
        boolean hasMachi = plotOf.keySet().stream().anyMatch(k -> k.startsWith("town:"));
        if (origin != null && origin.getWorld() != null) {
            org.bukkit.World w = origin.getWorld();
            int oy = origin.getBlockY();
            int gone = 0;
            for (var e : plotOf.entrySet()) {
                if (e.getKey().startsWith("town:")) continue; // town plots are kept
                int plot = e.getValue();
                int wide = wideOf.getOrDefault(e.getKey(), wideFor(e.getKey()));
                wipe(w, plot, wide);
                // Ground is only erased when the street is being given up. With town plots kept,
                // the corner stays and the cleared lots stay as wiped lots.
                if (!hasMachi) Terrain.erase(w, plotX(plot), plotZ(plot), wide * SPACING, SPACING,
                        oy, CLEAR_UP, FILL_DOWN);
                gone++;
            }
            plugin.getLogger().info(tag() + "エージェント広場をやり直した（" + gone + "区画ぶん消した"
                    + (hasMachi ? "／町の区画は のこした" : "") + "）");
        }
        plotOf.keySet().removeIf(k -> !k.startsWith("town:"));
        wideOf.keySet().removeIf(k -> !k.startsWith("town:"));
        // The corner and the plot numbering survive while town plots remain.
        if (!hasMachi) { origin = null; plotCount = 0; }
        save();
    }

    /** Clears one quest's plot. */
    void reset(String taskKey) {
        Integer plot = plotOf.get(taskKey);
        if (plot == null || origin == null || origin.getWorld() == null) return;
        wipe(origin.getWorld(), plot, wideOf(taskKey));
    }

    // ---- geometry ----

    /** The plot's home spot: centred across the lot, {@link #HOME_BACK} blocks in from its far edge. */
    Location home(org.bukkit.World w, int plot, int wide) {
        // For example, plot 0 at width 3 gives home at x = cell x + 3 + 46.5 and z = cell z + 3 +
        // 29 − 7 = cell z + 25.
        return new Location(
                w, plotX(plot) + ROAD + lotW(wide) / 2.0, origin.getBlockY(),
                plotZ(plot) + ROAD + LOT - HOME_BACK);
    }

    /** The home spot for a quest, or null if it has no plot. */
    Location home(String taskKey) {
        Integer plot = plotOf.get(taskKey);
        if (plot == null || origin == null || origin.getWorld() == null) return null;
        return home(origin.getWorld(), plot, wideOf(taskKey));
    }

    /** Is {@code loc} inside this quest's whole plot cell (paths included)? False if unknown/other world. */
    boolean inside(Location loc, String taskKey) {
        Integer plot = plotOf.get(taskKey);
        if (plot == null || origin == null || origin.getWorld() == null || loc == null
                || !origin.getWorld().equals(loc.getWorld())) return false;
        int ox = plotX(plot), oz = plotZ(plot), oy = origin.getBlockY();
        // The cell includes the paths and the levelled ground down to FILL_DOWN below the floor.
        return loc.getBlockX() >= ox && loc.getBlockX() < ox + wideOf(taskKey) * SPACING && loc.getBlockZ() >= oz && loc.getBlockZ() < oz + SPACING
                && loc.getBlockY() >= oy - FILL_DOWN && loc.getBlockY() < oy + CLEAR_UP;
    }

    /** Is {@code loc} inside any plot cell of this town? */
    boolean inside(Location loc) {
        if (origin == null || origin.getWorld() == null || loc == null
                || !origin.getWorld().equals(loc.getWorld()) || plotOf.isEmpty()) return false;
        for (var e : plotOf.entrySet()) {
            int plot = e.getValue(), oy = origin.getBlockY();
            int ox = plotX(plot), oz = plotZ(plot);
            if (loc.getBlockX() >= ox && loc.getBlockX() < ox + wideOf(e.getKey()) * SPACING
                    && loc.getBlockZ() >= oz && loc.getBlockZ() < oz + SPACING
                    && loc.getBlockY() >= oy - FILL_DOWN && loc.getBlockY() < oy + CLEAR_UP) return true;
        }
        return false;
    }

    /** A viewing spot 5.5 blocks past the home spot, facing back toward the lot. Null if unknown. */
    Location viewSpot(String taskKey) {
        Integer plot = plotOf.get(taskKey);
        if (plot == null || origin == null || origin.getWorld() == null) return null;
        return new Location(
                origin.getWorld(), plotX(plot) + ROAD + lotW(wideOf(taskKey)) / 2.0, origin.getBlockY(),
                plotZ(plot) + ROAD + LOT - HOME_BACK + 5.5, 180f, 12f);
    }

    /** The lot as a block box: minX, minY, minZ, maxX, maxY, maxZ (minY is the floor layer). Null if unknown. */
    int[] lotBounds(String taskKey) {
        Integer plot = plotOf.get(taskKey);
        if (plot == null || origin == null || origin.getWorld() == null) return null;
        int ox = plotX(plot) + ROAD, oz = plotZ(plot) + ROAD, oy = origin.getBlockY();
        // The maxima are inclusive, so the box is the lot's last block in each direction.
        return new int[]{ox, oy - 1, oz, ox + lotW(wideOf(taskKey)) - 1, oy + CLEAR_UP - 1, oz + LOT - 1};
    }

    // ---- world changes ----

    /** Clears the lot to air, re-grasses its floor and removes loose entities on it. */
    private void wipe(org.bukkit.World w, int plot, int wide) {
        int ox = plotX(plot) + ROAD, oz = plotZ(plot) + ROAD, oy = origin.getBlockY();
        int lotW = lotW(wide);
        for (int i = 0; i < lotW; i++)
            for (int j = 0; j < LOT; j++) {
                for (int k = 0; k < CLEAR_UP; k++)
                    w.getBlockAt(ox + i, oy + k, oz + j).setType(Material.AIR, false);
                // The floor layer sits one below origin y.
                w.getBlockAt(ox + i, oy - 1, oz + j).setType(Material.GRASS_BLOCK, false);
            }
        // getNearbyEntities takes half-extents, so passing the full lot sizes searches a box twice
        // the lot in each direction. Tagged program mobs and agents anywhere in that wider box are
        // removed, even off the lot.
        for (Entity e : w.getNearbyEntities(new Location(w, ox + lotW / 2.0, oy + CLEAR_UP / 2.0, oz + LOT / 2.0),
                lotW, CLEAR_UP, LOT)) {
            Set<String> tags = e.getScoreboardTags();
            // Program mobs and agents found by the search are always removed.
            if (tags.contains("progmob") || tags.contains("progagent")) {
                e.remove();
                continue;
            }
            Location l = e.getLocation();
            // Untagged entities are only touched within one block of the lot sideways and two
            // blocks vertically, so items on neighbouring plots survive.
            if (l.getX() < ox - 1 || l.getX() >= ox + lotW + 1 || l.getZ() < oz - 1 || l.getZ() >= oz + LOT + 1
                    || l.getY() < oy - 2 || l.getY() >= oy + CLEAR_UP + 2) continue; // only within one block of the lot
            if (e instanceof Item) e.remove();
            else if (e instanceof Hanging) e.remove();
            else if (e instanceof Projectile) e.remove();
        }
    }

    /** Lot extents for checks, relative to a centre point: minX, maxX, maxY, minZ, maxZ. */
    public static int[] lotForCheck() {
        // With width 3 the lot spans 93 × 29. x runs −46..46, centred, while z runs −22..6, so the
        // centre is not the middle of the lot in z.
        final int hx = 46, hz = 22; // half extents x/z
        return new int[]{-hx, (lotW(WIDE) - 1) - hx, CLEAR_UP - 1, -hz, (LOT - 1) - hz};
    }

    /** Assigns the next free plot to {@code taskKey} and prepares it. */
    private int newPlot(org.bukkit.World w, String taskKey, int wide) {
        // Plot numbers count grid units, so a width-3 plot uses three consecutive numbers. Two
        // width-3 plots get 0 and 3, and the next gets 6.
        int plot = plotCount;
        plotCount += wide;
        plotOf.put(taskKey, plot);
        wideOf.put(taskKey, wide);
        prepare(w, plot, wide);
        return plot;
    }

    /** A plot's recorded width, else the default for its key. */
    private int wideOf(String taskKey) { return wideOf.getOrDefault(taskKey, wideFor(taskKey)); }

    /**
     * Plots fill a row of COLS cells, then wrap to the next row. For example, plot 7 is column 1,
     * row 1, so it sits at origin +32 x and +32 z.
     */
    private int plotX(int plot) { return origin.getBlockX() + (plot % COLS) * SPACING; }
    private int plotZ(int plot) { return origin.getBlockZ() + (plot / COLS) * SPACING; }

    /** Levels the plot, seals water, lays the paths and the lantern post, then wipes the lot. */
    private void prepare(org.bukkit.World w, int plot, int wide) {
        int ox = plotX(plot), oz = plotZ(plot), oy = origin.getBlockY();
        Terrain.flatten(w, ox, oz, wide * SPACING, SPACING, oy, CLEAR_UP, FILL_DOWN,
                Material.GRASS_BLOCK, Material.DIRT);
        // Water is sealed down to 4 blocks under the floor with dirt.
        Terrain.sealWater(w, ox, oz, wide * SPACING, SPACING, oy, 4, Material.DIRT);
        // Dirt paths along the two front edges.
        for (int i = 0; i < wide * SPACING; i++)
            for (int j = 0; j < SPACING; j++)
                if (i < ROAD || j < ROAD)
                    w.getBlockAt(ox + i, oy - 1, oz + j).setType(Material.DIRT_PATH, false);
        // Lantern post at the plot's corner.
        w.getBlockAt(ox + ROAD - 2, oy, oz + ROAD - 2).setType(Material.OAK_FENCE, false);
        // The post stands one block in from the cell corner, on the path.
        w.getBlockAt(ox + ROAD - 2, oy + 1, oz + ROAD - 2).setType(Material.OAK_FENCE, false);
        w.getBlockAt(ox + ROAD - 2, oy + 2, oz + ROAD - 2).setType(Material.LANTERN, false);
        // Wiping last clears whatever levelling left on the lot and lays its grass floor.
        wipe(w, plot, wide);
    }

    // ---- persistence ----

    private void save() {
        try {
            if (!plugin.getDataFolder().exists()) plugin.getDataFolder().mkdirs();
            StringBuilder sb = new StringBuilder();
            if (origin != null && origin.getWorld() != null) {
                sb.append("origin\t").append(origin.getWorld().getName()).append('\t')
                        .append(origin.getBlockX()).append('\t').append(origin.getBlockY()).append('\t')
                        .append(origin.getBlockZ()).append('\t').append(plotCount).append('\n');
            }
            for (var e : plotOf.entrySet())
                sb.append("plot\t").append(e.getKey()).append('\t').append(e.getValue()).append('\t')
                        .append(wideOf.getOrDefault(e.getKey(), WIDE)).append('\n');
            // The whole file is rewritten on every save.
            java.nio.file.Files.writeString(file.toPath(), sb.toString());
        } catch (Exception e) {
            plugin.getLogger().warning("could not save the programming street: " + e);
        }
    }

    private void load() {
        try {
            if (!file.exists()) return;
            for (String line : java.nio.file.Files.readAllLines(file.toPath())) {
                // A limit of −1 keeps trailing empty fields, so column counts stay fixed.
                String[] p = line.split("\t", -1);
                if (p.length >= 6 && "origin".equals(p[0])) {
                    org.bukkit.World w = plugin.getServer().getWorld(p[1]);
                    // Plot lines still load without a corner. They stay unused until a street
                    // opens, which clears plotOf.
                    if (w == null) continue; // world not loaded — stay without a town
                    origin = new Location(w, Integer.parseInt(p[2]), Integer.parseInt(p[3]), Integer.parseInt(p[4]));
                    plotCount = Integer.parseInt(p[5]);
                } else if (p.length >= 3 && "plot".equals(p[0])) {
                    plotOf.put(p[1], Integer.parseInt(p[2]));
                    // 4th column = plot width; lines without it read as width 1.
                    wideOf.put(p[1], p.length >= 4 ? Integer.parseInt(p[3]) : 1);
                }
            }
        } catch (Exception e) {
            plugin.getLogger().warning("could not load the programming street: " + e);
        }
    }
}
