package com.ralvilia.quest;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.Particle;
import org.bukkit.Sound;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.entity.Entity;
import org.bukkit.event.Listener;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitTask;

public class QuestPlugin extends JavaPlugin implements Listener {
    // Quest state.
    volatile boolean questMode = false;      // are we in quest (true) or play (false) mode
    volatile int scene = 0;                  // index of the current quest task (0-based)
    volatile int questLevel = 1;             // which quest: 1, 2, 3...
    volatile String subject = "prog";        // quest subject

    // Math forms already reached, keyed "kind:structure".
    final Map<String, LinkedHashSet<String>> mathForms = new LinkedHashMap<>();

    // ── Scene / level helpers ─────────────────────────────────────────────

    // Advances to the next scene. Returns {levelDone, epDone}.
    boolean[] advanceScene() {
        // The episode is read before the increment so the next scene can be compared with the one
        // just left. This requires `scene` to be a valid index on entry.
        int prevEp = scenes().get(scene).ep();
        scene++;
        // Both tests are needed: running past the last scene ends the level, and so does reaching
        // the first scene of the next level. A finished level always counts as a finished episode.
        boolean finished = scene >= scenes().size() || scenes().get(scene).level() != questLevel;
        boolean epDone = finished || scenes().get(scene).ep() != prevEp;
        // The reward is only scheduled while scenes remain. On the finishing step the caller gets
        // {true, true} and handles the end itself.
        if (!finished) schedule(() -> reward(epDone));
        saveState();
        return new boolean[]{finished, epDone};
    }

    // ── Quest JSON ────────────────────────────────────────────────────────

    // Start index of current episode and its size. Episodes are identified by (level, ep).
    private int episodeStart(int sc) {
        Quests.Scene s = scenes().get(sc);
        int i = sc;
        while (i > 0 && scenes().get(i - 1).level() == s.level() && scenes().get(i - 1).ep() == s.ep()) i--;
        return i;
    }
    private int episodeSize(int sc) {
        Quests.Scene s = scenes().get(sc);
        int n = 0;
        for (Quests.Scene x : scenes()) if (x.level() == s.level() && x.ep() == s.ep()) n++;
        return n;
    }
    private int episodeCount(int lv) {
        Set<Integer> eps = new HashSet<>();
        // This counts distinct episode numbers in the level. For example, eps 1, 1, 2, 3 give 3.
        for (Quests.Scene x : scenes()) if (x.level() == lv) eps.add(x.ep());
        return eps.size();
    }

    String questJson() {
        if (!this.questMode) return "{\"on\":false}";
        if (scenes().isEmpty()) return "{\"on\":true,\"coming\":true,\"subject\":\"" + esc(subject) + "\"}";
        // This must match the `finished` test in advanceScene, so the client sees "done" exactly
        // when advancing has ended the level.
        boolean done = scene >= scenes().size() || scenes().get(scene).level() != questLevel;
        if (done) return "{\"on\":true,\"done\":true,\"level\":" + questLevel + ",\"epTotal\":" + episodeCount(questLevel) + "}";
        Quests.Scene s = scenes().get(scene);
        int start = episodeStart(scene);
        int total = episodeSize(scene);
        Quests.Goal g = s.goal();
        boolean open = switch (g.kind()) {
            case "any", "discover", "collect" -> true;
            case "build", "plant", "weather", "spawn" -> g.structure() == null;
            default -> false;
        };
        String mathJson = "";
        switch (g.kind()) {
            case "area", "divide", "vol", "frac", "sum", "coord" -> {
                int t = formsTotal(g.kind(), g.structure());
                mathJson += ",\"tgt\":\"" + esc(g.structure()) + "\"";
                // The forms list and "needAll" are only sent when formsTotal reports at least one
                // form. Otherwise only the target is sent.
                if (t > 0) {
                    // A target not reached yet has no entry, so an empty set stands in and "got"
                    // is sent as [].
                    Set<String> got = this.mathForms.getOrDefault(g.kind() + ":" + g.structure(), new LinkedHashSet<>());
                    StringBuilder fs = new StringBuilder();
                    for (String one : got) fs.append(fs.length() > 0 ? "," : "").append('"').append(esc(MathBuilds.formLabel(g.kind(), one))).append('"');
                    mathJson += ",\"forms\":" + t + ",\"got\":[" + fs + "]"
                        + ",\"needAll\":false";
                }
            }
            case "predict" -> mathJson += ",\"spec\":\"" + esc(g.structure()) + "\",\"oa\":\"" + esc(g.color())
                + "\",\"ob\":\"" + esc(g.size()) + "\"";
            case "wire" -> mathJson += ",\"tgt\":\"" + esc(g.structure()) + "\"";
            case "grow" -> mathJson += ",\"tgt\":\"" + esc(g.structure()) + "\"";
            case "grow1" -> mathJson += ",\"tgt\":\"" + esc(g.structure()) + "\",\"single\":true";
            default -> { }
        }
        StringBuilder sk = new StringBuilder();
        for (int off : skipsIn(s.level(), s.ep())) sk.append(sk.length() > 0 ? "," : "").append(off);
        // "i" is the position inside the episode. For example, scene 7 in an episode starting at 5
        // gives i = 2, shown against "total".
        return "{\"on\":true,\"i\":" + (scene - start) + ",\"total\":" + total + ",\"skips\":[" + sk + "],"
            + "\"en\":\"" + esc(Quests.taskEn(s)) + "\",\"ja\":\"" + esc(s.ja()) + "\","
            + "\"guide\":\"" + esc(s.guide()) + "\",\"level\":" + s.level() + ",\"goal\":\"" + g.kind() + "\",\"need\":" + g.count() + "," + "\"open\":" + open + mathJson + ","
            + "\"title\":\"" + esc(s.title()) + "\",\"ep\":" + s.ep() + ",\"epTotal\":" + episodeCount(questLevel) + "}";
    }

    // Parse an integer target; 0 if it isn't one.
    static int parseTarget(String s) { try { return Integer.parseInt(s.trim()); } catch (Exception e) { return 0; } }

    // emoji: the face shown for an emotion name.
    static String emoji(String e) {
        return switch (e) {
            case "happy", "laugh" -> "😄";
            case "love" -> "❤️";
            case "sad" -> "😢";
            case "cry" -> "😭";
            case "angry" -> "😠";
            case "surprised" -> "😮";
            default -> "😴"; // sleeping — idle / waiting
        };
    }

    // ── Characters ────────────────────────────────────────────────────────

    // A spot `dist` blocks ahead of the player (horizontally), snapped to the ground on its
    // own column. If there's no footing there, step back toward the player half a block at a
    // time (not closer than 1 block). Faces the player.
    private Location frontOf(org.bukkit.entity.Player p, double dist) {
        Location loc = p.getLocation();
        org.bukkit.util.Vector dir = loc.getDirection();
        dir.setY(0);
        // Looking straight up or down leaves almost no horizontal part to normalize. In that case
        // +Z is used, so the spot is never NaN.
        if (dir.lengthSquared() < 1e-6) dir = new org.bukkit.util.Vector(0, 0, 1);
        else dir.normalize();
        Location at = loc.clone().add(dir.clone().multiply(dist));
        at.setY(Terrain.groundY(p.getWorld(), at.getBlockX(), at.getBlockZ(), p));
        // With dist 3.0 this tries 2.5, 2.0, 1.5 and 1.0. If none has footing, the last spot tried
        // is returned anyway.
        for (double d = dist - 0.5; d >= 1.0 && !canStand(at); d -= 0.5) {
            at = loc.clone().add(dir.clone().multiply(d));
            at.setY(Terrain.groundY(p.getWorld(), at.getBlockX(), at.getBlockZ(), p));
        }
        org.bukkit.util.Vector toPlayer = loc.toVector().subtract(at.toVector());
        toPlayer.setY(0);
        // If the spot coincides with the player there is no direction to face, so the current
        // facing is kept.
        if (toPlayer.lengthSquared() > 1e-6) at.setDirection(toPlayer);
        return at;
    }

    private Entity activeChar;
    // pending task per character (keyed by entity id), so one character's task can't cancel another's.
    private final Map<UUID, BukkitTask> charTasks = new HashMap<>();
    private static final int HOPS = 4;              // how many times "jump" repeats
    private static final double JUMP_POWER = 0.7;   // upward velocity per hop
    private static final double ARRIVED = 2.5;

    private Entity spawnChar(org.bukkit.entity.Player p, String character) {
        String key = character != null ? character : "buddy";
        Location at = frontOf(p, 3.0);
        org.bukkit.entity.EntityType type = switch (key) {
            case "dog"     -> org.bukkit.entity.EntityType.WOLF;
            case "cat"     -> org.bukkit.entity.EntityType.CAT;
            case "cow"     -> org.bukkit.entity.EntityType.COW;
            case "horse"   -> org.bukkit.entity.EntityType.HORSE;
            case "pig"     -> org.bukkit.entity.EntityType.PIG;
            case "sheep"   -> org.bukkit.entity.EntityType.SHEEP;
            case "salmon"  -> org.bukkit.entity.EntityType.SALMON;
            case "cod"     -> org.bukkit.entity.EntityType.COD;
            case "tropical fish" -> org.bukkit.entity.EntityType.TROPICAL_FISH;
            case "pufferfish"    -> org.bukkit.entity.EntityType.PUFFERFISH;
            case "axolotl" -> org.bukkit.entity.EntityType.AXOLOTL;
            case "squid"   -> org.bukkit.entity.EntityType.SQUID;
            case "dolphin" -> org.bukkit.entity.EntityType.DOLPHIN;
            case "turtle"  -> org.bukkit.entity.EntityType.TURTLE;
            case "frog"    -> org.bukkit.entity.EntityType.FROG;
            case "bee"     -> org.bukkit.entity.EntityType.BEE;
            case "chicken" -> org.bukkit.entity.EntityType.CHICKEN;
            case "rabbit"  -> org.bukkit.entity.EntityType.RABBIT;
            case "goat"    -> org.bukkit.entity.EntityType.GOAT;
            case "fox"     -> org.bukkit.entity.EntityType.FOX;
            case "panda"   -> org.bukkit.entity.EntityType.PANDA;
            case "llama"   -> org.bukkit.entity.EntityType.LLAMA;
            default        -> org.bukkit.entity.EntityType.VILLAGER;
        };
        // A water creature spawns in water if there is any near the front spot;
        // otherwise (and for land animals) it spawns at `at`.
        if (WATER_MOBS.contains(type)) {
            Location wet = waterNear(at);
            if (wet != null) at = wet;
        }
        Entity e = p.getWorld().spawnEntity(at, type);
        markSummoned(e);
        // findOrSpawn finds it again by this name, ignoring case: "Buddy" for the default,
        // otherwise the key exactly as given.
        e.customName(Component.text(key.equals("buddy") ? "Buddy" : key));
        e.setCustomNameVisible(true);
        e.setInvulnerable(true);
        // Keeps the character when the player walks away, so the name lookup still finds it later.
        if (e instanceof org.bukkit.entity.LivingEntity le) le.setRemoveWhenFarAway(false);
        if (e instanceof org.bukkit.entity.Ageable age) age.setAdult();
        activeChar = e;
        freezeFor(e, 200); // park it briefly
        return e;
    }

    // The creatures that must be placed in WATER.
    private static final Set<org.bukkit.entity.EntityType> WATER_MOBS = Set.of(
        org.bukkit.entity.EntityType.SALMON, org.bukkit.entity.EntityType.COD,
        org.bukkit.entity.EntityType.TROPICAL_FISH, org.bukkit.entity.EntityType.PUFFERFISH,
        org.bukkit.entity.EntityType.SQUID, org.bukkit.entity.EntityType.DOLPHIN,
        org.bukkit.entity.EntityType.AXOLOTL);
    private static final double CHAR_NEAR = 12.0;   // farther than this, a found character is brought over
    private static final String CHAR_TAG = "eqchar";

    // A water BLOCK near `at` (scan a small radius, top-down) — where to drop a water
    // creature so it's born in its medium. null if there's no water nearby.
    private static Location waterNear(Location at) {
        World w = at.getWorld();
        // Rings grow from r = 0 to 4 and each ring rescans the full square. The first water found
        // is within the smallest radius that has any. The largest area checked is 9×9 by 7 high.
        for (int r = 0; r <= 4; r++)
            for (int dx = -r; dx <= r; dx++)
                for (int dz = -r; dz <= r; dz++)
                    for (int dy = 2; dy >= -4; dy--) {
                        Block b = w.getBlockAt(at.getBlockX() + dx, at.getBlockY() + dy, at.getBlockZ() + dz);
                        if (b.getType() == Material.WATER)
                            return b.getLocation().add(0.5, 0.5, 0.5);
                    }
        return null;
    }

    // Plain string of an Adventure Component name (for name-matching a mob).
    private static String plain(Component c) {
        return PlainTextComponentSerializer.plainText().serialize(c);
    }

    // The character the player names — but NEVER a fresh duplicate. Resolution order:
    //   1. the CACHED character (hot path, no scan) — used when it's still that name
    //   2. the NEAREST named entity of that name already in the world — we RE-USE it,
    //      we don't stack a second one
    //   3. otherwise (nothing there yet) spawn it ONCE.
    private Entity findOrSpawn(org.bukkit.entity.Player p, String character) {
        String key = character != null ? character : "buddy";
        String name = key.equals("buddy") ? "Buddy" : key;
        Entity found = null;
        // The cache is skipped when the creature is gone or in another world, so the world scan
        // below is used instead.
        if (this.activeChar != null && this.activeChar.isValid()
                && this.activeChar.getWorld().equals(p.getWorld())) {
            Component cn = this.activeChar.customName();
            // With no name given, whatever character is cached is used. With a name, the cache
            // only counts if its name matches, ignoring case.
            if (character == null || (cn != null && name.equalsIgnoreCase(plain(cn)))) found = this.activeChar;
        }
        if (found == null) found = namedNear(p, name);
        if (found == null) return spawnChar(p, key);          // genuinely absent → spawn once
        // It exists. Re-use it — but if it's too far from the player, fetch it to the front
        // of the player rather than spawning a lookalike.
        if (found.getLocation().distance(p.getLocation()) > CHAR_NEAR) {
            bringToPlayer(p, found);
        }
        this.activeChar = found;
        // Turn the player to look at it.
        aimPlayerAt(found.getLocation().clone().add(0, 1.2, 0));
        return found;
    }

    // Nearest entity in the player's world whose custom name matches (ignoring case).
    private Entity namedNear(org.bukkit.entity.Player p, String name) {
        Entity best = null; double bestD = Double.MAX_VALUE;
        for (Entity e : p.getWorld().getEntities()) {
            Component cn = e.customName();
            if (cn == null || !name.equalsIgnoreCase(plain(cn))) continue;
            // Squared distance gives the same order as distance without a square root. On a tie,
            // the first entity met wins.
            double d = e.getLocation().distanceSquared(p.getLocation());
            if (d < bestD) { bestD = d; best = e; }
        }
        return best;
    }

    // Fetch a far-off character back: teleport it to a spot at the front of the player.
    private void bringToPlayer(org.bukkit.entity.Player p, Entity e) {
        Location at = frontOf(p, 3.0);
        // A water creature brought back must stay in WATER; with no water nearby it stays where it is.
        if (WATER_MOBS.contains(e.getType())) {
            Location wet = waterNear(at);
            // The creature is left where it is, without a hold, rather than being put on dry land.
            if (wet == null) { getLogger().info("[char] " + plain(e.customName()) + " は水の生きもので、近くに水が無いので連れてこなかった"); return; }
            at = wet;
        }
        // Park it on arrival.
        e.teleport(at);
        freezeFor(e, 60 * 20);
        getLogger().info("[char] " + plain(e.customName()) + " を目の前へ連れてきた (" + at.getBlockX() + "," + at.getBlockY() + "," + at.getBlockZ() + ")");
    }

    // Hold a character still (AI off) for `ticks` and tag it. Un-parked by the sweep below.
    private void freezeFor(Entity e, long ticks) {
        if (e instanceof org.bukkit.entity.Mob mob) mob.setAI(false);
        // This must stay equal to CHAR_TAG, because rescueFrozenChars recognises its creatures by
        // this literal.
        e.addScoreboardTag("eqchar");
        // Holds are measured in wall-clock time at 50 ms per tick. 200 ticks becomes 10,000 ms,
        // and server lag does not stretch it. A new hold replaces the old one, even if the new one
        // is shorter.
        holdUntil.put(e.getUniqueId(), System.currentTimeMillis() + ticks * 50L);
    }
    private final Map<UUID, Long> holdUntil = new HashMap<>();
    private void startCharSweep() {
        getServer().getScheduler().runTaskTimer(this, () -> {
            long now = System.currentTimeMillis();
            // Un-park every character whose hold has expired.
            java.util.Iterator<Map.Entry<UUID, Long>> it = holdUntil.entrySet().iterator();
            while (it.hasNext()) {
                var en = it.next();
                if (en.getValue() > now) continue;
                Entity e = getServer().getEntity(en.getKey());
                // An unloaded entity can't be thawed yet. Its entry is kept so that it is thawed
                // once it loads again. After 30 minutes past expiry the entry is dropped, and
                // rescueFrozenChars covers it from then on.
                if (e == null) {                // not loaded — keep the entry, drop it after 30 minutes
                    if (now - en.getValue() > 30L * 60_000L) it.remove();
                    continue;
                }
                if (e instanceof org.bukkit.entity.Mob mob && !mob.hasAI()) {
                    mob.setAI(true);
                    getLogger().info("[char] " + plain(e.customName()) + " が また動けるようになった");
                }
                it.remove();
            }
        }, 40L, 40L);
        // Safety net, once a minute: thaw our creatures that are frozen with no hold behind them.
        getServer().getScheduler().runTaskTimer(this, this::rescueFrozenChars, 300L, 1200L);
    }

    // Thaw frozen marked creatures with no hold behind them, across every world. Logs the scan
    // either way.
    private void rescueFrozenChars() {
        int n = 0, seen = 0;
        for (World w : org.bukkit.Bukkit.getWorlds()) {
            for (Entity e : w.getEntities()) {
                if (!(e instanceof org.bukkit.entity.Mob mob)) continue;
                Set<String> tags = e.getScoreboardTags();
                String nm = e.customName() == null ? "" : plain(e.customName()).toLowerCase();
                // "Ours" = tagged eqchar, or carrying a known character name.
                boolean ours = tags.contains("eqchar") || Parser.characters().contains(nm);
                if (!ours) continue;
                if (tags.contains("townfolk") || tags.contains("progmob") || tags.contains("progworkmob")) continue; // left alone here
                seen++;
                // A creature with a hold still listed is left frozen, even if the hold has
                // expired. The 2 s sweep thaws it.
                if (mob.hasAI() || holdUntil.containsKey(e.getUniqueId())) continue; // live = moving, or hold in force
                mob.setAI(true);
                n++;
            }
        }
        if (seen > 0) getLogger().info("[char] 見張り: うちの生きもの " + seen + " ひき"
            + (n > 0 ? " —— 止まったままだった " + n + " ひきを動かし直した" : "（止まっている子は いない）"));
        else getLogger().fine("[char] 見張り: うちの生きものは 読み込まれていない");
    }

    // emote: a character shows an emotion (found or spawned near the first online player).
    void emote(String character, String emotion) {
        // With no player online nothing happens, and nothing is spawned.
        org.bukkit.entity.Player p = org.bukkit.Bukkit.getOnlinePlayers().stream().findFirst().orElse(null);
        if (p == null) return;
        emoteAt(findOrSpawn(p, character), emotion);
    }
    // Park the character, face the player, then show the emotion.
    private void emoteAt(Entity t, String emotion) {
        org.bukkit.entity.Player p = org.bukkit.Bukkit.getOnlinePlayers().stream().findFirst().orElse(null);
        if (p == null || t == null) return;
        freezeFor(t, 60 * 20);
        // face the player, then show the emotion after a beat
        org.bukkit.util.Vector toP = p.getLocation().toVector().subtract(t.getLocation().toVector());
        toP.setY(0);
        if (toP.lengthSquared() > 1e-6) {
            Location f = t.getLocation().clone(); f.setDirection(toP);
            // Only the yaw is turned. Pitch is forced to 0 so the character looks level at the
            // player.
            t.setRotation(f.getYaw(), 0f);
        }
        later(() -> emoteShow(t, emotion));
    }

    // Show a character's feelings directly — particles + sound:
    //   happy/laugh → green sparkles + celebrate sound
    //   love        → hearts
    //   sad         → short tears
    //   cry         → longer tears + a second sob
    //   angry       → anger particles + "no" sound
    //   surprised   → notes + pling
    //   otherwise   → cloud puffs
    private void emoteShow(Entity t, String emotion) {
        if (!t.isValid()) return;
        World w = t.getWorld();
        Location head = t.getLocation().add(0, t.getHeight() + 0.4, 0);
        switch (emotion) {
            case "happy", "laugh" -> {
                w.spawnParticle(Particle.HAPPY_VILLAGER, head, 25, 0.4, 0.3, 0.4);
                w.playSound(head, Sound.ENTITY_VILLAGER_CELEBRATE, 1, 1.3f);
            }
            case "love" -> {
                w.spawnParticle(Particle.HEART, head, 8, 0.4, 0.3, 0.4);
                w.playSound(head, Sound.ENTITY_VILLAGER_YES, 1, 1.4f);
            }
            case "sad" -> { tears(t, false); }
            case "cry" -> { tears(t, true); }
            case "angry" -> {
                w.spawnParticle(Particle.ANGRY_VILLAGER, head, 14, 0.4, 0.3, 0.4);
                w.playSound(head, Sound.ENTITY_VILLAGER_NO, 1, 0.9f);
            }
            case "surprised" -> {
                w.spawnParticle(Particle.NOTE, head, 6, 0.4, 0.3, 0.4);
                w.playSound(head, Sound.BLOCK_NOTE_BLOCK_PLING, 1, 1.6f);
            }
            default -> { // sleepy
                w.spawnParticle(Particle.CLOUD, head, 8, 0.3, 0.2, 0.3);
                w.playSound(head, Sound.ENTITY_VILLAGER_AMBIENT, 1, 0.8f);
            }
        }
    }
    // Tears: falling water particles streaming down the face, plus splash hints at the feet.
    // `hard` (cry) keeps streaming longer and repeats the sob voice; a single sad tear is a short drip.
    private void tears(Entity t, boolean hard) {
        // Drips come every 4 ticks. sad makes 6 drips over 1 s, and cry makes 12 over about 2.2 s.
        int reps = hard ? 12 : 6;
        for (int i = 0; i < reps; i++) {
            getServer().getScheduler().runTaskLater(this, () -> {
                // Each delayed drip checks again, because the creature may be removed in the
                // meantime.
                if (!t.isValid()) return;
                World world = t.getWorld();
                Location face = t.getLocation().add(0, t.getHeight() * 0.85, 0);
                world.spawnParticle(Particle.FALLING_WATER, face, hard ? 10 : 6, 0.28, 0.05, 0.28, 0);
                world.spawnParticle(Particle.SPLASH, t.getLocation().add(0, 0.1, 0), 4, 0.3, 0.02, 0.3, 0);
            }, i * 4L);
        }
        World w = t.getWorld();
        w.playSound(t.getLocation(), Sound.ENTITY_VILLAGER_NO, 1f, 0.6f);            // a low sob
        if (hard) getServer().getScheduler().runTaskLater(this, () -> {
            if (t.isValid()) t.getWorld().playSound(t.getLocation(), Sound.ENTITY_VILLAGER_NO, 1f, 0.5f);
        }, 12L);
    }

    // move: control the named character (found or spawned near the first online player).
    void moveChar(String character, String move) {
        org.bukkit.entity.Player p = org.bukkit.Bukkit.getOnlinePlayers().stream().findFirst().orElse(null);
        if (p == null) return;
        Entity t = findOrSpawn(p, character);
        if (!(t instanceof org.bukkit.entity.Mob mob)) return; // non-mobs don't move
        getLogger().info("[char] " + move + " ← " + mob.getType() + " 距離 " + String.format("%.1f", mob.getLocation().distance(p.getLocation())) + "マス");
        Location loc = t.getLocation();
        switch (move) {
            // left/right/stop: don't walk — just turn and HOLD POSITION by parking it.
            case "left"  -> { t.setRotation(loc.getYaw() - 90f, 0f); freezeFor(t, 60*20); }
            case "right" -> { t.setRotation(loc.getYaw() + 90f, 0f); freezeFor(t, 60*20); }
            case "stop"  -> { freezeFor(t, 60*20); }
            case "jump"  -> { jump(mob); }   // stand up if parked, then hop
            case "come"  -> { later(() -> walkTo(mob, frontOf(p, 2.0), true)); } // walk up to the player
            case "back"  -> { later(() -> walkTo(mob, stepFrom(loc, -3.0))); }   // walk away
            default      -> { later(() -> walkTo(mob, stepFrom(loc, 3.0))); }    // forward
        }
    }

    // "jump": wake the mob, hop HOPS times a second apart (after 3 s), then park it again.
    // Any pending task of this character is cancelled first.
    private void jump(org.bukkit.entity.Mob mob) {
        // This runs before the old task is cancelled, so a creature parked by a pending freeze is
        // awake for the hops.
        mob.setAI(true); // a parked character can't leap — stand it up first
        UUID id = mob.getUniqueId();
        BukkitTask prev = charTasks.remove(id);
        if (prev != null) prev.cancel();
        for (int i = 0; i < HOPS; i++) {
            getServer().getScheduler().runTaskLater(this, () -> {
                if (!mob.isValid()) return;
                mob.setVelocity(new org.bukkit.util.Vector(0, JUMP_POWER, 0));
                mob.getWorld().playSound(mob.getLocation(), Sound.BLOCK_NOTE_BLOCK_PLING, 1f, 1.6f);
            }, 60L + i * 20L);
        }
        // Only the re-park task is tracked here. A later jump cancels this one, but hops that are
        // already queued still run.
        charTasks.put(id, getServer().getScheduler().runTaskLater(this, () -> {
            if (mob.isValid()) freezeFor(mob, 60 * 20);
        }, 160L));
    }

    // A point `dist` blocks from `loc` along its facing direction (negative = behind).
    private static Location stepFrom(Location loc, double dist) {
        double yaw = Math.toRadians(loc.getYaw());
        // Yaw 0 faces +Z. For example, yaw 0 gives (0, 1) and yaw 90 gives (-1, 0). Y stays at the
        // start height.
        double dx = -Math.sin(yaw), dz = Math.cos(yaw);
        return loc.clone().add(dx * dist, 0, dz * dist);
    }

    // Walk a mob toward `to` without requiring arrival.
    private void walkTo(org.bukkit.entity.Mob mob, Location to) { walkTo(mob, to, false); }

}
