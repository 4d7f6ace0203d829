/*
 * Serves the math-classroom HTTP endpoints. Each handler reads its query or body, clamps the
 * numbers, and checks the result against the active math quest goal. World changes go to the main
 * thread through qp.schedule or the Bukkit scheduler, and the JSON reply is written straight away
 * on the HTTP thread. The handlers share mutable state on QuestPlugin: the scene index, mathForms,
 * quizStars and mathUnlockedPart. In every build case the order matters: noteForm runs before
 * scheduleMathBuild, and formJson runs as part of mathClear's argument, so it reads the unlock
 * before mathClear advances the scene.
 */
package com.ralvilia.quest;

import static com.ralvilia.quest.QuestPlugin.paramInt;
import static com.ralvilia.quest.QuestPlugin.paramStr;
import static com.ralvilia.quest.QuestPlugin.parseTarget;
import static com.ralvilia.quest.QuestPlugin.respond;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashSet;
import java.util.Set;

import net.kyori.adventure.text.Component;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Sound;
import org.bukkit.World;
import org.bukkit.entity.Player;

/**
 * Math-classroom endpoints. They drive the math town builds and the quest/report
 * bookkeeping that hangs off each build — form counting, combination bonuses,
 * undo/next, and the report.
 */
final class MathRoutes {
    private MathRoutes() {}

    /** Builds one block-math concept, chosen by the {@code kind} query parameter. */
    static void handleMathBuild(QuestPlugin qp, HttpExchange ex) throws IOException {
        String qs = ex.getRequestURI().getQuery();
        // A request with no query string becomes empty, so every paramStr and paramInt call falls
        // back to its default.
        if (qs == null) qs = "";
        // The palette is set before the switch, so it applies to every kind, including unknown
        // kinds that fall through to the rectangle build.
        qp.math.setPalette(paramStr(qs, "block", "green"));
        switch (paramStr(qs, "kind", "rect")) {
            case "add": {
                int a = MathBuilds.clampCount(paramInt(qs, "a", 0));
                int b = MathBuilds.clampCount(paramInt(qs, "b", 0));
                boolean minus = paramInt(qs, "minus", 0) == 1;
                // Subtraction is floored at zero, so a=3, b=5 with minus gives 0, and the result>0
                // check below then keeps that from ever matching.
                int result = minus ? Math.max(0, a - b) : a + b;
                Quests.Goal g = activeMathGoal(qp, "sum");
                boolean matched = g != null && result > 0
                        && parseTarget(g.structure()) == result;
                // The width is a alone when subtracting and a+b when adding, for example 3+2 needs
                // a 5-by-1 plot. Add has no form tracking, so a plain match is enough to build in
                // quest mode.
                scheduleMathBuild(qp, g != null, matched, "add", minus ? a : a + b, 1,
                        () -> qp.math.runAddBuild(a, b, minus));
                respond(ex, 200, "application/json; charset=utf-8",
                        mathClear(qp, matched, "\"kind\":\"add\",\"a\":" + a + ",\"b\":" + b
                        + ",\"minus\":" + minus + ",\"result\":" + result));
                break;
            }
            case "div": {
                int n = MathBuilds.clampCount(paramInt(qs, "n", 1));
                int g = MathBuilds.clampDim(paramInt(qs, "g", 1));
                Quests.Goal goal = activeMathGoal(qp, "divide");
                // A match needs an exact split into at least two groups. For n=12 with target 12,
                // g=3 matches and g=1 or g=5 do not.
                boolean matched = goal != null && n == parseTarget(goal.structure())
                        && g >= 2 && n % g == 0;
                int[] f = noteForm(qp, "divide", goal, matched, String.valueOf(g));
                // The plot width is the quotient plus 2+remainder when there is a remainder, and
                // the depth is (g-1)*2+1. For n=14, g=4 that gives width 3+2+2=7 and depth 7. In
                // quest mode only a fresh form builds.
                scheduleMathBuild(qp, goal != null, matched && f[2] == 1, "div",
                        n / g + (n % g > 0 ? 2 + n % g : 0),
                        Math.max(1, (g - 1) * 2 + 1), () -> qp.math.runDivBuild(n, g));
                respond(ex, 200, "application/json; charset=utf-8",
                        mathClear(qp, matched && f[3] == 1, "\"kind\":\"div\",\"n\":" + n
                        + ",\"g\":" + g + ",\"q\":" + (n / g) + ",\"r\":" + (n % g)
                        + formJson(qp, "divide", String.valueOf(g), matched, f)));
                break;
            }
            case "frac": {
                int d = MathBuilds.clampDim(paramInt(qs, "d", 1));
                // The numerator is kept in 0..d, so it can never exceed the number of parts.
                int n = Math.max(0, Math.min(d, paramInt(qs, "n", 0)));
                Quests.Goal g = activeMathGoal(qp, "frac");
                // fracEquals compares by cross-multiplication, so 2/4 counts as a match for a
                // target of 1/2.
                boolean matched = g != null && n > 0 && fracEquals(g.structure(), n, d);
                int[] f = noteForm(qp, "frac", g, matched, n + "/" + d);
                scheduleMathBuild(qp, g != null, matched && f[2] == 1, "frac", d, 1,
                        () -> qp.math.runFracBuild(d, n));
                respond(ex, 200, "application/json; charset=utf-8",
                        mathClear(qp, matched && f[3] == 1, "\"kind\":\"frac\",\"d\":" + d
                        + ",\"n\":" + n + formJson(qp, "frac", n + "/" + d, matched, f)));
                break;
            }
            case "cube": {
                int a = MathBuilds.clampCubeDim(paramInt(qs, "a", 1));
                int b = MathBuilds.clampCubeDim(paramInt(qs, "b", 1));
                int c = MathBuilds.clampCubeDim(paramInt(qs, "c", 1));
                Quests.Goal g = activeMathGoal(qp, "vol");
                int vTarget = g != null ? parseTarget(g.structure()) : 0;
                // With no goal, vTarget stays 0 and the vTarget>0 guard makes the match false.
                boolean matched = vTarget > 0 && a * b * c == vTarget;
                int[] f = noteForm(qp, "vol", g, matched, MathBuilds.formKey(a, b, c));
                // The plot is b wide and a deep; c is not used to size the plot.
                scheduleMathBuild(qp, g != null, matched && f[2] == 1, "cube", b, a,
                        () -> qp.math.runCubeBuild(a, b, c));
                respond(ex, 200, "application/json; charset=utf-8",
                        mathClear(qp, matched && f[3] == 1, "\"kind\":\"cube\",\"a\":" + a
                        + ",\"b\":" + b + ",\"c\":" + c + ",\"vol\":" + a * b * c
                        + formJson(qp, "vol", MathBuilds.formKey(a, b, c), matched, f)));
                break;
            }
            case "coord": {
                // x and z are kept in 0..12 and y in -4..10, which fits the fixed 13-by-13 plot
                // requested below.
                int x = Math.max(0, Math.min(12, paramInt(qs, "x", 0)));
                int y = Math.max(-4, Math.min(10, paramInt(qs, "y", 0)));
                int z = Math.max(0, Math.min(12, paramInt(qs, "z", 0)));
                Quests.Goal g = activeMathGoal(qp, "coord");
                boolean matched = g != null && coordEquals(g.structure(), x, y, z);
                scheduleMathBuild(qp, g != null, matched, "coord", 13, 13,
                        () -> qp.math.runCoordBuild(x, y, z));
                respond(ex, 200, "application/json; charset=utf-8",
                        mathClear(qp, matched, "\"kind\":\"coord\",\"x\":" + x + ",\"y\":" + y
                        + ",\"z\":" + z));
                break;
            }
            default: {
                // The default branch serves both "rect" and any unrecognised kind.
                int w = MathBuilds.clampDim(paramInt(qs, "w", 0));
                int h = MathBuilds.clampDim(paramInt(qs, "h", 0));
                Quests.Goal g = activeMathGoal(qp, "area");
                int target = g != null ? parseTarget(g.structure()) : 0;
                boolean matched = target > 0 && w * h == target;
                int[] f = noteForm(qp, "area", g, matched, MathBuilds.formKey(w, h));
                scheduleMathBuild(qp, g != null, matched && f[2] == 1, "rect", w, h,
                        () -> qp.math.runAreaBuild(w, h));
                respond(ex, 200, "application/json; charset=utf-8",
                        mathClear(qp, matched && f[3] == 1, "\"kind\":\"rect\",\"w\":" + w
                        + ",\"h\":" + h + ",\"area\":" + (w * h)
                        + formJson(qp, "area", MathBuilds.formKey(w, h), matched, f)));
                break;
            }
        }
    }

    /** Pins the last block structure on the town map (body = pin emoji). */
    static void handleMathPin(QuestPlugin qp, HttpExchange ex) throws IOException {
        // The body is read as UTF-8 and trimmed; an empty body falls back to a map emoji.
        String emoji = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).trim();
        if (emoji.isEmpty()) emoji = "🗺️";
        Location last = qp.math.lastBuild();
        // A pin is added only when there is a last build in a loaded world. The response still
        // returns the full town list either way.
        if (last != null && last.getWorld() != null) {
            Location l = last.clone();
            qp.towns.add(new QuestPlugin.Town(emoji, qp.math.lastBuildLabel(),
                    l.getWorld().getName(), l.getBlockX(), l.getBlockY(), l.getBlockZ()));
            qp.saveTowns();
            qp.schedule(() -> qp.math.pinFlourish(l));
        }
        respond(ex, 200, "application/json; charset=utf-8", qp.townsJson());
    }

    /** Resets the math town and removes its village pins. */
    static void handleMathTownReset(QuestPlugin qp, HttpExchange ex) throws IOException {
        // The reset and its save run later on the main thread, while the pin removal below runs at
        // once, so the reply already lists the towns without village pins.
        qp.schedule(() -> {
            qp.math.resetTown();
            qp.saveMathTown();
        });
        // Only pins carrying the village emoji are removed; other pins stay.
        qp.towns.removeIf(t -> "🏘️".equals(t.emoji()));
        qp.saveTowns();
        respond(ex, 200, "application/json; charset=utf-8", qp.townsJson());
    }

    /** Puts the city back as it was before the last build. */
    static void handleMathUndo(QuestPlugin qp, HttpExchange ex) throws IOException {
        // had is sampled before the task runs, so "done" reports whether an undo step existed at
        // request time, not whether the undo later restored anything.
        boolean had = MagicUndo.MATH.has();
        qp.getServer().getScheduler().runTask(qp, () -> {
            qp.math.flushAnim(); // in-flight placements must finish before they can be undone
            qp.math.warpOffBuild(); // move off the build before the blocks go
            int n = MagicUndo.MATH.undo();
            // When nothing was restored, the plot bookkeeping and the save are skipped.
            if (n <= 0) return;
            qp.math.undoPlace();
            qp.saveMathTown();
            // Feedback goes to whichever online player the stream yields first; with nobody online
            // it is skipped.
            Player p = Bukkit.getOnlinePlayers().stream()
                    .findFirst().orElse(null);
            if (p != null) {
                p.sendActionBar(Component.text("§a↩ もとに もどしました"));
                p.playSound(p.getLocation(), Sound.BLOCK_AMETHYST_BLOCK_CHIME, 1f, 0.8f);
            }
        });
        respond(ex, 200, "application/json; charset=utf-8",
                "{\"ok\":true,\"done\":" + had + "}");
    }

    /** Moves to the next scene once at least one form of the current problem has been found. */
    static void handleMathNext(QuestPlugin qp, HttpExchange ex) throws IOException {
        boolean moved = false;
        if (qp.questMode && "math".equals(qp.subject) && qp.scene < qp.scenes().size()) {
            Quests.Scene s = qp.scenes().get(qp.scene);
            // The goal applies only when the scene's level matches the current quest level.
            Quests.Goal g = s.level() == qp.questLevel ? s.goal() : null;
            if (g != null && QuestPlugin.formsTotal(g.kind(), g.structure()) > 0) {
                // at least one form must have been found before the scene can be skipped
                Set<String> set =
                        qp.mathForms.get(g.kind() + ":" + g.structure());
                // Skipping requires that mathForms holds at least one found form under the same
                // kind:structure key that noteForm writes.
                if (set != null && !set.isEmpty()) {
                    qp.advanceScene();
                    moved = true;
                }
            }
        }
        respond(ex, 200, "application/json; charset=utf-8",
                "{\"moved\":" + moved + ",\"quest\":" + qp.questJson() + "}");
    }

    /** Responds with the math report JSON. */
    static void handleMathReport(QuestPlugin qp, HttpExchange ex) throws IOException {
        respond(ex, 200, "application/json; charset=utf-8", qp.mathReportJson());
    }

    // ---- shared build plumbing ----

    private static void scheduleMathBuild(QuestPlugin qp, boolean questActive, boolean cleared,
            String concept, int needW, int needD, Runnable build) {
        // In quest mode a wrong or repeated answer builds nothing, and only the JSON reply reports
        // it. Outside quest mode every request builds.
        if (questActive && !cleared) return;
        if (questActive) qp.markMission(3); // quest builds count toward mission 3
        // world building runs on the main thread
        qp.schedule(() -> {
            // reserve the town site; a non-null area must be prepared before placing
            qp.math.reserveTownSite();
            // A null pendingArea means the site needs no preparation, and the build is placed at
            // once below.
            int[] a = qp.math.pendingArea(concept);
            Runnable place = () -> {
                // one build = one undoable step
                MagicUndo.MATH.start(
                        qp.math.townWorld() != null ? qp.math.townWorld() : Bukkit.getWorlds().get(0),
                        concept);
                qp.math.markUndoPoint(); // so undo can put the last plot back
                boolean startedNew = qp.math.placeInTown(concept, needW, needD);
                // note every block around the plot in a window above and below it,
                // so undo can restore the terrain too
                Location ub = qp.math.peekBase();
                if (ub != null && ub.getWorld() != null) {
                    // The terrain snapshot spans needW+5 by needD+5 columns starting two blocks
                    // outside the base, from 17 below to 20 above. For needW=5, needD=1 that is
                    // 10×6×38 = 2280 blocks.
                    int bx0 = ub.getBlockX() - 2, bz0 = ub.getBlockZ() - 2;
                    int by0 = ub.getBlockY();
                    for (int ux = bx0; ux < bx0 + needW + 5; ux++) {
                        for (int uz = bz0; uz < bz0 + needD + 5; uz++) {
                            for (int uy = by0 - 17; uy <= by0 + 20; uy++) {
                                MagicUndo.MATH.note(ub.getWorld().getBlockAt(ux, uy, uz));
                            }
                        }
                    }
                }
                // Placements made by build.run are recorded, and after the warp they are replayed
                // from the watch spot.
                qp.math.beginRecord();
                build.run();
                // move to the watch spot, then replay the recorded build
                qp.math.warpToWatch();
                qp.math.playRecorded();
                if (startedNew) qp.pinVillage(); // pin a newly started village
                qp.saveMathTown();
            };
            // With an area to prepare, ensureArea levels it first and only then runs place.
            if (a == null) { place.run(); return; }
            // prepare the pending area first, then place the build
            qp.ensureArea(qp.math.townWorld(), a[0], a[1], a[2], a[3],
                    "まちの ばしょを ならしています...", place);
        });
    }

    // ---- quest-mode bookkeeping ----

    private static int[] noteForm(QuestPlugin qp, String kind, Quests.Goal g,
            boolean matched, String form) {
        // The result array is {total forms, forms found, fresh flag, complete flag}, and total is
        // 0 when there is no goal.
        int total = g == null ? 0 : QuestPlugin.formsTotal(kind, g.structure());
        if (matched && total > 0) {
            String key = kind + ":" + g.structure();
            LinkedHashSet<String> set =
                    qp.mathForms.computeIfAbsent(key, k -> new LinkedHashSet<>());
            // A form already in the set returns false here, so repeating an answer earns no save,
            // no stars and no build in quest mode.
            boolean fresh = set.add(form);
            int found = set.size();
            qp.getLogger().info("[math] 🔁 " + key + " → " + form
                    + (fresh ? "（はじめて）" : "（もう見つけていた）") + " 見つけた " + found + "/" + total);
            if (fresh) {
                qp.saveMathForms();
                // The first form of a problem earns no stars; each later distinct form adds
                // MATH_FORM_STARS.
                if (found > 1) { // another form of the same problem earns a bonus
                    int prev = qp.quizStars;
                    qp.award("math", "math", 0, QuestPlugin.MATH_FORM_STARS);
                    // Each unlock threshold crossed by this award is recorded. For example, going
                    // from 8 to 11 stars past a threshold of 10 sets mathUnlockedPart to 10, and
                    // the last threshold crossed in array order wins.
                    for (int t : QuestPlugin.QUIZ_UNLOCK_STARS) {
                        if (qp.quizStars >= t && prev < t) qp.mathUnlockedPart = t;
                    }
                    qp.saveQuiz();
                }
            }
            return new int[]{total, found, fresh ? 1 : 0, found >= total ? 1 : 0};
        }
        // With fresh and complete both set to 1, callers' matched && f[...] checks reduce to
        // matched alone.
        return new int[]{total, 0, 1, 1}; // no forms to find → never blocks the goal
    }

    private static String formJson(QuestPlugin qp, String kind, String form,
            boolean matched, int[] f) {
        // Reading the unlock also clears it, so it appears in exactly one response.
        int unlocked = qp.mathUnlockedPart; // reported once, then cleared
        qp.mathUnlockedPart = 0;
        return ",\"hit\":" + matched + ",\"fresh\":" + (f[2] == 1)
                + ",\"found\":" + f[1] + ",\"forms\":" + f[0]
                + ",\"form\":\"" + QuestPlugin.esc(MathBuilds.formLabel(kind, form)) + "\""
                + ",\"stars\":" + (f[2] == 1 && f[1] > 1 ? QuestPlugin.MATH_FORM_STARS : 0)
                + (unlocked > 0 ? ",\"unlocked\":" + unlocked : "");
    }

    private static Quests.Goal activeMathGoal(QuestPlugin qp, String kind) {
        // Returns null outside math quest mode, past the last scene, or when the scene's level or
        // goal kind does not match.
        if (!qp.questMode || !"math".equals(qp.subject) || qp.scene >= qp.scenes().size()) return null;
        Quests.Scene s = qp.scenes().get(qp.scene);
        if (s.level() != qp.questLevel || !kind.equals(s.goal().kind())) return null;
        return s.goal();
    }

    private static String mathClear(QuestPlugin qp, boolean matched, String head) {
        boolean cleared = false, finished = false, epDone = false;
        if (matched) {
            cleared = true;
            // advanceScene's result is read as {whether the quest finished, whether the episode is
            // done}.
            boolean[] r = qp.advanceScene();
            finished = r[0]; epDone = r[1];
            // record the cleared level for the math rewards
            if (finished && "math".equals(qp.subject) && qp.mathClearedLevels.add(qp.questLevel)) {
                qp.saveMathRewards();
            }
        }
        return "{\"ok\":true," + head + ",\"cleared\":" + cleared + ",\"finished\":" + finished
                + ",\"epDone\":" + epDone + ",\"quest\":" + qp.questJson() + "}";
    }

    private static boolean fracEquals(String target, int n, int d) {
        int[] t = QuestPlugin.parseFrac(target);
        // With target "1/2", n=2 and d=4, the check 2*2 == 4*1 holds. An unparsable target gives
        // null and so no match.
        return t != null && d != 0 && n * t[1] == d * t[0];
    }

    private static boolean coordEquals(String target, int x, int y, int z) {
        try {
            // The target is read as "x,y,z". Missing parts or non-numbers throw an exception,
            // which is caught as no match.
            String[] p = target.split(",");
            return Integer.parseInt(p[0].trim()) == x && Integer.parseInt(p[1].trim()) == y
                    && Integer.parseInt(p[2].trim()) == z;
        } catch (Exception e) { return false; }
    }
}
