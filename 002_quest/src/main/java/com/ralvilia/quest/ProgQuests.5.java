package com.ralvilia.quest;

import java.util.List;
import java.util.Map;

/**
 * Holds the level-9 farming tasks as fixed data; the class is final and has only static content.
 */
public final class ProgQuests {
    /**
     * The verify map on prog:9:9 points back to prog:9:1, prog:9:2 and prog:9:3 by id string, so
     * renaming any task id here means updating that map too. Tasks 9:5 to 9:7 share one prefix:
     * planks in slot 1, up 1, ring5(), then a seed row. Each later task appends rows to that
     * prefix. Each row loop steps forward, down 1, tills, places and goes up 1, so every step ends
     * at its starting height. After 3 forward steps, back 3 returns to the row start and right 1
     * moves to the next row. Each crop gets its own slot (2 wheat, 3 carrot, 4 potato), so no
     * use() switches to planks. In 9:3 and 9:9, home() before the second row resets the position,
     * and right 1 lines it up beside the first. List.of makes the list immutable and throws on
     * null entries.
     */
    static final List<Task> LEVEL9 = List.of(
            new Task("prog:9:1", 9, "🌱 ｜小麦《こむぎ》の ｜種《たね》を ｜持《も》って、｜下《した》を ｜耕《たがや》してから ｜植《う》えよう",
                    ProgIR.program(ProgIR.home(), ProgIR.setBlock(1, "WHEAT_SEEDS"), ProgIR.move("forward", 1),
                            ProgIR.till("down"), ProgIR.place("down")), List.of("till"), List.of()),
            new Task("prog:9:2", 9, "🌾 くりかえして、｜小麦《こむぎ》の ｜種《たね》の ｜畑《はたけ》を 5マスに しよう",
                    ProgIR.program(ProgIR.home(), ProgIR.setBlock(1, "WHEAT_SEEDS"),
                            ProgIR.repeat(5, ProgIR.move("forward", 1), ProgIR.till("down"), ProgIR.place("down"))),
                    List.of("till", "repeat"), List.of()),
            new Task("prog:9:3", 9,
                    "🎒 ｜小麦《こむぎ》の ｜種《たね》の ｜列《れつ》の ｜隣《となり》に、ビートルートの ｜種《たね》に ｜持《も》ち｜変《か》えて もう1｜列《れつ》 ｜作《つく》ろう",
                    ProgIR.program(ProgIR.home(), ProgIR.setBlock(1, "WHEAT_SEEDS"), ProgIR.setBlock(2, "BEETROOT_SEEDS"),
                            ProgIR.use(1),
                            ProgIR.repeat(5, ProgIR.move("forward", 1), ProgIR.till("down"), ProgIR.place("down")),
                            ProgIR.home(), ProgIR.use(2), ProgIR.move("right", 1),
                            ProgIR.repeat(5, ProgIR.move("forward", 1), ProgIR.till("down"), ProgIR.place("down"))),
                    List.of("activateSlot", "till"), List.of()),
            new Task("prog:9:4", 9, "🚧 オークの｜板材《ばんざい》で ｜畑《はたけ》の ｜縁《ふち》を ｜作《つく》ろう（5 × 5 の ｜枠《わく》）",
                    ProgIR.program(ProgIR.home(), ProgIR.setBlock(1, "OAK_PLANKS"), ProgIR.move("up", 1), ring5()),
                    List.of("repeat"), List.of()),
            new Task("prog:9:5", 9,
                    "🌾 ｜枠《わく》の ｜中《なか》を ｜耕《たがや》して、｜小麦《こむぎ》の ｜種《たね》を 1｜列《れつ》 ｜植《う》えよう",
                    ProgIR.program(ProgIR.home(), ProgIR.setBlock(1, "OAK_PLANKS"), ProgIR.move("up", 1), ring5(),
                            ProgIR.setBlock(2, "WHEAT_SEEDS"), ProgIR.use(2), ProgIR.move("right", 1),
                            ProgIR.repeat(3, ProgIR.move("forward", 1), ProgIR.move("down", 1), ProgIR.till("down"),
                                    ProgIR.place("down"), ProgIR.move("up", 1))),
                    List.of("till"), List.of()).carry(),
            new Task("prog:9:6", 9, "🥕 ニンジンの ｜列《れつ》も ｜足《た》そう",
                    ProgIR.program(ProgIR.home(), ProgIR.setBlock(1, "OAK_PLANKS"), ProgIR.move("up", 1), ring5(),
                            ProgIR.setBlock(2, "WHEAT_SEEDS"), ProgIR.use(2), ProgIR.move("right", 1),
                            ProgIR.repeat(3, ProgIR.move("forward", 1), ProgIR.move("down", 1), ProgIR.till("down"),
                                    ProgIR.place("down"), ProgIR.move("up", 1)),
                            ProgIR.move("back", 3), ProgIR.setBlock(3, "CARROT"), ProgIR.use(3), ProgIR.move("right", 1),
                            ProgIR.repeat(3, ProgIR.move("forward", 1), ProgIR.move("down", 1), ProgIR.till("down"),
                                    ProgIR.place("down"), ProgIR.move("up", 1))),
                    List.of("till"), List.of()).carry(),
            new Task("prog:9:7", 9, "🥔 ジャガイモも ｜植《う》えて、3｜種類《しゅるい》の ｜畑《はたけ》を ｜完成《かんせい》させよう",
                    ProgIR.program(ProgIR.home(), ProgIR.setBlock(1, "OAK_PLANKS"), ProgIR.move("up", 1), ring5(),
                            ProgIR.setBlock(2, "WHEAT_SEEDS"), ProgIR.use(2), ProgIR.move("right", 1),
                            ProgIR.repeat(3, ProgIR.move("forward", 1), ProgIR.move("down", 1), ProgIR.till("down"),
                                    ProgIR.place("down"), ProgIR.move("up", 1)),
                            ProgIR.move("back", 3), ProgIR.setBlock(3, "CARROT"), ProgIR.use(3), ProgIR.move("right", 1),
                            ProgIR.repeat(3, ProgIR.move("forward", 1), ProgIR.move("down", 1), ProgIR.till("down"),
                                    ProgIR.place("down"), ProgIR.move("up", 1)),
                            ProgIR.move("back", 3), ProgIR.setBlock(4, "POTATO"), ProgIR.use(4), ProgIR.move("right", 1),
                            ProgIR.repeat(3, ProgIR.move("forward", 1), ProgIR.move("down", 1), ProgIR.till("down"),
                                    ProgIR.place("down"), ProgIR.move("up", 1))),
                    List.of("till", "activateSlot"), List.of()).carry(),
            Task.free("prog:9:8", 9, "🔵 ｜畑《はたけ》の ｜大《おお》きさや ｜植《う》える ｜物《もの》を ｜変《か》えて、｜自分《じぶん》の ｜畑《はたけ》に しよう").carry(),
            new Task("prog:9:9", 9,
                    "✅ たしかめ：ニンジンの ｜畑《はたけ》を 4マス ｜作《つく》って、その ｜隣《となり》に ジャガイモの ｜畑《はたけ》も 4マス ｜作《つく》ろう",
                    ProgIR.program(ProgIR.home(), ProgIR.setBlock(1, "CARROT"), ProgIR.setBlock(2, "POTATO"), ProgIR.use(1),
                            ProgIR.repeat(4, ProgIR.move("forward", 1), ProgIR.till("down"), ProgIR.place("down")),
                            ProgIR.home(), ProgIR.use(2), ProgIR.move("right", 1),
                            ProgIR.repeat(4, ProgIR.move("forward", 1), ProgIR.till("down"), ProgIR.place("down"))),
                    List.of("till", "activateSlot"), List.of())
                    .verify(Map.of("none", "prog:9:1", "place", "prog:9:3", "count", "prog:9:2",
                            "material", "prog:9:3")));
}
