package com.ralvilia.quest;
import java.util.List;
import java.util.Map;

/**
 * Holds the fixed task definitions for the programming quests; each task is an id, a level,
 * furigana-marked text, an example program, and two lists of block names.
 */
public final class ProgQuests {

    /**
     * Level 15 tasks, ids "prog:15:1" to "prog:15:10". List.of makes the list unmodifiable and
     * rejects null entries. Tasks 5 to 8 each repeat the previous task's steps and add to them:
     * task 5 stacks a stone axis at y 0 to 5 while たかさ counts 0 to 5 (six blocks, stopping at 6),
     * and tasks 6 to 8 centre the radius-4 iron circle at y 6, just above the axis top, so
     * changing the loop bound means changing those circle and spoke coordinates too. In task 1, かず
     * starts at 5 and drops by 1 each pass, giving five stones. In task 2, the rows grow 1, 2, 3,
     * 4, for ten stones; move back by かず returns to the start column before かず grows. In tasks 3
     * and 10, use(1) runs before the if on every pass, so only the third layer stays glass;
     * without it, every layer after the third would be glass too. Task 10 places 5 layers of 6
     * blocks, 30 in all, and its move left 6 undoes the six right moves. Its verify map points at
     * other task ids, one of them in level 2, so renaming an id means updating that map as well.
     */
    static final List<Task> LEVEL15 = List.of(
            // 1：「かず」が 0 になるまで 条件付きで繰り返し、石を積み上げる（repeat は使わず while で）。
            new Task("prog:15:1", 15,
                    "｜条件《じょうけん》を ｜使《つか》って、「かず」が 0 に なるまで ｜石《いし》を ｜積《つ》み｜上《あ》げよう",
                    ProgIR.program(ProgIR.home(),
                            ProgIR.setVar("かず", 5),       // 5 から 0 まで減らすので 5 回繰り返す
                            ProgIR.setBlock(1, "STONE"),
                            ProgIR.whileVar("かず", ">", 0,
                                    ProgIR.move("up", 1),
                                    ProgIR.place("down"),  // 1 段上ってから足元に 1 個置く
                                    ProgIR.changeVar("かず", -1))),
                    List.of("while"), List.of("repeat")),
            // 2：1・2・3・4 と長くなる石の列を 1 段ずつ積んで、横から見ると階段にする。
            new Task("prog:15:2", 15,
                    "🪜 ｜今度《こんど》は ｜増《ふ》やして ｜止《と》めよう。1・2・3・4 と ｜長《なが》く なる ｜石《いし》の ｜壁《かべ》（｜横《よこ》から ｜見《み》ると ｜階段《かいだん》です）",
                    ProgIR.program(ProgIR.home(),
                            ProgIR.setVar("かず", 1),
                            ProgIR.setBlock(1, "STONE"),
                            ProgIR.whileVar("かず", "<=", 4,
                                    // かず 回ぶん 前へ進みながら、後ろに 1 個ずつ置く
                                    ProgIR.repeatVar("かず",
                                            ProgIR.move("forward", 1),
                                            ProgIR.place("back")),
                                    ProgIR.move("up", 1),      // 1 段上がる
                                    ProgIR.move("back", "かず"), // かず 歩ぶん戻る
                                    ProgIR.changeVar("かず", 1))),
                    List.of("while"), List.of()),
            // 3：6 段を上る間、3 段目だけガラスにする（repeat の中で if）。
            new Task("prog:15:3", 15,
                    "｜石《いし》で 6｜段《だん》の ｜柱《はしら》を ｜立《た》てて、3｜段《だん》｜目《め》 だけ ガラスに しよう",
                    ProgIR.program(ProgIR.home(),
                            ProgIR.setVar("かず", 1),
                            ProgIR.setBlock(1, "STONE"),
                            ProgIR.setBlock(2, "GLASS"),
                            ProgIR.repeat(6,
                                    ProgIR.use(1),                        // いつもは石
                                    ProgIR.ifVar("かず", "==", 3, ProgIR.use(2)), // 3 段目だけガラス
                                    ProgIR.move("up", 1),
                                    ProgIR.place("down"),
                                    ProgIR.changeVar("かず", 1))),
                    List.of("if"), List.of()),
            // 4：右に 1 回向きを変えてから、北を向くまで左に回り続け、石を 3 個並べる。
            new Task("prog:15:4", 15,
                    "🧭 エージェントの ｜向《む》きを ｜右《みぎ》に 1｜回《かい》 ｜変《か》えてから、｜北《きた》を ｜向《む》くまで ｜左《ひだり》に ｜変《か》え｜続《つづ》けて、｜石《いし》の ｜道《みち》を 3つ ｜作《つく》ろう",
                    ProgIR.program(ProgIR.home(),
                            ProgIR.turn("right"),                            // 1 回きり右へ
                            ProgIR.setBlock(1, "STONE"),
                            ProgIR.setVarOrient("むき"),                     // 今の向きを「むき」に入れる
                            ProgIR.whileVar("むき", "!=", -180,              // 北(-180) まで左回り継続
                                    ProgIR.turn("left"),
                                    ProgIR.setVarOrient("むき")),
                            ProgIR.repeat(3, ProgIR.move("forward", 1), ProgIR.place("back"))),
                    List.of("while"), List.of()),
            // 5：「たかさ」を 0 から 5 まで増やしながら、(0, たかさ, -8) に石を置いて軸を立てる。
            new Task("prog:15:5", 15,
                    "🎡 ｜観覧車《かんらんしゃ》の ｜軸《じく》を、｜石《いし》で 「たかさ」が 6 に なるまで ｜積《つ》もう",
                    ProgIR.program(ProgIR.home(),
                            ProgIR.setVar("たかさ", 0),
                            ProgIR.whileVar("たかさ", "<", 6,
                                    ProgIR.placeAt(0, "たかさ", -8, "STONE"),
                                    ProgIR.changeVar("たかさ", 1))),
                    List.of("while"), List.of()),
            // 6 軸のてっぺんを 真ん中に して、鉄の輪を 描こう（半径 4）
            new Task("prog:15:6", 15,
                    "⭕ ｜軸《じく》の てっぺんを ｜真《ま》ん｜中《なか》に して、｜鉄《てつ》の ｜輪《わ》を ｜描《か》こう（はんけい 4）",
                    ProgIR.program(ProgIR.home(),
                            ProgIR.setVar("たかさ", 0),
                            ProgIR.whileVar("たかさ", "<", 6,
                                    ProgIR.placeAt(0, "たかさ", -8, "STONE"),
                                    ProgIR.changeVar("たかさ", 1)),
                            ProgIR.circle(0, 6, -8, 4, true, false, "IRON_BLOCK")),
                    List.of("while"), List.of()).carry(),
            // 7 ｜繰《く》り返していく板材のスポークを、上・下・右・左の4方向へ数字ループで置こう
            new Task("prog:15:7", 15,
                    "➕ 「かぞえて くりかえす」で、オークの｜板材《ばんざい》の スポークを ｜上《うえ》・｜下《した》・｜右《みぎ》・｜左《ひだり》に 4｜本《ほん》 ｜渡《わた》そう",
                    ProgIR.program(ProgIR.home(),
                            ProgIR.setVar("たかさ", 0),
                            ProgIR.whileVar("たかさ", "<", 6,
                                    ProgIR.placeAt(0, "たかさ", -8, "STONE"),
                                    ProgIR.changeVar("たかさ", 1)),
                            ProgIR.circle(0, 6, -8, 4, true, false, "IRON_BLOCK"),
                            ProgIR.forRange("かず", 3,
                                    ProgIR.placeAt(0, "6+かず", -8, "OAK_PLANKS"),
                                    ProgIR.placeAt(0, "6-かず", -8, "OAK_PLANKS"),
                                    ProgIR.placeAt("かず", 6, -8, "OAK_PLANKS"),
                                    ProgIR.placeAt("0-かず", 6, -8, "OAK_PLANKS"))),
                    List.of("forRange"), List.of()).carry(),
            // 8 もし「かず」が 3 の｜時《とき》は｜先《さき》を ｜光《ひか》る｜石《いし》に して、｜夜《よる》にしよう
            new Task("prog:15:8", 15,
                    "✨ もし 「かず」が 3 の ｜時《とき》は ｜先《さき》を ｜光《ひか》る ｜石《いし》に して、｜夜《よる》に しよう",
                    ProgIR.program(ProgIR.home(),
                            ProgIR.setVar("たかさ", 0),
                            ProgIR.whileVar("たかさ", "<", 6,
                                    ProgIR.placeAt(0, "たかさ", -8, "STONE"),
                                    ProgIR.changeVar("たかさ", 1)),
                            ProgIR.circle(0, 6, -8, 4, true, false, "IRON_BLOCK"),
                            ProgIR.forRange("かず", 3,
                                    ProgIR.placeAt(0, "6+かず", -8, "OAK_PLANKS"),
                                    ProgIR.placeAt(0, "6-かず", -8, "OAK_PLANKS"),
                                    ProgIR.placeAt("かず", 6, -8, "OAK_PLANKS"),
                                    ProgIR.placeAt("0-かず", 6, -8, "OAK_PLANKS"),
                                    ProgIR.ifVar("かず", "==", 3,
                                            ProgIR.placeAt(0, "6+かず", -8, "SEA_LANTERN"),
                                            ProgIR.placeAt(0, "6-かず", -8, "SEA_LANTERN"),
                                            ProgIR.placeAt("かず", 6, -8, "SEA_LANTERN"),
                                            ProgIR.placeAt("0-かず", 6, -8, "SEA_LANTERN"))),
                            ProgIR.time("night")),
                    List.of("if"), List.of()).carry(),
            // 9 ｜輪《わ》の ｜大《おお》きさ（はんけい）や ｜色《いろ》を ｜変《か》えて、｜自分《じぶん》の ｜観覧車《かんらんしゃ》に しよう
            Task.free("prog:15:9", 15,
                    "🔵 ｜輪《わ》の ｜大《おお》きさ（はんけい）や ｜色《いろ》を ｜変《か》えて、｜自分《じぶん》の ｜観覧車《かんらんしゃ》に しよう").carry(),
            // 10 たしかめ：5｜段《だん》の ｜壁《かべ》（｜横《よこ》6）を ｜作《つく》ろう。3｜段《だん》｜目《め》 だけ ガラスに して、「だん」が 5 を ｜超《こ》えるまで で ｜止《と》めよう
            new Task("prog:15:10", 15,
                    "✅ たしかめ：｜石《いし》で 5｜段《だん》の ｜壁《かべ》（｜横《よこ》6）を ｜作《つく》ろう。3｜段《だん》｜目《め》 だけ ガラスに して、「だん」が 5 を ｜超《こ》えるまで で ｜止《と》めよう",
                    ProgIR.program(ProgIR.home(),
                            ProgIR.setBlock(1, "STONE"),
                            ProgIR.setBlock(2, "GLASS"),
                            ProgIR.setVar("だん", 1),
                            ProgIR.whileVar("だん", "<=", 5,
                                    ProgIR.use(1),
                                    ProgIR.ifVar("だん", "==", 3, ProgIR.use(2)),
                                    ProgIR.repeat(6, ProgIR.place("forward"), ProgIR.move("right", 1)),
                                    ProgIR.move("left", 6),
                                    ProgIR.move("up", 1),
                                    ProgIR.changeVar("だん", 1))),
                    List.of("while", "if"), List.of())
                    .verify(Map.of("none", "prog:2:1", "count", "prog:15:2",
                            "material", "prog:15:3", "place", "prog:15:2"))
    );

}
