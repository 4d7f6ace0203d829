/*
 * Builds, reads, writes, checks and runs block-coding programs without touching a world. Programs
 * are trees of Cmd, made by the static builders or by parse from decoded lists and maps, and
 * written back out with Cmd.json; validate and missingCalls check them. run makes a Run, which
 * executes the optional setup, snapshots the blocks as the baseline, resets the agent and
 * variables, and then executes the main list, recording every block, agent move and action into
 * one Build. Limits on work, steps, call depth and volume throw Runaway, so a program that never
 * ends still returns control.
 */
package com.ralvilia.quest;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.ToIntFunction;

/**
 * コードブロックの プログラム（IR）と その 実行。
 * 命令（Cmd）を 作る 関数・JSON との 読み書き・中身の チェック、そして エージェントを
 * 動かした つもりで 結果（Build）を 計算する インタプリタ。
 * Bukkit を 使わないので、ワールドなしで 採点・完成図・JavaScript 変換に 使える。
 *
 * <p>座標は わオリジン（home）からの 相対で、エージェントは 0,0,0 で 北（-z）を 向いて はじまる。
 * y &lt; 0 は 地面で、掘るまで 固い。
 */
public final class ProgIR {

    private ProgIR() {}

    // ── 型 ──────────────────────────────────────────

    /** 命令 1つ。a は 引数、body / elseBody は 中に 入る 命令（なければ 空）。 */
    public static final class Cmd {
        /**
         * One counter for the whole process: every built command, and every parsed command without
         * a numeric id, takes the next value.
         */
        private static final AtomicInteger NEXT = new AtomicInteger(1);
        private final String op;
        /**
         * Arguments in insertion order. Values may be numbers, booleans, strings holding
         * expressions, or maps such as {rel: n}, {rand: [lo, hi]}, {orient: true} or a condition.
         */
        final Map<String, Object> a;
        private final List<Cmd> body, elseBody;
        /** 画面で 命令を 光らせる ための 番号（Step.cmdId と 同じ）。 */
        private final int id;

        private Cmd(String op, Map<String, Object> a, List<Cmd> body, List<Cmd> elseBody, int id) {
            this.op = op;
            this.a = a;
            this.body = body;
            this.elseBody = elseBody;
            this.id = id;
        }

        public String op() { return op; }
        public List<Cmd> body() { return body; }
        public List<Cmd> elseBody() { return elseBody; }

        /** この 命令を JSON の オブジェクト 1つに する。 */
        public String json() {
            // The id follows op, then each argument in order. body and else are written only when
            // they hold commands, which matches parse treating a missing list as empty.
            StringBuilder sb = new StringBuilder("{\"op\":");
            val(sb, op);
            sb.append(",\"id\":").append(id);
            for (Map.Entry<String, Object> e : a.entrySet()) {
                sb.append(',');
                val(sb, e.getKey());
                sb.append(':');
                val(sb, e.getValue());
            }
            if (!body.isEmpty()) val(sb.append(",\"body\":"), body);
            if (!elseBody.isEmpty()) val(sb.append(",\"else\":"), elseBody);
            return sb.append('}').toString();
        }
    }

    /**
     * 再生する 1手。x,y,z,fx,fz は その手の あとの エージェントの 場所と 向き、
     * t* は ねらう マス、t*2 は 2つめの 角（fill・line）か かたちの 大きさ。
     */
    public record Step(String kind, int x, int y, int z, int fx, int fz, int tx, int ty, int tz,
                       int tx2, int ty2, int tz2, String block, int cmdId) {}

    /** 出した 生きもの。 */
    public record Spawn(int x, int y, int z, String mob) {}

    /** 読みこんだ プログラム（はじまりの 命令と 関数）。 */
    public record Loaded(List<Cmd> main, Map<String, List<Cmd>> funcs) {}

    /** 終わらない くりかえし・多すぎる 手・深すぎる 呼び出し。メッセージの 後ろに「よ」を つけて 見せる。 */
    public static final class Runaway extends RuntimeException {
        Runaway(String message) { super(message); }
    }

    /** 実行の 結果。 */
    public static final class Build {
        /** "x,y,z" → ブロック（setup で 置いたものも ふくむ 最後の すがた）。 */
        public final LinkedHashMap<String, String> blocks = new LinkedHashMap<>();
        /** setup の あとの blocks。 */
        public Map<String, String> baseline = new LinkedHashMap<>();
        /**
         * Every recorded move and action in order, setup's first, since go does not clear this
         * list between setup and main.
         */
        public final List<Step> steps = new ArrayList<>();
        /**
         * Spawns made by setup stay here too.
         */
        public final List<Spawn> spawns = new ArrayList<>();
        /** dropAll で 渡した もの。 */
        public final List<String> given = new ArrayList<>();
        /** 本体（setup を のぞく）で 置いた 数、材料ごと。 */
        public final Map<String, Integer> placed = new LinkedHashMap<>();
        /**
         * Text from say commands in main; go clears it after setup.
         */
        public final List<String> says = new ArrayList<>();
        /** 数を 入れる 前に 使った へんすう。 */
        public final LinkedHashSet<String> unset = new LinkedHashSet<>();
        /** 持ち物（0 は つかわない）。 */
        public final String[] slots = new String[Agent.SLOTS + 1];
        /** 地面に 置こうとして 置けなかった 回数。 */
        public int ground;
        /** いどうが ぶつかって 止まった 回数。 */
        public int bumped;
        /** 本体が ランダムな 数を 使ったか。 */
        public boolean random;
        /**
         * Where the agent ends and which way it faces after main. Only fz starts at -1 (north);
         * the others start at 0.
         */
        public int ex, ey, ez, fx, fz = -1;
    }

    /** 命令と 置く マスの 合計の 上限。 */
    private static final int WORK = 500_000;
    /**
     * Most Step records one run may add, counting setup; the next step throws Runaway.
     */
    private static final int STEPS = 100_000;
    /**
     * Deepest nesting of function calls: a function that keeps calling itself throws at the 65th
     * nested call.
     */
    private static final int DEPTH = 64;
    /** 1つの 命令で 置ける マスの 上限。 */
    private static final int VOLUME = 100_000;

    // ── 命令を 作る ─────────────────────────────────────

    private static Cmd make(String op, Map<String, Object> a, List<Cmd> body, List<Cmd> elseBody) {
        // Body lists are copied, so later changes to the caller's lists do not reach the command.
        return new Cmd(op, a, List.copyOf(body), List.copyOf(elseBody), Cmd.NEXT.getAndIncrement());
    }

    /** 名前と 値を 交互に ならべた 引数で 命令を 作る。 */
    public static Cmd cmd(String op, Object... keyValuePairs) {
        return with(op, List.of(), keyValuePairs);
    }

    private static Cmd with(String op, List<Cmd> body, Object... kv) {
        Map<String, Object> a = new LinkedHashMap<>();
        // Keys and values alternate. An odd trailing key with no value is dropped, and a
        // non-String key fails the cast.
        for (int k = 0; k + 1 < kv.length; k += 2) a.put((String) kv[k], kv[k + 1]);
        return make(op, a, body, List.of());
    }

    public static Cmd home() { return cmd("teleportHome"); }
    public static Cmd move(String dir, Object n) { return cmd("move", "dir", dir, "n", n); }
    public static Cmd turn(String dir) { return cmd("turn", "dir", dir); }
    public static Cmd place(String dir) { return cmd("place", "dir", dir); }
    public static Cmd destroy(String dir) { return cmd("destroy", "dir", dir); }
    public static Cmd till(String dir) { return cmd("till", "dir", dir); }
    public static Cmd setBlock(int slot, String block) { return cmd("setBlock", "slot", slot, "block", block); }
    /** スロットを ゆうこうに する（命令名は activateSlot）。 */
    public static Cmd use(int slot) { return cmd("activateSlot", "slot", slot); }
    public static Cmd repeat(int times, Cmd... body) { return with("repeat", List.of(body), "times", times); }
    /** へんすうの 数だけ くりかえす（命令名は repeat）。 */
    public static Cmd repeatVar(String var, Cmd... body) { return with("repeat", List.of(body), "times", var); }
    /** var を 0 から to まで（to も ふくむ）ふやしながら くりかえす。 */
    public static Cmd forRange(String var, int to, Cmd... body) { return with("forRange", List.of(body), "name", var, "to", to); }
    public static Cmd whileVar(String var, String op, int value, Cmd... body) {
        return with("while", List.of(body), "cond", cond(var, op, value));
    }
    /** dir の ブロックが block の あいだ くりかえす。 */
    public static Cmd whileBlock(String dir, String block, Cmd... body) {
        return with("while", List.of(body), "cond", cond(Map.of("inspect", dir), "==", block));
    }
    public static Cmd ifVar(String var, String op, int value, Cmd... body) {
        return with("if", List.of(body), "cond", cond(var, op, value));
    }
    public static Cmd ifElse(String var, String op, int value, List<Cmd> then, List<Cmd> otherwise) {
        // Built through make because with has no else list; the condition map is made mutable like
        // the other argument maps.
        return make("if", new LinkedHashMap<>(Map.of("cond", cond(var, op, value))), then, otherwise);
    }
    public static Cmd ifBlock(String dir, String block, Cmd... body) {
        return with("if", List.of(body), "cond", cond(Map.of("inspect", dir), "==", block));
    }
    public static Cmd ifBlockElse(String dir, String block, List<Cmd> then, List<Cmd> otherwise) {
        return make("if", new LinkedHashMap<>(Map.of("cond", cond(Map.of("inspect", dir), "==", block))), then, otherwise);
    }

    /**
     * The left side may be a variable name, a number, or {inspect: dir}, which compares the block
     * in that direction with right.
     */
    private static Map<String, Object> cond(Object left, String op, Object right) {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("left", left);
        m.put("op", op);
        m.put("right", right);
        return m;
    }

    public static Cmd setVar(String name, Object value) { return cmd("setVar", "name", name, "value", value); }
    /** いまの 向きを へんすうに 入れる（北 -180・東 -90・南 0・西 90）。 */
    public static Cmd setVarOrient(String name) { return cmd("setVar", "name", name, "value", Map.of("orient", true)); }
    public static Cmd changeVar(String name, int delta) { return cmd("changeVar", "name", name, "delta", delta); }
    public static Cmd call(String name) { return cmd("call", "name", name); }
    public static Cmd placeAt(Object x, Object y, Object z, String block) {
        return cmd("placeAt", "x", x, "y", y, "z", z, "block", block);
    }
    public static Cmd fill(Object x1, Object y1, Object z1, Object x2, Object y2, Object z2, String block) {
        return cmd("fill", "x1", x1, "y1", y1, "z1", z1, "x2", x2, "y2", y2, "z2", z2, "block", block);
    }
    public static Cmd line(Object x1, Object y1, Object z1, Object x2, Object y2, Object z2, String block) {
        return cmd("line", "x1", x1, "y1", y1, "z1", z1, "x2", x2, "y2", y2, "z2", z2, "block", block);
    }
    /** wall なら たての 面（x-y）、でなければ ゆかの 面（x-z）。filled なら ぬりつぶし。 */
    public static Cmd circle(Object x, Object y, Object z, Object r, boolean wall, boolean filled, String block) {
        return cmd("circle", "x", x, "y", y, "z", z, "r", r, "plane", wall ? "wall" : "floor",
                "style", filled ? "fill" : "ring", "block", block);
    }
    public static Cmd spawn(Object x, Object y, Object z, String mob) { return cmd("spawn", "x", x, "y", y, "z", z, "mob", mob); }
    public static Cmd teleportTo(Object x, Object y, Object z, String facing) {
        return cmd("teleportTo", "x", x, "y", y, "z", z, "facing", facing);
    }
    public static Cmd time(String kind) { return cmd("time", "kind", kind); }
    public static Cmd printText(Object value, String block, Object x, Object y, Object z) {
        return cmd("printText", "value", value, "block", block, "x", x, "y", y, "z", z);
    }
    /** setup で block が 置かれた 回数だけ body を うごかす。 */
    public static Cmd onBlockPlaced(String block, Cmd... body) { return with("onBlockPlaced", List.of(body), "block", block); }
    /** こわして 落ちた block を 拾う。 */
    public static Cmd collect(String block) { return cmd("collect", "block", block); }
    /** 拾った ものを ぜんぶ dir へ 落として 渡す。 */
    public static Cmd dropAll(String dir) { return cmd("dropAll", "dir", dir); }

    public static List<Cmd> func(Cmd... body) { return List.of(body); }
    public static List<Cmd> program(Cmd... main) { return List.of(main); }

    /** 関数つきの プログラム。本体だけを 返し、ない 関数を 呼んでいれば IllegalArgumentException。 */
    public static List<Cmd> program(Map<String, List<Cmd>> funcs, Cmd... main) {
        // Only the call names are checked against funcs. The functions themselves are not returned
        // and must be passed to run separately.
        List<Cmd> out = List.of(main);
        Collection<String> miss = missingCalls(out, funcs.keySet());
        if (!miss.isEmpty()) throw new IllegalArgumentException("関数が ありません: " + miss);
        return out;
    }

    // ── JSON ────────────────────────────────────────────

    /** 引数では ない キー。 */
    private static final Set<String> FRAME_KEYS = Set.of("op", "id", "body", "else");

    /** JSON から 読んだ 命令の 配列（null は 空）を Cmd に する。id は あれば そのまま 使う。 */
    public static List<Cmd> parse(Object raw) {
        if (raw == null) return List.of();
        if (!(raw instanceof List<?> l)) throw new IllegalArgumentException("命令の ならびでは ありません");
        List<Cmd> out = new ArrayList<>();
        for (Object o : l) {
            if (!(o instanceof Map<?, ?> m) || !(m.get("op") instanceof String op))
                throw new IllegalArgumentException("命令が よめません: " + o);
            Map<String, Object> a = new LinkedHashMap<>();
            for (Map.Entry<?, ?> e : m.entrySet()) {
                String k = String.valueOf(e.getKey());
                if (!FRAME_KEYS.contains(k)) a.put(k, e.getValue());
            }
            // A numeric id from the input is kept, so highlighting matches the editor's blocks;
            // without one, the shared counter gives a fresh id.
            int id = m.get("id") instanceof Number n ? n.intValue() : Cmd.NEXT.getAndIncrement();
            out.add(new Cmd(op, a, parse(m.get("body")), parse(m.get("else")), id));
        }
        return List.copyOf(out);
    }

    /** 本体と 関数（名前 → 命令の 配列 の Map）を 読む。 */
    public static Loaded parseAll(Object main, Object funcs) {
        Map<String, List<Cmd>> f = new LinkedHashMap<>();
        // A null funcs gives no functions; any other non-map value is refused.
        if (funcs instanceof Map<?, ?> m) {
            for (Map.Entry<?, ?> e : m.entrySet()) f.put(String.valueOf(e.getKey()), parse(e.getValue()));
        } else if (funcs != null) {
            throw new IllegalArgumentException("関数が よめません");
        }
        return new Loaded(parse(main), f);
    }

    /**
     * Writes v as JSON: null, numbers and booleans bare, a Cmd through its own json, maps as
     * objects with keys turned to strings, collections as arrays, and anything else as a quoted
     * string of its toString.
     */
    private static void val(StringBuilder sb, Object v) {
        if (v == null || v instanceof Number || v instanceof Boolean) {
            sb.append(v);
        } else if (v instanceof Cmd c) {
            sb.append(c.json());
        } else if (v instanceof Map<?, ?> m) {
            sb.append('{');
            for (Map.Entry<?, ?> e : m.entrySet()) {
                // A comma is needed unless the object has just been opened. No written value ends
                // in '{', so the last character tells the first entry apart from the rest.
                if (sb.charAt(sb.length() - 1) != '{') sb.append(',');
                val(sb, String.valueOf(e.getKey()));
                sb.append(':');
                val(sb, e.getValue());
            }
            sb.append('}');
        } else if (v instanceof Collection<?> l) {
            sb.append('[');
            for (Object o : l) {
                if (sb.charAt(sb.length() - 1) != '[') sb.append(',');
                val(sb, o);
            }
            sb.append(']');
        } else {
            sb.append('"');
            for (char ch : v.toString().toCharArray()) {
                // Quote and backslash get a leading backslash, and other control characters below
                // 0x20 become a unicode escape; a newline, for example, is written as backslash
                // u000a.
                if (ch == '"' || ch == '\\') sb.append('\\').append(ch);
                else if (ch < 0x20) sb.append(String.format("\\u%04x", (int) ch));
                else sb.append(ch);
            }
            sb.append('"');
        }
    }

    // ── チェック ─────────────────────────────────────────

    /** 命令ごとに なくては ならない 引数。ここに ない 命令は しらない 命令。 */
    private static final Map<String, List<String>> NEEDS = Map.ofEntries(
            Map.entry("teleportHome", List.of()), Map.entry("move", List.of("dir")), Map.entry("turn", List.of("dir")),
            Map.entry("place", List.of("dir")), Map.entry("destroy", List.of("dir")), Map.entry("till", List.of("dir")),
            Map.entry("setBlock", List.of("slot", "block")), Map.entry("activateSlot", List.of("slot")),
            Map.entry("repeat", List.of("times")), Map.entry("forRange", List.of("name")),
            Map.entry("while", List.of("cond")), Map.entry("if", List.of("cond")),
            Map.entry("setVar", List.of("name")), Map.entry("changeVar", List.of("name")), Map.entry("call", List.of()),
            Map.entry("say", List.of()), Map.entry("comment", List.of()), Map.entry("pause", List.of()),
            Map.entry("break", List.of()), Map.entry("continue", List.of()),
            Map.entry("placeAt", List.of("x", "y", "z", "block")),
            Map.entry("fill", List.of("x1", "y1", "z1", "x2", "y2", "z2", "block")),
            Map.entry("line", List.of("x1", "y1", "z1", "x2", "y2", "z2", "block")),
            Map.entry("circle", List.of("x", "y", "z", "r", "block")), Map.entry("sphere", List.of("x", "y", "z", "r", "block")),
            Map.entry("cylinder", List.of("x", "y", "z", "r", "h", "block")), Map.entry("spawn", List.of("x", "y", "z")),
            Map.entry("teleportTo", List.of("x", "y", "z")), Map.entry("time", List.of("kind")),
            Map.entry("weather", List.of("kind")), Map.entry("printText", List.of("value", "x", "y", "z")),
            Map.entry("onBlockPlaced", List.of("block")), Map.entry("collect", List.of()), Map.entry("dropAll", List.of()));

    /** 数や 式で なければ ならない 引数。 */
    private static final Set<String> NUMERIC = Set.of("n", "times", "to", "slot", "delta", "x", "y", "z",
            "x1", "y1", "z1", "x2", "y2", "z2", "r", "h");

    /**
     * The six directions that vec understands.
     */
    private static final Set<String> DIRS = Set.of("forward", "back", "left", "right", "up", "down");

    /** 中身の 足りない 命令の メッセージ（ぶじなら 空）。 */
    public static List<String> validate(List<Cmd> prog) {
        List<String> out = new ArrayList<>();
        check(prog, out);
        return out;
    }

    /**
     * Walks the whole tree, adding one message per problem and never stopping early. An unknown op
     * gets one message, and its arguments and children are skipped. Otherwise the required keys,
     * dir, numeric arguments, the condition and both child lists are checked.
     */
    private static void check(List<Cmd> cs, List<String> out) {
        for (Cmd c : cs) {
            List<String> need = NEEDS.get(c.op);
            if (need == null) {
                out.add("「" + c.op + "」は しらない めいれいです");
                continue;
            }
            // A required argument counts as missing when it is null or its text is blank, so 0 and
            // false pass.
            for (String k : need)
                if (c.a.get(k) == null || String.valueOf(c.a.get(k)).isBlank())
                    out.add("「" + c.op + "」の " + k + " が 入っていません");
            Object d = c.a.get("dir");
            if (d != null && !DIRS.contains(String.valueOf(d)))
                out.add("「" + c.op + "」の むき「" + d + "」が わかりません");
            for (Map.Entry<String, Object> e : c.a.entrySet()) {
                // A {rel: n} value is checked by its inner n. Other maps and numbers are never
                // reported, since expr only looks at strings.
                Object v = e.getValue() instanceof Map<?, ?> m && m.containsKey("rel") ? m.get("rel") : e.getValue();
                if (NUMERIC.contains(e.getKey()) || "setVar".equals(c.op) && "value".equals(e.getKey())) expr(c.op, v, out);
            }
            condCheck(c.op, c.a.get("cond"), out);
            check(c.body, out);
            check(c.elseBody, out);
        }
    }

    /** 条件の 左右（しらべる ブロックの 名前は のぞく）が 式として 読めるか。 */
    private static void condCheck(String op, Object o, List<String> out) {
        // Anything but a map passes here, such as a missing cond; at run time a non-map condition
        // is true.
        if (!(o instanceof Map<?, ?> m)) return;
        for (String k : List.of("and", "or"))
            if (m.get(k) instanceof List<?> l) for (Object c : l) condCheck(op, c, out);
        condCheck(op, m.get("not"), out);
        // An inspect condition compares with a block name, not an expression, so neither side is
        // checked.
        if (m.get("left") instanceof Map) return;
        expr(op, m.get("left"), out);
        expr(op, m.get("right"), out);
    }

    private static void expr(String op, Object v, List<String> out) {
        // Only syntax is checked: isExpr treats every variable as 0, and division by zero yields
        // 0, so "x/0" passes.
        if (v instanceof String s && !s.isBlank() && !isExpr(s)) out.add("「" + op + "」の 「" + s + "」が 式として よめません");
    }

    /** main の 中で 呼んでいる のに names に ない 関数の 名前（かさならない）。 */
    public static Collection<String> missingCalls(List<Cmd> main, Set<String> names) {
        Set<String> out = new LinkedHashSet<>();
        calls(main, names, out);
        return out;
    }

    private static void calls(List<Cmd> cs, Set<String> names, Set<String> out) {
        for (Cmd c : cs) {
            Object n = c.a.get("name");
            // A blank name is not reported, because at run time such a call runs its own body
            // instead.
            if ("call".equals(c.op) && n != null && !String.valueOf(n).isBlank() && !names.contains(String.valueOf(n)))
                out.add(String.valueOf(n));
            calls(c.body, names, out);
            calls(c.elseBody, names, out);
        }
    }

    /** 空気を 置く（けずる）命令が どこかに あるか。 */
    public static boolean placesAir(List<Cmd> prog) {
        for (Cmd c : prog) {
            // onBlockPlaced and collect only name a block to look for, so their block argument is
            // not a placement.
            if (!"onBlockPlaced".equals(c.op) && !"collect".equals(c.op) && c.a.get("block") instanceof String b
                    && "AIR".equals(matName(b))) return true;
            if (placesAir(c.body) || placesAir(c.elseBody)) return true;
        }
        return false;
    }

    /** ブロックの 書き方 → 材料名（minecraft: と [状態] を とり、大文字。空気の 別名は AIR）。 */
    public static String matName(String block) {
        // Example: " minecraft:Oak_Log[axis=y] " becomes OAK_LOG, and null gives an empty name.
        if (block == null) return "";
        String s = block.trim();
        int k = s.indexOf('[');
        if (k >= 0) s = s.substring(0, k);
        // The prefix test ignores case, so MINECRAFT:STONE also loses its prefix.
        if (s.regionMatches(true, 0, "minecraft:", 0, 10)) s = s.substring(10);
        s = s.trim().toUpperCase(Locale.ROOT);
        return s.equals("空気") || s.equals("くうき") ? "AIR" : s;
    }

    // ── かたち ──────────────────────────────────────────

    /**
     * かたちの マス。line は (x,y,z) から (s1,s2,s3) まで、circle は はんけい s1・s2=1 で たて面・
     * s3=1 で ぬりつぶし、cylinder は はんけい s1・高さ s2、sphere は はんけい s1。
     * extra は よびだし側が いつも 0 を わたす（かたちを かえない）。
     */
    public static List<int[]> shapePoints(String kind, int x, int y, int z, int s1, int s2, int s3, int extra) {
        List<int[]> out = new ArrayList<>();
        int r = Math.max(0, s1);
        // The size is an upper bound, held in a long and checked before any point is made: a
        // line's length, a sphere's bounding cube, a cylinder's box, or a circle's square. A
        // sphere of radius 22 needs 45 cubed = 91125 and runs; radius 23 needs 103823 and throws.
        long size = switch (kind) {
            case "line" -> Math.max(Math.abs(s1 - x), Math.max(Math.abs(s2 - y), Math.abs(s3 - z))) + 1L;
            case "sphere" -> (2L * r + 1) * (2L * r + 1) * (2L * r + 1);
            case "cylinder" -> (2L * r + 1) * (2L * r + 1) * Math.max(0, s2);
            default -> (2L * r + 1) * (2L * r + 1);
        };
        if (size > VOLUME) throw new Runaway("かたちが おおきすぎる");
        switch (kind) {
            case "line" -> {
                // Steps along the longest axis and rounds the others. From (0,0,0) to (3,1,0), n =
                // 3 and t = 0, 1/3, 2/3, 1, giving (0,0,0), (1,0,0), (2,1,0), (3,1,0).
                int dx = s1 - x, dy = s2 - y, dz = s3 - z, n = (int) size - 1;
                for (int k = 0; k <= n; k++) {
                    double t = n == 0 ? 0 : k / (double) n;
                    out.add(new int[] {x + (int) Math.round(dx * t), y + (int) Math.round(dy * t), z + (int) Math.round(dz * t)});
                }
            }
            case "circle" -> {
                for (int a = -r; a <= r; a++)
                    for (int b = -r; b <= r; b++) {
                        int d = a * a + b * b;
                        // A ring keeps the cells with (r-1)^2 < a^2+b^2 <= r^2. Radius 2 gives the
                        // 8 cells at squared distance 2 or 4, and radius 0 gives no cell unless
                        // filled.
                        if (d <= r * r && (s3 == 1 || d > (r - 1) * (r - 1)))
                            out.add(s2 == 1 ? new int[] {x + a, y + b, z} : new int[] {x + a, y, z + b});
                    }
            }
            case "sphere", "cylinder" -> {
                boolean ball = kind.equals("sphere");
                // A sphere spans heights -r..r and tests the 3D distance. A cylinder spans 0..s2-1
                // with the circle test at each height, so a height of 0 or less gives nothing.
                for (int h = ball ? -r : 0; h <= (ball ? r : s2 - 1); h++)
                    for (int a = -r; a <= r; a++)
                        for (int b = -r; b <= r; b++)
                            if (a * a + b * b + (ball ? h * h : 0) <= r * r) out.add(new int[] {x + a, y + h, z + b});
            }
            // An unknown kind yields no points after the size check.
            default -> { }
        }
        return out;
    }

    // ── 式 ────────────────────────────────────────────

    /** + - * / % とかっこ、数、へんすうの 名前で できた 整数の 式。 */
    private static final class Expr {
        private final String s;
        private final ToIntFunction<String> vars;
        /**
         * Read position in s, moved forward by every parse step.
         */
        private int i;

        Expr(String s, ToIntFunction<String> vars) {
            this.s = s;
            this.vars = vars;
        }

        /**
         * Parses the whole string; text left after a complete sum, as in "2 3", is an error.
         */
        int all() {
            int v = sum();
            ws();
            if (i < s.length()) throw bad();
            return v;
        }

        /**
         * Left to right, so 7-2-1 is 4. sum calls product, which calls unary, giving * / % higher
         * precedence than + -, so 2+3*4 is 14.
         */
        private int sum() {
            int v = product();
            for (ws(); i < s.length() && (s.charAt(i) == '+' || s.charAt(i) == '-'); ws())
                v = s.charAt(i++) == '+' ? v + product() : v - product();
            return v;
        }

        private int product() {
            int v = unary();
            for (ws(); i < s.length() && "*/%".indexOf(s.charAt(i)) >= 0; ws()) {
                char op = s.charAt(i++);
                int w = unary();
                // Java int arithmetic: division truncates toward zero (-7/2 is -3) and overflow
                // wraps. Dividing or taking % by zero gives 0 instead of throwing.
                v = op == '*' ? v * w : w == 0 ? 0 : op == '/' ? v / w : v % w;
            }
            return v;
        }

        private int unary() {
            ws();
            if (i >= s.length()) throw bad();
            char c = s.charAt(i);
            if (c == '-' || c == '+') {
                i++;
                return c == '-' ? -unary() : unary();
            }
            if (c == '(') {
                i++;
                int v = sum();
                ws();
                if (i >= s.length() || s.charAt(i++) != ')') throw bad();
                return v;
            }
            // Digits with dots are read as a double and cut toward zero, so 2.7 is 2; a malformed
            // number such as 1.2.3 is an error.
            int st = i;
            if (Character.isDigit(c)) {
                while (i < s.length() && (Character.isDigit(s.charAt(i)) || s.charAt(i) == '.')) i++;
                try {
                    return (int) Double.parseDouble(s.substring(st, i));
                } catch (NumberFormatException e) {
                    throw bad();
                }
            }
            while (i < s.length() && (Character.isLetterOrDigit(s.charAt(i)) || s.charAt(i) == '_')) i++;
            // A name is made of letters, digits and underscores, so any other character here, such
            // as ')' or '*', is an error.
            if (i == st) throw bad();
            // In a Run, vars is read, which gives 0 for an unset name and records it in unset.
            return vars.applyAsInt(s.substring(st, i));
        }

        private void ws() {
            while (i < s.length() && Character.isWhitespace(s.charAt(i))) i++;
        }

        private IllegalArgumentException bad() {
            return new IllegalArgumentException("式が よめません: " + s);
        }
    }

    private static boolean isExpr(String s) {
        try {
            new Expr(s, n -> 0).all();
            return true;
        } catch (IllegalArgumentException e) {
            return false;
        }
    }

    // ── 実行 ──────────────────────────────────────────

    /** setup なし・毎回 ちがう 乱数で 実行する。 */
    public static Build run(List<Cmd> main, Map<String, List<Cmd>> funcs) {
        // A fresh Random on every call, so {rand} values differ between runs.
        return new Run(funcs, new Random()).go(List.of(), main);
    }

    /** setup を 先に 実行してから 本体を 実行する。同じ seed なら 同じ 乱数。 */
    public static Build run(List<Cmd> main, Map<String, List<Cmd>> funcs, List<Cmd> setup, long seed) {
        // Setup and main share one Run and so draw from the same Random in turn.
        return new Run(funcs, new Random(seed)).go(setup, main);
    }

    /** 3 × 5 の 数字（0〜9 と -）。上の 行から、1 が ブロック。 */
    private static final String[] FONT = {"111101101101111", "010110010010111", "111001111100111",
            "111001111001111", "101101111001001", "111100111001111", "111100111101111", "111001001001001",
            "111101111101111", "111101111001111", "000000111000000"};

    /** 地面や まわりの ブロックに つけて 置く もの（うまって いれば エージェントの いる マスに 置く）。 */
    private static boolean attaches(String m) {
        // Name endings catch whole families, such as every name ending in TORCH or _BUTTON; all of
        // these are passable as well.
        return m.endsWith("RAIL") || m.endsWith("_SEEDS") || m.endsWith("TULIP") || m.endsWith("PRESSURE_PLATE")
                || m.endsWith("_BUTTON") || m.endsWith("TORCH") || Set.of("CARROT", "POTATO", "POPPY", "DANDELION",
                "REDSTONE_WIRE", "REDSTONE", "LEVER", "TRIPWIRE_HOOK", "STRING", "TRIPWIRE", "ITEM_FRAME", "PAINTING",
                "FLINT_AND_STEEL", "OFFHAND").contains(m);
    }

    /** エージェントが 通りぬけられる ブロック。 */
    private static boolean passable(String m) {
        return attaches(m) || m.startsWith("WATER") || m.equals("AIR");
    }

    private static String face(int dx, int dz) {
        // Only the sign counts, and z is checked before x: (0,-1) is north, (1,0) is east, and
        // (0,0) falls to west.
        return dz < 0 ? "north" : dz > 0 ? "south" : dx > 0 ? "east" : "west";
    }

    /**
     * 向きの ある ブロックに 状態を つける。(sx,sy,sz) は 置いた マスから ささえの ブロックへの 向き、
     * (fx,fz) は エージェントの 向き。プレイヤーが その 向きを 見て 置いた のと 同じに なる。
     */
    private static String oriented(String item, int sx, int sy, int sz, int fx, int fz) {
        // A block written with its own [state] is kept as given.
        if (item.indexOf('[') >= 0) return item;
        String m = matName(item), id = "minecraft:" + m.toLowerCase(Locale.ROOT);
        // out points from the support to the placed cell, look is the way the agent faces, and
        // back is the opposite.
        String out = face(-sx, -sz), look = face(fx, fz), back = face(-fx, -fz);
        // Support below gives a floor lever or button, and support above gives a ceiling one; both
        // face the agent's way. A side support gives a wall one facing out.
        if (m.equals("LEVER") || m.endsWith("_BUTTON"))
            return id + "[face=" + (sy < 0 ? "floor" : sy > 0 ? "ceiling" : "wall") + ",facing=" + (sy != 0 ? look : out) + "]";
        // A floor torch against a side support becomes the matching wall torch: TORCH with its
        // support to the north becomes minecraft:wall_torch[facing=south]. With support below or
        // above, it stays as written.
        if (m.endsWith("TORCH") && !m.contains("WALL"))
            return sy == 0 ? id.replace("torch", "wall_torch") + "[facing=" + out + "]" : item;
        if (m.equals("TRIPWIRE_HOOK")) return sy == 0 ? id + "[facing=" + out + "]" : item;
        if (m.equals("OBSERVER")) return id + "[facing=" + look + "]";
        // These face away from the agent.
        if (Set.of("REPEATER", "COMPARATOR", "PISTON", "STICKY_PISTON", "DISPENSER", "DROPPER").contains(m))
            return id + "[facing=" + back + "]";
        return item;
    }

    /** 1回の 実行の ようす。 */
    private static final class Run {
        /**
         * Signals that exec returns: NEXT goes on, BREAK ends the nearest repeat, forRange, while
         * or onBlockPlaced, and CONTINUE ends the current pass of the body. An if passes both
         * outward.
         */
        private static final int NEXT = 0, BREAK = 1, CONTINUE = 2;
        private final Build b = new Build();
        private final Map<String, List<Cmd>> funcs;
        private final Random rnd;
        private final Map<String, Integer> vars = new LinkedHashMap<>();
        /**
         * Underground cells that have been dug or written, which free then treats as open.
         */
        private final Set<String> dug = new HashSet<>();
        /** setup で 置いた ブロックの 材料名（onBlockPlaced 用）。 */
        private final List<String> setupPlaced = new ArrayList<>();
        /**
         * drops holds materials broken by destroy until collect moves them to bag; dropAll empties
         * bag into given.
         */
        private final List<String> drops = new ArrayList<>(), bag = new ArrayList<>();
        /**
         * Agent position and facing (starting north, fz = -1), the active slot, current call
         * depth, the work counter shared by setup and main, and the id of the command being run,
         * used for step records.
         */
        private int x, y, z, fx, fz = -1, active = 1, depth, work, cur;
        /**
         * True while setup runs: writes go to setupPlaced instead of placed, and rand does not
         * mark the build as random.
         */
        private boolean inSetup;

        Run(Map<String, List<Cmd>> funcs, Random rnd) {
            this.funcs = funcs == null ? Map.of() : funcs;
            this.rnd = rnd;
        }

        Build go(List<Cmd> setup, List<Cmd> main) {
            inSetup = true;
            if (setup != null) exec(setup);
            inSetup = false;
            // The copy is taken here, so later writes in main change only blocks.
            b.baseline = new LinkedHashMap<>(b.blocks);
            // Only the agent, variables, items and messages are reset. Blocks, dug ground, steps,
            // spawns and the work counter carry over from setup into main.
            x = y = z = fx = 0;
            fz = -1;
            active = 1;
            vars.clear();
            drops.clear();
            bag.clear();
            b.given.clear();
            b.says.clear();
            Arrays.fill(b.slots, null);
            b.unset.clear();
            b.ground = b.bumped = 0;
            if (main != null) exec(main);
            b.ex = x;
            b.ey = y;
            b.ez = z;
            b.fx = fx;
            b.fz = fz;
            return b;
        }

        /**
         * Stops at the first command that returns BREAK or CONTINUE and hands that signal up.
         */
        private int exec(List<Cmd> cs) {
            for (Cmd c : cs) {
                int r = one(c);
                if (r != NEXT) return r;
            }
            return NEXT;
        }

        private int one(Cmd c) {
            // Each command costs one unit of work, as does each block write, so even a long loop
            // of plain moves ends in Runaway after 500000 units.
            if (++work > WORK) throw new Runaway("くりかえしが おわらない");
            // Steps made while this command runs are tagged with its id.
            cur = c.id;
            Map<String, Object> a = c.a;
            switch (c.op) {
                case "teleportHome" -> {
                    x = y = z = fx = 0;
                    fz = -1;
                    step("teleport", x, y, z, 0, 0, 0, null);
                }
                case "teleportTo" -> {
                    x = coord(a.get("x"), x);
                    y = coord(a.get("y"), y);
                    z = coord(a.get("z"), z);
                    String f = String.valueOf(a.get("facing")).toLowerCase(Locale.ROOT);
                    // A missing or unknown facing (a missing one reads as "null") leaves fx at 0
                    // and gives north.
                    fx = f.equals("east") ? 1 : f.equals("west") ? -1 : 0;
                    fz = f.equals("south") ? 1 : fx == 0 ? -1 : 0;
                    step("teleport", x, y, z, 0, 0, 0, null);
                }
                // n defaults to 1 and may be an expression; an unknown dir does nothing.
                case "move" -> move(vec(a.get("dir")), num(a.get("n"), 1));
                case "turn" -> {
                    int ofx = fx;
                    // Left turns (fx,fz) into (fz,-fx), so north (0,-1) becomes west (-1,0). Right
                    // turns north into east (1,0).
                    if ("left".equals(a.get("dir"))) {
                        fx = fz;
                        fz = -ofx;
                    } else {
                        fx = -fz;
                        fz = ofx;
                    }
                    step("turn", x, y, z, 0, 0, 0, null);
                }
                case "setBlock" -> {
                    int s = num(a.get("slot"), 1);
                    // A slot outside 1..Agent.SLOTS, or a missing block, is ignored.
                    if (s >= 1 && s <= Agent.SLOTS && a.get("block") != null) b.slots[s] = String.valueOf(a.get("block"));
                }
                // Any number is stored; place only uses it when it names a real slot.
                case "activateSlot" -> active = num(a.get("slot"), 1);
                case "place" -> place(vec(a.get("dir")));
                case "destroy" -> destroy(vec(a.get("dir")));
                case "till" -> {
                    int[] d = vec(a.get("dir"));
                    // Till only records a step; the build's blocks do not change.
                    if (d != null) step("till", x + d[0], y + d[1], z + d[2], 0, 0, 0, null);
                }
                case "collect" -> {
                    // No block means collect every drop; otherwise only drops of that material are
                    // taken, matched by material name.
                    String want = a.get("block") == null ? "" : matName(String.valueOf(a.get("block")));
                    for (var it = drops.iterator(); it.hasNext(); ) {
                        String d = it.next();
                        if (want.isEmpty() || want.equals(d)) {
                            bag.add(d);
                            it.remove();
                        }
                    }
                    step("collect", x, y, z, 0, 0, 0, null);
                }
                case "dropAll" -> {
                    int[] d = vec(a.getOrDefault("dir", "forward"));
                    // A direction other than the six leaves the bag as it is.
                    if (d == null) break;
                    step("drop", x + d[0], y + d[1], z + d[2], 0, 0, 0, String.join(",", bag));
                    b.given.addAll(bag);
                    bag.clear();
                }
                case "placeAt" -> {
                    // Each coordinate is absolute unless given as {rel: n}, which is relative to
                    // the agent.
                    int px = coord(a.get("x"), x), py = coord(a.get("y"), y), pz = coord(a.get("z"), z);
                    String blk = block(a);
                    write(px, py, pz, blk);
                    step("place", px, py, pz, 0, 0, 0, blk);
                }
                case "fill" -> {
                    int x1 = coord(a.get("x1"), x), y1 = coord(a.get("y1"), y), z1 = coord(a.get("z1"), z);
                    int x2 = coord(a.get("x2"), x), y2 = coord(a.get("y2"), y), z2 = coord(a.get("z2"), z);
                    // Longs keep the volume from overflowing before the check. A 100 by 100 by 10
                    // box is exactly 100000 and allowed; an 11th layer is not.
                    long vol = (Math.abs((long) x2 - x1) + 1) * (Math.abs((long) y2 - y1) + 1) * (Math.abs((long) z2 - z1) + 1);
                    if (vol > VOLUME) throw new Runaway("まとめて うめる はんいが おおきすぎる");
                    String blk = block(a);
                    for (int i = Math.min(x1, x2); i <= Math.max(x1, x2); i++)
                        for (int j = Math.min(y1, y2); j <= Math.max(y1, y2); j++)
                            for (int k = Math.min(z1, z2); k <= Math.max(z1, z2); k++) write(i, j, k, blk);
                    // One step for the whole box, with both corners, not one step per block.
                    step("fill", x1, y1, z1, x2, y2, z2, blk);
                }
                case "line", "circle", "sphere", "cylinder" -> shape(c.op, a);
                case "spawn" -> {
                    int px = coord(a.get("x"), x), py = coord(a.get("y"), y), pz = coord(a.get("z"), z);
                    // A missing mob spawns a chicken.
                    String mob = a.get("mob") == null ? "CHICKEN" : String.valueOf(a.get("mob"));
                    b.spawns.add(new Spawn(px, py, pz, mob));
                    step("spawn", px, py, pz, 0, 0, 0, mob);
                }
                // These only record a step of their kind, for replay.
                case "time", "weather", "pause" -> step(c.op, x, y, z, 0, 0, 0,
                        a.get("kind") == null ? null : String.valueOf(a.get("kind")));
                case "setVar" -> {
                    // A missing value sets the variable to 0.
                    if (a.get("name") != null) vars.put(String.valueOf(a.get("name")), num(a.get("value"), 0));
                }
                case "changeVar" -> {
                    if (a.get("name") == null) break;
                    String n = String.valueOf(a.get("name"));
                    // An unset variable counts as 0 and is noted in unset; delta defaults to 1.
                    vars.put(n, read(n) + num(a.get("delta"), 1));
                }
                case "say" -> b.says.add(text(a.get("value")));
                case "printText" -> print(a);
                case "repeat" -> {
                    // The count is read once before the loop, so changing its variable inside the
                    // body does not change how often the body runs.
                    for (int i = 0, n = num(a.get("times"), 1); i < n; i++)
                        if (exec(c.body) == BREAK) break;
                }
                case "forRange" -> {
                    String v = String.valueOf(a.get("name"));
                    // The variable is read again on every pass, so the body can move it. to
                    // defaults to 4, and a to of 3 runs the body for 0, 1, 2 and 3.
                    int to = num(a.get("to"), 4);
                    for (vars.put(v, 0); read(v) <= to; vars.put(v, read(v) + 1))
                        if (exec(c.body) == BREAK) break;
                }
                case "while" -> {
                    while (test(a.get("cond"))) {
                        // A while with an empty body runs no command, so each pass is charged here
                        // to keep it from spinning forever.
                        if (c.body.isEmpty() && ++work > WORK) throw new Runaway("くりかえしが おわらない");
                        if (exec(c.body) == BREAK) break;
                    }
                }
                case "if" -> {
                    // Returning the branch's signal lets a break or continue inside an if reach
                    // the loop around it.
                    return exec(test(a.get("cond")) ? c.body : c.elseBody);
                }
                case "call" -> {
                    Object n = a.get("name");
                    // A call with no name runs the commands in its own body.
                    if (n == null || String.valueOf(n).isBlank()) return exec(c.body);
                    // An args map {name, value} sets that variable for the whole run before the
                    // call; variables are not scoped to functions.
                    if (a.get("args") instanceof Map<?, ?> arg && arg.get("name") != null)
                        vars.put(String.valueOf(arg.get("name")), num(arg.get("value"), 0));
                    List<Cmd> f = funcs.get(String.valueOf(n));
                    // An unknown function is skipped here; missingCalls lists such names.
                    if (f == null) break;
                    if (++depth > DEPTH) throw new Runaway("まとまりの よびだしが ふかすぎる");
                    // A break or continue signal from the function is not passed back to the
                    // caller.
                    exec(f);
                    depth--;
                }
                case "onBlockPlaced" -> {
                    String want = matName(String.valueOf(a.get("block")));
                    // A copy is walked because body commands run during setup can add to
                    // setupPlaced. The body runs once per matching setup placement.
                    for (String m : List.copyOf(setupPlaced))
                        if (m.equals(want) && exec(c.body) == BREAK) break;
                }
                case "break" -> {
                    return BREAK;
                }
                case "continue" -> {
                    return CONTINUE;
                }
                default -> { }
            }
            return NEXT;
        }

        // ── うごき ──

        private int[] vec(Object dir) {
            if (dir == null) return null;
            // Directions are relative to the facing (fx,fz): facing north (0,-1), right is east
            // (1,0,0) and left is west (-1,0,0).
            return switch (String.valueOf(dir)) {
                case "forward" -> new int[] {fx, 0, fz};
                case "back" -> new int[] {-fx, 0, -fz};
                case "right" -> new int[] {-fz, 0, fx};
                case "left" -> new int[] {fz, 0, -fx};
                case "up" -> new int[] {0, 1, 0};
                case "down" -> new int[] {0, -1, 0};
                default -> null;
            };
        }

        /**
         * Moves one cell at a time, each with its own step, and stops at the first cell it cannot
         * enter, counting one bump. Cells already passed stay moved.
         */
        private void move(int[] d, int n) {
            if (d == null) return;
            for (int i = 0; i < n; i++) {
                if (!passable(x + d[0], y + d[1], z + d[2])) {
                    b.bumped++;
                    return;
                }
                x += d[0];
                y += d[1];
                z += d[2];
                step("move", x, y, z, 0, 0, 0, null);
            }
        }

        private void place(int[] d) {
            // The active slot's block; nothing happens without one, or with an unknown direction.
            String item = active >= 1 && active <= Agent.SLOTS ? b.slots[active] : null;
            if (d == null || item == null) return;
            int tx = x + d[0], ty = y + d[1], tz = z + d[2];
            String m = matName(item);
            // Placing air removes whatever is there; below 0 the write also marks the cell dug, so
            // undug ground is opened too.
            if (m.equals("AIR")) {
                write(tx, ty, tz, item);
                step("place", tx, ty, tz, 0, 0, 0, item);
            } else if (free(tx, ty, tz)) {
                if (m.equals("FLINT_AND_STEEL")) {
                    // Flint and steel in a free cell only records an ignite step.
                    step("ignite", tx, ty, tz, 0, 0, 0, item);
                    return;
                }
                // ささえは 下、なければ むこうがわ
                boolean under = !free(tx, ty - 1, tz) || d[1] != 0 || free(tx + d[0], ty, tz + d[2]);
                String blk = under ? oriented(item, 0, -1, 0, fx, fz) : oriented(item, d[0], 0, d[2], fx, fz);
                write(tx, ty, tz, blk);
                step("place", tx, ty, tz, 0, 0, 0, blk);
            } else if (attaches(m)) {
                // うまった マスには 置けないので、自分の マスに その 面へ つけて 置く
                if (!free(x, y, z)) return;
                if (m.equals("FLINT_AND_STEEL")) {
                    step("ignite", x, y, z, 0, 0, 0, item);
                } else if (m.equals("ITEM_FRAME") || m.equals("PAINTING")) {
                    write(x, y, z, item);
                    step("hang", tx, ty, tz, 0, 0, 0, item);
                } else {
                    String blk = oriented(item, d[0], d[1], d[2], fx, fz);
                    write(x, y, z, blk);
                    step("place", x, y, z, 0, 0, 0, blk);
                }
            } else if (ty < 0 && !b.blocks.containsKey(key(tx, ty, tz))) {
                b.ground++;
            }
        }

        private void destroy(int[] d) {
            if (d == null) return;
            int tx = x + d[0], ty = y + d[1], tz = z + d[2];
            // Destroying an empty cell still records a step; only a real block becomes a drop, by
            // its material name.
            String had = b.blocks.remove(key(tx, ty, tz));
            if (had != null) drops.add(matName(had));
            // Digging below 0 opens the cell even when it held no block, so later moves and
            // placements treat it as free.
            if (ty < 0) dug.add(key(tx, ty, tz));
            step("destroy", tx, ty, tz, 0, 0, 0, null);
        }

        private void shape(String kind, Map<String, Object> a) {
            int px, py, pz, s1, s2, s3;
            if (kind.equals("line")) {
                px = coord(a.get("x1"), x);
                py = coord(a.get("y1"), y);
                pz = coord(a.get("z1"), z);
                s1 = coord(a.get("x2"), x);
                s2 = coord(a.get("y2"), y);
                s3 = coord(a.get("z2"), z);
            } else {
                px = coord(a.get("x"), x);
                py = coord(a.get("y"), y);
                pz = coord(a.get("z"), z);
                s1 = num(a.get("r"), 0);
                // s2 carries the cylinder height (default 1) or the circle's wall flag, and s3
                // carries the fill flag, matching shapePoints.
                s2 = kind.equals("cylinder") ? num(a.get("h"), 1) : kind.equals("circle") && "wall".equals(a.get("plane")) ? 1 : 0;
                s3 = kind.equals("circle") && "fill".equals(a.get("style")) ? 1 : 0;
            }
            String blk = block(a);
            for (int[] p : shapePoints(kind, px, py, pz, s1, s2, s3, 0)) write(p[0], p[1], p[2], blk);
            // One step per shape, with its centre or first corner and its size values.
            step(kind, px, py, pz, s1, s2, s3, blk);
        }

        /** 数字を 3 × 5 の ブロック文字で (x,y,z) から +x の 方へ 書く。 */
        private void print(Map<String, Object> a) {
            String t = text(a.get("value")), blk = block(a);
            int px = coord(a.get("x"), x), py = coord(a.get("y"), y), pz = coord(a.get("z"), z);
            // Each character takes a 4-wide cell (3 columns and a gap) along +x, and the glyph's
            // first row lands at y+4, so in "12" the second digit starts at x+4. Characters that
            // are neither a digit nor '-' leave a blank cell.
            for (int ch = 0; ch < t.length(); ch++) {
                int g = t.charAt(ch) == '-' ? 10 : Character.digit(t.charAt(ch), 10);
                for (int p = 0; g >= 0 && p < 15; p++) {
                    if (FONT[g].charAt(p) != '1') continue;
                    int cx = px + 4 * ch + p % 3, cy = py + 4 - p / 3;
                    write(cx, cy, pz, blk);
                    step("place", cx, cy, pz, 0, 0, 0, blk);
                }
            }
        }

        private String block(Map<String, Object> a) {
            // No block means stone.
            return a.get("block") == null ? "STONE" : String.valueOf(a.get("block"));
        }

        // ── マス ──

        private static String key(int x, int y, int z) {
            return x + "," + y + "," + z;
        }

        /** ブロックも 掘っていない 地面も ない マス。 */
        private boolean free(int x, int y, int z) {
            String k = key(x, y, z);
            // Undug ground below 0 is solid. A cell at y = -1 is free only once destroy, an air
            // write or a block write has marked it dug, and no block is in it.
            return !b.blocks.containsKey(k) && (y >= 0 || dug.contains(k));
        }

        private boolean passable(int x, int y, int z) {
            String blk = b.blocks.get(key(x, y, z));
            // An empty cell falls back to free, so undug ground blocks movement. A filled cell is
            // passable only for attachable blocks, water or air.
            return blk == null ? free(x, y, z) : ProgIR.passable(matName(blk));
        }

        private void write(int x, int y, int z, String blk) {
            // Every write costs work too, so filling 100000 blocks uses a fifth of the budget.
            if (++work > WORK) throw new Runaway("くりかえしが おわらない");
            String k = key(x, y, z), m = matName(blk);
            // Any write below 0, block or air, marks the cell dug, so removing that block later
            // leaves open space.
            if (y < 0) dug.add(k);
            if (m.equals("AIR")) {
                b.blocks.remove(k);
                return;
            }
            b.blocks.put(k, blk);
            // Setup placements feed onBlockPlaced; placements in main are counted per material in
            // placed.
            if (inSetup) setupPlaced.add(m);
            else b.placed.merge(m, 1, Integer::sum);
        }

        private void step(String kind, int tx, int ty, int tz, int tx2, int ty2, int tz2, String blk) {
            if (b.steps.size() >= STEPS) throw new Runaway("てじゅんが おおすぎる");
            // The agent's position and facing at the time of the step are stored with the target.
            b.steps.add(new Step(kind, x, y, z, fx, fz, tx, ty, tz, tx2, ty2, tz2, blk, cur));
        }

        // ── 数と 条件 ──

        private int read(String name) {
            Integer v = vars.get(name);
            if (v == null) {
                // Reading an unset variable yields 0 and records its name once, in first-use
                // order.
                b.unset.add(name);
                return 0;
            }
            return v;
        }

        private int coord(Object v, int at) {
            return v instanceof Map<?, ?> m && m.containsKey("rel") ? at + num(m.get("rel"), 0) : num(v, 0);
        }

        private int num(Object v, int dflt) {
            // Numbers are cut toward zero (2.9 gives 2); booleans give 1 or 0.
            if (v instanceof Number n) return (int) n.doubleValue();
            if (v instanceof Boolean t) return t ? 1 : 0;
            if (v instanceof Map<?, ?> m) {
                if (m.get("rand") instanceof List<?> l && l.size() == 2) {
                    int lo = num(l.get(0), 0), hi = num(l.get(1), 0);
                    if (!inSetup) b.random = true;
                    // Both ends are included, in either order: {rand: [5, 2]} gives 2 to 5.
                    return Math.min(lo, hi) + rnd.nextInt(Math.abs(hi - lo) + 1);
                }
                if (Boolean.TRUE.equals(m.get("orient"))) return fx != 0 ? -90 * fx : fz > 0 ? 0 : -180;
                // Other maps use a rel value as a plain number here, or fall back to the default.
                return m.containsKey("rel") ? num(m.get("rel"), dflt) : dflt;
            }
            if (v == null || v.toString().isBlank()) return dflt;
            // Any other value is parsed as an expression against the variables. A bad one throws
            // IllegalArgumentException, which ends the run.
            return new Expr(v.toString(), this::read).all();
        }

        /** 言う・書く 値: 式なら その 数、ただの ことばなら そのまま。 */
        private String text(Object v) {
            if (v instanceof String s && !s.isBlank()) {
                String t = s.trim();
                boolean word = t.codePoints().allMatch(ch -> Character.isLetterOrDigit(ch) || ch == '_')
                        && !Character.isDigit(t.charAt(0));
                // The value is shown as written when it is a single name that is not a variable,
                // or not an expression at all: "hello" stays hello and "hi there" stays as it is,
                // while "x+1" with x = 2 gives 3.
                if (word && !vars.containsKey(t) || !isExpr(t)) return s;
            }
            return String.valueOf(num(v, 0));
        }

        private boolean test(Object o) {
            // A missing or non-map condition counts as true, so a while without one loops until a
            // limit throws.
            if (!(o instanceof Map<?, ?> m)) return true;
            if (m.get("and") instanceof List<?> l) {
                for (Object c : l) if (!test(c)) return false;
                return true;
            }
            if (m.get("or") instanceof List<?> l) {
                for (Object c : l) if (test(c)) return true;
                // An empty or list is true, like an empty and.
                return l.isEmpty();
            }
            if (m.containsKey("not")) return !test(m.get("not"));
            if (m.get("bool") instanceof Boolean t) return t;
            // A missing op compares for equality, and an unknown op also falls to ==.
            String op = m.get("op") == null ? "==" : String.valueOf(m.get("op"));
            if (m.get("left") instanceof Map<?, ?> lm && lm.get("inspect") != null) {
                boolean same = inspect(vec(lm.get("inspect"))).equals(matName(String.valueOf(m.get("right"))));
                // Only != inverts the block match; every other op tests for the same material.
                return op.equals("!=") != same;
            }
            int l = num(m.get("left"), 0), r = num(m.get("right"), 0);
            return switch (op) {
                case "!=" -> l != r;
                case "<" -> l < r;
                case "<=" -> l <= r;
                case ">" -> l > r;
                case ">=" -> l >= r;
                default -> l == r;
            };
        }

        /** dir の マスに ある ブロックの 材料名（なにも なければ AIR、掘っていない 地面は 土）。 */
        private String inspect(int[] d) {
            if (d == null) return "AIR";
            int tx = x + d[0], ty = y + d[1], tz = z + d[2];
            String blk = b.blocks.get(key(tx, ty, tz));
            if (blk != null) return matName(blk);
            // Undug ground reads as GRASS_BLOCK at y = -1 and as DIRT below that. Dug empty cells,
            // and any empty cell at y >= 0, read as AIR.
            return free(tx, ty, tz) ? "AIR" : ty == -1 ? "GRASS_BLOCK" : "DIRT";
        }
    }
}
