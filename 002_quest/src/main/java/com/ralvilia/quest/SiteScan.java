/*
 * Measures terrain to decide where each site's building box should go, and writes the results to
 * site-scan.json in the plugin data folder. start fills PLAN, either in the default FACS order or
 * from the EQ_SITE_SCAN_CELLS override, and then hands off to next. next handles one site at a
 * time: it generates the chunks around that site's window asynchronously, then on the server
 * thread calls measure, appends its JSON to out and moves to the following index. When the last
 * site is done it calls finish, which writes the file. Each best box that has no water and nothing
 * below sea level is added to the shared taken list, so sites measured later avoid it. buildTest
 * is a separate path: it times buildSpot, the farm and the blank-map builds, and logs the water
 * near them.
 */
package com.ralvilia.quest;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CompletableFuture;

import org.bukkit.Bukkit;
import org.bukkit.Chunk;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.generator.structure.GeneratedStructure;
import org.bukkit.util.BoundingBox;

/**
 * 建物の並べ方を決める ための 地形の実測（開発用）。
 *
 * サイトごとに 窓のまわりの チャンクを 生成して（チャンク生成は非同期で投げる）、
 * 窓のなかの 候補の 足元を 測り、答えを プラグインのデータフォルダの site-scan.json に書く。
 */
final class SiteScan {

    private SiteScan() {}

    /** 読み込む範囲の 余白。 */
    private static final int WATER_PAD = 4;
    /** 芯の 奥行き（候補の 北端から この長さ）。 */
    private static final int CORE     = 140;
    /**
     * Candidate corners are spaced this many blocks apart in the window, and this is also the
     * extra margin around the chunks that get loaded.
     */
    private static final int STEP     = 16;
    /**
     * STEP / SAMPLE gives the 4-block spacing of height samples inside a candidate box.
     */
    private static final int SAMPLE   = 4;

    /** 各サイトの 建物の箱（候補の 位置からの 相対）。 */
    private record Fac(String site, int x0, int z0, int x1, int z1) {}
    /**
     * Boxes are relative to a candidate corner; prog covers x −4..196 and z −4..420. The order
     * matters because sites measured earlier reserve their spots in taken.
     */
    private static final Fac[] FACS = {
        // 大きいものから 順に 測る（先に決まった場所は あとのサイトが 避ける）
        new Fac("prog",    -4,  -4, 196, 420),
        new Fac("en",      -4,  -4, 196, 420),
        new Fac("math",    -4,  -4, 148, 196),
        new Fac("shakai",  -13, -13, 98,  98),
        new Fac("farm",    -2,  -2, 43,  47),
        new Fac("factory", -6,  -6, 22,  22),
        new Fac("rikashop", -4, -4, 19,  19),
    };

    /** 測る順と、環境変数 EQ_SITE_SCAN_CELLS（"site:x:z,..."）で 上書きした 置き場所の ずらし。 */
    private static final List<Fac> PLAN = new ArrayList<>();
    /**
     * Keyed by identity because two Fac records with equal fields are equal, so a HashMap would
     * merge the copies made for repeated overrides of one site.
     */
    private static final Map<Fac, int[]> CELL_OF = new IdentityHashMap<>();
    /**
     * An override from EQ_SITE_SCAN_CELLS wins; otherwise Sites.offset supplies the offset, and on
     * the fixed world that can be a FIXED_CELL value.
     */
    private static int[] cellOf(Fac f) {
        int[] c = CELL_OF.get(f);
        return c != null ? c : Sites.offset(f.site());
    }

    /** サイト名で 既定の 箱を引く（無ければ null）。 */
    private static Fac facNamed(String site) {
        for (Fac f : FACS) if (f.site().equals(site)) return f;
        return null;
    }

    /** 開始：けっかの 集まりを データフォルダの site-scan.json へ。 */
    static void start(QuestPlugin qp) {
        // The first loaded world is treated as the world to scan.
        World w = Bukkit.getWorlds().get(0);
        Location sp = w.getSpawnLocation();
        qp.getLogger().info("[scan] 🔎 座標の 測定を 始めます（種 " + w.getSeed()
                + "・スポーン " + sp.getBlockX() + "," + sp.getBlockY() + "," + sp.getBlockZ() + "）");
        List<String> out = new ArrayList<>();
        // ひとつ決まるたびに 置く＝のこるサイトは その四方を避ける
        List<int[]> taken = new ArrayList<>();
        // PLAN and CELL_OF are static, so they are emptied on each start; otherwise entries from a
        // previous scan would remain.
        PLAN.clear();
        CELL_OF.clear();
        String spec = System.getenv("EQ_SITE_SCAN_CELLS");
        if (spec != null && !spec.isBlank()) {
            // Each entry reads "site:x:z". An unknown site is skipped, but a missing or
            // non-integer x or z throws here and the scan never begins.
            for (String t : spec.split(",")) {
                String[] k = t.trim().split(":");
                Fac base = facNamed(k[0]);
                if (base == null) continue;
                // 複製して 別の鍵にする（同じサイトを 別の置き場所で 何度も 測れる）
                Fac f = new Fac(base.site(), base.x0(), base.z0(), base.x1(), base.z1());
                // For example, "prog:1024:0" maps this copy to offset {1024, 0}.
                CELL_OF.put(f, new int[] { Integer.parseInt(k[1]), Integer.parseInt(k[2]) });
                PLAN.add(f);
            }
        } else PLAN.addAll(List.of(FACS));
        next(qp, w, 0, out, taken);
    }

    /**
     * Sites run strictly one after another. Index i+1 starts only from inside i's callback, so
     * measure always sees every box reserved earlier.
     */
    private static void next(QuestPlugin qp, World w, int i, List<String> out, List<int[]> taken) {
        if (i >= PLAN.size()) { finish(qp, w, out); return; }
        Fac f = PLAN.get(i);
        int[] off = cellOf(f);
        Location sp = w.getSpawnLocation();
        // Example: spawn x 0, offset 1024 and BACK 256 give wx = 768, so candidate corners run
        // from x 768 to 768+384.
        int wx = sp.getBlockX() + off[0] - Sites.BACK;       // 窓の西端
        int wz = sp.getBlockZ() + off[1] - Sites.BACK;       // 窓の北端
        // The load area must cover every sample: corners span 0..WINDOW, the box extends x0..x1
        // from the corner, and samples reach 4 blocks past the box. For prog, that is x from wx−24
        // to wx+600.
        int ax0 = wx + f.x0() - WATER_PAD - STEP;
        int az0 = wz + f.z0() - WATER_PAD - STEP;
        int ax1 = wx + Sites.WINDOW + f.x1() + WATER_PAD + STEP;
        int az1 = wz + Sites.WINDOW + f.z1() + WATER_PAD + STEP;
        List<CompletableFuture<Chunk>> load = new ArrayList<>();
        // Shifting right by 4 floors block coordinates to chunk coordinates, and this also works
        // for negative values.
        for (int cx = ax0 >> 4; cx <= ax1 >> 4; cx++)
            for (int cz = az0 >> 4; cz <= az1 >> 4; cz++)
                load.add(w.getChunkAtAsync(cx, cz, true));
        long t0 = System.currentTimeMillis();
        qp.getLogger().info("[scan] " + f.site() + "：まわり " + load.size() + " チャンクを 生成します");
        // allOf finishes only when every chunk has been generated. The follow-up may run off the
        // server thread, so runTask moves the measuring back onto it. If any load fails, thenRun
        // is skipped and nothing is written.
        CompletableFuture.allOf(load.toArray(new CompletableFuture[0])).thenRun(() ->
            Bukkit.getScheduler().runTask(qp, () -> {
                qp.getLogger().info("[scan] " + f.site() + "：生成 "
                        + (System.currentTimeMillis() - t0) + "ms → 測ります");
                out.add(measure(qp, w, f, wx, wz, taken));
                next(qp, w, i + 1, out, taken);
            }));
    }

    /** 1サイトぶんを 測る。窓のなかの 候補を 水も 海面下も 無いものを先に、次に 水気と 起伏の
     *  少ない順に 並べ、JSON にして返す。 */
    private static String measure(QuestPlugin qp, World w, Fac f, int wx, int wz, List<int[]> taken) {
        int sea = w.getSeaLevel();
        // 近くの 構造物の 箱（候補は これに 重ならないよう 避ける）
        List<int[]> structs = new ArrayList<>();
        Set<String> seenS = new HashSet<>();
        // Structures are looked for 64 blocks beyond the box area. getChunkAt loads or generates
        // these chunks synchronously, because they reach past the asynchronously loaded area.
        int sx0 = wx + f.x0() - 64, sz0 = wz + f.z0() - 64;
        int sx1 = wx + Sites.WINDOW + f.x1() + 64, sz1 = wz + Sites.WINDOW + f.z1() + 64;
        for (int cx = sx0 >> 4; cx <= sx1 >> 4; cx++)
            for (int cz = sz0 >> 4; cz <= sz1 >> 4; cz++)
                for (GeneratedStructure gs : w.getChunkAt(cx, cz).getStructures()) {
                    BoundingBox bb = gs.getBoundingBox();
                    if (bb.getMaxY() < sea - 8) continue;   // 地下だけの 構造物は 足を引っぱらない
                    // A structure that spans several chunks is returned once per chunk; this key
                    // stores it only once.
                    String k = (int) bb.getMinX() + "," + (int) bb.getMinZ() + "," + (int) bb.getMaxX() + ","
                            + (int) bb.getMaxZ();
                    if (seenS.add(k)) structs.add(new int[] { (int) bb.getMinX(), (int) bb.getMinZ(),
                            (int) bb.getMaxX(), (int) bb.getMaxZ() });
                }
        long t0 = System.currentTimeMillis();
        List<double[]> cands = new ArrayList<>();   // x,z,ok,wetRatio,underRatio,p10,median,p90,overRatio,score,coreWetRatio,coreUnderRatio
        // 0..384 in steps of 16 gives 25 × 25 = 625 candidate corners.
        for (int dx = 0; dx <= Sites.WINDOW; dx += STEP)
            for (int dz = 0; dz <= Sites.WINDOW; dz += STEP) {
                int cx = wx + dx, cz = wz + dz;
                int bx0 = cx + f.x0(), bz0 = cz + f.z0();
                int bx1 = cx + f.x1(), bz1 = cz + f.z1();
                boolean hit = false;
                // Keeps an 8-block gap from reserved boxes. Example: a reserved box ends at x 300;
                // a candidate starting at x 305 is still rejected because 305 < 308.
                for (int[] t : taken) if (bx0 < t[2] + 8 && bx1 + 8 > t[0] && bz0 < t[3] + 8 && bz1 + 8 > t[1]) { hit = true; break; }
                if (hit) continue;                        // すでに決まった場所とかぶる
                boolean onStruct = false;
                // The same 8-block margin applies around structure boxes.
                for (int[] t : structs) if (bx0 - 8 < t[2] && bx1 + 8 > t[0] && bz0 - 8 < t[3] && bz1 + 8 > t[1]) { onStruct = true; break; }
                if (onStruct) continue;                  // 構造物に かぶる
                int wet = 0, below = 0, n = 0, coreWet = 0, coreBelow = 0, coreN = 0;
                List<Integer> ys = new ArrayList<>();
                // Samples every 4 blocks, from 4 before the box to 4 after it. prog's 200-block
                // width gives 53 samples per row, so ys is never empty.
                for (int x = bx0 - STEP / SAMPLE; x <= bx1 + STEP / SAMPLE; x += STEP / SAMPLE)
                    for (int z = bz0 - STEP / SAMPLE; z <= bz1 + STEP / SAMPLE; z += STEP / SAMPLE) {
                        n++;
                        int top = w.getHighestBlockYAt(x, z);
                        // The column counts as wet if its highest block is a liquid.
                        if (w.getBlockAt(x, top, z).isLiquid()) wet++;
                        int sy = Terrain.standY(w, x, z);
                        if (sy < sea + 1) below++;
                        // Only samples less than CORE blocks south of the corner z count toward
                        // the core ratios.
                        if (z - cz < CORE) {   // 芯＝候補の 北端から CORE ブロックまで
                            coreN++;
                            if (w.getBlockAt(x, top, z).isLiquid()) coreWet++;
                            if (sy < sea + 1) coreBelow++;
                        }
                        ys.add(sy);
                    }
                ys.sort(Integer::compare);
                // Percentiles are taken by index; with 100 samples that means indexes 10, 50 and
                // 90.
                int p10 = ys.get(ys.size() / 10), med = ys.get(ys.size() / 2), p90 = ys.get(ys.size() * 9 / 10);
                int over = 0;
                // Counts samples more than 16 blocks above the median, such as isolated hills.
                for (int y : ys) if (y > med + 16) over++;
                double overShare = over / (double) n;
                boolean ok = wet == 0 && below == 0;
                // Example: p10 64, p90 80 and an over share of 0.1 give 16 + 6 = 22.
                double score = (p90 - p10) + overShare * 60.0;
                cands.add(new double[] { cx, cz, ok ? 1 : 0, wet / (double) n, below / (double) n, p10, med, p90, overShare, score,
                        coreN == 0 ? 0 : coreWet / (double) coreN, coreN == 0 ? 0 : coreBelow / (double) coreN });
            }
        // ok candidates come first. The rest are ordered by wet×1000 + below×500 + score, so 1%
        // water (cost 10) outweighs a 9-block rise in spread.
        cands.sort((u, v) -> u[2] != v[2] ? Double.compare(v[2], u[2])
            // ok を先に、次に 水気・海面下・起伏の 少ない順
            : Double.compare(u[3] * 1000 + u[4] * 500 + u[9], v[3] * 1000 + v[4] * 500 + v[9]));
        int okCount = 0;
        for (double[] c : cands) if (c[2] > 0) okCount++;
        // Only an ok winner is reserved. If the best candidate is not ok, nothing is added and
        // later sites may land on it.
        if (!cands.isEmpty() && cands.get(0)[2] > 0) {
            double[] best = cands.get(0);
            // Stores the absolute box as minX, minZ, maxX, maxZ, matching the checks above.
            taken.add(new int[] { (int) best[0] + f.x0(), (int) best[1] + f.z0(), (int) best[0] + f.x1(), (int) best[1] + f.z1() });
        }
        // The first candidate is logged as x, median height, z.
        qp.getLogger().info("[scan] " + f.site() + "：候補 " + cands.size() + "・水も 海面下も 無い " + okCount
                + "（" + (System.currentTimeMillis() - t0) + "ms）"
                + (cands.isEmpty() ? "" : " 1位 → " + (int) cands.get(0)[0] + "," + (int) cands.get(0)[6] + "," + (int) cands.get(0)[1]
                    + " 高低差 " + (int) (cands.get(0)[7] - cands.get(0)[5])));
        StringBuilder sb = new StringBuilder();
        // The JSON is built by hand; site names are plain words, so they are not escaped.
        sb.append("{\"site\":\"").append(f.site())
          .append("\",\"cell\":[").append(cellOf(f)[0]).append(',').append(cellOf(f)[1]).append("],\"window\":[").append(wx).append(',').append(wz).append("],\"box\":[")
          .append(f.x0()).append(',').append(f.z0()).append(',').append(f.x1()).append(',').append(f.z1()).append("],\"ok\":").append(okCount).append(",\"structs\":[");
        for (int k = 0; k < structs.size(); k++) {
            int[] t = structs.get(k);
            if (k > 0) sb.append(',');
            sb.append('[').append(t[0]).append(',').append(t[1]).append(',').append(t[2]).append(',').append(t[3]).append(']');
        }
        sb.append("],\"top\":[");
        for (int k = 0; k < Math.min(10, cands.size()); k++) {
            double[] c = cands.get(k);
            if (k > 0) sb.append(',');
            // Locale.ROOT keeps '.' as the decimal mark, so the numbers stay valid JSON.
            sb.append(String.format(Locale.ROOT,
                "{\"x\":%d,\"z\":%d,\"ok\":%b,\"wet\":%.3f,\"below\":%.3f,\"p10\":%d,\"y\":%d,\"p90\":%d,\"over\":%.3f,\"score\":%.1f,\"coreWet\":%.3f,\"coreBelow\":%.3f}",
                (int) c[0], (int) c[1], c[2] > 0, c[3], c[4], (int) c[5], (int) c[6], (int) c[7], c[8], c[9], c[10], c[11]));
        }
        sb.append("],\"map\":").append(map(w, f, wx, wz)).append('}');
        return sb.toString();
    }

    /** そのサイトの まわりの 8ブロックごとの 絵図。A=高さ40 から 1文字ごとに 1段ずつ上がる（97以上は すべて z、
     *  \ は | で書く）。~=いちばん上が 液体。1文字=8ブロック。 */
    private static String map(World w, Fac f, int wx, int wz) {
        // The map uses an 8-block grid, not the class STEP, with a 16-block border around the box.
        int mapStep = 8;
        // Covers the whole area any candidate box can reach, plus a 16-block border.
        int x0 = wx + f.x0() - 2 * mapStep, z0 = wz + f.z0() - 2 * mapStep;
        int x1 = wx + Sites.WINDOW + f.x1() + 2 * mapStep, z1 = wz + Sites.WINDOW + f.z1() + 2 * mapStep;
        StringBuilder sb = new StringBuilder("{\"x0\":" + x0 + ",\"z0\":" + z0 + ",\"step\":" + mapStep + ",\"rows\":[");
        boolean firstRow = true;
        for (int z = z0; z <= z1; z += mapStep) {
            if (!firstRow) sb.append(',');
            firstRow = false;
            sb.append('"');
            for (int x = x0; x <= x1; x += mapStep) {
                int top = w.getHighestBlockYAt(x, z);
                if (w.getBlockAt(x, top, z).isLiquid()) { sb.append('~'); continue; }
                int y = Terrain.standY(w, x, z);
                // 高さ 40 を 0 段とし、0〜57 段に 打ち切る
                int lvl = Math.max(0, Math.min(57, y - 40));
                // Example: height 70 gives level 30, which is '_'. Height 40 or below gives 'A',
                // and 97 or above gives 'z'.
                char ch = (char) (65 + lvl);
                sb.append(ch == '\\' ? '|' : ch == '"' ? '\'' : ch);  // JSONの文字列として安全に
            }
            sb.append('"');
        }
        return sb.append("]}").toString();
    }

    /** 建て試し：各サイトの 場所を 探し、農場と 白地図を 建てて、かかった時間と まわりの水を ログに出す。 */
    static void buildTest(QuestPlugin qp) {
        World w = Bukkit.getWorlds().get(0);
        qp.getLogger().info("[buildtest] 固定の 世界＝" + Sites.fixedWorld + "（種 " + w.getSeed() + "）");
        // サイト名と buildSpot に渡す 大きさ
        Object[][] spans = { {"en", 416}, {"prog", 416}, {"math", 144},
            {"shakai", 111}, {"farm", 41}, {"factory", 16}, {"rikashop", 15} };
        // Each buildSpot call gets 14.0 and the span from this table. Its time is logged in ms, or
        // "null" when no spot is returned.
        for (Object[] e : spans) {
            long t0 = System.nanoTime();
            var l = qp.buildSpot(14.0, (int) e[1], (String) e[0]);
            qp.getLogger().info("[buildtest] " + e[0] + " の 場所 → " + (l == null ? "null" : l.getBlockX() + "," + l.getBlockY() + "," + l.getBlockZ())
                    + "（" + ((System.nanoTime() - t0) / 1_000_000) + "ms）");
        }
        // 農場を 建てて まわりの 水を 数える
        long t1 = System.nanoTime();
        // If farm is absent, fo stays null, and waterNear then adds nothing to the log line.
        Location fo = qp.farm == null ? null : qp.farm.ensure();
        qp.getLogger().info("[buildtest] 🌾 農場を 建てた → " + where(fo) + "（" + ((System.nanoTime() - t1) / 1_000_000) + "ms）"
            + waterNear(w, fo, 45, 49));
        long t2 = System.nanoTime();
        // The timing and the water count run inside the callback, so they include land loading and
        // read mapOrigin after the build.
        qp.shakai.goToTown(loc -> qp.getLogger().info("[buildtest] 🗺️ 白地図を 建てた → " + where(qp.shakai.mapOrigin())
                + "（" + ((System.nanoTime() - t2) / 1_000_000) + "ms・土地の 読み込み 込み）"
                  + waterNear(w, qp.shakai.mapOrigin(), 85, 85)));
    }

    /** まわり（境の外側 6ブロックの帯・床の高さ −1〜+1）の 水マス数。 */
    private static String waterNear(World w, Location o, int wdt, int dpt) {
        // No origin means no water report; an empty string keeps the log line intact.
        if (o == null) return "";
        int n = 0, y0 = o.getBlockY() - 1;
        // Scans a 6-block ring outside the box of wdt+1 by dpt+1. For the farm (45, 49) that is
        // 58×62 − 46×50 = 1296 columns, with 3 heights each.
        for (int x = o.getBlockX() - 6; x <= o.getBlockX() + wdt + 6; x++)
            for (int z = o.getBlockZ() - 6; z <= o.getBlockZ() + dpt + 6; z++) {
                boolean inside = x >= o.getBlockX() && x <= o.getBlockX() + wdt && z >= o.getBlockZ() && z <= o.getBlockZ() + dpt;
                if (inside) continue;
                for (int y = y0; y <= y0 + 2; y++) if (w.getBlockAt(x, y, z).isLiquid()) n++;
            }
        return "・まわりの 床の高さの 水 " + n + " マス";
    }

    private static String where(Location l) {
        return l == null ? "null" : l.getBlockX() + "," + l.getBlockY() + "," + l.getBlockZ();
    }

    /**
     * Puts the per-site objects under "sites" together with the seed, sea level and spawn.
     * Files.writeString replaces any existing file, and a write error is only logged as a warning.
     */
    private static void finish(QuestPlugin qp, World w, List<String> out) {
        Location sp = w.getSpawnLocation();
        String json = "{\"seed\":" + w.getSeed() + ",\"sea\":" + w.getSeaLevel()
            + ",\"spawn\":[" + sp.getBlockX() + "," + sp.getBlockY() + "," + sp.getBlockZ() + "]"
            + ",\"sites\":[" + String.join(",", out) + "]}";
        try {
            File f = new File(qp.getDataFolder(), "site-scan.json");
            Files.writeString(f.toPath(), json, StandardCharsets.UTF_8);
            qp.getLogger().info("[scan] ✅ 終わりました → " + f.getAbsolutePath());
        } catch (Exception e) {
            qp.getLogger().warning("[scan] 書けませんでした: " + e);
        }
    }
}
