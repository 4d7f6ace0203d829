package com.ralvilia.quest;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Final holder for the level 25 task definitions. It holds only static data and static helpers.
 */
public final class ProgQuests {

    /**
     * Each task's program picks blocks by slot number, and that number only means what the task's
     * own setBlock calls assigned, so the shared helpers below work only with tasks that assign
     * slots 1 iron, 2 lamp, 3 wire and 4 lever. In 25:2 the parts exactly cover the 20 irons: 1
     * lamp + 2 dust + 1 repeater + 15 dust + 1 lever = 20. Task 25:9 is built like 25:1 with other
     * numbers, and its verify map sends every check result back to 25:1.
     */
    static final List<Task> LEVEL25 = List.of(
            new Task("prog:25:1", 25,
                    "💡 ｜前《まえ》に5 ｜進《すす》んで、｜鉄《てつ》を ｜左《ひだり》へ 6つ ｜並《なら》べよう。その ｜上《うえ》に ｜左《ひだり》の ｜端《はし》から レッドストーンランプ・レッドストーンダスト 4つ・レバー を ｜置《お》いて、レバーを ｜引《ひ》いてみよう",
                    ProgIR.program(
                            seq(ProgIR.home(), ProgIR.setBlock(1, "IRON_BLOCK"), ProgIR.setBlock(2, "REDSTONE_LAMP"),
                                    ProgIR.setBlock(3, "REDSTONE_WIRE"), ProgIR.setBlock(4, "LEVER"), ProgIR.move("forward", 5),
                                    typeA(6, 4))),
                    List.of("repeat"), List.of()),

            new Task("prog:25:2", 25,
                    "🔁 ｜鉄《てつ》を 20 ｜並《なら》べて、｜遠《とお》くの レッドストーンランプを ｜灯《とも》そう：ランプ・レッドストーンダスト2つ・レッドストーンリピーター（ランプの ｜方《ほう》を ｜向《む》いて ｜置《お》く）・ダスト15・レバー の ｜順《じゅん》。ダストは 15マスまでしか とどかないよ",
                    ProgIR.program(
                            ProgIR.home(),
                            ProgIR.setBlock(1, "IRON_BLOCK"),
                            ProgIR.setBlock(2, "REDSTONE_LAMP"),
                            ProgIR.setBlock(3, "REDSTONE_WIRE"),
                            ProgIR.setBlock(4, "LEVER"),
                            ProgIR.setBlock(5, "REPEATER"),
                            ProgIR.move("forward", 5),
                            ProgIR.use(1),
                            ProgIR.repeat(20,
                                    ProgIR.place("forward"),
                                    ProgIR.move("left", 1)),
                            ProgIR.move("up", 1),
                            ProgIR.move("right", 2),
                            ProgIR.move("forward", 1),
                            ProgIR.turn("left"),
                            ProgIR.use(2),
                            ProgIR.place("forward"),
                            ProgIR.move("back", 1),
                            ProgIR.use(3),
                            ProgIR.repeat(2,
                                    ProgIR.place("forward"),
                                    ProgIR.move("back", 1)),
                            ProgIR.use(5),
                            ProgIR.place("forward"),
                            ProgIR.move("back", 1),
                            ProgIR.use(3),
                            ProgIR.repeat(15,
                                    ProgIR.place("forward"),
                                    ProgIR.move("back", 1)),
                            ProgIR.use(4),
                            ProgIR.place("forward")),
                    List.of("repeat"), List.of()),

            Task.fn("prog:25:3", 25,
                    "🧩 「ランプ」「ダスト」「レバー」｜関数《かんすう》（どれも ｜前《まえ》に ｜鉄《てつ》、その ｜上《うえ》に ｜部品《ぶひん》）を ｜作《つく》って、1つの "
                            + "レバーで 3つの レッドストーンランプを ｜灯《とも》そう（レッドストーンダストで ｜枝分《えだわ》かれ）",
                    circuitFn(),
                    List.of("call"),
                    ProgIR.home(),
                    ProgIR.setBlock(1, "IRON_BLOCK"),
                    ProgIR.setBlock(2, "REDSTONE_LAMP"),
                    ProgIR.setBlock(3, "REDSTONE_WIRE"),
                    ProgIR.setBlock(4, "LEVER"),
                    ProgIR.move("forward", 5),
                    ProgIR.repeat(3,
                            ProgIR.call("ランプ"),
                            ProgIR.move("back", 1),
                            ProgIR.repeat(2, ProgIR.call("ダスト"), ProgIR.move("back", 1)),
                            ProgIR.move("right", 2),
                            ProgIR.move("forward", 3)),
                    ProgIR.move("back", 2),
                    ProgIR.move("left", 3),
                    ProgIR.call("ダスト"),
                    ProgIR.move("left", 2),
                    ProgIR.call("ダスト"),
                    ProgIR.move("back", 1),
                    ProgIR.move("right", 1),
                    ProgIR.repeat(2, ProgIR.call("ダスト"), ProgIR.move("back", 1)),
                    ProgIR.call("レバー")),

            new Task("prog:25:4", 25,
                    "⬆️ レッドストーンダストで ｜上《うえ》の ランプへ：｜前《まえ》に5・｜上《うえ》に2 で レッドストーンランプを ｜前《まえ》へ、"
                            + "1つ ｜下《お》りて ｜石《いし》を ｜前《まえ》へ。｜下《した》へ ｜石《いし》 → ｜下《した》へ ダスト、｜後《うし》ろへ1 で ダストを ｜下《した》へ、"
                            + "もう1つ ｜後《うし》ろで レバーを ｜下《した》へ。レバーを ｜引《ひ》いてみよう",
                    ProgIR.program(
                            ProgIR.home(),
                            ProgIR.setBlock(1, "STONE"),
                            ProgIR.setBlock(2, "REDSTONE_LAMP"),
                            ProgIR.setBlock(3, "REDSTONE_WIRE"),
                            ProgIR.setBlock(4, "LEVER"),

                            ProgIR.move("forward", 5),
                            ProgIR.move("up", 2),
                            ProgIR.use(2), // ランプ
                            ProgIR.place("forward"),
                            ProgIR.move("down", 1),
                            ProgIR.use(1), // 石
                            ProgIR.place("forward"),
                            ProgIR.place("down"),

                            ProgIR.use(3), // ダスト
                            ProgIR.place("down"),

                            ProgIR.move("back", 1),
                            ProgIR.place("down"),
                            ProgIR.move("back", 1),
                            ProgIR.use(4), // レバー
                            ProgIR.place("down")
                    ),
                    List.of(), List.of()),

            Task.free("prog:25:5", 25,
                    "🔬 ｜試《ため》してみよう：25-4 の ｜回路《かいろ》で レバーの ｜場所《ばしょ》を ｜変《か》えたり、ブロックを 1つ ｜足《た》したりして、ランプが つく／つかない を ｜調《しら》べよう")
                    .carry(),

            new Task("prog:25:6", 25,
                    "⬇️ ｜下《した》へも つたわる：｜前《まえ》に5・｜上《うえ》に1 で レッドストーンランプを ｜下《した》へ、｜後《うし》ろへ1ずつ レッドストーンダストを ｜下《した》へ 2つ。｜上《うえ》に1 で ランプを ｜下《した》へ、さらに ｜上《うえ》に1 で レバーを ｜下《した》へ。レバーを ｜引《ひ》くと ランプが 2つ つくでしょうか",
                    ProgIR.program(
                            ProgIR.home(),
                            ProgIR.setBlock(1, "REDSTONE_LAMP"),
                            ProgIR.setBlock(2, "REDSTONE_WIRE"),
                            ProgIR.setBlock(3, "LEVER"),
                            ProgIR.move("forward", 5),
                            ProgIR.move("up", 1),
                            ProgIR.use(1),
                            ProgIR.place("down"),
                            ProgIR.move("back", 1),
                            ProgIR.use(2),
                            ProgIR.place("down"),
                            ProgIR.move("back", 1),
                            ProgIR.place("down"),
                            ProgIR.move("up", 1),
                            ProgIR.use(1),
                            ProgIR.place("down"),
                            ProgIR.move("up", 1),
                            ProgIR.use(3),
                            ProgIR.place("down")),
                    List.of(), List.of()),

            new Task("prog:25:7", 25,
                    "🗼 レッドストーントーチで ｜上《うえ》へ：レバー・レッドストーンダスト2つ のあと、レッドストーンランプと レッドストーントーチを ｜交互《こうご》に"
                            + " 3｜段《だん》ずつ ｜積《つ》もう（｜前《まえ》に5・｜上《うえ》に1 で レバーを ｜下《した》へ、｜後《うし》ろへ1ずつ ダストを ｜下《した》へ 2つ、"
                            + "もう ｜後《うし》ろへ1 から ｜積《つ》む）。レバーを ｜引《ひ》くと どのランプが つくでしょうか",
                    ProgIR.program(
                            ProgIR.home(),
                            ProgIR.setBlock(1, "REDSTONE_LAMP"),
                            ProgIR.setBlock(2, "REDSTONE_WIRE"),
                            ProgIR.setBlock(3, "LEVER"),
                            ProgIR.setBlock(4, "REDSTONE_TORCH"),
                            ProgIR.move("forward", 5),
                            ProgIR.move("up", 1),
                            ProgIR.use(3), // レバー
                            ProgIR.place("down"),
                            ProgIR.move("back", 1),
                            ProgIR.use(2),
                            ProgIR.place("down"),
                            ProgIR.move("back", 1),
                            ProgIR.place("down"),
                            ProgIR.move("back", 1),
                            ProgIR.repeat(3,
                                    ProgIR.use(1), // ランプ
                                    ProgIR.place("down"),
                                    ProgIR.move("up", 1),
                                    ProgIR.use(4), // トーチ
                                    ProgIR.place("down"),
                                    ProgIR.move("up", 1))),
                    List.of("repeat"), List.of()),

            Task.free("prog:25:8", 25,
                    "🔵 レバーと ダストと ランプで、｜自分《じぶん》の ｜光《ひか》る ｜作品《さくひん》を ｜作《つく》ろう（｜看板《かんばん》・｜道《みち》の ｜明《あ》かり など）")
                    .carry(),

            new Task("prog:25:9", 25,
                    "✅ たしかめ：｜前《まえ》に3 ｜進《すす》んで ｜鉄《てつ》を ｜左《ひだり》へ 8つ ｜並《なら》べ、その ｜上《うえ》に ｜左《ひだり》の ｜端《はし》から レッドストーンランプ・レッドストーンダスト 6つ・レバー を ｜置《お》こう",
                    ProgIR.program(
                            seq(ProgIR.home(), ProgIR.setBlock(1, "IRON_BLOCK"), ProgIR.setBlock(2, "REDSTONE_LAMP"),
                                    ProgIR.setBlock(3, "REDSTONE_WIRE"), ProgIR.setBlock(4, "LEVER"), ProgIR.move("forward", 3),
                                    typeA(8, 6))),
                    List.of("repeat"), List.of())
                    .verify(Map.of("none", "prog:25:1", "place", "prog:25:1", "count", "prog:25:1", "material", "prog:25:1")));

    /**
     * 鉄を左へ n 個並べ、その上に右へ向かってランプとダスト dust 個を置く。
     */
    private static ProgIR.Cmd[] typeAPre(int n, int dust) {
        // After the iron loop the cursor is n cells left of where it started. The single step
        // right puts it over the last iron placed, so the lamp lands on the left end of the row.
        // The next dust parts then run back to the right over the same irons.
        return new ProgIR.Cmd[]{
                ProgIR.use(1),
                ProgIR.repeat(n, ProgIR.place("forward"), ProgIR.move("left", 1)),
                ProgIR.move("up", 1), ProgIR.move("right", 1),
                ProgIR.use(2), ProgIR.place("forward"),    // ランプ
                ProgIR.move("right", 1),
                ProgIR.use(3),
                ProgIR.repeat(dust, ProgIR.place("forward"), ProgIR.move("right", 1))
        };
    }

    /** 左へ1・下へ1 動いて前へ部品 4 を置く */
    private static ProgIR.Cmd[] buttonTail() {
        // Slot 4 is selected before moving, and the part is placed one cell left of and one cell
        // below the starting position.
        return new ProgIR.Cmd[]{
                ProgIR.use(4), ProgIR.move("left", 1), ProgIR.move("down", 1), ProgIR.place("forward")
        };
    }

    // --- 補助 ---

    /** typeAPre のあと、ダストの先にレバーを置く */
    private static ProgIR.Cmd[] typeA(int n, int dust) {
        // The lever goes in the cell after the last dust. So lamp, dust and lever fill the n irons
        // exactly only when dust == n - 2. For example, typeA(6, 4) gives 1 + 4 + 1 = 6 and
        // typeA(8, 6) gives 1 + 6 + 1 = 8. A larger dust places parts past the end of the iron
        // row.
        return seq(typeAPre(n, dust), ProgIR.use(4), ProgIR.place("forward"));
    }

    /** 「ランプ」「ダスト」「レバー」関数を作る（前に鉄、その上に部品） */
    private static Map<String, List<ProgIR.Cmd>> circuitFn() {
        // LinkedHashMap keeps the functions in the order they are put, so the result always lists
        // ランプ, ダスト, レバー in that order.
        Map<String, List<ProgIR.Cmd>> m = new LinkedHashMap<>();
        String[] names = {"ランプ", "ダスト", "レバー"};
        // The bound 3 must match the length of names, and names[i] must stay paired with slot i +
        // 2. That gives ランプ 2, ダスト 3 and レバー 4, which are the slots task 25:3 assigns with
        // setBlock.
        for (int i = 0; i < 3; i++) {
            // Every function goes up one and back down one, so it ends at the height where it
            // started. This lets 25:3 chain calls with horizontal moves only.
            m.put(names[i], ProgIR.func(
                    ProgIR.use(1),               // 鉄
                    ProgIR.place("forward"),
                    ProgIR.move("up", 1),
                    ProgIR.use(i + 2),           // ランプ/ダスト/レバー
                    ProgIR.place("forward"),
                    ProgIR.move("down", 1)));
        }
        return m;
    }
}
