package com.ralvilia.quest;
import java.util.List;
import java.util.Map;

/** クエストレベル 11 / 12 の課題一覧。 */
public final class ProgQuests {

    /**
     * In each placeAt task the coordinates written in the prompt text must match the placeAt
     * arguments, because the text is the only hint the player gets. Tasks 11:7 and 11:8 repeat the
     * whole earlier program and then add to it, so an edit to 11:6 or 11:7 has to be copied
     * forward. The top bar runs from x0 to x12. That matches the pillars at 3*かず only when かず
     * takes the values 0 to 4, giving x0, 3, 6, 9 and 12. If the 4 changes, the bar's 12 has to
     * change with it.
     */
    static final List<Task> LEVEL11 = List.of(
        new Task("prog:11:1", 11,
            "｜座標《ざひょう》を ｜使《つか》って、｜目《め》の｜前《まえ》に ｜石《いし》を ｜置《お》こう（x0 y0 z−1）",
            ProgIR.program(ProgIR.home(), ProgIR.placeAt(0, 0, -1, "STONE")),
            List.of("placeAt"), List.of("move")),
        new Task("prog:11:2", 11,
            "｜離《はな》れた ｜所《ところ》に ｜石《いし》を ｜置《お》こう（x2 y0 z−3）",
            ProgIR.program(ProgIR.home(), ProgIR.placeAt(2, 0, -3, "STONE")),
            List.of("placeAt"), List.of("move")),
        new Task("prog:11:3", 11,
            "｜四《よ》すみに ｜石《いし》を 4つ ｜置《お》こう（x−3 x3 と z−1 z−5）",
            ProgIR.program(ProgIR.home(), ProgIR.placeAt(-3, 0, -1, "STONE"),
                ProgIR.placeAt(3, 0, -1, "STONE"), ProgIR.placeAt(-3, 0, -5, "STONE"),
                ProgIR.placeAt(3, 0, -5, "STONE")),
            List.of("placeAt"), List.of("move")),
        new Task("prog:11:4", 11,
            "🧭 ｜上《うえ》と ｜後《うし》ろにも ｜石《いし》を ｜置《お》こう（x0 y2 z−1 と x0 y0 z1）",
            ProgIR.program(ProgIR.home(), ProgIR.placeAt(0, 2, -1, "STONE"),
                ProgIR.placeAt(0, 0, 1, "STONE")),
            List.of("placeAt"), List.of("move")),
        new Task("prog:11:5", 11,
            "📏 ｜線《せん》で ｜鉄《てつ》の ｜柱《はしら》を 1｜本《ほん》 ｜立《た》てよう",
            ProgIR.program(ProgIR.home(), ProgIR.line(0, 0, -2, 0, 9, -2, "IRON_BLOCK")),
            List.of("line"), List.of()),
        new Task("prog:11:6", 11,
            "⛩ 「かぞえて くりかえす」で、｜同《おな》じ ｜石《いし》の ｜柱《はしら》を 3ずつ ｜離《はな》して 5｜本《ほん》 ｜立《た》てよう（「かず」を x の ｜欄《らん》に ｜入《い》れます）",
            ProgIR.program(ProgIR.home(),
                ProgIR.forRange("かず", 4,
                    ProgIR.line("3*かず", 0, -2, "3*かず", 3, -2, "STONE"))),
            List.of("forRange"), List.of()),
        new Task("prog:11:7", 11,
            "➖ てっぺんに オークの｜板材《ばんざい》の ｜棒《ぼう》を ｜渡《わた》そう",
            ProgIR.program(ProgIR.home(),
                ProgIR.forRange("かず", 4,
                    ProgIR.line("3*かず", 0, -2, "3*かず", 3, -2, "STONE")),
                ProgIR.line(0, 4, -2, 12, 4, -2, "OAK_PLANKS")),
            List.of(), List.of()).carry(),
        new Task("prog:11:8", 11,
            "🟥 ｜奥《おく》にも ｜赤《あか》い ｜柱《はしら》を もう1｜列《れつ》 ｜立《た》てて、｜上《うえ》の ｜棒《ぼう》で つないで ｜廊下《ろうか》に しよう",
            ProgIR.program(ProgIR.home(),
                ProgIR.forRange("かず", 4,
                    ProgIR.line("3*かず", 0, -2, "3*かず", 3, -2, "STONE")),
                ProgIR.line(0, 4, -2, 12, 4, -2, "OAK_PLANKS"),
                ProgIR.forRange("かず", 4,
                    ProgIR.line("3*かず", 0, -6, "3*かず", 3, -6, "RED_CONCRETE"),
                    ProgIR.line("3*かず", 4, -2, "3*かず", 4, -6, "OAK_PLANKS")),
                ProgIR.line(0, 4, -6, 12, 4, -6, "OAK_PLANKS")),
            List.of(), List.of()).carry(),
        Task.free("prog:11:9", 11,
            "🔵 ｜柱《はしら》の ｜数《かず》・｜高《たか》さ・｜色《いろ》を ｜変《か》えて、｜自分《じぶん》の ｜門《もん》に しよう "
                + "（「かず」の 4 を ｜変《か》えるだけで ｜柱《はしら》が ｜増《ふ》えます）").carry(),
        new Task("prog:11:10", 11,
            "✅ たしかめ：｜座標《ざひょう》を ｜使《つか》って、｜石《いし》を 4すみ（x0 x6・z−1 z−7）と ｜真《ま》ん｜中《なか》（x3 y0 z−4）に ｜置《お》こう",
            ProgIR.program(ProgIR.home(), ProgIR.placeAt(0, 0, -1, "STONE"),
                ProgIR.placeAt(6, 0, -1, "STONE"), ProgIR.placeAt(0, 0, -7, "STONE"),
                ProgIR.placeAt(6, 0, -7, "STONE"), ProgIR.placeAt(3, 0, -4, "STONE")),
            List.of("placeAt"), List.of())
            .verify(Map.of("none", "prog:11:1", "place", "prog:11:3",
                           "count", "prog:11:3", "material", "prog:2:4"))
    );

    /**
     * Tasks 12:4 to 12:7 all start from pen11(), and each adds one step to the previous program.
     * Every spawn and the tree sit strictly inside its x−4..4, z−2..−8 bounds. Task 12:9 builds
     * its own smaller pen at x−3..3, z−2..−6, and its spawns at x±1, x±2, z−4 lie inside that pen.
     * Each verify value is another task id, so the ids it names must exist.
     */
    static final List<Task> LEVEL12 = List.of(
        new Task("prog:12:1", 12,
            "🐄 ｜座標《ざひょう》を ｜使《つか》って、ウシを 1ぴき ｜出《だ》そう（x0 y0 z−3）",
            ProgIR.program(ProgIR.home(), ProgIR.spawn(0, 0, -3, "COW")),
            List.of("spawn"), List.of()),
        new Task("prog:12:2", 12,
            "🐷 ブタを ｜横《よこ》に 3びき ｜出《だ》そう（x−2・x0・x2）",
            ProgIR.program(ProgIR.home(), ProgIR.spawn(-2, 0, -3, "PIG"),
                ProgIR.spawn(0, 0, -3, "PIG"), ProgIR.spawn(2, 0, -3, "PIG")),
            List.of("spawn"), List.of()),
        new Task("prog:12:3", 12,
            "🐔 ウシ・ブタ・ニワトリを 1ぴきずつ ｜出《だ》そう",
            ProgIR.program(ProgIR.home(), ProgIR.spawn(-2, 0, -3, "COW"),
                ProgIR.spawn(0, 0, -3, "PIG"), ProgIR.spawn(2, 0, -3, "CHICKEN")),
            List.of("spawn"), List.of()),
        new Task("prog:12:4", 12,
            "🚧 ｜鉄格子《てつごうし》の ｜線《せん》を 4｜本《ほん》 ｜引《ひ》いて、｜四角《しかく》い ｜囲《かこ》いを ｜作《つく》ろう",
            ProgIR.program(seq(ProgIR.home(), pen11())),
            List.of("line"), List.of()),
        new Task("prog:12:5", 12,
            "🐑 ｜囲《かこ》いの ｜中《なか》に ヒツジを 2ひき ｜入《い》れよう",
            ProgIR.program(seq(ProgIR.home(), pen11(),
                ProgIR.spawn(-2, 0, -5, "SHEEP"), ProgIR.spawn(2, 0, -5, "SHEEP"))),
            List.of("spawn"), List.of()).carry(),
        new Task("prog:12:6", 12,
            "🌳 ｜真《ま》ん｜中《なか》に オークの｜原木《げんぼく》で ｜木《き》を 1｜本《ほん》 ｜立《た》てて、｜日《ひ》かげを ｜作《つく》ろう",
            ProgIR.program(seq(ProgIR.home(), pen11(),
                ProgIR.spawn(-2, 0, -5, "SHEEP"), ProgIR.spawn(2, 0, -5, "SHEEP"),
                ProgIR.line(0, 0, -5, 0, 3, -5, "OAK_LOG"))),
            List.of("line"), List.of()).carry(),
        new Task("prog:12:7", 12,
            "🐺🐔 オオカミと ニワトリも ｜入《い》れて、｜動物《どうぶつ》の おうちを ｜完成《かんせい》させよう",
            ProgIR.program(seq(ProgIR.home(), pen11(),
                ProgIR.spawn(-2, 0, -5, "SHEEP"), ProgIR.spawn(2, 0, -5, "SHEEP"),
                ProgIR.line(0, 0, -5, 0, 3, -5, "OAK_LOG"),
                ProgIR.spawn(-2, 0, -3, "WOLF"), ProgIR.spawn(2, 0, -3, "CHICKEN"))),
            List.of("spawn"), List.of()).carry(),
        Task.free("prog:12:8", 12,
            "🔵 ｜囲《かこ》いの ｜大《おお》きさや ｜生《い》き｜物《もの》を ｜変《か》えて、｜自分《じぶん》の ｜牧場《ぼくじょう》に しよう").carry(),
        new Task("prog:12:9", 12,
            "✅ たしかめ：｜鉄格子《てつごうし》の ｜線《せん》で ｜四角《しかく》い ｜囲《かこ》いを ｜作《つく》って、｜中《なか》に ヒツジを 2ひき・ニワトリを 2ひき ｜出《だ》そう",
            ProgIR.program(ProgIR.home(),
                ProgIR.line(-3, 0, -2, 3, 0, -2, "IRON_BARS"),
                ProgIR.line(-3, 0, -6, 3, 0, -6, "IRON_BARS"),
                ProgIR.line(-3, 0, -2, -3, 0, -6, "IRON_BARS"),
                ProgIR.line(3, 0, -2, 3, 0, -6, "IRON_BARS"),
                ProgIR.spawn(-1, 0, -4, "SHEEP"), ProgIR.spawn(1, 0, -4, "SHEEP"),
                ProgIR.spawn(-2, 0, -4, "CHICKEN"), ProgIR.spawn(2, 0, -4, "CHICKEN")),
            List.of("line", "spawn"), List.of())
            .verify(Map.of("none", "prog:12:1", "place", "prog:12:4",
                           "count", "prog:12:4", "material", "prog:12:4"))
    );

    /* 関数「家」: オークの板材の壁と、その上のレンガの屋根 */
    private static Map<String, List<ProgIR.Cmd>> houseFn() {
        // Each fill spans よこ to 2+よこ, which makes it 3 blocks wide; for よこ=5 that is x5..7. The
        // walls fill y0..2 and the roof fills only y3, so the roof sits directly on top of the
        // walls.
        return Map.of("家", ProgIR.func(
            ProgIR.fill("よこ", 0, -6, "2+よこ", 2, -4, "OAK_PLANKS"),
            ProgIR.fill("よこ", 3, -6, "2+よこ", 3, -4, "BRICKS")));
    }

    /** 牧場の囲い(鉄格子の線 4 本) */
    private static ProgIR.Cmd[] pen11() {
        // A new array is built on every call. The four lines share their corner blocks at x±4 with
        // z−2 or z−8.
        return new ProgIR.Cmd[]{
            ProgIR.line(-4, 0, -2, 4, 0, -2, "IRON_BARS"),
            ProgIR.line(-4, 0, -8, 4, 0, -8, "IRON_BARS"),
            ProgIR.line(-4, 0, -2, -4, 0, -8, "IRON_BARS"),
            ProgIR.line(4, 0, -2, 4, 0, -8, "IRON_BARS")};
    }

}
