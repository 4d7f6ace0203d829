package com.ralvilia.quest;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** プログラミングモードのタスク一覧。 */
public final class ProgQuests {

    /** 高い位置の4本の脚（レンガ） */
    private static ProgIR.Cmd[] eiffelLegsHigh() {
        // Each leg leans inward, e.g. from (3, 9, -9) to (1, 17, -11), so the four upper legs
        // narrow toward the top.
        List<ProgIR.Cmd> v = new ArrayList<>();
        for (int sx : new int[]{-1, 1}) for (int sz : new int[]{-1, 1})
            v.add(ProgIR.line(sx * 3, 9, -12 + sz * 3, sx, 17, -12 + sz, "BRICKS"));
        return v.toArray(new ProgIR.Cmd[0]);
    }

    /** レベル22：観覧車と動物園 */
    static final List<Task> LEVEL22 = List.of(
        new Task("prog:22:1", 22,
            "\uD83C\uDFA1 ｜石《いし》で ｜観覧車《かんらんしゃ》の ｜足《あし》を 4｜本《ほん》 ｜立《た》てよう",
            ProgIR.program(seq(ProgIR.home(), ferrisLegs())), List.of("line"), List.of()),
        new Task("prog:22:2", 22,
            "⭕ ｜輪《わ》を ｜描《か》いて、スポークを 8｜本《ほん》 ｜渡《わた》そう",
            ProgIR.program(seq(ProgIR.home(), ferrisLegs(),
                ProgIR.circle(0, 12, -18, 8, true, false, "IRON_BLOCK"), ferrisSpokes())),
            List.of("circle"), List.of()).carry(),
        new Task("prog:22:3", 22,
            "\uD83D\uDD01 「はんけい」を ｜減《へ》らしながら、｜輪《わ》を 3｜重《じゅう》に して ｜太《ふと》くしよう",
            ProgIR.program(seq(ProgIR.home(), ferrisLegs(), ProgIR.setVar("はんけい", 8),
                ProgIR.whileVar("はんけい", ">", 5,
                    ProgIR.circle(0, 12, -18, "はんけい", true, false, "IRON_BLOCK"),
                    ProgIR.changeVar("はんけい", -1)), ferrisSpokes())),
            List.of("while", "circle"), List.of()).carry(),
        new Task("prog:22:4", 22,
            "✨ いちばん ｜外《そと》の ｜輪《わ》だけ ｜鉄《てつ》、｜中《なか》は ｜木《き》に して、｜夜《よる》に しよう",
            ProgIR.program(seq(ProgIR.home(), ferrisLegs(), ProgIR.setVar("はんけい", 8),
                ProgIR.whileVar("はんけい", ">", 5,
                    ProgIR.ifElse("はんけい", "==", 8,
                        List.of(ProgIR.circle(0, 12, -18, "はんけい", true, false, "IRON_BLOCK")),
                        List.of(ProgIR.circle(0, 12, -18, "はんけい", true, false, "OAK_PLANKS"))),
                    ProgIR.changeVar("はんけい", -1)),
                ferrisSpokes(), ferrisCars(), ProgIR.time("night"))),
            List.of("while", "if", "circle"), List.of()).carry(),
        Task.free("prog:22:5", 22,
            "\uD83C\uDFA1 ｜輪《わ》の ｜色《いろ》を ｜決《き》まりで ｜変《か》えて、｜自分《じぶん》の ｜観覧車《かんらんしゃ》に しよう "
                + "（1つおき・3つおき など ｜決《き》まりは ｜自由《じゆう》）").carry(),
        Task.fn("prog:22:6", 22,
            "\uD83C\uDFA1 この レベルで ｜作《つく》った ｜観覧車《かんらんしゃ》（｜石《いし》・｜鉄《てつ》・オークの｜板材《ばんざい》）を「｜関数《かんすう》」に して、｜囲《かこ》いの ｜奥《おく》に 1｜台《だい》 ｜建《た》てて、パンダを ｜入《い》れよう",
            parkFn(), List.of("call"),
            ProgIR.home(), ProgIR.call("囲い"), ProgIR.spawn(0, 0, 0, "PANDA"),
            ProgIR.setVar("よこ", 0), ProgIR.call("観覧車")).carry(),
        Task.fn("prog:22:7", 22,
            "\uD83C\uDFA1\uD83C\uDFA1\uD83C\uDFA1 くりかえしの ｜中《なか》で ｜呼《よ》んで、｜観覧車《かんらんしゃ》を 3｜台《だい》に しよう"
                + "（｜書《か》き｜直《なお》すのは ｜呼《よ》ぶ ｜所《ところ》だけ）",
            parkFn(), List.of("call"),
            ProgIR.home(), ProgIR.call("囲い"), ProgIR.spawn(0, 0, 0, "PANDA"),
            ProgIR.setVar("よこ", -20),
            ProgIR.repeat(3, ProgIR.call("観覧車"), ProgIR.changeVar("よこ", 20))).carry(),
        Task.fn("prog:22:8", 22,
            "\uD83D\uDC3C パンダ・オオカミ・ウシを ｜入《い》れて、｜昼《ひる》の ｜遊園地《ゆうえんち》＋｜動物園《どうぶつえん》を ｜完成《かんせい》させよう",
            parkFn(), List.of("call", "spawn"),
            ProgIR.home(), ProgIR.call("囲い"),
            ProgIR.setVar("よこ", -20), ProgIR.repeat(3, ProgIR.call("観覧車"), ProgIR.changeVar("よこ", 20)),
            ProgIR.spawn(0, 0, 0, "PANDA"), ProgIR.spawn(-8, 0, 0, "WOLF"), ProgIR.spawn(8, 0, 0, "COW"),
            ProgIR.time("day")).carry(),
        Task.free("prog:22:9", 22,
            "\uD83C\uDFAA\uD83E\uDD81 ｜観覧車《かんらんしゃ》と ｜囲《かこ》いを ｜使《つか》って、｜自分《じぶん》の ｜町《まち》を ｜作《つく》ろう "
                + "（｜道《みち》で つないだり、｜門《もん》を つけても いいです）").carry(),
        Task.fn("prog:22:10", 22,
            "✅ たしかめ：「｜柱《はしら》」の ｜関数《かんすう》を ｜作《つく》って、｜石《いし》の ｜柱《はしら》を 4｜本《ほん》 ｜立《た》てよう"
                + "（｜高《たか》さは 6・いちばん ｜上《うえ》だけ ｜光る石《ひかるいし》）。｜最後《さいご》に パンダを 1ぴき ｜出《だ》して ｜夜《よる》に しよう",
            pillarFn(), List.of("call", "spawn"),
            ProgIR.home(), ProgIR.setVar("よこ", -6),
            ProgIR.repeat(4, ProgIR.call("柱"), ProgIR.changeVar("よこ", 4)),
            ProgIR.spawn(0, 0, 0, "PANDA"), ProgIR.time("night"))
            .verify(Map.of("none", "prog:17:5", "place", "prog:17:6", "count", "prog:22:7",
                "material", "prog:15:3")));

    // ── 共通の定数 ──────────
    private static final String FENCE = "OAK_FENCE", GATE = "OAK_FENCE_GATE", SPRUCE = "SPRUCE_PLANKS", MOSSY = "MOSSY_STONE_BRICKS";
    private static final String SEED_P = "PUMPKIN_SEEDS", SEED_M = "MELON_SEEDS";
    private static final String BUCKET = "WATER_BUCKET", PUMPKIN = "PUMPKIN", MELON = "MELON";
    private static final String SOUL = "SOUL_SAND", DOOR = "OAK_DOOR", OBSI = "OBSIDIAN", FLINT = "FLINT_AND_STEEL";
    private static final String POPPY = "POPPY", DANDE = "DANDELION", DUST = "REDSTONE_WIRE", LEVER = "LEVER";
    private static final String LAMP = "REDSTONE_LAMP", REPEATER = "REPEATER", RTORCH = "REDSTONE_TORCH";
    private static final String PLATE = "OAK_PRESSURE_PLATE", SPLATE = "STONE_PRESSURE_PLATE", SENSOR = "DAYLIGHT_DETECTOR";
    private static final String OBSERVER = "OBSERVER", BUTTON = "OAK_BUTTON", NOTE = "NOTE_BLOCK", PISTON = "PISTON";
    private static final String STICKY = "STICKY_PISTON", DISPENSER = "DISPENSER", HOOK = "TRIPWIRE_HOOK", STRING = "STRING";
    private static final String BIRCH = "BIRCH_PLANKS", BLACKSTONE = "BLACKSTONE", BLACK = "BLACK_CONCRETE";
    private static final String FRAME = "ITEM_FRAME";

    /** 「柱」の関数：高さ6の石の柱（いちばん上だけ光る石） */
    private static Map<String, List<ProgIR.Cmd>> pillarFn() {
        // たかさ runs 0 to 5 for six blocks, and only the block at 5 becomes a sea lantern. The
        // column's x comes from the caller's よこ, e.g. -6, -2, 2 and 6 when 4 is added four times.
        return Map.of("柱", ProgIR.func(
            ProgIR.setVar("たかさ", 0),
            ProgIR.whileVar("たかさ", "<", 6,
                // 高さ5=いちばん上だけ光る石。変数による もし/でなければ
                ProgIR.ifElse("たかさ", "==", 5,
                    List.of(ProgIR.placeAt("よこ", "たかさ", -6, "SEA_LANTERN")),
                    List.of(ProgIR.placeAt("よこ", "たかさ", -6, "STONE"))),
                ProgIR.changeVar("たかさ", 1))));
    }

    /**
     * Legs run from ground points at x ±7 and z -18 ±3 up to (0, 11, -18). That is one block under
     * the hub at y 12, so the four legs meet beneath the wheel's center.
     */
    private static ProgIR.Cmd[] ferrisLegs() {
        List<ProgIR.Cmd> v = new ArrayList<>();
        for (int sx : new int[]{-1, 1}) for (int sz : new int[]{-1, 1})
            v.add(ProgIR.line(sx * 7, 0, -18 + sz * 3, 0, 11, -18, "STONE"));
        return v.toArray(new ProgIR.Cmd[0]);
    }

    private static ProgIR.Cmd[] ferrisSpokes() {
        List<ProgIR.Cmd> v = new ArrayList<>();
        int[][] dirs = {{0,1},{0,-1},{1,0},{-1,0},{1,1},{1,-1},{-1,1},{-1,-1}};
        for (int[] d : dirs) {
            // Diagonal spokes use 5 per axis instead of 7, so their length of about 5 × 1.41 ≈ 7.1
            // matches the straight spokes inside the radius-8 outer ring.
            int n = (d[0] != 0 && d[1] != 0) ? 5 : 7;
            v.add(ProgIR.line(0, 12, -18, d[0] * n, 12 + d[1] * n, -18, "OAK_PLANKS"));
        }
        return v.toArray(new ProgIR.Cmd[0]);
    }

    /** ゴンドラの位置（8か所）に光る石を置く */
    private static ProgIR.Cmd[] ferrisCars() {
        List<ProgIR.Cmd> v = new ArrayList<>();
        // Axis cars sit at distance 9, one past the radius-8 outer ring. Diagonal cars at (6, 6)
        // are about 8.5 away, so they are also just outside it.
        int[][] at = {{0,9},{0,-9},{9,0},{-9,0},{6,6},{6,-6},{-6,6},{-6,-6}};
        for (int[] p : at) v.add(ProgIR.placeAt(p[0], 12 + p[1], -18, "SEA_LANTERN"));
        return v.toArray(new ProgIR.Cmd[0]);
    }

    /** 観覧車と囲いの関数をまとめる */
    private static Map<String, List<ProgIR.Cmd>> parkFn() {
        // Map.of results cannot be changed, so the functions are copied into a LinkedHashMap
        // before putAll. The copy also keeps 観覧車 ahead of 囲い in iteration order. A key present in
        // both would end up with the pen's entry.
        Map<String, List<ProgIR.Cmd>> m = new LinkedHashMap<>(ferrisFn());
        m.putAll(penFn());
        return m;
    }

    private static Map<String, List<ProgIR.Cmd>> ferrisFn() {
        List<ProgIR.Cmd> v = new ArrayList<>();
        for (int sx : new int[]{-1, 1}) for (int sz : new int[]{-1, 1})
            v.add(ProgIR.line(sx * 7 + "+よこ", 0, -18 + sz * 3, "よこ", 11, -18, "STONE"));
        v.add(ProgIR.setVar("はんけい", 8));
        // はんけい takes 8, 7 and 6 and stops at 5, giving three rings. Only the outermost ring,
        // radius 8, is iron; the inner two are oak.
        v.add(ProgIR.whileVar("はんけい", ">", 5,
            ProgIR.ifElse("はんけい", "==", 8,
                List.of(ProgIR.circle("よこ", 12, -18, "はんけい", true, false, "IRON_BLOCK")),
                List.of(ProgIR.circle("よこ", 12, -18, "はんけい", true, false, "OAK_PLANKS"))),
            ProgIR.changeVar("はんけい", -1)));
        int[][] dirs = {{0,1},{0,-1},{1,0},{-1,0},{1,1},{1,-1},{-1,1},{-1,-1}};
        for (int[] d : dirs) {
            // Same rule as ferrisSpokes: 5 on diagonals and 7 on axes, so all eight spokes end
            // about the same distance from the hub.
            int n = (d[0] != 0 && d[1] != 0) ? 5 : 7;
            v.add(ProgIR.line("よこ", 12, -18, d[0] * n + "+よこ", 12 + d[1] * n, -18, "OAK_PLANKS"));
        }
        return Map.of("観覧車", v);
    }

    /** 囲い（鉄格子の四辺） */
    private static Map<String, List<ProgIR.Cmd>> penFn() {
        // The walls span x -30 to 30 and z -14 to 4, four blocks high (y 0 to 3), and the corner
        // columns are filled twice. Wheels at z -18 stand behind the z -14 wall. With よこ at -20, 0
        // and 20, their legs stay within x -27 to 27.
        return Map.of("囲い", ProgIR.func(
            ProgIR.fill(-30, 0, -14, 30, 3, -14, "IRON_BARS"),
            ProgIR.fill(-30, 0, 4, 30, 3, 4, "IRON_BARS"),
            ProgIR.fill(-30, 0, -14, -30, 3, 4, "IRON_BARS"),
            ProgIR.fill(30, 0, -14, 30, 3, 4, "IRON_BARS")));
    }

    /** 小さい観覧車の関数 */
    private static Map<String, List<ProgIR.Cmd>> smallFerrisFn() {
        // みぎ and ひだり start at よこ and step one block outward after every pass, so the sideways
        // spokes grow while 6+かず and 6-かず grow the vertical ones. The pass where かず equals 3
        // overwrites the four tips with sea lanterns.
        return Map.of("観覧車", ProgIR.func(
            ProgIR.setVar("たかさ", 0),
            ProgIR.whileVar("たかさ", "<", 6,
                ProgIR.placeAt("よこ", "たかさ", -8, "STONE"),
                ProgIR.changeVar("たかさ", 1)),
            ProgIR.circle("よこ", 6, -8, 4, true, false, "IRON_BLOCK"),
            ProgIR.setVar("みぎ", "よこ"), ProgIR.setVar("ひだり", "よこ"),
            ProgIR.forRange("かず", 3,
                ProgIR.placeAt("よこ", "6+かず", -8, "OAK_PLANKS"),
                ProgIR.placeAt("よこ", "6-かず", -8, "OAK_PLANKS"),
                ProgIR.placeAt("みぎ", 6, -8, "OAK_PLANKS"),
                ProgIR.placeAt("ひだり", 6, -8, "OAK_PLANKS"),
                ProgIR.ifVar("かず", "==", 3,
                    ProgIR.placeAt("よこ", "6+かず", -8, "SEA_LANTERN"),
                    ProgIR.placeAt("よこ", "6-かず", -8, "SEA_LANTERN"),
                    ProgIR.placeAt("みぎ", 6, -8, "SEA_LANTERN"),
                    ProgIR.placeAt("ひだり", 6, -8, "SEA_LANTERN")),
                ProgIR.changeVar("みぎ", 1), ProgIR.changeVar("ひだり", -1))));
    }

    private static Map<String, List<ProgIR.Cmd>> smallParkFn() {
        // Uses the same key 観覧車 as parkFn, so the same calls build the smaller wheel. It is copied
        // into a LinkedHashMap for the same reason as in parkFn.
        Map<String, List<ProgIR.Cmd>> m = new LinkedHashMap<>(smallFerrisFn());
        m.putAll(penFn());
        return m;
    }
}
