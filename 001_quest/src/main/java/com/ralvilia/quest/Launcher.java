/*
 * Serializes launches with a file lock in the working directory, then reads the pid record kept by
 * RunState, checks whether that process is alive, pings the local server only when it is, and
 * passes all three to decide. run carries out the chosen action. START spawns the app as a child
 * of the same JRE and records its pid as STARTING, and WAIT_THEN_START first waits for the
 * recorded process to exit. The other actions open the browser or only close the splash. Each path
 * the code takes ends by closing the splash screen, and progress is appended to launcher.log
 * through say.
 */
package com.ralvilia.quest;

import java.awt.SplashScreen;
import java.io.File;
import java.net.HttpURLConnection;
import java.net.URI;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.TimeUnit;

/**
 * ダブルクリック等から最初に呼ばれる軽量ランチャ。
 *
 * 起動ロックを取り、pid 記録（{@link RunState}）と /ping の実測から行動を
 * {@link #decide(RunState.Entry, boolean, Ping)} で決めて {@link #run} で実行する。
 * アプリ本体は同じ JRE の java(w) に {@code -Dstudycraft.launcher=1} を付けた子プロセスとして起こす。
 *
 * decide 表:
 * <pre>
 *   記録  生存    state / ping              → 行動
 *   なし  -       -                         → START
 *   あり  不生存  -                         → START
 *   あり  生存    STOPPING（記録か ping）    → WAIT_THEN_START
 *   あり  生存    ping UP                   → OPEN_BROWSER
 *   あり  生存    ping DOWN                 → NOTHING
 * </pre>
 */
public final class Launcher {

    /**
     * Both URLs use port 8080; the probe goes to the loopback address directly, while the browser
     * is sent to localhost.
     */
    static final String PING = "http://127.0.0.1:8080/ping";
    static final String UI = "http://localhost:8080";
    /** 既存プロセスの終了を待つ上限（秒）。 */
    static final long STOP_WAIT_SEC = 120;
    /** 子を起こした後、スプラッシュを閉じるまでの猶予（ミリ秒）。 */
    static final long SPLASH_HANDOFF_MS = 2500;

    /**
     * /ping の実測結果。
     *   UP       応答あり（200 で停止中でない、または 200 以外の応答）
     *   STOPPING 200 で本文に "stopping":true を含む
     *   DOWN     接続できない
     */
    public enum Ping { UP, STOPPING, DOWN }

    public enum Action {
        /** 子プロセスとしてアプリ本体を起こす。 */
        START,
        /** 起動中の画面をブラウザで開く。 */
        OPEN_BROWSER,
        /** スプラッシュを閉じるだけで何もしない。 */
        NOTHING,
        /** 既存プロセスの終了を待ってから起こす。 */
        WAIT_THEN_START
    }

    private Launcher() {}

    /**
     * 唯一の判定。副作用なし。alive＝記録の pid が実在して生きている。
     */
    public static Action decide(RunState.Entry e, boolean alive, Ping ping) {
        // A missing record or a dead process means nothing usable is running, so ping is ignored;
        // run passes DOWN in that case anyway.
        if (e == null || !alive) return Action.START;
        // 停止中なら終わるのを待ってから起こす。
        if (e.state() == RunState.State.STOPPING || ping == Ping.STOPPING) return Action.WAIT_THEN_START;
        // Reached only for a live record that is not stopping: an answering server gets the
        // browser, while a live pid whose server does not answer is left alone rather than started
        // a second time.
        return ping == Ping.UP ? Action.OPEN_BROWSER : Action.NOTHING;
    }

    public static void main(String[] args) {
        File root = new File(System.getProperty("user.dir"));
        // Built before the lock is taken so the catch path below can still start the child.
        List<String> child = childCommand(args);

        // 同時起動をファイルロックで直列化する。取れなかった側はスプラッシュを閉じて何もせず抜ける。
        File lockFile = new File(root, "studycraft.launch.lock");
        // tryLock returns null instead of blocking when another process holds the lock;
        // try-with-resources releases it only after run returns, which includes the splash handoff
        // delay in start.
        try (FileChannel ch = FileChannel.open(lockFile.toPath(),
                StandardOpenOption.CREATE, StandardOpenOption.WRITE);
             FileLock lock = ch.tryLock()) {
            if (lock == null) {
                say("ほかの起動係が 決めている最中なので 何もしません");
                closeSplash();
                return;
            }
            run(root, child);
        } catch (Throwable t) {
            // ロックが使えなくても起動は塞がない。
            say("起動係が転んだので そのまま起動します: " + t);
            // Any failure, including one thrown from run itself, falls back to a plain start
            // without a pid check.
            start(root, child);
        }
    }

    /** ロックを持っている間に決めて実行する本体。 */
    private static void run(File root, List<String> child) {
        RunState.Entry e = RunState.read(root);
        boolean alive = RunState.alive(e);
        // Skipping the HTTP probe for a dead record avoids waiting up to the connect timeout;
        // decide returns START there regardless.
        Ping ping = alive ? ping() : Ping.DOWN;
        Action a = decide(e, alive, ping);
        say("控え=" + e + " 生きている=" + alive + " 画面=" + ping + " → " + a);
        // Example: a live pid whose record says UP and a 200 reply without the stopping flag yield
        // OPEN_BROWSER; the same record with ping DOWN yields NOTHING.
        switch (a) {
            case START -> start(root, child);
            case OPEN_BROWSER -> { openBrowser(); closeSplash(); }
            case NOTHING -> closeSplash();
            case WAIT_THEN_START -> {
                // The record is non-null here, because decide returns START for a null one.
                if (waitExit(e)) start(root, child);
                else { say("止まり切らないので 何もしません"); closeSplash(); }
            }
        }
    }

    static Ping ping() { return ping(PING); }

    /**
     * url に問い合わせて生存状態を返す。200 なら本文で停止中かを見る。接続できなければ DOWN。
     */
    public static Ping ping(String url) {
        try {
            HttpURLConnection c = (HttpURLConnection) URI.create(url).toURL().openConnection();
            c.setConnectTimeout(1500);
            c.setReadTimeout(1500);
            // getResponseCode opens the connection, so a refusal or timeout surfaces as an
            // exception and becomes DOWN.
            int code = c.getResponseCode();
            if (code == 200) {
                String body = new String(c.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
                // Plain substring match: a body containing "stopping":true reports STOPPING, while
                // "stopping": true with a space, or false, reports UP.
                return body.contains("\"stopping\":true") ? Ping.STOPPING : Ping.UP;
            }
            // Any other status still shows a server is listening, so it counts as UP.
            return Ping.UP;
        } catch (Exception e) {
            return Ping.DOWN;
        }
    }

    /**
     * 記録された pid の終了を最大 {@link #STOP_WAIT_SEC} 秒待つ。終わっていれば true。
     * 待ちが失敗したときは、記録の指すプロセスがもう生きていなければ true。
     */
    private static boolean waitExit(RunState.Entry e) {
        try {
            Optional<ProcessHandle> h = ProcessHandle.of(e.pid());
            if (h.isEmpty()) return true; // もう無い＝START
            // Throws TimeoutException after 120 seconds; the catch then rechecks liveness, so a
            // process still running yields false.
            h.get().onExit().get(STOP_WAIT_SEC, TimeUnit.SECONDS);
            return true;
        } catch (Exception ex) {
            // Also covers interruption; a pid since reused by another program counts as exited
            // through the start-time check in alive.
            return !RunState.alive(e);
        }
    }

    /** 子の起動コマンド：同じ JRE の java(w) に -Dstudycraft.launcher=1 の印と引数を付ける。 */
    public static List<String> childCommand(String[] args) {
        List<String> cmd = new ArrayList<>();
        String home = System.getProperty("java.home");
        // An os.name such as "Windows 11" lowercases to a "win" prefix, and there javaw.exe is
        // used, which runs without a console window.
        boolean win = System.getProperty("os.name", "").toLowerCase().startsWith("win");
        cmd.add(new File(new File(home, "bin"), win ? "javaw.exe" : "java").getAbsolutePath());
        cmd.add("-Dstudycraft.launcher=1");
        // Launcher arguments follow the marker property unchanged.
        for (String a : args) cmd.add(a);
        return cmd;
    }

    private static void start(File root, List<String> cmd) {
        try {
            ProcessBuilder pb = new ProcessBuilder(cmd).directory(root);
            // 子の入出力は親に繋がない。
            pb.redirectOutput(ProcessBuilder.Redirect.DISCARD);
            pb.redirectError(ProcessBuilder.Redirect.DISCARD);
            // Standard input comes from the null device, so the child never reads the launcher's
            // stdin.
            pb.redirectInput(new File(System.getProperty("os.name", "").toLowerCase().startsWith("win")
                    ? "NUL" : "/dev/null"));
            Process p = pb.start();
            // Records the child, not the launcher, so later launches check the app's pid; write
            // also stores the child's start time for pid-reuse detection.
            RunState.write(root, p.pid(), RunState.State.STARTING);
            say("起こしました pid=" + p.pid());
            // 子が立ち上がり始めるまでスプラッシュを残す。
            try { Thread.sleep(SPLASH_HANDOFF_MS); } catch (InterruptedException ignored) {}
        } catch (Exception e) {
            // A failed spawn leaves the record untouched, and the splash is still closed below.
            say("起こせませんでした: " + e);
        }
        closeSplash();
    }

    static void openBrowser() {
        // The variable suppresses the browser whenever it is set, even to an empty value.
        if (System.getenv("EQ_NO_BROWSER") != null) {
            say("EQ_NO_BROWSER なので ブラウザは開きません");
            return;
        }
        String os = System.getProperty("os.name", "").toLowerCase();
        try {
            if (os.contains("win")) {
                // Each branch starts an OS helper that opens the URL with the default handler; the
                // helper process is not waited on.
                new ProcessBuilder("rundll32", "url.dll,FileProtocolHandler", UI).start();
            } else if (os.contains("mac")) {
                new ProcessBuilder("open", UI).start();
            } else {
                new ProcessBuilder("xdg-open", UI).start();
            }
        } catch (Exception e) {
            // 開けなくても記録だけ残して続ける。
            say("ブラウザを開けませんでした: " + e);
        }
    }

    /** 起動時のスプラッシュがあれば閉じる。 */
    private static void closeSplash() {
        try {
            SplashScreen s = SplashScreen.getSplashScreen();
            // getSplashScreen returns null when no splash image was configured and throws
            // HeadlessException in headless mode, hence the broad catch.
            if (s != null) s.close();
        } catch (Throwable ignored) {}
    }

    /** 起動フォルダの launcher.log に追記する（200000 バイトを超えたら作り直す。失敗は無視）。 */
    private static void say(String msg) {
        try {
            File f = new File(System.getProperty("user.dir"), "launcher.log");
            // Example: a 200001-byte log is deleted, and the APPEND below then recreates it
            // holding only this line.
            if (f.length() > 200_000) f.delete();
            Files.writeString(f.toPath(),
                    LocalDateTime.now().withNano(0) + " " + msg + "\n",
                    StandardCharsets.UTF_8, StandardOpenOption.CREATE, StandardOpenOption.APPEND);
        } catch (Exception ignored) {}
    }
}
