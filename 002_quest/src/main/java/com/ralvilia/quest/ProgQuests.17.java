package com.ralvilia.quest;

import java.util.List;
import java.util.Map;

/**
 * Holds the level 26 tasks as an immutable List.of, in play order, with ids "prog:26:1" to
 * "prog:26:9" and each task's level matching 26. The verify map on the final check sends each
 * error kind to a task to repeat: "none", "place" and "count" go back to 26:1, and "material" goes
 * to 26:7. Every target must stay an id in this list. Prompt texts mark readings as
 * ｜base《reading》, and the counts they name are kept in step with the program arguments. For
 * example, 26:9 asks for move 3 and seven iron blocks with five dust, which pairs with
 * move("forward",3) and typeA(7,5). Only 26:3 also lists "turn" beside "repeat", because its
 * program calls turn. 26:8 is a free-build task with no program.
 */
public final class ProgQuests {

    // Level 26: Eingaben (Platte, Sensor, Observer, Knopf) und Ausgaben (Lampe, Notenblock, Kolben).
    static final List<Task> LEVEL26 = List.of(
        new Task("prog:26:1", 26, "🦶 ｜入力《にゅうりょく》を オークの｜感圧板《かんあつばん》に：｜前《まえ》に5 で ｜鉄《てつ》を ｜左《ひだり》へ 6つ、その ｜上《うえ》に ｜左《ひだり》の ｜端《はし》から レッドストーンランプ・レッドストーンダスト 4つ・オークの｜感圧板《かんあつばん》。｜乗《の》ってみよう",
            ProgIR.program(seq(ProgIR.home(), ProgIR.setBlock(1,"IRON_BLOCK"), ProgIR.setBlock(2,"REDSTONE_LAMP"),
                ProgIR.setBlock(3,"REDSTONE_WIRE"), ProgIR.setBlock(4,"OAK_PRESSURE_PLATE"),
                ProgIR.move("forward",5), typeA(6,4))),
            List.of("repeat"), List.of()),
        new Task("prog:26:2", 26, "☀️ ｜入力《にゅうりょく》を ｜日照《にっしょう》センサーに：26-1 の ｜感圧板《かんあつばん》の かわりに ｜日照《にっしょう》センサー（｜鉄《てつ》・レッドストーンランプ・レッドストーンダスト は そのまま）。｜昼《ひる》に つくでしょうか",
            ProgIR.program(seq(ProgIR.home(), ProgIR.setBlock(1,"IRON_BLOCK"), ProgIR.setBlock(2,"REDSTONE_LAMP"),
                ProgIR.setBlock(3,"REDSTONE_WIRE"), ProgIR.setBlock(4,"DAYLIGHT_DETECTOR"),
                ProgIR.move("forward",5), typeA(6,4))),
            List.of("repeat"), List.of()),
        new Task("prog:26:3", 26, "👀 ｜入力《にゅうりょく》を オブザーバーに：｜鉄《てつ》6つ・レッドストーンランプ・レッドストーンダスト 4つ まで ｜同《おな》じ。｜最後《さいご》は ｜右《みぎ》を ｜向《む》いてから ｜左《ひだり》へ オブザーバーを ｜置《お》こう（ランプと ｜反対《はんたい》を ｜見《み》る ｜向《む》き）",
            ProgIR.program(seq(ProgIR.home(), ProgIR.setBlock(1,"IRON_BLOCK"), ProgIR.setBlock(2,"REDSTONE_LAMP"),
                ProgIR.setBlock(3,"REDSTONE_WIRE"), ProgIR.setBlock(4,"OBSERVER"),
                ProgIR.move("forward",5), typeAPre(6,4),
                ProgIR.use(4), ProgIR.turn("right"), ProgIR.place("left"))),
            List.of("repeat","turn"), List.of()),
        new Task("prog:26:4", 26, "🔘 ｜入力《にゅうりょく》を オークのボタンに：｜鉄《てつ》6つ の ｜上《うえ》に レッドストーンランプと レッドストーンダスト 5つ（｜端《はし》まで）。｜左《ひだり》へ1・｜下《した》へ1 ｜下《さ》がって、｜鉄《てつ》の ｜横《よこ》に ボタンを ｜前《まえ》へ ｜置《お》こう",
            ProgIR.program(seq(ProgIR.home(), ProgIR.setBlock(1,"IRON_BLOCK"), ProgIR.setBlock(2,"REDSTONE_LAMP"),
                ProgIR.setBlock(3,"REDSTONE_WIRE"), ProgIR.setBlock(4,"OAK_BUTTON"),
                ProgIR.move("forward",5), typeAPre(6,5), buttonTail())),
            List.of("repeat"), List.of()),
        new Task("prog:26:5", 26, "🏮 ｜夜《よる》に つく ｜街灯《がいとう》：｜前《まえ》に3 で オークのフェンスを ｜上《うえ》へ 3｜段《だん》、その ｜上《うえ》に レッドストーンランプ、いちばん ｜上《うえ》に ｜日照《にっしょう》センサー。センサーを ｜右《みぎ》クリックすると ｜夜《よる》に つきます",
            ProgIR.program(ProgIR.home(), ProgIR.setBlock(1,"OAK_FENCE"), ProgIR.setBlock(2,"REDSTONE_LAMP"),
                ProgIR.setBlock(3,"DAYLIGHT_DETECTOR"), ProgIR.move("forward",3), ProgIR.use(1),
                ProgIR.repeat(3, ProgIR.place("forward"), ProgIR.move("up",1)),
                ProgIR.use(2), ProgIR.place("forward"), ProgIR.move("up",1),
                ProgIR.use(3), ProgIR.place("forward")),
            List.of("repeat"), List.of()),
        new Task("prog:26:6", 26, "🎵 ｜出力《しゅつりょく》を ｜音符《おんぷ》ブロックに：｜鉄《てつ》6つ の ｜上《うえ》に ｜左《ひだり》の ｜端《はし》から ｜音符《おんぷ》ブロック・レッドストーンダスト 4つ・レバー。｜下《した》の ブロックで ｜音《おと》が ｜変《か》わります",
            ProgIR.program(seq(ProgIR.home(), ProgIR.setBlock(1,"IRON_BLOCK"), ProgIR.setBlock(2,"NOTE_BLOCK"),
                ProgIR.setBlock(3,"REDSTONE_WIRE"), ProgIR.setBlock(4,"LEVER"),
                ProgIR.move("forward",5), typeA(6,4))),
            List.of("repeat"), List.of()),
        new Task("prog:26:7", 26, "🧱 ｜出力《しゅつりょく》を ピストンに：｜鉄《てつ》6つ の ｜上《うえ》に ｜左《ひだり》の ｜端《はし》から ピストン・レッドストーンダスト 4つ・レバー。レバーを ｜引《ひ》くと ｜伸《の》びます",
            ProgIR.program(seq(ProgIR.home(), ProgIR.setBlock(1,"IRON_BLOCK"), ProgIR.setBlock(2,"PISTON"),
                ProgIR.setBlock(3,"REDSTONE_WIRE"), ProgIR.setBlock(4,"LEVER"),
                ProgIR.move("forward",5), typeA(6,4))),
            List.of("repeat"), List.of()),
        Task.free("prog:26:8", 26, "🔵 ｜入力《にゅうりょく》と ｜出力《しゅつりょく》を ｜好《す》きに ｜組《く》み｜合《あ》わせて、｜乗《の》ると ｜音《おと》が ｜鳴《な》る ｜道《みち》や、｜夜《よる》に つく ｜庭《にわ》を ｜作《つく》ろう").carry(),
        new Task("prog:26:9", 26, "✅ たしかめ：｜前《まえ》に3 で ｜鉄《てつ》を ｜左《ひだり》へ 7つ、その ｜上《うえ》に ｜左《ひだり》の ｜端《はし》から ピストン・レッドストーンダスト 5つ・オークの｜感圧板《かんあつばん》 を ｜置《お》こう",
            ProgIR.program(seq(ProgIR.home(), ProgIR.setBlock(1,"IRON_BLOCK"), ProgIR.setBlock(2,"PISTON"),
                ProgIR.setBlock(3,"REDSTONE_WIRE"), ProgIR.setBlock(4,"OAK_PRESSURE_PLATE"),
                ProgIR.move("forward",3), typeA(7,5))),
            List.of("repeat"), List.of())
            // Fehlerart -> Aufgabe zum Wiederholen
            .verify(Map.of("none", "prog:26:1", "place", "prog:26:1",
                "count", "prog:26:1", "material", "prog:26:7")));

}
