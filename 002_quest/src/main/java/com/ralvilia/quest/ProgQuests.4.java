package com.ralvilia.quest;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Fixed task lists for levels 7 and 8. Ids follow "prog:level:index" and must stay unique, because
 * the verify maps point back to earlier ids, some of them in other levels. Prompts mark readings
 * as ｜base《reading》, so that markup must stay intact when text is edited.
 */
public final class ProgQuests {

    // ---- レベル7 ----
    final static List<Task> LEVEL7 = List.of(
            new Task("prog:7:1", 7,
                    "｜石《いし》の ｜道《みち》を 3つ ｜作《つく》って、｜真《ま》ん｜中《なか》を ｜壊《こわ》そう",
                    ProgIR.program(ProgIR.home(), ProgIR.setBlock(1, "STONE"),
                            ProgIR.move("forward", 1), ProgIR.place("back"),
                            ProgIR.move("forward", 1), ProgIR.place("back"),
                            ProgIR.move("forward", 1), ProgIR.place("back"),
                            ProgIR.move("up", 1), ProgIR.move("back", 2),
                            ProgIR.destroy("down")),
                    List.of("destroy"), List.of()),
            new Task("prog:7:2", 7,
                    "🎒 ｜持《も》ち｜物《もの》の 1｜番目《ばんめ》に ｜石《いし》、2｜番目《ばんめ》に ガラスを ｜入《い》れよう。｜石《いし》を ｜置《お》いてから、ガラスに ｜持《も》ち｜変《か》えて ｜上《うえ》に ｜置《お》こう",
                    ProgIR.program(ProgIR.home(), ProgIR.setBlock(1, "STONE"), ProgIR.setBlock(2, "GLASS"),
                            ProgIR.use(1), ProgIR.move("up", 1), ProgIR.place("down"),
                            ProgIR.use(2), ProgIR.move("up", 1), ProgIR.place("down")),
                    List.of("activateSlot"), List.of()),
            new Task("prog:7:3", 7,
                    "｜石《いし》と ガラスを かわりばんこに 4つ ｜並《なら》べよう",
                    ProgIR.program(ProgIR.home(), ProgIR.setBlock(1, "STONE"), ProgIR.setBlock(2, "GLASS"),
                            ProgIR.use(1), ProgIR.move("forward", 1), ProgIR.place("back"),
                            ProgIR.use(2), ProgIR.move("forward", 1), ProgIR.place("back"),
                            ProgIR.use(1), ProgIR.move("forward", 1), ProgIR.place("back"),
                            ProgIR.use(2), ProgIR.move("forward", 1), ProgIR.place("back")),
                    List.of("activateSlot"), List.of()),
            new Task("prog:7:4", 7,
                    "🧱 ｜目《め》の｜前《まえ》の ｜石《いし》の ｜壁《かべ》を ｜壊《こわ》して、｜奥《おく》まで ｜通《とお》れる ｜道《みち》を ｜作《つく》ろう（｜壁《かべ》は 3｜枚《まい》）",
                    ProgIR.program(ProgIR.home(),
                            ProgIR.destroy("forward"), ProgIR.move("forward", 2),
                            ProgIR.destroy("forward"), ProgIR.move("forward", 2),
                            ProgIR.destroy("forward"), ProgIR.move("forward", 2)),
                    List.of("destroy"), List.of())
                    .withSetup(ProgIR.fill(-1, 0, -1, 1, 0, -1, "STONE"),
                            ProgIR.fill(-1, 0, -3, 1, 0, -3, "STONE"),
                            ProgIR.fill(-1, 0, -5, 1, 0, -5, "STONE")),
            new Task("prog:7:5", 7,
                    "🧱 ｜石《いし》で 5 × 5 の ｜壁《かべ》を ｜立《た》てよう（ドット｜絵《え》の ｜土台《どだい》）", ProgIR.program(ProgIR.home(), ProgIR.setBlock(1, "STONE"), wall5()), List.of("repeat"), List.of()),
                    new Task("prog:7:6", 7,
                            "👀 ｜目《め》を 2つ ｜壊《こわ》そう",
                            ProgIR.program(ProgIR.home(), ProgIR.setBlock(1, "STONE"), wall5(),
                                    ProgIR.move("right", 1), ProgIR.move("down", 2), ProgIR.move("forward", 1),
                                    ProgIR.destroy("left"), ProgIR.move("forward", 2), ProgIR.destroy("left")),
                            List.of("destroy"), List.of()).carry(),
                    new Task("prog:7:7", 7,
                            "👄 ｜口《くち》も ｜壊《こわ》して、｜顔《かお》に しよう",
                            ProgIR.program(ProgIR.home(), ProgIR.setBlock(1, "STONE"), wall5(),
                                    ProgIR.move("right", 1), ProgIR.move("down", 2), ProgIR.move("forward", 1),
                                    ProgIR.destroy("left"), ProgIR.move("forward", 2), ProgIR.destroy("left"),
                                    ProgIR.move("down", 2), ProgIR.move("back", 2), ProgIR.destroy("left"),
                                    ProgIR.move("forward", 1), ProgIR.destroy("left"),
                                    ProgIR.move("forward", 1), ProgIR.destroy("left")),
                            List.of("destroy"), List.of()).carry(),
                    new Task("prog:7:8", 7,
                            "✨ ｜目《め》に ｜光《ひか》る ｜石《いし》を ｜入《い》れて、｜光《ひか》る ｜顔《かお》に しよう",
                            ProgIR.program(ProgIR.home(), ProgIR.setBlock(1, "STONE"), ProgIR.setBlock(2, "SEA_LANTERN"), wall5(),
                                    ProgIR.move("right", 1), ProgIR.move("down", 2), ProgIR.move("forward", 1),
                                    ProgIR.destroy("left"), ProgIR.move("forward", 2), ProgIR.destroy("left"),
                                    ProgIR.move("down", 2), ProgIR.move("back", 2), ProgIR.destroy("left"),
                                    ProgIR.move("forward", 1), ProgIR.destroy("left"),
                                    ProgIR.move("forward", 1), ProgIR.destroy("left"),
                                    ProgIR.use(2), ProgIR.move("up", 2), ProgIR.move("back", 2),
                                    ProgIR.place("left"), ProgIR.move("forward", 2), ProgIR.place("left")),
                            List.of("activateSlot", "destroy"), List.of()).carry(),
                    Task.free("prog:7:9", 7,
                            "🎨 ｜顔《かお》を ｜自分《じぶん》の ｜物《もの》に しよう （｜壁《かべ》・｜目《め》・｜口《くち》の ｜色《いろ》を ｜変《か》えても、｜鼻《はな》や ｜耳《みみ》を ｜足《た》しても いいです。💬 メモを つけておくと、あとで ｜読《よ》んで ｜分《わ》かります）")
                            .carry(),
                            new Task("prog:7:10", 7,
                                    "✅ たしかめ：｜石《いし》で 4 × 4 の ｜壁《かべ》を ｜立《た》てて、｜真《ま》ん｜中《なか》の 2つを ｜壊《こわ》そう",
                                    ProgIR.program(ProgIR.home(), ProgIR.setBlock(1, "STONE"),
                                            ProgIR.repeat(4, ProgIR.repeat(4, ProgIR.move("forward", 1), ProgIR.place("back")),
                                                    ProgIR.move("up", 1), ProgIR.move("back", 4)),
                                            ProgIR.move("right", 1), ProgIR.move("down", 2), ProgIR.move("forward", 1),
                                            ProgIR.destroy("left"), ProgIR.move("forward", 1), ProgIR.destroy("left")),
                                    List.of("destroy"), List.of())
                                    .verify(Map.of("none", "prog:2:1", "count", "prog:7:6", "place", "prog:6:1", "material", "prog:2:4")));

    /**
     * Shared by tasks 7:5 to 7:8. Their move offsets for the eyes and mouth assume this exact 5 ×
     * 5 footprint and the end position it leaves. Resizing the wall means rewriting those offsets.
     */
    private static ProgIR.Cmd wall5() {
        // Each row steps forward 5 times and places behind each step, which gives 5 blocks. The
        // cursor then goes up 1 and back 5 to the row's start column, so 5 rows make 25 blocks.
        // The cursor ends 5 above the start.
        return ProgIR.repeat(5, ProgIR.repeat(5, ProgIR.move("forward", 1), ProgIR.place("back")),
                ProgIR.move("up", 1), ProgIR.move("back", 5));
    }

    // ---- レベル8 ----
    final static List<Task> LEVEL8 = List.of(
            new Task("prog:8:1", 8,
                    "🚂 ｜下《した》を ｜壊《こわ》して レッドストーンブロックで ｜埋《う》め、パワードレールを ｜乗《の》せてから、レールを ｜真《ま》っ｜直《す》ぐ 5マス ｜敷《し》こう",
                    ProgIR.program(seq(ProgIR.home(), railKit(), railStart(), railRun(5))),
                    List.of("destroy", "activateSlot"), List.of()),
            new Task("prog:8:2", 8,
                    "🔄 ｜向《む》きを ｜変《か》えて、レールを L｜字《じ》に ｜曲《ま》げよう",
                    ProgIR.program(seq(ProgIR.home(), railKit(), railStart(), railRun(5),
                            ProgIR.turn("right"), railRun(5))),
                    List.of("destroy", "activateSlot"), List.of()).carry(),
            new Task("prog:8:3", 8,
                    "🪜 ｜石《いし》で ｜階段《かいだん》を ｜作《つく》ってから、その ｜上《うえ》に レールを ｜乗《の》せて ｜坂《さか》に しよう（5｜段《だん》）",
                    ProgIR.program(ProgIR.home(), ProgIR.setBlock(1, "STONE"), ProgIR.setBlock(2, "RAIL"),
                            ProgIR.repeat(5, ProgIR.move("forward", 1), ProgIR.place("back"), ProgIR.move("up", 1)),
                            ProgIR.use(2), ProgIR.move("back", 5),
                            ProgIR.move("down", 3), ProgIR.repeat(5, ProgIR.place("down"), ProgIR.move("forward", 1), ProgIR.move("up", 1))),
                    List.of("repeat", "activateSlot"), List.of()),
            new Task("prog:8:4", 8,
                    "🚉 レッドストーンブロックと パワードレールで ｜出《で》だしを ｜作《つく》って、レールを ｜真《ま》っ｜直《す》ぐ 7マス ｜敷《し》こう（ぐるっと ｜一周《いっしゅう》する ｜線路《せんろ》の 1｜辺《ぺん》め）",
                    ProgIR.program(seq(ProgIR.home(), railKit(), railSide(7))),
                    List.of("destroy", "activateSlot"), List.of()),
            new Task("prog:8:5", 8,
                    "🔄 ｜角《かど》で ｜曲《ま》がって、2｜辺《ぺん》めも ｜同《おな》じように ｜敷《し》こう （｜同《おな》じ ｜手《て》を もう｜一度《いちど》 ｜書《か》く）",
                    ProgIR.program(seq(ProgIR.home(), railKit(), railSide(7), railSide(7))),
                    List.of("destroy", "activateSlot"), List.of()).carry(),
            new Task("prog:8:6", 8,
                    "🔁 くりかえしを ｜使《つか》って 4｜辺《ぺん》｜全部《ぜんぶ》 ｜敷《し》き、ぐるっと ｜一周《いっしゅう》する ｜線路《せんろ》に しよう",
                    ProgIR.program(seq(ProgIR.home(), railKit(), ProgIR.repeat(4, railSide(7)))),
                    List.of("repeat", "destroy"), List.of()).carry(),
            new Task("prog:8:7", 8,
                    "🏠 ｜線路《せんろ》の ｜真《ま》ん｜中《なか》に オークの｜板材《ばんざい》の ｜駅《えき》を ｜作《つく》ろう（3 × 3）",
                    ProgIR.program(seq(ProgIR.home(), railKit(), ProgIR.repeat(4, railSide(7)),
                            ProgIR.home(), ProgIR.setBlock(4, "OAK_PLANKS"), ProgIR.use(4),
                            ProgIR.move("right", 3), ProgIR.move("forward", 3),
                            ProgIR.repeat(3, ProgIR.repeat(3, ProgIR.move("forward", 1), ProgIR.place("back")),
                                    ProgIR.move("right", 1), ProgIR.move("back", 3)))),
                    List.of("repeat", "activateSlot"), List.of()).carry(),
            Task.free("prog:8:8", 8,
                    "🔵 ｜線路《せんろ》の ｜大《おお》きさや、｜真《ま》ん｜中《なか》に ｜置《お》く ｜物《もの》を ｜変《か》えて、｜自分《じぶん》の ｜駅《えき》に しよう （💬 メモを つけておくと、あとで ｜読《よ》んで ｜分《わ》かります）")
                    .carry(),
            new Task("prog:8:9", 8,
                    "✅ たしかめ：レールで ｜四角《しかく》い ｜線路《せんろ》を ぐるっと ｜一周《いっしゅう》 ｜敷《し》こう（1｜辺《ぺん》 5マス。｜辺《ぺん》の ｜初《はじ》めは レッドストーンブロックと パワードレール）",
                    ProgIR.program(seq(ProgIR.home(), railKit(), ProgIR.repeat(4, railSide(3)))),
                    List.of("repeat", "destroy", "activateSlot"), List.of())
                    .verify(Map.of("none", "prog:8:1", "place", "prog:8:2", "count", "prog:8:6", "material", "prog:8:1")));

    /**
     * The slot numbers are a contract with railStart: use(1), use(2) and use(3) expect exactly
     * this order. Task 8:7 puts its planks in slot 4 so these three are kept.
     */
    private static ProgIR.Cmd[] railKit() {
        return new ProgIR.Cmd[] { ProgIR.setBlock(1, "REDSTONE_BLOCK"), ProgIR.setBlock(2, "POWERED_RAIL"),
                ProgIR.setBlock(3, "RAIL") };
    }

    // Digs the first square, fills it with the redstone block and powered rail, then switches to plain rail
    private static ProgIR.Cmd[] railStart() {
        // Order matters. The square is dug before slot 1 is placed into it, and use(3) comes last
        // so the following railRun lays plain rail rather than powered rail.
        return new ProgIR.Cmd[] { ProgIR.move("forward", 1), ProgIR.destroy("down"),
                ProgIR.use(1), ProgIR.place("down"), ProgIR.use(2), ProgIR.place("down"), ProgIR.use(3) };
    }

    /**
     * Lays n rails, one below each forward step. For n = 5 the rails cover the 5 squares after the
     * current one. It places whatever slot is active, so a use(3) must come first; railStart
     * supplies it.
     */
    private static ProgIR.Cmd railRun(int n) {
        return ProgIR.repeat(n, ProgIR.move("forward", 1), ProgIR.place("down"));
    }

    // One side of the track: powered start, n rails straight ahead, then a right turn
    private static ProgIR.Cmd[] railSide(int n) {
        // List.of returns an unmodifiable list. Copying it into an ArrayList is needed, or the add
        // calls below would throw UnsupportedOperationException.
        List<ProgIR.Cmd> v = new ArrayList<>(List.of(railStart()));
        // The side advances n + 1 squares: 1 for the powered start plus n for the rails. For
        // example, railSide(7) covers 8 squares.
        v.add(railRun(n));
        // Ending every side with the same right turn lets repeat(4, railSide(n)) close a loop.
        // Four right turns restore the starting heading.
        v.add(ProgIR.turn("right"));
        // Returned as an array so it can be passed straight into repeat and program next to single
        // commands.
        return v.toArray(new ProgIR.Cmd[0]);
    }

}
