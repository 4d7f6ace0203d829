/*
 * Polls the update server and stages a newer plug-in jar for the next start, and separately tracks
 * which version ran last in order to drive an "updated" notice. checkOnce reads the latest version
 * and oneBoot, then downloads only when the offered version is newer by compare and not already
 * staged. The download goes to a temporary file beside the target, is checked with
 * Relaunch.readyVersion, then moved into place. trackVersion must run before closeNotice can write
 * anything, because noticeFile stays null until then. start repeats checkOnce on a daemon thread,
 * and stateJson reports the state as JSON.
 */
package com.ralvilia.quest;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.time.Duration;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.logging.Logger;

/**
 * Client of the update server ({@code EQ_UPDATE_URL}; unset = updating off). GET /update/latest
 * answers {"version":"…","oneBoot":true|false}; GET /update/jar gives that version's plug-in jar.
 * A newer jar is staged atomically at plugins/update/&lt;name&gt;.jar, which the next start swaps in
 * (Relaunch). updated.dat ("version;from;closed") keeps the "updated" notice until it is closed.
 */
final class Updater {

    private static final String BASE = Auth.setting("EQ_UPDATE_URL", null);
    /**
     * scheduleWithFixedDelay counts this delay from the end of one check to the start of the next.
     */
    private static final long PERIOD_HOURS = 6;

    private final Logger log;
    private final File serverRoot;
    private final String pluginName, currentVersion;
    /** The distributor's word on the one-boot swap; true until a check says otherwise. */
    private volatile boolean oneBoot = true;
    private File noticeFile;
    /**
     * Volatile, like notice and oneBoot, so values written on one thread are seen by threads that
     * read them later.
     */
    private volatile String from = "";
    private volatile boolean notice = false;

    Updater(Logger log, File serverRoot, String pluginName, String currentVersion) {
        this.log = log;
        this.serverRoot = serverRoot;
        this.pluginName = pluginName;
        this.currentVersion = currentVersion;
    }

    boolean enabled() { return BASE != null; }

    boolean oneBootAllowed() { return oneBoot; }

    /** One check: stages the newest version if it is newer than the running one and not staged yet. */
    void checkOnce(Duration timeout) {
        if (!enabled()) return;
        // The timeout is at least 1 ms and is narrowed to int milliseconds.
        int ms = (int) Math.max(1, timeout.toMillis());
        try {
            Auth.Reply r = Auth.call("GET", BASE + "/update/latest", null, null, null, ms);
            if (r.status() != 200) { log.warning("[update] 更新の確認に失敗しました (HTTP " + r.status() + ")"); return; }
            // A reply that is not a JSON object reads as an empty map: oneBoot becomes true and
            // nothing is staged.
            Map<?, ?> m = ProgJson.parse(r.text()) instanceof Map<?, ?> x ? x : Map.of();
            // Only an explicit false turns oneBoot off; a missing value or any other value means
            // true.
            oneBoot = !Boolean.FALSE.equals(m.get("oneBoot"));
            if (!(m.get("version") instanceof String v)) return;
            File jar = Relaunch.stagedJar(serverRoot, pluginName);
            // compare is numeric, so with 1.2 running an offered 1.10 is newer. Nothing is
            // downloaded when the staged jar already yields 1.10.
            if (compare(v, currentVersion) <= 0 || v.equals(Relaunch.readyVersion(jar, currentVersion))) return;
            Auth.Reply j = Auth.call("GET", BASE + "/update/jar", null, null, null, ms);
            if (j.status() != 200) { log.warning("[update] " + v + " を取れませんでした (HTTP " + j.status() + ")"); return; }
            Files.createDirectories(jar.getParentFile().toPath());
            // The temporary file sits in the target's folder, so the move stays on one file
            // system.
            Path tmp = Files.createTempFile(jar.getParentFile().toPath(), pluginName, ".part");
            try {
                Files.write(tmp, j.body());
                // Only a plug-in jar newer than the running one is staged.
                if (Relaunch.readyVersion(tmp.toFile(), currentVersion) == null) {
                    log.warning("[update] 届いた jar が " + v + " の プラグインではありませんでした");
                    return;
                }
                // The move is atomic, so a reader of the staged path sees either the earlier state
                // or the whole new jar, never a partial one.
                Files.move(tmp, jar.toPath(), StandardCopyOption.ATOMIC_MOVE);
                log.info("[update] " + v + " を用意しました（次の起動で入れ替わります）");
            } finally {
                // After a successful move tmp is gone and this does nothing. After a rejected or
                // failed download it removes the partial file.
                Files.deleteIfExists(tmp);
            }
        } catch (Exception e) {
            log.warning("[update] 更新の確認ができませんでした: " + e);
        }
    }

    /** Version order of dotted numbers ("1.10" &gt; "1.9"); missing parts are 0, a non-number part counts its leading digits. */
    static int compare(String a, String b) {
        // null reads as "", and the split is on literal dots.
        String[] x = (a == null ? "" : a.trim()).split("\\."), y = (b == null ? "" : b.trim()).split("\\.");
        for (int i = 0; i < Math.max(x.length, y.length); i++) {
            // "1.10" against "1.9": the 1s tie, then 10 > 9 gives a positive result. "1.2" against
            // "1.2.0" compares the missing third part as 0 and returns 0.
            int c = Long.compare(num(i < x.length ? x[i] : ""), num(i < y.length ? y[i] : ""));
            if (c != 0) return c;
        }
        return 0;
    }

    private static long num(String part) {
        // At most 18 digits are read, so parseLong cannot overflow. "3rc1" reads as 3 and "rc1" as
        // 0.
        int n = 0;
        while (n < part.length() && n < 18 && Character.isDigit(part.charAt(n))) n++;
        return n == 0 ? 0 : Long.parseLong(part.substring(0, n));
    }

    /** Notes the running version in updated.dat; a newer version than last time shows the notice. */
    void trackVersion(File dataFolder) {
        noticeFile = new File(dataFolder, "updated.dat");
        try {
            // On a first run there is no file, so the current version is written with an empty
            // from and closed = "1", and no notice shows.
            if (!noticeFile.isFile()) { save("1"); return; }
            String[] p = Files.readString(noticeFile.toPath(), StandardCharsets.UTF_8).trim().split(";", -1);
            // When the version changed, the earlier one becomes from, and the notice opens only on
            // an upgrade. Example: file "1.2;1.1;1" with 1.3 running gives from 1.2, notice true,
            // and the file becomes "1.3;1.2;0".
            if (!p[0].equals(currentVersion)) {
                from = p[0];
                notice = compare(currentVersion, p[0]) > 0;
                save(notice ? "0" : "1");
            } else {
                // With the same version, from and the notice are restored as saved; a third field
                // of "0" means the notice is still open.
                from = p.length > 1 ? p[1] : "";
                notice = p.length > 2 && p[2].equals("0");
            }
        } catch (Exception e) {
            log.warning("[update] updated.dat を読めませんでした: " + e);
        }
    }

    void closeNotice() {
        notice = false;
        save("1");
    }

    private void save(String closed) {
        // Until trackVersion has set noticeFile, nothing is written.
        if (noticeFile == null) return;
        try {
            Files.createDirectories(noticeFile.getParentFile().toPath());
            Files.writeString(noticeFile.toPath(), currentVersion + ";" + from + ";" + closed, StandardCharsets.UTF_8);
        } catch (Exception e) {
            log.warning("[update] updated.dat を書けませんでした: " + e);
        }
    }

    /** Checks in the background, now and then every few hours; only stages (applied at the next start). */
    void start() {
        if (!enabled()) return;
        // The first check runs at once, then again PERIOD_HOURS after each one ends, with a
        // 30-second limit per request.
        Executors.newSingleThreadScheduledExecutor(r -> {
            Thread t = new Thread(r, "eq-updater");
            t.setDaemon(true);
            return t;
        }).scheduleWithFixedDelay(() -> checkOnce(Duration.ofSeconds(30)), 0, PERIOD_HOURS, TimeUnit.HOURS);
    }

    String stateJson() {
        boolean staged = Relaunch.readyVersion(Relaunch.stagedJar(serverRoot, pluginName), currentVersion) != null;
        // Both versions are plug-in versions from plugin.yml (this one's, and the one that ran before).
        return "{\"enabled\":" + enabled() + ",\"staged\":" + staged + ",\"current\":\"" + currentVersion
                + "\",\"notice\":" + notice + ",\"from\":\"" + from + "\"}";
    }
}
