package com.ralvilia.quest;
import java.util.List;
import java.util.Map;

/**
 * Holds the level-17 task list, where tasks teach defining a function and then calling it. In the
 * sample steps, the "よこ" variable starts one step left of zero and rises by the step inside a
 * repeat of 3, so calls land at -10, 0 and 10 (or -5, 0 and 5 for houses), centred on zero. In
 * prog:17:4, each move down after a call equals the height just passed (3, then 5). Tasks 17:6 to
 * 17:9 are marked carry(). The check task's verify map points every key only at earlier ids of
 * this same level, so those ids must stay in the list.
 */
public final class ProgQuests {

    /** レベル17: 関数を作って呼ぶ（引数つきの呼び出しを含む）タスク。 */
    static final List<Task> LEVEL17 = List.of(
            Task.fn("prog:17:1", 17, "「はしら」という ｜関数《かんすう》を ｜作《つく》って、1｜回《かい》 ｜呼《よ》んでみよう（オークの｜板材《ばんざい》）",
                    pillar(), List.of("call"), ProgIR.home(), ProgIR.setBlock(1, "OAK_PLANKS"), ProgIR.call("柱")),
            Task.fn("prog:17:2", 17, "｜同《おな》じ ｜関数《かんすう》を 2｜回《かい》 ｜呼《よ》んで、オークの｜板材《ばんざい》の ｜柱《はしら》を 2｜本《ほん》 ｜立《た》てよう",
                    pillar(), List.of("call"), ProgIR.home(), ProgIR.setBlock(1, "OAK_PLANKS"), ProgIR.call("柱"),
                    ProgIR.move("right", 2), ProgIR.move("down", 4), ProgIR.call("柱")),
            Task.fn("prog:17:3", 17, "オークの｜板材《ばんざい》の ｜柱《はしら》を 3｜本《ほん》に ｜増《ふ》やそう（｜書《か》き｜直《なお》すのは ｜呼《よ》ぶ ｜所《ところ》だけ）",
                    pillar(), List.of("call"), ProgIR.home(), ProgIR.setBlock(1, "OAK_PLANKS"), ProgIR.call("柱"),
                    ProgIR.move("right", 2), ProgIR.move("down", 4), ProgIR.call("柱"), ProgIR.move("right", 2),
                    ProgIR.move("down", 4), ProgIR.call("柱")),
            Task.fn("prog:17:4", 17, "🎁 「｜柱《はしら》」に 「たかさ」を ｜渡《わた》して、3｜段《だん》・5｜段《だん》・7｜段《だん》の オークの｜板材《ばんざい》の ｜柱《はしら》を ｜立《た》てよう（｜関数《かんすう》は 1つのまま。｜呼《よ》ぶ ｜所《ところ》で ｜数《かず》を ｜変《か》える）",
                    pillarArg(), List.of("call"), ProgIR.home(), ProgIR.setBlock(1, "OAK_PLANKS"),
                    callWith("柱", "たかさ", 3), ProgIR.move("right", 2), ProgIR.move("down", 3),
                    callWith("柱", "たかさ", 5), ProgIR.move("right", 2), ProgIR.move("down", 5),
                    callWith("柱", "たかさ", 7)),
            Task.fn("prog:17:5", 17, "🦁 ｜動物《どうぶつ》の ｜囲《かこ》いを「｜関数《かんすう》」に して、パンダを 1｜頭《とう》 ｜入《い》れよう（｜鉄格子《てつごうし》の ｜壁《かべ》を 4｜枚《まい》・｜上《うえ》は ｜開《あ》けたまま）",
                    penFn(), List.of("call"), ProgIR.home(), ProgIR.call("囲い"), ProgIR.spawn(0, 0, 0, "PANDA")),
            Task.fn("prog:17:6", 17, "🎡 レベル15で ｜作《つく》った ｜小《ちい》さな ｜観覧車《かんらんしゃ》（｜石《いし》・｜鉄《てつ》・オークの｜板材《ばんざい》・｜光《ひか》る ｜石《いし》）を「｜関数《かんすう》」に して、｜囲《かこ》いの ｜奥《おく》に 1｜台《だい》 ｜建《た》てよう",
                    smallParkFn(), List.of("call"), ProgIR.home(), ProgIR.call("囲い"), ProgIR.spawn(0, 0, 0, "PANDA"),
                    ProgIR.setVar("よこ", 0), ProgIR.call("観覧車")).carry(),
            Task.fn("prog:17:7", 17, "🎡🎡🎡 くりかえしの ｜中《なか》で ｜呼《よ》んで、｜観覧車《かんらんしゃ》を 3｜台《だい》に しよう（｜書《か》き｜直《なお》すのは ｜呼《よ》ぶ ｜所《ところ》だけ）",
                    smallParkFn(), List.of("call"), ProgIR.home(), ProgIR.call("囲い"), ProgIR.spawn(0, 0, 0, "PANDA"),
                    ProgIR.setVar("よこ", -10),
                    ProgIR.repeat(3, ProgIR.call("観覧車"), ProgIR.changeVar("よこ", 10))).carry(),
            Task.fn("prog:17:8", 17, "🐼 パンダ・オオカミ・ウシを ｜入《い》れて、｜昼《ひる》の ｜小《ちい》さな ｜遊園地《ゆうえんち》を ｜完成《かんせい》させよう",
                    smallParkFn(), List.of("call", "spawn"), ProgIR.home(), ProgIR.call("囲い"),
                    ProgIR.setVar("よこ", -10),
                    ProgIR.repeat(3, ProgIR.call("観覧車"), ProgIR.changeVar("よこ", 10)),
                    ProgIR.spawn(0, 0, 0, "PANDA"), ProgIR.spawn(-8, 0, 0, "WOLF"), ProgIR.spawn(8, 0, 0, "COW"),
                    ProgIR.time("day")).carry(),
            Task.free("prog:17:9", 17, "🔵 ｜観覧車《かんらんしゃ》の ｜数《かず》や ｜場所《ばしょ》を ｜変《か》えて、｜自分《じぶん》の ｜遊園地《ゆうえんち》に しよう （「よこ」を ｜変《か》えるだけで ｜場所《ばしょ》が ｜動《うご》きます）")
                    .carry(),
            Task.fn("prog:17:10", 17, "✅ たしかめ：｜同《おな》じ ｜家《いえ》を 3けん ｜並《なら》べよう（｜家《いえ》は オークの｜板材《ばんざい》 3 × 3 × 3 に レンガの ｜屋根《やね》。「｜家《いえ》」という ｜関数《かんすう》を ｜作《つく》って 3｜回《かい》 ｜呼《よ》ぶ）",
                    houseFn(), List.of("call"), ProgIR.home(), ProgIR.setVar("よこ", -5),
                    ProgIR.repeat(3, ProgIR.call("家"), ProgIR.changeVar("よこ", 5)))
                    .verify(Map.of("none", "prog:17:1", "count", "prog:17:3", "place", "prog:17:6", "material", "prog:17:1")));
}
