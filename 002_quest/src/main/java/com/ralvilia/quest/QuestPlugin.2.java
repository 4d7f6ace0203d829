package com.ralvilia.quest;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentSkipListSet;
import org.bukkit.event.Listener;
import org.bukkit.plugin.java.JavaPlugin;

public class QuestPlugin extends JavaPlugin implements Listener {

    volatile int level = 1;
    volatile boolean questMode = false;
    /** index of the current story scene in scenes(). */
    volatile int scene = 0;
    volatile int questLevel = 1;
    /** the stage currently being played, e.g. "en" (english) / "prog" (programming) */
    volatile String subject = "prog";
    Records records;
    private Grants grants;
    Issues issues;
    volatile Daily daily = null;
    /** levels stored in rewards.dat (only 3..6 are loaded back). */
    final Set<Integer> noHintLevels = new TreeSet<>();
    /** levels stored in mathrewards.dat (1..6). */
    final Set<Integer> mathClearedLevels = new TreeSet<>();
    /** levels stored in rikarewards.dat (1..6). */
    final Set<Integer> rikaClearedLevels = new TreeSet<>();
    final Map<String, LinkedHashSet<String>> mathForms = new LinkedHashMap<>();

    /* per-unit tallies: how many answers were given and how many were correct. */
    static final class UnitStat {
        int answered, correct;

        /**
         * Counts are kept as given. loadUnits supplies 1/1 for a key stored without counts.
         */
        UnitStat(int a, int c) {
            answered = a;
            correct = c;
        }
    }

    final Map<String, LinkedHashSet<String>> enDone = new LinkedHashMap<>();
    final Map<String, UnitStat> enUnits = new LinkedHashMap<>();
    final Map<String, UnitStat> mathUnits = new LinkedHashMap<>();
    final Map<String, UnitStat> rikaUnits = new LinkedHashMap<>();
    final Map<String, UnitStat> shakaiUnits = new LinkedHashMap<>();
    final Set<String> rikaMade = new LinkedHashSet<>();
    final Set<String> shakaiBuilt = new LinkedHashSet<>();
    final Map<String, Integer> fishCount = new LinkedHashMap<>();
    final Set<String> animalSeen = new LinkedHashSet<>();
    volatile int quizStars = 0;
    volatile int quizStreak = 0;
    volatile int quizBest = 0;
    volatile int quizAnswered = 0;
    volatile int quizCorrect = 0;
    volatile int talkStars = 0;
    private volatile int farmStars = 0;
    private final Map<String, Integer> shipped = Collections.synchronizedMap(new LinkedHashMap<>());
    private volatile String shipDay = "";
    final Map<String, Integer> drillLevels = new LinkedHashMap<>();

    /*
     * per-subject position: subject -> {quest level, level, scene level, episode, offset}.
     * The story cursor is stored as a position (level/episode/offset within the episode)
     * rather than a raw scene index; applyPosition() resolves it back to a scene.
     */
    final Map<String, int[]> positions = new LinkedHashMap<>();
    /* per-subject, per-level cursor: subject -> {level -> {episode, offset}}. Persisted as L: entries. */
    final Map<String, Map<Integer, int[]>> levelPos = new LinkedHashMap<>();
    /* first level stamped per subject; persisted as S: entries. */
    private final Map<String, Integer> startLevel = new LinkedHashMap<>();
    /* skipped positions as skipKey(...) strings; persisted as K: entries. */
    final Set<String> skipped = new LinkedHashSet<>();
    ProgWorks progWorks;
    ProgDraft progDraft;
    ProgLib progLib;
    String progAtId = "";
    final Map<String, Integer> progHelp = new LinkedHashMap<>();
    final Set<String> progPaid = new LinkedHashSet<>();
    final Set<String> progDone = new LinkedHashSet<>();
    final Set<Integer> progVerified = new LinkedHashSet<>();

    final Map<String, LinkedHashSet<String>> talkGot = new HashMap<>();
    final Map<String, LinkedHashSet<String>> aiTalkGot = new ConcurrentHashMap<>();
    final Map<String, String> aiTalkLabel = new ConcurrentHashMap<>();

    private final Map<String, LinkedHashSet<Integer>> talkPaid = new HashMap<>();
    final LinkedHashSet<String> talkPaidClear = new LinkedHashSet<>();

    final Map<String, Integer> enWords = new LinkedHashMap<>();

    final Map<Integer, String> trophiesGot = new TreeMap<>();

    volatile int aiLevel = 0;

    final LinkedHashSet<String> aiPats = new LinkedHashSet<>();
    final Map<String, LinkedHashSet<String>> aiTopics = new LinkedHashMap<>();
    Stars starLog;

    /* mission steps done (0..5) and whether the mission is closed; persisted as the M: entry. */
    private final ConcurrentSkipListSet<Integer> missionDone = new ConcurrentSkipListSet<>();
    volatile boolean missionClosed = false;
    final ShakaiBuilds shakai = new ShakaiBuilds(this);
    final List<RikaBuilds.Invention> inventions = new ArrayList<>();

    int starsSpent = 0;
    final LinkedHashMap<String, Integer> owned = new LinkedHashMap<>();

    volatile int rikaPredicted = 0;
    volatile int rikaHit = 0;

    /* clears all per-account progress back to its defaults. */
    private void resetAccountState() {
        positions.clear();
        levelPos.clear();
        startLevel.clear();
        skipped.clear();
        questMode = false;
        questLevel = 1;
        level = 1;
        scene = 0;
        subject = "prog";
        missionDone.clear();
        missionClosed = false;
        progDone.clear();
        progHelp.clear();
        progPaid.clear();
        progVerified.clear();
        progAtId = "";
        quizStars = 0;
        quizBest = 0;
        quizAnswered = 0;
        quizCorrect = 0;
        quizStreak = 0;
        talkStars = 0;
        farmStars = 0;
        shipped.clear();
        shipDay = "";
        drillLevels.clear();
        rikaHit = 0;
        rikaPredicted = 0;
        noHintLevels.clear();
        mathClearedLevels.clear();
        rikaClearedLevels.clear();
        trophiesGot.clear();
        owned.clear();
        starsSpent = 0;
        enUnits.clear();
        mathUnits.clear();
        rikaUnits.clear();
        shakaiUnits.clear();
        enDone.clear();
        mathForms.clear();
        enWords.clear();
        rikaMade.clear();
        shakaiBuilt.clear();
        fishCount.clear();
        animalSeen.clear();
        talkGot.clear();
        aiTalkGot.clear();
        aiTalkLabel.clear();
        talkPaid.clear();
        talkPaidClear.clear();
        aiPats.clear();
        aiTopics.clear();
        aiLevel = 0;
        inventions.clear();
        progWorks = null;
        shakai.clearProgress();
    }

    /* loads every per-account data file and creates the file-backed helpers. */
    private void loadAccountData() {
        // loadState runs first: startOnProg needs the restored positions, and loadState may call
        // saveState.
        loadState();
        startOnProg();
        loadProg();
        loadQuiz();
        loadRika();
        loadRewards();
        loadMathRewards();
        loadRikaRewards();
        loadTrophies();
        loadShop();
        loadEnUnits();
        loadEnDone();
        loadEnWords();
        loadMathUnits();
        loadMathForms();
        loadRikaUnits();
        loadShakaiUnits();
        loadRikaDex();
        loadShakaiDex();
        loadFishDex();
        loadAnimalDex();
        loadTalkWords();
        loadAiTalkWords();
        loadTalkPaid();
        loadAiPats();
        loadAiTopics();
        loadAiLevel();
        // These helpers are created after the loads, each bound to its own file in the data
        // folder.
        progDraft = new ProgDraft(this, dataFile("progdraft.dat"));
        progLib = new ProgLib(this, dataFile("proglib.dat"));
        progWorks = new ProgWorks(this, dataFile("progworks.dat"));
        loadInventions();
        loadShakaiQuest();
        daily = new Daily(dataFile("daily.dat"), getLogger());
        daily.load();
        records = new Records(userDir(), getLogger());
        starLog = new Stars(userDir(), getLogger());
        grants = new Grants(userDir(), getLogger());
        issues = new Issues(userDir(), getLogger());
    }

    private File stateFile() {
        return dataFile("progress.dat");
    }

    void saveState() {
        try {
            if (!getDataFolder().exists())
                getDataFolder().mkdirs();
            int[] k = sceneKey(scene);
            // The live cursor is written into positions only here, so positions lags the current
            // subject until the next save.
            positions.put(subject, new int[] { questLevel, level, k[0], k[1], k[2] });
            // refresh the per-level slot for the level of the current scene
            if (k[0] > 0)
                levelPos.computeIfAbsent(subject, s -> new LinkedHashMap<>()).put(k[0], new int[] { k[1], k[2] });
            // Falls back to questLevel when the scene index is out of range, because sceneKey then
            // reports level -1.
            stampStart(subject, k[0] > 0 ? k[0] : questLevel);
            // Layout: "v3;subject;questMode", then per subject
            // "subj:questLevel:level:sceneLevel:ep:off", then L:, S:, K: and M: entries. Position
            // entries have six ':' fields, which is how loadState tells them apart from the
            // five-field L: and K: entries.
            StringBuilder sb = new StringBuilder("v3;").append(subject).append(';').append(questMode);
            for (Map.Entry<String, int[]> e : positions.entrySet()) {
                sb.append(';').append(e.getKey());
                for (int v : e.getValue())
                    sb.append(':').append(v);
            }
            for (Map.Entry<String, Map<Integer, int[]>> e : levelPos.entrySet())
                for (Map.Entry<Integer, int[]> l : e.getValue().entrySet())
                    sb.append(";L:").append(e.getKey()).append(':').append(l.getKey())
                            .append(':').append(l.getValue()[0]).append(':').append(l.getValue()[1]);
            for (Map.Entry<String, Integer> e : startLevel.entrySet())
                sb.append(";S:").append(e.getKey()).append(':').append(e.getValue());
            for (String sk : skipped)
                sb.append(";K:").append(sk);
            // the M: entry is only written once there is mission state; "-" stands for an empty set
            if (!missionDone.isEmpty() || missionClosed) {
                StringBuilder md = new StringBuilder();
                for (int st : missionDone) {
                    if (md.length() > 0)
                        md.append(',');
                    md.append(st);
                }
                sb.append(";M:").append(md.length() > 0 ? md : "-").append(':').append(missionClosed ? 1 : 0);
            }
            Files.writeString(stateFile().toPath(), sb.toString());
        } catch (Exception e) {
            getLogger().warning("could not save progress: " + e);
        }
    }

    /*
     * Records a subject's start level (clamped to 1..6) the first time it is seen;
     * later calls leave an existing stamp unchanged.
     */
    private void stampStart(String subj, int lv) {
        // Null or blank subjects are never stamped, so the S: entries always have a real key.
        if (subj == null || subj.isBlank())
            return;
        // Only the first stamp counts. 9 is stored as 6 and 0 as 1, and later calls never
        // overwrite it.
        startLevel.putIfAbsent(normSubject(subj), Math.max(1, Math.min(6, lv)));
    }

    /* the level a subject was first stamped at, or 0 if never stamped. */
    int startLevelOf(String subj) {
        return startLevel.getOrDefault(normSubject(subj), 0);
    }

    /* the quest level of a subject, clamped to 1..6 (1 if it has no saved position). */
    private int levelOf(String key) {
        // The current subject reads the live questLevel, because its positions entry is refreshed
        // only in saveState.
        if (key.equals(subject))
            return Math.max(1, Math.min(6, questLevel));
        int[] a = positions.get(key);
        return a == null ? 1 : Math.max(1, Math.min(6, a[0]));
    }

    /**
     * Seat the cursor for a subject that may have no saved position yet (fresh subject
     * -> level 1): resolve the saved position back to a scene index, then set
     * questLevel and level from that scene.
     */
    void applyPosition(String subj) {
        int[] a = positions.get(subj);
        if (a == null) {
            // A subject with no saved position starts at the first scene of level 1. With no
            // scenes at all it starts at index 0, level 1.
            scene = scenes().isEmpty() ? 0 : firstSceneOfLevel(1);
            questLevel = scenes().isEmpty() ? 1 : scenes().get(scene).level();
            level = questLevel;
            return;
        }
        questLevel = Math.max(1, Math.min(6, a[0]));
        int r = resolveScene(a[2], a[3], a[4]);
        // A position whose episode no longer exists falls back to the first scene of the saved
        // quest level.
        scene = r < 0 ? (scenes().isEmpty() ? 0 : firstSceneOfLevel(questLevel)) : r;
        if (!scenes().isEmpty())
            questLevel = scenes().get(scene).level(); // resolved scene is authoritative
        // The level comes from the resolved scene when there are scenes. Only with an empty scene
        // list is the saved level used, clamped to 1..6.
        level = scenes().isEmpty() ? Math.max(1, Math.min(6, a[1])) : scenes().get(scene).level();
    }

    /* every start opens on the "prog" subject, whatever subject was saved last. */
    private void startOnProg() {
        if ("prog".equals(subject))
            return;
        // The saved subject's cursor stays in positions, so switching here loses nothing.
        // applyPosition then seats the "prog" cursor or starts it at level 1.
        subject = "prog";
        applyPosition(subject);
    }

    private void loadState() {
        try {
            File f = stateFile();
            if (!f.exists())
                return;
            String raw = Files.readString(f.toPath()).trim();
            String[] p = raw.split(";");
            if (p.length >= 3 && "v3".equals(p[0])) { // v3: multi-subject save
                questMode = Boolean.parseBoolean(p[2]);
                // Everything restored from the v3 entries is cleared first. A missing M: entry
                // then means no steps done and not closed.
                positions.clear();
                levelPos.clear();
                startLevel.clear();
                skipped.clear();
                missionDone.clear();
                missionClosed = false;
                // The tagged entries are matched by tag and field count before the generic
                // six-field position case. A subject key that equals a tag therefore still parses
                // as a position.
                for (int i = 3; i < p.length; i++) {
                    String[] kv = p[i].split(":");
                    // M:done-steps:closed
                    if (kv.length == 3 && "M".equals(kv[0])) {
                        missionClosed = "1".equals(kv[2]);
                        if (!"-".equals(kv[1]))
                            for (String ds : kv[1].split(",")) {
                                try {
                                    int st = Integer.parseInt(ds.trim());
                                    // Steps outside 0..5 and non-numeric pieces are dropped one by
                                    // one. The rest of the entry still loads.
                                    if(st >= 0 && st <= 5) missionDone.add(st);
                                } catch (NumberFormatException ignore) {
                                }
                            }
                    } else
                        if (kv.length == 3 && "S".equals(kv[0])) { // S:subject:level start stamp
                            try {
                                stampStart(kv[1], Integer.parseInt(kv[2]));
                            } catch (NumberFormatException ignore) {
                            }
                    } else
                            if (kv.length == 5 && "K".equals(kv[0])) { // K:subj:lv:ep:off skipped position
                        // Unparsable numbers become -1 instead of rejecting the entry.
                        skipped.add(skipKey(normSubject(kv[1]), num(kv[2], -1), num(kv[3], -1), num(kv[4], -1)));
                    } else if (kv.length == 5 && "L".equals(kv[0])) { // per-level cursor: L:subject:lv:ep:off
                        try {
                            levelPos.computeIfAbsent(normSubject(kv[1]), s -> new LinkedHashMap<>())
                                    .put(Integer.parseInt(kv[2]), new int[] { Integer.parseInt(kv[3]), Integer.parseInt(kv[4]) });
                        } catch (NumberFormatException ignore) {
                        }
                    } else if (kv.length >= 6) // subject:questLevel:level:sceneLevel:ep:off
                        positions.put(normSubject(kv[0]), new int[] { Integer.parseInt(kv[1]),
                                Integer.parseInt(kv[2]), Integer.parseInt(kv[3]), Integer.parseInt(kv[4]), Integer.parseInt(kv[5]) });
                }
                subject = normSubject(p[1]);
                // The saved subject's position is already in positions, so applyPosition resolves
                // it against the current scenes().
                applyPosition(subject);
            } else if (p.length >= 7 && "v2".equals(p[0])) { // v2: single english position
                subject = "en";
                questMode = Boolean.parseBoolean(p[1]);
                questLevel = Math.max(1, Math.min(6, Integer.parseInt(p[2])));
                level = Math.max(1, Math.min(6, Integer.parseInt(p[3])));
                // In v2, fields 4..6 are the sceneLevel/episode/offset position. An episode that
                // no longer resolves falls back to the first scene of questLevel.
                int r = resolveScene(Integer.parseInt(p[4]), Integer.parseInt(p[5]), Integer.parseInt(p[6]));
                scene = r < 0 ? firstSceneOfLevel(questLevel) : r;
                positions.put("en", new int[] { questLevel, level, Integer.parseInt(p[4]),
                        Integer.parseInt(p[5]), Integer.parseInt(p[6]) });
            } else if (p.length >= 4) { // oldest format: scene is a raw index
                subject = "en";
                questMode = Boolean.parseBoolean(p[0]);
                questLevel = Math.max(1, Math.min(6, Integer.parseInt(p[1])));
                // The oldest format stored a raw scene index, which is only clamped against the
                // current scene count.
                scene = Math.max(0, Math.min(scenes().size(), Integer.parseInt(p[2])));
                level = Math.max(1, Math.min(6, Integer.parseInt(p[3])));
            }
            // stamp a start level for every loaded position and save again if any were added
            int before = startLevel.size();
            for (Map.Entry<String, int[]> e : positions.entrySet())
                stampStart(e.getKey(), e.getValue()[0]);
            if(startLevel.size() > before) saveState();
        } catch (Exception e) {
            getLogger().warning("could not load progress: " + e);
        }
    }

    /*
     * persistent story position = (level, episode, index within the episode),
     * or {-1, -1, -1} for an index outside scenes().
     */
    int[] sceneKey(int idx) {
        // Out-of-range indexes map to all -1. resolveScene turns that back into -1 so callers fall
        // back to a level's first scene.
        if (idx < 0 || idx >= scenes().size())
            return new int[] { -1, -1, -1 };
        Quests.Scene s = scenes().get(idx);
        int off = 0;
        // The offset counts earlier scenes with the same level and episode. For scenes
        // (1,1),(1,1),(1,2),(1,1), index 3 gives {1, 1, 2}. The cost grows with idx.
        for (int i = 0; i < idx; i++) {
            Quests.Scene t = scenes().get(i);
            if (t.level() == s.level() && t.ep() == s.ep())
                off++;
        }
        return new int[] { s.level(), s.ep(), off };
    }

    /** resolve a saved position back to a scene index (if that episode still exists), clamping the offset. */
    int resolveScene(int lv, int ep, int off) {
        // -1 is the "not found" result for both an unknown level and a missing episode.
        if (lv < 0)
            return -1;
        int first = -1, last = -1;
        for (int i = 0; i < scenes().size(); i++) {
            Quests.Scene t = scenes().get(i);
            if (t.level() == lv && t.ep() == ep) {
                if (first < 0)
                    first = i;
                last = i;
            }
        }
        if (first < 0)
            return -1;
        // Maps the offset back as first + off, capped at the episode's last scene, so an episode
        // that has shrunk lands on its final scene. With first 10, last 14 and off 7 this gives
        // 14; a negative off gives 10. It inverts sceneKey only while an episode's scenes sit next
        // to each other in scenes().
        return Math.min(first + Math.max(0, off), last);
    }

    private File rewardsFile() {
        return dataFile("rewards.dat");
    }

    void saveRewards() {
        try {
            if (!getDataFolder().exists())
                getDataFolder().mkdirs();
            StringBuilder sb = new StringBuilder();
            for (int lv : noHintLevels) {
                if (sb.length() > 0)
                    sb.append(',');
                sb.append(lv);
            }
            Files.writeString(rewardsFile().toPath(), sb.toString());
        } catch (Exception e) {
            getLogger().warning("could not save rewards: " + e);
        }
    }

    private void loadRewards() {
        try {
            File f = rewardsFile();
            if (!f.exists())
                return;
            String s = Files.readString(f.toPath()).trim();
            if (s.isEmpty())
                return;
            for (String p : s.split(",")) {
                try {
                    int lv = Integer.parseInt(p.trim());
                    // Only levels 3..6 are read back. Other values are dropped and disappear from
                    // the file at the next saveRewards.
                    if (lv >= 3 && lv <= 6)
                        noHintLevels.add(lv);
                } catch (NumberFormatException ignore) {
                }
            }
        } catch (Exception e) {
            getLogger().warning("could not load rewards: " + e);
        }
    }

    String noHintJson() {
        // The TreeSet keeps levels ascending, e.g. {5, 3} gives "[3,5]"; an empty set gives "[]".
        StringBuilder sb = new StringBuilder("[");
        boolean first = true;
        for (int lv : noHintLevels) {
            sb.append(first ? "" : ",").append(lv);
            first = false;
        }
        return sb.append("]").toString();
    }

    private File mathRewardsFile() {
        return dataFile("mathrewards.dat");
    }

    void saveMathRewards() {
        try {
            if (!getDataFolder().exists())
                getDataFolder().mkdirs();
            StringBuilder sb = new StringBuilder();
            for (int lv : mathClearedLevels) {
                if (sb.length() > 0)
                    sb.append(',');
                sb.append(lv);
            }
            Files.writeString(mathRewardsFile().toPath(), sb.toString());
        } catch (Exception e) {
            getLogger().warning("could not save math rewards: " + e);
        }
    }

    private void loadMathRewards() {
        try {
            File f = mathRewardsFile();
            if (!f.exists())
                return;
            String s = Files.readString(f.toPath()).trim();
            if (s.isEmpty())
                return;
            for (String p : s.split(",")) {
                try {
                    int lv = Integer.parseInt(p.trim());
                    // Levels outside 1..6 are dropped on load.
                    if (lv >= 1 && lv <= 6)
                        mathClearedLevels.add(lv);
                } catch (NumberFormatException ignore) {
                }
            }
        } catch (Exception e) {
            getLogger().warning("could not load math rewards: " + e);
        }
    }

    String mathClearedJson() {
        StringBuilder sb = new StringBuilder("[");
        boolean first = true;
        for (int lv : mathClearedLevels) {
            sb.append(first ? "" : ",").append(lv);
            first = false;
        }
        return sb.append("]").toString();
    }

    private File rikaRewardsFile() {
        return dataFile("rikarewards.dat");
    }

    void saveRikaRewards() {
        try {
            if (!getDataFolder().exists())
                getDataFolder().mkdirs();
            StringBuilder sb = new StringBuilder();
            for (int lv : rikaClearedLevels) {
                if (sb.length() > 0)
                    sb.append(',');
                sb.append(lv);
            }
            Files.writeString(rikaRewardsFile().toPath(), sb.toString());
        } catch (Exception e) {
            getLogger().warning("could not save rika rewards: " + e);
        }
    }

    private void loadRikaRewards() {
        try {
            File f = rikaRewardsFile();
            if (!f.exists())
                return;
            String s = Files.readString(f.toPath()).trim();
            if (s.isEmpty())
                return;
            for (String p : s.split(",")) {
                try {
                    int lv = Integer.parseInt(p.trim());
                    // Levels outside 1..6 are dropped on load.
                    if (lv >= 1 && lv <= 6)
                        rikaClearedLevels.add(lv);
                } catch (NumberFormatException ignore) {
                }
            }
        } catch (Exception e) {
            getLogger().warning("could not load rika rewards: " + e);
        }
    }

    /* writes unit stats as "key:answered:correct" entries separated by commas. */
    private void saveUnits(File f, Map<String, UnitStat> m, String what) {
        try {
            if (!getDataFolder().exists())
                getDataFolder().mkdirs();
            StringBuilder sb = new StringBuilder();
            for (Map.Entry<String, UnitStat> e : m.entrySet()) {
                if (sb.length() > 0)
                    sb.append(',');
                // Keys must not contain ':' or ',', or the entry will not read back as the same
                // key.
                sb.append(e.getKey()).append(':').append(e.getValue().answered).append(':').append(e.getValue().correct);
            }
            Files.writeString(f.toPath(), sb.toString());
        } catch (Exception e) {
            getLogger().warning("could not save " + what + ": " + e);
        }
    }

    /* reads unit stats; an entry with only a key counts as one answered, one correct. */
    private void loadUnits(File f, Map<String, UnitStat> m, String what) {
        try {
            if (!f.exists())
                return;
            String s = Files.readString(f.toPath()).trim();
            if (s.isEmpty())
                return;
            for (String p : s.split(",")) {
                String t = p.trim();
                if (t.isEmpty())
                    continue;
                String[] c = t.split(":");
                String key = c[0].trim();
                if (key.isEmpty())
                    continue;
                // "u1:4:3,u2" loads u1 as 4 answered / 3 correct and u2 as 1 / 1. Non-numeric
                // counts become 0.
                if (c.length >= 3)
                    m.put(key, new UnitStat(num(c[1], 0), num(c[2], 0)));
                else
                    m.put(key, new UnitStat(1, 1));
            }
        } catch (Exception e) {
            getLogger().warning("could not load " + what + ": " + e);
        }
    }

    /**
     * Any exception, including a null string, yields the fallback.
     */
    private static int num(String s, int fallback) {
        try {
            return Integer.parseInt(s.trim());
        } catch (Exception e) {
            return fallback;
        }
    }

    private static String unitStatJson(Map<String, UnitStat> m, String key) {
        UnitStat s = m.get(key);
        int a = s == null ? 0 : s.answered;
        int c = s == null ? 0 : s.correct;
        // Returns a fragment with a leading comma, meant to be spliced into a JSON object. "done"
        // is true only when at least one answer was correct, and a missing key gives all zeros.
        return ",\"done\":" + (c > 0) + ",\"answered\":" + a + ",\"correct\":" + c;
    }

    private File enDoneFile() {
        return dataFile("endone.dat");
    }

    /* one line per unit: key, a tab, then the done items separated by commas. */
    void saveEnDone() {
        try {
            if (!getDataFolder().exists())
                getDataFolder().mkdirs();
            StringBuilder sb = new StringBuilder();
            for (Map.Entry<String, LinkedHashSet<String>> e : enDone.entrySet())
                sb.append(e.getKey()).append('\t').append(String.join(",", e.getValue())).append('\n');
            Files.writeString(enDoneFile().toPath(), sb.toString());
        } catch (Exception e) {
            getLogger().warning("could not save en done: " + e);
        }
    }

    private void loadEnDone() {
        try {
            File f = enDoneFile();
            if (!f.exists())
                return;
            for (String line : Files.readString(f.toPath()).split("\n")) {
                int t = line.indexOf('\t');
                // Lines without a tab, or with a tab at the start (an empty key), are skipped.
                if (t <= 0)
                    continue;
                LinkedHashSet<String> set = new LinkedHashSet<>();
                for (String w : line.substring(t + 1).split(","))
                    if (!w.isBlank())
                        set.add(w.trim());
                enDone.put(line.substring(0, t).trim(), set);
            }
        } catch (Exception e) {
            getLogger().warning("could not load en done: " + e);
        }
    }

    private File enUnitsFile() {
        return dataFile("enunits.dat");
    }

    void saveEnUnits() {
        saveUnits(enUnitsFile(), enUnits, "en units");
    }

    private void loadEnUnits() {
        loadUnits(enUnitsFile(), enUnits, "en units");
    }

    private File mathUnitsFile() {
        return dataFile("mathunits.dat");
    }
}
