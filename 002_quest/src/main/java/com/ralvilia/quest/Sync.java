/*
 * Sends account payloads to the sync server on one daemon worker thread and hands successful reply
 * text back to a callback. pull, send and sendThen all go through exchange. exchange counts
 * outstanding work in pending, so a non-forced call is dropped while another exchange is queued or
 * running, yet its follow-up still runs. The class also holds helpers that write and read the
 * drill-level field of quiz.dat, and one that places a scene within its level. BASE is read once
 * when the class loads, so sync being on or off is fixed for the life of the process.
 */
package com.ralvilia.quest;

import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Consumer;
import java.util.logging.Logger;

/**
 * Client of the sync server ({@code EQ_SYNC_URL}; unset = sync off). The learning totals go up as
 * JSON with the sign-in token; the reply (teacher grants, start levels, the account's ★) comes back
 * to onReply. Every exchange runs on one background thread, in order.
 */
final class Sync {

    private Sync() {}

    private static final String BASE = Auth.setting("EQ_SYNC_URL", null);
    private static final int TIMEOUT_MS = 15_000;
    private static final Logger LOG = Logger.getLogger(Sync.class.getName());
    /**
     * A single thread runs exchanges one after another in submission order. As a daemon thread it
     * does not keep the JVM alive at shutdown.
     */
    private static final ExecutorService WORKER = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "eq-sync");
        t.setDaemon(true);
        return t;
    });
    /** Exchanges queued or running; a non-forced one is skipped while this is above 0. */
    private static final AtomicInteger pending = new AtomicInteger();

    static boolean enabled() { return BASE != null; }

    /** POST /sync/pull —— 軽い問い合わせ（受け取り済みの一覧だけ）。返事は onReply へ。 */
    static void pull(String token, String loginId, String payload, boolean force, Consumer<String> onReply, Runnable andThen) {
        exchange("/sync/pull", token, loginId, payload, force, onReply, andThen);
    }

    /** POST /sync —— 記録をぜんぶ送る。返事は onReply へ。 */
    static void send(String token, String loginId, String payload, Consumer<String> onReply) {
        exchange("/sync", token, loginId, payload, true, onReply, null);
    }

    /** POST /sync —— 記録をぜんぶ送り、終わってから andThen（ログアウトなど）。返事は使わない。 */
    static void sendThen(String token, String loginId, String payload, boolean force, Runnable andThen) {
        exchange("/sync", token, loginId, payload, force, null, andThen);
    }

    /** andThen runs exactly once: after the exchange, or at once when a non-forced one is skipped. */
    private static void exchange(String path, String token, String loginId, String payload, boolean force,
                                 Consumer<String> onReply, Runnable andThen) {
        // Forced calls always queue. A non-forced call that finds work pending runs andThen at
        // once on the caller's own thread and sends nothing.
        if (!force && pending.get() > 0) { run(andThen); return; }
        // The counter goes up before the task is submitted, so a call made right after this one
        // already sees it as pending.
        pending.incrementAndGet();
        WORKER.execute(() -> {
            try {
                // The worker thread is blocked for the whole request, bounded by TIMEOUT_MS.
                Auth.Reply r = Auth.call("POST", BASE + path, token, "application/json", payload, TIMEOUT_MS);
                // status / 100 keeps only 2xx: 204 gives 2 and is accepted, 302 gives 3 and is
                // only logged. onReply therefore never sees a refused reply.
                if (r.status() / 100 != 2) LOG.warning("[sync] " + loginId + " の同期が断られました (HTTP " + r.status() + ")");
                else if (onReply != null) onReply.accept(r.text());
            } catch (Exception e) {
                LOG.warning("[sync] " + loginId + " の同期ができませんでした: " + e);
            } finally {
                pending.decrementAndGet();
                run(andThen);
            }
        });
    }

    private static void run(Runnable r) {
        if (r == null) return;
        // Exceptions from callbacks are logged rather than thrown, so a failing follow-up cannot
        // end the worker thread.
        try { r.run(); } catch (Exception e) { LOG.warning("[sync] 後始末で転びました: " + e); }
    }

    /** Drill levels as field 10 of quiz.dat: "subj:level,subj:level" (no ';'). */
    static String drillLevelsField(Map<String, Integer> levels) {
        // Entries are written in the map's iteration order: {en=2, ma=3} gives "en:2,ma:3", and an
        // empty map gives "".
        StringBuilder b = new StringBuilder();
        for (Map.Entry<String, Integer> e : levels.entrySet()) {
            if (b.length() > 0) b.append(',');
            b.append(e.getKey()).append(':').append(e.getValue());
        }
        return b.toString();
    }

    /** Reads drillLevelsField's form into the map; bad pairs are skipped. */
    static void parseDrillLevels(String field, Map<String, Integer> into) {
        if (field == null) return;
        // A pair with no colon, or with the colon first, is skipped, and so is one whose value is
        // not an integer. For example, "en:2,:4,ma:x" puts only en=2. A repeated key keeps its
        // last value.
        for (String kv : field.trim().split(",")) {
            int c = kv.indexOf(':');
            if (c > 0) try { into.put(kv.substring(0, c).trim(), Integer.parseInt(kv.substring(c + 1).trim())); }
                catch (NumberFormatException ignored) {}
        }
    }

    /**
     * Where sceneIdx stands in the level: {level, pos, total, ep, epTotal}. pos counts the level's
     * scenes up to and including sceneIdx (so it is total once the level is done and 0 before it);
     * ep is the episode of the last of those scenes (0 if none); epTotal the level's distinct episodes.
     */
    static int[] positionOf(List<Quests.Scene> list, int level, int sceneIdx) {
        // sceneIdx is an index into the whole list, not into the level. With levels [1,2,2,2],
        // episodes [1,1,1,2], level 2 and sceneIdx 2, the result is total 3, pos 2, ep 1 and
        // epTotal 2.
        int pos = 0, total = 0, ep = 0;
        Set<Integer> eps = new HashSet<>();
        for (int i = 0; i < list.size(); i++) {
            Quests.Scene s = list.get(i);
            if (s.level() != level) continue;
            total++;
            eps.add(s.ep());
            if (i <= sceneIdx) { pos++; ep = s.ep(); }
        }
        return new int[] { level, pos, total, ep, eps.size() };
    }
}
