/*
 * Builds and tracks one 16×16 brick factory in the world. ensure() picks a site on first use, or
 * when the first online player is in another world, and then build() lays the walls, windows,
 * roof, two chimneys, the rear machine with its lever, and the signs. Every position is an offset
 * from origin, the floor-level corner with the lowest x and z. Each checker and effect other than
 * entrance() returns early, returns false or falls back while origin is null. state() and
 * state(String) save and restore origin plus a layout version, and a version below LAYOUT_VER
 * makes the next ensure() rebuild in place.
 */
package com.ralvilia.quest;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.Particle;
import org.bukkit.Sound;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.entity.Player;

/**
 * こうじょう — 16×16の平屋。
 *
 *   南の壁のまんなかに入口、おくに ★レバーの きかい、西の壁ぎわに 加工機。
 *   屋根の上に 煙突が2本。★にすると 煙突から けむりが ポフッ（puff）。
 */
final class Factory {

    /**
     * Footprint side length: the walls run over offsets 0..15 on both x and z, and drain, siteBox
     * and inside size their areas from it.
     */
    static final int SIZE = 16;
    /**
     * Wall rows occupy oy..oy+7, and the ceiling goes at oy+WALL, which is also the lowest chimney
     * layer.
     */
    private static final int WALL = 8;   // 壁の高さ（床の上）
    /**
     * Chimney blocks stack from oy+8 to oy+13 (STACK+1 layers), and puff() aims just above that
     * top.
     */
    private static final int STACK = 5;  // 煙突の高さ
    private static final int LAYOUT_VER = 6;  // 建物の版。これより古ければ建て直す
    private final QuestPlugin plugin;
    /**
     * Every block is placed as an offset from this point; it stays null until ensure() or
     * state(String) sets it.
     */
    private Location origin; // 南西のすみ（床の上の段）
    /**
     * Layout version of the standing building, saved by state(); it stays 0 when no ver= line was
     * loaded, which forces a rebuild.
     */
    private int ver = 0;

    Factory(QuestPlugin plugin) { this.plugin = plugin; }

    /** 南西のすみの原点 */
    Location origin() { return origin; }

    /** 敷地の箱 {x0,z0,x1,z1}（spacing用。外側も6マス空ける） */
    int[] siteBox(World w) {
        // Returns null when there is no factory in w. For example, origin x=100, z=200 gives
        // {94,194,122,222}, a 6-block margin around the 16-block footprint.
        if (origin == null || origin.getWorld() == null || !origin.getWorld().equals(w)) return null;
        int x = origin.getBlockX(), z = origin.getBlockZ();
        return new int[]{x - 6, z - 6, x + SIZE + 6, z + SIZE + 6};
    }

    /* ───────── save/load ───────── */

    String state() {
        // The format is world;x;y;z followed by a ver= line, as read back by state(String). An
        // empty string means there is nothing to save.
        if (origin == null || origin.getWorld() == null) return "";
        return origin.getWorld().getName() + ";" + origin.getBlockX() + ";"
                + origin.getBlockY() + ";" + origin.getBlockZ() + "\nver=" + ver;
    }

    /**
     * The first line needs at least four ;-separated fields and a loaded world name, or origin
     * stays unchanged. Any parse error is swallowed; if one hits the ver line, origin is already
     * replaced but ver keeps its old value.
     */
    void state(String s) {
        try {
            String[] ln = s.split("\n");
            String[] p = ln[0].split(";");
            if (p.length < 4) return;
            World w = Bukkit.getWorld(p[0]);
            if (w == null) return;
            origin = new Location(w, Integer.parseInt(p[1].trim()),
                    Integer.parseInt(p[2].trim()), Integer.parseInt(p[3].trim()));
            for (int i = 1; i < ln.length; i++) {
                if (ln[i].startsWith("ver=")) ver = Integer.parseInt(ln[i].substring(4).trim());
            }
        } catch (Exception ignored) {}
    }

    /**
     * 原点を返す。まだ建っていない・版が古ければ 建てる。
     */
    Location ensure() {
        // Only the first player the stream yields is checked, and with nobody online an existing
        // origin is kept as is.
        Player p = Bukkit.getOnlinePlayers().stream().findFirst().orElse(null);
        // origin の世界が消えた／プレイヤーの世界と違う → 建て直す
        boolean fresh = origin == null || origin.getWorld() == null
                || (p != null && !origin.getWorld().equals(p.getWorld()));
        if (fresh) {
            Location spot = plugin.buildSpot(18, SIZE, "factory");
            World w = spot.getWorld();
            // Clamps y so the floor below at oy-1 and everything up to SIZE above fit in the
            // world. For example, height limits -64 and 320 allow y from -62 to 303.
            int y = Math.max(w.getMinHeight() + 2, Math.min(spot.getBlockY(), w.getMaxHeight() - SIZE - 1));
            // Shifting x by SIZE/2 puts the chosen spot at offset 8, inside the door columns 6..9.
            origin = new Location(w, spot.getBlockX() - SIZE / 2, y, spot.getBlockZ());
        }
        // A fresh site is always built; an existing site is rebuilt only when its saved version is
        // below LAYOUT_VER.
        if (fresh || ver < LAYOUT_VER) {
            ver = LAYOUT_VER;
            build();
        }
        return origin;
    }

    /* ───────── 水まわり ───────── */

    /**
     * 工場とそのまわり（外へ5マス）の 床から天井までの 水を 抜く。
     */
    void drain() {
        if (origin == null || origin.getWorld() == null) return;
        org.bukkit.World w = origin.getWorld();
        int ox = origin.getBlockX(), oy = origin.getBlockY(), oz = origin.getBlockZ();
        // 床(oy)から天井までを 掃く：水だけ 空気に
        int n = 0;
        // Scans 26×26 columns (offsets -5..20) by 9 layers (oy..oy+8), 6084 blocks in all, and
        // turns only WATER into air without physics updates.
        for (int i = -5; i < SIZE + 5; i++) for (int j = -5; j < SIZE + 5; j++)
            for (int k = 0; k <= WALL; k++) {
                org.bukkit.block.Block b = w.getBlockAt(ox + i, oy + k, oz + j);
                if (b.getType() == org.bukkit.Material.WATER) { b.setType(org.bukkit.Material.AIR, false); n++; }
            }
        if (n > 0) plugin.getLogger().info("[factory] 💧 工場の中の水を " + n + " マス 抜いた");
    }

    /** レバーが無ければ きかいを もう一度 組み立てる */
    void ensureLever() {
        if (origin == null || origin.getWorld() == null) return;
        org.bukkit.World w = origin.getWorld();
        // Only the lever block is checked; when it is missing, machine() re-places the whole rear
        // machine, not just the lever.
        if (w.getBlockAt(leverX(), leverY(), leverZ()).getType() == Material.LEVER) return;
        plugin.getLogger().info("[factory] 🔴 しゅっかレバーが 無かったので 付け直した");
        machine(w, origin.getBlockX(), origin.getBlockY(), origin.getBlockZ());
    }

    /* ───────── 場所と判定 ───────── */

    /** 入口の前（南の外がわ） */
    Location entrance() {
        // Calls ensure(), so asking for the entrance can pick a site and build the factory. The
        // point is at x offset 8.5, the middle of door columns 6..9, and 3.5 blocks outside the
        // wall at z=oz; yaw 0 faces +z, toward the door.
        Location o = ensure();
        return new Location(o.getWorld(), o.getBlockX() + WALL + 0.5, o.getBlockY(),
                o.getBlockZ() - 3.5, 0f, 0f);
    }

    /** 建物とそのまわりの おおよその範囲 */
    boolean inside(Location l) {
        if (origin == null || origin.getWorld() == null || l == null || l.getWorld() == null) return false;
        if (!l.getWorld().equals(origin.getWorld())) return false;
        int ox = origin.getBlockX(), oy = origin.getBlockY(), oz = origin.getBlockZ();
        // Inclusive box covering x offsets -4..20, z offsets -6..20 and y from oy-3 to oy+12, so
        // it reaches 6 blocks out on the entrance side.
        return l.getBlockX() >= ox - 4 && l.getBlockX() <= ox + SIZE + 4
                && l.getBlockZ() >= oz - STACK - 1 && l.getBlockZ() <= oz + SIZE + 4
                && l.getBlockY() >= oy - 3 && l.getBlockY() <= oy + WALL + 4;
    }

    /** 加工機（西の壁の内がわ）の まんなかの 位置 */
    private int cookX() { return origin.getBlockX() + 1; }
    /**
     * Offset 8 is the middle of the five smokers at z offsets 6..10, and x offset 1 is the first
     * column inside the wall at offset 0.
     */
    private int cookZ() { return origin.getBlockZ() + WALL; }
    private int cookY() { return origin.getBlockY(); }

    /** 加工機の スモーカー（5つ並び）なら true */
    boolean isFurnace(Block b) {
        if (origin == null || b == null) return false;
        if (b.getType() != Material.SMOKER) return false;
        if (b.getWorld() == null || !b.getWorld().equals(origin.getWorld())) return false;
        // Matches any of the five smokers: same column, floor level, and z within 2 of cookZ.
        return b.getX() == cookX() && b.getY() == cookY() && Math.abs(b.getZ() - cookZ()) <= 2;
    }

    /**
     * おくの きかいの 溶鉱炉（5つ並び）なら true。
     */
    boolean isShipDecor(Block b) {
        if (origin == null || b == null) return false;
        if (b.getType() != Material.BLAST_FURNACE) return false;
        if (b.getWorld() == null || !b.getWorld().equals(origin.getWorld())) return false;
        // Matches the five blast furnaces that machine() places at x offsets 6..10 on z offset 13,
        // floor level.
        return b.getY() == origin.getBlockY() && b.getZ() == origin.getBlockZ() + SIZE - 3
                && Math.abs(b.getX() - leverX()) <= 2;
    }

    /* ───────── 加工機 ───────── */

    /**
     * レバー横の 古い看板を 外し、加工機が無ければ 建てる。看板は いつも 書き直す。
     */
    void ensureCookMachine() {
        if (origin == null || origin.getWorld() == null) return;
        org.bukkit.World w = origin.getWorld();
        int oy = cookY();
        int cx = cookX();
        int cz = cookZ();
        // レバーの両わきに 残った 古い看板を 外す
        for (int dx : new int[]{-2, 2}) {
            // Clears dark-oak wall signs at lever x±2, one above the floor, in front of the
            // machine. signs() uses lever x±1 one block higher, so its signs are not touched here.
            Block old = w.getBlockAt(leverX() + dx, origin.getBlockY() + 1, leverZ());
            if (old.getType() == Material.DARK_OAK_WALL_SIGN) old.setType(Material.AIR, false);
        }
        // The middle smoker stands for the whole cook machine; when it is present nothing is
        // rebuilt and only the two signs are rewritten.
        if (w.getBlockAt(cx, oy, cz).getType() == Material.SMOKER) {
            cookSigns(w, oy, cx, cz);
            return;
        }
        plugin.getLogger().info("[factory] 🔥 加工機が 無かったので 建てた（x" + cx + " z" + cz + "）");
        for (int dz = -2; dz <= 2; dz++) {
            Block f = w.getBlockAt(cx, oy, cz + dz);
            f.setType(Material.SMOKER, false);
            if (f.getBlockData() instanceof org.bukkit.block.data.Directional d) {
                d.setFacing(org.bukkit.block.BlockFace.EAST);   // 口は東（へや）を向く
                f.setBlockData(d, false);
            }
            set(w, cx, oy + 1, cz + dz, Material.BRICKS);
            set(w, cx, oy + 2, cz + dz, Material.SMOOTH_STONE);
        }
        // 両わきに 2段の たる
        for (int dz : new int[]{-4, -3, 3, 4}) {
            set(w, cx, oy, cz + dz, Material.BARREL);
            set(w, cx, oy + 1, cz + dz, Material.BARREL);
        }
        set(w, cx, oy + 3, cz - 2, Material.REDSTONE_LAMP); // あかり
        set(w, cx, oy + 3, cz + 2, Material.REDSTONE_LAMP);
        cookSigns(w, oy, cx, cz);
        return;
    }

    /**
     * 加工機の よこの 看板。
     */
    private void cookSigns(org.bukkit.World w, int oy, int cx, int cz) {
        // Both signs sit at cx+1 facing east, so each hangs on the brick at cx behind it. They are
        // placed at cz±1, in front of the second and fourth smokers.
        wallSign(w, cx + 1, oy + 1, cz - 1, org.bukkit.block.BlockFace.EAST,
                "🔥 かこうき", "みぎクリックで", "ちょうりする", "");
        wallSign(w, cx + 1, oy + 1, cz + 1, org.bukkit.block.BlockFace.EAST,
                "できるのは あした", "そのあと", "おくの 🔴レバー", "で ⭐に なります");
    }

    /* ───────── ★きかい ───────── */

    boolean isLever(Block b) {
        if (origin == null || b == null) return false;
        if (b.getType() != Material.LEVER) return false;
        return b.getX() == leverX() && b.getY() == leverY() && b.getZ() == leverZ()
                && b.getWorld().equals(origin.getWorld());
    }

    /** しゅっきの ブロック（レバー・溶鉱炉・加工機）は こわせない */
    boolean isProtected(Block b) { return isLever(b) || isShipDecor(b) || isFurnace(b); }

    private int leverX() { return origin.getBlockX() + 8; }  // へやの まんなか
    /**
     * oy+1 puts the lever level with the iron blocks in the machine row behind it.
     */
    private int leverY() { return origin.getBlockY() + 1; }
    private int leverZ() { return origin.getBlockZ() + SIZE - 4; } // きかいの台の すぐ手前

    /* ───────── 建設 ───────── */

    private static final int DOOR0 = 6;  // 南の入口（6〜9）
    /**
     * The door gap is columns 6..9 (4 wide) over rows oy..oy+3, and the lintel fills oy+4 from
     * column 5 to 10.
     */
    private static final int DOOR1 = 9;
    private static final int DOOR_H = 4;

    // 煙突の位置（ローカル座標・屋根の上）
    private static final int[][] STACKS = {
            {2, 2}, {SIZE - 5, 2},          // 2〜4・11〜13
    };

    /**
     * Later steps overwrite earlier ones: windows cut into the finished walls, and chimney blocks
     * replace ceiling tiles. machine() and signs() run last, so each sign already has the block it
     * faces behind it.
     */
    private void build() {
        org.bukkit.World w = origin.getWorld();
        int ox = origin.getBlockX(), oy = origin.getBlockY(), oz = origin.getBlockZ();

        // まわり5マスも ふくめて 地ならし
        Terrain.flatten(w, ox - 5, oz - 5, SIZE + 10, SIZE + 10, oy, SIZE, STACK,
                Material.SMOOTH_STONE, Material.DIRT);

        // ふち：床の上を WALL の高さまで
        for (int i = 0; i < SIZE; i++) for (int j = 0; j < SIZE; j++) {
            // Only the outer ring of the 16×16 grid becomes wall; the inside stays open.
            boolean wall = (i == 0 || j == 0 || i == SIZE - 1 || j == SIZE - 1);
            if (!wall) continue;
            for (int k = 0; k < WALL; k++) {
                // 南（j==0）の入口すじだけ開ける
                if (j == 0 && isDoor(i) && k < DOOR_H) continue;
                set(w, ox + i, oy + k, oz + j, Material.BRICKS);
            }
        }
        // 入口の上の まぐさ
        for (int i = DOOR0 - 1; i <= DOOR1 + 1; i++)
            set(w, ox + i, oy + DOOR_H, oz, Material.DEEPSLATE_TILES);

        // 窓（3マスおき・南は入口をよける）
        for (int i = 2; i < SIZE - 2; i += 3) for (int k = 5; k <= 6; k++) {
            // Windows fall at offsets 2, 5, 8 and 11 on rows oy+5..oy+6. On the entrance wall, 8
            // lies in the door span and is skipped, which leaves 2, 5 and 11.
            if (!isDoor(i)) set(w, ox + i, oy + k, oz, Material.GLASS);
            set(w, ox + i, oy + k, oz + SIZE - 1, Material.GLASS);
            set(w, ox, oy + k, oz + i, Material.GLASS);
            set(w, ox + SIZE - 1, oy + k, oz + i, Material.GLASS);
        }

        // 床は なめらかな石、天井は 深層岩タイル
        for (int i = 0; i < SIZE; i++) for (int j = 0; j < SIZE; j++) {
            set(w, ox + i, oy - 1, oz + j, Material.SMOOTH_STONE);
            set(w, ox + i, oy + WALL, oz + j, Material.DEEPSLATE_TILES);
        }

        // 煙突の台（天井の上）と とう
        for (int[] c : STACKS) {
            // Each chimney is a 3×3 column, six layers high, from oy+8 to oy+13. Its top centre,
            // at offsets 3 and 12, is then opened with a campfire one below it, which is where
            // puff() aims.
            for (int k = 0; k <= STACK; k++) for (int dx = 0; dx <= 2; dx++) for (int dz = 0; dz <= 2; dz++) {
                set(w, ox + c[0] + dx, oy + WALL + k, oz + c[1] + dz, Material.DEEPSLATE_BRICKS);
            }
            // 煙の出口（3×3のまん中を抜く・まん中にたき火）
            int cx = ox + c[0] + 1, cz = oz + c[1] + 1;
            set(w, cx, oy + WALL + STACK, cz, Material.AIR);
            set(w, cx, oy + WALL + STACK - 1, cz, Material.CAMPFIRE);
        }

        // 入口の両がわの あかり
        set(w, ox + DOOR0 - 1, oy + 1, oz, Material.REDSTONE_LAMP);
        set(w, ox + DOOR1 + 1, oy + 1, oz, Material.REDSTONE_LAMP);

        // 天井の　シーランタン　ひかり
        for (int i = 3; i < SIZE - 2; i += 4) for (int j = 3; j < SIZE - 2; j += 4) {
            set(w, ox + i, oy + WALL - 1, oz + j, Material.SEA_LANTERN);
        }

        // Runs after the shell so the machine blocks and signs land on the finished floor and
        // walls.
        machine(w, ox, oy, oz);
        signs(w, ox, oy, oz);

        plugin.getLogger().info("[factory] 🏭 工場を建てた @" + ox + "," + oy + "," + oz);
    }

    /** おくの ★きかい（溶鉱炉の台・たる・レバー・あかり）を 置く */
    private void machine(org.bukkit.World w, int ox, int oy, int oz) {
        // The machine row is z offset 13, two inside the back wall at 15, centred on x offset 8.
        // The lever at z offset 12 sits just in front of it.
        int cx = leverX(), mz = oz + SIZE - 3;  // 北がわ
        for (int dx = -2; dx <= 2; dx++) {
            Block f = w.getBlockAt(cx + dx, oy, mz);
            f.setType(Material.BLAST_FURNACE, false);
            if (f.getBlockData() instanceof org.bukkit.block.data.Directional d) {
                d.setFacing(org.bukkit.block.BlockFace.NORTH);  // 口は北向き
                f.setBlockData(d, false);
            }
            set(w, cx + dx, oy + 1, mz, Material.IRON_BLOCK);
            set(w, cx + dx, oy + 2, mz, Material.DEEPSLATE_TILES);
        }
        // 両わきに 2段の たる
        for (int dx : new int[]{-4, -3, 3, 4}) {
            set(w, cx + dx, oy, mz, Material.BARREL);
            set(w, cx + dx, oy + 1, mz, Material.BARREL);
        }
        // ★レバー
        Block lv = w.getBlockAt(leverX(), leverY(), leverZ());
        lv.setType(Material.LEVER, false);
        if (lv.getBlockData() instanceof org.bukkit.block.data.type.Switch sw) {
            // A WALL lever facing NORTH hangs on the block on its +z side, which is the iron block
            // at oy+1 in the machine row.
            sw.setAttachedFace(org.bukkit.block.data.FaceAttachable.AttachedFace.WALL);
            sw.setFacing(org.bukkit.block.BlockFace.NORTH);
            lv.setBlockData(sw, false);
        }
        // レバー両がわの あかり
        set(w, leverX() - 2, leverY() + 1, leverZ(), Material.REDSTONE_LAMP);
        set(w, leverX() + 2, leverY() + 1, leverZ(), Material.REDSTONE_LAMP);
    }

    private static boolean isDoor(int i) { return i >= DOOR0 && i <= DOOR1; }

    /**
     * The entrance sign is at column 5 just outside z=oz and faces NORTH (-z), so it hangs on the
     * wall at oz. The two lever signs at lever x±1 and oy+2 hang on the deepslate tiles of the
     * machine row.
     */
    private void signs(org.bukkit.World w, int ox, int oy, int oz) {
        // 南の壁の外：入口のよこ
        wallSign(w, ox + DOOR0 - 1, oy + 2, oz - 1, org.bukkit.block.BlockFace.NORTH,
                "🏭 こうじょう", "はたけの もの", "⭐に かえる ところ", "");
        // レバーの よこ上
        wallSign(w, leverX() - 1, oy + 2, leverZ(), org.bukkit.block.BlockFace.NORTH,
                "🔴レバーを", "みぎクリック", "⭐に なります", "");
        wallSign(w, leverX() + 1, oy + 2, leverZ(), org.bukkit.block.BlockFace.NORTH,
                "もち物の やさいは", "⭐に ならない",
                "はたけで とった", "ぶん だけ");
    }

    /** 加工機の前に けむり（picked なら 火も） */
    void cookHint(boolean picked) {
        // Particles start 1.4 blocks past the smoker column, just outside their fronts, one spot
        // per smoker at its z centre. picked doubles the smoke and adds two flames at each spot.
        if (origin == null || origin.getWorld() == null) return;
        org.bukkit.World w = origin.getWorld();
        int oy = cookY(), cx = cookX(), cz = cookZ();
        for (int dz = -2; dz <= 2; dz++) {
            Location at = new Location(w, cx + 1.4, oy + 1.05, cz + dz + 0.5);
            w.spawnParticle(Particle.CAMPFIRE_COSY_SMOKE, at, picked ? 2 : 1, 0.02, 0.05, 0.14, 0.001);
            if (picked) w.spawnParticle(Particle.SMALL_FLAME, at, 2, 0.02, 0.05, 0.14, 0.0);
        }
    }

    /** 加工機の 場所の 説明 */
    String furnaceWhere() {
        // Without an origin only a fixed phrase is returned. Otherwise the text spans all five
        // smokers; for example, origin 100,64,200 gives x101 y64 z206〜210.
        if (origin == null) return "こうじょうの ひだりがわ";
        return "x" + cookX() + " y" + cookY() + " z" + (cookZ() - 2) + "〜" + (cookZ() + 2);
    }

    private void wallSign(org.bukkit.World w, int x, int y, int z, org.bukkit.block.BlockFace facing,
                          String l1, String l2, String l3, String l4) {
        // The type is set first, then the facing through WallSign data, then the text through the
        // Sign state. update(false, false) neither forces nor applies physics, and it succeeds
        // because the block type set just above still matches.
        Block s = w.getBlockAt(x, y, z);
        s.setType(Material.DARK_OAK_WALL_SIGN, false);
        if (s.getBlockData() instanceof org.bukkit.block.data.type.WallSign ws) {
            ws.setFacing(facing);
            s.setBlockData(ws, false);
        }
        if (s.getState() instanceof org.bukkit.block.Sign sg) {
            org.bukkit.block.sign.SignSide side = sg.getSide(org.bukkit.block.sign.Side.FRONT);
            side.setColor(org.bukkit.DyeColor.WHITE);
            side.setGlowingText(true);
            String[] t = {l1, l2, l3, l4};
            for (int i = 0; i < 4; i++) side.setLine(i, t[i]);
            sg.update(false, false);
        }
    }

    /* ───────── えんしゅつ ───────── */

    /** 煙突から けむりが ポフッ、と 音 */
    void puff() {
        if (origin == null || origin.getWorld() == null) return;
        org.bukkit.World w = origin.getWorld();
        int ox = origin.getBlockX(), oy = origin.getBlockY(), oz = origin.getBlockZ();
        // These offsets are the chimney centres from STACKS ({2,2} and {11,2}, each plus one), so
        // both arrays must change together. The smoke point sits 1.5 above the opened top at
        // oy+13.
        for (int[] c : new int[][]{{3, 3}, {SIZE - 4, 3}}) {
            Location top = new Location(w, ox + c[0] + 0.5, oy + WALL + STACK + 1.5, oz + c[1] + 0.5);
            w.spawnParticle(Particle.CAMPFIRE_COSY_SMOKE, top, 60, 0.6, 0.4, 0.6, 0.02);
            w.spawnParticle(Particle.CLOUD, top, 24, 0.5, 0.3, 0.5, 0.03);
        }
        // Both sounds play once from the middle of the floor rather than from each chimney.
        Location mid = new Location(w, ox + SIZE / 2.0, oy + 1, oz + SIZE / 2.0);
        w.playSound(mid, Sound.BLOCK_PISTON_EXTEND, 1f, 0.7f);
        w.playSound(mid, Sound.ENTITY_PLAYER_LEVELUP, 0.7f, 1.5f);
    }

    /**
     * Every block placed through this helper is set with applyPhysics false, so neighbouring
     * blocks get no update from the placement.
     */
    private static void set(org.bukkit.World w, int x, int y, int z, Material m) {
        w.getBlockAt(x, y, z).setType(m, false);
    }
}
