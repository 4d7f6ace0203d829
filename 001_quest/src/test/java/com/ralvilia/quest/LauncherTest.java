/*
 * Tests the launcher in two ways. The first test runs it as a separate Java process in a temporary
 * folder, then checks its log, the child process it started and the run record it wrote. The other
 * tests call decide, RunState and ping directly. Their inputs are fixed entries, a real and a
 * finished pid, a local HttpServer on a random loopback port, and a port with nothing listening.
 * Child is the program the launcher starts in the first test, and it reports back only through a
 * file in its working folder.
 */
package com.ralvilia.quest;

import static org.junit.jupiter.api.Assertions.*;

import com.ralvilia.quest.Launcher.Action;
import com.ralvilia.quest.Launcher.Ping;
import com.ralvilia.quest.RunState.Entry;
import com.ralvilia.quest.RunState.State;
import com.sun.net.httpserver.HttpServer;
import java.io.File;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.concurrent.TimeUnit;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class LauncherTest {

    /**
     * As its users run it: the launcher in a folder of its own, with no record there (so it pings nothing and
     * whatever answers on 8080 does not matter), starts {@code java -Dstudycraft.launcher=1 <args>} in that folder
     * and records the child as STARTING.
     */
    @Test
    void mainStartsTheServerAsAChildAndRecordsIt(@TempDir Path dir) throws Exception {
        // The launcher's classes, not its jar: mvn verify tests before it packages.
        String java = ProcessHandle.current().info().command().orElse("java"),
                classes = new File(Launcher.class.getProtectionDomain().getCodeSource().getLocation().toURI()).getPath(),
                tests = new File(LauncherTest.class.getProtectionDomain().getCodeSource().getLocation().toURI()).getPath();
        // Everything after the class name ("-cp", the test classes, Child) goes to the launcher as
        // its arguments. Starting the launcher in dir makes launcher.log, the run record and the
        // child's files land in the temporary folder.
        Process launcher = new ProcessBuilder(java, "-cp", classes, "com.ralvilia.quest.Launcher",
                "-cp", tests, Child.class.getName()).directory(dir.toFile()).start();
        // The launcher must exit on its own within 30 seconds after starting the child; a false
        // here means it hung or kept waiting on the child.
        assertTrue(launcher.waitFor(30, TimeUnit.SECONDS));
        String log = Files.readString(dir.resolve("launcher.log"));
        assertTrue(log.contains("→ START"), log);
        File told = dir.resolve("child.txt").toFile();
        // The child runs independently of the launcher's exit, so this polls up to 200 × 50 ms =
        // 10 s for its file. Because Child publishes by atomic rename, an existing child.txt is
        // already complete.
        for (int i = 0; i < 200 && !told.isFile(); i++) Thread.sleep(50);
        String[] child = Files.readString(told.toPath()).split(" ");   // its pid and its studycraft.launcher
        assertEquals("1", child[1]);
        // The recorded pid must be the child's own pid as the child reported it, not the
        // launcher's.
        Entry e = RunState.read(dir.toFile());
        assertEquals(Long.parseLong(child[0]), e.pid());
        assertEquals(State.STARTING, e.state());
        assertTrue(log.contains("起こしました pid=" + child[0]), log);
    }

    /** The server the launcher starts in the test above: tells its pid and its launcher mark, in the folder it runs in. */
    static final class Child {
        public static void main(String[] args) throws Exception {
            // Writing under a temporary name and renaming atomically means the test never reads a
            // half-written file.
            Path part = Path.of("child.part");
            Files.writeString(part, ProcessHandle.current().pid() + " " + System.getProperty("studycraft.launcher"));
            Files.move(part, Path.of("child.txt"), StandardCopyOption.ATOMIC_MOVE);
        }
    }

    /** The rules the run above does not reach: a dead record, a live one stopping, up or down. */
    @Test
    void decideTable() {
        // Pid 1 and start time 0 are only inputs for decide; whether the process is alive is
        // passed separately as the second argument.
        Entry up = new Entry(1, 0, State.UP), stopping = new Entry(1, 0, State.STOPPING);
        // A record whose process is not alive starts a new server whatever the ping answers.
        assertEquals(Action.START, Launcher.decide(up, false, Ping.UP));
        assertEquals(Action.WAIT_THEN_START, Launcher.decide(stopping, true, Ping.UP));
        // A live record counts as stopping if either the record or the ping says so; both lead to
        // waiting before a start.
        assertEquals(Action.WAIT_THEN_START, Launcher.decide(up, true, Ping.STOPPING));
        assertEquals(Action.OPEN_BROWSER, Launcher.decide(up, true, Ping.UP));
        // A live record with nothing answering the ping leads to no action at all.
        assertEquals(Action.NOTHING, Launcher.decide(up, true, Ping.DOWN));
    }

    @Test
    void runStateRecord(@TempDir Path dir) throws Exception {
        File d = dir.toFile();
        long self = ProcessHandle.current().pid();
        // The test's own pid is written so that the liveness check below sees a real running
        // process.
        RunState.write(d, self, State.STARTING);
        Entry e = RunState.read(d);
        assertEquals(self, e.pid());
        assertEquals(State.STARTING, e.state());
        assertTrue(RunState.alive(e));
        // A reused pid: same number, a start time far from the real one.
        assertFalse(RunState.alive(new Entry(self, e.startMs() - 60_000, State.UP)));
        // A dead pid.
        Process p = new ProcessBuilder("true").start();
        p.waitFor();
        assertFalse(RunState.alive(new Entry(p.pid(), 0, State.UP)));
        // A broken file reads as no record.
        Files.writeString(new File(d, RunState.FILE).toPath(), "12 x UP\n", StandardCharsets.UTF_8);
        assertNull(RunState.read(d));
        Files.writeString(new File(d, RunState.FILE).toPath(), "12\n", StandardCharsets.UTF_8);
        assertNull(RunState.read(d));
    }

    @Test
    void ping() throws Exception {
        HttpServer s = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        s.createContext("/stopping", ex -> reply(ex, 200, "{\"ok\":true,\"stopping\":true}"));
        s.createContext("/up", ex -> reply(ex, 200, "{\"ok\":true,\"stopping\":false}"));
        s.createContext("/err", ex -> reply(ex, 500, "no"));
        s.start();
        try {
            String base = "http://127.0.0.1:" + s.getAddress().getPort();
            assertEquals(Ping.STOPPING, Launcher.ping(base + "/stopping"));
            assertEquals(Ping.UP, Launcher.ping(base + "/up"));
            // A 500 reply still reads as UP: ping only needs something to answer, and only the
            // stopping flag in a successful reply changes the result.
            assertEquals(Ping.UP, Launcher.ping(base + "/err"));
        } finally {
            s.stop(0);
        }
        int free;
        // Opening and closing a socket yields a port that is very likely free, so the connection
        // is refused and ping must report DOWN.
        try (ServerSocket ss = new ServerSocket(0)) { free = ss.getLocalPort(); }
        assertEquals(Ping.DOWN, Launcher.ping("http://127.0.0.1:" + free + "/ping"));
    }

    /**
     * Sends the body with its exact byte length as Content-Length, then closes the exchange so the
     * client sees a complete reply.
     */
    private static void reply(com.sun.net.httpserver.HttpExchange ex, int code, String body) throws java.io.IOException {
        byte[] b = body.getBytes(StandardCharsets.UTF_8);
        ex.sendResponseHeaders(code, b.length);
        ex.getResponseBody().write(b);
        ex.close();
    }
}
