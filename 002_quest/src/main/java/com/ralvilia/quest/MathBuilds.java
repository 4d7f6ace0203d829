/*
 * Turns small arithmetic problems into block models in a Minecraft world: area grids, number lines
 * for adding and subtracting, division rows, fraction strips, cuboids and single coordinate
 * points. The static helpers list the shapes a given answer can take, bounded by MAX_DIM or
 * clampCubeDim, and build keys and labels for them. For town builds, reserveTownSite and
 * placeInTown pick a lot inside a grid of 48-block plazas, one plaza per concept, pave it, and
 * leave the lot corner in pendingBase. A run*Build method then takes that corner, falling back to
 * plugin.buildSpot, and emits blocks through put. Between beginRecord and playRecorded those
 * blocks are buffered and then replayed by a timer with sound and a running count, and the title
 * from mathFx is held back until the replay ends. townState writes the layout to a string and
 * reads it back, and markUndoPoint/undoPlace keep a single snapshot of that layout.
 */
package com.ralvilia.quest;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.Particle;
import org.bukkit.Sound;
import org.bukkit.World;
import org.bukkit.entity.Player;

/**
 * All layout and animation state sits in plain fields with no locking; the timer started in
 * playRecorded is a synchronous Bukkit task, so it runs on the same server thread as the other
 * callbacks.
 */
class MathBuilds {

    private final QuestPlugin plugin;
    MathBuilds(QuestPlugin plugin) { this.plugin = plugin; }

    static final int MAX_DIM = 12;

    /**
     * Bounds a count to 0..48, e.g. -3 gives 0 and 60 gives 48.
     */
    static int clampCount(int v) { return Math.max(0, Math.min(48, v)); }

    static int clampDim(int v) { return Math.max(1, Math.min(MAX_DIM, v)); }

    /**
     * Lists each width/height pair with a <= b, both at most 12, whose product is target. For 24:
     * a=1 needs b=24 (too big), then 2x12, 3x8 and 4x6 are kept, and a=6 is dropped since b=4 < a.
     * Zero, negatives and large primes give an empty list.
     */
    static List<int[]> areaForms(int target) {
        List<int[]> out = new java.util.ArrayList<>();
        if (target <= 0) return out;
        for (int a = 1; a <= MAX_DIM; a++) {
            if (target % a != 0) continue;
            int b = target / a;
            if (b <= MAX_DIM && a <= b) out.add(new int[]{a, b});
        }
        return out;
    }

    /**
     * Orders the sides so that 5x3 and 3x5 share the key "3x5".
     */
    static String formKey(int w, int h) { return Math.min(w, h) + "x" + Math.max(w, h); }

    /**
     * Divisors of n from 2 through 12, e.g. 12 gives [2, 3, 4, 6, 12] and 7 gives [7].
     */
    static List<Integer> divideForms(int n) {
        List<Integer> out = new java.util.ArrayList<>();
        if (n <= 0) return out;
        for (int g = 2; g <= MAX_DIM; g++) if (n % g == 0) out.add(g);
        return out;
    }

    /**
     * Finds every fraction n/d with both parts in 1..12 that equals target. For "1/2", each even d
     * yields n = d/2, giving {1,2}, {2,4} … {6,12}, numerator first. The long product keeps t[0]*d
     * from overflowing. An unparsable target or a zero denominator gives an empty list.
     */
    static List<int[]> fracForms(String target) {
        List<int[]> out = new java.util.ArrayList<>();
        int[] t = parseFracTarget(target);
        if (t == null || t[1] == 0) return out;
        for (int d = 1; d <= MAX_DIM; d++) {
            long num = (long) t[0] * d;
            if (num % t[1] == 0) {
                int n = (int) (num / t[1]);
                if (n >= 1 && n <= MAX_DIM) out.add(new int[]{n, d});
            }
        }
        return out;
    }
    /**
     * Any failure (no slash, non-numeric part, null input) ends up as null. Parts after the second
     * slash are ignored.
     */
    private static int[] parseFracTarget(String s) {
        try {
            String[] p = s.trim().split("/");
            return new int[]{Integer.parseInt(p[0].trim()), Integer.parseInt(p[1].trim())};
        } catch (Exception e) { return null; }
    }

    /**
     * Lists cuboids a <= b <= c, each side at most 8, with volume n. For 24 this yields 1x3x8,
     * 1x4x6, 2x2x6 and 2x3x4. Requiring c >= b keeps each shape to a single ordering.
     */
    static List<int[]> volForms(int n) {
        List<int[]> out = new java.util.ArrayList<>();
        if (n <= 0) return out;
        int max = clampCubeDim(999);
        for (int a = 1; a <= max; a++)
            for (int b = a; b <= max; b++) {
                if (n % (a * b) != 0) continue;
                int c = n / (a * b);
                if (c >= b && c <= max) out.add(new int[]{a, b, c});
            }
        return out;
    }

    static String formKey(int a, int b, int c) {
        int[] v = {a, b, c}; java.util.Arrays.sort(v);
        return v[0] + "x" + v[1] + "x" + v[2];
    }

    /**
     * E.g. ("area", "3x8") becomes "3 × 8" and ("divide", "4") becomes "÷ 4"; other kinds return
     * the key unchanged.
     */
    static String formLabel(String kind, String key) {
        return switch (kind) {
            case "divide" -> "÷ " + key;
            case "area", "vol" -> key.replace("x", " × ");
            default -> key;
        };
    }

    static int clampCubeDim(int v) { return Math.max(1, Math.min(8, v)); }

    /**
     * Set by mathFx to the base of the latest build, with its title minus the full-width
     * exclamation mark.
     */
    private Location lastMathBuild;
    private String lastLabel = "";
    Location lastBuild() { return lastMathBuild; }
    String lastBuildLabel() { return lastLabel; }
    /**
     * {x, z, width, depth, floor y} of the latest town lot, or null when the latest base did not
     * come from the town. warpOffBuild and warpToWatch do nothing while it is null.
     */
    private int[] lastPlot;
    private String lastPlotWorld = "";
    /**
     * A plaza is a 48-block square. A 3-block road runs along its low-x and low-z edges, leaving
     * LOT = 45 columns for lots. Plazas are laid out three per row. Paving never drops below
     * MIN_PAD.
     */
    private static final int CLEAR_UP = 15, FILL_DOWN = 16, PCOLS = 3, PLAZA = 48, ROAD = 3, LOT = PLAZA - ROAD, GAP = 1, MIN_PAD = 16;
    /**
     * {minX, minZ, maxX, maxZ} covering everything pave has touched. resetTown clears exactly this
     * box.
     */
    private int[] area;
    /**
     * Rounds up to a multiple of 8: 17 gives 24, 16 stays 16.
     */
    private static int round8(int v) { return ((v + 7) / 8) * 8; }
    /**
     * A 41x41 square centred on the coordinate origin. Returns null if there is no origin or it
     * lies in another world.
     */
    int[] coordBox(World w) {
        if (coordOrigin == null || coordOrigin.getWorld() == null || !coordOrigin.getWorld().equals(w)) return null;
        int x = coordOrigin.getBlockX(), z = coordOrigin.getBlockZ();
        return new int[]{x - 20, z - 20, x + 20, z + 20};
    }
    /**
     * Uses at least two plaza rows, or enough rows to reach the highest plaza index plus one more.
     * With plazas 0..4, index 4 gives 4/3 + 2 = 3 rows. The box reaches 4 blocks past the three
     * columns on each side.
     */
    int[] siteBox(World w) {
        if (townOrigin == null || townOrigin.getWorld() == null || !townOrigin.getWorld().equals(w)) return null;
        int x = townOrigin.getBlockX(), z = townOrigin.getBlockZ();
        int rows = 2;
        for (int p : plazaOf.values()) rows = Math.max(rows, p / PCOLS + 2);
        return new int[]{x - 4, z - 4, x + 3 * PLAZA + 4, z + PLAZA * rows + 4};
    }
    /**
     * Concept key to plaza index. A concept moves to a new index when its plaza fills.
     */
    private final Map<String, Integer> plazaOf = new LinkedHashMap<>();
    /**
     * Per plaza: {furthest used x, furthest used z, spare slot written as 0, paved width, paved
     * depth}. Lot offsets are measured inside the road.
     */
    private final Map<Integer, int[]> cursor = new LinkedHashMap<>();
    /**
     * Per plaza and per lot column: the first z offset that is still free. placeInTown packs new
     * lots against these heights.
     */
    private final Map<Integer, int[]> skyline = new LinkedHashMap<>();
    private boolean undoMark = false;
    private Map<Integer, int[]> undoSkyline;
    private Map<Integer, int[]> undoCursor;
    private Map<String, Integer> undoPlazaOf;
    private int[] undoArea;
    private int[] undoLastPlot;
    private String undoLastPlotWorld;
    private Location undoTownOrigin;
    private Location undoCoordOrigin;
    private boolean undoPendingFirst;

    /**
     * Deep-copies the arrays, so later in-place writes to skyline and cursor arrays cannot alter
     * the snapshot. Only one snapshot is kept, and each call overwrites it.
     */
    void markUndoPoint() {
        undoSkyline = new LinkedHashMap<>(); skyline.forEach((k, v) -> undoSkyline.put(k, v.clone()));
        undoCursor = new LinkedHashMap<>(); cursor.forEach((k, v) -> undoCursor.put(k, v.clone()));
        undoPlazaOf = new LinkedHashMap<>(plazaOf);
        undoArea = area == null ? null : area.clone();
        undoLastPlot = lastPlot == null ? null : lastPlot.clone();
        undoLastPlotWorld = lastPlotWorld;
        undoTownOrigin = townOrigin == null ? null : townOrigin.clone();
        undoCoordOrigin = coordOrigin == null ? null : coordOrigin.clone();
        undoPendingFirst = pendingFirst;
        undoMark = true;
    }
    /**
     * Restores only the layout bookkeeping; blocks already in the world are left as they are. It
     * also drops pendingBase, so the next build cannot reuse a lot from the undone placement. It
     * works once per snapshot.
     */
    void undoPlace() {
        if (!undoMark) return;
        skyline.clear(); skyline.putAll(undoSkyline);
        cursor.clear(); cursor.putAll(undoCursor);
        plazaOf.clear(); plazaOf.putAll(undoPlazaOf);
        area = undoArea; lastPlot = undoLastPlot; lastPlotWorld = undoLastPlotWorld;
        townOrigin = undoTownOrigin; coordOrigin = undoCoordOrigin;
        pendingFirst = undoPendingFirst; pendingBase = null;
        undoMark = false;
    }
    /**
     * Lot corner left by placeInTown, used once by baseFor or runCoordBuild.
     */
    private Location pendingBase;
    Location peekBase() { return pendingBase; }
    /**
     * Moves the first online player to 1.5 blocks outside the last lot's low-x/low-z corner, at
     * floor height. Yaw 0 faces +z across the lot, and pitch 25 tilts the view down.
     */
    void warpOffBuild() {
        int[] b = lastPlot; if (b == null) return;
        Player p = Bukkit.getOnlinePlayers().stream().findFirst().orElse(null); if (p == null) return;
        World w = Bukkit.getWorld(lastPlotWorld); if (w == null) return;
        p.teleport(new Location(w, b[0] - 1.5, b[4], b[1] - 1.5, 0, 25));
        p.setVelocity(new org.bukkit.util.Vector(0, 0, 0));
    }
    /**
     * Takes the reserved lot corner if there is one. Otherwise it clears lastPlot, because the
     * build will stand outside the town, and lets the plugin choose a spot at the given distance.
     */
    private Location baseFor(double dist) {
        if (pendingBase != null) { Location b = pendingBase; pendingBase = null; return b; }
        lastPlot = null; return plugin.buildSpot(dist);
    }

    private Location townOrigin;
    private boolean pendingFirst;
    /**
     * Starts a new town when none exists, its world is gone, or the first online player is in a
     * different world. The plugin is asked for space three plazas wide, and the old layout is
     * wiped. pendingFirst tells the next placeInTown whether it opens the village.
     */
    void reserveTownSite() {
        Player p = Bukkit.getOnlinePlayers().stream().findFirst().orElse(null);
        boolean firstOpen = townOrigin == null || townOrigin.getWorld() == null
                || (p != null && !townOrigin.getWorld().equals(p.getWorld()));
        if (firstOpen) {
            townOrigin = plugin.buildSpot(12, 3 * PLAZA, "math");
            plazaOf.clear(); cursor.clear(); skyline.clear(); area = null;
        }
        pendingFirst = firstOpen;
    }
    World townWorld() { return townOrigin == null ? null : townOrigin.getWorld(); }
    /**
     * Previews the ground the next placeInTown will use, with an 8-block margin. On a first
     * opening this is the whole 3x2 plaza block. Otherwise it is the concept's plaza, or index
     * plazaOf.size() for a new concept; index 4, for example, sits in column 1, row 1.
     */
    int[] pendingArea(String concept) {
        if (townOrigin == null || townOrigin.getWorld() == null) return null;
        int ox0 = townOrigin.getBlockX(), oz0 = townOrigin.getBlockZ();
        if (pendingFirst) return new int[]{ox0 - 8, oz0 - 8, ox0 + 3 * PLAZA + 8, oz0 + 2 * PLAZA + 8};
        String key = (concept == null || concept.isBlank()) ? "rect" : concept;
        Integer have = plazaOf.get(key);
        int plaza = have != null ? have : plazaOf.size();
        int ox = ox0 + (plaza % PCOLS) * PLAZA, oz = oz0 + (plaza / PCOLS) * PLAZA;
        return new int[]{ox - 8, oz - 8, ox + PLAZA + 8, oz + PLAZA + 8};
    }

    /**
     * Reserves a lot of needW x needD for concept, paves and decorates around it, and stores its
     * corner in pendingBase for the following run*Build call. Returns whether this call opened the
     * village.
     */
    boolean placeInTown(String concept, int needW, int needD) {
        if (townOrigin == null || townOrigin.getWorld() == null) reserveTownSite();
        boolean firstOpen = pendingFirst;
        pendingFirst = false;
        villageJustStarted = firstOpen;
        World w = townOrigin.getWorld();
        int oy = townOrigin.getBlockY();
        String key = (concept == null || concept.isBlank()) ? "rect" : concept;
        // A new concept takes the next index equal to the current map size. Blank or null concepts
        // share the "rect" plaza.
        int plaza = plazaOf.computeIfAbsent(key, k -> plazaOf.size());
        int ox = townOrigin.getBlockX() + (plaza % PCOLS) * PLAZA;
        int oz = townOrigin.getBlockZ() + (plaza / PCOLS) * PLAZA;
        // Each side is clamped to 1..45, so any lot fits in an empty plaza.
        needW = Math.max(1, Math.min(LOT, needW));
        needD = Math.max(1, Math.min(LOT, needD));
        int[] c = cursor.computeIfAbsent(plaza, k -> new int[]{0, 0, 0, 0, 0});
        // Coordinate builds skip packing. A fixed 15x15 pad is paved once, the player is placed to
        // look over it, and the base is set 3 blocks in; runCoordBuild lifts its origin 4 blocks
        // above that base.
        if ("coord".equals(key)) {
            if (c[3] == 0) { pave(w, ox, oz, oy, 0, 0, 15, 15); c[3] = 15; c[4] = 15; }
            decoratePlot(w, ox, oz, oy, plaza, c[3], c[4]);
            lastPlot = null; warpToView(w, ox, oz, oy, c[3]);
            pendingBase = new Location(w, ox + 3, oy, oz + 3);
            return firstOpen;
        }
        int[] sky = skyline.computeIfAbsent(plaza, k -> new int[LOT]);
        int px = -1, pz = 0;
        // Tries every start column and keeps the one whose resting z is lowest. The strict < sends
        // ties to the leftmost column.
        for (int x = 0; x + needW <= LOT; x++) {
            int z = 0;
            // Scans one column past the lot so that neighbouring lots keep a one-block gap. With
            // an empty skyline, a 5x4 lot at x=0 raises columns 0..5 to 5, so the next 5-wide lot
            // lands at x=6, z=0.
            for (int i = x; i < Math.min(LOT, x + needW + 1); i++) z = Math.max(z, sky[i]);
            if (z + needD <= LOT && (px < 0 || z < pz)) { px = x; pz = z; }
        }
        // No position fits. The concept moves to an index above every plaza already in use and
        // starts at that plaza's corner.
        if (px < 0) {
            int next = 0;
            for (int v : plazaOf.values()) next = Math.max(next, v + 1);
            for (int v : cursor.keySet()) next = Math.max(next, v + 1);
            plugin.getLogger().info("[math] " + key + " の広場が いっぱいになったので 広場" + next + " へ移ります");
            plazaOf.put(key, next);
            plaza = next;
            ox = townOrigin.getBlockX() + (plaza % PCOLS) * PLAZA;
            oz = townOrigin.getBlockZ() + (plaza / PCOLS) * PLAZA;
            c = cursor.computeIfAbsent(plaza, k -> new int[]{0, 0, 0, 0, 0});
            sky = skyline.computeIfAbsent(plaza, k -> new int[LOT]);
            px = 0; pz = 0;
        }
        int bx = ox + ROAD + px, bz = oz + ROAD + pz;
        // The +1 leaves a one-block gap in depth before the next lot in these columns.
        for (int i = px; i < Math.min(LOT, px + needW + 1); i++) sky[i] = pz + needD + 1;
        c[0] = Math.max(c[0], px + needW); c[1] = Math.max(c[1], pz + needD);
        c[2] = 0;
        // The paved size must cover the used extent plus GAP, be at least 16, be rounded up to 8,
        // stay within 45 and never shrink. An extent of 20 gives 21, rounded to 24. An extent of
        // 44 gives 45, which rounds to 48 and is capped back to 45.
        int wantW = Math.max(c[3], Math.min(LOT, round8(Math.max(MIN_PAD, c[0] + GAP))));
        int wantD = Math.max(c[4], Math.min(LOT, round8(Math.max(MIN_PAD, c[1] + GAP))));
        // Only the strip beyond the old paved size is paved.
        if (wantW > c[3] || wantD > c[4]) {
            pave(w, ox, oz, oy, c[3], c[4], wantW, wantD);
            c[3] = wantW; c[4] = wantD;
        }
        decoratePlot(w, ox, oz, oy, plaza, c[3], c[4]);
        lastPlot = new int[]{bx, bz, needW, needD, oy};
        lastPlotWorld = w.getName();
        pendingBase = new Location(w, bx, oy, bz);
        return firstOpen;
    }

    /**
     * Paves the plaza out to x1 x z1 plus the road, capped at 48 blocks. It widens area to include
     * the new part and skips the old oW x oD rectangle. Road cells are in the first three rows or
     * columns, and each one is logged in MagicUndo.MATH across a vertical span before
     * Terrain.flatten reshapes it.
     */
    private void pave(World w, int ox, int oz, int oy, int oldW, int oldD, int x1, int z1) {
        int ex = ox + Math.min(PLAZA, x1 + ROAD) - 1, ez = oz + Math.min(PLAZA, z1 + ROAD) - 1;
        area = area == null ? new int[]{ox, oz, ex, ez}
                : new int[]{Math.min(area[0], ox), Math.min(area[1], oz), Math.max(area[2], ex), Math.max(area[3], ez)};
        // Zero means nothing is paved yet. Otherwise the road is added back so the skipped
        // rectangle matches what the earlier call covered.
        int oW = oldW == 0 ? 0 : Math.min(PLAZA, oldW + ROAD), oD = oldD == 0 ? 0 : Math.min(PLAZA, oldD + ROAD);
        for (int i = 0; i < Math.min(PLAZA, x1 + ROAD); i++) for (int j = 0; j < Math.min(PLAZA, z1 + ROAD); j++) {
            if (i < oW && j < oD) continue;
            // Logs y from oy-17 through oy+15 for this column before any of it changes.
            for (int k = -CLEAR_UP - 2; k <= FILL_DOWN - 1; k++) MagicUndo.MATH.note(w.getBlockAt(ox + i, oy + k, oz + j));
            boolean road = i < ROAD || j < ROAD;
            Terrain.flatten(w, ox + i, oz + j, 1, 1, oy, CLEAR_UP, FILL_DOWN,
                    road ? Material.DIRT_PATH : Material.STONE_BRICKS, Material.STONE);
        }
    }

    /**
     * count is this block's step in the running total: +1 for a counted block, 0 for a marker or
     * glass, -1 for a block taken away.
     */
    private record Put(World w, int x, int y, int z, Material m, int count) {}
    /**
     * Non-null only between beginRecord and playRecorded. While set, put buffers instead of
     * placing.
     */
    private List<Put> rec;
    /**
     * Sizes of rec at each row end, used as cut points when playRecorded plays row by row.
     */
    private final List<Integer> recBreaks = new ArrayList<>();
    private List<List<Put>> animSteps;
    private int animIdx;
    private int animCount;
    private org.bukkit.scheduler.BukkitTask animTask;
    private String fxTitle;
    private Location fxAt;
    /**
     * Up to 48 recorded blocks play one per step; larger builds play one row per step.
     */
    static final int ONE_BY_ONE_MAX = 48;
    /**
     * 6 ticks per single block and 15 per row (0.3 s and 0.75 s at 20 ticks a second).
     */
    private static final long STEP_TICKS = 6L;
    private static final long ROW_TICKS = 15L;

    /**
     * Outside recording, the block is set at once without physics updates.
     */
    private void put(World w, int x, int y, int z, Material m, int count) {
        if (rec != null) rec.add(new Put(w, x, y, z, m, count));
        else w.getBlockAt(x, y, z).setType(m, false);
    }
    /**
     * Does nothing for an empty buffer, so no cut is placed before the first block.
     */
    private void rowBreak() {
        if (rec != null && !rec.isEmpty()) recBreaks.add(rec.size());
    }
    /**
     * Any running animation is completed first, so its remaining blocks are placed before the new
     * buffer opens. Expected order: beginRecord, a run*Build, optionally warpToWatch, then
     * playRecorded.
     */
    void beginRecord() {
        flushAnim();
        rec = new ArrayList<>(); recBreaks.clear();
    }
    /**
     * Puts the player in flight facing +z at the recorded blocks. The player is backed off 3 +
     * 0.9·size and raised 2 + 0.6·size; with size 10 that is 12 back and 8 up. It must run before
     * playRecorded, which empties rec, and only for town builds.
     */
    void warpToWatch() {
        if (lastPlot == null || rec == null || rec.isEmpty()) return;
        Player p = Bukkit.getOnlinePlayers().stream().findFirst().orElse(null); if (p == null) return;
        World w = rec.get(0).w();
        int x0 = Integer.MAX_VALUE, y0 = Integer.MAX_VALUE, z0 = Integer.MAX_VALUE, x1 = Integer.MIN_VALUE, y1 = Integer.MIN_VALUE, z1 = Integer.MIN_VALUE;
        for (Put q : rec) { x0 = Math.min(x0, q.x()); y0 = Math.min(y0, q.y()); z0 = Math.min(z0, q.z()); x1 = Math.max(x1, q.x()); y1 = Math.max(y1, q.y()); z1 = Math.max(z1, q.z()); }
        double cx = (x0 + x1 + 1) / 2.0, cy = (y0 + y1 + 1) / 2.0, cz = (z0 + z1 + 1) / 2.0;
        int size = Math.max(x1 - x0 + 1, Math.max(y1 - y0 + 1, z1 - z0 + 1));
        double back = 3 + size * 0.9, up = 2 + size * 0.6;
        double sz = z0 - back;
        // The viewer may not stand more than 6 blocks in front of the town's low-z edge. For each
        // block it is pulled in, it rises 0.8 to keep the build in view.
        if (townOrigin != null && sz < townOrigin.getBlockZ() - 6) { double lack = (townOrigin.getBlockZ() - 6) - sz; sz += lack; up += lack * 0.8; }
        double sx = cx, sy = y1 + 1 + up;
        // climb until the viewpoint and the block above it are free
        for (int k = 0; k < 24 && (!w.getBlockAt((int) Math.floor(sx), (int) Math.floor(sy), (int) Math.floor(sz)).isEmpty() || !w.getBlockAt((int) Math.floor(sx), (int) Math.floor(sy) + 1, (int) Math.floor(sz)).isEmpty()); k++, sy += 1) {}
        // Pitch aims from eye height (1.62 above the feet) toward the build's centre. A positive
        // angle looks down.
        double dy = (sy + 1.62) - cy, dz = cz - sz;
        float pitch = (float) Math.toDegrees(Math.atan2(dy, dz));
        p.setAllowFlight(true);
        p.teleport(new Location(w, sx, sy, sz, 0f, pitch));
        p.setFlying(true); p.setVelocity(new org.bukkit.util.Vector(0, 0, 0));
    }

    /**
     * Takes the buffer and ends recording. An empty buffer just shows the deferred title.
     * Otherwise the buffer is split into steps, and a timer places one step per period.
     */
    void playRecorded() {
        List<Put> all = rec; rec = null;
        if (all == null || all.isEmpty()) { recBreaks.clear(); fxNow(); return; }
        List<List<Put>> steps = new ArrayList<>();
        boolean rows = all.size() > ONE_BY_ONE_MAX;
        if (!rows) for (Put q : all) steps.add(List.of(q));
        else {
            int from = 0;
            // Cuts at each row break. Breaks that do not move forward are skipped, and anything
            // after the last break becomes a final step. An 8x8 area has 64 blocks and breaks at
            // 8, 16 … 64, so it plays as 8 rows with no leftover.
            for (int b : recBreaks) { if (b > from) steps.add(new ArrayList<>(all.subList(from, b))); from = b; }
            if (from < all.size()) steps.add(new ArrayList<>(all.subList(from, all.size())));
        }
        recBreaks.clear();
        animSteps = steps; animIdx = 0; animCount = 0;
        int n = steps.size();
        animTask = Bukkit.getScheduler().runTaskTimer(plugin, () -> {
            if (animSteps == null) return;
            // After the last step, one more period passes before the timer stops and the title
            // appears.
            if (animIdx >= animSteps.size()) { endAnim(true); return; }
            int add = 0; Put last = null;
            for (Put q : animSteps.get(animIdx)) {
                q.w().getBlockAt(q.x(), q.y(), q.z()).setType(q.m(), false);
                add += q.count(); last = q;
            }
            animIdx++; animCount += add;
            org.bukkit.entity.Player p = Bukkit.getOnlinePlayers().stream().findFirst().orElse(null);
            if (p != null && last != null) {
                Location at = new Location(last.w(), last.x() + .5, last.y() + .5, last.z() + .5);
                p.playSound(at, Sound.BLOCK_WOOL_PLACE, 0.8f, 1f);
                // Steps that add nothing, such as glass or markers, make only the placing sound.
                if (add == 0) return;
                // Pitch rises from 0.6 to 2.0 over the steps. With 5 steps, the third gives 0.6 +
                // 1.4·(2/4) = 1.3. Removals play at a fixed low 0.5, and the action bar turns red
                // for them.
                float pitch = (float)(0.6 + 1.4 * Math.min(1, (animIdx - 1) / (double) Math.max(1, n - 1)));
                p.playSound(at, Sound.BLOCK_NOTE_BLOCK_PLING, 0.7f, add < 0 ? 0.5f : pitch);
                p.sendActionBar(net.kyori.adventure.text.Component.text((add < 0 ? "§c" : "§e") + "🧱 " + animCount));
            }
        }, 1L, rows ? ROW_TICKS : STEP_TICKS);
    }
    /**
     * With fx true the held title is shown. With false it is thrown away.
     */
    private void endAnim(boolean fx) {
        if (animTask != null) animTask.cancel();
        animTask = null; animSteps = null;
        if (fx) fxNow();
        else fxTitle = null;
    }
    /**
     * Discards an unfinished recording without placing it. Every unplayed step is placed at once,
     * and the animation ends with no title.
     */
    void flushAnim() {
        if (rec != null) { rec = null; recBreaks.clear(); }
        if (animSteps == null) return;
        for (int i = animIdx; i < animSteps.size(); i++)
            for (Put q : animSteps.get(i)) q.w().getBlockAt(q.x(), q.y(), q.z()).setType(q.m(), false);
        endAnim(false);
    }
    /**
     * Stands the player in the road at the middle of the paved width, facing +z. A paved width of
     * 15 puts the player at ox + 9.5.
     */
    private void warpToView(World w, int ox, int oz, int oy, int pavedW) {
        Player p = Bukkit.getOnlinePlayers().stream().findFirst().orElse(null); if (p == null) return;
        Location stand = new Location(w, ox + Math.min(PLAZA, pavedW + ROAD) / 2.0 + .5, oy, oz + 1.5, 0f, 12f);
        p.teleport(stand); p.setVelocity(new org.bukkit.util.Vector(0, 0, 0));
    }

    /**
     * Places a fence post with a lantern at the plaza corner, then adds a decoration picked by
     * plaza index mod 3: a small tree halfway along the paved depth, a flower every 6 blocks along
     * the low-z road, or a stair. These blocks are set directly, not through put, so they appear
     * even during recording.
     */
    private void decoratePlot(World w, int ox, int oz, int oy, int idx, int pavedW, int pavedD) {
        w.getBlockAt(ox + GAP, oy, oz + GAP).setType(Material.OAK_FENCE, false);
        w.getBlockAt(ox + GAP, oy + 1, oz + GAP).setType(Material.OAK_FENCE, false);
        w.getBlockAt(ox + GAP, oy + 2, oz + GAP).setType(Material.LANTERN, false);
        switch (idx % 3) {
            case 0 -> {
                int tz = oz + Math.min(47, Math.max(4, pavedD / 2));
                for (int k = 0; k < 3; k++) w.getBlockAt(ox + GAP, oy + k, tz).setType(Material.OAK_LOG, false);
                w.getBlockAt(ox + GAP, oy + 3, tz).setType(Material.OAK_LEAVES, false);
                w.getBlockAt(ox + GAP, oy + 4, tz).setType(Material.OAK_LEAVES, false);
            }
            case 1 -> {
                Material[] fl = {Material.POPPY, Material.DANDELION, Material.CORNFLOWER, Material.OXEYE_DAISY};
                for (int k = 5; k < Math.min(PLAZA, pavedW + ROAD); k += 6) {
                    w.getBlockAt(ox + k, oy - 1, oz + GAP).setType(Material.GRASS_BLOCK, false);
                    w.getBlockAt(ox + k, oy, oz + GAP).setType(fl[(k / 6) % fl.length], false);
                }
            }
            default -> w.getBlockAt(ox + GAP, oy, oz + 5).setType(Material.OAK_STAIRS, false);
        }
    }

    private boolean villageJustStarted;
    boolean villageJustStarted() { return villageJustStarted; }
    Location villageOrigin() { return townOrigin; }
    /**
     * Completes any animation, then clears area from two below the floor to 15 above and forgets
     * the town, the coordinate origin and the plaza layout.
     */
    void resetTown() {
        flushAnim();
        if (townOrigin != null && townOrigin.getWorld() != null) {
            World w = townOrigin.getWorld(); int oy = townOrigin.getBlockY();
            int[] a = area;
            if (a != null) for (int x = a[0]; x <= a[2]; x++) for (int z = a[1]; z <= a[3]; z++)
                for (int k = -2; k <= CLEAR_UP; k++) w.getBlockAt(x, oy + k, z).setType(Material.AIR, false);
        }
        townOrigin = null; pendingBase = null; coordOrigin = null; area = null;
        plazaOf.clear(); cursor.clear(); skyline.clear();
    }

    /**
     * Writes "v4;world;x;y;z;area;plazas". Area is "-" or four comma-separated numbers. Each plaza
     * is "key:index:c0:c1:c2:c3:c4:h0/…/h44", and plazas are joined by commas. Returns an empty
     * string when there is no town.
     */
    String townState() {
        if (townOrigin == null || townOrigin.getWorld() == null) return "";
        StringBuilder sb = new StringBuilder("v4;").append(townOrigin.getWorld().getName()).append(';')
                .append(townOrigin.getBlockX()).append(';').append(townOrigin.getBlockY()).append(';').append(townOrigin.getBlockZ()).append(';');
        sb.append(area == null ? "-" : (area[0] + "," + area[1] + "," + area[2] + "," + area[3])).append(';');
        boolean first = true;
        for (var e : plazaOf.entrySet()) {
            // A plaza without a cursor or skyline is written as zeros.
            int[] c = cursor.getOrDefault(e.getValue(), new int[]{0, 0, 0, 0, 0});
            if (!first) sb.append(',');
            sb.append(e.getKey()).append(':').append(e.getValue()).append(':').append(c[0])
                    .append(':').append(c[1]).append(':').append(c[2]).append(':').append(c[3]).append(':').append(c[4]).append(':');
            first = false;
            int[] sky = skyline.get(e.getValue());
            for (int i = 0; i < LOT; i++) sb.append(i > 0 ? "/" : "").append(sky == null ? 0 : sky[i]);
        }
        return sb.toString();
    }
    /**
     * Rebuilds column heights from cursor values alone. With c0=10, c1=5, c2=4, columns 0..9 get 9
     * and columns 10..44 get 5, each capped at 45.
     */
    private static int[] skylineFromRow(int c0, int c1, int c2) {
        int[] sky = new int[LOT];
        for (int x = 0; x < LOT; x++) sky[x] = x < c0 ? Math.min(LOT, c1 + c2) : Math.min(LOT, c1);
        return sky;
    }
    /**
     * Reads the format written by townState, and also accepts a "v3;" prefix. If the world is not
     * loaded, nothing changes. Once the origin is set, any parse error stops silently, keeping
     * whatever was already read. Coordinate origin, pendingFirst and lastPlot are not touched.
     */
    void townState(String s) {
        try {
            boolean v3 = s != null && s.startsWith("v3;");
            if (s == null || (!v3 && !s.startsWith("v4;"))) return;
            // The -1 limit keeps trailing empty fields, so index checks work when area or plazas
            // are empty.
            String[] p = s.substring(3).split(";", -1);
            World w = Bukkit.getWorld(p[0]); if (w == null) return;
            townOrigin = new Location(w, Integer.parseInt(p[1]), Integer.parseInt(p[2]), Integer.parseInt(p[3]));
            plazaOf.clear(); cursor.clear(); skyline.clear(); area = null;
            if (p.length > 4 && !"-".equals(p[4]) && !p[4].isBlank()) {
                String[] q4 = p[4].split(",");
                if (q4.length == 4) area = new int[]{Integer.parseInt(q4[0]), Integer.parseInt(q4[1]), Integer.parseInt(q4[2]), Integer.parseInt(q4[3])};
            }
            if (p.length < 6 || p[5].isBlank()) return;
            for (String one : p[5].split(",")) {
                String[] q = one.split(":");
                // Entries without all seven key and cursor fields are skipped.
                if (q.length < 7) continue;
                int plaza = Integer.parseInt(q[1]);
                plazaOf.put(q[0], plaza);
                int c0 = Integer.parseInt(q[2]), c1 = Integer.parseInt(q[3]), c2 = Integer.parseInt(q[4]);
                cursor.put(plaza, new int[]{c0, c1, c2, Integer.parseInt(q[5]), Integer.parseInt(q[6])});
                // If there is no height list, the heights are derived from the cursor values.
                if (q.length < 8 || q[7].isBlank())
                    skyline.put(plaza, skylineFromRow(c0, c1, c2));
                else {
                    String[] hs = q[7].split("/"); int[] sky = new int[LOT];
                    // A short height list leaves the rest at 0, and extra values are ignored.
                    for (int i = 0; i < LOT && i < hs.length; i++) sky[i] = Integer.parseInt(hs[i]);
                    skyline.put(plaza, sky);
                }
            }
        } catch (Exception ignored) {}
    }
    /**
     * Two materials alternate by coordinate parity to give a checkerboard. Unknown or null palette
     * keys fall back to lime and green.
     */
    private Material blkA = Material.LIME_WOOL, blkB = Material.GREEN_WOOL;
    private Material paletteBlock(int parity) { return (parity & 1) == 0 ? blkA : blkB; }
    void setPalette(String key) {
        switch (key == null ? "" : key) {
            case "blue" -> { blkA = Material.LIGHT_BLUE_WOOL; blkB = Material.BLUE_WOOL; }
            case "red" -> { blkA = Material.PINK_WOOL; blkB = Material.RED_WOOL; }
            case "yellow" -> { blkA = Material.YELLOW_WOOL; blkB = Material.ORANGE_WOOL; }
            case "purple" -> { blkA = Material.MAGENTA_WOOL; blkB = Material.PURPLE_WOOL; }
            case "diamond" -> { blkA = Material.DIAMOND_BLOCK; blkB = Material.LAPIS_BLOCK; }
            default -> { blkA = Material.LIME_WOOL; blkB = Material.GREEN_WOOL; }
        }
    }

    /**
     * Remembers the base and label. While blocks are buffered or animating, the title is held for
     * the end of playback; otherwise it shows at once.
     */
    private void mathFx(Location at, String title) {
        lastMathBuild = at;
        lastLabel = title.replace("！", "").trim();
        fxTitle = title; fxAt = at;
        if (rec != null || animSteps != null) return;
        fxNow();
    }
    /**
     * Clears the held title before showing it, so each title appears only once.
     */
    private void fxNow() {
        String title = fxTitle;
        Location at = fxAt;
        fxTitle = null;
        if (title == null || at == null) return;
        Player p = Bukkit.getOnlinePlayers().stream().findFirst().orElse(null); if (p == null) return;
        p.playSound(at, Sound.BLOCK_NOTE_BLOCK_PLING, 1f, 1.2f);
        p.sendTitle("✨ " + title, "つくって かぞえよう！", 3, 50, 10);
    }
    /**
     * Particles rise from the middle of the block above l, and the first online player hears a
     * beacon sound.
     */
    void pinFlourish(Location l) {
        World w = l.getWorld(); if (w == null) return;
        Location c = l.clone().add(0.5, 1.0, 0.5);
        w.spawnParticle(Particle.END_ROD, c, 45, 0.3, 1.4, 0.3, 0.03);
        w.spawnParticle(Particle.PORTAL, c, 30, 0.4, 0.7, 0.4, 0.5);
        Player p = Bukkit.getOnlinePlayers().stream().findFirst().orElse(null);
        if (p != null) p.playSound(l, Sound.BLOCK_BEACON_ACTIVATE, 1f, 1.5f);
    }

    /**
     * The viewing distance grows with the longer side, from 5 up to 9. Each row of the w x h grid
     * ends with a row break. A 3x4 area (12 blocks) plays one block at a time, and an 8x8 area
     * plays row by row.
     */
    void runAreaBuild(int w, int h) {
        double dist = 5 + Math.min(Math.max(w, h) - 1, 4);
        Location base = baseFor(dist);
        World world = base.getWorld();
        int bx = base.getBlockX(), by = base.getBlockY(), bz = base.getBlockZ();
        plugin.aimPlayerAt(new Location(world, bx + w / 2.0, by + 1, bz + h / 2.0));
        for (int j = 0; j < h; j++) {
            for (int i = 0; i < w; i++) put(world, bx + i, by, bz + j, paletteBlock(i + j), 1);
            rowBreak();
        }
        mathFx(base, w + " × " + h + " = " + (w * h) + " マス！");
    }

    /**
     * Subtraction lays out a blocks and then, from the right end, recolours min(a, b) of them red
     * with a count of -1. For 7 − 3 the counter rises to 7 and drops to 4 at x=6, 5, 4; for 3 − 5
     * it drops to 0. Addition lays a blocks in the palette, then b alternating blue ones. A total
     * of zero or less builds nothing and shows no title.
     */
    void runAddBuild(int a, int b, boolean minus) {
        int total = minus ? a : a + b;
        if (total <= 0) return;
        Location base = baseFor(5 + Math.min(total - 1, 6));
        World w = base.getWorld();
        int bx = base.getBlockX(), by = base.getBlockY(), bz = base.getBlockZ();
        plugin.aimPlayerAt(new Location(w, bx + total / 2.0, by + 1, bz + .5));
        if (minus) {
            for (int i = 0; i < a; i++) put(w, bx + i, by, bz, paletteBlock(i), 1);
            rowBreak();
            // the taken-away blocks turn red, starting from the right end
            for (int i = a - 1; i >= Math.max(0, a - b); i--) put(w, bx + i, by, bz, Material.RED_WOOL, -1);
        } else {
            for (int i = 0; i < total; i++)
                put(w, bx + i, by, bz, i < a ? paletteBlock(i) : (i & 1) == 0 ? Material.BLUE_WOOL : Material.LIGHT_BLUE_WOOL, 1);
        }
        int res = minus ? Math.max(0, a - b) : a + b;
        mathFx(base, a + (minus ? " − " : " ＋ ") + b + " = " + res + "！");
    }

    /**
     * Lays out g rows two blocks apart in z, each with q blocks, plus r red blocks on the first
     * row after a two-block gap. For 14 ÷ 4, four rows of 3 sit at z = 0, 2, 4, 6, and red blocks
     * go at x = 5 and 6.
     */
    void runDivBuild(int n, int g) {
        int q = n / g, r = n % g;
        Location base = baseFor(5 + Math.min(q, 5));
        World w = base.getWorld();
        int bx = base.getBlockX(), by = base.getBlockY(), bz = base.getBlockZ();
        // Aims at z + g, the middle of the 2g-deep layout. Math.max keeps x off the base when q is
        // 0.
        plugin.aimPlayerAt(new Location(w, bx + Math.max(1, q) / 2.0, by + 1, bz + g));
        for (int row = 0; row < g; row++) {
            for (int i = 0; i < q; i++) put(w, bx + i, by, bz + row * 2, paletteBlock(i + row), 1);
            rowBreak();
        }
        if (r > 0) for (int i = 0; i < r; i++) put(w, bx + q + 2 + i, by, bz, Material.RED_WOOL, 1);
        mathFx(base, n + " ÷ " + g + " = " + q + (r > 0 ? (" あまり " + r) : "ずつ") + "！");
    }

    /**
     * Lays out d cells in a line: n counted palette blocks, then glass counted as 0. For 3/5 the
     * counter ends at 3 with two glass cells after.
     */
    void runFracBuild(int d, int n) {
        Location base = baseFor(5 + Math.min(d - 1, 5));
        World w = base.getWorld();
        int bx = base.getBlockX(), by = base.getBlockY(), bz = base.getBlockZ();
        plugin.aimPlayerAt(new Location(w, bx + d / 2.0, by + 1, bz + .5));
        for (int i = 0; i < d; i++)
            put(w, bx + i, by, bz, i < n ? paletteBlock(i) : Material.GLASS, i < n ? 1 : 0);
        mathFx(base, n + " / " + d + " ！");
    }

    /**
     * Builds c layers of b (x) by a (z) blocks with a 3D checkerboard, placing a row break after
     * each layer. A 4x4x4 cube has 64 blocks, so it plays as 4 steps of 16.
     */
    void runCubeBuild(int a, int b, int c) {
        Location base = baseFor(6 + Math.min(Math.max(a, b) - 1, 4));
        World w = base.getWorld();
        int bx = base.getBlockX(), by = base.getBlockY(), bz = base.getBlockZ();
        plugin.aimPlayerAt(new Location(w, bx + b / 2.0, by + c / 2.0, bz + a / 2.0));
        for (int k = 0; k < c; k++) {
            for (int j = 0; j < a; j++)
                for (int i = 0; i < b; i++)
                    put(w, bx + i, by + k, bz + j, paletteBlock(i + j + k), 1);
            rowBreak();
        }
        mathFx(base, a + "×" + b + "×" + c + " = " + (a * b * c) + "こ！");
    }

    /**
     * Gold anchor block that coordinate points are measured from. It lives until resetTown, a
     * townState load leaves it alone, and undo can restore it.
     */
    private Location coordOrigin;

    /**
     * Takes pendingBase directly instead of through baseFor, so lastPlot is not cleared. A new
     * origin is made 4 blocks above that base, or at plugin.buildSpot(6), when there is none, its
     * world is gone, or the base is in another world. Otherwise the base is discarded. With origin
     * (100, 64, 200), the point (2, 3, -1) puts a sea lantern at (102, 67, 199). Both blocks count
     * 0.
     */
    void runCoordBuild(int x, int y, int z) {
        Location b = pendingBase; pendingBase = null;
        boolean needNew = coordOrigin == null || coordOrigin.getWorld() == null
                || (b != null && !coordOrigin.getWorld().equals(b.getWorld()));
        if (needNew) {
            coordOrigin = b != null
                    ? new Location(b.getWorld(), b.getBlockX(), b.getBlockY() + 4, b.getBlockZ())
                    : plugin.buildSpot(6);
            put(coordOrigin.getWorld(), coordOrigin.getBlockX(), coordOrigin.getBlockY(), coordOrigin.getBlockZ(), Material.GOLD_BLOCK, 0);
        }
        Location o = coordOrigin;
        int wx = o.getBlockX() + x, wy = o.getBlockY() + y, wz = o.getBlockZ() + z;
        put(o.getWorld(), wx, wy, wz, Material.SEA_LANTERN, 0);
        plugin.aimPlayerAt(new Location(o.getWorld(), wx + .5, wy + .5, wz + .5));
        mathFx(o, "(" + x + ", " + y + ", " + z + ") に おいた！");
    }
}
