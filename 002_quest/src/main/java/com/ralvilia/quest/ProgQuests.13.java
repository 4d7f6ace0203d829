package com.ralvilia.quest;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Holds the quest lists per level. Each task id repeats its level number, as in "prog:21:3" with
 * level 21, so the two must be changed together. Ids named in verify maps are plain strings, so
 * renaming a task means updating every map that mentions it.
 */
public final class ProgQuests {

    // ====================================================================
    // Lv20 — ブロックが置かれた時に反応して、作物や花を植える
    // ====================================================================

    // 色ごとに x=i*2 の列へ、z=-1〜-3 にコンクリートを置く花壇の下地。
    private static ProgIR.Cmd[] flowerBed(int colors) {
        List<ProgIR.Cmd> out = new ArrayList<>();
        // Only three colours exist, so colors above 3 throws ArrayIndexOutOfBoundsException, and
        // colors of 0 or less returns an empty array.
        String[] color = {"RED_CONCRETE", "WHITE_CONCRETE", "BLUE_CONCRETE"};
        // Each colour gives three placements. flowerBed(2) yields 6 commands: red at x=0 and white
        // at x=2, each at z=-1, -2 and -3.
        for (int i = 0; i < colors; i++) for (int z = 1; z <= 3; z++)
            out.add(ProgIR.placeAt(i * 2, 0, -z, color[i]));
        // The zero-length argument lets toArray allocate an array of the exact size.
        return out.toArray(new ProgIR.Cmd[0]);
    }

    /**
     * List.of makes the list immutable and rejects null elements. A null from any builder call
     * therefore fails while the class is being initialised, not when the task is used.
     */
    static final List<Task> LEVEL20 = List.of(
        new Task("prog:20:1", 20,
            "🔦 ｜光る石《ひかるいし》を 3マスおきに 5つ ｜置《お》いて、｜道《みち》を ｜明《あか》るくしよう",
            ProgIR.program(ProgIR.home(), ProgIR.setBlock(1, "SEA_LANTERN"), ProgIR.forRange("かず", 4,
                    ProgIR.placeAt("3*かず", 0, -1, "SEA_LANTERN"))),
            List.of("forRange"), List.of()),
        new Task("prog:20:2", 20,
            "🌱 ｜草《くさ》ブロックが ｜置《お》かれた ｜時《とき》に、｜右《みぎ》へ ｜動《うご》いて ｜下《した》を ｜耕《たがや》し、｜小麦《こむぎ》の ｜種《たね》を ｜植《う》えよう",
            ProgIR.program(ProgIR.home(), ProgIR.setBlock(1, "WHEAT_SEEDS"),
                    ProgIR.onBlockPlaced("GRASS_BLOCK", ProgIR.move("right", 1), ProgIR.till("down"), ProgIR.place("down"))),
            List.of("till"), List.of())
                .withSetup(ProgIR.placeAt(0, 0, -1, "GRASS_BLOCK")),
        new Task("prog:20:3", 20,
            "🌾 ｜草《くさ》ブロックが 5つ ｜置《お》かれると、5マスの ｜小麦《こむぎ》の ｜畑《はたけ》に なります",
            ProgIR.program(ProgIR.home(), ProgIR.setBlock(1, "WHEAT_SEEDS"),
                    ProgIR.onBlockPlaced("GRASS_BLOCK", ProgIR.move("right", 1), ProgIR.till("down"), ProgIR.place("down"))),
            List.of("till"), List.of())
                .withSetup(ProgIR.placeAt(0, 0, -1, "GRASS_BLOCK"), ProgIR.placeAt(0, 0, -2, "GRASS_BLOCK"),
                        ProgIR.placeAt(0, 0, -3, "GRASS_BLOCK"), ProgIR.placeAt(0, 0, -4, "GRASS_BLOCK"),
                        ProgIR.placeAt(0, 0, -5, "GRASS_BLOCK")),
        // スロット1=小麦の種、スロット2=ニンジン。草が置かれたら小麦、土が置かれたらニンジンを植える。
        new Task("prog:20:4", 20,
            "🥕 ｜入口《いりぐち》を もう1つ ｜足《た》して、｜草《くさ》なら ｜小麦《こむぎ》の ｜種《たね》、｜土《つち》が ｜置《お》かれた ｜時《とき》は ニンジンに しよう",
            ProgIR.program(ProgIR.home(), ProgIR.setBlock(1, "WHEAT_SEEDS"), ProgIR.setBlock(2, "CARROT"),
                    ProgIR.onBlockPlaced("GRASS_BLOCK", ProgIR.use(1), ProgIR.move("right", 1), ProgIR.till("down"), ProgIR.place("down")),
                    ProgIR.home(), ProgIR.move("right", 6),
                    ProgIR.onBlockPlaced("DIRT", ProgIR.use(2), ProgIR.move("right", 1), ProgIR.till("down"), ProgIR.place("down"))),
            List.of("till", "activateSlot"), List.of())
                .withSetup(ProgIR.placeAt(0, 0, -1, "GRASS_BLOCK"), ProgIR.placeAt(0, 0, -2, "GRASS_BLOCK"),
                        ProgIR.placeAt(0, 0, -3, "GRASS_BLOCK"),
                        ProgIR.placeAt(2, 0, -1, "DIRT"), ProgIR.placeAt(2, 0, -2, "DIRT"),
                        ProgIR.placeAt(2, 0, -3, "DIRT")),
        new Task("prog:20:5", 20,
            "🌷 ｜赤《あか》い コンクリートが ｜置《お》かれた ｜時《とき》に、｜赤色《あかいろ》のチューリップを ｜植《う》えよう",
            ProgIR.program(ProgIR.home(), ProgIR.setBlock(1, "RED_TULIP"),
                    ProgIR.onBlockPlaced("RED_CONCRETE", ProgIR.move("right", 1), ProgIR.place("down"))),
            List.of(), List.of())
                .withSetup(flowerBed(1)),
        new Task("prog:20:6", 20,
            "🌼 ｜白《しろ》い コンクリートの ｜入口《いりぐち》も ｜足《た》して、｜白色《しろいろ》のチューリップを ｜植《う》えよう",
            ProgIR.program(ProgIR.home(), ProgIR.setBlock(1, "RED_TULIP"), ProgIR.setBlock(2, "WHITE_TULIP"),
                    ProgIR.onBlockPlaced("RED_CONCRETE", ProgIR.use(1), ProgIR.move("right", 1), ProgIR.place("down")),
                    ProgIR.home(), ProgIR.move("right", 6),
                    ProgIR.onBlockPlaced("WHITE_CONCRETE", ProgIR.use(2), ProgIR.move("right", 1), ProgIR.place("down"))),
            List.of("activateSlot"), List.of()).carry()
                .withSetup(flowerBed(2)),
        new Task("prog:20:7", 20,
            "🌸 ｜青《あお》い コンクリートの ｜入口《いりぐち》も ｜足《た》して、｜桃色《ももいろ》のチューリップの ｜花壇《かだん》を ｜完成《かんせい》させよう",
            ProgIR.program(ProgIR.home(), ProgIR.setBlock(1, "RED_TULIP"), ProgIR.setBlock(2, "WHITE_TULIP"),
                    ProgIR.setBlock(3, "PINK_TULIP"),
                    ProgIR.onBlockPlaced("RED_CONCRETE", ProgIR.use(1), ProgIR.move("right", 1), ProgIR.place("down")),
                    ProgIR.home(), ProgIR.move("right", 6),
                    ProgIR.onBlockPlaced("WHITE_CONCRETE", ProgIR.use(2), ProgIR.move("right", 1), ProgIR.place("down")),
                    ProgIR.home(), ProgIR.move("right", 12),
                    ProgIR.onBlockPlaced("BLUE_CONCRETE", ProgIR.use(3), ProgIR.move("right", 1), ProgIR.place("down"))),
            List.of("activateSlot"), List.of()).carry()
                .withSetup(flowerBed(3)),
        // ── 自由制作：自分の庭を作る ──
        Task.free("prog:20:8", 20,
            "🔵 ｜入口《いりぐち》を ｜使《つか》って、｜置《お》かれた ｜物《もの》で ｜変《か》わる ｜自分《じぶん》の ｜庭《にわ》を ｜作《つく》ろう")
                .carry(),
        // ── たしかめ：土が置かれる度に右へ動いて耕し、小麦の種を植える ──
        new Task("prog:20:9", 20,
            "✅ たしかめ：｜土《つち》が ｜置《お》かれる ｜度《たび》に ｜小麦《こむぎ》の ｜種《たね》が 1つずつ ｜植《う》わる プログラムを ｜作《つく》ろう（｜土《つち》は 4つ ｜並《なら》んでいます）",
            ProgIR.program(ProgIR.home(), ProgIR.setBlock(1, "WHEAT_SEEDS"),
                    ProgIR.onBlockPlaced("DIRT", ProgIR.move("right", 1), ProgIR.till("down"), ProgIR.place("down"))),
            List.of("onBlockPlaced", "till"), List.of())
                .withSetup(ProgIR.placeAt(0, 0, -1, "DIRT"), ProgIR.placeAt(0, 0, -2, "DIRT"),
                        ProgIR.placeAt(0, 0, -3, "DIRT"), ProgIR.placeAt(0, 0, -4, "DIRT"))
                .verify(Map.of("none", "prog:20:2", "place", "prog:20:2", "count", "prog:20:3", "material", "prog:20:4"))
    );

    // ====================================================================
    // Lv21 — 線・面・円でジャングルジムと塔を作る
    // ====================================================================

    // x=0,4,8 と z=-2,-6,-10 の交点に、高さ 0〜9 の鉄の柱を 9 本立てる。
    private static ProgIR.Cmd[] gymPosts() {
        // Produces 9 vertical lines, one per grid point.
        List<ProgIR.Cmd> v = new ArrayList<>();
        // The grid is x=0, 4, 8 by z=-2, -6, -10, a square 8 blocks wide with posts 4 apart.
        for (int x : new int[]{0, 4, 8}) for (int z : new int[]{-2, -6, -10})
            v.add(ProgIR.line(x, 0, z, x, 9, z, "IRON_BLOCK"));
        return v.toArray(new ProgIR.Cmd[0]);
    }
    // 高さ y で柱どうしを縦横につなぐ棒。
    private static ProgIR.Cmd[] gymBars(int y) {
        // Produces 6 lines at one height: 3 along x and 3 along z, over the same grid as gymPosts.
        List<ProgIR.Cmd> v = new ArrayList<>();
        // Each bar runs the full width from x=0 to 8, so it meets all three posts on its row at
        // their centres.
        for (int z : new int[]{-2, -6, -10}) v.add(ProgIR.line(0, y, z, 8, y, z, "LIME_CONCRETE"));
        // The z range from -2 to -10 matches the post rows, so the crossing bars meet at every
        // post.
        for (int x : new int[]{0, 4, 8}) v.add(ProgIR.line(x, y, -2, x, y, -10, "LIME_CONCRETE"));
        return v.toArray(new ProgIR.Cmd[0]);
    }
    // 中心 (0, -12) の四隅から、高さ 9 まで内側へすぼまるレンガの脚。
    private static ProgIR.Cmd[] eiffelLegsLow() {
        // Produces 4 sloped lines, one from each corner of a square centred on (0, -12).
        List<ProgIR.Cmd> out = new ArrayList<>();
        // The leg with sx=-1 and sz=-1 runs from (-8, 0, -20) to (-3, 9, -15). Each leg closes in
        // by 5 blocks on x and z while rising 9. The tops sit at x=±3, z=-12±3, inside the y=9
        // fill from -5..5 by -17..-7 that prog:21:7 adds.
        for (int sx : new int[]{-1, 1}) for (int sz : new int[]{-1, 1})
            out.add(ProgIR.line(sx * 8, 0, -12 + sz * 8, sx * 3, 9, -12 + sz * 3, "BRICKS"));
        return out.toArray(new ProgIR.Cmd[0]);
    }

    /**
     * Same construction rules as LEVEL20. The verify map of prog:21:10 points to level 11 ids and
     * to prog:21:1, so those tasks are tied to this level's check.
     */
    static final List<Task> LEVEL21 = List.of(
        new Task("prog:21:1", 21,
            "🧗 ｜鉄《てつ》の ｜柱《はしら》を、｜同《おな》じ ｜形《かたち》で 9｜本《ほん》 ｜立《た》てよう",
            ProgIR.program(seq(ProgIR.home(), gymPosts())),
            List.of("line"), List.of()),
        new Task("prog:21:2", 21,
            "➖ てっぺんに ｜棒《ぼう》を ｜渡《わた》そう",
            ProgIR.program(seq(ProgIR.home(), gymPosts(), gymBars(9))),
            List.of("line"), List.of()).carry(),
        new Task("prog:21:3", 21,
            "🧗 ｜真《ま》ん｜中《なか》の ｜高《たか》さにも ｜同《おな》じ ｜棒《ぼう》を ｜渡《わた》して、｜登《のぼ》れるように しよう",
            ProgIR.program(seq(ProgIR.home(), gymPosts(), gymBars(9), gymBars(4))),
            List.of("line"), List.of()).carry(),
        // ── 自由制作：ジャングルジムに滑り台をつける ──
        Task.free("prog:21:4", 21,
            "🛝 ジャングルジムに ｜滑《すべ》り｜台《だい》を つけて、｜自分《じぶん》の ｜遊具《ゆうぐ》に しよう （｜斜《なな》めの ｜線《せん》で ｜作《つく》れます。｜長《なが》さ・｜向《む》きは ｜自由《じゆう》）")
                .carry(),
        new Task("prog:21:5", 21,
            "🥐 レンガで 4｜本《ほん》の ｜足《あし》を ｜広《ひろ》げて ｜立《た》てよう（｜線《せん》4｜本《ほん》）",
            ProgIR.program(seq(ProgIR.home(), eiffelLegsLow())),
            List.of("line"), List.of()),
        new Task("prog:21:6", 21,
            "⬆️ ｜足《あし》を すぼめて、｜上《うえ》へ ｜伸《の》ばそう",
            ProgIR.program(seq(ProgIR.home(), eiffelLegsLow(), eiffelLegsHigh())),
            List.of("line"), List.of()).carry(),
        new Task("prog:21:7", 21,
            "🟦 ｜展望台《てんぼうだい》を 2｜枚《まい》 つけよう（ブロックを ｜並《なら》べるで）",
            ProgIR.program(seq(ProgIR.home(), eiffelLegsLow(), eiffelLegsHigh(),
                    ProgIR.fill(-5, 9, -17, 5, 9, -7, "BRICKS"), ProgIR.fill(-2, 17, -14, 2, 17, -10, "BRICKS"))),
            List.of("fill"), List.of()).carry(),
        new Task("prog:21:8", 21,
            "⭕ ｜足《あし》もとに アーチを かけて、てっぺんに ｜柱《はしら》を ｜立《た》てよう",
            ProgIR.program(seq(ProgIR.home(), eiffelLegsLow(), eiffelLegsHigh(),
                    ProgIR.fill(-5, 9, -17, 5, 9, -7, "BRICKS"), ProgIR.fill(-2, 17, -14, 2, 17, -10, "BRICKS"),
                    ProgIR.circle(0, 7, -12, 7, true, false, "BRICKS"), ProgIR.line(0, 17, -12, 0, 23, -12, "BRICKS"))),
            List.of("circle"), List.of()).carry(),
        // ── 自由制作：材料と高さを変えて自分の塔にする ──
        Task.free("prog:21:9", 21,
            "🗼 ｜材料《ざいりょう》と ｜高《たか》さを ｜変《か》えて、｜自分《じぶん》の ｜塔《とう》に しよう （｜展望台《てんぼうだい》を ｜増《ふ》やしたり、まわりに ｜丸《まる》い ｜広場《ひろば》を ｜作《つく》っても いいです）")
                .carry(),
        // ── たしかめ：2 本の柱、てっぺんの線、足もとの円 ──
        new Task("prog:21:10", 21,
            "✅ たしかめ：｜線《せん》で ｜鉄《てつ》の ｜柱《はしら》を 2｜本《ほん》 ｜立《た》てて、てっぺんを ｜線《せん》で つなぎ、｜足《あし》もとに レンガの ｜円《えん》を ｜描《か》こう",
            ProgIR.program(ProgIR.home(), ProgIR.line(-3, 0, -6, -3, 7, -6, "IRON_BLOCK"),
                    ProgIR.line(3, 0, -6, 3, 7, -6, "IRON_BLOCK"), ProgIR.line(-3, 7, -6, 3, 7, -6, "IRON_BLOCK"),
                    ProgIR.circle(0, 0, -6, 5, false, false, "BRICKS")),
            List.of("line", "circle"), List.of())
                .verify(Map.of("none", "prog:11:5", "place", "prog:11:3", "count", "prog:21:1", "material", "prog:11:5"))
    );

}
