/*
 * Serves the drill's quiz endpoints and keeps the current question's state in fields on the
 * QuestPlugin instance. handleQuiz returns a fixed set of up to five English multiple-choice
 * questions for a level. handleQuizNext draws one question for science (rika), social studies
 * (shakai), math or, by default, English, and stores the answer, level and unit key.
 * handleQuizAnswer reads and then clears those fields, so it only scores a question that
 * handleQuizNext set beforehand. It also updates unit tallies, streak, stars and a fireworks
 * celebration. Recent-question deques on the plugin reduce repeats across calls.
 */
package com.ralvilia.quest;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.bukkit.Bukkit;
import org.bukkit.Sound;
import org.bukkit.entity.Player;

/**
 * 【ドリルのアプリ部分】 ドリル（builtin:quiz）が使うエンドポイント。
 *
 * 各メソッドは QuestPlugin のインスタンスを第一引数に受け取る。
 */
final class QuizRoutes {

    private QuizRoutes() {}

    /** 英単語から5問の3択クイズを生成（?level=）。 */
    static void handleQuiz(QuestPlugin qp, HttpExchange ex) throws IOException {
        // The level defaults to 1 when the query is missing or has no level=digits.
        int lv = 1;
        String q = ex.getRequestURI().getQuery();
        if (q != null) {
            Matcher m = Pattern.compile("level=(\\d+)").matcher(q);
            if (m.find()) lv = Integer.parseInt(m.group(1));
        }
        LinkedHashMap<String, String> pool = new LinkedHashMap<>();
        // putIfAbsent keeps the first Japanese meaning when an English word appears more than once
        // in the pool.
        for (EnQuiz.Item it : EnQuiz.pool(lv, false)) pool.putIfAbsent(it.en(), it.ja());
        List<String> ens = new ArrayList<>(pool.keySet());
        // The seed depends only on the level and the pool size, so repeated calls for the same
        // pool give the same quiz. For example, level 2 with 30 words gives seed 2*7919+30 =
        // 15868.
        Random r = new Random(lv * 7919L + ens.size());
        Collections.shuffle(ens, r);
        // A pool of fewer than five words gives that many questions, and an empty pool gives "[]".
        int qn = Math.min(5, ens.size());
        StringBuilder sb = new StringBuilder("[");
        for (int i = 0; i < qn; i++) {
            String en = ens.get(i), ja = pool.get(en);
            List<String> choices = new ArrayList<>();
            choices.add(en);
            List<String> others = new ArrayList<>(pool.keySet());
            others.remove(en);
            Collections.shuffle(others, r);
            // Up to two distractors are taken from the shuffled other words, so a one-word pool
            // yields a single choice.
            for (String o : others) { if (choices.size() >= 3) break; choices.add(o); }
            Collections.shuffle(choices, r);
            sb.append(i > 0 ? "," : "").append("{\"ja\":\"").append(QuestPlugin.esc(ja)).append("\",\"answer\":\"")
                    .append(QuestPlugin.esc(en)).append("\",\"choices\":[");
            for (int j = 0; j < choices.size(); j++) sb.append(j > 0 ? "," : "").append("\"").append(QuestPlugin.esc(choices.get(j))).append("\"");
            sb.append("]}");
        }
        sb.append("]");
        QuestPlugin.respond(ex, 200, "application/json; charset=utf-8", sb.toString());
    }

    /** 1問を出題（?level=1..6, ?unit, ?subject）。答えはサーバー側に保持し handleQuizAnswer で判定。
     *  ?subject=math の間は算数問題を返す。 */
    static void handleQuizNext(QuestPlugin qp, HttpExchange ex) throws IOException {
        String q = ex.getRequestURI().getQuery();
        // With no query, paramInt parses an empty string and falls back to 0. Any level outside
        // 1..6 also becomes 0 below and is passed on as "no level".
        int lv = QuestPlugin.paramInt(q == null ? "" : q, "level", 0);
        int wantLv = (lv >= 1 && lv <= 6) ? lv : 0;
        String wantUnit = param(q, "unit");
        String wantSubject = param(q, "subject");
        // ?subject が無ければ現在の教科
        String subject = wantSubject.isEmpty() ? qp.subject : wantSubject;
        qp.currentQuizSubject = QuestPlugin.normSubject(subject);
        qp.currentQuizWantLv = wantLv;
        if ("rika".equals(subject)) {
            // 理科モード：単元指定または学年で理科問題
            int grade = (wantLv >= 1 && wantLv <= 4) ? wantLv + 2 : 0;
            // When no unit is requested, or the key is not recognised, ronly is null and the
            // question is drawn by grade instead.
            RikaQuiz.Unit ronly = wantUnit.isEmpty() ? null : RikaQuiz.unit(wantUnit);
            RikaQuiz.Q rq = drawRikaQuestion(qp, grade, ronly);
            qp.currentQuizAnswer = rq.answer();
            // The level used for stars is the unit's grade, else the mapped grade, else 4.
            qp.currentQuizLevel = ronly != null ? ronly.grade() : (grade > 0 ? grade : 4);
            // Each subject's unit field is cleared here so that handleQuizAnswer tallies only this
            // question's unit.
            qp.currentQuizWord = null;
            qp.currentQuizUnit = null;
            qp.currentQuizEnUnit = null;
            qp.currentQuizRikaUnit = rq.unitKey();
            qp.currentQuizShakaiUnit = null;
            StringBuilder sb = new StringBuilder("{\"ja\":\"").append(QuestPlugin.esc(rq.prompt())).append("\",\"choices\":[");
            List<String> ch = rq.choices();
            for (int i = 0; i < ch.size(); i++) sb.append(i > 0 ? "," : "").append('"').append(QuestPlugin.esc(ch.get(i))).append('"');
            sb.append("],\"unit\":\"").append(QuestPlugin.esc(rq.unitKey() == null ? "" : rq.unitKey())).append('"');
            QuestPlugin.respond(ex, 200, "application/json; charset=utf-8", sb.append("}").toString());
            return;
        }
        if ("shakai".equals(subject)) {
            // 社会モード：単元指定または学年で社会問題
            int grade = (wantLv >= 1 && wantLv <= 4) ? wantLv + 2 : 0;
            ShakaiQuiz.Unit sonly = wantUnit.isEmpty() ? null : ShakaiQuiz.unit(wantUnit);
            ShakaiQuiz.Q sq = drawShakaiQuestion(qp, grade, sonly);
            qp.currentQuizAnswer = sq.answer();
            qp.currentQuizLevel = sonly != null ? sonly.grade() : (grade > 0 ? grade : 4);
            qp.currentQuizWord = null;
            qp.currentQuizUnit = null;
            qp.currentQuizEnUnit = null;
            qp.currentQuizRikaUnit = null;
            qp.currentQuizShakaiUnit = sq.unitKey();
            StringBuilder sb = new StringBuilder("{\"ja\":\"").append(QuestPlugin.esc(sq.prompt())).append("\",\"choices\":[");
            List<String> ch = sq.choices();
            for (int i = 0; i < ch.size(); i++) sb.append(i > 0 ? "," : "").append('"').append(QuestPlugin.esc(ch.get(i))).append('"');
            sb.append("],\"unit\":\"").append(QuestPlugin.esc(sq.unitKey() == null ? "" : sq.unitKey())).append('"');
            QuestPlugin.respond(ex, 200, "application/json; charset=utf-8", sb.append("}").toString());
            return;
        }
        if ("math".equals(subject)) {
            // 算数モード：選んだ単元だけを出す／単元なしはレベルで出題
            MathQuiz.Unit only = wantUnit.isEmpty() ? null : MathQuiz.unit(wantUnit);
            Random mr = new Random();
            MathQuiz.Q mq = null;
            // Up to 40 draws try to avoid a prompt still in recentMathQ. If all 40 repeat, the
            // last draw is used anyway.
            for (int i = 0; i < 40; i++) {
                mq = only != null ? MathQuiz.draw(only, mr) : MathQuiz.gen(wantLv, mr);
                if (!qp.recentMathQ.contains(mq.prompt())) break;
            }
            qp.recentMathQ.addLast(mq.prompt());
            while (qp.recentMathQ.size() > QuestPlugin.MATH_RECENT) qp.recentMathQ.removeFirst();
            qp.currentQuizAnswer = mq.answer();
            // The math level is the unit's grade, else the requested level, else 3.
            qp.currentQuizLevel = only != null ? only.grade() : (wantLv >= 1 && wantLv <= 6 ? wantLv : 3);
            qp.currentQuizWord = null;
            qp.currentQuizUnit = mq.unitKey();
            qp.currentQuizEnUnit = null;
            qp.currentQuizRikaUnit = null;
            qp.currentQuizShakaiUnit = null;
            StringBuilder sb = new StringBuilder("{\"ja\":\"").append(QuestPlugin.esc(mq.prompt())).append("\",\"choices\":[");
            List<String> ch = mq.choices();
            for (int i = 0; i < ch.size(); i++) sb.append(i > 0 ? "," : "").append('"').append(QuestPlugin.esc(ch.get(i))).append('"');
            sb.append("],\"unit\":\"").append(QuestPlugin.esc(mq.unitKey() == null ? "" : mq.unitKey())).append('"');
            QuestPlugin.respond(ex, 200, "application/json; charset=utf-8", sb.append("}").toString());
            return;
        }
        LinkedHashMap<String, String> poolJa = new LinkedHashMap<>();
        LinkedHashMap<String, Integer> poolLv = new LinkedHashMap<>();
        // 単元指定（?unit=key）があり、項目があればその単元の項目だけで出題
        List<EnQuiz.Item> enPool = EnQuiz.pool(wantLv, true);
        String enUnitKey = null;
        // The unit filter applies only when the key is known and has items at this level.
        // Otherwise the whole level pool is used, enUnitKey stays null, and the response's unit is
        // empty.
        if (!wantUnit.isEmpty() && EnUnits.unit(wantUnit) != null) {
            List<EnQuiz.Item> only = EnUnits.items(wantUnit, wantLv);
            if (!only.isEmpty()) { enPool = only; enUnitKey = wantUnit; }
        }
        // put overwrites, so a duplicated English word keeps its last meaning and level here,
        // unlike the putIfAbsent in handleQuiz.
        for (EnQuiz.Item it : enPool) { poolJa.put(it.en(), it.ja()); poolLv.put(it.en(), it.level()); }
        List<String> ens = new ArrayList<>(poolJa.keySet());
        // An empty pool returns "{}" without touching the answer fields.
        if (ens.isEmpty()) { QuestPlugin.respond(ex, 200, "application/json; charset=utf-8", "{}"); return; }
        Random r = new Random();
        // 重複抑制：英単語×向き（日→英 / 英→日）を直近から外して選ぶ（
        // 使い切ったら全体へフォールバック）。向きバランスも自然に取れる。
        List<String> cand = new ArrayList<>();
        // Each word yields two candidates, the word plus a tab plus a direction. For example,
        // "apple\ten" asks for the English from the Japanese, and "apple\tja" asks the reverse.
        for (String e : ens) { cand.add(e + "\ten"); cand.add(e + "\tja"); }
        List<String> fresh = new ArrayList<>();
        for (String c : cand) if (!qp.recentEnQ.contains(c)) fresh.add(c);
        // When every candidate is recent, the choice falls back to the full candidate list.
        List<String> from = fresh.isEmpty() ? cand : fresh;
        String pick = from.get(r.nextInt(from.size()));
        qp.recentEnQ.addLast(pick);
        while (qp.recentEnQ.size() > Math.max(1, Math.min(QuestPlugin.EN_RECENT, cand.size() / 2))) qp.recentEnQ.removeFirst();
        // The word is everything before the first tab, so words are assumed to contain no tab.
        String enWord = pick.substring(0, pick.indexOf('\t'));
        boolean toEn = pick.endsWith("\ten");
        String prompt = toEn ? poolJa.get(enWord) : enWord;
        String answer = toEn ? enWord : poolJa.get(enWord);
        // 日→英：ダミーも英語、英→日：ダミーも日本語（向きで選択肢が自己解説しないように）
        List<String> others = new ArrayList<>();
        // Distractors are in the answer's language. Words that share a Japanese meaning can
        // produce equal strings, and the contains check below skips those.
        for (String o : ens) if (!o.equals(enWord)) others.add(toEn ? o : poolJa.get(o));
        Collections.shuffle(others, r);
        // ダミーは正解と同じ種類（句↔句／語↔語）を優先して選び、足りないぶんは他種類で埋める。
        boolean ansPhrase = answer.indexOf(' ') >= 0;
        // List.sort is stable, so distractors of the same kind as the answer (phrase means it
        // contains a space) come first and keep their shuffled order. For example, answer "get up"
        // puts other phrases before single words.
        others.sort((x, y) -> Boolean.compare((x.indexOf(' ') >= 0) != ansPhrase, (y.indexOf(' ') >= 0) != ansPhrase));
        List<String> choices = new ArrayList<>();
        choices.add(answer);
        // A small pool can leave fewer than three choices.
        for (String o : others) { if (choices.size() >= 3) break; if (!choices.contains(o)) choices.add(o); }
        Collections.shuffle(choices, r);
        qp.currentQuizAnswer = answer;
        qp.currentQuizLevel = poolLv.getOrDefault(enWord, 1);
        // Only vocabulary words are stored, in lower case, for enWordAdd on a correct answer.
        qp.currentQuizWord = Vocab.isVocab(enWord) ? enWord.toLowerCase() : null;
        qp.currentQuizEnWord = enWord;
        qp.currentQuizUnit = null;
        qp.currentQuizRikaUnit = null;
        qp.currentQuizShakaiUnit = null;
        // The tally unit comes from classify even when no unit was requested.
        qp.currentQuizEnUnit = EnUnits.classify(enWord);
        StringBuilder sb = new StringBuilder("{\"ja\":\"").append(QuestPlugin.esc(prompt))
            .append("\",\"dir\":\"").append(toEn ? "ja2en" : "en2ja").append("\",\"choices\":[");
        for (int i = 0; i < choices.size(); i++) sb.append(i > 0 ? "," : "").append('"').append(QuestPlugin.esc(choices.get(i))).append('"');
        // 単元指定中はその単元キーを返す（算数と同じ仕組み）
        sb.append("],\"unit\":\"").append(QuestPlugin.esc(enUnitKey == null ? "" : enUnitKey)).append("\"}");
        QuestPlugin.respond(ex, 200, "application/json; charset=utf-8", sb.toString());
    }

    /** 答え判定＋スター（＋連続正解）付与。連続正解が10の倍数で花火。 */
    static void handleQuizAnswer(QuestPlugin qp, HttpExchange ex) throws IOException {
        // The request body is the chosen choice text, trimmed and then compared exactly with the
        // stored answer.
        String chosen = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).trim();
        String ans = qp.currentQuizAnswer;
        String word = qp.currentQuizWord;
        String unit = qp.currentQuizUnit;
        String runit = qp.currentQuizRikaUnit;
        String sunit = qp.currentQuizShakaiUnit;
        String eunit = qp.currentQuizEnUnit, eword = qp.currentQuizEnWord;
        // All question fields are cleared before judging. A second answer to the same question
        // then finds ans null, is judged wrong and resets the streak.
        qp.currentQuizAnswer = null; qp.currentQuizWord = null; qp.currentQuizUnit = null; qp.currentQuizRikaUnit = null; qp.currentQuizShakaiUnit = null; qp.currentQuizEnUnit = null; qp.currentQuizEnWord = null;
        boolean correct = ans != null && ans.equals(chosen);
        int gained = 0; int unlocked = 0; boolean fireworks = false;
        // The answered counter also rises when no question was pending.
        qp.quizAnswered++;
        // 出題済みの問題に答えたら、教科ごとのドリルレベルを記録
        if (ans != null) qp.drillLevels.put(qp.currentQuizSubject, qp.currentQuizWantLv);
        // 単元別タリー（解答数／正解数）
        if (unit != null) { bumpUnit(qp, qp.mathUnits, unit, correct); qp.saveMathUnits(); }
        if (runit != null) { bumpUnit(qp, qp.rikaUnits, runit, correct); qp.saveRikaUnits(); }
        if (sunit != null) { bumpUnit(qp, qp.shakaiUnits, sunit, correct); qp.saveShakaiUnits(); }
        if (eunit != null) { bumpUnit(qp, qp.enUnits, eunit, correct); qp.saveEnUnits(); }
        // 英語単元：正解した語を単元ごとの「正解済み集合」に追加。
        // 単元の全語を累計1問以上正解＝コンプ。
        boolean enUnitJustDone = false;
        if (correct && eunit != null && eword != null) {
            LinkedHashSet<String> set = qp.enDone.computeIfAbsent(eunit, k -> new LinkedHashSet<>());
            // add returns false for a word already done. In that case there is no save and no
            // completion check, so enUnitDone is true only on the answer that completes the unit.
            if (set.add(eword)) {
                qp.saveEnDone();
                // Levels of 0 or below are passed as 0.
                enUnitJustDone = enUnitDone(qp, eunit, qp.currentQuizLevel > 0 ? qp.currentQuizLevel : 0);
            }
        }
        if (correct) {
            qp.quizCorrect++;
            qp.quizStreak++;
            if (qp.quizStreak > qp.quizBest) qp.quizBest = qp.quizStreak;
            if (word != null) qp.enWordAdd(word);
            int base = QuestPlugin.quizStarBase(qp.currentQuizLevel);
            // Every fifth consecutive correct answer doubles the stars. For example, base 2 at
            // streak 10 gives 4.
            gained = base + (qp.quizStreak % 5 == 0 ? base : 0); // 5連続ごとにボーナス
            qp.award("drill", qp.subject, qp.currentQuizLevel, gained);
            if (qp.quizStreak % 10 == 0) {
                fireworks = true;
                // The burst size is 4 plus one per ten-streak, capped at 9. Streak 10 gives 5,
                // streak 20 gives 6, and streak 50 or more gives 9.
                quizFireworks(qp, Math.min(4 + qp.quizStreak / 10, 9), qp.quizStreak);
            }
            // The total before this answer is found by subtracting gained from quizStars as it
            // stands after award.
            int prevStars = qp.quizStars - gained;
            // unlocked ends as the last threshold in array order that this answer crossed, or 0 if
            // none was crossed.
            for (int t : QuestPlugin.QUIZ_UNLOCK_STARS) if (qp.quizStars >= t && prevStars < t) unlocked = t;
        } else {
            qp.quizStreak = 0;
        }
        qp.saveQuiz();
        QuestPlugin.respond(ex, 200, "application/json; charset=utf-8",
            "{\"correct\":" + correct + ",\"answer\":\"" + QuestPlugin.esc(ans == null ? "" : ans)
            + "\",\"stars\":" + qp.quizStars + ",\"streak\":" + qp.quizStreak + ",\"best\":" + qp.quizBest
            + ",\"gained\":" + gained + ",\"fireworks\":" + fireworks + ",\"unlocked\":" + unlocked
            + ",\"word\":\"" + QuestPlugin.esc(correct && word != null ? word : "") + "\""
            + ",\"answered\":" + qp.quizAnswered + ",\"correctCount\":" + qp.quizCorrect
            + ",\"enUnitDone\":" + enUnitJustDone + "}");
    }

    /** クイズの状態スナップショットを返す。 */
    static void handleQuizState(QuestPlugin qp, HttpExchange ex) throws IOException {
        QuestPlugin.respond(ex, 200, "application/json; charset=utf-8", qp.quizStateJson());
    }

    private static void bumpUnit(QuestPlugin qp, Map<String, QuestPlugin.UnitStat> m, String key, boolean correct) {
        // A missing unit starts at 0 answered and 0 correct. The stat object is mutated in place
        // and the caller saves it.
        QuestPlugin.UnitStat s = m.computeIfAbsent(key, k -> new QuestPlugin.UnitStat(0, 0));
        s.answered++;
        if (correct) s.correct++;
    }

    /** クエリから単元キー（[A-Za-z0-9-]の短いトークン）を安全に取り出す。 */
    private static String param(String qs, String key) {
        if (qs == null) return "";
        // The key must start the query or follow "&", so "subunit=" does not match "unit". The
        // value stops at the first character outside [A-Za-z0-9-] and at 40 characters.
        Matcher m = Pattern.compile("(?:^|&)" + key + "=([A-Za-z0-9-]{1,40})").matcher(qs);
        return m.find() ? m.group(1) : "";
    }
    private static RikaQuiz.Q drawRikaQuestion(QuestPlugin qp, int grade, RikaQuiz.Unit only) {
        Random r = new Random();
        RikaQuiz.Q q = null;
        // This uses the same 40-attempt repeat avoidance as math, against recentRikaQ.
        for (int i = 0; i < 40; i++) {
            q = only != null ? RikaQuiz.draw(only, r) : RikaQuiz.gen(grade, r);
            if (!qp.recentRikaQ.contains(q.prompt())) break;
        }
        // The prompt is recorded and the deque is trimmed to RIKA_RECENT entries.
        if (q != null) { qp.recentRikaQ.addLast(q.prompt()); while (qp.recentRikaQ.size() > QuestPlugin.RIKA_RECENT) qp.recentRikaQ.removeFirst(); }
        return q;
    }

    private static ShakaiQuiz.Q drawShakaiQuestion(QuestPlugin qp, int grade, ShakaiQuiz.Unit only) {
        Random r = new Random();
        ShakaiQuiz.Q q = null;
        // This mirrors drawRikaQuestion, using ShakaiQuiz and recentShakaiQuiz's own deque,
        // recentShakaiQ.
        for (int i = 0; i < 40; i++) {
            q = only != null ? ShakaiQuiz.draw(only, r) : ShakaiQuiz.gen(grade, r);
            if (!qp.recentShakaiQ.contains(q.prompt())) break;
        }
        if (q != null) { qp.recentShakaiQ.addLast(q.prompt()); while (qp.recentShakaiQ.size() > QuestPlugin.SHAKAI_RECENT) qp.recentShakaiQ.removeFirst(); }
        return q;
    }

    /** 英語単元がコンプしたか＝その単元（level 分）の全単語を累計1問以上正解済み。
     *  対象の語がなければコンプ扱いにしない。 */
    private static boolean enUnitDone(QuestPlugin qp, String unitKey, int level) {
        // A unit with no items at this level never counts as complete.
        List<EnQuiz.Item> items = EnUnits.items(unitKey, level);
        if (items.isEmpty()) return false;
        // An empty default set means a unit with no correct words fails on its first item.
        Set<String> got = qp.enDone.getOrDefault(unitKey, new LinkedHashSet<>());
        for (EnQuiz.Item it : items) if (!got.contains(it.en())) return false;
        return true;
    }

    /** 連続正解のお祝い：タイトル表示とカウントダウンの後、burst 発の花火ショー。 */
    private static void quizFireworks(QuestPlugin qp, int burst, int streak) {
        // The body runs through qp.schedule and celebrates for the first online player only.
        qp.schedule(() -> {
            Player p = Bukkit.getOnlinePlayers().stream().findFirst().orElse(null);
            if (p == null) return; // オンラインのプレイヤーがいなければ何もしない
            // The title fades in over 3 ticks, stays for 60 and fades out over 10.
            p.sendTitle("🎉 " + streak + "れんぞく せいかい！", "ごほうびの 大はなび！ みててね！", 3, 60, 10);
            p.playSound(p.getLocation(), Sound.BLOCK_NOTE_BLOCK_PLING, 1f, 1f);
            // The countdown runs 5 to 1 at 60, 80, 100, 120 and 140 ticks, one second apart. Pitch
            // rises from 0.7 to 0.7+4*0.16 = 1.34.
            for (int cd = 5; cd >= 1; cd--) {
                // A copy is needed because the lambda can capture only an effectively final value.
                int nn = cd;
                qp.getServer().getScheduler().runTaskLater(qp, () -> {
                    // The step is skipped if the player is no longer valid, for example after
                    // logging out.
                    if (!p.isValid()) return;
                    p.sendTitle("§e" + nn, nn == 1 ? "GO!" : "", 0, 22, 5);
                    p.playSound(p.getLocation(), Sound.BLOCK_NOTE_BLOCK_PLING, 1f, 0.7f + (5 - nn) * 0.16f);
                }, 60L + (5 - cd) * 20L);
            }
            // The show starts at 168 ticks, 28 ticks after the final "1" title.
            qp.getServer().getScheduler().runTaskLater(qp, () -> qp.quizFireworkShow(burst), 168L);
        });
    }
}
