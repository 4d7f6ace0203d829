/*
 * Serves the HTTP side of a science quest: each handler reads the raw request body or query,
 * checks it against the current scene held in the shared QuestPlugin, and answers with hand-built
 * JSON. The four quest handlers (predict, build, grow, power) judge the attempt and advance the
 * scene on the calling thread, then hand world changes such as placing a bench to qp.schedule
 * without waiting for them. Handlers that need a result from the world, such as save, delete,
 * synth, where and kit check, block on a CompletableFuture that the scheduled task completes, and
 * reply with what QuestPlugin.waitFor returns. The pending check queue, batch counters, recent
 * benches and invention list all live on qp, and each change is persisted through the matching
 * save method; player-facing actions go to the first online player only.
 */
package com.ralvilia.quest;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.CompletableFuture;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Particle;
import org.bukkit.Sound;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;

/**
 * Rika's laboratory route handlers: the endpoints that drive the science quest scenes, the workshop and the
 * saved inventions. Each reaches the plugin's shared state through the supplied {@link QuestPlugin} instance.
 *
 * <p>Every expected answer is read from the server's own quest definition, never from the request.
 */
final class RikaRoutes {
    /**
     * Holds static handlers only, so it is never instantiated.
     */
    private RikaRoutes() {}

    // ────────────────────────────────────────────────────────────────────────────
    // Predict: judge the guess, advance the scene and queue the bench for checking in the lab.

    static void handleRikaPredict(QuestPlugin qp, HttpExchange ex) throws IOException {
        // The whole trimmed body is the guess; no parameters are parsed, so a body such as "on" is
        // compared to the answer exactly as sent.
        String guess = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).trim();
        // The scene bound is checked before scenes().get below, so an index that has run past the
        // end of the quest gets ok:false instead of an exception.
        if (!qp.questMode || !"rika".equals(qp.subject) || qp.scene >= qp.scenes().size()) {
            QuestPlugin.respond(ex, 200, "application/json; charset=utf-8", "{\"ok\":false}");
            return;
        }
        Quests.Scene s = qp.scenes().get(qp.scene);
        // Only a predict scene of the current level is judged.
        if (s.level() != qp.questLevel || !"predict".equals(s.goal().kind())) {
            QuestPlugin.respond(ex, 200, "application/json; charset=utf-8", "{\"ok\":false}");
            return;
        }
        // The guess is trimmed but the answer is not, and the comparison is case-sensitive, so a
        // null answer can never be hit.
        String answer = s.goal().shape(); // the answer, from the quest definition
        boolean hit = answer != null && answer.equals(guess);
        // Every answer except "off", including a null one, marks the bench as one whose lamps
        // should light.
        boolean lights = !"off".equals(answer);

        // A new batch starts only when no checks are pending.
        qp.rikaPredicted++;
        if (hit) qp.rikaHit++;
        // The lifetime counters rikaPredicted and rikaHit are raised before this reset, so they
        // keep counting across batches; only the batch pair is zeroed. Example: with an empty
        // queue after a batch of 3, rikaBatchTotal goes 3 → 0 → 1 for this guess. rikaBatchHits is
        // not raised here for a hit; in this file only the skip handler adds queued hits to it.
        if (qp.rikaPending.isEmpty()) { qp.rikaBatchTotal = 0; qp.rikaBatchHits = 0; }
        qp.rikaBatchTotal++;
        // The counters are saved before the scene advances, so a stored count already includes
        // this guess.
        qp.saveRika();

        // The reason shown for a miss, from the quest definition.
        String why = hit ? "" : (s.goal().part() == null ? "" : s.goal().part());
        // Show the guess by the label the goal's options give it, if any.
        String spec = s.goal().structure();
        // The color option is tried first and the size option second. Example: color "on|x|ひかる"
        // with guess "on" gives "ひかる"; if neither option's key matches the guess, the raw guess is
        // shown.
        String gl = optLabel(s.goal().color(), guess);
        if (gl == null) gl = optLabel(s.goal().size(), guess);
        String guessLabel = gl == null ? guess : gl;
        int lv = s.level();
        int idx = 0, total = 0; // this scene's slot among the level's scenes
        // idx counts this level's scenes that come before the current one, and total counts all of
        // them. Example: scene levels [1,2,2,2,3] with qp.scene 2 give idx 1 and total 3. This
        // must run before advanceScene moves qp.scene.
        for (int i = 0; i < qp.scenes().size(); i++) if (qp.scenes().get(i).level() == lv) { if (i < qp.scene) idx++; total++; }
        // Final copies of the loop results, so that the scheduled lambda can capture them.
        final int benchIdx = idx, benchTotal = total;
        // Advance the story now; the bench is placed on the main thread.
        boolean[] r = qp.advanceScene();
        boolean finished = r[0], epDone = r[1];
        // Set.add returns false for a level that was already cleared, so rewards are saved only
        // the first time that level is cleared.
        if (finished && qp.rikaClearedLevels.add(qp.questLevel)) qp.saveRikaRewards();
        final String benchLabel = s.en();
        qp.schedule(() -> {
            // When checks are already queued, the first one is the base, and its marker x plus
            // one, y and z are handed on as firstBench; with an empty queue, null is passed
            // instead.
            QuestPlugin.Pending base = qp.rikaPending.isEmpty() ? null : qp.rikaPending.get(0);
            int[] firstBench = (base == null) ? null : new int[]{base.mx() + 1, base.my(), base.mz()};
            // The queue size is passed along with this guess's data; the result says whether a new
            // lab was started.
            boolean startedNew = qp.rika.placeInLab(lv, benchIdx, benchTotal, spec, answer, hit, benchLabel, guessLabel, firstBench, qp.rikaPending.size());
            if (startedNew) pinLab(qp); // a new lab was started → pin it on the map
            int[] lvp = qp.rika.lastLever(), sp = qp.rika.lastSign(), mp = qp.rika.lastMarker();
            Location lo = qp.rika.lastBench();
            // A Pending record is queued only when the lab reports both a lever and a bench with a
            // world. A missing sign or marker is stored as 0,0,0, which the warp handler reads as
            // "no sign" through sy() == 0.
            if (lvp != null && lo != null && lo.getWorld() != null) {
                qp.rikaPending.add(new QuestPlugin.Pending(lv, benchIdx, benchLabel, guessLabel, hit, lights, why,
                        lo.getWorld().getName(), lvp[0], lvp[1], lvp[2], sp == null ? 0 : sp[0], sp == null ? 0 : sp[1], sp == null ? 0 : sp[2],
                        mp == null ? 0 : mp[0], mp == null ? 0 : mp[1], mp == null ? 0 : mp[2], qp.rika.lastLamps()));
            }
            // The queue and the lab are saved whether or not a record was added.
            qp.saveRikaPending();
            qp.saveRikaLab();
            qp.freePlayerLater();
        });
        // toCheck adds one to the current queue size to count this guess's bench, whose record is
        // added by the scheduled task and not here.
        QuestPlugin.respond(ex, 200, "application/json; charset=utf-8",
                "{\"ok\":true,\"pending\":true,\"guess\":\"" + QuestPlugin.esc(guessLabel) + "\",\"toCheck\":" + (qp.rikaPending.size() + 1)
                        + ",\"predicted\":" + qp.rikaPredicted + ",\"finished\":" + finished + ",\"epDone\":" + epDone + ",\"quest\":" + qp.questJson() + "}");
    }

    // ────────────────────────────────────────────────────────────────────────────
    // Circuit: batteries and lamps, in series or in parallel.

    static void handleRikaBuild(QuestPlugin qp, HttpExchange ex) throws IOException {
        String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).trim();
        // Both values default to 1 when the parameter is absent or cannot be read by paramInt.
        int battery = QuestPlugin.paramInt(body, "b", 1), lamps = QuestPlugin.paramInt(body, "l", 1);
        // This is a substring test, so "w=parallel" anywhere in the body selects parallel, and any
        // other value means series.
        boolean parallel = body.contains("w=parallel");
        // Clamps batteries to 1..3 and lamps to 1..4. Example: b=9 becomes 3 and l=0 becomes 1, so
        // lamps is never 0 below.
        battery = Math.max(1, Math.min(3, battery)); lamps = Math.max(1, Math.min(4, lamps));
        // Brightness is computed before any quest check, so every reply carries it, even outside a
        // wire scene.
        int bright = RikaQuests.brightness(battery, lamps, parallel);

        // Clears when the lamp count matches the goal and the brightness reaches it.
        boolean matched = false, cleared = false, finished = false, epDone = false;
        // These stay 0 in the reply unless a wire scene of the current level is judged.
        int wantLamps = 0, wantBright = 0;
        if (qp.questMode && "rika".equals(qp.subject) && qp.scene < qp.scenes().size()) {
            Quests.Scene s = qp.scenes().get(qp.scene);
            if (s.level() == qp.questLevel && "wire".equals(s.goal().kind())) {
                // The goal structure is "lamps,brightness". Example: "2,3" gives wantLamps 2 and
                // wantBright 3. A null structure becomes "null", which fails to parse, and the
                // exception is swallowed, leaving the values read so far. For instance "2" alone
                // sets wantLamps and leaves wantBright at 0.
                String[] t = String.valueOf(s.goal().structure()).split(",");
                try { wantLamps = Integer.parseInt(t[0].trim()); wantBright = Integer.parseInt(t[1].trim()); } catch (Exception ignored) {}
                // The lamp count must match exactly, but the brightness only needs to reach the
                // target. With a goal of "2,3", two lamps at brightness 4 match, while three lamps
                // never do. Because lamps is clamped to at least 1, a wantLamps of 0 cannot match.
                matched = lamps == wantLamps && bright >= wantBright;
                if (matched) {
                    cleared = true;
                    // Final copies for the lambda; parallel is already effectively final and is
                    // captured directly.
                    final int fb = battery, fl = lamps;
                    final int lv = s.level(); int idx = 0, total = 0;
                    // The same slot count as in predict, taken before advanceScene moves qp.scene.
                    for (int i = 0; i < qp.scenes().size(); i++) if (qp.scenes().get(i).level() == lv) { if (i < qp.scene) idx++; total++; }
                    final int bi = idx, bt = total; final String lab = s.en();
                    boolean[] r = qp.advanceScene();
                    finished = r[0]; epDone = r[1];
                    if (finished && qp.rikaClearedLevels.add(qp.questLevel)) qp.saveRikaRewards();
                    qp.schedule(() -> {
                        // The placer gets the clamped battery and lamp counts, not the raw request
                        // values.
                        boolean startedNew = qp.rika.placeCircuitInLab(lv, bi, bt, fb, fl, parallel, lab);
                        if (startedNew) pinLab(qp);
                        // Runs after the placement inside the same task, so lastBench and lastSign
                        // refer to this circuit's bench.
                        noteRecentBench(qp, qp.rika.lastBench());
                        qp.saveRikaLab();
                    });
                }
            }
        }
        QuestPlugin.respond(ex, 200, "application/json; charset=utf-8",
                "{\"ok\":true,\"bright\":" + bright + ",\"matched\":" + matched + ",\"wantLamps\":" + wantLamps
                        + ",\"wantBright\":" + wantBright + ",\"cleared\":" + cleared + ",\"finished\":" + finished
                        + ",\"epDone\":" + epDone + ",\"quest\":" + qp.questJson() + "}");
    }

    // ────────────────────────────────────────────────────────────────────────────
    // Growing: one bed with every condition, or a fair test between two beds.

    static void handleRikaGrow(QuestPlugin qp, HttpExchange ex) throws IOException {
        String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).trim();
        // Each flag is a substring test on the body; an absent key or any other value leaves it
        // false.
        boolean aL = body.contains("aL=1"), aW = body.contains("aW=1"), aF = body.contains("aF=1");
        boolean bL = body.contains("bL=1"), bW = body.contains("bW=1"), bF = body.contains("bF=1");

        // "grow1" needs bed A with every condition set; "grow" needs a fair test between beds A and B.
        boolean matched = false, cleared = false, finished = false, epDone = false;
        // target and kind stay empty outside a rika quest scene. kind is taken from the scene
        // before the level check, so the reply can name a kind even when nothing was judged.
        String target = "";
        String ngWhy = ""; // the hint shown when the attempt doesn't clear
        String kind = "";
        if (qp.questMode && "rika".equals(qp.subject) && qp.scene < qp.scenes().size()) {
            Quests.Scene s = qp.scenes().get(qp.scene);
            kind = s.goal().kind();
            if (s.level() == qp.questLevel && "grow1".equals(kind)) {
                target = String.valueOf(s.goal().structure());
                // grow1 looks only at bed A; the bed B flags are ignored.
                matched = aL && aW && aF;
                if (!matched) ngWhy = "まだ たりない ものが あります。ぜんぶ そろえましょう";
            } else if (s.level() == qp.questLevel && "grow".equals(kind)) {
                target = String.valueOf(s.goal().structure());
                // RikaQuests.fairTest decides the grow case from the target and all six flags.
                matched = RikaQuests.fairTest(target, aL, aW, aF, bL, bW, bF);
                if (!matched) { // explain by how many conditions differ between the beds
                    // diffs counts the differing conditions, from 0 to 3. Example: a different
                    // light and a different fertilizer make 2, which picks the "too many
                    // differences" hint. Exactly one difference that still fails the test means
                    // the wrong condition was varied.
                    int diffs = (aL != bL ? 1 : 0) + (aW != bW ? 1 : 0) + (aF != bF ? 1 : 0);
                    if (diffs == 0) ngWhy = "2つの はたけが おなじです。しらべたい じょうけんを かえてみましょう";
                    else if (diffs > 1) ngWhy = "ちがう ところが " + diffs + "つ あります。どちらの せいか わからなく なります";
                    else ngWhy = "しらべたい じょうけん とは べつの ところが ちがって います";
                }
            }
            // This block is outside both kind branches; it is reached only when one of them set
            // matched.
            if (matched) {
                cleared = true;
                // Captured for the lambda so it can choose the placer after the scene has
                // advanced.
                final boolean single = "grow1".equals(kind);
                final int lv = s.level();
                int idx = 0, total = 0;
                for (int i = 0; i < qp.scenes().size(); i++) if (qp.scenes().get(i).level() == lv) { if (i < qp.scene) idx++; total++; }
                final int bi = idx, bt = total; final String lab = s.en(); final String tg = target;
                boolean[] r = qp.advanceScene();
                finished = r[0]; epDone = r[1];
                if (finished && qp.rikaClearedLevels.add(qp.questLevel)) qp.saveRikaRewards();
                qp.schedule(() -> {
                    // grow1 places one bed from the target only; grow also passes both beds' flags
                    // so the two beds can be laid out as submitted.
                    boolean startedNew = single
                            ? qp.rika.placeSingleFarmInLab(lv, bi, bt, tg, lab)
                            : qp.rika.placeFarmInLab(lv, bi, bt, tg, aL, aW, aF, bL, bW, bF, lab);
                    if (startedNew) pinLab(qp);
                    noteRecentBench(qp, qp.rika.lastBench());
                    qp.saveRikaLab();
                });
            }
        }
        QuestPlugin.respond(ex, 200, "application/json; charset=utf-8",
                "{\"ok\":true,\"matched\":" + matched + ",\"target\":\"" + QuestPlugin.esc(target) + "\",\"kind\":\"" + QuestPlugin.esc(kind)
                        + "\",\"why\":\"" + QuestPlugin.esc(ngWhy) + "\",\"cleared\":" + cleared + ",\"finished\":" + finished
                        + ",\"epDone\":" + epDone + ",\"quest\":" + qp.questJson() + "}");
    }

    // ────────────────────────────────────────────────────────────────────────────
    // Power: match the source and the use that the goal names.

    static void handleRikaPower(QuestPlugin qp, HttpExchange ex) throws IOException {
        String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).trim();
        // Both values default to empty when the parameter is absent.
        String src = QuestPlugin.paramStr(body, "s", ""), use = QuestPlugin.paramStr(body, "u", "");
        boolean matched = false, cleared = false, finished = false, epDone = false;
        if (qp.questMode && "rika".equals(qp.subject) && qp.scene < qp.scenes().size()) {
            Quests.Scene s = qp.scenes().get(qp.scene);
            if (s.level() == qp.questLevel && "power".equals(s.goal().kind())) {
                // The structure is "source,use". Both parts are trimmed and compared exactly to
                // the request values, which are not trimmed. The length check makes a null or
                // one-part structure fail instead of throwing.
                String[] t = String.valueOf(s.goal().structure()).split(",");
                matched = t.length >= 2 && t[0].trim().equals(src) && t[1].trim().equals(use);
                if (matched) {
                    cleared = true;
                    final int lv = s.level();
                    int idx = 0, total = 0;
                    for (int i = 0; i < qp.scenes().size(); i++) if (qp.scenes().get(i).level() == lv) { if (i < qp.scene) idx++; total++; }
                    final int bi = idx, bt = total; final String lab = s.en();
                    boolean[] r = qp.advanceScene();
                    finished = r[0]; epDone = r[1];
                    if (finished && qp.rikaClearedLevels.add(qp.questLevel)) qp.saveRikaRewards();
                    qp.schedule(() -> {
                        // src and use are captured directly, since they are effectively final.
                        boolean startedNew = qp.rika.placePowerInLab(lv, bi, bt, src, use, lab);
                        if (startedNew) pinLab(qp);
                        noteRecentBench(qp, qp.rika.lastBench());
                        qp.saveRikaLab();
                    });
                }
            }
        }
        QuestPlugin.respond(ex, 200, "application/json; charset=utf-8",
                "{\"ok\":true,\"matched\":" + matched + ",\"cleared\":" + cleared + ",\"finished\":" + finished
                        + ",\"epDone\":" + epDone + ",\"quest\":" + qp.questJson() + "}");
    }

    // ────────────────────────────────────────────────────────────────────────────
    // The workshop and the saved inventions.

    static void handleRikaInventions(QuestPlugin qp, HttpExchange ex) throws IOException {
        // The invention list is read on the calling thread without scheduling.
        QuestPlugin.respond(ex, 200, "application/json; charset=utf-8", "{\"ok\":true,\"list\":" + inventionsJson(qp) + "}");
    }

    /** The recipe list and the tool kit, as JSON. */
    static void handleRikaRecipes(QuestPlugin qp, HttpExchange ex) throws IOException {
        StringBuilder sb = new StringBuilder("[");
        // A comma goes before each entry except the first, so the array has no trailing comma.
        for (int i = 0; i < RikaBuilds.RECIPES.length; i++) {
            RikaBuilds.Recipe r = RikaBuilds.RECIPES[i];
            if (i > 0) sb.append(',');
            sb.append("{\"key\":\"").append(QuestPlugin.esc(r.key())).append("\",\"icon\":\"").append(QuestPlugin.esc(r.icon()))
                    .append("\",\"group\":\"").append(QuestPlugin.esc(r.group()))
                    .append("\",\"level\":\"").append(QuestPlugin.esc(RikaBuilds.levelOf(r.key()))).append("\",\"name\":\"").append(QuestPlugin.esc(r.name()))
                    .append("\",\"diagram\":\"").append(QuestPlugin.esc(r.diagram())).append("\",\"steps\":[");
            // Steps become a JSON array of escaped strings, in recipe order.
            for (int k = 0; k < r.steps().length; k++) { if (k > 0) sb.append(','); sb.append('"').append(QuestPlugin.esc(r.steps()[k])).append('"'); }
            sb.append(']');
            // Molecule recipes also carry the compound's description.
            if (r.key().startsWith("mol_")) {
                // The "mol_" prefix is stripped to look up the compound; for example "mol_x" looks
                // up "x". An unknown compound adds no what or use fields.
                Elements.Compound c = Elements.compound(r.key().substring(4));
                if (c != null) sb.append(",\"what\":\"").append(QuestPlugin.esc(c.what())).append("\",\"use\":\"").append(QuestPlugin.esc(c.use())).append('"');
            }
            sb.append('}');
        }
        // The tool kit.
        StringBuilder kit = new StringBuilder("[");
        // Built like the recipe list; hot is written as a bare JSON boolean.
        for (int i = 0; i < RikaBuilds.KIT.length; i++) {
            RikaBuilds.Tool t = RikaBuilds.KIT[i];
            if (i > 0) kit.append(',');
            kit.append("{\"tok\":\"").append(QuestPlugin.esc(t.tok())).append("\",\"icon\":\"").append(QuestPlugin.esc(t.icon()))
                    .append("\",\"name\":\"").append(QuestPlugin.esc(t.name())).append("\",\"role\":\"").append(QuestPlugin.esc(t.role()))
                    .append("\",\"hot\":").append(t.hot()).append('}');
        }
        // Each array's closing bracket is appended inline while the reply string is built.
        QuestPlugin.respond(ex, 200, "application/json; charset=utf-8", "{\"ok\":true,\"kit\":" + kit.append(']') + ",\"list\":" + sb.append(']') + "}");
    }

    /** Show a recipe's sample in the shop. */
    static void handleRikaSample(QuestPlugin qp, HttpExchange ex) throws IOException {
        // The whole trimmed body is the recipe key.
        String key = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).trim();
        // Refuses before any world work when no one is online.
        if (!qp.anyoneOnline()) { QuestPlugin.respond(ex, 200, "application/json; charset=utf-8", "{\"ok\":false,\"error\":\"noplayer\"}"); return; }
        // Runs on the main thread and waits for the result.
        boolean ok = qp.sync(() -> {
            boolean placed = qp.rika.showSample(key);
            // With several players online, whichever one getOnlinePlayers yields first gets the
            // title.
            Player p = Bukkit.getOnlinePlayers().stream().findFirst().orElse(null);
            // The title is sent only when showSample reports a placement.
            if (placed && p != null) p.sendTitle("§b🔍 見本を 出しました", "まねして 作って みよう", 5, 50, 10);
            return placed;
        }, false);
        QuestPlugin.respond(ex, 200, "application/json; charset=utf-8", "{\"ok\":" + ok + "}");
    }

    /** Take the player to the shop and hand over the tool kit. */
    static void handleRikaShop(QuestPlugin qp, HttpExchange ex) throws IOException {
        // The reply does not wait for this task, so its list is the invention list as it stands
        // now.
        qp.schedule(() -> {
            Location at = qp.rika.shopEntrance();
            // The lab is saved even when no player or no shop entrance is found.
            qp.saveRikaLab();
            Player p = Bukkit.getOnlinePlayers().stream().findFirst().orElse(null);
            // Without an entrance or a player, nothing is teleported and no kit is given.
            if (p != null && at != null) {
                p.teleport(at);
                giveRikaKit(qp, p);
                p.sendTitle("§b🧰 こうぼう", "タブレットで えらんで、わくの 中に 作ろう", 5, 70, 12);
            }
        });
        QuestPlugin.respond(ex, 200, "application/json; charset=utf-8", "{\"ok\":true,\"list\":" + inventionsJson(qp) + "}");
    }

    /** 💾 Save what is built in the shop as an invention. */
    static void handleRikaSave(QuestPlugin qp, HttpExchange ex) throws IOException {
        String name = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).trim();
        // The optional ?r= query names the recipe (a-z, 0-9 and _ only) to mark as made.
        String q = ex.getRequestURI().getQuery();
        // Only a query that starts with "r=" is used; characters outside a-z, 0-9 and _ are
        // dropped, not lowercased. Example: "r=Mol_H2O!" gives "ol_2", and "x=1&r=mol_a" gives "".
        String dexKey = (q != null && q.startsWith("r=")) ? q.substring(2).replaceAll("[^a-z0-9_]", "") : "";
        if (!qp.anyoneOnline()) { QuestPlugin.respond(ex, 200, "application/json; charset=utf-8", "{\"ok\":false,\"error\":\"noplayer\"}"); return; }
        // The default name counts the saved inventions. Example: with 2 saved, the name becomes
        // "はつめい3".
        if (name.isEmpty()) name = "はつめい" + (qp.inventions.size() + 1);
        // Keeps at most the first 20 chars of the name.
        String nm = name.length() > 20 ? name.substring(0, 20) : name;
        CompletableFuture<String> f = new CompletableFuture<>();
        qp.schedule(() -> {
            // The checks run in order: empty shop, same shape as the shown sample, and same shape
            // as any saved invention. The first check that applies completes the future with its
            // reason, and nothing is saved.
            if (!qp.rika.shopHasSomething()) { f.complete("empty"); return; }
            RikaBuilds.Invention now = qp.rika.capture(nm);
            if (RikaBuilds.sameShape(now, qp.rika.sampleSnap)) { f.complete("sample"); return; }
            for (RikaBuilds.Invention old : qp.inventions) if (RikaBuilds.sameShape(now, old)) { f.complete("same"); return; }
            // The list is saved before the recipe is marked made. An empty dexKey is passed to
            // markRikaMade when no query was given.
            qp.inventions.add(now); qp.saveInventions();
            qp.markRikaMade(dexKey);
            Player p = Bukkit.getOnlinePlayers().stream().findFirst().orElse(null);
            if (p != null) {
                p.sendTitle("§a💾 ほぞんしました！", nm, 5, 50, 10);
                p.playSound(p.getLocation(), Sound.ENTITY_PLAYER_LEVELUP, 0.8f, 1.4f);
            }
            f.complete("ok");
        });
        // Wait for the main thread's verdict.
        String r = QuestPlugin.waitFor(f, "empty");
        // Anything other than "ok" is reported as not saved. The list is built after the wait, so
        // a saved invention appears in it.
        QuestPlugin.respond(ex, 200, "application/json; charset=utf-8",
                "{\"ok\":" + "ok".equals(r) + ",\"empty\":" + "empty".equals(r) + ",\"why\":\"" + r + "\",\"list\":" + inventionsJson(qp) + "}");
    }

    /** Place a saved invention in front of the player, or hand over its compound. */
    static void handleRikaPlace(QuestPlugin qp, HttpExchange ex) throws IOException {
        String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).trim();
        // Only the digits are kept. Example: "#3" gives 3, while an empty result or a number too
        // large for int throws NumberFormatException and becomes -1.
        int id; try { id = Integer.parseInt(body.replaceAll("[^0-9]", "")); } catch (NumberFormatException e) { id = -1; }
        // The index is checked here against the current list, and the reply says ok:true even if
        // the later task finds no player.
        if (id < 0 || id >= qp.inventions.size()) { QuestPlugin.respond(ex, 200, "application/json; charset=utf-8", "{\"ok\":false}"); return; }
        final int fid = id;
        qp.schedule(() -> {
            Player p = Bukkit.getOnlinePlayers().stream().findFirst().orElse(null);
            if (p == null) return;
            // The check uses the block under the player, and placing is refused anywhere inside
            // the lab.
            if (qp.rika.insideLab(p.getLocation().getBlock().getLocation())) {
                p.sendMessage("§cここは じっけんしつ です。じぶんの ばしょで おいてください");
                return;
            }
            // A saved molecule is handed over as the compound item instead of being built.
            Map<String, Integer> atoms = RikaBuilds.atomsOf(qp.inventions.get(fid));
            Elements.Compound mol = Elements.match(atoms);
            if (mol != null) {
                qp.giveCompound(p, mol);
                p.sendTitle("§a⚗️ " + mol.formula() + " を もちました", "§fおきたい ところで 右クリック", 5, 70, 12);
                p.playSound(p.getLocation(), Sound.BLOCK_BREWING_STAND_BREW, 0.9f, 1.4f);
                return;
            }
            // placeInvention returns null when there is nothing to place; otherwise its location
            // anchors the sound and particles.
            Location put = qp.rika.placeInvention(qp.inventions.get(fid), p);
            if (put == null) { p.sendMessage("§7この はつめいは 空っぽ です"); return; }
            p.sendTitle("§a🏠 目の前に おきました！", "きに いらなければ「もどす」", 5, 50, 10);
            p.playSound(put, Sound.BLOCK_NOTE_BLOCK_CHIME, 0.9f, 1.2f);
            // The burst is centred 1.5 blocks above the placed location, on a clone so that put
            // itself is unchanged.
            p.spawnParticle(Particle.END_ROD, put.clone().add(0, 1.5, 0), 80, 0.35, 1.4, 0.35, 0.01);
        });
        QuestPlugin.respond(ex, 200, "application/json; charset=utf-8", "{\"ok\":true}");
    }

    /** Undo the most recent placement. */
    static void handleRikaUndo(QuestPlugin qp, HttpExchange ex) throws IOException {
        qp.schedule(() -> {
            Player p = Bukkit.getOnlinePlayers().stream().findFirst().orElse(null);
            // undoPlace runs even with no player online; only the title or message depends on a
            // player.
            if (qp.rika.undoPlace() && p != null) p.sendTitle("§e🔙 もどしました", "", 5, 40, 10);
            else if (p != null) p.sendMessage("§7もどせる ものが ありません");
        });
        QuestPlugin.respond(ex, 200, "application/json; charset=utf-8", "{\"ok\":true}");
    }

    /** Delete one saved invention by index. */
    static void handleRikaDelete(QuestPlugin qp, HttpExchange ex) throws IOException {
        String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).trim();
        int id; try { id = Integer.parseInt(body.replaceAll("[^0-9]", "")); } catch (NumberFormatException e) { id = -1; }
        final int fid = id;
        // The deletion runs on the main thread; the list is read after it finished.
        CompletableFuture<String> f = new CompletableFuture<>();
        qp.schedule(() -> {
            // The index is checked inside the task, against the list as it stands when the
            // deletion runs.
            if (fid < 0 || fid >= qp.inventions.size()) { f.complete("ng"); return; }
            qp.inventions.remove(fid); qp.saveInventions();
            f.complete("ok");
        });
        // Any value other than "ok" counts as a failure; the list below is read after the wait.
        boolean ok = "ok".equals(QuestPlugin.waitFor(f, "ng"));
        QuestPlugin.respond(ex, 200, "application/json; charset=utf-8", "{\"ok\":" + ok + ",\"list\":" + inventionsJson(qp) + "}");
    }

    /** Clear the shop. */
    static void handleRikaShopClear(QuestPlugin qp, HttpExchange ex) throws IOException {
        // Unlike reset below, clearing does not save the lab afterwards.
        qp.schedule(() -> qp.rika.clearShop());
        QuestPlugin.respond(ex, 200, "application/json; charset=utf-8", "{\"ok\":true}");
    }

    /** Reset the shop and save the lab. */
    static void handleRikaShopReset(QuestPlugin qp, HttpExchange ex) throws IOException {
        qp.schedule(() -> { qp.rika.resetShop(); qp.saveRikaLab(); });
        QuestPlugin.respond(ex, 200, "application/json; charset=utf-8", "{\"ok\":true}");
    }

    /** The pending checks: how many are left, their levels and the batch's hits. */
    static void handleRikaPending(QuestPlugin qp, HttpExchange ex) throws IOException {
        // Read directly on the calling thread.
        int left = qp.rikaPending.size();
        // A TreeSet removes repeated levels and sorts them. Example: queued levels 3, 1, 3 are
        // reported as [1,3].
        TreeSet<Integer> lvs = new TreeSet<>();
        for (QuestPlugin.Pending p : qp.rikaPending) lvs.add(p.level());
        StringBuilder ls = new StringBuilder("[");
        boolean first = true;
        for (int lv : lvs) { if (!first) ls.append(','); ls.append(lv); first = false; }
        // done is true only when the queue is empty and the batch has at least one guess, so a
        // fresh start with total 0 is not done.
        QuestPlugin.respond(ex, 200, "application/json; charset=utf-8",
                "{\"left\":" + left + ",\"total\":" + qp.rikaBatchTotal + ",\"hits\":" + qp.rikaBatchHits
                        + ",\"levels\":" + ls.append(']') + ",\"cur\":" + qp.questLevel + ",\"done\":" + (left == 0 && qp.rikaBatchTotal > 0) + "}");
    }

    /** Whether the player stands inside the shop, and the shop's block count. */
    static void handleRikaWhere(QuestPlugin qp, HttpExchange ex) throws IOException {
        CompletableFuture<String> f = new CompletableFuture<>();
        qp.schedule(() -> {
            Player p = Bukkit.getOnlinePlayers().stream().findFirst().orElse(null);
            // in stays false when no player is online.
            boolean in = p != null && qp.rika.insideShop(p.getLocation().getBlock().getLocation());
            // The JSON is built inside the task, so the shop's block count and the player's
            // position are read together.
            f.complete("{\"ok\":true,\"inShop\":" + in + ",\"blocks\":" + qp.rika.shopBlockCountIfBuilt() + "}");
        });
        QuestPlugin.respond(ex, 200, "application/json; charset=utf-8",
                QuestPlugin.waitFor(f, "{\"ok\":false,\"inShop\":false,\"blocks\":0}"));
    }

    /** Warp the player to the next pending bench, or to the lab when nothing is pending. */
    static void handleRikaGotoLab(QuestPlugin qp, HttpExchange ex) throws IOException {
        qp.schedule(() -> {
            // nextPending picks the bench; null means nothing is queued.
            QuestPlugin.Pending nx = qp.nextPending();
            boolean warped;
            if (nx != null) {
                // A recorded sign has a non-zero y, because predict stores zeros when there is no
                // sign; at level 5 only, those sign coordinates replace the lever's.
                boolean dig = nx.level() == 5 && nx.sy() != 0; // level 5 warps to the sign when one was recorded
                // The world is looked up by the name saved in the record, and the result is passed
                // on as is.
                warped = qp.rika.warpToBench(qp.getServer().getWorld(nx.world()),
                        dig ? nx.sx() : nx.lvx(), dig ? nx.sy() : nx.lvy(), dig ? nx.sz() : nx.lvz());
            } else {
                warped = qp.rika.warpToLab();
            }
            if (warped) {
                Player p = Bukkit.getOnlinePlayers().stream().findFirst().orElse(null);
                if (p != null) {
                    int left = qp.rikaPending.size();
                    if (left > 0) {
                        p.sendTitle("§b🔬 " + left + "だい たしかめよう", "", 5, 70, 15);
                        p.sendMessage("§b🔬 §eひかる はしら§b の となりの レバーを §e右クリック§b しよう");
                        // idx() is the 0-based slot within the level, so the list shows 1, 2 and
                        // so on.
                        for (QuestPlugin.Pending pd : qp.rikaPending)
                            p.sendMessage("§7" + (pd.idx() + 1) + ". §f" + QuestPlugin.plainJa(pd.label()) + " §7→ きみの よそう: §e" + QuestPlugin.plainJa(pd.guessLabel()));
                    } else {
                        int n = qp.rikaRecent.size();
                        // The prompt depends on the level: 4 asks which bed grew, 6 counts the
                        // recent benches when there are any, and every other level compares
                        // wirings.
                        String ask = qp.questLevel == 4 ? "そだった はたけは どっち？ ちがいを さがそう"
                                : qp.questLevel == 6 ? (n > 0 ? n + "だいの しかけを 動かして みよう" : "作った しかけを 動かして みよう")
                                : "つなぎ方の ちがいを 見くらべよう";
                        p.sendTitle("§b🔬 けっかを 見よう", "", 5, 80, 15);
                        p.sendMessage("§b🔬 " + ask);
                    }
                    p.playSound(p.getLocation(), Sound.BLOCK_BEACON_POWER_SELECT, 0.8f, 1.4f);
                }
            }
        });
        QuestPlugin.respond(ex, 200, "application/json; charset=utf-8", "{\"ok\":true}");
    }

    /** The results were seen: close the episode and forget the recent benches. */
    static void handleRikaSeen(QuestPlugin qp, HttpExchange ex) throws IOException {
        // Only the flag is set here; noteRecentBench also clears the lists and resets the flag
        // when the next bench is built after a closed episode.
        qp.rikaEpisodeClosed = true;
        qp.rikaRecent.clear(); qp.rikaOperated.clear(); qp.rikaRecentSigns.clear(); qp.saveRikaRecent();
        QuestPlugin.respond(ex, 200, "application/json; charset=utf-8", "{\"ok\":true}");
    }

    /** Skip the checks: count the pending hits into the batch and clear the queue. */
    static void handleRikaSkipCheck(QuestPlugin qp, HttpExchange ex) throws IOException {
        qp.schedule(() -> {
            // Queued hits are added to rikaBatchHits before the queue is cleared, so the pending
            // endpoint then reports done, and rikaBatchTotal is left unchanged.
            for (QuestPlugin.Pending pd : qp.rikaPending) if (pd.hit()) qp.rikaBatchHits++;
            qp.rikaPending.clear(); qp.saveRikaPending();
            Player p = Bukkit.getOnlinePlayers().stream().findFirst().orElse(null);
            if (p != null) p.sendMessage("§7たしかめを とばして 先に すすみました");
        });
        QuestPlugin.respond(ex, 200, "application/json; charset=utf-8", "{\"ok\":true}");
    }

    // ────────────────────────────────────────────────────────────────────────────
    // Molecules: combine the atoms on the stand.

    /** Check the atoms on the stand against what the compound needs; report the shortfall or make it. */
    static void handleRikaSynth(QuestPlugin qp, HttpExchange ex) throws IOException {
        String key = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).trim();
        // An unknown key is rejected before anything is scheduled.
        Elements.Compound c = Elements.compound(key);
        if (c == null) { QuestPlugin.respond(ex, 200, "application/json; charset=utf-8", "{\"ok\":false}"); return; }
        // The check runs on the main thread and reports back what is missing.
        CompletableFuture<String> f = new CompletableFuture<>();
        qp.schedule(() -> {
            Map<String, Integer> got = qp.rika.countAtoms();
            StringBuilder missing = new StringBuilder();
            // A line is added for each needed atom that falls short. Example: if H is needed 2
            // times and the stand has 1, the text reads "…（H） あと1こ", and entries are joined with
            // "、".
            for (Map.Entry<String, Integer> e : c.need().entrySet()) {
                int have = got.getOrDefault(e.getKey(), 0), want = e.getValue();
                if (have < want) {
                    Elements.Atom a = Elements.atom(e.getKey());
                    if (missing.length() > 0) missing.append("、");
                    // An atom found by Elements.atom is shown by its color with the key in
                    // brackets; otherwise the key alone is shown.
                    missing.append(a == null ? e.getKey() : a.color() + "（" + e.getKey() + "）").append(" あと").append(want - have).append("こ");
                }
            }
            Player p = Bukkit.getOnlinePlayers().stream().findFirst().orElse(null);
            // Any shortfall ends the task with the shortfall text, and nothing is made or marked.
            if (missing.length() > 0) {
                if (p != null) { p.sendTitle("§6まだ たりません", missing.toString(), 5, 60, 10); p.playSound(p.getLocation(), Sound.BLOCK_NOTE_BLOCK_BASS, 0.7f, 0.8f); }
                f.complete(missing.toString());
                return;
            }
            // The "mol_" prefix matches the recipe keys that the recipe list treats as molecules.
            qp.markRikaMade("mol_" + key);
            // The product model is shown even without a player; the item itself is given only to a
            // present player.
            qp.rika.showProduct(c.item(), c.formula() + " " + c.name());
            if (p != null) {
                qp.giveCompound(p, c);
                p.sendTitle("§a⚗️ " + c.formula() + " が できた！", "§f手に もちました！ もけいは のこして あります", 5, 80, 12);
                p.playSound(p.getLocation(), Sound.BLOCK_BREWING_STAND_BREW, 0.9f, 1.4f);
                p.getWorld().spawnParticle(Particle.END_ROD, p.getLocation().add(0, 1, 0), 30, 0.6, 0.6, 0.6, 0.02);
            }
            f.complete("ok");
        });
        String r = QuestPlugin.waitFor(f, "");
        // On success the missing field is empty; otherwise it carries the shortfall text or
        // whatever waitFor returned.
        QuestPlugin.respond(ex, 200, "application/json; charset=utf-8",
                "{\"ok\":" + "ok".equals(r) + ",\"missing\":\"" + QuestPlugin.esc("ok".equals(r) ? "" : r) + "\"}");
    }

    /** Hand the player the tool kit, or a molecule's kit when the body starts with "mol" ("mol:&lt;key&gt;"). */
    static void handleRikaKit(QuestPlugin qp, HttpExchange ex) throws IOException {
        // A body starting with "mol" asks for a molecule kit, and anything else asks for the tool
        // kit.
        String kind = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).trim();
        qp.schedule(() -> {
            Player p = Bukkit.getOnlinePlayers().stream().findFirst().orElse(null);
            if (p == null) return;
            // molOf reads the compound key after the colon, so a plain "mol" body looks up an
            // empty key.
            if (kind.startsWith("mol")) giveMolKit(qp, p, molOf(kind));
            else giveRikaKit(qp, p);
        });
        QuestPlugin.respond(ex, 200, "application/json; charset=utf-8", "{\"ok\":true}");
    }

    /** Report what would be kept in the kit's slots: precious items by name, plain ones as a count. */
    static void handleRikaKitCheck(QuestPlugin qp, HttpExchange ex) throws IOException {
        String kind = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).trim();
        // Inventories are read on the main thread.
        CompletableFuture<String> f = new CompletableFuture<>();
        qp.schedule(() -> {
            Player p = Bukkit.getOnlinePlayers().stream().findFirst().orElse(null);
            if (p == null) { f.complete("{\"ok\":true,\"list\":[],\"plain\":0}"); return; }
            // n is the size of the kit that would be laid out, and inventory slots 0 to n-1 are
            // checked.
            int n = (kind.startsWith("mol") ? qp.molKitSlots(molOf(kind)) : qp.rikaKitSlots()).size();
            PlayerInventory inv = p.getInventory();
            StringBuilder sb = new StringBuilder("[");
            int plain = 0;
            for (int i = 0; i < n; i++) {
                ItemStack cur = inv.getItem(i);
                // Items that keepFromKit rejects are skipped; precious ones are listed by name,
                // and the rest are only counted.
                if (!qp.keepFromKit(cur)) continue;
                if (!qp.precious(cur)) plain++;
                else { if (sb.length() > 1) sb.append(','); sb.append('"').append(QuestPlugin.esc(QuestPlugin.itemLabel(cur).replaceAll("§.", ""))).append('"'); }
            }
            f.complete("{\"ok\":true,\"list\":" + sb.append(']') + ",\"plain\":" + plain + "}");
        });
        QuestPlugin.respond(ex, 200, "application/json; charset=utf-8",
                QuestPlugin.waitFor(f, "{\"ok\":true,\"list\":[],\"plain\":0}"));
    }

    /** The recipe index: every recipe and whether it has been made. */
    static void handleRikaDex(QuestPlugin qp, HttpExchange ex) throws IOException {
        StringBuilder sb = new StringBuilder("{\"recipes\":[");
        boolean first = true;
        Set<String> made;
        // rikaMade is copied under qp's monitor, and the JSON is then built from the copy.
        synchronized (qp) { made = new HashSet<>(qp.rikaMade); }
        for (RikaBuilds.Recipe r : RikaBuilds.RECIPES) {
            sb.append(first ? "" : ",").append("{\"key\":\"").append(QuestPlugin.esc(r.key()))
                    .append("\",\"group\":\"").append(QuestPlugin.esc(r.group()))
                    .append("\",\"icon\":\"").append(QuestPlugin.esc(r.icon()))
                    .append("\",\"name\":\"").append(QuestPlugin.esc(r.name())).append("\",\"made\":").append(made.contains(r.key())).append('}');
            first = false;
        }
        QuestPlugin.respond(ex, 200, "application/json; charset=utf-8", sb.append("]}").toString());
    }

    /** The science report as JSON. */
    static void handleRikaReport(QuestPlugin qp, HttpExchange ex) throws IOException {
        QuestPlugin.respond(ex, 200, "application/json; charset=utf-8", qp.rikaReportJson());
    }

    // ────────────────────────────────────────────────────────────────────────────
    // Small shared helpers.

    /** Pin the lab entrance on the town map. */
    private static void pinLab(QuestPlugin qp) {
        // Without an entrance or its world, nothing is pinned.
        Location o = qp.rika.labEntrance();
        if (o == null || o.getWorld() == null) return;
        // A new Town entry is added on every call, and each call is made when a lab was just
        // started.
        qp.towns.add(new QuestPlugin.Town("🔬", "理科の 実験室", o.getWorld().getName(), o.getBlockX(), o.getBlockY(), o.getBlockZ()));
        qp.saveTowns();
    }

    private static String inventionsJson(QuestPlugin qp) {
        StringBuilder sb = new StringBuilder("[");
        for (int i = 0; i < qp.inventions.size(); i++) {
            if (i > 0) sb.append(',');
            // An invention whose atom counts match a compound gets a "formula name" in mol;
            // otherwise mol is empty.
            Elements.Compound c = Elements.match(RikaBuilds.atomsOf(qp.inventions.get(i)));
            sb.append("{\"i\":").append(i).append(",\"name\":\"").append(QuestPlugin.esc(qp.inventions.get(i).name()))
                    .append("\",\"mol\":\"").append(c == null ? "" : QuestPlugin.esc(c.formula() + " " + c.name())).append("\"}");
        }
        return sb.append(']').toString();
    }

    /** Lay out the tool kit and tell the player what each tool is and how to use it. */
    private static void giveRikaKit(QuestPlugin qp, Player p) {
        // Lays out the kit before the tools are listed to the player.
        qp.layoutKit(p, qp.rikaKitSlots());
        StringBuilder hot = new StringBuilder("§b🧰 どうぐ 1〜9: §f");
        StringBuilder bag = new StringBuilder("§7E キーの もちもの（ホットバーの すぐ 上の 段）: ");
        for (RikaBuilds.Tool t : RikaBuilds.KIT) {
            String nm = QuestPlugin.plainJa(t.name()) + (t.role().isEmpty() ? "" : "(" + t.role() + ")");
            // Hotbar tools go on one line with their key; the other tools go on the bag line.
            if (t.hot()) hot.append(t.tok()).append(t.icon()).append(nm).append(' ');
            else {
                // The bag header ends with a space, so the first item gets no separator and each
                // later item is preceded by " / ".
                if (bag.charAt(bag.length() - 1) != ' ') bag.append(" / ");
                bag.append(t.icon()).append(nm);
            }
        }
        p.sendMessage(hot.toString());
        p.sendMessage(bag.toString());
        p.sendMessage("§7※ レッドストーントーチ（あかい）は でんきの どうぐです。ひでは ありません");
        p.sendMessage("§7えらぶ=1〜9キー / おく=右クリック / こわす=左クリック");
    }

    /** Record a newly built bench; a closed episode starts a fresh list first. */
    private static void noteRecentBench(QuestPlugin qp, Location l) {
        // After a closed episode, the old lists are dropped before this bench is added, which
        // starts a fresh episode.
        if (qp.rikaEpisodeClosed) { qp.rikaRecent.clear(); qp.rikaOperated.clear(); qp.rikaRecentSigns.clear(); qp.rikaEpisodeClosed = false; }
        // A clone is stored, so later changes to the passed Location do not alter the list.
        if (l != null) qp.rikaRecent.add(l.clone());
        int[] sg = qp.rika.lastSign(); // this bench's own sign
        // A null entry is added when there is no sign, so this list gains one entry on every call,
        // while rikaRecent grows only for a non-null location.
        qp.rikaRecentSigns.add(sg == null ? null : sg.clone());
        qp.saveRikaRecent();
    }

    /** The compound named after the colon of a "mol:&lt;key&gt;" kit request; a "mol_" prefix is allowed. */
    private static Elements.Compound molOf(String kind) {
        // "mol:mol_x" and "mol:x" name the same compound; without a colon the key is empty.
        String key = kind.contains(":") ? kind.substring(kind.indexOf(':') + 1) : "";
        return Elements.compound(key.startsWith("mol_") ? key.substring(4) : key);
    }

    /** Lay out a molecule's kit and list its items. */
    private static void giveMolKit(QuestPlugin qp, Player p, Elements.Compound c) {
        List<ItemStack> slots = qp.molKitSlots(c);
        qp.layoutKit(p, slots);
        StringBuilder line = new StringBuilder("§b⚗️ ぶんしの どうぐ: §f");
        for (int i = 0; i < slots.size(); i++) {
            // Slots are numbered from 1 and labels have their § codes removed.
            line.append(i + 1).append(QuestPlugin.itemLabel(slots.get(i)).replaceAll("§.", "")).append(' ');
        }
        p.sendMessage(line.toString());
        p.sendMessage("§7※ あかい レッドストーンは でんきの どうぐです。ひでは ありません");
    }

    /** The label of a "key|…|label" option when its key matches; null when it doesn't or without options. */
    private static String optLabel(String opt, String key) {
        // With no options, there is no label.
        if (opt == null) return null;
        String[] p = opt.split("\\|");
        // The option is split on a literal "|". Example: "on|x|ひかる" with key "on" gives "ひかる",
        // "on|x" gives "on", and any other key gives null.
        return p.length >= 1 && p[0].equals(key) ? (p.length >= 3 ? p[2] : p[0]) : null;
    }
}
