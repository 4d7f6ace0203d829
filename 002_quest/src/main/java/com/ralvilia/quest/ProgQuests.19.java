package com.ralvilia.quest;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Level 28 task list. Slot numbers in setBlock and use belong to one task, so a function map only
 * works with the slots its calling task sets. prog:28:7 is a smaller copy of prog:28:1, with five
 * iron below, three above and one dust after the torch. Every key in its verify map points back at
 * prog:28:1.
 */
public final class ProgQuests {

    // ───────────────────────── レベル 28 ─────────────────────────
    static final List<Task> LEVEL28 = java.util.List.of(
            new Task("prog:28:1", 28,
                    "🔄 NOT｜回路《かいろ》：｜鉄《てつ》を ｜下《した》に 6つ・その ｜上《うえ》に 4つ。レバー → レッドストーンダスト → ｜上《うえ》の ｜鉄《てつ》に レッドストーントーチ → レッドストーンダスト 2つ → レッドストーンランプ。レバーを ｜入《い》れると ランプが ｜消《き》えます",
                    ProgIR.program(
                            ProgIR.home(),
                            ProgIR.move("forward", 5),
                            ProgIR.setBlock(1, "IRON_BLOCK"), ProgIR.setBlock(2, "REDSTONE_LAMP"),
                            ProgIR.setBlock(3, "REDSTONE_WIRE"), ProgIR.setBlock(4, "REDSTONE_TORCH"),
                            ProgIR.setBlock(5, "LEVER"),
                            ProgIR.use(1), ProgIR.repeat(6, ProgIR.place("forward"), ProgIR.move("left", 1)),
                            ProgIR.move("up", 1), ProgIR.move("right", 1),
                            ProgIR.repeat(4, ProgIR.place("forward"), ProgIR.move("right", 1)),
                            ProgIR.use(3), ProgIR.place("forward"), ProgIR.move("right", 1),
                            ProgIR.use(5), ProgIR.place("forward"),
                            ProgIR.move("up", 1), ProgIR.move("left", 2),
                            ProgIR.use(4), ProgIR.place("forward"), ProgIR.move("left", 1),
                            ProgIR.use(3), ProgIR.repeat(2, ProgIR.place("forward"), ProgIR.move("left", 1)),
                            ProgIR.use(2), ProgIR.place("forward")
                    ), java.util.List.of("repeat"), List.of())
            ,
            new Task("prog:28:2", 28,
                    "🚪 ｜石《いし》の ｜自動《じどう》ドア：｜粘着《ねんちゃく》ピストン と ｜黒《くろ》い｜石《いし》を 2｜段《だん》、｜石《いし》の｜感圧板《かんあつばん》 → レッドストーンダスト → レッドストーントーチ で つなごう（｜教材《きょうざい》 CG47-2 の ｜順番《じゅんばん》）。｜乗《の》ると ｜開《ひら》きます",
                    ProgIR.program(
                            ProgIR.home(),
                            ProgIR.move("forward", 5),
                            ProgIR.setBlock(1, "STICKY_PISTON"), ProgIR.setBlock(2, "BLACKSTONE"),
                            ProgIR.setBlock(3, "STONE_PRESSURE_PLATE"), ProgIR.setBlock(4, "REDSTONE_WIRE"),
                            ProgIR.setBlock(5, "REDSTONE_TORCH"),
                            // ピストンと 黒い石を 1段ずつ、2段 つむ
                            ProgIR.repeat(2,
                                    ProgIR.use(1), ProgIR.place("forward"), ProgIR.move("back", 1),
                                    ProgIR.use(2), ProgIR.place("forward"), ProgIR.place("back"), ProgIR.move("up", 1),
                                    ProgIR.move("forward", 1)),
                            ProgIR.move("back", 1), ProgIR.move("down", 2), ProgIR.turn("left"),
                            ProgIR.move("forward", 1), ProgIR.use(3), ProgIR.place("down"),
                            ProgIR.use(4), ProgIR.move("forward", 1),
                            ProgIR.repeat(3, ProgIR.place("down"), ProgIR.move("right", 1)),
                            ProgIR.destroy("down"), ProgIR.place("down"), ProgIR.move("right", 1), ProgIR.move("up", 1),
                            ProgIR.use(5), ProgIR.place("down"), ProgIR.use(4),
                            ProgIR.repeat(2, ProgIR.move("back", 1), ProgIR.place("down")),
                            ProgIR.move("left", 1), ProgIR.use(2), ProgIR.place("down"),
                            ProgIR.use(4), ProgIR.place("down")
                    ), java.util.List.of("repeat"), List.of()),
            Task.fn("prog:28:3", 28,
                    "➕ OR｜回路《かいろ》：レバー 2つの どちらかを ｜入《い》れると レッドストーンランプが つく。｜関数《かんすう》「レバー」「ダスト」「ランプ」（どれも ｜下《した》に ｜鉄《てつ》・｜上《うえ》に ｜部品《ぶひん》）で、レバー → レッドストーンダスト 2つ を 2｜列《れつ》、まん｜中《なか》で 1つに まとめて ランプへ",
                    orFn(), java.util.List.of("call"),
                    ProgIR.home(), ProgIR.move("forward", 5), ProgIR.move("up", 1),
                    ProgIR.setBlock(1, "IRON_BLOCK"), ProgIR.setBlock(2, "REDSTONE_LAMP"), ProgIR.setBlock(3, "REDSTONE_WIRE"), ProgIR.setBlock(4, "LEVER"),
                    ProgIR.repeat(2,
                            ProgIR.call("レバー"), ProgIR.move("forward", 1), ProgIR.move("down", 1),
                            ProgIR.repeat(2, ProgIR.call("ダスト"), ProgIR.move("forward", 1)),
                            ProgIR.move("left", 2), ProgIR.move("back", 3)),
                    ProgIR.move("right", 3), ProgIR.move("forward", 1),
                    ProgIR.repeat(2, ProgIR.move("forward", 1), ProgIR.call("ダスト")),
                    ProgIR.move("forward", 1), ProgIR.call("ランプ")
            ),
            new Task("prog:28:4", 28,
                    "✖️ AND｜回路《かいろ》：レバー 2つを ｜両方《りょうほう》 ｜入《い》れた ときだけ レッドストーンランプが つく。｜鉄《てつ》の ｜上《うえ》に レバーと レッドストーンダスト を 2｜列《れつ》、｜横《よこ》に わたした ｜鉄《てつ》に レッドストーントーチ 2つ、その ｜横《よこ》の トーチで ランプへ（｜教材《きょうざい》 CG49-1 の ｜順番《じゅんばん》）",
                    ProgIR.program(
                            ProgIR.home(), ProgIR.setBlock(1, "IRON_BLOCK"), ProgIR.setBlock(2, "REDSTONE_WIRE"),
                            ProgIR.setBlock(3, "LEVER"), ProgIR.setBlock(4, "REDSTONE_TORCH"), ProgIR.setBlock(5, "REDSTONE_LAMP"),
                            ProgIR.move("forward", 5), ProgIR.move("up", 1),
                            ProgIR.repeat(2,
                                    ProgIR.use(1), ProgIR.repeat(3, ProgIR.place("down"), ProgIR.move("forward", 1)),
                                    ProgIR.move("up", 1), ProgIR.move("back", 1), ProgIR.use(3), ProgIR.place("down"), ProgIR.move("back", 1), ProgIR.use(2), ProgIR.place("down"), ProgIR.move("back", 1), ProgIR.move("right", 2), ProgIR.move("down", 1)),
                            ProgIR.move("up", 1), ProgIR.move("left", 1),
                            ProgIR.use(1), ProgIR.repeat(3, ProgIR.move("left", 1), ProgIR.place("down")),
                            ProgIR.move("up", 1), ProgIR.use(4), ProgIR.place("down"), ProgIR.move("right", 2), ProgIR.place("down"),
                            ProgIR.move("left", 1), ProgIR.use(2), ProgIR.place("down"), ProgIR.move("back", 1), ProgIR.move("down", 2),
                            ProgIR.use(4), ProgIR.place("forward"), ProgIR.use(1), ProgIR.place("down"), ProgIR.move("back", 1), ProgIR.place("down"), ProgIR.move("up", 1), ProgIR.use(5), ProgIR.place("down")
                    ), java.util.List.of("repeat"), List.of()
            ),
            Task.fn("prog:28:5", 28,
                    "🌙 ｜防犯《ぼうはん》ランプ：｜夜《よる》に ｜誰《だれ》かが ｜石《いし》の｜感圧板《かんあつばん》に ｜乗《の》った ときだけ つく（AND）。｜関数《かんすう》「｜感圧板《かんあつばん》」「センサー」「｜土台《どだい》」で、｜感圧板《かんあつばん》と ｜日照《にっしょう》センサーに レッドストーンダスト、｜黒《くろ》の ｜土台《どだい》に レッドストーントーチ 2つ、｜横《よこ》の トーチで レッドストーンランプへ。センサーは ｜右《みぎ》クリックで ｜反転《はんてん》",
                    guardFn(), java.util.List.of("call"),
                    ProgIR.home(),
                    ProgIR.setBlock(1, "BLACK_CONCRETE"), ProgIR.setBlock(2, "REDSTONE_WIRE"), ProgIR.setBlock(4, "REDSTONE_TORCH"), ProgIR.setBlock(5, "REDSTONE_LAMP"), ProgIR.setBlock(6, "STONE_PRESSURE_PLATE"), ProgIR.setBlock(7, "DAYLIGHT_DETECTOR"),
                    ProgIR.move("forward", 5), ProgIR.move("up", 1),
                    ProgIR.call("感圧板"), ProgIR.move("right", 2), ProgIR.call("センサー"), ProgIR.move("left", 2), ProgIR.place("down"), ProgIR.move("back", 1), ProgIR.call("土台"),
                    ProgIR.move("back", 1), ProgIR.move("down", 2), ProgIR.use(4), ProgIR.place("forward"),
                    ProgIR.move("back", 1), ProgIR.use(5), ProgIR.move("up", 1), ProgIR.place("down")
            ),
            Task.free("prog:28:6", 28,
                    "🎓 ｜卒業制作《そつぎょうせいさく》：｜今《いま》までに ｜習《なら》ったことを ｜使《つか》って、｜作品《さくひん》を ｜作《つく》ろう。くりかえしの ｜入《い》れ｜子《こ》・｜変数《へんすう》・｜関数《かんすう》・ランダム・レッドストーン｜回路《かいろ》 のうち 3つ ｜以上《いじょう》を ｜使《つか》うこと").carry(),
            new Task("prog:28:7", 28,
                    "✅ たしかめ：NOT｜回路《かいろ》 — ｜鉄《てつ》を ｜下《した》に 5つ・｜上《うえ》に 3つ。レバー → レッドストーンダスト → ｜上《うえ》の ｜鉄《てつ》に レッドストーントーチ → レッドストーンダスト → レッドストーンランプ",
                    ProgIR.program(
                            ProgIR.home(),
                            ProgIR.move("forward", 5),
                            ProgIR.setBlock(1, "IRON_BLOCK"), ProgIR.setBlock(2, "REDSTONE_LAMP"),
                            ProgIR.setBlock(3, "REDSTONE_WIRE"), ProgIR.setBlock(4, "REDSTONE_TORCH"),
                            ProgIR.setBlock(5, "LEVER"),
                            ProgIR.use(1), ProgIR.repeat(5, ProgIR.place("forward"), ProgIR.move("left", 1)),
                            ProgIR.move("up", 1), ProgIR.move("right", 1),
                            ProgIR.repeat(3, ProgIR.place("forward"), ProgIR.move("right", 1)),
                            ProgIR.use(3), ProgIR.place("forward"), ProgIR.move("right", 1),
                            ProgIR.use(5), ProgIR.place("forward"),
                            ProgIR.move("up", 1), ProgIR.move("left", 2),
                            ProgIR.use(4), ProgIR.place("forward"), ProgIR.move("left", 1),
                            ProgIR.use(3), ProgIR.place("forward"), ProgIR.move("left", 1),
                            ProgIR.use(2), ProgIR.place("forward")
                    ), java.util.List.of("repeat"), List.of())
                    .verify(Map.of("none", "prog:28:1", "place", "prog:28:1", "count", "prog:28:1", "material", "prog:28:1"))
    );

    /** 石の 家に 鉄の ドアを つける。とびらは 高さ2なので 上下を べつに おきます。 */
    private static ProgIR.Cmd[] ironDoorHouse() {
        // The order matters: fill the solid box first, then carve it, then place the door so
        // neither fill overwrites it. The outer box is 5 wide, 3 high and 5 deep. The inner box is
        // 3×3×3, which leaves walls one block thick. Both boxes span y 0 to 2, so no floor or roof
        // is left. The door sits in the middle of the front wall at z -4 and replaces its stone at
        // y 0 and 1. The lower half goes first. In Minecraft, facing=south is +z, the side away
        // from the hollow.
        return new ProgIR.Cmd[]{
                ProgIR.fill(-2, 0, -4, 2, 2, -8, "STONE"),                 // 石で 箱を つくる
                ProgIR.fill(-1, 0, -5, 1, 2, -7, "air"),                   // 中を くりぬく
                ProgIR.placeAt(0, 0, -4, "minecraft:iron_door[facing=south,hinge=left,half=lower]"),
                ProgIR.placeAt(0, 1, -4, "minecraft:iron_door[facing=south,hinge=left,half=upper]")};
    }

    /** 矢場の 関数：「ダスト」「壁」「的」。 */
    private static Map<String, List<ProgIR.Cmd>> archeryFn() {
        // LinkedHashMap keeps the functions in the order they are put.
        Map<String, List<ProgIR.Cmd>> m = new LinkedHashMap<>();
        // Uses slots 1 and 2 with no move, so the builder ends where it started.
        m.put("ダスト", ProgIR.func(ProgIR.use(1), ProgIR.place("down"),
                ProgIR.use(2), ProgIR.place("down")));
        // The route goes forward 4, right 10 and back 3, which places 17 blocks, all from slot 1.
        // The builder ends 1 forward and 10 right of its start.
        m.put("壁", ProgIR.func(ProgIR.use(1),
                ProgIR.repeat(4, ProgIR.move("forward", 1), ProgIR.place("down")),
                ProgIR.repeat(10, ProgIR.move("right", 1), ProgIR.place("down")),
                ProgIR.repeat(3, ProgIR.move("back", 1), ProgIR.place("down"))));
        // 壁と 同じ かたちで、右へ すすむ とちゅうに 3番の ブロックを まぜる
        m.put("的", ProgIR.func(ProgIR.use(1),
                ProgIR.repeat(4, ProgIR.move("forward", 1), ProgIR.place("down")),
                ProgIR.move("right", 1), ProgIR.place("down"),
                ProgIR.repeat(3, ProgIR.use(3), ProgIR.move("right", 1), ProgIR.place("down"), ProgIR.use(1),
                        ProgIR.repeat(2, ProgIR.move("right", 1), ProgIR.place("down"))),
                ProgIR.repeat(3, ProgIR.move("back", 1), ProgIR.place("down"))));
        return m;
    }

    /** しかけの 関数：「ダスト」「発射台」。 */
    private static Map<String, List<ProgIR.Cmd>> trapFn() {
        // These bodies only select slots. The caller must set slots 1, 2, 3 and 6.
        Map<String, List<ProgIR.Cmd>> m = new LinkedHashMap<>();
        // Ends one block higher than it started.
        m.put("ダスト", ProgIR.func(ProgIR.use(1),
                ProgIR.move("up", 1), ProgIR.place("down"),
                ProgIR.use(3), ProgIR.place("down")));
        // The steps go up 1, back 1 and down 1, so the builder ends one block back at its starting
        // height. Slot 6 is picked only for the last placement.
        m.put("発射台", ProgIR.func(ProgIR.use(2), ProgIR.place("forward"),
                ProgIR.move("up", 1), ProgIR.use(3), ProgIR.place("forward"),
                ProgIR.move("back", 1), ProgIR.move("down", 1), ProgIR.use(6),
                ProgIR.place("forward")));
        return m;
    }

    /** OR回路の 関数：「レバー」「ダスト」「ランプ」。 */
    private static Map<String, List<ProgIR.Cmd>> orFn() {
        // The keys must stay spelled as in the ProgIR.call strings of prog:28:3. That task sets
        // slot 1 to iron, 2 to lamp, 3 to dust and 4 to lever, and these bodies rely on that.
        Map<String, List<ProgIR.Cmd>> m = new LinkedHashMap<>();
        // Ends one block up. prog:28:3 follows each call with forward 1 and down 1 to get back to
        // dust height.
        m.put("レバー", ProgIR.func(ProgIR.use(1), ProgIR.place("down"),
                ProgIR.move("up", 1), ProgIR.use(4), ProgIR.place("down")));          // 下=鉄、上=レバー
        // No move, so repeated calls need a move between them, as the caller's forward 1 does.
        m.put("ダスト", ProgIR.func(ProgIR.use(1), ProgIR.place("down"),
                ProgIR.use(3), ProgIR.place("down")));                                // 下=鉄+ダスト
        // Ends one block up, like the lever function.
        m.put("ランプ", ProgIR.func(ProgIR.use(1), ProgIR.place("down"),
                ProgIR.move("up", 1), ProgIR.use(2), ProgIR.place("down")));          // 下=鉄、上=ランプ
        return m;
    }

}
