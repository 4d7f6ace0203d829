package com.ralvilia.quest;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.Tag;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.block.data.Bisected;
import org.bukkit.block.data.type.Door;
import org.bukkit.block.data.type.Gate;
import org.bukkit.block.data.type.Lantern;
import org.bukkit.block.data.type.Leaves;
import org.bukkit.block.data.type.Slab;
import org.bukkit.block.data.type.Stairs;
import org.bukkit.block.data.type.TrapDoor;
import org.bukkit.entity.Player;
import org.bukkit.event.Listener;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.util.RayTraceResult;

public class QuestPlugin extends JavaPlugin implements Listener {

    /**
     * box holds {minX, minY, minZ, maxX, maxY, maxZ} in world coordinates, inclusive. It is set by
     * placeSpec.
     */
    static final class Spec {
        String structure, color, roofStyle = "pointy", roofColor = null, flag = null;
        boolean big;
        int taller = 0, longer = 0, floors = 0;
        World world;
        int x, y, z;
        int[] box;
        boolean walk;
    }

    final List<Spec> builds = new ArrayList<>();
    Spec last;
    volatile String subject = "prog";

    /** 今 いじる 建物 を 決める。
     *  カメラ から 飛ばした光 が 当たった ところ が 建物 の まわり なら それ。
     *  そう でなければ いちばん近い 建物、 プレイヤー も 建物 も 無ければ 最後に建てたもの。 */
    private Spec targetBuild() {
        // Only the first online player is considered.
        Player p = Bukkit.getOnlinePlayers().stream().findFirst().orElse(null);
        if (p != null && !builds.isEmpty()) {
            // (1) カメラ が 指す ところ に 建物 が あれば それ。 何にも 当たらなければ null。
            RayTraceResult ray = p.rayTraceBlocks(40);
            if (ray != null && ray.getHitBlock() != null) {
                Block b = ray.getHitBlock();
                // Newest first, so where boxes overlap, the latest build wins.
                for (int i = builds.size() - 1; i >= 0; i--)
                    if (contains(builds.get(i).box, b.getX(), b.getY(), b.getZ())) return builds.get(i);
            }
            // (2) 今 いる場所 に いちばん 近い 建物（水平距離）。
            Location pl = p.getLocation();
            Spec near = null; double nd = Double.MAX_VALUE;
            for (Spec s : builds) {
                double cx = (s.box[0] + s.box[3]) / 2.0, cz = (s.box[2] + s.box[5]) / 2.0;
                // Squared horizontal distance is enough for comparing. Height is ignored, and on a
                // tie the earlier build is kept.
                double d = (cx - pl.getX()) * (cx - pl.getX()) + (cz - pl.getZ()) * (cz - pl.getZ());
                if (d < nd) { nd = d; near = s; }
            }
            return near;
        }
        return last;
    }

    private static boolean contains(int[] box, int x, int y, int z) {
        // The box is grown by one block on every side, so a ray hitting the ground just outside
        // the walls still finds the build.
        return x >= box[0]-1 && x <= box[3]+1 && y >= box[1]-1 && y <= box[4]+1 && z >= box[2]-1 && z <= box[5]+1;
    }

    /** 同じ structure で いちばん 新しく 建てたもの。 色 を 指定されたら 色 も そろえる。 */
    private Spec findBuild(String structure, String color) {
        for (int i = builds.size() - 1; i >= 0; i--) {
            Spec s = builds.get(i);
            if (structure.equals(s.structure) && (color == null || color.equals(s.color))) return s;
        }
        return null;
    }

    /** 既存 の 建物 を いじって、 同じ場所 に 建て直す。 */
    void applyModify(Parser.Action a) {
        Spec s = null;
        // A named structure is looked for first. Only if none matches does looking or nearness
        // decide.
        if (a.targetStructure() != null) s = findBuild(a.targetStructure(), a.targetColor());
        if (s == null) s = targetBuild();
        // With no build to change, nothing is rebuilt or saved.
        if (s == null) return;
        // A flag request changes only the flag. Wall and roof colours are kept.
        if (a.flag()) { s.flag = a.color() != null ? a.color() : "red"; }
        else if ("roof".equals(a.part())) {
            // 屋根だけ 別の色 / 形 に する。 壁 の 色 は 動かさない。
            if (a.color() != null) s.roofColor = a.color();
            if (a.shape() != null) s.roofStyle = a.shape();
        } else if (a.color() != null) s.color = a.color();
        if (a.bigger())  s.big = true;
        // Each request adds 2 more, and big is never reset here.
        if (a.taller())  s.taller += 2;
        if (a.longer())  s.longer += 2;
        placeSpec(s, true);
        saveBuilds();
    }

    private void placeSpec(Spec s, boolean isModify) {
        Templates.Opts o = new Templates.Opts();
        o.big = s.big; o.roofStyle = s.roofStyle; o.taller = s.taller; o.longer = s.longer; o.flag = s.flag;
        o.floors = s.floors;
        List<Templates.Cell> cells = Templates.get(s.structure, o);
        // An empty template returns before anything is cleared.
        if (cells.isEmpty()) return;
        // Min and max start at 0, so the origin is always inside the box even if no cell sits
        // there.
        int[] mn = new int[]{0,0,0}, mx = new int[]{0,0,0};
        for (Templates.Cell c : cells) { mn[0]=Math.min(mn[0],c.x()); mx[0]=Math.max(mx[0],c.x());
            mn[1]=Math.min(mn[1],c.y()); mx[1]=Math.max(mx[1],c.y());
            mn[2]=Math.min(mn[2],c.z()); mx[2]=Math.max(mx[2],c.z()); }
        int[] box = {s.x+mn[0], s.y+mn[1], s.z+mn[2], s.x+mx[0], s.y+mx[1], s.z+mx[2]};
        // When modifying, the old and new boxes are both cleared, so blocks from an earlier,
        // larger shape don't stay behind. For example, old y 64..72 and new y 64..74 clear y
        // 64..74.
        int[] clear = (isModify && s.box != null) ? union(s.box, box) : box;
        fill(s.world, clear, Material.AIR);
        // 水 以外 を 先に 置いて、 水 は 最後に 注ぐ。
        for (Templates.Cell c : cells) if (!"water".equals(c.slot()))
            s.world.getBlockAt(s.x+c.x(), s.y+c.y(), s.z+c.z()).setBlockData(blockData(c.slot(), s), false);
        for (Templates.Cell c : cells) if ( "water".equals(c.slot()))
            s.world.getBlockAt(s.x+c.x(), s.y+c.y(), s.z+c.z()).setBlockData(blockData(c.slot(), s), true);
        // 置いた後で、 塀・柵 を 隣と 繋げる。
        connectShapes(s.world, s.x, s.y, s.z, cells);
        // The box is updated only after placing. An empty template returns early and leaves the
        // world and the old box untouched.
        s.box = box;
    }

    /** 隣と 繋がる 形 の ブロック（柵・門・塀・鉄格子・板ガラス）。 */
    private static boolean connective(Material m) {
        return Tag.FENCES.isTagged(m) || Tag.FENCE_GATES.isTagged(m) || Tag.WALLS.isTagged(m)
            || m == Material.IRON_BARS || m.name().endsWith("_PANE");
    }

    private static void connectShapes(World w, int bx, int by, int bz, List<Templates.Cell> cells) {
        final BlockFace[] SIDES = {BlockFace.NORTH, BlockFace.EAST, BlockFace.SOUTH, BlockFace.WEST};
        for (Templates.Cell c : cells) {
            Block b = w.getBlockAt(bx + c.x(), by + c.y(), bz + c.z());
            // Fence gates pass this test but are neither MultipleFacing nor Wall, so they are left
            // as placed.
            if (!connective(b.getType())) continue;
            org.bukkit.block.data.BlockData d = b.getBlockData();
            if (d instanceof org.bukkit.block.data.MultipleFacing mf) {
                for (BlockFace f : mf.getAllowedFaces())
                    mf.setFace(f, joins(b.getType(), b.getRelative(f).getType()));
                // Written without physics so the worked-out shape isn't recomputed here.
                b.setBlockData(mf, false);
            } else if (d instanceof org.bukkit.block.data.type.Wall wl) {
                boolean any = false;
                for (BlockFace f : SIDES) {
                    boolean on = joins(b.getType(), b.getRelative(f).getType());
                    // Connected sides get only LOW height, never TALL.
                    wl.setHeight(f, on ? org.bukkit.block.data.type.Wall.Height.LOW
                                      : org.bukkit.block.data.type.Wall.Height.NONE);
                    any |= on;
                }
                // The post is raised when no side connects, or when the block above blocks light.
                wl.setUp(!any || b.getRelative(BlockFace.UP).getType().isOccluding());
                b.setBlockData(wl, false);
            }
        }
    }

    /** 隣が この 塀/柵/金網/ガラス板 と「繋がる」か。 */
    private static boolean joins(Material self, Material neighbour) {
        if (neighbour == self) return true;        // 同種は常に繋がる
        if (neighbour.isAir()) return false;
        if (connective(neighbour)) return true;    // 繋がる形のブロックとも繋がる
        return neighbour.isOccluding();            // 光を通さない固いブロックとも繋がる
    }

    /** セル の 記号 を ブロック の データ に する。 */
    private org.bukkit.block.data.BlockData blockData(String slot, Spec s) {
        if (slot.startsWith("stair:")) {
            // Stair slots read "stair:kind:facing[:t…]". The third part is required, and its first
            // letter sets facing.
            String[] p = slot.split(":");
            Material mat = switch (p[1]) {
                case "spruce" -> Material.SPRUCE_STAIRS;
                case "quartz" -> Material.QUARTZ_STAIRS;
                case "slate"  -> Material.DEEPSLATE_TILE_STAIRS;
                case "oak"    -> Material.OAK_STAIRS;
                case "brick"  -> Material.BRICK_STAIRS;
                default       -> Material.STONE_BRICK_STAIRS;
            };
            Stairs st = (Stairs) mat.createBlockData();
            st.setFacing(face(p[2].charAt(0)));
            // A fourth part starting with "t" gives the top half. Anything else gives the bottom
            // half.
            st.setHalf(p.length > 3 && p[3].startsWith("t") ? Bisected.Half.TOP : Bisected.Half.BOTTOM);
            return st;
        } else if (slot.startsWith("slab:")) {
            String[] p = slot.split(":");
            Material mat = switch (p[1]) {
                case "spruce" -> Material.SPRUCE_SLAB;
                case "quartz" -> Material.QUARTZ_SLAB;
                case "slate"  -> Material.DEEPSLATE_TILE_SLAB;
                case "smooth" -> Material.SMOOTH_STONE_SLAB;
                case "oak"    -> Material.OAK_SLAB;
                case "cobble" -> Material.COBBLESTONE_SLAB;
                case "brick"  -> Material.BRICK_SLAB;
                default       -> Material.STONE_BRICK_SLAB;
            };
            Slab sl = (Slab) mat.createBlockData();
            sl.setType(p.length > 2 && p[2].startsWith("t") ? Slab.Type.TOP : Slab.Type.BOTTOM);
            return sl;
        } else if (slot.startsWith("pane")) {
            String[] p = slot.split(":");
            // A pane with no colour part is clear glass.
            Material mat = switch (p.length > 1 ? p[1] : "clear") {
                case "light" -> Material.LIGHT_BLUE_STAINED_GLASS_PANE;
                case "white" -> Material.WHITE_STAINED_GLASS_PANE;
                case "green" -> Material.LIME_STAINED_GLASS_PANE;
                default      -> Material.GLASS_PANE;
            };
            return mat.createBlockData();
        } else if (slot.startsWith("gate:")) {
            Gate g = (Gate) Material.OAK_FENCE_GATE.createBlockData();
            g.setFacing(face(slot.split(":")[1].charAt(0)));
            return g;
        } else if (slot.startsWith("trap:")) {
            String[] p = slot.split(":");
            Material mat = switch (p[1]) {
                case "spruce" -> Material.SPRUCE_TRAPDOOR;
                case "iron"   -> Material.IRON_TRAPDOOR;
                default       -> Material.OAK_TRAPDOOR;
            };
            TrapDoor td = (TrapDoor) mat.createBlockData();
            td.setFacing(face(p[2].charAt(0)));
            td.setOpen(true);
            td.setHalf(Bisected.Half.BOTTOM);
            return td;
        } else if (slot.startsWith("door:")) {
            String[] p = slot.split(":");
            Material mat = switch (p[1]) {
                case "spruce" -> Material.SPRUCE_DOOR;
                case "iron"   -> Material.IRON_DOOR;
                default       -> Material.OAK_DOOR;
            };
            Door d = (Door) mat.createBlockData();
            d.setFacing(face(p[2].charAt(0)));
            // A fourth part starting with "u" gives the upper half of the door.
            d.setHalf(p.length > 3 && p[3].startsWith("u") ? Bisected.Half.TOP : Bisected.Half.BOTTOM);
            return d;
        } else if (slot.startsWith("lantern")) {
            Lantern la = (Lantern) Material.LANTERN.createBlockData();
            // Only a ":h" suffix makes the lantern hang.
            la.setHanging(slot.endsWith(":h"));
            return la;
        } else if (slot.startsWith("wallblk:")) {
            String[] p = slot.split(":");
            Material mat = switch (p[1]) {
                case "brick" -> Material.BRICK_WALL;
                case "slate" -> Material.DEEPSLATE_TILE_WALL;
                default      -> Material.STONE_BRICK_WALL;
            };
            return mat.createBlockData();
        }
        Material m;
        // Order matters. A roof with no roofColor falls through to blockFor with the wall colour.
        if ("flag".equals(slot))           m = Palette.colorBlock(s.flag != null ? s.flag : "red");
        else if ("roof".equals(slot) && s.roofColor != null)
            m = Palette.colorBlock(s.roofColor);     // 屋根は 壁 と 違う 色 に できる
        else if ("wall".equals(slot))      m = Palette.bodyFor(s.structure, s.color);
        else if ("trim".equals(slot))      m = Palette.trimFor(s.structure);
        else                               m = Palette.blockFor(slot, s.color);
        org.bukkit.block.data.BlockData bd = m.createBlockData();
        // 手置きの葉は腐り落ちる -> 永続にする
        if (bd instanceof Leaves lv) { lv.setPersistent(true); return lv; }
        return bd;
    }

    private static BlockFace face(char c) {
        return switch (c) { case 'e' -> BlockFace.EAST; case 'n' -> BlockFace.NORTH;
                            // Any letter other than e, n or s faces west.
                            case 's' -> BlockFace.SOUTH; default -> BlockFace.WEST; };
    }

    private static int[] union(int[] a, int[] b) {
        return new int[]{Math.min(a[0],b[0]), Math.min(a[1],b[1]), Math.min(a[2],b[2]),
                         Math.max(a[3],b[3]), Math.max(a[4],b[4]), Math.max(a[5],b[5])};
    }

    private static void fill(World w, int[] box, Material m) {
        // Bounds are inclusive at both ends, and blocks are set without physics.
        for (int x = box[0]; x <= box[3]; x++)
            for (int y = box[1]; y <= box[4]; y++)
                for (int z = box[2]; z <= box[5]; z++)
                    w.getBlockAt(x, y, z).setType(m, false);
    }

    // ======================================================================
    //  建物 を 建てる 場所 を 探す
    // ======================================================================

    private Location buildSpot() { return buildSpot(4.0); }

    Location buildSpot(double dist) { return buildSpot(dist, 0); }

    /** 固定の 座標、 マス目、 よその 施設 から 離した 場所 の 順に 試す。 */
    Location buildSpot(double dist, int span, String self) {
        // Tried in order: the fixed corner, then the site grid, then a spot moved away from other
        // sites.
        Location f = fixedSpot(self, span);
        if (f != null) return f;
        Location c = cellSpot(self, span);
        if (c != null) return aboveSea(c);
        return aboveSea(awaySite(buildSpot(dist, span), dist, span, self));
    }

    /** サイト に 固定の 座標 が あり、 よその 施設 と 重ならなければ そこ。 */
    Location fixedSpot(String self, int span) {
        int[] fx = Sites.fixedCorner(self);
        if (fx == null) return null;
        World w = Bukkit.getWorlds().isEmpty() ? null : Bukkit.getWorlds().get(0);
        // A fixed corner is used only in the first loaded world, and only when Sites accepts that
        // world.
        if (w == null || !Sites.isFixedWorld(w)) return null;
        // If the fixed corner overlaps another site, this returns null and the grid search takes
        // over.
        if (hitsSite(siteBoxes(w, self), fx[0], fx[2], span)) {
            getLogger().info("[site] " + self + " の 固定の 座標 " + fx[0] + "," + fx[2] + " は よその 施設と 重なるので、今まで どおり 探します");
            return null;
        }
        getLogger().info("[site] " + self + " を 固定の 座標に 置きます → " + fx[0] + "," + fx[1] + "," + fx[2]);
        return aboveSea(new Location(w, fx[0], fx[1], fx[2]));
    }

    /** 海面 より 下なら 海面 の 1 つ上 へ 上げる。 */
    static Location aboveSea(Location l) {
        if (l == null || l.getWorld() == null) return l;
        int sea = l.getWorld().getSeaLevel();
        // The given Location is changed in place. Sea level 63 lifts y to 64.
        if (l.getBlockY() < sea + 1) l.setY(sea + 1);
        return l;
    }

    /** サイト の マス目 の 中 で、 よその 施設 と 重ならず、
     *  高低差・水・空 と 先客 への 近さ の 点 が いちばん 低い 場所 を 選ぶ。 */
    private Location cellSpot(String self, int span) {
        int[] off = Sites.offset(self);
        if (off == null) return null;
        Player p = Bukkit.getOnlinePlayers().stream().findFirst().orElse(null);
        World w = p != null ? p.getWorld()
                : (Bukkit.getWorlds().isEmpty() ? null : Bukkit.getWorlds().get(0));
        if (w == null) return null;
        int[] win = cellWindow(w, off);

        List<int[]> boxes = siteBoxes(w, self);
        // Side of the measured square is span/4, clamped to 8..24. Span 40 gives 10, span 0 gives
        // 8, span 200 gives 24.
        int measure = Math.min(24, Math.max(8, Math.max(1, span) / 4));
        int bx = win[0], bz = win[1];
        int best = Integer.MAX_VALUE, skipped = 0;
        boolean haveFb = false;                        // 重ならない 最初の 点（地形 を 測れない ときの 控え）
        int fbx = win[0], fbz = win[1];
        // 13 by 13 candidates, 32 blocks apart, covering 0..384 from the window corner, 169 points
        // in all.
        for (int dx = 0; dx <= 12 * 32; dx += 32)
            for (int dz = 0; dz <= 12 * 32; dz += 32) {
                int cx = win[0] + dx, cz = win[1] + dz;
                if (hitsSite(boxes, cx, cz, span)) continue;
                if (!haveFb) { fbx = cx; fbz = cz; haveFb = true; }
                // The measured square is centred on the candidate.
                int hx = cx - measure / 2, hz = cz - measure / 2;
                // まだ 読み込まれて いない 場所 は 測らずに 飛ばす。
                if (!Terrain.readyArea(w, hx, hz, measure, measure)) { skipped++; continue; }
                // 先客 に 近い ほど 点 が 高く なる。
                int near = 0;
                for (int[] b : boxes) {
                    // Gap from the candidate to the box along x (b[0]..b[2]) and z (b[1]..b[3]).
                    // It is 0 when the candidate lies within that span.
                    int dx2 = Math.max(0, Math.max(b[0] - cx, cx - b[2]));
                    int dz2 = Math.max(0, Math.max(b[1] - cz, cz - b[3]));
                    // Closeness is 64 minus the larger of the x and z gaps, capped at 64, keeping
                    // the closest box. A gap of 20 scores 44, touching or inside scores 64, and 64
                    // or more blocks away scores 0.
                    near = Math.max(near, 64 - Math.min(64, Math.max(dx2, dz2)));
                }
                int score = Terrain.spread(w, cx, cz, measure)
                        + (int)(Terrain.wetShare(w, hx, hz, measure, measure) * 100)
                        + (int)(Terrain.skyShare(w, hx, hz, measure, measure,
                              Terrain.groundY(w, cx, cz, p)) * 60)
                        + near;
                // Strict < keeps the earlier candidate on a tie.
                if (score < best) { best = score; bx = cx; bz = cz; }
            }

        // Every candidate overlapped another site's box.
        if (!haveFb) {
            // どの 点 も 先客 と 重なる ときは、 マス目 の 中心 から 外へ 離す。
            int mx = win[0] + 6 * 32, mz = win[1] + 6 * 32;
            getLogger().info("[site] " + self + " のマス目は先客で埋まっているので、中心から外へ離します");
            return awaySite(new Location(w, mx, Terrain.groundY(w, mx, mz, p), mz), 0, span, self);
        }
        // Free candidates existed, but none had loaded terrain, so best was never set.
        if (best == Integer.MAX_VALUE) {
            bx = fbx; bz = fbz;   // どこも 測れなかったので 控え の 点 に 置く
            getLogger().warning("[site] " + self + " のマス目は まだ読めなかったので 地形を見ずに置きます → "
                    + bx + "," + bz + "（飛ばした候補 " + skipped + "）");
        } else {
            getLogger().info("[site] " + self + " をマス目に置きます → "
                    + bx + "," + bz + "（高低差＋水＋空の点 " + best
                    + "／未生成で飛ばした候補 " + skipped + "）");
        }
        return new Location(w, bx, Terrain.groundY(w, bx, bz, p), bz);
    }

    /** 全 サイト の マス目 を 下ごしらえ する。 今の 教科 の サイト を 先に、 残り を 後に。 */
    private void prepareAllCells() {
        // 100 ticks at 20 ticks per second.
        getServer().getScheduler().runTaskLater(this, () -> {
            Player p0 = Bukkit.getOnlinePlayers().stream().findFirst().orElse(null);
            World w = p0 != null ? p0.getWorld()
                    : (Bukkit.getWorlds().isEmpty() ? null : Bukkit.getWorlds().get(0));
            if (w == null) return;
            List<String> prior = new ArrayList<>();
            for (String s : Sites.all()) if (subjectOfSite(s).equals(normSubject(subject))) prior.add(s);
            // Sites of the current subject come first. contains keeps each site from being queued
            // twice.
            for (String s : Sites.all()) if (!prior.contains(s)) prior.add(s);
            for (String site : prior) cellPrepare(site, w, false);
        }, 100L);   // 5秒後
    }

    /** サイト が 属する 教科。 知らない サイト は 空文字。 */
    static String subjectOfSite(String site) {
        switch (site) {
            case "prog":
            case "progframe": return "prog";
            case "math":
            case "mathcoord": return "math";
            case "rika":
            case "rikashop":
            case "farm":      return "rika";
            case "en":        return "en";
            case "shakai":    return "shakai";
            default: return "";
        }
    }

    /** スポーン から off だけ ずらした マス目 の 窓 の 角（x, z）。 */
    private int[] cellWindow(World w, int[] off) {
        Location s = w.getSpawnLocation();
        // The corner sits 256 back from spawn plus offset, so the 384-wide grid runs from -256 to
        // +128 around it. With spawn x 0 and off 1000, candidates span x 744..1128.
        return new int[]{s.getBlockX() + off[0] - 256, s.getBlockZ() + off[1] - 256};
    }

    private final Set<String> cellsAsked = new HashSet<>();

    private record CellJob(String key, Runnable run) {}

    private final ArrayDeque<CellJob> cellQueue = new ArrayDeque<>();
    private boolean cellBusy = false;
    private static final int AWAY_RINGS = 10;
    private static final int SITE_BEYOND_Z = 192;

    void cellPrepare(String self, World w) { cellPrepare(self, w, false); }

}
