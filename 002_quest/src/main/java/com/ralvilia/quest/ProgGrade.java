/*
 * Grades a learner's program by comparing the Build it produced with the expected Build, and
 * returns a Result holding pass or fail, a child-friendly message, counts of missing and extra
 * items, and a kind tag. judge calls judgeShape first, which checks mobs, collisions, random-based
 * tasks, move-only tasks, and then the block layout. Layout is checked by shape normalization,
 * shift detection and position set differences. judge then loosens material mismatches for levers,
 * torches and buttons, and compares handed-over items. Separate helpers walk the command tree,
 * including loop and else bodies, to check required or forbidden commands and to hint about slot
 * use. Everything is static and keeps no state between calls.
 */
package com.ralvilia.quest;

import com.ralvilia.quest.ProgIR.Build;
import com.ralvilia.quest.ProgIR.Cmd;
import com.ralvilia.quest.ProgIR.Spawn;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.function.Consumer;

/**
 * もんだい判定: プログラムの こたえと 正解を 比べて やさしい メッセージを かえす。
 */
public final class ProgGrade {
    private ProgGrade() {}

    /**
     * The kind tag is "", "none", "count", "place" or "material"; judge only acts on "material",
     * which is the one case where it may overturn a failure.
     */
    record Result(boolean ok, String message, int missing, int extra, String kind) {
        /**
         * Results built this way get an empty kind, so judge never relaxes them as material
         * mismatches.
         */
        Result(boolean ok, String message, int missing, int extra) { this(ok, message, missing, extra, ""); }
    }

    // --- 道具しばり: コマンド名の有無で見るだけ。

    /**
     * スロット 1 以外にだけ ブロックを設定していて「スロットを ゆうこうにする」を使っていない時の注意。
     * あてはまらなければ null。
     */
    static String slotNote(List<Cmd> prog, Collection<List<Cmd>> funcs, int level) {
        Set<Integer> set = new TreeSet<>();
        // A one-element array stands in for a boolean that the anonymous class below can modify.
        boolean[] act = {false};
        // An anonymous class is used instead of a lambda because accept calls itself to descend
        // into nested bodies.
        Consumer<List<Cmd>> walk = new Consumer<>() {
            public void accept(List<Cmd> l) {
                for (Cmd c : l) {
                    if (c.op().equals("activateSlot")) act[0] = true;
                    // Only slot values that are Numbers are recorded; a setBlock with any other
                    // slot value is ignored.
                    if (c.op().equals("setBlock") && c.a.get("slot") instanceof Number n) set.add(n.intValue());
                    accept(c.body()); accept(c.elseBody());
                }
            }
        };
        walk.accept(prog);
        for (List<Cmd> f : funcs) walk.accept(f);
        // The note appears only if no activateSlot is found anywhere, at least one slot was set,
        // and none of those slots is 1. For example, slots {2,3} give the note, while {1,2} give
        // null.
        if (!act[0] && !set.isEmpty() && !set.contains(1))
            return "エージェントが ｜手《て》に ｜持《も》つのは 1｜番《ばん》の スロットです。"
                + "「スロット 1｜番《ばん》に ｜設定《せってい》」に しましょう"
                + (level >= 3 ? "（ほかの ｜番号《ばんごう》を ｜使《つか》う ときは「スロット ◯｜番《ばん》を ｜有効《ゆうこう》に する」も ｜使《つか》います）" : "");
        return null;
    }

    /** ツリーに その おしごとの コマンドが あるか。「くりかえしN」は N 重ねたか を見る。 */
    public static boolean uses(List<Cmd> prog, String op) {
        // For "repeat2", substring(6) is "2", so the check passes when repeats nest at least two
        // deep. Plain "repeat" has length 6 and falls through to a normal name search.
        if (op.startsWith("repeat") && op.length() > 6)
            return repeatDepth(prog) >= Integer.parseInt(op.substring(6));
        for (Cmd c : prog)
            if (c.op().equals(op) || uses(c.body(), op) || uses(c.elseBody(), op))
                return true;
        return false;
    }

    /**
     * Returns the deepest nesting of repeat commands; other commands, such as if, pass their inner
     * depth through unchanged. For example, repeat{ if{ repeat{} } } gives 2.
     */
    private static int repeatDepth(List<Cmd> prog) {
        int max = 0;
        for (Cmd c : prog) {
            int in = Math.max(repeatDepth(c.body()), repeatDepth(c.elseBody()));
            max = Math.max(max, c.op().equals("repeat") ? in + 1 : in);
        }
        return max;
    }

    /** しばり違反なら やさしい ひとことメッセージ、OK なら null。 */
    static String toolCheck(List<Cmd> prog, List<String> needs, List<String> avoids) {
        // Required commands are checked before forbidden ones, and only the first violation is
        // reported.
        for (String op : needs)
            if (!uses(prog, op))
                return "できています！ でも この もんだいは 「" + toolName(op) + "」を つかって やってみよう";
        for (String op : avoids)
            if (uses(prog, op))
                return "できています！ でも この もんだいは 「" + toolName(op) + "」を つかわずに やってみよう";
        return null;
    }

    /** メッセージ用 ことば。 */
    private static String toolName(String op) {
        return switch (op) {
            case "repeat" -> "くりかえし";
            case "repeat2" -> "くりかえしの 中に くりかえし";
            case "repeat3" -> "くりかえしを 3つ かさねる";
            case "while" -> "〜のあいだ くりかえす";
            case "if" -> "もし〜なら";
            case "setVar" -> "へんすう";
            case "changeVar" -> "へんすうを ふやす";
            case "move" -> "いどう"; case "place" -> "おく"; case "placeAt" -> "ざひょうに おく";
            case "fill" -> "まとめて うめる"; case "destroy" -> "はかい";
            case "spawn" -> "生きものを だす"; case "call" -> "まとまりを よぶ";
            case "activateSlot" -> "スロットを ゆうこうにする";
            // Any op not listed is shown by its raw name.
            default -> op;
        };
    }

    static Result judge(Build want, Build got) { return judge(want, got, true); }

    /**
     * 自由作品モード: 正解なしで、おいた数と 生きものの数だけを 伝える。
     */
    static Result judgeFree(Build got) {
        String mobs = got.spawns.isEmpty() ? ""
            : "／｜生《い》きもの " + got.spawns.size() + " ひき";
        // Counts blocks beyond the baseline; if blocks were removed this is negative, and the
        // message clamps it to 0. Free-mode results always have ok=false.
        int n = got.blocks.size() - got.baseline.size();
        return new Result(false, n <= 0 && got.spawns.isEmpty()
            ? "｜動《うご》きました。ブロックを ｜持《も》って「おく」と、｜作《つく》れます"
            : "▶ " + Math.max(0, n) + " こ ｜置《お》きました" + mobs + "。よければ 💾 で ｜保存《ほぞん》しよう", 0, 0);
    }

    /** 地面には 置けない ことの 説明。 */
    static Result groundNote() {
        return new Result(false, "｜地面《じめん》には ｜置《お》けません。まず ｜動《うご》いて、<b>さっきまで いた ところ</b>に ｜置《お》こう "
            + "（｜上《うえ》→｜下《した》、｜前《まえ》→｜後《うし》ろ、｜右《みぎ》→｜左《ひだり》…）", 0, 0);
    }

    /** 正解と 結果を 比べる。anywhere=true なら 位置が ずれていても 形が 同じなら OK。 */
    static Result judge(Build want, Build got, boolean anywhere) {
        // The material relaxation and the given-item check both run after the shape verdict, so
        // they can only turn a "material" failure into a pass, or a pass into a failure.
        Result r = judgeShape(want, got, anywhere);
        // しゅるいだけ 違う時、レバー・レッドストーントーチ・ボタンは 状態の違いを 無視して 形が 合えば OK
        if (!r.ok() && "material".equals(r.kind())
                && sameShape(attachFree(want.blocks), attachFree(got.blocks))) {
            r = new Result(true, "✨ できた！", 0, 0);
        }
        // わたす物が 決まっていれば 種類ごとの 数を 比べる
        if (r.ok() && !want.given.isEmpty()) {
            Map<String, Integer> w = new TreeMap<>();
            Map<String, Integer> g = new TreeMap<>();
            for (String s : want.given) w.merge(s, 1, Integer::sum);
            for (String s : got.given) g.merge(s, 1, Integer::sum);
            if (!w.equals(g)) return new Result(false, got.given.isEmpty()
                ? "｜形《かたち》は ｜合《あ》っています！ ｜最後《さいご》に ｜拾《ひろ》って、｜前《まえ》へ ｜落《お》として ｜渡《わた》そう"
                : "｜形《かたち》は ｜合《あ》っています！ ｜渡《わた》した ｜物《もの》が ｜違《ちが》います（｜拾《ひろ》う ｜物《もの》を ｜確《たし》かめよう）", 0, 0, "material");
        }
        return r;
    }

    private static Result judgeShape(Build want, Build got, boolean anywhere) {
        // 生きものが かかわる時は 先に 生きものを 比べる
        if (!want.spawns.isEmpty() || !got.spawns.isEmpty()) {
            Result s = judgeSpawns(want, got);
            if (s != null) return s;
            if (want.blocks.isEmpty()) return new Result(true, "✨ できた！", 0, 0);
        }
        // A collision fails the task only when the result also differs from the expected one.
        if (got.bumped > 0 && !sameResult(want, got))
            return new Result(false, "🚧 なにかに ぶつかって、そこで ｜止《と》まりました。ぶつからない ｜道《みち》を ｜通《とお》ろう", 0, 0);
        if (want.random || got.random) return judgeRandom(want, got);

        // A task counts as move-only when its block positions equal its baseline. It is then
        // judged only by end position (ex, ey, ez) and facing (fx, fz).
        if (builtNothing(want)) { // 置かずに うごくだけの こたえ
            if (!builtNothing(got))
                return new Result(false, "ブロックは おかなくて だいじょうぶです。うごくだけで OK！", 0, got.blocks.size() - got.baseline.size());
            boolean here = want.ex == got.ex && want.ey == got.ey && want.ez == got.ez;
            boolean face = want.fx == got.fx && want.fz == got.fz;
            if (here && face) return new Result(true, "✨ できた！", 0, 0);
            if (here) return new Result(false, "ばしょは あっています！ むきが ちがいます", 0, 0);
            return new Result(false, "ゴールまで とどいていません。もう すこし！", 0, 0);
        }

        // Shapes are compared after shifting both to their minimum corner, so position does not
        // matter but materials do.
        if (anywhere && !got.blocks.isEmpty() && sameShape(want.blocks, got.blocks)) // 位置を問わず 形が一致
            return new Result(true, "✨ できた！", 0, 0);

        if (builtNothing(got)) // まだ なにも おいていない
            return new Result(false, "まだ 1つも ｜置《お》いていません。ブロックを ｜持《も》って「おく」を ｜使《つか》おう",
                want.blocks.size() - want.baseline.size(), 0, "none");

        if (want.blocks.equals(got.blocks)) return new Result(true, "✨ できた！", 0, 0);

        // miss and extra compare positions only; material differences at shared positions show up
        // later as the "material" case.
        Set<String> miss = new LinkedHashSet<>(want.blocks.keySet());
        miss.removeAll(got.blocks.keySet());
        Set<String> extra = new LinkedHashSet<>(got.blocks.keySet());
        extra.removeAll(want.blocks.keySet());

        // 同じ形が そっくり 別の位置にある
        if (miss.size() == want.blocks.size() && extra.size() == got.blocks.size()
                && want.blocks.size() == got.blocks.size() && shifted(want, got))
            return new Result(false, "形は あっています！ おく ばしょが ずれています — さいしょに どこまで すすむ？",
                miss.size(), extra.size(), "place");

        // 位置は ぜんぶ 合っていて 材料だけ 違う
        if (miss.isEmpty() && extra.isEmpty())
            return new Result(false, "ばしょは ぜんぶ あっています！ ブロックの しゅるいが ちがいます",
                0, 0, "material");

        // Past this point some positions are missing and some are extra, but they are not a clean
        // shift of each other.
        if (extra.isEmpty()) return new Result(false, "あと " + miss.size() + " こ たりません", miss.size(), 0, "count");
        if (miss.isEmpty()) return new Result(false, extra.size() + " こ おおいです", 0, extra.size(), "count");
        return new Result(false, "たりないのが " + miss.size() + " こ、よぶんなのが " + extra.size() + " こ あります",
            miss.size(), extra.size(), "count");
    }

    /** ランダムを つかう もんだいは 置いた ブロックの 種類ごとの 数で 比べる。 */
    private static Result judgeRandom(Build want, Build got) {
        if (want.random && !got.random)
            return new Result(false, "できています！ でも この もんだいは 「ランダムな すうじ」を つかって やってみよう", 0, 0);
        // Random tasks compare the number of placed blocks per type, not their positions.
        Map<String, Integer> w = want.placed, g = got.placed;
        if (w.equals(g)) return new Result(true, "✨ できた！", 0, 0);
        int wn = w.values().stream().mapToInt(Integer::intValue).sum();
        int gn = g.values().stream().mapToInt(Integer::intValue).sum();
        // When nothing was placed, every expected block is reported as missing.
        if (gn == 0) return new Result(false, "まだ 1つも ｜置《お》いていません。ブロックを ｜持《も》って「おく」を ｜使《つか》おう", wn, 0);
        if (wn == gn) return new Result(false, "かずは あっています！ ブロックの しゅるいが ちがいます", 0, 0);
        return gn < wn
            ? new Result(false, "あと " + (wn - gn) + " こ たりません", wn - gn, 0)
            : new Result(false, (gn - wn) + " こ おおいです", 0, gn - wn);
    }

    /**
     * Compares positions only; a block whose material changed on a baseline position still counts
     * as "nothing built".
     */
    private static boolean builtNothing(Build b) { return b.blocks.keySet().equals(b.baseline.keySet()); }

    /** ブロックが 同じで、置かない もんだいなら 位置と 向きも 同じか。 */
    private static boolean sameResult(Build want, Build got) {
        if (!want.blocks.equals(got.blocks)) return false;
        // Position and facing matter only for move-only tasks.
        return !builtNothing(want)
            || want.ex == got.ex && want.ey == got.ey && want.ez == got.ez && want.fx == got.fx && want.fz == got.fz;
    }

    /** 生きものの 比較 (種類ごとの数)。null なら 呼び出し側の ブロック判定へ 進む。 */
    private static Result judgeSpawns(Build want, Build got) {
        Map<String, Integer> w = countMobs(want), g = countMobs(got);
        // null tells judgeShape to go on with the block checks.
        if (w.equals(g)) return null;
        int wn = w.values().stream().mapToInt(Integer::intValue).sum();
        int gn = g.values().stream().mapToInt(Integer::intValue).sum();
        if (gn == 0) return new Result(false, "まだ ｜生《い》きものが いません。「｜生《い》きものを だす」を ｜使《つか》おう", wn, 0);
        if (wn == gn) return new Result(false, "｜数《かず》は ｜合《あ》っています！ ｜違《ちが》う ｜生《い》きものが ｜混《ま》ざっています", 0, 0);
        return gn < wn
            ? new Result(false, "あと " + (wn - gn) + " ひき たりません", wn - gn, 0)
            : new Result(false, (gn - wn) + " ひき おおいです", 0, gn - wn);
    }

    /** 生きものを 種類→数 に まとめる。 */
    private static Map<String, Integer> countMobs(Build b) {
        Map<String, Integer> out = new LinkedHashMap<>();
        for (Spawn s : b.spawns) out.merge(s.mob(), 1, Integer::sum);
        return out;
    }

    /** レバー・レッドストーントーチ・ボタンは 状態を 除いた ブロック名だけに する。 */
    private static Map<String, String> attachFree(Map<String, String> m) {
        Map<String, String> out = new LinkedHashMap<>();
        for (Map.Entry<String, String> e : m.entrySet()) {
            // Levers, redstone torches and buttons are compared by the name ProgIR.matName
            // returns; every other block keeps its full value.
            String n = ProgIR.matName(e.getValue());
            boolean loose = "LEVER".equals(n) || "REDSTONE_TORCH".equals(n) || n.endsWith("_BUTTON");
            out.put(e.getKey(), loose ? n : e.getValue());
        }
        return out;
    }

    private static boolean sameShape(Map<String, String> a, Map<String, String> b) {
        return normalize(a).equals(normalize(b));
    }

    private static Map<String, String> normalize(Map<String, String> blocks) {
        // Keys have the form "x,y,z". Each axis is shifted by its minimum: {"5,2,7","6,2,7"}
        // becomes {"0,0,0","1,0,0"}. An empty map stays empty.
        int mx = Integer.MAX_VALUE, my = Integer.MAX_VALUE, mz = Integer.MAX_VALUE;
        for (String k : blocks.keySet()) {
            String[] p = k.split(",");
            mx = Math.min(mx, Integer.parseInt(p[0]));
            my = Math.min(my, Integer.parseInt(p[1]));
            mz = Math.min(mz, Integer.parseInt(p[2]));
        }
        Map<String, String> out = new LinkedHashMap<>();
        for (Map.Entry<String, String> e : blocks.entrySet()) {
            String[] p = e.getKey().split(",");
            out.put((Integer.parseInt(p[0]) - mx) + "," + (Integer.parseInt(p[1]) - my) + "," + (Integer.parseInt(p[2]) - mz),
                e.getValue());
        }
        return out;
    }

    private static boolean shifted(Build want, Build got) {
        // The offset is taken from the first entry of each map, so the result depends on iteration
        // order lining up corresponding blocks. For example, want "1,0,0" and got "3,0,1" give an
        // offset of (2,0,1).
        int[] w = first(want.blocks), g = first(got.blocks);
        if (w == null || g == null) return false;
        int dx = g[0] - w[0], dy = g[1] - w[1], dz = g[2] - w[2];
        // A zero offset is not treated as a shift.
        if (dx == 0 && dy == 0 && dz == 0) return false;
        Map<String, String> moved = new LinkedHashMap<>();
        for (Map.Entry<String, String> e : want.blocks.entrySet()) {
            String[] p = e.getKey().split(",");
            moved.put((Integer.parseInt(p[0]) + dx) + "," + (Integer.parseInt(p[1]) + dy) + "," + (Integer.parseInt(p[2]) + dz),
                e.getValue());
        }
        // Materials must also match after the move.
        return moved.equals(got.blocks);
    }

    private static int[] first(Map<String, String> blocks) {
        // Returns the coordinates of the first key in iteration order, or null for an empty map.
        for (String k : blocks.keySet()) {
            String[] p = k.split(",");
            return new int[] { Integer.parseInt(p[0]), Integer.parseInt(p[1]), Integer.parseInt(p[2]) };
        }
        return null;
    }

}
