package com.ralvilia.quest;
import java.util.List;
import java.util.Map;

/**
 * Task lists for each chapter. In a chapter, each later building step repeats every command of the
 * earlier steps, so its program builds the whole structure so far, not only the new part. In 13:6
 * the glass spans y 0..3 and the air fill spans y 1..3, one block in on x and z. That leaves a
 * floor and walls with an open top. 13:8 fills water at y 1..2, one below that rim. The
 * bookshelves sit at z -10, one block behind the tank's back wall at z -8. In 13:11 the roof at y
 * 4 reaches one block past the box on every side.
 */
public final class ProgQuests {

    // ============ 第13章 ============
    static final List<Task> LEVEL13 = List.of(
            new Task("prog:13:1", 13,
                    "｜石《いし》で ｜床《ゆか》を ｜並《なら》べよう（｜命令《めいれい》 1つで）",
                    ProgIR.program(ProgIR.home(), ProgIR.fill(-2, 0, -1, 2, 0, -5, "STONE")),
                    List.of("fill"), List.of("move", "place")),
            new Task("prog:13:2", 13,
                    "｜石《いし》で ｜壁《かべ》を ｜立《た》てよう",
                    ProgIR.program(ProgIR.home(), ProgIR.fill(-2, 0, -3, 2, 3, -3, "STONE")),
                    List.of("fill"), List.of("move", "place")),
            new Task("prog:13:3", 13,
                    "｜石《いし》で ｜箱《はこ》を ｜作《つく》って、｜中《なか》を ｜空気《くうき》で ｜消《け》そう",
                    ProgIR.program(ProgIR.home(),
                            ProgIR.fill(-2, 0, -1, 2, 4, -5, "STONE"),
                            ProgIR.fill(-1, 1, -2, 1, 3, -4, "空気")),
                    List.of("fill"), List.of("move", "place")),
            new Task("prog:13:4", 13,
                    "⭕ ｜円《えん》を 3｜段《だん》 ｜重《かさ》ねて、｜石《いし》の ｜丸《まる》い ｜柱《はしら》を ｜作《つく》ろう（はんけい 3）",
                    ProgIR.program(ProgIR.home(),
                            ProgIR.circle(0, 0, -5, 3, false, false, "STONE"),
                            ProgIR.circle(0, 1, -5, 3, false, false, "STONE"),
                            ProgIR.circle(0, 2, -5, 3, false, false, "STONE")),
                    List.of("circle"), List.of("move", "place")),
            new Task("prog:13:5", 13,
                    "💧 ガラスで ｜水《すい》そうの ｜底《そこ》を ｜作《つく》ろう（7 × 7）",
                    ProgIR.program(ProgIR.home(), ProgIR.fill(-3, 0, -2, 3, 0, -8, "GLASS")),
                    List.of("fill"), List.of()),
            new Task("prog:13:6", 13,
                    "🧊 ｜箱《はこ》を ｜作《つく》って ｜中《なか》を ｜空気《くうき》で ｜消《け》し、ガラスの ｜壁《かべ》を ｜立《た》てよう（｜上《うえ》は ｜開《あ》けたまま）",
                    ProgIR.program(ProgIR.home(),
                            ProgIR.fill(-3, 0, -2, 3, 3, -8, "GLASS"),
                            ProgIR.fill(-2, 1, -3, 2, 3, -7, "空気")),
                    List.of("fill"), List.of())
                    .carry(),
            new Task("prog:13:7", 13,
                    "📚 ｜水《すい》そうの ｜奥《おく》に ｜本棚《ほんだな》を ｜並《なら》べよう",
                    ProgIR.program(ProgIR.home(),
                            ProgIR.fill(-3, 0, -2, 3, 3, -8, "GLASS"),
                            ProgIR.fill(-2, 1, -3, 2, 3, -7, "空気"),
                            ProgIR.fill(-3, 0, -10, 3, 1, -10, "BOOKSHELF")),
                    List.of("fill"), List.of())
                    .carry(),
            new Task("prog:13:8", 13,
                    "💧 ｜水《みず》を ｜入《い》れよう（｜縁《ふち》より 1つ ｜下《した》まで）",
                    ProgIR.program(ProgIR.home(),
                            ProgIR.fill(-3, 0, -2, 3, 3, -8, "GLASS"),
                            ProgIR.fill(-2, 1, -3, 2, 3, -7, "空気"),
                            ProgIR.fill(-3, 0, -10, 3, 1, -10, "BOOKSHELF"),
                            ProgIR.fill(-2, 1, -3, 2, 2, -7, "WATER")),
                    List.of("fill"), List.of())
                    .carry(),
            new Task("prog:13:9", 13,
                    "🐟 ｜水《みず》の ｜中《なか》に タラと ねったいぎょを ｜入《い》れて、｜水《すい》そうを ｜完成《かんせい》させよう",
                    ProgIR.program(ProgIR.home(),
                            ProgIR.fill(-3, 0, -2, 3, 3, -8, "GLASS"),
                            ProgIR.fill(-2, 1, -3, 2, 3, -7, "空気"),
                            ProgIR.fill(-3, 0, -10, 3, 1, -10, "BOOKSHELF"),
                            ProgIR.fill(-2, 1, -3, 2, 2, -7, "WATER"),
                            ProgIR.spawn(-1, 2, -5, "COD"),
                            ProgIR.spawn(1, 2, -5, "TROPICAL_FISH")),
                    List.of("spawn"), List.of())
                    .carry(),
            Task.free("prog:13:10", 13,
                    "🔵 ｜水《すい》そうを ｜大《おお》きくしたり、｜魚《さかな》を ｜増《ふ》やしたり して、｜自分《じぶん》の ｜水族館《すいぞくかん》に しよう")
                    .carry(),
            new Task("prog:13:11", 13,
                    "✅ たしかめ：｜石《いし》で ｜箱《はこ》を ｜作《つく》って ｜中《なか》を ｜空気《くうき》で ｜消《け》し、｜上《うえ》に ｜屋根《やね》を ｜乗《の》せよう",
                    ProgIR.program(ProgIR.home(),
                            ProgIR.fill(-3, 0, -1, 3, 3, -7, "STONE"),
                            ProgIR.fill(-2, 1, -2, 2, 3, -6, "空気"),
                            ProgIR.fill(-4, 4, 0, 4, 4, -8, "STONE")),
                    List.of("fill"), List.of())
                    .verify(Map.of("none", "prog:13:1", "count", "prog:13:3",
                            "place", "prog:13:2", "material", "prog:2:4")));

    // ============ 第14章 ============

    // 塔の1段分：「はば」「たかさ」の式で範囲を決める
    private static ProgIR.Cmd pagodaBody() {
        // One tier is a square centred on x 0, z -10 with sides 2×はば+1, two blocks tall from たかさ
        // to たかさ+1. With はば 5 and たかさ 0 it covers x -5..5, y 0..1, z -15..-5.
        return ProgIR.fill("0-はば", "たかさ", "-10-はば", "はば",
                "1+たかさ", "-10+はば", "DARK_OAK_PLANKS");
    }

    // 段の上に、本体より 2 ずつ はり出した屋根
    private static ProgIR.Cmd pagodaRoof() {
        // The roof is a single layer at たかさ+2, directly on top of the body. It reaches はば+2 from
        // the same centre on each side. With はば 5 and たかさ 0 that is x -7..7, z -17..-3 at y 2.
        return ProgIR.fill("-2-はば", "2+たかさ", "-12-はば", "2+はば",
                "2+たかさ", "-8+はば", "DEEPSLATE_TILES");
    }

    /**
     * Body plus roof make a tier three blocks tall, which matches the たかさ step of 3. Over five
     * rounds はば runs 5 down to 1 and たかさ runs 0 to 12. So the top roof sits at y 14, and the gold
     * line from y 15 to 19 starts just above it on the same centre. In 14:9 each row places ながさ
     * blocks while moving right, then moves left by the same ながさ before lowering it by 1. Every
     * row therefore starts from the same column. The rows are 5, 4, 3, 2, 1 long.
     */
    static final List<Task> LEVEL14 = List.of(
            new Task("prog:14:1", 14,
                    "｜変数《へんすう》「かず」を 3 に して、その ｜数《かず》だけ ｜前《まえ》に ｜進《すす》もう",
                    ProgIR.program(ProgIR.home(), ProgIR.setVar("かず", 3), ProgIR.move("forward", "かず")),
                    List.of("setVar"), List.of(), false),
            new Task("prog:14:2", 14,
                    "「たかさ」を 6 に して、その ｜数《かず》だけ オークの｜板材《ばんざい》を ｜積《つ》み｜上《あ》げよう",
                    ProgIR.program(ProgIR.home(), ProgIR.setVar("たかさ", 6),
                            ProgIR.setBlock(1, "OAK_PLANKS"),
                            ProgIR.repeatVar("たかさ", ProgIR.move("up", 1), ProgIR.place("down"))),
                    List.of("setVar", "repeat"), List.of()),
            new Task("prog:14:3", 14,
                    "🧱 「はば」を 2 に して、｜真《ま》ん｜中《なか》から ｜左右《さゆう》に ｜広《ひろ》げた ｜石《いし》の ｜床《ゆか》を ｜作《つく》ろう",
                    ProgIR.program(ProgIR.home(), ProgIR.setVar("はば", 2),
                            ProgIR.fill("0-はば", 0, -1, "はば", 0, -5, "STONE")),
                    List.of("setVar", "fill"), List.of()),
            new Task("prog:14:4", 14,
                    "🏯 ｜真《ま》ん｜中《なか》から 「はば」だけ ｜左右《さゆう》に ｜広《ひろ》げて、｜塔《とう》の 1｜段《だん》｜目《め》を ｜作《つく》ろう",
                    ProgIR.program(ProgIR.home(), ProgIR.setVar("はば", 5), ProgIR.setVar("たかさ", 0),
                            pagodaBody()),
                    List.of("setVar", "fill"), List.of()),
            new Task("prog:14:5", 14,
                    "🏯 「はば」を ｜減《へ》らしながら、5｜段《だん》 ｜積《つ》み｜上《あ》げよう",
                    ProgIR.program(ProgIR.home(), ProgIR.setVar("はば", 5), ProgIR.setVar("たかさ", 0),
                            ProgIR.repeat(5, pagodaBody(),
                                    ProgIR.changeVar("はば", -1),
                                    ProgIR.changeVar("たかさ", 3))),
                    List.of("changeVar", "fill"), List.of())
                    .carry(),
            new Task("prog:14:6", 14,
                    "🏯 ｜段《だん》ごとに ｜屋根《やね》を はり｜出《だ》させよう（｜塔《とう》らしく なります）",
                    ProgIR.program(ProgIR.home(), ProgIR.setVar("はば", 5), ProgIR.setVar("たかさ", 0),
                            ProgIR.repeat(5, pagodaBody(), pagodaRoof(),
                                    ProgIR.changeVar("はば", -1),
                                    ProgIR.changeVar("たかさ", 3))),
                    List.of("changeVar", "fill"), List.of())
                    .carry(),
            new Task("prog:14:7", 14,
                    "✨ てっぺんに ｜金《きん》の ｜心柱《しんばしら》を ｜立《た》てて ｜完成《かんせい》",
                    ProgIR.program(ProgIR.home(), ProgIR.setVar("はば", 5), ProgIR.setVar("たかさ", 0),
                            ProgIR.repeat(5, pagodaBody(), pagodaRoof(),
                                    ProgIR.changeVar("はば", -1), ProgIR.changeVar("たかさ", 3)),
                            ProgIR.line(0, 15, -10, 0, 19, -10, "GOLD_BLOCK")),
                    List.of("changeVar", "fill"), List.of())
                    .carry(),
            Task.free("prog:14:8", 14,
                    "🏯 ｜数《かず》を 1つ ｜変《か》えて、｜三重塔《さんじゅうのとう》や ｜七重塔《ななじゅうのとう》に してみよう （｜高《たか》さも ｜材料《ざいりょう》も ｜自由《じゆう》）")
                    .carry(),
            new Task("prog:14:9", 14,
                    "✅ たしかめ：だんだん ｜短《みじか》く なる ｜階段《かいだん》を オークの｜板材《ばんざい》で ｜作《つく》ろう（1｜段《だん》｜目《め》は 5こ、｜上《うえ》に ｜行《い》くほど 1こずつ ｜短《みじか》く）",
                    ProgIR.program(ProgIR.home(),
                            ProgIR.setBlock(1, "OAK_PLANKS"),
                            ProgIR.setVar("ながさ", 5),
                            ProgIR.repeat(5,
                                    ProgIR.repeatVar("ながさ",
                                            ProgIR.place("forward"), ProgIR.move("right", 1)),
                                    ProgIR.move("left", "ながさ"), ProgIR.move("up", 1),
                                    ProgIR.changeVar("ながさ", -1))),
                    List.of("setVar", "changeVar"), List.of())
                    .verify(Map.of("none", "prog:2:1", "place", "prog:14:1",
                            "count", "prog:14:5", "material", "prog:2:3")));
}
