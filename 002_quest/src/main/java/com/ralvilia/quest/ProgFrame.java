/*
 * Manages a W×D×H build frame in a Bukkit world: it chooses and remembers the frame's origin,
 * draws the floor, sea-lantern edges and a shelf of sample blocks with a tool chest, and turns the
 * frame's contents into a JSON fill program. open picks or reuses an origin, asks
 * plugin.ensureArea to prepare the site, then draws and hands the origin to the caller. capture
 * scans the interior, merge packs equal cells into boxes, and toProgramJson writes them relative
 * to the group. The block palette is read once from a bundled HTML resource into static fields,
 * and roofPieces, handPlaceable and the shelf all depend on it.
 */
package com.ralvilia.quest;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.Block;

/**
 * プログラム用の枠（W×D×H）と、その周りに並ぶ見本のたな・道具箱。
 */
final class ProgFrame {

    /**
     * Interior size in blocks; the interior spans origin to origin+W-1, D-1 and H-1, while edges
     * and the shelf sit one or more blocks outside it and the ceiling edge is at oy+H.
     */
    static final int W = 29, D = 29, H = 40;

    private static final Logger LOG = Logger.getLogger("MinecraftEnglishQuest");

    private final QuestPlugin plugin;
    private Location origin;

    /**
     * Null ALLOWED means no block restriction; ALLOWED_LOADED makes even a failed read final, so
     * it is never retried, and ROOF is filled lazily once.
     */
    private static Set<String> ALLOWED;
    private static boolean ALLOWED_LOADED;
    private static Map<String, String> ROOF;

    ProgFrame(QuestPlugin plugin) { this.plugin = plugin; }

    /** 地面の整地範囲（x1,z1,x2,z2）。{@code plugin.ensureArea} に渡す。 */
    int[] siteBox(org.bukkit.World w) {
        // Gives null when there is no origin or w is another world; open only calls it after an
        // origin has been chosen.
        if (origin == null || origin.getWorld() == null || !origin.getWorld().equals(w))
            return null;
        int ox = origin.getBlockX(), oz = origin.getBlockZ();
        // The box reaches 4 blocks past every side and 12 past the front (+z) to cover the shelf
        // row and entrance, e.g. origin (100,64,200) gives {96,196,132,241}.
        return new int[]{ox - 4, oz - 4, ox + W + 3, oz + D + 12};
    }

    Location origin() { return origin; }
    boolean exists() { return origin != null && origin.getWorld() != null; }

    /**
     * Serialises as "world;x;y;z", or an empty string when there is no origin; the setter below
     * parses the same format.
     */
    String state() {
        if (origin == null || origin.getWorld() == null) return "";
        return origin.getWorld().getName() + ";" + origin.getBlockX() + ";"
                + origin.getBlockY() + ";" + origin.getBlockZ();
    }

    /**
     * A short string, an unknown world or a bad number leaves origin unchanged, because parse
     * errors are swallowed.
     */
    void state(String s) {
        try {
            String[] p = s.split(";");
            if (p.length < 4) return;
            org.bukkit.World w = Bukkit.getWorld(p[0]);
            if (w == null) return;
            origin = new Location(w, Integer.parseInt(p[1]), Integer.parseInt(p[2]), Integer.parseInt(p[3]));
        } catch (Exception ignore) { }
    }

    /** 枠を（無ければ建てて）開く。 */
    void open(java.util.function.Consumer<Location> then) {
        // Only the first online player is consulted; with nobody online an existing origin is
        // kept.
        org.bukkit.entity.Player pl = Bukkit.getOnlinePlayers().stream().findFirst().orElse(null);
        boolean build = origin == null || origin.getWorld() == null
                || (pl != null && !origin.getWorld().equals(pl.getWorld()));
        // An existing frame whose site now overlaps another facility is dropped and rebuilt
        // elsewhere.
        if (!build && plugin.siteOverlaps("progframe", origin.getWorld(), siteBox(origin.getWorld()))) {
            plugin.getLogger().warning("[progframe] 枠が ほかの施設と重なっていました @"
                    + origin.getBlockX() + "," + origin.getBlockZ() + " —— 空いている所へ 建て直します");
            origin = null;
            build = true;
        }
        if (build) {
            // The spot size is max(29, 41) + 8 = 49; if the site still overlaps, one more spot is
            // requested and that second result is used regardless.
            origin = plugin.buildSpot(14.0, Math.max(W, D + 12) + 8, "progframe");
            // 整地範囲がほかの施設と重なっていたら、もう一度だけ取り直す
            if (plugin.siteOverlaps("progframe", origin.getWorld(), siteBox(origin.getWorld())))
                origin = plugin.buildSpot(14.0, Math.max(W, D + 12) + 8, "progframe");
        }
        // Captured for the lambda; only a fresh build flattens and empties the site and shows the
        // progress message.
        final boolean fresh = build;
        int[] box = siteBox(origin.getWorld());
        // The frame is drawn only after ensureArea runs the callback, and then receives the origin
        // after drawing.
        plugin.ensureArea(origin.getWorld(), box[0], box[1], box[2], box[3],
                fresh ? "つくる ばしょを よういしています..." : null, () -> {
            draw(fresh);
            then.accept(origin);
        });
    }

    private void draw(boolean build) {
        World w = origin.getWorld();
        int ox = origin.getBlockX(), oy = origin.getBlockY(), oz = origin.getBlockZ();

        if (build) {
            // 足元をならし、水をふさいでから、枠の中身を一度すべて空気にする
            Terrain.flatten(w, ox - 3, oz - 3, W + 6, D + 15, oy, 6, 8,
                    null, Material.DIRT);
            Terrain.sealWater(w, ox - 3, oz - 3, W + 6, D + 15, oy, 3, Material.STONE);
            for (int x = 0; x < W; x++)
                for (int z = 0; z < D; z++)
                    for (int y = 0; y < H; y++)
                        w.getBlockAt(ox + x, oy + y, oz + z).setType(Material.AIR, false);
        }
        // 床：中は白、外周 1 マスは灰色
        for (int x = -1; x <= W; x++)
            for (int z = -1; z <= D; z++) {
                boolean inner = x >= 0 && x < W && z >= 0 && z < D;
                w.getBlockAt(ox + x, oy - 1, oz + z)
                        .setType(inner ? Material.WHITE_CONCRETE : Material.GRAY_CONCRETE, false);
            }
        // Ceiling edges sit one block above the highest interior layer oy+H-1.
        final int top = oy + H;
        // 外枠：床と天井の四辺、四隅の柱
        for (int x = -1; x <= W; x++) {
            edge(w, ox + x, oy - 1, oz - 1);
            edge(w, ox + x, oy - 1, oz + D);
            edge(w, ox + x, top, oz - 1);
            edge(w, ox + x, top, oz + D);
        }
        for (int z = -1; z <= D; z++) {
            edge(w, ox - 1, oy - 1, oz + z);
            edge(w, ox + W, oy - 1, oz + z);
            edge(w, ox - 1, top, oz + z);
            edge(w, ox + W, top, oz + z);
        }
        // Corner pillars fill y 0..H-1, joining the floor ring and the ceiling ring.
        for (int[] c : new int[][]{{-1, -1}, {W, -1}, {-1, D}, {W, D}})
            for (int y = 0; y < H; y++)
                edge(w, ox + c[0], oy + y, oz + c[1]);
        // The shelf is redrawn even when the frame is reused, so samples and the chest are
        // restored.
        shelf(w, ox, oy, oz);
    }

    /** 見本のたなに置ける数（{@link #shelfCells} の数）。 */
    static int shelfCapacity() { return 81; }

    /**
     * 見本のたなの場所 —— 手前の壁の外（戸口と道具箱を除く）、左右の壁の外側を奥へ。
     */
    private List<int[]> shelfCells() {
        int ox = origin.getBlockX(), oz = origin.getBlockZ();
        // oz+D is the front edge ring, so samples stand one block further out.
        int front = oz + D + 1;
        int doorL = ox + W / 2 - 1, doorR = ox + W / 2 + 1;
        int chestX = ox + W / 2 - 2;
        List<int[]> out = new ArrayList<>();
        for (int x = ox + 1; x < ox + W - 1; x++) {
            if (x >= doorL && x <= doorR) continue;
            if (x == chestX) continue;
            out.add(new int[]{x, front});
        }
        // Side columns are two blocks out (ox-2 and ox+W+1), leaving a gap beside the edge column,
        // and run from front-2 back to oz.
        for (int z = front - 2; z >= oz; z--)
            out.add(new int[]{ox - 2, z});
        for (int z = front - 2; z >= oz; z--)
            out.add(new int[]{ox + W + 1, z});
        return out;
    }

    /**
     * 見本のたなを並べる。使えるブロックを 1 種ずつ置き、その屋根の部品（階段・ハーフ）を上に載せる。
     */
    private void shelf(World w, int ox, int oy, int oz) {
        // Without a palette nothing is placed, including the tool chest.
        Set<String> mats = allowedMaterials();
        if (mats == null) return;
        List<int[]> cells = shelfCells();
        // Clears six layers per cell so old samples and roof pieces vanish before re-placing.
        for (int[] at : cells)
            for (int k = 0; k <= 5; k++)
                w.getBlockAt(at[0], oy + k, at[1]).setType(Material.AIR, false);
        int i = 0;
        // The palette keeps insertion order, so each material lands in the same cell on every
        // draw.
        for (String name : mats) {
            Material m = Material.matchMaterial(name.toLowerCase(java.util.Locale.ROOT));
            if (m == null || m == Material.AIR) continue;
            // Materials past the last cell are skipped after one warning.
            if (i >= cells.size()) {
                LOG.warning("[progframe] 見本のたなに 並べきれません（" + mats.size()
                        + "種 / 場所 " + cells.size() + ")");
                break;
            }
            int[] at = cells.get(i++);
            int x = at[0], z = at[1];
            w.getBlockAt(x, oy - 1, z).setType(Material.GRAY_CONCRETE, false);
            w.getBlockAt(x, oy, z).setType(m, false);
            // A base gets at most one slab, placed at oy+2, and one stair, placed at oy+4;
            // isShelfSample's height range reaches both.
            for (Map.Entry<String, String> r : roofPieces().entrySet()) {
                if (!r.getValue().equals(name)) continue;
                Material rm = Material.matchMaterial(r.getKey().toLowerCase(Locale.ROOT));
                if (rm == null) continue;
                w.getBlockAt(x, oy + (r.getKey().endsWith("_SLAB") ? 2 : 4), z).setType(rm, false);
            }
        }
        Block chest = chestBlock();
        // An existing chest is left as it is, and a missing one is recreated.
        if (chest.getType() != Material.CHEST) chest.setType(Material.CHEST, false);
        w.getBlockAt(chest.getX(), oy - 1, chest.getZ()).setType(Material.GRAY_CONCRETE, false);
    }

    /**
     * x = ox+12 is the front-row cell that shelfCells skips.
     */
    private Block chestBlock() {
        return origin.getWorld()
                .getBlockAt(origin.getBlockX() + W / 2 - 2, origin.getBlockY(), origin.getBlockZ() + D + 1);
    }

    /**
     * A block counts when it lies in a shelf column between the sample layer oy and the stair
     * layer oy+4.
     */
    boolean isShelfSample(Block b) {
        if (!exists() || b == null || !b.getWorld().equals(origin.getWorld())) return false;
        int oy = origin.getBlockY();
        if (b.getY() < oy || b.getY() > oy + 4) return false;
        for (int[] at : shelfCells())
            if (at[0] == b.getX() && at[1] == b.getZ()) return true;
        return false;
    }

    /** 枠の中身をぜんぶ消す。 @return 消したブロックの数 */
    int clear() {
        if (!exists()) return 0;
        World w = origin.getWorld();
        int ox = origin.getBlockX(), oy = origin.getBlockY(), oz = origin.getBlockZ();
        int removed = 0;
        for (int y = 0; y < H; y++) for (int z = 0; z < D; z++) for (int x = 0; x < W; x++) {
            org.bukkit.block.Block b = w.getBlockAt(ox + x, oy + y, oz + z);
            if (b.getType() != Material.AIR) { b.setType(Material.AIR, false); removed++; }
        }
        return removed;
    }

    /** 枠の備え付け（床・柱・天井の縁・見本のたなとその足元）か。 */
    boolean isFixture(Block b) {
        // i and j are offsets from the origin, so -1 and W or D mark the edge ring.
        if (!exists() || b == null || !b.getWorld().equals(origin.getWorld())) return false;
        int ox = origin.getBlockX(), oy = origin.getBlockY(), oz = origin.getBlockZ();
        int i = b.getX() - ox, j = b.getZ() - oz, y = b.getY();
        boolean onFloor = i >= -1 && i <= W && j >= -1 && j <= D;
        if (onFloor && y == oy - 1) return true;
        // Corner pillar columns match at any height as long as the block is a sea lantern.
        if (b.getType() == Material.SEA_LANTERN && onFloor && (i == -1 || i == W) && (j == -1 || j == D))
            return true;
        if (b.getType() == Material.SEA_LANTERN && onFloor && y == oy + H
                && (i == -1 || i == W || j == -1 || j == D))
            return true;
        if (isShelfSample(b)) return true;
        // The gray concrete under each shelf cell lies outside the floor ring, so it is checked
        // separately.
        if (y == oy - 1)
            for (int[] at : shelfCells())
                if (at[0] == b.getX() && at[1] == b.getZ()) return true;
        return false;
    }

    /**
     * Null when there is no frame or the chest block was replaced.
     */
    Block toolChest() {
        if (!exists()) return null;
        Block c = chestBlock();
        return c.getType() == Material.CHEST ? c : null;
    }

    private void edge(World w, int x, int y, int z) {
        w.getBlockAt(x, y, z).setType(Material.SEA_LANTERN, false);
    }

    /** 戸口の前（枠の方を向く）。 */
    Location entrance() {
        // x +14.5 centres on the middle door cell, z +D+2.5 is just past the shelf row, and yaw
        // 180 faces -z toward the frame.
        if (!exists()) return null;
        return new Location(origin.getWorld(), origin.getBlockX() + 14.5, origin.getBlockY(),
                origin.getBlockZ() + D + 2.5, 180.0F, 0.0F);
    }

    /**
     * Half-open bounds matching the interior; edges, floor and shelf are outside.
     */
    boolean inside(Location l) {
        if (!exists() || l == null || l.getWorld() == null || !l.getWorld().equals(origin.getWorld()))
            return false;
        int ox = origin.getBlockX(), oy = origin.getBlockY(), oz = origin.getBlockZ();
        return l.getBlockX() >= ox && l.getBlockX() < ox + W && l.getBlockZ() >= oz && l.getBlockZ() < oz + D
                && l.getBlockY() >= oy && l.getBlockY() < oy + H;
    }

    /**
     * Corners are inclusive and relative to the origin; mat is the describe string, so block
     * states are kept.
     */
    record Box(int x1, int y1, int z1, int x2, int y2, int z2, String mat) {}

    /**
     * blocks counts every scanned non-empty block, dropped ones included; dropped maps material
     * name to count.
     */
    record Shot(List<Box> boxes, int blocks, Map<String, Integer> dropped) {}

    /** 枠の中身を箱の並びに写し取る。手で置けないブロックは数えて落とす。 */
    Shot capture() {
        World w = origin.getWorld();
        int ox = origin.getBlockX(), oy = origin.getBlockY(), oz = origin.getBlockZ();
        Map<Long, String> cells = new LinkedHashMap<>();
        Map<String, Integer> dropped = new LinkedHashMap<>();
        int blocks = 0;
        // Scans y, then z, then x, so merge later grows boxes from the lowest layer's lowest
        // corner first; snow and powder snow count as empty.
        for (int y = 0; y < H; y++) for (int z = 0; z < D; z++) for (int x = 0; x < W; x++) {
            Block b = w.getBlockAt(ox + x, oy + y, oz + z);
            if (b.getType() == Material.AIR || b.getType() == Material.SNOW
                    || b.getType() == Material.POWDER_SNOW) continue;
            String name = describe(b);
            blocks++;
            // Dropped blocks never enter cells, so merge treats them as gaps.
            if (!handPlaceable(b.getType())) dropped.merge(b.getType().name(), 1, Integer::sum);
            else cells.put(key(x, y, z), name);
        }
        return new Shot(merge(cells), blocks, dropped);
    }

    static long key(int x, int y, int z) {
        // Packs x above bit 40, y in bits 20-39 and z in bits 0-19, e.g. key(1,2,3) = 2^40 +
        // 2·2^20 + 3; the interior's non-negative offsets fit.
        return (long) x << 40 | (long) y << 20 | z;
    }

    /** 同じ中身のセルを x → z → y の順に広げて箱にまとめる。 */
    static List<Box> merge(Map<Long, String> cells) {
        // left is a working copy from which claimed cells are removed, while iteration follows the
        // original order.
        Map<Long, String> left = new LinkedHashMap<>(cells);
        List<Box> out = new ArrayList<>();
        for (Long k : cells.keySet()) {
            String mat = left.get(k);
            if (mat == null) continue;
            // Unpacks the fields with the same shifts and 20-bit masks used by key.
            int x = (int) (k >> 40);
            int y = (int) (k >> 20 & 0xfffffL);
            int z = (int) (k & 0xfffffL);
            int x2 = x;
            while (mat.equals(left.get(key(x2 + 1, y, z)))) x2++;
            int z2 = z;
            while (rowSame(left, mat, x, x2, y, z2 + 1)) z2++;
            int y2 = y;
            while (slabSame(left, mat, x, x2, y2 + 1, z, z2)) y2++;
            for (int i = x; i <= x2; i++)
                for (int j = z; j <= z2; j++)
                    for (int m = y; m <= y2; m++)
                        left.remove(key(i, m, j));
            out.add(new Box(x, y, z, x2, y2, z2, mat));
        }
        return out;
    }

    private static boolean rowSame(Map<Long, String> left, String mat, int x1, int x2, int y, int z) {
        for (int i = x1; i <= x2; i++)
            if (!mat.equals(left.get(key(i, y, z)))) return false;
        return true;
    }

    private static boolean slabSame(Map<Long, String> left, String mat, int x1, int x2, int y, int z1, int z2) {
        for (int i = x1; i <= x2; i++)
            for (int j = z1; j <= z2; j++)
                if (!mat.equals(left.get(key(i, y, j)))) return false;
        return true;
    }

    /** 箱の並びを fill 命令のプログラム（JSON）にする。座標は最小 x・最小 y・最大 z からの相対。 */
    static String toProgramJson(List<Box> boxes) {
        // x and y are taken from the minimum but z from the maximum z2, so every relative z is
        // zero or negative.
        int mx = Integer.MAX_VALUE, my = Integer.MAX_VALUE, mz = Integer.MIN_VALUE;
        for (Box b : boxes) {
            mx = Math.min(mx, b.x1());
            my = Math.min(my, b.y1());
            // For boxes spanning z 5..7, mz is 7, giving z1 -2 and z2 0.
            mz = Math.max(mz, b.z2());
        }
        // With no boxes the program has an empty main list.
        if (boxes.isEmpty()) { mx = 0; my = 0; mz = 0; }
        StringBuilder sb = new StringBuilder("{\"main\":[");
        boolean first = true;
        for (Box b : boxes) {
            if (!first) sb.append(',');
            first = false;
            sb.append("{\"op\":\"fill\"")
                    .append(",\"x1\":").append(rel(b.x1() - mx))
                    .append(",\"y1\":").append(rel(b.y1() - my))
                    .append(",\"z1\":").append(rel(b.z1() - mz))
                    .append(",\"x2\":").append(rel(b.x2() - mx))
                    .append(",\"y2\":").append(rel(b.y2() - my))
                    .append(",\"z2\":").append(rel(b.z2() - mz))
                    .append(",\"block\":\"").append(b.mat()).append("\"}");
        }
        // The other program sections are emitted empty.
        return sb.append("],\"side\":[],\"funcs\":[],\"chips\":[]}").toString();
    }

    /**
     * Each coordinate is wrapped as an object {"rel": n}.
     */
    private static String rel(int n) {
        return "{\"rel\":" + n + "}";
    }

    /**
     * 枠の中で使えるブロック（画面の PG_BLOCKS から読む）。読めなければ null ＝ 制限なし。
     * 一度だけ読む。
     */
    static Set<String> allowedMaterials() {
        if (ALLOWED_LOADED) return ALLOWED;
        ALLOWED_LOADED = true;
        Set<String> out = new LinkedHashSet<>();
        try (InputStream in = ProgFrame.class.getResourceAsStream("/web/index.html")) {
            if (in != null) {
                String html = new String(in.readAllBytes(), StandardCharsets.UTF_8);
                // Looks for the literal opening of PG_BLOCKS and the next "};", then takes every
                // identifier key followed by a colon and a single quote.
                int a = html.indexOf("const PG_BLOCKS = {");
                int b = a < 0 ? -1 : html.indexOf("};", a);
                if (a >= 0 && b > a) {
                    Matcher m = Pattern.compile("([A-Za-z_][A-Za-z0-9_]*)\\s*:\\s*'").matcher(html.substring(a, b));
                    while (m.find()) {
                        Material mat = Material.matchMaterial(m.group(1).toLowerCase(Locale.ROOT));
                        // Names that are not materials are dropped; the canonical enum name is
                        // stored, collapsing duplicates.
                        if (mat != null) out.add(mat.name());
                    }
                }
            }
        } catch (Exception ignore) { }
        // Fewer than 30 recognised names is treated as unreadable, and null disables the
        // restriction.
        if (out.size() < 30) {
            LOG.warning("[progframe] 画面の PG_BLOCKS を読めませんでした（" + out.size()
                    + "件）—— 枠の中のブロック制限を かけません");
            ALLOWED = null;
            return null;
        }
        LOG.info("[progframe] 枠の中で使えるブロック " + out.size() + " 種");
        return ALLOWED = Collections.unmodifiableSet(out);
    }

    static boolean restricting() {
        return allowedMaterials() != null;
    }

    /**
     * With no palette every material is allowed; otherwise palette blocks and their derived stairs
     * or slabs are.
     */
    static boolean handPlaceable(Material m) {
        Set<String> pal = allowedMaterials();
        if (pal == null) return true;
        return pal.contains(m.name()) || roofPieces().containsKey(m.name());
    }

    /** 屋根の部品（階段・ハーフ）→ その元になる使えるブロック。 */
    static Map<String, String> roofPieces() {
        // Cached, including the empty map used when there is no palette.
        if (ROOF != null) return ROOF;
        Map<String, String> out = new LinkedHashMap<>();
        Set<String> pal = allowedMaterials();
        if (pal == null) {
            ROOF = out;
            return out;
        }
        // For each base and suffix the first matching stem wins; putIfAbsent keeps the first base
        // to claim a piece, e.g. OAK_PLANKS gives OAK_STAIRS and OAK_SLAB through stem OAK.
        for (String base : pal)
            for (String suffix : new String[]{"_STAIRS", "_SLAB"})
                for (String stem : stems(base)) {
                    Material m = Material.matchMaterial((stem + suffix).toLowerCase(Locale.ROOT));
                    if (m != null) {
                        out.putIfAbsent(m.name(), base);
                        break;
                    }
                }
        LOG.info("[progframe] 屋根の部品 " + out.size() + " 種（階段とハーフ）");
        ROOF = out;
        return out;
    }

    /**
     * The full name is tried first, then the forms without _PLANKS, _BLOCK or a final S, e.g.
     * BRICKS tries BRICK.
     */
    private static List<String> stems(String base) {
        List<String> out = new ArrayList<>();
        out.add(base);
        if (base.endsWith("_PLANKS")) out.add(base.substring(0, base.length() - 7));
        if (base.endsWith("_BLOCK")) out.add(base.substring(0, base.length() - 6));
        if (base.endsWith("S")) out.add(base.substring(0, base.length() - 1));
        return out;
    }

    /** 状態つきのブロックは blockdata 文字列、それ以外は種類名。 */
    static String describe(Block b) {
        // getAsString holds states in brackets, as in minecraft:oak_stairs[facing=east,...];
        // stateless blocks use the shorter enum name.
        String s = b.getBlockData().getAsString();
        return s.indexOf('[') < 0 ? b.getType().name() : s;
    }
}
