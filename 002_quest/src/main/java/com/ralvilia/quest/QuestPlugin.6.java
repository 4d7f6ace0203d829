package com.ralvilia.quest;
import java.io.File;
import java.nio.file.Files;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import net.kyori.adventure.text.Component;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.Particle;
import org.bukkit.Sound;
import org.bukkit.Statistic;
import org.bukkit.World;
import org.bukkit.entity.Entity;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.entity.TextDisplay;
import org.bukkit.entity.Villager;
import org.bukkit.event.Listener;
import org.bukkit.inventory.ItemStack;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.util.Vector;

public class QuestPlugin extends JavaPlugin implements Listener {
    // `scene`/`questLevel` mirror the ACTIVE subject; every subject's position lives in `positions`.
    volatile int scene = 0;
    volatile int questLevel = 1;
    volatile String subject = "prog";
    private Grants grants; // 先生からの ★付与の記憶（すでに受けたか）
    /** Per-unit answer stats — how many answered, how many correct. */
    static final class UnitStat { int answered, correct; UnitStat(int a, int c) { answered = a; correct = c; } }
    volatile int quizStars = 0;       // lifetime ★
    volatile int talkStars = 0;       // ★ earned from talk patterns
    // drill level per unit
    final Map<String, Integer> drillLevels = new LinkedHashMap<>();
    // ★ totals at which something new unlocks
    static final int[] QUIZ_UNLOCK_STARS = {20, 40, 60, 80};
    // Per-subject position: [0] = level, [2..4] are resolved to a scene by resolveSceneIn.
    final Map<String, int[]> positions = new LinkedHashMap<>();
    private final Map<String, Integer> startLevel = new LinkedHashMap<>();  // start level per subject (synced from the server)
    volatile boolean acctFresh = false;    // this 端末 is new — adopt the account wallet once on sync
    EnTown enTown;
    int starsSpent = 0; // ★ already spent

    record PlotTag(String key, String en, String ja, String tag) {}
    /** Parses a JSON object; null when blank, not an object, or unreadable. */
    Map<?, ?> jsonMap(String s) {
        // Parse errors are logged and give null, like blank or non-object input.
        if (s == null || s.isBlank()) return null;
        try {
            Object r = ProgJson.parse(s);
            return (r instanceof Map<?, ?>) ? (Map<?, ?>) r : null;
        } catch (Exception e) {
            getLogger().warning("JSONを読めませんでした: " + e.getClass().getSimpleName() + " " + e.getMessage());
            return null;
        }
    }

    volatile int aiLevel = 0;   // clamped to 0..6 on load
    volatile UUID aiTalkV;
    volatile boolean aiCheered;

    File aiLevelFile() { return dataFile("ailevel.dat"); }
    private void loadAiLevel() {
        try { File f = aiLevelFile(); if (!f.exists()) return;
            String t = Files.readString(f.toPath()).trim();
            // Non-numeric content throws and is logged, leaving aiLevel as it was.
            if (!t.isEmpty()) aiLevel = Math.max(0, Math.min(6, Integer.parseInt(t))); }
        catch (Exception e) { getLogger().warning("could not load ailevel: " + e); }
    }
    final LinkedHashSet<String> aiPats = new LinkedHashSet<>();
    private static final int TALK_STAR_PATTERN = 5;    // +5★ per fresh pattern
    volatile int talkDone = 0;                         // finished conversations
    private volatile int townFolk = 0;
    final LinkedHashSet<String> aiMoved = new LinkedHashSet<>();  // aiScene keys already moved into town
    private static final int TALK_START_PEOPLE = 3;   // people open from the start
    /**
     * At least 3 people are open, and each moved scene adds one beyond that. Example: 0–2 moved →
     * 3, 3 moved → 4, 5 moved → 6.
     */
    int unlockedPeople() { return Math.max(TALK_START_PEOPLE, aiMoved.size() + 1); }
    private File aiMovedFile() { return dataFile("talkmoved.dat"); }
    private void loadAiMoved() {
        try { File f = aiMovedFile(); if (!f.exists()) return;
            for (String l : Files.readAllLines(f.toPath())) if (!l.isBlank()) aiMoved.add(l.trim()); }
        catch (Exception e) { getLogger().warning("could not load talkmoved: " + e); }
    }
    private void saveAiMoved() {
        try { if (!getDataFolder().exists()) getDataFolder().mkdirs();
            // One key per line. Entries are trimmed on load and blank lines dropped.
            Files.writeString(aiMovedFile().toPath(), String.join("\n", aiMoved)); }
        catch (Exception e) { getLogger().warning("could not save talkmoved: " + e); }
    }
    private File talkCountFile() { return dataFile("talkcount.dat"); }
    private void loadTalkCount() {
        try { File f = talkCountFile(); if (!f.exists()) return;
            String[] p = Files.readString(f.toPath()).trim().split("\t");
            if (p.length >= 1 && !p[0].isBlank()) talkDone = Integer.parseInt(p[0].trim());
            // The file is "talkDone<TAB>townFolk". A missing second field leaves townFolk
            // unchanged, and a bad first field stops both.
            if (p.length >= 2 && !p[1].isBlank()) townFolk = Integer.parseInt(p[1].trim()); }
        catch (Exception e) { getLogger().warning("could not load talkcount: " + e); }
    }
    private void saveTalkCount() {
        try { if (!getDataFolder().exists()) getDataFolder().mkdirs();
            Files.writeString(talkCountFile().toPath(), talkDone + "\t" + townFolk); }  // one file holds both counters
        catch (Exception e) { getLogger().warning("could not save talkcount: " + e); }
    }
    // Topics finished per scene key.
    final Map<String, LinkedHashSet<String>> aiTopics = new LinkedHashMap<>();
    volatile String aiScenesJson;
    volatile List<?> aiSceneList;   // parsed scene list, looked up by key
    Stars starLog; // ★ log, entries dated by day
    private File aiTopicFile() { return dataFile("talktopic.dat"); }
    private void loadAiTopics() {
        try { File f = aiTopicFile(); if (!f.exists()) return;
            for (String l : Files.readAllLines(f.toPath())) { if (l.isBlank()) continue;
                // Each line is "key<TAB>topic,topic". A line without a tab gives the key an empty
                // set. Topic names must not contain commas, because they are split on ",".
                String[] p = l.split("\t", 2); LinkedHashSet<String> s = new LinkedHashSet<>();
                if (p.length >= 2) for (String t : p[1].split(",")) if (!t.isBlank()) s.add(t.trim());
                aiTopics.put(p[0].trim(), s); } }
        catch (Exception e) { getLogger().warning("could not load talktopic: " + e); }
    }
    private void saveAiTopics() {
        try { if (!getDataFolder().exists()) getDataFolder().mkdirs();
            StringBuilder b = new StringBuilder();
            for (Map.Entry<String, LinkedHashSet<String>> en : aiTopics.entrySet())
                b.append(en.getKey()).append('\t').append(String.join(",", en.getValue())).append('\n');
            Files.writeString(aiTopicFile().toPath(), b.toString()); }
        catch (Exception e) { getLogger().warning("could not save talktopic: " + e); }
    }
    private File aiPatFile() { return dataFile("talkpat.dat"); }
    private void loadAiPats() {
        try { File f = aiPatFile(); if (!f.exists()) return;
            for (String l : Files.readAllLines(f.toPath())) if (!l.isBlank()) aiPats.add(l.trim()); }
        catch (Exception e) { getLogger().warning("could not load talkpat: " + e); }
    }
    private void saveAiPats() {
        try { if (!getDataFolder().exists()) getDataFolder().mkdirs();
            Files.writeString(aiPatFile().toPath(), String.join("\n", aiPats)); }
        catch (Exception e) { getLogger().warning("could not save talkpat: " + e); }
    }
    /** Scene map with the given key, or null. */
    Map<?, ?> aiScene(String key) {
        List<?> ls = aiSceneList;
        if (ls == null || key == null) return null;
        // The first scene whose "key" matches wins.
        for (Object o : ls) if (o instanceof Map<?, ?>) { Map<?, ?> m = (Map<?, ?>) o; if (key.equals(m.get("key"))) return m; }
        return null;
    }
    void aiTalkDress(LivingEntity e, String name) {
        e.customName(Component.text(name)); e.setCustomNameVisible(true);
        e.setRemoveWhenFarAway(false); e.setAI(false); e.setInvulnerable(true);
        e.addScoreboardTag("talkv"); e.addScoreboardTag("aitalkv");
    }
    void aiTalkRemove() { // scan all worlds for the tagged talk villager and its talk lines
        // The id is cleared first, so a later call will not target the same entity again.
        UUID id = aiTalkV; aiTalkV = null;
        for (World w : Bukkit.getWorlds())
            for (Entity e : w.getEntities())
                if (!e.getScoreboardTags().contains("aitalkv") && (id == null || !e.getUniqueId().equals(id))) continue;
                else {
                    // Removes talk lines within an 8-block box around the villager, in that
                    // villager's world only.
                    for (Entity n : w.getNearbyEntities(e.getLocation(), 8, 8, 8))
                        if (n instanceof TextDisplay && n.getScoreboardTags().contains("talkline")) n.remove();
                    e.remove();
                }
    }
    String aiTalkGrow(Map<?, ?> m, String json, int childTurns, String sceneKey, String topicKey) {
        if (!Boolean.TRUE.equals(m.get("done"))) return json;
        // Growth counts only a conversation marked done in which the child took at least 3 turns.
        if (childTurns < 3) return json;
        String doneTopic = m.get("topic") instanceof String s && !s.isBlank() ? s : topicKey;
        // A topic already in the set is not saved again, but talkDone still goes up below.
        if (sceneKey != null && doneTopic != null && aiTopics.computeIfAbsent(sceneKey, k -> new LinkedHashSet<>()).add(doneTopic)) saveAiTopics();
        talkDone++;
        String add = ",\"talkDone\":" + talkDone;
        int total = aiTopicCount(sceneKey);
        // every topic of this scene done: its speaker moves into town
        if (sceneKey != null && total > 0 && !aiMoved.contains(sceneKey)
                && aiTopics.getOrDefault(sceneKey, new LinkedHashSet<>()).size() >= total) {
            aiMoved.add(sceneKey); saveAiMoved();
            Map<?, ?> sc = aiScene(sceneKey);
            String who = sc != null && sc.get("speaker") instanceof String sp ? sp : sceneKey;
            add += ",\"newFolk\":\"" + esc(who) + "\",\"newFolkJa\":\"" + esc(who) + "\"";
            String fk = sceneKey;
            schedule(() -> aiTownBuild(fk));
        }
        saveTalkCount();
        String b = json.trim();
        // Appends fields by replacing the closing brace. Length must exceed 2 so that "{}" does
        // not become "{,..." with a leading comma. A reply that is not an object ending in "}"
        // comes back unchanged, but topics, talkDone and aiMoved have already been updated and
        // saved by then.
        return b.length() > 2 && b.endsWith("}") ? b.substring(0, b.length() - 1) + add + "}" : json;
    }
    private int aiTopicCount(String sceneKey) {
        Map<?, ?> sc = aiScene(sceneKey);
        return sc != null && sc.get("topics") instanceof List<?> ts ? ts.size() : 0;
    }
    private void aiTownBuild(String sceneKey) {
        if (enTown == null) return;
        // Without an online player nothing is built. The scene is already in aiMoved, so
        // aiTalkGrow will not try again.
        Player p = Bukkit.getOnlinePlayers().stream().findFirst().orElse(null);
        if (p == null) return;
        Map<?, ?> sc = aiScene(sceneKey);
        String who = sc != null && sc.get("speaker") instanceof String x && !x.isBlank() ? x : sceneKey;
        String home = sc != null && sc.get("home") instanceof String x && !x.isBlank() ? x : "house"; // default building
        String ja = sc != null && sc.get("speakerJa") instanceof String x && !x.isBlank() ? x : who;
        Parser.Action a = new Parser.Action("build", home, null, null, null, null, false, false, false, false, null, null, null, null, null, 1, 0);
        PlotTag key = new PlotTag("talk-folk-" + sceneKey, who, ja, "まちの人");
        // The old talk villager must be gone before runBuild places the new home.
        aiTalkRemove(); // drop the talk villager before the new one arrives
        runBuild(a, key);
        p.sendTitle("§a🎉 " + who + " が ひっこして きた！", "ぜんぶの はなしを したから、まちに 家が たちました", 5, 70, 12);
        Location view = enTown.lastView(); // the new villager stands ahead of the view point, facing it
        if (view != null && view.getWorld() != null) {
            // Spawns 3 blocks along +Z from the view point. Y is zeroed so the villager faces the
            // view point level rather than tilting.
            Location at = view.clone().add(0, 0, 3);
            Vector toPlayer = view.toVector().subtract(at.toVector()); toPlayer.setY(0);
            // Guards against setting a direction from a zero-length vector.
            if (toPlayer.lengthSquared() > 1e-6) at.setDirection(toPlayer);
            at.getWorld().spawn(at, Villager.class, e -> {
                e.customName(net.kyori.adventure.text.Component.text(who)); e.setCustomNameVisible(true);
                e.setAI(false); e.setInvulnerable(true); e.setRemoveWhenFarAway(false);
                e.addScoreboardTag("townfolk");
            });
            return;
        }
    }
    String aiTalkPatterns(Map<?, ?> m, String json) {
        if (m.get("patterns") instanceof List<?> ps && !ps.isEmpty()) {
            StringBuilder fresh = new StringBuilder(); int gained = 0;
            // add returns false for a known pattern, so only patterns never seen before earn ★.
            for (Object x : ps) if (x instanceof String k && !k.isBlank() && aiPats.add(k)) {   // FRESH only: repeats mint nothing
                gained += TALK_STAR_PATTERN; if (fresh.length() > 0) fresh.append(','); fresh.append('"').append(esc(k)).append('"'); }
            if (gained == 0) return json;                      // nothing new
            saveAiPats();                                      // "fresh" must survive restart
            // award adds to quizStars and the log, while talkStars is kept separately here.
            award("talk", "en", 0, gained); talkStars += gained; saveQuiz();
            // award has already added gained, so subtracting it gives the total before this award.
            // Example: 38 + 5 = 43 makes prev 38, so 40 is reported. If one award crosses several
            // thresholds, the last one wins: 18 + 45 = 63 reports 60.
            int prev = quizStars - gained, unlocked = 0;       // report a threshold only when THIS award crossed it
            for (int th : QUIZ_UNLOCK_STARS) if (quizStars >= th && prev < th) unlocked = th;
            String add = ",\"newPatterns\":[" + fresh + "],\"gained\":" + gained
                    + ",\"stars\":" + quizStars + (unlocked > 0 ? ",\"unlocked\":" + unlocked : "");
            String b = json.trim();
            return b.length() > 2 && b.endsWith("}") ? b.substring(0, b.length() - 1) + add + "}" : json;
        }
        return json; // no patterns: no stars
    }
    void aiTalkCheer(Player p, Entity v, boolean big) {
        Location at = v != null ? v.getLocation() : p.getLocation();
        World w = at.getWorld(); if (w == null) return;
        w.spawnParticle(Particle.HAPPY_VILLAGER, at.clone().add(0, 1.6, 0), big ? 70 : 40, 0.6, 0.8, 0.6);
        w.playSound(at, Sound.ENTITY_VILLAGER_YES, 1f, 1.1f);
        w.playSound(at, Sound.BLOCK_NOTE_BLOCK_BELL, 0.7f, 1.8f);
        if (big) { // hearts + levelup chime
            w.spawnParticle(Particle.HEART, at.clone().add(0, 2.1, 0), 14, 0.5, 0.4, 0.5);
            w.playSound(at, Sound.ENTITY_PLAYER_LEVELUP, 0.6f, 1.6f);
        }
        if (v instanceof LivingEntity le) { // a little hop
            // AI is switched on only for the hop, then turned off again after 20 ticks, or 32
            // ticks for a big cheer.
            le.setAI(true); le.setVelocity(new Vector(0, 0.42, 0));
            // A big cheer gets a second hop 12 ticks later, but only if the entity is still valid.
            if (big) getServer().getScheduler().runTaskLater(this, () -> { if (le.isValid()) le.setVelocity(new Vector(0, 0.42, 0)); }, 12L);
            getServer().getScheduler().runTaskLater(this, () -> { if (le.isValid()) le.setAI(false); }, big ? 32L : 20L);
        }
    }
    void aiTalkGive(Player p, Map<?, ?> a) {
        String item = a.get("item") instanceof String s ? s.toLowerCase(java.util.Locale.ROOT) : null;
        if (item == null) return;
        // Food names resolve through foodMaterial, anything else through Material names. ROOT
        // locale keeps case mapping independent of the server locale.
        Material mat = Foods.get(item) != null ? foodMaterial(item) : Material.matchMaterial(item.toUpperCase(java.util.Locale.ROOT));
        if (mat == null || mat == Material.AIR) return;
        // A missing or non-numeric count gives 1, and other values are clamped to 1..16. Example:
        // 40 → 16, 0 → 1.
        int n = a.get("count") instanceof Number x ? Math.max(1, Math.min(16, x.intValue())) : 1;
        String where = giveToHand(p, new ItemStack(mat, n));
        String name = (n > 1 ? n + " " : "") + mat.name().toLowerCase().replace('_', ' ');
        p.sendTitle("§e🎁 " + name + " GET!", where, 5, 55, 12);
        Location at = p.getLocation().add(0, 1, 0);
        p.getWorld().playSound(at, Sound.ENTITY_ITEM_PICKUP, 1f, 1.2f);
        p.getWorld().playSound(at, Sound.BLOCK_NOTE_BLOCK_BELL, 0.8f, 1.6f);
        p.getWorld().spawnParticle(Particle.HAPPY_VILLAGER, at, 24, 0.5, 0.5, 0.5);
    }
    static String todayKey() { return Daily.today().toString(); }
    /** Adds ★ and logs them under today's date. */
    void award(String src, String subj, int lv, int stars) {
        // Zero or negative amounts change nothing. Without a starLog, ★ are still added but not
        // logged.
        if (stars <= 0) return;
        quizStars += stars;
        if (starLog != null) starLog.add(todayKey(), src, subj, lv, stars);
    }

    String levelsJson() {
        StringBuilder b = new StringBuilder("{");
        boolean first = true;
        for (Map.Entry<String, int[]> e : positions.entrySet()) {
            // prog and shakai are left out
            if ("prog".equals(e.getKey()) || "shakai".equals(e.getKey())) continue;
            if (!first) b.append(',');
            first = false;
            b.append('"').append(esc(e.getKey())).append("\":{\"start\":").append(startLevelOf(e.getKey()))
                    .append(",\"now\":").append(Math.max(1, Math.min(6, e.getValue()[0]))).append('}');
        }
        return b.append('}').toString();
    }

    /** Per-subject position: {level, pos, total, ep, epTotal}. */
    private String positionsJson() {
        StringBuilder b = new StringBuilder("{");
        boolean first = true;
        for (Map.Entry<String, int[]> e : positions.entrySet()) {
            String key = e.getKey();
            List<Quests.Scene> list = scenesOf(key);
            // Subjects with no scenes are left out of the JSON entirely.
            if (list.isEmpty()) continue;
            // The active subject uses the live questLevel/scene instead of its stored slots.
            int[] a = e.getValue();
            // The stored slots of the active subject may lag behind the live fields.
            int[] r = key.equals(subject)
                    ? Sync.positionOf(list, questLevel, scene)
                    : Sync.positionOf(list, a[0], resolveSceneIn(list, a[2], a[3], a[4]));
            if (!first) b.append(',');
            first = false;
            b.append('"').append(esc(key)).append("\":{\"level\":").append(r[0]).append(",\"pos\":").append(r[1])
             .append(",\"total\":").append(r[2]).append(",\"ep\":").append(r[3]).append(",\"epTotal\":").append(r[4]).append('}');
        }
        return b.append('}').toString();
    }

    /** Drill level per unit as JSON. */
    private String drillsJson() {
        StringBuilder b = new StringBuilder("{");
        boolean first = true;
        for (Map.Entry<String, Integer> e : drillLevels.entrySet()) {
            if (!first) b.append(',');
            first = false;
            b.append('"').append(esc(e.getKey())).append("\":{\"level\":").append(e.getValue()).append('}');
        }
        return b.append('}').toString();
    }

    /** Per-unit answer stats as JSON. */
    private String unitsJson(Map<String, UnitStat> m) {
        StringBuilder b = new StringBuilder("{");
        boolean first = true;
        for (Map.Entry<String, UnitStat> e : m.entrySet()) {
            if (!first) b.append(',');
            first = false;
            b.append('"').append(esc(e.getKey())).append("\":{\"answered\":")
             .append(e.getValue().answered).append(",\"correct\":").append(e.getValue().correct).append('}');
        }
        return b.append('}').toString();
    }
    /** Applies a sync reply: the account's ★, 先生 grants and per-subject start levels. */
    private void applySyncReply(String json) {
        SyncReply r = SyncReply.parse(json);
        seedStarsIfUnknown(r.account());
        int gained = 0;
        for (SyncReply.Grant g : r.grants()) {
            // alreadyGot is checked before remember, so a grant adds ★ only on the sync that first
            // records it.
            if (grants.alreadyGot(g.id())) continue; // we've already taken this one
            if (!grants.remember(g.id())) continue;  // not remembered: skip it
            gained += g.stars();
        }
        if (gained > 0) {
            award("talk", "en", 0, gained); saveQuiz();
            getLogger().info("[sync] 先生からの⭐を " + gained + " 入れました");
            // gained is reassigned in the loop, so the lambda needs this final copy.
            int got = gained;
            schedule(() -> { for (Player p : Bukkit.getOnlinePlayers()) {
                p.sendTitle("⭐ せんせいから " + got, "とどきました！ こうかんじょを 見てください", 5, 60, 10);
                p.sendMessage("§e⭐ せんせいから " + got + " とどきました！ アプリの 🛍️こうかんじょで つかえます");
            } });
        }
        // Per-subject start levels from the server.
        boolean changed = false;
        for (Map.Entry<String, Integer> e : r.startLevels().entrySet()) {
            // Keys are normalized, so different spellings of one subject share one entry.
            String subj = normSubject(e.getKey());
            Integer cur = startLevel.get(subj);
            // Unchanged values are skipped, so saveState runs only on a real change.
            if (cur != null && cur.intValue() == e.getValue().intValue()) continue;
            startLevel.put(subj, e.getValue());
            changed = true;
            getLogger().info("[sync] 開始レベルを直しました (" + subj + " → " + e.getValue() + ")");
        }
        if (changed) saveState();
    }

    /**
     * A fresh 端末 adopts the account's ★ once, when the account holds more than this store.
     * spent = quizStars + 300 − balance.
     */
    private void seedStarsIfUnknown(SyncReply.Account a) {
        // acctFresh is cleared only after an actual adoption. While the account holds no more than
        // this store, the 端末 stays fresh, and a later sync can still adopt.
        if (a == null || !acctFresh) return; // adopt only when the 端末 is fresh
        if (a.stars() <= quizStars) return;  // already in sync
        quizStars = a.stars();
        // Example: account stars 120 and balance 350 give 120 + 300 − 350 = 70 spent. A balance
        // above stars + 300 clamps spent to 0.
        starsSpent = Math.max(0, quizStars + 300 - a.starBalance());
        saveQuiz(); saveShop();
        acctFresh = false;
        getLogger().info("[sync] この端末では はじめてなので、⭐を 引き継ぎました（累計 " + quizStars + "・残高 " + starBalance() + "）");
    }

    /**
     * -1 means no sample has been taken yet.
     */
    private volatile int playMinutes = -1;
    private volatile int playQuits = -1;  // Statistic#LEAVE_GAME
    private static final int ISSUE_BODY_MONTHS = 3;
    private void samplePlay() {
        try {
            Player p = Bukkit.getOnlinePlayers().stream().findFirst().orElse(null);
            if (p == null) return; // keep the last sample
            // PLAY_ONE_MINUTE counts ticks, and 1200 ticks make one minute at 20 ticks per second.
            // Example: 72000 → 60.
            playMinutes = p.getStatistic(Statistic.PLAY_ONE_MINUTE) / 1200;
            playQuits = p.getStatistic(Statistic.LEAVE_GAME);
        } catch (Exception e) { // keep the last sample
            getLogger().fine("[sync] 遊んだ時間を測れませんでした (" + e.getClass().getSimpleName() + ")");
        }
    }

}
