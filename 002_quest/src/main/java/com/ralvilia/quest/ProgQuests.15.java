package com.ralvilia.quest;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class ProgQuests {

    /**
     * Order inside a task matters. In the pond task the moss fill covers the whole inner area, so
     * the water fill must come after it. The spawn point (5, 1, -6) is the middle of the water's x
     * 2 to 8 and z -3 to -9. In the stair tasks the step back (left 3, left 2) must equal the
     * repeat count, or each row starts one column off.
     */
    static final List<Task> LEVEL23 = List.of(
        new Task("prog:23:1", 23,
            "🏘 ｜村《むら》の まわりを オークのフェンスで ぐるっと ｜囲《かこ》もう（1｜段《だん》 ｜上《あ》がってから、｜下《した》へ ｜置《お》いて ｜前《まえ》に ｜進《すす》む を 10｜回《かい》 → ｜右《みぎ》を ｜向《む》く、を 4｜回《かい》）",
            ProgIR.program(ProgIR.home(),
                ProgIR.setBlock(1, "OAK_FENCE"),
                ProgIR.move("up", 1),
                ProgIR.repeat(4,
                    ProgIR.repeat(10, ProgIR.place("down"), ProgIR.move("forward", 1)),
                    ProgIR.turn("right"))),
            List.of("repeat"), List.of())
            .withSetup(village()),

        new Task("prog:23:2", 23,
            "🌉 ｜高《たか》い ｜台地《だいち》の ｜家《いえ》から ｜地面《じめん》まで、オークの｜板材《ばんざい》で ｜幅《はば》3の ｜階段《かいだん》を ｜作《つく》ろう（｜右《みぎ》に4・｜上《うえ》に5・｜前《まえ》に8 ｜進《すす》むと ｜家《いえ》の ｜前《まえ》。｜後《うし》ろを ｜向《む》いて、｜下《した》が ｜空気《くうき》の あいだ 1｜段《だん》ずつ ｜下《お》りよう）",
            ProgIR.program(ProgIR.home(),
                ProgIR.setBlock(1, "OAK_PLANKS"),
                ProgIR.move("right", 4), ProgIR.move("up", 5), ProgIR.move("forward", 8),
                ProgIR.turn("right"), ProgIR.turn("right"),
                ProgIR.move("forward", 1),
                ProgIR.whileBlock("down", "air",
                    ProgIR.repeat(3, ProgIR.place("down"), ProgIR.move("right", 1)),
                    ProgIR.move("left", 3), ProgIR.move("forward", 1), ProgIR.move("down", 1))),
            List.of("while"), List.of())
            .withSetup(seq(highHouse(5), villageHouse(8, -2))),

        Task.fn("prog:23:3", 23,
            "🏠 レンガの ｜土地《とち》の ｜上《うえ》に ｜家《いえ》を ｜建《た》てよう：「｜壁《かべ》」｜関数《かんすう》で ｜角《かど》は オークの｜原木《げんぼく》、あいだは オークの｜板材《ばんざい》 5つ を 4｜辺《へん》。それを 4｜段《だん》 ｜積《つ》んで、｜屋根《やね》を オークの｜板材《ばんざい》で ｜並《なら》べよう",
            houseWallFn(),
            List.of("call"),
            ProgIR.home(),
            ProgIR.setBlock(1, "OAK_LOG"), ProgIR.setBlock(2, "OAK_PLANKS"),
            ProgIR.move("up", 2), ProgIR.move("right", 1), ProgIR.move("forward", 1),
            ProgIR.repeat(4, ProgIR.call("壁"), ProgIR.move("up", 1)),
            ProgIR.fill(1, 5, -1, 7, 5, -7, "OAK_PLANKS"))
            .withSetup(ProgIR.fill(1, 0, -1, 7, 0, -7, "BRICKS")),

        Task.fn("prog:23:4", 23,
            "🌾 オークのフェンスで ｜囲《かこ》んだ ｜畑《はたけ》を ｜作《つく》ろう：まわり たて8・よこ6、｜前《まえ》の まん｜中《なか》に オークのフェンスゲート。｜中《なか》に カボチャの たね・スイカの たね・ビートルートの たね を 1｜列《れつ》（7マス）ずつ、あいだに ｜水入《みずい》りバケツで ｜水路《すいろ》を 2｜本《ほん》",
            farmFn(),
            List.of("call"),
            ProgIR.home(),
            ProgIR.setBlock(1, "OAK_FENCE"), ProgIR.setBlock(2, "PUMPKIN_SEEDS"),
            ProgIR.setBlock(3, "MELON_SEEDS"), ProgIR.setBlock(4, "BEETROOT_SEEDS"),
            ProgIR.setBlock(5, "WATER_BUCKET"),
            ProgIR.move("up", 1),
            ProgIR.repeat(2,
                ProgIR.repeat(8, ProgIR.place("down"), ProgIR.move("forward", 1)),
                ProgIR.turn("right"),
                ProgIR.repeat(6, ProgIR.place("down"), ProgIR.move("forward", 1)),
                ProgIR.turn("right")),
            ProgIR.placeAt(3, 0, 0, "OAK_FENCE_GATE"),
            ProgIR.move("right", 1), ProgIR.move("forward", 1), ProgIR.move("down", 1),
            ProgIR.use(2), ProgIR.call("畑"),
            ProgIR.move("right", 1), ProgIR.use(5), ProgIR.call("水路"),
            ProgIR.move("right", 1), ProgIR.use(3), ProgIR.call("畑"),
            ProgIR.move("right", 1), ProgIR.use(5), ProgIR.call("水路"),
            ProgIR.move("right", 1), ProgIR.use(4), ProgIR.call("畑")),

        new Task("prog:23:5", 23,
            "🎃 ｜育《そだ》った カボチャと スイカを ｜収穫《しゅうかく》しよう：｜前《まえ》へ 1マスずつ 7｜回《かい》 ｜進《すす》みながら、｜左《ひだり》が カボチャなら ｜左《ひだり》を、｜右《みぎ》が スイカなら ｜右《みぎ》を ｜壊《こわ》そう",
            ProgIR.program(ProgIR.home(),
                ProgIR.move("right", 2),
                ProgIR.repeat(7,
                    ProgIR.move("forward", 1),
                    ProgIR.ifBlock("left", "PUMPKIN", ProgIR.destroy("left")),
                    ProgIR.ifBlock("right", "MELON", ProgIR.destroy("right")))),
            List.of("if"), List.of())
            .withSetup(grownFarm()),

        new Task("prog:23:6", 23,
            "🎣 ｜空色《そらいろ》の ｜枠《わく》の ｜中《なか》に ｜釣堀《つりぼり》を ｜作《つく》ろう：｜苔《こけ》むした｜石《いし》レンガで ｜縁《ふち》（｜高《たか》さ2）を ｜並《なら》べて、｜中《なか》を ｜水《みず》で ｜埋《う》め、サケを 10ぴき ｜放《はな》そう",
            ProgIR.program(ProgIR.home(),
                ProgIR.fill(1, 0, -2, 9, 1, -10, "MOSSY_STONE_BRICKS"),
                ProgIR.fill(2, 0, -3, 8, 1, -9, "WATER"),
                ProgIR.repeat(10, ProgIR.spawn(5, 1, -6, "SALMON"))),
            List.of("fill", "repeat"), List.of())
            .withSetup(pondFrame()),

        new Task("prog:23:7", 23,
            "🚂 がけの ｜上《うえ》から ｜下《した》まで レールを ｜敷《し》こう（｜右《みぎ》に3・｜上《うえ》に6・｜前《まえ》に8 で がけの ｜上《うえ》。｜後《うし》ろを ｜向《む》いて レールを1つ ｜下《した》へ ｜置《お》き、1｜歩《ぽ》 ｜前《まえ》へ。｜下《した》が ｜空気《くうき》の あいだ、トウヒの｜板材《ばんざい》 → レールの ｜順《じゅん》に ｜下《した》へ ｜置《お》いて 1｜段《だん》 ｜下《お》りる。おりたら レールを あと3つ）",
            ProgIR.program(ProgIR.home(),
                ProgIR.setBlock(1, "SPRUCE_PLANKS"), ProgIR.setBlock(2, "RAIL"),
                ProgIR.move("right", 3), ProgIR.move("up", 6), ProgIR.move("forward", 8),
                ProgIR.turn("right"), ProgIR.turn("right"),
                ProgIR.use(2), ProgIR.place("down"), ProgIR.move("forward", 1),
                ProgIR.whileBlock("down", "air",
                    ProgIR.use(1), ProgIR.place("down"),
                    ProgIR.use(2), ProgIR.place("down"),
                    ProgIR.move("forward", 1), ProgIR.move("down", 1)),
                ProgIR.repeat(3, ProgIR.place("down"), ProgIR.move("forward", 1))),
            List.of("while"), List.of())
            .withSetup(cliff()),

        Task.free("prog:23:8", 23,
            "🔵 ｜村《むら》に ｜自分《じぶん》の ｜建物《たてもの》を ｜足《た》して、レールや ｜階段《かいだん》で つなごう")
            .carry(),

        new Task("prog:23:9", 23,
            "✅ たしかめ：｜高《たか》さ3の ｜台地《だいち》の ｜上《うえ》から ｜地面《じめん》まで、｜石《いし》で ｜幅《はば》2の ｜階段《かいだん》を ｜作《つく》ろう（｜上《うえ》に3・｜前《まえ》に6 で ｜台地《だいち》の ｜上《うえ》。｜後《うし》ろを ｜向《む》いて ｜下《お》りよう）",
            ProgIR.program(ProgIR.home(),
                ProgIR.setBlock(1, "STONE"),
                ProgIR.move("up", 3), ProgIR.move("forward", 6),
                ProgIR.turn("right"), ProgIR.turn("right"),
                ProgIR.move("forward", 1),
                ProgIR.whileBlock("down", "air",
                    ProgIR.repeat(2, ProgIR.place("down"), ProgIR.move("right", 1)),
                    ProgIR.move("left", 2), ProgIR.move("forward", 1), ProgIR.move("down", 1))),
            List.of("while"), List.of())
            .withSetup(ProgIR.fill(-2, 0, -6, 4, 2, -12, "STONE"))
            .verify(java.util.Map.of("none", "prog:23:2", "place", "prog:23:2",
                "count", "prog:23:2", "material", "prog:2:4"))
    );

    // ─ 共通セットアップヘルパー ─
    private static ProgIR.Cmd[] villageHouse(int x, int z) { return villageHouse(x, 0, z); }
    private static ProgIR.Cmd[] villageHouse(int x, int y, int z) {
        // The solid plank fill must come first; the two air fills then carve the interior and the
        // front doorway, each two blocks high. The brick roof sits at y + 3, one above the 3-high
        // shell.
        return new ProgIR.Cmd[] {
            ProgIR.fill(x, y, z, x + 2, y + 2, z - 2, "OAK_PLANKS"),
            ProgIR.fill(x + 1, y, z - 1, x + 1, y + 1, z - 1, "air"),
            ProgIR.fill(x + 1, y, z, x + 1, y + 1, z, "air"),
            ProgIR.fill(x, y + 3, z, x + 2, y + 3, z - 2, "BRICKS")
        };
    }
    /**
     * Three houses with 3-wide footprints at x 2, 6 and 4, which do not overlap.
     */
    private static ProgIR.Cmd[] village() {
        return seq(villageHouse(2, -2), villageHouse(6, -2), villageHouse(4, -6));
    }
    private static ProgIR.Cmd[] highHouse(int h) {
        // With h = 5 the stone plateau spans y 0 to 4 and the house stands on it from y 5, with
        // its entrance at x 3 on the z -10 face.
        return new ProgIR.Cmd[] {
            ProgIR.fill(0, 0, -8, 6, h - 1, -14, "STONE"), // 台地
            ProgIR.fill(1, h, -10, 5, h + 2, -14, "OAK_PLANKS"), // 家の殻
            ProgIR.fill(2, h, -11, 4, h + 1, -13, "air"),        // 内部
            ProgIR.fill(3, h, -10, 3, h + 1, -10, "air"),        // 入口
            ProgIR.fill(1, h + 3, -10, 5, h + 3, -14, "BRICKS")
        };
    }
    /**
     * Stone at y 0 to 4 capped with grass at y 5 makes the cliff six layers high.
     */
    private static ProgIR.Cmd[] cliff() {
        return new ProgIR.Cmd[] {
            ProgIR.fill(0, 0, -8, 6, 4, -14, "STONE"),
            ProgIR.fill(0, 5, -8, 6, 5, -14, "GRASS_BLOCK")
        };
    }
    /**
     * The four edges meet at the corners; filling a corner twice leaves the same block.
     */
    private static ProgIR.Cmd[] pondFrame() {
        return new ProgIR.Cmd[] {
            ProgIR.fill(0, 0, -1, 10, 0, -1, "LIGHT_BLUE_CONCRETE"),
            ProgIR.fill(0, 0, -11, 10, 0, -11, "LIGHT_BLUE_CONCRETE"),
            ProgIR.fill(0, 0, -1, 0, 0, -11, "LIGHT_BLUE_CONCRETE"),
            ProgIR.fill(10, 0, -1, 10, 0, -11, "LIGHT_BLUE_CONCRETE")
        };
    }
    private static ProgIR.Cmd[] grownFarm() {
        // 収穫対象のカボチャとスイカを左右の列に置く
        List<ProgIR.Cmd> v = new ArrayList<>();
        // Rows z -1 to -7 each hold at least one crop and z -3 holds both, so the per-step checks
        // must handle one side, the other, or both.
        for (int z : new int[] {-1, -3, -4, -6}) v.add(ProgIR.placeAt(1, 0, z, "PUMPKIN"));
        for (int z : new int[] {-2, -3, -5, -7}) v.add(ProgIR.placeAt(3, 0, z, "MELON"));
        return v.toArray(new ProgIR.Cmd[0]);
    }
    private static Map<String, List<ProgIR.Cmd>> houseWallFn() {
        // One call walks 4 sides of 6 steps with 4 right turns, so the agent ends at its start and
        // heading, ready for the next layer. Each side spans 7 positions with shared corners,
        // which matches the 7 by 7 brick plot.
        return Map.of("壁", ProgIR.func(
            ProgIR.repeat(4,
                ProgIR.use(1), ProgIR.place("down"), ProgIR.move("forward", 1),
                ProgIR.use(2), ProgIR.repeat(5, ProgIR.place("down"), ProgIR.move("forward", 1)),
                ProgIR.turn("right"))));
    }
    private static Map<String, List<ProgIR.Cmd>> farmFn() {
        // Insertion order is kept, so iteration yields 畑 before 水路.
        Map<String, List<ProgIR.Cmd>> m = new LinkedHashMap<>();
        // Each row plants 7 cells (6 in the loop plus one) and then backs up 6, ending where it
        // started; the caller relies on this before stepping right. The fence ring of 8 by 6
        // leaves an inside 7 long and 5 wide, holding three seed rows and two water rows.
        m.put("畑", ProgIR.func(
            ProgIR.repeat(6, ProgIR.till("down"), ProgIR.place("down"), ProgIR.move("forward", 1)),
            ProgIR.till("down"), ProgIR.place("down"), ProgIR.move("back", 6)));
        m.put("水路", ProgIR.func(
            ProgIR.repeat(6, ProgIR.destroy("down"), ProgIR.place("down"), ProgIR.move("forward", 1)),
            ProgIR.destroy("down"), ProgIR.place("down"), ProgIR.move("back", 6)));
        return m;
    }

}
