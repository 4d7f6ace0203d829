package com.ralvilia.quest;
import java.util.List;
import java.util.Map;

/**
 * Each list entry is a Task with the id "prog:<level>:<n>", where the level in the id matches the
 * level argument. Most entries also hold a reference program, which always begins with home() and
 * sets a block in slot 1 before any place. The last task of a level passes verify() a map whose
 * values are ids of earlier tasks, so renaming an id means updating every map that names it.
 */
public final class ProgQuests {

    /** 4×4 の回り（高さ1）。 */
    private static ProgIR.Cmd ring4() {
        // Same scheme as ring5 with 3 placements per side: 4 × 3 = 12 blocks, the outline of 4 by
        // 4 (16 − 4 = 12). It also returns to its start cell and heading, so the check task can
        // stack two layers with one move up between calls. The side count here and in ring5 must
        // match the square size in the task's prompt.
        return ProgIR.repeat(4,
                ProgIR.place("down"), ProgIR.move("forward", 1),
                ProgIR.place("down"), ProgIR.move("forward", 1),
                ProgIR.place("down"), ProgIR.move("forward", 1),
                ProgIR.turn("right"));
    }

    /** 5×5 の回り（高さ1）。 */
    private static ProgIR.Cmd ring5() {
        // Each side places 4 blocks and moves 4. The fourth move lands on the next corner, which
        // the next side's first place fills, so no cell is placed twice. Four sides give 16
        // blocks, the outline of 5 by 5 (25 − 9 = 16). The four right turns and 16 steps bring the
        // builder back to its start cell and heading. That is why tasks 5:6 to 5:8 can simply move
        // up 1 and call ring5 again to stack a layer directly above the last.
        return ProgIR.repeat(4,
                ProgIR.place("down"), ProgIR.move("forward", 1),
                ProgIR.place("down"), ProgIR.move("forward", 1),
                ProgIR.place("down"), ProgIR.move("forward", 1),
                ProgIR.place("down"), ProgIR.move("forward", 1),
                ProgIR.turn("right"));
    }

    /** 5×5 の四隅に1つずつ置く（最後は元の位置に戻る）。 */
    private static ProgIR.Cmd corners5() {
        // Places at each corner of a 5 by 5 square, since a side of n cells needs only n − 1
        // forward steps, so 4 steps span 5 cells. It turns right like ring5 and ends on its start
        // cell facing its start heading. Called from the same spot as ring5, it therefore lands
        // exactly on the ring's corners, which the pillar and lantern tasks rely on. Changing the
        // step count or the turn direction makes the corners miss the walls.
        return ProgIR.repeat(4,
                ProgIR.place("down"),
                ProgIR.move("forward", 4),
                ProgIR.turn("right"));
    }

    /** プログラミングレベル5 — repeat でくりかえす。 */
    static final List<Task> LEVEL5 = List.of(
            /* 1. 向きを変えながら 2×2 の四角（repeat 入門）。 */
            new Task("prog:5:1", 5,
                    "🔁 くりかえしの ｜中《なか》で ｜右《みぎ》に ｜向《む》きを ｜変《か》えて、｜石《いし》を 4つ ｜置《お》こう（2 × 2 の ｜四角《しかく》に なります）",
                    ProgIR.program(ProgIR.home(),
                            ProgIR.setBlock(1, "STONE"),
                            ProgIR.move("up", 1),
                            ProgIR.repeat(4, ProgIR.place("down"), ProgIR.move("forward", 1), ProgIR.turn("right"))),
                    List.of("repeat"), List.of()),

            /* 2. 1辺に2つずつ置いて 3×3 の枠。 */
            new Task("prog:5:2", 5,
                    "🔲 ｜向《む》きを ｜変《か》える ｜前《まえ》に 2つ ｜置《お》いて、｜石《いし》の ｜四角《しかく》い ｜枠《わく》を ｜大《おお》きくしよう（3 × 3）",
                    ProgIR.program(ProgIR.home(),
                            ProgIR.setBlock(1, "STONE"),
                            ProgIR.move("up", 1),
                            ProgIR.repeat(4, ProgIR.place("down"), ProgIR.move("forward", 1),
                                    ProgIR.place("down"), ProgIR.move("forward", 1), ProgIR.turn("right"))),
                    List.of("repeat"), List.of()),

            /* 3. 置いたら戻ってから向きを変え、十字に置く。 */
            new Task("prog:5:3", 5,
                    "✳️ ｜今度《こんど》は ｜置《お》いたら ｜戻《もど》ってから ｜向《む》きを ｜変《か》えて、オークの｜板材《ばんざい》を ｜十字《じゅうじ》に 4つ ｜置《お》こう",
                    ProgIR.program(ProgIR.home(),
                            ProgIR.setBlock(1, "OAK_PLANKS"),
                            ProgIR.repeat(4, ProgIR.move("forward", 1), ProgIR.place("forward"),
                                    ProgIR.move("back", 1), ProgIR.turn("right"))),
                    List.of("repeat"), List.of()),

            /* 4. 階段（くりかえしで上がりながら置く）。 */
            new Task("prog:5:4", 5,
                    "🪜 くりかえしの ｜中《なか》で ｜上《あ》がって、｜石《いし》の ｜階段《かいだん》を 5｜段《だん》 ｜作《つく》ろう",
                    ProgIR.program(ProgIR.home(),
                            ProgIR.setBlock(1, "STONE"),
                            ProgIR.repeat(5, ProgIR.move("forward", 1), ProgIR.place("back"), ProgIR.move("up", 1))),
                    List.of("repeat"), List.of()),

            /* 5. 5×5 の外周の壁を1段。 */
            new Task("prog:5:5", 5,
                    "🏰 ｜石《いし》で 5 × 5 の ｜四角《しかく》い ｜壁《かべ》を 1｜段《だん》 ｜作《つく》ろう",
                    ProgIR.program(ProgIR.home(),
                            ProgIR.setBlock(1, "STONE"),
                            ProgIR.move("up", 1),
                            ring5()),
                    List.of("repeat"), List.of()),

            /* 6. 同じ外周をもう1段（同じ手をもう一度）。 */
            new Task("prog:5:6", 5,
                    "⬆️ ｜同《おな》じ ｜枠《わく》を もう1｜段《だん》 ｜上《うえ》に ｜積《つ》もう（｜同《おな》じ ｜手《て》を もう｜一度《いちど》）",
                    ProgIR.program(ProgIR.home(),
                            ProgIR.setBlock(1, "STONE"),
                            ProgIR.move("up", 1), ring5(),
                            ProgIR.move("up", 1), ring5()),
                    List.of("repeat"), List.of()).carry(),

            /* 7. 四隅に板材を乗せて柱にする。 */
            new Task("prog:5:7", 5,
                    "🚩 ｜四《よ》すみに オークの｜板材《ばんざい》を 1つずつ ｜乗《の》せて、｜柱《はしら》に しよう",
                    ProgIR.program(ProgIR.home(),
                            ProgIR.setBlock(1, "STONE"),
                            ProgIR.move("up", 1), ring5(),
                            ProgIR.move("up", 1), ring5(),
                            ProgIR.setBlock(2, "OAK_PLANKS"),
                            ProgIR.use(2),
                            ProgIR.move("up", 1), corners5()),
                    List.of("repeat"), List.of()).carry(),

            /* 8. 柱の上に光る石（シーランタン）を乗せる。 */
            new Task("prog:5:8", 5,
                    "✨ ｜柱《はしら》の ｜上《うえ》に ｜光《ひか》る ｜石《いし》を ｜乗《の》せて、｜夜《よる》でも ｜見《み》える ｜砦《とりで》に しよう",
                    ProgIR.program(ProgIR.home(),
                            ProgIR.setBlock(1, "STONE"),
                            ProgIR.move("up", 1), ring5(),
                            ProgIR.move("up", 1), ring5(),
                            ProgIR.setBlock(2, "OAK_PLANKS"), ProgIR.use(2),
                            ProgIR.move("up", 1), corners5(),
                            ProgIR.setBlock(3, "SEA_LANTERN"),
                            ProgIR.use(3),
                            ProgIR.move("up", 1), corners5()),
                    List.of("repeat"), List.of()).carry(),

            /* 9. オリジナル（形・大きさ・材料は自由）。 */
            Task.free("prog:5:9", 5,
                    "🔵 ｜四角《しかく》の ｜大《おお》きさや ｜材料《ざいりょう》を ｜変《か》えて、｜自分《じぶん》の ｜砦《とりで》に しよう （｜三角《さんかく》や ｜六角《ろっかく》も ｜作《つく》れます）")
                    .carry(),

            /* 10. 確かめ（同じ型を もう一度）。 */
            new Task("prog:5:10", 5,
                    "✅ たしかめ：｜石《いし》で 4 × 4 の ｜四角《しかく》い ｜枠《わく》を ｜作《つく》って、その ｜上《うえ》に もう1｜段《だん》 ｜積《つ》もう",
                    ProgIR.program(ProgIR.home(),
                            ProgIR.setBlock(1, "STONE"),
                            ProgIR.move("up", 1), ring4(),
                            ProgIR.move("up", 1), ring4()),
                    List.of("repeat"), List.of()).verify(Map.of("none", "prog:2:1", "place", "prog:5:1", "count", "prog:5:2",
                    "material", "prog:2:4")));

    /** プログラミングレベル6 — くりかえしを重ねる。 */
    static final List<Task> LEVEL6 = List.of(
            /* 1. くりかえしの中に くりかえし（｜縦《たて》3・｜横《よこ》3）。内側の反復+それを囲む外側の反復。 */
            new Task("prog:6:1", 6,
                    "くりかえしの ｜中《なか》に くりかえしを ｜入《い》れて、｜石《いし》の ｜壁《かべ》を ｜作《つく》ろう（3 × 3）",
                    ProgIR.program(ProgIR.home(),
                            ProgIR.setBlock(1, "STONE"),
                            ProgIR.repeat(3,
                                    ProgIR.repeat(3, ProgIR.move("forward", 1), ProgIR.place("back")),
                                    ProgIR.move("up", 1), ProgIR.move("back", 3))),
                    List.of("repeat2"), List.of()),

            /* 2. 床を 4 × 4 に敷く（内側で1列、外側で次の列へ）。 */
            new Task("prog:6:2", 6,
                    "オークの｜板材《ばんざい》で ｜床《ゆか》を 4 × 4 に ｜敷《し》きつめよう",
                    ProgIR.program(ProgIR.home(),
                            ProgIR.setBlock(1, "OAK_PLANKS"),
                            ProgIR.repeat(4,
                                    ProgIR.repeat(4, ProgIR.move("forward", 1), ProgIR.place("back")),
                                    ProgIR.move("right", 1), ProgIR.move("back", 4))),
                    List.of("repeat"), List.of()),

            /* 3. 柱を2本（内側で4段積み、外側で横へずらす）。 */
            new Task("prog:6:3", 6,
                    "オークの｜板材《ばんざい》で ｜柱《はしら》を 2｜本《ほん》 ｜立《た》てよう（4｜段《だん》 × 2）",
                    ProgIR.program(ProgIR.home(),
                            ProgIR.setBlock(1, "OAK_PLANKS"),
                            ProgIR.repeat(2,
                                    ProgIR.repeat(4, ProgIR.move("up", 1), ProgIR.place("down")),
                                    ProgIR.move("right", 2), ProgIR.move("down", 4))),
                    List.of("repeat"), List.of()),

            /* 4. 幅3マスの階段（内側で横に3つ、外側で1段上がる）。 */
            new Task("prog:6:4", 6,
                    "🪜 くりかえしを ｜重《かさ》ねて、｜石《いし》の ｜階段《かいだん》の ｜幅《はば》を 3マスに ｜広《ひろ》げよう",
                    ProgIR.program(ProgIR.home(),
                            ProgIR.setBlock(1, "STONE"),
                            ProgIR.repeat(5,
                                    ProgIR.repeat(3, ProgIR.move("right", 1), ProgIR.place("left")),
                                    ProgIR.move("forward", 1), ProgIR.move("up", 1), ProgIR.move("left", 3))),
                    List.of("repeat2"), List.of()),

            /* 5. レンガの煙突と、てっぺんから1つおきに置く煙。 */
            new Task("prog:6:5", 6,
                    "🏭 レンガで 2 × 2 の ｜煙突《えんとつ》を 6｜段《だん》 ｜積《つ》んで、てっぺんから ｜薄灰色《うすはいいろ》の ｜煙《けむり》を 1つおきに 3つ ｜上《あ》げよう",
                    ProgIR.program(ProgIR.home(),
                            ProgIR.setBlock(1, "BRICKS"),
                            ProgIR.setBlock(2, "LIGHT_GRAY_CONCRETE"),
                            box(2, 2, 6),
                            ProgIR.use(2),
                            ProgIR.repeat(3, ProgIR.move("up", 2), ProgIR.place("down"))),
                    List.of("repeat"), List.of()),

            /* 6. 木の幹（2 × 2 × 9）。 */
            new Task("prog:6:6", 6,
                    "🪵 くりかえしを 3つ ｜重《かさ》ねて、｜木《き》の ｜幹《みき》を ｜立《た》てよう（2 × 2 × 9｜段《だん》）",
                    ProgIR.program(ProgIR.home(),
                            ProgIR.setBlock(1, "OAK_LOG"),
                            box(2, 2, 9)),
                    List.of("repeat3"), List.of()),

            /* 7. ｜幹《みき》の ｜上《うえ》に ｜葉《は》を 1｜枚《まい》 ｜乗《の》せよう（9 × 9 を 1｜段《だん》）。 */
            new Task("prog:6:7", 6,
                    "🍃 ｜幹《みき》の ｜上《うえ》に こけで ｜葉《は》を 1｜枚《まい》 ｜乗《の》せよう（9 × 9 を 1｜段《だん》）",
                    ProgIR.program(ProgIR.home(),
                            ProgIR.setBlock(1, "OAK_LOG"), box(2, 2, 9),
                            ProgIR.setBlock(1, "MOSS_BLOCK"), ProgIR.move("left", 4), ProgIR.move("back", 3),
                            box(9, 9, 1)),
                    List.of("repeat"), List.of()).carry(),

            /* 8. こけの葉を5段重ねて樹冠にする（9 × 9 × 5）。 */
            new Task("prog:6:8", 6,
                    "🌳 こけの ｜葉《は》を 5｜段《だん》 ｜重《かさ》ねて、｜丸《まる》い ｜木《き》に しよう",
                    ProgIR.program(ProgIR.home(),
                            ProgIR.setBlock(1, "OAK_LOG"), box(2, 2, 9),
                            ProgIR.setBlock(1, "MOSS_BLOCK"), ProgIR.move("left", 4), ProgIR.move("back", 3),
                            box(9, 9, 5)),
                    List.of("repeat"), List.of()).carry(),

            /* 9. 横へ移動して、同じ手順でもう1本。 */
            new Task("prog:6:9", 6,
                    "🌳🌳 ｜木《き》を 2｜本《ほん》に しよう（｜同《おな》じ ｜手順《てじゅん》を もう｜一度《いちど》 ｜書《か》く）",
                    ProgIR.program(ProgIR.home(),
                            ProgIR.setBlock(1, "OAK_LOG"), box(2, 2, 9),
                            ProgIR.setBlock(1, "MOSS_BLOCK"), ProgIR.move("left", 4), ProgIR.move("back", 3),
                            box(9, 9, 5),
                            ProgIR.move("right", 16), ProgIR.move("forward", 3), ProgIR.move("down", 14),
                            ProgIR.setBlock(1, "OAK_LOG"), box(2, 2, 9),
                            ProgIR.setBlock(1, "MOSS_BLOCK"), ProgIR.move("left", 4), ProgIR.move("back", 3),
                            box(9, 9, 5)),
                    List.of("repeat"), List.of()).carry(),

            /* 10. オリジナル（｜葉《は》を ｜変《か》えて、｜自分《じぶん》の ｜木《き》に しよう）。 */
            Task.free("prog:6:10", 6,
                    "🌸 ｜葉《は》を ｜変《か》えて、｜自分《じぶん》の ｜木《き》に しよう （｜色《いろ》・｜形《かたち》・｜大《おお》きさは ｜自由《じゆう》。｜桜《さくら》・｜紅葉《もみじ》・｜雪《ゆき》の ｜木《き》も できます）")
                    .carry(),

            /* 11. たしかめ（幅2マス・4段の階段）。 */
            new Task("prog:6:11", 6,
                    "✅ たしかめ：くりかえしを ｜重《かさ》ねて、｜石《いし》の ｜階段《かいだん》を｜幅《はば》 2マス・4｜段《だん》 ｜作《つく》ろう",
                    ProgIR.program(ProgIR.home(),
                            ProgIR.setBlock(1, "STONE"),
                            ProgIR.repeat(4,
                                    ProgIR.repeat(2, ProgIR.move("right", 1), ProgIR.place("left")),
                                    ProgIR.move("forward", 1), ProgIR.move("up", 1), ProgIR.move("left", 2))),
                    List.of("repeat2"), List.of()).verify(Map.of("none", "prog:2:1", "count", "prog:6:4", "place", "prog:6:1", "material", "prog:2:4")));
}
