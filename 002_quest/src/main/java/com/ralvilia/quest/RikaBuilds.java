/*
 * Builds and manages two places for a Bukkit plugin: a lab floor where check benches fill numbered
 * slots, and a workshop frame whose contents can be captured as an Invention, placed again in
 * front of the player and undone. The lab and shop origins are the shared state; labState and
 * shopState save and restore them as "world;x;y;z", and ensureLab or ensureShop rebuild them when
 * they are missing or sit in another world than the first online player. Every bench goes through
 * startBench, which clears its slot, writes its sign and resets the last* fields. Callers read
 * those fields and later hand them back to revealBench, which lights the listed lamps and shows
 * hit or miss. The static part turns recipe diagrams into Inventions through PARTS, for workshop
 * samples and difficulty stars.
 */
package com.ralvilia.quest;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.Particle;
import org.bukkit.Sound;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.block.BlockState;
import org.bukkit.block.data.Ageable;
import org.bukkit.block.data.BlockData;
import org.bukkit.block.data.Lightable;
import org.bukkit.entity.Player;

/**
 * 理科の 実験室と はつめいの こうぼう。
 *
 * 実験室：よそうを たしかめる 台（レバー・かんばん・あたりの しるし・ランプ）を 列に ならべる。
 * 台の 中身は RikaQuests の spec（circuit: / light: / vs: / farm: / dig: / depth:）の とおり。
 * クリアで できる 回路・はたけ・電気の しかけの 台も 同じ 列に おく。
 *
 * こうぼう：わく（SHOP×SHOP×SHOP_H）の 中に 作った ものを はつめいとして 写しとり、
 * 目の前に おいたり もどしたり する。わくの 中の 原子ブロックを 数えて ぶんしを つくる。
 */
final class RikaBuilds {
    private final QuestPlugin plugin;
    RikaBuilds(QuestPlugin plugin) { this.plugin = plugin; }

    // ===== はつめい =====

    /**
     * こうぼうで ほぞんした 形。cells の 1つが 1ブロック：下から 4bit ずつ x・z・y（わくの 中の 位置）、
     * 12bit より上が palette の 番号。palette の 中身は ProgFrame.describe の 形（種類名か blockdata）。
     */
    record Invention(String name, List<String> palette, int[] cells) {}

    /**
     * Packs a cell: x in bits 0-3, z in 4-7, y in 8-11, palette index from bit 12; for example
     * x=2, y=1, z=3, pal=5 gives 20480+256+48+2 = 20786. Each coordinate must stay in 0..15, which
     * SHOP 15 and SHOP_H 12 allow.
     */
    private static int cell(int x, int y, int z, int pal) { return pal << 12 | y << 8 | z << 4 | x; }

    /** 原子ブロック（色ウール）を 記号ごとに 数える。 */
    static Map<String, Integer> atomsOf(Invention inv) {
        Map<String, Integer> out = new LinkedHashMap<>();
        for (int c : inv.cells()) {
            // Cells whose palette index is beyond the palette are skipped, here as in shapeOf and
            // put.
            if ((c >>> 12) >= inv.palette().size()) continue;
            Material m = materialOf(inv.palette().get(c >>> 12));
            // Each cell is checked against every atom block, and counts keep the order in which
            // symbols were first met.
            for (Elements.Atom a : Elements.ATOMS) if (a.block() == m) out.merge(a.symbol(), 1, Integer::sum);
        }
        return out;
    }

    /** わくの 中の 同じ 位置に 同じ ブロックが ならぶか（なまえは くらべない）。どちらか null なら false。 */
    static boolean sameShape(Invention a, Invention b) {
        return a != null && b != null && shapeOf(a).equals(shapeOf(b));
    }

    private static Map<Integer, String> shapeOf(Invention v) {
        Map<Integer, String> m = new HashMap<>();
        // The key is the low 12 bits, the position alone, and the value is the palette entry
        // string, so two inventions whose palettes are ordered differently still compare equal.
        for (int c : v.cells()) if ((c >>> 12) < v.palette().size()) m.put(c & 0xfff, v.palette().get(c >>> 12));
        return m;
    }

    private static Material materialOf(String entry) {
        int k = entry.indexOf('[');
        // Drops any "[...]" block state so only the type name is matched; an unknown name gives
        // null.
        return Material.matchMaterial(k < 0 ? entry : entry.substring(0, k));
    }

    /** 種類名でも blockdata でも BlockData に（よめなければ null）。 */
    private static BlockData blockDataOf(String entry) {
        try {
            // A string with state goes to Bukkit.createBlockData, and a RuntimeException from it
            // ends in null below.
            if (entry.indexOf('[') >= 0) return Bukkit.createBlockData(entry);
            Material m = materialOf(entry);
            return m == null ? null : m.createBlockData();
        } catch (RuntimeException e) { return null; }
    }

    // ===== 作れる ものの ずかん =====

    /** ずかんの 1こう。diagram は 上から 見た 図（1文字＝1マス、・は 空き）で、見本も この図から 組み立てる。 */
    record Recipe(String key, String icon, String group, String name, String diagram, String[] steps) {}

    /** 図の 1文字 → 下から 積む ブロック。 */
    private static final Map<Integer, String[]> PARTS = new HashMap<>();
    /** 原子の 記号と 図の 文字（Elements.ATOMS の 色）。 */
    private static final String[][] ATOM_ICON = {
        {"H", "⚪"}, {"O", "🔴"}, {"C", "⚫"}, {"N", "🔵"}, {"Na", "🟣"}, {"Cl", "🟢"}, {"Si", "🟡"}};

    /**
     * Filled once by the static block below: the fixed recipes first, then one per compound.
     */
    static final Recipe[] RECIPES;

    static {
        // Each PARTS key is the icon's first code point, and the listed strings are stacked from y
        // 0 upward.
        part("🎚", "minecraft:lever[face=floor,facing=north]");
        part("🟥", "minecraft:redstone_wire");
        part("💡", "minecraft:redstone_lamp");
        part("🔋", "minecraft:redstone_block");
        part("🔘", "minecraft:stone_button[face=floor,facing=north]");
        part("👣", "minecraft:stone_pressure_plate");
        part("☀", "minecraft:daylight_detector");
        part("🌙", "minecraft:daylight_detector[inverted=true]");
        part("🎵", "minecraft:note_block");
        part("⬆", "minecraft:piston[facing=north]");
        part("🟫", "minecraft:oak_planks");
        // A farm cell takes two layers, farmland at y 0 and ripe wheat at y 1.
        part("🌾", "minecraft:farmland[moisture=7]", "minecraft:wheat[age=7]");
        part("💧", "minecraft:water");
        part("➖", "minecraft:end_rod[facing=east]");
        part("│", "minecraft:end_rod[facing=south]");
        // Atom icons put the atom's block, by its lowercased name, as a single layer.
        for (String[] ai : ATOM_ICON) part(ai[1], Elements.atom(ai[0]).block().name().toLowerCase(Locale.ROOT));

        List<Recipe> rs = new ArrayList<>(List.of(
            new Recipe("light", "💡", "でんき", "レバーで つく ｜明《あ》かり", "🎚🟥🟥💡", new String[]{
                "レバーを おく", "レッドストーンで ランプまで つなぐ", "レバーを ｜入《い》れて ｜光《ひか》らせよう"}),
            new Recipe("battlamp", "🔋", "でんき", "ずっと つく ｜明《あ》かり", "🔋💡", new String[]{
                "レッドストーンブロック（ずっと ｜流《なが》れる ｜電池《でんち》）を おく", "となりに ランプを おく"}),
            new Recipe("bell", "🔔", "でんき", "ボタンで ｜鳴《な》る ベル", "🔘🟥🎵", new String[]{
                "ボタンを ゆかに おく", "レッドストーンで つなぐ", "ノートブロックを おいて ボタンを おそう"}),
            new Recipe("plate", "👣", "でんき", "｜人《ひと》が ｜来《き》たら つく ｜明《あ》かり", "👣🟥💡", new String[]{
                "かんあつばん（ふむ スイッチ）を おく", "レッドストーンで ランプまで つなぐ", "のって ためそう"}),
            new Recipe("solar", "☀️", "でんき", "｜昼《ひる》だけ つく ｜明《あ》かり", "☀🟥💡", new String[]{
                "ひざしセンサーを おく", "レッドストーンで ランプまで つなぐ", "｜夜《よる》に なったら どうなるか ｜見《み》よう"}),
            new Recipe("night", "🌙", "でんき", "｜夜《よる》だけ つく ｜明《あ》かり", "🌙🟥💡", new String[]{
                "ひざしセンサーを おいて ｜右《みぎ》クリック（｜夜《よる》の モード）", "レッドストーンで ランプまで つなぐ"}),
            new Recipe("piston", "⬆️", "うごき", "レバーで ｜動《うご》く ピストン", "・・🟫\n🎚🟥⬆", new String[]{
                "ピストンを おく", "ピストンの ｜前《まえ》に ｜木《き》の ｜板《いた》", "レバーと レッドストーンで つなぐ"}),
            new Recipe("forever", "🔁", "うごき", "ずっと ｜動《うご》く しかけ", "・🟫\n🔋⬆", new String[]{
                "ピストンの ｜前《まえ》に ｜木《き》の ｜板《いた》", "ピストンの となりに レッドストーンブロック"}),
            new Recipe("farm", "🌾", "しょくぶつ", "よく そだつ はたけ", "🌾🌾🌾\n🌾💧🌾\n🌾🌾🌾", new String[]{
                "つちを はたけに する", "まんなかに ｜水《みず》（H₂O）", "たねを まいて、｜光《ひかり》と ｜肥料《ひりょう》も わすれずに"})));
        for (Elements.Compound c : Elements.COMPOUNDS) {
            List<String> steps = new ArrayList<>();
            for (Map.Entry<String, Integer> e : c.need().entrySet())
                steps.add(Elements.atom(e.getKey()).color() + "（" + e.getKey() + "）を " + e.getValue() + "こ おく");
            // Only compounds with more than one atom in all get the joining step.
            if (c.need().values().stream().mapToInt(Integer::intValue).sum() > 1) steps.add(Elements.BOND_ROD + "で つなぐ");
            steps.add("「つくる」を おす");
            rs.add(new Recipe("mol_" + c.key(), "⚗️", "ぶんし", c.formula() + " " + c.name(), molDiagram(c), steps.toArray(new String[0])));
        }
        RECIPES = rs.toArray(new Recipe[0]);
    }

    /**
     * Keying by the first code point makes "☀" and "☀️" the same part, since the second only adds
     * U+FE0F.
     */
    private static void part(String icon, String... layers) { PARTS.put(icon.codePointAt(0), layers); }

    private static String iconOf(String symbol) {
        for (String[] ai : ATOM_ICON) if (ai[0].equals(symbol)) return ai[1];
        // An unknown symbol becomes the blank cell "・", which PARTS does not hold, so it places
        // nothing.
        return "・";
    }

    /** ぶんしの 図：1こだけの 原子を まんなかに、ほかを 東・西・北・南に ぼうで つなぐ（無ければ 横一列）。 */
    private static String molDiagram(Elements.Compound c) {
        List<String> atoms = new ArrayList<>();
        String center = null;
        for (Map.Entry<String, Integer> e : c.need().entrySet()) {
            for (int i = 0; i < e.getValue(); i++) atoms.add(iconOf(e.getKey()));
            // The center is the first symbol whose count is exactly one.
            if (center == null && e.getValue() == 1) center = iconOf(e.getKey());
        }
        // With no single atom, or only one atom in all, the atoms are joined in one row by rods.
        if (center == null || atoms.size() == 1) return String.join("➖", atoms);
        // Removes one copy of the center icon; the rest go around it.
        atoms.remove(center);
        String[][] g = new String[5][5];
        for (String[] row : g) java.util.Arrays.fill(row, "・");
        g[2][2] = center;
        // Slots go east, west, north, south; the first two get a horizontal rod and the others a
        // vertical one, and atoms past four are not drawn.
        int[][] spot = {{2, 4, 2, 3}, {2, 0, 2, 1}, {0, 2, 1, 2}, {4, 2, 3, 2}};   // 原子の 行・列、ぼうの 行・列
        for (int i = 0; i < atoms.size() && i < 4; i++) {
            g[spot[i][0]][spot[i][1]] = atoms.get(i);
            g[spot[i][2]][spot[i][3]] = i < 2 ? "➖" : "│";
        }
        StringBuilder sb = new StringBuilder();
        // With one outer atom only the east side is used, so columns 0-1 are cut and the middle
        // row reads center, rod, atom.
        int c0 = atoms.size() > 1 ? 0 : 2;
        for (String[] row : g) {
            String line = String.join("", java.util.Arrays.copyOfRange(row, c0, 5));
            // Rows holding only blanks are left out.
            if (line.replace("・", "").isEmpty()) continue;
            if (sb.length() > 0) sb.append('\n');
            sb.append(line);
        }
        return sb.toString();
    }

    /** 図を わくの まんなかに おいた 形にする。 */
    private static Invention fromDiagram(String diagram) {
        String[] rows = diagram.split("\n");
        List<int[]> cps = new ArrayList<>();
        int width = 0;
        for (String row : rows) {
            // Dropping U+FE0F makes "⬆️" one cell and matches the PARTS key.
            int[] cp = row.codePoints().filter(c -> c != 0xFE0F).toArray();
            cps.add(cp);
            width = Math.max(width, cp.length);
        }
        // Centers the drawing in the frame: a 4-wide, 1-row diagram gives x0 = (15-4)/2 = 5 and z0
        // = 7.
        int x0 = (SHOP - width) / 2, z0 = (SHOP - rows.length) / 2;
        LinkedHashMap<String, Integer> pal = new LinkedHashMap<>();
        List<Integer> cells = new ArrayList<>();
        for (int z = 0; z < cps.size(); z++)
            for (int x = 0; x < cps.get(z).length; x++) {
                String[] layers = PARTS.get(cps.get(z)[x]);
                if (layers == null) continue;
                for (int k = 0; k < layers.length; k++) {
                    // Palette indexes are given in order of first use.
                    int pi = pal.computeIfAbsent(layers[k], s -> pal.size());
                    // The layer number k is the height y.
                    cells.add(cell(x0 + x, k, z0 + z, pi));
                }
            }
        return new Invention("", new ArrayList<>(pal.keySet()), cells.stream().mapToInt(Integer::intValue).toArray());
    }

    /** ずかんの むずかしさ（見本の ブロック数で ★〜★★★）。知らない キーは ""。 */
    static String levelOf(String recipeKey) {
        for (Recipe r : RECIPES) {
            if (!r.key().equals(recipeKey)) continue;
            // Counts every layer: "light" has 4 cells for ★★, "battlamp" 2 for ★, and "farm" 8
            // farm cells of two layers plus water, 17, for ★★★.
            int n = fromDiagram(r.diagram()).cells().length;
            return n <= 3 ? "★" : n <= 5 ? "★★" : "★★★";
        }
        return "";
    }

    // ===== どうぐ =====

    /** どうぐ。hot の ものが 先（ホットバーの 1〜9）、あとは もちものの 上の 段。 */
    record Tool(String tok, String icon, String name, String role, boolean hot, Material mat) {}

    /**
     * Tools marked hot come first, in the order of the array.
     */
    static final Tool[] KIT = {
        new Tool("1", "🟥", "レッドストーン", "どうせん", true, Material.REDSTONE),
        new Tool("2", "🎚️", "レバー", "スイッチ", true, Material.LEVER),
        new Tool("3", "💡", "レッドストーンランプ", "まめでんきゅう", true, Material.REDSTONE_LAMP),
        new Tool("4", "🔋", "レッドストーンブロック", "ずっと ながれる でんち", true, Material.REDSTONE_BLOCK),
        new Tool("5", "🔘", "ボタン", "おす スイッチ", true, Material.STONE_BUTTON),
        new Tool("6", "👣", "かんあつばん", "ふむ スイッチ", true, Material.STONE_PRESSURE_PLATE),
        new Tool("7", "☀️", "ひざしセンサー", "ソーラー", true, Material.DAYLIGHT_DETECTOR),
        new Tool("8", "🎵", "ノートブロック", "おと", true, Material.NOTE_BLOCK),
        new Tool("9", "⬆️", "ピストン", "うごく", true, Material.PISTON),
        new Tool("E", "🔴", "レッドストーントーチ", "でんきの もと", false, Material.REDSTONE_TORCH),
        new Tool("E", "🟫", "｜木《き》の ｜板《いた》", "", false, Material.OAK_PLANKS),
        new Tool("E", "🪟", "ガラス", "", false, Material.GLASS),
        new Tool("E", "🔩", "｜鉄《てつ》ブロック", "きんぞく", false, Material.IRON_BLOCK),
        new Tool("E", "🟤", "はたけの つち", "", false, Material.FARMLAND),
        new Tool("E", "🌱", "たね", "", false, Material.WHEAT_SEEDS),
        new Tool("E", "🦴", "ほねこ", "ひりょう", false, Material.BONE_MEAL),
        new Tool("E", "⬜", "ブロック", "だい", false, Material.WHITE_CONCRETE),
    };

    // ===== 場所 =====

    /** 実験室の ゆか（x 方向 LAB_W・z 方向 LAB_D）と 台の ならび（COLS 台 × 2列、STEP おき）。 */
    private static final int LAB_W = 58, LAB_D = 24, COLS = 9, STEP = 6;
    /**
     * z offsets of the two bench rows from the lab origin.
     */
    private static final int[] ROW_Z = {3, 14};
    /** こうぼうの わく。 */
    private static final int SHOP = 15, SHOP_H = 12;

    /**
     * Null until built or restored; every method checks before use.
     */
    private Location lab, shop;

    /**
     * The first online player decides the build world and gets warps, titles and sounds; null when
     * nobody is online.
     */
    private static Player firstPlayer() { return Bukkit.getOnlinePlayers().stream().findFirst().orElse(null); }

    private static String state(Location o) {
        // An unbuilt place gives "", which parse reads back as null.
        if (o == null || o.getWorld() == null) return "";
        return o.getWorld().getName() + ";" + o.getBlockX() + ";" + o.getBlockY() + ";" + o.getBlockZ();
    }

    /** "world;x;y;z"。知らない 世界や こわれた 行は null。 */
    private static Location parse(String s) {
        try {
            String[] p = s.split(";");
            World w = p.length < 4 ? null : Bukkit.getWorld(p[0]);
            // Fewer than four fields, an unknown world or a non-integer gives null.
            return w == null ? null : new Location(w, Integer.parseInt(p[1]), Integer.parseInt(p[2]), Integer.parseInt(p[3]));
        } catch (RuntimeException e) { return null; }
    }

    String labState() { return state(lab); }
    /**
     * A string that does not parse leaves the current lab unchanged.
     */
    void labState(String s) { Location l = parse(s); if (l != null) lab = l; }
    String shopState() { return state(shop); }
    void shopState(String s) { Location l = parse(s); if (l != null) shop = l; }

    private static boolean in(Location o, World w) { return o != null && o.getWorld() != null && o.getWorld().equals(w); }

    int[] siteBox(World w) {
        if (!in(lab, w)) return null;
        int x = lab.getBlockX(), z = lab.getBlockZ();
        // Returns {minX, minZ, maxX, maxZ} with a margin around the lab, or null when the lab is
        // not in w.
        return new int[]{x - 4, z - 4, x + LAB_W + 3, z + LAB_D + 3};
    }

    int[] shopBox(World w) {
        if (!in(shop, w)) return null;
        int x = shop.getBlockX(), z = shop.getBlockZ();
        return new int[]{x - 4, z - 4, x + SHOP + 4, z + SHOP + 4};
    }

    /** 実験室の 中（地面の 下の 台や 屋根も ふくむ）。 */
    boolean insideLab(Location l) {
        if (l == null || !in(lab, l.getWorld())) return false;
        int x = l.getBlockX() - lab.getBlockX(), y = l.getBlockY() - lab.getBlockY(), z = l.getBlockZ() - lab.getBlockZ();
        // Includes the fence ring at -1 and LAB_W or LAB_D, 10 below for the dig benches and 12
        // above for roofs.
        return x >= -1 && x <= LAB_W && z >= -1 && z <= LAB_D && y >= -10 && y <= 12;
    }

    /** こうぼう（わくと その前の ゆか）の 中。 */
    boolean insideShop(Location l) {
        if (l == null || !in(shop, l.getWorld())) return false;
        int x = l.getBlockX() - shop.getBlockX(), y = l.getBlockY() - shop.getBlockY(), z = l.getBlockZ() - shop.getBlockZ();
        // z runs to SHOP+3 to include the floor strip in front of the frame.
        return x >= -1 && x <= SHOP && z >= -1 && z <= SHOP + 3 && y >= -1 && y <= SHOP_H;
    }

    /** 実験室の 入口（北を 向く）。実験室が なければ null。 */
    Location labEntrance() {
        if (lab == null || lab.getWorld() == null) return null;
        // Stands in the middle of the lab near the south gate with yaw 180, facing north into the
        // benches.
        return new Location(lab.getWorld(), lab.getBlockX() + LAB_W / 2 + 0.5, lab.getBlockY(), lab.getBlockZ() + LAB_D - 1.5, 180f, 0f);
    }

    /** こうぼうの 入口（わくを 向く）。無ければ 建てる。 */
    Location shopEntrance() {
        ensureShop();
        if (shop == null || shop.getWorld() == null) return null;
        return new Location(shop.getWorld(), shop.getBlockX() + SHOP / 2 + 0.5, shop.getBlockY(), shop.getBlockZ() + SHOP + 2.5, 180f, 0f);
    }

    boolean warpToLab() {
        Location at = labEntrance();
        Player p = firstPlayer();
        if (at == null || p == null) return false;
        p.teleport(at);
        return true;
    }

    /** 台の レバー（か かんばん）の 2マス 手前に 立って 台を 向く。 */
    boolean warpToBench(World w, int x, int y, int z) {
        Player p = firstPlayer();
        if (w == null || p == null) return false;
        // Stands two blocks south of the lever row with yaw 180 and pitch 20, looking down at the
        // bench.
        p.teleport(new Location(w, x + 0.5, y, z + 2.5, 180f, 20f));
        return true;
    }

    // ===== 実験室を 建てる =====

    /** 実験室が 無い（か べつの 世界）なら 建てる。建てたら true。 */
    private boolean ensureLab() {
        Player p = firstPlayer();
        // Rebuilds when the lab is unset, its world is gone, or it sits in a world other than the
        // first player's; with nobody online the old lab is kept.
        if (lab != null && lab.getWorld() != null && (p == null || lab.getWorld().equals(p.getWorld()))) return false;
        lab = plugin.buildSpot(14.0, LAB_W + 8, "rika");
        World w = lab.getWorld();
        int ox = lab.getBlockX(), oy = lab.getBlockY(), oz = lab.getBlockZ();
        Terrain.flatten(w, ox - 3, oz - 3, LAB_W + 6, LAB_D + 6, oy, 10, 8, null, Material.DIRT);
        Terrain.sealWater(w, ox - 3, oz - 3, LAB_W + 6, LAB_D + 6, oy, 3, Material.STONE);
        for (int x = -1; x <= LAB_W; x++)
            for (int z = -1; z <= LAB_D; z++) {
                // ring is the border one block outside the floor.
                boolean ring = x == -1 || x == LAB_W || z == -1 || z == LAB_D;
                set(w, ox + x, oy - 1, oz + z, ring ? Material.POLISHED_ANDESITE : Material.SMOOTH_STONE);
                // 南の 入口だけ あけて まわりを さくで かこむ
                boolean gate = z == LAB_D && Math.abs(x - LAB_W / 2) <= 1;
                if (ring && !gate) set(w, ox + x, oy, oz + z, Material.OAK_FENCE);
            }
        for (int[] c : new int[][]{{-1, -1}, {LAB_W, -1}, {-1, LAB_D}, {LAB_W, LAB_D}}) set(w, ox + c[0], oy + 1, oz + c[1], Material.LANTERN);
        ShakaiBuilds.writeSign(w, ox + LAB_W / 2 + 2, oy, oz + LAB_D + 1,
                new String[]{"🔬 理科の 実験室", "よそうを たしかめる", "レバーで じっけん", ""});
        plugin.getLogger().info("[rika] 🔬 実験室を 建てました → " + ox + "," + oy + "," + oz);
        return true;
    }

    /**
     * The last used slot; placeInLab never goes back to it or any slot before it.
     */
    private int lastSlot = -1;
    private int[] lastLever, lastSign, lastMarker;
    private Location lastBench;
    private List<int[]> lastLamps = new ArrayList<>();

    int[] lastLever() { return lastLever; }
    int[] lastSign() { return lastSign; }
    int[] lastMarker() { return lastMarker; }
    Location lastBench() { return lastBench; }
    List<int[]> lastLamps() { return lastLamps; }

    /**
     * k 番目の 台の 場所を 空けて、ゆか・しるし・かんばんを おく。台は x が bx..bx+4、z が bz（おく）..bz+2 を つかい、
     * bz+3 の 列に レバー（bx+1）と かんばん（bx+3）、bx-1 に あたりの しるし。
     */
    private int[] startBench(int k, int lv, int idx, int total, String label, String line2, String line3, boolean lever) {
        World w = lab.getWorld();
        int ox = lab.getBlockX(), oy = lab.getBlockY(), oz = lab.getBlockZ();
        // Slot k maps to column k%COLS and row (k/COLS)%2: k=10 gives bx = ox+9 and bz = oz+14.
        // From k=18 the slots wrap onto row 0 again.
        int bx = ox + 3 + (k % COLS) * STEP, bz = oz + ROW_Z[(k / COLS) % ROW_Z.length];
        for (int x = bx - 1; x <= bx + 4; x++)
            for (int z = bz - 1; z <= bz + 4; z++) {
                // Clears the slot and the ring around it up to 6 blocks high, and refills floor
                // and stone down to 7 below, so holes dug by an earlier dig bench are closed.
                for (int y = 0; y <= 6; y++) set(w, x, oy + y, z, Material.AIR);
                set(w, x, oy - 1, z, Material.SMOOTH_STONE);
                for (int y = 2; y <= 7; y++) set(w, x, oy - y, z, Material.STONE);
            }
        set(w, bx - 1, oy, bz + 1, Material.WHITE_CONCRETE);
        if (lever) set(w, bx + 1, oy, bz + 3, "minecraft:lever[face=floor,facing=south]");
        ShakaiBuilds.writeSign(w, bx + 3, oy, bz + 3, new String[]{
                "Lv" + lv + "  " + (idx + 1) + "/" + total, QuestPlugin.plainJa(label), line2, line3});
        lastSlot = k;
        lastBench = new Location(w, bx, oy, bz);
        // Null when the bench has no lever.
        lastLever = lever ? new int[]{bx + 1, oy, bz + 3} : null;
        lastSign = new int[]{bx + 3, oy, bz + 3};
        lastMarker = new int[]{bx - 1, oy, bz + 1};
        // A new list, so a caller keeping the previous bench's list keeps its lamps.
        lastLamps = new ArrayList<>();
        return new int[]{bx, oy, bz};
    }

    /**
     * よそうを たしかめる 台を 建てる。firstBench が あれば（たしかめ待ちが ある）その台から queued 台 先、
     * 無ければ 列の はじめに おく。新しく 実験室を 建てたら true。
     */
    boolean placeInLab(int lv, int idx, int total, String spec, String answer, boolean hit, String label,
                       String guessLabel, int[] firstBench, int queued) {
        boolean fresh = ensureLab();
        int k = 0;
        if (firstBench != null && !fresh) {
            // Finds the first waiting bench's slot from its position: column (x-ox-3)/STEP, row 1
            // at or beyond ROW_Z[1]. It then goes queued slots further, but never to a slot at or
            // before lastSlot; a first bench at ox+15 in row 0 with queued 2 gives k = 4.
            int col = Math.max(0, (firstBench[0] - lab.getBlockX() - 3) / STEP);
            int row = firstBench[2] >= lab.getBlockZ() + ROW_Z[1] ? 1 : 0;
            k = Math.max(row * COLS + col + queued, lastSlot + 1);
        }
        String s = spec == null ? "" : spec;
        // "light:glass,night" gives kind "light" and arg "glass,night"; a spec with no colon is
        // all kind, with arg "".
        String kind = s.contains(":") ? s.substring(0, s.indexOf(':')) : s, arg = s.substring(kind.length() + (s.contains(":") ? 1 : 0));
        // A dig spec is "depth|layers", and the part before '|' goes on the sign.
        String depth = kind.equals("dig") && arg.contains("|") ? "ちか " + arg.substring(0, arg.indexOf('|')) + "m" : "";
        int[] o = startBench(k, lv, idx, total, label, "よそう: " + QuestPlugin.plainJa(guessLabel),
                depth.isEmpty() ? "レバーで たしかめ" : depth, true);
        World w = lab.getWorld();
        int bx = o[0], y = o[1], bz = o[2];
        switch (kind) {
            case "circuit" -> circuitBench(w, bx, y, bz, arg.split(","));
            case "light" -> {
                String[] t = arg.split(",");
                // One roof over three columns, with its lamp turned on as is at reveal (bright
                // -1); above it sits glowstone, or black wool when the second value is "night".
                roof(w, bx + 1, bx + 3, y, bz, t[0], -1);
                set(w, bx + 2, y + 4, bz + 1, t.length > 1 && t[1].equals("night") ? Material.BLACK_WOOL : Material.GLOWSTONE);
            }
            case "vs" -> {
                String[] t = arg.split(",");
                // Two roofs side by side; a missing second value means "none", so that side has no
                // roof.
                roof(w, bx, bx + 1, y, bz, t[0], show("glow"));
                roof(w, bx + 3, bx + 4, y, bz, t.length > 1 ? t[1] : "none", show("glow"));
            }
            case "farm" -> {
                // The ",1,1,1" tail makes a missing light, water or fertilizer flag count as "1".
                String[] t = (arg + ",1,1,1").split(",");
                bed(w, bx + 1, bx + 3, y, bz, t[0].equals("1"), t[1].equals("1"), t[2].equals("1"), false, lastLamps);
            }
            // Layers follow the '|'; without one, indexOf gives -1 and the whole arg is used.
            case "dig" -> digBench(w, bx, y, bz, arg.substring(arg.indexOf('|') + 1).split(","), answer);
            case "depth" -> {
                String[] t = arg.split(",");
                for (int i = 0; i < 2 && i < t.length; i++) {
                    int x = bx + 1 + 2 * i;
                    set(w, x, y, bz + 1, SHOW[Math.max(0, show(t[i]))]);
                    set(w, x, y, bz + 2, Material.REDSTONE_LAMP);
                    // Only the column equal to the answer gets a lamp entry, which turns to
                    // glowstone at reveal.
                    if (t[i].equals(answer)) lastLamps.add(new int[]{x, y, bz + 2, show("glow")});
                }
            }
            default -> plugin.getLogger().warning("[rika] しらない 台の 形: " + s);
        }
        plugin.getLogger().info("[rika] 🔬 台 " + (k + 1) + " を おきました（" + s + "・よそう " + (hit ? "あたり" : "はずれ") + "）");
        return fresh;
    }

    /** 回路の 輪（12マス）に 部品を ならべる：電池は 左、ほかの 部品は 上の 列、豆電球は 右。 */
    private void circuitBench(World w, int bx, int y, int bz, String[] parts) {
        // Twelve spots around a 5×3 rectangle: index 0 is the left middle, 1-5 the top row, 6 the
        // right middle, and 7-11 the bottom row back to the left.
        int[][] ring = {{0, 1}, {0, 0}, {1, 0}, {2, 0}, {3, 0}, {4, 0}, {4, 1}, {4, 2}, {3, 2}, {2, 2}, {1, 2}, {0, 2}};
        String[] at = new String[ring.length];
        java.util.Arrays.fill(at, "minecraft:redstone_wire");
        // Parts fill the top row from index 2, and the cap at 5 makes any further ones replace the
        // block at 5.
        int top = 2;
        for (String p : parts) {
            switch (p) {
                case "bulb" -> at[6] = "minecraft:redstone_lamp";
                case "bat" -> at[0] = "minecraft:redstone_block";
                // The second battery goes at index 11, the bottom-left corner next to the first.
                case "bat2" -> { at[0] = "minecraft:redstone_block"; at[11] = "minecraft:redstone_block"; }
                case "nobat" -> at[0] = "minecraft:air";
                case "sw_on" -> at[top++] = "minecraft:iron_trapdoor[half=bottom,open=false]";
                case "sw_off" -> at[top++] = "minecraft:iron_trapdoor[half=bottom,open=true,facing=south]";
                case "cut" -> at[top++] = "minecraft:air";
                default -> at[top++] = switch (p) {
                    case "obj_iron" -> "minecraft:iron_block";
                    case "obj_copper" -> "minecraft:oxidized_copper";
                    case "obj_alumi" -> "minecraft:chain";
                    case "obj_eraser" -> "minecraft:pink_concrete";
                    case "obj_wood" -> "minecraft:oak_planks";
                    case "obj_glass" -> "minecraft:glass";
                    default -> "minecraft:gray_concrete";
                };
            }
            if (top > 5) top = 5;
        }
        for (int i = 0; i < ring.length; i++) set(w, bx + ring[i][0], y, bz + ring[i][1], at[i]);
        boolean two = List.of(parts).contains("bat2");
        // With two batteries the lamp entry carries the glow index, so reveal turns it into
        // glowstone instead of only lighting it.
        lastLamps.add(two ? new int[]{bx + 4, y, bz + 1, show("glow")} : new int[]{bx + 4, y, bz + 1});
    }

    /** x0..x1・bz..bz+2 に 屋根（素材 mat、none なら なし）と その下の ランプ。 */
    private void roof(World w, int x0, int x1, int y, int bz, String mat, int bright) {
        String m = switch (mat) {
            case "glass" -> "minecraft:glass";
            case "planks" -> "minecraft:oak_planks";
            case "stone" -> "minecraft:stone";
            case "water" -> "minecraft:light_blue_stained_glass";
            case "leaves" -> "minecraft:oak_leaves[persistent=true]";
            case "iron" -> "minecraft:iron_block";
            default -> null;
        };
        for (int x = x0; x <= x1; x++)
            for (int z = bz; z <= bz + 2; z++) if (m != null) set(w, x, y + 2, z, m);
        for (int x : new int[]{x0, x1}) for (int z : new int[]{bz, bz + 2}) set(w, x, y + 1, z, Material.OAK_FENCE);
        // The lamp sits at the middle column: bx..bx+1 gives bx+1 and bx+1..bx+3 gives bx+2.
        int lx = (x0 + x1 + 1) / 2;
        set(w, lx, y, bz + 1, Material.REDSTONE_LAMP);
        // どれだけ 光を 通すか：ガラスと 屋根なしは よく、水と 葉は すこし、ほかは 通さない
        int pass = m == null || mat.equals("glass") ? 2 : mat.equals("water") || mat.equals("leaves") ? 1 : 0;
        // A negative bright always lights the lamp as is. Otherwise only a see-through roof (pass
        // 2) gets the bright block, a pass 1 roof gets a plain light, and a pass 0 roof adds no
        // entry so the lamp stays dark.
        if (bright < 0) lastLamps.add(new int[]{lx, y, bz + 1});
        else if (pass == 2) lastLamps.add(new int[]{lx, y, bz + 1, bright});
        else if (pass == 1) lastLamps.add(new int[]{lx, y, bz + 1});
    }

    /** はたけ（x0..x1、bz+1 の 列）。光が なければ 木の 屋根、水は うしろ、肥料は コンポスター。 */
    private void bed(World w, int x0, int x1, int y, int bz, boolean light, boolean water, boolean fert, boolean grown,
                     List<int[]> lamps) {
        for (int x = x0; x <= x1; x++) {
            set(w, x, y - 1, bz + 1, "minecraft:farmland[moisture=" + (water ? 7 : 0) + "]");
            set(w, x, y, bz + 1, "minecraft:wheat[age=" + (grown ? 7 : 1) + "]");
            // Each wheat block is listed, so reveal raises it to full age.
            if (lamps != null) lamps.add(new int[]{x, y, bz + 1});
            if (!light) for (int z = bz; z <= bz + 2; z++) set(w, x, y + 2, z, Material.OAK_PLANKS);
        }
        if (!light) for (int x : new int[]{x0, x1}) set(w, x, y + 1, bz, Material.OAK_FENCE);
        // The water goes one block down in the back row under the middle column.
        if (water) set(w, (x0 + x1) / 2, y - 1, bz, Material.WATER);
        if (fert) set(w, x1, y, bz, "minecraft:composter[level=8]");
    }

    /** 地面の 下の 断面（おくの かべ）と のぞく あな。"?" の 層は 灰色で、たしかめると 答えの 層に なる。 */
    private void digBench(World w, int bx, int y, int bz, String[] layers, String answer) {
        for (int k = 0; k < layers.length; k++)
            for (int x = bx + 1; x <= bx + 3; x++) {
                // Layer k sits k+1 blocks under the floor; the front row is opened so the wall can
                // be seen.
                int ly = y - 1 - k;
                set(w, x, ly, bz + 1, Material.AIR);
                if (layers[k].equals("?")) {
                    set(w, x, ly, bz, Material.GRAY_CONCRETE);
                    // The hidden layer is listed with the answer's SHOW index, so reveal swaps in
                    // the answer's block; an unknown answer shows glowstone.
                    lastLamps.add(new int[]{x, ly, bz, Math.max(0, show(answer))});
                } else set(w, x, ly, bz, SHOW[Math.max(0, show(layers[k]))]);
            }
    }

    /** たしかめた ときに 見せる ブロック：0 は よく 光る ランプ、ほかは 地面の 層と 石。 */
    private static final String[] SHOW_KEYS = {"glow", "grass", "dirt", "stone", "deep", "bedrock", "lava", "water",
        "gravel", "sand", "sandstone", "coal", "iron", "copper", "gold", "redstone", "diamond"};
    /**
     * Kept index for index with SHOW_KEYS.
     */
    private static final Material[] SHOW = {Material.GLOWSTONE, Material.GRASS_BLOCK, Material.DIRT, Material.STONE,
        Material.DEEPSLATE, Material.BEDROCK, Material.MAGMA_BLOCK, Material.LIGHT_BLUE_STAINED_GLASS, Material.GRAVEL,
        Material.SAND, Material.SANDSTONE, Material.COAL_ORE, Material.IRON_ORE, Material.COPPER_ORE, Material.GOLD_ORE,
        Material.REDSTONE_ORE, Material.DIAMOND_ORE};

    private static int show(String key) {
        for (int i = 0; i < SHOW_KEYS.length; i++) if (SHOW_KEYS[i].equals(key)) return i;
        return -1;
    }

    /** 回路の 台：電池 battery こ・豆電球 lamps こ、直列か 並列。豆電球の 明るさは RikaQuests.brightness。 */
    boolean placeCircuitInLab(int lv, int idx, int total, int battery, int lamps, boolean parallel, String label) {
        boolean fresh = ensureLab();
        // bright is in halves: 3 shows "1.5" and 4 shows "2". At 0 or less the lamp is unlit, at
        // 1-2 a lit lamp, at 3-4 glowstone, and above that a sea lantern.
        int bright = RikaQuests.brightness(battery, lamps, parallel);
        // Here the question index is used as the slot directly.
        int[] o = startBench(idx, lv, idx, total, label, "でんち" + battery + " ランプ" + lamps,
                (parallel ? "へいれつ" : "ちょくれつ") + " あかるさ×" + (bright % 2 == 0 ? String.valueOf(bright / 2) : String.valueOf(bright / 2.0)), true);
        World w = lab.getWorld();
        int bx = o[0], y = o[1], bz = o[2];
        for (int i = 0; i < battery; i++) set(w, bx + i, y, bz, Material.REDSTONE_BLOCK);
        Material shine = bright <= 0 ? Material.REDSTONE_LAMP : bright <= 2 ? null : bright <= 4 ? Material.GLOWSTONE : Material.SEA_LANTERN;
        // In parallel, i = 0, 1, 2 go to (bx, bz+1), (bx+2, bz+1), (bx, bz+2); in series all sit
        // in row bz+1.
        for (int i = 0; i < lamps; i++) {
            // 直列は 1列に つなぎ、並列は 2列に 分けて ならべる
            int x = bx + (parallel ? i % 2 * 2 : i), z = bz + (parallel ? 1 + i / 2 : 1);
            if (shine != null) set(w, x, y, z, shine);
            else set(w, x, y, z, "minecraft:redstone_lamp[lit=true]");
        }
        return fresh;
    }

    /** はたけ 1つ（光・水・肥料 ぜんぶ そろって そだった もの）。 */
    boolean placeSingleFarmInLab(int lv, int idx, int total, String target, String label) {
        boolean fresh = ensureLab();
        int[] o = startBench(idx, lv, idx, total, label, "☀️💧🌾 ぜんぶ そろった", "", false);
        bed(lab.getWorld(), o[0] + 1, o[0] + 3, o[1], o[2], true, true, true, true, null);
        return fresh;
    }

    /** はたけ A・B の くらべっこ。ぜんぶ そろった はたけだけ そだつ。 */
    boolean placeFarmInLab(int lv, int idx, int total, String target, boolean aL, boolean aW, boolean aF,
                           boolean bL, boolean bW, boolean bF, String label) {
        boolean fresh = ensureLab();
        int[] o = startBench(idx, lv, idx, total, label, "A " + conds(aL, aW, aF) + " B " + conds(bL, bW, bF),
                "しらべる: " + QuestPlugin.plainJa(target), false);
        World w = lab.getWorld();
        // A bed is grown only when it has all three of light, water and fertilizer.
        bed(w, o[0], o[0] + 1, o[1], o[2], aL, aW, aF, aL && aW && aF, null);
        bed(w, o[0] + 3, o[0] + 4, o[1], o[2], bL, bW, bF, bL && bW && bF, null);
        return fresh;
    }

    private static String conds(boolean l, boolean w, boolean f) { return (l ? "☀️" : "🌑") + (w ? "💧" : "🏜️") + (f ? "🌾" : "⬜"); }

    /** 電気の しかけ：電源（hand / solarday / solarnight / plate / batt）→ どうせん → 使い道（lamp / note / piston）。 */
    boolean placePowerInLab(int lv, int idx, int total, String src, String use, String label) {
        boolean fresh = ensureLab();
        boolean hand = "hand".equals(src);
        // Only the hand source gets a lever, and that lever stands on the source spot (x, bz+3)
        // itself.
        int[] o = startBench(idx, lv, idx, total, label, "", "", hand);
        World w = lab.getWorld();
        int x = o[0] + 1, y = o[1], bz = o[2];
        String source = switch (String.valueOf(src)) {
            case "solarday" -> "minecraft:daylight_detector";
            case "solarnight" -> "minecraft:daylight_detector[inverted=true]";
            case "plate" -> "minecraft:stone_pressure_plate";
            case "batt" -> "minecraft:redstone_block";
            default -> null;
        };
        if (source != null) set(w, x, y, bz + 3, source);
        set(w, x, y, bz + 2, "minecraft:redstone_wire");
        set(w, x, y, bz + 1, "minecraft:redstone_wire");
        switch (String.valueOf(use)) {
            case "note" -> set(w, x, y, bz, Material.NOTE_BLOCK);
            case "piston" -> { set(w, x, y, bz, "minecraft:piston[facing=up]"); set(w, x, y + 1, bz, Material.OAK_PLANKS); }
            default -> set(w, x, y, bz, Material.REDSTONE_LAMP);
        }
        // 電源の となりを 物理あり で おき直して、どうせんに 電気を 流す
        Block s = w.getBlockAt(x, y, bz + 3);
        // Every other write has physics off, so setting the source again with physics on makes its
        // neighbours update and the wire carry power.
        s.setBlockData(s.getBlockData(), true);
        return fresh;
    }

    /** レバーを 倒した 台の けっか：light なら ランプを つけ、あたり・はずれを しるしと かんばんに 出す。 */
    void revealBench(World w, List<int[]> lamps, int[] marker, int[] sign, int idx, String label, String guessLabel,
                     String extra, boolean hit, boolean lights) {
        if (w == null) return;
        // An entry with a fourth value is swapped for that SHOW block; a three-value entry is only
        // lit or aged.
        if (lights && lamps != null) for (int[] l : lamps) light(w.getBlockAt(l[0], l[1], l[2]), l.length >= 4 ? l[3] : -1);
        // A y of 0 is taken to mean no marker; the same rule holds for the sign below.
        if (marker != null && marker[1] != 0) {
            set(w, marker[0], marker[1], marker[2], hit ? Material.LIME_CONCRETE : Material.RED_CONCRETE);
            w.spawnParticle(hit ? Particle.HAPPY_VILLAGER : Particle.LARGE_SMOKE,
                    new Location(w, marker[0] + 0.5, marker[1] + 1.2, marker[2] + 0.5), 30, 0.4, 0.4, 0.4);
        }
        if (sign != null && sign[1] != 0)
            ShakaiBuilds.writeSign(w, sign[0], sign[1], sign[2], new String[]{
                    (hit ? "⭕ あたり！" : "❌ はずれ") + "  No." + (idx + 1), QuestPlugin.plainJa(label),
                    "よそう: " + QuestPlugin.plainJa(guessLabel), extra == null ? "" : extra});
        Player p = firstPlayer();
        if (p != null) {
            p.sendTitle(hit ? "§a⭕ あたり！" : "§c❌ はずれ", "§f" + QuestPlugin.plainJa(label), 5, 50, 10);
            p.playSound(p.getLocation(), hit ? Sound.ENTITY_PLAYER_LEVELUP : Sound.BLOCK_NOTE_BLOCK_BASS, 0.9f, hit ? 1.4f : 0.8f);
        }
    }

    private static void light(Block b, int show) {
        // A valid show index replaces the block outright; otherwise lamps are lit, crops grown,
        // and any other block is left alone.
        if (show >= 0 && show < SHOW.length) { b.setType(SHOW[show], false); return; }
        BlockData bd = b.getBlockData();
        if (bd instanceof Lightable l) l.setLit(true);
        else if (bd instanceof Ageable a) a.setAge(a.getMaximumAge());
        else return;
        b.setBlockData(bd, false);
    }

    /** つぎに 行く 台の 上に 光の はしら。 */
    void guideBeacon(Location at) {
        World w = at.getWorld();
        if (w == null) return;
        // Twelve particles rise 0.8 blocks apart, about 10 blocks in all.
        for (int k = 1; k <= 12; k++)
            w.spawnParticle(Particle.END_ROD, new Location(w, at.getBlockX() + 0.5, at.getBlockY() + k * 0.8, at.getBlockZ() + 0.5), 1, 0.05, 0.2, 0.05, 0);
    }

    // ===== こうぼう =====

    /** こうぼうが 無い（か べつの 世界）なら 建てる。 */
    private void ensureShop() {
        Player p = firstPlayer();
        // Same rule as ensureLab: rebuild when unset, gone, or in another world than the first
        // player's.
        if (shop != null && shop.getWorld() != null && (p == null || shop.getWorld().equals(p.getWorld()))) return;
        shop = plugin.buildSpot(14.0, SHOP, "rikashop");
        drawShop();
    }

    private void drawShop() {
        World w = shop.getWorld();
        int ox = shop.getBlockX(), oy = shop.getBlockY(), oz = shop.getBlockZ();
        Terrain.flatten(w, ox - 3, oz - 3, SHOP + 6, SHOP + 7, oy, SHOP_H + 2, 8, null, Material.DIRT);
        Terrain.sealWater(w, ox - 3, oz - 3, SHOP + 6, SHOP + 7, oy, 3, Material.STONE);
        clearShop();
        for (int x = -1; x <= SHOP; x++)
            for (int z = -1; z <= SHOP + 3; z++) {
                // White inside the frame, smooth stone on the strip in front, and light gray on
                // the border.
                boolean inner = x >= 0 && x < SHOP && z >= 0 && z < SHOP;
                set(w, ox + x, oy - 1, oz + z, inner ? Material.WHITE_CONCRETE : z > SHOP ? Material.SMOOTH_STONE : Material.LIGHT_GRAY_CONCRETE);
            }
        for (int[] c : new int[][]{{-1, -1}, {SHOP, -1}, {-1, SHOP}, {SHOP, SHOP}})
            for (int y = 0; y < SHOP_H; y++) set(w, ox + c[0], oy + y, oz + c[1], Material.SEA_LANTERN);
        set(w, ox + SHOP / 2 + 2, oy, oz + SHOP + 1, Material.QUARTZ_PILLAR);
        ShakaiBuilds.writeSign(w, ox + 1, oy, oz + SHOP + 1, new String[]{"🧰 はつめいの", "こうぼう", "わくの 中に", "つくろう"});
        ensureStash();
    }

    /** 入口の となりの あずかりばこ（エンダーチェスト）。 */
    void ensureStash() {
        if (shop == null || shop.getWorld() == null) return;
        // The chest stands one block west of the middle, on the entrance row.
        Block b = shop.getWorld().getBlockAt(shop.getBlockX() + SHOP / 2 - 1, shop.getBlockY(), shop.getBlockZ() + SHOP + 2);
        if (b.getType() != Material.ENDER_CHEST) b.setType(Material.ENDER_CHEST, false);
    }

    /** いちばん 新しく 出した 見本（無ければ null）。 */
    Invention sampleSnap;

    /** わくを 空にして ずかんの 見本を 組み立てる。 */
    boolean showSample(String recipeKey) {
        for (Recipe r : RECIPES) {
            if (!r.key().equals(recipeKey)) continue;
            ensureShop();
            if (shop == null || shop.getWorld() == null) return false;
            clearShop();
            // No undo list is passed, so a sample cannot be undone with undoPlace.
            put(shop.getWorld(), shop.getBlockX(), shop.getBlockY(), shop.getBlockZ(), fromDiagram(r.diagram()), null);
            // The snapshot is read back from the world, so its palette is in capture's form and
            // sameShape can compare it with a later capture.
            sampleSnap = capture(r.name());
            return true;
        }
        return false;
    }

    boolean shopHasSomething() { return shopBlockCountIfBuilt() > 0; }

    /** わくの 中の ブロック数（こうぼうが なければ 0）。 */
    int shopBlockCountIfBuilt() {
        Invention v = capture("");
        return v == null ? 0 : v.cells().length;
    }

    /** わくの 中を 写しとる（こうぼうが なければ null）。 */
    Invention capture(String name) {
        if (shop == null || shop.getWorld() == null) return null;
        World w = shop.getWorld();
        int ox = shop.getBlockX(), oy = shop.getBlockY(), oz = shop.getBlockZ();
        LinkedHashMap<String, Integer> pal = new LinkedHashMap<>();
        List<Integer> cells = new ArrayList<>();
        for (int y = 0; y < SHOP_H; y++)
            for (int z = 0; z < SHOP; z++)
                for (int x = 0; x < SHOP; x++) {
                    Block b = w.getBlockAt(ox + x, oy + y, oz + z);
                    // Air and snow do not count as part of an invention.
                    if (b.getType() == Material.AIR || b.getType() == Material.SNOW) continue;
                    int pi = pal.computeIfAbsent(ProgFrame.describe(b), s -> pal.size());
                    cells.add(cell(x, y, z, pi));
                }
        return new Invention(name, new ArrayList<>(pal.keySet()), cells.stream().mapToInt(Integer::intValue).toArray());
    }

    /** はつめいを (ox,oy,oz) を もとに おく。before が あれば もとの ブロックを のこす。 */
    private static void put(World w, int ox, int oy, int oz, Invention inv, List<BlockState> before) {
        for (int c : inv.cells()) {
            if ((c >>> 12) >= inv.palette().size()) continue;
            BlockData bd = blockDataOf(inv.palette().get(c >>> 12));
            if (bd == null) continue;
            // Unpacks x from bits 0-3, y from 8-11 and z from 4-7, as cell packed them.
            Block b = w.getBlockAt(ox + (c & 15), oy + (c >> 8 & 15), oz + (c >> 4 & 15));
            // The old state is kept before the change so undoPlace can put it back.
            if (before != null) before.add(b.getState());
            b.setBlockData(bd, false);
        }
    }

    private final List<BlockState> undo = new ArrayList<>();

    /** はつめいを プレイヤーの 3マス 先に おき、足もとの まんなかを 返す（空っぽなら null）。 */
    Location placeInvention(Invention inv, Player p) {
        if (inv == null || inv.cells().length == 0 || p == null) return null;
        // 99 and -1 start values are always replaced, since the cells are known to be non-empty.
        int minX = 99, maxX = -1, minZ = 99, maxZ = -1, minY = 99;
        for (int c : inv.cells()) {
            minX = Math.min(minX, c & 15); maxX = Math.max(maxX, c & 15);
            minZ = Math.min(minZ, c >> 4 & 15); maxZ = Math.max(maxZ, c >> 4 & 15);
            minY = Math.min(minY, c >> 8 & 15);
        }
        BlockFace f = p.getFacing();
        Block at = p.getLocation().getBlock();
        // Places the footprint centre ahead of the player: facing east, with cells at x 5..8, the
        // distance is 3+2 = 5 and the centre is 6, so the middle lands 5 blocks east. The axis
        // with no step is centred on the player.
        int ox = at.getX() + f.getModX() * (3 + (maxX - minX + 1) / 2) - (minX + maxX) / 2;
        int oz = at.getZ() + f.getModZ() * (3 + (maxZ - minZ + 1) / 2) - (minZ + maxZ) / 2;
        // The lowest layer lands at the player's foot block.
        int oy = at.getY() - minY;
        // Only the newest placement can be undone.
        undo.clear();
        put(p.getWorld(), ox, oy, oz, inv, undo);
        return new Location(p.getWorld(), ox + (minX + maxX) / 2.0 + 0.5, oy + minY, oz + (minZ + maxZ) / 2.0 + 0.5);
    }

    /** いちばん 新しく おいた はつめいを もとに もどす。 */
    boolean undoPlace() {
        if (undo.isEmpty()) return false;
        // Restores in reverse, so where one block was written twice the oldest state wins;
        // update(true, false) forces the type with no physics.
        for (int i = undo.size() - 1; i >= 0; i--) undo.get(i).update(true, false);
        undo.clear();
        return true;
    }

    /** わくの 中を 空に する。 */
    void clearShop() {
        if (shop == null || shop.getWorld() == null) return;
        ShakaiBuilds.fill(shop.getWorld(), shop.getBlockX(), shop.getBlockY(), shop.getBlockZ(),
                shop.getBlockX() + SHOP - 1, shop.getBlockY() + SHOP_H - 1, shop.getBlockZ() + SHOP - 1, Material.AIR);
        // Emptying the frame also drops the sample snapshot.
        sampleSnap = null;
    }

    /** こうぼうを 建て直す（わくの 中も 空に）。 */
    void resetShop() {
        if (shop == null || shop.getWorld() == null) { ensureShop(); return; }
        drawShop();
        // The redraw already replaced the area, so older undo states are dropped.
        undo.clear();
    }

    /** わくの 中の 原子ブロックの 数。 */
    Map<String, Integer> countAtoms() {
        Invention v = capture("");
        return v == null ? new LinkedHashMap<>() : atomsOf(v);
    }

    /** できた ものの もけいを 入口の だいに のこす。 */
    void showProduct(Material item, String label) {
        if (shop == null || shop.getWorld() == null) return;
        World w = shop.getWorld();
        // The product sits on top of the quartz pillar from drawShop, and its sign one block
        // south.
        int x = shop.getBlockX() + SHOP / 2 + 2, y = shop.getBlockY(), z = shop.getBlockZ() + SHOP + 1;
        set(w, x, y + 1, z, item);
        ShakaiBuilds.writeSign(w, x, y, z + 1, new String[]{"⚗️ できた もの", label, "", ""});
        w.spawnParticle(Particle.END_ROD, new Location(w, x + 0.5, y + 2, z + 0.5), 30, 0.4, 0.4, 0.4);
    }

    /**
     * Physics off, so nearby blocks do not react while a bench is built.
     */
    private static void set(World w, int x, int y, int z, Material m) { w.getBlockAt(x, y, z).setType(m, false); }

    private static void set(World w, int x, int y, int z, String data) {
        BlockData bd = blockDataOf(data);
        // An unreadable entry writes nothing and leaves the old block.
        if (bd != null) w.getBlockAt(x, y, z).setBlockData(bd, false);
    }
}
