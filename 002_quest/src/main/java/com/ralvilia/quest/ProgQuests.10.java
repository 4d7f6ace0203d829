package com.ralvilia.quest;
import java.util.List;
import java.util.Map;

public final class ProgQuests {

    /**
     * Steps 5 to 7 repeat the whole earlier program before adding to it, so each step stands
     * alone. The gold at y 5 and the room (x -2..2, y 1..2, z -8..-4) are fixed to a starting はば
     * of 5. Five tiers fill y 0..4, and the tier at y 2 (x -3..3) still leaves a wall around the
     * room. The air fill has to run after the loop, or the tiers would fill the room back in.
     */
    static final List<Task> LEVEL16 = List.of(

        // 1) 「はば」「たかさ」を決めて、ピラミッドの 1 段目を作る。
        new Task("prog:16:1", 16,
            "🔢 「はば」を 5、「たかさ」を 0 に して、｜石《いし》で ピラミッドの 1｜段《だん》｜目《め》を ｜作《つく》ろう",
            ProgIR.program(ProgIR.home(),
                ProgIR.setVar("はば", 5), ProgIR.setVar("たかさ", 0), pyraTier()),
            List.of("setVar", "fill"), List.of()),
        // 2) 変数を増減して、同じ段（pyraTier）を 2 段目にも使う。
        new Task("prog:16:2", 16,
            "⬇️ 「はば」を 1 ｜減《へ》らし、「たかさ」を 1 ｜増《ふ》やして、｜石《いし》の 2｜段《だん》｜目《め》も ｜作《つく》ろう",
            ProgIR.program(ProgIR.home(),
                ProgIR.setVar("はば", 5), ProgIR.setVar("たかさ", 0), pyraTier(),
                ProgIR.changeVar("はば", -1), ProgIR.changeVar("たかさ", 1), pyraTier()),
            List.of("changeVar", "fill"), List.of()),
        // 3) 繰り返し：段を作って変数を増減する、を 5 回。
        new Task("prog:16:3", 16,
            "🔁 くりかえしで 5｜段《だん》の ｜石《いし》の ピラミッドに しよう",
            ProgIR.program(ProgIR.home(),
                ProgIR.setVar("はば", 5), ProgIR.setVar("たかさ", 0),
                ProgIR.repeat(5, pyraTier(),
                    ProgIR.changeVar("はば", -1), ProgIR.changeVar("たかさ", 1))),
            List.of("changeVar", "fill"), List.of()),
        // 4) while：「はばが0になるまで」繰り返す（回数は数えない）。
        new Task("prog:16:4", 16,
            "❓ 「はば」が 0 に なるまで、で ｜石《いし》の ピラミッドを ｜作《つく》ろう",
            ProgIR.program(ProgIR.home(),
                ProgIR.setVar("はば", 5), ProgIR.setVar("たかさ", 0),
                ProgIR.whileVar("はば", ">", 0, pyraTier(),
                    ProgIR.changeVar("はば", -1), ProgIR.changeVar("たかさ", 1))),
            List.of("while"), List.of()),
        // 5) てっぺんに金ブロックを 1 つ乗せる。
        new Task("prog:16:5", 16,
            "✨ てっぺんに ｜金《きん》の ブロックを ｜乗《の》せよう",
            ProgIR.program(ProgIR.home(),
                ProgIR.setVar("はば", 5), ProgIR.setVar("たかさ", 0),
                ProgIR.whileVar("はば", ">", 0, pyraTier(),
                    ProgIR.changeVar("はば", -1), ProgIR.changeVar("たかさ", 1)),
                ProgIR.placeAt(0, 5, -6, "GOLD_BLOCK")),
            List.of("while"), List.of()).carry(),
        // 6) 中を空気でくりぬいて部屋にする。
        new Task("prog:16:6", 16,
            "🚪 ｜中《なか》を ｜空気《くうき》で くりぬいて、｜部屋《へや》に しよう",
            ProgIR.program(ProgIR.home(),
                ProgIR.setVar("はば", 5), ProgIR.setVar("たかさ", 0),
                ProgIR.whileVar("はば", ">", 0, pyraTier(),
                    ProgIR.changeVar("はば", -1), ProgIR.changeVar("たかさ", 1)),
                ProgIR.placeAt(0, 5, -6, "GOLD_BLOCK"),
                ProgIR.fill(-2, 1, -8, 2, 2, -4, "空気")),
            List.of("while", "fill"), List.of()).carry(),
        // 7) かざる：部屋の 4 すみに光る石を置く。
        new Task("prog:16:7", 16,
            "💡 ｜部屋《へや》の ｜四隅《よすみ》に ｜光《ひか》る ｜石《いし》を ｜置《お》いて ｜完成《かんせい》",
            ProgIR.program(ProgIR.home(),
                ProgIR.setVar("はば", 5), ProgIR.setVar("たかさ", 0),
                ProgIR.whileVar("はば", ">", 0, pyraTier(),
                    ProgIR.changeVar("はば", -1), ProgIR.changeVar("たかさ", 1)),
                ProgIR.placeAt(0, 5, -6, "GOLD_BLOCK"),
                ProgIR.fill(-2, 1, -8, 2, 2, -4, "空気"),
                ProgIR.placeAt(-2, 1, -8, "SEA_LANTERN"),
                ProgIR.placeAt(2, 1, -8, "SEA_LANTERN"),
                ProgIR.placeAt(-2, 1, -4, "SEA_LANTERN"),
                ProgIR.placeAt(2, 1, -4, "SEA_LANTERN")),
            List.of("while", "fill"), List.of()).carry(),
        // 8) 自由課題：「はば」の初めの数や材料を変えて、自分の神殿にする。
        Task.free("prog:16:8", 16,
            "🔵 「はば」の ｜初《はじ》めの ｜数《かず》や ｜材料《ざいりょう》を ｜変《か》えて、｜自分《じぶん》の ｜神殿《しんでん》に しよう"
            + " （｜数《かず》を 1つ ｜変《か》えるだけで ｜形《かたち》が ｜変《か》わります）")
            .carry(),
        // 9) たしかめ：はばを 0 から 1 ずつ増やす、さかさのピラミッド。
        new Task("prog:16:9", 16,
            "✅ たしかめ：さかさの ピラミッドを ｜石《いし》で ｜作《つく》ろう（1｜段《だん》｜目《め》は 1こ、2｜段《だん》｜目《め》は 3 × 3、3｜段《だん》｜目《め》は 5 × 5）",
            ProgIR.program(ProgIR.home(),
                ProgIR.setVar("はば", 0), ProgIR.setVar("たかさ", 0),
                ProgIR.repeat(3, ProgIR.fill("0-はば", "たかさ", "-5-はば", "はば", "たかさ", "-5+はば", "STONE"),
                    ProgIR.changeVar("はば", 1), ProgIR.changeVar("たかさ", 1))),
            List.of("changeVar", "fill"), List.of())
           .verify(Map.of("none", "prog:16:1", "count", "prog:16:3", "place", "prog:14:3",
                          "material", "prog:2:4"))
    );

    /** 高さ「たかさ」に、z=-6 を中心とした (2×はば+1) 四方の石の段を置く。 */
    private static ProgIR.Cmd pyraTier() {
        // The expressions read the current variables, so each call follows the loop. With はば=5 and
        // たかさ=0 it gives x -5..5 and z -11..-1, an 11×11 layer at y 0. With はば=1 at y 4 it gives
        // 3×3.
        return ProgIR.fill("0-はば", "たかさ", "-6-はば", "はば", "たかさ", "-6+はば", "STONE");
    }

    /**
     * Builds a "call" command that passes one named variable and its value to function fn.
     */
    private static ProgIR.Cmd callWith(String fn, String var, int value) {
        return ProgIR.cmd("call", "name", fn, "args", Map.of("name", var, "value", value));
    }

    /**
     * Four rounds of moving up 1 and placing below build a four-block column above the start.
     */
    private static Map<String, List<ProgIR.Cmd>> pillar() {
        return Map.of("柱", ProgIR.func(ProgIR.repeat(4,
            ProgIR.move("up", 1), ProgIR.place("down"))));
    }

    /**
     * The same column, but its height is read from たかさ when it runs.
     */
    private static Map<String, List<ProgIR.Cmd>> pillarArg() {
        return Map.of("柱", ProgIR.func(ProgIR.repeatVar("たかさ",
            ProgIR.move("up", 1), ProgIR.place("down"))));
    }

    /**
     * Three rows of three blocks. Moving back 3 after each row returns to the row start before
     * going up, which gives a 3×3 wall.
     */
    private static Map<String, List<ProgIR.Cmd>> wall() {
        return Map.of("壁", ProgIR.func(ProgIR.repeat(3,
            ProgIR.repeat(3, ProgIR.move("forward", 1), ProgIR.place("back")),
            ProgIR.move("up", 1), ProgIR.move("back", 3))));
    }

    /**
     * Same body as pillar: a four-block column.
     */
    private static Map<String, List<ProgIR.Cmd>> tree() {
        return Map.of("木", ProgIR.func(ProgIR.repeat(4,
            ProgIR.move("up", 1), ProgIR.place("down"))));
    }

}
