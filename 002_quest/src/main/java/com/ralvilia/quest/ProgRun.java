/*
 * Plays a build's step list in the world over time. play schedules a repeating task that calls one
 * several times per run, and one applies the step at the cursor and advances it. apply dispatches
 * on the step kind: most kinds first move the agent, then place or clear blocks, hang pictures,
 * drop items, till soil, spawn mobs, or set weather and time. Logical coordinates are rotated by
 * rot through ProgHere and offset from the home block, so the same program runs in any turned copy
 * of the area. The cursor at, the walked counter and the timer handle are the shared state, and
 * cancel stops the timer and returns the agent to standing.
 */
package com.ralvilia.quest;

import java.util.List;
import java.util.Map;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.block.data.BlockData;
import org.bukkit.block.data.Directional;
import org.bukkit.entity.Hanging;
import org.bukkit.entity.ItemFrame;
import org.bukkit.entity.Painting;
import org.bukkit.inventory.ItemStack;
import org.bukkit.scheduler.BukkitTask;

/**
 * つくった プログラムを じっさいに うごかす（1手ずつ・わオリジン基準でワールド解決）。
 * 動き・置く・焼く・集める を エージェント（本体）に させる。
 * "pause" は 間（ま）に あたるので この手は とばす。
 */
final class ProgRun {

    private final QuestPlugin plugin;
    private final Agent agent;
    private final Location home;  // わオリジン
    private final int rot;        // わオリジンまわりの 向き（ProgHere.rx/rz に わたす）
    private final List<ProgIR.Step> steps;
    /**
     * Index of the next step to apply; it equals steps.size() once playback has finished.
     */
    private int at;
    private int walked;           // あるいた手数（足あと用）
    /**
     * Handle of the repeating timer; null whenever nothing is scheduled.
     */
    private BukkitTask task;

    ProgRun(QuestPlugin plugin, Agent agent, Location home, ProgIR.Build build) {
        this(plugin, agent, home, build, 0);
    }

    ProgRun(QuestPlugin plugin, Agent agent, Location home, ProgIR.Build build, int rot) {
        this.plugin = plugin;
        this.agent = agent;
        this.home = home;
        this.rot = rot;
        this.steps = build.steps;
    }

    int size() {
        return steps.size();
    }

    int at() {
        return at;
    }

    boolean done() {
        return at >= steps.size();
    }

    /** 再生に かける ティックの めやす（これを こえる手数は まとめて動かす）。 */
    private static final int PLAY_TICKS = 600;
    /** 1手あたりの さいだい ティック数。 */
    public static final int PLAY_SLOW = 6;

    /**
     * 再生に かかる ミリ秒の みつもり。
     */
    public static long playMillis(int steps, long delay) {
        // Uses the same p and batch formulas as play, with PLAY_SLOW as the period; 100 steps give
        // p = 6 and batch 1, so delay + 600 ticks, while 1200 steps give p = 1 and batch 2, again
        // delay + 600 ticks. Ticks become milliseconds at 50 each, plus 800.
        int n = Math.max(1, steps);
        long p = Math.max(1, Math.min(PLAY_SLOW, PLAY_TICKS / n));
        int batch = (int) Math.max(1, Math.ceil(n / (double) PLAY_TICKS));
        long ticks = delay + (long) Math.ceil(n / (double) batch) * p;
        return ticks * 50 + 800; // おわりの よゆう
    }

    /**
     * 再生する: delay tick 後から p tick ごとに batch 手ずつ動かし、おわったら onDone を よぶ。
     */
    void play(long delay, long period, Runnable onDone) {
        // Any earlier timer is stopped first, so only one playback drives this agent.
        cancel();
        // n is at least 1 so the divisions below never divide by zero; with no steps the first run
        // sees done() and calls onDone right away.
        int n = Math.max(1, steps.size());
        // 長いプログラムは 1回に batch 手ずつ まとめて動かす。
        long p = Math.max(1, Math.min(period, PLAY_TICKS / n));
        int batch = (int) Math.max(1, Math.ceil(n / (double) PLAY_TICKS));
        plugin.getLogger().info("[prog] 再生 " + n + "手 → " + p + "ティックごとに " + batch + "手（およそ "
                + String.format("%.0f", (double) n / batch * p / 20) + "秒）");
        task = plugin.getServer().getScheduler().runTaskTimer(plugin, () -> {
            for (int i = 0; i < batch; i++) {
                // done is checked before each step, so onDone fires on the run after the last
                // step, or later in the same run when batch slots remain.
                if (done()) {
                    cancel();
                    if (onDone != null) onDone.run();
                    return;
                }
                one();
            }
        }, delay, p);
    }

    /** 1手すすめる。完了していなければ true。 */
    boolean one() {
        if (done()) return false;
        // Post-increment: at is advanced before the finish check, so the final step triggers the
        // cleanup below right away.
        apply(steps.get(at++));
        if (done()) {
            agent.clearFootprintsLater(); // 足あとを あとで 片づける
            agent.stand(); // おしまい：立ちポーズに もどす
        }
        return true;
    }

    /** 再生を とちゅうでやめる。 */
    void cancel() {
        if (task != null) {
            task.cancel();
            task = null;
        }
        // The agent is returned to standing even when no timer was running.
        agent.stand(); // 立ちポーズに もどす
    }

    /** いま動いている手の cmdId（動いていなければ -1）。 */
    int currentCmdId() {
        // at points at the next step to be applied, so this is the command about to run.
        return done() ? -1 : steps.get(at).cmdId();
    }

    private void apply(ProgIR.Step s) {
        World w = home.getWorld();
        switch (s.kind()) {
            // These kinds only move the agent; the step's position and facing carry the whole
            // effect.
            case "move", "turn", "teleport" -> walk(s);
            case "place" -> {
                walk(s);
                set(w, s.tx(), s.ty(), s.tz(), s.block());
            }
            case "hang" -> {
                walk(s);
                hang(w, s); // 向きつきの かべ掛け（絵・額縁）
            }
            case "ignite" -> {
                walk(s);
                agent.ignite(wx(s.tx(), s.tz()), home.getBlockY() + s.ty(), wz(s.tx(), s.tz()));
            }
            case "collect" -> {
                walk(s);
                // ここでは 歩くだけ。
            }
            case "drop" -> {
                walk(s); // 落とす場所へ 歩く
                // block の 名前（カンマ区切り）を アイテムとして その場に 落とす。
                if (s.block() != null && !s.block().isEmpty()) {
                    // Items appear at the centre of the target block, home-relative and rotated
                    // like every other target.
                    Location at = new Location(w, wx(s.tx(), s.tz()) + 0.5, home.getBlockY() + s.ty() + 0.5, wz(s.tx(), s.tz()) + 0.5);
                    for (String giv : s.block().split(",")) {
                        Material m = Material.matchMaterial(giv);
                        // Wire blocks have no item form, so they are swapped for the item that
                        // places them before the isItem check.
                        if (m == Material.REDSTONE_WIRE) m = Material.REDSTONE; // ワイヤーは 赤石の粉に
                        if (m == Material.TRIPWIRE) m = Material.STRING;        // ワイヤも糸に
                        if (m == null || !m.isItem()) { // アイテムに ならないものは 落とさない
                            plugin.getLogger().info("[prog] 🎁 アイテムに できないので 落とさなかった: " + giv);
                            continue;
                        }
                        // The tag marks these drops so other code can find them by it.
                        w.dropItem(at, new ItemStack(m)).addScoreboardTag("progdrop"); // あとで 見分ける目印
                    }
                }
            }
            case "destroy" -> { walk(s); set(w, s.tx(), s.ty(), s.tz(), "AIR"); }
            case "till" -> {
                // 土・草・粗い土・根付いた土 を 畑にする（空気なら その下を 見る）
                walk(s);
                // The target height is home Y plus ty; till looks one block lower when that cell
                // is air.
                Material bad = till(w, wx(s.tx(), s.tz()), home.getBlockY() + s.ty(), wz(s.tx(), s.tz()));
                if (bad != null) {
                    plugin.getLogger().info("[prog] 🌱 耕せない場所だった: " + String.valueOf(bad)
                            + "（土・草・粗い土・根付いた土 だけ畑にできる）");
                }
            }
            // Spawning does not move the agent first.
            case "spawn" -> agent.spawnMob(wx(s.tx(), s.tz()), home.getBlockY() + s.ty(), wz(s.tx(), s.tz()), s.block()); // そこに モブを 呼び出す
            // "rain" or "thunder" starts a storm and only "thunder" adds thunder; any other value
            // clears both.
            case "weather" -> { boolean rain = "rain".equals(s.block()) || "thunder".equals(s.block()); w.setStorm(rain); w.setThundering("thunder".equals(s.block())); }
            // String.valueOf turns a null block into "null", which avoids a null switch and lands
            // on the default of 1000.
            case "time" -> { long t = switch (String.valueOf(s.block())) { case "night" -> 18000; case "sunset" -> 12000; case "sunrise" -> 23000; default -> 1000; }; w.setTime(t); }
            // ── 立体 ──
            case "sphere", "cylinder", "line", "circle" -> {
                // Every point returned for the shape gets the step's block, through the same
                // rotation as single placements.
                for (int[] sp : ProgIR.shapePoints(s.kind(), s.tx(), s.ty(), s.tz(), s.tx2(), s.ty2(), s.tz2(), 0))
                    set(w, sp[0], sp[1], sp[2], s.block());
            }
            case "fill" -> {
                // The box is inclusive and independent of corner order; corners 2,1,0 and 0,0,0
                // fill 3×2×1 = 6 blocks.
                for (int xx = Math.min(s.tx(), s.tx2()); xx <= Math.max(s.tx(), s.tx2()); xx++)
                    for (int yy = Math.min(s.ty(), s.ty2()); yy <= Math.max(s.ty(), s.ty2()); yy++)
                        for (int zz = Math.min(s.tz(), s.tz2()); zz <= Math.max(s.tz(), s.tz2()); zz++)
                            set(w, xx, yy, zz, s.block());
            }
            default -> {
                // "pause"（間）ほか ── 何もしない
            }
        }
        // Only "move" steps leave a footprint, numbered by walked.
        if ("move".equals(s.kind())) {
            agent.footprint(walked++); // 足あとを のこす
        }
    }

    /**
     * 土・草・粗い土・根付いた土 を 畑にする（空気なら その下を 見る）。
     * 畑に できなかった ときは そのブロックの 種類を、できたか もう 畑なら null を 返す。
     */
    static Material till(World w, int ux, int uy, int uz) {
        Block tb = w.getBlockAt(ux, uy, uz);
        // An air target is treated as pointing at the ground block beneath it.
        if (tb.getType().isAir()) tb = w.getBlockAt(ux, uy - 1, uz);
        if (tb.getType() == Material.DIRT || tb.getType() == Material.GRASS_BLOCK
                || tb.getType() == Material.COARSE_DIRT || tb.getType() == Material.ROOTED_DIRT) {
            // The false flag changes the block without a physics update.
            tb.setType(Material.FARMLAND, false);
            return null;
        }
        // Existing farmland counts as success; any other material is returned so the caller can
        // report it.
        return tb.getType() == Material.FARMLAND ? null : tb.getType();
    }

    /** 自由移動: 論理座標を わの向き（rot）に回して ワールドへ動かす。 */
    private void walk(ProgIR.Step s) {
        // 向き（fx,fz）も 回して いっしょに わたす。
        agent.moveTo(wx(s.x(), s.z()), home.getBlockY() + s.y(), wz(s.x(), s.z()), rx(s.fx(), s.fz()), rz(s.fx(), s.fz()));
    }

    /** 絵・額縁を かべ向きに掛ける。向きは 立つ場所と 置く場所の 差を わの向きに回して 出す。 */
    private void hang(World w, ProgIR.Step s) {
        Material m = material(s.block());
        if (m == null) return;
        // Offset from the target block toward where the agent stands, so the picture faces the
        // agent; standing at 0,0,0 with target 0,0,-1 gives 0,1, which is SOUTH when rot is 0.
        int dx = s.x() - s.tx(), dz = s.z() - s.tz(); // 置き場所から いる面の向き（論理）
        BlockFace face = face(rx(dx, dz), rz(dx, dz));
        // Offsets with no single horizontal direction, such as a target directly above or below,
        // have no wall face.
        if (face == null) {
            plugin.getLogger().warning("[prog] 🖼️ 絵は かべにしか掛けられない（上下に置こうとした）");
            return;
        }
        // The entity is spawned in the agent's own cell, against the wall in the target cell.
        Location loc = new Location(w, wx(s.x(), s.z()) + 0.5, home.getBlockY() + s.y() + 0.5, wz(s.x(), s.z()) + 0.5);
        try {
            Class<? extends Hanging> cls = (m == Material.PAINTING) ? Painting.class : ItemFrame.class;
            w.spawn(loc, cls, h -> h.setFacingDirection(face, true));
        } catch (Exception e) {
            plugin.getLogger().warning("[prog] 🖼️ かべが無いので 掛けられなかった: " + m + " / " + e.getMessage());
        }
    }

    /** オフセット(dx,dz) → BlockFace。東西南北の どれでもなければ null。 */
    private static BlockFace face(int dx, int dz) {
        // dz=-1 が北、dx=+1 が東。
        if (dx == 0 && dz == -1) return BlockFace.NORTH;
        // Only the four unit offsets map to a face; diagonal or zero offsets give null.
        if (dx == 0 && dz == 1) return BlockFace.SOUTH;
        if (dx == 1 && dz == 0) return BlockFace.EAST;
        if (dx == -1 && dz == 0) return BlockFace.WEST;
        return null;
    }

    /** 状態つき（[ を ふくむ）なら BlockData で、ほかは 材料名で 置く。 */
    private void set(World w, int rx, int ry, int rz, String block) {
        // Relative coordinates are rotated and offset from home before use.
        int x = wx(rx, rz), y = home.getBlockY() + ry, z = wz(rx, rz);
        BlockData bd = blockData(block); // 向き・状態つきの設計（[facing=...] など）があれば それで
        if (bd != null) agent.setBlockAt(x, y, z, turned(bd)); // わの向きに 回して 置く
        else agent.setBlockAt(x, y, z, material(block));
    }

    /** わ向きに合わせて 向きつきブロックの 方角を 回す。回した向きが 使えなければ そのまま。 */
    private BlockData turned(BlockData bd) {
        // Only horizontal Directional blocks are turned, and only when rot is not zero.
        if (rot == 0 || !(bd instanceof Directional d)) return bd;
        BlockFace f = d.getFacing();
        if (f.getModY() != 0) return bd; // 上下向きは いじらない
        BlockFace nf = face(ProgHere.rx(rot, f.getModX(), f.getModZ()), ProgHere.rz(rot, f.getModX(), f.getModZ()));
        // The new facing is applied only if the block supports it; otherwise the unrotated data is
        // placed.
        if (nf != null && d.getFaces().contains(nf)) { d.setFacing(nf); return d; }
        return bd;
    }

    /** [ を ふくむ 記述は 状態つきの BlockData に する。読めなければ null。 */
    static BlockData blockData(String block) {
        // Only strings with '[' are parsed as block state; if parsing throws, null is returned and
        // set falls back to the material name.
        if (block == null || block.indexOf('[') < 0) return null;
        try { return Bukkit.createBlockData(block); } catch (Exception e) { return null; }
    }

    /** 論理座標を rot ぶん 回す。 */
    private int rx(int x, int z) { return ProgHere.rx(rot, x, z); }

    /**
     * Rotated offsets without home, as used for facing directions; wx and wz below add the home
     * block coordinates.
     */
    private int rz(int x, int z) { return ProgHere.rz(rot, x, z); }

    private int wx(int rx, int rz) { return home.getBlockX() + rx(rx, rz); }

    private int wz(int rx, int rz) { return home.getBlockZ() + rz(rx, rz); }

    /** アイテム名 → 置いたときの ブロック（たねは 作物に など）。 */
    private static final Map<String, Material> PLANTED = Map.of(
            "WHEAT_SEEDS", Material.WHEAT, "BEETROOT_SEEDS", Material.BEETROOTS,
            "CARROT", Material.CARROTS, "POTATO", Material.POTATOES,
            "MELON_SEEDS", Material.MELON_STEM, "PUMPKIN_SEEDS", Material.PUMPKIN_STEM,
            "WATER_BUCKET", Material.WATER, "STRING", Material.TRIPWIRE,
            "OFFHAND", Material.WHEAT);

    /** 名前 → Material。解決できないときだけ null。 */
    static Material material(String block) {
        // Names are tried in this order: the air aliases, PLANTED, matchMaterial, then the short
        // aliases; for example "wheat_seeds" becomes WHEAT.
        if (block == null) return null;
        if ("空気".equals(block) || "air".equalsIgnoreCase(block)) return Material.AIR;
        Material p = PLANTED.get(block.toUpperCase());
        if (p != null) return p;
        Material m = Material.matchMaterial(block.toLowerCase());
        if (m != null) return m;
        // These aliases are reached only when matchMaterial finds nothing, as for "block" or
        // "フェンス".
        return switch (block.toLowerCase()) { // 短い名前の よみかえ
            case "block" -> Material.OAK_PLANKS;
            case "glass" -> Material.GLASS;
            case "brick" -> Material.BRICKS;
            case "fence", "フェンス" -> Material.OAK_FENCE;
            case "tnt" -> Material.TNT;
            case "rail" -> Material.RAIL;
            default -> null;
        };
    }
}
