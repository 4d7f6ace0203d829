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
import java.nio.file.Files;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentSkipListSet;
import net.kyori.adventure.text.Component;
import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Sound;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Player;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;
import org.bukkit.event.EventHandler;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.Material;
import org.bukkit.Particle;
import org.bukkit.entity.Ageable;
import org.bukkit.entity.Entity;
import org.bukkit.event.entity.CreatureSpawnEvent;
import org.bukkit.event.entity.SheepRegrowWoolEvent;
import org.bukkit.event.player.PlayerInteractEntityEvent;
import org.bukkit.event.player.PlayerShearEntityEvent;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.persistence.PersistentDataContainer;
import org.bukkit.persistence.PersistentDataType;
import java.util.Locale;
import org.bukkit.Statistic;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.TextDisplay;
import org.bukkit.entity.Villager;
import org.bukkit.util.Vector;
import org.bukkit.Color;
import org.bukkit.entity.Display;
import org.bukkit.event.block.BlockFormEvent;
import org.bukkit.boss.BossBar;
import org.bukkit.inventory.Inventory;
import com.sun.net.httpserver.Filter;
import com.sun.net.httpserver.HttpContext;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import java.time.Instant;
import org.bukkit.NamespacedKey;
import org.bukkit.boss.KeyedBossBar;
import java.util.HashSet;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;
import org.bukkit.boss.BarColor;
import org.bukkit.boss.BarStyle;
import org.bukkit.entity.Tameable;
import org.bukkit.event.world.EntitiesLoadEvent;
import org.bukkit.inventory.PlayerInventory;
import org.bukkit.FireworkEffect;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.entity.Item;
import org.bukkit.event.entity.EntityChangeBlockEvent;
import java.util.ArrayDeque;
import net.kyori.adventure.text.format.TextDecoration;
import net.kyori.adventure.text.serializer.legacy.LegacyComponentSerializer;
import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.block.BlockState;
import org.bukkit.block.data.BlockData;
import org.bukkit.block.data.Directional;
import org.bukkit.event.block.BlockPlaceEvent;
import org.bukkit.scheduler.BukkitRunnable;
import org.bukkit.util.Transformation;
import org.bukkit.block.data.Lightable;
import org.bukkit.event.block.Action;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.entity.Firework;
import org.bukkit.inventory.meta.FireworkMeta;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import javax.imageio.ImageIO;
import org.bukkit.entity.Mob;
import com.destroystokyo.paper.profile.PlayerProfile;
import com.destroystokyo.paper.profile.ProfileProperty;
import io.papermc.paper.event.player.AsyncChatEvent;
import java.util.concurrent.Callable;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.inventory.meta.Damageable;
import org.bukkit.entity.TNTPrimed;
import org.bukkit.Tag;
import org.bukkit.block.data.Bisected;
import org.bukkit.block.data.type.Door;
import org.bukkit.block.data.type.Gate;
import org.bukkit.block.data.type.Lantern;
import org.bukkit.block.data.type.Leaves;
import org.bukkit.block.data.type.Slab;
import org.bukkit.block.data.type.Stairs;
import org.bukkit.block.data.type.TrapDoor;
import org.bukkit.util.RayTraceResult;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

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
    List<Quests.Scene> scenes() { return scenesOf(subject); }

    /** Quest scenes of a subject code; shakai and prog have none. */
    static List<Quests.Scene> scenesOf(String subject) { return switch (subject) {
        case "math"  -> MathQuests.SCENES;
        case "rika"  -> RikaQuests.SCENES;
        case "shakai" -> java.util.List.of();
        case "prog"  -> java.util.List.of();
        default      -> Quests.SCENES;
    };}

    /** The subjects as the front lists them: {key, icon, name}. */
    static final String[][] SUBJ_UI = {
        {"prog", "🧑‍💻", "プログラミング"}, {"en", "🔤", "えいご"}, {"math", "🔢", "さんすう"},
        {"rika", "🔬", "りか"}, {"shakai", "🗺️", "しゃかい"}};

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

    /** A farm animal for the farm page: what it is counted in and what it eats to breed. */
    record Breed(String icon, String name, String unit, String food) {}
    static final List<Breed> BREEDS = List.of(
            new Breed("🐄", "うし", "とう", "ムギ"),
            new Breed("🐷", "ぶた", "とう", "ニンジン"),
            new Breed("🐑", "ひつじ", "とう", "ムギ"),
            new Breed("🐔", "にわとり", "わ", "たね"));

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
        loadShakaiQuest();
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
        getServer().getPluginManager().registerEvents(farm, this);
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
            // Any online player pushes stopArmedAt forward at every check, so shutdown needs a full
            // grace period with nobody online. The comparison is <=, so exactly 12 000 ms after
            // arming still waits one more check.
            if (!getServer().getOnlinePlayers().isEmpty()) {
                stopArmedAt = System.currentTimeMillis();
                return;
            }
            if (System.currentTimeMillis() - stopArmedAt <= STOP_GRACE_MS) return;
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
    String progAtId = "";

    /** The programming task in progress, or null when there is none. */
    ProgQuests.Task progTask() { return ProgQuests.byId(progAtId); }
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

    /* mission steps done (0..5) and whether the mission is closed; persisted as the M: entry. */
    private final ConcurrentSkipListSet<Integer> missionDone = new ConcurrentSkipListSet<>();
    volatile boolean missionClosed = false;

    /** Marks mission step {@code stage} (0..5) done; a newly done step is saved at once. */
    void markMission(int stage) {
        if (stage >= 0 && stage <= 5 && missionDone.add(stage)) saveState();
    }

    /** A copy of the mission steps done so far, in order. */
    java.util.TreeSet<Integer> missionDoneNow() { return new java.util.TreeSet<>(missionDone); }
    final ShakaiBuilds shakai = new ShakaiBuilds(this);
    final List<RikaBuilds.Invention> inventions = new ArrayList<>();

    int starsSpent = 0;
    final LinkedHashMap<String, Integer> owned = new LinkedHashMap<>();

    volatile int rikaPredicted = 0;
    volatile int rikaHit = 0;

    /* clears all per-account progress back to its defaults. */
    void resetAccountState() {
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
    void loadAccountData() {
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
    int resolveScene(int lv, int ep, int off) { return resolveSceneIn(scenes(), lv, ep, off); }

    /** {@link #resolveScene} over the given scene list. */
    static int resolveSceneIn(List<Quests.Scene> list, int lv, int ep, int off) {
        // -1 is the "not found" result for both an unknown level and a missing episode.
        if (lv < 0)
            return -1;
        int first = -1, last = -1;
        for (int i = 0; i < list.size(); i++) {
            Quests.Scene t = list.get(i);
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

    /** The levels whose hint was looked at, as a sorted JSON array. */
    String hintedJson() { return new TreeSet<>(hintedLevels).toString().replace(" ", ""); }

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

    /* one line per entry: the key, a tab, then the value. */
    private void saveTabbed(File f, Map<?, ?> m, String what) {
        try {
            if (!getDataFolder().exists())
                getDataFolder().mkdirs();
            StringBuilder sb = new StringBuilder();
            for (Map.Entry<?, ?> e : m.entrySet())
                sb.append(e.getKey()).append('\t').append(e.getValue()).append('\n');
            Files.writeString(f.toPath(), sb.toString());
        } catch (Exception e) {
            getLogger().warning("could not save " + what + ": " + e);
        }
    }

    /* reads saveTabbed's lines back, handing on each key and the rest of its line; lines that fail are skipped. */
    private void loadTabbed(File f, java.util.function.BiConsumer<String, String> put, String what) {
        try {
            if (!f.exists())
                return;
            for (String line : Files.readAllLines(f.toPath())) {
                int t = line.indexOf('\t');
                // Lines without a tab, or with an empty key, are skipped.
                if (t <= 0)
                    continue;
                try { put.accept(line.substring(0, t).trim(), line.substring(t + 1)); }
                catch (RuntimeException ignore) {}
            }
        } catch (Exception e) {
            getLogger().warning("could not load " + what + ": " + e);
        }
    }

    /* the comma-separated words of a saved line, trimmed, blanks dropped. */
    private static LinkedHashSet<String> wordSet(String csv) {
        LinkedHashSet<String> set = new LinkedHashSet<>();
        for (String w : csv.split(","))
            if (!w.isBlank())
                set.add(w.trim());
        return set;
    }

    /* enwords.dat: word, a tab, then how many times it was answered right. */
    void saveEnWords() { saveTabbed(dataFile("enwords.dat"), enWords, "en words"); }

    private void loadEnWords() { loadTabbed(dataFile("enwords.dat"), (k, v) -> enWords.put(k, num(v, 0)), "en words"); }

    /** Counts one more right answer for an English word and saves the counts. */
    void enWordAdd(String word) {
        enWords.merge(word, 1, Integer::sum);
        saveEnWords();
    }

    /* trophies.dat: level, a tab, then the trophy's key. */
    void saveTrophies() { saveTabbed(dataFile("trophies.dat"), trophiesGot, "trophies"); }

    private void loadTrophies() {
        loadTabbed(dataFile("trophies.dat"), (k, v) -> trophiesGot.put(Integer.parseInt(k), v.trim()), "trophies");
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

  void saveMathUnits() { saveUnits(mathUnitsFile(), mathUnits, "math units"); }
  private void loadMathUnits() { loadUnits(mathUnitsFile(), mathUnits, "math units"); }

  private File rikaUnitsFile() { return dataFile("rikaunits.dat"); }
  void saveRikaUnits() { saveUnits(rikaUnitsFile(), rikaUnits, "rika units"); }
  private void loadRikaUnits() { loadUnits(rikaUnitsFile(), rikaUnits, "rika units"); }

  private File shakaiUnitsFile() { return dataFile("shakaiunits.dat"); }
  void saveShakaiUnits() { saveUnits(shakaiUnitsFile(), shakaiUnits, "shakai units"); }
  private void loadShakaiUnits() { loadUnits(shakaiUnitsFile(), shakaiUnits, "shakai units"); }

  private File rikaDexFile() { return dataFile("rikadex.dat"); }

  private File fishDexFile() { return dataFile("fishdex.dat"); }

  private void saveFishDex() {
    try {
      if (!getDataFolder().exists()) getDataFolder().mkdirs();
      StringBuilder sb = new StringBuilder();
      // A comma goes before every entry but the first. For example SALMON=3 and COD=1 give
      // "SALMON=3,COD=1". Keys holding ',' or '=' would not read back the same.
      fishCount.forEach((k, v) -> sb.append(sb.isEmpty() ? "" : ",").append(k).append('=').append(v));
      Files.writeString(fishDexFile().toPath(), sb.toString());
    } catch (Exception e) { getLogger().warning("could not save fish dex: " + e); }
  }

  /** Parse "TYPE=count,..". A bare token counts as 1, as does an unreadable count. */
  private void loadFishDex() {
    try {
      File f = fishDexFile();
      if (!f.exists()) return;
      for (String p : Files.readString(f.toPath()).split(",")) {
        String k = p.trim();
        if (k.isEmpty()) continue;
        int eq = k.indexOf('=');
        if (eq < 0) { fishCount.put(k, 1); continue; }
        // A key that appears twice keeps the count read last.
        try { fishCount.put(k.substring(0, eq), Integer.parseInt(k.substring(eq + 1).trim())); }
        catch (NumberFormatException ex) { fishCount.put(k.substring(0, eq), 1); }
      }
    } catch (Exception e) { getLogger().warning("could not load fish dex: " + e); }
  }

  /** Animal dex: comma-separated keys of the animals seen. */
  private File animalDexFile() { return dataFile("animaldex.dat"); }

  private synchronized void saveAnimalDex() {
    try {
      if (!getDataFolder().exists()) getDataFolder().mkdirs();
      Files.writeString(animalDexFile().toPath(), String.join(",", animalSeen));
    } catch (Exception e) { getLogger().warning("could not save animal dex: " + e); }
  }

  private synchronized void loadAnimalDex() {
    try {
      File f = animalDexFile();
      if (!f.exists()) return;
      for (String p : Files.readString(f.toPath()).split(","))
        if (!p.isBlank()) animalSeen.add(p.trim());
    } catch (Exception e) { getLogger().warning("could not load animal dex: " + e); }
  }

  // ---- Fish-collection milestones ------------------------------------------

  private static final Set<Integer> FISH_MILESTONES =
      Set.of(10, 25, 50, 100, 200, 500);

  private synchronized int noteFishCaught(EntityType t) {
    // A first catch starts at 1. The file is rewritten on every catch, and the return value is the
    // total after this catch.
    int n = fishCount.merge(t.name(), 1, Integer::sum);
    saveFishDex();
    return n;
  }

  /** まほうの つりざおで つった さかな（つりあげた いきもの）を ずかんに のせ、⭐を あげる（さかなの わく まで）。 */
  @EventHandler(ignoreCancelled = true)
  public void onMagicRod(org.bukkit.event.player.PlayerFishEvent e) {
    ItemMeta im = e.getPlayer().getInventory().getItemInMainHand().getItemMeta();
    if (im == null || !im.getPersistentDataContainer().has(MAGIC_ROD_KEY(), PersistentDataType.BYTE)) return;
    EntityType t = null;
    if (e.getState() == org.bukkit.event.player.PlayerFishEvent.State.CAUGHT_ENTITY && e.getCaught() != null)
      t = e.getCaught().getType();
    // A fish caught from the water comes up as an item whose material has the fish's type name.
    else if (e.getState() == org.bukkit.event.player.PlayerFishEvent.State.CAUGHT_FISH && e.getCaught() instanceof Item it)
      try { t = EntityType.valueOf(it.getItemStack().getType().name()); } catch (IllegalArgumentException ignored) {}
    if (t == null || !MagicRod.DEX.contains(t)) return;
    Player p = e.getPlayer();
    int n = noteFishCaught(t);
    rollShipDay();
    int stars = Math.min(MagicRod.stars(t), shipLeft("fish"));
    if (stars > 0) { shipped.merge("fish", stars, Integer::sum); award("fish", "", 0, stars); saveQuiz(); }
    p.sendTitle("§b🎣 " + MagicRod.icon(t) + " " + MagicRod.ja(t) + " §7" + MagicRod.en(t),
        stars > 0 ? "§e⭐" + stars : "§7きょうの さかなの ⭐の わくは いっぱい", 3, 50, 10);
    p.playSound(p.getLocation(), Sound.ENTITY_PLAYER_LEVELUP, 1f, 1.4f);
    if (FISH_MILESTONES.contains(n)) p.sendMessage("§a🎉 " + MagicRod.icon(t) + " " + MagicRod.ja(t) + "を " + n + "ひき つりました！");
  }

  // ---- Habitat guide task ---------------------------------------------------

  BukkitTask guideTask;           // the running 1s search tick (or null)
  HabitatGuide.Place guidePlace;  // target place while searching, null when done
  String guideFish;               // fish key being searched for
  int guideSecs;                  // hard timeout counter
  int guideAfter = -1;            // -1 = searching; else seconds done close by
  private static final int GUIDE_MAX_SECS = 1200;

  /* The guide only works in the overworld with the source seed. */
  static boolean guideWorld(org.bukkit.World w) {
    return w != null && w.getEnvironment() == World.Environment.NORMAL
        && w.getSeed() == HabitatGuide.SEED;
  }

  void stopGuide() {
    // guideSecs and guideAfter are not reset here, so whoever starts a new search must set them
    // back to 0 and -1.
    if (guideTask != null) guideTask.cancel();
    guideTask = null; guidePlace = null; guideFish = null;
  }

  /** Japanese name for a fish key: AnimalDex names first, then EntityType names. */
  static String fishJa(String key) {
    AnimalDex.Animal a = AnimalDex.of(key);
    if (a != null) return a.name();
    // Keys are upper-cased for EntityType. An unknown name falls back to the raw key.
    try { return MagicRod.ja(EntityType.valueOf(key.toUpperCase())); }
    catch (IllegalArgumentException e) { return key; }
  }

  /** 1s tick: actionbar compass toward the place, then a nearby count once
      arrived; night vision while the place is underground. */
  void guideTick() {
    Player p = Bukkit.getOnlinePlayers().stream().findFirst().orElse(null);
    HabitatGuide.Place place = guidePlace;
    // The counter grows on every tick, including the ones spent outside the overworld below, so
    // the 1200-tick limit (20 minutes at one tick per second) keeps running there. Only the first
    // online player is guided.
    if (p == null || place == null || ++guideSecs > GUIDE_MAX_SECS) {
      stopGuide();
      return;
    }
    World w = p.getWorld();
    // This returns without stopping, so the search resumes once the player is back in the
    // overworld.
    if (w.getEnvironment() != World.Environment.NORMAL) {
      p.sendActionBar(Component.text(
          "§7🧭 もとの 世界に もどると あんないの つづきが 出ます"));
      return;
    }
    if (w.getSeed() != HabitatGuide.SEED) { stopGuide(); return; }
    Location l = p.getLocation();
    // A 15 second effect renewed every one second tick never runs out while the place is
    // underground.
    if (place.underground()) nightVision(p, 15); // refresh while underground
    if (guideAfter < 0) {
      String line = HabitatGuide.line(l.getX(), l.getY(), l.getZ(),
          l.getYaw(), place);
      if (line != null) {
        p.sendActionBar(Component.text("§e🧭 " + line));
        return;
      }
      // Arrival: title and sound once, then the nearby count.
      p.sendTitle("§a🧭 つきました！",
          "§fここは " + place.name() + "。" + fishJa(guideFish) + "を さがそう",
          5, 80, 15);
      p.playSound(l, Sound.ENTITY_PLAYER_LEVELUP, 1f, 1.2f);
      if (place.underground()) nightVision(p, HabitatGuide.NIGHT_AFTER);
      guideAfter = 0;
    }
    // guideAfter is set to 0 on arrival and becomes 1 in the same tick, so the arrival tick
    // already shows a count. After 90 counting ticks the guide stops.
    if (++guideAfter > HabitatGuide.LOOK_SECS) { stopGuide(); return; }
    p.sendActionBar(Component.text("§b"
        + HabitatGuide.nearbyLine(fishJa(guideFish), countNearby(p))));
  }

  private static void nightVision(Player p, int secs) {
    // Durations are in ticks, 20 per second, so 180 seconds is 3600 ticks. Amplifier 0 is level I.
    // The flags are ambient on, no particles and a visible icon.
    p.addPotionEffect(new PotionEffect(
        PotionEffectType.NIGHT_VISION, 20 * secs, 0, true, false, true));
  }

  /** Same-type mobs within 40 blocks across and 24 blocks up or down. */
  private int countNearby(Player p) {
    EntityType t;
    // A null guideFish or an unknown type name both give a count of 0.
    try { t = EntityType.valueOf(guideFish.toUpperCase()); }
    catch (RuntimeException e) { return 0; }
    // Bukkit takes half sizes here, so the box spans 80 by 48 by 80 blocks around the player.
    return p.getWorld().getNearbyEntities(p.getLocation(), HabitatGuide.LOOK_R, HabitatGuide.LOOK_R_Y, HabitatGuide.LOOK_R,
        x -> x.getType() == t).size();
  }

  private void saveRikaDex() {
    try {
      if (!getDataFolder().exists()) getDataFolder().mkdirs();
      Files.writeString(rikaDexFile().toPath(), String.join(",", rikaMade));
    } catch (Exception e) { getLogger().warning("could not save rika dex: " + e); }
  }

  /** Loads recorded keys and adds a mol_ key for every saved invention that
      matches a known compound. */
  private void loadRikaDex() {
    try {
      File f = rikaDexFile();
      if (f.exists()) {
        for (String p : Files.readString(f.toPath()).split(",")) {
          String k = p.trim();
          if (!k.isEmpty()) rikaMade.add(k);
        }
      }
      // The dex is rewritten at most once, and only if some invention added a new mol_ key. Only
      // inventions already in the list when this runs are counted.
      boolean added = false;
      for (RikaBuilds.Invention inv : inventions) {
        Elements.Compound c = Elements.match(RikaBuilds.atomsOf(inv));
        if (c != null) added |= rikaMade.add("mol_" + c.key());
      }
      if (added) saveRikaDex();
    } catch (Exception e) { getLogger().warning("could not load rika dex: " + e); }
  }

  /** Records a rika key in the dex; only keys of RikaBuilds.RECIPES count. */
  synchronized void markRikaMade(String key) {
    if (key == null || key.isEmpty()) return;
    // Keys that no recipe has are dropped without saving. A known key writes the file only the
    // first time it is added.
    for (RikaBuilds.Recipe r : RikaBuilds.RECIPES) {
      if (r.key().equals(key)) {
        if (rikaMade.add(key)) saveRikaDex();
        return;
      }
    }
  }

  private File shakaiDexFile() { return dataFile("shakaidex.dat"); }

  void saveShakaiDex() {
    try {
      if (!getDataFolder().exists()) getDataFolder().mkdirs();
      Files.writeString(shakaiDexFile().toPath(), String.join(",", shakaiBuilt));
    } catch (Exception e) { getLogger().warning("could not save shakai dex: " + e); }
  }

  /** Loads recorded kinds and adds the kinds already known to the shakai builds. */
  private void loadShakaiDex() {
    try {
      File f = shakaiDexFile();
      if (f.exists()) {
        for (String p : Files.readString(f.toPath()).split(",")) {
          String k = p.trim();
          if (!k.isEmpty()) shakaiBuilt.add(k);
        }
      }
      // addAll is true only when a kind was new, so an unchanged dex is not rewritten.
      if (shakai != null && shakaiBuilt.addAll(shakai.kinds())) saveShakaiDex();
    } catch (Exception e) { getLogger().warning("could not load shakai dex: " + e); }
  }

  private File shakaiFile() { return dataFile("shakai.dat"); }

  void saveShakai() {
    try {
      if (!getDataFolder().exists()) getDataFolder().mkdirs();
      List<String> lines = new ArrayList<>();
      Location o = shakai.mapOrigin();
      // Without an origin or its world, no #origin line is written and loading keeps no origin.
      if (o != null && o.getWorld() != null)
        lines.add("#origin\t" + o.getWorld().getName() + "\t" + o.getBlockX()
            + "\t" + o.getBlockY() + "\t" + o.getBlockZ());
      lines.add("#mapsize\t" + shakai.builtMap());
      lines.addAll(shakai.serializePlacements());
      Files.write(shakaiFile().toPath(), lines);
      // Quest state is written with every shakai save, into its own file.
      saveShakaiQuest();
    } catch (Exception e) { getLogger().warning("could not save shakai: " + e); }
  }

  /* shakaiquest.dat: shakai quest state and cleared levels. */
  private File shakaiQuestFile() { return dataFile("shakaiquest.dat"); }

  private void saveShakaiQuest() {
    try {
      List<String> q = new ArrayList<>();
      q.add("#quest\t" + shakai.questOn() + "\t" + shakai.questTask()
          + "\t" + shakai.questLv() + "\t" + shakai.symAnswered());
      if (!shakai.clearedLevels().isEmpty()) {
        StringBuilder ql = new StringBuilder();
        // Levels 1 and 2 give "#cleared\t1,2". When no level is cleared, no #cleared line is
        // written.
        for (int lv : shakai.clearedLevels()) ql.append(ql.length() > 0 ? "," : "").append(lv);
        q.add("#cleared\t" + ql);
      }
      java.nio.file.Files.write(shakaiQuestFile().toPath(), q);
    } catch (Exception e) { getLogger().warning("could not save shakai quest: " + e); }
  }

  private void loadShakaiQuest() {
    File f = shakaiQuestFile();
    if (!f.exists()) {
      // No quest file yet: move the quest values found in an old shakai.dat here.
      if (legacyShakaiQuest != null && acctKey != null
          && Accounts.adoptStrays(getDataFolder(), acctKey, null) != -1) {
        shakai.restoreQuest("true".equals(legacyShakaiQuest[0]),
            Integer.parseInt(legacyShakaiQuest[1]),
            Integer.parseInt(legacyShakaiQuest[2]),
            Boolean.parseBoolean(legacyShakaiQuest[3]));
        if (legacyShakaiCleared != null) shakai.restoreCleared(legacyShakaiCleared);
        saveShakaiQuest();
        getLogger().info("[account] 社会のクエストの進みを users/" + acctKey + "/ に移しました");
      }
      return;
    }
    try {
      for (String line : java.nio.file.Files.readAllLines(f.toPath())) {
        // The -1 limit keeps trailing empty fields, so the length checks count every tab. For
        // example "#quest\ttrue\t3\t2\tfalse" gives 5 fields. A missing level reads as 1 and a
        // missing fourth value reads as false.
        String[] q = line.split("\t", -1);
        if (line.startsWith("#cleared") && q.length >= 2) { shakai.restoreCleared(q[1]); continue; }
        if (!line.startsWith("#quest") || q.length < 3) continue;
        // A bad number ends the whole read through the outer catch, so later lines are not
        // applied.
        shakai.restoreQuest(Boolean.parseBoolean(q[1]), Integer.parseInt(q[2]),
            q.length >= 4 ? Integer.parseInt(q[3]) : 1,
            q.length >= 5 && Boolean.parseBoolean(q[4]));
      }
    } catch (Exception e) { getLogger().warning("could not load shakai quest: " + e); }
  }
  // #quest/#cleared が混じる古い shakai.dat から拾った値（アダプト用の一時退避）
  private String[] legacyShakaiQuest = null;
  private String legacyShakaiCleared = null;

  /** Reads shakai.dat: origin, map size and placements; old #quest/#cleared
      lines are kept aside for loadShakaiQuest. */
  private void loadShakai() {
    try {
      File f = shakaiFile();
      if (!f.exists()) return;
      for (String line : java.nio.file.Files.readAllLines(f.toPath())) {
        if (line.startsWith("#origin")) {
          String[] q = line.split("\t", -1);
          if (q.length >= 5) {
            World w = Bukkit.getWorld(q[1]);
            if (w != null) shakai.restoreOrigin(w, Integer.parseInt(q[2]),
                Integer.parseInt(q[3]), Integer.parseInt(q[4]));
          }
          continue;
        }
        if (line.startsWith("#mapsize")) {
          String[] q = line.split("\t", -1);
          if (q.length >= 2) shakai.restoreBuiltMap(Integer.parseInt(q[1]));
          continue;
        }
        if (line.startsWith("#cleared")) {
          String[] q = line.split("\t", -1);
          if (q.length >= 2) legacyShakaiCleared = q[1];
          continue;
        }
        if (line.startsWith("#quest")) {
          String[] q = line.split("\t", -1);
          // These defaults of "1" and "false" match the ones loadShakaiQuest uses for short #quest
          // lines.
          if (q.length >= 3) legacyShakaiQuest = new String[] {
              q[1], q[2], q.length >= 4 ? q[3] : "1",
              q.length >= 5 ? q[4] : "false" };
          continue;
        }
        // Every line without a known # prefix is a placement of two ints and a text. Lines with
        // fewer than 3 fields are skipped. A bad int ends the read through the outer catch.
        String[] p = line.split(",", -1);
        if (p.length >= 3)
          shakai.restorePlacement(Integer.parseInt(p[0]), Integer.parseInt(p[1]), p[2]);
      }
    } catch (Exception e) { getLogger().warning("could not load shakai: " + e); }
  }

  // ---- Report JSON ----------------------------------------------------------

  /** rika stats as JSON: unit list with stats and movies, cleared levels 1-6,
      invention count. */
  String rikaReportJson() {
    StringBuilder sb = new StringBuilder("{\"units\":[");
    boolean first = true;
    for (RikaQuiz.Unit u : RikaQuiz.units()) {
      if (!first) sb.append(',');
      first = false;
      sb.append("{\"key\":\"").append(esc(u.key()))
        .append("\",\"grade\":").append(u.grade())
        .append(",\"domain\":\"").append(esc(plainJa(u.domain())))
        .append("\",\"domainRuby\":\"").append(esc(u.domain()))
        .append("\",\"name\":\"").append(esc(plainJa(u.name())))
        .append("\",\"ruby\":\"").append(esc(u.name())).append('"')
        .append(unitStatJson(rikaUnits, u.key()))
        .append(UnitMovies.json(u.key()))
        .append('}');
    }
    sb.append("],\"movieBase\":\"").append(esc(UnitMovies.base()))
      .append("\",\"levels\":[");
    // Always six booleans, so index 0 stands for level 1.
    for (int lv = 1; lv <= 6; lv++) {
      sb.append(lv > 1 ? "," : "").append(rikaClearedLevels.contains(lv));
    }
    sb.append("],\"inventions\":").append(inventions.size()).append('}');
    return sb.toString();
  }

  /** shakai stats as JSON: unit list with stats and movies, quests 1 and 2,
      town flag. */
  String shakaiReportJson() {
    StringBuilder sb = new StringBuilder("{\"units\":[");
    boolean first = true;
    for (ShakaiQuiz.Unit u : ShakaiQuiz.units()) {
      if (!first) sb.append(',');
      first = false;
      sb.append("{\"key\":\"").append(esc(u.key()))
        .append("\",\"grade\":").append(u.grade())
        .append(",\"domain\":\"").append(esc(plainJa(u.domain())))
        .append("\",\"domainRuby\":\"").append(esc(u.domain()))
        .append("\",\"name\":\"").append(esc(plainJa(u.name())))
        .append("\",\"ruby\":\"").append(esc(u.name())).append('"')
        .append(unitStatJson(shakaiUnits, u.key()))
        .append(UnitMovies.json(u.key()))
        .append('}');
    }
    sb.append("],\"movieBase\":\"").append(esc(UnitMovies.base()))
      .append("\",\"quests\":[").append(shakai.clearedLevels().contains(1))
      .append(',').append(shakai.clearedLevels().contains(2))
      .append("],\"town\":").append(shakai.hasTown()).append('}');
    return sb.toString();
  }

  /** math stats as JSON: unit list with stats and movies, concept clears (of 6),
      and form-collection totals. */
  String mathReportJson() {
    StringBuilder sb = new StringBuilder("{\"units\":[");
    boolean first = true;
    for (MathQuiz.Unit u : MathQuiz.units()) {
      if (!first) sb.append(',');
      first = false;
      sb.append("{\"key\":\"").append(esc(u.key()))
        .append("\",\"grade\":").append(u.grade())
        .append(",\"domain\":\"").append(esc(plainJa(u.domain())))
        .append("\",\"domainRuby\":\"").append(esc(u.domain()))
        .append("\",\"name\":\"").append(esc(plainJa(u.name())))
        .append("\",\"ruby\":\"").append(esc(u.name())).append('"')
        .append(unitStatJson(mathUnits, u.key()))
        .append(UnitMovies.json(u.key()))
        .append('}');
    }
    sb.append("],\"movieBase\":\"").append(esc(UnitMovies.base()))
      .append("\",\"concepts\":").append(mathClearedJson())
      .append(",\"conceptsTotal\":6");
    int formsAll = 0, formsDone = 0;
    for (Quests.Scene s : MathQuests.SCENES) {
      int total = formsTotal(s.goal().kind(), s.goal().structure());
      // Scenes without a positive form total are counted in neither formsAll nor formsDone.
      if (total <= 0) continue;
      formsAll++;
      // Forms are keyed "kind:structure". A goal counts as done once at least its total of forms
      // is collected. The default empty set is not stored in the map.
      if (mathForms.getOrDefault(
              s.goal().kind() + ":" + s.goal().structure(), new LinkedHashSet<>()).size() >= total)
        formsDone++;
    }
    sb.append(",\"formsDone\":").append(formsDone)
      .append(",\"formsAll\":").append(formsAll).append('}');
    return sb.toString();
  }
  volatile java.util.List<?> aiSceneList = null; // AIシーンの一覧（まだ無ければ null）

  String enReportJson() {
    StringBuilder sb = new StringBuilder("{\"units\":[");
    boolean firstUnit = true;
    for (EnUnits.Unit u : EnUnits.units()) {
      if (!firstUnit) sb.append(',');
      firstUnit = false;
      sb.append("{\"key\":\"").append(esc(u.key()))
        .append("\",\"name\":\"").append(esc(plainJa(u.name())))
        .append("\",\"ruby\":\"").append(esc(u.name()))
        .append("\",\"emoji\":\"").append(esc(u.emoji()))
        .append("\",\"grade\":\"").append(esc(u.grade()))
        .append("\",\"words\":[");
      for (int i = 0; i < u.words().size(); i++) {
        sb.append(i > 0 ? "," : "").append('"').append(esc(u.words().get(i))).append('"');
      }
      // その単元が出てくるレベル
      sb.append("],\"levels\":[");
      boolean firstLevel = true;
      for (int lv = 1; lv <= 6; lv++) {
        // Lists only the levels in 1 to 6 whose shown units include this unit.
        if (EnUnits.shown(lv).stream().anyMatch(x -> x.key().equals(u.key()))) { sb.append(firstLevel ? "" : ",").append(lv); firstLevel = false; }
      }
      // レベルごとの問題数と正解数
      sb.append("],\"totals\":[");
      // A unit that has never been answered gets an empty set, so all of its counts come out as
      // zero.
      java.util.Set<String> got = enDone.getOrDefault(u.key(), new java.util.LinkedHashSet<>());
      StringBuilder gots = new StringBuilder();
      // totals and gots are built side by side for levels 1 to 6, so entry i of each array refers
      // to the same level.
      for (int lv = 1; lv <= 6; lv++) {
        java.util.List<EnQuiz.Item> items = EnUnits.items(u.key(), lv);
        int g = 0; for (EnQuiz.Item it : items) if (got.contains(it.en())) g++;
        sb.append(lv > 1 ? "," : "").append(items.size());
        gots.append(lv > 1 ? "," : "").append(g);
      }
      sb.append("],\"gots\":[").append(gots);
      sb.append(']').append(unitStatJson(enUnits, u.key()))
        .append('}');
    }
    sb.append("],\"words\":[");
    boolean first = true;
    for (Map.Entry<String, Integer> e : enWords.entrySet()) { if (!first) sb.append(','); first = false; sb.append("{\"k\":\"").append(esc(e.getKey())).append("\",\"n\":").append(e.getValue()).append('}'); }
    // 会話：覚えた語のあるスクリプトだけ出す
    sb.append("],\"talk\":[");
    java.util.LinkedHashSet<String> talkAll = new java.util.LinkedHashSet<>();
    // The same first flag is shared by the scripted and the AI loops, so both write into one talk
    // array with correct commas.
    first = true;
    for (Talk.Script s : Talk.SCRIPTS) {
      java.util.LinkedHashSet<String> got = talkGot.get(s.key());
      if (got == null || got.isEmpty()) continue;
      // talkAll is a set, so a word learned in several scenes counts only once in talkTotal.
      talkAll.addAll(got);
      if (!first) sb.append(',');
      first = false;
      sb.append("{\"key\":\"").append(esc(s.key())).append("\",\"title\":\"").append(esc(s.title()))
        .append("\",\"titleJa\":\"").append(esc(plainJa(s.titleJa()))).append("\",\"icon\":\"").append(esc(s.icon()))
        .append("\",\"got\":").append(got.size()).append(",\"words\":\"").append(esc(String.join(",", got))).append("\"}");
    }
    // AIシーン（キーに "ai:" を付ける）
    for (java.util.Map.Entry<String, java.util.LinkedHashSet<String>> e : aiTalkGot.entrySet()) {
      java.util.LinkedHashSet<String> got = e.getValue();
      if (got == null || got.isEmpty()) continue;
      talkAll.addAll(got);
      // The label has the form icon, tab, Japanese name. The -1 limit keeps a trailing empty name,
      // so "icon\t" still splits into two parts.
      String[] lb = aiTalkLabel.getOrDefault(e.getKey(), "\ud83d\uddE3\ufe0f\t").split("\t", -1);
      String icon = lb.length > 0 && !lb[0].isBlank() ? lb[0] : "\ud83d\uddE3\ufe0f";
      // A blank name falls back to the scene key.
      String ja = lb.length > 1 && !lb[1].isBlank() ? plainJa(lb[1]) : e.getKey();
      if (!first) sb.append(',');
      first = false;
      sb.append("{\"key\":\"ai:").append(esc(e.getKey())).append("\",\"title\":\"\",\"titleJa\":\"\ud83e\udd16 ")
        .append(esc(ja)).append("\",\"icon\":\"").append(esc(icon))
        .append("\",\"got\":").append(got.size()).append(",\"words\":\"").append(esc(String.join(",", got))).append("\"}");
    }
    sb.append("],\"trophies\":{");
    first = true;
    // trophiesGot is a TreeMap, so the ids come out in ascending order.
    for (java.util.Map.Entry<Integer, String> e : trophiesGot.entrySet()) { if (!first) sb.append(','); first = false; sb.append('\"').append(e.getKey()).append("\":\"").append(esc(e.getValue())).append('\"'); }
    // AIシーンの数は、進みのあるシーン数と一覧の件数の大きいほう
    int aiScenesN = Math.max(aiTalkGot.size(), aiSceneList == null ? 0 : aiSceneList.size());
    sb.append("},\"skips\":[");
    for (int lv = 1; lv <= 6; lv++) sb.append(lv > 1 ? "," : "").append(skipCount("en", lv));
    sb.append(']');
    sb.append(",\"talkTotal\":").append(talkAll.size())
      .append(",\"talkScripts\":").append(Talk.SCRIPTS.size() + aiScenesN)
      .append(",\"talkStars\":").append(talkStars)
      .append(",\"level\":").append(levelOf("en"))
      .append(",\"nohint\":").append(noHintJson())
      .append('}');
    return sb.toString();
  }

  // プログラミングの進み具合：できたお題数 / 全お題数 / レベル / 作品
  String progReportJson() {
    ProgQuests.Task t = progTask();
    StringBuilder sb = new StringBuilder("{\"done\":").append(progDone.size())
      .append(",\"total\":").append(ProgQuests.ALL.size())
      .append(",\"level\":").append(t == null ? 1 : t.level())
      .append(",\"levels\":").append(PROG_LEVELS)
      .append(",\"works\":").append(progWorks == null ? "[]" : progWorks.json());
    return sb.append('}').toString();
  }
  /**
   * The highest level among all tasks, or 1 when there are no tasks.
   */
  private static final int PROG_LEVELS = ProgQuests.ALL.stream().mapToInt(ProgQuests.Task::level).max().orElse(1);

  static final int DAY_MINUTES = 90;
  // 1日（24000tick）を DAY_MINUTES 分で回す
  private static final double TIME_PER_SEC = 4.444444444444445; // 1秒あたりのtick（約4.44）
  /**
   * Holds the fraction left over each second. With 4.444… the steps go 4, 4, 5, …, adding up to
   * exactly 40 ticks every 9 seconds.
   */
  private double timeCarry = 0; // 端数を貯めて、tickは整数にだけ渡す
  static final int ANIMAL_MAX = 200;

  // 設定を残すファイル
  private File settingsFile() { return dataFile("settings.dat"); }

  void saveSettings() {
    try {
      if (!getDataFolder().exists()) getDataFolder().mkdirs();
      java.nio.file.Files.writeString(settingsFile().toPath(),
          "handinput=" + (handInput ? "1" : "0") + "\nvoice=" + (voiceInput ? "1" : "0") + "\nshared=" + (sharedPc ? "1" : "0") + "\n");
    } catch (Exception e) { getLogger().warning("could not save settings: " + e); }
  }

  private void loadSettings() {
    try {
      File f = settingsFile(); if (!f.exists()) return;
      for (String line : java.nio.file.Files.readAllLines(f.toPath())) {
        line = line.trim();
        // Any value other than "1" reads as off. A key that is not in the file keeps its current
        // value, and a missing file keeps every default.
        if (line.startsWith("handinput=")) handInput = line.substring("handinput=".length()).trim().equals("1");
        else if (line.startsWith("voice=")) voiceInput = line.substring("voice=".length()).trim().equals("1");
        else if (line.startsWith("shared=")) sharedPc = line.substring("shared=".length()).trim().equals("1");
      }
    } catch (Exception e) { getLogger().warning("could not load settings: " + e); }
  }

  // このPCのアカウント数＝users 直下のフォルダ数
  int accountsOnThisPc() {
    java.io.File[] fs = new java.io.File(getDataFolder(), "users").listFiles();
    // listFiles gives null when the users folder does not exist, so that case counts as zero
    // accounts.
    if (fs == null) return 0;
    // Only folders count as accounts; loose files under users are ignored.
    int n = 0; for (java.io.File f : fs) if (f.isDirectory()) n++;
    return n;
  }

  private void startMoonAlign() {
    getServer().getScheduler().runTaskTimer(this, () -> {
      if (daily == null) return;
      for (World w : getServer().getWorlds()) daily.alignMoon(w);
    }, 100L, 600L); // 5秒後から、30秒ごとに
  }

  private void startSlowTime() {
    // The vanilla cycle must be off, or the world would move at normal speed on top of the ticks
    // added below.
    for (World w : getServer().getWorlds()) w.setGameRule(GameRule.DO_DAYLIGHT_CYCLE, false);
    getServer().getScheduler().runTaskTimer(this, () -> {
      timeCarry += TIME_PER_SEC;
      // Only the whole part is added, so setFullTime always moves by a whole number of ticks.
      long add = (long) timeCarry;
      if (add <= 0) return;
      timeCarry -= add;
      for (World w : getServer().getWorlds()) w.setFullTime(w.getFullTime() + add);
    }, 20L, 20L); // 1秒ごと。端数は timeCarry に持ち越す
    // Runs every 10 ticks, which is half a second.
    getServer().getScheduler().runTaskTimer(this, this::shipTagGlow, 20L, 10L);
    getServer().getScheduler().runTaskLater(this, this::clearShipGlowEverywhere, 20L); // 起動時の残りを消す
    getServer().getScheduler().runTaskLater(this, () -> { if (factory != null) factory.ensureCookMachine(); }, 100L);
    // 工場の中にだれかいたら料理のヒントを出す
    getServer().getScheduler().runTaskTimer(this, () -> {
      if (factory == null) return;
      boolean picked = cookPick != null && !cookPick.isEmpty();
      // Returns at the first player found inside, so the hint runs at most once per pass however
      // many players are in the factory.
      for (Player p : org.bukkit.Bukkit.getOnlinePlayers()) { if (factory.inside(p.getLocation())) { factory.cookHint(picked); return; } }
    }, 40L, 10L);
    // 農場の中にだれかいたら巣箱のヒントを出す
    getServer().getScheduler().runTaskTimer(this, () -> {
      if (farm == null) return;
      // Returns at the first player inside, so the hint runs at most once per pass.
      for (Player p : org.bukkit.Bukkit.getOnlinePlayers()) { if (farm.inside(p.getLocation())) { farm.hiveHint(); return; } }
    }, 60L, 10L);
    // 農場の中にだれかいたら巣箱を数える
    getServer().getScheduler().runTaskTimer(this, () -> {
      if (farm == null) return;
      // Returns at the first player inside, so the hive is counted at most once every 100 ticks.
      for (Player p : org.bukkit.Bukkit.getOnlinePlayers()) { if (farm.inside(p.getLocation())) { farm.countHive(); return; } }
    }, 100L, 100L);
    // プレイヤーのまわり12の範囲で、農場の外で止まったくきを元に戻す
    getServer().getScheduler().runTaskTimer(this, () -> {
      if (farm == null) return;
      int n = 0;
      // Each player's radius is checked separately and the counts are added up. The log line
      // appears only when something was restored.
      for (Player p : org.bukkit.Bukkit.getOnlinePlayers()) n += farm.rescueStemsAround(p.getLocation(), 12);
      if (n > 0) getLogger().info("[farm] 🍉 農場の外で 止まっていた くき " + n + " 本を 元に戻した");
    }, 120L, 100L);
  }

  private File farmFile() { return dataFile("farm.dat"); }
  private File factoryFile() { return dataFile("factory.dat"); }

  void saveFactory() {
    try {
      if (!getDataFolder().exists()) getDataFolder().mkdirs();
      // With no factory, the file is written empty.
      java.nio.file.Files.writeString(factoryFile().toPath(), factory == null ? "" : factory.state());
    } catch (Exception e) { getLogger().warning("could not save factory: " + e); }
  }

  private void loadFactory() {
    try {
      // The factory object must already exist before this runs, otherwise the saved state is not
      // applied.
      File f = factoryFile(); if (!f.exists() || factory == null) return;
      factory.state(java.nio.file.Files.readString(f.toPath()).trim());
    } catch (Exception e) { getLogger().warning("could not load factory: " + e); }
  }

  void saveFarm() {
    try {
      if (!getDataFolder().exists()) getDataFolder().mkdirs();
      java.nio.file.Files.writeString(farmFile().toPath(), farm == null ? "" : farm.state());
    } catch (Exception e) { getLogger().warning("could not save farm: " + e); }
  }

  private void loadFarm() {
    try {
      // The farm object must already exist before this runs, otherwise the saved state is not
      // applied.
      File f = farmFile(); if (!f.exists() || farm == null) return;
      farm.state(java.nio.file.Files.readString(f.toPath()).trim());
    } catch (Exception e) { getLogger().warning("could not load farm: " + e); }
  }

  // 料理ごとの材料・手持ち・作れる数
  String cookJson() {
    StringBuilder sb = new StringBuilder("[");
    boolean first = true;
    for (Farm.Cook c : Farm.COOKS) {
      if (!first) sb.append(',');
      first = false;
      StringBuilder nd = new StringBuilder("[");
      boolean firstNeed = true;
      for (java.util.Map.Entry<String, Integer> e : c.need().entrySet()) {
        if (!firstNeed) nd.append(',');
        firstNeed = false;
        nd.append("{\"key\":\"").append(esc(e.getKey())).append("\"")
          .append(",\"name\":\"").append(esc(Farm.shipName(e.getKey()))).append("\"")
          .append(",\"unit\":\"").append(esc(Farm.unitRuby(e.getKey()))).append("\"")
          .append(",\"per\":").append(e.getValue() * c.rate())
          .append(",\"one\":").append(e.getValue())
          .append(",\"have\":").append(farm == null ? 0 : farm.unsold().getOrDefault(e.getKey(), 0)).append('}');
      }
      sb.append("{\"key\":\"").append(esc(c.key())).append("\"")
        .append(",\"icon\":\"").append(esc(c.icon())).append("\"")
        .append(",\"name\":\"").append(esc(c.name())).append("\"")
        .append(",\"cat\":\"").append(esc(c.cat())).append("\"")
        .append(",\"unit\":\"").append(esc(Farm.unitRuby(c.key()))).append("\"")
        .append(",\"per\":").append(c.rate())
        .append(",\"worth\":").append(c.worth())
        .append(",\"need\":").append(nd.append(']'))
        .append(",\"max\":").append(farm == null ? 0 : farm.cookMax(c.key())).append('}');
    }
    return sb.append(']').toString();
  }
  String curingJson() {
    StringBuilder sb = new StringBuilder("[");
    if (farm != null) {
      boolean first = true;
      for (java.util.Map.Entry<String, Integer> e : farm.curing().entrySet()) {
        if (!first) sb.append(',');
        first = false;
        sb.append("{\"key\":\"").append(esc(e.getKey())).append("\"")
          .append(",\"icon\":\"").append(esc(Farm.shipIcon(e.getKey()))).append("\"")
          .append(",\"name\":\"").append(esc(Farm.shipName(e.getKey()))).append("\"")
          .append(",\"unit\":\"").append(esc(Farm.unitRuby(e.getKey()))).append("\"")
          .append(",\"n\":").append(e.getValue()).append('}');
      }
    }
    return sb.append(']').toString();
  }
  String hotJson() { // 各カテゴリの hotKey にあたる品
    StringBuilder sb = new StringBuilder("[");
    boolean first = true;
    for (String cat : SHIP_CATS) {
      String k = Farm.hotKey(cat);
      // A category whose hot key matches no shippable item adds nothing to the list.
      for (Farm.Ship sp : Farm.shippables()) {
        if (!sp.key().equals(k)) continue;
        if (!first) sb.append(',');
        first = false;
        sb.append("{\"icon\":\"").append(esc(sp.icon())).append("\",\"name\":\"").append(esc(sp.name())).append("\",\"cat\":\"").append(esc(cat)).append("\"}");
      }
    }
    return sb.append(']').toString();
  }

  // 日が変わったら出荷数をリセットし、熟成を更新する
  void rollShipDay() {
    String d = todayKey();
    // shipDay starts out empty, so the first call always clears the counts. Curing is updated on
    // every call, not only when the day changes.
    if (!d.equals(shipDay)) {
      shipDay = d;
      shipped.clear();
    }
    if (farm != null) farm.rollCuring();
  }
  String pickJson() { // いま選んでいる出荷品
    StringBuilder sb = new StringBuilder("[");
    boolean first = true;
    // Looping over a synchronizedSet needs a manual lock on the set, otherwise a concurrent change
    // could break the loop.
    synchronized (shipPick) {
      for (String k : shipPick) { if (!first) sb.append(','); first = false; sb.append('"').append(esc(k)).append('"'); }
    }
    return sb.append(']').toString();
  }
  // えらんだ品をカテゴリごとの残り枠まで出荷し、得た★の数を返す
  private int shipNow() {
    // Must run first, so that yesterday's counts do not shrink today's remaining limit.
    rollShipDay();
    if (farm == null) return 0;
    int got = 0; StringBuilder log = new StringBuilder();
    for (String cat : SHIP_CATS) {
      // Ships at most shipLeft(cat) items per category. Only categories that actually shipped
      // something are added to shipped.
      int n = farm.ship(shipPick, cat, shipLeft(cat));
      if (n > 0) { shipped.merge(cat, n, Integer::sum); got += n; }
      log.append(cat).append(' ').append(shippedIn(cat)).append('/').append(shipCap(cat)).append("・");
    }
    // Nothing is awarded or saved when nothing was shipped.
    if (got <= 0) return 0;
    award("farm", "", 0, got);
    farmStars += got;
    saveQuiz(); saveFarm();
    getLogger().info("[factory] 🏭 しゅっか: +" + got + "⭐（" + log + "在庫 " + farm.unsoldCount() + "こ）");
    return got;
  }

  /**
   * Breaks that are already cancelled are skipped.
   */
  @EventHandler(ignoreCancelled = true)
  public void onFactoryProtect(BlockBreakEvent e) {
    if (factory != null && factory.isProtected(e.getBlock())) {
      e.setCancelled(true);
      e.getPlayer().sendActionBar(net.kyori.adventure.text.Component.text("§e⚙️ しゅっき は こわせません（🔴レバーを ひきましょう）"));
      return;
    }
  }

  /** こうじょうの 🔴レバー：えらんだ 品を その日の わくまで ⭐に する。 */
  @EventHandler
  public void onFactoryLever(PlayerInteractEvent e) {
    if (e.getAction() != Action.RIGHT_CLICK_BLOCK || factory == null) return;
    Block b = e.getClickedBlock();
    Player p = e.getPlayer();
    if (factory.isShipDecor(b)) {   // 溶鉱炉の 画面は ひらかない
      e.setCancelled(true);
      p.sendActionBar(Component.text("§e⚙️ まんなかの §c🔴レバー§e を 右クリック"));
      return;
    }
    // 右クリックは 手ごとに 2かい くるので きき手の ぶんだけ
    if (!factory.isLever(b) || e.getHand() != EquipmentSlot.HAND) return;
    int got = shipNow();
    if (got > 0) {
      factory.puff();
      p.sendTitle("§e⭐ +" + got, "§fしゅっか しました！ §7（そうこの ざいこ " + farm.unsoldCount() + "こ）", 5, 70, 12);
      return;
    }
    boolean full;   // えらんだ 品の カテゴリの わくが どれも のこって いない
    synchronized (shipPick) { full = shipPick.stream().allMatch(k -> shipLeft(Farm.shipCat(k)) <= 0); }
    String why = farm == null ? "のうじょうが まだ ありません"
        : shipPick.isEmpty() ? "タブレットで しゅっかする ものを えらんでね"
        : full ? "きょうの わくは いっぱい。また あした"
        : "えらんだ ものが ⭐1つぶんに たりません";
    p.sendTitle("§6🏭 ⭐に なりませんでした", "§f" + why, 3, 70, 10);
  }

  /** こうじょうの かこうき：えらんだ 料理を つくる（できるのは あした）。 */
  @EventHandler
  public void onFactoryCook(PlayerInteractEvent e) {
    if (e.getAction() != Action.RIGHT_CLICK_BLOCK || factory == null || !factory.isFurnace(e.getClickedBlock())) return;
    e.setCancelled(true);   // スモーカーの 画面は ひらかない
    if (e.getHand() != EquipmentSlot.HAND) return;
    Player p = e.getPlayer();
    rollShipDay();
    Farm.Cook c = Farm.cookOf(cookPick);
    if (c == null || farm == null) {
      p.sendTitle("§6🔥 かこうき", "§fタブレットで つくる りょうりを えらんでね", 3, 60, 10);
      return;
    }
    int n = farm.cook(c.key(), cookHoney);
    if (n <= 0) {
      String miss = farm.cookMissing(c.key());
      p.sendTitle("§6🔥 ざいりょうが たりません", "§f" + (miss != null ? Farm.shipName(miss) + " が たりない"
          : "🍯 はちみつが たりない"), 3, 60, 10);
      return;
    }
    cookPick = ""; cookHoney = false;
    saveFarm();
    factory.cookHint(true);
    p.playSound(p.getLocation(), Sound.BLOCK_FIRE_AMBIENT, 1f, 1f);
    p.sendTitle("§a🔥 " + c.icon() + " " + c.name() + " " + n + Farm.unitPlain(c.key()),
        "§fできるのは あした。そのあと おくの 🔴レバーで ⭐に", 5, 70, 12);
  }

    @EventHandler(ignoreCancelled = true)
    public void onShipTag(PlayerInteractEntityEvent e) {
        // Entity clicks fire once for each hand, so only the main-hand event is handled and
        // nothing runs twice.
        if (e.getHand() != EquipmentSlot.HAND) return;
        ItemStack it = e.getPlayer().getInventory().getItemInMainHand();
        ItemMeta im = it == null ? null : it.getItemMeta();
        // Without a ship tag, the note is tried first and ends the click if it applies. Otherwise
        // milking, egg taking and the shear hint all run, and each one checks its own conditions.
        if (im == null || !im.getPersistentDataContainer().has(SHIPTAG_KEY(), PersistentDataType.BYTE)) {
            // しゅっかタグで ないときは ほかの 右クリック処理へ
            if (animalNote(e)) return;
            milkCow(e);
            takeEgg(e);
            shearHint(e);
            return;
        }
        // Cancel straight away so the vanilla interaction never runs, even when a check below
        // refuses the tag.
        e.setCancelled(true);
        Player p = e.getPlayer();
        Entity en = e.getRightClicked();
        if (!Farm.taggable(en.getType())) {
            p.sendTitle(plainJa("§6🏷️ この ｜子《こ》には つけられません"),
                "§f🐄うし・🐷ぶた・🐑ひつじ・🐔にわとり だけです", 3, 60, 10);
            return;
        }
        if (en.getScoreboardTags().contains("eqchar")) {
            p.sendTitle("§6🔤 えいごで よんだ 子です", "§fこの 子は §eおや§f に なれます（2とうに ムギを あげてください）", 3, 70, 10);
            p.sendMessage("§e🏷️ えいごで よんだ 子は しゅっか できません。§f2とうに ムギを あげると 赤ちゃんが うまれます —— そだてた 子を しゅっかしてください§7（ムギは のうじょうの 入口の チェストに あります）");
            return;
        }
        // 赤ちゃんは出荷不可＝育てて親にする
        if (en instanceof Ageable ag && !ag.isAdult()) {
            p.sendTitle("§6🐣 まだ 赤ちゃんです", "§fおとなに なるまで まってください（20分くらい）", 3, 60, 10);
            return;
        }
        if (farm == null) {
            p.sendTitle("§6🌾 のうじょうが まだ ありません", "§fタブレットで のうじょうを ひらこう", 3, 60, 10);
            return;
        }
        // Always called before shipLeft, as in every other path that spends the animal quota.
        rollShipDay();
        if (shipLeft("animal") <= 0) {
            p.sendTitle("§6🈵 きょうの どうぶつの わくは いっぱい", "§fあしたに なると また しゅっか できます", 3, 70, 10);
            return;
        }
        int n = Farm.tagYield(en.getType());
        String meat = Farm.meatKey(en.getType());
        // Returning here leaves the stock and the entity untouched.
        if (meat == null) return;
        farm.tagged(meat, n);
        // Save before removing the entity, so the shipped animal is recorded first.
        saveFarm();
        Location at = en.getLocation();
        en.remove();
        // Location.add changes at itself, so the sound below plays at the raised point too.
        at.getWorld().spawnParticle(Particle.CLOUD, at.add(0, 0.6, 0), 12, 0.3, 0.3, 0.3, 0.01);
        at.getWorld().playSound(at, Sound.BLOCK_WOOL_PLACE, 1f, 1.2f);
        String mname = Farm.shipName(meat);
        p.sendTitle("§a🏭 こうじょうへ おくりました", "§f" + mname + " §e" + n + "こ§f が そうこに とどいた",
            3, 70, 12);
        p.sendMessage("§a🏷️ しゅっか！ §f" + mname + " " + n + Farm.unitPlain(meat)
            + " §7（そうこの ざいこ " + farm.unsoldCount() + "こ）  §e→ タブレットで えらんで 🔴レバーを ひくと ⭐になります");
    }

    /** ずかんノートで 右クリックした やせいの どうぶつを ずかんに のせる。ノートで なければ false。 */
    private boolean animalNote(PlayerInteractEntityEvent e) {
        Player p = e.getPlayer();
        ItemMeta im = p.getInventory().getItemInMainHand().getItemMeta();
        if (im == null || !im.getPersistentDataContainer().has(NOTE_KEY(), PersistentDataType.BYTE)) return false;
        e.setCancelled(true);
        Entity en = e.getRightClicked();
        AnimalDex.Animal a = AnimalDex.of(en.getType().name().toLowerCase());
        if (a == null) { p.sendActionBar(Component.text("§7📖 この 子は どうぶつの ずかんに いません（🐟 さかなは 🎣 つりで）")); return true; }
        boolean egg = en.getPersistentDataContainer().has(EGG_SPAWN_KEY(), PersistentDataType.BYTE);
        if (en.getScoreboardTags().contains("eqchar") || isSummoned(en) || egg
            || en.getScoreboardTags().contains("petbuddy")) {
            String why = egg ? "🥚 スポーンエッグで 出した 子です"
                : en.getScoreboardTags().contains("petbuddy") ? "🐕 なかまの 子です" : "🔤 えいごで よんだ 子です";
            p.sendTitle("§6" + why, "§fずかんには §eやせいの 子§f か §eそだてた 子§f が のります。さがしに いこう", 3, 70, 10);
            return true;
        }
        int n;
        // Adding and reading the size inside one lock keeps n equal to the count this add
        // produced. A duplicate key makes add return false, and nothing is awarded.
        synchronized (this) {
            if (!animalSeen.add(a.key())) {
                p.sendActionBar(Component.text("§b📖 " + a.icon() + " " + a.name() + " §7" + a.en() + " §fは もう ずかんに のっています"));
                return true;
            }
            n = animalSeen.size();
        }
        // Saving and awarding happen outside the lock and only for a first entry.
        saveAnimalDex();
        award("dex", "rika", 0, a.stars());
        saveQuiz();
        Location at = en.getLocation().add(0, en.getHeight() + 0.3, 0);
        at.getWorld().spawnParticle(Particle.HAPPY_VILLAGER, at, 14, 0.4, 0.3, 0.4, 0);
        p.playSound(p.getLocation(), Sound.ITEM_BOOK_PAGE_TURN, 1f, 1f);
        p.playSound(p.getLocation(), Sound.ENTITY_PLAYER_LEVELUP, 1f, a.english() ? 1.4f : 1.1f);
        p.sendTitle("§a📖 ずかんに のりました！",
            "§f" + a.icon() + " " + a.name() + " §7" + a.en() + "   §e⭐" + a.stars(), 5, 70, 15);
        p.sendMessage("§a📖 " + a.icon() + " " + a.name() + " §7(" + a.en() + ")§a を ずかんに のせました"
            + "  §e⭐" + a.stars() + "  §7（" + n + " / " + AnimalDex.ALL.size() + "）");
        getLogger().info("[dex] 📖 " + a.key() + " を のせた → " + n + "/" + AnimalDex.ALL.size() + " ⭐" + a.stars());
        return true;
    }

    // スポーンエッグ・スポナー・コマンドで 出た 子に しるしを つける（ずかんに のせない）
    @EventHandler(ignoreCancelled = true)
    public void onEggSpawn(CreatureSpawnEvent e) {
        // The mark stays in the entity's data container, and animalNote refuses marked animals.
        // Breeding is not in this list, so bred young stay eligible.
        switch (e.getSpawnReason()) {
            case SPAWNER_EGG, DISPENSE_EGG, SPAWNER, TRIAL_SPAWNER, COMMAND ->
                e.getEntity().getPersistentDataContainer().set(EGG_SPAWN_KEY(), PersistentDataType.BYTE, (byte) 1);
            default -> {}
        }
    }

    /** にわとりを 右クリックして たまごを とる（1わ 1日 1かい）。 */
    private void takeEgg(PlayerInteractEntityEvent e) {
        Entity en = e.getRightClicked();
        if (en.getType() != EntityType.CHICKEN) return;
        if (farm == null) return;
        Player p = e.getPlayer();
        ItemStack held = p.getInventory().getItemInMainHand();
        // When chickenVanillaUse accepts the held item, the click is not cancelled and no egg is
        // taken.
        if (held != null && chickenVanillaUse(held.getType())) return;
        if (en.getScoreboardTags().contains("eqchar")) {
            e.setCancelled(true);
            p.sendTitle("§6🔤 えいごで よんだ 子です", "§fこの 子は §eおや§f に なれます（2わに たねを あげてください）", 3, 70, 10);
            p.sendMessage("§e🥚 えいごで よんだ とりの たまごは ⭐に なりません。§f2わに たねを あげると ひよこが うまれます —— そだてた 子から もらってください§7（たねは のうじょうの 入口の チェストに あります）");
            return;
        }
        if (en instanceof Ageable ag && !ag.isAdult()) {
            e.setCancelled(true);
            p.sendTitle("§6🐣 まだ ひよこです", "§fおとなに なると たまごが とれます", 3, 60, 10);
            return;
        }
        String today = todayKey();
        PersistentDataContainer pdc = en.getPersistentDataContainer();
        // An unmarked chicken gives null here, and today.equals(null) is false, so its first egg
        // is allowed.
        if (today.equals(pdc.get(EGG_KEY(), PersistentDataType.STRING))) {
            e.setCancelled(true);
            p.sendTitle("§6🥚 この とりは きょう とりました", "§fまた あした ——ほかの とりなら とれます", 3, 60, 10);
            return;
        }
        rollShipDay();
        if (shipLeft("animal") <= 0) {
            e.setCancelled(true);
            p.sendTitle("§6🈵 きょうの どうぶつの わくは いっぱい", "§fあしたに なると また ⭐に なります", 3, 70, 10);
            return;
        }
        e.setCancelled(true);
        // Stamp the day before counting, so the same chicken counts once per day key.
        pdc.set(EGG_KEY(), PersistentDataType.STRING, today);
        farm.tagged("egg", 1);
        saveFarm();
        Location at = en.getLocation().add(0, 0.6, 0);
        at.getWorld().spawnParticle(Particle.HAPPY_VILLAGER, at, 10, 0.3, 0.2, 0.3, 0.01);
        at.getWorld().playSound(at, Sound.ENTITY_CHICKEN_EGG, 1f, 1.2f);
        p.sendTitle("§a🥚 たまごが とれた！", "§fそうこに " + farm.stock("egg") + "こ §7（あと "
            + farm.toNextStar("egg") + "こ で ⭐1・1日 1わ 1かい）", 3, 65, 12);
    }

    /** にわとりに ふつうに つかう もの（たね・リード・なふだ・スポーンエッグ）なら たまごは とらない。 */
    private static boolean chickenVanillaUse(Material m) {
        String n = m.name();
        return n.endsWith("_SEEDS") || n.endsWith("_SPAWN_EGG") || m == Material.LEAD || m == Material.NAME_TAG;
    }

    /** うしを バケツで 右クリックして ぎゅうにゅうを とる（1とう 1日 1かい）。バケツは ふつうに みたされる。 */
    private void milkCow(PlayerInteractEntityEvent e) {
        Entity en = e.getRightClicked();
        if (en.getType() != EntityType.COW || farm == null) return;
        Player p = e.getPlayer();
        ItemStack held = p.getInventory().getItemInMainHand();
        if (held == null || held.getType() != Material.BUCKET) return;
        if (en.getScoreboardTags().contains("eqchar")) {
            p.sendMessage("§e🥛 えいごで よんだ 子の ぎゅうにゅうは ⭐に なりません。§f2とうに ムギを あげると 赤ちゃんが うまれます —— そだてた 子から もらってください§7（ムギは のうじょうの 入口の チェストに あります）");
            return;
        }
        if (en instanceof Ageable ag && !ag.isAdult()) return;
        String today = todayKey();
        PersistentDataContainer pdc = en.getPersistentDataContainer();
        if (today.equals(pdc.get(MILK_KEY(), PersistentDataType.STRING))) {
            p.sendMessage("§e🥛 この うしは §fきょう ⭐に しました§e。§fまた あした ——ほかの うしなら とれます §7（1日 1とう 1かい）");
            return;
        }
        rollShipDay();
        if (shipLeft("animal") <= 0) {
            p.sendTitle("§6🈵 きょうの どうぶつの わくは いっぱい", "§fあしたに なると また ⭐に なります", 3, 70, 10);
            return;
        }
        pdc.set(MILK_KEY(), PersistentDataType.STRING, today);
        farm.tagged("milk", 1); saveFarm();
        p.sendTitle("§a🥛 ぎゅうにゅうが とれた！", "§fそうこに " + farm.stock("milk") + "ほん §7（あと "
            + farm.toNextStar("milk") + "ほん で ⭐1・1日 1とう 1かい）", 3, 65, 12);
    }

    /** ひつじを すでで 右クリックしたら はさみの つかいかたを おしえる。 */
    private void shearHint(PlayerInteractEntityEvent e) {
        if (e.getRightClicked().getType() != EntityType.SHEEP) return;
        ItemStack held = e.getPlayer().getInventory().getItemInMainHand();
        if (held != null && held.getType() != Material.AIR) return;
        e.getPlayer().sendActionBar(Component.text("§e✂️ はさみを もって 右クリックすると けが かれます §7（1日 1とう 1かい ⭐）"));
    }

    /** ひつじの けを かる（1とう 1日 1かい）。 */
    @EventHandler(ignoreCancelled = true)
    public void onShear(PlayerShearEntityEvent e) {
        // This handler never cancels the shear, so vanilla wool still drops. Only the star stock
        // is limited.
        if (e.getEntity().getType() != EntityType.SHEEP) return;
        Player p = e.getPlayer();
        Entity en = e.getEntity();
        if (en.getScoreboardTags().contains("eqchar")) {
            p.sendMessage("§e🧶 えいごで よんだ 子の けは ⭐に なりません。§f"
                + "この 子は §eおや§f に なれます —— 2とうに ムギを あげると 赤ちゃんが うまれます"
                + "§7（ムギは のうじょうの 入口の チェストに あります）");
            return;
        }
        if (farm == null) { p.sendTitle("§6🌾 のうじょうが まだ ありません", "§fタブレットで のうじょうを ひらこう", 3, 60, 10); return; }
        String today = todayKey();
        PersistentDataContainer pdc = en.getPersistentDataContainer();
        if (today.equals(pdc.get(WOOL_KEY(), PersistentDataType.STRING))) {
            p.sendMessage("§e🧶 この ひつじは §fきょう ⭐に しました§e。§fまた あした ——ほかの ひつじなら とれます §7（1日 1とう 1かい）");
            return;
        }
        rollShipDay();
        if (shipLeft("animal") <= 0) {
            p.sendTitle("§6🈵 きょうの どうぶつの わくは いっぱい", "§fあしたに なると また ⭐に なります", 3, 70, 10);
            return;
        }
        // The same day stamp also stops regrowth in onWoolRegrow.
        pdc.set(WOOL_KEY(), PersistentDataType.STRING, today);
        farm.tagged("wool", 1); saveFarm();
        p.sendTitle("§a🧶 ひつじの けを かった！", "§fそうこに " + farm.stock("wool") + "こ §7（あと "
            + farm.toNextStar("wool") + "こ で ⭐1）", 3, 65, 12);
        p.sendMessage("§a🧶 ⭐に なりました！ §fこの ひつじは §eあした§f に なると また けが はえます §7（1日 1とう 1かい・ほかの ひつじなら いま とれます）");
        // くさの うえに いないと けが もどらないので 知らせる
        Material under = en.getLocation().add(0,-1,0).getBlock().getType();
        Material at = en.getLocation().getBlock().getType();
        boolean onGrass = under == Material.GRASS_BLOCK
            || at.name().endsWith("GRASS") || at.name().endsWith("FERN");
        if (!onGrass)
            p.sendMessage("§e🌱 この ひつじは §fくさの うえ§e に いません。§fくさを たべないと けは もどりません —— くさの ある ところへ つれて いってください");
    }

    /** きょう けを かった ひつじは きょうの うちは けが はえない。 */
    @EventHandler(ignoreCancelled = true)
    public void onWoolRegrow(SheepRegrowWoolEvent e) {
        String last = e.getEntity().getPersistentDataContainer()
            .get(WOOL_KEY(), PersistentDataType.STRING);
        // Only a sheep stamped with today's key is held back. Unstamped sheep and sheep stamped on
        // an earlier day regrow as in vanilla.
        if (!todayKey().equals(last)) return;
        e.setCancelled(true);
    }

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
    /* talk.dat: the talk in progress as "key<TAB>turn" (an empty key when no talk is on). */
    private void loadTalk() { loadTabbed(dataFile("talk.dat"), (k, v) -> { talkKey = k; talkTurn = Math.max(0, num(v, 0)); }, "talk"); }
    void saveTalk() { saveTabbed(dataFile("talk.dat"), Map.of(talkKey, talkTurn), "talk"); }
    /* talkwords.dat: script key, a tab, then the words learned in it, separated by commas. */
    private void loadTalkWords() { loadTabbed(dataFile("talkwords.dat"), (k, v) -> talkGot.put(k, wordSet(v)), "talkwords"); }
    private void saveTalkWords() {
        Map<String, String> m = new LinkedHashMap<>();
        talkGot.forEach((k, v) -> m.put(k, String.join(",", v)));
        saveTabbed(dataFile("talkwords.dat"), m, "talkwords");
    }
    /* aitalkwords.dat: as talkwords.dat, for AI scenes, then a tab and the scene's label (icon, a tab, name). */
    private void loadAiTalkWords() {
        loadTabbed(dataFile("aitalkwords.dat"), (k, v) -> {
            String[] p = v.split("\t", 2);
            aiTalkGot.put(k, wordSet(p[0]));
            if (p.length > 1) aiTalkLabel.put(k, p[1]);
        }, "aitalkwords");
    }
    private void saveAiTalkWords() {
        Map<String, String> m = new LinkedHashMap<>();
        aiTalkGot.forEach((k, v) -> m.put(k, String.join(",", v) + "\t" + aiTalkLabel.getOrDefault(k, "")));
        saveTabbed(dataFile("aitalkwords.dat"), m, "aitalkwords");
    }
    /** Keeps the words of the child's line under the AI scene sc (key sceneKey) it was said in, with the scene's label. */
    void aiTalkWords(String sceneKey, Map<?, ?> sc, String line) {
        if (sc == null) return;
        LinkedHashSet<String> got = aiTalkGot.computeIfAbsent(sceneKey, k -> new LinkedHashSet<>());
        for (String w : line.toLowerCase(java.util.Locale.ROOT).split("[^a-z']+")) if (!w.isBlank()) got.add(w);
        aiTalkLabel.put(sceneKey, (sc.get("icon") instanceof String i ? i : "") + "\t" + (sc.get("speakerJa") instanceof String j ? j : ""));
        saveAiTalkWords();
    }
    /* talkpaid.dat: script key, a tab, the paid turn numbers separated by commas, then "<TAB>1" once its clear bonus is paid. */
    private void loadTalkPaid() {
        loadTabbed(dataFile("talkpaid.dat"), (k, v) -> {
            String[] p = v.split("\t");
            LinkedHashSet<Integer> turns = new LinkedHashSet<>();
            for (String n : wordSet(p[0])) turns.add(Integer.parseInt(n));
            talkPaid.put(k, turns);
            if (p.length > 1 && "1".equals(p[1].trim())) talkPaidClear.add(k);
        }, "talkpaid");
    }
    private void saveTalkPaid() {
        Map<String, String> m = new LinkedHashMap<>();
        talkPaid.forEach((k, v) -> m.put(k, v.stream().map(String::valueOf).collect(java.util.stream.Collectors.joining(","))
                + (talkPaidClear.contains(k) ? "\t1" : "")));
        saveTabbed(dataFile("talkpaid.dat"), m, "talkpaid");
    }
    volatile String aiScenesJson;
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
    void aiTalkMeet(Player p, String who) { // the scene's speaker stands in front of the player, dressed for the talk
        aiTalkRemove();
        aiTalkV = p.getWorld().spawn(frontOf(p, 3.0), Villager.class, e -> aiTalkDress(e, who)).getUniqueId();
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
            schedule(() -> aiTownBuild(sceneKey));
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
     * spent = quizStars + STARTER_STARS − balance.
     */
    private void seedStarsIfUnknown(SyncReply.Account a) {
        // acctFresh is cleared only after an actual adoption. While the account holds no more than
        // this store, the 端末 stays fresh, and a later sync can still adopt.
        if (a == null || !acctFresh) return; // adopt only when the 端末 is fresh
        if (a.stars() <= quizStars) return;  // already in sync
        quizStars = a.stars();
        // Example: account stars 120 and balance 350 give 120 + 300 − 350 = 70 spent. A balance
        // above stars + 300 clamps spent to 0.
        starsSpent = Math.max(0, quizStars + STARTER_STARS - a.starBalance());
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

  // ===== 会話 — 言葉がつながる町 =====
  /** 町の場所: emoji, label, world, x, y, z */
  record Town(String emoji, String label, String world, int x, int y, int z) {}
  /** 複数保持。 */
  final java.util.List<Town> towns = new java.util.concurrent.CopyOnWriteArrayList<>();
  /** 話のきりくち (Talk.SCRIPTS の key)。空=話していない。 */
  String talkKey = "";
  int talkTurn = 0;                          // ○個目の言葉のターン（0始まり）
  java.util.UUID talkVillager;               // 話している村人
  int talkMiss = 0;                          // 今のターンで外した数

  /** 軽い同期ペイロード — loginId と received だけ。 */
  private String syncPayloadLight(String loginId) {
    StringBuilder b = new StringBuilder("{");
    b.append("\"loginId\":\"").append(esc(loginId)).append('"');
    b.append(",\"received\":[");
    java.util.List<String> rec = grants.received();
    for (int i = 0; i < rec.size(); i++) { if (i > 0) b.append(','); b.append('"').append(esc(rec.get(i))).append('"'); }
    b.append(']');
    return b.append('}').toString();
  }

  private String syncPayload(String loginId) {
    StringBuilder b = new StringBuilder("{");
    b.append("\"loginId\":\"").append(esc(loginId)).append('"');
    // acctFresh: the learning totals stay out.
    if (!acctFresh) {
      b.append(",\"levels\":").append(levelsJson());
      String pj = positionsJson();
      // An empty positions object or array is two characters long and is left out.
      if (pj.length() > 2) b.append(",\"positions\":").append(pj);
      if (!drillLevels.isEmpty()) b.append(",\"drills\":").append(drillsJson());
      // Stars are sent only once some have been earned or spent.
      if (quizStars > 0 || starsSpent > 0) b.append(",\"stars\":").append(quizStars).append(",\"starBalance\":").append(starBalance());
      b.append(',').append(records.syncFragment());
      b.append(",\"units\":{\"en\":").append(unitsJson(enUnits)).append(",\"math\":").append(unitsJson(mathUnits)).append(",\"rika\":").append(unitsJson(rikaUnits)).append(",\"shakai\":").append(unitsJson(shakaiUnits)).append('}');
      // Minutes and quits go out together, and only after a report has set them above -1.
      if (playMinutes >= 0) b.append(",\"playMinutes\":").append(playMinutes).append(",\"playQuits\":").append(playQuits);
      b.append(",\"report\":{\"en\":").append(enReportJson()).append(",\"math\":").append(mathReportJson()).append(",\"rika\":").append(rikaReportJson()).append(",\"shakai\":").append(shakaiReportJson()).append(",\"prog\":").append(progReportJson()).append('}');
      b.append(",\"issues\":").append(issuesJson()); // 新聞
    }
    // The received list is always sent, even when acctFresh drops the learning totals.
    b.append(",\"received\":[");
    java.util.List<String> rec = grants.received();
    for (int i = 0; i < rec.size(); i++) { if (i > 0) b.append(','); b.append('"').append(esc(rec.get(i))).append('"'); }
    b.append(']');
    return b.append('}').toString();
  }

  /** 新聞の棚 — 先頭3号だけ本文も入れる。 */
  private String issuesJson() {
    StringBuilder b = new StringBuilder("[");
    boolean first = true; int n = 0;
    for (Issues.Head h : issues.shelf()) {
      if (!first) b.append(',');
      first = false;
      b.append("{\"month\":\"").append(esc(h.month())).append('"')
       .append(",\"issued\":\"").append(esc(h.issued())).append('"')
       .append(",\"opened\":").append(h.opened())
       .append(",\"total\":").append(h.total());
      // n counts every head in shelf order, so only the first three get a body.
      if (n < ISSUE_BODY_MONTHS) {   // 先頭3号だけ本文を入れる
        String body = issues.body(h.month());
        // The body is appended without quoting or esc, so it must already be a JSON value.
        if (body != null && !body.isBlank()) b.append(",\"body\":").append(body);
      }
      b.append('}');
      n++;
    }
    return b.append(']').toString();
  }

  /** 話し終え/中断 — 話をリセットして保存し、会話の村人と吹き出しを片づける。 */
  void endTalk() {
    talkKey = ""; talkTurn = 0; talkFresh(); saveTalk();
    // Cleanup runs on the next tick in the first online player's world. With nobody online, no
    // entities are removed.
    schedule(() -> { Player p = Bukkit.getOnlinePlayers().stream().findFirst().orElse(null); if (p != null) talkClear(p.getWorld()); });
  }

  /** 話を最初から始める — 前の村人を片づけ、話し相手の村人をプレイヤーの前に出して最初の ask を言わせる。 */
  void startTalk(String key) {
    talkKey = key; talkTurn = 0; talkFresh(); saveTalk();
    Talk.Script s = Talk.script(key);
    schedule(() -> {
      Player p = Bukkit.getOnlinePlayers().stream().findFirst().orElse(null);
      if (p == null || s == null) return;
      talkClear(p.getWorld());
      Location at = frontOf(p, 3.0);
      Villager v = p.getWorld().spawn(at, Villager.class, e -> {
        e.customName(Component.text(s.speaker())); e.setCustomNameVisible(true);
        e.setAI(false); e.setInvulnerable(true); e.setRemoveWhenFarAway(false);
        e.addScoreboardTag("talkv");
      });
      talkVillager = v.getUniqueId();
      talkSay(p.getWorld(), at, s.turns().get(0).ask());
      aimPlayerAt(at.clone().add(0, 2.2, 0));
    });
  }

  /** 新しいターンの始まり — 外した数を 0 に戻す。 */
  void talkFresh() { talkMiss = 0; }

  /** いまのターン（話していない・話し終えたなら null）。 */
  Talk.Turn talkTurnNow() {
    Talk.Script s = Talk.script(talkKey);
    return s == null || talkTurn < 0 || talkTurn >= s.turns().size() ? null : s.turns().get(talkTurn);
  }

  /** 会話の ていねいさの 段（英語の レベル 1〜6）。 */
  int talkLv() { return levelOf("en"); }

  /** 話題 key で 覚えた 言葉の 数。 */
  int talkGotCount(String key) {
    java.util.Set<String> got = talkGot.get(key);
    return got == null ? 0 : got.size();
  }

  /** talk 状態 → JSON — 話題の一覧と、いまのターン。 */
  String talkJson() {
    Talk.Script s = Talk.script(talkKey);
    Talk.Turn t = talkTurnNow();
    // talking is true only while the current turn index points at a turn.
    StringBuilder sb = new StringBuilder("{\"talking\":").append(t != null);
    sb.append(",\"earn\":").append(earnJson());
    sb.append(",\"lv\":").append(talkLv()).append(",\"miss\":").append(talkMiss).append(",\"giveup\":").append(3);
    // 話題ごとに、覚えた言葉の進み
    sb.append(",\"list\":[");
    for (int i = 0; i < Talk.SCRIPTS.size(); i++) {
      Talk.Script c = Talk.SCRIPTS.get(i);
      if (i > 0) sb.append(',');
      sb.append("{\"key\":\"").append(esc(c.key())).append("\",\"icon\":\"").append(esc(c.icon()))
        .append("\",\"title\":\"").append(esc(c.title())).append("\",\"titleJa\":\"").append(esc(c.titleJa()))
        .append("\",\"speaker\":\"").append(esc(c.speaker())).append("\",\"speakerJa\":\"").append(esc(c.speakerJa()))
        .append("\",\"level\":").append(c.level()).append(",\"got\":").append(talkGotCount(c.key())).append(",\"vocab\":").append(Talk.vocab(c).size());
      // 言葉ごとに、覚えたかどうか
      java.util.Set<String> mine = talkGot.getOrDefault(c.key(), new java.util.LinkedHashSet<>());
      sb.append(",\"words\":[");
      java.util.List<String> all = Talk.vocab(c);
      for (int k = 0; k < all.size(); k++) { if (k > 0) sb.append(','); sb.append("{\"w\":\"").append(esc(all.get(k))).append("\",\"got\":").append(mine.contains(all.get(k))).append("}"); }
      sb.append("]}");
    }
    sb.append(']');
    if (t != null) {
      sb.append(",\"speaker\":\"").append(esc(s.speaker())).append("\",\"speakerJa\":\"").append(esc(s.speakerJa()))
        .append("\",\"key\":\"").append(esc(talkKey)).append("\",\"turn\":").append(talkTurn).append(",\"of\":").append(s.turns().size())
        .append(",\"ask\":\"").append(esc(t.ask())).append("\",\"askJa\":\"").append(esc(t.askJa())).append("\",\"task\":\"").append(esc(t.task())).append("\"");
      // このターンの単語
      sb.append(",\"words\":[");
      java.util.List<String> aids = Talk.aids(t);
      for (int i = 0; i < aids.size(); i++) { if (i > 0) sb.append(','); sb.append('"').append(esc(aids.get(i))).append('"'); }
      sb.append(']');
    }
    return sb.append('}').toString();
  }

  /** 吹き出しを頭上に出す（近くの前の吹き出しは消す）。 */
  void talkSay(World w, Location at, String line) {
    // Removes older bubbles within 8 blocks so only one line shows near the speaker.
    for (Entity e : w.getNearbyEntities(at, 8, 8, 8))
      if (e instanceof TextDisplay && e.getScoreboardTags().contains("talkline")) e.remove();
    // Floats the bubble 2.9 blocks above the given spot. talkGoFarm and goto move bubbles to the
    // same height.
    w.spawn(at.clone().add(0, 2.9, 0), TextDisplay.class, td -> {
      td.text(Component.text(line));
      td.setBillboard(Display.Billboard.CENTER);
      td.setBackgroundColor(Color.fromARGB(200, 20, 20, 20));
      td.setLineWidth(220);
      td.setSeeThrough(false);
      td.addScoreboardTag("talkline");
      // Stays saved with its chunk; talkClear removes it later by its tag.
      td.setPersistent(true);
      org.bukkit.util.Transformation tr = td.getTransformation();
      tr.getScale().set(1.5f, 1.5f, 1.5f);
      td.setTransformation(tr);
    });
  }

  /** 会話の村人と吹き出しを消す。 */
  void talkClear(World w) {
    // Scans only the given world, so tagged entities in other worlds are not touched.
    for (Entity e : w.getEntities())
      if (e.getScoreboardTags().contains("talkv") || e.getScoreboardTags().contains("talkline")) e.remove();
    talkVillager = null;
  }

  /** 次のターンへ進める。最後なら true。次が world ターンなら農場を数え直す。 */
  boolean talkStep(Talk.Turn doneTurn) {
    talkTurn++;
    talkFresh();
    Talk.Turn next = talkTurnNow();
    saveTalk();
    // When the next turn is a world turn, the farm is recounted on the main thread so its numbers
    // are current.
    if (next != null && "world".equals(next.kind())) {
      schedule(() -> {
        if (farm != null) { farm.countPlanted(); saveFarm(); }
      });
    }
    return next == null;
  }

  /**
   * 会話中にチャットで言った答え。world のターンは言った数を農場・水槽の今の数と比べ、ほかは Talk.check が見る。
   * 合えば効果を動かし、覚えた言葉と★（earnJson の talkWord・talkTurn／talkHinted・talkClear）を記録し、
   * 村人が返事をして次のターンへ。外れたら言いなおしの見本をアクションバーに出す。
   */
  void talkAnswer(Parser.Action a, String text) {
    Talk.Script s = Talk.script(talkKey);
    Talk.Turn t = talkTurnNow();
    Player p = Bukkit.getOnlinePlayers().stream().findFirst().orElse(null);
    if (s == null || t == null || p == null) return;
    String fix;
    if ("world".equals(t.kind())) {
      int said = -1;
      for (String w : text.toLowerCase(java.util.Locale.ROOT).split("[^a-z]+"))
        if (said < 0) said = Parser.numbers().indexOf(w);
      fix = said >= 0 && said == worldNumber(t.need()) ? null : t.task();
    } else fix = Talk.check(t, talkLv(), text, a);
    if (fix != null) {
      talkMiss++;
      p.sendActionBar(Component.text("💡 " + fix));
      return;
    }
    if (Talk.movesWorld(t)) runTalkEffect(a);
    int stars = 0;
    java.util.LinkedHashSet<String> got = talkGot.computeIfAbsent(s.key(), k -> new java.util.LinkedHashSet<>());
    for (String w : Talk.said(t, text)) if (got.add(w)) stars += 1;
    // Each turn pays once: 3★, or 1★ when it took a second try.
    if (talkPaid.computeIfAbsent(s.key(), k -> new java.util.LinkedHashSet<>()).add(talkTurn)) stars += talkMiss > 0 ? 1 : 3;
    boolean last = talkStep(t);
    if (last && talkPaidClear.add(s.key())) stars += 10;
    if (stars > 0) { award("talk", "en", 0, stars); talkStars += stars; saveQuiz(); }
    saveTalkWords(); saveTalkPaid();
    Entity v = talkVillager == null ? null : Bukkit.getEntity(talkVillager);
    talkSay(p.getWorld(), v != null ? v.getLocation() : p.getLocation(), t.reply());
    if (t.kind().endsWith(":farm")) talkGoFarm();
  }

  /** 複数スポーンを重ねない: 横一列に散らし、立てない所は間を詰める。 */
  void spawnMany(Parser.Action a) {
    Player p = Bukkit.getOnlinePlayers().stream().findFirst().orElse(null);
    if (p == null) return;
    // Clamps the count to 1..10, so a zero or negative count still spawns one.
    int n = Math.max(1, Math.min(a.count(), MANY_MAX));
    for (int i = 0; i < n; i++) {
      Entity e = spawnChar(p, a.character());
      // A single spawn is not spread out, and a failed spawn is skipped.
      if (e == null || n == 1) continue;
      org.bukkit.util.Vector side = p.getLocation().getDirection(); side.setY(0);
      // Looking straight up or down leaves no horizontal direction, so +Z is used instead.
      if (side.lengthSquared() < 1e-6) side = new org.bukkit.util.Vector(0, 0, 1); else side.normalize();
      // Turning (x, z) into (-z, x) gives the horizontal vector at right angles to the facing, so
      // the row runs sideways.
      side = new org.bukkit.util.Vector(-side.getZ(), 0, side.getX());   // 進行方向に直交=横並び
      // Centres the row on the player's line of travel with 1.6 blocks between entities. For n=3
      // the offsets are -1.6, 0 and 1.6; for n=4 they are -2.4, -0.8, 0.8 and 2.4.
      double off = (i - (n - 1) / 2.0) * 1.6;
      Location at = null;
      // Tries the full offset first, then 60% and 30% of it. If none of the three spots can be
      // stood on, the entity stays where spawnChar put it.
      for (double f : new double[]{1.0, 0.6, 0.3}) {
        Location c = e.getLocation().add(side.clone().multiply(off * f));
        c.setY(Terrain.groundY(p.getWorld(), c.getBlockX(), c.getBlockZ(), p));
        if (Terrain.canStand(c)) { at = c; break; }
      }
      if (at != null) e.teleport(at);
    }
  }

  /** 農場へ連れて行き、会話の村人をプレイヤーの前に出し直す。 */
  void talkGoFarm() {
    if (farm == null) return;                         // 農場なし
    Location at = farm.entrance();
    farm.ensureBees();
    farm.advanceIfNewDay();
    farm.stockChests();
    farm.countPlanted();
    saveFarm();
    Player p = Bukkit.getOnlinePlayers().stream().findFirst().orElse(null);
    // The farm upkeep above has already run even if nobody is online or there is no entrance.
    if (p == null || at == null) return;
    p.teleport(at);
    // 20 ticks is one second after the teleport. The player captured here is the one that was
    // moved.
    getServer().getScheduler().runTaskLater(this, () -> {   // 1秒後に村人を前へ出し直す
      Entity v = talkVillager == null ? null : Bukkit.getEntity(talkVillager);
      if (v == null) return;
      // プレイヤーの約4マス前に、こっちを向けて立たせる
      org.bukkit.util.Vector dir = p.getLocation().getDirection(); dir.setY(0);
      if (dir.lengthSquared() < 1e-6) dir = new org.bukkit.util.Vector(0, 0, 1); else dir.normalize();
      Location spot = p.getLocation().add(dir.multiply(4));
      spot.setY(Terrain.groundY(p.getWorld(), spot.getBlockX(), spot.getBlockZ(), p));
      org.bukkit.util.Vector back = p.getLocation().toVector().subtract(spot.toVector()); back.setY(0);
      // If the spot falls on the player's own position there is no direction to face, so the
      // villager keeps its heading.
      if (back.lengthSquared() > 1e-6) spot.setDirection(back);
      v.teleport(spot);
      // ついてきた吹き出しも並べ直す（村人の頭上へ）
      for (Entity e : p.getWorld().getEntities())
        if (e instanceof TextDisplay && e.getScoreboardTags().contains("talkline")) e.teleport(spot.clone().add(0, 2.9, 0));
      aimPlayerAt(spot.clone().add(0, 2.2, 0)); // プレイヤーも村人の方を向く
    }, 20);
  }

  /** 農場を数え直す。メインスレッド以外からは、メインスレッドでの数え直しを最大400ms待つ。 */
  void recountFarmNow() {
    if (farm == null) return;
    try {
      // On the main thread the count runs inline. Scheduling a task and then blocking here would
      // stall, because the task could not start until this method returned.
      if (Bukkit.isPrimaryThread()) { farm.countPlanted(); saveFarm(); return; }
      java.util.concurrent.CompletableFuture<Void> done = new java.util.concurrent.CompletableFuture<>();
      getServer().getScheduler().runTask(this, () -> {
        try { farm.countPlanted(); } catch (Throwable t) { getLogger().warning("countPlanted: " + t); }
        finally { done.complete(null); }  // 例外でも必ず解放する(待ちっぱをつくらない)
      });
      // Waits at most 400 ms for the main-thread task. On timeout or interruption the exception is
      // swallowed and saveFarm is skipped here, though the recount still runs later on the main
      // thread.
      done.get(400, java.util.concurrent.TimeUnit.MILLISECONDS);
      saveFarm();
    } catch (Exception ignored) {}  // 間に合わなければ諦める
  }

  /** ワールドの今の数 (水槽/農場)。分からなければ -1。 */
  int worldNumber(String key) {
    if (farm == null || key == null) return -1;
    Farm.Tank t = farm.tank();
    return switch (key) {
      // Unknown keys return -1, as they do when there is no farm.
      case "tank.fish" -> t.fish();
      case "tank.eggs" -> t.eggs();
      case "tank.adults" -> t.adults();
      case "farm.planted" -> farm.planted();
      default -> -1;
    };
  }

  /** 会話のターンの効果を動かす。 */
  void runTalkEffect(Parser.Action a) {
    switch (a.verb()) {
      case "weather" -> setWeather(a.structure());
      case "food", "item" -> giveTalkItem(a);
      case "build", "plant" -> runBuild(a, null);
      case "modify" -> applyModify(a);
      case "spawn" -> spawnMany(a);
      // An emote with no named character goes to the talk villager while it still exists.
      case "emote" -> {                                   // キャラ指定なしなら会話の村人に出す
        Entity v = talkVillager == null ? null : Bukkit.getEntity(talkVillager);
        if (a.character() == null && v != null) emoteAt(v, a.emotion());
        else emote(a.character(), a.emotion());
      }
      case "move" -> moveChar(a.character(), a.move());
      case "goto" -> {                                    // 行った先で、会話の村人をプレイヤーの前に出す
        gotoStructure(a.structure());
        // Repositions the villager 20 ticks after the goto, with the player 3 blocks behind.
        getServer().getScheduler().runTaskLater(this, () -> {
          Player p = Bukkit.getOnlinePlayers().stream().findFirst().orElse(null);
          Entity v = talkVillager == null ? null : Bukkit.getEntity(talkVillager);
          if (p == null || v == null) return;
          // プレイヤーの3マス前、実際の地表に、こっちを向けて立たせる
          org.bukkit.util.Vector dir = p.getLocation().getDirection(); dir.setY(0);
          if (dir.lengthSquared() < 1e-6) dir = new org.bukkit.util.Vector(0, 0, 1); else dir.normalize();
          Location at = p.getLocation().add(dir.multiply(3));
          at.setY(Terrain.groundY(p.getWorld(), at.getBlockX(), at.getBlockZ(), p));
          org.bukkit.util.Vector back = p.getLocation().toVector().subtract(at.toVector()); back.setY(0);
          if (back.lengthSquared() > 1e-6) at.setDirection(back);
          v.teleport(at);
          for (Entity e : p.getWorld().getEntities())      // 吹き出しは村人の頭上へ追従
            if (e instanceof TextDisplay && e.getScoreboardTags().contains("talkline"))
              e.teleport(at.clone().add(0, 2.9, 0));
          aimPlayerAt(at.clone().add(0, 2.2, 0));   // プレイヤーも向き合う
        }, 20);
      }
    }
  }

  /** 言ったものを1〜10個手に渡し、タイトル・音・パーティクルで合図する。 */
  private void giveTalkItem(Parser.Action a) {
    Player p = Bukkit.getOnlinePlayers().stream().findFirst().orElse(null);
    if (p == null) return;
    Material m = "item".equals(a.verb()) ? itemMaterial(a.structure()) : foodMaterial(a.structure());
    // Unknown names and AIR give nothing.
    if (m == null || m == Material.AIR) return;
    int n = Math.max(1, Math.min(a.count(), 10));
    String where = giveToHand(p, new ItemStack(m, n));
    // For example, 3 of COOKED_BEEF shows as "3 cooked beef"; a single item shows no number.
    String name = (n > 1 ? n + " " : "") + m.name().toLowerCase().replace('_', ' ');
    // Fade in, stay and fade out are 5, 55 and 12 ticks.
    p.sendTitle("§e🎁 " + name + " GET!", where, 5, 55, 12);
    Location at = p.getLocation().add(0, 1, 0);
    p.getWorld().playSound(at, Sound.ENTITY_ITEM_PICKUP, 1f, 1.2f);
    p.getWorld().playSound(at, Sound.BLOCK_NOTE_BLOCK_BELL, 0.8f, 1.6f);
    p.getWorld().spawnParticle(Particle.HAPPY_VILLAGER, at, 24, 0.5, 0.5, 0.5);
  }

  // ===== 塩 — 塩を盛った場所の凍結を止める =====
  /** 盛られた場所 — 小さく半径5×高2ブロック。 */
  private record Salt(String world, int x, int y, int z) {}
  private final java.util.List<Salt> salted = new java.util.ArrayList<>();
  private static final int SALT_R = 5;
  private static final int SALT_H = 2;
  String itemsJson;
  String spellKeysJson;

  private java.io.File saltFile() { return this.dataFile("salt.dat"); }

  private boolean isSalted(org.bukkit.block.Block b) {
    String wn = b.getWorld().getName();
    for (Salt s : salted)
      if (s.world().equals(wn) && Math.abs(b.getX() - s.x()) <= SALT_R
        && Math.abs(b.getZ() - s.z()) <= SALT_R && Math.abs(b.getY() - s.y()) <= SALT_H) return true;
    return false;
  }

  private void addSalt(Location at) {
    if (at.getWorld() == null) return;
    salted.add(new Salt(at.getWorld().getName(), at.getBlockX(), at.getBlockY(), at.getBlockZ()));
    while (salted.size() > 200) salted.remove(0);
    saveSalt();
  }

  private void saveSalt() {
    try {
      if (!getDataFolder().exists()) getDataFolder().mkdirs();
      StringBuilder sb = new StringBuilder();
      for (Salt s : salted) sb.append(s.world()).append('\t').append(s.x()).append('\t').append(s.y()).append('\t').append(s.z()).append('\n');
      java.nio.file.Files.writeString(saltFile().toPath(), sb.toString());
    } catch (Exception e) { getLogger().warning("could not save salt: " + e); }
  }

  private void loadSalt() {
    try {
      java.io.File f = saltFile();
      if (!f.exists()) return;
      for (String line : java.nio.file.Files.readAllLines(f.toPath())) {
        // The -1 limit keeps trailing empty fields. Lines with fewer than four fields are skipped,
        // while a bad number stops the rest of the load with a warning.
        String[] p = line.split("\t", -1);
        if (p.length < 4) continue;
        salted.add(new Salt(p[0], Integer.parseInt(p[1]), Integer.parseInt(p[2]), Integer.parseInt(p[3])));
      }
    } catch (Exception e) { getLogger().warning("could not load salt: " + e); }
  }

  // ===== 話しかける =====
  /** 会話の村人をクリック → 今の ask をアクションバーに出す。 */
  @EventHandler(ignoreCancelled = true)
  public void onTalkClick(org.bukkit.event.player.PlayerInteractEntityEvent e) {
    if (!e.getRightClicked().getScoreboardTags().contains("talkv")) return;
    // Cancelling stops the entity's default interaction, such as a trade screen.
    e.setCancelled(true);
    Talk.Turn t = talkTurnNow();
    if (t == null) return;
    Player p = e.getPlayer();
    p.sendActionBar(Component.text("🗣️ " + t.ask()));
    p.getWorld().playSound(e.getRightClicked().getLocation(), Sound.ENTITY_WANDERING_TRADER_YES, 1f, 1.1f);
  }

  /** 塩を盛ったマスの凍結/積雪だけ止める。 */
  @EventHandler(ignoreCancelled = true)
  public void onBlockForm(BlockFormEvent e) {
    // Skips the material check when nothing has been salted.
    if (salted.isEmpty()) return;
    Material m = e.getNewState().getType();
    boolean freeze = m == Material.ICE || m == Material.FROSTED_ICE || m == Material.PACKED_ICE
      || m == Material.BLUE_ICE || m == Material.SNOW || m == Material.SNOW_BLOCK
      || m == Material.POWDER_SNOW;
    if (freeze && isSalted(e.getBlock())) e.setCancelled(true);
  }

  // ===== 町 =====
  java.io.File townsFile() { return dataFile("towns.dat"); }

  void saveTowns() {
    try {
      if (!getDataFolder().exists()) getDataFolder().mkdirs();
      StringBuilder sb = new StringBuilder();
      for (Town t : towns) sb.append(t.emoji()).append('\t').append(t.label()).append('\t')
        .append(t.world()).append('\t').append(t.x()).append('\t').append(t.y()).append('\t').append(t.z()).append('\n');
      java.nio.file.Files.writeString(townsFile().toPath(), sb.toString());
    } catch (Exception e) { getLogger().warning("could not save towns: " + e); }
  }

  private void loadTowns() {
    try {
      java.io.File f = townsFile();
      if (!f.exists()) return;
      // The list is cleared only when the file exists, so a missing file leaves the current towns
      // in place.
      towns.clear();
      for (String line : java.nio.file.Files.readAllLines(f.toPath())) {
        String[] p = line.split("\t", -1);
        // 5列の行は label の無い古い形式
        if (p.length >= 2 && "算数の 街".equals(p[1])) p[1] = "算数の 町";   // 古い札の名前を新しい名前へ
        // Six or more fields is the labelled format and exactly five is the older one without a
        // label. Other lines are ignored.
        if (p.length >= 6) towns.add(new Town(p[0], p[1], p[2], Integer.parseInt(p[3]), Integer.parseInt(p[4]), Integer.parseInt(p[5])));
        else if (p.length == 5) towns.add(new Town(p[0], "", p[1], Integer.parseInt(p[2]), Integer.parseInt(p[3]), Integer.parseInt(p[4])));
      }
    } catch (Exception e) { getLogger().warning("could not load towns: " + e); }
  }

  // ===== 建てたもの =====
  // builds.dat: one line per build, tab-separated: structure, colour, roof style, roof colour, flag,
  // big, taller, longer, floors, world, x, y, z, the box (six numbers and commas; empty if none) and
  // walk. An unset colour or flag is empty.
  void saveBuilds() {
    try {
      if (!getDataFolder().exists()) getDataFolder().mkdirs();
      StringBuilder sb = new StringBuilder();
      for (Spec s : builds) {
        if (s.world == null) continue;
        String box = s.box == null ? "" : java.util.Arrays.toString(s.box).replaceAll("[\\[\\] ]", "");
        sb.append(String.join("\t", s.structure, java.util.Objects.toString(s.color, ""), s.roofStyle,
            java.util.Objects.toString(s.roofColor, ""), java.util.Objects.toString(s.flag, ""), "" + s.big,
            "" + s.taller, "" + s.longer, "" + s.floors, s.world.getName(), "" + s.x, "" + s.y, "" + s.z, box,
            "" + s.walk)).append('\n');
      }
      Files.writeString(dataFile("builds.dat").toPath(), sb.toString());
    } catch (Exception e) { getLogger().warning("could not save builds: " + e); }
  }

  void loadBuilds() {
    try {
      File f = dataFile("builds.dat");
      if (!f.exists()) return;
      builds.clear();
      for (String line : Files.readAllLines(f.toPath())) {
        String[] p = line.split("\t", -1);
        // Short lines and builds in a world that isn't loaded are skipped.
        World w = p.length >= 15 ? Bukkit.getWorld(p[9]) : null;
        if (w == null) continue;
        Spec s = new Spec();
        s.structure = p[0];
        s.color = p[1].isEmpty() ? null : p[1];
        s.roofStyle = p[2];
        s.roofColor = p[3].isEmpty() ? null : p[3];
        s.flag = p[4].isEmpty() ? null : p[4];
        s.big = Boolean.parseBoolean(p[5]);
        s.taller = num(p[6], 0); s.longer = num(p[7], 0); s.floors = num(p[8], 0);
        s.world = w;
        s.x = num(p[10], 0); s.y = num(p[11], 0); s.z = num(p[12], 0);
        if (!p[13].isEmpty()) s.box = java.util.Arrays.stream(p[13].split(",")).mapToInt(v -> num(v, 0)).toArray();
        s.walk = Boolean.parseBoolean(p[14]);
        builds.add(s);
      }
      last = builds.isEmpty() ? null : builds.get(builds.size() - 1);
    } catch (Exception e) { getLogger().warning("could not load builds: " + e); }
  }

  String townsJson() {
    StringBuilder sb = new StringBuilder("[");
    // Starting at -1 means the first entry gets no leading comma.
    int i = -1;
    for (Town t : towns) {
      sb.append(++i > 0 ? "," : "").append("{\"emoji\":\"").append(esc(t.emoji())).append("\",\"label\":\"").append(esc(t.label()))
        .append("\",\"x\":").append(t.x()).append(",\"y\":").append(t.y()).append(",\"z\":").append(t.z()).append("}");
    }
    return sb.append("]").toString();
  }

  volatile int progTownPlot = 0;  // the player's plot number in the town world

  /** The key of the player's current plot in the programming town. */
  String townKey() { return "town:" + progTownPlot; }
  final java.util.Map<String, Long> missionArrived = new java.util.concurrent.ConcurrentHashMap<>();

  /** While the missions are unfinished, turns night or rain in the overworld
   *  into a clear morning. */
  private void missionMorning(Player p) {
    if (p == null || !p.isValid() || missionClosed) return;
    java.util.TreeSet<Integer> d = missionDoneNow();
    boolean all = true;
    // Every stage from 0 to 5 must be done before the weather and time are left alone.
    for (int st = 0; st <= 5; st++) if (!d.contains(st)) { all = false; break; }
    if (all) return;
    World w = p.getWorld();
    if (w.getEnvironment() != World.Environment.NORMAL) return;
    long full = w.getFullTime();
    // floorMod keeps the time of day in 0..23999 even if the full time were negative. Ticks from
    // 11500 onward count as dark.
    long tod = java.lang.Math.floorMod(full, 24000L);
    boolean dark = tod >= 11500L;
    boolean wet = w.hasStorm() || w.isThundering();
    if (!dark && !wet) return;
    // Moves back to tick 1000 of the same day, so the day count never changes. For example, full
    // time 37000 gives tod 13000, and it becomes 1*24000 + 1000 = 25000.
    if (dark) w.setFullTime(java.lang.Math.floorDiv(full, 24000L) * 24000L + 1000L);
    if (wet) { w.setStorm(false); w.setThundering(false); }
    p.sendActionBar(net.kyori.adventure.text.Component.text("§e☀️ はれの あさに しました"));
    getLogger().info("[mission] ☀️ ミッション中に 入ったので 晴れの 朝に（時刻 " + tod + " → " + (dark ? 1000L : tod) + (wet ? "・雨を止めた" : "") + "）");
  }

  /** The screen button each mission step 1..5 is done from (index 0, the chat, is shown apart). */
  static final String[] MISSION_NEXT = {"", "🧑‍💻 プログラミング", "🔤 えいご", "🔢 さんすう", "🌱 のうじょう", "🗺️ しゃかい"};

  /** Greets the player: the first-stage hint, or the mission count and the next one. */
  private void missionGreet(Player p) {
    if (p == null || !p.isValid() || missionClosed || !authOk()) return;
    java.util.TreeSet<Integer> d = missionDoneNow();

    // Stage 0 not done yet: show how to open the chat.
    if (!d.contains(0)) {
      p.sendTitle("§6ようこそ！", "§fキーボードの §eT §fを おそう", 5, 80, 15);
      p.sendMessage("§6[ミッション] §eT §fで チャットを ひらいた ままに しておこう");
      return;
    }

    // Later stages: count the finished ones and name the first open one.
    int next = 0; int n = 0;
    // Stage 0 is known to be done here, so 0 works as "none found". If stages 1 to 5 are all done,
    // next stays 0 and no message is sent.
    for (int s = 1; s <= 5; s++) { if (d.contains(s)) n++; else if (next == 0) next = s; }
    if (next != 0) p.sendMessage("§6[ミッション " + n + "/5] §fつぎは がめんの §e「" + MISSION_NEXT[next] + "」");
  }

  /** State of the session check; authOk() accepts "ok" and "offline". */
  volatile String authState = "checking", authMessage = "";
  volatile int authRetryAfter = 0;

  /** EQ_AUTH_OFF=1 in the environment switches the sign-in check off. */
  private static final boolean AUTH_OFF_ENV = "1".equals(System.getenv("EQ_AUTH_OFF"));
  volatile boolean authOff = false;
  /** The workshop lot's key. */
  static final String PROG_TASK = "prog:5:2";
  /** A check result with no program, no funcs and no commands. */
  static final String CHECK_NO_ANSWER = "{\"ok\":true,\"program\":[],\"funcs\":{},\"cmds\":[]}";
  /** Pin label of the programming town. */
  private static final String MACHI_LABEL = "プログラミングの 町";
  private BossBar authBar;

  /** True when the data folder lies inside a testserver directory. */
  private boolean devHarness() {
    // Separators on both sides require a whole path component named testserver. A failure to
    // resolve the path counts as not a harness.
    try { String p = getDataFolder().getCanonicalPath(); return p.contains(java.io.File.separator + "testserver" + java.io.File.separator); }
    catch (Exception e) { return false; }
  }

  /** Open when auth is switched off, signed in ("ok") or the server is unreachable ("offline"). */
  boolean authOk() { return authOff || "ok".equals(authState) || "offline".equals(authState); }

  /** Holder of the agent's inventory view; clicks and drags in it are cancelled. */
  static final class AgentBag implements org.bukkit.inventory.InventoryHolder {
    Inventory inv;
    public Inventory getInventory() { return inv; }
  }

  /** When a chunk loads, removes agent displays in it that the live agent does not own. */
  @org.bukkit.event.EventHandler
  public void onChunkLoadSweepAgents(org.bukkit.event.world.ChunkLoadEvent e) {
    if (progAgent == null) return;
    // Only BlockDisplays tagged progagent are touched. Other entities in the chunk are left alone.
    for (org.bukkit.entity.Entity x : e.getChunk().getEntities())
      if (x instanceof org.bukkit.entity.BlockDisplay && x.getScoreboardTags().contains("progagent") && !progAgent.owns(x)) x.remove();
  }

  /**
   * Events another handler has already cancelled are skipped.
   */
  @org.bukkit.event.EventHandler(ignoreCancelled = true)
  public void onAgentBagClick(org.bukkit.event.inventory.InventoryClickEvent e) {
    if (e.getInventory().getHolder() instanceof AgentBag) e.setCancelled(true);
  }

  @org.bukkit.event.EventHandler(ignoreCancelled = true)
  public void onAgentBagDrag(org.bukkit.event.inventory.InventoryDragEvent e) {
    if (e.getInventory().getHolder() instanceof AgentBag) e.setCancelled(true);
  }

  /** Ticks until a played build has finished. */
  static long playDone(ProgIR.Build built) { return 60L + built.steps.size() * 6L + 10L; }

  /** Once the program has played, wakes the mobs on the workshop lot. */
  void wakeLater(ProgIR.Build built) {
    getServer().getScheduler().runTaskLater(this, () -> {
      Location h = progTown.home(PROG_TASK);
      int[] lot = progTown.lotBounds(PROG_TASK);
      if (h == null || h.getWorld() == null || lot == null) return;
      int woke = Agent.wakeMobs(this, h.getWorld(), lot);
      if (woke > 0) getLogger().info("[prog] 🐑 " + woke + " ひきが 動き出した");
    }, playDone(built));
  }

  /** A block id as a material name, via ProgIR. */
  static String matName(String v) { return ProgIR.matName(v); }

  /** Walk a program tree adding every literal setBlock material, descending into
   *  bodies/else. */
  private static void setBlocks(java.util.List<ProgIR.Cmd> prog,
                         java.util.Set<String> out) {
    if (prog == null) return;
    for (ProgIR.Cmd c : prog) {
      if ("setBlock".equals(c.op())) {
        if (c.a.get("block") instanceof String s) {
          String n = matName(s);
          // Only names shaped like material constants are kept. They hold no quotes or
          // backslashes, so they can go into the JSON unescaped.
          if (n.matches("[A-Z][A-Z0-9_]+")) out.add(n);
        }
      }
      setBlocks(c.body(), out);
      setBlocks(c.elseBody(), out);
    }
  }

  /** A task's materials as a JSON string array: the blocks its build adds over
   *  the baseline, plus the setBlocks of its answer and funcs. A free task
   *  takes the union of its level's other tasks. */
  static String taskMatsJson(ProgQuests.Task t) {
    java.util.Set<String> out = new java.util.LinkedHashSet<>();
    if (t.isFree()) {
      for (ProgQuests.Task o : ProgQuests.ALL)
        if (o.level() == t.level() && !o.isFree()) taskMats(o, out);
    } else taskMats(t, out);
    StringBuilder sb = new StringBuilder("[");
    // A length over 1 means something follows the "[", so a comma is needed first.
    for (String m : out) sb.append(sb.length() > 1 ? ",\"" : "\"").append(m).append('"');
    return sb.append(']').toString();
  }

  private static void taskMats(ProgQuests.Task t,
                        java.util.Set<String> out) {
    try {
      ProgIR.Build b = t.build();
      for (java.util.Map.Entry<String, String> e : b.blocks.entrySet()) {
        if (b.baseline.containsKey(e.getKey())) continue;   // that block was already there
        String m = matName(e.getValue());
        if (m != null && m.matches("[A-Z][A-Z0-9_]+")) out.add(m);
      }
      setBlocks(t.answer(), out);
      for (java.util.List<ProgIR.Cmd> f : t.funcs().values()) setBlocks(f, out);
    } catch (RuntimeException ignored) {}  // a task that fails to build adds nothing
  }

  /** The level's palette as {op,new}, marking the ops that are new at this level. */
  String paletteJson(int level) {
    java.util.List<String> pal = ProgQuests.palette(level), nw = ProgQuests.fresh(level);
    StringBuilder sb = new StringBuilder("[");
    for (int i = 0; i < pal.size(); i++) { if (i > 0) sb.append(',');
      sb.append("{\"op\":\"").append(pal.get(i)).append("\",\"new\":").append(nw.contains(pal.get(i))).append('}'); }
    return sb.append(']').toString();
  }

  // ── persistence ───────────
  // The quest in progress is saved by its ID; an older file holding a number
  // there is converted on load.

  java.io.File progFile() { return dataFile("prog.dat"); }

  void saveProg() {
    try {
      if (!getDataFolder().exists()) getDataFolder().mkdirs();
      StringBuilder h = new StringBuilder();
      for (java.util.Map.Entry<String, Integer> e : progHelp.entrySet()) {
        if (h.length() > 0) h.append('\t');
        h.append(e.getKey()).append('=').append(e.getValue());
      }
      // The line order here must match the order read back in loadProg. Ids and help keys must not
      // contain a tab or a newline. A help key must not contain '=', because loading splits at the
      // first '='. The frame state must fit on one line.
      java.nio.file.Files.writeString(progFile().toPath(),
          progAtId + "\n"
        + String.join("\t", progDone) + "\n"
        + String.join("\t", progPaid) + "\n"
        + h + "\n"
        + (progFrame == null ? "" : progFrame.state()) + "\n"
        + progTownPlot + "\n"
        + String.join("\t", progVerified.stream().map(String::valueOf).toList()));
      // progworld.dat is read after the main file on load, so its plot number and frame state win
      // over lines 4 and 5.
      saveProgWorld();
    } catch (Exception e) {
      getLogger().warning("could not save programming progress: " + e);
    }
  }

  // The plot number and the frame's state are also kept in progworld.dat.
  private void saveProgWorld() {
    try {
      java.nio.file.Files.writeString(dataFile("progworld.dat").toPath(),
          progTownPlot + "\n" + (progFrame == null ? "" : progFrame.state()));
    } catch (Exception e) { getLogger().warning("could not save prog world: " + e); }
  }

  private void loadProg() {
    try {
      if (!progFile().exists()) return;
      java.util.List<String> ls = java.nio.file.Files.readAllLines(progFile().toPath());
      // line 0: the in-progress quest's ID. An older file holds a NUMBER there —
      // it is turned into that task's id.
      if (!ls.isEmpty()) {
        String head = ls.get(0).trim();
        // An all-digit head is the older numeric form. A number with no task behind it leaves no
        // quest in progress.
        if (head.matches("\\d+")) {
          ProgQuests.Task old = ProgQuests.at(Integer.parseInt(head));
          progAtId = old != null ? old.id() : "";
          getLogger().info("[prog] いまの課題を 通し番号 " + head + " から ID " + progAtId + " に直した");
        } else progAtId = head;
      }
      // line 1: done, line 2: paid, line 3: help counts, line 4: frame state,
      // line 5: plot number. Missing lines are skipped.
      if (ls.size() > 1) for (String id : ls.get(1).split("\t")) if (!id.isBlank()) progDone.add(id);
      if (ls.size() > 2) for (String id : ls.get(2).split("\t")) if (!id.isBlank()) progPaid.add(id);
      if (ls.size() > 3) for (String kv : ls.get(3).split("\t")) {
        int eq = kv.indexOf('=');
        // A count that is not a number throws to the outer catch, which ends the whole load.
        // Entries read before it are kept.
        if (eq > 0) progHelp.put(kv.substring(0, eq), Integer.parseInt(kv.substring(eq + 1).trim()));
      }
      // line 6: verified numbers
      if (ls.size() > 6) for (String lv : ls.get(6).split("\t")) if (!lv.isBlank())
        try { progVerified.add(Integer.parseInt(lv.trim())); } catch (NumberFormatException ignore) {}

      // The frame state is only restored if progFrame already exists when this runs.
      if (ls.size() > 4 && progFrame != null && !ls.get(4).isBlank()) progFrame.state(ls.get(4).trim());
      // A negative plot number is stored as 0.
      if (ls.size() > 5 && !ls.get(5).isBlank()) try { progTownPlot = Math.max(0, Integer.parseInt(ls.get(5).trim())); } catch (NumberFormatException ignore) {}
      loadProgWorld();
    } catch (Exception e) {
      getLogger().warning("could not load programming progress: " + e);
    }
  }

  private void loadProgWorld() {
    try {
      java.io.File f = dataFile("progworld.dat");
      if (!f.exists()) return;
      java.util.List<String> ls = java.nio.file.Files.readAllLines(f.toPath());
      if (ls.size() > 0 && !ls.get(0).isBlank())
        try { progTownPlot = Math.max(0, Integer.parseInt(ls.get(0).trim())); } catch (NumberFormatException ignore) {}
      if (ls.size() > 1 && progFrame != null && !ls.get(1).isBlank()) progFrame.state(ls.get(1).trim());
    } catch (Exception e) { getLogger().warning("could not load prog world: " + e); }
  }

  /** Opens the workshop, spawns the agent in it and warps the first online
   *  player to the view spot. */
  void progHomeNow() {
    Location home = progTown.openWorkshop(PROG_TASK);
    Location view = progTown.viewSpot(PROG_TASK);
    // Whichever online player comes first is warped. With nobody online, the workshop is still
    // opened but no agent is spawned.
    org.bukkit.entity.Player p = getServer().getOnlinePlayers().stream().findFirst().orElse(null);
    if (p == null || view == null) return;
    progAgent.spawn(home);
    int[] lot = progTown.lotBounds(PROG_TASK); if (lot != null) progAgent.bounds(lot[0], lot[1], lot[2], lot[3], lot[4], lot[5]);

    // Zeroing the velocity stops any motion carried over from before the teleport.
    p.teleport(view); p.setVelocity(new org.bukkit.util.Vector(0, 0, 0));
    pinWorkshop(view);
    // Note the arrival time.
    missionArrived.put("prog", System.currentTimeMillis());
  }

  /** Record the workshop's spot as a town pin, replacing the old one. */
  void pinWorkshop(Location at) {
    if (at == null || at.getWorld() == null) return;
    // Pins are matched by label, so there is at most one workshop pin.
    towns.removeIf(t -> "プログラミングの エージェント広場".equals(t.label()));
    towns.add(new Town("🧑‍💻", "プログラミングの エージェント広場", at.getWorld().getName(), at.getBlockX(), at.getBlockY(), at.getBlockZ()));
    saveTowns();
  }

  /** Pin the programming town at its corner, replacing the old pin. */
  void pinMachi() {
    Location c = progMachi == null ? null : progMachi.corner();
    if (c == null || c.getWorld() == null) return;
    towns.removeIf(t -> MACHI_LABEL.equals(t.label()));
    towns.add(new Town("🏫", MACHI_LABEL, c.getWorld().getName(), c.getBlockX(), c.getBlockY(), c.getBlockZ()));
    saveTowns();
  }

  /** The program as a JSON array of its commands. */
  String progJson(java.util.List<ProgIR.Cmd> prog) {
    StringBuilder sb = new StringBuilder("["); for (int i = 0; i < prog.size(); i++) { if (i > 0) sb.append(','); sb.append(prog.get(i).json()); } return sb.append(']').toString();
  }

  /** Turn the view toward the centre of the built blocks; the facing is kept
   *  when nothing is built. */
  private void aimAt(Location view, Location home, ProgIR.Build built) {
    if (built == null || built.blocks.isEmpty()) return;
    // centroid of the built blocks, relative to home
    double sx = 0, sy = 0, sz = 0; int n = 0;
    for (String k : built.blocks.keySet()) {
      // Keys are "x,y,z" offsets from home.
      String[] c = k.split(","); if (c.length != 3) continue;  // skip malformed keys
      try {
        sx += Double.parseDouble(c[0]); sy += Double.parseDouble(c[1]); sz += Double.parseDouble(c[2]); n++;
      } catch (NumberFormatException ignore) {}
    }
    if (n == 0) return;  // no parseable keys ⇒ keep the facing
    // Adding 0.5 aims at the middle of the average block rather than its corner.
    double tx = home.getX() + sx / n + 0.5, ty = home.getY() + sy / n + 0.5, tz = home.getZ() + sz / n + 0.5;
    // 1.62 is the standing eye height, so the aim is measured from the eyes.
    double dx = tx - view.getX(), dy = ty - (view.getY() + 1.62), dz = tz - view.getZ();
    double flat = Math.sqrt(dx * dx + dz * dz);
    // Below half a block of horizontal distance, the yaw would swing on tiny offsets.
    if (flat < 0.5) return;  // target (nearly) straight above or below the view
    // Yaw 0 faces +z. A target straight along +x (dx > 0, dz = 0) gives -90. A negative pitch
    // looks up.
    view.setYaw((float) Math.toDegrees(Math.atan2(-dx, dz)));
    view.setPitch((float) -Math.toDegrees(Math.atan2(dy, flat)));
  }

  /** Grow a box to include the build's blocks, placed and rotated at progHere's
   *  home. Returns the box unchanged if there is nothing to add. */
  private int[] unionBounds(int[] box, ProgIR.Build built) {
    if (box == null || built == null || built.blocks.isEmpty()) return box;
    Location h = progHere.home(); if (h == null) return box;
    // The box is [minX, minY, minZ, maxX, maxY, maxZ]. It is cloned so the caller's array is never
    // changed.
    int[] out = box.clone();
    for (String k : built.blocks.keySet()) {
      String[] c = k.split(",");
      // Parts after the third are ignored.
      if (c.length < 3) continue;                       // skip malformed keys
      try {
        int px = Integer.parseInt(c[0]), py = Integer.parseInt(c[1]), pz = Integer.parseInt(c[2]);
        int rot = progHere.rot();
        int wx = h.getBlockX() + ProgHere.rx(rot, px, pz), wy = h.getBlockY() + py, wz = h.getBlockZ() + ProgHere.rz(rot, px, pz);
        out[0] = Math.min(out[0], wx); out[3] = Math.max(out[3], wx);
        out[1] = Math.min(out[1], wy); out[4] = Math.max(out[4], wy);
        out[2] = Math.min(out[2], wz); out[5] = Math.max(out[5], wz);
      } catch (NumberFormatException ignore) {}
    }
    return out;
  }

  /** The street that holds the plot {@code key}: the town's plots are in progMachi, the rest in progTown. */
  ProgTown street(String key) { return key.startsWith("town:") ? progMachi : progTown; }

  /** Intersect a box with the lot bounds of the given key. */
  private int[] clampToPlot(int[] box, String key) {
    int[] lot = street(key).lotBounds(key);
    if (box == null || lot == null) return box;
    // If the box and the lot do not overlap, some axis comes out with min above max.
    return new int[]{ Math.max(box[0], lot[0]), Math.max(box[1], lot[1]), Math.max(box[2], lot[2]),
                      Math.min(box[3], lot[3]), Math.min(box[4], lot[4]), Math.min(box[5], lot[5]) };
  }

  /**
   * The omitted flags default to false.
   */
  void startProg(ProgIR.Build built, boolean stepOnly) { startProg(built, stepOnly, false, false); }
  void startProg(ProgIR.Build built, boolean stepOnly, boolean demo) { startProg(built, stepOnly, demo, false); }
  void startProg(ProgIR.Build built, boolean stepOnly, boolean demo, boolean here) { startProg(built, stepOnly, demo, here, false); }
    ProgRun progRun;
    Creds creds;
    volatile String authToken;
    volatile String authExternalId;
    volatile String authDisplayName;
    volatile String authLoginId;
    volatile Instant authExpiresAt;

    void startProg(ProgIR.Build built, boolean stepOnly, boolean demo, boolean here, boolean machi) {
        if (progRun != null) progRun.cancel();
        Player p = getServer().getOnlinePlayers().stream().findFirst().orElse(null);
        if (here) {
            Location start = progHere.begin(p);
            if (start == null) { getLogger().warning("[prog] 🧍 ここから が使えない（プレイヤーが居ない）"); return; }
            Agent.sweepStraysNear(start, 28);
            progAgent.spawn(start);
            progAgent.watch(progHere);
            int[] b = unionBounds(progHere.bounds(), built);
            if (machi) b = clampToPlot(b, townKey());
            if (b != null) progAgent.bounds(b[0], b[1], b[2], b[3], b[4], b[5]);
            progRun = new ProgRun(this, progAgent, start, built, progHere.rot());
            getLogger().info("[prog] 🧍 ここから " + built.blocks.size() + " ブロック @ "
                    + start.getBlockX() + "," + start.getBlockY() + "," + start.getBlockZ()
                    + " 向き=" + progHere.rot()
                    + (built.ground > 0 ? " ⛔地面に置こうとした=" + built.ground : ""));
            if (stepOnly) progRun.one();
            else progRun.play(60L, ProgRun.PLAY_SLOW, () -> {
                if (!built.blocks.isEmpty()) progAgent.clearFootprints();
                int woke = progHere.wakeMobs();
                if (woke > 0) getLogger().info("[prog] 🐄 ここから 生きもの " + woke + " ひきが 動き出した");
                progHere.save();
                if (progAgent.blocked() > 0) {
                    getLogger().warning("[prog] 🚨 " + progAgent.blocked() + " 個が 置けなかった（範囲の外か 戻せる量を超えた）");
                    Player pl = getServer().getOnlinePlayers().stream().findFirst().orElse(null);
                    if (pl != null) pl.sendMessage("§c🚨 §f" + progAgent.blocked()
                            + " こが おけませんでした（もどせる りょうを こえたか、はんいの そと）");
                }
            });
            return;
        }
        progAgent.watch(null);
        // Without a town the program runs on the shared agent square.
        String key = machi ? townKey() : PROG_TASK;
        Location home = street(key).openWorkshop(key);
        if (home == null) {
            getLogger().warning("[prog] " + (machi ? "町の区画" : "エージェント広場") + "が作れなかった（プレイヤーが居ない？）");
            return;
        }
        street(key).reset(key);
        progAgent.spawn(home);
        int[] lot = street(key).lotBounds(key);
        if (lot != null) progAgent.bounds(lot[0], lot[1], lot[2], lot[3], lot[4], lot[5]);
        progRun = new ProgRun(this, progAgent, home, built);
        Location view = street(key).viewSpot(key);
        if (view != null) aimAt(view, home, built);
        if (p != null && view != null) { p.teleport(view); p.setVelocity(new Vector(0, 0, 0)); }
        pinWorkshop(view);
        getLogger().info("[prog] " + built.blocks.size() + " ブロック / " + built.steps.size() + " 手");
        if (stepOnly) progRun.one();
        else progRun.play(60L, ProgRun.PLAY_SLOW, () -> {
            getLogger().info("[prog] おわり " + progAgent.describe());
            warnBlocked(progAgent.blocked());
        });
    }

    void warnBlocked(int n) {
        if (n <= 0) return;
        getLogger().warning("[prog] 🚨 " + n + " 個が 区画の外なので置けなかった（世界が計算どおりになっていない）");
        Player pl = Bukkit.getOnlinePlayers().stream().findFirst().orElse(null);
        if (pl != null) pl.sendMessage("§c🚨 §f" + n
                + " 個が ひろばの 外だったので 置けませんでした（プログラムは 合っているかもしれません。もっと みじかくしてみてください）");
    }

    private boolean sameOrigin(HttpExchange ex) {
        return Origin.allowed(ex.getRequestHeaders().getFirst("Sec-Fetch-Site"),
                ex.getRequestHeaders().getFirst("Origin"), ex.getRequestHeaders().getFirst("Host"));
    }

    HttpContext post(String path, HttpHandler h) {
        return ctx(path, ex -> {
            if (!"POST".equals(ex.getRequestMethod())) {
                respond(ex, 405, JSON, "{\"ok\":false,\"error\":\"POST only\"}");
                return;
            }
            h.handle(ex);
        });
    }

    HttpContext ctx(String path, HttpHandler h) {
        HttpContext c = http.createContext(path, h);
        // Every context checks the origin and, outside the public paths, the login.
        c.getFilters().add(new Filter() {
            @Override
            public String description() {
                return "auth-gate";
            }

            @Override
            public void doFilter(HttpExchange ex, Filter.Chain chain) throws IOException {
                try {
                    Splash.close(QuestPlugin.this.getLogger(), "あそぶ画面から " + ex.getRequestURI().getPath());
                } catch (Throwable e) {
                    // the splash is best-effort only
                }
                String p = ex.getRequestURI().getPath();
                if (!sameOrigin(ex)) {
                    respond(ex, 403, JSON, "{\"ok\":false,\"error\":\"origin\"}");
                    return;
                }
                boolean asset = p.endsWith(".png") || p.endsWith(".css") || p.endsWith(".js") || p.endsWith(".ico")
                        || p.equals("/dex.json") || p.equals("/ja.json") || p.equals("/spellkeys");
                boolean free = p.equals("/") || p.startsWith("/auth/") || asset || p.equals("/alive")
                        || p.equals("/leaving") || p.equals("/netinfo") || p.equals("/ping");
                if (!free && !authOk()) {
                    authNoticeSoon();
                    respond(ex, 403, JSON, "{\"ok\":false,\"error\":\"auth\",\"state\":\""
                            + esc(authState) + "\",\"shared\":" + sharedPc
                            + ",\"message\":\"" + esc(authMessage) + "\"}");
                    return;
                }
                chain.doFilter(ex);
            }
        });
        return c;
    }

    private void startAuth() {
        creds = new Creds(getDataFolder(), getLogger());
        authOff = AUTH_OFF_ENV && devHarness();
        if (AUTH_OFF_ENV && !authOff) {
            getLogger().warning("[auth] EQ_AUTH_OFF は開発の作業フォルダ(testserver/)でしか効きません —— 認証は有効のままです");
        }
        if (authOff) {
            authState = "ok";
            getLogger().warning("[auth] EQ_AUTH_OFF=1 —— ログインを省いて動かしています（開発機のみ・配布物では効きません）");
            return;
        }
        authMessage = "ログインを 確認しています...";
        // The saved session is checked against the auth server off the main thread.
        new Thread(() -> {
            try {
                restoreSession();
            } catch (Throwable t) {
                getLogger().warning("[auth] 起動時の確認に失敗しました: " + t.getClass().getSimpleName());
                authNeedLogin("ログインの 確認が できませんでした。もう一度 ログインしてください");
            }
            if ("checking".equals(authState)) {
                authNeedLogin("はじめに ログインしてください");
            }
        }, "eq-auth").start();
    }

    private void restoreSession() {
        Creds.Saved s = creds.load();
        if (s == null || s.token() == null) {
            authNeedLogin("はじめに ログインしてください");
            return;
        }
        try {
            Auth.Check c = Auth.verify(s.token());
            authLoginId = s.loginId();
            authAccept(s.token(), c.externalId(), s.displayName(), c.expiresAt());
        } catch (Auth.AuthException e) {
            if (e.credentialsDead()) {
                if (s.loginId() != null && s.password() != null) {
                    signIn(s.loginId(), s.password(), true);
                } else {
                    creds.clear();
                    authNeedLogin("ログインの ゆうこうきげんが きれました。もういちど ログインしてください");
                }
            } else {
                authOffline(s);
            }
        }
    }

    synchronized boolean signIn(String loginId, String password, boolean silent) {
        try {
            Auth.Session s = Auth.login(loginId, password);
            authLoginId = loginId;
            creds.save(new Creds.Saved(s.token(), loginId, password, s.externalId(),
                    s.displayName(), s.expiresAt() == null ? null : s.expiresAt().toString()));
            authAccept(s.token(), s.externalId(), s.displayName(), s.expiresAt());
            return true;
        } catch (Auth.AuthException e) {
            switch (e.status) {
                case 401 -> {
                    creds.clear();
                    authNeedLogin(silent ? "この アカウントは いま つかえません" : "IDか パスワードが ちがいます");
                }
                case 403 -> authNeedLogin(serverSaid(e, "この アカウントでは スタディクラフトを つかえません"));
                case 429 -> {
                    authRetryAfter = e.retryAfter == null ? 1800 : e.retryAfter.intValue();
                    authState = "locked";
                    authMessage = "なんかい まちがえたので、しばらく まってください（あと約"
                            + Math.max(1, authRetryAfter / 60) + "分）";
                }
                default -> authNeedLogin("にんしょうサーバーに つながりません。じかんを おいて ためしてください");
            }
            getLogger().warning("[auth] ログインできませんでした (" + e.status + " " + e.code + ")");
            return false;
        }
    }

    // Uses the server's own message only when it is a short single line, not a bare HTTP status.
    private static String serverSaid(Auth.AuthException e, String fallback) {
        String m = e.getMessage();
        if (m == null) return fallback;
        m = m.replace('\n', ' ').replace('\r', ' ').trim();
        if (!m.isEmpty() && !m.startsWith("HTTP ")) {
            return m.length() <= 60 ? m : fallback;
        }
        return fallback;
    }

    private void authAccept(String token, String extId, String name, Instant exp) {
        authToken = token;
        authExternalId = extId;
        authDisplayName = name;
        authExpiresAt = exp;
        authState = "ok";
        authMessage = "";
        authRetryAfter = 0;
        schedule(this::authShow);
        getLogger().info("[auth] ログインできました (id=" + extId + ")");
        adoptAccount(extId, this::syncNow);
    }

    void syncNow() { syncNow(false, null); }

    void syncPull(boolean force, Runnable andThen) {
        String loginId = authLoginId;
        String token = authToken;
        if (!Sync.enabled() || loginId == null || token == null) { then(andThen); return; }
        try {
            Sync.pull(token, loginId, syncPayloadLight(loginId), force, this::applySyncReply, andThen);
        } catch (Exception e) {
            getLogger().fine("[sync] ⭐の 取りに行きで 転びました (" + e.getClass().getSimpleName() + ")");
            then(andThen);
        }
    }

    void syncNow(boolean force, Runnable andThen) {
        try {
            String loginId = authLoginId;
            String token = authToken;
            if (!Sync.enabled() || loginId == null || token == null) { then(andThen); return; }
            if (andThen == null)
                Sync.send(token, loginId, syncPayload(loginId), this::applySyncReply);
            else
                Sync.sendThen(token, loginId, syncPayload(loginId), force, andThen);
        } catch (Exception e) {
            getLogger().fine("[sync] 組み立てられませんでした (" + e.getClass().getSimpleName() + ")");
            then(andThen);
        }
    }

    private void then(Runnable r) {
        if (r == null) return;
        try { r.run(); } catch (Exception e) { getLogger().fine("[sync] 後始末で転びました: " + e); }
    }

    void authNeedLogin(String why) {
        authToken = null;
        authExternalId = null;
        authExpiresAt = null;
        authLoginId = null;
        authState = "login";
        authMessage = why;
        schedule(this::authShow);
    }

    // Falls back to the saved session while it has not expired yet.
    private void authOffline(Creds.Saved s) {
        Instant exp = null;
        try { if (s.expiresAt() != null) exp = Instant.parse(s.expiresAt()); } catch (Exception ignore) {}
        if (exp != null && !exp.isBefore(Instant.now())) {
            authToken = s.token();
            authExternalId = s.externalId();
            authDisplayName = s.displayName();
            authLoginId = s.loginId();
            authExpiresAt = exp;
            authState = "offline";
            authMessage = "にんしょうサーバーに つながらないので、まえの ログインで つづけています";
            if (s.externalId() != null) adoptAccount(s.externalId(), () -> {});
            schedule(this::authShow);
            getLogger().warning("[auth] 認証サーバーに接続できません。保存済みのログインで続行します（期限 " + exp + "）");
        } else {
            authNeedLogin("にんしょうサーバーに つながりません。ネットに つないでから ログインしてください");
            getLogger().warning("[auth] 認証サーバーに接続できず、保存済みの期限も切れています");
        }
    }

    private NamespacedKey authBarKey() { return new NamespacedKey(this, "authbar"); }

    private void authBarCleanup() {
        KeyedBossBar old = Bukkit.getBossBar(authBarKey());
        if (old != null) {
            old.removeAll();
            old.setVisible(false);
        }
        Bukkit.removeBossBar(authBarKey());
        authBar = null;
    }

    private volatile boolean authSaid = false;

    static final String JSON = "application/json; charset=utf-8";

    private void authShow() {
        if ("checking".equals(authState)) return;
        boolean need = !authOk();
        if (need && authBar == null) {
            authBar = Bukkit.createBossBar(authBarKey(),
                    "🔐 ログインが ひつようです — パソコンの がめんで ログインしてください",
                    BarColor.RED, BarStyle.SOLID);
        }
        if (authBar != null) {
            authBar.removeAll();
            if (need) for (Player p : Bukkit.getOnlinePlayers()) authBar.addPlayer(p);
            authBar.setVisible(need);
        }
        if (!need) { authSaid = false; return; }
        if (authSaid) return;
        authSaid = true;
        for (Player p : Bukkit.getOnlinePlayers()) {
            p.sendTitle("§c🔐 ログインが ひつようです",
                    "パソコンの がめんで ログインしてください", 5, 120, 15);
            p.sendMessage("§c🔐 §fスタディクラフトは §eログインしてから§f つかえます");
            p.sendMessage("§7   パソコンの画面で、教室の ログインID と パスワードを 入力してください");
            p.playSound(p.getLocation(), Sound.BLOCK_NOTE_BLOCK_BASS, 0.8f, 0.8f);
        }
    }
    private void authNoticeSoon() { schedule(this::authShow); }
    final RikaBuilds rika = new RikaBuilds(this);
    private static final String PAL_SEP = "\u0001";
    private NamespacedKey hirobaKey;
    private NamespacedKey kitKey;
    private static final String EN_TOWN_LABEL = "英語の 町";

    private File rikaInvFile() { return dataFile("rikainv.dat"); }

    void saveInventions() {
        try {
            if (!getDataFolder().exists()) getDataFolder().mkdirs();
            StringBuilder sb = new StringBuilder();
            for (RikaBuilds.Invention v : inventions) {
                sb.append(v.name().replace("\t", " ")).append('\t')
                        .append(String.join(PAL_SEP, v.palette())).append('\t');
                for (int i = 0; i < v.cells().length; i++) {
                    if (i > 0) sb.append(',');
                    sb.append(v.cells()[i]);
                }
                sb.append('\n');
            }
            Files.writeString(rikaInvFile().toPath(), sb.toString());
        } catch (Exception e) {
            getLogger().warning("could not save inventions: " + e);
        }
    }

    private void loadInventions() {
        try {
            File f = rikaInvFile();
            if (!f.exists()) return;
            inventions.clear();
            for (String line : Files.readString(f.toPath()).split("\n")) {
                String[] c = line.split("\t", -1);
                if (c.length < 3 || c[0].isEmpty()) continue;
                List<String> pal = new ArrayList<>(List.of(c[1].split(PAL_SEP, -1)));
                String[] xs = c[2].split(",");
                int[] cells = new int[xs.length];
                for (int i = 0; i < xs.length; i++) cells[i] = Integer.parseInt(xs[i].trim());
                inventions.add(new RikaBuilds.Invention(c[0], pal, cells));
            }
        } catch (Exception e) {
            getLogger().warning("could not load inventions: " + e);
        }
    }

    private NamespacedKey HIROBA_KEY() {
        if (hirobaKey == null) hirobaKey = new NamespacedKey(this, "hiroba");
        return hirobaKey;
    }

    private NamespacedKey KIT_KEY() {
        if (kitKey == null) kitKey = new NamespacedKey(this, "kit");
        return kitKey;
    }

    private ItemStack markKit(ItemStack st) {
        ItemMeta im = st.getItemMeta();
        if (im == null) return st;
        im.getPersistentDataContainer().set(KIT_KEY(), PersistentDataType.BYTE, (byte) 1);
        st.setItemMeta(im);
        return st;
    }

    boolean keepFromKit(ItemStack st) {
        if (st == null || st.getType() == Material.AIR) return false;
        ItemMeta im = st.hasItemMeta() ? st.getItemMeta() : null;
        if (im != null && im.getPersistentDataContainer().has(KIT_KEY(), PersistentDataType.BYTE))
            return false;
        return true;
    }

    boolean precious(ItemStack st) {
        if (st == null || st.getType() == Material.AIR || !st.hasItemMeta()) return false;
        ItemMeta im = st.getItemMeta();
        if (im == null) return false;
        if (im.getPersistentDataContainer().has(KIT_KEY(), PersistentDataType.BYTE)) return false;
        return im.hasDisplayName() || im.hasEnchants()
                || !im.getPersistentDataContainer().isEmpty();
    }

    static String itemLabel(ItemStack st) {
        ItemMeta im = st.getItemMeta();
        if (im != null && im.hasDisplayName()) return im.getDisplayName();
        return st.getType().name().toLowerCase().replace('_', ' ');
    }

    void layoutKit(Player p, List<ItemStack> slots) {
        PlayerInventory inv = p.getInventory();
        List<ItemStack> keep = new ArrayList<>();
        List<ItemStack> plain = new ArrayList<>();
        for (int i = 0; i < slots.size(); i++) {
            ItemStack cur = inv.getItem(i);
            if (!keepFromKit(cur)) continue;
            (precious(cur) ? keep : plain).add(cur);
        }
        for (int i = 0; i < slots.size(); i++) inv.setItem(i, markKit(slots.get(i)));
        inv.setHeldItemSlot(0);
        rika.ensureStash();
        if (keep.isEmpty() && plain.isEmpty()) return;
        int away = 0;
        StringBuilder names = new StringBuilder();
        for (ItemStack st : keep) {
            if (!"あずかりばこに 入れたよ".equals(stash(p, st))) away++;
            if (names.length() > 0) names.append("§e・§f");
            names.append(itemLabel(st));
        }
        for (ItemStack st : plain) {
            if (!"あずかりばこに 入れたよ".equals(stash(p, st))) away++;
        }
        StringBuilder msg = new StringBuilder("§e🧰 どうぐを ならべる ために ");
        if (names.length() > 0) msg.append("§f").append(names);
        if (!plain.isEmpty())
            msg.append(names.length() > 0 ? "§e と " : "").append("§fふつうの ブロック ").append(plain.size())
                    .append("こ");
        msg.append("§e を §d💜あずかりばこ§e（入口の となりの むらさきの はこ）に しまいました")
                .append(away > 0
                ? "§e。§f入りきらない ぶんは もち物か 足もと§e（光って ずっと まっている）"
                : "");
        p.sendMessage(msg.toString());
        getLogger().info("[rika] 🧰 キットを並べる前に " + (keep.size() + plain.size())
                + " 個をあずかりばこへ（⭐の道具 " + keep.size() + " / ふつうのブロック " + plain.size() + "）"
                + (away > 0 ? "（うち " + away + " 個は入りきらず もち物／足もと）" : ""));
    }

    private String stash(Player p, ItemStack st) {
        Map<Integer, ItemStack> left = p.getEnderChest().addItem(st);
        if (left.isEmpty()) return "あずかりばこに 入れたよ";
        String to = "もち物に 入れたよ";
        for (ItemStack s : left.values()) to = giveOrDrop(p, s, false);
        return to;
    }

    List<ItemStack> rikaKitSlots() {
        List<ItemStack> slots = new ArrayList<>();
        for (RikaBuilds.Tool t : RikaBuilds.KIT) slots.add(new ItemStack(t.mat(), 64));
        return slots;
    }

    static String waitFor(CompletableFuture<String> f, String dflt) {
        return waitFor(f, dflt, 2);
    }

    static String waitFor(CompletableFuture<String> f, String dflt, int sec) {
        try {
            return f.get(sec, TimeUnit.SECONDS);
        } catch (Exception e) {
            return dflt;
        }
    }

    private File rikaLabFile() { return dataFile("rikalab.dat"); }

    void saveRikaLab() {
        try {
            if (!getDataFolder().exists()) getDataFolder().mkdirs();
            Files.writeString(rikaLabFile().toPath(), rika.labState() + "\n" + rika.shopState());
        } catch (Exception e) {
            getLogger().warning("could not save rika lab: " + e);
        }
    }

    private void loadRikaLab() {
        try {
            File f = rikaLabFile();
            if (!f.exists()) return;
            String[] lines = Files.readString(f.toPath()).split("\n");
            rika.labState(lines[0].trim());
            if (lines.length > 1 && !lines[1].isBlank()) rika.shopState(lines[1].trim());
        } catch (Exception e) {
            getLogger().warning("could not load rika lab: " + e);
        }
    }

    void pinVillage() {
        Location o = math.villageOrigin();
        if (o == null || o.getWorld() == null) return;
        towns.add(new Town("🏘️", "算数の 町",
                o.getWorld().getName(), o.getBlockX(), o.getBlockY(), o.getBlockZ()));
        saveTowns();
    }

    private void pinEnTown() {
        if (enTown == null || !enTown.hasTown()) return;
        Location at = enTown.lastView() != null ? enTown.lastView() : enTown.townCentre();
        if (at == null || at.getWorld() == null) return;
        towns.removeIf(t -> EN_TOWN_LABEL.equals(t.label()));
        towns.add(new Town("🔤", EN_TOWN_LABEL, at.getWorld().getName(),
                at.getBlockX(), at.getBlockY(), at.getBlockZ()));
        saveTowns();
    }

    private static final int STARTER_STARS = 300;

    static final int PET_MAX = 3;

    private File shopFile() { return dataFile("shop.dat"); }
    int starBalance() { return Math.max(0, quizStars + STARTER_STARS - starsSpent); }

    final LinkedHashMap<UUID, String[]> pets = new LinkedHashMap<>();
    final LinkedHashSet<UUID> petsGone = new LinkedHashSet<>();

    private File petsFile() { return dataFile("pets.dat"); }
    private File petsGoneFile() { return dataFile("petsbye.dat"); }

    private void loadPetsGone() {
        try {
            File f = petsGoneFile();
            if (!f.exists()) return;
            for (String line : Files.readAllLines(f.toPath())) {
                if (line.isBlank()) continue;
                try { petsGone.add(UUID.fromString(line.trim())); } catch (Exception ignored) {}
            }
        } catch (Exception e) {
            getLogger().warning("could not load petsbye: " + e);
        }
    }
    void savePetsGone() {
        try {
            if (!getDataFolder().exists()) getDataFolder().mkdirs();
            StringBuilder sb = new StringBuilder();
            for (UUID u : petsGone) sb.append(u).append('\n');
            Files.writeString(petsGoneFile().toPath(), sb.toString());
        } catch (Exception e) {
            getLogger().warning("could not save petsbye: " + e);
        }
    }
    void savePets() {
        try {
            if (!getDataFolder().exists()) getDataFolder().mkdirs();
            StringBuilder sb = new StringBuilder();
            for (Map.Entry<UUID, String[]> pe : pets.entrySet()) {
                String[] v = pe.getValue();
                sb.append(pe.getKey()).append('\t').append(v[0]).append('\t').append(v[1]);
                if (v.length >= 6) sb.append('\t').append(v[2]).append('\t').append(v[3])
                        .append('\t').append(v[4]).append('\t').append(v[5]);
                sb.append('\n');
            }
            Files.writeString(petsFile().toPath(), sb.toString());
        } catch (Exception e) {
            getLogger().warning("could not save pets: " + e);
        }
    }
    private void loadPets() {
        try {
            File f = petsFile();
            if (!f.exists()) return;
            for (String line : Files.readAllLines(f.toPath())) {
                String[] p = line.split("\t", -1);
                if (p.length < 3 || p[0].isBlank()) continue;
                try {
                    pets.put(UUID.fromString(p[0]), p.length >= 7 ? new String[]{p[1], p[2], p[3], p[4], p[5], p[6]}
                            : new String[]{p[1], p[2]});
                } catch (IllegalArgumentException ignored) {}
            }
        } catch (Exception e) {
            getLogger().warning("could not load pets: " + e);
        }
    }
    private void prunePets() {
        adoptStraysNow();
    }

    // Takes tamed, named shop pets that are missing from the pet list back in; removes ones that were said goodbye to.
    private void adoptStrays(Iterable<Entity> entities) {
        int found = 0;
        for (Entity e : entities) {
            if (pets.containsKey(e.getUniqueId())) continue;
            if (petsGone.contains(e.getUniqueId())) {
                e.getWorld().spawnParticle(Particle.CLOUD, e.getLocation().add(0.0, 1.0, 0.0), 12, 0.4, 0.4, 0.4);
                e.remove();
                getLogger().info("[shop] おわかれした なかまを 世界からも消した");
                continue;
            }
            if (e.isInvulnerable() && !e.getScoreboardTags().contains("talkv") && e instanceof Tameable t && t.isTamed()) {
                Shop.Item it = Shop.byPet(e.getType());
                if (it == null) continue;
                String nm = e.getCustomName();
                if (nm == null || nm.isBlank()) continue;
                nm = nm.replaceAll("§.", "").trim();
                if (nm.isEmpty()) continue;
                Location pl = e.getLocation();
                pets.put(e.getUniqueId(), new String[]{it.id(), nm, pl.getWorld().getName(),
                        String.valueOf(pl.getBlockX()), String.valueOf(pl.getBlockY()), String.valueOf(pl.getBlockZ())});
                found++;
                getLogger().info("[shop] はぐれた なかまを 拾い直した: " + it.id() + " 「" + nm + "」（いま "
                        + pets.size() + "匹）");
            }
        }
        if (found > 0) savePets();
    }

    private final Set<UUID> shipGlow = new HashSet<>();
    private NamespacedKey magicAxeKey;
    private NamespacedKey magicRodKey;
    private NamespacedKey progItemKey;
    private NamespacedKey progItemKindKey;
    private NamespacedKey magicHoeKey;
    private NamespacedKey summonedKey;
    private NamespacedKey combineKey;
    private NamespacedKey magicBucketKey;

    // Makes taggable adult animals near a player holding the ship tag glow, and turns the glow off elsewhere.
    private void shipTagGlow() {
        Set<UUID> want = new HashSet<>();
        List<Entity> near = new ArrayList<>();
        for (Player p : Bukkit.getOnlinePlayers()) {
            boolean holding = holdingShipTag(p);
            for (Entity en : p.getNearbyEntities(24.0, 12.0, 24.0)) {
                if (!Farm.taggable(en.getType())) continue;
                near.add(en);
                if (holding && !en.getScoreboardTags().contains("eqchar")
                        && (!(en instanceof Ageable ag) || ag.isAdult())) {
                    want.add(en.getUniqueId());
                }
            }
        }
        for (Entity en : near) {
            boolean on = want.contains(en.getUniqueId());
            if (en.isGlowing() != on) en.setGlowing(on);
        }
        for (UUID id : shipGlow) {
            if (want.contains(id)) continue;
            Entity en = Bukkit.getEntity(id);
            if (en != null && en.isGlowing()) en.setGlowing(false);
        }
        shipGlow.clear();
        shipGlow.addAll(want);
    }

    private boolean holdingShipTag(Player p) {
        ItemStack it = p.getInventory().getItemInMainHand();
        ItemMeta im = it == null ? null : it.getItemMeta();
        return im != null && im.getPersistentDataContainer().has(SHIPTAG_KEY(), PersistentDataType.BYTE);
    }

    private void clearShipGlowEverywhere() {
        int n = 0;
        for (World w : getServer().getWorlds()) {
            for (Entity en : w.getEntities()) {
                if (Farm.taggable(en.getType()) && en.isGlowing()) { en.setGlowing(false); n++; }
            }
        }
        shipGlow.clear();
        if (n > 0) getLogger().info("[farm] 🏷️ 光ったまま残っていた 動物 " + n + " 頭の 光を 消した（起動時）");
    }

    @EventHandler public void onEntitiesLoad(EntitiesLoadEvent e) {
        adoptStrays(e.getEntities());
        int n = 0;
        for (Entity en : e.getEntities()) {
            if (Farm.taggable(en.getType()) && en.isGlowing() && !shipGlow.contains(en.getUniqueId())) {
                en.setGlowing(false);
                n++;
            }
        }
        if (n > 0) getLogger().info("[farm] 🏷️ 光ったまま残っていた 動物 " + n + " 頭の 光を 消した（読み込み時）");
    }

    /**
     * ignoreCancelled skips events another handler already cancelled. Only the FARMLAND to DIRT
     * change is blocked; every other block change passes through.
     */
    @EventHandler(ignoreCancelled = true)
    public void onTrampleFarmland(EntityChangeBlockEvent e) {
        // Farmland no longer breaks back to dirt underfoot — walk on your crops freely.
        // Applies to every mob/player.
        if (e.getBlock().getType() == Material.FARMLAND
                && e.getTo() == Material.DIRT) e.setCancelled(true);
    }

    /** Adopt pets sitting on a player's shoulders (a parrot perched there isn't in the
     *  world's entity list, so the stray sweep can't see it). */
    private void adoptShoulders() {
        for (Player p : Bukkit.getOnlinePlayers()) {
            java.util.List<Entity> on = new java.util.ArrayList<>();
            Entity l = p.getShoulderEntityLeft();
            Entity r = p.getShoulderEntityRight();
            if (l != null) on.add(l);
            if (r != null) on.add(r);
            // Players with empty shoulders are skipped.
            if (!on.isEmpty()) adoptStrays(on);
        }
    }
    /** Re-record the location of every loaded known pet, so you can read back where a pet
     *  was last seen. Also backfills the world/pos of entries saved without a location. */
    private void trackPetPositions() {
        boolean changed = false;
        for (java.util.Map.Entry<java.util.UUID, String[]> en : pets.entrySet()) {
            Entity e = Bukkit.getEntity(en.getKey());
            // Unloaded pets return null and keep their last recorded spot.
            if (e == null) continue;
            Location l = e.getLocation();
            String[] v = en.getValue();
            String[] nv = new String[]{v[0], v[1], l.getWorld().getName(),
                String.valueOf(l.getBlockX()), String.valueOf(l.getBlockY()), String.valueOf(l.getBlockZ())};
            // Arrays.equals is false for any length mismatch, so short entries are always
            // rewritten. v[0] and v[1] are kept; slots 2–5 become world, x, y, z. Entries with
            // fewer than 2 fields would throw where nv is built above.
            if (v.length < 6 || !java.util.Arrays.equals(v, nv)) { en.setValue(nv); changed = true; }
        }
        // The file is written at most once per sweep, and only when some entry changed.
        if (changed) savePets();
    }

    /** Update pet positions, then adopt every loose pet in every world and on shoulders. */
    void adoptStraysNow() {
        trackPetPositions();
        // This covers every loaded world, not just the player's current one.
        for (org.bukkit.World w : getServer().getWorlds()) adoptStrays(w.getEntities());
        adoptShoulders();
    }

    /* ===== the shop: save / load ===== */
    void saveShop() {
        try {
            // The folder is created first because Files.writeString fails when the parent
            // directory is missing.
            if (!getDataFolder().exists()) getDataFolder().mkdirs();
            StringBuilder sb = new StringBuilder("spent=").append(starsSpent).append('\n');
            for (java.util.Map.Entry<String, Integer> e : owned.entrySet())
                sb.append(e.getKey()).append('\t').append(e.getValue()).append('\n');
            // The whole file is replaced each save.
            java.nio.file.Files.writeString(shopFile().toPath(), sb.toString());
        } catch (Exception e) { getLogger().warning("could not save shop: " + e); }
    }
    private void loadShop() {
        try {
            java.io.File f = shopFile();
            if (!f.exists()) return;
            for (String line : java.nio.file.Files.readAllLines(f.toPath())) {
                // 6 is the length of "spent=". A non-numeric value here goes to the outer catch,
                // which ends reading the rest of the file.
                if (line.startsWith("spent=")) { starsSpent = Integer.parseInt(line.substring(6).trim()); continue; }
                // The -1 limit keeps trailing empty fields, so a line like "id\t" gives two parts
                // and then fails the count parse below.
                String[] p = line.split("\t", -1);
                if (p.length >= 2 && !p[0].isBlank())
                    try { owned.put(p[0], Integer.parseInt(p[1].trim())); } catch (NumberFormatException ignore) {}
            }
        } catch (Exception e) { getLogger().warning("could not load shop: " + e); }
    }
    /** Persist the shop-build undo state (mark + held item ids) so a restart keeps
     *  your last shop build undoable. Removed when there's nothing to keep. */
    void saveShopUndo() {
        try {
            java.io.File f = dataFile("shopundo.meta");
            // mark < 0 with nothing held means there is nothing to undo, so the file is removed
            // rather than left stale.
            if (shopUndo.mark < 0 && shopHeld.isEmpty()) { f.delete(); return; }
            if (!getDataFolder().exists()) getDataFolder().mkdirs();
            // The format is "mark<TAB>id,id,…", for example "12\tmahouaxe,combine".
            java.nio.file.Files.writeString(f.toPath(),
                    shopUndo.mark + "\t" + String.join(",", shopHeld));
        } catch (Exception e) { getLogger().warning("could not save shopundo: " + e); }
    }
    private void loadShopUndo() {
        try {
            java.io.File f = dataFile("shopundo.meta");
            if (!f.exists()) return;
            // With no held ids, trim removes the trailing tab, so p has one element and only mark
            // is set.
            String[] p = java.nio.file.Files.readString(f.toPath()).trim().split("\t", -1);
            shopUndo.mark = Integer.parseInt(p[0].trim());
            if (p.length > 1) for (String id : p[1].split(",")) if (!id.isBlank()) shopHeld.add(id.trim());
        } catch (Exception e) { getLogger().warning("could not load shopundo: " + e); }
    }
    /** Hand a reward/quest item — into the inventory, else dropped at your feet. The drop
     *  never despawns, can't be picked up by mobs, glows, and is yours to pick up, so a
     *  full bag never snatches a payout away. */
    private String giveOrDrop(Player p, ItemStack st) { return giveOrDrop(p, st, true); }
    private String giveOrDrop(Player p, ItemStack st, boolean notice) {
        // addItem returns the stacks that did not fit, keyed by argument index; empty means
        // everything went in.
        java.util.Map<Integer, ItemStack> left = p.getInventory().addItem(st);
        if (left.isEmpty()) return "もち物に 入れたよ";
        for (ItemStack s : left.values()) {
            // The drop is half a block above the feet.
            Item drop = p.getWorld().dropItem(p.getLocation().add(0, 0.5, 0), s);
            drop.setUnlimitedLifetime(true);              // never despawns
            drop.setOwner(p.getUniqueId());               // only you can pick it up
            drop.setCanMobPickup(false);                  // no wandering mob eats it
            drop.setGlowing(true);                        // you WILL see it
        }
        if (notice) p.sendMessage("§e持ち物が いっぱいなので §f足もとに おきました§e。いらない物を すてると ひろえます（§f光って ずっと まっている§e から あわてなくて だいじょうぶです）");
        return "足もとに おいたよ";
    }
    /** Place an item in your HAND: stack it onto a matching hotbar item, else use the first
     *  free hotbar slot; if the hotbar is full, the displaced item goes to your bag
     *  (inventory, else feet). */
    String giveToHand(Player p, ItemStack it) {
        // Set.of() excludes nothing, so any hotbar slot may be used.
        giveToHandAt(p, it, java.util.Set.of());
        return "手に もって いるよ";
    }
    /** Hand-placement returning the slot used, skipping any in exclude (so grouped rewards
     *  don't collide and overwrite each other). */
    int giveToHandAt(Player p, ItemStack it, java.util.Set<Integer> exclude) {
        PlayerInventory inv = p.getInventory();
        // stack with an identical item already in the hotbar
        for (int i = 0; i < 9; i++) {
            ItemStack cur = inv.getItem(i);
            // isSimilar ignores amount. Items stack only if the whole amount fits; there is no
            // partial stacking, so 60 + 10 torches (max 64) falls through to a free slot instead.
            if (cur != null && cur.isSimilar(it)
                    && cur.getAmount() + it.getAmount() <= cur.getMaxStackSize()) {
                cur.setAmount(cur.getAmount() + it.getAmount());
                inv.setItem(i, cur); inv.setHeldItemSlot(i);
                return i;
            }
        }
        // first free hotbar slot
        for (int i = 0; i < 9; i++) {
            ItemStack cur = inv.getItem(i);
            if (cur == null || cur.getType() == Material.AIR) {
                inv.setItem(i, it); inv.setHeldItemSlot(i);
                return i;
            }
        }
        // hotbar full → take the highest slot that is neither held nor excluded (else the
        // highest non-excluded one, else the held one) and move its item to the bag.
        int held = inv.getHeldItemSlot();
        int give = -1;
        // This prefers the highest slot that is neither held nor excluded, so the item in hand
        // stays when possible.
        for (int i = 8; i >= 0; i--) if (i != held && !exclude.contains(i)) { give = i; break; }
        if (give < 0) for (int i = 8; i >= 0; i--) if (!exclude.contains(i)) { give = i; break; }
        // Reached only when all nine slots are excluded; the held slot is then replaced anyway,
        // and its item still goes to the bag.
        if (give < 0) give = held;
        ItemStack moved = inv.getItem(give);
        inv.setItem(give, it);
        inv.setHeldItemSlot(give);
        // The notice is off because the message below already reports where the displaced item
        // went. moved is non-null here because every hotbar slot was occupied.
        String to = giveOrDrop(p, moved, false);
        p.sendMessage("§eもち物が いっぱいだったので §f" + moved.getType().name().toLowerCase().replace('_', ' ')
                + "§e を " + to + ("足もとに おいたよ".equals(to) ? "§e（§f光って ずっと まっている§e）" : "")
                + "§e。もらった物は 手に もって いるよ");
        return give;
    }

    /** Give a firework rocket a colored burst + flight height, so shop rewards
     * actually look like fireworks. No-op for anything that isn't a rocket. */
    private void applyFirework(ItemStack st, String shopId) {
        if (st.getType() != Material.FIREWORK_ROCKET) return;
        FireworkEffect.Type ft; java.util.List<org.bukkit.Color> cols;
        boolean trail = false, flicker = false; int power = 2;
        // default returns, so ft and cols are always assigned past the switch.
        switch (shopId) {
            case "fwbig"      -> { ft = FireworkEffect.Type.BALL_LARGE;
                cols = java.util.List.of(org.bukkit.Color.RED, org.bukkit.Color.YELLOW); power = 3; }
            case "fwstar"     -> { ft = FireworkEffect.Type.STAR;
                cols = java.util.List.of(org.bukkit.Color.AQUA, org.bukkit.Color.WHITE);
                flicker = true; power = 3; }
            case "fwcreeper"  -> { ft = FireworkEffect.Type.CREEPER;
                cols = java.util.List.of(org.bukkit.Color.LIME, org.bukkit.Color.GREEN); power = 3; }
            case "fwrainbow"  -> { ft = FireworkEffect.Type.BURST;
                cols = java.util.List.of(org.bukkit.Color.RED, org.bukkit.Color.ORANGE, org.bukkit.Color.YELLOW,
                        org.bukkit.Color.LIME, org.bukkit.Color.AQUA, org.bukkit.Color.BLUE, org.bukkit.Color.PURPLE);
                trail = true; flicker = true; power = 3; }
            default           -> { return; }   // other rockets: leave untouched
        }
        // The cast holds because only FIREWORK_ROCKET gets past the type check at the top.
        org.bukkit.inventory.meta.FireworkMeta fm = (org.bukkit.inventory.meta.FireworkMeta) st.getItemMeta();
        if (fm == null) return;
        fm.addEffect(FireworkEffect.builder().with(ft).withColor(cols).flicker(flicker).trail(trail).build());
        // flight returns power unchanged, so every listed rocket flies at power 3.
        fm.setPower(flight(power));
        st.setItemMeta(fm);
    }
    private static int flight(int power) { return power; }

    /** PDC keys marking the shop's magic axe and magic rod. */
    private NamespacedKey MAGIC_AXE_KEY() { if (magicAxeKey == null) magicAxeKey = new NamespacedKey(this, "magic_axe"); return magicAxeKey; }
    private NamespacedKey MAGIC_ROD_KEY() { if (magicRodKey == null) magicRodKey = new NamespacedKey(this, "magic_rod"); return magicRodKey; }

    /** Marks a progression item. */
    NamespacedKey PROG_ITEM_KEY() { if (progItemKey == null) progItemKey = new NamespacedKey(this, "prog_item"); return progItemKey; }
    /** Which kind of progression item this is. */
    NamespacedKey PROG_ITEM_KIND_KEY() { if (progItemKindKey == null) progItemKindKey = new NamespacedKey(this, "prog_item_kind"); return progItemKindKey; }

    /** Marks the shop's magic hoe. */
    private NamespacedKey MAGIC_HOE_KEY() { if (magicHoeKey == null) magicHoeKey = new NamespacedKey(this, "magic_hoe");
        return magicHoeKey; }

    /** Marks a mob that the plugin summoned. */
    private NamespacedKey SUMMONED_KEY() { if (summonedKey == null) summonedKey = new NamespacedKey(this, "summoned");
        return summonedKey; }
    private void markSummoned(Entity e) { if (e == null) return;
        // Only the key's presence is checked, with the BYTE type; the value 1 has no other
        // meaning.
        e.getPersistentDataContainer().set(SUMMONED_KEY(), org.bukkit.persistence.PersistentDataType.BYTE, (byte) 1); }
    /** Whether this mob carries the summoned mark (as opposed to a natural world animal). */
    private boolean isSummoned(Entity e) {
        // has with BYTE needs the same type markSummoned stored, so a key stored under another
        // type reads as not summoned.
        return e != null && e.getPersistentDataContainer().has(SUMMONED_KEY(), org.bukkit.persistence.PersistentDataType.BYTE);
    }


    /** Marks the shop's ikimononote item. */
    private NamespacedKey NOTE_KEY() { return new NamespacedKey(this, "ikimononote"); }
    /** Marks a mob spawned from an egg. */
    private NamespacedKey EGG_SPAWN_KEY() { return new NamespacedKey(this, "eggspawn"); }
    /** Marks the shop's shiptag item. */
    private NamespacedKey SHIPTAG_KEY() { return new NamespacedKey(this, "shiptag"); }
    /** Per-day markers for milk, eggs and wool. */
    private NamespacedKey MILK_KEY() { return new NamespacedKey(this, "milkday"); }
    private NamespacedKey EGG_KEY() { return new NamespacedKey(this, "eggday"); }
    private NamespacedKey WOOL_KEY() { return new NamespacedKey(this, "woolday"); }

    /** Marks the shop's combine item. */
    private NamespacedKey COMBINE_KEY() { if (combineKey == null) combineKey = new NamespacedKey(this, "combine"); return combineKey; }
    /** Marks the shop's magic bucket. */
    private NamespacedKey MAGIC_BUCKET_KEY() { if (magicBucketKey == null) magicBucketKey = new NamespacedKey(this, "magic_bucket");
        return magicBucketKey; }

    /** Hand a bought shop item to the first online player: named with its emoji, tagged
     * and enchanted if it is a shop tool, with its bundled extras placed first. */
    void giveShopItem(Shop.Item item) {
        // The first online player receives the item; with nobody online, nothing is given.
        Player p = getServer().getOnlinePlayers().stream().findFirst().orElse(null);
        if (p == null) return;
        ItemStack st = new ItemStack(item.give(), item.giveCount());
        ItemMeta meta = st.getItemMeta();
        if (meta != null) {
            meta.setDisplayName("§e" + item.emoji() + " " + plainJa(item.nameJa()));
            if (item.give() == Material.BOW) {      // bows get Infinity + Unbreaking III
                meta.addEnchant(Enchantment.INFINITY, 1, true);
                meta.addEnchant(Enchantment.UNBREAKING, 3, true);
            }
            // stamp the tool's key, if it has one
            NamespacedKey tk = toolKey(item.id());
            // Non-tool ids get no key because toolKey returns null.
            if (tk != null) meta.getPersistentDataContainer()
                    .set(tk, PersistentDataType.BYTE, (byte) 1);
            switch (item.id()) {
                case "mahouaxe", "mahouhoe", "hirobahiraki" -> meta.addEnchant(Enchantment.EFFICIENCY, 5, true);
                case "mahourod"      -> meta.addEnchant(Enchantment.LURE, 3, true);
                case "combine" -> meta.addEnchant(Enchantment.UNBREAKING, 3, true);
                case "ikimononote" -> meta.addEnchant(Enchantment.UNBREAKING, 1, true);
                default -> {}
            }
            st.setItemMeta(meta);
        }
        applyFirework(st, item.id());   // fireworks look like fireworks (no-op for other items)
        // bundled extras first, then the main item in the hand slot
        java.util.Set<Integer> used = new java.util.HashSet<>();
        // Each extra's slot joins used, so the next extra or the main item cannot replace it.
        // Stacking onto a matching item in the first loop of giveToHandAt ignores exclude.
        for (Shop.Bundle b : item.with()) used.add(giveToHandAt(p, new ItemStack(b.m(), b.n()), used));
        // The main item goes last so its slot is the one left selected in the hand.
        giveToHandAt(p, st, used);
        if (item.note() != null) p.sendMessage("§e" + item.emoji() + " " + plainJa(item.nameJa()) + "§f — " + plainJa(item.note()));
        p.sendTitle("§e" + item.emoji() + " " + plainJa(item.nameJa()), "手に もちました！ すきな ところに おいてください",
            5, 50, 10);
        // Volume 1, pitch 1.4.
        p.playSound(p.getLocation(), Sound.ENTITY_PLAYER_LEVELUP, 1f, 1.4f);
        // 20 particles, spread 0.5 blocks on each axis, one block above the feet.
        p.getWorld().spawnParticle(Particle.HAPPY_VILLAGER, p.getLocation().add(0, 1, 0), 20, 0.5, 0.5, 0.5);
    }
    /** Shop tool id → the PDC marker on its item. */
    NamespacedKey toolKey(String id) {
        return switch (id) {
            case "mahouaxe"     -> MAGIC_AXE_KEY();
            case "mahourod"     -> MAGIC_ROD_KEY();
            case "mahouhoe"     -> MAGIC_HOE_KEY();
            case "hirobahiraki" -> HIROBA_KEY();
            case "ikimononote"  -> NOTE_KEY();
            case "shiptag"      -> SHIPTAG_KEY();
            case "combine"      -> COMBINE_KEY();
            default             -> null;
        };
    }

    /** Persist the math town state across restarts. */
    private java.io.File mathTownFile() { return dataFile("mathtown.dat"); }
    void saveMathTown() {
        try {
            if (!getDataFolder().exists()) getDataFolder().mkdirs();
            Files.writeString(mathTownFile().toPath(), math.townState());
        } catch (Exception e) { getLogger().warning("could not save math town: " + e); }
    }
    private void loadMathTown() {
        try {
            java.io.File f = mathTownFile();
            if (f.exists()) math.townState(Files.readString(f.toPath()).trim());
        } catch (Exception e) { getLogger().warning("could not load math town: " + e); }
    }
    private java.io.File rikaFile() { return dataFile("rika.dat"); }
    void saveRika() {
        try {
            if (!getDataFolder().exists()) getDataFolder().mkdirs();
            // The order is hit then predicted, for example "7;10"; loadRika reads the fields in
            // the same order.
            Files.writeString(rikaFile().toPath(), rikaHit + ";" + rikaPredicted);
        } catch (Exception e) { getLogger().warning("could not save rika: " + e); }
    }
    private void loadRika() {
        try {
            java.io.File f = rikaFile();
            if (!f.exists()) return;
            String[] p = Files.readString(f.toPath()).trim().split(";");
            // A file with fewer than two fields leaves both counts at their current values.
            if (p.length < 2) return;
            rikaHit = Integer.parseInt(p[0]);
            rikaPredicted = Integer.parseInt(p[1]);
        } catch (Exception e) { getLogger().warning("could not load rika: " + e); }
    }
    /** One prediction held until it is checked, with the coordinates needed to check it. */
    record Pending(int level, int idx, String label, String guessLabel, boolean hit, boolean lights,
            String why, String world, int lvx, int lvy, int lvz, int sx, int sy, int sz,
            int mx, int my, int mz, java.util.List<int[]> lamps) {}
    /**
     * Predictions wait here until checked.
     */
    final java.util.List<Pending> rikaPending = new java.util.ArrayList<>();
    volatile int rikaBatchTotal = 0;
    volatile int rikaBatchHits = 0;

    /* Recently used spots, with the sign coords behind each (same index) and the indices
     * that were operated. */
    final java.util.List<org.bukkit.Location> rikaRecent = new java.util.ArrayList<>();
    final Set<Integer> rikaOperated = new HashSet<>();
    final List<int[]> rikaRecentSigns = new ArrayList<>();
    /** Recent spots the player has come near (not saved; forgotten once far again). */
    final Set<Integer> rikaObserved = new HashSet<>();
    /**
     * volatile makes writes visible across threads.
     */
    volatile boolean rikaEpisodeClosed = false;

    private File rikaRecentFile() { return dataFile("rikarecent.dat"); }

    /** Persist the recent spots, one per line: world;x;y;z;sx,sy,sz (or -);operated(1/0). */
    void saveRikaRecent() {
        try {
            if (!getDataFolder().exists()) getDataFolder().mkdirs();
            StringBuilder sb = new StringBuilder();
            for (int i = 0; i < rikaRecent.size(); i++) {
                Location b = rikaRecent.get(i);
                // rikaRecentSigns may be shorter than rikaRecent; a missing or null entry is
                // written as "-".
                int[] sg = i < rikaRecentSigns.size() ? rikaRecentSigns.get(i) : null;
                sb.append(b.getWorld() == null ? "" : b.getWorld().getName()).append(';').append(b.getBlockX())
                        .append(';').append(b.getBlockY()).append(';').append(b.getBlockZ()).append(';')
                        .append(sg == null ? "-" : sg[0] + "," + sg[1] + "," + sg[2]).append(';')
                        .append(rikaOperated.contains(i) ? 1 : 0).append('\n');
            }
            Files.writeString(rikaRecentFile().toPath(), sb.toString());
        } catch (Exception e) { getLogger().warning("could not save rika recent: " + e); }
    }

    /** Read the recent spots back; lines whose world isn't loaded are skipped. */
    private void loadRikaRecent() {
        try {
            File f = rikaRecentFile();
            if (!f.exists()) return;
            // The lists are cleared only once the file exists, so with no file the in-memory state
            // stays as is.
            rikaRecent.clear();
            rikaRecentSigns.clear();
            rikaOperated.clear();
            // Index of the next kept spot, not of the line being read.
            int i = 0;
            for (String line : Files.readString(f.toPath()).split("\n")) {
                String[] c = line.split(";");
                // Lines with fewer than five fields are skipped. A sixth field of "1" marks the
                // spot as operated; anything else, or no sixth field, counts as not operated.
                if (c.length >= 5) {
                    World w = Bukkit.getWorld(c[0]);
                    if (w != null) {
                        rikaRecent.add(new Location(w, Integer.parseInt(c[1]), Integer.parseInt(c[2]),
                                Integer.parseInt(c[3])));
                        if ("-".equals(c[4])) {
                            rikaRecentSigns.add(null);
                        } else {
                            String[] g = c[4].split(",");
                            rikaRecentSigns.add(new int[]{Integer.parseInt(g[0]), Integer.parseInt(g[1]),
                                    Integer.parseInt(g[2])});
                        }
                        if (c.length > 5 && "1".equals(c[5].trim())) rikaOperated.add(i);
                        // i counts only the lines that were kept, so the indices in rikaOperated
                        // line up with positions in rikaRecent and rikaRecentSigns even when lines
                        // for unloaded worlds are skipped.
                        i++;
                    }
                }
            }
        } catch (Exception e) { getLogger().warning("could not load rika recent: " + e); }
    }

    /** 分子キットのアイテム一式（原子ブロック＋結合棒・火・燃えるものなど、最大9種） */
    List<ItemStack> molKitSlots(Elements.Compound c) {
        List<Material> mats = new ArrayList<>();
        List<String> nms = new ArrayList<>();
        if (c != null) {
            for (String sym : c.need().keySet()) {
                Elements.Atom a = Elements.atom(sym);
                if (a == null) continue;
                mats.add(a.block());
                nms.add("§f" + a.symbol() + " " + a.name() + "（" + a.color() + "）");
            }
        } else {
            for (String sym : new String[]{"H", "O", "C"}) {
                Elements.Atom a = Elements.atom(sym);
                mats.add(a.block());
                nms.add("§f" + a.symbol() + " " + a.name() + "（" + a.color() + "）");
            }
        }
        Material[] rest = {Material.END_ROD, Material.TORCH, Material.CAMPFIRE,
                Material.FLINT_AND_STEEL, Material.OAK_LOG, Material.WHITE_CONCRETE};
        String[] restN = {"§7エンドロッド（けつごうの ぼう）", "§6たいまつ（ひ）",
                "§6たき火（ひ）", "§e火うち石（ひを つける）", "§2木（もえるもの）", "§fブロック"};
        // Filler items are added only while the list has fewer than 9 entries. With the default H,
        // O and C, all 6 fit. A compound needing 9 or more atoms gets no fillers.
        for (int i = 0; i < rest.length && mats.size() < 9; i++) {
            mats.add(rest[i]);
            nms.add(restN[i]);
        }
        Material[] kit = mats.toArray(new Material[0]);
        String[] names = nms.toArray(new String[0]);
        List<ItemStack> slots = new ArrayList<>();
        for (int i = 0; i < kit.length; i++) {
            ItemStack it = new ItemStack(kit[i], 64);
            ItemMeta im = it.getItemMeta();
            // Turns off the italic style that custom item names get by default.
            im.displayName(LegacyComponentSerializer.legacySection().deserialize(names[i])
                    .decoration(TextDecoration.ITALIC, false));
            it.setItemMeta(im);
            slots.add(it);
        }
        return slots;
    }

    private NamespacedKey compoundKey() { return new NamespacedKey(this, "compound"); }

    /** 化合物アイテムを渡す */
    void giveCompound(Player p, Elements.Compound c) { giveCompound(p, c, 4); }

    /** 化合物アイテムを数量指定で渡す */
    void giveCompound(Player p, Elements.Compound c, int n) {
        giveToHand(p, compoundItem(c, n));
        p.sendMessage("§b⚗️ " + c.formula() + " " + c.name() + " §7— " + plainJa(c.what()));
    }

    /** 化合物キーを埋め込んだアイテムを作る（設置時に反応を起こす） */
    private ItemStack compoundItem(Elements.Compound c, int n) {
        ItemStack it = new ItemStack(c.item(), n);
        ItemMeta im = it.getItemMeta();
        im.displayName(LegacyComponentSerializer.legacySection().deserialize(
                "§b" + c.formula() + " " + c.name()).decoration(TextDecoration.ITALIC, false));
        im.lore(List.of(LegacyComponentSerializer.legacySection().deserialize(
                "§7" + plainJa(c.what()))));
        // onCompoundPlace reads this key back, so the two must use the same NamespacedKey.
        im.getPersistentDataContainer().set(compoundKey(), PersistentDataType.STRING, c.key());
        it.setItemMeta(im);
        return it;
    }

    /** 地面まで下りて周りの雪を溶かし、大きな火を一定時間燃やしてから消す */
    private void blaze(Block src) {
        World w = src.getWorld();
        // Walks down at most 4 blocks until the block below is solid, so the fire sits on the
        // ground but never more than 4 below the source.
        Block base = src; int k=0; while (k<4 && !base.getRelative(0,-1,0).getType().isSolid()){base=base.getRelative(0,-1,0);k++;}
        List<Block> lit = new ArrayList<>();
        // 周りの雪を溶かす
        for (int dx=-3; dx<=3; dx++) for (int dz=-3; dz<=3; dz++) for (int dy=-1; dy<=2; dy++){
            Block t=base.getRelative(dx,dy,dz);
            // Physics is off so that clearing snow does not trigger block updates around it.
            if (t.getType()==Material.SNOW||t.getType()==Material.SNOW_BLOCK||t.getType()==Material.POWDER_SNOW) t.setType(Material.AIR,false);
        }
        // 中心ほど背の高い火の山を作る
        for (int dx=-2;dx<=2;dx++) for (int dz=-2;dz<=2;dz++){
            if (Math.abs(dx)==2 && Math.abs(dz)==2) continue;          // 角を抜く
            // The height falls off with Chebyshev distance: 3 at the centre, 2 on the inner ring
            // and 1 on the outer ring.
            int h=3-Math.max(Math.abs(dx),Math.abs(dz));               // 中心3段、外周1段
            for (int dy=0;dy<h;dy++){
                Block t=base.getRelative(dx,dy,dz);
                // Only passable, non-liquid blocks are set on fire, and only those are recorded
                // for later removal.
                if (t.isPassable()&&!t.isLiquid()){ t.setType(Material.FIRE,false); lit.add(t); }
            }
        }
        // The central column is 5 tall, above the mound's 3.
        for (int dy=0; dy<5; dy++){ Block t=base.getRelative(0,dy,0); if (t.isPassable()&&!t.isLiquid()){ t.setType(Material.FIRE,false); lit.add(t); } }
        Location c=base.getLocation().add(0.5,0.5,0.5);
        w.playSound(c,Sound.ITEM_FIRECHARGE_USE,1.2f,0.9f);
        w.playSound(c,Sound.ENTITY_BLAZE_SHOOT,1.0f,0.8f);
        new BukkitRunnable(){ int t=0; public void run(){
            // This runs every 5 ticks after a 2-tick delay, so it extinguishes on the 41st run,
            // about 200 ticks in. Only recorded blocks that are still FIRE are cleared.
            if (t++>=40){ for (Block b:lit) if (b.getType()==Material.FIRE) b.setType(Material.AIR,false);
                w.spawnParticle(Particle.LARGE_SMOKE,c.clone().add(0,1,0),60,1.0,1.0,1.0,0.02);
                w.playSound(c,Sound.BLOCK_FIRE_EXTINGUISH,1.0f,0.9f); cancel(); return; }
            w.spawnParticle(Particle.FLAME,c.clone().add(0,1.5,0),200,1.8,2.0,1.8,0.08);
            w.spawnParticle(Particle.LAVA,c,12,1.2,0.6,1.2,0);
            // 煙と青白い炎
            w.spawnParticle(Particle.LARGE_SMOKE,c.clone().add(0,4,0),40,1.2,1.0,1.2,0.03);
            w.spawnParticle(Particle.SOUL_FIRE_FLAME,c.clone().add(0,3,0),30,0.8,1.5,0.8,0.05);
            if (t%4==0) w.playSound(c,Sound.BLOCK_FIRE_AMBIENT,1.6f,0.7f);
            if (t%12==0) w.playSound(c,Sound.ENTITY_BLAZE_BURN,1.2f,0.8f);
        }}.runTaskTimer(this,2L,5L);
    }

    /** 火元になるブロックか */
    private static boolean isFireSource(Material m){
        return m==Material.FIRE||m==Material.CAMPFIRE||m==Material.SOUL_CAMPFIRE||m==Material.TORCH||m==Material.WALL_TORCH;
    }

    /** 設置地点から横と下へ広がる空間を探し、時間をかけて水で満たして池にする */
    private void floodPond(Block start){
        // Fills at most 120 blocks within 7 blocks horizontally of the start, and never above the
        // start's height.
        World w=start.getWorld(); int y0=start.getY(); final int MAX=120,R=7;
        Set<String> seen=new HashSet<>(); ArrayDeque<Block> q=new ArrayDeque<>();
        List<Block> pond=new ArrayList<>();
        // The start block is taken without a type check. Only its neighbours must be air, cave air
        // or water.
        q.add(start); seen.add(start.getX()+":"+start.getY()+":"+start.getZ());
        while(!q.isEmpty() && pond.size()<MAX){ Block b=q.poll(); pond.add(b);
            // The search spreads in four horizontal directions and down, never up, so water cannot
            // climb.
            for (int[] d:new int[][]{{1,0,0},{-1,0,0},{0,0,1},{0,0,-1},{0,-1,0}}){
                Block n=b.getRelative(d[0],d[1],d[2]);
                if (n.getY()>y0) continue; if (Math.abs(n.getX()-start.getX())>R||Math.abs(n.getZ()-start.getZ())>R) continue;
                Material m=n.getType(); if(!(m==Material.AIR||m==Material.CAVE_AIR||m==Material.WATER)) continue;
                // The seen set uses "x:y:z" keys so that each block is queued once.
                String k=n.getX()+":"+n.getY()+":"+n.getZ(); if(seen.add(k)) q.add(n);
            }
        }
        new BukkitRunnable(){ int i=0; public void run(){
            // Places 12 blocks per run every 3 ticks, so 120 blocks take 10 runs. Physics is on
            // here so the water settles.
            for (int n=0; n<12 && i<pond.size(); n++, i++) pond.get(i).setType(Material.WATER,true);
            // i grows by 12, so the sound plays every other batch. A final partial batch can miss
            // it.
            if (i>0 && i%24==0) w.playSound(pond.get(0).getLocation(),Sound.AMBIENT_UNDERWATER_ENTER,0.6f,1.4f);
            if (i>=pond.size()){ w.spawnParticle(Particle.SPLASH,start.getLocation().add(.5,1,.5),40,1.5,.3,1.5,.05); cancel(); }
        }}.runTaskTimer(this,4L,3L);
    }

    /** テキストのホログラムを指定tickだけ表示して消す */
    void floatLabel(Location at, String text, long ticks){
        TextDisplay td = at.getWorld().spawn(at, TextDisplay.class, t -> {
            t.text(LegacyComponentSerializer.legacySection().deserialize(text));
            t.setBillboard(Display.Billboard.CENTER);
            // An alpha of 180 gives a semi-transparent background.
            t.setBackgroundColor(Color.fromARGB(180, 10, 30, 60));
            t.setViewRange(0.6f);
            Transformation tr = t.getTransformation();
            tr.getScale().set(1.2f, 1.2f, 1.2f);
            t.setTransformation(tr);
        });
        // The display is removed after the given number of ticks.
        getServer().getScheduler().runTaskLater(this, td::remove, ticks);
    }

    /* =============================================================== 装置：原子の向きから結合方向 */

    @EventHandler
    public void onBondRodPlace(BlockPlaceEvent e) {
        Block b = e.getBlockPlaced();
        if (b.getType() != Material.END_ROD) return;
        if (rika == null || !rika.insideShop(b.getLocation())) return;
        // 設置の後で、隣の原子ブロックへ向きを合わせる
        schedule(() -> {
            // The block may have changed before the task runs, so it is checked again.
            if (b.getType() != Material.END_ROD) return;
            // The rod faces the first neighbour that is an atom block, tried in the order east,
            // west, north, south, and only horizontally.
            for (BlockFace f : new BlockFace[]{BlockFace.EAST, BlockFace.WEST, BlockFace.NORTH, BlockFace.SOUTH}) {
                if (!Elements.isAtomBlock(b.getRelative(f).getType())) continue;
                BlockData data = b.getBlockData();
                if (data instanceof Directional d) {
                    d.setFacing(f);
                    b.setBlockData(d, false);
                }
                return;
            }
        });
    }

    /* =============================================================== 装置：化合（設置でトリガー） */

    @EventHandler
    public void onCompoundPlace(BlockPlaceEvent e) {
        ItemStack it = e.getItemInHand();
        if (it == null || !it.hasItemMeta()) return;
        String key = it.getItemMeta().getPersistentDataContainer()
                .get(compoundKey(), PersistentDataType.STRING);
        // Items with no compound key, or with an unknown key, fall through to a normal placement.
        if (key == null) return;
        Elements.Compound c = Elements.compound(key);
        if (c == null) return;
        Block b = e.getBlockPlaced();
        World w = b.getWorld();
        Player p = e.getPlayer();
        // The replaced state is captured now because by the deferred task the block is already the
        // placed one.
        BlockState replaced = e.getBlockReplacedState();   // 置き換えられた元ブロック
        getServer().getScheduler().runTask(this, () -> applyCompound(c, b, w, p, replaced));
    }

    /** 化合物の効果をブロック b の位置で起こす */
    private void applyCompound(Elements.Compound c, Block b, World w, Player p, BlockState replaced) {
        switch (c.effect()) {
            case "water" -> {                     // 水を置く
                b.setType(Material.WATER, true);
                w.playSound(b.getLocation(), Sound.ITEM_BUCKET_EMPTY, 1f, 1f);
                w.spawnParticle(Particle.SPLASH, b.getLocation().add(0.5, 1, 0.5), 40, .4, .3, .4, .1);
                p.sendTitle("§b💧 みずが わいた！", "H₂O = すいそ2つ ＋ さんそ1つ", 5, 60, 12);
                floatLabel(b.getLocation().add(0.5, 1.6, 0.5), "§b💧 H₂O みず", 120L);
                floodPond(b);   // 池に広げる
            }
            case "extinguish" -> {                // 周りの火・たいまつ・たき火を消す
                int n = 0;
                for (int dx = -3; dx <= 3; dx++)
                    for (int dy = -2; dy <= 2; dy++)
                        for (int dz = -3; dz <= 3; dz++) {
                            Block t = b.getRelative(dx, dy, dz);
                            Material tm = t.getType();
                            // Fire and torches are removed, but campfires are only unlit so the
                            // block stays. All three count toward n.
                            if (tm == Material.FIRE) { t.setType(Material.AIR, false); n++; }
                            else if (tm == Material.TORCH || tm == Material.WALL_TORCH) {
                                t.setType(Material.AIR, false); n++;
                            } else if ((tm == Material.CAMPFIRE || tm == Material.SOUL_CAMPFIRE)
                                    && t.getBlockData() instanceof Lightable li && li.isLit()) {
                                li.setLit(false); t.setBlockData(li, false); n++;
                            }
                        }
                // The compound block is removed whether or not anything was put out.
                b.setType(Material.AIR, false);
                Location cc = b.getLocation().add(0.5, 0.5, 0.5);
                new BukkitRunnable() {   // 中心から広がる雲の輪
                    double rr = 0.5;
                    public void run() {
                        // Radius steps 0.5, 1.1, 1.7, 2.3, 2.9, 3.5, 4.1, giving 7 rings 2 ticks
                        // apart before 4.7 cancels the task.
                        if (rr > 4.5) { cancel(); return; }
                        for (int step = 0; step < 40; step++) {
                            double th = 2 * Math.PI * step / 40.0;
                            w.spawnParticle(Particle.CLOUD,
                                    cc.clone().add(Math.cos(th) * rr, 0.2, Math.sin(th) * rr), 2, .05, .05, .05, 0);
                        }
                        rr += 0.6;
                    }
                }.runTaskTimer(this, 0L, 2L);
                w.playSound(b.getLocation(), Sound.BLOCK_FIRE_EXTINGUISH, 1.4f, 1f);
                // n counts every removed fire or torch and every unlit campfire.
                p.sendActionBar(Component.text(n > 0
                        ? "§7🌫️ ひが きえた！（" + n + "か所）" : "§7🌫️ にさんかたんそ が ひろがった（ひは 無かった）"));
            }
            case "burn" -> {                      // 近くの火種を強く燃やす
                List<Block> fires = new ArrayList<>();
                // Restores the fire source the compound was placed over and counts b itself as a
                // fire, so placing onto a torch or campfire always burns.
                if (replaced != null && isFireSource(replaced.getType())) {   // 火種の上に置かれたら火種を戻す
                    b.setType(Material.AIR, false);
                    replaced.update(true, false);
                    fires.add(b);
                }
                for (int dx = -4; dx <= 4; dx++)
                    for (int dy = -3; dy <= 3; dy++)
                        for (int dz = -4; dz <= 4; dz++) {
                            Block t = b.getRelative(dx, dy, dz);
                            // Each source joins the list once, so blaze runs once per source even
                            // when b was already added above.
                            if (isFireSource(t.getType()) && !fires.contains(t)) fires.add(t);
                        }
                b.setType(Material.AIR, false);
                if (fires.isEmpty()) {            // 火種なし：燃えない
                    // レッドストーントーチが近くにあれば、火種ではないことを知らせる
                    boolean redstone = false;
                    // Only reached when no fire source exists; checks the same 9×7×9 area for
                    // redstone torches so the hint can say they are not fire.
                    for (int dx = -4; dx <= 4 && !redstone; dx++)
                        for (int dy = -3; dy <= 3 && !redstone; dy++)
                            for (int dz = -4; dz <= 4 && !redstone; dz++) {
                                Material tm = b.getRelative(dx, dy, dz).getType();
                                if (tm == Material.REDSTONE_TORCH || tm == Material.REDSTONE_WALL_TORCH) redstone = true;
                            }
                    w.spawnParticle(Particle.SMOKE, b.getLocation().add(.5, .5, .5), 20, .5, .4, .5, .01);
                    w.playSound(b.getLocation(), Sound.BLOCK_NOTE_BLOCK_BASS, 0.7f, 0.9f);
                    p.sendTitle("§7🫧 さんそだけでは もえない",
                            redstone ? "あかい トーチは でんきの どうぐ。ひでは ありません"
                                     : "たいまつを おいて、その ちかくに おいてみよう！", 5, 90, 12);
                    return;
                }
                // Once any source exists, b also blazes, so the flames show where the compound was
                // used.
                if (!fires.contains(b)) fires.add(b);
                for (Block f : fires) blaze(f);   // 火種ごとに燃え上がらせる
                w.playSound(b.getLocation(), Sound.ITEM_FIRECHARGE_USE, 1f, 1.2f);
                p.sendTitle("§6🔥 さんそで もっと よく もえた！",
                        "さんそは 自分では もえない。火を 強くする", 5, 80, 12);
                p.sendMessage("§b🫧 §fさんそ(O₂)は §e自分では もえない§f。まわりの 火を 強くする はたらき です");
                p.sendMessage("§7   ※ メタン(CH₄)は §f自分が もえて§7 別の物（CO₂ と H₂O）に かわる ——ここが ちがうところ");
            }
            case "coal" -> {                      // 石炭ブロック（まれにダイヤブロック）に変える
                // World time runs in ticks, so about 1 in 8 placements becomes diamond.
                boolean diamond = w.getTime() % 8 == 0;   // ワールド時刻が8の倍数ならダイヤ
                b.setType(diamond ? Material.DIAMOND_BLOCK : Material.COAL_BLOCK, false);
                Location cl = b.getLocation().add(0.5, 0.5, 0.5);
                w.spawnParticle(diamond ? Particle.END_ROD : Particle.LARGE_SMOKE, cl,
                        diamond ? 150 : 60, .6, .9, .6, diamond ? .15 : .02);
                w.spawnParticle(Particle.CRIT, cl, 60, .5, .6, .5, .4);
                w.playSound(b.getLocation(), diamond ? Sound.ENTITY_PLAYER_LEVELUP : Sound.BLOCK_STONE_PLACE,
                        1.4f, diamond ? 1.6f : 1f);
                if (diamond) w.playSound(b.getLocation(), Sound.BLOCK_AMETHYST_BLOCK_CHIME, 1.4f, 1.2f);
                p.sendActionBar(Component.text(diamond
                        ? "§b💎 ダイヤに なった！ せきたんと おなじ たんそ です"
                        : "§7⚫ せきたんに なった（ダイヤも おなじ たんそ）"));
            }
            case "gas" -> {                       // 近くに火種があればメタンが燃える
                boolean fire = false;
                // The search stops at the first fire source found within 5 blocks across and 3
                // vertically.
                for (int dx = -5; dx <= 5 && !fire; dx++)
                    for (int dy = -3; dy <= 3 && !fire; dy++)
                        for (int dz = -5; dz <= 5 && !fire; dz++)
                            if (isFireSource(b.getRelative(dx, dy, dz).getType())) fire = true;
                b.setType(Material.AIR, false);
                if (!fire) {
                    w.spawnParticle(Particle.CLOUD, b.getLocation().add(.5, .6, .5), 60, 1, .6, 1, .01);
                    w.playSound(b.getLocation(), Sound.BLOCK_FIRE_EXTINGUISH, 0.8f, 1.6f);
                    p.sendTitle("§7🔥 ガスが たまった", "ひが ないと もえません。たき火の そばに おいてみよう", 5, 90, 12);
                    return;
                }
                blaze(b);
                // 炎を3回に分けて吹き上げる
                for (int k = 0; k < 3; k++) {
                    int kk = k;
                    getServer().getScheduler().runTaskLater(this, () ->
                            w.spawnParticle(Particle.FLAME, b.getLocation().add(.5, 2 + kk * 1.5, .5),
                                    150, .8, .8, .8, .12), 4L * k);
                }
                w.playSound(b.getLocation(), Sound.ENTITY_BLAZE_SHOOT, 1.5f, 0.6f);
                p.sendTitle("§6🔥 メタンが もえた！", "CH₄ ＋ O₂ → CO₂ ＋ H₂O に かわった", 5, 90, 12);
                p.sendMessage("§6🔥 §fメタンは §e自分が もえる §fガス。もえて §b二酸化炭素（CO₂）§f と §b水（H₂O）§f に かわりました");
                p.sendMessage("§7   ※ さんそ(O₂)は 自分では もえない。まわりの 火を 強くするだけ ——ここが ちがうところ");
                // 燃えてできた CO₂ と H₂O を渡す
                Elements.Compound co2 = Elements.compound("co2");
                Elements.Compound h2o = Elements.compound("water");
                // Each product is given only if its compound is defined.
                if (co2 != null) giveCompound(p, co2, 2);
                if (h2o != null) giveCompound(p, h2o, 2);
            }
            case "glass" -> {                     // ガラスに変える
                // 周りの水を押しのけ、外側をガラスの壁にする
                int pushed = 0;
                for (int dx = -2; dx <= 2; dx++)
                    for (int dy = -1; dy <= 2; dy++)
                        for (int dz = -2; dz <= 2; dz++) {
                            Block t = b.getRelative(dx, dy, dz);
                            // Inside a 5×4×5 box, the outer x/z ring and the bottom and top layers
                            // count as shell. Water there becomes glass, and water inside becomes
                            // air, leaving a dry tunnel. Both kinds are counted.
                            boolean shell = Math.abs(dx) == 2 || Math.abs(dz) == 2 || dy == -1 || dy == 2;
                            if (t.getType() == Material.WATER) { t.setType(shell ? Material.GLASS : Material.AIR, false); pushed++; }
                        }
                b.setType(Material.GLASS, false);
                Location gc = b.getLocation().add(0.5, 0.5, 0.5);
                w.spawnParticle(Particle.END_ROD, gc, 150, 1.5, 1.2, 1.5, 0.05);
                w.playSound(b.getLocation(), Sound.BLOCK_GLASS_PLACE, 1.4f, 1.2f);
                w.playSound(b.getLocation(), Sound.BLOCK_BEACON_ACTIVATE, 0.8f, 1.6f);
                p.sendTitle("§b🪟 ガラスに なった！", pushed > 0 ? "水を おしのけて トンネルに なりました" : "すなを やくと ガラスに なる、と おなじ", 5, 70, 12);
            }
            case "melt" -> {                      // 塩を記録し、周りの雪と氷を溶かす
                addSalt(b.getLocation());
                b.setType(Material.AIR, false);
                Location mc = b.getLocation().add(0.5, 0.5, 0.5);
                new BukkitRunnable() {   // 中心から輪を広げながら溶かす
                    int r = 1;
                    public void run() {
                        // Rings r = 1 to 5, one every 3 ticks, so the melt spreads outward over
                        // about 15 ticks.
                        if (r > SALT_R) { cancel(); return; }
                        int n = 0;
                        for (int dx = -r; dx <= r; dx++)
                            for (int dy = -SALT_H; dy <= SALT_H; dy++)
                                for (int dz = -r; dz <= r; dz++) {
                                    // Only the square ring at Chebyshev distance r is touched each
                                    // run. For r = 1 that is 8 columns across 5 layers; the centre
                                    // block was already cleared.
                                    if (Math.max(Math.abs(dx), Math.abs(dz)) != r) continue;   // リング縁だけ
                                    Block t = b.getRelative(dx, dy, dz);
                                    Material tm = t.getType();
                                    if (tm == Material.SNOW || tm == Material.SNOW_BLOCK || tm == Material.POWDER_SNOW) {
                                        t.setType(Material.AIR, false); n++;
                                    } else if (tm == Material.ICE || tm == Material.PACKED_ICE
                                            || tm == Material.BLUE_ICE || tm == Material.FROSTED_ICE) {
                                        t.setType(Material.WATER, false); n++;
                                    }
                                }
                        w.spawnParticle(Particle.SPLASH, mc, 40, r * 0.7, 0.4, r * 0.7, 0.05);
                        if (n > 0) w.playSound(mc, Sound.BLOCK_SNOW_BREAK, 1.2f, 1.4f);
                        r++;
                    }
                }.runTaskTimer(this, 0L, 3L);
                p.sendTitle("§f🧂 しおで ゆきが とける！", "ここは もう こおらない", 5, 70, 12);
                // Shown only while salted holds at most one entry, so the explanation is not
                // repeated for every salt.
                if (salted.size() <= 1) {   // 塩が1つ以下のときだけ説明する
                    p.sendMessage("§f🧂 しおは あたためて いません。§b「こおる おんど」を さげて います。");
                    p.sendMessage("§7ひは あたためる だけ。たいまつを けすと また こおる —— くらべて みよう。");
                }
            }
            case "fertilize" -> {                 // 近くの作物を一気に育てる
                b.setType(Material.AIR, false);
                int grown = 0;
                for (int dx = -4; dx <= 4; dx++)
                    for (int dy = -2; dy <= 2; dy++)
                        for (int dz = -4; dz <= 4; dz++) {
                            Block t = b.getRelative(dx, dy, dz);
                            BlockData bd = t.getBlockData();
                            // Only crops below full age are raised and counted, so a field that is
                            // already mature gives grown = 0 and the hint text.
                            if (bd instanceof org.bukkit.block.data.Ageable ag && ag.getAge() < ag.getMaximumAge()) {
                                ag.setAge(ag.getMaximumAge());      // 成長段階を最大まで一気に進める
                                t.setBlockData(ag, false);
                                w.spawnParticle(Particle.HAPPY_VILLAGER, t.getLocation().add(.5, .8, .5), 12, .3, .3, .3, 0);
                                grown++;
                            }
                        }
                Location fc = b.getLocation().add(0.5, 0.8, 0.5);
                w.spawnParticle(Particle.HAPPY_VILLAGER, fc, 150, 2.5, 1, 2.5, 0);
                w.spawnParticle(Particle.COMPOSTER, fc, 60, 2, .8, 2, 0);
                w.playSound(b.getLocation(), Sound.ITEM_BONE_MEAL_USE, 1.4f, 1f);
                p.sendTitle("§a🌱 さくもつが そだった！",
                        grown > 0 ? grown + "つ そだちました（ちっそ ひりょう）" : "はたけの そばに おいてみよう", 5, 70, 12);
            }
            default -> {}
        }
    }

    /** ルビ記法（「｜」と「《…》」）を取り除いた文字列を返す。null なら空文字 */
    static String plainJa(String s) {
        // Example: "漢字《かんじ》" becomes "漢字". Each 《…》 group is removed up to the first closing 》.
        return s == null ? "" : s.replace("｜", "").replaceAll("《[^》]*》", "");
    }

    /** 先頭の保留を返す（なければ null） */
    Pending nextPending() { return rikaPending.isEmpty() ? null : rikaPending.get(0); }

    // プレイヤーがレバーを倒した時：保留中の机なら結果を見せる
    @EventHandler
    public void onLeverFlip(PlayerInteractEvent e) {
        // Only right-clicks on a block can flip a lever; other actions are ignored.
        if (e.getAction() != Action.RIGHT_CLICK_BLOCK) return;
        Block b = e.getClickedBlock();
        if (b == null || b.getType() != Material.LEVER) return;
        // レバー座標で保留を探す
        Pending hitP = null;
        for (Pending p : rikaPending) {
            // A lever matches only on all three coordinates plus the world name.
            if (p.lvx() == b.getX() && p.lvy() == b.getY() && p.lvz() == b.getZ()
                    && p.world().equals(b.getWorld().getName())) { hitP = p; break; }
        }
        // 保留のないレバーは操作済みとして記録する
        if (hitP == null) { noteRikaOperated(e.getPlayer(), b.getLocation()); return; }
        final Pending pd = hitP;
        // Removed and saved before the delayed reveal, so a second click on the same lever within
        // the 2-tick delay finds no pending entry and is recorded as operated instead.
        rikaPending.remove(pd);
        saveRikaPending();
        // Reveals 2 ticks later rather than inside the event handler.
        getServer().getScheduler().runTaskLater(this, () -> {
            rika.revealBench(b.getWorld(), pd.lamps(), new int[]{pd.mx(), pd.my(), pd.mz()},
                    new int[]{pd.sx(), pd.sy(), pd.sz()}, pd.idx(), pd.label(), pd.guessLabel(),
                    "", pd.hit(), pd.lights());
            if (!pd.hit() && pd.why() != null && !pd.why().isEmpty())
                e.getPlayer().sendMessage("§e" + pd.why().replace("｜", "").replaceAll("《[^》]*》", ""));
            // Only correct guesses count toward the batch total; it is saved again below with the
            // shrunken list.
            if (pd.hit()) rikaBatchHits++;
            saveRikaPending();
            // Counted after the removal, so the last lever gives 0 and takes the completion
            // branch.
            int left = rikaPending.size();
            if (left > 0)
                e.getPlayer().sendMessage("§7のこり " + left + "だい");
            else {
                // すべて確かめたら、少し遅れて完了を知らせる
                Player pl2 = e.getPlayer();
                pl2.playSound(pl2.getLocation(), Sound.ENTITY_PLAYER_LEVELUP, .9f, 1.5f);
                // The title comes 70 ticks (3.5 s) after the level-up sound.
                getServer().getScheduler().runTaskLater(this, () -> {
                    pl2.sendTitle("§a✅ ぜんぶ たしかめた！", "タブレットに もどろう", 5, 70, 15);
                    pl2.playSound(pl2.getLocation(), Sound.UI_TOAST_CHALLENGE_COMPLETE, 1f, 1f);
                }, 70L);
            }
        }, 2L);
    }

    /** 保留のない レバー：そばの 台（rikaRecent）を 動かした ことに する。 */
    void noteRikaOperated(Player p, Location at) {
        int i = nearRecent(at);
        if (i < 0 || !rikaOperated.add(i)) return;
        saveRikaRecent();
        rikaTried(p);
    }

    /** 動かした 台の 数を 知らせ、ぜんぶ なら しめくくる。 */
    private void rikaTried(Player p) {
        int left = 0;
        for (int i = 0; i < rikaRecent.size(); i++) if (!rikaOperated.contains(i)) left++;
        p.playSound(p.getLocation(), Sound.BLOCK_NOTE_BLOCK_CHIME, 0.8f, 1.3f);
        if (left > 0) { p.sendMessage("§a🔬 ためした！ §7のこり " + left + "だい"); return; }
        p.sendTitle("§a✅ ぜんぶ ためした！", "タブレットに もどろう", 5, 70, 15);
        p.playSound(p.getLocation(), Sound.UI_TOAST_CHALLENGE_COMPLETE, 1f, 1f);
    }

    /** at から 5 ブロック以内で いちばん 近い rikaRecent の 番号（なければ -1）。 */
    private int nearRecent(Location at) {
        int best = -1;
        double bd = 5 * 5 + 0.5;
        for (int i = 0; i < rikaRecent.size(); i++) {
            Location r = rikaRecent.get(i);
            if (r.getWorld() == null || !r.getWorld().equals(at.getWorld())) continue;
            double d = r.distanceSquared(at);
            if (d < bd) { bd = d; best = i; }
        }
        return best;
    }

    /** at の まわり（よこ r・たて ±1）で いちばん はじめに 見つかった m の ブロック。 */
    private static Block nearBlock(Location at, int r, Material m) {
        for (int dy = -1; dy <= 1; dy++)
            for (int dx = -r; dx <= r; dx++)
                for (int dz = -r; dz <= r; dz++) {
                    Block b = at.getBlock().getRelative(dx, dy, dz);
                    if (b.getType() == m) return b;
                }
        return null;
    }

  /** 魔法の斧でブロックを折ったら 木まるごと消す。 */
  @EventHandler(priority = org.bukkit.event.EventPriority.HIGHEST, ignoreCancelled = true)
  public void onMagicAxe(org.bukkit.event.block.BlockBreakEvent e) {
    org.bukkit.entity.Player p = e.getPlayer();
    org.bukkit.inventory.ItemStack held = p.getInventory().getItemInMainHand();
    org.bukkit.inventory.meta.ItemMeta im = held.getItemMeta();
    // Only an item carrying the magic axe byte flag triggers this; since cancelled breaks are
    // ignored, a break stopped by another handler never fells a tree.
    if (im == null
        || !im.getPersistentDataContainer().has(MAGIC_AXE_KEY(), org.bukkit.persistence.PersistentDataType.BYTE))
      return;
    MagicAxe.Fell f = MagicAxe.collect(e.getBlock());
    if (f == null)
      return;
    if (f.notNatural()) {
      p.sendActionBar(net.kyori.adventure.text.Component
          .text("§e✨ しぜんに はえた 木だけ 消せます §7（じぶんで 建てた ものは 消えません）"));
      return; // キャンセルしない → ブロックは ふつうに 折れる
    }
    if (f.tooBig()) {
      p.sendActionBar(net.kyori.adventure.text.Component.text("§e✨ おおきすぎて まとめて 消せません §7（512 ブロックまで）"));
      return;
    }
    MagicAxe.apply(f);
    // Saved at once so the undo still works if the server stops.
    MagicUndo.TOOLS.save(getDataFolder()); // もどせるように すぐ 保存
    // Only drops of the broken block are turned off; the break itself goes ahead.
    e.setDropItems(false); // アイテムは 落とさない
    p.sendActionBar(net.kyori.adventure.text.Component.text("§a✨ 木を まるごと 消しました §7（" + f.blocks().size()
        + " ブロック） §8↩ しゃがんで 右クリックで もどせる"));
  }

  /**
   * しゃがんで 右クリック: まほうの オノ（TOOLS）、たねまき機・レールの 杖（ITEMS）の さいごの ひとふりを もどす。
   * ふつうの 右クリックでは たねまき機・レールの 杖の プログラムを うごかす。
   */
  @EventHandler
  public void onMagicToolClick(PlayerInteractEvent e) {
    if (e.getHand() != EquipmentSlot.HAND
        || (e.getAction() != Action.RIGHT_CLICK_AIR && e.getAction() != Action.RIGHT_CLICK_BLOCK)) return;
    Player p = e.getPlayer();
    ItemStack held = p.getInventory().getItemInMainHand();
    ItemMeta im = held.getItemMeta();
    if (im == null) return;
    ProgItem.Kind kind = ProgItem.kind(held, PROG_ITEM_KIND_KEY());
    MagicUndo ledger = kind != null ? MagicUndo.ITEMS
        : im.getPersistentDataContainer().has(MAGIC_AXE_KEY(), PersistentDataType.BYTE) ? MagicUndo.TOOLS : null;
    if (ledger == null || (!p.isSneaking() && kind == null)) return;
    e.setCancelled(true);
    if (!p.isSneaking()) { useProgItem(p, held, kind); return; }
    int n = ledger.undo();
    ledger.save(getDataFolder());
    p.sendActionBar(Component.text(n > 0 ? "§a↩ もとに もどしました §7（" + n + " ブロック）" : "§7↩ もどす ものは ありません"));
    if (n > 0) p.playSound(p.getLocation(), Sound.BLOCK_AMETHYST_BLOCK_CHIME, 1f, 0.8f);
  }

  /** たねまき機・レールの 杖を ふる: のせた プログラムを 2マス前から 向きに あわせて 置き、ITEMS の 台帳に のこす。 */
  private void useProgItem(Player p, ItemStack held, ProgItem.Kind kind) {
    String json = ProgItem.program(held, PROG_ITEM_KEY());
    String hand = null;
    if (ProgItem.usesHand(json)) {
      ItemStack off = p.getInventory().getItemInOffHand();
      if (off.getType().isAir()) { p.sendActionBar(Component.text("§e" + kind.icon + " 左手に まく ものを もってください")); return; }
      hand = off.getType().name();
    }
    ProgItem.Plan plan = ProgItem.plan(json, hand);
    Location start = ProgHere.homeFor(p);
    int rot = ProgHere.rotOf(p.getLocation().getYaw());
    String why = plan.error() != null ? plan.error() : ProgItem.check(kind, plan.built(), start, rot, p.getLocation());
    if (why != null) { p.sendActionBar(Component.text("§e" + kind.icon + " " + why)); return; }
    World w = start.getWorld();
    List<int[]> tills = ProgItem.tillCells(plan.built(), start, rot);
    Map<Block, String> put = new LinkedHashMap<>();
    for (var b : plan.built().blocks.entrySet()) {
      int[] c = ProgItem.world(b.getKey(), start, rot, 0);
      put.put(w.getBlockAt(c[0], c[1], c[2]), b.getValue());
    }
    MagicUndo.ITEMS.start(w, kind.id);
    for (int[] c : tills) MagicUndo.ITEMS.note(w.getBlockAt(c[0], c[1], c[2]));
    for (Block b : put.keySet()) MagicUndo.ITEMS.note(b);
    // tillCells lists each tilled cell followed by the one under it.
    for (int i = 0; i < tills.size(); i += 2) ProgRun.till(w, tills.get(i)[0], tills.get(i)[1], tills.get(i)[2]);
    // Placed without physics first, so a rail never drops before the stone under it is in.
    for (var b : put.entrySet()) {
      BlockData bd = ProgRun.blockData(b.getValue());
      if (bd != null) b.getKey().setBlockData(bd, false);
      else { Material m = ProgRun.material(b.getValue()); if (m != null) b.getKey().setType(m, false); }
    }
    for (Block b : put.keySet()) if (Tag.RAILS.isTagged(b.getType())) b.setBlockData(b.getBlockData(), true);
    MagicUndo.ITEMS.save(getDataFolder());
    p.playSound(p.getLocation(), Sound.BLOCK_AMETHYST_BLOCK_CHIME, 1f, 1.3f);
    p.sendActionBar(Component.text("§a" + kind.icon + " " + ProgItem.changes(plan.built())
        + " マス §8↩ しゃがんで 右クリックで もどせる"));
  }

  /**
   * エージェント広場（prog:5:2）では ブロックを こわせない。
   * ただし いまの おだいが 空気を おく もので、つくる範囲の 中なら こわせる（アイテムは 落とさない）。
   */
  @EventHandler
  public void onProgBreak(org.bukkit.event.block.BlockBreakEvent e) {
    if (progTown == null || !progTown.inside(e.getBlock().getLocation(), "prog:5:2"))
      return;
    ProgQuests.Task t = progTask();
    // Breaking is allowed only when the current task places air and the block is in the build
    // area; otherwise it is cancelled.
    if (t == null || !ProgIR.placesAir(t.answer())
        || !progTown.inBuildArea("prog:5:2", e.getBlock().getLocation())) {
      e.setCancelled(true);
      e.getPlayer().sendActionBar(net.kyori.adventure.text.Component
          .text("§bここは エージェント広場です — §eエージェント§b に つくらせましょう"));
      return;
    }
    // No drops, so blocks cannot be collected from the square.
    e.setDropItems(false);
    e.getPlayer().sendActionBar(net.kyori.adventure.text.Component
        .text("§b中を たしかめても だいじょうぶです — §e▶ うごかす§b で もとどおりに なります"));
  }

  /** 畑の家の中か 耕した土の上に 作物を植えたら 知らせて、少し 育てておく。 */
  @EventHandler(ignoreCancelled = true)
  public void onFarmPlant(org.bukkit.event.block.BlockPlaceEvent e) {
    if (farm == null)
      return;
    boolean home = farm.inside(e.getBlock().getLocation());
    // 畑の家の外では 耕した土の上だけ
    if (!home && e.getBlock().getRelative(0, -1, 0).getType() != org.bukkit.Material.FARMLAND)
      return;
    Farm.Plant pl = Farm.plantOf(e.getItemInHand().getType());
    if (pl == null)
      return;
    org.bukkit.entity.Player p = e.getPlayer();
    // The ｜, 《 and 》 marks are removed from the plant name before it is shown.
    p.sendTitle("§a🌱 " + pl.icon() + " " + pl.name().replaceAll("[｜《》]", "") + " を うえました！",
        home ? "§fそだつのは §eつぎの 日§f です" : "§fそだつまで §eまってください", 3, 40, 10);
    if (home)
      markMission(4);
    p.playSound(p.getLocation(), org.bukkit.Sound.BLOCK_CROP_BREAK, 1.0f, 1.4f);
    // 置かれた つぎの tick に 成長段階を 最大の 1/3 まで すすめる
    org.bukkit.block.Block nb = e.getBlock();
    // The age is changed one tick later, after the placement has finished.
    getServer().getScheduler().runTask(this, () -> {
      org.bukkit.block.data.BlockData bd = nb.getBlockData();
      if (bd instanceof org.bukkit.block.data.Ageable ag) {
        // A third of the maximum age, at least 1: max 7 gives 2, max 3 gives 1, max 2 gives 1.
        int want = Math.max(1, ag.getMaximumAge() / 3);
        // This never lowers a crop that is already older.
        if (ag.getAge() >= want)
          return; // もう そこまで 育っている
        ag.setAge(want);
        // false applies the new age without a physics update.
        nb.setBlockData(ag, false);
      }
    });
  }

  /** エージェント広場（prog:5:2）には プレイヤーが じぶんで ブロックを おけない。 */
  @EventHandler
  public void onProgPlace(org.bukkit.event.block.BlockPlaceEvent e) {
    if (progTown == null || !progTown.inside(e.getBlock().getLocation(), "prog:5:2"))
      return;
    e.setCancelled(true);
    e.getPlayer().sendActionBar(net.kyori.adventure.text.Component
        .text("§bここは エージェント広場です — §eブロックを おく めいれい§b を つかいましょう"));
  }

  /** わくの中では プログラムで つかえない ブロックを おかせない。 */
  @EventHandler
  public void onProgFramePlace(org.bukkit.event.block.BlockPlaceEvent e) {
    if (progFrame == null || !ProgFrame.restricting())
      return;
    if (!progFrame.inside(e.getBlock().getLocation()))
      return;
    if (ProgFrame.handPlaceable(e.getBlock().getType()))
      return;
    e.setCancelled(true);
    e.getPlayer().sendActionBar(net.kyori.adventure.text.Component
        .text("§c🚫 この ブロックは プログラムに できないので、わくの 中では つかえません"));
    e.getPlayer().playSound(e.getPlayer().getLocation(), org.bukkit.Sound.BLOCK_NOTE_BLOCK_BASS, 0.6f, 0.9f);
  }

  /** わくの 備品は こわせない。 */
  @EventHandler
  public void onProgFrameBreak(org.bukkit.event.block.BlockBreakEvent e) {
    if (progFrame == null || !progFrame.isFixture(e.getBlock()))
      return;
    e.setCancelled(true);
    e.getPlayer().sendActionBar(net.kyori.adventure.text.Component
        .text("§bここは わくの一部なので こわせません"));
  }

  /** 手もちの だいじでない マス（いま もっている マス → ほかの 9マス）。なければ -1。 */
  private int plainHotbarSlot(org.bukkit.inventory.PlayerInventory inv) {
    // The held slot is preferred; -1 means all nine hotbar slots are precious.
    int held = inv.getHeldItemSlot();
    if (!precious(inv.getItem(held)))
      return held;
    for (int i = 0; i < 9; i++)
      if (!precious(inv.getItem(i)))
        return i;
    return -1;
  }

  /**
   * 棚の 見本ブロックを 右クリックしたら、その ブロックを 手に もたせて 道具ばこにも 入れる。
   * 手もちに 同じ ブロックが あれば その マスを えらぶだけ。
   */
  @EventHandler
  public void onProgShelfClick(org.bukkit.event.player.PlayerInteractEvent e) {
    if (progFrame == null || e.getClickedBlock() == null)
      return;
    if (!progFrame.isShelfSample(e.getClickedBlock()))
      return;
    if (e.getAction() != org.bukkit.event.block.Action.RIGHT_CLICK_BLOCK)
      return;
    // Cancelling stops the normal interaction with the sample block.
    e.setCancelled(true);
    org.bukkit.Material m = e.getClickedBlock().getType();
    var p = e.getPlayer();
    org.bukkit.inventory.PlayerInventory inv = p.getInventory();
    // 手もちの 9マスから 同じ ブロックと さいしょの から マスを さがす
    int slot = -1, empty = -1;
    // The loop stops at the first match, but empty is only used when there is no match, so this is
    // enough.
    for (int i = 0; i < 9; i++) {
      var it = inv.getItem(i);
      if (it != null && it.getType() == m) {
        slot = i;
        break;
      }
      if (empty < 0 && (it == null || it.getType() == org.bukkit.Material.AIR))
        empty = i;
    }
    if (slot < 0) { // 手もちに無ければ補充する
      // Choice order: a hotbar item of the same type, an empty slot, a slot that is not precious
      // (its item is replaced), then giveToHandAt.
      slot = (empty >= 0) ? empty : plainHotbarSlot(inv);
      if (slot < 0)
        slot = giveToHandAt(p, new org.bukkit.inventory.ItemStack(m, 64), java.util.Set.of());
      else
        inv.setItem(slot, new org.bukkit.inventory.ItemStack(m, 64));
    }
    inv.setHeldItemSlot(slot);
    // 道具ばこに まだ なければ 1スタック 入れる
    String note = "道具ばこにも 入れました";
    org.bukkit.block.Block cb = progFrame.toolChest();
    if (cb != null && cb.getState() instanceof org.bukkit.block.Container box) {
      // Any amount of the block already counts as present.
      if (box.getInventory().contains(m)) {
        note = "道具ばこに もう あります";
      } else {
        var left = box.getInventory().addItem(new org.bukkit.inventory.ItemStack(m, 64));
        // addItem returns what did not fit, so a partial add also shows the full note.
        if (!left.isEmpty())
          note = "§c道具ばこが いっぱい§f（いらない ブロックを だしてください）";
      }
    }
    p.sendActionBar(net.kyori.adventure.text.Component.text("§a🎨 てに もちました — §f" + note));
    p.playSound(p.getLocation(), org.bukkit.Sound.ENTITY_ITEM_PICKUP, 0.7f, 1.4f);
  }

  /** 畑の家の 備品・ラボ・順番待ちの 台の まわりは こわせない。 */
  @EventHandler
  public void onLabBreak(org.bukkit.event.block.BlockBreakEvent e) {
    // Farm fixtures are checked first so they get the chest hint, not the lever hint.
    if (farmFixture(e.getBlock())) {
      e.setCancelled(true);
      e.getPlayer().sendActionBar(net.kyori.adventure.text.Component
          .text("§aこれは こわせません — チェストは §e右クリック§a で ひらきましょう"));
      return;
    }
    if (!rika.insideLab(e.getBlock().getLocation()) && !nearPendingBench(e.getBlock().getLocation()))
      return;
    e.setCancelled(true);
    e.getPlayer().sendActionBar(net.kyori.adventure.text.Component
        .text("§bここは こわせません — レバーは §e右クリック§b で ひきましょう"));
  }

  /** 畑の家の中の チェストと オークの看板。 */
  private boolean farmFixture(org.bukkit.block.Block b) {
    if (farm == null || !farm.inside(b.getLocation()))
      return false;
    var m = b.getType();
    return m == org.bukkit.Material.CHEST || m == org.bukkit.Material.OAK_SIGN
        || m == org.bukkit.Material.OAK_WALL_SIGN;
  }

  /** 順番待ちの 台の レバーの まわり（X ±8・Z ±4・Y -8〜+5）か。 */
  private boolean nearPendingBench(org.bukkit.Location at) {
    for (Pending p : rikaPending) {
      // Worlds are compared by name; for a lever at y=64 the protected heights are 56 to 69.
      if (p.world().equals(at.getWorld().getName())
          && Math.abs(at.getBlockX() - p.lvx()) <= 8 && Math.abs(at.getBlockZ() - p.lvz()) <= 4
          && at.getBlockY() >= p.lvy() - 8 && at.getBlockY() <= p.lvy() + 5)
        return true;
    }
    return false;
  }

  /** ラボ・お店・順番待ちの 台・畑の家の 備品は 爆発でも こわれない。 */
  @EventHandler
  public void onExplode(org.bukkit.event.entity.EntityExplodeEvent e) {
    // Removing blocks from the list keeps them from being destroyed; onBlockExplode applies the
    // same rule.
    e.blockList().removeIf(b -> rika.insideLab(b.getLocation()) || rika.insideShop(b.getLocation())
        || nearPendingBench(b.getLocation()) || farmFixture(b));
  }

  @EventHandler
  public void onBlockExplode(org.bukkit.event.block.BlockExplodeEvent e) {
    e.blockList().removeIf(b -> rika.insideLab(b.getLocation()) || rika.insideShop(b.getLocation())
        || nearPendingBench(b.getLocation()) || farmFixture(b));
  }

  /** リカの 案内：つぎの 台や 見つけた 看板に ビーコンを 出し、近づいたら 声を かける。 */
  private void startRikaGuide() {
    // Starts after 40 ticks, then runs every 10 ticks, which is about twice a second.
    getServer().getScheduler().runTaskTimer(this, () -> {
      // Only the first online player is guided.
      org.bukkit.entity.Player pl = org.bukkit.Bukkit.getOnlinePlayers().stream().findFirst().orElse(null);
      if (pl == null)
        return;
      Pending p = nextPending();
      // While anything is pending, only that bench is guided and found spots are ignored.
      if (p != null) { // 順番待ちが あれば その 台だけを 案内する
        org.bukkit.World w = org.bukkit.Bukkit.getWorld(p.world());
        if (w == null || !pl.getWorld().equals(w))
          return;
        // A level 5 bench with a nonzero sy is guided by its sign position; every other bench is
        // guided by its lever position.
        org.bukkit.Location at = p.level() == 5 && p.sy() != 0
            ? new org.bukkit.Location(w, p.sx(), p.sy(), p.sz())
            : new org.bukkit.Location(w, p.lvx(), p.lvy(), p.lvz());
        // Squared distances avoid a square root: 60 * 60 = 3600 means within 60 blocks.
        if (pl.getLocation().distanceSquared(at) > 60 * 60)
          return;
        rika.guideBeacon(at);
        return;
      }
      // 60 ブロック以内の 見つけた 場所：まだ 操作していない 看板に ビーコン、5 ブロック以内なら 見つけたことにする
      for (int i = 0; i < rikaRecent.size(); i++) {
        org.bukkit.Location at = rikaRecent.get(i);
        if (at.getWorld() == null || !pl.getWorld().equals(at.getWorld()))
          continue;
        double d2 = pl.getLocation().distanceSquared(at);
        if (d2 > 60 * 60)
          continue;
        // The index i is shared by rikaRecent, rikaOperated and rikaRecentSigns, so the three
        // lists must stay in the same order; the sign list may be shorter, and a missing or null
        // entry just gets no beacon.
        if (!rikaOperated.contains(i) && i < rikaRecentSigns.size()) {
          int[] sg = rikaRecentSigns.get(i);
          if (sg != null)
            rika.guideBeacon(new org.bukkit.Location(at.getWorld(), sg[0], sg[1], sg[2]));
        }
        // 5 * 5 = 25, so a spot counts as found once the player is within 5 blocks.
        if (d2 <= 5 * 5 && !rikaOperated.contains(i))
          noteRikaObserved(pl, i);
      }
      if (rika.insideLab(pl.getLocation())) {
        forgetFarObservations(pl.getLocation());
        promptNearbyOperable(pl);
        if (rikaRecent.isEmpty())
          observeNearbyBench(pl);
      }
    }, 40L, 10L);
  }

  /** 台に 近づいた：はじめてなら 何を するか 知らせる。レバーの ない 台は 見れば おしまい。 */
  void noteRikaObserved(Player p, int idx) {
    if (idx >= rikaRecent.size() || !rikaObserved.add(idx)) return;
    if (nearBlock(rikaRecent.get(idx), 4, Material.LEVER) != null) {
      p.sendMessage("§b🔬 §eレバー§b を 右クリックして うごかして みよう");
      return;
    }
    p.sendMessage("§b🔬 よく 見て、ちがいを さがそう");
    rikaOperated.add(idx);
    saveRikaRecent();
    rikaTried(p);
  }

  /** 8 ブロックより はなれた 台の「近づいた」を わすれる（もどって きたら また 知らせる）。 */
  void forgetFarObservations(Location playerLoc) {
    rikaObserved.removeIf(i -> i >= rikaRecent.size() || !playerLoc.getWorld().equals(rikaRecent.get(i).getWorld())
        || rikaRecent.get(i).distanceSquared(playerLoc) > 8 * 8);
  }

  /** まだ 動かして いない 台の レバーの そばなら アクションバーで 知らせる。 */
  void promptNearbyOperable(Player p) {
    Block lever = nearBlock(p.getLocation(), 2, Material.LEVER);
    if (lever == null) return;
    int i = nearRecent(lever.getLocation());
    if (i >= 0 && !rikaOperated.contains(i))
      p.sendActionBar(Component.text("§e🎚 レバーを 右クリックで うごかせるよ"));
  }

  /** そばの 台の かんばん（たしかめた けっか）を アクションバーに 出す。 */
  void observeNearbyBench(Player p) {
    Block b = nearBlock(p.getLocation(), 2, Material.DARK_OAK_SIGN);
    if (b == null || !(b.getState() instanceof org.bukkit.block.Sign sign)) return;
    StringBuilder sb = new StringBuilder();
    for (String line : sign.getSide(org.bukkit.block.sign.Side.FRONT).getLines())
      if (!line.isBlank()) sb.append(sb.length() > 0 ? " §7/ §f" : "§f").append(line);
    if (sb.length() > 0) p.sendActionBar(Component.text(sb.toString()));
  }

  private File rikaPendingFile() {
    return dataFile("rikapending.dat");
  }

  /** 順番待ちを タブ区切りで 保存する（1行目は バッチの 集計）。 */
  void saveRikaPending() {
    try {
      if (!getDataFolder().exists())
        getDataFolder().mkdirs();
      StringBuilder sb = new StringBuilder();
      // The header row "#", total, hits is read back by loadRikaPending.
      sb.append("#\t").append(rikaBatchTotal).append('\t').append(rikaBatchHits).append('\n');
      for (Pending p : rikaPending) {
        // ランプは x,y,z[,n] を / で つなぐ
        StringBuilder lm = new StringBuilder();
        for (int[] l : p.lamps()) {
          if (lm.length() > 0)
            lm.append('/');
          lm.append(l[0]).append(',').append(l[1]).append(',').append(l[2]);
          if (l.length >= 4)
            lm.append(',').append(l[3]);
        }
        // Fields are split on tabs and rows on newlines when loaded, so labels, why and world must
        // contain neither.
        sb.append(String.join("\t", String.valueOf(p.level()), String.valueOf(p.idx()), p.label(),
            p.guessLabel(), String.valueOf(p.hit()), String.valueOf(p.lights()), p.why(), p.world(),
            String.valueOf(p.lvx()), String.valueOf(p.lvy()), String.valueOf(p.lvz()),
            String.valueOf(p.sx()), String.valueOf(p.sy()), String.valueOf(p.sz()), String.valueOf(p.mx()),
            String.valueOf(p.my()), String.valueOf(p.mz()), lm.toString())).append('\n');
      }
      Files.writeString(rikaPendingFile().toPath(), sb.toString());
    } catch (Exception e) {
      getLogger().warning("could not save rika pending: " + e);
    }
  }

  private void loadRikaPending() {
    try {
      File f = rikaPendingFile();
      if (!f.exists())
        return;
      for (String line : Files.readString(f.toPath()).split("\n")) {
        // The -1 limit keeps trailing empty fields, so a row with no lamps still has 18 columns.
        String[] c = line.split("\t", -1);
        if (c.length >= 3 && "#".equals(c[0])) {
          try {
            rikaBatchTotal = Integer.parseInt(c[1]);
            rikaBatchHits = Integer.parseInt(c[2]);
          } catch (NumberFormatException ignore) {
          }
        } else if (c.length >= 18) {
          List<int[]> lamps = new ArrayList<>();
          if (!c[17].isEmpty()) {
            for (String l : c[17].split("/")) {
              String[] xs = l.split(",");
              // Lamp entries with other than 3 or 4 numbers are dropped.
              if (xs.length == 3)
                lamps.add(new int[] { Integer.parseInt(xs[0]), Integer.parseInt(xs[1]),
                    Integer.parseInt(xs[2]) });
              else if (xs.length == 4)
                lamps.add(new int[] { Integer.parseInt(xs[0]), Integer.parseInt(xs[1]),
                    Integer.parseInt(xs[2]), Integer.parseInt(xs[3]) });
            }
          }
          // Rows are appended to whatever rikaPending already holds.
          rikaPending.add(new Pending(Integer.parseInt(c[0]), Integer.parseInt(c[1]), c[2], c[3],
              Boolean.parseBoolean(c[4]), Boolean.parseBoolean(c[5]), c[6], c[7], Integer.parseInt(c[8]),
              Integer.parseInt(c[9]), Integer.parseInt(c[10]), Integer.parseInt(c[11]),
              Integer.parseInt(c[12]), Integer.parseInt(c[13]), Integer.parseInt(c[14]),
              Integer.parseInt(c[15]), Integer.parseInt(c[16]), lamps));
        }
      }
    } catch (Exception e) {
      getLogger().warning("could not load rika pending: " + e);
    }
  }

  int mathUnlockedPart = 0;
  static final String REWARD_TAG = "eqreward";

  /** その 種類と つくりの 式の かたちの 総数（わからなければ 0）。 */
  static int formsTotal(String kind, String structure) {
    if (structure == null)
      return 0;
    switch (kind) {
      case "area":
        return MathBuilds.areaForms(parseTarget(structure)).size();
      case "divide":
        return MathBuilds.divideForms(parseTarget(structure)).size();
      case "frac":
        // Fractions take the raw structure string; the other kinds parse it as a target first.
        return MathBuilds.fracForms(structure).size();
      case "vol":
        return MathBuilds.volForms(parseTarget(structure)).size();
      default:
        return 0;
    }
  }

  private File mathFormsFile() {
    return dataFile("mathforms.dat");
  }

  /** 1行に キー TAB かたちの カンマ区切り。 */
  void saveMathForms() {
    try {
      if (!getDataFolder().exists())
        getDataFolder().mkdirs();
      StringBuilder sb = new StringBuilder();
      for (Map.Entry<String, LinkedHashSet<String>> e : mathForms.entrySet())
        sb.append(e.getKey()).append('\t').append(String.join(",", e.getValue())).append('\n');
      Files.writeString(mathFormsFile().toPath(), sb.toString());
    } catch (Exception e) {
      getLogger().warning("could not save math forms: " + e);
    }
  }

  private void loadMathForms() {
    try {
      File f = mathFormsFile();
      if (!f.exists())
        return;
      // The map is cleared only when the file exists.
      mathForms.clear();
      for (String line : Files.readAllLines(f.toPath())) {
        String[] p = line.split("\t", -1);
        // Lines with a blank key or no tab are skipped; a key with no forms gets an empty set.
        if (p.length >= 2 && !p[0].isBlank()) {
          LinkedHashSet<String> set = new LinkedHashSet<>();
          for (String one : p[1].split(","))
            if (!one.isBlank())
              set.add(one.trim());
          mathForms.put(p[0], set);
        }
      }
    } catch (Exception e) {
      getLogger().warning("could not load math forms: " + e);
    }
  }

  /** "a/b" を {a, b} に。読めなければ null。 */
  static int[] parseFrac(String s) {
    try {
      String[] p = s.trim().split("/");
      // "3/4" gives {3, 4}; "3" or null gives null; "3/4/5" gives {3, 4}; "1/0" is not rejected.
      return new int[] { Integer.parseInt(p[0].trim()), Integer.parseInt(p[1].trim()) };
    } catch (Exception e) {
      return null;
    }
  }

  /** クエリ文字列 qs から key の 値。なければ def。 */
  static String paramStr(String qs, String key, String def) {
    // For "a=1&b=2" and key "b" this gives "2"; the first match wins and values are not
    // URL-decoded.
    for (String p : qs.split("&")) {
      int i = p.indexOf('=');
      if (i > 0 && p.substring(0, i).equals(key))
        return p.substring(i + 1);
    }
    return def;
  }

  /** クエリ文字列 qs から key の 整数。なければ・読めなければ def。 */
  static int paramInt(String qs, String key, int def) { return num(paramStr(qs, key, ""), def); }

  /** レベル lv 以上の さいしょの シーンの 番号（なければ 0）。 */
  int firstSceneOfLevel(int lv) {
    // 0 is returned both when scene 0 matches and when no scene does.
    for (int i = 0; i < scenes().size(); i++)
      if (scenes().get(i).level() >= lv)
        return i;
    return 0;
  }

  /** レベルごとの ごほうび。 */
  static String giftReward(int lv) {
    // Levels 1 to 5 each have their own reward; any other level gets "star".
    switch (lv) {
      case 1:
        return "dragon";
      case 2:
        return "fireworks";
      case 3:
        return "giant";
      case 4:
        return "meteor";
      case 5:
        return "rainbow";
      default:
        return "star";
    }
  }

    // ===== ギフト召喚 =====
    // カウントダウン→赤と黄の3x3x3の箱が組み上がる→箱が開いて花火→報酬演出
    void openGift(int lv, String rw) {
        // Only the first online player is used. It is null when nobody is online, which skips the
        // titles and starts building after 2 ticks.
        var winner = Bukkit.getOnlinePlayers().stream().findFirst().orElse(null);
        Location base = buildSpot();
        World w = base.getWorld();
        int bx = base.getBlockX(), by = base.getBlockY(), bz = base.getBlockZ();
        if (winner != null) {
            winner.sendTitle("🎁 プレゼントが きます！", "マイクラの がめんに もどってください！", 3, 60, 10);
            winner.playSound(winner.getLocation(), org.bukkit.Sound.BLOCK_NOTE_BLOCK_PLING, 1f, 1f);
            // GO!前に 5,4,3,2,1 とカウントダウン（タイトル＋効果音）
            for (int cd = 5; cd >= 1; cd--) {
                final int nn = cd;
                // Titles fall at 60, 80, 100, 120 and 140 ticks. Pitch rises from 0.7 at "5" to
                // 1.34 at "1".
                getServer().getScheduler().runTaskLater(this, () -> {
                    // The player may have left before the task runs.
                    if (!winner.isValid()) return;
                    winner.sendTitle("§e" + nn, nn == 1 ? "GO!" : "", 0, 22, 5);
                    winner.playSound(winner.getLocation(), org.bukkit.Sound.BLOCK_NOTE_BLOCK_PLING, 1f, 0.7f + (5 - nn) * 0.16f);
                }, 60L + (5 - cd) * 20L);
            }
        }
        // カウントダウン後（プレイヤーがいなければすぐ）に箱を1段ずつ組み上げる
        new BukkitRunnable() {
            int y = 0;
            @Override public void run() {
                // Layers go down at 170, 175 and 180 ticks. The call at 185 ticks finds y = 3 and
                // opens the box.
                if (y >= 3) {
                    cancel();
                    burstGift(w, bx, by, bz, lv, rw, winner);
                    return;
                }
                for (int x = 0; x < 3; x++) for (int z = 0; z < 3; z++) {
                    Block b = w.getBlockAt(bx + x, by + y, bz + z);
                    b.setType(y == 2 ? Material.YELLOW_CONCRETE : Material.RED_CONCRETE, false);
                }
                Location lp = new Location(w, bx + 1.5, by + y, bz + 1.5);
                w.spawnParticle(Particle.ENCHANT, lp, 22, 1.4, 0.3, 1.4, 0.6);
                w.playSound(lp, org.bukkit.Sound.BLOCK_NOTE_BLOCK_BELL, 0.7f, 0.9f + y * 0.22f);
                y++;
            }
        }.runTaskTimer(this, winner != null ? 170L : 2L, 5L);
    }

    // 箱をひらく → 花火5発 → 報酬演出
    private void burstGift(World w, int bx, int by, int bz, int lv, String rw, org.bukkit.entity.Player winner) {
        getServer().getScheduler().runTaskLater(this, () -> {
            // All 27 box blocks are cleared to air, whatever they hold now.
            for (int x = 0; x < 3; x++) for (int y = 0; y < 3; y++) for (int z = 0; z < 3; z++)
                w.getBlockAt(bx + x, by + y, bz + z).setType(Material.AIR, false);
            Location c = new Location(w, bx + 1.5, by + 1.5, bz + 1.5);
            for (int i = 0; i < 5; i++) {
                final int fi = i;
                getServer().getScheduler().runTaskLater(this, () -> {
                    // Five fireworks go off 4 ticks apart at X offsets -4, -2, 0, 2 and 4, two
                    // blocks above the centre.
                    Location fl = c.clone().add((fi - 2) * 2, 2, 0);
                    w.spawn(fl, Firework.class, fw -> {
                        FireworkMeta m = fw.getFireworkMeta();
                        m.addEffect(FireworkEffect.builder()
                            .withColor(Color.YELLOW, org.bukkit.Color.RED, org.bukkit.Color.AQUA)
                            .flicker(true).withTrail().with(FireworkEffect.Type.STAR).build());
                        m.setPower(1);
                        fw.setFireworkMeta(m);
                    });
                }, i * 4L);
            }
            w.spawnParticle(Particle.FIREWORK, c, 60, 1, 1, 1, 0.2);
            w.playSound(c, org.bukkit.Sound.UI_TOAST_CHALLENGE_COMPLETE, 1f, 1f);
            if (winner != null) {
                winner.sendTitle("🏆 " + rw.toUpperCase() + " GET!", "小" + lv + " クリア！", 8, 60, 15);
            }
            spawnReward(w, c, rw, winner);
        }, 20L);
    }

    // ===== 報酬召喚 =====
    // 種類ごとに違った動く演出で報酬を召喚する（未知の種類は花火ショー）
    private void spawnReward(World w, Location c, String rw, org.bukkit.entity.Player p) {
        getLogger().info("[reward] " + rw + " 発動 at " + c.getBlockX() + "," + c.getBlockY() + "," + c.getBlockZ());
        lastRewardAt = System.currentTimeMillis();
        // Any error from a reward is only logged, so it never escapes the scheduled task.
        // lastRewardAt is already set by then.
        try {
            switch (rw) {
                case "dragon"    -> spawnDragon(w, c, p);
                case "fireworks" -> fireworksShow(w, c);
                case "giant"     -> spawnGiant(w, c, p);
                case "meteor"    -> meteorShower(w, c);
                case "rainbow"   -> buildRainbow(w, c);
                case "star"      -> buildStar(w, c);
                default          -> fireworksShow(w, c);
            }
        } catch (Throwable t) { getLogger().warning("reward spawn: " + t); }
    }

    // 最後に報酬を召喚した時刻
    private volatile long lastRewardAt = 0;

    // 取り残し掃除: eqreward タグ付きのもの・エンダードラゴン・巨人を一掃（ジ・エンドは対象外）
    private void despawnRewardStrays(World w) {
        // The End's own dragon would match the ENDER_DRAGON type check below.
        if (w.getEnvironment() == World.Environment.THE_END) return;
        int n = 0;
        for (Entity e : w.getEntities()) {
            // Any dragon or giant in the world matches, tagged or not.
            boolean ours = e.getScoreboardTags().contains("eqreward")
                || e.getType() == EntityType.ENDER_DRAGON || e.getType() == EntityType.GIANT;
            if (!ours) continue;
            e.remove(); n++;
        }
        if (n > 0) getLogger().info("[reward] 🧹 取り残しを片づけた: " + n + "体（" + w.getName() + "）");
    }

    // 指定秒数後にまだ残っていれば消す
    private void despawnLater(Entity e, int seconds) {
        // isValid is false once the entity is removed, so an early cleanup makes this do nothing.
        // The delay is 20 ticks per second, so 90 gives 1800.
        getServer().getScheduler().runTaskLater(this, () -> { if (e.isValid()) e.remove(); }, 20L * seconds);
    }

    // 🐉 エンダードラゴン: AIを止めてプレイヤーの頭上に出す
    private void spawnDragon(World w, Location c, org.bukkit.entity.Player p) {
        Location up = (p != null ? p.getLocation() : c).clone().add(0, 16, 8);
        Entity d = w.spawnEntity(up, EntityType.ENDER_DRAGON);
        // With AI off the dragon hovers in place instead of flying off.
        if (d instanceof org.bukkit.entity.Mob dm) dm.setAI(false);
        d.setInvulnerable(true);
        d.addScoreboardTag("eqreward");
        aimPlayerAt(up);
        w.playSound(up, org.bukkit.Sound.ENTITY_ENDER_DRAGON_GROWL, 1f, 1f);
        despawnLater(d, 90);
    }

    // 🎆 カラフル花火ショー
    private void fireworksShow(World w, Location c) {
        // プレイヤーを花火ショーの中心へ向かせる
        aimPlayerAt(c.clone().add(0, 9, 0));
        Color[] cols = {Color.RED, Color.ORANGE, Color.YELLOW, Color.LIME, Color.AQUA, Color.BLUE, Color.FUCHSIA, Color.WHITE};
        FireworkEffect.Type[] types = {FireworkEffect.Type.BALL, FireworkEffect.Type.BALL_LARGE, FireworkEffect.Type.STAR, FireworkEffect.Type.BURST};
        for (int i = 0; i < 20; i++) {
            final int fi = i;
            getServer().getScheduler().runTaskLater(this, () -> {
                // Offsets fall in -6..6. For example, fi = 1 gives ox = 37 % 13 - 6 = 5 and oz =
                // 53 % 13 - 6 = -5. Height cycles through 1..3 above c.
                double ox = ((fi * 37) % 13) - 6, oz = ((fi * 53) % 13) - 6;
                Location fl = c.clone().add(ox, 1 + (fi % 3), oz);
                w.spawn(fl, Firework.class, fw -> {
                    FireworkMeta m = fw.getFireworkMeta();
                    m.addEffect(FireworkEffect.builder()
                        .withColor(cols[fi % cols.length], cols[(fi + 3) % cols.length])
                        .withFade(Color.WHITE).flicker(true).withTrail()
                        .with(types[fi % types.length]).build());
                    m.setPower(1 + (fi % 2));
                    fw.setFireworkMeta(m);
                });
            }, i * 5L);
        }
    }

    // 🗿 巨人: AIを止めてプレイヤーの正面に立たせる
    private int giantCasts = 0;
    private org.bukkit.Difficulty giantPrevDiff = org.bukkit.Difficulty.PEACEFUL;
    private boolean giantPrevAnimals = true;
    private void spawnGiant(World w, Location c, org.bukkit.entity.Player p) {
        // プレイヤーの正面9ブロック先へ出す
        Vector dir = p != null ? p.getLocation().getDirection() : new Vector(0, 0, 1);
        dir.setY(0);
        // Looking straight up or down leaves almost no horizontal length, so this falls back to
        // +Z. Otherwise the vector is normalised so that multiply(9) means 9 blocks.
        if (dir.lengthSquared() < 1e-6) dir = new Vector(0, 0, 1); else dir.normalize();
        Location at = (p != null ? p.getLocation() : c).clone().add(dir.multiply(9));
        at.setY(Terrain.groundY(w, at.getBlockX(), at.getBlockZ(), p));
        if (p != null) { // 顔をプレイヤーに向ける
            Vector toP = p.getLocation().toVector().subtract(at.toVector());
            toP.setY(0);
            if (toP.lengthSquared() > 1e-6) at.setDirection(toP);
        }
        // 巨人は敵対モブなので平和モードでは湧かない。
        // 一時的に難易度をEASYへ上げ（モンスターの自然スポーンは止める）て召喚し、後で元の設定へ戻す。
        org.bukkit.Difficulty prevDiff = w.getDifficulty();
        boolean prevAnimals = w.getAllowAnimals();
        if (prevDiff == org.bukkit.Difficulty.PEACEFUL) {
            // Settings are saved only while no restore is pending. A cast made while the counter
            // is above zero would otherwise save the raised EASY state as the one to go back to.
            if (giantCasts == 0) { // 戻し待ちがないときだけ元の設定を覚える
                giantPrevDiff = prevDiff;
                giantPrevAnimals = prevAnimals;
            }
            giantCasts++;
            // Monster spawning is switched off and the animal flag is kept, so raising the
            // difficulty to EASY lets only this giant appear, not natural monsters.
            w.setSpawnFlags(false, prevAnimals);
            w.setDifficulty(org.bukkit.Difficulty.EASY);
        }
        Entity g = w.spawnEntity(at, EntityType.GIANT);
        if (g instanceof org.bukkit.entity.Mob gm) gm.setAI(false); // 立ちつくすだけ
        g.setInvulnerable(true);
        g.addScoreboardTag("eqreward");
        // This keeps the giant from despawning when the player walks away. Its removal is left to
        // despawnLater at 90 s.
        if (g instanceof org.bukkit.entity.LivingEntity ll) ll.setRemoveWhenFarAway(false);
        if (prevDiff == org.bukkit.Difficulty.PEACEFUL) {
            // 92秒後に戻す。召喚が重なったときは最後の戻しでだけ元の設定へ戻す
            getServer().getScheduler().runTaskLater(this, () -> {
                // The 92 s delay is two seconds after the giant's 90 s removal, so difficulty goes
                // back to peaceful only after the giant is gone. The settings are restored only by
                // the last pending restore.
                if (--giantCasts > 0) return; // ほかの召喚の戻しがまだ残っている
                w.setDifficulty(giantPrevDiff);
                w.setSpawnFlags(true, giantPrevAnimals);
            }, 92 * 20L);
        }
        aimPlayerAt(at.clone().add(0, 6, 0)); // 巨人の上のほうを向かせる
        w.playSound(at, org.bukkit.Sound.ENTITY_ZOMBIE_AMBIENT, 1.4f, 0.4f);
        w.spawnParticle(Particle.EXPLOSION, at.clone().add(0, 4, 0), 8, 1.5, 2, 1.5, 0);
        despawnLater(g, 90);
    }

    // ☄️ 隕石群（着弾点は一時的にクレーターになる）
    private void meteorShower(World w, Location c) {
        getLogger().info("[reward] ☄️ 隕石 発動 at " + c.getBlockX() + "," + c.getBlockY() + "," + c.getBlockZ());
        aimPlayerAt(c.clone().add(0, 14, 0));
        // 焼け跡（ブラックストーン・マグマブロック・ソウルファイア）は90秒後に元のブロックへ自動復帰
        java.util.Map<Block, org.bukkit.block.data.BlockData> scar = new java.util.LinkedHashMap<>();
        // All seven meteors launch within 72 ticks and each lands within 33 more, so every crater
        // is recorded long before the 1800-tick restore runs.
        for (int i = 0; i < 7; i++) {
            final int fi = i;
            getServer().getScheduler().runTaskLater(this, () -> {
                // Offsets fall in -8..8. For example, fi = 1 gives ox = 41 % 17 - 8 = -1 and oz =
                // 29 % 17 - 8 = 4.
                double ox = ((fi * 41) % 17) - 8, oz = ((fi * 29) % 17) - 8;
                Location ground = c.clone().add(ox, 0, oz);
                ground.setY(Terrain.groundY(w, ground.getBlockX(), ground.getBlockZ(), null));
                int room = Terrain.headroom(w, ground.getBlockX(), ground.getBlockY(), ground.getBlockZ(), 30);
                // Drop and duration are tied together. A drop of 20 takes 20 ticks at 1 block per
                // tick. A drop of 4 is stretched to 8 ticks at 0.5 per tick. A drop of 40 is
                // capped at 32 ticks at 1.25 per tick.
                int drop = Math.max(4, room); // 頭上が狭くても最低落下を確保
                Location start = ground.clone().add(0, drop, 0);
                int ticks = Math.max(8, Math.min(32, drop));
                new BukkitRunnable() {
                    final Location pos = start.clone();
                    final Vector step = ground.toVector().subtract(start.toVector()).multiply(1.0 / ticks);
                    int t = 0;
                    @Override public void run() {
                        // After ticks steps, pos has reached the ground. The Y check also ends the
                        // fall if rounding overshoots.
                        if (t++ >= ticks || pos.getY() <= ground.getY()) {
                            w.spawnParticle(Particle.EXPLOSION_EMITTER, pos, 1);
                            w.spawnParticle(Particle.EXPLOSION, pos, 6, 1.2, 0.6, 1.2, 0);
                            w.spawnParticle(Particle.FLAME, pos, 80, 1.6, 0.8, 1.6, 0.08);
                            w.spawnParticle(Particle.LAVA, pos, 20, 1.0, 0.5, 1.0, 0);
                            w.spawnParticle(Particle.LARGE_SMOKE, pos, 40, 1.4, 1.2, 1.4, 0.04);
                            w.playSound(pos, org.bukkit.Sound.ENTITY_GENERIC_EXPLODE, 1f, 0.8f);
                            w.playSound(pos, org.bukkit.Sound.ITEM_FIRECHARGE_USE, 1f, 0.6f);
                            // Only newly recorded blocks grow the map, so the logged count leaves
                            // out blocks already scarred by an earlier meteor.
                            int before = scar.size();
                            crater(w, pos, scar);
                            getLogger().info("[reward] ☄️ 着弾 " + pos.getBlockX() + "," + pos.getBlockY() + "," + pos.getBlockZ()
                                + " — 置き替え " + (scar.size() - before) + " ブロック");
                            cancel();
                        } else {
                            pos.add(step);
                            w.spawnParticle(Particle.FLAME, pos, 14, 0.25, 0.25, 0.25, 0.01);
                            w.spawnParticle(Particle.LAVA, pos, 3, 0.2, 0.2, 0.2, 0);
                            w.spawnParticle(Particle.LARGE_SMOKE, pos, 6, 0.2, 0.2, 0.2, 0.01);
                            if (t % 4 == 0) w.playSound(pos, org.bukkit.Sound.ENTITY_BLAZE_SHOOT, 0.6f, 0.6f);
                        }
                    }
                }.runTaskTimer(this, 0L, 1L);
            }, i * 12L);
        }
        // 90秒後にすべての焼け跡を元に戻す
        getServer().getScheduler().runTaskLater(this, () ->
            scar.forEach((b, d) -> b.setBlockData(d, false)), 90 * 20L);
    }

    // 隕石クレーター: 既存地形を記録したうえで半径2の円を置き替え（元に戻すのは呼び出し元）
    private void crater(World w, Location at, java.util.Map<Block, org.bukkit.block.data.BlockData> scar) {
        int cx = at.getBlockX(), cy = at.getBlockY(), cz = at.getBlockZ();
        for (int dx = -2; dx <= 2; dx++) for (int dz = -2; dz <= 2; dz++) {
            // The disc is every offset with dx²+dz² ≤ 4, which is 13 blocks. The centre and its
            // four neighbours (≤ 1) become magma, and the other 8 become blackstone.
            if (dx * dx + dz * dz > 4) continue;
            Block b = w.getBlockAt(cx + dx, cy - 1, cz + dz);
            if (b.getType().isAir() || b.isLiquid()) continue; // 空気と液体は置き替えない
            // putIfAbsent keeps the first recorded data when craters overlap, so the restore
            // brings back the terrain rather than an earlier scar.
            scar.putIfAbsent(b, b.getBlockData());
            boolean edge = dx * dx + dz * dz > 1;
            b.setType(edge ? Material.BLACKSTONE : Material.MAGMA_BLOCK, false);
        }
        Block fire = w.getBlockAt(cx, cy, cz);
        if (fire.getType().isAir()) {
            scar.putIfAbsent(fire, fire.getBlockData());
            fire.setType(Material.SOUL_FIRE, false);
        }
    }

    // 🌈 7色の虹（羊毛ブロックでアーチが のびる）
    private void buildRainbow(World w, Location c) {
        Material[] bands = {Material.RED_WOOL, Material.ORANGE_WOOL, Material.YELLOW_WOOL,
            Material.LIME_WOOL, Material.LIGHT_BLUE_WOOL, Material.BLUE_WOOL, Material.PURPLE_WOOL};
        int cx = c.getBlockX(), cz = c.getBlockZ();
        int ground = Terrain.groundY(w, cx, cz, null);
        // 頭上の空きに合わせて、アーチの根元を地面から2〜6ブロック浮かせる
        int baseY = ground + Math.max(2, Math.min(6, Terrain.headroom(w, cx, ground, cz, 20) - 12));
        int R = 12, steps = 24;
        aimPlayerAt(new Location(w, cx + 0.5, baseY + R, cz + 0.5));
        java.util.List<int[]> placed = new java.util.ArrayList<>();
        for (int s = 0; s <= steps; s++) {
            final int si = s;
            getServer().getScheduler().runTaskLater(this, () -> {
                // The angle sweeps 0..π in 24 steps, 2 ticks apart, from the +X side over to the
                // -X side. The seven bands have radii 12 down to 6 and are 3 blocks thick in Z.
                double ang = Math.PI * si / steps;
                for (int band = 0; band < bands.length; band++) {
                    int rr = R - band;
                    int bxp = cx + (int) Math.round(Math.cos(ang) * rr);
                    int byp = baseY + (int) Math.round(Math.sin(ang) * rr);
                    for (int dz = -1; dz <= 1; dz++) {
                        Block blk = w.getBlockAt(bxp, byp, cz + dz);
                        // Only air is replaced and recorded, so the cleanup never touches blocks
                        // that were there before.
                        if (blk.getType() == Material.AIR) {
                            blk.setType(bands[band], false);
                            placed.add(new int[]{bxp, byp, cz + dz});
                        }
                    }
                }
                if (si % 4 == 0) w.playSound(new Location(w, cx, baseY + R, cz),
                    org.bukkit.Sound.BLOCK_NOTE_BLOCK_CHIME, 0.7f, 0.7f + si * 0.02f);
            }, s * 2L);
        }
        // 1.5分後に自動でほどける
        getServer().getScheduler().runTaskLater(this, () -> {
            for (int[] b : placed) {
                Block blk = w.getBlockAt(b[0], b[1], b[2]);
                // Only blocks still made of wool are cleared, so anything placed over the arch
                // since then stays.
                if (blk.getType().name().endsWith("_WOOL")) blk.setType(Material.AIR, false);
            }
        }, 90 * 20L);
    }

    // ⭐ 光の星（XY平面の五芒星をグロウストーンの線で描く）
    private void buildStar(World w, Location c) {
        int cx = c.getBlockX(), cz = c.getBlockZ();
        // 頭上の空きに合わせて、星の中心を地面から6〜16ブロック上に置く
        int sfloor = Terrain.groundY(w, cx, cz, null);
        // The star centre sits 6..16 blocks up: headroom minus 14, clamped.
        int cy = sfloor + Math.max(6, Math.min(16, Terrain.headroom(w, cx, sfloor, cz, 34) - 14));
        aimPlayerAt(new Location(w, cx + 0.5, cy + 0.5, cz + 0.5));
        double ro = 9, ri = 3.6; // 外側と内側の頂点の半径
        java.util.List<double[]> pts = new java.util.ArrayList<>();
        for (int k = 0; k < 10; k++) {
            // Points start at the top (π/2) and step 36°, alternating outer radius 9 and inner
            // radius 3.6.
            double ang = Math.PI / 2 + k * Math.PI / 5;
            double r = (k % 2 == 0) ? ro : ri;
            pts.add(new double[]{Math.cos(ang) * r, Math.sin(ang) * r});
        }
        java.util.List<int[]> placed = new java.util.ArrayList<>();
        for (int k = 0; k < 10; k++) starLine(w, cx, cy, cz, pts.get(k), pts.get((k + 1) % 10), placed);
        w.playSound(new Location(w, cx, cy, cz), org.bukkit.Sound.BLOCK_BEACON_ACTIVATE, 1f, 1.4f);
        w.spawnParticle(Particle.END_ROD, new Location(w, cx + 0.5, cy + 0.5, cz + 0.5),
            70, ro, ro, 0.6, 0.02);
        for (int i = 0; i < 6; i++) {
            getServer().getScheduler().runTaskLater(this, () ->
                w.spawn(new Location(w, cx, cy, cz).add(0, 0, 2), Firework.class, fw -> {
                    FireworkMeta m = fw.getFireworkMeta();
                    m.addEffect(FireworkEffect.builder().withColor(Color.YELLOW, Color.WHITE)
                        .flicker(true).with(FireworkEffect.Type.STAR).build());
                    // Power 0 makes each firework burst just above the star.
                    m.setPower(0);
                    fw.setFireworkMeta(m);
                }), i * 6L);
        }
        // 1.5分後に自動でほどける
        getServer().getScheduler().runTaskLater(this, () -> {
            for (int[] b : placed) {
                Block blk = w.getBlockAt(b[0], b[1], b[2]);
                // Only glowstone is cleared, so later changes at these spots are kept.
                if (blk.getType() == Material.GLOWSTONE) blk.setType(Material.AIR, false);
            }
        }, 90 * 20L);
    }

    // 星の1辺をグロウストーンで引く（XY平面、置いたブロックを placed に記録）
    private void starLine(World w, int cx, int cy, int cz, double[] a, double[] b,
                          java.util.List<int[]> placed) {
        double dx = b[0] - a[0], dy = b[1] - a[1];
        // At least two samples per block along the longer axis keep the line gapless. For example,
        // from (0, 9) to (-2.12, 2.91): max |d| = 6.09, so steps = ceil(12.18) + 1 = 14.
        int steps = (int) Math.ceil(Math.max(Math.abs(dx), Math.abs(dy)) * 2) + 1;
        for (int i = 0; i <= steps; i++) {
            double t = (double) i / steps;
            int bx = cx + (int) Math.round(a[0] + dx * t);
            int by = cy + (int) Math.round(a[1] + dy * t);
            Block blk = w.getBlockAt(bx, by, cz);
            if (blk.getType() == Material.AIR) {
                blk.setType(Material.GLOWSTONE, false);
                placed.add(new int[]{bx, by, cz});
            }
        }
    }

    // ===== 特殊報酬（🐉🎆🗿☄️🌈⭐）=====
    // クエスト報酬と同じカウントダウンと効果音つきで、特殊報酬を召喚する。
    static final Set<String> SPECIAL = Set.of("dragon", "fireworks", "giant", "meteor", "rainbow", "star");

    void castSpecial(String rw) {
        var p = Bukkit.getOnlinePlayers().stream().findFirst().orElse(null);
        // 召喚先は最初のワールドの、プレイヤーの現在地（いなければスポーン地点）
        World w = Bukkit.getWorlds().isEmpty() ? null : Bukkit.getWorlds().get(0);
        if (w == null) return;
        Location c = (p != null ? p.getLocation() : w.getSpawnLocation()).clone();
        if (p != null) {
            p.sendTitle("✨ " + rw + " の じゅもん！", "マイクラの がめんに もどってください！", 3, 60, 10);
            p.playSound(p.getLocation(), org.bukkit.Sound.BLOCK_NOTE_BLOCK_PLING, 1f, 1f);
            for (int cd = 5; cd >= 1; cd--) {
                final int nn = cd;
                getServer().getScheduler().runTaskLater(this, () -> {
                    if (!p.isValid()) return;
                    p.sendTitle("§e" + nn, nn == 1 ? "GO!" : "", 0, 22, 5);
                    p.playSound(p.getLocation(), org.bukkit.Sound.BLOCK_NOTE_BLOCK_PLING, 1f, 0.7f + (5 - nn) * 0.16f);
                }, 60L + (5 - cd) * 20L);
            }
        }
        // カウントダウン終了後に召喚（＋召喚元の地面でも控えめにポフ）
        getServer().getScheduler().runTaskLater(this, () -> {
            w.spawnParticle(Particle.FIREWORK, c.clone().add(0, 1, 0), 40, 1, 1, 1, 0.2);
            w.playSound(c, org.bukkit.Sound.UI_TOAST_CHALLENGE_COMPLETE, 1f, 1f);
            spawnReward(w, c, rw, p);
        }, p != null ? 170L : 2L);
    }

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
        for (double d = dist - 0.5; d >= 1.0 && !Terrain.canStand(at); d -= 0.5) {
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
        freezeFor(e, SPAWN_HOLD); // park it briefly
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

  /**
   * モブを目的地まで歩かせ、4秒後に結果をログに残す。mustArrive なら
   * 着けなかったときに目的地へ連れてくる。前の歩きの予約は取り消す。
   */
  private void walkTo(Mob mob, Location target, boolean mustArrive) {
    // This writes the ground height into the caller's target, so the caller's Location changes,
    // and the distances below are measured to that ground point.
    target.setY(Terrain.groundY(mob.getWorld(), target.getBlockX(), target.getBlockZ(), null));
    double before = mob.getLocation().distance(target);
    mob.setAI(true);
    mob.getPathfinder().moveTo(target, 1.2);
    UUID id = mob.getUniqueId();
    // Only one pending check per mob: the earlier one is cancelled so it can't fire on an old
    // target.
    BukkitTask prev = charTasks.remove(id);
    if (prev != null) prev.cancel();
    charTasks.put(id, getServer().getScheduler().runTaskLater(this, () -> {
      // The mob may have died or unloaded during the 80-tick wait (4 seconds at 20 ticks per
      // second).
      if (!mob.isValid()) return;
      double after = mob.getLocation().distance(target);
      getLogger().info(String.format("[char] 歩いた: %.1f → %.1fマス (%s)", before, after, mob.getType()));
      // A mob that ended more than 2.5 blocks from the target did not arrive.
      if (mustArrive && after > ARRIVED) {
        // 歩いて着けなかったら演出付きで連れてくる
        mob.teleport(target);
        mob.getWorld().spawnParticle(Particle.HEART, mob.getLocation().add(0, 1, 0), 10, 0.4, 0.4, 0.4);
        mob.getWorld().playSound(mob.getLocation(), Sound.ENTITY_EXPERIENCE_ORB_PICKUP, 1f, 1.6f);
        getLogger().info("[char] 歩いて着けなかったので連れてきた");
      }
      // 20L * 60 = 1200 ticks, one minute at 20 ticks per second.
      freezeFor(mob, 20L * 60);
    }, 80L));
  }

  private void reward(boolean storyDone) {
    // Only the first online player is rewarded; with nobody online nothing happens.
    Player p = Bukkit.getOnlinePlayers().stream().findFirst().orElse(null);
    if (p == null) return;
    Location loc = p.getLocation();
    if (storyDone) {
      // 花火ワーッ＋スクリーン通知
      for (int i = 0; i < 3; i++) {
        final int fi = i;
        getServer().getScheduler().runTaskLater(this, () -> {
          // fi = 0, 1, 2 gives x offsets of -3, 0 and +3 from where the player stood when reward
          // was called, and the launch delays are 0, 5 and 10 ticks.
          Location fl = loc.clone().add((fi - 1) * 3.0, 2, 0);
          p.getWorld().spawn(fl, Firework.class, fw -> {
            FireworkMeta meta = fw.getFireworkMeta();
            meta.addEffect(FireworkEffect.builder()
                .withColor(Color.YELLOW, Color.AQUA, Color.FUCHSIA).flicker(true).withTrail()
                .with(FireworkEffect.Type.BALL_LARGE).build());
            meta.setPower(1);
            fw.setFireworkMeta(meta);
          });
        }, i * 5L);
      }
      p.playSound(loc, Sound.UI_TOAST_CHALLENGE_COMPLETE, 1f, 1f);
      // The three numbers are fade-in, stay and fade-out in ticks.
      p.sendTitle("🎉 STORY CLEAR!", "おはなし かんせい！", 5, 45, 12);
    } else {
      p.getWorld().spawn(loc.clone().add(0, 1, 0), Firework.class, fw -> {
        FireworkMeta meta = fw.getFireworkMeta();
        meta.addEffect(FireworkEffect.builder().withColor(Color.YELLOW, Color.AQUA).flicker(true)
            .with(FireworkEffect.Type.BALL).build());
        meta.setPower(1);
        fw.setFireworkMeta(meta);
      });
      p.playSound(loc, Sound.ENTITY_PLAYER_LEVELUP, 1f, 1.2f);
      p.sendTitle("CLEAR!", "", 3, 25, 8);
    }
  }

  // ---- スキン（キャラで見た目を切り替え）----
  // Mojangのスキン値（Base64 textures）と署名。

  record Skin(String id, String name, String emoji, String value, String sig) {}

  /**
   * Each value must stay with its own signature; editing either breaks the pair.
   */
  static final List<Skin> SKINS = List.of(
      new Skin("notch","ノッチ","\ud83e\uddd1","ewogICJ0aW1lc3RhbXAiIDogMTc4Mzg2MzkyNjEyMCwKICAicHJvZmlsZUlkIiA6ICIwNjlhNzlmNDQ0ZTk0NzI2YTViZWZjYTkwZTM4YWFmNSIsCiAgInByb2ZpbGVOYW1lIiA6ICJOb3RjaCIsCiAgInNpZ25hdHVyZVJlcXVpcmVkIiA6IHRydWUsCiAgInRleHR1cmVzIiA6IHsKICAgICJTS0lOIiA6IHsKICAgICAgInVybCIgOiAiaHR0cDovL3RleHR1cmVzLm1pbmVjcmFmdC5uZXQvdGV4dHVyZS8yOTIwMDlhNDkyNWI1OGYwMmM3N2RhZGMzZWNlZjA3ZWE0Yzc0NzJmNjRlMGZkYzMyY2U1NTIyNDg5MzYyNjgwIgogICAgfQogIH0KfQ==","b/d3m7Y2XWkqCQ/2GA/ruEq00zlQBH9X3lE4Sr8s51VNybyqG0oDqNeB3FEX8evyqekyj3arvlgG6cJbrFhh3SSZzz6ehdkRDfY5HhAgKNt468iNeSOYdk5daj7VJB16EZ+4QQLKk8fbPaHISt5HGxh4JfrXsqs9xPSgaXWj21VlDPcIkQDJoDFAkIRyOUnxHj4UOV6vBvOXs3WS7DftkZjgQhybV7+S4hw82krAH0Wlxg8W0QWyJ9TFNgemOD1UP/rXjAusP9mMclKmL7QUEf5KsLJOUQILHuCiozAzZafwj2QhZoOUk25Py9n6cw25cGEbeJiJQWrCbwmMR+kdXVMQ7Ql2EQ7+4oVHrMr/c4AgcRysz0Lx2JbAoW6s3J1r47BTnyvB9GWSgIyd4krTcE7T/l2qZid6AAZ9F1SWLh8SJ0aJLnYU+6vmGu6M2+mYWgyzHmJ+9CYTxFni03f5a+O+kJva0OoDnGVICbRWKaDhGRo4TdG53BZWppO69Q5wbDkmxs/rLWKvJ+3+qTg5qyL8dQ91CvDjfSqyaTjPxstzzGBowhhcizfJLlJdhIlpHsEc22GIvJ9A1ZBswFc9q44y24J0I6S8PKyAHU/E/0l14Jq3xQRC5u4txspbS8MOZFnhOWgIY5UYKvGpsgRW7oelTXs892n/ehbLAn4b9nk="),
      new Skin("jeb","ジェブ","\ud83e\uddd1\u200d\ud83e\uddb0","ewogICJ0aW1lc3RhbXAiIDogMTc4Mzg2NDM1Mjk4MCwKICAicHJvZmlsZUlkIiA6ICI4NTNjODBlZjNjMzc0OWZkYWE0OTkzOGI2NzRhZGFlNiIsCiAgInByb2ZpbGVOYW1lIiA6ICJqZWJfIiwKICAic2lnbmF0dXJlUmVxdWlyZWQiIDogdHJ1ZSwKICAidGV4dHVyZXMiIDogewogICAgIlNLSU4iIDogewogICAgICAidXJsIiA6ICJodHRwOi8vdGV4dHVyZXMubWluZWNyYWZ0Lm5ldC90ZXh0dXJlLzdmZDliYTQyYTdjODFlZWVhMjJmMTUyNDI3MWFlODVhOGUwNDVjZTBhZjVhNmFlMTZjNjQwNmFlOTE3ZTY4YjUiCiAgICB9LAogICAgIkNBUEUiIDogewogICAgICAidXJsIiA6ICJodHRwOi8vdGV4dHVyZXMubWluZWNyYWZ0Lm5ldC90ZXh0dXJlLzllNTA3YWZjNTYzNTk5NzhhM2ViM2UzMjM2NzA0MmI4NTNjZGRkMDk5NWQxN2QwZGE5OTU2NjI5MTNmYjAwZjciCiAgICB9CiAgfQp9","LvNBFZpOthFJITbsMnS3oa2AQFej7NAPb9lMQ/R5QJBfMNYyDSFZj2M8BgyDgN0TdLqWlLZHhrTDLSa41o2e9TdkteILcaz3PXpERyijDZuiWCWeye4yWBkOz3tu+StyNrah/CuKVNTEmDg2N8+VTxJvZXlUsgV5wl87A6StdRpxC9qAdN4FePxdzPdG7bIwJ512SFBB15s03OhWtMYcuLagOtZ74i1Jar/Pmvth6RWyWY6S3BdWpyPifaXJBznlopP2iqJ4qOpCUEIUnaACD/muLCpAwhgxuypJXWxi9s6hAE8mF25GBf091AcRTFOry49X/ySS7yV0dIHTfrUYeefSB4KKw29usgzmBCSV75a5XGutiIad2v7iqll1ZDhHpSId1bnHl3jfSzO8YUX0JmWORbdSkzyGxjXojc0gEhp+niK3eYyHDiyB+Dub0DkvDfk6Rl1PX1euq/OB4sDp1H/D0O9t5Nj9sLoHK6F1JZJ8edOum7Li16oY2oDCVmewpWiK8wPv/19VESq3a4PBJ45r59BZohx3t1ZyQ6Ph9zKXH3UjVyEL+X+EH2HDJKGZI4441nJULEc4BGLGhhv6//WoQilpLH3LSNQLhIB5AeLyUGNYtB0a7/3rIpu8xgyn76kFZBxMBQ+LeRFbwlrUCmS81mISpOPwG+j+wrasVsA="),
      new Skin("dinnerbone","ディナーボーン","\ud83e\uddd1\u200d\ud83d\udd27","ewogICJ0aW1lc3RhbXAiIDogMTc4Mzg2NDM1MzUyMiwKICAicHJvZmlsZUlkIiA6ICI2MTY5OWIyZWQzMjc0YTAxOWYxZTBlYThjM2YwNmJjNiIsCiAgInByb2ZpbGVOYW1lIiA6ICJEaW5uZXJib25lIiwKICAic2lnbmF0dXJlUmVxdWlyZWQiIDogdHJ1ZSwKICAidGV4dHVyZXMiIDogewogICAgIlNLSU4iIDogewogICAgICAidXJsIiA6ICJodHRwOi8vdGV4dHVyZXMubWluZWNyYWZ0Lm5ldC90ZXh0dXJlLzUwYzQxMGZhZDhkOWQ4ODI1YWQ1NmIwZTQ0M2UyNzc3YTZiNDZiZmEyMGRhY2QxZDJmNTVlZGM3MWZiZWIwNmQiCiAgICB9LAogICAgIkNBUEUiIDogewogICAgICAidXJsIiA6ICJodHRwOi8vdGV4dHVyZXMubWluZWNyYWZ0Lm5ldC90ZXh0dXJlLzU3ODZmZTk5YmUzNzdkZmI2ODU4ODU5ZjkyNmM0ZGJjOTk1NzUxZTkxY2VlMzczNDY4YzVmYmY0ODY1ZTcxNTEiCiAgICB9CiAgfQp9","botOPxGH3by8hoN3e5NpGSZZdYVeWmHkIgkVBf24kFN/KNei/J0IU5X/ChkOxHycvy4CnZuPPCntfWRDwblN+Alnxfr1V4/sZ7U2IzvDP0GjKEGa2erpKW1TtJTP/masH4KYbxlulOROifWJqwTlYNGChpUrM73PKXCCZV2YLruhNFyg+hwqeVapDkQfA7aw/Pzeym+oYYTsieOR/+Plrj4xvxoIx0i4BTm4b8LygR39RH2H0vhNw+E9ZIZeRvmxq2TccNRtQENw7CAslWKdfKuPIc1jqR4sLYQ9xRV/+Fp9lgKBlDhufxeIRh98PI2d7jxkW4OSmLKEHy7yAO7l9lSHkHiedO+f7mYRTggTMkYM5uNu5N7IoPeamagvTt24I5vPjJNKBjmF11DmZ1XoZf7Vt+PBzaNTRy20PppUIis7H5eA7mHMMNaFgv5O2GZHCBJbUxhcXoDRUYHTPy9+njTe3JVzpL9aQgzoAhC3KNd2ydz7X2zao0IagDDcTVoyeWJvCDNGwTEXx63gbuayrgBTwbYXo0EfMwg+m9fzxnn1fTxZireRZLzAs3ONsagGqGVgL2hdGLbRQHJ7nESfo0rNyAsdbgtvcuikE2aXcnY9wJOJNghlQThWISnLnj4y6wMNJXFkDmvEG0AGlIdKV7o56MGnowF3ha+Od62LfEQ=")
  );

  volatile String currentSkin = "";
  /**
   * ConcurrentHashMap rejects null values, so a null result from composeBody can't be stored here
   * as-is.
   */
  final Map<String, byte[]> skinImgCache = new ConcurrentHashMap<>();

  /** 64x64(新式)/64x32(旧式) スキンから、全身ドット絵PNGを作って返す。 */
  byte[] composeBody(BufferedImage skin) {
    try {
      if (skin == null) return null;
      // A 64x32 skin is the old layout without separate left limbs or a second layer.
      boolean modern = skin.getHeight() >= 64;
      // ベース: 16x32の全身（あとで8倍に拡大する）
      BufferedImage body = new BufferedImage(16, 32, BufferedImage.TYPE_INT_ARGB);
      Graphics2D g = body.createGraphics();
      // UV座標で各部位の正面を貼る
      // 頭
      part(g, skin, 4, 0, 8, 8, 8, 8);
      // 胴
      part(g, skin, 4, 8, 8, 12, 20, 20);
      // 右腕・左腕（旧式は左腕が無いので右腕で代用）
      part(g, skin, 0, 8, 4, 12, 44, 20);                              // rightArm
      // Old layout: the left arm reuses the right arm's pixels at (44,20).
      part(g, skin, 12, 8, 4, 12, modern ? 36 : 44, modern ? 52 : 20); // leftArm
      // 右足・左足（旧式は左足が無いので右足で代用）
      part(g, skin, 4, 20, 4, 12, 4, 20);                                // rightLeg
      part(g, skin, 8, 20, 4, 12, modern ? 20 : 4, modern ? 52 : 20);    // leftLeg
      // The overlay regions below exist only in 64-pixel-high skins.
      if (modern) {
        // 第2レイヤー（被りもの・服）を重ねる
        part(g, skin, 4, 0, 8, 8, 40, 8);      // head hat
        part(g, skin, 4, 8, 8, 12, 20, 36);    // body
        part(g, skin, 0, 8, 4, 12, 44, 36);    // rightArm
        part(g, skin, 12, 8, 4, 12, 52, 52);   // leftArm
        part(g, skin, 4, 20, 4, 12, 4, 36);    // rightLeg
        part(g, skin, 8, 20, 4, 12, 4, 52);    // leftLeg
      }
      g.dispose();
      // 16x32 becomes 128x256. Nearest-neighbour scaling keeps each skin pixel a sharp 8x8 block.
      int scale = 8;
      BufferedImage big = new BufferedImage(16 * scale, 32 * scale, BufferedImage.TYPE_INT_ARGB);
      Graphics2D g2 = big.createGraphics();
      g2.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_NEAREST_NEIGHBOR);
      g2.drawImage(body, 0, 0, 16 * scale, 32 * scale, null);
      g2.dispose();
      ByteArrayOutputStream bo = new ByteArrayOutputStream();
      ImageIO.write(big, "png", bo);
      return bo.toByteArray();
    } catch (Throwable t) {
      getLogger().warning("composeBody: " + t);
      return null;
    }
  }


  /**
   * Copies a w×h block from (sx,sy) on the skin to (dx,dy) without scaling. For example, the face
   * is 8x8 from (8,8) to (4,0).
   */
  private static void part(Graphics2D g, BufferedImage skin, int dx, int dy, int w, int h, int sx, int sy) {
    g.drawImage(skin, dx, dy, dx + w, dy + h, sx, sy, sx + w, sy + h, null);
  }

  // ===== 作るアイコン（クライアント jar に そのままの 絵が ない もの）=====
  private static final String TEX = "assets/minecraft/textures/";
  /** 灰色で 入っていて、草原の 色を かけて 見せる 絵（名前 → 色）。 */
  private static final Map<String, Integer> TINTS = Map.ofEntries(
      Map.entry("grass_block", 0x91BD59), Map.entry("short_grass", 0x91BD59), Map.entry("grass", 0x91BD59),
      Map.entry("tall_grass", 0x91BD59), Map.entry("fern", 0x91BD59), Map.entry("vine", 0x77AB2F),
      Map.entry("oak_leaves", 0x77AB2F), Map.entry("jungle_leaves", 0x77AB2F), Map.entry("acacia_leaves", 0x77AB2F),
      Map.entry("dark_oak_leaves", 0x77AB2F), Map.entry("mangrove_leaves", 0x77AB2F),
      Map.entry("birch_leaves", 0x80A755), Map.entry("spruce_leaves", 0x619961), Map.entry("lily_pad", 0x208030));

  /** jar の 中の 絵（無い・読めないなら null）。 */
  private BufferedImage jarImage(String path) {
    ZipFile jar = clientJar;
    java.util.zip.ZipEntry e = jar == null ? null : jar.getEntry(path);
    if (e == null) return null;
    try (java.io.InputStream in = jar.getInputStream(e)) { return ImageIO.read(in); } catch (Exception ex) { return null; }
  }

  private static byte[] png(BufferedImage img) {
    try { ByteArrayOutputStream bo = new ByteArrayOutputStream(); ImageIO.write(img, "png", bo); return bo.toByteArray(); }
    catch (IOException e) { return null; }
  }

  /** 絵の いちばん 上の 正方形（動く 絵の 1コマ目）に 色 rgb を かける。 */
  private static BufferedImage tint(BufferedImage src, int rgb) {
    int n = Math.min(src.getWidth(), src.getHeight());
    BufferedImage out = new BufferedImage(n, n, BufferedImage.TYPE_INT_ARGB);
    for (int y = 0; y < n; y++) for (int x = 0; x < n; x++) {
      int p = src.getRGB(x, y), c = 0;
      for (int sh = 0; sh <= 16; sh += 8) c |= ((p >> sh & 255) * (rgb >> sh & 255) / 255) << sh;
      out.setRGB(x, y, p & 0xFF000000 | c);
    }
    return out;
  }

  /** 草・葉っぱ・つた など、灰色の 絵に 色を かけた アイコン（対象外・無いなら null）。 */
  byte[] tinted(String base, String name) {
    Integer rgb = TINTS.get(name);
    BufferedImage img = rgb == null ? null
        : jarImage(base + "block/" + ("grass_block".equals(name) ? "grass_block_top" : "tall_grass".equals(name) ? "tall_grass_top" : name) + ".png");
    return img == null ? null : png(tint(img, rgb));
  }

  /** チェストの 正面（ふたと 箱の 前と 留め金）を entity/chest の 絵から（対象外・無いなら null）。 */
  byte[] chestFront(String name) {
    String kind = switch (name) {
      case "chest" -> "normal"; case "trapped_chest" -> "trapped"; case "ender_chest" -> "ender";
      default -> null;
    };
    BufferedImage t = kind == null ? null : jarImage(TEX + "entity/chest/" + kind + ".png");
    if (t == null) return null;
    BufferedImage out = new BufferedImage(16, 16, BufferedImage.TYPE_INT_ARGB);
    Graphics2D g = out.createGraphics();
    part(g, t, 1, 1, 14, 5, 14, 14);   // ふたの 前
    part(g, t, 1, 6, 14, 10, 14, 33);  // 箱の 前
    part(g, t, 7, 4, 2, 4, 1, 1);      // 留め金
    g.dispose();
    return png(out);
  }

  /** ベッドを 上から 見た 絵（まくら側と 足側）を entity/bed の 絵から（対象外・無いなら null）。 */
  byte[] bedTop(String name) {
    BufferedImage t = name.endsWith("_bed") ? jarImage(TEX + "entity/bed/" + name.substring(0, name.length() - 4) + ".png") : null;
    if (t == null) return null;
    BufferedImage out = new BufferedImage(32, 32, BufferedImage.TYPE_INT_ARGB);
    Graphics2D g = out.createGraphics();
    part(g, t, 8, 0, 16, 16, 6, 6);    // まくら側
    part(g, t, 8, 16, 16, 16, 6, 28);  // 足側
    g.dispose();
    return png(out);
  }

  /** 水・溶岩の 面（動く 絵の 1コマ目、水は 青く）（対象外・無いなら null）。 */
  byte[] fluidTop(String name) {
    BufferedImage t = "water".equals(name) || "lava".equals(name) ? jarImage(TEX + "block/" + name + "_still.png") : null;
    if (t == null) return null;
    return png(tint(t, "water".equals(name) ? 0x3F76E4 : 0xFFFFFF));
  }

  /**
   * Pairs without '=' or with an empty key are dropped. Only the first '=' splits, so "a=b=c" maps
   * a to "b=c". For a repeated key the last one wins. Nothing is URL-decoded.
   */
  static Map<String, String> parseQuery(String q) {
    Map<String, String> m = new HashMap<>();
    if (q == null) return m;
    for (String kv : q.split("&")) {
      int i = kv.indexOf('=');
      if (i > 0) m.put(kv.substring(0, i), kv.substring(i + 1));
    }
    return m;
  }

  /**
   * A leading '#' is allowed, as in "#FF8800". Null or unparsable text gives def. Any alpha bits
   * are ignored, so the colour is opaque.
   */
  static java.awt.Color hex(String s, int def) {
    try { return new java.awt.Color(Integer.parseInt(s.replace("#", ""), 16)); }
    catch (Exception e) { return new java.awt.Color(def); }
  }

  static void px(java.awt.Graphics2D g, java.awt.Color c, int x, int y, int w, int h) {
    g.setColor(c);
    g.fillRect(x, y, w, h);
  }

  /**
   * f should be between 0 and 1 to keep channels within 0..255. The result is opaque.
   */
  static java.awt.Color darker(java.awt.Color c, double f) {
    return new java.awt.Color((int) (c.getRed() * f), (int) (c.getGreen() * f), (int) (c.getBlue() * f));
  }

  /**
   * Channels are capped at 255. For example, 220 * 1.25 = 275 becomes 255.
   */
  static java.awt.Color lighter(java.awt.Color c, double f) {
    return new java.awt.Color(Math.min(255, (int) (c.getRed() * f)),
        Math.min(255, (int) (c.getGreen() * f)), Math.min(255, (int) (c.getBlue() * f)));
  }

  /** プレイヤースキンのUV配置に、塗りだけでドラゴンを描く。scale=うろこの色、gold=角・装飾の色。 */
  void paintDragon(java.awt.Graphics2D g, java.awt.Color scale, java.awt.Color gold) {
    // Later fills overwrite earlier ones, so each block paints the base colour first and the
    // details after it.
    java.awt.Color scHi = lighter(scale, 1.25);
    java.awt.Color scSh = darker(scale, 0.62);
    java.awt.Color scDk = darker(scale, 0.42);
    java.awt.Color glow = hex("FFE24A", 0xFFE24A);
    java.awt.Color glowHi = hex("FFF6B0", 0xFFF6B0);
    java.awt.Color goldSh = darker(gold, 0.7);
    java.awt.Color bone = hex("F5E9C8", 0xF5E9C8);

    // ===== 頭の上面・下面（うろこ＋金の角）=====
    px(g, scale, 8, 0, 16, 8);
    px(g, scHi, 8, 0, 16, 1);
    // 金の角（左右2本）
    px(g, gold, 9, 1, 2, 2); px(g, gold, 11, 3, 1, 1);
    px(g, gold, 13, 1, 2, 2); px(g, gold, 12, 3, 1, 1);
    px(g, goldSh, 9, 2, 1, 1); px(g, goldSh, 14, 2, 1, 1);

    // ===== 頭の側面・後ろ =====
    px(g, scale, 0, 8, 8, 8);  px(g, scale, 16, 8, 8, 8);  px(g, scale, 24, 8, 8, 8); // 右側面/左側面/後ろ
    px(g, scSh, 0, 8, 1, 8);   px(g, scSh, 31, 8, 1, 8);
    // 顔（頭の正面、うろこ＋金の点）
    px(g, scale, 8, 8, 8, 8);
    px(g, scHi, 8, 8, 8, 1);
    px(g, gold, 8, 8, 1, 1);  px(g, gold, 15, 8, 1, 1);
    // 目（金色に光る）
    px(g, scSh, 9, 9, 2, 1); px(g, scSh, 13, 9, 2, 1);
    px(g, glow, 9, 10, 2, 2); px(g, glow, 13, 10, 2, 2);
    px(g, glowHi, 9, 10, 1, 1); px(g, glowHi, 14, 10, 1, 1);
    // 瞳
    px(g, scDk, 10, 10, 1, 2); px(g, scDk, 13, 10, 1, 2);
    // 口元（明るいあご）
    px(g, scHi, 10, 12, 4, 2);
    px(g, scSh, 10, 12, 1, 1); px(g, scSh, 13, 12, 1, 1);
    // 口の継ぎ目・歯
    px(g, scDk, 9, 14, 6, 1);
    px(g, bone, 9, 15, 1, 1); px(g, bone, 11, 15, 1, 1); px(g, bone, 13, 15, 1, 1);

    // ===== 胴（正面(20,20) / 背中(32,20)）=====
    px(g, scale, 20, 20, 8, 12);
    px(g, scale, 32, 20, 8, 12);
    px(g, gold, 20, 20, 8, 1);
    // yy = 22, 24 … 30 puts a highlight row at yy and a shadow row at yy+1, covering rows 22–31.
    // Rows 22, 25 and 29 are then overwritten below.
    for (int yy = 22; yy < 31; yy += 2) { px(g, scSh, 20, yy + 1, 8, 1); px(g, scHi, 20, yy, 8, 1); }
    px(g, goldSh, 22, 22, 4, 1); px(g, goldSh, 22, 25, 4, 1);  // お腹の紋様
    px(g, glow, 23, 23, 2, 2); px(g, glowHi, 23, 23, 1, 1);    // 胸の宝玉(グロウ)
    px(g, gold, 20, 29, 8, 1);

    // ===== 翼（背中に暗い皮膜）=====
    java.awt.Color wing = darker(scale, 0.5);
    px(g, wing, 32, 21, 8, 10);
    px(g, gold, 33, 21, 1, 9);           // 骨
    px(g, gold, 36, 22, 1, 8);
    px(g, gold, 38, 23, 1, 7);

    // ===== 腕と脚（左右同じ模様）=====
    // [x,y] ：腕は右腕(44,20)左腕(36,52)、脚は右足(4,20)左足(20,52)
    for (int[] a : new int[][]{{44, 20}, {36, 52}}) {      // 腕
      int ax = a[0], ay = a[1];
      px(g, scale, ax, ay, 4, 12);
      px(g, scHi, ax, ay, 1, 11);
      px(g, scSh, ax + 3, ay, 1, 11);
      // yy = ay+2, ay+4, ay+6, ay+8 makes four shadow bands above the wrist row at ay+10.
      for (int yy = ay + 2; yy < ay + 10; yy += 2) px(g, scSh, ax, yy, 4, 1);
      px(g, gold, ax, ay + 10, 4, 1);                       // 金の手首
      px(g, bone, ax, ay + 11, 1, 1); px(g, bone, ax + 2, ay + 11, 1, 1); // 爪
    }
    for (int[] l : new int[][]{{4, 20}, {20, 52}}) {        // 脚
      int lx = l[0], ly = l[1];
      px(g, scale, lx, ly, 4, 12);
      px(g, scHi, lx, ly, 1, 11);
      px(g, scSh, lx + 3, ly, 1, 11);
      for (int yy = ly + 2; yy < ly + 10; yy += 2) px(g, scSh, lx, yy, 4, 1);
      px(g, scDk, lx, ly + 11, 4, 1);                       // 足先
      px(g, bone, lx, ly + 11, 1, 1); px(g, bone, lx + 2, ly + 11, 1, 1);
    }
  }

    /** EN: Paints a wizard skin (robe, star emblems, glowing eyes) onto the skin texture. */
    void paintWizard(Graphics2D g, java.awt.Color robe, java.awt.Color star) {
        java.awt.Color robeHi = lighter(robe, 1.25);
        java.awt.Color robeSh = darker(robe, 0.6);
        java.awt.Color robeDk = darker(robe, 0.42);
        // The string and the int hold the same RGB value (0xEAC085 = 15384709). Change both
        // together so they stay in step.
        java.awt.Color skin = hex("EAC085", 15384709);
        java.awt.Color beard = hex("ECECF2", 15527154);
        java.awt.Color beardSh = hex("BFC0CC", 12566732);
        java.awt.Color glow = hex("8AE0FF", 9101567);
        java.awt.Color glowHi = hex("DAF5FF", 14349823);
        px(g, skin, 8, 8, 8, 8);
        px(g, glow, 9, 11, 2, 1);
        px(g, glow, 13, 11, 2, 1);
        px(g, glowHi, 9, 11, 1, 1);
        px(g, glowHi, 13, 11, 1, 1);
        px(g, beard, 8, 13, 8, 3);
        px(g, beardSh, 8, 15, 8, 1);
        px(g, beard, 9, 12, 6, 1);
        px(g, robe, 8, 0, 16, 8);
        // Rows 8-9 across x 0..31 run around all four sides of the head. This overwrites the top
        // of the face painted just above and forms the hat band.
        px(g, robeDk, 0, 8, 32, 2);
        px(g, robe, 8, 8, 8, 3);
        px(g, robeHi, 8, 8, 8, 1);
        px(g, robeDk, 8, 10, 8, 1);
        px(g, star, 11, 3, 1, 1);
        px(g, star, 10, 4, 3, 1);
        px(g, star, 11, 2, 1, 1);
        px(g, star, 11, 5, 1, 1);
        px(g, robe, 20, 20, 8, 12);
        px(g, robe, 32, 20, 8, 12);
        px(g, robe, 40, 16, 16, 16);
        px(g, robe, 32, 48, 16, 16);
        // Column 44 is the left edge of the right arm front (x 44..47). Column 47 on the next line
        // is its right edge. Both run 11 rows, from y 20 to 30.
        px(g, robeHi, 44, 20, 1, 11);
        px(g, robeSh, 47, 20, 1, 11);
        px(g, robeHi, 36, 52, 1, 11);
        px(g, robeSh, 39, 52, 1, 11);
        px(g, robeDk, 0, 16, 16, 16);
        px(g, robeDk, 16, 48, 16, 16);
        // Row 26 across the body front makes the belt.
        px(g, star, 20, 26, 8, 1);
        // EN: Small plus-shaped stars scattered on the chest.
        for (int[] s : new int[][]{{22, 22}, {26, 23}, {23, 29}, {21, 24}}) {
            int sx = s[0];
            int sy = s[1];
            px(g, star, sx, sy, 1, 1);
            px(g, star, sx - 1, sy, 1, 1);
            px(g, star, sx + 1, sy, 1, 1);
            px(g, star, sx, sy - 1, 1, 1);
            px(g, star, sx, sy + 1, 1, 1);
        }
        // The bottom three rows of the right arm front (y 29..31) become the glowing hand.
        px(g, glow, 44, 29, 4, 3);
        px(g, glowHi, 45, 30, 1, 1);
    }

    /** EN: Paints a king skin (gold crown and armour, jewels, cape). */
    void paintKing(Graphics2D g, java.awt.Color gold, java.awt.Color cape) {
        java.awt.Color goldHi = lighter(gold, 1.2);
        java.awt.Color goldSh = darker(gold, 0.58);
        java.awt.Color skin = hex("EAC085", 15384709);
        java.awt.Color white = hex("F2F2F2", 15921906);
        java.awt.Color black = hex("222222", 2236962);
        java.awt.Color ruby = hex("E53935", 15022389);
        java.awt.Color sapph = hex("1E88E5", 2001125);
        java.awt.Color emer = hex("43A047", 4431943);
        px(g, skin, 8, 8, 8, 8);
        px(g, black, 9, 11, 1, 1);
        px(g, black, 14, 11, 1, 1);
        px(g, hex("8B5A2B", 9132587), 9, 13, 6, 1);
        px(g, gold, 8, 0, 16, 4);
        px(g, gold, 8, 8, 8, 2);
        px(g, goldHi, 8, 8, 8, 1);
        // Gold goes on every other pixel of the top face's last row (x = 8, 10, 12, 14). This
        // gives the crown its points.
        for (int xx = 8; xx < 16; xx += 2) {
            px(g, gold, xx, 7, 1, 1);
        }
        px(g, ruby, 10, 9, 1, 1);
        px(g, sapph, 12, 9, 1, 1);
        px(g, emer, 14, 9, 1, 1);
        px(g, gold, 20, 20, 8, 12);
        px(g, goldHi, 20, 20, 1, 12);
        px(g, goldSh, 27, 20, 1, 12);
        px(g, goldSh, 20, 31, 8, 1);
        px(g, white, 20, 20, 8, 2);
        // Black dots at x 20, 22, 24, 26 fall on the second row of the white collar and give it a
        // fur pattern.
        for (int xx = 20; xx < 28; xx += 2) {
            px(g, black, xx, 21, 1, 1);
        }
        px(g, ruby, 23, 24, 2, 2);
        px(g, hex("FFF176", 16773494), 23, 24, 1, 1);
        px(g, gold, 20, 28, 8, 1);
        px(g, gold, 40, 16, 16, 16);
        px(g, gold, 32, 48, 16, 16);
        px(g, goldHi, 44, 20, 1, 11);
        px(g, goldSh, 47, 20, 1, 11);
        px(g, goldHi, 36, 52, 1, 11);
        px(g, goldSh, 39, 52, 1, 11);
        px(g, gold, 0, 16, 16, 16);
        px(g, gold, 16, 48, 16, 16);
        // The cape covers the body back and is painted after the gold armour. Its right column is
        // shaded and its top row is trimmed white.
        px(g, cape, 32, 20, 8, 12);
        px(g, darker(cape, 0.7), 39, 20, 1, 12);
        px(g, white, 32, 20, 8, 1);
    }

    /** EN: Paints a doctor skin with a night-sky hood and gold glasses. */
    void paintRikaDoctor(Graphics2D g, java.awt.Color robe, java.awt.Color glow) {
        java.awt.Color robeHi = lighter(robe, 1.35);
        java.awt.Color robeSh = darker(robe, 0.55);
        java.awt.Color skin = hex("E8B98A", 15251850);
        java.awt.Color night = hex("14173A", 1316666);
        java.awt.Color gold = hex("FFD54A", 16766282);
        px(g, skin, 8, 8, 8, 8);
        px(g, darker(skin, 0.9), 8, 15, 8, 1);
        // Rows 8-9 and columns 8 and 15 of the face frame it in the hood colour. The skin is left
        // showing in the middle.
        px(g, night, 8, 8, 8, 2);
        px(g, night, 8, 8, 1, 8);
        px(g, night, 15, 8, 1, 8);
        px(g, night, 8, 0, 16, 8);
        px(g, glow, 11, 2, 1, 1);
        px(g, glow, 14, 4, 1, 1);
        px(g, glow, 9, 5, 1, 1);
        px(g, gold, 9, 11, 3, 1);
        px(g, gold, 9, 13, 3, 1);
        px(g, gold, 9, 12, 1, 1);
        px(g, gold, 11, 12, 1, 1);
        px(g, night, 10, 12, 1, 1);
        px(g, glow, 10, 12, 1, 1);
        px(g, gold, 12, 14, 1, 1);
        px(g, night, 14, 12, 1, 1);
        px(g, robe, 20, 20, 8, 12);
        px(g, robe, 32, 20, 8, 12);
        px(g, robeSh, 20, 20, 1, 12);
        px(g, robeHi, 27, 20, 1, 12);
        px(g, glow, 22, 23, 1, 1);
        px(g, glow, 25, 26, 1, 1);
        px(g, glow, 21, 29, 1, 1);
        px(g, glow, 26, 21, 1, 1);
        px(g, gold, 20, 20, 8, 1);
        px(g, robe, 40, 16, 16, 16);
        px(g, robe, 32, 48, 16, 16);
        px(g, gold, 40, 29, 4, 1);
        px(g, gold, 32, 61, 4, 1);
        px(g, night, 0, 16, 16, 16);
        px(g, night, 16, 48, 16, 16);
    }

    /** EN: Paints a unit-master skin with glasses and a paper chart on the chest. */
    void paintUnitMaster(Graphics2D g, java.awt.Color robe, java.awt.Color trim) {
        java.awt.Color robeHi = lighter(robe, 1.3);
        java.awt.Color robeSh = darker(robe, 0.6);
        java.awt.Color skin = hex("F0C49A", 15778970);
        java.awt.Color hair = hex("3A2A1A", 3811866);
        java.awt.Color paper = hex("FFF8E1", 16775393);
        java.awt.Color ink = hex("2B2F36", 2830134);
        px(g, skin, 8, 8, 8, 8);
        px(g, darker(skin, 0.9), 8, 15, 8, 1);
        px(g, hair, 8, 8, 8, 2);
        px(g, hair, 8, 0, 16, 8);
        px(g, ink, 9, 11, 3, 1);
        px(g, ink, 13, 11, 3, 1);
        // The lenses are filled after their ink top rows. Ink is added afterward at x 10, 12 and
        // 14 for the pupils and bridge.
        px(g, paper, 9, 12, 3, 2);
        px(g, paper, 13, 12, 3, 2);
        px(g, ink, 10, 12, 1, 1);
        px(g, ink, 14, 12, 1, 1);
        px(g, ink, 12, 12, 1, 1);
        px(g, robe, 20, 20, 8, 12);
        px(g, robe, 32, 20, 8, 12);
        px(g, robeHi, 20, 20, 8, 1);
        px(g, robeSh, 20, 31, 8, 1);
        // The chart is a 5x6 paper block on the chest. Its ink borders, trim line and middle ink
        // column are drawn after it, in that order.
        px(g, paper, 22, 24, 5, 6);
        px(g, ink, 22, 24, 5, 1);
        px(g, ink, 22, 29, 5, 1);
        px(g, trim, 22, 26, 5, 1);
        px(g, ink, 24, 24, 1, 6);
        px(g, robe, 40, 16, 16, 16);
        px(g, robe, 32, 48, 16, 16);
        px(g, robeSh, 40, 16, 16, 2);
        px(g, robeSh, 32, 48, 16, 2);
        px(g, darker(robe, 0.45), 0, 16, 16, 16);
        px(g, darker(robe, 0.45), 16, 48, 16, 16);
    }

    /** EN: Paints an inventor skin with goggles, a light bulb and a coat with pockets. */
    void paintInventor(Graphics2D g, java.awt.Color coat, java.awt.Color trim) {
        java.awt.Color coatSh = darker(coat, 0.82);
        java.awt.Color coatHi = lighter(coat, 1.05);
        java.awt.Color skin = hex("F2C79A", 15910810);
        java.awt.Color hair = hex("6B4A2A", 7031338);
        java.awt.Color glass = hex("7FE3E8", 8381416);
        java.awt.Color ink = hex("2B2F36", 2830134);
        java.awt.Color bulb = hex("FFF3B0", 16774064);
        px(g, skin, 8, 8, 8, 8);
        px(g, darker(skin, 0.9), 8, 15, 8, 1);
        px(g, hair, 8, 8, 8, 1);
        px(g, hair, 8, 0, 16, 8);
        // The goggle strap covers rows 9-10 of the face. The lenses and the trim line on row 9 are
        // drawn over it.
        px(g, ink, 8, 9, 8, 2);
        px(g, glass, 9, 9, 2, 2);
        px(g, glass, 13, 9, 2, 2);
        px(g, trim, 8, 9, 8, 1);
        px(g, ink, 10, 13, 1, 1);
        px(g, ink, 13, 13, 1, 1);
        px(g, bulb, 11, 1, 2, 2);
        px(g, trim, 11, 3, 2, 1);
        px(g, coat, 20, 20, 8, 12);
        px(g, coat, 32, 20, 8, 12);
        px(g, coatSh, 20, 20, 1, 12);
        px(g, coatSh, 27, 20, 1, 12);
        px(g, coatHi, 20, 20, 8, 1);
        px(g, coatSh, 20, 31, 8, 1);
        px(g, hex("5B6B78", 5991288), 21, 20, 2, 2);
        px(g, hex("5B6B78", 5991288), 25, 20, 2, 2);
        px(g, coatSh, 23, 20, 1, 3);
        px(g, coatSh, 24, 20, 1, 3);
        px(g, coatSh, 23, 23, 2, 9);
        px(g, hex("5B6B78", 5991288), 20, 27, 8, 1);
        px(g, trim, 20, 27, 8, 1);
        px(g, coatSh, 21, 22, 2, 3);
        px(g, hex("FFFFFF", 16777215), 21, 22, 2, 1);
        px(g, ink, 22, 23, 1, 2);
        px(g, trim, 22, 23, 1, 1);
        px(g, trim, 25, 23, 2, 1);
        px(g, ink, 25, 24, 2, 1);
        px(g, coat, 40, 16, 16, 16);
        px(g, coat, 32, 48, 16, 16);
        px(g, trim, 40, 29, 4, 1);
        px(g, trim, 32, 61, 4, 1);
        px(g, hex("4A5560", 4871520), 0, 16, 16, 16);
        px(g, hex("4A5560", 4871520), 16, 48, 16, 16);
    }

    /** EN: Paints a robot skin with a glowing visor, bolts and a chest core. */
    void paintRobo(Graphics2D g, java.awt.Color steel, java.awt.Color glow) {
        java.awt.Color steelHi = lighter(steel, 1.3);
        java.awt.Color steelSh = darker(steel, 0.55);
        java.awt.Color bolt = darker(steel, 0.4);
        java.awt.Color dark = hex("18222E", 1581614);
        java.awt.Color glowHi = lighter(glow, 1.3);
        px(g, steel, 8, 8, 8, 8);
        px(g, steelHi, 8, 8, 8, 1);
        px(g, steelSh, 8, 15, 8, 1);
        // The visor covers face rows 10-12, with the glow line on the middle row.
        px(g, dark, 8, 10, 8, 3);
        px(g, glow, 9, 11, 6, 1);
        px(g, glowHi, 9, 11, 2, 1);
        px(g, bolt, 8, 8, 1, 1);
        px(g, bolt, 15, 8, 1, 1);
        px(g, bolt, 8, 15, 1, 1);
        px(g, bolt, 15, 15, 1, 1);
        px(g, steel, 8, 0, 16, 8);
        px(g, steelSh, 11, 0, 2, 2);
        px(g, glow, 11, 0, 1, 1);
        px(g, steel, 20, 20, 8, 12);
        px(g, steel, 32, 20, 8, 12);
        px(g, steelHi, 20, 20, 1, 12);
        px(g, steelSh, 27, 20, 1, 12);
        px(g, steelHi, 20, 20, 8, 1);
        px(g, steelSh, 20, 31, 8, 1);
        px(g, glow, 20, 24, 8, 1);
        // The glow lines cross at (24,24). The dark core square that follows (23..25) sits on top
        // of them, and the core pixel is lit again last.
        px(g, glow, 24, 20, 1, 12);
        px(g, dark, 23, 23, 3, 3);
        px(g, glow, 24, 24, 1, 1);
        px(g, glowHi, 24, 24, 1, 1);
        px(g, steel, 40, 16, 16, 16);
        px(g, steel, 32, 48, 16, 16);
        px(g, steelHi, 44, 20, 1, 11);
        px(g, steelSh, 47, 20, 1, 11);
        px(g, steelHi, 36, 52, 1, 11);
        px(g, steelSh, 39, 52, 1, 11);
        px(g, glow, 44, 25, 4, 1);
        px(g, glow, 36, 57, 4, 1);
        px(g, steel, 0, 16, 16, 16);
        px(g, steel, 16, 48, 16, 16);
        px(g, glow, 4, 25, 4, 1);
        px(g, glow, 20, 57, 4, 1);
    }

    /** EN: Paints a masked hero skin with a chest emblem and a cape. */
    void paintHero(Graphics2D g, java.awt.Color suit, java.awt.Color emblem) {
        java.awt.Color suitHi = lighter(suit, 1.2);
        java.awt.Color suitSh = darker(suit, 0.62);
        java.awt.Color mask = darker(suit, 0.5);
        java.awt.Color skin = hex("EAC085", 15384709);
        java.awt.Color white = hex("F5F5F5", 16119285);
        java.awt.Color dark = hex("222222", 2236962);
        px(g, skin, 8, 8, 8, 8);
        px(g, mask, 8, 0, 16, 8);
        px(g, mask, 8, 8, 8, 4);
        px(g, white, 9, 10, 2, 1);
        px(g, white, 13, 10, 2, 1);
        px(g, dark, 10, 10, 1, 1);
        px(g, dark, 13, 10, 1, 1);
        px(g, hex("C08552", 12617042), 10, 14, 4, 1);
        px(g, suit, 20, 20, 8, 12);
        px(g, suit, 32, 20, 8, 12);
        px(g, suit, 40, 16, 16, 16);
        px(g, suit, 32, 48, 16, 16);
        px(g, suitHi, 44, 20, 1, 11);
        px(g, suitSh, 47, 20, 1, 11);
        px(g, suitHi, 36, 52, 1, 11);
        px(g, suitSh, 39, 52, 1, 11);
        px(g, darker(suit, 0.7), 0, 16, 16, 16);
        px(g, darker(suit, 0.7), 16, 48, 16, 16);
        // EN: Chest emblem drawn pixel by pixel around its centre.
        int cx = 24;
        int cy = 24;
        // These offsets from (cx,cy) reach at most 2 pixels out, so the emblem stays within x
        // 22..26 and y 22..26 on the body front.
        for (int[] d : new int[][]{{0, -2}, {-1, -1}, {0, -1}, {1, -1}, {-2, 0}, {-1, 0}, {0, 0}, {1, 0}, {2, 0},
                {-1, 1}, {1, 1}, {-1, 2}, {1, 2}}) {
            px(g, emblem, cx + d[0], cy + d[1], 1, 1);
        }
        px(g, emblem, 20, 29, 8, 1);
        // On the back, the emblem colour doubles as the cape colour.
        px(g, emblem, 32, 20, 8, 12);
        px(g, darker(emblem, 0.7), 39, 20, 1, 12);
    }

    /** EN: Paints a ninja skin with a face wrap and a headband. */
    void paintNinja(Graphics2D g, java.awt.Color cloth, java.awt.Color band) {
        java.awt.Color clothHi = lighter(cloth, 1.35);
        java.awt.Color clothSh = darker(cloth, 0.6);
        java.awt.Color skin = hex("D9AE7E", 14265982);
        java.awt.Color eye = hex("222222", 2236962);
        px(g, cloth, 8, 0, 16, 8);
        px(g, cloth, 8, 8, 8, 8);
        // Only face rows 11-12 show skin, which forms the eye slit in the wrap.
        px(g, skin, 8, 11, 8, 2);
        px(g, eye, 9, 11, 2, 1);
        px(g, eye, 13, 11, 2, 1);
        px(g, band, 8, 9, 8, 1);
        // x 6..7 lies on the head's side face, so the headband wraps past the face edge.
        px(g, band, 6, 9, 2, 1);
        px(g, clothSh, 8, 15, 8, 1);
        px(g, cloth, 20, 20, 8, 12);
        px(g, cloth, 32, 20, 8, 12);
        px(g, cloth, 40, 16, 16, 16);
        px(g, cloth, 32, 48, 16, 16);
        px(g, clothHi, 44, 20, 1, 11);
        px(g, clothSh, 47, 20, 1, 11);
        px(g, clothHi, 36, 52, 1, 11);
        px(g, clothSh, 39, 52, 1, 11);
        px(g, cloth, 0, 16, 16, 16);
        px(g, cloth, 16, 48, 16, 16);
        px(g, clothSh, 21, 20, 2, 12);
        px(g, band, 20, 27, 8, 1);
        px(g, band, 22, 28, 4, 1);
    }

    /** EN: Paints a phoenix skin with flame stripes, a crest and glowing eyes. */
    void paintPhoenix(Graphics2D g, java.awt.Color fire, java.awt.Color glow) {
        java.awt.Color fireHi = lighter(fire, 1.3);
        java.awt.Color fireSh = darker(fire, 0.62);
        java.awt.Color fireDk = darker(fire, 0.42);
        java.awt.Color glowHi = lighter(glow, 1.2);
        java.awt.Color dark = hex("3A1200", 3805696);
        px(g, fire, 8, 8, 8, 8);
        px(g, fireHi, 8, 8, 8, 1);
        px(g, fire, 8, 0, 16, 8);
        px(g, glow, 9, 3, 1, 2);
        px(g, glow, 11, 2, 1, 3);
        px(g, glow, 13, 3, 1, 2);
        px(g, glow, 8, 8, 1, 1);
        px(g, glow, 15, 8, 1, 1);
        px(g, glow, 9, 10, 2, 2);
        px(g, glow, 13, 10, 2, 2);
        px(g, dark, 10, 10, 1, 2);
        px(g, dark, 13, 10, 1, 2);
        px(g, glowHi, 9, 10, 1, 1);
        px(g, glowHi, 14, 10, 1, 1);
        px(g, hex("FFC107", 16761095), 11, 13, 2, 2);
        px(g, fire, 20, 20, 8, 12);
        px(g, fire, 32, 20, 8, 12);
        // EN: Alternating light/shadow bands on the chest, like feathers.
        for (int yy = 22; yy < 31; yy += 2) {
            px(g, fireSh, 20, yy + 1, 8, 1);
            px(g, fireHi, 20, yy, 8, 1);
        }
        // The top glow row and the chest core are painted after the bands so that they stay on
        // top.
        px(g, glow, 20, 20, 8, 1);
        px(g, glow, 23, 23, 2, 2);
        px(g, glowHi, 23, 23, 1, 1);
        px(g, fire, 40, 16, 16, 16);
        px(g, fire, 32, 48, 16, 16);
        px(g, fireHi, 44, 20, 1, 11);
        px(g, fireSh, 47, 20, 1, 11);
        px(g, fireHi, 36, 52, 1, 11);
        px(g, fireSh, 39, 52, 1, 11);
        px(g, fireDk, 0, 16, 16, 16);
        px(g, fireDk, 16, 48, 16, 16);
        // The wing panel covers the body back from y 21 to 30. The three glow stripes after it
        // shorten by one row each.
        px(g, darker(glow, 0.8), 32, 21, 8, 10);
        px(g, glow, 33, 21, 1, 9);
        px(g, glow, 36, 22, 1, 8);
        px(g, glow, 38, 23, 1, 7);
    }

    void paintExplorer(Graphics2D g, java.awt.Color khaki, java.awt.Color accent) {
        // Every outfit shade is built from the khaki argument, so a recolour only needs khaki;
        // accent appears only on the buckle tips and the badge.
        java.awt.Color khHi = lighter(khaki, 1.15), khSh = darker(khaki, 0.72), khDk = darker(khaki, 0.50);
        // Each hex call passes the same colour twice, once as a string and once as an int; keep
        // both in step when changing either.
        java.awt.Color skin = hex("E8B98A", 0xE8B98A), ink = hex("2B2F36", 0x2B2F36);
        java.awt.Color leather = hex("6B4A2A", 0x6B4A2A), brass = hex("D9A441", 0xD9A441);
        java.awt.Color white = hex("F5F1E6", 0xF5F1E6);
        // --- Head: khaki bush hat + round glasses ---
        px(g, skin, 8, 8, 8, 8); px(g, darker(skin,0.90), 8, 15, 8, 1);   // face, chin shade
        // The hat crown starts at 8,0, above the face row, so it does not overlap the 8x8 face at
        // 8,8.
        px(g, khaki, 8, 0, 16, 8);                                        // crown
        px(g, khHi, 9, 1, 6, 1);                                          // crown top light
        // Rows 8..11 of the face are given over to brim, band and underside, so only rows 12..15
        // show skin under the hat.
        px(g, khHi, 8, 8, 8, 1);                                          // brim lit
        px(g, leather, 8, 9, 8, 1);                                       // hat band
        px(g, accent, 8, 9, 2, 1); px(g, accent, 14, 9, 2, 1);            // buckle tips
        px(g, khSh, 8, 10, 8, 1); px(g, khDk, 8, 11, 8, 1);              // brim underside
        px(g, khaki, 0, 8, 32, 2); px(g, khDk, 0, 10, 32, 2);            // overlay: brim top + chin
        // lenses (round wire glasses) + smile
        px(g, ink, 10, 12, 1, 2); px(g, ink, 13, 12, 1, 2);
        px(g, darker(skin,0.82), 8, 14, 1, 2); px(g, darker(skin,0.82), 15, 14, 1, 2);
        // --- Body: khaki shirt + leather belt + front pocket flap ---
        px(g, khaki, 20, 20, 8, 12); px(g, khaki, 32, 20, 8, 12);
        px(g, khHi, 20, 20, 8, 1); px(g, khSh, 20, 31, 8, 1);
        px(g, khSh, 20, 20, 1, 12); px(g, khSh, 27, 20, 1, 12);
        px(g, khSh, 23, 21, 2, 11);                                       // center open seam
        px(g, khSh, 21, 23, 2, 3); px(g, khSh, 25, 23, 2, 3);            // pockets
        px(g, khDk, 21, 23, 2, 1); px(g, khDk, 25, 23, 2, 1);
        px(g, leather, 20, 27, 8, 1); px(g, brass, 23, 27, 2, 1);        // belt + buckle
        px(g, brass, 24, 21, 2, 2); px(g, white, 25, 21, 1, 1); px(g, accent, 25, 21, 1, 1); // badge
        // --- Arms: khaki sleeves ---
        px(g, khaki, 40, 16, 16, 16); px(g, khaki, 32, 48, 16, 16);
        px(g, skin, 40, 27, 4, 5); px(g, skin, 32, 59, 4, 5);            // hands
        px(g, khDk, 40, 26, 4, 1); px(g, khDk, 32, 58, 4, 1);            // cuff
        // --- Legs: leather boots ---
        px(g, leather, 0, 16, 16, 16); px(g, leather, 16, 48, 16, 16);
        px(g, khDk, 0, 28, 16, 4); px(g, khDk, 16, 60, 16, 4);           // boot cuff band
    }

    /* ================= MAPPER: green visor with brass pins & a parchment map coat ================= */
    void paintMapper(Graphics2D g, java.awt.Color paper, java.awt.Color ink) {
        // All coat tones come from paper, so changing paper recolours the coat, its folds and its
        // highlights together.
        java.awt.Color paperSh = darker(paper, 0.86), paperHi = lighter(paper, 1.06);
        java.awt.Color fold = darker(paper, 0.74);
        java.awt.Color skin = hex("F2C79A", 0xF2C79A), hair = hex("3A2E22", 0x3A2E22);
        java.awt.Color visor = hex("2E7D5B", 0x2E7D5B), brass = hex("D9A441", 0xD9A441);
        // --- Head: messy brown hair + GREEN VISOR (round face, no beard) ---
        px(g, skin, 8, 8, 8, 8); px(g, darker(skin,0.9), 8, 15, 8, 1);   // face, chin shade
        px(g, hair, 8, 0, 16, 8);                                         // messy crown
        px(g, hair, 8, 8, 8, 1);                                          // brim-ish top of face row
        px(g, ink, 8, 9, 8, 1); px(g, brass, 8, 9, 1, 1); px(g, brass, 15, 9, 1, 1); // visor band + pins
        px(g, visor, 8, 10, 8, 1); px(g, darker(visor,0.75), 8, 11, 8, 1);
        px(g, ink, 10, 13, 1, 1); px(g, ink, 13, 13, 1, 1);             // eyes under visor
        px(g, ink, 14, 15, 1, 1);                                       // sly smile
        // --- Body: cream buttoned coat + paper-mapping arm ---
        px(g, paper, 20, 20, 8, 12); px(g, paper, 32, 20, 8, 12);
        px(g, paperHi, 20, 20, 8, 1); px(g, paperSh, 20, 31, 8, 1);
        px(g, fold, 20, 20, 1, 12); px(g, fold, 27, 20, 1, 12);
        px(g, paperSh, 20, 23, 8, 1); px(g, paperSh, 20, 28, 8, 1);     // coat flaps
        px(g, paperSh, 22, 21, 1, 10); px(g, paperSh, 25, 21, 1, 10);   // button rows
        // schematic map on the chest
        java.awt.Color river = hex("3C7FB1", 0x3C7FB1), park = hex("6E9E5A", 0x6E9E5A);
        // The four single pixels step diagonally from 21,24 to 24,27 to form the river line across
        // the chest.
        px(g, river, 21, 24, 1, 1); px(g, river, 22, 25, 1, 1); px(g, river, 23, 26, 1, 1); px(g, river, 24, 27, 1, 1);
        px(g, park, 25, 24, 2, 2);
        px(g, ink, 23, 22, 1, 1); px(g, brass, 24, 21, 1, 1);
        // The paperHi row covers the top row of the 3x2 fold block at 25,30, leaving one shaded
        // row below it.
        px(g, ink, 20, 29, 8, 1); px(g, fold, 25, 30, 3, 2); px(g, paperHi, 25, 30, 3, 1); // HOLDS a mapping tube
        // --- Limbs: cream sleeves ---
        px(g, paper, 40, 16, 16, 16); px(g, paper, 32, 48, 16, 16);
        px(g, ink, 40, 29, 4, 3); px(g, ink, 32, 61, 4, 3);             // grip (tube shaft)
        px(g, brass, 44, 20, 1, 3); px(g, ink, 44, 23, 1, 2);           // the mapping tube end
        // --- Legs: dark trousers ---
        px(g, ink, 0, 16, 16, 16); px(g, ink, 16, 48, 16, 16);
    }

    /* ================= ICE: pale ice girl with crown + blue crystal eyes ================= */
    void paintIce(Graphics2D g, java.awt.Color ice, java.awt.Color crystal) {
        // The robe, arm and leg shades are all built from ice; crystal is used only for the
        // spires, brooch and frost band.
        java.awt.Color iceHi = lighter(ice, 1.20), iceSh = darker(ice, 0.72), iceDk = darker(ice, 0.52);
        java.awt.Color skin = hex("EAD9D0", 0xEAD9D0), glow = hex("D6F4FF", 0xD6F4FF);
        java.awt.Color white = hex("FFFFFF", 0xFFFFFF), pupil = hex("2E64C8", 0x2E64C8);
        // --- Head: pale face + 2x1 glowing ice-crystal eyes + ice crown with spires ---
        px(g, skin, 8, 8, 8, 8);
        // The eye whites are 2x1; the pupil that follows covers only the left pixel of each, so it
        // must stay after them.
        px(g, glow, 9, 11, 2, 1); px(g, glow, 13, 11, 2, 1);            // crystal eye whites
        px(g, pupil, 9, 11, 1, 1); px(g, pupil, 13, 11, 1, 1);          // ice pupils
        // The brow fill at 8,8 overlaps the top two face rows. It comes after the eyes, which sit
        // at row 11 and are left untouched.
        px(g, ice, 8, 0, 16, 8); px(g, ice, 8, 8, 8, 2);                // hair + brow line
        px(g, iceHi, 8, 8, 8, 1);
        px(g, crystal, 9, 7, 1, 2); px(g, white, 10, 6, 1, 3); px(g, crystal, 13, 7, 1, 2); px(g, white, 11, 7, 1, 1); // crown spires
        // --- Body: icy robe + frost trim ---
        px(g, ice, 20, 20, 8, 12); px(g, ice, 32, 20, 8, 12);
        px(g, iceHi, 20, 21, 1, 10); px(g, iceSh, 27, 21, 1, 10);
        px(g, white, 20, 20, 8, 1); px(g, crystal, 23, 23, 2, 3); px(g, white, 23, 23, 1, 1); // brooch
        // --- Arms ---
        px(g, ice, 40, 16, 16, 16); px(g, ice, 32, 48, 16, 16);
        px(g, iceHi, 44, 20, 1, 11); px(g, iceSh, 47, 20, 1, 11); px(g, iceHi, 36, 52, 1, 11); px(g, iceSh, 39, 52, 1, 11);
        // --- Legs: icy trousers ---
        px(g, iceDk, 0, 16, 16, 16); px(g, iceDk, 16, 48, 16, 16);
        // frost sparkle
        px(g, white, 21, 26, 1, 1); px(g, white, 25, 28, 1, 1); px(g, white, 23, 30, 1, 1); px(g, crystal, 20, 28, 8, 1);
    }

    /* ================= STAR KNIGHT: night-blue armor + a gold star emblem ================= */
    void paintStarKnight(Graphics2D g, java.awt.Color night, java.awt.Color star) {
        // The highlight and shadow both come from night, so the armour keeps its relative shading
        // under any base colour.
        java.awt.Color nightHi = lighter(night, 1.45), nightSh = darker(night, 0.60);
        java.awt.Color glow = hex("FFF3B0", 0xFFF3B0);
        // --- Head: plumed knight helm (visor slit, no face showing) ---
        px(g, night, 8, 8, 8, 8);                              // helm body
        px(g, night, 8, 0, 16, 8);                             // helm top
        px(g, star, 11, 2, 1, 1); px(g, star, 10, 3, 3, 1); px(g, star, 11, 3, 1, 1); px(g, star, 11, 4, 1, 1); // feather/plume detail
        // The visor eyes are drawn on top of the solid helm body above, so no skin shows on
        // this head.
        px(g, glow, 9, 11, 2, 1); px(g, glow, 13, 11, 2, 1); // glowing visor eyes
        px(g, nightSh, 8, 12, 8, 1);                           // chin guard
        // --- Body: star plate + star emblem ---
        px(g, night, 20, 20, 8, 12); px(g, night, 32, 20, 8, 12);
        px(g, nightHi, 20, 20, 1, 12); px(g, nightSh, 27, 20, 1, 12);
        px(g, nightHi, 20, 20, 8, 1);
        // star emblem center
        int cx = 24, cy = 25; // offsets below are relative (x,y)
        // The 13 offsets around cx=24, cy=25 span x 22..26 and y 23..27, which stays inside the
        // 8x12 torso front at 20,20.
        int[][] star5 = {{0,-2},{-1,-1},{0,-1},{1,-1},{-2,0},{-1,0},{0,0},{1,0},{2,0},{-1,1},{1,1},{-1,2},{1,2}};
        for (int[] d : star5) px(g, star, cx + d[0], cy + d[1], 1, 1);
        px(g, star, 20, 20, 8, 1);
        px(g, glow, 21, 22, 1, 1); px(g, glow, 26, 29, 1, 1); // chest sparkles
        // --- Arms: segmented armored arms ---
        px(g, night, 40, 16, 16, 16); px(g, night, 32, 48, 16, 16);
        px(g, nightHi, 44, 20, 1, 11); px(g, nightSh, 47, 20, 1, 11); px(g, nightHi, 36, 52, 1, 11); px(g, nightSh, 39, 52, 1, 11);
        // --- Legs: armored boots + tassets ---
        px(g, night, 0, 16, 16, 16); px(g, night, 16, 48, 16, 16);
        // This shades the back plate painted with the body, so it has to run after it. The studs
        // below sit inside the same 32..39 x 20..31 area and must follow it.
        px(g, darker(night,0.7), 32, 20, 8, 12);               // back plate shade
        px(g, star, 34, 23, 1, 1); px(g, star, 37, 26, 1, 1); px(g, star, 35, 29, 1, 1); // dot studs
    }

    /* ================= BODY CLOTHING (drawn at skin proportions: head 8x8, torso 8x12, limbs 4) ================= */

    void paintBody(Graphics2D g, String clothes, java.awt.Color robe, java.awt.Color trim, java.awt.Color skin, String pat) {
        // robeD, robeHi and robeSh come from robe, and each case draws its own details on top of
        // that base.
        java.awt.Color robeD = darker(robe, 0.82), robeHi = lighter(robe, 1.12), robeSh = darker(robe, 0.70);
        java.awt.Color skinSh = darker(skin, 0.85);
        // A null clothes value throws NullPointerException in this String switch, and any unknown
        // value falls to the basic outfit in default. Only tshirt, hoodie, dress and default call
        // applyPattern, so pat is ignored for uniform, hero, labcoat and armor.
        switch (clothes) {
            case "tshirt": { // short sleeves + collar + shorts
                // One 24x16 fill covers the whole torso block, x 16..39 by y 16..31, so the top,
                // sides, front and back share the base colour before the front details go on.
                px(g, robe, 16, 16, 24, 16);                       // t-shirt torso + shoulders
                px(g, robeHi, 20, 21, 1, 10); px(g, robeSh, 27, 21, 1, 10);
                px(g, robeSh, 20, 31, 8, 1);
                px(g, trim, 21, 20, 6, 1);                         // collar band
                // short sleeves (short upper arm + skin lower arm section)
                px(g, skin, 40, 16, 16, 16); px(g, skin, 32, 48, 16, 16);
                px(g, skinSh, 47, 20, 1, 11); px(g, skinSh, 39, 52, 1, 11);
                px(g, robe, 44, 20, 4, 3); px(g, robe, 36, 52, 4, 3); // short sleeve band top
                // shorts below torso on legs
                java.awt.Color shorts = darker(robe, 0.65);
                px(g, skin, 0, 16, 16, 16); px(g, skin, 16, 48, 16, 16);
                px(g, skinSh, 7, 20, 1, 11); px(g, skinSh, 23, 52, 1, 11);
                // Shorts cover the top 5 rows of each leg front, 4,20 and 20,52, over the skin
                // filled just before, so the two calls must stay in this order.
                px(g, shorts, 4, 20, 4, 5);  px(g, shorts, 20, 52, 4, 5); // shorts band top
                applyPattern(g, pat, trim);
                break; }
            case "hoodie": { // kangaroo pocket + hood + drawstrings
                px(g, robe, 16, 16, 24, 16);
                px(g, robeHi, 20, 21, 1, 10); px(g, robeSh, 27, 21, 1, 10);
                px(g, robeSh, 20, 31, 8, 1);
                px(g, darker(robe,0.75), 21, 27, 6, 3);            // kangaroo pocket
                px(g, trim, 23, 20, 1, 4); px(g, trim, 25, 20, 1, 4); // drawstrings
                px(g, robe, 40, 16, 16, 16); px(g, robe, 32, 48, 16, 16);
                px(g, robeHi, 44, 20, 1, 11); px(g, robeSh, 47, 20, 1, 11);
                px(g, robeHi, 36, 52, 1, 11); px(g, robeSh, 39, 52, 1, 11);
                px(g, darker(robe,0.70), 44, 30, 4, 2); px(g, darker(robe,0.70), 36, 62, 4, 2); // ribbed cuffs
                px(g, robe, 0, 8, 32, 2);                          // hood big-hood overlay edge
                px(g, robeD, 20, 20, 2, 2); px(g, robeD, 26, 20, 2, 2);
                px(g, robeD, 0, 16, 16, 16); px(g, robeD, 16, 48, 16, 16);
                java.awt.Color boot = darker(robe, 0.50);
                px(g, boot, 4, 29, 4, 3); px(g, boot, 20, 61, 4, 3);
                applyPattern(g, pat, trim);
                break; }
            case "dress": { // flared A-line dress + belt + puffed sleeves
                px(g, robe, 16, 16, 24, 16);
                px(g, robeHi, 20, 21, 1, 10); px(g, robeSh, 27, 21, 1, 10);
                px(g, trim, 20, 26, 8, 1);                         // belt
                px(g, trim, 23, 20, 2, 1); px(g, lighter(trim,1.10), 22, 21, 1, 1); px(g, lighter(trim,1.10), 25, 21, 1, 1); // bow detail
                // puffed sleeves (wide)
                px(g, skin, 40, 16, 16, 16); px(g, skin, 32, 48, 16, 16);
                px(g, skinSh, 47, 20, 1, 11); px(g, skinSh, 39, 52, 1, 11);
                px(g, robe, 44, 20, 4, 4); px(g, robe, 36, 52, 4, 4); // puffed sleeve cuffs
                // A-line flared skirt wide at bottom
                java.awt.Color skirtHem = lighter(robe,1.12);
                px(g, robe, 0, 16, 16, 16); px(g, robe, 16, 48, 16, 16);
                px(g, robeSh, 7, 20, 1, 11); px(g, robeSh, 23, 52, 1, 11);
                px(g, skirtHem, 4, 29, 4, 3); px(g, skirtHem, 20, 61, 4, 3); // hem
                applyPattern(g, pat, trim);
                break; }
            case "uniform": { // white shirt + tie + dark trousers + belt
                px(g, robe, 16, 16, 24, 16);
                px(g, robeHi, 20, 21, 1, 10); px(g, robeSh, 27, 21, 1, 10);
                px(g, robeSh, 20, 31, 8, 1);
                // open collar: white shirt shows at chest center
                java.awt.Color shirt = hex("F5F5F5", 0xF5F5F5);
                // The shirt column spans x 22..25. The collar flaps and the tie that follow cover
                // its top rows, so the V only shows after them.
                px(g, shirt, 22, 21, 4, 10);                       // shirt V at chest
                px(g, robeD, 20, 20, 3, 4); px(g, robeD, 25, 20, 3, 4); // collar flaps
                px(g, robeSh, 22, 20, 1, 4); px(g, robeSh, 25, 20, 1, 4);
                px(g, trim, 23, 20, 2, 7); px(g, darker(trim,0.70), 23, 26, 2, 1); px(g, trim, 23, 28, 1, 1); px(g, trim, 24, 30, 1, 1); // tie + knot
                // long sleeves with white cuffs
                px(g, robe, 40, 16, 16, 16); px(g, robe, 32, 48, 16, 16);
                px(g, robeHi, 44, 20, 1, 11); px(g, robeSh, 47, 20, 1, 11);
                px(g, robeHi, 36, 52, 1, 11); px(g, robeSh, 39, 52, 1, 11);
                px(g, shirt, 44, 30, 4, 2); px(g, shirt, 36, 62, 4, 2); // cuffs
                java.awt.Color pants = darker(robe, 0.70);
                px(g, pants, 0, 16, 16, 16); px(g, pants, 16, 48, 16, 16);
                px(g, darker(robe,0.40), 4, 29, 4, 3); px(g, darker(robe,0.40), 20, 61, 4, 3);
                break; }
            case "hero": { // heroic costume with cape + chest emblem
                px(g, robe, 16, 16, 24, 16);
                px(g, robeHi, 20, 21, 1, 10); px(g, robeSh, 27, 21, 1, 10);
                px(g, robeSh, 20, 31, 8, 1);
                px(g, robe, 40, 16, 16, 16); px(g, robe, 32, 48, 16, 16);
                px(g, robeHi, 44, 20, 1, 11); px(g, robeSh, 47, 20, 1, 11);
                px(g, robeHi, 36, 52, 1, 11); px(g, robeSh, 39, 52, 1, 11);
                px(g, trim, 44, 30, 4, 2); px(g, trim, 36, 62, 4, 2); // sleeve cuffs trim
                px(g, robe, 0, 16, 16, 16); px(g, robe, 16, 48, 16, 16);
                px(g, darker(robe,0.45), 4, 28, 4, 4); px(g, darker(robe,0.45), 20, 60, 4, 4); // heavy boots
                px(g, trim, 20, 27, 8, 1);                         // heroic belt
                // chest emblem: star shape
                int cx = 24, cy = 23;
                int[][] emb = {{0,-2},{0,-1},{-1,-1},{1,-1},{-2,0},{-1,0},{0,0},{1,0},{2,0},{-1,1},{1,1},{-2,2},{2,2}};
                for (int[] d : emb) px(g, trim, cx+d[0], cy+d[1], 1, 1);
                // flowing cape on back
                java.awt.Color cape = trim; java.awt.Color capeSh = darker(trim, 0.7);
                // At 32,20 the cape fills the torso's back face, replacing the robe drawn there by
                // the 24x16 torso fill.
                px(g, cape, 32, 20, 8, 12);    // cape on back
                px(g, capeSh, 39, 20, 1, 12);
                px(g, cape, 20, 36, 8, 2);     // cape bottom hem
                px(g, capeSh, 20, 38, 8, 1);
                break; }
            case "labcoat": { // white lab coat + colorful under-shirt
                java.awt.Color coat = hex("F2F2F2", 0xF2F2F2);
                java.awt.Color coatHi = lighter(coat, 1.02), coatSh = darker(coat, 0.85);
                px(g, coat, 16, 16, 24, 16);                       // lab coat torso + shoulders
                px(g, coatHi, 20, 21, 1, 10); px(g, coatSh, 27, 21, 1, 10);
                px(g, coatSh, 20, 31, 8, 1);
                // open coat: colored shirt peek at chest
                px(g, robe, 22, 21, 4, 10);                        // colored under-shirt
                px(g, coatSh, 22, 20, 1, 11); px(g, coatSh, 25, 20, 1, 11); // coat lapels
                px(g, trim, 23, 20, 2, 4);                         // top collar visible
                // chest pocket
                px(g, coatSh, 21, 27, 4, 1); px(g, hex("2E64C8", 0x2E64C8), 24, 27, 1, 3); // pen in pocket
                // long sleeves of coat
                px(g, coat, 40, 16, 16, 16); px(g, coat, 32, 48, 16, 16);
                px(g, coatHi, 44, 20, 1, 11); px(g, coatSh, 47, 20, 1, 11);
                px(g, coatHi, 36, 52, 1, 11); px(g, coatSh, 39, 52, 1, 11);
                // trousers
                java.awt.Color pants = darker(robe, 0.70);
                px(g, pants, 0, 16, 16, 16); px(g, pants, 16, 48, 16, 16);
                px(g, darker(robe,0.40), 4, 29, 4, 3); px(g, darker(robe,0.40), 20, 61, 4, 3);
                break; }
            case "armor": { // heavy metal plate armor
                java.awt.Color steelHi = lighter(robe, 1.30), steelSh = darker(robe, 0.55);
                px(g, robe, 16, 16, 24, 16);
                px(g, steelHi, 20, 20, 1, 12); px(g, steelHi, 20, 20, 8, 1);
                px(g, steelSh, 27, 20, 1, 12); px(g, steelSh, 20, 31, 8, 1);
                // The seam is one column wide at x 23, matching the left edge of the 2-wide tie
                // position used by the other outfits.
                px(g, steelSh, 23, 20, 1, 12);                     // center plate seam
                px(g, trim, 20, 20, 8, 1); px(g, trim, 20, 25, 8, 1); // ornate trim bands
                px(g, robe, 40, 16, 16, 16); px(g, robe, 32, 48, 16, 16);
                px(g, steelHi, 44, 20, 1, 11); px(g, steelSh, 47, 20, 1, 11);
                px(g, steelHi, 36, 52, 1, 11); px(g, steelSh, 39, 52, 1, 11);
                px(g, trim, 44, 20, 4, 2); px(g, trim, 36, 52, 4, 2); // gauntlet top
                px(g, trim, 44, 30, 4, 2); px(g, trim, 36, 62, 4, 2); // gauntlet bottom
                px(g, robe, 0, 16, 16, 16); px(g, robe, 16, 48, 16, 16);
                px(g, steelHi, 4, 20, 1, 11); px(g, steelSh, 7, 20, 1, 11);
                px(g, steelHi, 20, 52, 1, 11); px(g, steelSh, 23, 52, 1, 11);
                java.awt.Color boot = darker(robe, 0.45);
                px(g, boot, 4, 29, 4, 3); px(g, boot, 20, 61, 4, 3);
                break; }
            default: { // basic: simple shirt+pants with trim
                px(g, robe, 16, 16, 24, 16);
                px(g, robe, 40, 16, 16, 16); px(g, robe, 32, 48, 16, 16);
                px(g, robeD, 0, 16, 16, 16); px(g, robeD, 16, 48, 16, 16);
                px(g, robeHi, 20, 21, 1, 10); px(g, robeSh, 27, 21, 1, 10);
                px(g, robeSh, 20, 31, 8, 1);
                px(g, robeHi, 44, 20, 1, 11); px(g, robeSh, 47, 20, 1, 11);
                px(g, robeHi, 36, 52, 1, 11); px(g, robeSh, 39, 52, 1, 11);
                // The two 3-pixel collar pieces leave columns 23..24 open, which is exactly where
                // the 2-wide tie stripe goes.
                px(g, trim, 20, 20, 3, 1); px(g, trim, 25, 20, 3, 1); // collar
                java.awt.Color boot = darker(robe, 0.50);
                px(g, boot, 4, 29, 4, 3); px(g, boot, 20, 61, 4, 3);
                // Checked before applyPattern runs; the literal-first equals also makes a null pat
                // count as "not star" instead of throwing.
                boolean starPat = "star".equals(pat);
                applyPattern(g, pat, trim);
                // skip tie on star pattern so it doesn't override the star pattern
                if (!starPat) px(g, trim, 23, 20, 2, 12);          // tie/belt stripe
                // Belt and cuffs come after applyPattern and the tie so that they stay on top of
                // the pattern, whichever pattern is chosen.
                px(g, trim, 20, 27, 8, 1);                         // belt
                px(g, trim, 44, 30, 4, 2); px(g, trim, 36, 62, 4, 2); // cuffs
                break; }
        }
    }

    /** Paint one pattern onto the banner body in the trim colour. */
    private static void applyPattern(Graphics2D g, String pat, java.awt.Color trim) {
        // An unknown or null pattern draws nothing.
        if ("stripe".equals(pat)) {                         // stripes
            // Draws stripe rows at 21, 24, 27 and 30.
            for (int yy = 21; yy < 32; yy += 3) px(g, trim, 20, yy, 8, 1);
        } else if ("star".equals(pat)) {                    // three small stars
            for (int[] s : new int[][]{{22, 23}, {26, 23}, {24, 30}}) {
                px(g, trim, s[0], s[1], 1, 1); px(g, trim, s[0] - 1, s[1], 1, 1);
                px(g, trim, s[0] + 1, s[1], 1, 1); px(g, trim, s[0], s[1] - 1, 1, 1);
                px(g, trim, s[0], s[1] + 1, 1, 1);   // a + as a small star
            }
        } else if ("numbers".equals(pat)) {                 // arithmetic signs
            px(g, trim, 21, 22, 3, 1); px(g, trim, 22, 21, 1, 3);   // +
            px(g, trim, 25, 23, 3, 1);                              // -
            px(g, trim, 21, 27, 1, 1); px(g, trim, 23, 27, 1, 1);   // x
            px(g, trim, 22, 28, 1, 1); px(g, trim, 21, 29, 1, 1); px(g, trim, 23, 29, 1, 1);
            px(g, trim, 25, 29, 3, 1);                              // =
            px(g, trim, 25, 31, 3, 1);
        }
    }
    /** Draws a pair of eyes in the given style. */
    static void drawEyes(Graphics2D g, String style, java.awt.Color e) {
        java.awt.Color w = java.awt.Color.WHITE;
        int lx = 10, rx = 13, y = 11;     // lx/rx = left/right eye column, y = eye row
        // Switching on a null style throws a NullPointerException; any other unknown style draws
        // the dot eyes.
        switch (style) {
            case "round" -> {             // wider, surprised eyes
                px(g, w, lx, y, 2, 2); px(g, w, rx, y, 2, 2);
                px(g, e, lx, y + 1, 2, 1); px(g, e, rx, y + 1, 2, 1);
                px(g, e, lx, y, 1, 1); px(g, e, rx + 1, y, 1, 1);
            }
            case "sparkle" -> {           // solid colour with a white sparkle
                px(g, e, lx, y, 2, 2); px(g, e, rx, y, 2, 2);
                px(g, w, lx, y, 1, 1); px(g, w, rx, y, 1, 1);
            }
            case "happy" -> {             // ^_^  — a closed, smiling arc
                px(g, e, lx, y + 1, 1, 1); px(g, e, lx + 1, y, 1, 1);
                px(g, e, rx, y, 1, 1); px(g, e, rx + 1, y + 1, 1, 1);
            }
            case "sleepy" -> {            // closed lids
                px(g, e, lx, y + 1, 2, 1); px(g, e, rx, y + 1, 2, 1);
            }
            case "star" -> {              // a + of light in either eye
                for (int[] d : new int[][]{{0,-1},{-1,0},{0,0},{1,0},{0,1}}) {
                    px(g, e, lx + d[0], y + d[1], 1, 1);
                    px(g, e, rx + d[0], y + d[1], 1, 1);
                }
            }
            case "glow" -> {              // bright cores with a soft aura of the same colour
                // The aura is two thirds of the way toward white: a channel of 0 becomes 170 and
                // 255 stays 255.
                java.awt.Color aura = new java.awt.Color(Math.min(255, (e.getRed() + 510) / 3),
                        Math.min(255, (e.getGreen() + 510) / 3), Math.min(255, (e.getBlue() + 510) / 3));
                px(g, aura, lx, y - 1, 2, 1); px(g, aura, rx, y - 1, 2, 1);
                px(g, aura, lx, y + 2, 2, 1); px(g, aura, rx, y + 2, 2, 1);
                px(g, aura, lx - 1, y, 1, 2); px(g, aura, rx + 2, y, 1, 2);
                px(g, aura, lx - 1, y - 1, 1, 1); px(g, aura, rx + 2, y - 1, 1, 1);
                px(g, w, lx, y, 2, 2); px(g, w, rx, y, 2, 2);   // bright core
                px(g, e, lx + 1, y, 1, 1); px(g, e, rx, y, 1, 1);
            }
            case "heart" -> {             // pink pupils
                java.awt.Color pk = new java.awt.Color(0xE9, 0x1E, 0x63);
                px(g, pk, lx, y, 2, 2); px(g, pk, rx, y, 2, 2);
                px(g, w, lx, y, 1, 1); px(g, w, rx + 1, y, 1, 1); // shine
            }
            default -> {                  // dot (and anything unknown)
                px(g, w, lx, y, 2, 2); px(g, w, rx, y, 2, 2);
                px(g, e, lx + 1, y, 1, 2); px(g, e, rx, y, 1, 2);
            }
        }
    }

    final Map<String, String[]> signCache = new ConcurrentHashMap<>();

    record WornSkin(String design, String value, String sig) {}

    final Map<String, WornSkin> wornSkins = new ConcurrentHashMap<>();
    private static final long LOOK_DELAY = 60L;      // ~3s

    static final String NOPLAYER = "{\"ok\":false,\"error\":\"noplayer\"}";

    // --- worn skins: persist across restarts ---
    private File wornFile() {
        return dataFile("worn.dat");
    }

    /** One line per player: name, design, texture value, signature — tab-separated. */
    void saveWorn() {
        try {
            if (!getDataFolder().exists()) getDataFolder().mkdirs();
            StringBuilder sb = new StringBuilder();
            for (Map.Entry<String, WornSkin> en : wornSkins.entrySet()) {
                WornSkin w = en.getValue();
                sb.append(en.getKey()).append('\t').append(w.design()).append('\t').append(w.value()).append('\t')
                        .append(w.sig()).append('\n');
            }
            // Rewrites the whole file on every save; a tab or newline inside a field would break
            // the one-line-per-player format when it is read back.
            Files.writeString(wornFile().toPath(), sb.toString());
        } catch (Exception e) { getLogger().warning("could not save worn skins: " + e); }
    }

    private void loadWorn() {
        try {
            File f = wornFile();
            if (!f.exists()) return;
            for (String line : Files.readAllLines(f.toPath())) {
                // The limit of 4 keeps any further tabs inside the signature; lines with fewer
                // than four fields are skipped.
                String[] p = line.split("\t", 4);
                if (p.length < 4) continue;
                wornSkins.put(p[0], new WornSkin(p[1], p[2], p[3]));
                // An entry already in the sign cache is kept rather than replaced by the saved
                // one.
                signCache.putIfAbsent(p[1], new String[]{p[2], p[3]});
            }
        } catch (Exception e) { getLogger().warning("could not load worn skins: " + e); }
    }

    /** Gives every magic tool in the inventory its current shop name. */
    private void renameMagicTools(Player p) {
        PlayerInventory inv = p.getInventory();
        // The keys and ids arrays are parallel: the same index names the same tool.
        org.bukkit.NamespacedKey[] keys = {MAGIC_HOE_KEY(), MAGIC_AXE_KEY(), MAGIC_ROD_KEY(), NOTE_KEY()};
        String[] ids = {"mahouhoe", "mahouaxe", "mahourod", "ikimononote"};
        for (int i = 0; i < inv.getSize(); i++) {
            ItemStack st = inv.getItem(i);
            if (st == null || st.getType() == Material.AIR) continue;
            ItemMeta im = st.getItemMeta();
            if (im == null) continue;
            for (int k = 0; k < keys.length; k++) {
                if (!im.getPersistentDataContainer().has(keys[k], org.bukkit.persistence.PersistentDataType.BYTE)) continue;
                Shop.Item it = Shop.byId(ids[k]);
                // A tool missing from the shop keeps its name, and no other key is checked for it.
                if (it == null) break;
                String want = "\u00a7e" + it.emoji() + " " + plainJa(it.nameJa());
                // Only a name that differs is rewritten, so the message appears once per rename.
                if (!want.equals(im.getDisplayName())) {
                    im.setDisplayName(want);
                    st.setItemMeta(im);
                    inv.setItem(i, st);
                    p.sendMessage("\u00a77\ud83c\udff7\ufe0f \u3069\u3046\u3050\u306e \u540d\u524d\u3092 "
                            + "\u00a7f" + plainJa(it.nameJa()) + "\u00a77 \u306b \u304b\u3048\u307e\u3057\u305f");
                }
                // Each stack is matched against one key at most.
                break;
            }
        }
    }

    /** Turns magic hoes that are still netherite into golden ones, keeping their meta and
     *  repairing them. */
    private void regildMagicHoe(Player p) {
        PlayerInventory inv = p.getInventory();
        for (int i = 0; i < inv.getSize(); i++) {
            ItemStack st = inv.getItem(i);
            if (st == null || st.getType() != Material.NETHERITE_HOE) continue;
            ItemMeta meta = st.getItemMeta();
            if (meta == null
                    || !meta.getPersistentDataContainer().has(MAGIC_HOE_KEY(),
                            org.bukkit.persistence.PersistentDataType.BYTE)) continue;
            // The damage is reset before the meta is copied, so the golden hoe starts fully
            // repaired.
            if (meta instanceof Damageable dmg) dmg.setDamage(0);
            ItemStack gold = new ItemStack(Material.GOLDEN_HOE, st.getAmount());
            // If the meta cannot be applied, the netherite hoe is left in place.
            if (gold.setItemMeta(meta)) {
                inv.setItem(i, gold);
                p.sendMessage(plainJa("§e🌾 ｜畑《はたけ》ひらきを ｜金色《きんいろ》に かえました（オノと ｜見分《みわ》けが つくように）"));
            }
        }
    }

    @EventHandler
    public void onJoin(org.bukkit.event.player.PlayerJoinEvent e) {
        try {
            Splash.close(getLogger(), "マイクラに入った");
        } catch (Throwable ignored) {}
        if (daily != null) daily.alignMoon(e.getPlayer().getWorld());
        regildMagicHoe(e.getPlayer());
        renameMagicTools(e.getPlayer());
        // Delays are in ticks (20 to a second at full speed): 10 is half a second, 80 is four.
        getServer().getScheduler().runTaskLater(this, this::authShow, 40L);
        getServer().getScheduler().runTaskLater(this, () -> {
            // Stray rewards are cleared only if more than 95 seconds (95000 ms) have passed since
            // the last reward was given.
            if (System.currentTimeMillis() - lastRewardAt < 95000L) return;
            despawnRewardStrays(e.getPlayer().getWorld());
        }, 60L);
        Player joined = e.getPlayer();
        // 朝のおつかいは先に、挨拶は後に
        getServer().getScheduler().runTaskLater(this, () -> missionMorning(joined), 10L);
        getServer().getScheduler().runTaskLater(this, () -> missionGreet(joined), 80L);
        WornSkin w = wornSkins.get(e.getPlayer().getName());
        if (w == null) return;
        org.bukkit.entity.Player p = e.getPlayer();
        getServer().getScheduler().runTaskLater(this, () -> {
            // The player may have left during the 20-tick wait.
            if (!p.isValid()) return;
            try {
                com.destroystokyo.paper.profile.PlayerProfile prof = p.getPlayerProfile();
                // Replaces the profile's textures with the saved value and signature.
                prof.setProperty(new com.destroystokyo.paper.profile.ProfileProperty(
                        "textures", w.value(), w.sig()));
                p.setPlayerProfile(prof);
                getLogger().info("join: re-applied saved skin to " + p.getName());
            } catch (Throwable t) { getLogger().warning("join skin: " + t); }
        }, 20L);
    }

    private void later(Runnable r) {
        getServer().getScheduler().runTaskLater(this, () -> {
            try { r.run(); } catch (Throwable t) { getLogger().severe("later failed: " + t); }
        }, LOOK_DELAY);
    }

    /** Schedule work on the server thread, logging whatever it throws. */
    void schedule(Runnable r) {
        try {
            getServer().getScheduler().runTask(this, () -> {
                try { r.run(); } catch (Throwable t) { getLogger().severe("task failed: " + t); }
            });
        } catch (Throwable t) {
            getLogger().severe("schedule failed: " + t);
        }
    }

    /** Run on the server thread and return its value; on the server thread itself it runs
     *  directly. On any failure, or after waiting 3 seconds, it returns the fallback. */
    <T> T sync(java.util.concurrent.Callable<T> c, T fallback) {
        try {
            // Waiting on callSyncMethod from the server thread itself would block the very thread
            // that has to run the task, so the call runs directly there.
            if (getServer().isPrimaryThread()) return c.call();
            // Waits at most 3 seconds; a timeout, an interruption or an exception from the
            // callable all end in the fallback.
            return getServer().getScheduler().callSyncMethod(this, c).get(3, java.util.concurrent.TimeUnit.SECONDS);
        } catch (Throwable t) {
            getLogger().warning("sync failed (本体スレッドから値を取れなかった): " + t);
            return fallback;
        }
    }

    /** True when at least one Minecraft player is online; false if that can't be read. */
    boolean anyoneOnline() {
        // Returns false when the player list cannot be read within the sync timeout.
        return sync(() -> !org.bukkit.Bukkit.getOnlinePlayers().isEmpty(), false);
    }

    private static boolean isGrand(String st) {
        // Null returns false.
        return st != null && Set.of("castle", "church", "hospital", "station", "school", "fountain").contains(st);
    }

    void runBuild(Parser.Action a) { runBuild(a, null); }

    /** Builds up to 10 copies in a row: on a reserved town plot when one is given and free,
     *  otherwise at a spot in front of the player. */
    void runBuild(Parser.Action a, PlotTag plotKey) {
        // Clamps the count to 1..10: 0 or a negative count builds one copy and 25 builds ten.
        int n = Math.max(1, Math.min(a.count(), MANY_MAX));
        boolean grand = isGrand(a.structure()) || "big".equals(a.size());
        // Base distance is 10 for grand builds, 8 for big ones and 6 otherwise, plus up to 3 for
        // extra copies: a grand row of 3 starts at 12.
        double dist = (grand ? 10 : "big".equals(a.size()) ? 8 : 6) + Math.min(n - 1, 3);
        // The bounds start at 0, so the footprint always includes the origin cell even if every
        // template cell lies on one side of it.
        int reach = 0, minX = 0, maxX = 0, minZ = 0, maxZ = 0, high = 0;
        // footprint and height of the template
        for (Templates.Cell c : Templates.get(a.structure(), "big".equals(a.size()))) {
            reach = Math.max(reach, Math.max(Math.abs(c.x()), Math.abs(c.z())));
            minX = Math.min(minX, c.x()); maxX = Math.max(maxX, c.x());
            minZ = Math.min(minZ, c.z()); maxZ = Math.max(maxZ, c.z());
            high = Math.max(high, c.y());
        }
        // A reach of 9 adds 5 blocks and a height of 40 adds the capped 14, so wide or tall
        // templates are placed further away.
        dist += Math.min(8, (reach + 1) / 2);
        dist += Math.min(14, high / 2);
        Vector step = null;
        Location base = null;
        int plotY = -1;
        if (plotKey != null && enTown != null) {
            int fw = maxX - minX + 1, fd = maxZ - minZ + 1;
            // Reserves room for n copies with 2-block gaps between them: a 5-wide template built 3
            // times needs 5*3 + 2*2 = 19 blocks.
            Location slot = enTown.reserve(plotKey.key(), fw * n + 2 * (n - 1), fd, high);
            if (slot != null) {
                enTown.signLastSlot(plotKey.en(), plotKey.ja(), plotKey.tag());
                enTown.showPlot(plotKey.key());
                pinEnTown();
                // Shifts the template origin so that its minX/minZ corner lands on the slot
                // corner.
                base = slot.clone().add(-minX, 0.0, -minZ);
                // The step is the width plus the same 2-block gap that the reservation allowed
                // for, so the row fits the slot exactly.
                step = new Vector(fw + 2, 0, 0);
                plotY = slot.getBlockY();
            }
        }
        boolean inTown = base != null;
        if (base == null) {
            step = rowStep();
            // The row span is the larger side plus (n-1) more copies of width+2; width 5, depth 7
            // and n=3 give 7 + 2*7 = 21.
            int span = Math.max(maxX - minX + 1, maxZ - minZ + 1) + (n - 1) * (maxX - minX + 3);
            base = buildSpot(dist, span);
            // Moves the start back by half the row so the middle copy sits on the chosen spot: n=3
            // moves back one step, n=2 half a step.
            if (n > 1) base = base.clone().add(step.clone().multiply(-(n - 1) / 2.0));   // centre the row
        }
        double aimH = isGrand(a.structure()) ? 7.0 : "big".equals(a.size()) ? 5 : 3;
        aimPlayerAt(base.clone().add(step.clone().multiply((n - 1) / 2.0)).add(0.5, aimH, 0.5));
        boolean walkToBuild = !inTown;
        buildUndo.ledger.start(base.getWorld(), (n > 1 ? n + "\u3064\u306e " : "") + a.structure());
        // Records the list size before the new copies are added, so undo can tell which entries
        // this build appended.
        buildUndo.mark = builds.size();
        buildUndo.rise.clear();
        for (int i = 0; i < n; i++) {
            Location at = base.clone().add(step.clone().multiply(i));
            World w = at.getWorld();
            int x = at.getBlockX(), z = at.getBlockZ();
            // -1 marks "no plot", so any negative plot height also falls back to sampling the
            // terrain.
            int y = plotY >= 0 ? plotY
                    : Terrain.groundY(w, x, z, Bukkit.getOnlinePlayers().stream().findFirst().orElse(null));
            Spec s = new Spec();
            s.world = w;
            s.x = x; s.y = y; s.z = z;
            s.structure = a.structure();
            s.big = "big".equals(a.size());
            s.color = a.color();
            s.roofStyle = a.shape() != null ? a.shape() : "pointy";
            s.floors = a.floors();
            s.walk = walkToBuild;
            builds.add(s);
            last = s;
            // Only a single grand build gets the special rise; a row of grand builds rises as
            // ordinary copies.
            riseBuild(s, grand && n == 1);
        }
        // Saved once after the whole row rather than once per copy.
        saveBuilds();
        freePlayerLater();
    }

    /** Frees players left inside a new build: back to the town's last view when that is open,
     *  otherwise up onto the ground where they stand. */
    void freePlayerLater() {
        getServer().getScheduler().runTaskLater(this, () -> {
            for (Player p : Bukkit.getOnlinePlayers()) {
                Location at = p.getLocation();
                // A player whose feet and head blocks are both passable is not stuck and is left
                // alone.
                if (at.getBlock().isPassable() && at.clone().add(0.0, 1.0, 0.0).getBlock().isPassable()) continue;
                Location view = enTown != null ? enTown.lastView() : null;
                // The last view is used only if it is in the same world and has room for two
                // blocks.
                if (view != null && view.getWorld() != null && view.getWorld().equals(at.getWorld())
                        && view.getBlock().isPassable() && view.clone().add(0.0, 1.0, 0.0).getBlock().isPassable()) {
                    p.teleport(view);
                    p.sendMessage("\u00a7e\ud83c\udd98 \u305f\u3066\u3082\u306e\u306b \u3046\u307e\u3063\u305f\u306e\u3067 \u307f\u3061\u306b \u3082\u3069\u3057\u307e\u3057\u305f\uff01");
                    continue;
                }
                World w = at.getWorld();
                int x = at.getBlockX(), z = at.getBlockZ();
                int y = Terrain.groundY(w, x, z, null);
                // Lands on the block centre and keeps the direction the player was facing.
                p.teleport(new Location(w, x + 0.5, y, z + 0.5, at.getYaw(), at.getPitch()));
                p.sendMessage("\u00a7e\ud83c\udd98 \u305f\u3066\u3082\u306e\u306b \u3046\u307e\u3063\u305f\u306e\u3067 \u4e0a\u306b \u51fa\u3057\u307e\u3057\u305f\uff01");
            }
        }, 50L);
    }

    /** Chat is never shown; it is read as a command and run on the server thread. */
    @EventHandler
    public void onChat(AsyncChatEvent e) {
        // Cancelled before anything else, so even empty or unrecognised text never appears in
        // chat.
        e.setCancelled(true);
        String text = plain(e.message()).trim();
        if (text.isEmpty()) return;
        if (progChatRun(text)) return;
        Parser.Action a = Parser.parse(text);
        // While a talk is on, the typed line is the answer to its turn.
        if (talkTurnNow() != null) { schedule(() -> talkAnswer(a, text)); return; }
        // A special word (dragon, meteor …) casts that reward.
        String word = text.toLowerCase(Locale.ROOT);
        if (SPECIAL.contains(word)) { schedule(() -> castSpecial(word)); return; }
        // Text that is neither a known verb nor an item is only echoed back with a "?" in the
        // action bar.
        if ("unknown".equals(a.verb()) && resolveItem(text) == null) {
            Player p = e.getPlayer();
            schedule(() -> p.sendActionBar(LegacyComponentSerializer.legacySection().deserialize("\u00a77? " + text)));
            return;
        }
        // A gated spell short of the grammar level is answered with its model line and not acted on.
        String fix = Grammar.check(level, text, a);
        if (fix != null) { Player p = e.getPlayer(); schedule(() -> p.sendActionBar(Component.text("💡 " + fix))); return; }
        // The chat event arrives off the server thread, so game actions are handed to the server
        // thread.
        schedule(() -> dispatch(a, text));
    }
    ProgIR.Build progLastBuild; // 直近の実行結果
    List<ProgIR.Cmd> progProgram; // 直近の設計図
    /** The request text the current run was built from; a step only continues a run of the same text. */
    volatile String progRunSrc;
    /** Whether the last free-task program used a repeat (reported when the work is saved). */
    volatile boolean progFreeUsedTool;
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
        // The English quest: a spell that meets the current scene's goal clears the scene (mission step 2);
        // the level's last scene opens the level's gift.
        if (questMode && "en".equals(subject) && scene < scenes().size() && scenes().get(scene).level() == questLevel
                && Quests.matches(scenes().get(scene).goal(), a)) { if (advanceScene()[0]) openGift(questLevel, giftReward(questLevel)); markMission(2); }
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
            case "goto" -> gotoStructure(a.structure());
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
        // from nine layers below the base up to the top of the cleared air (fup above the base).
        for (int ux = fx; ux < fx + fw; ux++)
            for (int uz = fz; uz < fz + fd; uz++)
                for (int uy = by - 9; uy <= by + fup; uy++)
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
            var tnt = p.getWorld().spawn(at, TNTPrimed.class);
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
                // A build without a box (none placed, or none saved) is skipped.
                if (s.box == null) continue;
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
        return box != null && x >= box[0]-1 && x <= box[3]+1 && y >= box[1]-1 && y <= box[4]+1 && z >= box[2]-1 && z <= box[5]+1;
    }

    /** 同じ structure で いちばん 新しく 建てたもの。 色 を 指定されたら 色 も そろえる。 */
    private Spec findBuild(String structure, String color) {
        for (int i = builds.size() - 1; i >= 0; i--) {
            Spec s = builds.get(i);
            if (structure.equals(s.structure) && (color == null || color.equals(s.color))) return s;
        }
        return null;
    }

    /** 会話の「〜へ 行こう」 — その structure の いちばん 新しい 建物の 前へ 行く（無ければ 何もしない）。 */
    void gotoStructure(String structure) {
        Spec s = structure == null ? null : findBuild(structure, null);
        if (s == null || s.box == null || s.world == null) return;
        showBuild(new Location(s.world, (s.box[0] + s.box[3]) / 2.0 + 0.5, s.box[1], (s.box[2] + s.box[5]) / 2.0 + 0.5),
            Math.max(1, s.box[4] - s.box[1]));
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
        // Noted like the rising build's blocks, so Undo puts back what the amend changed too.
        fill(s.world, clear, Material.AIR, buildUndo.ledger);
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

    private static void fill(World w, int[] box, Material m, MagicUndo ledger) {
        // Bounds are inclusive at both ends, and blocks are set without physics, each noted on the
        // ledger first.
        for (int x = box[0]; x <= box[3]; x++)
            for (int y = box[1]; y <= box[4]; y++)
                for (int z = box[2]; z <= box[5]; z++) {
                    Block b = w.getBlockAt(x, y, z);
                    ledger.note(b);
                    b.setType(m, false);
                }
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

    /**
     * マス目の地面のチャンクを 列に入れて 一つずつ用意する。
     * first=true なら 列の先頭に入れる。
     */
    void cellPrepare(String self, World w, boolean first) {
        int[] off = Sites.offset(self);
        if (off == null || w == null) return;
        String key = w.getName() + ":" + off[0] + "," + off[1];
        if (!cellsAsked.add(key)) {
            // Each cell is queued only once per key; a repeat request with first=true pulls that
            // cell's pending jobs out and puts them back at the front in their original order,
            // because the reverse walk undoes addFirst's reversal.
            if (first) { // すでに頼んだマス目の作業を 列の先頭へ移す
                List<CellJob> mine = new ArrayList<>();
                cellQueue.removeIf(j -> {
                    if (j.key().equals(key)) { mine.add(j); return true; }
                    return false;
                });
                for (int i = mine.size() - 1; i >= 0; i--) cellQueue.addFirst(mine.get(i));
            }
            return;
        }
        int[] win = cellWindow(w, off);
        final int h = 192;
        List<CellJob> jobs = new ArrayList<>();
        // Four quadrants of 192 blocks each, so one cell covers a 384 by 384 square starting at
        // the window's corner.
        for (int qx = 0; qx < 2; qx++) for (int qz = 0; qz < 2; qz++) {
            final int x0 = win[0] + qx * h, z0 = win[1] + qz * h;
            jobs.add(new CellJob(key, () -> ensureArea(w, x0, z0, x0 + h, z0 + h, null, this::cellDone)));
        }
        // prog のマス目は 角の区画も用意する
        if ("prog".equals(subjectOfSite(self)) && progTown != null)
            jobs.add(new CellJob(key, () -> prepCorners(w, progTown.cornerAreas(), 0)));
        // Same reverse walk, so the four quadrants (and the corner job) keep their order at the
        // head of the queue.
        if (first) for (int i = jobs.size() - 1; i >= 0; i--) cellQueue.addFirst(jobs.get(i));
        else cellQueue.addAll(jobs);
        getLogger().info("[chunk] マス目 " + self + " を 列に（"
                + (first ? "先頭" : "うしろ") + "・待ち " + cellQueue.size() + "）");
        cellPump();
    }

    private void cellDone() { cellBusy = false; cellPump(); }

    /** 角の区画を 順に 用意する（offerCorner が受けたら そこで終える）。 */
    private void prepCorners(World w, List<int[]> areas, int i) {
        // Called through ensureArea callbacks, so each area is ready before offerCorner sees it;
        // the first accepted corner ends the job, and running out of corners also ends it.
        if (i >= areas.size()) { cellDone(); return; }
        int[] a = areas.get(i);
        ensureArea(w, a[0], a[1], a[2], a[3], null, () -> {
            if (progTown.offerCorner(w, i)) { cellDone(); return; }
            prepCorners(w, areas, i + 1);
        });
    }

    /**
     * Runs one job at a time. Every job must end by calling cellDone, directly or through
     * ensureArea's then; a job that never does leaves cellBusy set and stalls the queue.
     */
    private void cellPump() {
        if (cellBusy) return;
        CellJob job = cellQueue.poll();
        if (job == null) return;
        cellBusy = true;
        try {
            job.run().run();
        } catch (Throwable t) {
            getLogger().warning("[chunk] 土地づくりで つまずいた: " + t);
            cellBusy = false;
            cellPump();
        }
    }

    /**
     * 範囲内の未生成チャンクを 非同期で用意してから then を呼ぶ。
     * 一度に頼むのは CAP まで。
     * note があれば 最初のプレイヤーにタイトルで知らせる。
     */
    void ensureArea(World w, int x0, int z0, int x1, int z1, String note, Runnable then) {
        if (w == null) { then.run(); return; }
        // An arithmetic shift floors negative coordinates too, so x=-1 gives chunk -1, not 0.
        int cx0 = Math.min(x0, x1) >> 4, cx1 = Math.max(x0, x1) >> 4;
        int cz0 = Math.min(z0, z1) >> 4, cz1 = Math.max(z0, z1) >> 4;
        List<int[]> missing = new ArrayList<>();
        // 保存ファイルが無いリージョンのチャンクは 生成済みの問い合わせを省く
        java.io.File regDir = w.getEnvironment() == World.Environment.NORMAL
                ? new java.io.File(w.getWorldFolder(), "region") : null;
        java.util.Map<Long, Boolean> regHas = new java.util.HashMap<>();
        int skippedAsk = 0;
        for (int cx = cx0; cx <= cx1; cx++) for (int cz = cz0; cz <= cz1; cz++) {
            // A region file holds 32 by 32 chunks; chunk -33 falls in region -2.
            int rx = cx >> 5, rz = cz >> 5;
            boolean fileThere = regDir == null || regHas.computeIfAbsent(
                    ((long) rx << 32) ^ (rz & 0xffffffffL),
                    k -> new java.io.File(regDir, "r." + rx + "." + rz + ".mca").exists());
            if (!fileThere) { missing.add(new int[]{cx, cz}); skippedAsk++; }
            else if (!w.isChunkGenerated(cx, cz)) missing.add(new int[]{cx, cz});
        }
        if (missing.isEmpty()) { then.run(); return; }
        if (skippedAsk > 0) getLogger().info("[chunk] 保存ファイル無し → 確認を 省いて 頼む: "
                + skippedAsk + " チャンク");
        // 一度に頼むのは上限まで
        final int CAP = 160;
        // Only the first 160 missing chunks are requested; then still runs afterwards, and the
        // rest stay unprepared until a later call.
        int n = Math.min(missing.size(), CAP);
        if (note != null) {
            Player p = Bukkit.getOnlinePlayers().stream().findFirst().orElse(null);
            // Title times are in ticks: 5 in, 60 shown, 10 out.
            if (p != null) p.sendTitle("§e" + note, "§7ちょっとだけ まってください（" + n + "）", 5, 60, 10);
        }
        getLogger().info("[chunk] " + n + " チャンクを裏で用意します（未生成 " + missing.size() + "）");
        long t0 = System.currentTimeMillis();
        List<java.util.concurrent.CompletableFuture<org.bukkit.Chunk>> fs = new ArrayList<>();
        for (int i = 0; i < n; i++) fs.add(w.getChunkAtAsync(missing.get(i)[0], missing.get(i)[1], true));
        java.util.concurrent.CompletableFuture.allOf(fs.toArray(new java.util.concurrent.CompletableFuture[0]))
                .whenComplete((v, t) -> schedule(() -> {
                    getLogger().info("[chunk] 用意できました（" + (System.currentTimeMillis() - t0) + "ms）"
                            + (t != null ? " ※一部失敗: " + t.getClass().getSimpleName() : ""));
                    then.run();
                }));
    }

    /** その科目の建物を除いた すべての 施設の囲い。 */
    private List<int[]> siteBoxes(World w, String self) {
        List<int[]> out = new ArrayList<>();
        for (Object[] e : siteNamed(w, self)) out.add((int[]) e[1]);
        return out;
    }

    /** その科目の建物を除いた すべての 施設の囲い（名前つき）。 */
    List<Object[]> siteNamed(World w, String self) {
        List<Object[]> out = new ArrayList<>();
        if (!"farm".equals(self) && farm != null) add(out, "farm", farm.siteBox(w));
        if (!"shakai".equals(self)) add(out, "shakai", shakai.siteBox(w));
        if (!"math".equals(self)) add(out, "math", math.siteBox(w));
        if (!"rika".equals(self)) add(out, "rika", rika.siteBox(w));
        if (!"rikashop".equals(self)) add(out, "rikashop", rika.shopBox(w));
        if (!"factory".equals(self) && factory != null) add(out, "factory", factory.siteBox(w));
        if (!"mathcoord".equals(self)) add(out, "mathcoord", math.coordBox(w));
        if (!"en".equals(self) && enTown != null) add(out, "en", enTown.siteBox(w));
        if (!"prog".equals(self) && progTown != null) add(out, "prog", progTown.siteBox(w));
        if (!"progmachi".equals(self) && progMachi != null) add(out, "progmachi", progMachi.siteBox(w));
        if (!"progframe".equals(self) && progFrame != null) add(out, "progframe", progFrame.siteBox(w));
        return out;
    }

    private static void add(List<Object[]> out, String key, int[] box) {
        if (box != null) out.add(new Object[]{key, box});
    }

    /** siteBeyond が測る範囲のチャンクを 先に用意してから then を呼ぶ。 */
    void siteBeyondPrepare(String self, World w, int spanX, Runnable then) {
        List<int[]> boxes = siteBoxes(w, self);
        if (w == null || boxes.isEmpty()) { then.run(); return; }
        int maxX = Integer.MIN_VALUE, minZ = Integer.MAX_VALUE;
        for (int[] b : boxes) { maxX = Math.max(maxX, b[2]); minZ = Math.min(minZ, b[1]); }
        // Must cover exactly what siteBeyond measures: x0 to x0+probe, and every z0 from minZ-192
        // to minZ+192 plus one probe.
        int x0 = maxX + 32;
        // probe is half of spanX kept within 16 to 48; spanX 20 gives 16, 60 gives 30, 200 gives
        // 48.
        int probe = Math.min(48, Math.max(16, spanX / 2));
        ensureArea(w, x0, minZ - SITE_BEYOND_Z, x0 + probe, minZ + SITE_BEYOND_Z + probe, "ばしょを さがしています...", then);
    }

    /**
     * ほかの施設の東の外で 置き場を返す。
     * z をずらした候補を 高低差＋水の点で比べ、いちばん低い点の所を選ぶ。
     */
    Location siteBeyond(String self, World w, int spanX, int spanZ) {
        List<int[]> boxes = siteBoxes(w, self);
        if (boxes.isEmpty()) return null;
        int maxX = Integer.MIN_VALUE, minZ = Integer.MAX_VALUE;
        for (int[] b : boxes) { maxX = Math.max(maxX, b[2]); minZ = Math.min(minZ, b[1]); }
        int x0 = maxX + 32;
        int bestZ = minZ, best = Integer.MAX_VALUE;
        int probe = Math.min(48, Math.max(16, spanX / 2));
        // A local counter that hides the skipped field; it never touches that set.
        int skipped = 0;
        outer:
        for (int dz = 0; dz <= SITE_BEYOND_Z; dz += 32) {
            for (int sgn : new int[]{+1, -1}) {
                int z0 = minZ + sgn * dz;
                if (!Terrain.readyArea(w, x0, z0, probe, probe)) { // 未生成なら測れない
                    skipped++;
                    if (dz == 0) break; // dz=0 は一つの候補だけ
                    continue;
                }
                int score = Terrain.spread(w, x0 + probe / 2, z0 + probe / 2, 24)
                        + (int) (Terrain.wetShare(w, x0, z0, probe, probe) * 100);
                if (score < best) { best = score; bestZ = z0; }
                if (best <= 2) break outer; // 十分平らなら 打ち切る
                if (dz == 0) break; // dz=0 は一つの候補だけ
            }
        }
        // If every candidate was ungenerated, best stays Integer.MAX_VALUE and bestZ falls back to
        // minZ.
        if (skipped > 0) getLogger().info("[site] " + self
                + " ：未生成で測れなかった候補 " + skipped + " 件");
        int y = Terrain.groundY(w, x0 + probe / 2, bestZ + probe / 2, null);
        getLogger().info("[site] " + self + " を ほかの施設の外へ置く → "
                + x0 + "," + y + "," + bestZ + "（高低差＋水の点 " + best + " ／ ほかの施設の東端 " + maxX + "）");
        // The returned point is the candidate's corner, not its centre.
        return new Location(w, x0, y, bestZ);
    }

    /** その囲いが 自分以外の施設と 重なるか。 */
    boolean siteOverlaps(String self, World w, int[] box) {
        if (w == null || box == null) return false;
        for (int[] b : siteBoxes(w, self)) {
            // Inclusive on both ends, so boxes that only share an edge line count as overlapping.
            if (box[0] <= b[2] && box[2] >= b[0] && box[1] <= b[3] && box[3] >= b[1]) return true;
        }
        return false;
    }

    /** その地点が 理科か社会の施設の中か。 */
    boolean quizField(Location l) {
        if (l == null || l.getWorld() == null) return false;
        World w = l.getWorld();
        int x = l.getBlockX(), z = l.getBlockZ();
        return inBox(rika.siteBox(w), x, z) || inBox(shakai.siteBox(w), x, z);
    }

    private static boolean inBox(int[] b, int x, int z) {
        return b != null && x >= b[0] && x <= b[2] && z >= b[1] && z <= b[3];
    }

    /** 候補（余白 8 マス）が どれかの施設の囲いに かかるか。 */
    private static boolean hitsSite(List<int[]> boxes, int cx, int cz, int span) {
        int pad = 8;
        // The candidate is taken to reach from cx-8 to cx+span+8 (the same on z).
        int far = Math.max(1, span) + pad;
        for (int[] b : boxes) {
            if (cx + far >= b[0] && cx - pad <= b[2] && cz + far >= b[1] && cz - pad <= b[3]) return true;
        }
        return false;
    }

    /** 最初のプレイヤーの前方に 建てる場所を決める（span>1 なら まわりの候補から 平らな所を選ぶ）。 */
    Location buildSpot(double dist, int span) {
        Player p = Bukkit.getOnlinePlayers().stream().findFirst().orElse(null);
        World w;
        int x, z;
        if (p != null) {
            Location loc = p.getLocation();
            w = loc.getWorld();
            Vector dir = loc.getDirection();
            dir.setY(0);
            if (dir.lengthSquared() < 1e-6) dir = new Vector(0, 0, 1);
            else dir.normalize();
            // 前方の 水でない地面まで 手前へ寄せる
            int fx = 0, fz = 0;
            boolean solid = false;
            // Steps back one block at a time from dist down to 3; if every point is water or lava,
            // the point at dist is used.
            for (double d = dist; d >= 3 && !solid; d -= 1) {
                Location front = loc.clone().add(dir.clone().multiply(d));
                fx = front.getBlockX(); fz = front.getBlockZ();
                if (!isLiquid(w.getBlockAt(fx, w.getHighestBlockYAt(fx, fz), fz).getType())) solid = true;
            }
            if (!solid) {
                Location front = loc.clone().add(dir.clone().multiply(dist));
                fx = front.getBlockX(); fz = front.getBlockZ();
            }
            x = fx; z = fz;
            if (span > 1) {
                // Capped at 24 so the spread and sky measures stay small.
                span = Math.min(span, 24);
                // dir turned a quarter turn in the horizontal plane, used for sideways offsets.
                Vector side = new Vector(-dir.getZ(), 0.0, dir.getX());
                int best = Integer.MAX_VALUE;
                // 前後・左右にずらした候補を 高低差・建物との重なり・skyShare で比べる
                outer:
                for (int fwd : new int[]{0, -3, 3, -6, 6, -9, 9}) {
                    for (int sid : new int[]{0, -4, 4, -8, 8, -12, 12}) {
                        Location c = loc.clone().add(dir.clone().multiply(dist + fwd)).add(side.clone().multiply(sid));
                        int cx = c.getBlockX(), cz = c.getBlockZ();
                        if (!Terrain.readyArea(w, cx, cz, Math.min(48, span), Math.min(48, span))
                                || isLiquid(w.getBlockAt(cx, w.getHighestBlockYAt(cx, cz), cz).getType())) continue;
                        // The 1000 added for touching an earlier build outweighs any flatness or
                        // sky score.
                        int sp = Terrain.spread(w, cx, cz, span) + (hitsBuild(w, cx, cz, span) ? 1000 : 0)
                                + (int) (Terrain.skyShare(w, cx, cz, Math.min(48, span), Math.min(48, span),
                                        Terrain.groundY(w, cx, cz, p)) * 40.0);
                        if (sp < best) { best = sp; x = cx; z = cz; }
                        if (best <= 2) break outer;
                    }
                }
            }
        } else {
            // With nobody online, the first world's spawn plus 2 on x and z is used.
            w = Bukkit.getWorlds().get(0);
            Location s = w.getSpawnLocation();
            x = s.getBlockX() + 2;
            z = s.getBlockZ() + 2;
        }
        return new Location(w, x, Terrain.groundY(w, x, z, p), z);
    }

    /** 置き場が ほかの施設にかかるなら まわりへずらして 平らで乾いた所を選ぶ。 */
    private Location awaySite(Location spot, double dist, int span, String self) {
        if (span <= 1 || spot == null || spot.getWorld() == null) return spot;
        World w = spot.getWorld();
        List<int[]> boxes = siteBoxes(w, self);
        if (boxes.isEmpty() || !hitsSite(boxes, spot.getBlockX(), spot.getBlockZ(), span)) return spot;
        Player p = Bukkit.getOnlinePlayers().stream().findFirst().orElse(null);
        // Rings move outward by at least 16 blocks; span 40 gives step 20, so ring 10 reaches 200
        // blocks.
        int step = Math.max(16, span / 2);
        int bx = 0, bz = 0, best = Integer.MAX_VALUE;
        // A quarter of span kept within 8 to 24; span 40 gives 10, centred on the candidate.
        int measure = Math.min(24, Math.max(8, span / 4));
        // 測れなくても 重ならない いちばん近い候補
        int fbx = 0, fbz = 0;
        boolean haveFb = false;
        int skipped = 0;
        // best is only checked between rings, so a ring is always finished before stopping.
        for (int ring = 1; ring <= AWAY_RINGS && best > 2; ring++) {
            for (int[] d : new int[][]{{1, 0}, {0, 1}, {-1, 0}, {0, -1}, {1, 1}, {-1, 1}, {1, -1}, {-1, -1}}) {
                int cx = spot.getBlockX() + d[0] * ring * step;
                int cz = spot.getBlockZ() + d[1] * ring * step;
                if (hitsSite(boxes, cx, cz, span)) continue;
                // The first candidate that clears every site, measurable or not, is kept in case
                // none can be measured.
                if (!haveFb) { fbx = cx; fbz = cz; haveFb = true; }
                int hx = cx - measure / 2, hz = cz - measure / 2;
                if (!Terrain.readyArea(w, hx, hz, measure, measure)) { skipped++; continue; }
                int score = Terrain.spread(w, cx, cz, measure)
                        + (int) (Terrain.wetShare(w, hx, hz, measure, measure) * 100.0)
                        + (int) (Terrain.skyShare(w, hx, hz, measure, measure,
                                Terrain.groundY(w, cx, cz, p)) * 60.0);
                if (score < best) { best = score; bx = cx; bz = cz; }
            }
        }
        if (best != Integer.MAX_VALUE) {
            getLogger().info("[site] " + self + " は ほかの施設と重なるので ずらした → "
                    + bx + "," + bz + "（高低差＋水の点 " + best + "／未生成で測れず飛ばした候補 " + skipped + "）");
            return new Location(w, bx, Terrain.groundY(w, bx, bz, p), bz);
        }
        if (haveFb) {
            getLogger().info("[site] " + self
                    + " は まわりが未生成で測れないので、重ならない いちばん近い所へ → "
                    + fbx + "," + fbz + "（飛ばした候補 " + skipped + "）");
            return new Location(w, fbx, Terrain.groundY(w, fbx, fbz, p), fbz);
        }
        getLogger().warning("[site] " + self + " の空き地が見つからなかった —— そのまま建てる（重なる）");
        return spot;
    }

    private static boolean isLiquid(Material m) {
        return m == Material.WATER || m == Material.LAVA;
    }

    /** 既に建てた建物の囲い（1マス余裕）にかすめる候補か。 */
    private boolean hitsBuild(World w, int cx, int cz, int span) {
        // Half the span plus one, checked against the build's box grown by one more block; box
        // indexes 0/3 are the x range and 2/5 the z range.
        int r = Math.max(1, span / 2) + 1;
        for (Spec s : builds) {
            if (s.box == null || s.world == null || !s.world.equals(w)) continue;
            if (cx + r >= s.box[0] - 1 && cx - r <= s.box[3] + 1
                    && cz + r >= s.box[2] - 1 && cz - r <= s.box[5] + 1) return true;
        }
        return false;
    }

    /** プレイヤーを 建物の手前へ移し、建物の方を向かせる。 */
    private void showBuild(Location centre, int high) {
        Player p = Bukkit.getOnlinePlayers().stream().findFirst().orElse(null);
        if (p == null || centre.getWorld() == null || !centre.getWorld().equals(p.getWorld())) return;
        World w = centre.getWorld();
        org.bukkit.util.Vector back = p.getLocation().toVector().subtract(centre.toVector());
        back.setY(0);
        if (back.lengthSquared() < 1e-6) back = new org.bukkit.util.Vector(0, 0, -1);
        else back.normalize();
        // 水でない地面が見つかるまで 建物の方へ寄せる
        double away = Math.max(5, Math.min(high + 4, 18));
        // Bukkit's Vector.multiply scales the vector in place, so from here on back has length
        // away; the loop below normalizes a clone to get the unit direction back.
        Location stand = centre.clone().add(back.multiply(away));
        stand.setY(Terrain.groundY(w, stand.getBlockX(), stand.getBlockZ(), p));
        for (double d = away; d >= 3; d -= 1) {
            Location t = centre.clone().add(back.clone().normalize().multiply(d));
            int tx = t.getBlockX(), tz = t.getBlockZ();
            if (!isLiquid(w.getBlockAt(tx, w.getHighestBlockYAt(tx, tz), tz).getType())) {
                stand = t; stand.setY(Terrain.groundY(w, tx, tz, p)); break;
            }
        }
        p.teleport(stand);
        // Clears any motion carried over from before the teleport.
        p.setVelocity(new org.bukkit.util.Vector(0, 0, 0));
        // 高い建物ほど 上の方を見る
        aimPlayerAt(centre.clone().add(0, high >= 9 ? high * 0.6 : (high <= 2 ? 0.5 : 2.0), 0));
    }
	/** プログラミングで貰えるスター（最大〜最小） */
	static final int[] PROG_STARS = {5, 3, 1};

	/**
	 * 最初のオンラインプレイヤーの視点を target へ向ける。
	 * 同じワールドにいるときだけで、すでにほぼ向いていれば動かさない。
	 */
	void aimPlayerAt(Location target) {
		// This uses whichever player Bukkit lists first.
		Player p = Bukkit.getOnlinePlayers().stream().findFirst().orElse(null);
		if (p == null || target.getWorld() == null || !target.getWorld().equals(p.getWorld()))
			return;
		Location eye = p.getEyeLocation();
		double dx = target.getX() - eye.getX();
		double dy = target.getY() - eye.getY();
		double dz = target.getZ() - eye.getZ();
		double len = Math.sqrt(dx * dx + dy * dy + dz * dz);
		if (len < 1e-6)
			return; // 目の位置ぴったり＝向ける方向なし
		Vector look = eye.getDirection();
		// The eye direction is a unit vector, so this is the cosine of the angle to the target.
		// Above 0.85, within about 32°, the view is left alone.
		if ((look.getX() * dx + look.getY() * dy + look.getZ() * dz) / len > 0.85)
			return; // すでに向いてる＝動かさない
		double flat = Math.hypot(dx, dz);
		Location to = p.getLocation();
		// Yaw 0 faces +Z. For example, a target at dx=1, dz=0 gives -90, which faces +X.
		to.setYaw((float) Math.toDegrees(Math.atan2(-dx, dz))); // MCの向き→yaw
		// Looking up is a negative pitch, so a target above (dy>0) gives a negative value.
		to.setPitch((float) Math.toDegrees(-Math.atan2(dy, flat))); // 上下の角度→pitch
		// A teleport resets velocity, so it is restored afterwards to keep any jump or fall going.
		Vector vel = p.getVelocity(); // テレポートで速度が消えないよう保持
		p.teleport(to);
		p.setVelocity(vel);
	}

	// ===== JSON（依存ゼロ手書き） =====

	/** 文字列をJSON文字列の中身へエスケープ（"・\・改行など） */
	static String esc(String s) {
		if (s == null)
			return "";
		// Backslashes are doubled first so the backslashes added by later replacements are not
		// doubled again. null becomes an empty string.
		return s.replace("\\", "\\\\").replace("\"", "\\\"").replace("\n", "\\n").replace("\r", "\\r")
				.replace("\t", "\\t");
	}

	/** クイズの保存ファイル */
	private File quizFile() {
		return dataFile("quiz.dat");
	}

	/**
	 * クイズ・会話・お世話のスター、出荷数、ドリルのレベルを quiz.dat へ保存する。
	 */
	void saveQuiz() {
		try {
			if (!getDataFolder().exists())
				getDataFolder().mkdirs();
			// The field order here must match the indexes in loadQuiz. Field 8 holds
			// "fish:N,animal:M" and field 9 holds the drill levels.
			Files.writeString(quizFile().toPath(), quizStars + ";" + quizBest + ";" + quizAnswered + ";" + quizCorrect
					+ ";" + talkStars + ";" + farmStars + ";" + shippedIn("crop") + ";" + shipDay + ";fish:"
					+ shippedIn("fish") + ",animal:" + shippedIn("animal") + ";" + Sync.drillLevelsField(drillLevels));
		} catch (Exception e) {
			getLogger().warning("could not save quiz: " + e);
		}
	}

	private void loadQuiz() {
		try {
			File f = quizFile();
			if (!f.exists())
				return;
			// The fields are read by position in the order saveQuiz writes them. A missing or
			// blank field keeps its current value, and a bad number in fields 0–7 stops the rest
			// of the load.
			String[] p = Files.readString(f.toPath()).trim().split(";");
			if (p.length >= 4) {
				quizStars = Integer.parseInt(p[0]);
				quizBest = Integer.parseInt(p[1]);
				quizAnswered = Integer.parseInt(p[2]);
				quizCorrect = Integer.parseInt(p[3]);
			}
			if (p.length >= 5 && !p[4].isBlank())
				talkStars = Integer.parseInt(p[4].trim());
			if (p.length >= 6 && !p[5].isBlank())
				farmStars = Integer.parseInt(p[5].trim());
			// The crop count and shipDay are read only as a pair, so both fields 6 and 7 must
			// exist.
			if (p.length >= 8 && !p[6].isBlank()) {
				shipped.put("crop", Integer.parseInt(p[6].trim()));
				shipDay = p[7].trim();
			}
			if (p.length >= 9 && !p[8].isBlank())
				for (String kv : p[8].trim().split(",")) {
					int c = kv.indexOf(':');
					// Pairs without a key are skipped, and a bad number drops only that pair.
					if (c > 0)
						try {
							shipped.put(kv.substring(0, c).trim(), Integer.parseInt(kv.substring(c + 1).trim()));
						} catch (Exception ignored) {
						}
				}
			if (p.length >= 10)
				Sync.parseDrillLevels(p[9], drillLevels);
		} catch (Exception e) {
			getLogger().warning("could not load quiz: " + e);
		}
	}

	/** おかわり重複回避：直近に出した英語問題 */
	final java.util.ArrayDeque<String> recentEnQ = new java.util.ArrayDeque<>();
	static final int EN_RECENT = 12;
	/** 理科(rika)の直近問題（重複回避） */
	final java.util.ArrayDeque<String> recentRikaQ = new java.util.ArrayDeque<>();
	static final int RIKA_RECENT = 20;
	final java.util.ArrayDeque<String> recentShakaiQ = new java.util.ArrayDeque<>();
	static final int SHAKAI_RECENT = 20;
	/** 算数(math)の直近問題（重複回避） */
	final java.util.ArrayDeque<String> recentMathQ = new java.util.ArrayDeque<>();
	static final int MATH_RECENT = 20;

	/** WebGUI の応答に付ける Content-Security-Policy */
	private static final String CSP = "default-src 'self'; img-src 'self' data:; "
			+ "script-src 'self' 'unsafe-inline'; style-src 'self' 'unsafe-inline'; "
			+ "connect-src 'self'; frame-ancestors 'none'; base-uri 'none'; form-action 'none'";

	/** ★獲得数の基数: レベルの半分(切り上げ), 最低1 */
	static int quizStarBase(int level) { return Math.max(1, (level + 1) / 2); }

	/** スターの獲得基準を JSON で返す */
	String earnJson() {
		return "{\"quizMin\":" + quizStarBase(1) + ",\"quizMax\":" + quizStarBase(6) + ",\"quizStreak\":"
				+ 5 + ",\"talkTurn\":" + 3 + ",\"talkHinted\":" + 1 + ",\"talkClear\":" + 10
				+ ",\"talkWord\":" + 1 + ",\"progMax\":" + PROG_STARS[0] + ",\"progMin\":" + PROG_STARS[PROG_STARS.length - 1]
				+ ",\"mathForm\":" + MATH_FORM_STARS + ",\"farmCap\":" + SHIP_CAP + ",\"fishCap\":" + FISH_CAP + ",\"animalCap\":" + ANIMAL_CAP
				+ ",\"fishPlain\":" + 1 + ",\"fishRare\":" + 3
				+ ",\"eggRate\":" + Farm.shipRate("egg") + ",\"woolRate\":" + Farm.shipRate("wool") + ",\"meatRate\":" + Farm.shipRate("beef")
				+ ",\"dexPlain\":" + AnimalDex.STAR_PLAIN + ",\"dexRare\":" + AnimalDex.STAR_RARE
				+ ",\"dexSuper\":" + AnimalDex.STAR_SUPER + "}";
	}

	String quizStateJson() {
		int nextStars = 0;
		// nextStars stays 0 once every threshold is reached.
		for (int t : QUIZ_UNLOCK_STARS)
			if (quizStars < t) { nextStars = t; break; }
		return "{\"stars\":" + quizStars + ",\"streak\":" + quizStreak + ",\"best\":" + quizBest
				+ ",\"answered\":" + quizAnswered + ",\"correctCount\":" + quizCorrect
				+ ",\"nextStars\":" + nextStars + "}";
	}

	/**
	 * 正解の祝砲 — プレイヤーの正面10ブロック先で花火を順に打ち上げ、最後に横一列のフィナーレを上げる。
	 */
	void quizFireworkShow(int burst) {
		Player pp = Bukkit.getOnlinePlayers().stream().findFirst().orElse(null);
		if (pp == null)
			return;
		World w = pp.getWorld();
		Vector dir = pp.getLocation().getDirection();
		// The direction is flattened so fireworks sit level with the player. When looking straight
		// up or down, +Z is used.
		dir.setY(0);
		if (dir.lengthSquared() < 1e-6)
			dir = new Vector(0, 0, 1);
		else
			dir.normalize();
		final Vector fwd = dir;
		// This is fwd turned 90° in the horizontal plane, used for side-to-side spread.
		final Vector perp = new Vector(-fwd.getZ(), 0, fwd.getX());
		final Location centre = pp.getLocation().clone().add(fwd.clone().multiply(10)).add(0, 1, 0);
		aimPlayerAt(centre.clone().add(0, 10, 0)); // 視点も花火ゾーンへ向ける
		w.playSound(pp.getLocation(), Sound.BLOCK_BEACON_ACTIVATE, 1f, 1.4f);
		Color[] palette = { Color.YELLOW, Color.FUCHSIA, Color.AQUA, Color.LIME, Color.ORANGE, Color.RED,
				Color.WHITE, Color.PURPLE, Color.fromRGB(0x00BFFF) };
		FireworkEffect.Type[] types = { FireworkEffect.Type.BALL_LARGE, FireworkEffect.Type.STAR,
				FireworkEffect.Type.BURST, FireworkEffect.Type.BALL, FireworkEffect.Type.CREEPER };
		// burst 0 gives 16 shots, and burst 8 or more is capped at 40.
		final int shots = Math.min(16 + burst * 3, 40);
		for (int i = 0; i < shots; i++) {
			final int fi = i;
			getServer().getScheduler().runTaskLater(this, () -> {
				// The task runs up to seconds later, and the player may have left by then.
				if (!pp.isValid())
					return;
				// The side offset runs from -6.6 to 6.6 blocks across seven slots, with small
				// forward and height staggers.
				Location fl = centre.clone().add(perp.clone().multiply(((fi % 7) - 3) * 2.2))
						.add(fwd.clone().multiply((fi % 3) * 1.5))
						.add(0, (fi % 2) * 0.6, 0);
				spawnFirework(w, fl, palette[fi % palette.length], palette[(fi * 3 + 2) % palette.length],
						types[fi % types.length], 2 + (fi % 2));
			}, (long) fi * 6);
		}
		// フィナーレ: 横一列に8発を同時に打ち上げる（威力3）
		final long finaleAt = shots * 6L + 8;
		// The finale starts 14 ticks after the last regular shot, since that shot fires at
		// (shots-1)*6.
		for (int i = 0; i < 8; i++) {
			final int fi = i;
			getServer().getScheduler().runTaskLater(this, () -> {
				if (!pp.isValid())
					return;
				// Side offsets run from -8 to 6 blocks.
				Location fl = centre.clone().add(perp.clone().multiply((fi - 4) * 2.0)).add(0, 1, 0);
				spawnFirework(w, fl, palette[fi % palette.length], Color.WHITE,
						FireworkEffect.Type.BALL_LARGE, 3);
				if (fi == 0)
					w.playSound(pp.getLocation(), Sound.ENTITY_ENDER_DRAGON_GROWL, 0.5f, 1.6f);
			}, finaleAt);
		}
	}

	private void spawnFirework(World w, Location at, Color c1, Color c2, FireworkEffect.Type type, int power) {
		w.spawn(at, org.bukkit.entity.Firework.class, fw -> {
			FireworkMeta m = fw.getFireworkMeta();
			m.addEffect(FireworkEffect.builder().withColor(c1, c2).withFade(Color.WHITE)
					.flicker(true).withTrail().with(type).build());
			m.setPower(power);
			fw.setFireworkMeta(m);
		});
	}

	// ===== ローカルの WebGUI をブラウザで開く =====
	private void openLocalUi() {
		if (System.getenv("EQ_NO_BROWSER") != null)
			return; // EQ_NO_BROWSER があればブラウザを開かない
		String url = "http://localhost:" + PORT;
		String os = System.getProperty("os.name", "").toLowerCase(Locale.ROOT);
		try {
			if (os.contains("win"))
				new ProcessBuilder("rundll32", "url.dll,FileProtocolHandler", url).start();
			else if (os.contains("mac"))
				new ProcessBuilder("open", url).start();
			else
				new ProcessBuilder("xdg-open", url).start();
		} catch (Exception e) {
			getLogger().warning("open browser skipped: " + e); // 開けなくても警告だけにする
		}
	}

	/**
	 * Minecraft の servers.dat に「English Quest」(localhost) を登録する。
	 * ファイルがなければ作り、あれば "servers" リストの件数を+1して新しい要素を末尾に足す。
	 */
	private void ensureMinecraftServerEntry() {
		try {
			File dir = dotMinecraftDir();
			if (dir == null || !dir.isDirectory()) return; // この端末に Minecraft フォルダなし
			File f = new File(dir, "servers.dat");
			if (!f.exists()) {
				Files.write(f.toPath(), serversDat("English Quest", "localhost"));
				getLogger().info("Created Minecraft server list with 'English Quest': " + f);
				return;
			}
			byte[] data = Files.readAllBytes(f.toPath());
			// 圧縮されていない NBT の "servers" リストを探し、件数を+1して
			// ルートの TAG_End の直前に新しい要素を挟む。
			if (indexOf(data, "English Quest".getBytes(StandardCharsets.UTF_8), 0) >= 0) return; // すでに入っている（冪等）
			// This is the tag type 9, then the big-endian name length 7, then the name bytes. It
			// matches only a list literally named "servers".
			byte[] pat = {0x09, 0x00, 0x07, 's','e','r','v','e','r','s'}; // TAG_List "servers"
			int i = indexOf(data, pat, 0);
			if (i < 0) return;
			// After the list name comes one element-type byte, then the 4-byte count.
			int etype = i + pat.length, cntOff = etype + 1;
			if (cntOff + 4 > data.length) return;
			if (data[etype] != 0x0A) return;          // 要素型が compound でなければ扱わない
			// A file whose last byte is not 0 is left untouched rather than cut at the wrong
			// place.
			if (data[data.length - 1] != 0x00) return; // ファイルが TAG_End(0) で終わらない＝安全に追記できない
			// The list count is a 4-byte big-endian int, as NBT stores it. For example, bytes 00
			// 00 00 02 give 2, and it is written back as 00 00 00 03.
			int count = ((data[cntOff] & 0xFF) << 24) | ((data[cntOff + 1] & 0xFF) << 16)
					| ((data[cntOff + 2] & 0xFF) << 8) | (data[cntOff + 3] & 0xFF);
			int nc = count + 1;
			data[cntOff] = (byte) (nc >> 24); data[cntOff + 1] = (byte) (nc >> 16);
			data[cntOff + 2] = (byte) (nc >> 8); data[cntOff + 3] = (byte) nc;
			ByteArrayOutputStream o = new ByteArrayOutputStream();
			// Only the final root TAG_End byte is held back, so the new compound lands after
			// everything else in the root, and the count above covers it.
			o.write(data, 0, data.length - 1);                 // ルートの TAG_End(0) の直前まで
			o.write(serverElement("English Quest", "localhost")); // 新しいサーバー
			o.write(data[data.length - 1]);                   // ルートの TAG_End(0)
			Files.write(f.toPath(), o.toByteArray());
			getLogger().info("Added 'English Quest' to the existing Minecraft server list: " + f);
		} catch (Throwable t) {
			// 失敗は警告だけにする
			getLogger().warning("server-list entry skipped: " + t);
		}
	}

	private static int indexOf(byte[] hay, byte[] needle, int from) {
		// The search stops when the needle no longer fits. An empty needle matches at from.
		for (int i = Math.max(0, from); i + needle.length <= hay.length; i++) {
			int j = 0;
			while (j < needle.length && hay[i + j] == needle[j]) j++;
			if (j == needle.length) return i;
		}
		return -1;
	}

	/** Minecraft の .minecraft フォルダを OS ごとに解く（環境変数 EQ_MINECRAFT_DIR がパスの上書き）。 */
	private static File dotMinecraftDir() {
		String override = System.getenv("EQ_MINECRAFT_DIR");
		if (override != null && !override.isBlank()) return new File(override.trim());
		String os = System.getProperty("os.name", "").toLowerCase(Locale.ROOT);
		String home = System.getProperty("user.home", "");
		if (os.contains("win")) {
			String appdata = System.getenv("APPDATA");
			// If APPDATA is unset, this falls back to the usual roaming folder under the home
			// directory.
			return new File((appdata != null && !appdata.isBlank()) ? appdata : home + "\\AppData\\Roaming", ".minecraft");
		}
		if (os.contains("mac")) return new File(home, "Library/Application Support/minecraft");
		return new File(home, ".minecraft"); // Linux / その他の UNIX
	}

	/** テクスチャを読む クライアント jar：環境変数 MC_CLIENT_JAR、なければ .minecraft/versions の いちばん 新しい jar。開けなければ null。 */
	ZipFile findClientJar() {
		List<File> tries = new ArrayList<>();
		String env = System.getenv("MC_CLIENT_JAR");
		if (env != null && !env.isBlank()) tries.add(new File(env.trim()));
		File[] vs = new File(dotMinecraftDir(), "versions").listFiles(File::isDirectory);
		List<File> jars = new ArrayList<>();
		if (vs != null) for (File v : vs) { File j = new File(v, v.getName() + ".jar"); if (j.isFile()) jars.add(j); }
		jars.sort(java.util.Comparator.comparingLong(File::lastModified).reversed());
		tries.addAll(jars);
		for (File f : tries) {
			try { return new ZipFile(f); }
			catch (IOException e) { getLogger().warning("client jar " + f + " を開けません: " + e); }
		}
		return null;
	}

	/** Minecraft servers.dat（圧縮されていない NBT）と、1件分のサーバー compound をバイト列で作る（依存ゼロ）。 */
	private static byte[] serversDat(String name, String ip) throws IOException {
		ByteArrayOutputStream o = new ByteArrayOutputStream();
		// The root compound has an empty name, so its length short is 0.
		o.write(0x0A); nbtShort(o, 0);                       // ルートの TAG_Compound（空の名前）
		o.write(0x09); nbtStr(o, "servers"); o.write(0x0A); nbtInt(o, 1); // リスト(compound) "servers"、要素1件
		o.write(serverElement(name, ip));
		o.write(0x00); // ルートの終端 TAG_End
		return o.toByteArray();
	}

	private static byte[] serverElement(String name, String ip) throws IOException {
		ByteArrayOutputStream o = new ByteArrayOutputStream();
		o.write(0x08); nbtStr(o, "name"); nbtStr(o, name);
		o.write(0x08); nbtStr(o, "ip");   nbtStr(o, ip);
		o.write(0x00); // TAG_End
		return o.toByteArray();
	}
	private static void nbtShort(OutputStream o, int v) throws IOException { o.write((v >> 8) & 0xFF); o.write(v & 0xFF); }
	private static void nbtInt(OutputStream o, int v) throws IOException { o.write((v >> 24) & 0xFF); o.write((v >> 16) & 0xFF); o.write((v >> 8) & 0xFF); o.write(v & 0xFF); }
	/**
	 * The length prefix counts UTF-8 bytes, not chars. For example, "servers" gives 00 07.
	 */
	private static void nbtStr(OutputStream o, String s) throws IOException { byte[] b = s.getBytes(StandardCharsets.UTF_8); nbtShort(o, b.length); o.write(b); }

	/** 表示優先：192.168.* > 10.* > その他。 */
	static int lanRank(String ip) {
		// A lower rank is shown first.
		if (ip.startsWith("192.168.")) return 0;
		if (ip.startsWith("10.")) return 1;
		return 2;
	}

	// ===== HTTPサーバー =====

	static void respond(HttpExchange ex, int code, String type, String body) throws IOException {
		respondBytes(ex, code, type, body.getBytes(StandardCharsets.UTF_8));
	}

	static void respondBytes(HttpExchange ex, int code, String type, byte[] body) throws IOException {
		ex.getResponseHeaders().set("Content-Type", type);
		ex.getResponseHeaders().set("Content-Security-Policy", CSP);
		ex.getResponseHeaders().set("X-Content-Type-Options", "nosniff");
		ex.getResponseHeaders().set("Referrer-Policy", "no-referrer");
		// With HttpServer, a length of 0 means chunked encoding, so an empty body is sent chunked
		// and ended by closing the stream.
		ex.sendResponseHeaders(code, body.length);
		try (OutputStream os = ex.getResponseBody()) {
			os.write(body);
		}
	}
}
