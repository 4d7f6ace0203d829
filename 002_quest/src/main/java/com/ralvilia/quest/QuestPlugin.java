package com.ralvilia.quest;
import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.zip.ZipFile;

import org.bukkit.GameRule;
import org.bukkit.World;
import org.bukkit.event.Listener;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitTask;

public class QuestPlugin extends JavaPlugin implements Listener {

    /** Result of the guide-world check run once the worlds are loaded. */
    volatile boolean guideSeedOk;

    EnTown enTown;

    ProgTown progTown;

    ProgTown progMachi;

    ProgFrame progFrame;

    Agent progAgent;

    ProgWorks progWorks;

    ProgHere progHere;

    ProgDraft progDraft;

    ProgLib progLib;

    Stars starLog;

    final MathBuilds math = new MathBuilds(this);

    /** World backup: whole-world copy/restore logic lives here. */
    final Backup backup = new Backup(this);

    private com.sun.net.httpserver.HttpServer http;
    /**
     * Read once at class load; a changed EQ_PORT takes effect only after a restart.
     */
    static final int PORT = resolvePort();

    /** Port the UI listens on. Override with env {@code EQ_PORT}; invalid values fall back to 8080. */
    private static int resolvePort() {
        String p = System.getenv("EQ_PORT");
        if (p == null || p.isBlank()) return 8080;
        try {
            int v = Integer.parseInt(p.trim());
            // Only 1..65535 is accepted. " 9000 " gives 9000 after trim, while "0", "70000" or
            // "abc" all give 8080.
            return (v > 0 && v < 65536) ? v : 8080;
        } catch (NumberFormatException e) {
            return 8080;
        }
    }

    /** Bind host. Loopback by default (same PC only). All interfaces only when
     *  {@code EQ_BIND} is set (any address) or the marker file {@code tablet.on}
     *  exists in the working directory. */
    private static String bindVia = "default";
    /**
     * Static fields initialise in textual order: bindVia's "default" is assigned first, then
     * resolveBindHost overwrites it. If this field were declared above bindVia, the later
     * initializer would reset bindVia to "default".
     */
    static final String BIND_HOST = resolveBindHost();

    private static String resolveBindHost() {
        String h = System.getenv("EQ_BIND");
        // EQ_BIND wins over tablet.on and is used as given after trimming, with no further check.
        if (h != null && !h.isBlank()) { bindVia = "EQ_BIND"; return h.trim(); }
        try {
            // Resolved against the working directory, so the marker must sit in the folder the
            // server is started from.
            if (new java.io.File("tablet.on").isFile()) { bindVia = "tablet.on"; return "0.0.0.0"; }
        } catch (Exception ignore) {}
        return "127.0.0.1";
    }

    /** MineSkin API key, resolved at enable from env {@code MINESKIN_API_KEY} or a
     *  one-line {@code mineskin.key} file; empty means anonymous uploads. */
    String mineskinKey = "";

    /** The local client jar the texture routes read from; null when none was found. */
    ZipFile clientJar;

    private static String resolveMineskinKey() {
        String k = System.getenv("MINESKIN_API_KEY");
        if (k != null && !k.isBlank()) return k.trim();
        try {
            java.io.File f = new java.io.File("mineskin.key");
            if (!f.isFile()) return "";
            // The whole file is read and trimmed, so a trailing newline does not become part of
            // the key.
            String s = new String(java.nio.file.Files.readAllBytes(f.toPath()),
                java.nio.charset.StandardCharsets.UTF_8).trim();
            return s.isEmpty() ? "" : s;
        } catch (Exception e) {
            return "";
        }
    }

    /** Version token for icon URLs; rebuilt from the client jar so browsers drop stale icons. */
    String texVer = "0";

    /** Texture bytes cached in memory, keyed by icon id. */
    final Map<String, byte[]> texCache = new ConcurrentHashMap<>();

    /** Zero-length marker for "looked up, nothing found". */
    static final byte[] TEX_MISSING = new byte[0];

    /** One build the player placed: shape, colours, size tweaks and where it stands. */
    static final class Spec {
        String structure, color;
        String roofStyle = "pointy";
        String roofColor = null;
        String flag = null;
        boolean big;
        int taller = 0;
        int longer = 0;
        int floors = 0;
        World world;
        int x, y, z;
        int[] box;
        boolean walk;
    }
    final List<Spec> builds = new ArrayList<>();
    Spec last;
    /**
     * Undo for place ledgers. Two independent ledgers — {@link #enUndo} for English builds,
     * {@link #shopUndo} for shop things. Each keeps its own mark and its own rising build
     * tasks, which only its own undo cancels.
     */
    static final class BuildUndo {
        final MagicUndo ledger;
        int mark = -1;
        /** Build tasks still rising; cancelled together by {@link #stopRise()}. */
        final java.util.List<org.bukkit.scheduler.BukkitTask> rise = new java.util.ArrayList<>();
        BuildUndo(MagicUndo ledger) { this.ledger = ledger; }

        /**
         * Cleared after cancelling so the list never holds finished or cancelled tasks.
         */
        void stopRise() {
            for (org.bukkit.scheduler.BukkitTask t : rise) t.cancel();
            rise.clear();
        }
    }
    final BuildUndo enUndo   = new BuildUndo(MagicUndo.EN);
    final BuildUndo shopUndo = new BuildUndo(MagicUndo.SHOP);
    /**
     * Starts on the English ledger; reassigning it chooses which ledger undo acts on.
     */
    BuildUndo buildUndo = enUndo;
    final Set<String> shopHeld = new java.util.LinkedHashSet<>();
    private org.bukkit.entity.Entity activeChar;
    private final Map<UUID, BukkitTask> charTasks = new HashMap<>();
    static final int MANY_MAX = 10;
    private static final long SPAWN_HOLD = 200L;
    volatile int level = 1;
    volatile boolean questMode = false;
    volatile int scene = 0;
    volatile int questLevel = 1;
    /** Active subject code: "prog", "en", "math", "rika" or "shakai". */
    volatile String subject = "prog";

    /** Quest scenes of the active subject; shakai and prog have none. */
    List<Quests.Scene> scenes() { return switch (subject) {
        case "math"  -> MathQuests.SCENES;
        case "rika"  -> RikaQuests.SCENES;
        case "shakai" -> java.util.List.of();
        case "prog"  -> java.util.List.of();
        default      -> Quests.SCENES;
    };}

    /** Maps a subject code to one of the five known codes; anything else becomes "en". */
    static String normSubject(String s) { return switch (s == null ? "" : s) {
        case "prog", "en", "math", "rika", "shakai" -> s;
        default -> "en";
    }; }

    volatile boolean handInput = true;
    volatile boolean sharedPc = false;
    volatile Updater updater = null;
    Records records;
    private Grants grants;
    Issues issues;
    volatile Daily daily = null;
    Farm farm = null;
    Factory factory = null;
    /** Voice input on/off. */
    volatile boolean voiceInput = true;
    /** Levels where the in-game hint is turned off. */
    final java.util.Set<Integer> noHintLevels = new java.util.TreeSet<>();
    final Set<Integer> mathClearedLevels = new TreeSet<>();
    final Set<Integer> rikaClearedLevels = new TreeSet<>();
    /** form name → correct-answer words that earned its stars. */
    final Map<String, java.util.LinkedHashSet<String>> mathForms = new java.util.LinkedHashMap<>();
    static final boolean MATH_REQUIRE_ALL = false;
    /** Stars per math form to master. */
    static final int MATH_FORM_STARS = 2;
    /** Per-unit accuracy: answered/correct counts. */
    static final class UnitStat { int answered, correct;
        UnitStat(int answered, int correct) { this.answered = answered; this.correct = correct; } }
    final Map<String, LinkedHashSet<String>> enDone = new LinkedHashMap<>();
    final Map<String, UnitStat> enUnits = new LinkedHashMap<>();
    final Map<String, UnitStat> mathUnits = new LinkedHashMap<>();
    final Map<String, UnitStat> rikaUnits = new LinkedHashMap<>();
    final Map<String, UnitStat> shakaiUnits = new LinkedHashMap<>();
    final Set<String> shakaiBuilt = new LinkedHashSet<>();
    final Set<String> rikaMade = new LinkedHashSet<>();
    final Map<String, Integer> fishCount = new LinkedHashMap<>();
    final Set<String> animalSeen = new LinkedHashSet<>();
    final Set<Integer> hintedLevels = ConcurrentHashMap.newKeySet();
    volatile int quizStars = 0;
    volatile int quizStreak = 0;
    volatile int quizBest = 0;
    volatile int quizAnswered = 0;
    volatile int quizCorrect = 0;
    volatile int talkStars = 0;
    private volatile int farmStars = 0;
    volatile String cookPick = "";
    volatile boolean cookHoney = false;
    final Set<String> shipPick = Collections.synchronizedSet(new LinkedHashSet<>());
    /** Amount shipped so far per category. */
    private final Map<String, Integer> shipped = Collections.synchronizedMap(new LinkedHashMap<>());
    private volatile String shipDay = "";

    int shippedIn(String cat) {
        return shipped.getOrDefault(cat, 0);
    }

    /** Remaining shipping room in a category, never below zero. */
    int shipLeft(String cat) {
        // Example: fish cap 10 with 12 already shipped gives 0, not -2.
        return Math.max(0, shipCap(cat) - shippedIn(cat));
    }

    private boolean anyShipLeft() {
        // True while at least one of the three categories still has room.
        for (String c : SHIP_CATS) if (shipLeft(c) > 0) return true;
        return false;
    }

    static final List<String> SHIP_CATS = List.of("crop", "fish", "animal");
    static final int SHIP_CAP = 20;
    static final int FISH_CAP = 10;
    static final int ANIMAL_CAP = 10;

    /**
     * "crop" and any unrecognised category get SHIP_CAP (20).
     */
    private static int shipCap(String cat) { return switch (cat) {
        case "fish"   -> FISH_CAP;
        case "animal" -> ANIMAL_CAP;
        default       -> SHIP_CAP;
    }; }

    volatile String currentQuizAnswer = null;
    volatile int currentQuizLevel = 1;
    final Map<String, Integer> drillLevels = new LinkedHashMap<>();
    volatile String currentQuizSubject = "en";
    volatile int currentQuizWantLv = 0;
    volatile String currentQuizWord = null;
    volatile String currentQuizEnUnit = null;
    volatile String currentQuizEnWord = null;
    volatile String currentQuizUnit = null;
    volatile String currentQuizRikaUnit = null;
    volatile String currentQuizShakaiUnit = null;
    /** Total stars needed to unlock each further drill, ascending. */
    static final int[] QUIZ_UNLOCK_STARS = { 20, 40, 60, 80 };
    /** Keys of the pages the front currently has open. */
    final Set<String> livePages = Collections.synchronizedSet(new LinkedHashSet<>());
    static final int MAX_LIVE_PAGES = 64;

    /** Browser-close shutdown: armed while a page is open, acted on by {@link #startBrowserWatchdog()}. */
    volatile boolean stopArmed = false;
    volatile long stopArmedAt = 0L;
    private static final long STOP_GRACE_MS = 12_000L;

    @Override
    public void onLoad() {
        // Each load step is wrapped so a failure there cannot stop the plugin from loading.
        try { com.ralvilia.quest.RunState.claim(serverRoot()); } catch (Throwable ignore) {}
        try { com.ralvilia.quest.Relaunch.probe(getLogger(), "onLoad"); } catch (Throwable ignore) {}
        try {
            com.ralvilia.quest.Relaunch.oneBootAtLoad(getLogger(), getDataFolder().getParentFile().getParentFile(), getDataFolder(), getDescription().getName(), getDescription().getVersion());
        } catch (Throwable t) { getLogger().warning("[oneboot] 見送りました: " + t); }
        // Put a restored world back before the server reads it.
        backup.applyPendingRestore(getServer().getWorldContainer());
        try { com.ralvilia.quest.Splash.arm(getLogger()); } catch (Throwable ignore) {}
    }

    @Override
    public void onEnable() {
        try { com.ralvilia.quest.Relaunch.probe(getLogger(), "onEnable"); } catch (Throwable ignore) {}
        authBarCleanup();
        // Bind this owner's account before any per-user data is loaded.
        acctKey = Accounts.owner(getDataFolder()); acctFresh = acctKey != null && !Accounts.hasRecord(getDataFolder(), acctKey);
        loadState();
        startOnProg();
        loadTowns();
        enTown = new EnTown(this, dataFile("entown.dat"));
        progTown = new ProgTown(this, dataFile("progtown.dat"), "prog");
        progMachi = new ProgTown(this, dataFile("progmachi.dat"), "progmachi");
        // Both towns must exist before progMachi can adopt from progTown.
        progMachi.adoptFrom(progTown);
        // Pinned only when a town exists.
        if (progMachi.hasTown()) pinMachi();
        if (enTown != null && enTown.hasTown()) pinEnTown();
        prepareAllCells();
        // Site scan / build test run only when their env switches are set to 1.
        if ("1".equals(System.getenv("EQ_SITE_SCAN")))
            getServer().getScheduler().runTaskLater(this, () -> SiteScan.start(this), 200L);
        if ("1".equals(System.getenv("EQ_SITE_BUILD")))
            getServer().getScheduler().runTaskLater(this, () -> SiteScan.buildTest(this), 600L);
        startCharSweep();
        // runTask defers this to the first tick after enable, when the worlds are loaded; with no
        // world, null is passed.
        getServer().getScheduler().runTask(this, () -> guideSeedOk = guideWorld(
            org.bukkit.Bukkit.getWorlds().isEmpty() ? null : org.bukkit.Bukkit.getWorlds().get(0)));
        getServer().getScheduler().runTask(this, () -> {
            Sites.fixedWorld = Sites.isFixedWorld(org.bukkit.Bukkit.getWorlds().isEmpty()
                ? null : org.bukkit.Bukkit.getWorlds().get(0));
            if (Sites.fixedWorld) getLogger().info("[site] 📍 種 20261001 の 世界＝施設は 固定の 座標に 建てます");
        });
        getServer().getScheduler().runTaskLater(this, () -> PreBuild.start(this), 60L);
        progFrame = new ProgFrame(this);
        progAgent = new Agent(this);
        progWorks = new ProgWorks(this, dataFile("progworks.dat"));
        progHere = new ProgHere(this, dataFile("proghere.dat"));
        progDraft = new ProgDraft(this, dataFile("progdraft.dat"));
        progLib = new ProgLib(this, dataFile("proglib.dat"));
        loadProg();
        // Clear leftover entities on every world.
        for (World w : getServer().getWorlds()) Agent.despawnStrays(w);
        for (World w : getServer().getWorlds()) Agent.despawnMobs(w);
        for (World w : getServer().getWorlds()) despawnRewardStrays(w);
        loadBuilds();
        loadSalt();
        loadTalk();
        loadTalkWords();
        loadAiTalkWords();
        loadTalkPaid();
        loadAiPats();
        loadTalkCount();
        loadAiTopics();
        loadAiMoved();
        loadAiLevel();
        loadEnWords();
        loadTrophies();
        loadShop();
        loadPets();
        loadPetsGone();
        loadMathTown();
        loadRewards();
        loadMathRewards();
        loadEnUnits();
        loadEnDone();
        loadMathUnits();
        loadMathForms();
        loadRikaRewards();
        loadRikaLab();
        loadRikaPending();
        loadInventions();
        loadRikaUnits();
        loadRikaRecent();
        startRikaGuide();
        loadRika();
        loadQuiz();
        loadWorn();
        loadSettings();
        loadShakai();
        loadShakaiUnits();
        loadShakaiDex();
        loadRikaDex();
        loadFishDex();
        loadAnimalDex();
        MagicUndo.TOOLS.load(getDataFolder());
        MagicUndo.SHOP.load(getDataFolder());
        MagicUndo.ITEMS.load(getDataFolder());
        loadShopUndo();
        daily = new Daily(dataFile("daily.dat"), getLogger());
        // These stores use userDir, so they follow the account bound above.
        records = new Records(userDir(), getLogger());
        starLog = new Stars(userDir(), getLogger());
        grants = new Grants(userDir(), getLogger());
        issues = new Issues(userDir(), getLogger());
        daily.load();
        startMoonAlign();
        startSlowTime();
        farm = new Farm(this);
        factory = new Factory(this);
        loadFarm();
        loadFactory();
        // Disable fire spread on all worlds at startup.
        for (World world : getServer().getWorlds())
            world.setGameRule(GameRule.DO_FIRE_TICK, false);
        getServer().getPluginManager().registerEvents(this, this);
        getServer().getScheduler().runTaskLater(this, this::adoptStraysNow, 60L);
        try {
            // Backlog 0 means the system default. If the port is taken, IOException jumps to the
            // catch, and the watchdog, sync timer and updater below are never started.
            http = com.sun.net.httpserver.HttpServer.create(new InetSocketAddress(BIND_HOST, PORT), 0);
            // Routes are registered before start so no request arrives at an unbound path.
            Routes.install(this);
            // A null executor makes the JDK server handle exchanges on its own dispatcher thread.
            http.setExecutor(null);
            http.start();
            startAuth();
            // Item/block textures come from the local client jar; without one the front uses fallback icons.
            clientJar = findClientJar();
            if (clientJar != null) getLogger().info("Textures from: " + clientJar.getName());
            else getLogger().warning("No local Minecraft client jar found — the dex will use fallback icons. Set MC_CLIENT_JAR to point at one.");
            // Computed after the jar resolves so the token changes with the jar.
            texVer = Integer.toHexString((clientJar == null ? "none"
                : clientJar.getName() + ":" + new File(clientJar.getName()).lastModified()).hashCode()) + "-5";
            mineskinKey = resolveMineskinKey();
            getLogger().info(mineskinKey.isEmpty()
                ? "MineSkin: no API key (anonymous — rate-limited; set MINESKIN_API_KEY or ship mineskin.key before wide distribution)"
                : "MineSkin: API key loaded");
            ensureMinecraftServerEntry();
            openLocalUi();
            try { com.ralvilia.quest.RunState.writeSelfIfOwner(
                serverRoot(), com.ralvilia.quest.RunState.State.UP); } catch (Throwable ignore) {}
            com.ralvilia.quest.Splash.giveUpIn(getLogger(), 20_000L);
            // Only these two exact strings count as loopback; any other EQ_BIND value, even a
            // loopback address in another form, is logged as tablet mode.
            boolean loopback = BIND_HOST.equals("127.0.0.1") || BIND_HOST.equalsIgnoreCase("localhost");
            getLogger().info("English Quest UI at http://localhost:" + PORT
                + (loopback ? " (this PC only)" : ""));
            // Tablet mode exposes the UI to the network, so it is logged as a warning.
            if (!loopback) {
                getLogger().warning("📱 tablet mode ON via " + bindVia + " (bind=" + BIND_HOST
                    + ") — the UI is reachable from the local network. Anyone on the same WiFi can control the game; keep this on a trusted network.");
            } else {
                getLogger().info("📱 tablet mode OFF (this PC only) — put an empty file named 'tablet.on' next to paper.jar and restart to turn it on.");
            }
            startBrowserWatchdog();
            // First sample after 600 ticks (30 s), then every 1200 ticks (60 s).
            getServer().getScheduler().runTaskTimer(this, this::samplePlay, 600L, 1200L);
            // Periodic non-forced sync while someone is online.
            getServer().getScheduler().runTaskTimer(this, () -> {
                if (org.bukkit.Bukkit.getOnlinePlayers().isEmpty()) return;
                syncPull(false, null);
            }, 3600L, 12_000L);
            // Two parents up from plugins/<name> is the server root, the same folder passed at
            // load.
            updater = new Updater(getLogger(), getDataFolder().getParentFile().getParentFile(), getDescription().getName(), getDescription().getVersion());
            updater.trackVersion(getDataFolder());
            updater.start();
        } catch (IOException e) {
            getLogger().severe("Could not start UI server: " + e.getMessage());
            try { com.ralvilia.quest.Splash.close(getLogger(), "画面のサーバーが立ち上がらなかった"); } catch (Throwable ignore) {}
        }
    }

    /**
     * Stops the server once the browser is gone: when stop is armed and the grace
     * period has passed with no players online. Online players re-arm the timer.
     */
    private void startBrowserWatchdog() {
        // First check after 100 ticks, then every 40 ticks (2 s at 20 ticks per second).
        getServer().getScheduler().runTaskTimer(this, () -> {
            if (!stopArmed) return;
            // The comparison is <=, so exactly 12 000 ms after arming still waits one more check;
            // shutdown needs a full grace period with nobody online, because any online player
            // pushes stopArmedAt forward.
            if (System.currentTimeMillis() - stopArmedAt <= STOP_GRACE_MS) return;
            if (!getServer().getOnlinePlayers().isEmpty()) {
                stopArmedAt = System.currentTimeMillis();
                return;
            }
            // Disarmed before shutdown so a later tick cannot call shutdown a second time.
            stopArmed = false;
            getLogger().info("あそび画面(ブラウザ)が最後の1つまで閉じられました — サーバーを停止します。");
            getServer().shutdown();
        }, 100L, 40L);
    }

    /** The server root, taken from the working directory. */
    static File serverRoot() { return new java.io.File(System.getProperty("user.dir")); }

    @Override
    public void onDisable() {
        // STOPPING is written first, so it is recorded even if a later step throws.
        try { com.ralvilia.quest.RunState.writeSelfIfOwner(
            serverRoot(), com.ralvilia.quest.RunState.State.STOPPING); } catch (Throwable ignore) {}
        math.flushAnim();
        saveState();
        if (progHere != null) progHere.save();
        // Null checks cover an onEnable that failed before these were set; stop(0) does not wait
        // for in-flight exchanges.
        if (http != null) http.stop(0);
        if (clientJar != null) try { clientJar.close(); } catch (IOException ignored) {}
        authBarCleanup();
    }

    final Map<String, int[]> positions = new LinkedHashMap<>();
    final Map<String, Map<Integer, int[]>> levelPos = new LinkedHashMap<>();
    private final Map<String, Integer> startLevel = new LinkedHashMap<>();

    /** Skipped questions. Key = subject + ":" + level + ":" + episode + ":" + offset. */
    final Set<String> skipped = new LinkedHashSet<>();

    /**
     * Example: skipKey("math", 3, 2, 5) gives "math:3:2:5".
     */
    static String skipKey(String subj, int lv, int ep, int off) {
        return subj + ":" + lv + ":" + ep + ":" + off;
    }

    /** Offsets skipped in the given level and episode of the active subject. */
    private List<Integer> skipsIn(int lv, int ep) {
        List<Integer> out = new ArrayList<>();
        // The trailing ":" keeps episode 2 from matching "en:1:20:…". The active subject is used
        // here without normalising.
        String head = subject + ":" + lv + ":" + ep + ":";
        for (String k : skipped)
            if (k.startsWith(head)) try { out.add(Integer.parseInt(k.substring(head.length()))); }
                catch (NumberFormatException ignored) {}
        return out;
    }

    /** Number of skips recorded for a subject's level. */
    int skipCount(String subj, int lv) {
        // Normalised, so an unknown or null subject counts the "en" skips.
        String head = normSubject(subj) + ":" + lv + ":";
        int n = 0;
        for (String k : skipped) if (k.startsWith(head)) n++;
        return n;
    }

    /** Key of the bound account, or null when none is bound. */
    volatile String acctKey = null;
    /** True while the bound account has no record of its own on this machine. */
    volatile boolean acctFresh = false;

    /** The bound account's folder, or the plugin folder when no account is bound. */
    private File userDir() {
        String k = acctKey;
        // The volatile field is read once, so the null check and the folder lookup see the same
        // key.
        return k == null ? getDataFolder() : Accounts.dirFor(getDataFolder(), k);
    }

    /** Data file in the account folder for per-user files, otherwise in the plugin folder. */
    File dataFile(String name) {
        File dir = Accounts.mine(name) ? userDir() : getDataFolder();
        // Creates a fresh account folder on first use so writes into it do not fail.
        if (!dir.exists()) dir.mkdirs();
        return new File(dir, name);
    }

    /** Switches to the given external account on the main thread, then runs {@code after}. */
    private void adoptAccount(String externalId, Runnable after) {
        String key = Accounts.key(externalId);
        // Already bound: run immediately on the caller's thread, with no save or reload. Otherwise
        // the switch is queued through schedule.
        if (key.equals(acctKey)) {
            after.run();
            return;
        }
        schedule(() -> {
            switchAccountNow(key);
            after.run();
        });
    }

    /** Saves the current account's data, rebinds to {@code key} and reloads its data. */
    private void switchAccountNow(String key) {
        String from = acctKey;
        // Computed before migrateIfFirstTime and adoptStrays run, so it reflects what existed
        // before this switch.
        boolean hadOwn = Accounts.hasRecord(getDataFolder(), key) || Accounts.hasLooseMine(getDataFolder());
        try {
            // Saving must come before acctKey changes, because dataFile and userDir resolve
            // against acctKey; reversing the order would write the old account's data into the new
            // account's folder.
            saveState();
            saveProg();
        } catch (Exception e) {
            // A failed save is only logged; the switch still goes ahead.
            getLogger().warning("[account] 保存できませんでした: " + e);
        }
        Accounts.migrateIfFirstTime(getDataFolder(), key, getLogger());
        Accounts.adoptStrays(getDataFolder(), key, getLogger());
        acctKey = key;
        acctFresh = !hadOwn;
        Accounts.rememberOwner(getDataFolder(), key, getLogger());
        if (acctFresh) {
            getLogger().info("[account] この端末は " + key
                + " さんの記録を まだ持っていません（＝測った値は 送りません。0 で 上書きしないため）");
        }
        // Clear the in-memory state first so nothing from the previous account survives into the
        // newly loaded data.
        resetAccountState();
        loadAccountData();
        getLogger().info("[account] 記録を users/" + key + "/ に切り替えました"
            + (from == null ? "" : "（前は " + from + "）"));
    }
}
