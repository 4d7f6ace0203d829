package com.ralvilia.quest;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.bukkit.Bukkit;
import org.bukkit.Color;
import org.bukkit.FireworkEffect;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.Particle;
import org.bukkit.Sound;
import org.bukkit.World;
import org.bukkit.entity.Firework;
import org.bukkit.entity.Player;
import org.bukkit.entity.TNTPrimed;
import org.bukkit.event.Listener;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.FireworkMeta;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitRunnable;
import org.bukkit.util.Vector;

public class QuestPlugin extends JavaPlugin implements Listener {

    static final class Spec {
        String structure, color;
        String roofStyle = "pointy";
        String roofColor = null;
        String flag = null;
        boolean big;
        int taller = 0, longer = 0, floors = 0; // modify amendments
        World world; int x, y, z; // where it stands
        /**
         * Set by riseBuild before the finish effects read it.
         */
        int[] box; // placed box: minX, minY, minZ, maxX, maxY, maxZ
        boolean walk; // show the build around once it has risen
    }

    Spec last;
    BuildUndo buildUndo = enUndo;

    ProgDraft progDraft;
    ProgIR.Build progLastBuild; // 直近の実行結果
    List<ProgIR.Cmd> progProgram; // 直近の設計図
    /**
     * Empty until a run stores its functions.
     */
    Map<String, List<ProgIR.Cmd>> progUserFuncs = Map.of();

    /**
     * チャットの言葉と同じ印（hat）を 下書きから探し、その設計図を実行する。
     * 戻り値=印が見つかったか（見つからない・読めないなら false）。
     */
    private boolean progChatRun(String text) {
        String draft = progDraft.get("prog:free");
        if (draft == null || draft.isEmpty()) return false;
        Object root;
        List<ProgIR.Cmd> body;
        Map<String, List<ProgIR.Cmd>> funcs;
        boolean here, machi;
        try {
            root = ProgJson.parse(draft);
            if (!(root instanceof Map<?, ?> m)) return false;
            Object hats = m.get("hats");
            if (!(hats instanceof List<?> hl)) return false;
            Object found = null;
            // Hats match on exact, case-sensitive equality with their "cmd" text, and the first
            // match wins when two hats share the same text.
            for (Object h : hl) { if (h instanceof Map<?, ?> hm && text.equals(String.valueOf(hm.get("cmd")))) { found = h; break; } }
            if (found == null) return false; // 未登録の印＝当てはめる印が無い
            Object cmds = ((Map<?, ?>) found).get("cmds");
            Map<String, Object> fm = new LinkedHashMap<>();
            // Functions without a name are dropped. If two share a name, the later one replaces
            // the earlier one.
            if (m.get("funcs") instanceof List<?> fl) for (Object f : fl) if (f instanceof Map<?, ?> f2 && f2.get("name") != null) fm.put(String.valueOf(f2.get("name")), f2.get("cmds"));
            ProgIR.Loaded loaded = ProgIR.parseAll(cmds, fm);
            body = loaded.main(); funcs = loaded.funcs();
            String where = String.valueOf(m.get("where"));
            // "here", "hand" and "item" all build at the player and "machi" builds in the town
            // plot. Anything else, including a missing key (read as "null"), falls through to the
            // plaza.
            here = "here".equals(where) || "hand".equals(where) || "item".equals(where); machi = "machi".equals(where);
        } catch (RuntimeException ex) { getLogger().warning("[prog] 💬 チャットコマンドの下書きが読めなかった: " + ex); return false; }
        // An empty hat still returns true: the text matched a hat, so it counts as handled, and
        // only a notice goes to the first online player.
        if (body.isEmpty()) { schedule(() -> { Player p = getServer().getOnlinePlayers().stream().findFirst().orElse(null); if (p != null) p.sendMessage("§e💬 「" + text + "」の 中に めいれいが ありません"); }); return true; }
        // Fixed copies captured by the scheduled task.
        boolean atMe = here, atMachi = machi; List<ProgIR.Cmd> prog = body; Map<String, List<ProgIR.Cmd>> fns = funcs;
        schedule(() -> {
            ProgIR.Build built;
            try { built = ProgIR.run(prog, fns); }
            catch (ProgIR.Runaway r) {
                Player p = getServer().getOnlinePlayers().stream().findFirst().orElse(null);
                if (p != null) p.sendMessage("§c💬 " + (r.getMessage() == null ? "くりかえしが おわらないよ" : r.getMessage() + "よ"));
                return;
            }
            // The last program, functions and result are stored only after a run completes, so a
            // runaway loop leaves the previous ones in place.
            progProgram = prog; progUserFuncs = fns; progLastBuild = built;
            getLogger().info("[prog] 💬 チャットコマンド \"" + text + "\" で " + built.blocks.size() + " ブロック（" + (atMe ? "🧍ここから" : atMachi ? "🏘️町の区画" : "🏙️広場") + "）");
            startProg(built, false, false, atMe, atMachi);
            wakeLater(built);
        });
        return true;
    }

    private void dispatch(Parser.Action a, String typed) {
        // a specific item name wins for item|food|unknown (needs ≥2 content words)
        Material specific = ("food".equals(a.verb()) || "item".equals(a.verb()) || "unknown".equals(a.verb())) ? specificItem(typed) : null;
        if (specific != null) {
            giveMaterial(specific);
            return;
        }
        switch (a.verb()) {
            case "emote" -> emote(a.character(), a.emotion());
            case "spawn" -> spawnMany(a);
            case "move" -> moveChar(a.character(), a.move());
            case "weather" -> setWeather(a.structure());
            case "food" -> giveFood(a.structure());
            case "item" -> giveItem(a.structure());
            // Without an earlier build there is nothing to amend, and the request is ignored.
            case "modify" -> { if (last != null) applyModify(a); } // amends the last build
            case "unknown" -> {
                Material g = resolveItem(typed);
                if (g != null)
                    giveMaterial(g); // no template, but maybe a real item
            }
            // Every verb not listed above is handled as a build.
            default -> runBuild(a);
        }
    }

    private void riseBuild(Spec s, boolean grand) {
        Player p = Bukkit.getOnlinePlayers().stream().findFirst().orElse(null);
        World w = s.world;
        int bx = s.x,
                by = s.y,
                bz = s.z;
        Templates.Opts o = new Templates.Opts();
        o.big = s.big;
        o.roofStyle = s.roofStyle;
        o.taller = s.taller;
        o.longer = s.longer;
        o.flag = s.flag;
        o.floors = s.floors;
        List<Templates.Cell> cells = Templates.get(s.structure, o);
        if (cells.isEmpty()) return;
        // The bounds start at 0, so the box always contains the origin (bx, bz) even when every
        // cell lies to one side of it.
        int minX = 0, minZ = 0, maxX = 0, maxY = 0, maxZ = 0;
        var byLayer = new HashMap<Integer, List<Templates.Cell>>();
        for (var c : cells) {
            minX = Math.min(minX,c.x());
            maxX = Math.max(maxX,c.x());
            minZ = Math.min(minZ,c.z());
            maxZ = Math.max(maxZ,c.z());
            maxY = Math.max(maxY,c.y());
            byLayer.computeIfAbsent(c.y(), k -> new ArrayList<>()).add(c);
        }
        // Box example: cells x -2..3 with bx=100 give x 98..103. The bottom is always by, because
        // layers are placed from 0 up to maxY.
        s.box =
                new int[] {
                    bx + minX, by, bz + minZ,
                    bx + maxX, by + maxY, bz + maxZ
                };
        Terrain.evacuate(w, bx + minX - 1, bz + minZ - 1, bx + maxX + 1, bz + maxZ + 1, 1);
        // record everything the rising build can touch (one ring wider, and down to the flattened ground)
        // so Undo can put it back
        int fx = bx + minX - 1, fz = bz + minZ - 1, fw = maxX - minX + 3, fd = maxZ - minZ + 3, fup = maxY + 2;
        // Every block the rise can change is noted here, before the first tick flattens anything,
        // from nine layers below the base up to one above the roof.
        for (int ux = fx; ux < fx + fw; ux++)
            for (int uz = fz; uz < fz + fd; uz++)
                for (int uy = by - 9; uy < by + fup; uy++)
                    buildUndo.ledger.note(w.getBlockAt(ux, uy, uz));
        // Centre of the box's middle block. The +0.5 moves from the block corner to its centre.
        var centre = new Location(w, bx + (minX + maxX) / 2.0 + 0.5, by, bz + (minZ + maxZ) / 2.0 + 0.5);
        // Particle spread is at least 1.2, so narrow builds still get a visible cloud.
        double spread = Math.max(1.2, (maxX - minX) / 2.0 + 0.5);
        long startDelay = 2;
        // Countdown titles 5..1 show at ticks 60, 80, 100, 120 and 140, after the opening title's
        // 63 ticks. The pitch climbs from 0.7 to 1.42.
        if (grand && p != null) { // grand builds get a title and a countdown
            p.sendTitle("✨ じゅもん はつどう！ ✨", "マイクラの がめんに もどってください！", 3, 60, 10);
            w.playSound(centre, Sound.BLOCK_BEACON_ACTIVATE, 1f, 1f);
            w.playSound(centre, Sound.BLOCK_ENCHANTMENT_TABLE_USE, 1f, 0.8f);
            for (int cd = 5; cd >= 1; cd--) {
                final int n = cd;
                getServer()
                        .getScheduler()
                        .runTaskLater(
                                this, () -> {
                                    // The player may have left during the seconds of the
                                    // countdown.
                                    if (!p.isValid()) return;
                                     p.sendTitle("§e" + n, n == 1 ? "GO!" : "", 0, 25, 5);
                                     p.playSound( p.getLocation(), Sound.BLOCK_NOTE_BLOCK_PLING, 1f, 0.7f + (5 - n) * 0.18f);
                }, 60 + (5 - cd) * 20L);
            }
            // The first layer comes 30 ticks after "GO!" at tick 140.
            startDelay = 170;
        } else {
            w.spawnParticle( Particle.ENCHANT, centre.clone().add(0, 0.6, 0), 18, spread, 0.3, spread, 0.5);
            w.playSound(centre, Sound.BLOCK_AMETHYST_BLOCK_CHIME, 0.8f, 1.3f);
        }
        // Grand builds use 24 particles every 5 ticks, others 8 every 2 ticks.
        int top = maxY, pc = grand ? 24 : 8;
        long period = grand ? 5 : 2;
        buildUndo.rise.add(
                new BukkitRunnable() {
                    int layer = 0;

                    @Override
                    public void run() {
                        // Ground is cleared on the first tick, not when the rise is scheduled, so
                        // a grand build clears only after its countdown.
                        if (layer == 0)
                            Terrain.flatten(
                                     w, fx, fz, fw, fd, by, fup, 8, null, Material.DIRT); // clear ground to the roof
                        // One extra tick after the top layer joins the shapes and runs the finish,
                        // so the task runs top+2 times.
                        if (layer > top) {
                            // all layers placed: join the shapes, then the finishing effects
                            connectShapes(w, bx, by, bz, cells);
                            finishRise(centre, s, grand, p);
                            cancel();
                            return;
                        }
                        // A layer with no cells still uses one tick, leaving a pause in the rise.
                        var ls = byLayer.get(layer);
                        if (ls != null) {
                            for (var c : ls)
                                w.getBlockAt( bx + c.x(), by + c.y(), bz + c.z())
                                        .setBlockData( blockData(c.slot(), s), false);
                            var lp = centre.clone().add(0, layer, 0);
                            w.spawnParticle( Particle.END_ROD,     lp, pc, spread, 0.2, spread, 0.01);
                            w.spawnParticle( Particle.ENCHANT, lp, pc * 2, spread, 0.4, spread, 0.6);
                            w.playSound(
                                    lp,
                                    Sound.BLOCK_NOTE_BLOCK_BELL,
                                    0.6f,
                                     (float) Math.min(2.0, 0.9 + layer * 0.14)); // pitch climbs — a melody
                        }
                        layer++;
            }
        }.runTaskTimer(this, startDelay, period));
    }

    /** The finish after the build lands: fireworks or a small burst, and (walk) the tour of the build. */
    private void finishRise(Location centre, Spec s, boolean grand, Player p) {
        World w = centre.getWorld();
        if (grand) {
            // Reads the box set by riseBuild, so this must run after it. The value is the roof
            // height above the base.
            int roofY = s.box[4] - s.box[1];
            for (int i = 0; i < 3; i++) {
                final int fi = i;
                getServer()
                        .getScheduler()
                        .runTaskLater(
                                this, () -> {
                                    // Three fireworks at (-5, +5), (0, -5) and (+5, +5) around the
                                    // centre, 5 ticks apart.
                                    var fl = centre.clone().add((fi - 1) * 5, roofY, fi % 2 == 0 ? 5 : -5);
                     w.spawn( fl, Firework.class, fw -> {
                                                var meta = fw.getFireworkMeta();
                                                meta.addEffect(
                                                        FireworkEffect.builder()
                                                                .withColor(
                                                                        Color.YELLOW,
                                                                        Color.AQUA,
                                                                        Color.RED)
                                                                .flicker(true)
                                                                .withTrail()
                                                                .with( FireworkEffect.Type.BALL_LARGE)
                                                                .build());
                                meta.setPower(1);
                                fw.setFireworkMeta(meta);
                            });
                     }, i * 5L);
            }
            w.playSound(centre, Sound.UI_TOAST_CHALLENGE_COMPLETE, 1f, 1f);
            if (p != null) p.playSound(p.getLocation(), Sound.ENTITY_PLAYER_LEVELUP, 1f, 1.2f);
        } else {
            var top = centre.clone().add(0, s.box[4] - s.box[1] + 1, 0);
             w.spawnParticle( Particle.HAPPY_VILLAGER, top, 16, 0.6, 0.4, 0.6);
            w.spawnParticle( Particle.END_ROD, top, 10, 0.4, 0.3, 0.4, 0.03);
            w.playSound(centre, Sound.BLOCK_NOTE_BLOCK_CHIME, 1f, 1.4f);
            w.playSound( centre, Sound.ENTITY_ITEM_PICKUP, 0.7f, 1.5f);
        }
        // Tour height is at least 1, even for a one-layer build.
        if (s.walk && s.box != null) showBuild(centre, Math.max(1, s.box[4] - s.box[1]));
    }

    /**
     * The step between builds in a row: 6 blocks sideways to where the player is facing.
     */
    private Vector rowStep() {
        Player p = Bukkit.getOnlinePlayers().stream().findFirst().orElse(null);
        Vector dir = p != null ? p.getLocation().getDirection() : new Vector(0, 0, 1);
        dir.setY(0);
        // Looking straight up or down leaves no horizontal direction, so +Z is used.
        if (dir.lengthSquared() < 1e-6) dir = new Vector(0, 0, 1);
        else dir.normalize();
        // Turns the facing 90° on the ground. Facing +Z gives (-1,0,0), so the step is (-6,0,0).
        Vector perp = new Vector(-dir.getZ(), 0, dir.getX());
        if (perp.lengthSquared() < 1e-6) perp = new Vector(1, 0, 0);
        else perp.normalize();
        return perp.multiply(6);
    }

    void setWeather(String kind) {
        // Only the first loaded world is changed. Unknown kinds do nothing.
        World w = Bukkit.getWorlds().isEmpty() ? null : Bukkit.getWorlds().get(0);
        if (w == null) return;
        switch (kind) {
            case "clear" -> {
                w.setStorm(false);
                w.setThundering(false);
                // "clear" also sets the time to morning.
                w.setTime(1000);
            }
            case "rain" -> {
                w.setStorm(true);
                w.setThundering(false);
            }
            case "day" -> w.setTime(1000);
            case "night" -> w.setTime(13000);
        }
    }

    /** Edible item per food key; unknown keys give an apple. */
    static Material foodMaterial(String key) {
        return switch (key) {
            case "apple" -> Material.APPLE;
            case "bread" -> Material.BREAD;
            case "cake" -> Material.CAKE;
            case "cookie" -> Material.COOKIE;
            case "milk" -> Material.MILK_BUCKET;
            case "egg" -> Material.EGG;
            case "carrot" -> Material.CARROT;
            case "fish" -> Material.COD;
            case "potato" -> Material.POTATO;
            case "pumpkin" -> Material.PUMPKIN;
            case "melon" -> Material.MELON_SLICE;
            case "beef" -> Material.COOKED_BEEF;
            case "pork" -> Material.COOKED_PORKCHOP;
            case "steak" -> Material.COOKED_BEEF;
            case "honey" -> Material.HONEY_BOTTLE;
            case "sugar" -> Material.SUGAR;
            case "soup" -> Material.MUSHROOM_STEW;
            case "stew" -> Material.RABBIT_STEW;
            case "pie" -> Material.PUMPKIN_PIE;
            case "berry" -> Material.SWEET_BERRIES;
            case "mushroom" -> Material.RED_MUSHROOM;
            default -> Material.APPLE;
        };
    }

    /** Gives the food for a key to the player's hand, with a little burst. */
    void giveFood(String key) {
        Player p = Bukkit.getOnlinePlayers().stream().findFirst().orElse(null);
        if (p == null) return;
        Material m = foodMaterial(key);
        giveToHand(p, new ItemStack(m));
        var h = p.getLocation().add(0, 1, 0);
         p.getWorld().spawnParticle( Particle.HAPPY_VILLAGER, h, 12, 0.4, 0.4, 0.4);
         p.playSound( p.getLocation(), Sound.ENTITY_PLAYER_BURP, 0.7f, 1.3f);
    }

    /** Gives the item for a key; "tnt" instead primes a TNT on the ground in front of the player. */
    void giveItem(String key) {
        Player p = Bukkit.getOnlinePlayers().stream().findFirst().orElse(null);
        if (p == null) return;
        if ("tnt".equals(key)) {
            // 4 blocks out in front of where the player faces, on the ground
            var loc = p.getLocation();
            var dir = loc.getDirection();
            dir.setY(0);
            // Looking straight up or down gives no ground direction, so +Z is used.
            if (dir.lengthSquared() < 1e-6) dir = new Vector(0, 0, 1);
            else dir.normalize();
            var at = loc.clone().add(dir.multiply(4));
            // The height comes from the ground at that column, not from the player's feet.
            at.setY(Terrain.groundY(p.getWorld(), at.getBlockX(), at.getBlockZ(), p));
            var tnt = (TNTPrimed) p.getWorld().spawn(at, TNTPrimed.class);
            // 50 ticks at 20 per second.
            tnt.setFuseTicks(50); // ~2.5s to get clear
            p.playSound( loc, Sound.ENTITY_TNT_PRIMED, 1f, 1f);
            return;
        }
        giveMaterial(itemMaterial(key));
    }

    /**
     * The item Material behind each item key; unknown keys give a stick.
     */
    static Material itemMaterial(String key) {
        return switch (key) {
            case "tnt" -> Material.TNT;         // usually lands in giveItem's burst; kept for direct calls
            case "sword" -> Material.DIAMOND_SWORD;
            case "bow" -> Material.BOW;
            case "arrow" -> Material.ARROW;
            case "torch" -> Material.TORCH;
            case "diamond" -> Material.DIAMOND;
            case "boat" -> Material.OAK_BOAT;
            case "bucket" -> Material.BUCKET;
            case "shield" -> Material.SHIELD;
            case "pickaxe" -> Material.DIAMOND_PICKAXE;
            case "axe" -> Material.DIAMOND_AXE;
            case "book" -> Material.BOOK;
            case "bed" -> Material.RED_BED;
            case "compass" -> Material.COMPASS;
            case "ladder" -> Material.LADDER;
            case "map" -> Material.MAP;
            case "paper" -> Material.PAPER;
            case "door" -> Material.OAK_DOOR;
            case "window" -> Material.GLASS_PANE;
            case "chest" -> Material.CHEST;
            case "bell" -> Material.BELL;
            case "candle" -> Material.CANDLE;
            case "lantern" -> Material.LANTERN;
            case "painting" -> Material.PAINTING;
            case "helmet" -> Material.DIAMOND_HELMET;
            // Item keys give diamond boots and a diamond helmet, while the same words typed as
            // free text go through ALIAS to the iron versions.
            case "boots" -> Material.DIAMOND_BOOTS;
            case "shovel" -> Material.DIAMOND_SHOVEL;
            case "saddle" -> Material.SADDLE;
            case "gold" -> Material.GOLD_INGOT;
            case "emerald" -> Material.EMERALD;
            default -> Material.STICK;
        };
    }

    /** Gives one of the material to the player's hand, with a little burst. */
    void giveMaterial(Material m) {
        Player p = Bukkit.getOnlinePlayers().stream().findFirst().orElse(null);
        if (p == null) return;
        giveToHand(p, new ItemStack(m));
        p.getWorld().spawnParticle( Particle.HAPPY_VILLAGER, p.getLocation().add(0, 1, 0), 12, 0.4, 0.4, 0.4);
         p.playSound( p.getLocation(), Sound.ENTITY_ITEM_PICKUP, 1f, 1.3f);
    }

    /**
     * Resolve a request to a real item with no item vocabulary of its own — ask the game itself:
     * first the whole phrase, then each word (also without a plural "s"). Only real inventory
     * items are accepted, so an unknown word gives null.
     */
    Material resolveItem(String text) {
        String[] toks = text.toLowerCase().replaceAll("[^a-z\\s]", " ").trim().split("\\s+");
        // Text with no letters splits to a single empty token, which gives null.
        if (toks.length == 0 || toks[0].isEmpty()) return null;
        Material m = tryMaterial(String.join("_", toks));
        if (m != null) return m;
        for (String t : toks) {
            // Words are tried in typed order and the first real item wins. For "diamond swords",
            // "diamond_swords" fails and then "diamond" matches.
            if (t.length() < 3 || SKIP.contains(t)) continue;
            m = tryMaterial(t);
            // Plural fallback: "apples" fails, so "apple" is tried.
            if (m == null && t.endsWith("s")) m = tryMaterial(t.substring(0, t.length() - 1));
            if (m != null) return m;
        }
        return null;
    }

    /** Words skipped when trying single words as an item name. */
    private static final Set<String> SKIP = Set.of("the", "and", "give", "want", "please", "some", "for", "you", "with");

    /** Frame words dropped before trying a phrase of two or more words. */
    private static final Set<String> SKIP_PHRASE = Set.of("the", "a", "an", "and", "give", "want",
            "please", "some", "for", "you", "with", "me", "one", "two", "three", "four", "five",
            "six", "seven", "eight", "nine", "ten");

    /**
     * A specific spoken item name, or null: with ≥2 content words the joined name is tried;
     * a single word stays null.
     */
    Material specificItem(String text) {
        List<String> ts = new ArrayList<>();
        // "give me a golden apple" leaves [golden, apple] and tries "golden_apple". No single-word
        // fallback happens here.
        for (String t : text.toLowerCase().replaceAll("[^a-z\\s]", " ").trim().split("\\s+"))
            if (!t.isEmpty() && !SKIP_PHRASE.contains(t)) ts.add(t);
        // A single word stays null so the verb's own key list decides it.
        return ts.size() >= 2 ? tryMaterial(String.join("_", ts)) : null;
    }

    /** Everyday words mapped to the game's material names. */
    static final Map<String, String> ALIAS = Map.ofEntries(
                        Map.entry("helmet", "iron_helmet"), Map.entry("chestplate", "iron_chestplate"),
                        Map.entry("leggings", "iron_leggings"), Map.entry("boots", "iron_boots"), Map.entry("armor", "iron_chestplate"),
                        Map.entry("pearl", "ender_pearl"),
                        Map.entry("gold", "gold_ingot"), Map.entry("iron", "iron_ingot"),
                        Map.entry("rod", "fishing_rod"), Map.entry("gem", "diamond"),
                        Map.entry("steak", "cooked_beef"), Map.entry("meat", "cooked_beef"),
                        Map.entry("net", "cobweb"),
                        Map.entry("elytra", "elytra"));

    private static Material tryMaterial(String name) {
        // The alias applies only to the whole name passed in, so "gold" maps to gold_ingot but
        // "gold_block" is looked up as typed.
        Material m = Material.matchMaterial(ALIAS.getOrDefault(name, name));
        // Air and materials that cannot be held as items are rejected, so only something that fits
        // in an inventory is returned.
        return m != null && m != Material.AIR && m.isItem() ? m : null;
    }
}
