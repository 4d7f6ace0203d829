/*
 * Sets up the one shared server for every test class in the run, and gives them helpers. The
 * static block creates the temp folder and the accounts file. It starts the outside services on
 * the port taken from EQ_AUTH_URL, tees standard output into CONSOLE, and then calls start. start
 * builds the server through Host on the calling thread and hands the tick loop to a daemon thread.
 * It signs in as taro and waits for the sync that follows. Tests then reach the plug-in through
 * HTTP (call, get, post), run world work through onMain, poll with await, and read what players
 * were told through mark and toldSince.
 */
package com.ralvilia.quest;

import static org.junit.jupiter.api.Assertions.assertTrue;

import host.Host;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.Callable;
import java.util.function.BooleanSupplier;

/**
 * For the tests: the plug-in started once for the whole run the host example's way (stand-in server, world
 * {@code world} with the fixed seed, the plug-in enabled, Steve joined, the tick loop running), with the
 * outside-services stand-in signed into as {@code taro}; and calls to its real routes through {@code Routes.install}
 * and the gate. What players are told (the console) is kept, so a test can read it.
 */
final class Started {
    /**
     * A fresh temp folder holds the server, the plug-in's data and the accounts. restart reuses
     * it, so saved data survives.
     */
    static final File DIR;
    static final int SERVICES;
    static Host host;
    static QuestPlugin qp;
    private static Thread ticks;
    private static final ByteArrayOutputStream CONSOLE = new ByteArrayOutputStream();

    static {
        try {
            DIR = Files.createTempDirectory("quest").toFile();
            // The services listen on the port of EQ_AUTH_URL, so every URL that points there
            // reaches them.
            SERVICES = URI.create(System.getenv("EQ_AUTH_URL")).getPort();   // the build points every EQ_*_URL there
            File accounts = new File(DIR, "accounts.txt"), updates = new File(DIR, "updates");
            // Two tab-separated accounts: taro carries the welcome:5 and en:2 fields, and hana has
            // those fields empty.
            Files.writeString(accounts.toPath(),
                    "taro\ttaro-pass\tたろう\twelcome:5\ten:2\nhana\thana-pass\tはな\t\t\n");
            updates.mkdirs();
            // The services are started before the plug-in so that the sign-in in start can reach
            // them.
            outside.Services.main(new String[] {"port=" + SERVICES, "accounts=" + accounts, "updates=" + updates});
            PrintStream out = System.out;
            ByteArrayOutputStream kept = CONSOLE;   // not through the class, which other threads' prints would wait on
            // Every byte goes to the real output and to CONSOLE under CONSOLE's lock, and
            // autoflush writes it out straight away. mark and toldSince take the same lock.
            System.setOut(new PrintStream(new java.io.OutputStream() {
                @Override public void write(int b) { out.write(b); synchronized (kept) { kept.write(b); } }
                @Override public void write(byte[] b, int off, int len) { out.write(b, off, len); synchronized (kept) { kept.write(b, off, len); } }
            }, true, StandardCharsets.UTF_8));
            // The first start keeps the world's own spawn and runs nothing before the ticks.
            start(null, null);
        } catch (Exception e) {
            throw new ExceptionInInitializerError(e);
        }
    }

    private Started() {}

    /**
     * Starts the server and plug-in in DIR, as the host does (spawn x, z as EQ_SPAWN gives it, or null), runs before on
     * the main thread before its ticks start (or nothing), and signs in as taro.
     */
    private static void start(int[] spawn, Runnable before) throws Exception {
        // The world uses HabitatGuide.SEED, so its terrain is the same on every run and after
        // every restart.
        host = Host.start(DIR, Started.class.getClassLoader(), HabitatGuide.SEED, spawn);
        qp = (QuestPlugin) host.plugin;
        if (before != null) before.run();   // this thread made the server: its main thread until the ticks take over
        // As a daemon, the tick thread doesn't keep the JVM alive once the tests end.
        ticks = new Thread(host.server::run, "ticks");
        ticks.setDaemon(true);
        ticks.start();
        // Sign-in goes through the plug-in's own route and must answer with state ok.
        String in = post("/auth/login", "{\"login_id\":\"taro\",\"password\":\"taro-pass\"}");
        assertTrue(in.contains("\"state\":\"ok\""), in);
        // The sign-in's account switch (on the main thread) and the sync it hands on to are done before a test starts.
        onMain(() -> true);
        // syncPull counts the latch down when its sync is done. The test waits up to 20 s for it,
        // then runs one more main-thread call so that work queued by the sync is finished too.
        java.util.concurrent.CountDownLatch synced = new java.util.concurrent.CountDownLatch(1);
        qp.syncPull(true, synced::countDown);   // queued behind the sign-in's own sync
        assertTrue(synced.await(20, java.util.concurrent.TimeUnit.SECONDS));
        onMain(() -> true);
    }

    /** Stops the plug-in and the server as the host's {@code stop} does, then starts them again in the same folder. */
    static void restart() throws Exception { restart(null, null); }

    /** The same, with the world's spawn at x, z (EQ_SPAWN), as the fixed world is started, and before run before the ticks start. */
    static void restart(int[] spawn, Runnable before) throws Exception {
        // The order matters: shutdown ends the run loop, the tick thread gets up to 10 s to stop,
        // and host.stopped runs before a new server starts in the same folder.
        host.server.shutdown();
        ticks.join(10_000);
        host.stopped();
        start(spawn, before);
    }

    /**
     * A POST is sent when post isn't null, otherwise a GET. The status is never checked here, so
     * tests read statusCode themselves.
     */
    static HttpResponse<String> call(String path, String post) throws Exception {
        HttpRequest.Builder b = HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + QuestPlugin.PORT + path));
        if (post != null) b.POST(HttpRequest.BodyPublishers.ofString(post));
        return HttpClient.newHttpClient().send(b.build(), HttpResponse.BodyHandlers.ofString());
    }

    /** The body answered to a GET of path. */
    static String get(String path) throws Exception { return call(path, null).body(); }

    /** The body answered to a POST of body to path. */
    static String post(String path, String body) throws Exception { return call(path, body).body(); }

    /** Runs c on the main thread and gives its result. */
    static <T> T onMain(Callable<T> c) { return qp.sync(c, null); }

    /** Puts Steve on the ground at x, z, looking along yaw (0 south, 180 north); gives where he stands. */
    static org.bukkit.Location standAt(int x, int z, float yaw) {
        return onMain(() -> {
            org.bukkit.World w = host.world;
            // Steve stands one block above the highest block, in the middle of the block.
            org.bukkit.Location l = new org.bukkit.Location(w, x + 0.5, w.getHighestBlockYAt(x, z) + 1, z + 0.5, yaw, 0f);
            host.player.teleport(l);
            return l;
        });
    }

    /** Waits up to 10 s for done. */
    static void await(BooleanSupplier done) throws InterruptedException {
        // 500 tries of 20 ms make 10 s. The last check asserts, so a condition that never comes
        // true fails the test.
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) Thread.sleep(20);
        assertTrue(done.getAsBoolean());
    }

    /** Waits for the rising builds (English and shop) to land: the tour at their end moves Steve. */
    static void risen() throws InterruptedException {
        // Builds have landed when every rise task in both the English and the shop undo stores has
        // been cancelled. The wait polls for up to 1500 × 20 ms, which is 30 s.
        BooleanSupplier landed = () -> onMain(() -> java.util.stream.Stream.of(qp.enUndo, qp.shopUndo)
                .allMatch(u -> u.rise.stream().allMatch(org.bukkit.scheduler.BukkitTask::isCancelled)));
        for (int i = 0; i < 1500 && !landed.getAsBoolean(); i++) Thread.sleep(20);   // a grand build's countdown and rise
        assertTrue(landed.getAsBoolean());
    }

    /** Where the console stands now, for {@link #toldSince}. */
    static int mark() { synchronized (CONSOLE) { return CONSOLE.size(); } }

    /** What the console printed after the mark (players' chat, titles and action bars among it). */
    static String toldSince(int mark) {
        // Only the bytes after the mark are decoded, under the lock, so writes from other threads
        // can't change the buffer while it is read.
        synchronized (CONSOLE) { return new String(CONSOLE.toByteArray(), mark, CONSOLE.size() - mark, StandardCharsets.UTF_8); }
    }
}
