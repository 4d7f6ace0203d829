/*
 * Lays out a block-made town map in the world and builds one kind of building in each cell. The
 * map is an 85-block square split by road lines into 7×7 cells. Placements live in the placed map,
 * keyed gx*100+gz and always touched under its own lock. They feed the JSON views and saving, and
 * are replayed onto every newly laid map. buildMap clears and floors the land at mapOrigin, then
 * placeSymbol hands each kind to a builder made of fill, setStair, setLeaves and writeSign calls.
 * A two-level quest records into the same map: level 1 asks for a building in a direction from the
 * home cell, and level 2 first asks which kind a symbol is.
 */
package com.ralvilia.quest;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.CompletableFuture;
import java.util.function.Consumer;

import org.bukkit.Bukkit;
import org.bukkit.Chunk;
import org.bukkit.DyeColor;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.block.BlockState;
import org.bukkit.block.Sign;
import org.bukkit.block.data.Bisected;
import org.bukkit.block.data.BlockData;
import org.bukkit.block.data.Lightable;
import org.bukkit.block.data.Rotatable;
import org.bukkit.block.data.type.Leaves;
import org.bukkit.block.data.type.Stairs;
import org.bukkit.block.sign.Side;
import org.bukkit.block.sign.SignSide;
import org.bukkit.entity.Player;

/**
 * 白地図の町作り — 区画地図と建物。
 * 壁材＋開口＋階段屋根 で それっぽく見せる。
 */
final class ShakaiBuilds {
    /**
     * Owning plugin; it supplies the site search (buildSpot, siteBeyond, siteBeyondPrepare), the
     * logger and the scheduler used to get back to the main thread.
     */
    private final QuestPlugin plugin;
    ShakaiBuilds(QuestPlugin plugin) { this.plugin = plugin; }

    static final int MAP = 85;            // 地図の一辺（ブロック）
    private static final Material MAP_FLOOR = Material.SMOOTH_SANDSTONE; // 地図の床
    /**
     * North-west corner of the map at floor height: the floor runs from ox to ox+84 and from oz to
     * oz+84, with north as negative z. It is null until a site is picked or restored, and
     * resetTown sets it back to null.
     */
    private Location mapOrigin;
    /**
     * Cell pitch. Road lines sit on every offset that is a multiple of 12, so cell gx covers
     * offsets gx*12 to gx*12+12 and has its centre at gx*12+6. With 7 cells the last line falls on
     * offset 84, which matches MAP = 7*12+1 = 85.
     */
    private static final int GRID = 12;   // 1マスの幅
    static final int REGIONS = 7;         // 地図は 7×7 マス
    /**
     * Index of the middle cell; the home cell (3,3) and the main avenues are both derived from it.
     */
    static final int MID_LINE = 3;        // 中央のマス

    /**
     * Insertion order is kept, so the JSON and the saved lines list cells in first-placed order;
     * putting an existing key replaces the kind but keeps its position. Decoding with key/100 and
     * key%100 returns gx and gz only while both are non-negative and gz is at most 99, e.g. (3,5)
     * → 305 → 3 and 5.
     */
    private final LinkedHashMap<Integer,String> placed = new LinkedHashMap<>(); // gx*100+gz -> kind

    Location mapOrigin() { return mapOrigin; }

    /** 地図の南側から 北を向いて見わたす位置。 */
    Location mapCenter() {
        // Places the viewer on the centre column (x offset 42.5) at z offset 87.5, south of the
        // last floor row and one block above the floor. Yaw 180 points the view north across the
        // map. Returns null until an origin with a world exists.
        if (mapOrigin == null || mapOrigin.getWorld() == null) return null;
        return new Location(mapOrigin.getWorld(), mapOrigin.getBlockX() + MAP / 2 + 0.5,
                mapOrigin.getBlockY() + 1, mapOrigin.getBlockZ() + MAP + 2.5, 180f, 0f);
    }

    /** 地図の置き場。固定モードなら buildSpot、そうでなければ ほかの施設の外から選ぶ。 */
    private Location findSpot(Player p) {
        // Without a player, the first loaded world is used.
        World w = p != null ? p.getWorld() : Bukkit.getWorlds().get(0);
        // In fixed mode the configured spot is always used and the outside-site search is skipped.
        if (Sites.fixed("shakai")) {
            return plugin.buildSpot(20.0, 111, "shakai");
        }
        Location beyond = plugin.siteBeyond("shakai", w, 111, 111);
        // Falls back to buildSpot when siteBeyond finds nothing; a found site is passed through
        // aboveSea first.
        return beyond != null ? QuestPlugin.aboveSea(beyond) : plugin.buildSpot(20.0, 111, "shakai");
    }

    /** 地図をつくり（新しい場所なら まっさらにして）、中心を返す。 */
    Location openMap() {
        // An arbitrary online player is taken only to compare worlds; with nobody online, an
        // existing origin is reused as it is.
        Player p = Bukkit.getOnlinePlayers().stream().findFirst().orElse(null);
        // 場所が無い・別の世界なら 新しく選ぶ
        boolean fresh = (mapOrigin == null || mapOrigin.getWorld() == null
                || (p != null && !mapOrigin.getWorld().equals(p.getWorld())));
        // When the origin is kept, buildMap runs with fresh=false. That repaints floor, roads,
        // compass and sign but clears nothing above the floor, so buildings already standing
        // remain.
        if (fresh) {
            mapOrigin = findSpot(p);
            QuestPlugin.aboveSea(mapOrigin);
        }
        buildMap(mapOrigin.getWorld(), mapOrigin.getBlockX(), mapOrigin.getBlockY(), mapOrigin.getBlockZ(), fresh);
        // Returns the view point, not the origin.
        return mapCenter();
    }

    /** 区画地図。fresh=true なら 周りの地面をならしてから 地図床・道路・方位をつくる。 */
    private void buildMap(World w, int ox, int oy, int oz, boolean fresh) {
        // Clearing pass over a square one cell wider than the map on every side (offsets -12 to
        // 96), emptied 24 blocks up. Only blocks outside the concrete border band become grass
        // here; the band itself is floored by the next loop.
        if (fresh) {
            final int PAD = GRID;   // 地図の外 1マスぶん
            for (int i = -PAD; i < MAP + PAD; i++) {
                for (int j = -PAD; j < MAP + PAD; j++) {
                    for (int k = 1; k <= 24; k++) w.getBlockAt(ox + i, oy + k, oz + j).setType(Material.AIR, false);
                    // The border band is offsets -3..87 in x and -6..87 in z; the extra rows on
                    // the north side carry the compass arrow and signs.
                    boolean outside = (i < -3 || i >= MAP + 3 || j < -6 || j >= MAP + 3);
                    if (outside) {   // 地図の外は 草の地面に
                        w.getBlockAt(ox + i, oy, oz + j).setType(Material.GRASS_BLOCK, false);
                        // 下の穴は oy-4 まで土で埋める
                        for (int k = 1; k <= 4; k++) {
                            // Only empty or liquid blocks are filled, so existing ground below is
                            // kept while holes and water under the new grass are closed.
                            Block b = w.getBlockAt(ox + i, oy - k, oz + j);
                            if (b.isEmpty() || b.isLiquid()) b.setType(Material.DIRT, false);
                        }
                    }
                }
            }
        }
        // This floor pass runs on every call: map floor inside offsets 0..84 and gray concrete in
        // the border band. Roads, compass and signs are drawn afterwards because they overwrite
        // floor blocks.
        for (int i = -3; i < MAP + 3; i++) {
            for (int j = -6; j < MAP + 3; j++) {
                boolean inside = i >= 0 && i < MAP && j >= 0 && j < MAP;
                Material m = inside ? MAP_FLOOR : Material.GRAY_CONCRETE;
                w.getBlockAt(ox + i, oy, oz + j).setType(m, false);
                // 下の穴は oy-3 まで石で埋める
                for (int k = 1; k <= 3; k++) {
                    // Stone three deep under the floor and band keeps the surface from sitting
                    // over caves or water.
                    Block b = w.getBlockAt(ox + i, oy - k, oz + j);
                    if (b.isEmpty() || b.isLiquid()) b.setType(Material.STONE, false);
                }
            }
        }
        // 道路（かわいく目立つ色分け）。
        drawRoads(w, ox, oy, oz);
        // 方位（きた）
        int cx = ox + MAP / 2, cz = oz + MAP / 2;
        // cx,cz is offset 42 on both axes, the middle of cell 3.
        drawCompass(w, cx, oy, cz);
        // The title sign stands at oz-2, on top of the widest row of the red arrow that
        // drawCompass lays at floor height.
        writeSign(w, cx, oy + 1, oz - 2, new String[]{
                "🗺️ しらちず", "じぶんの まちを", "つくろう", "▲ こちらが きた"});
    }

    /** 格子状の道路と 中央の大通り。 */
    private void drawRoads(World w, int ox, int oy, int oz) {
        // The avenue offset is 36, the road line between cells 2 and 3, not the centre of cell 3
        // at offset 42.
        final int mid = GRID * MID_LINE;
        final Material ASPH = Material.BLACK_CONCRETE;   // 通常の道
        final Material LINE = Material.WHITE_CONCRETE;   // 中央の交差点のしるし
        final Material CENTER = Material.YELLOW_TERRACOTTA; // 中央の大通り（黄土色）
        // マスの境目に道路
        for (int i = 0; i < MAP; i++) for (int j = 0; j < MAP; j++) {
            // Every offset divisible by 12 becomes asphalt: 0, 12, …, 84, giving eight lines each
            // way around the seven cells.
            if (i % GRID == 0 || j % GRID == 0) w.getBlockAt(ox + i, oy, oz + j).setType(ASPH, false);
        }
        // 大通り
        for (int i = 0; i < MAP; i++) {
            w.getBlockAt(ox + i, oy, oz + mid).setType(CENTER, false);
            w.getBlockAt(ox + mid, oy, oz + i).setType(CENTER, false);
        }
        // Draws a white cross with arms of length 3 around the avenue crossing at (36,36); the
        // crossing block itself stays yellow.
        for (int d = 1; d <= 3; d++) {
            w.getBlockAt(ox + mid, oy, oz + mid + d).setType(LINE, false);
            w.getBlockAt(ox + mid, oy, oz + mid - d).setType(LINE, false);
            w.getBlockAt(ox + mid + d, oy, oz + mid).setType(LINE, false);
            w.getBlockAt(ox + mid - d, oy, oz + mid).setType(LINE, false);
        }
        // 交差点にランタン（中央の交差点はとばす）
        for (int i = GRID; i < MAP; i += GRID * 2) for (int j = GRID; j < MAP; j += GRID * 2) {
            // i and j both take the values 12, 36, 60 and 84, giving 16 crossings. The test is
            // false only at (36,36), so 15 lamp posts are built, each two fence blocks topped by a
            // lantern.
            if (Math.abs(i - mid) >= GRID || Math.abs(j - mid) >= GRID) {
                w.getBlockAt(ox + i, oy + 1, oz + j).setType(Material.OAK_FENCE, false);
                w.getBlockAt(ox + i, oy + 2, oz + j).setType(Material.OAK_FENCE, false);
                w.getBlockAt(ox + i, oy + 3, oz + j).setType(Material.LANTERN, false);
            }
        }
    }

    /** 北の縁に赤い線と矢印、四方に方角の看板。 */
    private void drawCompass(World w, int cx, int oy, int cz) {
        // Recovers the origin from the centre; this works because cx,cz were computed as origin +
        // MAP/2.
        int ox = cx - MAP / 2, oz = cz - MAP / 2;
        // 北の縁に赤い線
        for (int i = -1; i <= MAP; i++) {
            // Red line on the first border row north of the floor, reaching one block past the
            // floor on each side.
            w.getBlockAt(ox + i, oy, oz - 1).setType(Material.RED_CONCRETE, false);
        }
        // Row oz-2-(2-d) has width 2d+1: d=0 puts one block at oz-4, d=1 three at oz-3 and d=2
        // five at oz-2, forming a triangle that points north.
        for (int d = 0; d <= 2; d++) for (int i = -d; i <= d; i++) w.getBlockAt(cx + i, oy, oz - 2 - (2 - d)).setType(Material.RED_CONCRETE, false);
        // 方角の看板
        writeSign(w, cx, oy + 1, oz - 5, new String[]{"", "▲ きた", "", ""});
        writeSign(w, cx, oy + 1, oz + MAP + 1, new String[]{"", "▼ みなみ", "", ""});
        writeSign(w, ox + MAP + 1, oy + 1, cz, new String[]{"", "▶ ひがし", "", ""});
        writeSign(w, ox - 2, oy + 1, cz, new String[]{"", "◀ にし", "", ""});
    }

    /** 1マスに建物を置く（中心 cx,cz）。中にいるプレイヤーは先に退かす。 */
    void placeSymbol(World w, int gx, int gz, String kind) {
        // Does nothing until an origin exists. Players standing in the cell are moved first, so
        // the fills below do not enclose them.
        if (mapOrigin == null) return;
        evacuate(w, gx, gz);
        int ox = mapOrigin.getBlockX(), oy = mapOrigin.getBlockY(), oz = mapOrigin.getBlockZ();
        int cx = ox + gx * GRID + GRID / 2, cz = oz + gz * GRID + GRID / 2;
        // Builders for standing buildings take y. Kinds that repaint the ground, such as park,
        // field, rice, pond and the box buildings, take oy instead.
        int y = oy + 1;  // 地面のうえ
        // Kinds that share a builder differ only in the materials and sizes passed. The six shops
        // use buildShop; court, tax and highschool use buildBox; tea and mulberry use buildRows;
        // bamboo, broadleaf and conifer use buildTrees.
        switch (kind) {
            case "home"     -> buildHome(w, cx, y, cz);
            case "super"    -> buildSuper(w, cx, y, cz);
            case "conveni"  -> buildConveni(w, cx, y, cz);
            case "fire"     -> buildFire(w, cx, y, cz);
            case "police"   -> buildPolice(w, cx, y, cz);
            case "pstation" -> buildPstation(w, cx, y, cz);
            case "post"     -> buildPost(w, cx, y, cz);
            case "station"  -> buildStation(w, cx, y, cz);
            case "park"     -> buildPark(w, cx, oy, cz);
            case "houses"   -> buildHouses(w, cx, y, cz);
            case "apart"    -> buildApart(w, cx, y, cz);
            case "factory"  -> buildFactory(w, cx, y, cz);
            case "cityhall" -> buildCityHall(w, cx, y, cz);
            case "library"  -> buildLibrary(w, cx, y, cz);
            case "temple"   -> buildTemple(w, cx, y, cz);
            case "field"    -> buildField(w, cx, oy, cz);
            case "orchard"  -> buildOrchard(w, cx, oy, cz);
            case "water"    -> buildWaterPlant(w, cx, y, cz);
            case "school"   -> buildSchool(w, cx, y, cz);
            case "hospital" -> buildHospital(w, cx, y, cz);
            case "shrine"   -> buildShrine(w, cx, y, cz);
            case "rice"     -> buildRice(w, cx, oy, cz);
            case "elderly"  -> buildElderly(w, cx, y, cz);
            case "museum"   -> buildMuseum(w, cx, y, cz);
            case "restaurant" -> buildShop(w, cx, y, cz, Material.RED_TERRACOTTA, Material.RED_CONCRETE, "restaurant");
            case "florist"    -> buildShop(w, cx, y, cz, Material.LIME_TERRACOTTA, Material.LIME_CONCRETE, "florist");
            case "bakery"     -> buildShop(w, cx, y, cz, Material.BROWN_TERRACOTTA, Material.ORANGE_CONCRETE, "bakery");
            case "cake"       -> buildShop(w, cx, y, cz, Material.PINK_TERRACOTTA, Material.PINK_CONCRETE, "cake");
            case "bookstore"  -> buildShop(w, cx, y, cz, Material.BROWN_TERRACOTTA, Material.BLUE_CONCRETE, "bookstore");
            case "pharmacy"   -> buildShop(w, cx, y, cz, Material.WHITE_CONCRETE, Material.GREEN_CONCRETE, "pharmacy");
            case "bank"     -> buildBank(w, cx, y, cz);
            case "gas"      -> buildGas(w, cx, y, cz);
            case "busstop"  -> buildBusStop(w, cx, y, cz);
            case "pond"     -> buildPond(w, cx, oy, cz);
            case "court"    -> buildBox(w, cx, oy, cz, Material.SMOOTH_STONE, Material.QUARTZ_BLOCK, 4, 5);
            case "tax"      -> buildBox(w, cx, oy, cz, Material.SMOOTH_STONE, Material.STONE_BRICKS, 3, 4);
            case "weather"  -> buildWeather(w, cx, oy, cz);
            case "highschool" -> buildBox(w, cx, oy, cz, Material.BRICKS, Material.SMOOTH_STONE, 5, 5);
            case "power"    -> buildPower(w, cx, oy, cz);
            case "lighthouse" -> buildLighthouse(w, cx, oy, cz);
            case "port"     -> buildPort(w, cx, oy, cz);
            case "onsen"    -> buildOnsen(w, cx, oy, cz);
            case "tea"      -> buildRows(w, cx, oy, cz, Material.OAK_LEAVES, 2);
            case "mulberry" -> buildRows(w, cx, oy, cz, Material.JUNGLE_LEAVES, 3);
            case "bamboo"   -> buildTrees(w, cx, oy, cz, Material.BAMBOO_BLOCK, Material.BAMBOO_BLOCK, 6);
            case "broadleaf"-> buildTrees(w, cx, oy, cz, Material.OAK_LOG, Material.OAK_LEAVES, 5);
            case "conifer"  -> buildTrees(w, cx, oy, cz, Material.SPRUCE_LOG, Material.SPRUCE_LEAVES, 7);
            case "wasteland"-> buildWasteland(w, cx, oy, cz);
            case "castle"   -> buildCastleRuin(w, cx, oy, cz);
            case "monument" -> buildMonument(w, cx, oy, cz);
            case "forest"   -> buildForest(w, cx, oy, cz);
            case "river"    -> buildRiver(w, cx, oy, cz);
            // An unknown kind builds nothing, but it still gets a sign showing the raw kind string
            // and is still recorded below.
            default -> { /* 未定義は何もおかない */ }
        }
        // 建物の名前
        int sz = cz + GRID / 2 - 1;
        // The name sign goes at cz+5, the last row of the cell before the road line. It is written
        // after the builder so it replaces whatever the builder left there, and writeSign turns it
        // to face south toward the view point.
        writeSign(w, cx, y, sz, new String[]{"", symbolName(kind), "", ""});
        // Recorded only after building. Rebuilding a cell that is already recorded keeps its
        // original position in the map order.
        synchronized (placed) { placed.put(gx * 100 + gz, kind); }
    }

    // ===== 町（タウン）ビュー用の配置データ（JSON）=====
    /** 配置済みマスを {gx,gz,kind} の JSON に。 REGIONS/MID_LINE とあわせて返す。 */
    String townJson() {
        // Hand-built JSON; with only home recorded it reads
        // {"regions":7,"mid":3,"cells":[{"gx":3,"gz":3,"kind":"home"}]}.
        StringBuilder sb = new StringBuilder();
        sb.append("{\"regions\":").append(REGIONS).append(",\"mid\":").append(MID_LINE).append(",\"cells\":[");
        boolean first = true;
        synchronized (placed) {
            for (Map.Entry<Integer,String> e : placed.entrySet()) {
                int gx = e.getKey() / 100, gz = e.getKey() % 100;
                // first suppresses the comma before the first cell object.
                if (!first) sb.append(','); first = false;
                sb.append("{\"gx\":").append(gx).append(",\"gz\":").append(gz)
                  .append(",\"kind\":\"").append(e.getValue()).append("\"}");
            }
        }
        sb.append("]}");
        return sb.toString();
    }

    // ===== 保存用 =====
    /** 配置済みマスを "gx,gz,kind" の 文字列の列に。 */
    List<String> serializePlacements() {
        // One line per cell in map order; key 305 holding park becomes "3,5,park". The result is a
        // fresh list built here.
        List<String> out = new ArrayList<>();
        synchronized (placed) {
            for (Map.Entry<Integer,String> e : placed.entrySet()) {
                out.add(e.getKey() / 100 + "," + (e.getKey() % 100) + "," + e.getValue());
            }
        }
        return out;
    }
    /** 1マスぶんの配置を戻す（建物は建てない）。地図の外なら捨てる。 */
    void restorePlacement(int gx, int gz, String kind) {
        // Only cells 0..6 on both axes are accepted; anything else is logged and dropped, which
        // also keeps every stored key decodable.
        if (gx < 0 || gz < 0 || gx >= REGIONS || gz >= REGIONS) {
            plugin.getLogger().warning("[shakai] 区画("+gx+","+gz+")の "+kind+" は 地図の外なので読み込めませんでした（地図は "+REGIONS+"×"+REGIONS+"）");
            return;
        }
        // Only the record is written; nothing is built here.
        synchronized (placed) { placed.put(gx * 100 + gz, kind); }
    }
    /** 配置済みの建物があるか。 */
    boolean hasTown() { synchronized (placed) { return !placed.isEmpty(); } }
    /** 地図の原点を戻す（建物は建てない）。 */
    void restoreOrigin(World w, int x, int y, int z) { mapOrigin = new Location(w, x, y, z); }


    // ===== クエスト =====
    static final String[][] DIR_TASKS = { // {方角, 建物}: 北＝学校／東＝病院／南＝たんぼ／西＝神社
        {"north","school"},{"east","hospital"},{"south","rice"},{"west","shrine"}
    };
    /**
     * Each row holds the answer kind followed by four choice kinds. questTask indexes the rows in
     * order, and the level-2 total is the number of rows.
     */
    static final String[][] SYM_TASKS = { // {正解, 選択肢...}
        {"school","school","hospital","library","cityhall"},{"hospital","post","hospital","school","fire"},
        {"shrine","temple","shrine","police","library"},{"temple","shrine","temple","cityhall","school"},
        {"fire","hospital","cityhall","fire","post"},{"post","post","cityhall","pstation","hospital"},
        {"police","pstation","school","police","temple"},{"field","rice","field","orchard","library"},
        {"rice","orchard","rice","field","cityhall"},{"library","museum","library","school","cityhall"},
        {"highschool","school","highschool","cityhall","post"},{"pstation","police","pstation","cityhall","post"},
        {"court","court","monument","tax","weather"},{"tax","court","tax","power","monument"},
        {"weather","power","weather","lighthouse","cityhall"},{"power","weather","power","tax","port"},
        {"lighthouse","weather","port","lighthouse","monument"},{"port","lighthouse","port","onsen","power"},
        {"onsen","onsen","port","wasteland","tea"},
        {"tea","tea","orchard","mulberry","field"},{"mulberry","mulberry","tea","broadleaf","bamboo"},
        {"broadleaf","conifer","broadleaf","bamboo","orchard"},{"conifer","broadleaf","conifer","bamboo","mulberry"},
        {"bamboo","bamboo","mulberry","conifer","wasteland"},{"wasteland","wasteland","tea","bamboo","field"},
        {"castle","castle","monument","court","cityhall"},{"monument","castle","monument","court","tax"},
        {"orchard","tea","orchard","field","rice"},{"museum","library","museum","cityhall","court"},
        {"elderly","hospital","elderly","home","museum"},{"cityhall","cityhall","post","pstation","weather"},
        {"home","home","elderly","hospital","castle"}
    };
    /**
     * questTask counts finished tasks and also serves as the row index into DIR_TASKS or
     * SYM_TASKS; when it reaches the table length, the level is done.
     */
    private boolean questOn = false;
    private int questTask = 0;
    /**
     * Any level other than 2 is stored as 1 by both startQuest and restoreQuest.
     */
    private int questLv = 1;          // 1=やさしい, 2=むずかしい
    // むずかしい: 記号を正しく選んだら 置ける
    private boolean symAnswered = false;
    // クリアしたレベル
    private final TreeSet<Integer> cleared = new TreeSet<>();
    /**
     * Returned by questPlace when the cell is already recorded. The kinds in both task tables
     * contain no '#', so it cannot be mistaken for one of them.
     */
    static final String TAKEN = "#taken"; // 配置済み

    /**
     * Returns the set field itself, so callers see later changes.
     */
    Set<Integer> clearedLevels() { return cleared; }
    void restoreCleared(String csv) {
        // Parses a comma list such as "1, 2" into {1, 2}. Blank pieces and non-numbers are
        // skipped, and the values are added to the levels already cleared.
        for (String p : csv.split(",")) { p = p.trim(); if (p.isEmpty()) continue; try { cleared.add(Integer.parseInt(p)); } catch (NumberFormatException ignore) {} }
    }
    /** 進み具合を全部消す。 */
    void clearProgress() { cleared.clear(); questOn = false; questTask = 0; questLv = 1; symAnswered = false; }
    /**
     * Home is fixed at the middle cell (3,3).
     */
    int homeGx() { return MID_LINE; }
    int homeGz() { return MID_LINE; }

    boolean questOn() { return questOn; }
    int questTask() { return questTask; }
    int questLv() { return questLv; }
    boolean symAnswered() { return symAnswered; }
    /** クエストの状態を戻す。全問済みなら クリアにする。 */
    void restoreQuest(boolean on, int task, int lv, boolean answered) {
        // Clamps values the same way startQuest does: a negative task becomes 0 and any level but
        // 2 becomes 1. Restoring an active quest whose task is at or past the total, e.g. level 1
        // with task 4, marks that level cleared.
        this.questOn = on; this.questTask = Math.max(0, task); this.questLv = (lv == 2) ? 2 : 1; this.symAnswered = answered;
        if (this.questOn && this.questTask >= questTotal()) cleared.add(questLv);
    }
    /**
     * The total is 4 direction tasks at level 1 and one task per SYM_TASKS row at level 2.
     */
    private int questTotal() { return (questLv == 2) ? SYM_TASKS.length : DIR_TASKS.length; }
    /** クエスト開始。やさしいでは 自宅を中央に置く。 */
    void startQuest(int lv) {
        // Restarting resets progress but keeps the cleared levels and the placed records. Level 1
        // also records home at (3,3) without building it, which makes that cell TAKEN for
        // questPlace.
        this.questLv = (lv == 2) ? 2 : 1; this.questOn = true; this.questTask = 0; this.symAnswered = false;
        if (questLv == 1) record(homeGx(), homeGz(), "home");
    }
    /**
     * Only switches the quest off; task, level and the answer flag are left as they were.
     */
    void stopQuest() { this.questOn = false; }

    /** 現在のクエスト状態（JSON）。 */
    String questJson() {
        // done is true only while a quest is on and every task is used up. In that case, and when
        // the quest is off, only on, done, lv and total are sent.
        boolean done = questOn && questTask >= questTotal();
        if (!questOn || done) return "{\"on\":" + questOn + ",\"done\":" + done + ",\"lv\":" + questLv + ",\"total\":" + questTotal() + "}";
        if (questLv == 2) {
            String[] t = SYM_TASKS[questTask];
            StringBuilder ch = new StringBuilder();
            // Choices are quoted and comma-joined; row 0 gives
            // "school","hospital","library","cityhall". t[0] is sent separately as the symbol.
            for (int i = 1; i < t.length; i++) ch.append(i > 1 ? ",\"" : "\"").append(t[i]).append('"');
            return "{\"on\":true,\"done\":false,\"lv\":2,\"task\":" + questTask + ",\"total\":" + questTotal()
                    + ",\"symbol\":\"" + t[0] + "\",\"choices\":[" + ch + "],\"answered\":" + symAnswered + "}";
        }
        // Level 1 sends the current direction and building plus the home cell. Task 0 gives dir
        // north, building school, homeGx 3 and homeGz 3.
        return "{\"on\":true,\"done\":false,\"lv\":1,\"task\":" + questTask + ",\"total\":" + questTotal()
                + ",\"dir\":\"" + DIR_TASKS[questTask][0] + "\",\"building\":\"" + DIR_TASKS[questTask][1]
                + "\",\"homeGx\":" + homeGx() + ",\"homeGz\":" + homeGz() + "}";
    }

    /** むずかしい: 記号の答え合わせ。 "correct"/"wrong"、クエスト外なら null。 */
    String questAnswer(String kind) {
        // Returns null outside a running level-2 quest, or once its last row is passed.
        if (!questOn || questLv != 2 || questTask >= SYM_TASKS.length) return null;
        // Once answered, any further pick also returns correct until questPlace uses up the
        // answer.
        if (symAnswered) return "correct"; // 答え済み
        // A wrong pick changes no state, so the player can try again.
        if (!SYM_TASKS[questTask][0].equals(kind)) return "wrong";
        symAnswered = true;
        return "correct";
    }

    /** 自宅マスから見て その方角にあるか（斜めは 同じ差なら どちらの方角にも入る）。 */
    private boolean inDirection(int gx, int gz, String dir) {
        // Quadrant test around home in which diagonals belong to both neighbours; for example
        // north means dz<0 and |dx| ≤ -dz. From (3,3), cell (4,1) gives dx=1, dz=-2 and is north
        // only. Cell (5,1) gives dx=2, dz=-2 and counts as both north and east.
        int dx = gx - homeGx(), dz = gz - homeGz();
        if (dx == 0 && dz == 0) return false; // 自宅そのものは不可
        // An unrecognised direction string never matches.
        return switch (dir) {
            case "north" -> dz < 0 && Math.abs(dx) <= -dz;
            case "south" -> dz > 0 && Math.abs(dx) <= dz;
            case "east" -> dx > 0 && Math.abs(dz) <= dx;
            case "west" -> dx < 0 && Math.abs(dz) <= -dx;
            default -> false;
        };
    }

    /** クエストで置く。置いた建物の種類、置けない時は ""、配置済みは TAKEN、クエスト外は null。 */
    String questPlace(int gx, int gz) {
        // Returns null when no quest is running or all tasks are done.
        if (!questOn || questTask >= questTotal()) return null;
        if (questLv == 2) {
            // Level 2 refuses with "" until questAnswer has accepted the symbol, and this is
            // checked before the taken test.
            if (!symAnswered) return "";
        }
        // A recorded cell returns TAKEN before any state changes; at level 1 this includes the
        // home cell recorded by startQuest.
        synchronized (placed) { if (placed.containsKey(gx * 100 + gz)) return TAKEN; }
        if (questLv == 2) {
            String k = SYM_TASKS[questTask][0];
            // Records the answer kind, advances the task and clears the answer flag, so the next
            // symbol must be answered again. The cell is only recorded here, not built.
            record(gx, gz, k); questTask++; symAnswered = false;
            // After the last row, level 2 is added to cleared.
            if (questTask >= SYM_TASKS.length) cleared.add(2);
            return k;
        }
        {
            String dir = DIR_TASKS[questTask][0], b = DIR_TASKS[questTask][1];
            // A cell outside the task's direction returns "" and leaves the task unchanged.
            if (!inDirection(gx, gz, dir)) return "";
            record(gx, gz, b);
            questTask++;
            // Finishing the fourth direction task marks level 1 cleared.
            if (questTask >= DIR_TASKS.length) cleared.add(1);
            return b;
        }
    }

    /** 町へ行く。初めてなら 場所を決めて 土地を読み込んでから建てる。 */
    void goToTown(Consumer<Location> then) {
        // With a map already laid out, the callback runs at once with the result of the
        // synchronous goToTown.
        boolean already = mapOrigin != null && mapOrigin.getWorld() != null;
        if (already) { then.accept(goToTown()); return; }
        Player p = Bukkit.getOnlinePlayers().stream().findFirst().orElse(null);
        World w = p != null ? p.getWorld() : Bukkit.getWorlds().get(0);
        // Otherwise the site is prepared first, and placeAndBuild runs from that completion
        // callback using the same player and world.
        plugin.siteBeyondPrepare("shakai", w, 111, () -> placeAndBuild(p, w, then));
    }

    /** 場所を決め、チャンクを非同期で読み込んでから メインスレッドで地図を建てる。 */
    private void placeAndBuild(Player p, World w, Consumer<Location> then) {
        Location spot = findSpot(p);
        // With no spot, the callback receives null and nothing is loaded.
        if (spot == null) { then.accept(null); return; }
        int ox = spot.getBlockX(), oz = spot.getBlockZ();
        List<CompletableFuture<Chunk>> load = new ArrayList<>();
        // Requests every chunk touching offsets -20 to 105 around the spot, which covers the
        // -12..96 square that buildMap clears. For ox=1000 the x range is 980>>4=61 to 1105>>4=69,
        // nine chunk columns.
        for (int cx = (ox - 20) >> 4; cx <= (ox + MAP + 20) >> 4; cx++) {
            for (int cz = (oz - 20) >> 4; cz <= (oz + MAP + 20) >> 4; cz++) {
                // The true argument lets chunks that do not exist yet be generated.
                load.add(w.getChunkAtAsync(cx, cz, true));
            }
        }
        plugin.getLogger().info("[shakai] 新しい白地図の土地を先に読み込む（" + load.size() + "チャンク）→ " + ox + "," + oz);
        // The futures may complete off the main thread, so the build is handed to the scheduler;
        // the block edits and the mapOrigin write happen only inside that task. If any load fails,
        // allOf fails too, and neither the build nor the callback runs.
        CompletableFuture.allOf(load.toArray(new CompletableFuture[0])).thenRun(() ->
                plugin.getServer().getScheduler().runTask(plugin, () -> {
            // The origin is set just before building, so until then other calls still see no map.
            mapOrigin = spot;
            buildMap(w, spot.getBlockX(), spot.getBlockY(), spot.getBlockZ(), true);
            // Every recorded cell is rebuilt on the new map before the callback receives the view
            // point.
            placeRecorded();
            then.accept(mapCenter());
        }));
    }

    /** 地図を用意し、新しく建てたなら 記録した建物を建て直す。地図の中心を返す。 */
    Location goToTown() {
        // already must be read before ensureBuilt, which would make it true. Only a newly laid map
        // gets the recorded cells replayed.
        boolean already = mapOrigin != null && mapOrigin.getWorld() != null;
        ensureBuilt();
        if (!already) placeRecorded();
        return mapCenter();
    }

    /** 記録した建物を 新しく建てた地図に 建て直す。 */
    private void placeRecorded() {
        List<Map.Entry<Integer,String>> snap;
        // Copies the entries under the lock, so the lock is not held through the long builds and
        // placeSymbol's own put during the replay does not touch the list being walked.
        synchronized (placed) { snap = new ArrayList<>(placed.entrySet()); }
        for (Map.Entry<Integer,String> e : snap) {
            // Each replayed cell goes through placeSymbol, so it also moves players out and writes
            // its name sign.
            placeSymbol(mapOrigin.getWorld(), e.getKey() / 100, e.getKey() % 100, e.getValue());
        }
    }

    /**
     * Lays out a fresh map synchronously at a newly chosen spot unless one already exists. Unlike
     * placeAndBuild, it does not wait for chunks to load first.
     */
    private void ensureBuilt() {
        if (mapOrigin != null && mapOrigin.getWorld() != null) return;   // 建て済み
        Player any = Bukkit.getOnlinePlayers().stream().findFirst().orElse(null);
        mapOrigin = findSpot(any);
        buildMap(mapOrigin.getWorld(), mapOrigin.getBlockX(), mapOrigin.getBlockY(), mapOrigin.getBlockZ(), true);
    }

    /** 配置を記録だけする（建てない）。 */
    void record(int gx, int gz, String kind) {
        // Replaces any kind already recorded for the cell.
        synchronized (placed) { placed.put(gx * 100 + gz, kind); }
    }

    /** その場で建てる。 */
    void buildAt(int gx, int gz, String kind) {
        // Lays out a map first if none exists, then builds on top of whatever stands in the cell;
        // placeSymbol also records it.
        ensureBuilt();
        placeSymbol(mapOrigin.getWorld(), gx, gz, kind);
    }
    /** 記録を消す。 */
    void removeRecord(int gx, int gz) {
        // Only forgets the record; the blocks stay until clearAt.
        synchronized (placed) { placed.remove(gx * 100 + gz); }
    }
    /** 1マス分を更地にもどす。 */
    void clearAt(int gx, int gz) {
        // Ignored while no map is laid out.
        if (mapOrigin != null && mapOrigin.getWorld() != null) clearRegion(mapOrigin.getWorld(), gx, gz);
    }

    /**
     * Size of the last laid-out map, used by resetTown to decide how wide to wipe. It is restored
     * from saved data and set to 0 by a reset.
     */
    private int builtMap = MAP;   // 建てた地図の大きさ
    int builtMap() { return builtMap; }
    /**
     * Values of 0 or below are ignored and the current size is kept.
     */
    void restoreBuiltMap(int n) { if (n > 0) builtMap = n; }

    /** 地図の占める範囲 (x1,z1,x2,z2)。別の世界なら null。 */
    int[] siteBox(World w) {
        // Reports the map's footprint: one block beyond the -12..96 square that buildMap clears,
        // so origin x 1000 gives 987..1098. Returns null when no map is laid out or the map is in
        // another world.
        if (mapOrigin == null || mapOrigin.getWorld() == null || !mapOrigin.getWorld().equals(w)) return null;
        int x = mapOrigin.getBlockX(), z = mapOrigin.getBlockZ();
        return new int[]{x - GRID - 1, z - GRID - 1, x + MAP + GRID + 1, z + MAP + GRID + 1};
    }

    /** 配置記録を全部消す。 */
    void clearRecords() { synchronized (placed) { placed.clear(); } }

    /** 町をやり直す: 記録を消し、地図を草地にもどして 場所も忘れる。 */
    void resetTown() { clearRecords();
        // Records are wiped first, even when there is no map to clear.
        if (mapOrigin == null || mapOrigin.getWorld() == null) return;
        World w = mapOrigin.getWorld();
        int ox = mapOrigin.getBlockX(), oy = mapOrigin.getBlockY(), oz = mapOrigin.getBlockZ();
        // Taking the larger of the saved size and 85 means the wipe never covers less than a
        // standard map.
        int old = Math.max(builtMap, MAP);
        final int PAD = GRID;
        // Uses the same -12 padding as buildMap's clearing pass. Everything 24 blocks up is
        // emptied and the top layer, including floor, roads and border, is turned to grass; the
        // stone and dirt filled below remain.
        for (int i = -PAD; i < old + PAD; i++) for (int j = -PAD; j < old + PAD; j++) {
            for (int k = 1; k <= 24; k++) w.getBlockAt(ox + i, oy + k, oz + j).setType(Material.AIR, false);
            w.getBlockAt(ox + i, oy, oz + j).setType(Material.GRASS_BLOCK, false);
        }
        // Forgetting the origin sends the next map to a newly chosen spot. Setting builtMap to 0
        // makes a second reset fall back to 85.
        mapOrigin = null; builtMap = 0;
        plugin.getLogger().info("[shakai] 町をやり直した（" + old + "マスぶん消した。場所も忘れたので 次に「町へ行く」を押したとき ほかの施設の外に建て直す）");
    }

    /** 置き済みの建物の種類。 */
    Set<String> kinds() { synchronized (placed) { return new LinkedHashSet<>(placed.values()); } }

    /** 1マスの中を空気にし、床を地図床に、下の穴を石で埋める。 */
    private void clearRegion(World w, int gx, int gz) {
        // Empties the 11×11 inside of one cell, offsets -5..5 around its centre, up to 18 blocks
        // high, so the road lines at ±6 are untouched.
        int ox = mapOrigin.getBlockX(), oy = mapOrigin.getBlockY(), oz = mapOrigin.getBlockZ();
        int cx = ox + gx * GRID + GRID / 2, cz = oz + gz * GRID + GRID / 2;
        for (int dx = -5; dx <= 5; dx++) for (int dz = -5; dz <= 5; dz++) {
            int x = cx + dx, z = cz + dz;
            for (int k = 1; k <= 18; k++) w.getBlockAt(x, oy + k, z).setType(Material.AIR, false);
            // The floor is repainted because ground kinds such as pond, rice and port replace it.
            w.getBlockAt(x, oy, z).setType(MAP_FLOOR, false);
            for (int k = 1; k <= 3; k++) {
                Block b = w.getBlockAt(x, oy - k, z);
                if (b.isEmpty() || b.isLiquid()) b.setType(Material.STONE, false);
            }
        }
    }

    /**
     * Sign label for a kind. Unknown kinds fall back to the kind string itself, which placeSymbol
     * then prints on the sign.
     */
    static String symbolName(String kind) {
        return switch (kind) {
            case "home" -> "じぶんの いえ"; case "super" -> "スーパー"; case "conveni" -> "コンビニ";
            case "fire" -> "しょうぼうしょ"; case "police" -> "こうばん"; case "post" -> "ゆうびんきょく";
            case "station" -> "えき"; case "park" -> "こうえん"; case "houses" -> "じゅうたく";
            case "apart" -> "マンション"; case "factory" -> "こうじょう"; case "cityhall" -> "しやくしょ";
            case "library" -> "としょかん"; case "temple" -> "おてら"; case "field" -> "はたけ";
            case "orchard" -> "かじゅえん"; case "water" -> "じょうすいじょう"; case "school" -> "がっこう";
            case "hospital" -> "びょういん"; case "shrine" -> "じんじゃ"; case "rice" -> "たんぼ";
            case "elderly" -> "ろうじんホーム"; case "museum" -> "はくぶつかん";
            case "restaurant" -> "いんしょくてん"; case "florist" -> "はなや"; case "bakery" -> "パンや";
            case "cake" -> "ケーキや"; case "bookstore" -> "ほんや"; case "pharmacy" -> "やっきょく";
            case "bank" -> "ぎんこう"; case "gas" -> "ガソリンスタンド"; case "busstop" -> "バスてい";
            case "pond" -> "いけ"; case "forest" -> "もり"; case "river" -> "かわ";
            case "highschool" -> "こうとうがっこう"; case "pstation" -> "けいさつしょ"; case "court" -> "さいばんしょ"; case "tax" -> "ぜいむしょ";
            case "weather" -> "きしょうだい"; case "power" -> "はつでんしょ"; case "port" -> "みなと";
            case "lighthouse" -> "とうだい"; case "onsen" -> "おんせん";
            case "tea" -> "ちゃばたけ"; case "mulberry" -> "くわばたけ"; case "broadleaf" -> "こうようじゅりん";
            case "conifer" -> "しんようじゅりん"; case "bamboo" -> "ちくりん"; case "wasteland" -> "あれち";
            case "castle" -> "しろあと"; case "monument" -> "きねんひ";
            default -> kind;
        };
    }

    /** そのマスにいるプレイヤーを 地図の見わたし位置へ退かす。 */
    private void evacuate(World w, int gx, int gz) {
        // Uses the same cell centre as placeSymbol with a ±6 box, which also takes in the road
        // lines around the cell.
        int ox = mapOrigin.getBlockX(), oz = mapOrigin.getBlockZ();
        int cx = ox + gx * GRID + GRID / 2, cz = oz + gz * GRID + GRID / 2;
        for (Player p : w.getPlayers()) {
            Location l = p.getLocation();
            if (Math.abs(l.getBlockX() - cx) <= GRID / 2 && Math.abs(l.getBlockZ() - cz) <= GRID / 2) {
                // The view point lies at z offset 87, beyond the southern edge of cell 6 (offsets
                // 72..84), so moved players land outside every cell. Players are moved only when a
                // view point exists.
                Location safe = mapCenter();
                if (safe != null) p.teleport(safe);
            }
        }
    }

    // ===== けんちく（中心 cx,cz）=====
    private void buildHome(World w, int cx, int y, int cz) {
        // The house spans x cx-3..cx+3 and z cz-3..cz+2, with its front on the south face z2,
        // toward the name sign. Walls are filled as four slabs and then hollowed. Corner posts,
        // door, windows, porch, roof and garden are laid over them afterwards, so the later steps
        // decide what each shared block ends up as.
        Material wall = Material.WHITE_TERRACOTTA, beam = Material.SPRUCE_LOG, roof = Material.DARK_OAK_STAIRS, roofTop = Material.DARK_OAK_SLAB;
        int x1 = cx - 3, x2 = cx + 3, z1 = cz - 3, z2 = cz + 2;
        // The foundation sits one block outside the house at y-1, the floor layer: 9×8 = 72 stone
        // bricks.
        fill(w, x1 - 1, y - 1, z1 - 1, x2 + 1, y - 1, z2 + 1, Material.STONE_BRICKS); // 土台
        fill(w, x1, y, z1, x2, y, z2, Material.SPRUCE_PLANKS);                         // 床
        fill(w, x1, y + 1, z1, x2, y + 3, z1, wall);                                   // 奥の壁
        fill(w, x1, y + 1, z2, x2, y + 3, z2, wall);                                   // 前の壁
        fill(w, x1, y + 1, z1, x1, y + 3, z2, wall);                                   // 左の壁
        fill(w, x2, y + 1, z1, x2, y + 3, z2, wall);                                   // 右の壁
        fill(w, x1 + 1, y + 1, z1 + 1, x2 - 1, y + 3, z2 - 1, Material.AIR);           // 中を空ける
        for (int dy = 1; dy <= 3; dy++) {                                              // 柱（四隅）
            w.getBlockAt(x1, y + dy, z1).setType(beam, false); w.getBlockAt(x2, y + dy, z1).setType(beam, false);
            w.getBlockAt(x1, y + dy, z2).setType(beam, false); w.getBlockAt(x2, y + dy, z2).setType(beam, false);
        }
        // Both door blocks are set with physics off, and the upper one's data is switched to the
        // TOP half; without that step the block above would also be a lower half.
        w.getBlockAt(cx, y + 1, z2).setType(Material.SPRUCE_DOOR, false);              // ドア
        Block up = w.getBlockAt(cx, y + 2, z2); up.setType(Material.SPRUCE_DOOR, false); // ドアの上半分
        BlockData dd = up.getBlockData();
        if (dd instanceof Bisected bi) { bi.setHalf(Bisected.Half.TOP); up.setBlockData(dd, false); }
        fill(w, cx - 1, y, z2 + 1, cx + 1, y, z2 + 1, Material.STONE_BRICK_SLAB);      // 玄関
        w.getBlockAt(cx - 1, y + 1, z2 + 1).setType(Material.SPRUCE_FENCE, false);
        w.getBlockAt(cx + 1, y + 1, z2 + 1).setType(Material.SPRUCE_FENCE, false);
        w.getBlockAt(cx - 1, y + 2, z2 + 1).setType(Material.DARK_OAK_SLAB, false);
        w.getBlockAt(cx, y + 2, z2 + 1).setType(Material.DARK_OAK_SLAB, false);
        w.getBlockAt(cx + 1, y + 2, z2 + 1).setType(Material.DARK_OAK_SLAB, false);
        w.getBlockAt(cx + 2, y + 1, z2).setType(Material.LANTERN, false);              // 灯
        // Two-high panes at cx±2 beside the door, and single panes on the side walls at cz±1.
        for (int dx : new int[]{-2, 2}) { w.getBlockAt(cx + dx, y + 2, z2).setType(Material.GLASS_PANE, false); w.getBlockAt(cx + dx, y + 1, z2).setType(Material.GLASS_PANE, false); }
        for (int dz : new int[]{-1, 1}) { w.getBlockAt(x1, y + 2, cz + dz).setType(Material.GLASS_PANE, false); w.getBlockAt(x2, y + 2, cz + dz).setType(Material.GLASS_PANE, false); }
        // Each roof step moves one block in and one block up from both long sides. Step 0 is at
        // y+4 over z1-1 and z2+1; step 3 is at y+7 over z1+2 and z2-2, which are cz-1 and cz. On
        // step 3 the slab fill covers those same rows, so the ridge ends flat.
        for (int step = 0; step <= 3; step++) {                                        // やね（4階段+上面）
            int yy = y + 4 + step;
            for (int x = x1 - 1 + step; x <= x2 + 1 - step; x++) {
                // North eave rows face SOUTH and south eave rows face NORTH, so the two slopes
                // mirror each other.
                setStair(w, x, yy, z1 - 1 + step, roof, BlockFace.SOUTH);
                setStair(w, x, yy, z2 + 1 - step, roof, BlockFace.NORTH);
            }
            if (step == 3) for (int x = x1 - 1 + step; x <= x2 + 1 - step; x++) for (int z = z1 - 1 + step; z <= z2 + 1 - step; z++) w.getBlockAt(x, yy, z).setType(roofTop, false);
        }
        // Garden strip two rows deep in front of the porch, one block above the floor, with the
        // middle three columns turned to path afterwards.
        fill(w, cx - 4, y, z2 + 2, cx + 4, y, z2 + 3, Material.GRASS_BLOCK);          // にわ
        w.getBlockAt(cx - 2, y + 1, z2 + 3).setType(Material.OAK_FENCE, false);
        w.getBlockAt(cx + 2, y + 1, z2 + 3).setType(Material.OAK_FENCE, false);
        w.getBlockAt(cx - 3, y + 1, z2 + 2).setType(Material.OAK_SAPLING, false);
        fill(w, cx - 1, y, z2 + 2, cx + 1, y, z2 + 3, Material.DIRT_PATH);            // こみち
    }
    /**
     * Sets the stair block, then reads its default data and rewrites only the facing; for a
     * non-stair material the data step is skipped.
     */
    private void setStair(World w, int x, int y, int z, Material m, BlockFace facing) {
        Block b = w.getBlockAt(x, y, z); b.setType(m, false);
        BlockData bd = b.getBlockData();
        if (bd instanceof Stairs st) { st.setFacing(facing); b.setBlockData(bd, false); }
    }
    /**
     * Store box 8 wide and 5 deep from cx-5 to cx+2, filled solid and then hollowed, which leaves
     * walls one block thick.
     */
    private void buildSuper(World w, int cx, int y, int cz) {
        int x1 = cx - 5, x2 = cx + 2, z1 = cz - 4, z2 = cz + 0;
        fill(w, x1, y, z1, x2, y + 4, z2, Material.LIGHT_GRAY_CONCRETE);
        fill(w, x1 + 1, y + 1, z1 + 1, x2 - 1, y + 3, z2 - 1, Material.AIR);
        // The front face becomes glass two rows high, and then two blocks at cx-2 and cx-1 are
        // opened as the doorway.
        fill(w, x1, y + 1, z2, x2, y + 2, z2, Material.GLASS);           // 前のガラス
        w.getBlockAt(cx - 2, y + 1, z2).setType(Material.AIR, false);    // 入口（2マス）
        w.getBlockAt(cx - 1, y + 1, z2).setType(Material.AIR, false);
        fill(w, x1, y + 5, z1, x2, y + 5, z2, Material.SMOOTH_STONE_SLAB); // 屋上
        // The red band replaces the top row of the front wall at y+4, just below the roof slab at
        // y+5.
        fill(w, x1, y + 4, z2, x2, y + 4, z2, Material.RED_CONCRETE);    // 看板帯
        fill(w, x1 - 1, y, z2 + 1, x2 + 1, y, z2 + 4, Material.GRAY_CONCRETE); // 駐車場
        // Stripes run on every second x from x1 (cx-5, cx-3, cx-1, cx+1) over the back three rows
        // of the lot, leaving the row next to the store plain.
        for (int x = x1; x <= x2; x += 2) fill(w, x, y, z2 + 2, x, y, z2 + 4, Material.WHITE_CONCRETE); // 白線
    }
    /**
     * A 5×4 shop hollowed only two high, so the top front row at y+3 stays solid and is then
     * painted as the green band.
     */
    private void buildConveni(World w, int cx, int y, int cz) {
        int x1 = cx - 2, x2 = cx + 2, z1 = cz - 2, z2 = cz + 1;
        fill(w, x1, y, z1, x2, y + 3, z2, Material.WHITE_CONCRETE);
        fill(w, x1 + 1, y + 1, z1 + 1, x2 - 1, y + 2, z2 - 1, Material.AIR);
        fill(w, x1, y + 1, z2, x2, y + 2, z2, Material.GLASS);
        w.getBlockAt(cx, y + 1, z2).setType(Material.AIR, false);
        fill(w, x1, y + 4, z1, x2, y + 4, z2, Material.SMOOTH_STONE_SLAB);
        fill(w, x1, y + 3, z2, x2, y + 3, z2, Material.LIME_CONCRETE);   // 看板帯
        w.getBlockAt(x2 + 1, y + 1, z2).setType(Material.LANTERN, false);
        fill(w, x1, y, z2 + 1, x2, y, z2 + 2, Material.GRAY_CONCRETE);   // 駐車場
    }
    /**
     * Garage box from cx-4 to cx+1 whose whole inner front is filled with iron blocks, so the
     * front reads as a closed shutter.
     */
    private void buildFire(World w, int cx, int y, int cz) {
        int x1 = cx - 4, x2 = cx + 1, z1 = cz - 3, z2 = cz + 1;
        fill(w, x1, y, z1, x2, y + 4, z2, Material.RED_CONCRETE);
        fill(w, x1 + 1, y + 1, z1 + 1, x2 - 1, y + 3, z2 - 1, Material.AIR);
        fill(w, x1 + 1, y + 1, z2, x2 - 1, y + 3, z2, Material.IRON_BLOCK); // シャッター
        fill(w, x1, y + 5, z1, x2, y + 5, z2, Material.SMOOTH_STONE_SLAB);
        // A 2×2 tower at cx+2..cx+3 stands against the east wall, eight blocks high, with a
        // lantern on top at y+8.
        fill(w, cx + 2, y, cz - 1, cx + 3, y + 7, cz, Material.STONE_BRICKS); // 塔
        w.getBlockAt(cx + 2, y + 8, cz).setType(Material.LANTERN, false);
        fill(w, x1 - 1, y, z2 + 1, x2 + 1, y, z2 + 2, Material.GRAY_CONCRETE); // 車の出入口
    }
    /**
     * This block is never hollowed. Only its north and south faces are turned to panes, and a
     * two-high doorway is cut into the south face at cx.
     */
    private void buildPstation(World w, int cx, int y, int cz) {
        int x1 = cx - 2, x2 = cx + 2, z1 = cz - 2, z2 = cz + 2;
        fill(w, x1, y, z1, x2, y + 4, z2, Material.LIGHT_GRAY_CONCRETE);
        fill(w, x1, y + 1, z1, x2, y + 3, z1, Material.GLASS_PANE);     // 奥の窓
        fill(w, x1, y + 1, z2, x2, y + 3, z2, Material.GLASS_PANE);     // 前の窓
        w.getBlockAt(cx, y + 1, z2).setType(Material.AIR, false);
        w.getBlockAt(cx, y + 2, z2).setType(Material.AIR, false);
        // The blue roof overhangs by one block on every side.
        fill(w, x1 - 1, y + 5, z1 - 1, x2 + 1, y + 5, z2 + 1, Material.BLUE_CONCRETE);
        // 柱とランプ
        fill(w, cx, y + 6, cz, cx, y + 8, cz, Material.IRON_BARS);
        w.getBlockAt(cx, y + 9, cz).setType(Material.REDSTONE_LAMP, false);
        setLit(w, cx, y + 9, cz);
    }
    /**
     * A solid 3×3×4 block; only the back face gets panes, and the front gets a one-block opening
     * below a single pane.
     */
    private void buildPolice(World w, int cx, int y, int cz) {
        int x1 = cx - 1, x2 = cx + 1, z1 = cz - 1, z2 = cz + 1;
        fill(w, x1, y, z1, x2, y + 3, z2, Material.LIGHT_GRAY_CONCRETE);
        fill(w, x1, y + 1, z1, x2, y + 2, z1, Material.GLASS_PANE);     // 奥の窓
        w.getBlockAt(cx, y + 1, z2).setType(Material.AIR, false);        // 入口
        w.getBlockAt(cx, y + 2, z2).setType(Material.GLASS_PANE, false);
        fill(w, x1 - 1, y + 4, z1 - 1, x2 + 1, y + 4, z2 + 1, Material.DARK_OAK_SLAB);
        w.getBlockAt(cx, y + 5, cz).setType(Material.REDSTONE_LAMP, false);  // あかり
        setLit(w, cx, y + 5, cz);
        w.getBlockAt(cx + 2, y + 1, z2).setType(Material.OAK_FENCE, false);
    }
    /**
     * Hollow 5×4 box with panes along the front at y+2, a door gap at cx-1 and a red band at y+3.
     */
    private void buildPost(World w, int cx, int y, int cz) {
        int x1 = cx - 3, x2 = cx + 1, z1 = cz - 2, z2 = cz + 1;
        fill(w, x1, y, z1, x2, y + 3, z2, Material.WHITE_CONCRETE);
        fill(w, x1 + 1, y + 1, z1 + 1, x2 - 1, y + 2, z2 - 1, Material.AIR);
        for (int x = x1 + 1; x <= x2 - 1; x++) w.getBlockAt(x, y + 2, z2).setType(Material.GLASS_PANE, false);
        w.getBlockAt(cx - 1, y + 1, z2).setType(Material.AIR, false);
        fill(w, x1, y + 4, z1, x2, y + 4, z2, Material.SMOOTH_STONE_SLAB);
        fill(w, x1, y + 3, z2, x2, y + 3, z2, Material.RED_CONCRETE);     // 赤帯
        // A postbox two blocks high stands outside the east front corner, capped with red powder.
        fill(w, cx + 2, y + 1, z2 + 1, cx + 2, y + 2, z2 + 1, Material.RED_CONCRETE); // ポスト
        w.getBlockAt(cx + 2, y + 3, z2 + 1).setType(Material.RED_CONCRETE_POWDER, false);
    }
    /**
     * The track runs east–west through the cell centre across 11 blocks, with one-block-high
     * platforms two rows to each side.
     */
    private void buildStation(World w, int cx, int y, int cz) {
        fill(w, cx - 5, y, cz - 1, cx + 5, y, cz + 1, Material.GRAVEL);  // 線路の砂利
        // The rails are the one placement in this class made with physics on, which lets each rail
        // shape itself from its neighbours into a straight line.
        for (int x = cx - 5; x <= cx + 5; x++) w.getBlockAt(x, y + 1, cz).setType(Material.RAIL, true); // レール
        fill(w, cx - 5, y + 1, cz - 2, cx + 5, y + 1, cz - 2, Material.SMOOTH_STONE); // ホーム
        fill(w, cx - 5, y + 1, cz + 2, cx + 5, y + 1, cz + 2, Material.SMOOTH_STONE);
        // Pillars stand at cx-4, cx and cx+4 on both platforms, three wall blocks each, under the
        // slab canopies at y+5.
        for (int x = cx - 4; x <= cx + 4; x += 4) {                       // 柱
            fill(w, x, y + 2, cz - 2, x, y + 4, cz - 2, Material.STONE_BRICK_WALL);
            fill(w, x, y + 2, cz + 2, x, y + 4, cz + 2, Material.STONE_BRICK_WALL);
        }
        fill(w, cx - 5, y + 5, cz - 3, cx + 5, y + 5, cz - 2, Material.DARK_OAK_SLAB); // 屋根
        fill(w, cx - 5, y + 5, cz + 2, cx + 5, y + 5, cz + 3, Material.DARK_OAK_SLAB);
        // Brick station building north of the platform, at cz-5..cz-3, with a 3×2 pocket hollowed
        // in its middle row at cz-4.
        fill(w, cx - 2, y + 1, cz - 5, cx + 2, y + 4, cz - 3, Material.BRICKS); // 駅舎
        fill(w, cx - 1, y + 2, cz - 4, cx + 1, y + 3, cz - 4, Material.AIR);
        fill(w, cx - 2, y + 5, cz - 5, cx + 2, y + 5, cz - 3, Material.SMOOTH_STONE_SLAB);
    }
    /**
     * A ground-level 9×9 park painted on the floor layer: a path ring on the edge with grass
     * inside.
     */
    private void buildPark(World w, int cx, int oy, int cz) {
        for (int dx = -4; dx <= 4; dx++) for (int dz = -4; dz <= 4; dz++)
            w.getBlockAt(cx + dx, oy, cz + dz).setType(Math.abs(dx) == 4 || Math.abs(dz) == 4 ? Material.DIRT_PATH : Material.GRASS_BLOCK, false);
        int y = oy + 1;
        // Four trees stand at the ±3 corners. Each crown is the 13 blocks with |dx|+|dz| ≤ 2 at
        // y+4, directly above the four-high trunk.
        for (int[] t : new int[][]{{-3,-3},{3,-3},{-3,3},{3,3}}) {
            fill(w, cx + t[0], y, cz + t[1], cx + t[0], y + 3, cz + t[1], Material.OAK_LOG);
            for (int dx = -2; dx <= 2; dx++) for (int dz = -2; dz <= 2; dz++)
                if (Math.abs(dx) + Math.abs(dz) <= 2) setLeaves(w, cx + t[0] + dx, y + 4, cz + t[1] + dz);
        }
        // The sand box and benches sit one block above the grass, at y.
        fill(w, cx - 1, y, cz - 1, cx + 1, y, cz + 1, Material.SAND);   // 砂場
        w.getBlockAt(cx - 2, y, cz + 2).setType(Material.OAK_STAIRS, false); // ベンチ
        w.getBlockAt(cx + 2, y, cz + 2).setType(Material.OAK_STAIRS, false);
    }
    /**
     * Changes only the lit flag, and only when the block there can be lit.
     */
    private void setLit(World w, int x, int y, int z) {
        Block b = w.getBlockAt(x, y, z); BlockData d = b.getBlockData();
        if (d instanceof Lightable li) { li.setLit(true); b.setBlockData(d, false); }
    }
    private void setLeaves(World w, int x, int y, int z) { setLeaves(w, x, y, z, Material.OAK_LEAVES); }
    /**
     * Placed leaves are marked persistent so they do not decay when far from logs; a material
     * without leaf data is just set.
     */
    private void setLeaves(World w, int x, int y, int z, Material m) { Block b = w.getBlockAt(x, y, z); b.setType(m, false); BlockData d = b.getBlockData(); if (d instanceof Leaves lv) { lv.setPersistent(true); b.setBlockData(d, false); } }

    /**
     * Each house is a 3×3×3 solid block from its spot corner, with a single 1×2 air pocket in the
     * middle.
     */
    private void buildHouses(World w, int cx, int y, int cz) { // 小さな家を 4けん
        int[][] spots = {{-3,-3},{2,-3},{-3,2},{2,2}};
        Material[] walls = {Material.WHITE_TERRACOTTA, Material.LIGHT_BLUE_TERRACOTTA, Material.YELLOW_TERRACOTTA, Material.PINK_TERRACOTTA};
        for (int i = 0; i < spots.length; i++) {
            int hx = cx + spots[i][0], hz = cz + spots[i][1];
            fill(w, hx, y, hz, hx + 2, y + 2, hz + 2, walls[i]);
            fill(w, hx + 1, y + 1, hz + 1, hx + 1, y + 2, hz + 1, Material.AIR); // なか
            // The door goes in the middle of the south face, with panes at y+2 on either side.
            w.getBlockAt(hx + 1, y + 1, hz + 2).setType(Material.OAK_DOOR, false); // ドア
            w.getBlockAt(hx, y + 2, hz + 2).setType(Material.GLASS_PANE, false);   // まど
            w.getBlockAt(hx + 2, y + 2, hz + 2).setType(Material.GLASS_PANE, false);
            // Two-step brick roof starting one block outside the walls: step 0 at y+3 over hz-1
            // and hz+3, step 1 at y+4 over hz and hz+2.
            for (int st = 0; st <= 1; st++) { // 屋根（2段）
                for (int x = hx - 1 + st; x <= hx + 3 - st; x++) {
                    setStair(w, x, y + 3 + st, hz - 1 + st, Material.BRICK_STAIRS, BlockFace.SOUTH);
                    setStair(w, x, y + 3 + st, hz + 3 - st, Material.BRICK_STAIRS, BlockFace.NORTH);
                }
            }
        }
    }
    /**
     * A solid tower 6×4 and twelve blocks high. Windows sit on four floors (y+1, y+4, y+7, y+10)
     * at x cx-2 and cx on front and back, and the door at cx-1 falls between them.
     */
    private void buildApart(World w, int cx, int y, int cz) {
        int x1 = cx - 3, x2 = cx + 2, z1 = cz - 2, z2 = cz + 1;
        fill(w, x1, y, z1, x2, y + 11, z2, Material.LIGHT_GRAY_CONCRETE);
        for (int fl = 1; fl <= 10; fl += 3) // 3段ごとに窓
            for (int x = x1 + 1; x <= x2 - 1; x += 2) {
                w.getBlockAt(x, y + fl, z2).setType(Material.GLASS_PANE, false);
                w.getBlockAt(x, y + fl, z1).setType(Material.GLASS_PANE, false);
            }
        w.getBlockAt(cx - 1, y + 1, z2).setType(Material.IRON_DOOR, false);
        // The roof slab overhangs by one block on every side, one layer above the tower.
        fill(w, x1 - 1, y + 12, z1 - 1, x2 + 1, y + 12, z2 + 1, Material.SMOOTH_STONE_SLAB);
    }
    /**
     * Hollow hall 8×5 and six high, with two-high panes on every second x along the front.
     */
    private void buildFactory(World w, int cx, int y, int cz) { // 工場 + えんとつ
        int x1 = cx - 5, x2 = cx + 2, z1 = cz - 3, z2 = cz + 1;
        fill(w, x1, y, z1, x2, y + 5, z2, Material.GRAY_CONCRETE);
        fill(w, x1 + 1, y + 1, z1 + 1, x2 - 1, y + 4, z2 - 1, Material.AIR);
        for (int x = x1 + 1; x <= x2 - 1; x += 2) fill(w, x, y + 2, z2, x, y + 3, z2, Material.GLASS_PANE);
        fill(w, x1, y + 6, z1, x2, y + 6, z2, Material.SMOOTH_STONE_SLAB);
        // Slab ridges on every second x at y+7, above the flat roof at y+6, give a saw-tooth
        // outline.
        for (int x = x1; x <= x2; x += 2) fill(w, x, y + 7, z1, x, y + 7, z2, Material.SMOOTH_STONE_SLAB); // のこぎり屋根
        // A 2×2 brick chimney, eleven high, east of the hall, capped with concrete at y+11.
        fill(w, cx + 3, y, cz - 1, cx + 4, y + 10, cz, Material.BRICKS); // えんとつ
        fill(w, cx + 3, y + 11, cz - 1, cx + 4, y + 11, cz, Material.GRAY_CONCRETE);
    }
    /**
     * Hollow quartz hall seven high. The front gets a row of panes across its inner width on
     * levels y+2 and y+4.
     */
    private void buildCityHall(World w, int cx, int y, int cz) { // 市役所 + 旗
        int x1 = cx - 4, x2 = cx + 3, z1 = cz - 3, z2 = cz + 1;
        fill(w, x1, y, z1, x2, y + 6, z2, Material.QUARTZ_BLOCK);
        fill(w, x1 + 1, y + 1, z1 + 1, x2 - 1, y + 5, z2 - 1, Material.AIR);
        for (int x = x1 + 1; x <= x2 - 1; x++) for (int fl : new int[]{2, 4}) w.getBlockAt(x, y + fl, z2).setType(Material.GLASS_PANE, false);
        // Pillars stand one block in front of the facade on every second x from x1+1 (cx-3, cx-1,
        // cx+1), under a slab portico at y+6.
        for (int x = x1 + 1; x <= x2 - 1; x += 2) fill(w, x, y + 1, z2 + 1, x, y + 5, z2 + 1, Material.QUARTZ_PILLAR); // 柱
        fill(w, x1, y + 6, z2 + 1, x2, y + 6, z2 + 1, Material.QUARTZ_SLAB);
        fill(w, x1, y + 7, z1, x2, y + 7, z2, Material.SMOOTH_QUARTZ_SLAB);
        // A fence pole four high at cz-1, with the banner placed on the block beside its top at
        // cz.
        fill(w, cx, y + 8, cz - 1, cx, y + 11, cz - 1, Material.OAK_FENCE); // 旗竿
        w.getBlockAt(cx, y + 11, cz).setType(Material.WHITE_BANNER, false);
        w.getBlockAt(cx - 1, y + 1, z2).setType(Material.AIR, false); // 入口
    }
    /**
     * Hollow sandstone box: front glass two rows high above the door row, a door at cx, and
     * two-high bookshelves along the inside of the back wall.
     */
    private void buildLibrary(World w, int cx, int y, int cz) {
        int x1 = cx - 3, x2 = cx + 2, z1 = cz - 3, z2 = cz + 1;
        fill(w, x1, y, z1, x2, y + 4, z2, Material.SMOOTH_SANDSTONE);
        fill(w, x1 + 1, y + 1, z1 + 1, x2 - 1, y + 3, z2 - 1, Material.AIR);
        fill(w, x1 + 1, y + 2, z2, x2 - 1, y + 3, z2, Material.GLASS); // 窓
        w.getBlockAt(cx, y + 1, z2).setType(Material.SPRUCE_DOOR, false);
        for (int x = x1 + 1; x <= x2 - 1; x++) { w.getBlockAt(x, y + 1, z1 + 1).setType(Material.BOOKSHELF, false); w.getBlockAt(x, y + 2, z1 + 1).setType(Material.BOOKSHELF, false); }
        // The slab roof overhangs by one block on every side.
        fill(w, x1 - 1, y + 5, z1 - 1, x2 + 1, y + 5, z2 + 1, Material.SANDSTONE_SLAB);
    }
    /**
     * Spruce hall seven wide and four deep, with a three-step deepslate tile roof built the same
     * way as the house roof.
     */
    private void buildTemple(World w, int cx, int y, int cz) {
        int x1 = cx - 3, x2 = cx + 3, z1 = cz - 3, z2 = cz;
        fill(w, x1, y, z1, x2, y + 3, z2, Material.SPRUCE_PLANKS);
        fill(w, x1 + 1, y + 1, z1 + 1, x2 - 1, y + 2, z2 - 1, Material.AIR);
        w.getBlockAt(cx, y + 1, z2).setType(Material.AIR, false); // 入口
        for (int st = 0; st <= 2; st++) { // 屋根（3段）
            int yy = y + 4 + st;
            for (int x = x1 - 1 + st; x <= x2 + 1 - st; x++) { setStair(w, x, yy, z1 - 1 + st, Material.DEEPSLATE_TILE_STAIRS, BlockFace.SOUTH); setStair(w, x, yy, z2 + 1 - st, Material.DEEPSLATE_TILE_STAIRS, BlockFace.NORTH); }
        }
        // A gate of two spruce posts on row cz+3 with a slab lintel at y+4 on the cell's south
        // side, and a gravel path between the gate and the hall.
        for (int dy = 0; dy <= 3; dy++) { w.getBlockAt(cx - 2, y + dy, cz + 3).setType(Material.SPRUCE_LOG, false); w.getBlockAt(cx + 2, y + dy, cz + 3).setType(Material.SPRUCE_LOG, false); }
        fill(w, cx - 3, y + 4, cz + 3, cx + 3, y + 4, cz + 3, Material.DEEPSLATE_TILE_SLAB);
        fill(w, cx - 1, y, cz + 1, cx + 1, y, cz + 2, Material.GRAVEL); // 参道
    }
    /**
     * Farmland 11×11 in the floor layer with a path border. Potatoes go on rows where dz+5 is
     * even, i.e. dz = -4, -2, 0, 2, 4.
     */
    private void buildField(World w, int cx, int oy, int cz) { for (int dx = -5; dx <= 5; dx++) for (int dz = -5; dz <= 5; dz++) { boolean path = Math.abs(dz) == 5 || Math.abs(dx) == 5; w.getBlockAt(cx + dx, oy, cz + dz).setType(path ? Material.DIRT_PATH : Material.FARMLAND, false); if (!path && (dz + 5) % 2 == 0) w.getBlockAt(cx + dx, oy + 1, cz + dz).setType(Material.POTATOES, false); } }
    /**
     * Grass ground with nine trees on a 3×3 grid at offsets -4, 0 and 4.
     */
    private void buildOrchard(World w, int cx, int oy, int cz) { for (int dx = -5; dx <= 5; dx++) for (int dz = -5; dz <= 5; dz++) w.getBlockAt(cx + dx, oy, cz + dz).setType(Material.GRASS_BLOCK, false);
        // Each crown is a 3×3 leaf layer at oy+4, directly above the three-high trunk, plus one
        // leaf on top.
        for (int dx = -4; dx <= 4; dx += 4) for (int dz = -4; dz <= 4; dz += 4) { fill(w, cx + dx, oy + 1, cz + dz, cx + dx, oy + 3, cz + dz, Material.OAK_LOG);
            for (int ax = -1; ax <= 1; ax++) for (int az = -1; az <= 1; az++) setLeaves(w, cx + dx + ax, oy + 4, cz + dz + az);
            setLeaves(w, cx + dx, oy + 5, cz + dz); } }
    /**
     * Four 5×5 tanks. Each ring is smooth stone in the floor layer (y-1) with a wall on top, and
     * the inner 3×3 is water in the floor layer.
     */
    private void buildWaterPlant(World w, int cx, int y, int cz) {
        for (int[] t : new int[][]{{-3,-2},{2,-2},{-3,3},{2,3}}) { int px = cx + t[0], pz = cz + t[1];
            for (int dx = -2; dx <= 2; dx++) for (int dz = -2; dz <= 2; dz++) {
                boolean edge = Math.abs(dx) == 2 || Math.abs(dz) == 2;
                w.getBlockAt(px + dx, y - 1, pz + dz).setType(edge ? Material.SMOOTH_STONE : Material.WATER, false);
                if (edge) w.getBlockAt(px + dx, y, pz + dz).setType(Material.STONE_BRICK_WALL, false);
            } }
        // The pump house is placed last and overwrites the tank walls where they meet the centre.
        fill(w, cx - 1, y, cz - 1, cx + 1, y + 2, cz + 1, Material.LIGHT_GRAY_CONCRETE);
        w.getBlockAt(cx, y + 3, cz).setType(Material.SMOOTH_STONE_SLAB, false);
    }
    /**
     * Hollow white box with panes on every second x: two high on the back, one high on the front.
     */
    private void buildSchool(World w, int cx, int y, int cz) {
        int x1 = cx - 4, x2 = cx + 2, z1 = cz - 3, z2 = cz + 1;
        fill(w, x1, y, z1, x2, y + 3, z2, Material.WHITE_CONCRETE);
        fill(w, x1 + 1, y + 1, z1 + 1, x2 - 1, y + 2, z2 - 1, Material.AIR);
        for (int x = x1 + 1; x <= x2 - 1; x += 2) { w.getBlockAt(x, y + 1, z1).setType(Material.GLASS_PANE, false); w.getBlockAt(x, y + 2, z1).setType(Material.GLASS_PANE, false); w.getBlockAt(x, y + 1, z2).setType(Material.GLASS_PANE, false); }
        w.getBlockAt(cx - 1, y + 1, z2).setType(Material.AIR, false);
        fill(w, x1, y + 4, z1, x2, y + 4, z2, Material.SMOOTH_STONE_SLAB);
        // Playground strip three wide east of the school, cx+3..cx+5 by cz-3..cz+4, one block
        // above the floor.
        fill(w, cx + 3, y, cz - 3, cx + 5, y, cz + 4, Material.DIRT_PATH); // 校庭
    }
    /**
     * Hollow white box 7×5 with panes on levels y+1 and y+3 on every second x, front and back.
     */
    private void buildHospital(World w, int cx, int y, int cz) {
        int x1 = cx - 3, x2 = cx + 3, z1 = cz - 2, z2 = cz + 2;
        fill(w, x1, y, z1, x2, y + 4, z2, Material.WHITE_CONCRETE);
        fill(w, x1 + 1, y + 1, z1 + 1, x2 - 1, y + 3, z2 - 1, Material.AIR);
        for (int x = x1 + 1; x <= x2 - 1; x += 2) for (int dy = 1; dy <= 3; dy += 2) { w.getBlockAt(x, y + dy, z1).setType(Material.GLASS_PANE, false); w.getBlockAt(x, y + dy, z2).setType(Material.GLASS_PANE, false); }
        w.getBlockAt(cx, y + 1, z2).setType(Material.AIR, false);
        fill(w, x1, y + 5, z1, x2, y + 5, z2, Material.WHITE_CONCRETE);
        // The roof at y+5 is white, and the black marks sit one layer above it at y+6: a frame
        // along the edge and a plus-shaped cross at the centre.
        Material ink = Material.BLACK_CONCRETE; // 屋上の黒い枠と十字
        for (int x = x1; x <= x2; x++) w.getBlockAt(x, y + 6, z1).setType(ink, false);
        for (int z = z1; z <= cz + 1; z++) { w.getBlockAt(x1, y + 6, z).setType(ink, false); w.getBlockAt(x2, y + 6, z).setType(ink, false); }
        for (int x = x1 + 1; x <= x2 - 1; x++) w.getBlockAt(x, y + 6, z2).setType(ink, false);
        for (int d = -1; d <= 1; d++) { w.getBlockAt(cx + d, y + 6, cz).setType(ink, false); w.getBlockAt(cx, y + 6, cz + d).setType(ink, false); }
    }
    /**
     * Gate posts at cx±2 on row cz+3, four high, with two crossbeams at y+3 and y+4 reaching one
     * block past the posts (cx-3..cx+3).
     */
    private void buildShrine(World w, int cx, int y, int cz) {
        for (int dy = 0; dy <= 3; dy++) { w.getBlockAt(cx - 2, y + dy, cz + 3).setType(Material.STRIPPED_CRIMSON_STEM, false); w.getBlockAt(cx + 2, y + dy, cz + 3).setType(Material.STRIPPED_CRIMSON_STEM, false); }
        for (int dx = -3; dx <= 3; dx++) { w.getBlockAt(cx + dx, y + 4, cz + 3).setType(Material.STRIPPED_CRIMSON_STEM, false); w.getBlockAt(cx + dx, y + 3, cz + 3).setType(Material.STRIPPED_CRIMSON_STEM, false); }
        // A 5×3×3 hall with a 3-wide, one-high pocket inside. The roof is a full layer of stairs
        // one block above, left in their default facing.
        fill(w, cx - 2, y, cz - 3, cx + 2, y + 2, cz - 1, Material.SPRUCE_PLANKS); // はいでん
        fill(w, cx - 1, y + 1, cz - 2, cx + 1, y + 1, cz - 2, Material.AIR);
        fill(w, cx - 3, y + 3, cz - 4, cx + 3, y + 3, cz, Material.DARK_OAK_STAIRS); // 屋根
        fill(w, cx - 1, y, cz + 1, cx + 1, y, cz + 2, Material.GRAVEL); // 参道
    }
    /**
     * Bunds sit where dx or dz is -5, 0 or 5 ((dx+5)%5 == 0), leaving four 4×4 water paddies in
     * the floor layer.
     */
    private void buildRice(World w, int cx, int oy, int cz) { for (int dx = -5; dx <= 5; dx++) for (int dz = -5; dz <= 5; dz++) { boolean aze = (dx + 5) % 5 == 0 || (dz + 5) % 5 == 0; w.getBlockAt(cx + dx, oy, cz + dz).setType(aze ? Material.DIRT_PATH : Material.WATER, false); } }

    /**
     * Shared 5×4 shop: wall material and band colour come from the caller, and kind selects the
     * extra decoration.
     */
    private void buildShop(World w, int cx, int y, int cz, Material wall, Material band, String kind) {
        int x1 = cx - 2, x2 = cx + 2, z1 = cz - 2, z2 = cz + 1;
        fill(w, x1, y, z1, x2, y + 3, z2, wall); fill(w, x1 + 1, y + 1, z1 + 1, x2 - 1, y + 2, z2 - 1, Material.AIR);
        fill(w, x1, y + 1, z2, x2, y + 2, z2, Material.GLASS); w.getBlockAt(cx, y + 1, z2).setType(Material.AIR, false);
        fill(w, x1, y + 4, z1, x2, y + 4, z2, Material.SMOOTH_STONE_SLAB);
        fill(w, x1, y + 3, z2, x2, y + 3, z2, band); // 看板帯（店の色）
        w.getBlockAt(x2 + 1, y + 1, z2).setType(Material.LANTERN, false); // 灯
        fill(w, x1, y, z2 + 1, x2, y, z2 + 2, Material.GRAY_CONCRETE); // 駐車場
        // restaurant and pharmacy match no case and get no extras.
        switch (kind) { // 店ごとの飾り
            case "florist" -> { w.getBlockAt(x1, y + 1, z2 + 1).setType(Material.PINK_TULIP, false); w.getBlockAt(x2, y + 1, z2 + 1).setType(Material.ROSE_BUSH, false); w.getBlockAt(cx - 1, y + 1, z2 + 2).setType(Material.DANDELION, false); w.getBlockAt(cx + 1, y + 1, z2 + 2).setType(Material.POPPY, false); }
            case "bookstore" -> { for (int x = x1 + 1; x <= x2 - 1; x++) { w.getBlockAt(x, y + 1, z1 + 1).setType(Material.BOOKSHELF, false); w.getBlockAt(x, y + 2, z1 + 1).setType(Material.BOOKSHELF, false); } }
            // The hearth stands just outside the east back corner.
            case "bakery", "cake" -> w.getBlockAt(x2 + 1, y + 1, z1).setType(Material.CAMPFIRE, false); // パンや・ケーキや＝かまど
        }
    }
    /**
     * Hollow sandstone box with panes at y+2 on every second x front and back, an overhanging slab
     * roof, a porch slab and a garden row at z2+2.
     */
    private void buildElderly(World w, int cx, int y, int cz) {
        int x1 = cx - 4, x2 = cx + 2, z1 = cz - 3, z2 = cz + 1;
        fill(w, x1, y, z1, x2, y + 3, z2, Material.SMOOTH_SANDSTONE);
        fill(w, x1 + 1, y + 1, z1 + 1, x2 - 1, y + 2, z2 - 1, Material.AIR);
        for (int x = x1 + 1; x <= x2 - 1; x += 2) { w.getBlockAt(x, y + 2, z2).setType(Material.GLASS_PANE, false); w.getBlockAt(x, y + 2, z1).setType(Material.GLASS_PANE, false); }
        w.getBlockAt(cx - 1, y + 1, z2).setType(Material.AIR, false);
        fill(w, x1 - 1, y + 4, z1 - 1, x2 + 1, y + 4, z2 + 1, Material.SPRUCE_SLAB); // 屋根
        w.getBlockAt(cx - 1, y, z2 + 1).setType(Material.SMOOTH_SANDSTONE_SLAB, false); // 玄関
        fill(w, x1, y, z2 + 2, x2, y, z2 + 2, Material.GRASS_BLOCK); // にわ
        w.getBlockAt(x1, y + 1, z2 + 2).setType(Material.OAK_SAPLING, false);
        w.getBlockAt(x2, y + 1, z2 + 2).setType(Material.ROSE_BUSH, false);
    }
    /**
     * Hollow quartz hall six high with front pillars one block out on every second x.
     */
    private void buildMuseum(World w, int cx, int y, int cz) {
        int x1 = cx - 4, x2 = cx + 3, z1 = cz - 3, z2 = cz + 1;
        fill(w, x1, y, z1, x2, y + 5, z2, Material.QUARTZ_BLOCK);
        fill(w, x1 + 1, y + 1, z1 + 1, x2 - 1, y + 4, z2 - 1, Material.AIR);
        for (int x = x1 + 1; x <= x2 - 1; x += 2) { fill(w, x, y + 1, z2 + 1, x, y + 5, z2 + 1, Material.QUARTZ_PILLAR); } // 前の柱
        fill(w, x1, y + 5, z2 + 1, x2, y + 5, z2 + 1, Material.SMOOTH_QUARTZ_SLAB);
        // The pediment steps inward one block per row on the pillar plane: widths 8, 6 and 4 at
        // y+6, y+7 and y+8.
        for (int step = 0; step <= 2; step++) fill(w, x1 + step, y + 6 + step, z2 + 1, x2 - step, y + 6 + step, z2 + 1, Material.SMOOTH_QUARTZ); // 三角の破風
        fill(w, x1, y + 6, z1, x2, y + 6, z2, Material.SMOOTH_QUARTZ_SLAB);
        w.getBlockAt(cx - 1, y + 1, z2).setType(Material.AIR, false);
        w.getBlockAt(cx, y + 1, z2).setType(Material.AIR, false);
        fill(w, x1, y, z2 + 2, x2, y, z2 + 3, Material.STONE_BRICKS); // 前の石だたみ
    }
    /**
     * Chiseled pillars at cx-3, cx-1 and cx+1 on the front face. The door gap at cx falls between
     * two of them, under a gold block at y+4.
     */
    private void buildBank(World w, int cx, int y, int cz) {
        int x1 = cx - 3, x2 = cx + 2, z1 = cz - 3, z2 = cz + 1;
        fill(w, x1, y, z1, x2, y + 4, z2, Material.STONE_BRICKS);
        fill(w, x1 + 1, y + 1, z1 + 1, x2 - 1, y + 3, z2 - 1, Material.AIR);
        for (int x = x1; x <= x2; x += 2) fill(w, x, y + 1, z2, x, y + 3, z2, Material.CHISELED_STONE_BRICKS); // 柱
        w.getBlockAt(cx, y + 1, z2).setType(Material.AIR, false);
        fill(w, x1 - 1, y + 5, z1 - 1, x2 + 1, y + 5, z2 + 1, Material.STONE_BRICK_SLAB);
        w.getBlockAt(cx, y + 4, z2).setType(Material.GOLD_BLOCK, false);
    }
    /**
     * oy is recomputed as the floor layer, so the 8×7 gray forecourt replaces the floor.
     */
    private void buildGas(World w, int cx, int y, int cz) {
        int oy = y - 1;
        fill(w, cx - 4, oy, cz - 3, cx + 3, oy, cz + 3, Material.GRAY_CONCRETE);
        for (int[] c : new int[][]{{-3,-2},{2,-2},{-3,2},{2,2}}) fill(w, cx + c[0], y, cz + c[1], cx + c[0], y + 3, cz + c[1], Material.IRON_BLOCK); // 柱
        // A two-layer canopy, red under white, rests on four iron pillars four high.
        fill(w, cx - 4, y + 4, cz - 3, cx + 3, y + 4, cz + 3, Material.RED_CONCRETE);   // 屋根
        fill(w, cx - 4, y + 5, cz - 3, cx + 3, y + 5, cz + 3, Material.WHITE_CONCRETE);
        // The pump is two red blocks at cx-1 with a lantern on top. The kiosk is 2×3 at
        // cx+2..cx+3, between the pillars at cz±2.
        fill(w, cx - 1, y, cz, cx - 1, y + 1, cz, Material.RED_CONCRETE);               // 給油機
        w.getBlockAt(cx - 1, y + 2, cz).setType(Material.LANTERN, false);
        fill(w, cx + 2, y, cz - 1, cx + 3, y + 2, cz + 1, Material.LIGHT_GRAY_CONCRETE); // 店
        fill(w, cx + 2, y + 1, cz, cx + 2, y + 1, cz, Material.GLASS_PANE);
    }
    /**
     * A 4×3 gray pad in the floor layer, a three-high pole with a yellow sign block, two stair
     * benches and a slab shelter at y+3 on the north row.
     */
    private void buildBusStop(World w, int cx, int y, int cz) {
        fill(w, cx - 2, y - 1, cz - 1, cx + 1, y - 1, cz + 1, Material.GRAY_CONCRETE);
        fill(w, cx, y, cz, cx, y + 2, cz, Material.STONE_BRICK_WALL); // 標識の柱
        w.getBlockAt(cx, y + 3, cz).setType(Material.YELLOW_CONCRETE, false);
        w.getBlockAt(cx - 2, y, cz).setType(Material.OAK_STAIRS, false); // ベンチ
        w.getBlockAt(cx - 1, y, cz).setType(Material.OAK_STAIRS, false);
        fill(w, cx - 2, y + 3, cz - 1, cx + 1, y + 3, cz - 1, Material.DARK_OAK_SLAB);
    }
    /**
     * Circle test sqrt(dx²+dz²) ≤ 3.4: (2,2) at 2.83 and (3,1) at 3.16 become water, while (3,2)
     * at 3.61 stays grass. Water sits in the floor layer with dirt below.
     */
    private void buildPond(World w, int cx, int oy, int cz) {
        for (int dx = -5; dx <= 5; dx++) for (int dz = -5; dz <= 5; dz++) {
            if (Math.sqrt(dx * dx + dz * dz) <= 3.4) { // 丸い池
                w.getBlockAt(cx + dx, oy, cz + dz).setType(Material.WATER, false);
                w.getBlockAt(cx + dx, oy - 1, cz + dz).setType(Material.DIRT, false);
            } else {
                w.getBlockAt(cx + dx, oy, cz + dz).setType(Material.GRASS_BLOCK, false);
            }
        }
        w.getBlockAt(cx, oy + 1, cz).setType(Material.LILY_PAD, false);
        w.getBlockAt(cx + 1, oy + 1, cz + 1).setType(Material.LILY_PAD, false);
    }
    /** 半径 r・高さ h の箱型の建物（北側に入口）。 */
    private void buildBox(World w, int cx, int oy, int cz, Material wall, Material roof, int r, int h) {
        // Paves the full 11×11 with stone bricks, then builds walls only on the ring at distance
        // r, h blocks high, and a roof over the whole (2r+1) square at oy+h+1. For court, r=4 and
        // h=5 give a 9×9 shell with its roof at oy+6.
        for (int dx = -5; dx <= 5; dx++) for (int dz = -5; dz <= 5; dz++) w.getBlockAt(cx + dx, oy, cz + dz).setType(Material.STONE_BRICKS, false);
        for (int dx = -r; dx <= r; dx++) for (int dz = -r; dz <= r; dz++) {
            boolean edge = Math.abs(dx) == r || Math.abs(dz) == r;
            if (edge) fill(w, cx + dx, oy + 1, cz + dz, cx + dx, oy + h, cz + dz, wall);
            w.getBlockAt(cx + dx, oy + h + 1, cz + dz).setType(roof, false);
        }
        // The doorway is two high in the middle of the north wall.
        w.getBlockAt(cx, oy + 1, cz - r).setType(Material.AIR, false);
        w.getBlockAt(cx, oy + 2, cz - r).setType(Material.AIR, false);
    }
    /** 9本の木。幹と葉が同じ材料（竹）なら 葉はつけない。 */
    private void buildTrees(World w, int cx, int oy, int cz, Material log, Material leaf, int tall) {
        // Nine trees: eight around the edge plus one at the centre.
        for (int dx = -5; dx <= 5; dx++) for (int dz = -5; dz <= 5; dz++) w.getBlockAt(cx + dx, oy, cz + dz).setType(Material.GRASS_BLOCK, false);
        for (int[] p : new int[][]{{-3,-3},{0,-4},{3,-3},{-4,0},{4,0},{-3,3},{0,4},{3,3},{0,0}}) {
            int tx = cx + p[0], tz = cz + p[1];
            fill(w, tx, oy + 1, tz, tx, oy + tall, tz, log);
            // Materials are enum constants, so != compares identity. Bamboo passes the same
            // material for both and gets bare stalks.
            if (leaf != log) {
                // The leaf layer sits at the trunk's top height, so its middle replaces the top
                // log; one more leaf goes above.
                for (int ax = -1; ax <= 1; ax++) for (int az = -1; az <= 1; az++) setLeaves(w, tx + ax, oy + tall, tz + az);
                setLeaves(w, tx, oy + tall + 1, tz);
            }
        }
    }
    /** gap おきに 低木の列。 */
    private void buildRows(World w, int cx, int oy, int cz, Material bush, int gap) {
        // Rows of nine bushes start at dz=-4 and repeat every gap blocks: gap 2 gives rows at -4,
        // -2, 0, 2, 4, and gap 3 gives -4, -1, 2.
        for (int dx = -5; dx <= 5; dx++) for (int dz = -5; dz <= 5; dz++) w.getBlockAt(cx + dx, oy, cz + dz).setType(Material.GRASS_BLOCK, false);
        for (int dz = -4; dz <= 4; dz += gap) for (int dx = -4; dx <= 4; dx++) w.getBlockAt(cx + dx, oy + 1, cz + dz).setType(bush, false);
    }
    /**
     * A box of radius 3 with its roof at oy+5, then a pole of bars from oy+6 to oy+9 with four
     * white arms at its top.
     */
    private void buildWeather(World w, int cx, int oy, int cz) {
        buildBox(w, cx, oy, cz, Material.SMOOTH_STONE, Material.LIGHT_GRAY_CONCRETE, 3, 4);
        fill(w, cx, oy + 6, cz, cx, oy + 9, cz, Material.IRON_BARS); // 風向計の柱
        for (int[] d : new int[][]{{1,0},{-1,0},{0,1},{0,-1}}) w.getBlockAt(cx + d[0], oy + 9, cz + d[1]).setType(Material.WHITE_CONCRETE, false);
    }
    /**
     * Towers stand at dx -4 and +4 (the loop steps by 8), each five high with a three-wide
     * cross-arm at oy+10. The chain between them fills dx -3..3 at that height.
     */
    private void buildPower(World w, int cx, int oy, int cz) {
        buildBox(w, cx, oy, cz, Material.LIGHT_GRAY_CONCRETE, Material.GRAY_CONCRETE, 4, 4);
        for (int dx = -4; dx <= 4; dx += 8) { // 鉄塔
            fill(w, cx + dx, oy + 6, cz, cx + dx, oy + 10, cz, Material.IRON_BARS);
            for (int k = -1; k <= 1; k++) w.getBlockAt(cx + dx, oy + 10, cz + k).setType(Material.IRON_BARS, false);
        }
        for (int dx = -3; dx <= 3; dx++) w.getBlockAt(cx + dx, oy + 10, cz).setType(Material.CHAIN, false); // 電線
    }
    /**
     * k/2%2 picks the colour: k=1 white, 2–3 red, 4–5 white, 6–7 red, 8–9 white, 10 red. A light
     * block caps the 3×3 tower at oy+11.
     */
    private void buildLighthouse(World w, int cx, int oy, int cz) {
        for (int dx = -5; dx <= 5; dx++) for (int dz = -5; dz <= 5; dz++) w.getBlockAt(cx + dx, oy, cz + dz).setType(Material.STONE_BRICKS, false);
        for (int k = 1; k <= 10; k++) { // 2段ごとに 白と赤
            Material m = k / 2 % 2 == 0 ? Material.WHITE_CONCRETE : Material.RED_CONCRETE;
            for (int dx = -1; dx <= 1; dx++) for (int dz = -1; dz <= 1; dz++) w.getBlockAt(cx + dx, oy + k, cz + dz).setType(m, false);
        }
        w.getBlockAt(cx, oy + 11, cz).setType(Material.SEA_LANTERN, false);
    }
    /**
     * dz > -1 turns the southern six rows (dz 0..5) into sea and the northern five into a stone
     * quay; the sea rows get gravel below.
     */
    private void buildPort(World w, int cx, int oy, int cz) {
        for (int dx = -5; dx <= 5; dx++) for (int dz = -5; dz <= 5; dz++) {
            boolean sea = dz > -1;
            w.getBlockAt(cx + dx, oy, cz + dz).setType(sea ? Material.WATER : Material.STONE_BRICKS, false);
            if (sea) w.getBlockAt(cx + dx, oy - 1, cz + dz).setType(Material.GRAVEL, false);
        }
        // The plank pier runs one block above the water from dz -1 on the quay to dz 4, with a
        // lantern at its far end.
        for (int dz = -1; dz <= 4; dz++) w.getBlockAt(cx, oy + 1, cz + dz).setType(Material.OAK_PLANKS, false); // さん橋
        w.getBlockAt(cx, oy + 2, cz + 4).setType(Material.LANTERN, false);
    }
    /**
     * A 7×7 water bath in a smooth-stone surround, with a smooth-stone floor below the water.
     */
    private void buildOnsen(World w, int cx, int oy, int cz) {
        for (int dx = -5; dx <= 5; dx++) for (int dz = -5; dz <= 5; dz++) {
            boolean bath = Math.abs(dx) <= 3 && Math.abs(dz) <= 3;
            w.getBlockAt(cx + dx, oy, cz + dz).setType(bath ? Material.WATER : Material.SMOOTH_STONE, false);
            if (bath) w.getBlockAt(cx + dx, oy - 1, cz + dz).setType(Material.SMOOTH_STONE, false);
        }
        // Columns of white glass at dx -2, 0 and 2 along the centre row, three high.
        for (int dx = -2; dx <= 2; dx += 2) fill(w, cx + dx, oy + 1, cz, cx + dx, oy + 3, cz, Material.WHITE_STAINED_GLASS); // 湯気
    }
    /**
     * The masks work as patterns on the offsets, and & with 3 or 7 also behaves like a
     * non-negative remainder for negative ints. Coarse dirt goes where dx+dz is a multiple of 4,
     * and a dead bush where 3dx+5dz is a multiple of 8, e.g. (0,0) and (1,1).
     */
    private void buildWasteland(World w, int cx, int oy, int cz) {
        for (int dx = -5; dx <= 5; dx++) for (int dz = -5; dz <= 5; dz++) {
            w.getBlockAt(cx + dx, oy, cz + dz).setType(((dx + dz) & 3) == 0 ? Material.COARSE_DIRT : Material.DIRT, false);
            if (((dx * 3 + dz * 5) & 7) == 0) w.getBlockAt(cx + dx, oy + 1, cz + dz).setType(Material.DEAD_BUSH, false);
        }
    }
    /**
     * Grass ground with a broken wall ring at ±4.
     */
    private void buildCastleRuin(World w, int cx, int oy, int cz) {
        for (int dx = -5; dx <= 5; dx++) for (int dz = -5; dz <= 5; dz++) w.getBlockAt(cx + dx, oy, cz + dz).setType(Material.GRASS_BLOCK, false);
        for (int dx = -4; dx <= 4; dx++) for (int dz = -4; dz <= 4; dz++) {
            if (Math.abs(dx) == 4 || Math.abs(dz) == 4) { // くずれた石垣
                // Wall height follows the parity of dx+dz: (4,0) is two high and (4,1) one.
                int h = ((dx + dz) & 1) == 0 ? 2 : 1;
                fill(w, cx + dx, oy + 1, cz + dz, cx + dx, oy + h, cz + dz, Material.MOSSY_COBBLESTONE);
            }
        }
    }
    /**
     * A 5×5 stone brick plinth at oy+1 with a four-high column from oy+2 to oy+5.
     */
    private void buildMonument(World w, int cx, int oy, int cz) {
        for (int dx = -5; dx <= 5; dx++) for (int dz = -5; dz <= 5; dz++) w.getBlockAt(cx + dx, oy, cz + dz).setType(Material.GRASS_BLOCK, false);
        for (int dx = -2; dx <= 2; dx++) for (int dz = -2; dz <= 2; dz++) w.getBlockAt(cx + dx, oy + 1, cz + dz).setType(Material.STONE_BRICKS, false); // 台
        fill(w, cx, oy + 2, cz, cx, oy + 5, cz, Material.POLISHED_ANDESITE); // 碑
    }
    /**
     * Eight spruces on a ring at ±3 with no centre tree; their leaves are made persistent through
     * setLeaves.
     */
    private void buildForest(World w, int cx, int oy, int cz) {
        for (int dx = -5; dx <= 5; dx++) for (int dz = -5; dz <= 5; dz++) w.getBlockAt(cx + dx, oy, cz + dz).setType(Material.GRASS_BLOCK, false);
        for (int[] s : new int[][]{{-3,-3},{0,-3},{3,-3},{-3,0},{3,0},{-3,3},{0,3},{3,3}}) {
            int tx = cx + s[0], tz = cz + s[1];
            fill(w, tx, oy + 1, tz, tx, oy + 3, tz, Material.SPRUCE_LOG);
            for (int ax = -1; ax <= 1; ax++) for (int az = -1; az <= 1; az++) setLeaves(w, tx + ax, oy + 4, tz + az, Material.SPRUCE_LEAVES);
            setLeaves(w, tx, oy + 5, tz, Material.SPRUCE_LEAVES);
        }
    }
    /**
     * The whole 11×11 becomes water over dirt, while the road lines at ±6 stay.
     */
    private void buildRiver(World w, int cx, int oy, int cz) {
        for (int dx = -5; dx <= 5; dx++) for (int dz = -5; dz <= 5; dz++) {
            w.getBlockAt(cx + dx, oy, cz + dz).setType(Material.WATER, false);
            w.getBlockAt(cx + dx, oy - 1, cz + dz).setType(Material.DIRT, false);
        }
    }

    /**
     * Fills an inclusive box. The lower corner must come first on every axis, or nothing is
     * placed. buildHome's foundation, cx-4..cx+4 by cz-4..cz+3 in one layer, sets 9×1×8 = 72
     * blocks, all with physics off.
     */
    static void fill(World w, int x1, int y1, int z1, int x2, int y2, int z2, Material m) {
        for (int x = x1; x <= x2; x++) for (int y = y1; y <= y2; y++) for (int z = z1; z <= z2; z++) w.getBlockAt(x, y, z).setType(m, false);
    }

    /**
     * Places a standing sign turned to face south.
     */
    static void writeSign(World w, int x, int y, int z, String[] lines) {
        Block b = w.getBlockAt(x, y, z); b.setType(Material.DARK_OAK_SIGN, false);
        BlockData bd = b.getBlockData();
        if (bd instanceof Rotatable rot) { rot.setRotation(BlockFace.SOUTH); b.setBlockData(bd, false); }
        // Text is written through the block state, read after the type and rotation are set, so
        // the state is taken from the block once it is already a sign.
        BlockState st = b.getState();
        if (st instanceof Sign sign) {
            SignSide side = sign.getSide(Side.FRONT);
            // At most four lines are written; extra entries are ignored and null lines become
            // empty.
            for (int i = 0; i < 4 && i < lines.length; i++) side.setLine(i, lines[i] == null ? "" : lines[i]);
            // update(true, false) forces the state onto the block without triggering physics.
            side.setColor(DyeColor.WHITE); side.setGlowingText(true); sign.update(true, false);
        }
    }
}
