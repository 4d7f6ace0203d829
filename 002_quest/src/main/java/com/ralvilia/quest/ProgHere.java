/*
 * Records every cell a program run changes near the player, together with the materials it placed
 * and the mobs it spawned, so that the run can be rolled back. The Agent.Watch callbacks fill the
 * now ledger during a run. begin rolls back any unconfirmed earlier run and drops kept, keep moves
 * now into kept, and undo rolls back now, or kept when now is empty. The static rotation helpers
 * turn relative program coordinates into world coordinates from the player's facing. begin, undo
 * and keep rewrite the ledgers to a tab-separated file, which the constructor loads back.
 */
package com.ralvilia.quest;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.block.BlockState;
import org.bukkit.block.data.BlockData;
import org.bukkit.entity.Entity;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;

/**
 * 今いる場所で動かすプログラムの台帳と取り消し。
 *
 * 2つの取り消しレイヤーを持つ。
 *  - {@code now}  : 実行中でまだ確定していないレイヤー。{@code undo} で戻し、
 *                   {@code keep} で {@code kept} に移す。
 *  - {@code kept} : {@code keep} で確定したレイヤー。{@code now} が空のとき {@code undo} で戻す。
 *
 * 台帳はファイルに保存し、サーバ再起動後も残す。
 */
final class ProgHere implements Agent.Watch {

    private static final int R = 20;          // 中心からの半径
    private static final int DOWN = 6, UP = 30;
    /**
     * Counts distinct cells in now.before only. Once it is reached, block() refuses new cells and
     * sets full until begin, keep or a restore clears it.
     */
    private static final int MAX_UNDO = 20000;  // 台帳に入るマスの上限
    private static final int AHEAD = 2;        // プレイヤーの2マス前が中心

    private final QuestPlugin plugin;

    /** 台帳レイヤー1つ分。 */
    private static final class Ledger {
        String world;
        final Map<String, String> before = new LinkedHashMap<>(); // "x,y,z" -> 最初に見た元のブロック
        /**
         * Held only in memory: save writes before, put and mobs but not these states, so a ledger
         * read back from the file restores through the before descriptions.
         */
        final Map<String, BlockState> states = new LinkedHashMap<>(); // "x,y,z" -> 元のブロックの状態（空気以外）
        /**
         * Filled from placed(). restore skips any cell whose current type no longer equals the
         * recorded material, so later changes made by others stay in place.
         */
        final Map<String, String> put = new LinkedHashMap<>();        // "x,y,z" -> 置いた物（現物と一致する場合だけ戻す）
        final List<UUID> mobs = new ArrayList<>();
        /**
         * Only before and mobs decide emptiness, so put or states entries alone do not make a
         * ledger undoable.
         */
        boolean empty() { return before.isEmpty() && mobs.isEmpty(); }
        void clear() { before.clear(); states.clear(); mobs.clear(); world = null; put.clear(); }
        /**
         * Replaces this ledger's contents instead of merging and then empties the source, so kept
         * only ever holds the latest confirmed run.
         */
        void take(Ledger from) {
            clear();
            world = from.world;
            before.putAll(from.before);
            states.putAll(from.states);
            mobs.addAll(from.mobs);
            put.putAll(from.put);
            from.clear();
        }
    }

    private final Ledger now = new Ledger();   // 実行中のプログラムの取り消しレイヤー
    private final Ledger kept = new Ledger();  // keep で確定したレイヤー
    private Location home;   // 今のプログラムの中心
    private int rot;         // プレイヤーの向きから決めた回転（0–3）
    private boolean full;    // マス数の上限に当たった
    private final File file; // 台帳を保存するファイル

    ProgHere(QuestPlugin plugin, File file) {
        this.plugin = plugin;
        this.file = file;
        load();
    }

    int rot() { return rot; }
    Location home() { return home; }
    boolean canUndo() { return !now.empty() || !kept.empty(); }
    boolean full() { return full; }
    /**
     * Cells recorded so far in the current run, without the kept layer.
     */
    int count() { return now.before.size(); }

    /**
     * 新しい実行を始める。前の {@code now} を戻し、{@code kept} を捨て、向きと home を決める。
     */
    Location begin(Player p) {
        if (p == null) return null;
        // Rolling back first means an unconfirmed run never carries into the next one. An earlier
        // kept run is cleared without restoring it, so it stays in the world and can no longer be
        // undone.
        restore(now);                 // 確定していない前の実行を戻す
        kept.clear();
        // Both ledgers are empty here, so the file is rewritten with no lines and a restart cannot
        // roll back the old run again.
        save();
        full = false;
        rot = rotOf(p.getLocation().getYaw());
        home = homeFor(p);
        // empty() ignores world, so setting it here does not make a run with no changes undoable.
        now.world = home.getWorld().getName();
        return home;
    }

    /** プレイヤーの2マス前の足元を中心として返す。 */
    static Location homeFor(Player p) {
        if (p == null) return null;
        int r = rotOf(p.getLocation().getYaw());
        Location at = p.getLocation();
        // floor(Y + 0.5) rounds the feet height to the nearest block: 64.4 gives 64 and 64.6 gives
        // 65.
        int y = (int) Math.floor(at.getY() + 0.5);
        // Example: a player at block (10, 64, 5) with yaw 0 gets rot 2 and dir {0, 1}, so home is
        // (10, 64, 7).
        int[] d = dir(r);
        return new Location(at.getWorld(),
                at.getBlockX() + d[0] * AHEAD, y, at.getBlockZ() + d[1] * AHEAD);
    }

    /**
     * 今の位置で実行したとき、置く先のマスのうち空気でないものがいくつあるか数える。
     * 高さの範囲外や読み込まれていないチャンクのマスは数えない。
     */
    static int overlapHere(Player p, ProgIR.Build built) {
        Location h = homeFor(p);
        if (h == null || h.getWorld() == null || built == null) return 0;
        int rot = rotOf(p.getLocation().getYaw());
        World w = h.getWorld();
        int n = 0;
        for (String k : built.blocks.keySet()) {
            // Keys that do not split into three integers are skipped, either by this length check
            // or by the caught parse exception.
            String[] c = k.split(",");
            if (c.length < 3) continue;
            try {
                int x = Integer.parseInt(c[0]), y = Integer.parseInt(c[1]), z = Integer.parseInt(c[2]);
                int wx = h.getBlockX() + rx(rot, x, z), wy = h.getBlockY() + y, wz = h.getBlockZ() + rz(rot, x, z);
                // Cells outside the world's height or in unloaded chunks are not counted, so
                // getBlockAt is never asked to load a chunk here. wx >> 4 is the chunk index, so
                // -1 >> 4 is -1.
                if (wy < w.getMinHeight() || wy >= w.getMaxHeight() || !w.isChunkLoaded(wx >> 4, wz >> 4)) continue;
                if (w.getBlockAt(wx, wy, wz).getType() != Material.AIR) n++;
            } catch (RuntimeException ignored) {}
        }
        return n;
    }

    /** home を中心にした実行範囲（ワールド座標の箱）。home が無ければ null。 */
    int[] bounds() {
        if (home == null) return null;
        // The box is 2R+1 = 41 blocks in x and z and 37 in y, from 6 below home to 30 above, with
        // both corners inclusive.
        return new int[]{home.getBlockX() - R, home.getBlockY() - DOWN, home.getBlockZ() - R,
                home.getBlockX() + R, home.getBlockY() + UP, home.getBlockZ() + R};
    }

    /** {@link Agent.Watch} — 置いた物を記録する。 */
    @Override public void placed(int x, int y, int z, org.bukkit.Material now) {
        now_put(x, y, z, now);
    }

    private void now_put(int x, int y, int z, org.bukkit.Material m) {
        this.now.put.put(x + "," + y + "," + z, m.name());
    }

    /**
     * {@link Agent.Watch} — ブロックを書き込む前に呼ばれる。マスごとに最初の1回だけ元の状態を記録する。
     * 上限を超えて記録できないときは false。
     */
    @Override public boolean block(int x, int y, int z, org.bukkit.block.Block was) {
        String k = x + "," + y + "," + z;
        // Only the first sighting of a cell is kept, so a cell written several times in one run
        // rolls back to what was there before the run, not to an in-between value.
        if (!now.before.containsKey(k)) {
            // Only a new cell past the limit is refused. Cells already in the ledger keep
            // returning true even after full is set.
            if (now.before.size() >= MAX_UNDO) { full = true; return false; }
            now.before.put(k, ProgFrame.describe(was));
            // Air cells store only the description, and restore rebuilds them from before.
            if (was.getType() != Material.AIR) now.states.put(k, was.getState());
        }
        return true;
    }

    /** {@link Agent.Watch} — 出したmobを記録する。 */
    @Override public void mob(Entity e) {
        // Only the UUID is kept. restore looks the entity up again and removes it if the server
        // still finds it.
        if (e != null) now.mobs.add(e.getUniqueId());
    }

    @Override public boolean golems() { return true; }

    /** {@code now} のmobのAIを戻す。起こした数を返す。 */
    int wakeMobs() {
        int n = 0;
        for (UUID id : now.mobs) {
            // Entities that are gone, not living or not valid are skipped and not counted.
            if (plugin.getServer().getEntity(id) instanceof LivingEntity m && m.isValid()) {
                m.setAI(true);
                n++;
            }
        }
        return n;
    }

    /**
     * {@code now} があれば {@code now} を、無ければ {@code kept} を戻して保存する。何か戻したら true。
     */
    boolean undo() {
        // now goes first, so two undos in a row roll back the current run and then the kept one.
        boolean did = !now.empty() ? restore(now) : restore(kept);
        save();
        return did;
    }

    /**
     * {@code now} を {@code kept} に移して保存する。移したマス数を返す。{@code now} が空なら 0。
     */
    int keep() {
        if (now.empty()) return 0;
        int n = now.before.size();
        // The count is read before take() empties now.
        kept.take(now);
        full = false;
        save();
        return n;
    }

    /** 台帳を戻して空にする。何か戻したら true。 */
    private boolean restore(Ledger led) {
        if (led.empty()) return false;
        // If the world name is missing or that world is not loaded, the ledger is discarded
        // unrestored and false is returned.
        World w = led.world == null ? null : plugin.getServer().getWorld(led.world);
        if (w == null) { led.clear(); return false; }
        for (Map.Entry<String, String> e : led.before.entrySet()) {
            String[] c = e.getKey().split(",");
            try {
                Block b = w.getBlockAt(Integer.parseInt(c[0]), Integer.parseInt(c[1]), Integer.parseInt(c[2]));
                String mine = led.put.get(e.getKey());
                // Material.valueOf throws on an unknown name, and the catch below then skips that
                // cell.
                if (mine != null && b.getType() != Material.valueOf(mine)) continue;  // 置いた後に別の物に変わっている
                BlockState st = led.states.get(e.getKey());
                // force=true puts the saved type back even if the block changed since, and
                // applyPhysics=false avoids neighbour updates.
                if (st != null) { st.update(true, false); continue; }
                // Without a state (air cells, or ledgers loaded from the file), the description is
                // tried first as full block data and then as a bare material.
                BlockData bd = ProgRun.blockData(e.getValue());
                if (bd != null) {
                    b.setBlockData(bd, false);
                } else {
                    Material m = ProgRun.material(e.getValue());
                    if (m != null) b.setType(m, false);
                }
            } catch (RuntimeException ignored) {}
        }
        for (UUID id : led.mobs) {
            Entity e = plugin.getServer().getEntity(id);
            if (e != null) e.remove();
        }
        led.clear();
        full = false;
        return true;
    }

    // ── 回転 ──────────────────────────────
    /** プレイヤーの向き（yaw）を回転（0–3）に。 */
    static int rotOf(float yaw) {
        // Example: yaw -90 gives round(-1) = -1 and floorMod 3, so rot 1 with dir {1, 0}. Yaw 0
        // gives q 0, so rot 2 with dir {0, 1}.
        int q = Math.floorMod(Math.round(yaw / 90f), 4);   // 0=南 1=西 2=北 3=東
        return switch (q) { case 0 -> 2; case 2 -> 0; case 3 -> 1; default -> 3; };
    }

    /** 回転 {@code rot} の前方向の単位ベクトル {x,z}。 */
    static int[] dir(int rot) { return new int[]{rx(rot, 0, -1), rz(rot, 0, -1)}; }

    // 相対座標 (x,z) を回転 rot で回したときの x と z。
    static int rx(int rot, int x, int z) { return switch (rot) { case 1 -> -z; case 2 -> -x; case 3 -> z; default -> x; }; }
    /**
     * Relative -z ends up pointing the way the player faces. rot 0 leaves (x, z) as it is, rot 2
     * negates both, rot 1 gives (-z, x) and rot 3 gives (z, -x).
     */
    static int rz(int rot, int x, int z) { return switch (rot) { case 1 -> x; case 2 -> -z; case 3 -> -x; default -> z; }; }

    // ── 永続化 ─────────────────────────
    void save() {
        try {
            if (!plugin.getDataFolder().exists()) plugin.getDataFolder().mkdirs();
            StringBuilder sb = new StringBuilder();
            writeLedger(sb, "now", now);
            writeLedger(sb, "kept", kept);
            // The whole file is replaced each time, and it becomes empty when both ledgers are
            // empty.
            Files.writeString(file.toPath(), sb.toString());
        } catch (Exception e) {
            plugin.getLogger().warning("could not save prog-here ledger: " + e);
        }
    }

    /** 台帳を1行で書き出す: {@code kind \t world \t key=data;key=data \t put \t uuid;uuid}. */
    private static void writeLedger(StringBuilder sb, String kind, Ledger l) {
        // An empty ledger writes no line, so load leaves that layer empty.
        if (l.empty()) return;
        sb.append(kind).append('\t').append(l.world == null ? "" : l.world).append('\t');
        joinMap(sb, l.before);
        sb.append('\t');
        joinMap(sb, l.put);
        sb.append('\t');
        boolean first = true;
        for (UUID id : l.mobs) { if (!first) sb.append(';'); sb.append(id); first = false; }
        sb.append('\n');
    }
    private static void joinMap(StringBuilder sb, Map<String, String> m) {
        boolean first = true;
        for (Map.Entry<String, String> e : m.entrySet()) {
            if (!first) sb.append(';');
            sb.append(e.getKey()).append('=').append(e.getValue());
            first = false;
        }
    }

    private void load() {
        try {
            if (file == null || !file.exists()) return;
            for (String line : Files.readString(file.toPath()).split("\n")) {
                // The -1 limit keeps trailing empty fields, so put and mobs stay at indexes 3 and
                // 4 even when they are blank.
                String[] c = line.split("\t", -1);          // 末尾の空欄も残す
                if (c.length < 3 || c[0].isBlank()) continue;
                // Any kind other than kept, unknown ones included, loads into now.
                Ledger l = "kept".equals(c[0]) ? kept : now;
                l.clear();  // 同じkindの行が続いたら後の行で置き換え
                l.world = c[1].isEmpty() ? null : c[1];
                readMap(c[2], l.before);
                if (c.length >= 4) readMap(c[3], l.put);
                if (c.length >= 5 && !c[4].isBlank()) {
                    for (String id : c[4].split(";")) {
                        try { l.mobs.add(UUID.fromString(id.trim())); } catch (RuntimeException ignored) {}
                    }
                }
            }
        } catch (Exception e) {
            plugin.getLogger().warning("could not load prog-here ledger: " + e);
        }
    }
    private static void readMap(String s, Map<String, String> into) {
        if (s == null || s.isBlank()) return;
        for (String cell : s.split(";")) {
            int eq = cell.indexOf('=');
            // Splitting at the first '=' keeps any '=' inside the value. Cells with no '=', or
            // starting with one, are dropped.
            if (eq > 0) into.put(cell.substring(0, eq), cell.substring(eq + 1));
        }
    }

}
