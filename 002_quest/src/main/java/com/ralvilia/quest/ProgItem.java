/*
 * Makes and reads items that carry a program JSON and a kind id in their persistent data, and vets
 * a program before an item uses it. plan parses the JSON, can swap the off-hand marker for a
 * material, validates and runs the program into a Build, and enforces size limits. check then
 * tests reach and kind rules against the player and the live world. It uses the same rotation
 * helpers as ProgHere, so start and rot must match the ones used when placing. tillCells and world
 * map relative "x,y,z" keys to world coordinates.
 */
package com.ralvilia.quest;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;

/**
 * プログラムを乗せたアイテム（たねまき機・レールの杖）。
 * プログラムはアイテムのデータに入れて持ち運ぶ。
 */
final class ProgItem {

    private ProgItem() {}

    /** アイテムの種類。 */
    enum Kind {
        SEED("seed", "🌱", "たねまき機", Material.STICK,
                "左手に 持った 種を まく"),
        RAIL("rail", "🛤", "レールの 杖", Material.BLAZE_ROD,
                "前に レールを 敷く");
        final String id, icon, name, what;
        final Material skin;
        Kind(String id, String icon, String name, Material skin, String what) {
            this.id = id; this.icon = icon; this.name = name; this.skin = skin; this.what = what;
        }
        /**
         * Returns null for an unknown id, and also for null, since k.id.equals(null) is false.
         */
        static Kind of(String id) {
            for (Kind k : values()) if (k.id.equals(id)) return k;
            return null;
        }
    }

    /** プログラムと種類を乗せたアイテムを作る。 */
    static ItemStack make(Kind k, String json, String maker, org.bukkit.NamespacedKey progKey,
                          org.bukkit.NamespacedKey kindKey) {
        ItemStack st = new ItemStack(k.skin);
        ItemMeta meta = st.getItemMeta();
        // Without meta the bare stack is returned with neither program nor kind, so program() and
        // kind() give null for it.
        if (meta == null) return st;
        meta.setDisplayName("§e" + k.icon + " " + k.name);
        java.util.List<String> lore = new java.util.ArrayList<>();
        lore.add("§b右クリックで ふる §7（" + k.what + "）");
        lore.add("§7↩ もどすには しゃがんで 右クリック");
        if (maker != null && !maker.isBlank()) lore.add("§7つくった人: " + maker);
        meta.setLore(lore);
        meta.setEnchantmentGlintOverride(true);
        org.bukkit.persistence.PersistentDataContainer pdc = meta.getPersistentDataContainer();
        // Both values are stored under keys the caller supplies, and program() and kind() must
        // read them back with the same keys.
        pdc.set(progKey, org.bukkit.persistence.PersistentDataType.STRING, json);
        pdc.set(kindKey, org.bukkit.persistence.PersistentDataType.STRING, k.id);
        st.setItemMeta(meta);
        return st;
    }

    /** アイテムからプログラムのjsonを読む。無ければnull。 */
    static String program(ItemStack it, org.bukkit.NamespacedKey progKey) {
        if (it == null) return null;
        ItemMeta m = it.getItemMeta();
        return m == null ? null : m.getPersistentDataContainer()
                .get(progKey, org.bukkit.persistence.PersistentDataType.STRING);
    }

    /** アイテムから種類を読む。無ければnull。 */
    static Kind kind(ItemStack it, org.bukkit.NamespacedKey kindKey) {
        if (it == null) return null;
        ItemMeta m = it.getItemMeta();
        return m == null ? null : Kind.of(m.getPersistentDataContainer()
                .get(kindKey, org.bukkit.persistence.PersistentDataType.STRING));
    }

    /** 実行の結果。成功時は {@code error=null}、失敗時は {@code built=null} で理由が入る。 */
    record Plan(ProgIR.Build built, String error) {
        static Plan no(String why) { return new Plan(null, why); }
    }

    static final int MAX_CHANGES = 256;
    static final int MAX_REACH = 32;

    /** プログラムの中で左手に持った物に置き換える印。 */
    static final String OFFHAND = "OFFHAND";

    /**
     * プログラムの {@code json} を読んで検査し、実行して置くブロックを求める。
     * {@code hand} が null でなければ、先に {@code OFFHAND} を {@code hand} に置き換える。
     */
    static Plan plan(String json, String hand) {
        ProgIR.Loaded loaded;
        try {
            Object root = ProgJson.parse(json == null || json.isBlank() ? "{}" : json);
            // The swap happens on the raw JSON tree before it is parsed into commands, so
            // validation sees the hand material as an ordinary block name.
            if (hand != null) root = withHand(root, hand);
            Object progRaw = root, funcRaw = null;
            // A top-level object supplies program and funcs. Any other JSON value is used as the
            // program itself, with no functions.
            if (root instanceof Map<?, ?> m) {
                progRaw = m.get("program");
                funcRaw = m.get("funcs");
            }
            loaded = ProgIR.parseAll(progRaw, funcRaw);
        } catch (RuntimeException e) {
            return Plan.no("プログラムが よめませんでした");
        }
        List<String> bad = new ArrayList<>(ProgIR.validate(loaded.main()));
        for (List<ProgIR.Cmd> f : loaded.funcs().values()) bad.addAll(ProgIR.validate(f));
        for (String miss : ProgIR.missingCalls(loaded.main(), loaded.funcs().keySet()))
            bad.add("「" + miss + "」という まとまりが 見つからない");
        // Problems from main, then from each function, then missing calls are collected, but only
        // the first one is reported.
        if (!bad.isEmpty()) return Plan.no(bad.get(0));
        ProgIR.Build b;
        try {
            b = ProgIR.run(loaded.main(), loaded.funcs());
        } catch (ProgIR.Runaway e) {
            // A Runaway with a message gets a suffix added. One without a message uses the default
            // loop text.
            return Plan.no(e.getMessage() == null ? "くりかえしが おわりません" : e.getMessage() + "よ");
        }
        if (!b.spawns.isEmpty()) return Plan.no("アイテムでは 生きものは 出せません");
        int n = changes(b);
        if (n == 0) return Plan.no("まだ 何も 置かない プログラムです");
        if (n > MAX_CHANGES) return Plan.no("おおきすぎます（" + n + "こ）。1回で "
                + MAX_CHANGES + "こ まで");
        return new Plan(b, null);
    }

    /** 変えるマスの数。置くブロックのマス数と耕すマス数（重なりは1つ）の和。 */
    static int changes(ProgIR.Build b) {
        // Till cells are deduplicated only among themselves: repeated till steps on one cell count
        // once, but a cell that is both placed and tilled counts twice. Example: 3 blocks plus
        // till steps at 0,0,0 twice and at 1,0,0 give 3 + 2 = 5.
        java.util.Set<String> tilled = new java.util.HashSet<>();
        for (ProgIR.Step s : b.steps) {
            if ("till".equals(s.kind()))
                tilled.add(s.tx() + "," + s.ty() + "," + s.tz());
        }
        return b.blocks.size() + tilled.size();
    }

    /** プログラムが {@code OFFHAND} を使うか。 */
    static boolean usesHand(String json) {
        // The whole JSON is upper-cased and searched for the quoted word, so any string value
        // equal to OFFHAND in any case matches, not only block fields.
        return json != null && json.toUpperCase(java.util.Locale.ROOT).contains("\"" + OFFHAND + "\"");
    }

    /**
     * {@code block} が {@code OFFHAND} のところを {@code hand} に置き換えた写しを返す。
     */
    static Object withHand(Object node, String hand) {
        if (node instanceof Map<?, ?> m) {
            Map<Object, Object> out = new java.util.LinkedHashMap<>();
            for (Map.Entry<?, ?> e : m.entrySet()) {
                Object v = e.getValue();
                // Only a string under the key block is replaced, compared ignoring case. Every
                // other value is recursed into, so nested commands are covered too.
                if ("block".equals(e.getKey()) && v instanceof String s && OFFHAND.equalsIgnoreCase(s))
                    v = hand;
                else
                    v = withHand(v, hand);
                out.put(e.getKey(), v);
            }
            return out;
        }
        if (node instanceof List<?> l) {
            List<Object> out = new ArrayList<>(l.size());
            for (Object o : l) out.add(withHand(o, hand));
            return out;
        }
        // Scalars come back unchanged, while maps and lists are rebuilt, so the input tree is left
        // as it was.
        return node;
    }

    /**
     * 射程と種類の判定。だめなら理由を、よければ null を返す。
     */
    static String check(Kind k, ProgIR.Build b, Location start, int rot, Location me) {
        List<int[]> cells = new ArrayList<>();
        // start and rot must be the values the run will use, or the cells checked are not the
        // cells changed.
        for (String key : b.blocks.keySet()) cells.add(world(key, start, rot, 0));
        // 耕すマスも射程の判定に入れる
        List<int[]> tills = new ArrayList<>();
        for (ProgIR.Step s : b.steps)
            if ("till".equals(s.kind()))
                tills.add(world(s.tx() + "," + s.ty() + "," + s.tz(), start, rot, 0));
        List<int[]> all = new ArrayList<>(cells);
        all.addAll(tills);
        // Reach is checked per axis from the player's block, and each of x, y and z may differ by
        // at most 32. Example: a player at x 0 and a cell at x 33 is refused, while x 32 passes.
        for (int[] c : all) {
            if (Math.abs(c[0] - me.getBlockX()) > MAX_REACH
                    || Math.abs(c[2] - me.getBlockZ()) > MAX_REACH
                    || Math.abs(c[1] - me.getBlockY()) > MAX_REACH)
                return "とおくまで 行きすぎています（" + MAX_REACH + "マス まで）"
                        + (k == Kind.SEED ? "。1れつ おわったら もどって いるかな？" : "");
        }
        if (k == Kind.SEED) {
            // Every placed value must name a material that Farm.plantOf maps to a plant in zone
            // hatake. A null or unknown name fails matchMaterial and is refused.
            for (String v : b.blocks.values()) {
                Material m = Material.matchMaterial(v == null ? "" : v);
                Farm.Plant p = m == null ? null : Farm.plantOf(m);
                if (p == null || !"hatake".equals(p.zone()))
                    return "たねまき機は 畑の 種しか まけません";
            }
        }
        if (k == Kind.RAIL) return checkRail(b, start, rot, me);
        return null;
    }

    // ── レールの杖 ────────────────────────────

    /** レールの杖で置ける材料。 */
    private static final java.util.Set<Material> RAIL_OK = java.util.EnumSet.of(
            Material.RAIL, Material.POWERED_RAIL, Material.DETECTOR_RAIL, Material.ACTIVATOR_RAIL,
            Material.REDSTONE_BLOCK, Material.STONE, Material.COBBLESTONE, Material.AIR);

    /** レールの種類。 */
    private static final java.util.Set<Material> RAILS = java.util.EnumSet.of(
            Material.RAIL, Material.POWERED_RAIL, Material.DETECTOR_RAIL, Material.ACTIVATOR_RAIL);

    /** 上書きしてよい自然の地形ブロック。 */
    private static final java.util.Set<Material> NATURAL = java.util.EnumSet.of(
            Material.GRASS_BLOCK, Material.DIRT, Material.COARSE_DIRT, Material.ROOTED_DIRT, Material.PODZOL,
            Material.MYCELIUM, Material.DIRT_PATH, Material.MUD,
            Material.STONE, Material.ANDESITE, Material.DIORITE, Material.GRANITE, Material.DEEPSLATE,
            Material.TUFF, Material.CALCITE, Material.SAND, Material.RED_SAND, Material.GRAVEL, Material.CLAY,
            Material.SANDSTONE, Material.RED_SANDSTONE, Material.SNOW_BLOCK);

    /**
     * レールの杖で置けるか調べる。置けない材料、建物などに当たるマス、
     * 下が空いているレールがあれば理由を返す。
     */
    private static String checkRail(ProgIR.Build b, Location start, int rot, Location me) {
        World w = start.getWorld();
        for (Map.Entry<String, String> e : b.blocks.entrySet()) {
            Material m = Material.matchMaterial(e.getValue() == null ? "" : e.getValue());
            // AIR is in the allowed set, so a rail program may clear cells as well as place rails,
            // redstone blocks and stone.
            if (m == null || !RAIL_OK.contains(m))
                return "レールの 杖は レール・レッドストーン・石 だけ おけます";
            int[] c = world(e.getKey(), start, rot, 0);
            // Reads the live world at the target, so the result depends on the world at the moment
            // check is called.
            Block now = w.getBlockAt(c[0], c[1], c[2]);
            // 空気、液体でない置き換え可能なブロック、レール、レッドストーンブロックなら置ける
            boolean free = now.getType().isAir()
                    || (now.isReplaceable() && !now.isLiquid())
                    || RAILS.contains(now.getType())
                    || now.getType() == Material.REDSTONE_BLOCK;
            // far is the larger horizontal distance from the player and is used only in messages.
            // y is ignored.
            int far = Math.max(Math.abs(c[0] - me.getBlockX()), Math.abs(c[2] - me.getBlockZ()));
            // A cell is accepted if it is free or natural terrain. Anything else, liquids
            // included, rejects the whole plan at the first such cell.
            if (!free && !NATURAL.contains(now.getType())) {
                org.bukkit.Bukkit.getLogger().info("[prog] 🛤 当たった: " + now.getType()
                        + " @ " + c[0] + "," + c[1] + "," + c[2]);
                return "🏠 " + far + "マス さきが たてものや 畑に あたります。あいて いる ところで ふってください";
            }
            // レールの下が固いか。下に置く物があればその材料で、無ければ今のワールドで調べる
            if (RAILS.contains(m)) {
                String[] p = e.getKey().split(",");
                // One lower in relative y is also one lower in the world, because rotation only
                // moves x and z.
                String below = p[0] + "," + (Integer.parseInt(p[1]) - 1) + "," + p[2];
                String mine = b.blocks.get(below);
                // A block the program itself puts under a rail is judged by its material, so AIR
                // there fails. Otherwise the current world block below must be solid.
                boolean held = mine != null
                        ? (Material.matchMaterial(mine) != null && Material.matchMaterial(mine).isSolid())
                        : w.getBlockAt(c[0], c[1] - 1, c[2]).getType().isSolid();
                if (!held)
                    return far + "マス さきの レールの 下が あいて います（うかせると おちてしまいます）";
            }
        }
        return null;
    }

    /**
     * 耕すマスとその1つ下のマスのワールド座標。
     */
    static List<int[]> tillCells(ProgIR.Build b, Location start, int rot) {
        List<int[]> out = new ArrayList<>();
        for (ProgIR.Step s : b.steps) {
            if (!"till".equals(s.kind())) continue;
            int[] c = world(s.tx() + "," + s.ty() + "," + s.tz(), start, rot, 0);
            out.add(c);
            // Each till step adds two entries, the cell and the one beneath it, and repeated till
            // steps give repeated entries.
            out.add(new int[]{c[0], c[1] - 1, c[2]});
        }
        return out;
    }

    /** 相対座標 "x,y,z" を {@code start} から {@code rot} で回し、{@code dy} だけ上げたワールド座標へ。 */
    static int[] world(String key, Location start, int rot, int dy) {
        String[] p = key.split(",");
        // A key with fewer than three parts, or with non-integer parts, throws, and check,
        // checkRail and tillCells do not catch it.
        int x = Integer.parseInt(p[0]), y = Integer.parseInt(p[1]), z = Integer.parseInt(p[2]);
        // Example: start (100, 64, 200), rot 1, key 2,1,-3 and dy 0 give x 100 + 3, y 65 and z 200
        // + 2, which is (103, 65, 202).
        return new int[]{start.getBlockX() + ProgHere.rx(rot, x, z), start.getBlockY() + y + dy,
                start.getBlockZ() + ProgHere.rz(rot, x, z)};
    }

}
