/*
 * HTTP request handlers for the quest web UI. Each static method takes the plugin instance and an
 * HttpExchange, and reads a short body, query or path. It then changes the plugin's shared fields:
 * level, questLevel, scene, subject, towns, word and trophy maps and the like. Most handlers
 * persist the change with saveState or a narrower save method and answer with JSON through
 * QuestPlugin.respond. Work on the game world is passed to qp.schedule, the Bukkit scheduler or
 * qp.sync; handleToday waits for its scheduled result on a CompletableFuture. Private helpers at
 * the end build the mission JSON, warp the player, mark a saved spot, prepare a subject's sites
 * and write a monthly issue when one is due.
 */
package com.ralvilia.quest;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.CompletableFuture;

import net.kyori.adventure.text.Component;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.Particle;
import org.bukkit.Sound;
import org.bukkit.World;
import org.bukkit.entity.Player;

/** The request handlers of the quest web UI, kept out of QuestPlugin.
 *  They parse, mutate, save or compute a small JSON answer, and reach
 *  the plugin's fields and methods directly (same package). */
final class QuestRoutes {
    /**
     * Only static handlers live here, so no instance is created.
     */
    private QuestRoutes() {}

    /**
     * Every non-digit is stripped before parsing, so "level=4" and " 4 " both give 4, but "1, 2"
     * gives 12 and is rejected. A body with no digits becomes an empty string and throws
     * NumberFormatException.
     */
    static void handleLevel(QuestPlugin qp, HttpExchange ex) throws java.io.IOException {
        String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).trim();
        // Values outside 1–6 are ignored silently; state is still saved and the current level
        // returned, so body "9" answers with the old level.
        try { int lv = Integer.parseInt(body.replaceAll("[^0-9]", "")); if (lv >= 1 && lv <= 6) qp.level = lv; } catch (NumberFormatException ignored) {}
        qp.saveState();
        QuestPlugin.respond(ex, 200, "application/json; charset=utf-8", "{\"level\":"+qp.level+"}");
    }

    /* モード切替。クエストに入り直しても、いまの場面が有効なら
     * そこから続ける（無効ならそのレベルの最初の場面へ）。 */
    static void handleMode(QuestPlugin qp, HttpExchange ex) throws java.io.IOException {
        // Any body that contains the substring "quest" turns quest mode on; every other body,
        // including an empty one, turns it off.
        String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).trim();
        // qp.endTalk is called before the mode changes, in both branches.
        qp.endTalk();
        if (body.contains("quest")) {
            qp.questMode = true;
            // Only the index range is checked, not whether the scene's level matches questLevel;
            // an index such as -1 falls back to the first scene of questLevel.
            if (qp.scene < 0 || qp.scene >= qp.scenes().size()) qp.scene = qp.firstSceneOfLevel(qp.questLevel);
            // In quest mode the plain level follows questLevel. Leaving quest mode does not
            // restore the earlier level.
            qp.level = qp.questLevel;
        } else {
            qp.questMode = false;
        }
        qp.saveState();
        QuestPlugin.respond(ex, 200, "application/json; charset=utf-8", "{\"quest\":"+qp.questJson()+"}");
    }
    static void handleQuestState(QuestPlugin qp, HttpExchange ex) throws java.io.IOException {
        // Read-only, with no save. undo and mundo report whether MagicUndo.EN and MagicUndo.MATH
        // hold anything; subject goes through esc because it sits inside a JSON string.
        QuestPlugin.respond(ex, 200, "application/json; charset=utf-8", "{\"quest\":"+qp.questJson()+",\"level\":"+qp.level+",\"subject\":\""+QuestPlugin.esc(qp.subject)+"\",\"undo\":"+MagicUndo.EN.has()+",\"mundo\":"+MagicUndo.MATH.has()+"}");
    }
    static void handleMission(QuestPlugin qp, HttpExchange ex) throws java.io.IOException {
        QuestPlugin.respond(ex, 200, "application/json; charset=utf-8", missionJson(qp));
    }
    static void handleMissionPrep(QuestPlugin qp, HttpExchange ex) throws java.io.IOException {
        // qp.markMission(0) runs before missionJson, so whatever it records already appears in
        // this response.
        qp.markMission(0);
        QuestPlugin.respond(ex, 200, "application/json; charset=utf-8", missionJson(qp));
    }
    static void handleMissionClose(QuestPlugin qp, HttpExchange ex) throws java.io.IOException {
        String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).trim();
        // The body is trimmed but compared exactly, so "open\n" opens while "Open" closes.
        qp.missionClosed = !"open".equals(body);   // "open" 以外はすべて「閉じる」
        qp.saveState();
        QuestPlugin.respond(ex, 200, "application/json; charset=utf-8", missionJson(qp));
    }

    /** クエストのレベルを選ぶ。そのレベルの場面が無ければ
     *  「これからくるクエスト」として返すだけで、モードは変えない。
     *  あれば、いまのレベルの位置を覚えてから、選んだレベルの
     *  覚えた位置（無ければ最初の場面）から再開する。 */
    static void handleQuestLevel(QuestPlugin qp, HttpExchange ex) throws java.io.IOException {
        String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).trim();
        int lv = 1;
        // Unlike handleQuestRestart, a body with no digits falls back to level 1 rather than the
        // current quest level.
        try { lv = Integer.parseInt(body.replaceAll("[^0-9]", "")); } catch (NumberFormatException ignored) {}
        // Clamped rather than rejected: "0" becomes 1 and "9" becomes 6.
        lv = Math.max(1, Math.min(6, lv));
        boolean exists = false;
        for (Quests.Scene s : qp.scenes()) if (s.level() == lv) { exists = true; break; }
        if (!exists) {
            // This reply is built by hand rather than from questJson and carries only on, coming,
            // level and subject; no field is changed or saved on this path.
            QuestPlugin.respond(ex, 200, "application/json; charset=utf-8",
                "{\"quest\":{\"on\":true,\"coming\":true,\"level\":" + lv
                    + ",\"subject\":\"" + QuestPlugin.esc(qp.subject) + "\"}}");
            return;
        }
        qp.questMode = true;
        if (lv != qp.questLevel) {                    // 別レベルへ＝理科の記録をリセット
            qp.rikaRecent.clear(); qp.rikaOperated.clear(); qp.rikaRecentSigns.clear();
            qp.rikaEpisodeClosed = false;
        }
        // sceneKey gives {level, story, question}. Before the switch, the current story and
        // question are stored in levelPos under subject and level. A key whose level is 0 or less
        // is not stored.
        int[] here = qp.sceneKey(qp.scene);
        if (here[0] > 0) qp.levelPos.computeIfAbsent(qp.subject, s -> new LinkedHashMap<>())
                            .put(here[0], new int[]{here[1], here[2]});
        qp.questLevel = lv;
        // Entering a level clears its hint flag each time.
        qp.hintedLevels.remove(lv);
        int[] mark = qp.levelPos.getOrDefault(qp.subject, Map.of()).get(lv);
        // resolveScene turns the remembered {story, question} back into an index. It gives -1 when
        // there is no mark or no match, and then the level's first scene is used.
        int resumed = mark == null ? -1 : qp.resolveScene(lv, mark[0], mark[1]);
        qp.scene = resumed >= 0 ? resumed : qp.firstSceneOfLevel(lv);
        // questLevel and level are read back from the scene actually landed on; the isEmpty guard
        // keeps get from throwing on an empty scene list.
        if (!qp.scenes().isEmpty()) { qp.questLevel = qp.scenes().get(qp.scene).level(); qp.level = qp.questLevel; }
        qp.saveState();
        QuestPlugin.respond(ex, 200, "application/json; charset=utf-8", "{\"quest\":" + qp.questJson() + "}");
    }

    /** レベルを1問目からやり直す: 覚えた位置・⏭の印・（算数なら）
     *  そのレベルで見つけた形を消して、最初の場面に戻る。
     *  Route parameter: the level, 1–6. */
    static void handleQuestRestart(QuestPlugin qp, HttpExchange ex) throws java.io.IOException {
        String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).trim();
        int lv;
        // A body with no digits restarts the current quest level instead of level 1.
        try { lv = Integer.parseInt(body.replaceAll("[^0-9]", "")); } catch (NumberFormatException e) { lv = qp.questLevel; }
        lv = Math.max(1, Math.min(6, lv));
        boolean exists = false;
        for (Quests.Scene s : qp.scenes()) if (s.level() == lv) { exists = true; break; }
        // For a level with no scenes nothing changes and the present quest state is returned.
        if (!exists) {
            QuestPlugin.respond(ex, 200, "application/json; charset=utf-8", "{\"quest\":" + qp.questJson() + "}");
            return;
        }
        qp.questMode = true;
        qp.questLevel = lv;
        qp.hintedLevels.remove(lv);
        Map<Integer, int[]> mine = qp.levelPos.get(qp.subject);
        if (mine != null) mine.remove(lv);                    // 覚えた位置を忘れる
        String head = qp.subject + ":" + lv + ":";            // このレベルの ⏭ の印を消す
        int unskipped = 0;
        // The iterator's remove deletes matching marks while the set is walked. This relies on
        // skip keys starting with subject, level and a colon, e.g. "math:3:".
        for (Iterator<String> it = qp.skipped.iterator(); it.hasNext(); )
            if (it.next().startsWith(head)) { it.remove(); unskipped++; }
        // The first scene replaces any resumed position; level and questLevel are then taken from
        // that scene, as in handleQuestLevel.
        qp.scene = qp.firstSceneOfLevel(lv);
        if (!qp.scenes().isEmpty()) { qp.questLevel = qp.scenes().get(qp.scene).level(); qp.level = qp.questLevel; }
        /* 算数では、このレベルの問で見つけた形だけを手帳から消す
         * （他のレベルの形は残る）。 */
        int wiped = 0;
        if ("math".equals(qp.subject)) {
            for (Quests.Scene s : qp.scenes()) {
                // Only scenes of this level whose goal has a positive formsTotal count. The form
                // key is "kind:structure", so two scenes with the same kind and structure remove
                // one entry and add one to wiped.
                if (s.level() != lv || QuestPlugin.formsTotal(s.goal().kind(), s.goal().structure()) <= 0) continue;
                if (qp.mathForms.remove(s.goal().kind() + ":" + s.goal().structure()) != null) wiped++;
            }
        }
        // mathForms is written only when something was removed, while the state is saved in every
        // case that reaches here.
        if (wiped > 0) qp.saveMathForms();
        qp.saveState();
        // The log line mentions skip marks and forms only when their counts are above zero.
        qp.getLogger().info("[quest] レベル" + lv + " を1問目からやり直す（位置を消した"
            + (unskipped > 0 ? "／⏭の印も " + unskipped + "件 消した" : "")
            + (wiped > 0 ? "／見つけた形も " + wiped + "問ぶん 消した" : "") + "）");
        QuestPlugin.respond(ex, 200, "application/json; charset=utf-8", "{\"quest\":" + qp.questJson() + "}");
    }

    /** とばす: いまの場面に ⏭ の印をつけて次の場面へ進む。
     *  Side effects: お話の終わりなら finished / epDone も返す。 */
    static void handleQuestSkip(QuestPlugin qp, HttpExchange ex) throws java.io.IOException {
        boolean skippedNow = false, finished = false, epDone = false;
        // Skipping needs quest mode and a valid scene index whose level equals questLevel;
        // otherwise the reply has skipped, finished and epDone all false and the scene stays.
        if (qp.questMode && qp.scene >= 0 && qp.scene < qp.scenes().size()
                && qp.scenes().get(qp.scene).level() == qp.questLevel) {
            int[] k = qp.sceneKey(qp.scene);
            // The mark is added only for a key with level above 0, but advanceScene runs either
            // way, so skipped can be false while the scene still moves on.
            if (k[0] > 0) { qp.skipped.add(QuestPlugin.skipKey(qp.subject, k[0], k[1], k[2])); skippedNow = true; }
            // advanceScene returns {finished, epDone}, which are passed into the reply unchanged.
            boolean[] r = qp.advanceScene();
            finished = r[0]; epDone = r[1];
            // The log prints k[2]+1, so question index 0 shows as question 1.
            qp.getLogger().info("[quest] ⏭ とばした: " + qp.subject + " レベル" + k[0]
                + " 話" + k[1] + " " + (k[2] + 1) + "問目");
        }
        QuestPlugin.respond(ex, 200, "application/json; charset=utf-8", "{\"skipped\":" + skippedNow
            + ",\"finished\":" + finished + ",\"epDone\":" + epDone
            + ",\"quest\":" + qp.questJson() + "}");
    }

    /** 教科の切替。いまの教科の位置を保存してから、切替先の教科で
     * 最後にいた位置を読み込む。 */
    static void handleSubject(QuestPlugin qp, HttpExchange ex) throws java.io.IOException {
        String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).trim();
        // normSubject turns the raw body into a subject key; the switch happens only when that key
        // differs from the current subject.
        String want = QuestPlugin.normSubject(body);
        if (!want.equals(qp.subject)) {
            // The first save runs while subject still names the old subject; the second runs after
            // applyPosition has loaded the new subject's position.
            qp.saveState();
            qp.subject = want;
            qp.applyPosition(qp.subject);
            qp.saveState();
        }
        /* その教科の場所を先に準備しておく。 */
        qp.schedule(() -> prepareCells(qp, qp.subject));
        QuestPlugin.respond(ex, 200, "application/json; charset=utf-8",
            "{\"subject\":\"" + QuestPlugin.esc(qp.subject) + "\",\"quest\":" + qp.questJson() + "}");
    }

    /** 英語の町をやり直す: 区画・ブロック・建てた物の台帳を消し、
     * 取り消しの記録も消す。 */
    static void handleEnTownReset(QuestPlugin qp, HttpExchange ex) throws java.io.IOException {
        // All reset work is queued with qp.schedule and ok:true is sent at once, so the reply does
        // not confirm that the reset has finished.
        qp.schedule(() -> {
            qp.enTown.resetTown();
            qp.builds.clear();
            qp.last = null;
            MagicUndo.EN.clear();
            // A mark of -1 tells handleEnUndo that no build count is remembered, so a later undo
            // leaves the builds list alone.
            qp.enUndo.mark = -1;
            qp.saveBuilds();
            qp.getLogger().info("[entown] 町をやり直した（区画・ブロック・建てた物の台帳を消した）");
        });
        QuestPlugin.respond(ex, 200, "application/json; charset=utf-8", "{\"ok\":true}");
    }

    /** もとに もどす: 英語の魔法で置いたものをひとつ前に戻す。 */
    static void handleEnUndo(QuestPlugin qp, HttpExchange ex) throws java.io.IOException {
        // had is read on the HTTP thread before the undo task runs, so done tells whether
        // something was undoable at request time, not whether the undo succeeded.
        boolean had = MagicUndo.EN.has();   // 戻すものがあったかを返事に載せる
        // runTask runs the undo on the server's main thread at a later tick.
        qp.getServer().getScheduler().runTask(qp, () -> {
            qp.enUndo.stopRise();
            int n = MagicUndo.EN.undo();
            // When undo restores nothing, the builds list, the mark and the player feedback are
            // left untouched.
            if (n <= 0) return;
            // 建てた物の台帳も、取り消し前に覚えた件数まで戻す
            if (qp.enUndo.mark >= 0 && qp.enUndo.mark <= qp.builds.size()) {
                while (qp.builds.size() > qp.enUndo.mark)
                    qp.builds.remove(qp.builds.size() - 1);
                qp.last = qp.builds.isEmpty() ? null : qp.builds.get(qp.builds.size() - 1);
                qp.saveBuilds();
            }
            qp.enUndo.mark = -1;
            // Feedback goes to the first online player only and is skipped when nobody is online.
            Player p = Bukkit.getOnlinePlayers().stream().findFirst().orElse(null);
            if (p != null) {
                p.sendActionBar(Component.text("§a↩ もとに もどしました"));
                p.playSound(p.getLocation(), Sound.BLOCK_AMETHYST_BLOCK_CHIME, 1.0f, 0.8f);
            }
            qp.freePlayerLater();
        });
        QuestPlugin.respond(ex, 200, "application/json; charset=utf-8", "{\"ok\":true,\"done\":" + had + "}");
    }
    static void handleEnReport(QuestPlugin qp, HttpExchange ex) throws java.io.IOException {
        // The report is built by the plugin and sent unchanged.
        QuestPlugin.respond(ex, 200, "application/json; charset=utf-8", qp.enReportJson());
    }

    /* ブラウザに残る記録をゲームへ引き継ぐ。
     * body: 1 行ずつ "単語:回数"（多いほうの数を採用）、
     * またはトロフィーの "T:レベル:key"。
     * 引き継いだ数と、合わせた後の総数を返す。 */
    static void handleEnImport(QuestPlugin qp, HttpExchange ex) throws java.io.IOException {
        // Any method other than POST gets 405 before the body is read.
        if (!"POST".equals(ex.getRequestMethod())) { QuestPlugin.respond(ex, 405, "text/plain", "POST only"); return; }
        /* この端末を2人以上のアカウントが使っていたら、ブラウザの記録が
         * 誰のものか決められないので引き継がない。 */
        if (qp.accountsOnThisPc() > 1) {
            qp.getLogger().info("[report] ブラウザの古い記録は引き継ぎませんでした（この端末は "
                + qp.accountsOnThisPc() + " 人が使っている＝誰のものか決められない）");
            // The shared case answers with zeros plus a skipped field set to "shared", which tells
            // it apart from an import that found nothing new.
            QuestPlugin.respond(ex, 200, "application/json; charset=utf-8", "{\"added\":0,\"total\":0,\"trophies\":0,\"trophiesTotal\":0,\"skipped\":\"shared\"}");
            return;
        }
        String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        int added = 0, tro = 0;
        // Lines are split on "\n" only; a trailing "\r" from CRLF text is removed by the later
        // trims on the key, the count and the trophy parts.
        for (String line : body.split("\n")) {
            /* トロフィー: "T:レベル:key"。まだ無いレベルのぶんだけ数える。 */
            if (line.startsWith("T:")) {
                // The limit of 2 keeps colons inside the key: "T:3:a:b" gives level 3 and key
                // "a:b".
                String[] p = line.substring(2).trim().split(":", 2);
                if (p.length == 2 && !p[1].isBlank()) try {
                    int lv = Integer.parseInt(p[0].trim());
                    // put stores the lowercased key for the level even when one is already there,
                    // replacing it, but tro counts only levels that had no trophy before.
                    if (lv >= 1 && lv <= 6 && qp.trophiesGot.put(lv, p[1].trim().toLowerCase()) == null) tro++;
                } catch (NumberFormatException ignored) {}
                continue;
            }
            // lastIndexOf lets words contain colons: "a:b:4" gives word "a:b" and count 4. A line
            // with no colon, or one starting with it, is skipped.
            int i = line.lastIndexOf(':');
            if (i <= 0) continue;
            // The word is lowercased and passed through Parser.unfold before lookup; an empty
            // result is dropped.
            String k = Parser.unfold(line.substring(0, i).trim().toLowerCase());
            if (k.isEmpty()) continue;
            int n; try { n = Integer.parseInt(line.substring(i + 1).trim()); }
                   catch (NumberFormatException e) { continue; }
            // Counts of zero or below are ignored, as are counts that fail to parse.
            if (n <= 0) continue;
            Integer had = qp.enWords.get(k);
            // The merge keeps the larger count: stored 3 and imported 5 stores 5 and adds one to
            // added; stored 5 and imported 3 keeps 5 and adds nothing.
            if (had == null || had < n) { qp.enWords.put(k, n); added++; }
        }
        // Word and trophy files are written only when their counts changed.
        if (added > 0) { qp.saveEnWords(); qp.getLogger().info("[report] ブラウザから英単語を引き継いだ: " + added + "語"); }
        if (tro > 0) { qp.saveTrophies(); qp.getLogger().info("[report] ブラウザからトロフィーを引き継いだ: " + tro + "個"); }
        QuestPlugin.respond(ex, 200, "application/json; charset=utf-8", "{\"added\":" + added + ",\"total\":" + qp.enWords.size()
            + ",\"trophies\":" + tro + ",\"trophiesTotal\":" + qp.trophiesGot.size() + "}");
    }
    /** discover / collect の場面だけ、この呼び出しでクリアして次へ進める。 */
    static void handleQuestClear(QuestPlugin qp, HttpExchange ex) throws java.io.IOException {
        boolean cleared = false, finished = false, epDone = false;
        if (qp.questMode && qp.scene < qp.scenes().size() && qp.scenes().get(qp.scene).level() == qp.questLevel) {
            String kind = qp.scenes().get(qp.scene).goal().kind();
            // Scenes with other goal kinds stay put and the reply has cleared false.
            if ("discover".equals(kind) || "collect".equals(kind)) {
                cleared = true; boolean[] r = qp.advanceScene(); finished = r[0]; epDone = r[1];
            }
        }
        QuestPlugin.respond(ex, 200, "application/json; charset=utf-8", "{\"cleared\":" + cleared + ",\"finished\":" + finished + ",\"epDone\":" + epDone + ",\"quest\":" + qp.questJson() + "}");
    }

    /** 覚えた地点（町）の一覧と操作。
     * Route: add / go / remove / rename. */
    static void handleTown(QuestPlugin qp, HttpExchange ex) throws java.io.IOException {
        String path = ex.getRequestURI().getPath();
        // The action is the last path segment, so /town/go gives "go". Any other segment reaches
        // default and just returns the town list.
        String action = path.substring(path.lastIndexOf('/') + 1);
        // Only the four changing actions require POST; listing works with any method.
        if (!"POST".equals(ex.getRequestMethod()) && ("add".equals(action) || "go".equals(action)
                || "remove".equals(action) || "rename".equals(action))) {
            QuestPlugin.respond(ex, 405, "application/json; charset=utf-8", "{\"ok\":false,\"error\":\"POST only\"}"); return;
        }
        // raw is kept untrimmed for rename, which splits on the tab before trimming each part.
        String raw = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        String body = raw.trim();
        switch (action) {
            case "add" -> {   // いまプレイヤーのいる場所を覚える
                // qp.sync gives the first online player's location, or the fallback null when
                // there is none.
                Location l = qp.sync(() -> {
                    Player p = Bukkit.getOnlinePlayers().stream().findFirst().orElse(null);
                    return p == null ? null : p.getLocation().clone();
                }, (Location) null);
                if (l == null) { QuestPlugin.respond(ex, 200, "application/json; charset=utf-8", "{\"ok\":false,\"error\":\"noplayer\"}"); return; }
                // A blank body uses the house emoji; otherwise the trimmed body is stored as the
                // emoji.
                String emoji = body.isBlank() ? "🏠" : body;
                /* 算数では、最後に建てた物の名前を地点の名前にする。 */
                String label = "math".equals(qp.subject) ? qp.math.lastBuildLabel() : "";
                // getBlockX, getBlockY and getBlockZ floor the position, so x 10.7 is stored as 10
                // and -0.3 as -1.
                qp.towns.add(new QuestPlugin.Town(emoji, label, l.getWorld().getName(),
                    l.getBlockX(), l.getBlockY(), l.getBlockZ()));
                qp.saveTowns();
                // markSpot gets its own copy of the location for the queued task.
                Location bl = l.clone();
                qp.schedule(() -> markSpot(qp, bl));
            }
            case "go" -> {    // 覚えた地点へワープ
                boolean ok = false;
                try {
                    // The body is a zero-based index into towns. A non-number or an out-of-range
                    // index also answers ok false with error noplayer.
                    int i = Integer.parseInt(body);
                    if (i >= 0 && i < qp.towns.size()) {
                        QuestPlugin.Town t = qp.towns.get(i);
                        // The warp runs inside qp.sync with false as the fallback and reports
                        // false when nobody is online.
                        ok = qp.sync(() -> {
                            if (Bukkit.getOnlinePlayers().isEmpty()) return false;
                            warpTo(qp, t);
                            return true;
                        }, false);
                    }
                } catch (NumberFormatException ignored) {}
                QuestPlugin.respond(ex, 200, "application/json; charset=utf-8", "{\"ok\":" + ok
                    + (ok ? "" : ",\"error\":\"noplayer\"") + "}");
                // go returns here, so its reply is the ok object, not the town list.
                return;
            }
            case "remove" -> {
                try {
                    int i = Integer.parseInt(body);
                    // Removing shifts later towns down one index; the town list returned below
                    // gives the page the new numbering.
                    if (i >= 0 && i < qp.towns.size()) { qp.towns.remove(i); qp.saveTowns(); }
                } catch (NumberFormatException ignored) {}
            }
            case "rename" -> {
                /* 本文＝ 番号〈タブ〉名前。名前に ':' があっても
                 * 〈タブ〉で切れるので こわれない。 */
                int tab = raw.indexOf('\t');
                // tab > 0 requires something before the tab. "2\tMy farm" renames town 2 to "My
                // farm"; newlines in the name become spaces, and the name is cut to 24 chars.
                if (tab > 0) try {
                    int i = Integer.parseInt(raw.substring(0, tab).trim());
                    String name = raw.substring(tab + 1).replace('\n', ' ').trim();
                    if (name.length() > 24) name = name.substring(0, 24);
                    if (i >= 0 && i < qp.towns.size()) {
                        QuestPlugin.Town t = qp.towns.get(i);
                        // The town is rebuilt with the new name, keeping its emoji, world and
                        // coordinates.
                        qp.towns.set(i, new QuestPlugin.Town(t.emoji(), name, t.world(), t.x(), t.y(), t.z()));
                        qp.saveTowns();
                    }
                } catch (NumberFormatException ignored) {}
            }
            default -> {}
        }
        QuestPlugin.respond(ex, 200, "application/json; charset=utf-8", qp.townsJson());
    }

    /** オートコンプリート用に、アイテムとして持てる素材の名前の一覧を
     * 一度だけ作って覚えておく。 */
    static void handleItems(QuestPlugin qp, HttpExchange ex) throws java.io.IOException {
        // Built once into qp.itemsJson and reused. Names are lowercased with underscores turned
        // into spaces, so DIAMOND_SWORD becomes "diamond sword".
        if (qp.itemsJson == null) {
            StringBuilder sb = new StringBuilder("[");
            boolean first = true;
            for (Material m : Material.values()) {
                // AIR, legacy entries and materials that are not items are left out.
                if (m == Material.AIR || m.isLegacy() || !m.isItem()) continue;
                if (!first) sb.append(',');
                sb.append('"').append(m.name().toLowerCase().replace('_', ' ')).append('"');
                first = false;
            }
            qp.itemsJson = sb.append(']').toString();
        }
        QuestPlugin.respond(ex, 200, "application/json; charset=utf-8", qp.itemsJson);
    }

    /** 食べ物・アイテム・別名のつづりから素材名への対応表。
     * 一度だけ作って覚えておく。 */
    static void handleSpellKeys(QuestPlugin qp, HttpExchange ex) throws java.io.IOException {
        // Built once into qp.spellKeysJson and reused. Puts go foods, then items, then ALIAS, so
        // an ALIAS entry overwrites a food or item with the same key.
        if (qp.spellKeysJson == null) {
            Map<String, String> m = new LinkedHashMap<>();
            for (Foods.Food f : Foods.ALL) m.put(f.key(), QuestPlugin.foodMaterial(f.key()).name().toLowerCase());
            for (Items.Item it : Items.ALL) m.put(it.key(), QuestPlugin.itemMaterial(it.key()).name().toLowerCase());
            QuestPlugin.ALIAS.forEach(m::put);
            StringBuilder sb = new StringBuilder("{");
            boolean first = true;
            for (Map.Entry<String,String> e : m.entrySet()) {
                // A key that equals its lowercased material name is left out, since it needs no
                // mapping.
                if (e.getKey().equals(e.getValue())) continue;   // 同名は省く
                if (!first) sb.append(',');
                sb.append('"').append(QuestPlugin.esc(e.getKey())).append("\":\"").append(QuestPlugin.esc(e.getValue())).append('"');
                first = false;
            }
            qp.spellKeysJson = sb.append('}').toString();
        }
        QuestPlugin.respond(ex, 200, "application/json; charset=utf-8", qp.spellKeysJson);
    }

    /** ヒントを見たレベルを覚える（POST のときだけ）。
     * Route parameter: level. */
    static void handleHint(QuestPlugin qp, HttpExchange ex) throws java.io.IOException {
        // Non-POST requests only read the hinted list.
        if ("POST".equals(ex.getRequestMethod())) {
            String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).trim();
            // Query and body are joined with "&", so paramInt can find level in either one; it
            // falls back to 0, which is outside the accepted range.
            int lv = QuestPlugin.paramInt((ex.getRequestURI().getQuery() != null ? ex.getRequestURI().getQuery() : "") + "&" + body, "level", 0);
            if (lv >= 3 && lv <= 6) qp.hintedLevels.add(lv);   // 覚えるのはレベル 3〜6 だけ
        }
        QuestPlugin.respond(ex, 200, "application/json; charset=utf-8", "{\"hinted\":" + qp.hintedJson() + "}");
    }
    static void handlePing(QuestPlugin qp, HttpExchange ex) throws java.io.IOException {
        // stopping: サーバが止まりかけているかどうか
        QuestPlugin.respond(ex, 200, "application/json; charset=utf-8", "{\"ok\":true,\"stopping\":" + Bukkit.isStopping() + "}");
    }
    static void handleAlive(QuestPlugin qp, HttpExchange ex) throws java.io.IOException {
        // 生きているページに id を配って覚えておく
        String id = java.util.UUID.randomUUID().toString();
        // Access is synchronized on livePages itself. Entries are removed from the start of
        // iteration until there is room below MAX_LIVE_PAGES, so the new id never pushes the size
        // over it.
        synchronized (qp.livePages) {
            var it = qp.livePages.iterator();
            while (qp.livePages.size() >= QuestPlugin.MAX_LIVE_PAGES && it.hasNext()) { it.next(); it.remove(); }   // 上限＝古い順に落とす
            qp.livePages.add(id);
        }
        // Every alive call clears stopArmed.
        qp.stopArmed = false;
        // no-store keeps browsers from reusing a cached id.
        ex.getResponseHeaders().set("Cache-Control", "no-store");
        QuestPlugin.respond(ex, 200, "application/json; charset=utf-8", "{\"id\":\"" + id + "\"}");
    }

    /** 更新のお知らせを閉じる。
     * Route: POST only. */
    static void handleUpdateClose(QuestPlugin qp, HttpExchange ex) throws java.io.IOException {
        // Unlike the other handlers, the method check ignores case, so "post" is accepted.
        if (!"POST".equalsIgnoreCase(ex.getRequestMethod())) {
            QuestPlugin.respond(ex, 405, "text/plain", "POST only"); return;
        }
        // With no updater the call still answers ok.
        if (qp.updater != null) qp.updater.closeNotice();
        QuestPlugin.respond(ex, 200, "application/json; charset=utf-8", "{\"ok\":true}");
    }

    static void handleUpdateState(QuestPlugin qp, HttpExchange ex) throws java.io.IOException {
        // Without an updater a fixed disabled state is used as the base JSON.
        String json = qp.updater == null ? "{\"enabled\":false,\"staged\":false}" : qp.updater.stateJson();
        try { // one-boot: 入れ替えの準備ができていれば ready に載せる
            // readyForSwap gets the folder two levels above the data folder, the data folder, and
            // the plugin's name and version.
            String ready = Relaunch.readyForSwap(qp.getDataFolder().getParentFile().getParentFile(),
                qp.getDataFolder(), qp.getDescription().getName(), qp.getDescription().getVersion());
            // The last character, the closing brace, is cut and oneBoot and ready are appended, so
            // json must end in "}". ready is null or a quoted string, e.g.
            // {"enabled":false,"staged":false,"oneBoot":false,"ready":null}.
            json = json.substring(0, json.length() - 1) + ",\"oneBoot\":" + Relaunch.enabledHere()
                + ",\"ready\":" + (ready == null ? "null" : "\"" + ready + "\"") + "}";
        } catch (Throwable ignored) { /* 読めないときは付け足さない */ }
        QuestPlugin.respond(ex, 200, "application/json; charset=utf-8", json);
    }
    /* Today — the daily card. The moon and the farm are advanced on the
     * server thread; the handler waits for the farm changes outside it. */
    static void handleToday(QuestPlugin qp, HttpExchange ex) throws java.io.IOException {
        // With no daily the card is hidden and nothing else runs.
        if (qp.daily == null) { QuestPlugin.respond(ex, 200, "application/json; charset=utf-8", "{\"show\":false}"); return; }
        qp.daily.touch();
        if (qp.records != null) qp.records.markOpened(QuestPlugin.todayKey());
        // maybeIssue runs on the HTTP thread before the scheduled work is queued.
        maybeIssue(qp);   // 月の変わり目なら、その月の文集を作る
        CompletableFuture<String> f = new CompletableFuture<>();
        // The task completes f with "" when there is no farm, so the wait gets a value in that
        // case too.
        qp.schedule(() -> {
            for (World w : qp.getServer().getWorlds()) qp.daily.alignMoon(w);
            if (qp.farm != null && qp.farm.advanceIfNewDay()) qp.saveFarm();
            f.complete(qp.farm == null ? "" : qp.farm.changesJson());
        });
        // waitFor blocks this handler on f, with "" as the fallback value.
        String farmChanges = QuestPlugin.waitFor(f, "");
        QuestPlugin.respond(ex, 200, "application/json; charset=utf-8", qp.daily.json(qp.daily.shouldShow(), farmChanges));
    }
    static void handleTodaySeen(QuestPlugin qp, HttpExchange ex) throws java.io.IOException {
        // Marks today's phase as seen; the reply uses json(false), and without daily it is
        // ok:false.
        if (qp.daily != null) qp.daily.markSeen(qp.daily.todayPhase());
        QuestPlugin.respond(ex, 200, "application/json; charset=utf-8", qp.daily != null ? qp.daily.json(false) : "{\"ok\":false}");
    }
    /** 教科ごとに、いまのレベルと次に出る題、始めたかどうかを返す。
     *  あわせて星・月・理科の仕掛け・社会の建物・収穫の数も返す。 */
    static void handleTodayNext(QuestPlugin qp, HttpExchange ex) throws java.io.IOException {
        // One object per SUBJ_UI row, in table order, each with key, icon, name, level, begun and
        // title.
        StringBuilder sb = new StringBuilder("{\"active\":\"").append(QuestPlugin.esc(qp.subject)).append("\",\"subjects\":[");
        for (int i = 0; i < QuestPlugin.SUBJ_UI.length; i++) {
            String key = QuestPlugin.SUBJ_UI[i][0];
            int lv = 1; String title = ""; boolean begun = false;
            // shakai is picked by clearedLevels: level 1 until it is cleared, then level 2 map
            // symbols, then level 2 own town. Cleared {1} gives level 2 with the symbols title.
            if ("shakai".equals(key)) {
                Set<Integer> done = qp.shakai == null ? Set.of() : qp.shakai.clearedLevels();
                if (!done.contains(1)) { lv = 1;
                    title = "🧭 ｜方位《ほうい》 —— きた・みなみ・ひがし・にし";
                } else if (!done.contains(2)) { lv = 2;
                    title = "🗺️ ｜地図《ちず》｜記号《きごう》を おぼえる";
                } else { lv = 2;
                    title = "🗺️ ｜自分《じぶん》の ｜町《まち》を つくる";
                }
                begun = !done.isEmpty();
            } else if ("prog".equals(key)) {
                // prog takes level and title from progTask; null leaves level 1 and an empty
                // title.
                ProgQuests.Task t = qp.progTask();
                if (t != null) { lv = t.level(); title = t.title(); }
                begun = !qp.progDone.isEmpty();
            } else {
                List<Quests.Scene> list = QuestPlugin.scenesOf(key);
                int idx = -1;
                // For the active subject the live scene is clamped into the list: scene 40 in a
                // 30-scene list gives 29, and -1 gives 0.
                if (key.equals(qp.subject) && !list.isEmpty()) {
                    // いまの教科は、いまいる場面から
                    lv = qp.questLevel;
                    idx = Math.max(0, Math.min(list.size() - 1, qp.scene));
                } else {
                    // ほかの教科は保存した位置から（無ければ最初の場面）
                    int[] pos = qp.positions.get(key);
                    // A saved position holds the level at entry 0; entries 2, 3 and 4 go to
                    // resolveSceneIn, which returns an index or -1.
                    if (pos != null) { lv = Math.max(1, Math.min(6, pos[0]));
                        idx = QuestPlugin.resolveSceneIn(list, pos[2], pos[3], pos[4]); }
                }
                // With no match, the first scene and its level are used.
                if (idx < 0 && !list.isEmpty()) { idx = 0; lv = list.get(0).level(); }
                if (idx >= 0 && idx < list.size()) title = list.get(idx).title();
                // begun means past the first scene, so a position at index 0 counts as not begun.
                begun = idx > 0;
            }
            sb.append(i > 0 ? "," : "").append("{\"key\":\"").append(QuestPlugin.esc(key)).append("\",\"icon\":\"").append(QuestPlugin.SUBJ_UI[i][1])
              .append("\",\"name\":\"").append(QuestPlugin.SUBJ_UI[i][2]).append("\",\"level\":").append(lv)
              .append(",\"begun\":").append(begun);
            // Only rika gets alt and altBegun, which show made recipes against
            // RikaBuilds.RECIPES.length.
            if ("rika".equals(key)) sb.append(",\"alt\":\"")   // 理科には、自由に仕掛けを作る道もある
              .append(QuestPlugin.esc("🧰 じゆうに しかけを ｜作《つく》ろう（" + qp.rikaMade.size() + " / " + RikaBuilds.RECIPES.length + "）"))
              .append("\",\"altBegun\":").append(!qp.rikaMade.isEmpty());
            sb.append(",\"title\":\"").append(QuestPlugin.esc(title)).append("\"}");
        }
        // After the list come totals for stars, moons, rika builds, shakai buildings and harvest;
        // moonsTotal is the fixed 8.
        sb.append("],\"stars\":").append(qp.quizStars)
          .append(",\"moons\":").append(qp.daily == null ? 0 : qp.daily.moons().size())
          .append(",\"moonsTotal\":").append(8)
          .append(",\"rikaMade\":").append(qp.rikaMade.size())
          .append(",\"rikaTotal\":").append(RikaBuilds.RECIPES.length)
          .append(",\"shakaiBuilt\":").append(qp.shakaiBuilt.size())
          .append(",\"harvest\":").append(qp.farm == null ? 0 : qp.farm.harvested().size())
          .append(",\"harvestTotal\":").append(Farm.harvestTotal())
          .append(",\"harvestCount\":").append(qp.farm == null ? 0 : qp.farm.harvestCount())
          .append('}');
        QuestPlugin.respond(ex, 200, "application/json; charset=utf-8", sb.toString());
    }
    /* 月ごとの文集: 棚の一覧と、m=年月 で選んだ号の中身。 */
    static void handleIssues(QuestPlugin qp, HttpExchange ex) throws java.io.IOException {
        // Without issues the shelf is an empty list.
        QuestPlugin.respond(ex, 200, "application/json; charset=utf-8",
            qp.issues == null ? "{\"issues\":[]}" : qp.issues.shelfJson());
    }
    static void handleIssue(QuestPlugin qp, HttpExchange ex) throws java.io.IOException {
        // Only the m parameter is read, and a later m= overrides an earlier one.
        String q = ex.getRequestURI().getQuery(), ym = null;
        if (q != null) for (String p : q.split("&")) if (p.startsWith("m=")) ym = p.substring(2);
        String body = (qp.issues != null && ym != null) ? qp.issues.body(ym) : null;
        // A missing m, no issues or an unknown month all answer ok false.
        if (body == null) { QuestPlugin.respond(ex, 200, "application/json; charset=utf-8", "{\"ok\":false}"); return; }
        QuestPlugin.respond(ex, 200, "application/json; charset=utf-8", body);
    }
    /** Writes the monthly issue when one is due, with every subject's
     * report of that month. */
    private static void maybeIssue(QuestPlugin qp) {
        // Needs both issues and records; otherwise nothing is written.
        if (qp.issues == null || qp.records == null) return;
        try {
            // due returns the year-month to write, or null when none is due.
            String ym = qp.issues.due(qp.records.activeDays(), QuestPlugin.todayKey());
            if (ym == null) return;
            // The issue bundles that month's records with every subject's report as it stands
            // today, not as it stood in that month.
            String json = "{\"m\":\"" + ym + "\",\"issued\":\"" + QuestPlugin.todayKey() + "\","
                + "\"records\":" + qp.records.monthJson(ym) + ",\"prog\":" + qp.progReportJson()
                + ",\"en\":" + qp.enReportJson() + ",\"math\":" + qp.mathReportJson()
                + ",\"rika\":" + qp.rikaReportJson() + ",\"shakai\":" + qp.shakaiReportJson()
                + ",\"quiz\":" + qp.quizStateJson() + "}";
            qp.issues.write(ym, QuestPlugin.todayKey(), qp.records.openedIn(ym),
                qp.records.activeDays().size(), json);
        } catch (Exception e) { qp.getLogger().warning("could not make monthly issue: " + e); }
    }
    /** Teleports the player to a saved town. If the spot can't be stood in,
     * lands on the ground there; if a beacon is below, steps to a free
     * neighbouring block. */
    private static void warpTo(QuestPlugin qp, QuestPlugin.Town t) {
        World w = Bukkit.getWorld(t.world());
        Player p = Bukkit.getOnlinePlayers().stream().findFirst().orElse(null);
        // A missing world or no online player means no warp.
        if (w == null || p == null) return;
        int y = t.y();
        // If the saved block or the one above is not passable, y moves up to the ground height but
        // never below the saved y.
        if (!(w.getBlockAt(t.x(), y, t.z()).isPassable()
                && w.getBlockAt(t.x(), y + 1, t.z()).isPassable()))
            y = Math.max(t.y(), Terrain.groundY(w, t.x(), t.z(), p));
        Location dest = new Location(w, t.x() + 0.5, y, t.z() + 0.5);
        // Scans from y down 40 blocks for a beacon. The first one found makes it try the four side
        // neighbours and stops the scan.
        for (int dy = 0; dy <= 40; dy++) {   // look down for a beacon
            if (w.getBlockAt(t.x(), y - dy, t.z()).getType() == Material.BEACON) {
                for (int[] d : new int[][]{{1,0},{-1,0},{0,1},{0,-1}}) {
                    Location alt = dest.clone().add(d[0], 0, d[1]);
                    // A neighbour needs itself and the block above passable. If none qualifies,
                    // dest stays above the beacon.
                    if (alt.getBlock().isPassable()
                            && alt.clone().add(0, 1, 0).getBlock().isPassable()) { dest = alt; break; }
                }
                break;
            }
        }
        // Portal particles show at the start point before the teleport and at dest after it.
        w.spawnParticle(Particle.PORTAL, p.getLocation().add(0, 0.2, 0), 10, 0.4, 0.2, 0.4, 0.2);
        p.teleport(dest);
        w.spawnParticle(Particle.PORTAL, dest.clone().add(0, 0.2, 0), 12, 0.6, 0.2, 0.6, 0.2);
        p.playSound(dest, Sound.ENTITY_ENDERMAN_TELEPORT, 0.7f, 1.2f);
    }

    /** 覚えた地点に光と音の合図を出す。 */
    private static void markSpot(QuestPlugin qp, Location l) {
        World w = l.getWorld();
        // A location with no world gives no effect.
        if (w == null) return;
        w.spawnParticle(Particle.END_ROD, l.clone().add(0, 1, 0), 40, 0.35, 1.2, 0.35, 0.02);
        w.spawnParticle(Particle.HAPPY_VILLAGER, l.clone().add(0, 0.5, 0), 20, 0.5, 0.4, 0.5);
        w.playSound(l, Sound.BLOCK_AMETHYST_BLOCK_CHIME, 1.0f, 1.3f);
    }
    /** その教科の場所を、プレイヤーのいる世界（いなければ最初の世界）で準備する。 */
    private static void prepareCells(QuestPlugin qp, String subj) {
        // The world is that of the first online player, else the first loaded world, else nothing
        // is prepared.
        Player p = Bukkit.getOnlinePlayers().stream().findFirst().orElse(null);
        World w = p != null ? p.getWorld()
            : Bukkit.getWorlds().isEmpty() ? null : Bukkit.getWorlds().get(0);
        if (w == null) return;
        // Each site whose subject equals the normalised subject gets cellPrepare with true.
        for (String site : Sites.all())
            if (QuestPlugin.subjectOfSite(site).equals(QuestPlugin.normSubject(subj)))
                qp.cellPrepare(site, w, true);
    }
    private static String missionJson(QuestPlugin qp) {
        TreeSet<Integer> d = qp.missionDoneNow();
        // next is the lowest step 0–5 missing from done, or -1 when all six are done; done {0,1,3}
        // gives next 2.
        int next = -1; for (int s = 0; s <= 5; s++) if (!d.contains(s)) { next = s; break; }
        StringBuilder sb = new StringBuilder("{\"done\":[");
        boolean first = true; for (int s : d) { if (!first) sb.append(','); sb.append(s); first = false; }
        // ready tells, for each place, whether its town or origin exists yet.
        sb.append("],\"next\":").append(next)
          .append(",\"closed\":").append(qp.missionClosed)
          .append(",\"ready\":{\"prog\":").append(qp.progTown != null && qp.progTown.hasTown())
          .append(",\"en\":").append(qp.enTown != null && qp.enTown.hasTown())
          .append(",\"math\":").append(qp.math.villageOrigin() != null)
          .append(",\"farm\":").append(qp.farm != null && qp.farm.origin() != null)
          .append(",\"shakai\":").append(qp.shakai.mapOrigin() != null)
          .append("},\"arrived\":{");
        // arrived keys are escaped; values are written as they are.
        first = true; for (var e : qp.missionArrived.entrySet()) { if (!first) sb.append(','); sb.append('"').append(QuestPlugin.esc(e.getKey())).append("\":").append(e.getValue()); first = false; }
        // now carries the server clock in epoch milliseconds.
        sb.append("},\"now\":").append(System.currentTimeMillis()).append('}');
        return sb.toString();
    }
}
