package com.ralvilia.quest;
import java.util.ArrayList;
import java.util.List;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.entity.Player;
import org.bukkit.event.Listener;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.util.Vector;

public class QuestPlugin extends JavaPlugin implements Listener {

    /** 建物の指示。 */
    static final class Spec {
        String structure, color;
        String roofStyle = "pointy";
        String roofColor = null;
        String flag = null;
        boolean big;
        int taller = 0, longer = 0, floors = 0;
        World world; int x, y, z;
        int[] box;
        boolean walk;
    }

    // 建物の一覧
    final List<Spec> builds = new ArrayList<>();
    Farm farm = null;
    Factory factory = null;
    EnTown enTown;

    ProgTown progTown;      ProgTown progMachi;      ProgFrame progFrame;

    final MathBuilds math = new MathBuilds(this);
    final RikaBuilds rika = new RikaBuilds(this);
    final ShakaiBuilds shakai = new ShakaiBuilds(this);

    /** 建物が建たなかった科目名。 */
    final java.util.Set<String> skipped = new java.util.LinkedHashSet<>();

    /** 用意を頼んだマス目（ワールド名:オフセット）。 */
    private final java.util.Set<String> cellsAsked = new java.util.HashSet<>();

    private record CellJob(String key, Runnable run) {}

    private final java.util.ArrayDeque<CellJob> cellQueue = new java.util.ArrayDeque<>();
    private boolean cellBusy = false;

    /**
     * マス目の地面のチャンクを 列に入れて 一つずつ用意する。
     * first=true なら 列の先頭に入れる。
     */
    void cellPrepare(String self, World w, boolean first) {
        int[] off = Sites.offset(self);
        if (off == null || w == null) return;
        String key = w.getName() + ":" + off[0] + "," + off[1];
        if (!cellsAsked.add(key)) {
            // Each cell is queued only once per key; a repeat request with first=true pulls that
            // cell's pending jobs out and puts them back at the front in their original order,
            // because the reverse walk undoes addFirst's reversal.
            if (first) { // すでに頼んだマス目の作業を 列の先頭へ移す
                List<CellJob> mine = new ArrayList<>();
                cellQueue.removeIf(j -> {
                    if (j.key().equals(key)) { mine.add(j); return true; }
                    return false;
                });
                for (int i = mine.size() - 1; i >= 0; i--) cellQueue.addFirst(mine.get(i));
            }
            return;
        }
        int[] win = cellWindow(w, off);
        final int h = 192;
        List<CellJob> jobs = new ArrayList<>();
        // Four quadrants of 192 blocks each, so one cell covers a 384 by 384 square starting at
        // the window's corner.
        for (int qx = 0; qx < 2; qx++) for (int qz = 0; qz < 2; qz++) {
            final int x0 = win[0] + qx * h, z0 = win[1] + qz * h;
            jobs.add(new CellJob(key, () -> ensureArea(w, x0, z0, x0 + h, z0 + h, null, this::cellDone)));
        }
        // prog のマス目は 角の区画も用意する
        if ("prog".equals(subjectOfSite(self)) && progTown != null)
            jobs.add(new CellJob(key, () -> prepCorners(w, progTown.cornerAreas(), 0)));
        // Same reverse walk, so the four quadrants (and the corner job) keep their order at the
        // head of the queue.
        if (first) for (int i = jobs.size() - 1; i >= 0; i--) cellQueue.addFirst(jobs.get(i));
        else cellQueue.addAll(jobs);
        getLogger().info("[chunk] マス目 " + self + " を 列に（"
                + (first ? "先頭" : "うしろ") + "・待ち " + cellQueue.size() + "）");
        cellPump();
    }

    private void cellDone() { cellBusy = false; cellPump(); }

    /** 角の区画を 順に 用意する（offerCorner が受けたら そこで終える）。 */
    private void prepCorners(World w, List<int[]> areas, int i) {
        // Called through ensureArea callbacks, so each area is ready before offerCorner sees it;
        // the first accepted corner ends the job, and running out of corners also ends it.
        if (i >= areas.size()) { cellDone(); return; }
        int[] a = areas.get(i);
        ensureArea(w, a[0], a[1], a[2], a[3], null, () -> {
            if (progTown.offerCorner(w, i)) { cellDone(); return; }
            prepCorners(w, areas, i + 1);
        });
    }

    /**
     * Runs one job at a time. Every job must end by calling cellDone, directly or through
     * ensureArea's then; a job that never does leaves cellBusy set and stalls the queue.
     */
    private void cellPump() {
        if (cellBusy) return;
        CellJob job = cellQueue.poll();
        if (job == null) return;
        cellBusy = true;
        try {
            job.run().run();
        } catch (Throwable t) {
            getLogger().warning("[chunk] 土地づくりで つまずいた: " + t);
            cellBusy = false;
            cellPump();
        }
    }

    /**
     * 範囲内の未生成チャンクを 非同期で用意してから then を呼ぶ。
     * 一度に頼むのは CAP まで。
     * note があれば 最初のプレイヤーにタイトルで知らせる。
     */
    void ensureArea(World w, int x0, int z0, int x1, int z1, String note, Runnable then) {
        if (w == null) { then.run(); return; }
        // An arithmetic shift floors negative coordinates too, so x=-1 gives chunk -1, not 0.
        int cx0 = Math.min(x0, x1) >> 4, cx1 = Math.max(x0, x1) >> 4;
        int cz0 = Math.min(z0, z1) >> 4, cz1 = Math.max(z0, z1) >> 4;
        List<int[]> missing = new ArrayList<>();
        // 保存ファイルが無いリージョンのチャンクは 生成済みの問い合わせを省く
        java.io.File regDir = w.getEnvironment() == World.Environment.NORMAL
                ? new java.io.File(w.getWorldFolder(), "region") : null;
        java.util.Map<Long, Boolean> regHas = new java.util.HashMap<>();
        int skippedAsk = 0;
        for (int cx = cx0; cx <= cx1; cx++) for (int cz = cz0; cz <= cz1; cz++) {
            // A region file holds 32 by 32 chunks; chunk -33 falls in region -2.
            int rx = cx >> 5, rz = cz >> 5;
            boolean fileThere = regDir == null || regHas.computeIfAbsent(
                    ((long) rx << 32) ^ (rz & 0xffffffffL),
                    k -> new java.io.File(regDir, "r." + rx + "." + rz + ".mca").exists());
            if (!fileThere) { missing.add(new int[]{cx, cz}); skippedAsk++; }
            else if (!w.isChunkGenerated(cx, cz)) missing.add(new int[]{cx, cz});
        }
        if (missing.isEmpty()) { then.run(); return; }
        if (skippedAsk > 0) getLogger().info("[chunk] 保存ファイル無し → 確認を 省いて 頼む: "
                + skippedAsk + " チャンク");
        // 一度に頼むのは上限まで
        final int CAP = 160;
        // Only the first 160 missing chunks are requested; then still runs afterwards, and the
        // rest stay unprepared until a later call.
        int n = Math.min(missing.size(), CAP);
        if (note != null) {
            Player p = Bukkit.getOnlinePlayers().stream().findFirst().orElse(null);
            // Title times are in ticks: 5 in, 60 shown, 10 out.
            if (p != null) p.sendTitle("§e" + note, "§7ちょっとだけ まってください（" + n + "）", 5, 60, 10);
        }
        getLogger().info("[chunk] " + n + " チャンクを裏で用意します（未生成 " + missing.size() + "）");
        long t0 = System.currentTimeMillis();
        List<java.util.concurrent.CompletableFuture<org.bukkit.Chunk>> fs = new ArrayList<>();
        for (int i = 0; i < n; i++) fs.add(w.getChunkAtAsync(missing.get(i)[0], missing.get(i)[1], true));
        java.util.concurrent.CompletableFuture.allOf(fs.toArray(new java.util.concurrent.CompletableFuture[0]))
                .whenComplete((v, t) -> schedule(() -> {
                    getLogger().info("[chunk] 用意できました（" + (System.currentTimeMillis() - t0) + "ms）"
                            + (t != null ? " ※一部失敗: " + t.getClass().getSimpleName() : ""));
                    then.run();
                }));
    }

    /** その科目の建物を除いた すべての 施設の囲い。 */
    private List<int[]> siteBoxes(World w, String self) {
        List<int[]> out = new ArrayList<>();
        for (Object[] e : siteNamed(w, self)) out.add((int[]) e[1]);
        return out;
    }

    /** その科目の建物を除いた すべての 施設の囲い（名前つき）。 */
    List<Object[]> siteNamed(World w, String self) {
        List<Object[]> out = new ArrayList<>();
        if (!"farm".equals(self) && farm != null) add(out, "farm", farm.siteBox(w));
        if (!"shakai".equals(self)) add(out, "shakai", shakai.siteBox(w));
        if (!"math".equals(self)) add(out, "math", math.siteBox(w));
        if (!"rika".equals(self)) add(out, "rika", rika.siteBox(w));
        if (!"rikashop".equals(self)) add(out, "rikashop", rika.shopBox(w));
        if (!"factory".equals(self) && factory != null) add(out, "factory", factory.siteBox(w));
        if (!"mathcoord".equals(self)) add(out, "mathcoord", math.coordBox(w));
        if (!"en".equals(self) && enTown != null) add(out, "en", enTown.siteBox(w));
        if (!"prog".equals(self) && progTown != null) add(out, "prog", progTown.siteBox(w));
        if (!"progmachi".equals(self) && progMachi != null) add(out, "progmachi", progMachi.siteBox(w));
        if (!"progframe".equals(self) && progFrame != null) add(out, "progframe", progFrame.siteBox(w));
        return out;
    }

    private static void add(List<Object[]> out, String key, int[] box) {
        if (box != null) out.add(new Object[]{key, box});
    }

    /** siteBeyond が測る範囲のチャンクを 先に用意してから then を呼ぶ。 */
    void siteBeyondPrepare(String self, World w, int spanX, Runnable then) {
        List<int[]> boxes = siteBoxes(w, self);
        if (w == null || boxes.isEmpty()) { then.run(); return; }
        int maxX = Integer.MIN_VALUE, minZ = Integer.MAX_VALUE;
        for (int[] b : boxes) { maxX = Math.max(maxX, b[2]); minZ = Math.min(minZ, b[1]); }
        // Must cover exactly what siteBeyond measures: x0 to x0+probe, and every z0 from minZ-192
        // to minZ+192 plus one probe.
        int x0 = maxX + 32;
        // probe is half of spanX kept within 16 to 48; spanX 20 gives 16, 60 gives 30, 200 gives
        // 48.
        int probe = Math.min(48, Math.max(16, spanX / 2));
        ensureArea(w, x0, minZ - 192, x0 + probe, minZ + 192 + probe, "ばしょを さがしています...", then);
    }

    /**
     * ほかの施設の東の外で 置き場を返す。
     * z をずらした候補を 高低差＋水の点で比べ、いちばん低い点の所を選ぶ。
     */
    Location siteBeyond(String self, World w, int spanX, int spanZ) {
        List<int[]> boxes = siteBoxes(w, self);
        if (boxes.isEmpty()) return null;
        int maxX = Integer.MIN_VALUE, minZ = Integer.MAX_VALUE;
        for (int[] b : boxes) { maxX = Math.max(maxX, b[2]); minZ = Math.min(minZ, b[1]); }
        int x0 = maxX + 32;
        int bestZ = minZ, best = Integer.MAX_VALUE;
        int probe = Math.min(48, Math.max(16, spanX / 2));
        // A local counter that hides the skipped field; it never touches that set.
        int skipped = 0;
        outer:
        for (int dz = 0; dz <= 192; dz += 32) {
            for (int sgn : new int[]{+1, -1}) {
                int z0 = minZ + sgn * dz;
                if (!Terrain.readyArea(w, x0, z0, probe, probe)) { // 未生成なら測れない
                    skipped++;
                    if (dz == 0) break; // dz=0 は一つの候補だけ
                    continue;
                }
                int score = Terrain.spread(w, x0 + probe / 2, z0 + probe / 2, 24)
                        + (int) (Terrain.wetShare(w, x0, z0, probe, probe) * 100);
                if (score < best) { best = score; bestZ = z0; }
                if (best <= 2) break outer; // 十分平らなら 打ち切る
                if (dz == 0) break; // dz=0 は一つの候補だけ
            }
        }
        // If every candidate was ungenerated, best stays Integer.MAX_VALUE and bestZ falls back to
        // minZ.
        if (skipped > 0) getLogger().info("[site] " + self
                + " ：未生成で測れなかった候補 " + skipped + " 件");
        int y = Terrain.groundY(w, x0 + probe / 2, bestZ + probe / 2, null);
        getLogger().info("[site] " + self + " を ほかの施設の外へ置く → "
                + x0 + "," + y + "," + bestZ + "（高低差＋水の点 " + best + " ／ ほかの施設の東端 " + maxX + "）");
        // The returned point is the candidate's corner, not its centre.
        return new Location(w, x0, y, bestZ);
    }

    /** その囲いが 自分以外の施設と 重なるか。 */
    boolean siteOverlaps(String self, World w, int[] box) {
        if (w == null || box == null) return false;
        for (int[] b : siteBoxes(w, self)) {
            // Inclusive on both ends, so boxes that only share an edge line count as overlapping.
            if (box[0] <= b[2] && box[2] >= b[0] && box[1] <= b[3] && box[3] >= b[1]) return true;
        }
        return false;
    }

    /** その地点が 理科か社会の施設の中か。 */
    boolean quizField(Location l) {
        if (l == null || l.getWorld() == null) return false;
        World w = l.getWorld();
        int x = l.getBlockX(), z = l.getBlockZ();
        return inBox(rika.siteBox(w), x, z) || inBox(shakai.siteBox(w), x, z);
    }

    private static boolean inBox(int[] b, int x, int z) {
        return b != null && x >= b[0] && x <= b[2] && z >= b[1] && z <= b[3];
    }

    /** 候補（余白 8 マス）が どれかの施設の囲いに かかるか。 */
    private static boolean hitsSite(List<int[]> boxes, int cx, int cz, int span) {
        int pad = 8;
        // The candidate is taken to reach from cx-8 to cx+span+8 (the same on z).
        int far = Math.max(1, span) + pad;
        for (int[] b : boxes) {
            if (cx + far >= b[0] && cx - pad <= b[2] && cz + far >= b[1] && cz - pad <= b[3]) return true;
        }
        return false;
    }

    /** 最初のプレイヤーの前方に 建てる場所を決める（span>1 なら まわりの候補から 平らな所を選ぶ）。 */
    Location buildSpot(double dist, int span) {
        Player p = Bukkit.getOnlinePlayers().stream().findFirst().orElse(null);
        World w;
        int x, z;
        if (p != null) {
            Location loc = p.getLocation();
            w = loc.getWorld();
            Vector dir = loc.getDirection();
            dir.setY(0);
            if (dir.lengthSquared() < 1e-6) dir = new Vector(0, 0, 1);
            else dir.normalize();
            // 前方の 水でない地面まで 手前へ寄せる
            int fx = 0, fz = 0;
            boolean solid = false;
            // Steps back one block at a time from dist down to 3; if every point is water or lava,
            // the point at dist is used.
            for (double d = dist; d >= 3 && !solid; d -= 1) {
                Location front = loc.clone().add(dir.clone().multiply(d));
                fx = front.getBlockX(); fz = front.getBlockZ();
                if (!isLiquid(w.getBlockAt(fx, w.getHighestBlockYAt(fx, fz), fz).getType())) solid = true;
            }
            if (!solid) {
                Location front = loc.clone().add(dir.clone().multiply(dist));
                fx = front.getBlockX(); fz = front.getBlockZ();
            }
            x = fx; z = fz;
            if (span > 1) {
                // Capped at 24 so the spread and sky measures stay small.
                span = Math.min(span, 24);
                // dir turned a quarter turn in the horizontal plane, used for sideways offsets.
                Vector side = new Vector(-dir.getZ(), 0.0, dir.getX());
                int best = Integer.MAX_VALUE;
                // 前後・左右にずらした候補を 高低差・建物との重なり・skyShare で比べる
                outer:
                for (int fwd : new int[]{0, -3, 3, -6, 6, -9, 9}) {
                    for (int sid : new int[]{0, -4, 4, -8, 8, -12, 12}) {
                        Location c = loc.clone().add(dir.clone().multiply(dist + fwd)).add(side.clone().multiply(sid));
                        int cx = c.getBlockX(), cz = c.getBlockZ();
                        if (!Terrain.readyArea(w, cx, cz, Math.min(48, span), Math.min(48, span))
                                || isLiquid(w.getBlockAt(cx, w.getHighestBlockYAt(cx, cz), cz).getType())) continue;
                        // The 1000 added for touching an earlier build outweighs any flatness or
                        // sky score.
                        int sp = Terrain.spread(w, cx, cz, span) + (hitsBuild(w, cx, cz, span) ? 1000 : 0)
                                + (int) (Terrain.skyShare(w, cx, cz, Math.min(48, span), Math.min(48, span),
                                        Terrain.groundY(w, cx, cz, p)) * 40.0);
                        if (sp < best) { best = sp; x = cx; z = cz; }
                        if (best <= 2) break outer;
                    }
                }
            }
        } else {
            // With nobody online, the first world's spawn plus 2 on x and z is used.
            w = Bukkit.getWorlds().get(0);
            Location s = w.getSpawnLocation();
            x = s.getBlockX() + 2;
            z = s.getBlockZ() + 2;
        }
        return new Location(w, x, Terrain.groundY(w, x, z, p), z);
    }

    /** 置き場が ほかの施設にかかるなら まわりへずらして 平らで乾いた所を選ぶ。 */
    private Location awaySite(Location spot, double dist, int span, String self) {
        if (span <= 1 || spot == null || spot.getWorld() == null) return spot;
        World w = spot.getWorld();
        List<int[]> boxes = siteBoxes(w, self);
        if (boxes.isEmpty() || !hitsSite(boxes, spot.getBlockX(), spot.getBlockZ(), span)) return spot;
        Player p = Bukkit.getOnlinePlayers().stream().findFirst().orElse(null);
        // Rings move outward by at least 16 blocks; span 40 gives step 20, so ring 10 reaches 200
        // blocks.
        int step = Math.max(16, span / 2);
        int bx = 0, bz = 0, best = Integer.MAX_VALUE;
        // A quarter of span kept within 8 to 24; span 40 gives 10, centred on the candidate.
        int measure = Math.min(24, Math.max(8, span / 4));
        // 測れなくても 重ならない いちばん近い候補
        int fbx = 0, fbz = 0;
        boolean haveFb = false;
        int skipped = 0;
        // best is only checked between rings, so a ring is always finished before stopping.
        for (int ring = 1; ring <= 10 && best > 2; ring++) {
            for (int[] d : new int[][]{{1, 0}, {0, 1}, {-1, 0}, {0, -1}, {1, 1}, {-1, 1}, {1, -1}, {-1, -1}}) {
                int cx = spot.getBlockX() + d[0] * ring * step;
                int cz = spot.getBlockZ() + d[1] * ring * step;
                if (hitsSite(boxes, cx, cz, span)) continue;
                // The first candidate that clears every site, measurable or not, is kept in case
                // none can be measured.
                if (!haveFb) { fbx = cx; fbz = cz; haveFb = true; }
                int hx = cx - measure / 2, hz = cz - measure / 2;
                if (!Terrain.readyArea(w, hx, hz, measure, measure)) { skipped++; continue; }
                int score = Terrain.spread(w, cx, cz, measure)
                        + (int) (Terrain.wetShare(w, hx, hz, measure, measure) * 100.0)
                        + (int) (Terrain.skyShare(w, hx, hz, measure, measure,
                                Terrain.groundY(w, cx, cz, p)) * 60.0);
                if (score < best) { best = score; bx = cx; bz = cz; }
            }
        }
        if (best != Integer.MAX_VALUE) {
            getLogger().info("[site] " + self + " は ほかの施設と重なるので ずらした → "
                    + bx + "," + bz + "（高低差＋水の点 " + best + "／未生成で測れず飛ばした候補 " + skipped + "）");
            return new Location(w, bx, Terrain.groundY(w, bx, bz, p), bz);
        }
        if (haveFb) {
            getLogger().info("[site] " + self
                    + " は まわりが未生成で測れないので、重ならない いちばん近い所へ → "
                    + fbx + "," + fbz + "（飛ばした候補 " + skipped + "）");
            return new Location(w, fbx, Terrain.groundY(w, fbx, fbz, p), fbz);
        }
        getLogger().warning("[site] " + self + " の空き地が見つからなかった —— そのまま建てる（重なる）");
        return spot;
    }

    private static boolean isLiquid(Material m) {
        return m == Material.WATER || m == Material.LAVA;
    }

    /** 既に建てた建物の囲い（1マス余裕）にかすめる候補か。 */
    private boolean hitsBuild(World w, int cx, int cz, int span) {
        // Half the span plus one, checked against the build's box grown by one more block; box
        // indexes 0/3 are the x range and 2/5 the z range.
        int r = Math.max(1, span / 2) + 1;
        for (Spec s : builds) {
            if (s.box == null || s.world == null || !s.world.equals(w)) continue;
            if (cx + r >= s.box[0] - 1 && cx - r <= s.box[3] + 1
                    && cz + r >= s.box[2] - 1 && cz - r <= s.box[5] + 1) return true;
        }
        return false;
    }

    /** プレイヤーを 建物の手前へ移し、建物の方を向かせる。 */
    private void showBuild(Location centre, int high) {
        Player p = Bukkit.getOnlinePlayers().stream().findFirst().orElse(null);
        if (p == null || centre.getWorld() == null || !centre.getWorld().equals(p.getWorld())) return;
        World w = centre.getWorld();
        org.bukkit.util.Vector back = p.getLocation().toVector().subtract(centre.toVector());
        back.setY(0);
        if (back.lengthSquared() < 1e-6) back = new org.bukkit.util.Vector(0, 0, -1);
        else back.normalize();
        // 水でない地面が見つかるまで 建物の方へ寄せる
        double away = Math.max(5, Math.min(high + 4, 18));
        // Bukkit's Vector.multiply scales the vector in place, so from here on back has length
        // away; the loop below normalizes a clone to get the unit direction back.
        Location stand = centre.clone().add(back.multiply(away));
        stand.setY(Terrain.groundY(w, stand.getBlockX(), stand.getBlockZ(), p));
        for (double d = away; d >= 3; d -= 1) {
            Location t = centre.clone().add(back.clone().normalize().multiply(d));
            int tx = t.getBlockX(), tz = t.getBlockZ();
            if (!isLiquid(w.getBlockAt(tx, w.getHighestBlockYAt(tx, tz), tz).getType())) {
                stand = t; stand.setY(Terrain.groundY(w, tx, tz, p)); break;
            }
        }
        p.teleport(stand);
        // Clears any motion carried over from before the teleport.
        p.setVelocity(new org.bukkit.util.Vector(0, 0, 0));
        // 高い建物ほど 上の方を見る
        aimPlayerAt(centre.clone().add(0, high >= 9 ? high * 0.6 : (high <= 2 ? 0.5 : 2.0), 0));
    }
}
