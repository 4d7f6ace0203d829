/*
 * Tests the plug-in's lifecycle against a server that Started can restart. It covers the stop
 * after the last browser page leaves, the quit route, and the update notice with a release staged
 * from the updates folder. It also covers the one-boot launcher path, which stages and marks a
 * release at load or on a shared-PC logout. Before each test a logging handler is put back on the
 * plug-in logger, so LOGGED holds only that test's messages, and logged() searches them by
 * substring. Tests that stop the server or change boot files restart it, clear the launcher
 * property or delete those files in finally.
 */
package com.ralvilia.quest;

import static org.junit.jupiter.api.Assertions.*;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** Launch, run state and shutdown, the update notice and the one-boot swap. */
class LaunchTest {

    /**
     * The staged jar every update test expects, deleted in finally so a later restart does not
     * find it.
     */
    static final File STAGED = new File(Started.DIR, "plugins/update/MinecraftEnglishQuest.jar");
    /** What the plug-in logs during a test. */
    static final List<String> LOGGED = new CopyOnWriteArrayList<>();
    /**
     * Keeps only the raw message text of each record, which is what logged() matches against.
     */
    static final Handler LOG = new Handler() {
        @Override public void publish(LogRecord r) { LOGGED.add(r.getMessage()); }
        @Override public void flush() {}
        @Override public void close() {}
    };

    @BeforeEach
    void listen() {
        LOGGED.clear();
        // Removing before adding leaves exactly one copy of the handler on the logger, so each
        // record is collected once across tests.
        Started.qp.getLogger().removeHandler(LOG);
        Started.qp.getLogger().addHandler(LOG);
    }

    static boolean logged(String s) { return LOGGED.stream().anyMatch(l -> l.contains(s)); }

    /** Pages say they are alive; when the last one leaves, the server stops after a full grace with nobody in the game. */
    @Test
    void lastPageClosedStopsTheServer() throws Exception {
        QuestPlugin qp = Started.qp;
        try {
            // Clearing the live pages first means only the two ids opened below decide whether the
            // stop is armed.
            Started.onMain(() -> { qp.livePages.clear(); return true; });
            String a = id(Started.get("/alive")), b = id(Started.get("/alive"));
            assertEquals("ok", Started.get("/leaving?id=" + a));
            assertFalse(Started.onMain(() -> qp.stopArmed));   // another page is still open
            Started.get("/leaving?id=" + b);
            assertTrue(Started.onMain(() -> qp.stopArmed));
            // Steve is in the game: the next check pushes the deadline forward instead of stopping, though its grace has run out,
            Started.onMain(() -> qp.stopArmedAt -= 13_000);
            long at = Started.onMain(() -> qp.stopArmedAt);
            Started.await(() -> Started.onMain(() -> qp.stopArmedAt) > at);
            // and so does every check after it (each 2 s), not only once the grace has run out again.
            long pushed = Started.onMain(() -> qp.stopArmedAt), until = pushed + 4_000;
            while (System.currentTimeMillis() < until && Started.onMain(() -> qp.stopArmedAt) == pushed) Thread.sleep(20);
            assertTrue(Started.onMain(() -> qp.stopArmedAt) > pushed, "not pushed forward at the next check");
            assertFalse(Started.host.server.isStopping());
            // He leaves right after a push (on the main thread, as the host's console does): the stop waits the full 12 s grace.
            long left = Started.onMain(() -> { Started.host.command("leave"); return System.currentTimeMillis(); });
            // Waits at most 400 × 50 ms = 20 s for the stop, which leaves room for the 12 s grace.
            for (int i = 0; i < 400 && !Started.host.server.isStopping(); i++) Thread.sleep(50);
            long after = System.currentTimeMillis() - left;
            assertTrue(Started.host.server.isStopping());
            // The 11 s lower bound allows one second of slack under the 12 s grace, counted from
            // the leave that followed a push.
            assertTrue(after >= 11_000, "stopped " + after + " ms after the leave");
            assertTrue(logged("最後の1つまで閉じられました"));
        } finally {
            // Runs even when an assertion fails, so a stopping server does not carry over into
            // other tests.
            Started.restart();
        }
    }

    /** "おわる" answers bye and stops the server on the next tick; a GET does nothing. */
    @Test
    void quitSaysByeAndStops() throws Exception {
        // A GET gets 405 and does not stop the server, so only a POST quits.
        assertEquals(405, Started.call("/api/quit", null).statusCode());
        assertFalse(Started.host.server.isStopping());
        assertEquals("bye", Started.post("/api/quit", ""));
        Started.await(Started.host.server::isStopping);
        // Ping still answers after the quit, now with stopping true.
        assertEquals("{\"ok\":true,\"stopping\":true}", Started.get("/ping"));
        Started.restart();
    }

    /** After an update the notice shows until closed; a newer release is fetched, staged and offered. */
    @Test
    void updateNoticeAndStagedRelease() throws Exception {
        File notes = new File(Started.qp.getDataFolder(), "updated.dat");
        // After the close below, the file reads "0.1.0;0.0.9;1": the first field becomes the
        // running version, the second takes the version updated from, and the third stays 1.
        Files.writeString(notes.toPath(), "0.0.9;;1");
        // A release newer than the running 0.1.0 is put in the updates folder before the restart,
        // so the boot finds it and stages it.
        File rel = release("0.10.0");
        try {
            Started.restart();
            // Staging finishes after the restart returns, so the test waits for the file rather
            // than checking at once.
            Started.await(STAGED::isFile);
            String s = Started.get("/api/update/state");
            // Both parts appear in one reply: the notice from the notes file (from 0.0.9) and the
            // staged release (ready 0.10.0).
            assertEquals("{\"enabled\":true,\"staged\":true,\"current\":\"0.1.0\",\"notice\":true,\"from\":\"0.0.9\",\"oneBoot\":true,\"ready\":\"0.10.0\"}", s);
            assertEquals(405, Started.call("/api/update/close", null).statusCode());
            assertEquals("{\"ok\":true}", Started.post("/api/update/close", ""));
            assertTrue(Started.get("/api/update/state").contains("\"notice\":false"));
            assertEquals("0.1.0;0.0.9;1", Files.readString(notes.toPath()));
        } finally {
            rel.delete();
            STAGED.delete();
        }
    }

    /** A start under the launcher fetches and stages a newer release at load, marks it as tried, and tries it only once. */
    @Test
    void oneBootAtLoadTriesANewReleaseOnce() throws Exception {
        // Skips the whole test unless classes run from a folder; see relayCannotStart.
        relayCannotStart();
        File rel = release("0.3.0"), tried = new File(Started.qp.getDataFolder(), "relaunch.dat");
        // With this property set, the restart takes the one-boot path at load; it is cleared in
        // finally so other tests boot normally.
        System.setProperty("studycraft.launcher", "1");
        try {
            Started.restart();
            assertTrue(STAGED.isFile());
            assertEquals("0.3.0", Files.readString(tried.toPath()));
            assertTrue(logged("[oneboot] 0.3.0 を用意しました"), LOGGED.toString());
            // On the second restart, relaunch.dat already names 0.3.0, so the log says it was
            // tried once instead of staging it again.
            Started.restart();
            assertTrue(logged("[oneboot] 0.3.0 は すでに1回やり直しています"), LOGGED.toString());
        } finally {
            System.clearProperty("studycraft.launcher");
            rel.delete();
            STAGED.delete();
            tried.delete();
        }
    }

    /** At load, a release that is no plug-in jar is not staged, and the boot goes on. */
    @Test
    void oneBootAtLoadSkipsAJarThatIsNoPlugIn() throws Exception {
        relayCannotStart();
        File rel = new File(Started.DIR, "updates/MinecraftEnglishQuest-0.5.0.jar");
        // The file has a release jar's name but holds plain text and no zip, so it cannot be read
        // as a plug-in of version 0.5.0.
        Files.writeString(rel.toPath(), "no jar");
        System.setProperty("studycraft.launcher", "1");
        try {
            Started.restart();
            assertTrue(logged("届いた jar が 0.5.0 の プラグインではありませんでした"), LOGGED.toString());
            assertTrue(logged("[oneboot] 入れ替える物はありません"));
            assertFalse(STAGED.exists());
        } finally {
            System.clearProperty("studycraft.launcher");
            rel.delete();
        }
    }

    /** On a shared PC under the launcher, logging out with a newer jar staged hands over to it. */
    @Test
    void sharedPcLogoutHandsOverToTheStagedJar() throws Exception {
        relayCannotStart();
        File tried = new File(Started.qp.getDataFolder(), "relaunch.dat");
        STAGED.getParentFile().mkdirs();
        jar(STAGED, "0.4.0");
        // Turns on the shared-PC setting, which the logout below needs before it hands over; it is
        // set back to 0 in finally.
        Started.post("/api/settings", "shared=1");
        System.setProperty("studycraft.launcher", "1");
        try {
            assertEquals("{\"ok\":true,\"relaunch\":true}", Started.post("/auth/logout", ""));
            assertTrue(Started.get("/auth/state").contains("交代しました"));
            // The relay logs that it cannot find its own jar only after the mark is written, so
            // waiting for that line makes the file read below safe to do.
            Started.await(() -> logged("自分の jar の場所が分からない"));   // the relay's try, after the mark is written
            assertEquals("0.4.0", Files.readString(tried.toPath()));
        } finally {
            System.clearProperty("studycraft.launcher");
            STAGED.delete();
            tried.delete();
            // Logs the test user back in and turns sharing off, so later tests find the usual
            // signed-in session.
            Started.post("/auth/login", "{\"login_id\":\"taro\",\"password\":\"taro-pass\"}");
            Started.post("/api/settings", "shared=0");
        }
    }

    /** From a jar the relay would really start and the test JVM halt; from the classes folder it cannot start. */
    private static void relayCannotStart() throws Exception {
        // Relaunch's code source is a directory only when the tests run from compiled classes;
        // from a jar the assumption fails and the test is skipped.
        assumeTrue(new File(Relaunch.class.getProtectionDomain().getCodeSource().getLocation().toURI()).isDirectory());
    }

    private static String id(String alive) {
        // The reply must be {"id":"…"} holding a 36-character UUID; the substring drops the 7
        // characters of {"id":" and the trailing "}.
        assertTrue(alive.matches("\\{\"id\":\"[0-9a-f-]{36}\"\\}"), alive);
        return alive.substring(7, alive.length() - 2);
    }

    /** A release on the update server: a plug-in jar of that version in its folder. */
    private static File release(String version) throws Exception {
        return jar(new File(Started.DIR, "updates/MinecraftEnglishQuest-" + version + ".jar"), version);
    }

    /**
     * Writes a zip holding only a plugin.yml with the plug-in name and the given version; the
     * tests read that version back as the release version.
     */
    private static File jar(File f, String version) throws Exception {
        try (ZipOutputStream z = new ZipOutputStream(new FileOutputStream(f))) {
            z.putNextEntry(new ZipEntry("plugin.yml"));
            z.write(("name: MinecraftEnglishQuest\nversion: " + version + "\n").getBytes(StandardCharsets.UTF_8));
        }
        return f;
    }
}
