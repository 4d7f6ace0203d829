package com.ralvilia.quest;

import java.util.List;
import java.util.Map;

/**
 * Task lists for levels 3 and 4. Ids follow "prog:level:number", and the level argument matches
 * the middle part. Every reference program starts with home() and sets its blocks before any move.
 * The descriptions use ｜base《reading》 ruby markup, so an edited text must keep each pair complete.
 * Going by prog:4:1 and prog:4:2, the first trailing list names features a task asks for and the
 * second those it asks to avoid. The values in each verify map are task ids, so renumbering a task
 * means updating them. Map.of rejects duplicate keys when the class loads. The reference program
 * for prog:3:7 rebuilds the rows from prog:3:6 before adding its own, so it describes the whole
 * accumulated bed.
 */
public final class ProgQuests {

    /* ============================================================ */
    /*  ★★★ レベル3                                                  */
    /* ============================================================ */

    static final List<Task> LEVEL3 = List.of(
        new Task("prog:3:1", 3,
            "｜右《みぎ》に 1 ｜進《すす》んでから、｜左《ひだり》に ｜石《いし》を ｜置《お》こう"
            + "（｜左右《さゆう》の ｜型《かた》）",
            ProgIR.program(
                ProgIR.home(), ProgIR.setBlock(1, "STONE"),
                ProgIR.move("right", 1), ProgIR.place("left"))),
        new Task("prog:3:2", 3,
            "｜今度《こんど》は ｜左《ひだり》に 1 ｜進《すす》んでから、｜右《みぎ》に オークの｜板材《ばんざい》を ｜置《お》こう",
            ProgIR.program(
                ProgIR.home(), ProgIR.setBlock(1, "OAK_PLANKS"),
                ProgIR.move("left", 1), ProgIR.place("right"))),
        new Task("prog:3:3", 3,
            "🎒 ｜持《も》ち｜物《もの》の 1｜番目《ばんめ》に ｜石《いし》、2｜番目《ばんめ》に オークの｜板材《ばんざい》を ｜入《い》れて、"
            + "｜右《みぎ》に ｜進《すす》みながら かわりばんこに 4つ ｜置《お》こう",
            ProgIR.program(
                ProgIR.home(), ProgIR.setBlock(1, "STONE"), ProgIR.setBlock(2, "OAK_PLANKS"),
                ProgIR.use(1), ProgIR.move("right", 1), ProgIR.place("left"),
                ProgIR.use(2), ProgIR.move("right", 1), ProgIR.place("left"),
                ProgIR.use(1), ProgIR.move("right", 1), ProgIR.place("left"),
                ProgIR.use(2), ProgIR.move("right", 1), ProgIR.place("left")),
            List.of("activateSlot"), List.of()),
        new Task("prog:3:4", 3,
            "🎒 3｜番目《ばんめ》まで ｜使《つか》って、｜赤《あか》・｜白《しろ》・｜青《あお》の コンクリートを ｜右《みぎ》に 3つ ｜並《なら》べよう",
            ProgIR.program(
                ProgIR.home(),
                ProgIR.setBlock(1, "RED_CONCRETE"), ProgIR.setBlock(2, "WHITE_CONCRETE"),
                ProgIR.setBlock(3, "BLUE_CONCRETE"),
                ProgIR.use(1), ProgIR.move("right", 1), ProgIR.place("left"),
                ProgIR.use(2), ProgIR.move("right", 1), ProgIR.place("left"),
                ProgIR.use(3), ProgIR.move("right", 1), ProgIR.place("left")),
            List.of("activateSlot"), List.of()),
        new Task("prog:3:5", 3,
            "🌷 ｜赤色《あかいろ》のチューリップを ｜右《みぎ》に 3つ ｜植《う》えよう",
            ProgIR.program(
                ProgIR.home(), ProgIR.setBlock(1, "RED_TULIP"),
                ProgIR.move("right", 1), ProgIR.place("left"),
                ProgIR.move("right", 1), ProgIR.place("left"),
                ProgIR.move("right", 1), ProgIR.place("left"))),
        new Task("prog:3:6", 3,
            "🌼 ｜奥《おく》の ｜列《れつ》に ｜白色《しろいろ》のチューリップを 3つ ｜植《う》えて、2｜列《れつ》に しよう",
            ProgIR.program(
                ProgIR.home(), ProgIR.setBlock(1, "RED_TULIP"),
                ProgIR.move("right", 1), ProgIR.place("left"),
                ProgIR.move("right", 1), ProgIR.place("left"),
                ProgIR.move("right", 1), ProgIR.place("left"),
                ProgIR.home(), ProgIR.setBlock(2, "WHITE_TULIP"), ProgIR.use(2),
                ProgIR.move("forward", 1), ProgIR.move("right", 1), ProgIR.place("left"),
                ProgIR.move("right", 1), ProgIR.place("left"),
                ProgIR.move("right", 1), ProgIR.place("left")),
            List.of("activateSlot"), List.of()).carry(),
        new Task("prog:3:7", 3,
            "🌸 もう1｜列《れつ》 ｜奥《おく》に ｜桃色《ももいろ》のチューリップを ｜足《た》して、3｜色《しょく》の ｜花壇《かだん》に しよう",
            ProgIR.program(
                ProgIR.home(), ProgIR.setBlock(1, "RED_TULIP"),
                ProgIR.move("right", 1), ProgIR.place("left"),
                ProgIR.move("right", 1), ProgIR.place("left"),
                ProgIR.move("right", 1), ProgIR.place("left"),
                ProgIR.home(), ProgIR.setBlock(2, "WHITE_TULIP"), ProgIR.use(2),
                ProgIR.move("forward", 1), ProgIR.move("right", 1), ProgIR.place("left"),
                ProgIR.move("right", 1), ProgIR.place("left"),
                ProgIR.move("right", 1), ProgIR.place("left"),
                ProgIR.home(), ProgIR.setBlock(3, "PINK_TULIP"), ProgIR.use(3),
                ProgIR.move("forward", 2), ProgIR.move("right", 1), ProgIR.place("left"),
                ProgIR.move("right", 1), ProgIR.place("left"),
                ProgIR.move("right", 1), ProgIR.place("left")),
            List.of("activateSlot"), List.of()).carry(),
        Task.free("prog:3:8", 3,
            "🔵 ｜花《はな》の ｜色《いろ》や ｜数《かず》を ｜変《か》えて、｜自分《じぶん》の ｜花壇《かだん》に しよう "
            + "（｜石《いし》で ｜縁《ふち》を つけても いいです）").carry(),
        new Task("prog:3:9", 3,
            "✅ たしかめ：｜赤《あか》・｜白《しろ》・｜青《あお》の コンクリートを、この ｜順《じゅん》に ｜右《みぎ》へ 6つ ｜並《なら》べよう",
            ProgIR.program(
                ProgIR.home(),
                ProgIR.setBlock(1, "RED_CONCRETE"), ProgIR.setBlock(2, "WHITE_CONCRETE"),
                ProgIR.setBlock(3, "BLUE_CONCRETE"),
                ProgIR.use(1), ProgIR.move("right", 1), ProgIR.place("left"),
                ProgIR.use(2), ProgIR.move("right", 1), ProgIR.place("left"),
                ProgIR.use(3), ProgIR.move("right", 1), ProgIR.place("left"),
                ProgIR.use(1), ProgIR.move("right", 1), ProgIR.place("left"),
                ProgIR.use(2), ProgIR.move("right", 1), ProgIR.place("left"),
                ProgIR.use(3), ProgIR.move("right", 1), ProgIR.place("left")),
            List.of("activateSlot"), List.of())
            .verify(Map.of(
                "none", "prog:2:1", "place", "prog:3:1", "count", "prog:3:3", "material", "prog:3:4"))
    );

    /* ============================================================ */
    /*  ★★★★ レベル4 ： くりかえし                                  */
    /* ============================================================ */

    static final List<Task> LEVEL4 = List.of(
        new Task("prog:4:1", 4,
            "「くりかえし」を ｜使《つか》わずに、｜石《いし》の ｜道《みち》を 8こ ｜作《つく》ろう（｜大変《たいへん》です）",
            ProgIR.program(
                ProgIR.home(), ProgIR.setBlock(1, "STONE"),
                ProgIR.move("forward", 1), ProgIR.place("back"),
                ProgIR.move("forward", 1), ProgIR.place("back"),
                ProgIR.move("forward", 1), ProgIR.place("back"),
                ProgIR.move("forward", 1), ProgIR.place("back"),
                ProgIR.move("forward", 1), ProgIR.place("back"),
                ProgIR.move("forward", 1), ProgIR.place("back"),
                ProgIR.move("forward", 1), ProgIR.place("back"),
                ProgIR.move("forward", 1), ProgIR.place("back")),
            List.of(), List.of("repeat")),
        new Task("prog:4:2", 4,
            "｜同《おな》じ ｜石《いし》の ｜道《みち》を「くりかえす」で ｜作《つく》ろう",
            ProgIR.program(
                ProgIR.home(), ProgIR.setBlock(1, "STONE"),
                ProgIR.repeat(8, ProgIR.move("forward", 1), ProgIR.place("back"))),
            List.of("repeat"), List.of()),
        new Task("prog:4:3", 4,
            "「くりかえし」で オークの｜板材《ばんざい》の ｜柱《はしら》を 5｜段《だん》 ｜積《つ》み｜上《あ》げよう",
            ProgIR.program(
                ProgIR.home(), ProgIR.setBlock(1, "OAK_PLANKS"),
                ProgIR.repeat(5, ProgIR.move("up", 1), ProgIR.place("down"))),
            List.of("repeat"), List.of()),
        new Task("prog:4:4", 4,
            "🪵 オークの｜原木《げんぼく》で ｜木《き》の ｜幹《みき》を ｜立《た》てよう（｜細《ほそ》いまま 9｜段《だん》）——｜次《つぎ》の レベルで ｜葉《は》を つけて ｜大《おお》きな ｜木《き》に します",
            ProgIR.program(
                ProgIR.home(), ProgIR.setBlock(1, "OAK_LOG"),
                ProgIR.repeat(9, ProgIR.move("up", 1), ProgIR.place("down"))),
            List.of("repeat"), List.of()),
        new Task("prog:4:5", 4,
            "🌲 ｜幹《みき》を ｜太《ふと》く しよう（2 × 2 の ｜太《ふと》さで 9｜段《だん》）",
            ProgIR.program(
                ProgIR.home(), ProgIR.setBlock(1, "OAK_LOG"),
                ProgIR.repeat(9, trunkRing())),
            List.of("repeat"), List.of()),
        new Task("prog:4:6", 4,
            "🌲 ｜幹《みき》を もっと ｜高《たか》く しよう（2 × 2 で 14｜段《だん》）",
            ProgIR.program(
                ProgIR.home(), ProgIR.setBlock(1, "OAK_LOG"),
                ProgIR.repeat(14, trunkRing())),
            List.of("repeat"), List.of()),
        new Task("prog:4:7", 4,
            "🌲🌲 ｜幹《みき》を 2｜本《ほん》 ｜並《なら》べて、｜小《ちい》さな ｜林《はやし》に しよう",
            ProgIR.program(
                ProgIR.home(), ProgIR.setBlock(1, "OAK_LOG"),
                ProgIR.repeat(14, trunkRing()),
                ProgIR.move("right", 4), ProgIR.move("down", 14),
                ProgIR.repeat(14, trunkRing())),
            List.of("repeat"), List.of()),
        Task.free("prog:4:8", 4,
            "🌲 ｜木《き》を ｜増《ふ》やして、｜高《たか》さも ｜太《ふと》さも いろいろに して、｜自分《じぶん》の ｜林《はやし》に しよう "
            + "（｜本数《ほんすう》・｜高《たか》さ・｜太《ふと》さは ｜自由《じゆう》）").carry(),
        new Task("prog:4:9", 4,
            "✅ たしかめ：くりかえしを ｜使《つか》って、｜石《いし》の ｜柱《はしら》を 7｜段《だん》 ｜積《つ》もう",
            ProgIR.program(
                ProgIR.home(), ProgIR.setBlock(1, "STONE"),
                ProgIR.repeat(7, ProgIR.move("up", 1), ProgIR.place("down"))),
            List.of("repeat"), List.of())
            .verify(Map.of(
                "none", "prog:2:1", "count", "prog:4:3", "place", "prog:4:2", "material", "prog:2:4"))
    );

    /** 2×2 の幹を1段ぶん積むコマンド列（1段上がって4か所に置き、元の位置に戻る） */
    private static ProgIR.Cmd[] trunkRing() {
        // The four moves around the square cancel out sideways (right then left, back then
        // forward), so each call ends one block higher above its starting column, not back at the
        // start. That is why prog:4:7 moves down 14 after 14 rings: the cursor sits 14 above home.
        // Because the first ring starts at home, the cursor never returns below it. Each step
        // moves one block around the square before placing below, so the four placements fill a
        // 2×2 layer: the start, one to the right, then behind each. Moving right 4 in prog:4:7
        // starts the second trunk four columns over, leaving two empty columns between the trunks,
        // since each trunk spans its start column and the one to its right. The array is passed to
        // repeat as its variable-length command list, the same as listing the commands one by one.
        return new ProgIR.Cmd[] {
            ProgIR.move("up", 1), ProgIR.place("down"),
            ProgIR.move("right", 1), ProgIR.place("down"),
            ProgIR.move("back", 1), ProgIR.place("down"),
            ProgIR.move("left", 1), ProgIR.place("down"),
            ProgIR.move("forward", 1) };
    }

}
