/*
 * Converts a program held as ProgIR commands (a main body, named functions and chat-command
 * bodies) into MakeCode-style JavaScript text, plus a list of notes on things that could not be
 * carried over as-is. toJs builds a fresh instance and first walks every body to collect variable
 * names, which it declares up front. It then writes the function definitions, the main body and
 * each non-empty chat-command body in map order. Writing is recursive: emit hands each command to
 * one, which appends indented lines to the shared buffer and recurses into nested bodies with one
 * more indent and one more nesting depth. Notes are deduplicated, and block names that cannot be
 * used as identifiers are gathered in badBlocks and summarised once at the end.
 */
package com.ralvilia.quest;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;

/**
 * ProgIR の 命令列を MakeCode 向けの JavaScript に 変換する。
 * 変換できない 物や AIチューターが 読めない 物は notes に 注釈として 残す。
 */
public final class ProgJs {

    /**
     * The js text always ends in exactly one newline, because toJs strips trailing whitespace and
     * then appends one.
     */
    public record Out(String js, List<String> notes) {}

    /**
     * One buffer receives everything; the functions, main and chat-command sections are appended
     * to it in turn.
     */
    private final StringBuilder sb = new StringBuilder();
    private final List<String> notes = new ArrayList<>();
    /**
     * Insertion order is kept, so the let declarations follow first sighting: function bodies
     * first, then chat-command bodies, then main.
     */
    private final LinkedHashSet<String> vars = new LinkedHashSet<>();
    /** そのまま 識別子に できなかった ブロック名（注釈用）。 */
    private final LinkedHashSet<String> badBlocks = new LinkedHashSet<>();

    /**
     * Each conversion gets its own instance, so the buffer, notes, vars and badBlocks always start
     * empty.
     */
    private ProgJs() {}

    public static Out toJs(List<ProgIR.Cmd> main, Map<String, List<ProgIR.Cmd>> funcs) {
        // With an empty hats map, no chat-command section and no entry-count note are produced.
        return toJs(main, funcs, Map.of());
    }

    /** @param hats チャットコマンドの 入口ごとの 本文 */
    public static Out toJs(List<ProgIR.Cmd> main, Map<String, List<ProgIR.Cmd>> funcs,
            Map<String, List<ProgIR.Cmd>> hats) {
        ProgJs j = new ProgJs();
        // Variables must be known before any line is written, because their declarations come
        // first in the output.
        if (funcs != null) for (List<ProgIR.Cmd> f : funcs.values()) j.collectVars(f);
        if (hats != null) for (List<ProgIR.Cmd> h : hats.values()) j.collectVars(h);
        j.collectVars(main);
        // Each variable is declared with 0, whatever value it is first given.
        for (String v : j.vars) j.sb.append("let ").append(v).append(" = 0\n");
        if (!j.vars.isEmpty()) j.sb.append('\n');

        // 関数 定義
        if (funcs != null) {
            for (Map.Entry<String, List<ProgIR.Cmd>> e : funcs.entrySet()) {
                // The function name goes through ident, as call sites do, so a key such as "my
                // func" is both defined and called as my_func.
                j.sb.append("function ").append(ident(e.getKey())).append("() {\n");
                // Function bodies start at indent 1 but depth 0, so the first loop counter inside
                // them is still i.
                j.emit(e.getValue(), 1, 0);
                j.sb.append("}\n\n");
            }
        }
        // はじまりの 命令
        j.emit(main, 0, 0);
        // チャットコマンド：main の後ろに コメント付きで 追記
        if (hats != null && !hats.isEmpty()) {
            // With two or more entries, the notes warn that JavaScript runs them joined as one
            // script.
            if (hats.size() > 1) j.note("チャットコマンドの ｜入口《いりぐち》が "
                    + hats.size() + " つ あります——JavaScript では <b>つなげて1本</b>になります");
            for (Map.Entry<String, List<ProgIR.Cmd>> e : hats.entrySet()) {
                if (e.getValue().isEmpty()) continue;
                // A blank separator line is added only when some text is already in the buffer.
                if (j.sb.length() > 0) j.sb.append('\n');
                j.sb.append("// 💬 チャットコマンド \"").append(e.getKey()).append("\"\n");
                j.emit(e.getValue(), 0, 0);
            }
        }
        if (!j.badBlocks.isEmpty()) {
            // At most the first three names are listed, in the order they were met; with five
            // names, three are shown followed by " ほか".
            List<String> few = new ArrayList<>(j.badBlocks)
                    .subList(0, Math.min(3, j.badBlocks.size()));
            j.note("MakeCode に ない ｜材料《ざいりょう》が " + j.badBlocks.size()
                    + " ｜種類《しゅるい》 あります（｜手《て》で ｜建《た》てた ものを ｜取《と》りこんだ プログラムです）。"
                    + "｜貼《は》る ｜前《まえ》に ｜選《えら》び ｜直《なお》してください: "
                    + String.join("／", few) + (j.badBlocks.size() > few.size() ? " ほか" : ""));
        }
        return new Out(j.sb.toString().stripTrailing() + "\n", j.notes);
    }

    // 変数 収集（setVar/changeVar の name・条件の left）
    private void collectVars(List<ProgIR.Cmd> cs) {
        for (ProgIR.Cmd c : cs) {
            // The name is read for every command but is only used as a variable for setVar and
            // changeVar.
            String n = str(c, "name");
            if (("setVar".equals(c.op()) || "changeVar".equals(c.op()))
                    && n != null) vars.add(ident(n));
            condVars(c.a.get("cond"));
            // body() and elseBody() are iterated directly, so both must be non-null lists, even
            // for commands with no nesting.
            collectVars(c.body());
            collectVars(c.elseBody());
        }
    }
    private void condVars(Object o) {
        if (o instanceof Map<?, ?> m) {
            // and, or and not are checked in that order, and each branch returns, so a map holding
            // both and and or only visits and.
            if (m.get("and") instanceof List<?> l) { for (Object x : l) condVars(x); return; }
            if (m.get("or") instanceof List<?> l) { for (Object x : l) condVars(x); return; }
            if (m.containsKey("not")) { condVars(m.get("not")); return; }
            Object left = m.get("left");
            // A map on the left, such as a block inspection, is not a variable.
            if (left instanceof Map) return;
            // The left side counts as a variable only when it looks like a bare name: "count" and
            // "a1" qualify, while "3", "x+1" and "a b" do not.
            if (left != null && String.valueOf(left).matches("[^0-9+\\-*/%()\\s][^+\\-*/%()\\s]*"))
                vars.add(ident(String.valueOf(left)));
        }
    }

    // 命令 → 行（ind=インデント, depth=入れ子の 深さ）
    private void emit(List<ProgIR.Cmd> cs, int ind, int depth) { for (ProgIR.Cmd c : cs) one(c, ind, depth); }

    private void one(ProgIR.Cmd c, int ind, int depth) {
        switch (c.op()) {
            case "teleportHome" -> line(ind, "agent.teleportToPlayer()");

            // The count defaults to 1 and is truncated, so 2.7 becomes agent.move(FORWARD, 2).
            case "move" -> line(ind, "agent.move(" + dir(c) + ", " + num(c.a.get("n"), 1) + ")");
            // Any direction other than "left", including a missing one, becomes RIGHT_TURN.
            case "turn" -> line(ind, "agent.turn(" + ("left".equals(str(c, "dir")) ? "LEFT_TURN" : "RIGHT_TURN") + ")");
            case "place" -> line(ind, "agent.place(" + dir(c) + ")");
            case "destroy" -> line(ind, "agent.destroy(" + dir(c) + ")");
            case "till" -> line(ind, "agent.till(" + dir(c) + ")");
            case "collect" -> line(ind, "agent.collect(" + block(c) + ")");
            case "dropAll" -> line(ind, "agent.dropAll(" + dir(c) + ")");
            // Missing or blank text leaves a bare "// " line.
            case "comment" -> line(ind, "// " + nz(str(c, "text"), ""));

            // A non-numeric value, such as a string expression, is written out verbatim by num.
            case "say" -> line(ind, "player.say(" + num(c.a.get("value"), 0) + ")");
            // The text direction is always Direction.East; no command field changes it.
            case "printText" -> line(ind, "blocks.printText(" + num(c.a.get("value"), 0) + ", "
                    + block(c) + ", " + pos(c, "x", "y", "z") + ", Direction.East)");
            // Count and slot each default to 1 when missing or blank.
            case "setBlock" -> line(ind, "agent.setItem(" + block(c) + ", " + num(c.a.get("count"), 1)
                    + ", " + num(c.a.get("slot"), 1) + ")");
            case "activateSlot" -> line(ind, "agent.setSlot(" + num(c.a.get("slot"), 1) + ")");
            case "placeAt" -> line(ind, "blocks.place(" + block(c) + ", " + pos(c, "x", "y", "z") + ")");
            case "fill" -> line(ind, "blocks.fill(" + block(c) + ", " + pos(c, "x1", "y1", "z1")
                    + ", " + pos(c, "x2", "y2", "z2") + ", FillOperation.Replace)");
            // A missing mob name falls back to CHICKEN, and every name passes through ident.
            case "spawn" -> line(ind, "mobs.spawn(" + ident(nz(str(c, "mob"), "CHICKEN")) + ", "
                    + pos(c, "x", "y", "z") + ")");

            case "teleportTo" -> line(ind, "agent.teleport(" + pos(c, "x", "y", "z") + ", "
                    + facing(str(c, "facing")) + ")");

            // A missing or blank name becomes x, the same fallback ident uses.
            case "setVar" -> line(ind, ident(nz(str(c, "name"), "x")) + " = " + num(c.a.get("value"), 0));
            case "changeVar" -> line(ind, ident(nz(str(c, "name"), "x")) + " += " + num(c.a.get("delta"), 1));

            // The body goes inside the callback one level deeper, so a loop inside it gets counter
            // i2, not i.
            case "onBlockPlaced" -> {
                line(ind, "blocks.onBlockPlaced(" + block(c) + ", function () {");
                emit(c.body(), ind + 1, depth + 1);
                line(ind, "})");
            }

            // for (let i = 0; i < n; i++) { ... }
            case "repeat" -> {
                // The counter name comes from the nesting depth, so a repeat inside another repeat
                // uses i2 and does not reuse the outer i.
                String i = counter(depth);
                line(ind, "for (let " + i + " = 0; " + i + " < " + num(c.a.get("times"), 1) + "; " + i + "++) {");
                emit(c.body(), ind + 1, depth + 1);
                line(ind, "}");
            }
            // for (let v = 0; v <= to; v++) { ... }
            case "forRange" -> {
                String v = ident(nz(str(c, "name"), "i"));
                // The upper bound is inclusive; the default of 4 runs the body for 0 through 4,
                // five times.
                line(ind, "for (let " + v + " = 0; " + v + " <= " + num(c.a.get("to"), 4) + "; " + v + "++) {");
                emit(c.body(), ind + 1, depth + 1);
                line(ind, "}");
            }
            case "pause" -> {
                // The note is recorded, yet the statement is still written, so the script keeps
                // the same behaviour.
                note(cannot("一時停止"));
                line(ind, "pause(" + num(c.a.get("ms"), 100) + ")");
            }
            case "break" -> {
                note(cannot("くりかえしを 終わる"));
                line(ind, "break");
            }
            case "continue" -> {
                note(cannot("くりかえしの 先頭に 行く"));
                line(ind, "continue");
            }
            // while (条件) { ... }
            case "while" -> {
                line(ind, "while (" + cond(c.a.get("cond")) + ") {");
                emit(c.body(), ind + 1, depth + 1);
                line(ind, "}");
            }

            // ── もし ──
            case "if" -> {
                line(ind, "if (" + cond(c.a.get("cond")) + ") {");
                emit(c.body(), ind + 1, depth + 1);
                // An else block is written only when the else body has commands.
                if (c.elseBody().isEmpty()) {
                    line(ind, "}");
                } else {
                    line(ind, "} else {");
                    emit(c.elseBody(), ind + 1, depth + 1);
                    line(ind, "}");
                }
            }

            // 関数の 呼び出し：名前が なければ 本文を その場に 展開
            case "call" -> {
                String n = str(c, "name");
                // A call with no name inlines its body at the same indent and depth, with no
                // function wrapper.
                if (n == null || n.isBlank()) emit(c.body(), ind, depth);
                else line(ind, ident(n) + "()");
            }

            case "time" -> line(ind, "gameplay.timeSet(gameplay.time("
                    + ident(nz(str(c, "kind"), "DAY")) + "))");
            // cap turns the kind into the constant's spelling: "rain" becomes Weather.Rain and
            // "THUNDER" becomes Weather.Thunder.
            case "weather" -> line(ind, "gameplay.setWeather(Weather."
                    + cap(nz(str(c, "kind"), "clear")) + ")");

            // かたち：ProgIR.shapePoints の 点ごとに ブロックを 置く
            case "sphere", "cylinder", "line", "circle" -> shape(c, ind);

            // A warning comment line takes the place of an unknown op, so the rest of the script
            // still parses.
            default -> { note("「" + c.op() + "」は JavaScript に できませんでした");
                line(ind, "// ⚠️ " + c.op() + " は MakeCode に ありません"); }
        }
    }

    /** かたちを 1ブロックずつの blocks.place に 展開する。値が すべて 数でないと 展開できない。 */
    private void shape(ProgIR.Cmd c, int ind) {
        // s1 to s3 hold the second endpoint for a line; for the other shapes they hold the radius
        // plus the cylinder height or the circle flags. A circle with plane "wall" and any other
        // style gets s2 = 1, s3 = 0.
        String kind = c.op();
        Integer x, y, z, s1, s2, s3;
        if ("line".equals(kind)) {
            x = lit(c.a.get("x1")); y = lit(c.a.get("y1")); z = lit(c.a.get("z1"));
            s1 = lit(c.a.get("x2")); s2 = lit(c.a.get("y2")); s3 = lit(c.a.get("z2"));
        } else {
            x = lit(c.a.get("x")); y = lit(c.a.get("y")); z = lit(c.a.get("z"));
            s1 = lit(c.a.get("r"));
            if ("cylinder".equals(kind)) { s2 = lit(c.a.get("h")); s3 = 0; }
            else if ("circle".equals(kind)) { s2 = "wall".equals(str(c, "plane")) ? 1 : 0; s3 = "fill".equals(str(c, "style")) ? 1 : 0; }
            else { s2 = 0; s3 = 0; }
        }
        // Any value that is not a whole-number literal (a relative offset, an expression or a
        // missing field) stops the expansion and leaves a warning comment.
        if (x == null || y == null || z == null || s1 == null || s2 == null || s3 == null) {
            note("「" + jp(kind) + "」に へんすうが 入っているので 展開できませんでした");
            line(ind, "// ⚠️ " + jp(kind)
                    + " は へんすうを つかっているので 出せません");
            return;
        }
        List<int[]> pts = ProgIR.shapePoints(kind, x, y, z, s1, s2, s3, 0);
        // A header comment states the point count before the placements.
        line(ind, "// " + jp(kind) + "（" + pts.size() + "こ）");
        String blk = block(c);
        // Each point becomes its own blocks.place with absolute coordinates, so a large sphere can
        // produce many lines.
        for (int[] p : pts) line(ind, "blocks.place(" + blk + ", pos(" + p[0] + ", " + p[1] + ", " + p[2] + "))");
    }

    // ── 行ヘルパー ──
    private void line(int ind, String s) { sb.append("    ".repeat(ind)).append(s).append('\n'); }
    /**
     * Repeated warnings, such as one per loop iteration's pause, collapse into a single note.
     */
    private void note(String s) { if (!notes.contains(s)) notes.add(s); }
    /** くりかえし深さから JS の i, i2, i3.. を つける。 */
    private static String counter(int depth) {
        // Depth 0 gives i, 1 gives i2, 2 gives i3; no i1 is ever produced.
        return depth == 0 ? "i" : "i" + (depth + 1);
    }

    private String dir(ProgIR.Cmd c) { return dirOf(nz(str(c, "dir"), "forward")); }
    private static String dirOf(String d) {
        // An unrecognised direction falls back to FORWARD, as a missing one does.
        return switch (d) { case "forward" -> "FORWARD"; case "back" -> "BACK"; case "left" -> "LEFT";
            case "right" -> "RIGHT"; case "up" -> "UP"; case "down" -> "DOWN"; default -> "FORWARD"; };
    }
    /**
     * A null or unrecognised facing becomes NORTH.
     */
    private static String facing(String f) {
        // 方角 → JS の 方角定数
        return switch (f == null ? "north" : f) { case "south" -> "SOUTH"; case "east" -> "EAST";
            case "west" -> "WEST"; default -> "NORTH"; };
    }

    /** ブロック名 → JS の 識別子。そのまま 識別子に ならない 名前は badBlocks に 記録する。 */
    private String block(ProgIR.Cmd c) {
        String b = nz(str(c, "block"), "STONE");
        // Air is matched in any case and returns AIR without being recorded.
        if ("air".equalsIgnoreCase(b)) return "AIR";
        String id = ident(b);
        // The name is recorded only when ident changed more than outer whitespace: "oak planks"
        // becomes oak_planks and is recorded, while " STONE " is not.
        if (!id.equals(b.trim())) badBlocks.add(b);
        return id;
    }

    /** pos(x, y, z) を 作る。 */
    private String pos(ProgIR.Cmd c, String kx, String ky, String kz) {
        return "pos(" + coord(c, kx) + ", " + coord(c, ky) + ", " + coord(c, kz) + ")";
    }
    private String coord(ProgIR.Cmd c, String k) {
        Object v = c.a.get(k);
        if (v instanceof Map<?, ?> m && m.containsKey("rel")) {
            note("エージェントからの ｜相対《そうたい》の 座標は そのままでは 出せません"
                    + "（MakeCode の ~ は プレイヤーからの ｜相対《そうたい》）");
            // Only the offset number is written, so {rel: 2} comes out as the absolute coordinate
            // 2, and the note flags this.
            return String.valueOf(num(m.get("rel"), 0));   // 相対の ずれを そのまま 出す
        }
        return num(v, 0);
    }

    /** 数値（小数は 切り捨て）。数でない 値は そのまま 式として 出す。 */
    private String num(Object v, int dflt) {
        if (v == null) return String.valueOf(dflt);
        // The int cast truncates toward zero: 3.9 gives 3 and -1.5 gives -1.
        if (v instanceof Number n) return String.valueOf((int) n.doubleValue());
        if (v instanceof Map<?, ?> m && Boolean.TRUE.equals(m.get("orient"))) {
            note("「エージェントの ｜向《む》いている ｜方角《ほうがく》」は AIチューターが そのままでは 読めません");
            return "agent.getOrientation()";
        }
        // Any other value is written as its trimmed text, and a blank string falls back to the
        // default.
        String s = String.valueOf(v).trim();
        return s.isEmpty() ? String.valueOf(dflt) : s;
    }
    private static Integer lit(Object v) {
        // Unlike num, strings must parse as whole integers: "5" gives 5, while "5.0" or "n" gives
        // null.
        if (v instanceof Number n) return (int) n.doubleValue();
        if (v instanceof Map<?, ?> m && m.containsKey("rel")) return null;  // 相対は 展開できない
        if (v == null) return null;
        try { return Integer.valueOf(String.valueOf(v).trim()); }
        catch (NumberFormatException e) { return null; }   // 数でない 値
    }

    // 条件式：&& / || / ! と くらべ方
    private String cond(Object o) {
        if (o instanceof Map<?, ?> m) {
            if (m.get("and") instanceof List<?> l) {
                note(condNote("かつ")); return join(l, " && "); }
            if (m.get("or") instanceof List<?> l) {
                note(condNote("または")); return join(l, " || "); }
            if (m.containsKey("not")) {
                note(condNote("〜でない")); return "!(" + cond(m.get("not")) + ")"; }
            // Literal booleans become always-true or always-false comparisons.
            if (m.get("bool") instanceof Boolean b) return b ? "0 == 0" : "0 == 1";
            String op = String.valueOf(m.get("op"));
            // A missing op turns into the text "null" through String.valueOf, which is replaced by
            // ==.
            if (op == null || "null".equals(op)) op = "==";
            if (m.get("left") instanceof Map<?, ?> lm && lm.get("inspect") != null) {
                // エージェントの 調べた ブロックとの くらべ
                String d = dirOf(String.valueOf(lm.get("inspect")));
                String r = String.valueOf(m.get("right"));
                // Several spellings of air, including two Japanese words, map to AIR; any other
                // name is passed through ident.
                String rb = ("air".equalsIgnoreCase(r) || "くうき".equals(r) || "空気".equals(r) || "minecraft:air".equalsIgnoreCase(r))
                        ? "AIR" : ident(r);
                if (!"AIR".equals(rb) && !rb.equals(r.trim())) badBlocks.add(r);
                return "agent.inspect(AgentInspection.Block, " + d + ") " + op + " " + rb;
            }
            // The left side is written as it stands and is not passed through ident; the right
            // side goes through num.
            String left = String.valueOf(m.get("left"));
            return left + " " + op + " " + num(m.get("right"), 0);
        }
        // Anything that is not a map, including null, becomes the always-true "0 == 0".
        return "0 == 0";
    }
    /** AIチューターが 読めない 命令の 注釈。 */
    private static String cannot(String w) { return "「" + w + "」は AIチューターが そのままでは 読めません"; }
    /** 条件の「かつ」「または」「〜でない」の 注釈。 */
    private static String condNote(String w) { return "じょうけんの「" + w + "」は AIチューターが 読めません（1つの くらべ方だけ）"; }

    private String join(List<?> l, String sep) {
        StringBuilder b = new StringBuilder();
        for (Object x : l) { if (b.length() > 0) b.append(sep); b.append(cond(x)); }
        // An empty and or or list is treated as always true.
        return b.length() == 0 ? "0 == 0" : b.toString();
    }

    // ── 文字 ──
    /** JS の 識別子に 直す（使えない 文字は _、数字で 始まれば 前に _）。 */
    private static String ident(String s) {
        if (s == null || s.isBlank()) return "x";
        // Each character that is not a letter, digit, _ or $ becomes _, so "2nd block" turns into
        // "_2nd_block".
        String t = s.trim().replaceAll("[^\\p{L}\\p{N}_$]", "_");
        return Character.isDigit(t.charAt(0)) ? "_" + t : t;
    }
    /**
     * The first letter is upper-cased and the rest lower-cased; an empty string is returned
     * unchanged.
     */
    private static String cap(String s) { return s.isEmpty() ? s : Character.toUpperCase(s.charAt(0)) + s.substring(1).toLowerCase(); }
    private static String jp(String kind) {
        // The default branch covers cylinder, the only other kind shape receives.
        return switch (kind) { case "sphere" -> "球"; case "circle" -> "円"; case "line" -> "線"; default -> "円柱"; };
    }
    /**
     * Null and blank values are treated alike and replaced by the default.
     */
    private static String nz(String v, String d) { return v == null || v.isBlank() ? d : v; }
    /**
     * Non-string values come back through String.valueOf, so a number 5 becomes "5".
     */
    private static String str(ProgIR.Cmd c, String k) { Object v = c.a.get(k); return v == null ? null : String.valueOf(v); }
}
