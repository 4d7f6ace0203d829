/*
 * Builds and runs a fenced farm of W × D blocks anchored at origin, its south-west corner, with
 * growth controlled by the plugin. Crops inside the fence do not grow by the normal game rules;
 * advanceIfNewDay grows them once per day key. Breaking, bucketing and tagging add items to the
 * unsold stock; shipOut turns that stock into stars under a budget, and cook turns it into dishes
 * that join the stock the next day. All block logic goes through the kind numbers from FarmKinds,
 * and state() and state(String) save and restore the fields that must survive a restart.
 */
package com.ralvilia.quest;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import net.kyori.adventure.text.Component;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.Particle;
import org.bukkit.Tag;
import org.bukkit.TreeType;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.block.data.Ageable;
import org.bukkit.block.data.Directional;
import org.bukkit.block.data.Rotatable;
import org.bukkit.block.data.type.Beehive;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Fish;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.block.BlockGrowEvent;
import org.bukkit.event.block.BlockPlaceEvent;
import org.bukkit.event.player.PlayerBucketEntityEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;

/**
 * のうじょう — 41×45 の さくの 中。
 *
 *   南の さくの まんなかに 入口、その おくに はたけ（まんなかに 水路。ひろげられる）。
 *   はたけの おくに みずべ・すなば・はやし・きのこごや・はちの す、いちばん おくに 水そうと まきば。
 *   さくの 中の 作物は つぎの 日に そだつ（advanceIfNewDay）。とった ぶんは そうこ（unsold）に 入り、
 *   こうじょうで ⭐に なる（1日の わくは shipLeft）。
 *
 *   ブロックと どうぶつの 見分けは FarmKinds の 表（case の 番号）:
 *     1〜8 つち、9〜10 たまご、11〜12 す、13〜16 水・コンブ・シーピクルス、
 *     17〜28 うえた もの、29〜30 スイカ・かぼちゃ、31〜32 きのこ ／ どうぶつ 1 うし 2 ぶた 3 ひつじ 4 にわとり。
 */
final class Farm implements Listener {

    /**
     * A zone's key is what Plant.zone refers to; build writes one sign per zone except the first.
     */
    record Zone(String key, String icon, String name, String hint) {}
    record Plant(String key, String icon, String name, String zone, String note) {}
    /**
     * rate items of this key ship as worth stars, before the daily multiplier.
     */
    record Ship(String key, String icon, String name, String cat, int rate, int worth) {}
    record Cook(String key, String icon, String name, String cat, int rate, int worth, Map<String, Integer> need) {}
    /**
     * Snapshot taken by countHive: number of hives, the highest honey level after full hives are
     * emptied, the bees nearby and the flowers in the hive area.
     */
    record Hive(int nests, int level, int bees, int flowers) {}
    /**
     * Snapshot taken by countTank. room is the number of fish the water could still hold, at one
     * fish per 10 water blocks.
     */
    record Tank(int water, int food, int fish, int eggs, int adults, int room) {}

    /**
     * Order matters: build skips index 0 (the field, whose sign is written separately) and pairs
     * entries 1 to 7 with its seven sign positions.
     */
    static final Zone[] ZONES = {
        new Zone("hatake", "🌾", "｜畑《はたけ》", "たねを もって つちを ｜右《みぎ》クリック。つぎの ｜日《ひ》に ｜実《みの》る"),
        new Zone("mizube", "💧", "みずべ", "サトウキビは ｜水《みず》の となりで のびる"),
        new Zone("suna", "🏜️", "すなば", "サボテンは すなの ｜上《うえ》で そだつ"),
        new Zone("hayashi", "🌳", "はやし", "タケと ｜木《き》の なえ"),
        new Zone("kinoko", "🍄", "きのこごや", "くらい やねの ｜下《した》で そだつ"),
        new Zone("hachi", "🐝", "はちの す", "ミツバチが ｜花《はな》から はちみつを あつめる"),
        new Zone("suisou", "🐟", "｜水《すい》そう", "さかなは バケツで すくう。コンブは ｜水《みず》の ｜中《なか》"),
        new Zone("makiba", "🐄", "まきば", "しゅっかタグで どうぶつを こうじょうへ おくる"),
    };

    /**
     * Must be declared before PLANTS: static initializers run in textual order, and each
     * plant(...) call below writes into this map.
     */
    private static final Map<Material, Plant> PLANT_OF = new java.util.EnumMap<>(Material.class);
    /**
     * Every item listed for a plant is mapped to it, so a seed, a placed crop block and both
     * mushroom colours each look up to one Plant.
     */
    static final Plant[] PLANTS = {
        plant("wheat", "🌾", "ムギ", "hatake", "たねを まく", Material.WHEAT_SEEDS, Material.WHEAT),
        plant("carrot", "🥕", "にんじん", "hatake", "にんじんを そのまま うえる", Material.CARROT, Material.CARROTS),
        plant("potato", "🥔", "じゃがいも", "hatake", "じゃがいもを そのまま うえる", Material.POTATO, Material.POTATOES),
        plant("beetroot", "🟣", "ビーツ", "hatake", "たねを まく", Material.BEETROOT_SEEDS, Material.BEETROOTS),
        plant("melon", "🍉", "スイカ", "hatake", "くきの となりに ｜実《み》が なる。となりを あけておく",
                Material.MELON_SEEDS, Material.MELON_STEM),
        plant("pumpkin", "🎃", "かぼちゃ", "hatake", "くきの となりに ｜実《み》が なる。となりを あけておく",
                Material.PUMPKIN_SEEDS, Material.PUMPKIN_STEM),
        plant("sugarcane", "🎋", "サトウキビ", "mizube", "｜水《みず》の となりの すなに うえる。1｜日《にち》 1だん", Material.SUGAR_CANE),
        plant("cactus", "🌵", "サボテン", "suna", "すなの ｜上《うえ》。となりに ブロックを おかない", Material.CACTUS),
        plant("bamboo", "🎍", "タケ", "hayashi", "1｜日《にち》に 1だん のびる", Material.BAMBOO),
        plant("oak", "🌳", "オークの なえ", "hayashi", "つぎの ｜日《ひ》に ｜木《き》に なる。まわりを あけておく", Material.OAK_SAPLING),
        plant("mushroom", "🍄", "きのこ", "kinoko", "ポドゾルの ｜上《うえ》か くらい ところ", Material.RED_MUSHROOM, Material.BROWN_MUSHROOM),
        plant("kelp", "🌿", "コンブ", "suisou", "｜水《みず》の そこに うえる", Material.KELP),
    };

    /**
     * Registers each material in PLANT_OF as it builds the record; if one material were listed
     * twice, the later plant would win.
     */
    private static Plant plant(String key, String icon, String name, String zone, String note, Material... items) {
        Plant p = new Plant(key, icon, name, zone, note);
        for (Material m : items) PLANT_OF.put(m, p);
        return p;
    }

    /** 手に もった もの（たね）や プログラムの ブロック名から。作物で なければ null */
    static Plant plantOf(Material m) { return m == null ? null : PLANT_OF.get(m); }

    /** しゅっか できる もの（料理も ふくむ）。rate こで ⭐worth */
    private static final Map<String, Ship> SHIPS = new LinkedHashMap<>();
    /**
     * Insertion-ordered, so cooks() lists dishes in the order the static block adds them.
     */
    private static final Map<String, Cook> COOK_OF = new LinkedHashMap<>();
    /**
     * A read-only live view over COOK_OF's values, so it also shows any dish added after it was
     * created.
     */
    static final Iterable<Cook> COOKS = Collections.unmodifiableCollection(COOK_OF.values());
    static {
        // For example, wheat ships at rate 6 and worth 1, so 6 wheat make 1 star, or 2 on the day
        // wheat is the hot crop.
        ship("wheat", "🌾", "ムギ", "crop", 6, 1);
        ship("carrot", "🥕", "にんじん", "crop", 4, 1);
        ship("potato", "🥔", "じゃがいも", "crop", 4, 1);
        ship("beetroot", "🟣", "ビーツ", "crop", 4, 1);
        ship("melon", "🍉", "スイカ", "crop", 1, 1);
        ship("pumpkin", "🎃", "かぼちゃ", "crop", 1, 1);
        ship("sugarcane", "🎋", "サトウキビ", "crop", 6, 1);
        ship("cactus", "🌵", "サボテン", "crop", 3, 1);
        ship("bamboo", "🎍", "タケ", "crop", 8, 1);
        ship("mushroom", "🍄", "きのこ", "crop", 3, 1);
        ship("fish", "🐟", "さかな", "fish", 1, 1);
        ship("kelp", "🌿", "コンブ", "fish", 6, 1);
        ship("milk", "🥛", "ぎゅうにゅう", "animal", 2, 1);
        ship("egg", "🥚", "たまご", "animal", 3, 1);
        ship("wool", "🧶", "ようもう", "animal", 2, 1);
        ship("beef", "🥩", "ぎゅうにく", "animal", 3, 1);
        ship("pork", "🥓", "ぶたにく", "animal", 3, 1);
        ship("mutton", "🍖", "ひつじの にく", "animal", 2, 1);
        ship("chicken", "🍗", "とりにく", "animal", 1, 1);
        // cook() also registers the dish as shippable with the same category, rate and worth, so a
        // finished dish ships like any crop.
        cook(new Cook("bread", "🍞", "パン", "crop", 1, 1, Elements.need("wheat", 3)));
        cook(new Cook("soup", "🍲", "ビーツの スープ", "crop", 1, 1, Elements.need("beetroot", 3)));
        cook(new Cook("stew", "🍄", "きのこの シチュー", "crop", 1, 1, Elements.need("mushroom", 2)));
        cook(new Cook("pie", "🥧", "パンプキンパイ", "crop", 1, 2, Elements.need("pumpkin", 1, "egg", 1, "sugarcane", 1)));
        cook(new Cook("cake", "🍰", "ケーキ", "crop", 1, 3, Elements.need("wheat", 3, "milk", 1, "egg", 1, "sugarcane", 2)));
        cook(new Cook("steak", "🥩", "ステーキ", "animal", 1, 1, Elements.need("beef", 2)));
        cook(new Cook("grilled", "🍢", "やきざかな", "fish", 1, 2, Elements.need("fish", 1)));
    }

    private static void ship(String key, String icon, String name, String cat, int rate, int worth) {
        SHIPS.put(key, new Ship(key, icon, name, cat, rate, worth));
    }

    /**
     * Adding the dish to SHIPS as well keeps shipOut and hotKey aware of it; hotKey then leaves it
     * out through isCook.
     */
    private static void cook(Cook c) {
        COOK_OF.put(c.key(), c);
        ship(c.key(), c.icon(), c.name(), c.cat(), c.rate(), c.worth());
    }

    /** とれる もの（ずかんの 「しゅうかく」の ぶんぼ） */
    private static final List<String> HARVESTS = List.of("wheat", "carrot", "potato", "beetroot", "melon", "pumpkin",
            "sugarcane", "cactus", "bamboo", "mushroom", "kelp", "fish");
    /** FarmKinds の ブロックの 番号 → とれた ときの そうこの キー */
    private static final String[] HARVEST = new String[33];
    static {
        HARVEST[14] = HARVEST[15] = "kelp";
        HARVEST[17] = "wheat";
        HARVEST[18] = "carrot";
        HARVEST[19] = "potato";
        HARVEST[20] = "beetroot";
        HARVEST[25] = "sugarcane";
        HARVEST[26] = "cactus";
        HARVEST[27] = "bamboo";
        HARVEST[29] = "melon";
        HARVEST[30] = "pumpkin";
        HARVEST[31] = HARVEST[32] = "mushroom";
    }

    /** ⭐の ばいになる きょうの おすすめ */
    private static final int HOT = 2;
    /** はちみつ 1びんで 料理が 2ばい */
    private static final int HONEY = 1;

    private static final int W = 41, D = 45;   // さくの 大きさ
    /**
     * Column of the gate in the south fence and of the water channel through the middle of the
     * field.
     */
    private static final int CX = 20;      // 入口と 水路の れつ
    private static final int FZ = 4;       // はたけの いちばん 南の れつ
    private static final int MAX_LEVEL = 3;
    /**
     * Columns of the seed chest and the feed chest, both one row inside the south fence.
     */
    private static final int SEED_X = 18, FEED_X = 22;   // 入口の チェスト（j=1）
    /**
     * Offsets {i, j} of the two hives; ensureBees and hiveHint use them as reference points.
     */
    private static final int[][] NESTS = {{36, 27}, {38, 27}};
    private static final int BEES = 4;

    private final QuestPlugin plugin;
    /**
     * Null until ensure builds the farm or state(String) restores it; almost every method returns
     * early while it is null.
     */
    private Location origin;   // 南西の すみ（じめんの 上の 段）
    private volatile int level = 0;
    /**
     * Once set, ensure never moves the farm to another world just because the first online player
     * is elsewhere.
     */
    private boolean prebuilt = false;
    private volatile int planted = 0;
    private volatile Hive hive = new Hive(0, 0, 0, 0);
    private volatile Tank tank = new Tank(0, 0, 0, 0, 0, 0);
    /**
     * The day key of the last growth pass; advanceIfNewDay grows only when the current key
     * differs.
     */
    private String day = "";          // さいごに そだてた 日
    private String curingDay = "";    // 料理を ねかせはじめた 日
    /**
     * Comma-joined JSON objects describing the last growth pass, kept ready for changesJson.
     */
    private volatile String changes = "";
    /**
     * Items waiting to be shipped, by ship key; a key is removed rather than kept at zero when use
     * empties it.
     */
    private final Map<String, Integer> unsold = new ConcurrentHashMap<>();
    /**
     * Dishes cooked on curingDay; rollCuring moves them into unsold once the day key changes.
     */
    private final Map<String, Integer> curing = new ConcurrentHashMap<>();
    private final Set<String> harvested = Collections.synchronizedSet(new LinkedHashSet<>());
    private volatile int harvestCount = 0;
    /**
     * World coordinates of the blocks that failed to grow in the last pass; each pass clears it
     * first.
     */
    private final List<int[]> stuck = new ArrayList<>();
    /**
     * Blocks the player placed inside the fence; onHarvest uses them so a placed block is never
     * counted as grown produce.
     */
    private final Set<Block> placed = ConcurrentHashMap.newKeySet();   // さくの 中に プレイヤーが おいた もの

    Farm(QuestPlugin plugin) { this.plugin = plugin; }

    /** 南西の すみの 原点（建っていなければ null） */
    Location origin() { return origin; }

    /** 敷地の箱 {x0,z0,x1,z1}（spacing用。外側も2マス） */
    int[] siteBox(World w) {
        // Adds a two-block margin on every side, or returns null when the farm is not built in w.
        // For example an origin at x 100, z 200 gives {98, 198, 143, 247}.
        if (origin == null || origin.getWorld() == null || !origin.getWorld().equals(w)) return null;
        int x = origin.getBlockX(), z = origin.getBlockZ();
        return new int[]{x - 2, z - 2, x + W + 2, z + D + 2};
    }

    /* ───────── save/load ───────── */

    String state() {
        // Format: an optional first line world;x;y;z, then one key=value line per field; the
        // origin line comes first so that "placed" can be rebuilt in the right world.
        StringBuilder sb = new StringBuilder();
        if (origin != null && origin.getWorld() != null)
            sb.append(origin.getWorld().getName()).append(';').append(origin.getBlockX()).append(';')
              .append(origin.getBlockY()).append(';').append(origin.getBlockZ());
        return sb.append("\nlevel=").append(level).append("\nprebuilt=").append(prebuilt)
                .append("\nday=").append(day).append("\ncured=").append(curingDay)
                .append("\nunsold=").append(join(unsold)).append("\ncuring=").append(join(curing))
                .append("\nharvested=").append(String.join(",", harvested))
                .append("\nharvests=").append(harvestCount)
                .append("\nstuck=").append(points(stuck))
                .append("\nplaced=").append(points(placed.stream().map(b -> new int[]{b.getX(), b.getY(), b.getZ()}).toList())).append("\nchanges=").append(changes).toString();
    }

    /**
     * A line without '=' is the origin. Other lines are matched by key, and unknown keys are
     * ignored. The first malformed number throws and ends parsing, but fields already read stay
     * set. Collections are added to, not cleared, before loading.
     */
    void state(String s) {
        try {
            for (String ln : s.split("\n")) {
                int eq = ln.indexOf('=');
                if (eq < 0) {   // world;x;y;z
                    String[] p = ln.split(";");
                    World w = p.length < 4 ? null : Bukkit.getWorld(p[0]);
                    if (w != null) origin = new Location(w, Integer.parseInt(p[1].trim()),
                            Integer.parseInt(p[2].trim()), Integer.parseInt(p[3].trim()));
                    continue;
                }
                String v = ln.substring(eq + 1).trim();
                switch (ln.substring(0, eq)) {
                    // Clamps a saved level into 0 to MAX_LEVEL, so an out-of-range number cannot
                    // make the field wider than the fence.
                    case "level" -> level = Math.max(0, Math.min(MAX_LEVEL, Integer.parseInt(v)));
                    case "prebuilt" -> prebuilt = Boolean.parseBoolean(v);
                    case "day" -> day = v;
                    case "cured" -> curingDay = v;
                    case "unsold" -> split(v, unsold);
                    case "curing" -> split(v, curing);
                    case "harvested" -> { for (String h : v.split(",")) if (!h.isBlank()) harvested.add(h); }
                    case "harvests" -> harvestCount = Integer.parseInt(v);
                    case "stuck" -> stuck.addAll(points(v));
                    // Needs origin already set, which holds only because state() writes the origin
                    // line before every key.
                    case "placed" -> {   // in the farm's world, whose corner comes first
                        if (origin != null) for (int[] q : points(v)) placed.add(origin.getWorld().getBlockAt(q[0], q[1], q[2]));
                    }
                    case "changes" -> changes = v;
                    default -> {}
                }
            }
        } catch (Exception ignored) {}
    }

    /** Points as "x,y,z;x,y,z". */
    private static String points(List<int[]> ps) {
        StringBuilder sb = new StringBuilder();
        for (int[] p : ps) sb.append(sb.length() > 0 ? ";" : "").append(p[0]).append(',').append(p[1]).append(',').append(p[2]);
        return sb.toString();
    }

    /** The points of "x,y,z;x,y,z" (a part without three numbers is skipped). */
    private static List<int[]> points(String v) {
        List<int[]> out = new ArrayList<>();
        for (String t : v.split(";")) {
            String[] q = t.split(",");
            if (q.length == 3) out.add(new int[]{Integer.parseInt(q[0]), Integer.parseInt(q[1]), Integer.parseInt(q[2])});
        }
        return out;
    }

    /**
     * For example {wheat=6, egg=2} gives "wheat:6,egg:2"; an empty map gives "".
     */
    private static String join(Map<String, Integer> m) {
        StringBuilder sb = new StringBuilder();
        m.forEach((k, v) -> sb.append(sb.length() > 0 ? "," : "").append(k).append(':').append(v));
        return sb.toString();
    }

    /**
     * Entries without ':' or with ':' first are skipped; a non-numeric count throws and stops the
     * load.
     */
    private static void split(String v, Map<String, Integer> into) {
        for (String t : v.split(",")) {
            int c = t.indexOf(':');
            if (c > 0) into.put(t.substring(0, c).trim(), Integer.parseInt(t.substring(c + 1).trim()));
        }
    }

    /** 原点を返す。まだ 建っていなければ 建てる。 */
    Location ensure() {
        // Only the first online player is looked at, and only to choose the world.
        Player p = Bukkit.getOnlinePlayers().stream().findFirst().orElse(null);
        // 先に 建てた 農場は その 世界に のこす。ほかは 工場と おなじく プレイヤーの 世界へ 建て直す
        boolean fresh = origin == null || origin.getWorld() == null
                || (!prebuilt && p != null && !origin.getWorld().equals(p.getWorld()));
        if (fresh) {
            Location spot = plugin.buildSpot(14.0, W, "farm");
            World w = spot.getWorld();
            // Keeps the base at least 6 above the world's bottom and 20 below its top, leaving
            // room for the buildings and the tree growth above.
            int y = Math.max(w.getMinHeight() + 6, Math.min(spot.getBlockY(), w.getMaxHeight() - 20));
            // えらんだ 場所が 南の さくの まんなか（入口）に なるよう 西へ ずらす
            origin = new Location(w, spot.getBlockX() - W / 2, y, spot.getBlockZ());
            // A new site always starts at the smallest field, with no failed-growth marks from the
            // old site.
            level = 0;
            stuck.clear();
            build();
        }
        return origin;
    }

    void markPrebuilt() { prebuilt = true; }

    /* ───────── 場所と判定 ───────── */

    /** 入口の前（南の さくの 外）。北（はたけ）を 向く */
    Location entrance() {
        Location o = ensure();
        // Half a block past the gate column's centre and 2.5 blocks outside the south fence, with
        // yaw 0 so the player faces toward increasing j, into the farm.
        return new Location(o.getWorld(), o.getBlockX() + CX + 0.5, o.getBlockY(), o.getBlockZ() - 2.5, 0f, 0f);
    }

    /** 入口の たねの チェスト */
    Location seedChest() { return origin == null || origin.getWorld() == null ? null : loc(SEED_X, 0, 1); }

    /** さくの 中（空と 地下も すこし） */
    boolean inside(Location l) {
        if (origin == null || origin.getWorld() == null || l == null || l.getWorld() == null) return false;
        if (!l.getWorld().equals(origin.getWorld())) return false;
        // i and j are block offsets from the corner. Vertically the box reaches 4 blocks below and
        // 16 above the origin's height, enough to cover the tank floor and the tall growth.
        int i = l.getBlockX() - origin.getBlockX(), j = l.getBlockZ() - origin.getBlockZ();
        int dy = l.getBlockY() - origin.getBlockY();
        return i >= 0 && i < W && j >= 0 && j < D && dy >= -4 && dy <= 16;
    }

    /**
     * i runs along x and j along z from the corner; dy is relative to the ground-top layer, so dy
     * -1 is the ground itself.
     */
    private Block blk(int i, int dy, int j) {
        return origin.getWorld().getBlockAt(origin.getBlockX() + i, origin.getBlockY() + dy, origin.getBlockZ() + j);
    }

    private Location loc(double i, double dy, double j) {
        return new Location(origin.getWorld(), origin.getBlockX() + i, origin.getBlockY() + dy, origin.getBlockZ() + j);
    }

    /** FarmKinds の 表の 番号（表に ない ものは 0） */
    private static int kind(Material m) { return FarmKinds.BLOCK_KIND[m.ordinal()]; }

    private static int animal(EntityType t) { return FarmKinds.ANIMAL_KIND[t.ordinal()]; }

    /* ───────── はたけ ───────── */

    int fieldW() { return 9 + 6 * level; }
    int fieldD() { return 7 + 4 * level; }
    /** 水路の 1れつを のぞいた マス */
    int plantable() { return (fieldW() - 1) * fieldD(); }
    int planted() { return planted; }
    int level() { return level; }
    int maxLevel() { return MAX_LEVEL; }

    /** はたけを 1だん ひろげる。いちばん 大きければ false */
    boolean expand() {
        // Refuses when the farm is not built or already at MAX_LEVEL; otherwise the new rows are
        // tilled and the planted count is refreshed at the new size.
        if (origin == null || level >= MAX_LEVEL) return false;
        level++;
        retillField();
        countPlanted();
        plugin.getLogger().info("[farm] 🌾 はたけを ひろげた → " + fieldW() + "×" + fieldD());
        return true;
    }

    /** はたけの つちを たがやし直し、水路に 水を もどす */
    void retillField() {
        if (origin == null || origin.getWorld() == null) return;
        // Centred on CX, so at level 0 x0 is 16 and columns 16 to 24 are used, with column 20 as
        // water.
        int x0 = CX - fieldW() / 2;
        for (int i = x0; i < x0 + fieldW(); i++) for (int j = FZ; j < FZ + fieldD(); j++) {
            Block g = blk(i, -1, j);
            if (i == CX) {
                if (g.getType() != Material.WATER) g.setType(Material.WATER, false);
                continue;
            }
            // Only ground of kinds 1 to 8 becomes farmland; any other block in the field area is
            // left as it is.
            switch (kind(g.getType())) {
                case 1, 2, 3, 4, 5, 6, 7, 8 -> { if (g.getType() != Material.FARMLAND) g.setType(Material.FARMLAND, false); }
                default -> {}   // おかれた ブロックは そのまま
            }
        }
    }

    /** はたけに うえて ある マスと 水そうを 数えなおす */
    void countPlanted() {
        if (origin == null || origin.getWorld() == null) return;
        // Counts kinds 17 to 28 one block above the ground in the current field, so crops outside
        // it, even inside the fence, are not counted.
        int n = 0, x0 = CX - fieldW() / 2;
        for (int i = x0; i < x0 + fieldW(); i++) for (int j = FZ; j < FZ + fieldD(); j++) {
            int k = kind(blk(i, 0, j).getType());
            if (k >= 17 && k <= 28) n++;
        }
        planted = n;
        countTank();
    }

    /** さくと 中の ものを ぜんぶ 建てなおす（はたけは いちばん 小さく） */
    void resetFarm() {
        // Unlike ensure, keeps the same origin and world and only puts the smallest field and
        // every building back.
        if (origin == null || origin.getWorld() == null) return;
        level = 0;
        stuck.clear();
        changes = "";
        build();
    }

    /* ───────── 1日の 成長 ───────── */

    /** 日が かわって いたら 1日ぶん そだてる。そだてたら true */
    boolean advanceIfNewDay() {
        String d = QuestPlugin.todayKey();
        // The day key makes the pass run at most once per day; calling it again on the same day
        // returns false without touching blocks.
        if (origin == null || origin.getWorld() == null || d.equals(day)) return false;
        day = d;
        stuck.clear();
        Map<String, Integer> grew = new LinkedHashMap<>();
        Map<Block, Material> spores = new LinkedHashMap<>();
        // Skips the fence ring and scans from the ground (dy -1) up to two blocks above it, enough
        // for stems, stalk bases and mushrooms.
        for (int i = 1; i < W - 1; i++) for (int j = 1; j < D - 1; j++)
            for (int dy = -1; dy <= 2; dy++) grow(blk(i, dy, j), grew, spores);
        // New mushrooms are placed only after the scan, so a mushroom placed in this pass cannot
        // be grown again in the same pass.
        spores.forEach((t, m) -> {
            t.setType(m, false);
            grew.merge("mushroom", 1, Integer::sum);
        });
        // 水そう：えさが あって あいて いれば さかなが 1ぴき ふえる
        countTank();
        Tank t = tank;
        // Breeding needs at least one food block, two fish and room. It adds exactly one fish, a
        // copy of the first fish found, placed where that fish is.
        if (t.food() > 0 && t.fish() >= 2 && t.room() > 0) {
            for (Entity e : tankEntities()) {
                if (!(e instanceof Fish)) continue;
                origin.getWorld().spawnEntity(e.getLocation(), e.getType());
                grew.merge("fish", 1, Integer::sum);
                break;
            }
        }
        // The summary is rebuilt each pass from grew and stuck, so changesJson always describes
        // only the latest day.
        StringBuilder sb = new StringBuilder();
        grew.forEach((k, n) -> change(sb, k, n));
        if (!stuck.isEmpty()) change(sb, "stuck", stuck.size());
        changes = sb.toString();
        countPlanted();
        plugin.getLogger().info("[farm] 🌱 " + d + " の 成長: " + grew + "（そだたなかった " + stuck.size() + "）");
        return true;
    }

    /**
     * Looks the name and icon up in PLANTS first, then in the ship and food tables. For example
     * ("wheat", 3) appends {"key":"wheat","icon":"🌾","name":"ムギ","n":3}.
     */
    private static void change(StringBuilder sb, String key, int n) {
        Plant p = null;
        for (Plant x : PLANTS) if (x.key().equals(key)) p = x;
        String icon = "stuck".equals(key) ? "🌱" : p != null ? p.icon() : shipIcon(key);
        String name = "stuck".equals(key) ? "そだたなかった" : p != null ? p.name() : shipName(key);
        sb.append(sb.length() > 0 ? "," : "").append("{\"key\":\"").append(QuestPlugin.esc(key))
          .append("\",\"icon\":\"").append(QuestPlugin.esc(icon)).append("\",\"name\":\"").append(QuestPlugin.esc(name))
          .append("\",\"n\":").append(n).append('}');
    }

    /** いちばん さいごの 日に かわった もの（"changes":[…] の 中み） */
    String changesJson() { return changes; }

    private static final BlockFace[] SIDES = {BlockFace.NORTH, BlockFace.EAST, BlockFace.SOUTH, BlockFace.WEST};

    /**
     * Handles one block by its kind and adds to grew what actually changed; mushroom spreading is
     * only queued in spores for the caller to place.
     */
    private void grow(Block b, Map<String, Integer> grew, Map<Block, Material> spores) {
        int k = kind(b.getType());
        switch (k) {
            case 17, 18, 19, 20 -> {   // ムギ・にんじん・じゃがいも・ビーツは つぎの 日に みのる
                // Crops of kinds 17 to 20 grow only on ground of kind 7. On any other ground they
                // are listed as stuck and do not ripen.
                if (kind(b.getRelative(0, -1, 0).getType()) != 7) { stuck(b); return; }
                // ripen returns false for a crop that is already ripe, so a ripe crop is not
                // counted again on later days.
                if (ripen(b)) grew.merge(HARVEST[k], 1, Integer::sum);
            }
            case 21, 22, 23, 24 -> {   // くきは のびきって となりに ｜実《み》が なる
                ripen(b);
                // Kinds 21 and 23 bear melons and kinds 22 and 24 bear pumpkins; 23 and 24 are the
                // stems that have a facing.
                Material fruit = k == 21 || k == 23 ? Material.MELON : Material.PUMPKIN;
                // A stem already facing its own fruit is left alone, so one stem never bears two
                // fruits.
                if (k >= 23 && b.getBlockData() instanceof Directional d
                        && b.getRelative(d.getFacing()).getType() == fruit) return;   // もう ｜実《み》が ある
                // The count goes under the fruit block's own harvest key; a stem with no free soil
                // beside it is recorded as stuck.
                if (bearFruit(b, fruit)) grew.merge(HARVEST[kind(fruit)], 1, Integer::sum);
                else stuck(b);
            }
            case 25, 26, 27 -> {       // サトウキビ・サボテン・タケは ねもとから 1だん のびる
                // Only the bottom block of a column runs this code, so each column grows at most
                // one block per day however tall it is.
                if (b.getRelative(0, -1, 0).getType() == b.getType()) return;
                if (!rooted(b, k)) { stuck(b); return; }
                Block top = b;
                int h = 1;
                // h ends as the column's height; for example a 2-high cane ends with h = 2 and top
                // on the upper block.
                for (; top.getRelative(0, 1, 0).getType() == b.getType(); h++) top = top.getRelative(0, 1, 0);
                Block up = top.getRelative(0, 1, 0);
                // Bamboo stops at 6 blocks and the others at 3, and a column grows only into air.
                // For example a 2-high cane becomes 3 high, then stops.
                if (h < (k == 27 ? 6 : 3) && up.getType() == Material.AIR) {
                    up.setType(b.getType(), false);
                    grew.merge(HARVEST[k], 1, Integer::sum);
                }
            }
            case 28 -> {               // なえは 木に なる
                // The sapling is removed first so the tree can grow on its square; if no tree
                // grows it is put back and marked stuck.
                b.setType(Material.AIR, false);
                if (b.getWorld().generateTree(b.getLocation(), TreeType.TREE)) grew.merge("oak", 1, Integer::sum);
                else { b.setType(Material.OAK_SAPLING, false); stuck(b); }
            }
            // A mushroom spreads to the first side square that is air and stands on ground of kind
            // 5; at most one new mushroom is added per mushroom per day.
            case 31, 32 -> {           // きのこは となりの ポドゾルに 1つ ふえる（おくのは ぜんぶ 見おわってから）
                for (BlockFace f : SIDES) {
                    Block t = b.getRelative(f);
                    if (t.getType() != Material.AIR || kind(t.getRelative(0, -1, 0).getType()) != 5) continue;
                    spores.put(t, b.getType());
                    break;
                }
            }
            default -> {}
        }
    }

    private void stuck(Block b) { stuck.add(new int[]{b.getX(), b.getY(), b.getZ()}); }

    /**
     * Jumps straight to the maximum age in one call; blocks without an age or already at maximum
     * are left unchanged.
     */
    private static boolean ripen(Block b) {
        if (!(b.getBlockData() instanceof Ageable a) || a.getAge() >= a.getMaximumAge()) return false;
        a.setAge(a.getMaximumAge());
        b.setBlockData(a, false);
        return true;
    }

    /** くきの となりの つちの 上に ｜実《み》を おく。おけなければ false */
    private static boolean bearFruit(Block stem, Material fruit) {
        for (BlockFace f : SIDES) {
            Block t = stem.getRelative(f);
            int g = kind(t.getRelative(0, -1, 0).getType());
            if (t.getType() != Material.AIR || g < 1 || g > 8) continue;
            t.setType(fruit, false);
            stem.setType(fruit == Material.MELON ? Material.ATTACHED_MELON_STEM : Material.ATTACHED_PUMPKIN_STEM, false);
            if (stem.getBlockData() instanceof Directional d) {
                d.setFacing(f);
                stem.setBlockData(d, false);
            }
            return true;
        }
        return false;
    }

    /** サトウキビは 水の となり、サボテンは すなの 上で まわりが あいて いること */
    private static boolean rooted(Block b, int k) {
        Block g = b.getRelative(0, -1, 0);
        if (k == 25) {
            for (BlockFace f : SIDES) if (kind(g.getRelative(f).getType()) == 13) return true;
            return false;
        }
        if (k == 26) {
            if (g.getType() != Material.SAND && g.getType() != Material.RED_SAND) return false;
            for (BlockFace f : SIDES) if (!b.getRelative(f).getType().isAir()) return false;
        }
        return true;
    }

    /** そだたなかった ところ（さいごの 日） */
    List<Location> stuckSpots() {
        List<Location> out = new ArrayList<>();
        if (origin == null || origin.getWorld() == null) return out;
        for (int[] s : stuck) out.add(new Location(origin.getWorld(), s[0], s[1], s[2]));
        return out;
    }

    /** 農場の 外で、｜実《み》が なくなったのに くっついた ままの くきを もとに もどす */
    int rescueStemsAround(Location at, int r) {
        if (at == null || at.getWorld() == null) return 0;
        int n = 0;
        for (int x = at.getBlockX() - r; x <= at.getBlockX() + r; x++)
            for (int z = at.getBlockZ() - r; z <= at.getBlockZ() + r; z++)
                for (int y = at.getBlockY() - 3; y <= at.getBlockY() + 3; y++) {
                    Block b = at.getWorld().getBlockAt(x, y, z);
                    int k = kind(b.getType());
                    if (k != 23 && k != 24) continue;
                    Material fruit = k == 23 ? Material.MELON : Material.PUMPKIN;
                    if (!(b.getBlockData() instanceof Directional d) || b.getRelative(d.getFacing()).getType() == fruit
                            || inside(b.getLocation())) continue;
                    b.setType(k == 23 ? Material.MELON_STEM : Material.PUMPKIN_STEM, false);
                    if (b.getBlockData() instanceof Ageable a) {
                        a.setAge(a.getMaximumAge());
                        b.setBlockData(a, false);
                    }
                    n++;
                }
        return n;
    }

    /* ───────── とれた もの ───────── */

    /** さくの 中で みのった ものを とったら そうこへ */
    @EventHandler(ignoreCancelled = true)
    public void onHarvest(BlockBreakEvent e) {
        Block b = e.getBlock();
        int k = kind(b.getType());
        if (HARVEST[k] == null || !inside(b.getLocation())) return;
        // もち物を おいて こわしても とれた ことに しない：みのった 作物、くきに なった ｜実《み》、のびた ぶんだけ
        if (k >= 17 && k <= 20 && (!(b.getBlockData() instanceof Ageable a) || a.getAge() < a.getMaximumAge())) return;
        // A melon or pumpkin counts only if an attached stem next to it faces it, so a fruit the
        // player placed yields nothing.
        if ((k == 29 || k == 30) && !onStem(b)) return;
        int n = 0;   // のびる ものは 上の ぶんも いっしょに とれる（おいた ものは かぞえない）
        // Breaking the base of a growing column takes the whole column, but the base itself counts
        // only when the player placed it. For example breaking the base of a built 3-high cane
        // gives -1 + 3 = 2.
        if ((k <= 15 || (k >= 25 && k <= 27)) && !HARVEST[k].equals(HARVEST[kind(b.getRelative(0, -1, 0).getType())])
                && !placed.contains(b)) n--;
        // Walks upward while the blocks share the harvest key. Each block is either removed from
        // placed or counted, so placed blocks never count and are forgotten once broken.
        for (Block u = b; HARVEST[k].equals(HARVEST[kind(u.getType())]); u = u.getRelative(0, 1, 0)) if (!placed.remove(u)) n++;
        // With nothing gained, the farm is still saved because placed may have changed.
        if (n > 0) gain(e.getPlayer(), HARVEST[k], n);
        else plugin.saveFarm();   // what was placed is no longer kept
    }

    /** さくの 中に おいた コンブ・サトウキビ・サボテン・タケ・きのこを おぼえておく（作物と ｜実《み》は 上で 見分ける） */
    @EventHandler(ignoreCancelled = true)
    public void onPlace(BlockPlaceEvent e) {
        int k = kind(e.getBlock().getType());
        // Only kelp, cane, cactus, bamboo and mushrooms are remembered. Crops and fruits need no
        // record, because onHarvest checks their age or their stem instead.
        if (HARVEST[k] != null && (k <= 15 || k >= 25) && k != 29 && k != 30 && inside(e.getBlock().getLocation())) {
            placed.add(e.getBlock());
            plugin.saveFarm();
        }
    }

    /**
     * The fruit belongs to a stem when the stem's position plus its facing offset lands on the
     * fruit's x and z.
     */
    private static boolean onStem(Block fruit) {
        for (BlockFace f : SIDES) {
            Block s = fruit.getRelative(f);
            int k = kind(s.getType());
            if ((k == 23 || k == 24) && s.getBlockData() instanceof Directional d
                    && s.getX() + d.getFacing().getModX() == fruit.getX() && s.getZ() + d.getFacing().getModZ() == fruit.getZ()) return true;
        }
        return false;
    }

    /** 水そうの さかなを バケツで すくったら そうこへ */
    @EventHandler(ignoreCancelled = true)
    public void onBucketFish(PlayerBucketEntityEvent e) {
        if (e.getEntity() instanceof Fish f && !f.isFromBucket() && inside(e.getEntity().getLocation())) gain(e.getPlayer(), "fish", 1);
    }

    /** さくの 中の 作物と ｜実《み》は ふつうには そだたない（つぎの 日に advanceIfNewDay で） */
    @EventHandler(ignoreCancelled = true)
    public void onGrow(BlockGrowEvent e) {
        int k = kind(e.getNewState().getType());
        if ((k >= 17 && k <= 24 || k == 29 || k == 30) && inside(e.getBlock().getLocation())) e.setCancelled(true);
    }

    /**
     * Also saves the farm and shows the new stock on the player's action bar. tagged() is the path
     * that adds items without saving.
     */
    private void gain(Player p, String key, int n) {
        unsold.merge(key, n, Integer::sum);
        harvested.add(key);
        harvestCount += n;
        plugin.saveFarm();
        p.sendActionBar(Component.text("§a🧺 " + shipIcon(key) + " " + shipName(key) + " +" + n + unitPlain(key)
                + " §7（そうこに " + stock(key) + unitPlain(key) + "・こうじょうで ⭐に なります）"));
    }

    /** いちど でも とれた しゅるい */
    Collection<String> harvested() { return harvested; }
    int harvestCount() { return harvestCount; }
    static int harvestTotal() { return HARVESTS.size(); }

    /* ───────── チェスト・ミツバチ・水そう ───────── */

    private static final Map<Material, Integer> SEEDS = Map.of(Material.WHEAT_SEEDS, 16, Material.CARROT, 8,
            Material.POTATO, 8, Material.BEETROOT_SEEDS, 8, Material.MELON_SEEDS, 4, Material.PUMPKIN_SEEDS, 4);
    private static final Map<Material, Integer> FEED = Map.of(Material.WHEAT, 16, Material.SUGAR_CANE, 4,
            Material.CACTUS, 2, Material.BAMBOO, 4, Material.OAK_SAPLING, 2, Material.KELP, 4);

    /** 入口の チェストに たねと えさを たしておく */
    void stockChests() {
        if (origin == null || origin.getWorld() == null) return;
        fillChest(blk(SEED_X, 0, 1), SEEDS);
        fillChest(blk(FEED_X, 0, 1), FEED);
    }

    /**
     * Counts every stack of the material in the chest and adds only the difference. For example 10
     * wheat seeds present and a target of 16 adds 6. Blocks that are not containers are skipped.
     */
    private static void fillChest(Block b, Map<Material, Integer> want) {
        if (!(b.getState() instanceof org.bukkit.block.Container box)) return;
        Inventory inv = box.getInventory();
        want.forEach((m, n) -> {
            int have = 0;
            for (int s = 0; s < inv.getSize(); s++) {
                ItemStack it = inv.getItem(s);
                if (it != null && it.getType() == m) have += it.getAmount();
            }
            if (have < n) inv.addItem(new ItemStack(m, n - have));
        });
    }

    /** すばこの まわりの ミツバチを BEES ひきに もどす */
    void ensureBees() {
        if (origin == null || origin.getWorld() == null) return;
        // A point near the first hive: one and a half blocks east of it and two and a half blocks
        // south of it, one block above the ground.
        Location h = loc(NESTS[0][0] + 1.5, 1, NESTS[0][1] + 2.5);
        int have = 0;
        // Counts bees within 6 × 4 × 6 of that point and spawns only the missing ones up to BEES,
        // so calling it repeatedly never goes above four bees nearby.
        for (Entity e : origin.getWorld().getNearbyEntities(h, 6, 4, 6)) if (e.getType() == EntityType.BEE) have++;
        for (int n = have; n < BEES; n++) origin.getWorld().spawnEntity(h, EntityType.BEE);
    }

    /** すばこに ｜光《ひかり》の つぶ（はちみつが たまるほど 多く） */
    void hiveHint() {
        if (origin == null || origin.getWorld() == null) return;
        // Each hive gets 1 + hive.level() particles, using the snapshot from the last countHive.
        for (int[] n : NESTS)
            origin.getWorld().spawnParticle(Particle.HAPPY_VILLAGER, loc(n[0] + 0.5, 1.3, n[1] + 0.5),
                    1 + hive.level(), 0.3, 0.2, 0.3, 0);
    }

    /** すばこ・はちみつ・ハチ・花を 数える。いっぱいの すばこの はちみつは そうこへ */
    void countHive() {
        if (origin == null || origin.getWorld() == null) return;
        int nests = 0, lv = 0, flowers = 0, honey = 0;
        // The hive area is columns 33 to 39 and rows 26 to 34 at ground-top height. Hives (kinds
        // 11 and 12) are counted there, and every other block is checked for the flower tag.
        for (int i = 33; i < W - 1; i++) for (int j = 26; j <= 34; j++) {
            Block b = blk(i, 0, j);
            switch (kind(b.getType())) {
                case 11, 12 -> {
                    nests++;
                    if (!(b.getBlockData() instanceof Beehive bh)) continue;
                    // A full hive is emptied and counted as one honey. lv is therefore read after
                    // emptying, which leaves 0 for that hive.
                    if (bh.getHoneyLevel() >= bh.getMaximumHoneyLevel()) {
                        honey++;
                        bh.setHoneyLevel(0);
                        b.setBlockData(bh, false);
                    }
                    lv = Math.max(lv, bh.getHoneyLevel());
                }
                default -> { if (Tag.FLOWERS.isTagged(b.getType())) flowers++; }
            }
        }
        int bees = 0;
        // Bees are counted around a second point, the centre of the hive area, within 5 × 4 × 6.
        for (Entity e : origin.getWorld().getNearbyEntities(loc(36.5, 1, 30.5), 5, 4, 6)) if (e.getType() == EntityType.BEE) bees++;
        hive = new Hive(nests, lv, bees, flowers);
        // Honey goes straight into unsold and is saved at once; it is not part of SHIPS, so it is
        // used only by cook.
        if (honey > 0) {
            unsold.merge("honey", honey, Integer::sum);
            plugin.saveFarm();
            plugin.getLogger().info("[farm] 🍯 はちみつ +" + honey);
        }
    }

    Hive hive() { return hive; }
    Tank tank() { return tank; }

    /**
     * A box around the tank's centre, 5.5 × 2.5 × 3.5 blocks half-size; breeding, counting and
     * build all use the entities it finds.
     */
    private Collection<Entity> tankEntities() { return origin.getWorld().getNearbyEntities(loc(7.5, 1, 39.5), 5.5, 2.5, 3.5); }

    private void countTank() {
        int water = 0, food = 0, eggs = 0, fish = 0, adults = 0;
        // Scans the glass box and its sand strip, columns 2 to 12, rows 36 to 43, from the ground
        // to two blocks above it.
        for (int i = 2; i <= 12; i++) for (int j = 36; j <= 43; j++) for (int dy = -1; dy <= 2; dy++)
            switch (kind(blk(i, dy, j).getType())) {
                case 9, 10 -> eggs++;          // カエルと カメの たまご
                case 13 -> water++;
                case 14, 15, 16 -> food++;     // コンブ・シーピクルス
                default -> {}
            }
        for (Entity e : tankEntities()) {
            // Fish are counted first. Any other adult ageable entity in the box counts as an
            // adult, which includes mobs hatched from the eggs.
            if (e instanceof Fish) fish++;
            else if (e instanceof org.bukkit.entity.Ageable a && a.isAdult()) adults++;
        }
        // さかな 1ぴきに 水 10マス
        tank = new Tank(water, food, fish, eggs, adults, Math.max(0, water / 10 - fish));
    }

    /* ───────── どうぶつ ───────── */

    /** しゅっかタグが つけられる どうぶつ */
    static boolean taggable(EntityType t) { return animal(t) != 0; }

    /** 1とうで そうこに 入る こすう */
    static int tagYield(EntityType t) {
        // Kinds 1 and 2 (cow and pig, by the table) give 3 items per animal, kind 3 gives 2 and
        // kind 4 gives 1; any other entity gives 0.
        return switch (animal(t)) {
            case 1, 2 -> 3;   // うし・ぶた
            case 3 -> 2;      // ひつじ
            case 4 -> 1;      // にわとり
            default -> 0;
        };
    }

    /** 入る そうこの キー（農場の どうぶつで なければ null） */
    static String meatKey(EntityType t) {
        return switch (animal(t)) {
            case 1 -> "beef";
            case 2 -> "pork";
            case 3 -> "mutton";
            case 4 -> "chicken";
            default -> null;
        };
    }

    /* ───────── しゅっか ───────── */

    static Iterable<Ship> shippables() { return SHIPS.values(); }
    static Ship ship(String key) { return key == null ? null : SHIPS.get(key); }
    /**
     * An unknown key has rate 0, which every star calculation below treats as "cannot ship".
     */
    static int shipRate(String key) { Ship s = ship(key); return s == null ? 0 : s.rate(); }
    static int shipWorth(String key) { Ship s = ship(key); return s == null ? 0 : s.worth(); }
    /**
     * An unknown key falls into "crop", so its stock still shows up somewhere instead of vanishing
     * from a category.
     */
    static String shipCat(String key) { Ship s = ship(key); return s == null ? "crop" : s.cat(); }

    /** きょうの おすすめなら HOT ばい */
    static int shipMult(String key) {
        Ship s = ship(key);
        // At most one key per category is doubled on a given day, and dishes never are, because
        // hotKey leaves them out.
        return s != null && key.equals(hotKey(s.cat())) ? HOT : 1;
    }

    static String shipName(String key) {
        Ship s = ship(key);
        Foods.Food f = Foods.get(key);
        // Falls back to the Foods table and then to the raw key, so a name is always returned.
        return s != null ? s.name() : f != null ? f.ja() : key;
    }

    static String shipIcon(String key) {
        Ship s = ship(key);
        Foods.Food f = Foods.get(key);
        return s != null ? s.icon() : f != null ? f.emoji() : "";
    }

    static String unitPlain(String key) {
        // The unit chosen here also decides the reading shown by unitRuby.
        return switch (key == null ? "" : key) {
            case "wheat", "carrot", "sugarcane", "bamboo", "kelp", "milk" -> "ほん";
            case "fish" -> "ひき";
            default -> "こ";
        };
    }

    static String unitRuby(String key) {
        return switch (unitPlain(key)) {
            case "ほん" -> "｜本《ほん》";
            case "ひき" -> "｜匹《ひき》";
            default -> "｜個《こ》";
        };
    }

    /** カテゴリの きょうの おすすめ（日ごとに じゅんばん。料理は のぞく） */
    static String hotKey(String cat) {
        List<String> keys = new ArrayList<>();
        for (Ship s : SHIPS.values()) if (s.cat().equals(cat) && !isCook(s.key())) keys.add(s.key());
        // Rotates by the day number. The crop category has 10 non-dish keys, so day number 23
        // gives 23 mod 10 = 3, which is beetroot; a category with no keys gives null.
        return keys.isEmpty() ? null : keys.get(Math.floorMod(Daily.today().toEpochDay(), keys.size()));
    }

    /**
     * The live map: callers see every change and can change the stock themselves.
     */
    Map<String, Integer> unsold() { return unsold; }
    int stock(String key) { return unsold.getOrDefault(key, 0); }

    int unsoldCount() {
        int n = 0;
        for (int v : unsold.values()) n += v;
        return n;
    }

    /** どうぶつの にく・たまご・ようもうが そうこに とどいた */
    void tagged(String key, int n) { unsold.merge(key, n, Integer::sum); }

    /** あと なんこで ⭐が 1つ ふえるか */
    int toNextStar(String key) {
        int r = shipRate(key);
        // For example wheat at rate 6 with 8 in stock needs 6 - 8 % 6 = 4 more. An exact multiple
        // gives the full rate, not 0.
        return r <= 0 ? 0 : r - stock(key) % r;
    }

    /**
     * Smallest gap to the next star among keys that have stock; 0 means nothing is stocked.
     */
    int toNextStar() {
        int best = 0;
        for (Ship s : SHIPS.values()) {
            if (stock(s.key()) <= 0) continue;
            int n = toNextStar(s.key());
            if (best == 0 || n < best) best = n;
        }
        return best;
    }

    int shippableStars(String key) {
        int r = shipRate(key);
        // Integer division drops the leftover. For example 13 wheat on wheat's hot day gives 13 /
        // 6 = 2, × 1 × 2 = 4 stars.
        return r <= 0 ? 0 : stock(key) / r * shipWorth(key) * shipMult(key);
    }

    int shippableStars() {
        int n = 0;
        for (Ship s : SHIPS.values()) n += shippableStars(s.key());
        return n;
    }

    /** ⭐budget までで しゅっか できる こすう（ほかの えらんだ 品は かんがえない） */
    int planItems(String key, int budget) {
        int r = shipRate(key), per = shipWorth(key) * shipMult(key);
        if (r <= 0 || per <= 0 || budget <= 0) return 0;
        // Whole batches only: the smaller of what the stock allows and what the budget allows. For
        // example a cake (rate 1, worth 3) with 5 in stock and 7 stars of budget gives min(5, 2) ×
        // 1 = 2.
        return Math.min(stock(key) / r, budget / per) * r;
    }

    /** えらんだ 品の うち カテゴリ cat の ぶんを budget で わけあうと {⭐, こすう} */
    int[] plan(Set<String> pick, String cat, int budget) { return shipOut(pick, cat, budget, false); }

    /** ほんとうに しゅっかして そうこから へらし、えた ⭐を 返す */
    int ship(Set<String> pick, String cat, int budget) { return shipOut(pick, cat, budget, true)[0]; }

    /**
     * Walks SHIPS in insertion order, and each key gets the budget still left. Earlier keys are
     * filled first, so a later one may get nothing; plan and ship choose the same items because
     * they share this code.
     */
    private int[] shipOut(Set<String> pick, String cat, int budget, boolean really) {
        int stars = 0, items = 0;
        for (Ship s : SHIPS.values()) {
            if (!s.cat().equals(cat) || !pick.contains(s.key())) continue;
            int n = planItems(s.key(), budget - stars);
            if (n <= 0) continue;
            stars += n / s.rate() * s.worth() * shipMult(s.key());
            items += n;
            if (really) use(s.key(), n);
        }
        return new int[]{stars, items};
    }

    /**
     * Removes the key entirely when the stock reaches zero or below; a key with no stock is left
     * as it is.
     */
    private void use(String key, int n) { unsold.computeIfPresent(key, (k, v) -> v > n ? v - n : null); }

    /* ───────── 料理 ───────── */

    static Iterable<Cook> cooks() { return COOKS; }
    static Cook cookOf(String key) { return key == null ? null : COOK_OF.get(key); }
    static boolean isCook(String key) { return cookOf(key) != null; }

    /** そうこの ざいりょうで つくれる かず */
    int cookMax(String key) {
        Cook c = cookOf(key);
        if (c == null) return 0;
        int max = Integer.MAX_VALUE;
        // The smallest whole number of batches across all ingredients; a dish with an empty need
        // map would stay at Integer.MAX_VALUE.
        for (Map.Entry<String, Integer> e : c.need().entrySet()) max = Math.min(max, stock(e.getKey()) / e.getValue());
        return max;
    }

    /** たりない さいしょの ざいりょう（たりて いれば null） */
    String cookMissing(String key) {
        Cook c = cookOf(key);
        if (c == null) return null;
        // Checks ingredients in the need map's iteration order and returns the first one short of
        // one batch.
        for (Map.Entry<String, Integer> e : c.need().entrySet()) if (stock(e.getKey()) < e.getValue()) return e.getKey();
        return null;
    }

    boolean canHoney() { return stock("honey") >= HONEY; }

    /**
     * つくれる だけ つくる（はちみつで 2ばい）。できた ものは あした まで ねかせる。できた かずを 返す。
     */
    int cook(String key, boolean honey) {
        // Yesterday's batch is moved into unsold first, so today's batch joins a curing map that
        // has already been emptied.
        rollCuring();
        Cook c = cookOf(key);
        int n = cookMax(key);
        // Nothing is used up when honey is asked for but missing, so the call either cooks fully
        // or not at all.
        if (c == null || n <= 0 || (honey && !canHoney())) return 0;
        // Ingredients are used for n batches before honey doubles the output. For example 7 wheat
        // for bread gives n = 2 and uses 6; with honey it cures 4 loaves.
        for (Map.Entry<String, Integer> e : c.need().entrySet()) use(e.getKey(), e.getValue() * n);
        if (honey) {
            use("honey", HONEY);
            n *= 2;
        }
        curing.merge(key, n, Integer::sum);
        return n;
    }

    /** ねかせて いる 料理（あした できる） */
    Map<String, Integer> curing() { return curing; }

    /** 日が かわったら ねかせた 料理を そうこへ。おなじ 日に なんど よんでも かわらない */
    void rollCuring() {
        String d = QuestPlugin.todayKey();
        // Same-day calls return here, which is what makes repeated calls harmless.
        if (d.equals(curingDay)) return;
        curingDay = d;
        curing.forEach((k, v) -> unsold.merge(k, v, Integer::sum));
        curing.clear();
    }

    /* ───────── 建設 ───────── */

    private void build() {
        // Flattens first and then places blocks. Counting and fish spawning come after the tank is
        // built, and the chests are stocked only after they exist.
        World w = origin.getWorld();
        int ox = origin.getBlockX(), oy = origin.getBlockY(), oz = origin.getBlockZ();
        // Flattens two blocks beyond the fence on every side, the same margin siteBox reports.
        Terrain.flatten(w, ox - 2, oz - 2, W + 4, D + 4, oy, 12, 4, Material.GRASS_BLOCK, Material.DIRT);
        // さく（南の まんなかに 入口）と まきばの さく
        for (int i = 0; i < W; i++) for (int j = 0; j < D; j++) {
            // The outer ring is fence with the gate at (CX, 0). Column 15 and row 35 fence off the
            // pasture corner, with its gate where row 35 meets column 27.
            if (i == 0 || j == 0 || i == W - 1 || j == D - 1) fence(i, j, i == CX && j == 0);
            else if ((i == 15 && j >= 35) || (j == 35 && i >= 15)) fence(i, j, i == 27);
        }
        // A path along the gate column from the gate to the row just before the field.
        fill(CX, CX, -1, 1, FZ - 1, Material.DIRT_PATH);
        retillField();
        // みずべ：水路の りょうがわの すなに サトウキビ
        fill(4, 6, -1, 26, 33, Material.SAND);
        fill(5, 5, -1, 26, 33, Material.WATER);
        // Canes stand on both sand strips beside the single water column, staggered by one row.
        for (int j = 27; j <= 31; j += 2) {
            set(4, 0, j, Material.SUGAR_CANE);
            set(6, 0, j + 1, Material.SUGAR_CANE);
        }
        // すなば：サボテンは となりを あける
        fill(10, 16, -1, 26, 33, Material.SAND);
        // Cacti stand only on odd squares whose coordinates sum to a multiple of 4, so no two
        // touch, as rooted requires.
        for (int i = 11; i <= 15; i += 2) for (int j = 27; j <= 31; j += 2)
            if ((i + j) % 4 == 0) set(i, 0, j, Material.CACTUS);
        // はやし
        for (int j = 27; j <= 31; j += 2) set(19, 0, j, Material.BAMBOO);
        set(23, 0, 27, Material.OAK_SAPLING);
        set(23, 0, 33, Material.OAK_SAPLING);
        // きのこごや：ポドゾルの ゆかと やね
        fill(28, 31, -1, 27, 31, Material.PODZOL);
        // The roof is three blocks above the ground over the podzol floor, held by four log corner
        // posts, which keeps the mushrooms in shade.
        fill(27, 32, 3, 26, 32, Material.DARK_OAK_PLANKS);
        for (int[] c : new int[][]{{27, 26}, {32, 26}, {27, 32}, {32, 32}})
            for (int dy = 0; dy < 3; dy++) set(c[0], dy, c[1], Material.DARK_OAK_LOG);
        set(29, 0, 28, Material.RED_MUSHROOM);
        set(30, 0, 30, Material.RED_MUSHROOM);
        set(28, 0, 30, Material.BROWN_MUSHROOM);
        set(31, 0, 28, Material.BROWN_MUSHROOM);
        // はちの す：すばこと 花ばたけ
        for (int[] n : NESTS) face(n[0], 0, n[1], Material.BEEHIVE, BlockFace.SOUTH);
        Material[] fl = {Material.DANDELION, Material.POPPY, Material.CORNFLOWER, Material.OXEYE_DAISY};
        // Flowers fill every other square in a checkerboard, and the flower type cycles through fl
        // along each diagonal.
        for (int i = 34; i < W - 1; i++) for (int j = 29; j <= 33; j++)
            if ((i + j) % 2 == 0) set(i, 0, j, fl[(i + j) / 2 % fl.length]);
        // 水そう：ガラスの はこに 水・コンブ・シーピクルス・カエルの たまご、すなはまに カメの たまご
        for (int i = 2; i <= 12; i++) for (int j = 36; j <= 42; j++) {
            // The box's outer squares are glass to the full height. Inside are two layers of water
            // with air on top, all standing on sand.
            boolean rim = i == 2 || i == 12 || j == 36 || j == 42;
            set(i, -1, j, Material.SAND);
            for (int dy = 0; dy <= 2; dy++) set(i, dy, j, rim ? Material.GLASS : dy < 2 ? Material.WATER : Material.AIR);
        }
        for (int[] k : new int[][]{{4, 38}, {10, 40}, {6, 41}}) {
            set(k[0], 0, k[1], Material.KELP_PLANT);
            set(k[0], 1, k[1], Material.KELP);
        }
        set(8, 0, 37, Material.SEA_PICKLE);
        set(6, 2, 39, Material.FROGSPAWN);
        fill(3, 11, -1, 43, 43, Material.SAND);
        set(5, 0, 43, Material.TURTLE_EGG);
        set(9, 0, 43, Material.TURTLE_EGG);
        // 入口の チェストと かんばん
        face(SEED_X, 0, 1, Material.CHEST, BlockFace.NORTH);
        face(FEED_X, 0, 1, Material.CHEST, BlockFace.NORTH);
        sign(17, 1, "🌾 のうじょう", "たねは チェスト", "つちを 右クリック", "そだつのは あした");
        // One sign position per zone from ZONES[1] onward; this array must stay as long as ZONES
        // minus one.
        int[][] at = {{5, 25}, {13, 25}, {21, 25}, {29, 25}, {36, 25}, {7, 35}, {26, 34}};
        for (int z = 1; z < ZONES.length; z++) {
            // Each sign holds the zone title and then its plants; lines beyond the fourth are
            // dropped and shorter lists are padded with blank lines.
            List<String> ln = new ArrayList<>(List.of(ZONES[z].icon() + " " + QuestPlugin.plainJa(ZONES[z].name())));
            for (Plant p : PLANTS) if (p.zone().equals(ZONES[z].key())) ln.add(p.icon() + " " + p.name());
            while (ln.size() < 4) ln.add("");
            sign(at[z - 1][0], at[z - 1][1], ln.get(0), ln.get(1), ln.get(2), ln.get(3));
        }
        countPlanted();
        // Seeds two cod and one tropical fish only when countPlanted's tank count found none, so a
        // rebuild does not add fish to a stocked tank.
        if (tank.fish() == 0)
            for (int n = 0; n < 3; n++) w.spawnEntity(loc(5.5 + 2 * n, 0.5, 39.5), n < 2 ? EntityType.COD : EntityType.TROPICAL_FISH);
        stockChests();
        ensureBees();
        plugin.getLogger().info("[farm] 🌾 農場を建てた @" + ox + "," + oy + "," + oz);
    }

    /**
     * Sets the block without physics, so nearby blocks are not updated and nothing pops off while
     * the farm is still half built.
     */
    private void set(int i, int dy, int j, Material m) { blk(i, dy, j).setType(m, false); }

    private void fill(int i0, int i1, int dy, int j0, int j1, Material m) {
        for (int i = i0; i <= i1; i++) for (int j = j0; j <= j1; j++) set(i, dy, j, m);
    }

    /** さくは となりと つながるよう ものりを はたらかせて おく */
    private void fence(int i, int j, boolean gate) {
        // Unlike set, applies physics so each fence post joins with its neighbours as they are
        // placed.
        blk(i, 0, j).setType(gate ? Material.OAK_FENCE_GATE : Material.OAK_FENCE, true);
    }

    private void face(int i, int dy, int j, Material m, BlockFace f) {
        Block b = blk(i, dy, j);
        b.setType(m, false);
        if (b.getBlockData() instanceof Directional d) {
            d.setFacing(f);
            b.setBlockData(d, false);
        }
    }

    /** 南（入口）を 向いた オークの 立てかんばん */
    private void sign(int i, int j, String l1, String l2, String l3, String l4) {
        Block s = blk(i, 0, j);
        s.setType(Material.OAK_SIGN, false);
        // Rotation NORTH is used so the sign faces the entrance side, and the text is written to
        // the front side only.
        if (s.getBlockData() instanceof Rotatable r) {
            r.setRotation(BlockFace.NORTH);
            s.setBlockData(r, false);
        }
        if (s.getState() instanceof org.bukkit.block.Sign sg) {
            org.bukkit.block.sign.SignSide side = sg.getSide(org.bukkit.block.sign.Side.FRONT);
            String[] t = {l1, l2, l3, l4};
            for (int n = 0; n < 4; n++) side.setLine(n, t[n]);
            // The sign text is written without forcing a block change and without physics updates.
            sg.update(false, false);
        }
    }
}
