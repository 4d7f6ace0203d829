package com.ralvilia.quest;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Holds the quest lists for levels 18 and 19. Each Task carries an id of the form
 * "prog:level:number", its level, a caption, and a model program built from ProgIR commands. The
 * verify maps only point at task ids from the same level.
 */
public final class ProgQuests {

    /* ========== レベル18：くりかえし × 変数 ×乱数 ========== */

    static final List<Task> LEVEL18 = List.of(
        new Task("prog:18:1", 18,
            "⛏ ｜掘《ほ》るための ｜土《つち》の かたまりを ｜作《つく》ろう（10 × 10 × 10）",
            ProgIR.program(ProgIR.home(), ProgIR.fill(0, 0, -1, 9, 9, -10, "DIRT")),
            List.of("fill"), List.of()),
        new Task("prog:18:2", 18,
            "⛏ ｜土《つち》の かたまりの ｜中《なか》を、｜階段《かいだん》じょうに ｜掘《ほ》り｜進《すす》もう",
            ProgIR.program(ProgIR.home(), ProgIR.fill(0, 0, -1, 9, 9, -10, "DIRT"),
                ProgIR.teleportTo(0, 9, -1, "north"),
                ProgIR.repeat(8, ProgIR.destroy("down"), ProgIR.move("down", 1),
                    ProgIR.destroy("forward"), ProgIR.move("forward", 1))),
            List.of("destroy"), List.of()),
        new Task("prog:18:3", 18,
            "🚶 ｜前《まえ》を 2｜回《かい》 ｜壊《こわ》して、｜土《つち》の ｜中《なか》を ｜人《ひと》が ｜通《とお》れる ｜広《ひろ》さに ｜掘《ほ》ろう",
            ProgIR.program(ProgIR.home(), ProgIR.fill(0, 0, -1, 9, 9, -10, "DIRT"),
                ProgIR.teleportTo(0, 9, -1, "north"),
                ProgIR.repeat(8, ProgIR.destroy("down"), ProgIR.move("down", 1),
                    ProgIR.destroy("forward"), ProgIR.destroy("up"), ProgIR.move("forward", 1))),
            List.of("destroy"), List.of()),
        new Task("prog:18:4", 18,
            "🎲 ランダムな ｜数字《すうじ》で、｜石炭《せきたん》｜鉱石《こうせき》を 10こ バラまこう",
            ProgIR.program(ProgIR.home(),
                ProgIR.setVar("たかさ", 0),
                ProgIR.setBlock(1, "COAL_ORE"),
                ProgIR.repeat(10,
                    randVar("たかさ", 0, 9),
                    ProgIR.placeAt(1, "たかさ", -5, "COAL_ORE"))),
            List.of("repeat"), List.of()),
        new Task("prog:18:5", 18,
            "💬 ランダムで ｜決《き》まった ｜数《かず》を メッセージで ｜送《おく》って、｜石炭《せきたん》｜鉱石《こうせき》を 10こ バラまこう",
            ProgIR.program(ProgIR.home(),
                ProgIR.setVar("たかさ", 0),
                ProgIR.setBlock(1, "COAL_ORE"),
                ProgIR.repeat(10,
                    randVar("たかさ", 0, 9),
                    ProgIR.cmd("say", "value", "たかさ"),
                    ProgIR.placeAt(1, "たかさ", -5, "COAL_ORE"))),
            List.of("repeat"), List.of()),
        new Task("prog:18:6", 18,
            "🎲🎲 ｜高《たか》さと ｜奥行《おくゆ》きの ｜両方《りょうほう》を ランダムに して、｜石炭《せきたん》｜鉱石《こうせき》を 10こ バラまこう",
            ProgIR.program(ProgIR.home(),
                ProgIR.setVar("たかさ", 0),
                ProgIR.setVar("はば", 0),
                ProgIR.setBlock(1, "COAL_ORE"),
                ProgIR.repeat(10,
                    randVar("たかさ", 0, 9),
                    randVar("はば", 1, 10),
                    ProgIR.placeAt(1, "たかさ", "0-はば", "COAL_ORE"))),
            List.of("repeat"), List.of()),
        new Task("prog:18:7", 18,
            "⛏ ｜上《うえ》の ほうに ｜鉄鉱石《てっこうせき》、｜下《した》の ほうに ｜石炭《せきたん》｜鉱石《こうせき》を バラまこう",
            ProgIR.program(ProgIR.home(),
                ProgIR.setVar("たかさ", 0),
                ProgIR.setVar("はば", 0),
                ProgIR.setBlock(1, "COAL_ORE"),
                ProgIR.setBlock(2, "IRON_ORE"),
                ProgIR.repeat(10, randVar("たかさ", 0, 4), randVar("はば", 1, 10),
                    ProgIR.placeAt(1, "たかさ", "0-はば", "COAL_ORE")),
                ProgIR.repeat(10, randVar("たかさ", 5, 9), randVar("はば", 1, 10),
                    ProgIR.placeAt(1, "たかさ", "0-はば", "IRON_ORE"))),
            List.of("repeat"), List.of()),
        Task.free("prog:18:8", 18,
            "🔵 ｜鉱石《こうせき》の ｜種類《しゅるい》や ｜数《かず》を ｜変《か》えて、｜自分《じぶん》の ｜鉱山《こうざん》に しよう "
                + "（💬 メッセージで ｜数《かず》を ｜見《み》ても いいです）"),
        new Task("prog:18:9", 18,
            "✅ たしかめ：ランダムな ｜高《たか》さに ｜石炭《せきたん》｜鉱石《こうせき》を 8こ、ランダムな ｜奥行《おくゆ》きに ｜鉄鉱石《てっこうせき》を 8こ バラまこう",
            ProgIR.program(ProgIR.home(),
                ProgIR.setVar("たかさ", 0),
                ProgIR.setVar("はば", 0),
                ProgIR.setBlock(1, "COAL_ORE"),
                ProgIR.setBlock(2, "IRON_ORE"),
                ProgIR.repeat(8, randVar("たかさ", 0, 9),
                    ProgIR.placeAt(0, "たかさ", -5, "COAL_ORE")),
                ProgIR.repeat(8, randVar("はば", 1, 10),
                    ProgIR.placeAt(4, 0, "0-はば", "IRON_ORE"))),
            List.of("repeat"), List.of())
            .verify(Map.of("none", "prog:18:7", "place", "prog:18:4",
                "count", "prog:18:4", "material", "prog:18:7")));

    /** 変数に rand(lo, hi) の値を入れるコマンドを作るヘルパ。 */
    private static ProgIR.Cmd randVar(String name, int lo, int hi) {
        // The random draw is stored as a {"rand": [lo, hi]} value rather than a number computed
        // here. It is therefore drawn each time the command runs, and every pass of a repeat gets
        // a fresh value. Map.of and List.of reject null entries, so name must not be null.
        return ProgIR.cmd("setVar", "name", name, "value", Map.of("rand", List.of(lo, hi)));
    }

    /* ========== レベル19：もし × 変数 ========== */

    static final List<Task> LEVEL19 = List.of(
        new Task("prog:19:1", 19,
            "🔍 ｜目《め》の｜前《まえ》が ｜石炭《せきたん》｜鉱石《こうせき》なら ｜壊《こわ》そう",
            ProgIR.program(ProgIR.home(), ProgIR.ifBlock("forward", "COAL_ORE", ProgIR.destroy("forward"))),
            List.of("if"), List.of())
            .withSetup(ProgIR.placeAt(0, 0, -1, "COAL_ORE")),
        new Task("prog:19:2", 19,
            "🔍 ｜右《みぎ》へ ｜動《うご》きながら、｜石炭《せきたん》｜鉱石《こうせき》だけ ｜壊《こわ》そう（6マス）",
            ProgIR.program(ProgIR.home(),
                ProgIR.repeat(6, ProgIR.ifBlock("forward", "COAL_ORE", ProgIR.destroy("forward")),
                    ProgIR.move("right", 1))),
            List.of("if", "repeat"), List.of())
            .withSetup(ProgIR.placeAt(0, 0, -1, "COAL_ORE"), ProgIR.placeAt(1, 0, -1, "STONE"),
                ProgIR.placeAt(2, 0, -1, "COAL_ORE"), ProgIR.placeAt(3, 0, -1, "STONE"),
                ProgIR.placeAt(4, 0, -1, "COAL_ORE"), ProgIR.placeAt(5, 0, -1, "STONE")),
        new Task("prog:19:3", 19,
            "🔢 ｜壁《かべ》を 1マスずつ ｜調《しら》べて、｜石炭《せきたん》｜鉱石《こうせき》が いくつ あるか ｜数《かぞ》え、その ｜数《かず》を ｜金《きん》の ブロックで ｜文字《もじ》に ｜描《か》こう",
            ProgIR.program(ProgIR.home(),
                ProgIR.setVar("かず", 0),
                ProgIR.repeat(6,
                    ProgIR.ifBlock("forward", "COAL_ORE", ProgIR.changeVar("かず", 1)),
                    ProgIR.move("right", 1)),
                ProgIR.printText("かず", "GOLD_BLOCK", 0, 2, -4)),
            List.of("if", "changeVar"), List.of())
            .withSetup(ProgIR.placeAt(0, 0, -1, "COAL_ORE"), ProgIR.placeAt(1, 0, -1, "STONE"),
                ProgIR.placeAt(2, 0, -1, "COAL_ORE"), ProgIR.placeAt(3, 0, -1, "STONE"),
                ProgIR.placeAt(4, 0, -1, "COAL_ORE"), ProgIR.placeAt(5, 0, -1, "STONE")),
        new Task("prog:19:4", 19,
            "⛏ ｜鉄鉱石《てっこうせき》を ｜見《み》つけたら ｜壊《こわ》そう（10マス）",
            ProgIR.program(ProgIR.home(),
                ProgIR.repeat(10, ProgIR.ifBlock("forward", "IRON_ORE", ProgIR.destroy("forward")),
                    ProgIR.move("right", 1))),
            List.of("if", "repeat"), List.of())
            .withSetup(oreWall()),
        new Task("prog:19:5", 19,
            "🔢 ｜鉄鉱石《てっこうせき》の ｜数《かず》を ｜数《かぞ》えながら ｜壊《こわ》そう",
            ProgIR.program(ProgIR.home(),
                ProgIR.setVar("かず", 0),
                ProgIR.repeat(10, ProgIR.ifBlock("forward", "IRON_ORE",
                    ProgIR.changeVar("かず", 1), ProgIR.destroy("forward")), ProgIR.move("right", 1))),
            List.of("if", "changeVar"), List.of())
            .withSetup(oreWall()),
        new Task("prog:19:6", 19,
            "🔠 ｜数《かぞ》えた ｜数《かず》を、｜金《きん》の ブロックで ｜文字《もじ》に ｜描《か》こう",
            ProgIR.program(ProgIR.home(),
                ProgIR.setVar("かず", 0),
                ProgIR.repeat(10, ProgIR.ifBlock("forward", "IRON_ORE",
                    ProgIR.changeVar("かず", 1), ProgIR.destroy("forward")), ProgIR.move("right", 1)),
                ProgIR.printText("かず", "GOLD_BLOCK", 0, 2, -4)),
            List.of("if", "changeVar"), List.of())
            .withSetup(oreWall()),
        new Task("prog:19:7", 19,
            "🔀 ｜鉄鉱石《てっこうせき》と ｜石炭《せきたん》｜鉱石《こうせき》を ｜分《わ》けて ｜数《かぞ》え、2つの ｜数《かず》を ｜金《きん》の ブロックで ｜描《か》こう",
            ProgIR.program(ProgIR.home(),
                ProgIR.setVar("かず", 0),
                ProgIR.setVar("ばんごう", 0),
                ProgIR.repeat(10,
                    ProgIR.ifBlockElse("forward", "IRON_ORE",
                        List.of(ProgIR.changeVar("かず", 1)),
                        List.of(ProgIR.ifBlock("forward", "COAL_ORE", ProgIR.changeVar("ばんごう", 1)))),
                    ProgIR.move("right", 1)),
                ProgIR.printText("かず", "GOLD_BLOCK", 0, 2, -4),
                ProgIR.printText("ばんごう", "GOLD_BLOCK", 6, 2, -4)),
            List.of("if", "changeVar"), List.of())
            .withSetup(oreWall()),
        Task.free("prog:19:8", 19,
            "🔵 ｜自分《じぶん》で ｜鉱石《こうせき》を ｜置《お》いてから、｜調《しら》べて ｜数《かぞ》える プログラムを ｜書《か》いてみよう"),
        new Task("prog:19:9", 19,
            "✅ たしかめ：｜目《め》の｜前《まえ》の ｜壁《かべ》を 8マス ｜調《しら》べて、｜鉄鉱石《てっこうせき》が いくつ あるか ｜数《かぞ》え、その ｜数《かず》を ｜金《きん》の ブロックで ｜文字《もじ》に ｜描《か》こう",
            ProgIR.program(ProgIR.home(),
                ProgIR.setVar("かず", 0),
                ProgIR.repeat(8, ProgIR.ifBlock("forward", "IRON_ORE", ProgIR.changeVar("かず", 1)),
                    ProgIR.move("right", 1)),
                ProgIR.printText("かず", "GOLD_BLOCK", 0, 2, -4)),
            List.of("if", "changeVar"), List.of())
            .withSetup(ProgIR.placeAt(0, 0, -1, "IRON_ORE"), ProgIR.placeAt(1, 0, -1, "STONE"),
                ProgIR.placeAt(2, 0, -1, "IRON_ORE"), ProgIR.placeAt(3, 0, -1, "COAL_ORE"),
                ProgIR.placeAt(4, 0, -1, "IRON_ORE"), ProgIR.placeAt(5, 0, -1, "STONE"),
                ProgIR.placeAt(6, 0, -1, "COAL_ORE"), ProgIR.placeAt(7, 0, -1, "IRON_ORE"))
            .verify(Map.of("none", "prog:19:1", "place", "prog:19:2", "count", "prog:19:3",
                "material", "prog:19:3")));

    /** 鉄鉱石・石炭鉱石・石を 10マスに ランダムで並べた壁を作るセットアップ。 */
    private static ProgIR.Cmd[] oreWall() {
        // The setup is built as commands, so nothing is random at this point. Each run of the
        // setup re-rolls the whole wall, and a program that counts ores cannot rely on fixed
        // totals.
        List<ProgIR.Cmd> v = new ArrayList<>();
        // This declares the variable with 0 before the first draw. Every column then overwrites
        // it, so this starting value is never what gets tested.
        v.add(ProgIR.setVar("ばんごう", 0));
        // There are 10 columns at x = 0..9, matching the repeat(10, ... move right 1) scans in
        // tasks 19:4 to 19:7. The list ends up with 1 + 10 × 4 = 41 commands.
        for (int i = 0; i < 10; i++) {
            // The draw happens once per column, before the three checks. All three checks
            // therefore compare the same value, so at most one of them places a block.
            v.add(randVar("ばんごう", 0, 2));
            // The block goes at (i, 0, -1). That is the forward cell the player faces when
            // standing at x = i, which is where ifBlock("forward", ...) looks.
            v.add(ProgIR.ifVar("ばんごう", "==", 0, ProgIR.placeAt(i, 0, -1, "IRON_ORE")));
            v.add(ProgIR.ifVar("ばんごう", "==", 1, ProgIR.placeAt(i, 0, -1, "COAL_ORE")));
            // Only 0, 1 and 2 are matched. Any other value would leave column i unchanged.
            v.add(ProgIR.ifVar("ばんごう", "==", 2, ProgIR.placeAt(i, 0, -1, "STONE")));
        }
        // The result is returned as an array so it can be passed straight to withSetup. Task 19:7
        // reuses ばんごう as a counter in its own program and sets it to 0 before counting.
        return v.toArray(new ProgIR.Cmd[0]);
    }
}
