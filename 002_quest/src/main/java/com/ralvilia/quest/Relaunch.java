/*
 * Decides during plugin load whether a newer plugin jar waiting in plugins/update should be
 * swapped in by restarting the server right away instead of on the next boot. oneBootAtLoad runs
 * an Updater check on a daemon thread under a time budget and reads the staged jar's plugin.yml
 * version. If that version is newer and has not been attempted, it writes it into relaunch.dat,
 * starts RelaunchRelay in a separate JVM with this process's pid and full command line, then
 * halts. The relaunch.dat mark is the only shared state: it is written before spawning, checked to
 * stop repeat attempts, and deleted once the running version reaches it.
 */
package com.ralvilia.quest;

import java.io.File;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Optional;
import java.util.logging.Logger;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.bukkit.Bukkit;

/**
 * 起動1回で済ませる仕掛け。
 *
 * 新しい版が来ていれば、別プロセスの中継に今のコマンドをそのまま起こし直させ、
 * サーバー自身はすぐに終了する。
 *
 * やり直すのは版ごとに1回きり。[relaunch.dat] の印1つで決める。
 */
final class Relaunch {

    private Relaunch() {}

    /** 更新の確認を待つ既定の時間。 */
    private static final long DEFAULT_BUDGET_MS = 45_000L;

    // ---------- 入口・出口 ----------

    /** 起動1回で済ませる仕掛けを使うか。 */
    static boolean enabledHere() {
        // An unset variable means on, and so does any value other than 0, off or false after
        // trimming (off and false ignore case), so EQ_ONE_BOOT=no still enables the feature.
        String v = System.getenv("EQ_ONE_BOOT");
        return v == null || !(v.trim().equals("0")
                || v.trim().equalsIgnoreCase("off")
                || v.trim().equalsIgnoreCase("false"));
    }

    /** 起動係の中にいるか。 */
    static boolean launcherGuarded() {
        // Only presence is checked; any value, even an empty one, counts as running under the
        // launcher.
        return System.getProperty("studycraft.launcher") != null;
    }

    /**
     * 読み込み時の点検。新しい版が用意できていれば、中継を起こして自分は消える。
     */
    static void oneBootAtLoad(Logger log, File serverRoot, File dataFolder,
                              String pluginName, String currentVersion) {
        if (!enabledHere()) {
            log.info("[oneboot] EQ_ONE_BOOT=0 のため 起動1回の仕掛けは使いません");
            return;
        }
        if (!launcherGuarded()) {
            log.info("[oneboot] 起動係から立ち上がっていないので 起動1回は使いません"
                    + "（次の起動で入れ替わります）");
            return;
        }
        Updater u = new Updater(log, serverRoot, pluginName, currentVersion);
        // When the Updater reports itself disabled, load continues with no check and the mark is
        // not touched.
        if (!u.enabled()) return;

        // いまの版が印の版に追いついていれば印を消す。
        clearMarkIfCaughtUp(log, dataFolder, currentVersion);

        // The budget comes from EQ_ONE_BOOT_BUDGET_MS, clamped by budgetMs; the log shows whole
        // seconds, so 45000 prints as 45.
        long budget = budgetMs();
        log.info("[oneboot] 新しい版があるか見ます（最大 " + (budget / 1000)
                + "秒。無ければそのまま起動します）");
        long t0 = System.currentTimeMillis();
        // 更新の確認は別スレッドで走らせ、最大 budget だけ待つ。
        Thread t = new Thread(() -> {
            u.checkOnce(java.time.Duration.ofSeconds(5));
        }, "eq-oneboot-check");
        // Daemon, so a check still running after the join times out cannot keep the JVM alive on
        // its own; load goes on with whatever state the Updater has reached by then.
        t.setDaemon(true);
        t.start();
        // Waits at most budget ms; an interrupt only ends the wait early and is swallowed.
        try { t.join(budget); } catch (InterruptedException ignored) {}
        long spent = System.currentTimeMillis() - t0;

        // Consulted after the wait whether or not the check thread finished in time.
        if (!u.oneBootAllowed()) {
            log.warning("[oneboot] 配信側の指示で 止まっています（次の起動で入れ替わります）");
            return;
        }
        // The decision rests on the jar now present in plugins/update, not on what the check
        // thread returned, so a jar staged by an earlier run also qualifies.
        File jar = stagedJar(serverRoot, pluginName);
        String ver = readyVersion(jar, currentVersion);
        if (ver == null) {
            log.info("[oneboot] 入れ替える物はありません（" + spent + "ms）。ふつうに起動します");
            return;
        }
        // Stops a loop: if the relaunched server comes up still on the old version, the mark
        // equals ver and the server boots normally instead of relaunching again.
        if (alreadyTried(dataFolder, ver)) {
            log.warning("[oneboot] " + ver + " は すでに1回やり直しています。"
                    + "くり返さずに このまま起動します");
            return;
        }

        log.info("[oneboot] " + ver + " を用意しました（" + spent
                + "ms）。起こし直します");

        // やり直す前に印を残す。残せなければやり直さない。
        if (!markTried(log, dataFolder, ver)) return;

        // 中継を起こせなければ、ふつうに起動を続ける。
        if (!spawnRelay(log)) return;

        log.info("[oneboot] さようなら（新しい版で戻ってきます）");
        // halt(0) ends the JVM without shutdown hooks, and the relay is waiting for exactly this
        // pid to exit before it restarts the server.
        try { Thread.sleep(300); } catch (InterruptedException ignored) {}
        // 終了フックを走らせずに、すぐ消える。
        Runtime.getRuntime().halt(0);
    }

    /**
     * 入れ替えられる版があればそれを返す。
     * すでに1回やり直した版なら null を返す。
     */
    static String readyForSwap(File serverRoot, File dataFolder,
                               String pluginName, String currentVersion) {
        // Same test as oneBootAtLoad but without the launcher guard, the Updater or a network
        // check; null when the feature is off, nothing newer is staged, or the staged version was
        // already tried.
        if (!enabledHere()) return null;
        String ver = readyVersion(stagedJar(serverRoot, pluginName), currentVersion);
        return (ver == null || alreadyTried(dataFolder, ver)) ? null : ver;
    }

    /** 置き場の jar がいまより新しい版ならその版を返す。でなければ null。 */
    static String readyVersion(File jar, String currentVersion) {
        // A missing file, or a directory at the staged path, yields null.
        if (jar == null || !jar.isFile()) return null;
        String ver = jarVersion(jar);
        // Only a strictly newer version counts; the same version staged again returns null, as
        // does a plugin.yml with no readable version.
        return (ver != null && Updater.compare(ver, currentVersion) > 0) ? ver : null;
    }

    /** 取り込まれる前の置き場（plugins/update）。 */
    static File stagedJar(File serverRoot, String pluginName) {
        // For serverRoot /srv and pluginName Quest this gives /srv/plugins/update/Quest.jar.
        return new File(new File(new File(serverRoot, "plugins"), "update"), pluginName + ".jar");
    }

    /** この jar の版を読む。プラグインは読み込まず、jar の plugin.yml を開くだけにする。 */
    private static String jarVersion(File jar) {
        try (ZipFile zf = new ZipFile(jar)) {
            ZipEntry e = zf.getEntry("plugin.yml");
            if (e == null) return null;
            String yml;
            try (InputStream in = zf.getInputStream(e)) {
                yml = new String(in.readAllBytes(), StandardCharsets.UTF_8);
            }
            // A line scan rather than a YAML parse: the first line whose trimmed text starts with
            // version: wins, and trim also removes a trailing \r left by splitting on \n.
            for (String line : yml.split("\n")) {
                String s = line.trim();
                if (s.startsWith("version:")) {
                    // Strips at most one quote at each end, so version: "1.4.2" yields 1.4.2 and
                    // version: 1.4.2 is returned unchanged.
                    return s.substring("version:".length()).trim().replaceAll("^['\"]|['\"]$", "");
                }
            }
        } catch (Exception ignored) {
        }
        // Reached when plugin.yml has no version line or the jar cannot be opened or read.
        return null;
    }

    // ---------- 「やり直した」印（relaunch.dat 1つだけ） ----------

    private static File markFile(File dataFolder) {
        // The file holds a single version string, so writing a new mark replaces any earlier one.
        return new File(dataFolder, "relaunch.dat");
    }

    /** この版について すでに1回やったか。読めなければ「やっていない」とする。 */
    static boolean alreadyTried(File dataFolder, String version) {
        try {
            File f = markFile(dataFolder);
            if (!f.isFile()) return false;
            // Exact match after trimming; a mark of 1.5.0 does not count as tried when the staged
            // version is 1.6.0.
            return Files.readString(f.toPath(), StandardCharsets.UTF_8).trim().equals(version);
        } catch (Exception ignored) {
            return false;
        }
    }

    /** 「この版はやった」と残す。残せなければ やり直しに進まない。 */
    static boolean markTried(Logger log, File dataFolder, String version) {
        try {
            // mkdirs can return false when the folder appeared meanwhile, so isDirectory is
            // checked again before giving up.
            if (!dataFolder.isDirectory() && !dataFolder.mkdirs() && !dataFolder.isDirectory()) {
                return false;
            }
            Files.writeString(markFile(dataFolder).toPath(), version, StandardCharsets.UTF_8);
            return true;
        } catch (Exception e) {
            log.warning("[oneboot] 歯止めの印を書けなかったので やり直しません: " + e);
            return false;
        }
    }

    /**
     * いま動いている版が 印の版に追いついたなら印を消す。
     */
    static void clearMarkIfCaughtUp(Logger log, File dataFolder, String currentVersion) {
        try {
            File f = markFile(dataFolder);
            if (!f.isFile()) return;
            String marked = Files.readString(f.toPath(), StandardCharsets.UTF_8).trim();
            // Deletes when current >= marked: with mark 1.5.0, a current version of 1.5.0 or 1.6.0
            // clears it and 1.4.9 keeps it; any read or compare exception leaves the mark in
            // place.
            if (Updater.compare(currentVersion, marked) >= 0) {
                Files.deleteIfExists(f.toPath());
                log.info("[oneboot] " + marked + " に入れ替わったので 印を消しました");
            }
        } catch (Exception ignored) {
        }
    }

    // ---------- 中継を起こす ----------

    /**
     * 自分と同じコマンドを、別プロセスの中継に今の作業場所で起こさせる。
     *
     * 失敗しても何も壊していないので false を返し、ふつうに起動を続ける。
     */
    static boolean spawnRelay(Logger log) {
        try {
            String javaPath = javaBinary();
            List<String> argv = currentArgs(log);
            // Without the executable or the argument list no matching command can be built, so the
            // server just keeps booting.
            if (javaPath == null || argv == null) {
                log.warning("[oneboot] いまのコマンドが取れないので やり直せません（この機械では使えない）");
                return false;
            }
            // Both the relay and the relaunched server run in this working directory.
            File cwd = new File(System.getProperty("user.dir"));
            File self = ourJar();
            if (self == null) {
                log.warning("[oneboot] 自分の jar の場所が分からないので やり直せません");
                return false;
            }

            // The command becomes java [-splash:...] -cp <this jar>
            // com.ralvilia.quest.RelaunchRelay <pid> <cwd> java <original args...>;
            // RelaunchRelay.main reads the first two arguments as pid and cwd and runs everything
            // after them.
            List<String> cmd = new ArrayList<>();
            cmd.add(javaPath);
            // -splash: の引数は中継にも渡す。
            for (String a : argv) {
                if (a.startsWith("-splash:")) cmd.add(a);
            }
            cmd.add("-cp");
            cmd.add(self.getAbsolutePath());
            cmd.add("com.ralvilia.quest.RelaunchRelay");
            cmd.add(String.valueOf(ProcessHandle.current().pid()));
            cmd.add(cwd.getAbsolutePath());
            cmd.add(javaPath); // ここから先が起こし直すコマンド
            cmd.addAll(argv);

            ProcessBuilder pb = new ProcessBuilder(cmd).directory(cwd);
            // 中継の出力は捨てる。
            pb.redirectOutput(ProcessBuilder.Redirect.DISCARD);
            pb.redirectError(ProcessBuilder.Redirect.DISCARD);
            log.info("[oneboot] やり直すコマンド: " + String.join(" ", cmd));
            Process p = pb.start();
            // Records the relay's pid as STARTING in cwd; the relay later records the new server's
            // pid the same way.
            RunState.write(cwd, p.pid(), RunState.State.STARTING);
            log.info("[oneboot] 中継を起こしました pid=" + p.pid());
            return true;
        } catch (Throwable e) {
            log.warning("[oneboot] 中継を起こせませんでした（やり直しは見送り）: " + e);
            return false;
        }
    }

    /** 動いている Java の実行ファイル。取れなければ java.home から探す。 */
    private static String javaBinary() {
        // Prefers the executable path that the OS reports for this process.
        String cmd = ProcessHandle.current().info().command().orElse(null);
        if (cmd != null && !cmd.isBlank()) return cmd;
        String home = System.getProperty("java.home");
        if (home == null || home.isBlank()) return null;
        boolean win = System.getProperty("os.name", "").toLowerCase().startsWith("win");
        // On Windows the fallback is javaw.exe, the launcher that runs without a console window.
        File f = new File(new File(home, "bin"), win ? "javaw.exe" : "java");
        return f.isFile() ? f.getAbsolutePath() : null;
    }

    /**
     * いまのコマンドライン（java の後ろの引数すべて）。
     *
     * 取れないとき、または EQ_ONE_BOOT_REBUILD=1 のときは、JVM の引数と
     * sun.java.command から組み直す。jar からの起動でなければ null。
     */
    private static List<String> currentArgs(Logger log) {
        // By default the OS-reported arguments are used, which exclude the executable itself; only
        // an empty or unavailable list falls through to rebuilding.
        if (!"1".equals(System.getenv("EQ_ONE_BOOT_REBUILD"))) {
            String[] argv = ProcessHandle.current().info().arguments().orElse(null);
            if (argv != null && argv.length > 0) return new ArrayList<>(Arrays.asList(argv));
        }
        List<String> out = new ArrayList<>();
        try {
            // JVM options such as -Xmx come from the runtime MX bean; a failure here drops them
            // rather than aborting.
            for (String a : java.lang.management.ManagementFactory.getRuntimeMXBean()
                    .getInputArguments()) {
                if (a.startsWith("-agentlib:jdwp")) continue; // デバッグの接続は次に持たない
                out.add(a);
            }
        } catch (Throwable ignored) {
        }
        try {
            // A splash image shown at startup is added back as -splash:<absolute path> so the
            // relaunched JVM shows it too.
            java.awt.SplashScreen sp = java.awt.SplashScreen.getSplashScreen();
            if (sp != null && sp.getImageURL() != null) {
                File img = new File(sp.getImageURL().toURI());
                if (img.isFile()) out.add("-splash:" + img.getAbsolutePath());
            }
        } catch (Throwable ignored) {
        }

        String main = System.getProperty("sun.java.command");
        if (main == null || main.isBlank()) {
            log.warning("[oneboot] sun.java.command が無いので コマンドを組み立て直せません");
            return null;
        }
        // sun.java.command holds the main jar followed by program arguments, so server.jar nogui
        // becomes -jar server.jar nogui after the JVM options.
        String[] parts = main.trim().split("\\s+");
        // A launch by main class name, not jar, cannot be rebuilt this way, so the relaunch is
        // skipped.
        if (!parts[0].toLowerCase().endsWith(".jar")) {
            log.warning("[oneboot] jar からの起動ではないので やり直しません: " + main);
            return null;
        }
        out.add("-jar");
        out.addAll(Arrays.asList(parts));
        return out;
    }

    /** 自分を入れている jar（＝中継を詰めているのも同じ jar）。 */
    private static File ourJar() {
        try {
            java.net.URL u = Relaunch.class
                    .getProtectionDomain().getCodeSource().getLocation();
            File f = new File(u.toURI());
            // A directory code source, such as classes run from a build folder, gives null and no
            // relay is spawned.
            return f.isFile() ? f : null;
        } catch (Throwable ignored) {
            return null;
        }
    }

    // ---------- 検査用の釘（既定では何もしない） ----------

    /**
     * プロセスの様子をログに出す釘。EQ_RELAUNCH_PROBE を入れない限り何もせず返る。
     * EQ_RELAUNCH_PROBE_AT（既定 onLoad）の場所でだけ shutdown / exit / halt を試す。
     */
    static void probe(Logger log, String where) {
        String mode = System.getenv("EQ_RELAUNCH_PROBE");
        // Nothing happens unless EQ_RELAUNCH_PROBE is set; its lowercased value picks the action.
        if (mode == null || mode.isBlank()) return;
        mode = mode.trim().toLowerCase();
        String at = System.getenv("EQ_RELAUNCH_PROBE_AT");
        if (at == null || at.isBlank()) at = "onLoad";
        // At any other call site the mode is downgraded to info, so shutdown, exit or halt act in
        // one place only; with PROBE=halt and PROBE_AT unset, a call with where=onEnable only
        // logs.
        if (!at.trim().equalsIgnoreCase(where)) mode = "info";

        ProcessHandle me = ProcessHandle.current();
        ProcessHandle.Info info = me.info();
        String elapsed = info.startInstant()
                .map(s -> java.time.Duration.between(s, java.time.Instant.now()).toMillis() + "ms")
                .orElse("(startInstant が取れない)");

        log.info("[relaunch-probe] ===== " + where + " =====");
        log.info("[relaunch-probe] pid=" + me.pid() + " 起動から " + elapsed);
        log.info("[relaunch-probe] 親pid=" + me.parent().map(p -> String.valueOf(p.pid()))
                .orElse("(無し)"));
        Optional<String> cmdline = info.commandLine();
        log.info("[relaunch-probe] command  = " + info.command().orElse("(取れない)"));
        log.info("[relaunch-probe] arguments= " + info.arguments()
                .map(a -> (a.length) + "個: " + String.join(" ", a)).orElse("(取れない)"));
        log.info("[relaunch-probe] commandLine= " + cmdline.orElse("(取れない)"));
        log.info("[relaunch-probe] cwd(user.dir)= " + System.getProperty("user.dir"));
        // The same two ports that the relay waits on before restarting.
        log.info("[relaunch-probe] 25565 " + portState(25565) + " / 8080 " + portState(8080));
        boolean splash;
        try {
            splash = java.awt.SplashScreen.getSplashScreen() != null;
        } catch (Throwable t) {
            splash = false;
        }
        log.info("[relaunch-probe] splash= " + (splash ? "出ている" : "無い（-splash 無しで起動した）"));

        switch (mode) {
            case "shutdown" -> {
                log.info("[relaunch-probe] → Bukkit.shutdown() を呼ぶ");
                Bukkit.shutdown();
                log.info("[relaunch-probe] ← shutdown() から戻ってきた（＝ここで止まっていない）");
            }
            case "exit" -> {
                log.info("[relaunch-probe] → System.exit(0) を呼ぶ");
                System.exit(0);
            }
            case "halt" -> {
                log.info("[relaunch-probe] → Runtime.halt(0) を呼ぶ（終了フックを走らせない）");
                Runtime.getRuntime().halt(0);
            }
            // Any other mode, including info, only logs and returns.
            default -> log.info("[relaunch-probe] info のみ。起動を続けます");
        }
    }

    private static String portState(int port) {
        try (ServerSocket s = new ServerSocket()) {
            s.setReuseAddress(false);
            // Binds on loopback only with address reuse off; success means the port can be taken
            // now, and any failure, not only a conflict, is reported as in use.
            s.bind(new InetSocketAddress("127.0.0.1", port), 1);
            return "空いている";
        } catch (Exception e) {
            return "使用中";
        }
    }

    // ---------- 時間 ----------

    private static long budgetMs() {
        try {
            String v = System.getenv("EQ_ONE_BOOT_BUDGET_MS");
            if (v == null || v.isBlank()) return DEFAULT_BUDGET_MS;
            long n = Long.parseLong(v.trim());
            // Values outside the range are clamped: 500 gives 3000 and 600000 gives 180000; a
            // non-number falls back to 45000.
            return Math.max(3_000, Math.min(180_000, n)); // 3秒〜180秒に収める
        } catch (Exception ignored) {
            return DEFAULT_BUDGET_MS;
        }
    }

}
