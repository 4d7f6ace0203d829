package com.ralvilia.quest;
import java.util.List;
import java.util.Map;

/**
 * Holds the level 27 tasks in LEVEL27. Because the list is built with List.of, it cannot be
 * modified and it keeps the order written, from 27-1 through 27-8. A null entry makes it throw
 * when the class is initialised. Every id has the form "prog:27:N" and also passes 27 as the
 * level, so keep the two in step when adding or reordering tasks. The last entry, 27-8, is a check
 * task for 27-1. Its verify map sends the "none", "place", "count" and "material" keys to
 * "prog:27:1", and Map.of throws at initialisation if a key is repeated. It repeats 27-1's
 * program, but with typeAPre(5,4) where 27-1 has typeAPre(6,5). Going by the 27-1 comment, 6 and 5
 * match its six iron blocks and five redstone dust. If those counts change, update both tasks.
 * Tasks 27-4 and 27-6 are built with Task.fn and pass List.of("call"), while the others pass
 * List.of("repeat") or an empty list. Task 27-2 also gets its house from
 * withSetup(ironDoorHouse()), and its placement moves are counted from that house.
 */
public final class ProgQuests {

    // ===== レベル 27 ======================================
    static final List<Task> LEVEL27 = List.of(

        // ── 27-1 鉄 6つの上にディスペンサーとレッドストーンダスト 5つ、横にオークのボタン。
    new Task("prog:27:1", 27,
                "\ud83d\udce6 \uff5c\u51fa\u529b\u300a\u3057\u3085\u3064\u308a\u3087\u304f\u300b\u3092 \u30c7\u30a3\u30b9\u30da\u30f3\u30b5\u30fc\u306b\uff1a\uff5c\u9244\u300a\u3066\u3064\u300b6\u3064 \u306e \uff5c\u4e0a\u300a\u3046\u3048\u300b\u306b \u30c7\u30a3\u30b9\u30da\u30f3\u30b5\u30fc\u3068 \u30ec\u30c3\u30c9\u30b9\u30c8\u30fc\u30f3\u30c0\u30b9\u30c8 5\u3064\u3001\uff5c\u9244\u300a\u3066\u3064\u300b\u306e \uff5c\u6a2a\u300a\u3088\u3053\u300b\u306b \u30aa\u30fc\u30af\u306e\u30dc\u30bf\u30f3\uff0826-4 \u3068 \uff5c\u540c\u300a\u304a\u306a\u300b\u3058 \uff5c\u7f6e\u300a\u304a\u300b\u304d\uff5c\u65b9\u300a\u304b\u305f\u300b\uff09\u3002\uff5c\u4e2d\u300a\u306a\u304b\u300b\u306b \uff5c\u7269\u300a\u3082\u306e\u300b\u3092 \uff5c\u5165\u300a\u3044\u300b\u308c\u3066 \u30dc\u30bf\u30f3\u3092 \uff5c\u62bc\u300a\u304a\u300b\u305d\u3046",
                ProgIR.program(seq(ProgIR.home(),ProgIR.setBlock(1,"IRON_BLOCK"),ProgIR.setBlock(2,"DISPENSER"),ProgIR.setBlock(3,"REDSTONE_WIRE"),ProgIR.setBlock(4,"OAK_BUTTON"),ProgIR.move("forward",5),
                        typeAPre(6,5), buttonTail()
                        )), List.of("repeat"), List.of()),
        // ── 27-2 鉄のドアの家：ドアの前と家の中にオークの感圧板を置く（家は withSetup で用意する）。
    new Task("prog:27:2", 27,
                "\ud83d\udeaa \uff5c\u9244\u300a\u3066\u3064\u300b\u306e \u30c9\u30a2\u306e \uff5c\u5bb6\u300a\u3044\u3048\u300b\uff1a\u30c9\u30a2\u306e \uff5c\u524d\u300a\u307e\u3048\u300b\u3068 \uff5c\u4e2d\u300a\u306a\u304b\u300b\u306b \u30aa\u30fc\u30af\u306e\uff5c\u611f\u5727\u677f\u300a\u304b\u3093\u3042\u3064\u3070\u3093\u300b\u3092 \uff5c\u7f6e\u300a\u304a\u300b\u3044\u3066\u3001\uff5c\u4e57\u300a\u306e\u300b\u308b\u3068 \uff5c\u958b\u300a\u3072\u3089\u300b\u304f\u3088\u3046\u306b \u3057\u3088\u3046\uff08\uff5c\u524d\u300a\u307e\u3048\u300b\u306b2 \u3067 \uff5c\u524d\u300a\u307e\u3048\u300b\u3078 \uff5c\u7f6e\u300a\u304a\u300b\u304f\u3002\uff5c\u4e0a\u300a\u3046\u3048\u300b\u306b3\u30fb\uff5c\u524d\u300a\u307e\u3048\u300b\u306b4\u30fb\uff5c\u4e0b\u300a\u3057\u305f\u300b\u306b3 \u3067 \uff5c\u5bb6\u300a\u3044\u3048\u300b\u306e \uff5c\u4e2d\u300a\u306a\u304b\u300b\u3001\uff5c\u5f8c\u300a\u3046\u3057\u300b\u308d\u3078 \uff5c\u7f6e\u300a\u304a\u300b\u304f\uff09",
                ProgIR.program(ProgIR.home(),ProgIR.setBlock(1,"OAK_PRESSURE_PLATE"),ProgIR.move("forward",2),ProgIR.place("forward"),
                        ProgIR.move("up",3),ProgIR.move("forward",4),ProgIR.move("down",3),ProgIR.place("back")
                ), List.of(), List.of()).withSetup(ironDoorHouse()),
        // ── 27-3 自動販売機：裏にレッドストーンダスト、鉄の壁にディスペンサーとレバー、中の段にガラスと額縁。
    new Task("prog:27:3", 27,
                "\ud83e\udd64 \uff5c\u81ea\u52d5\u8ca9\u58f2\u6a5f\u300a\u3058\u3069\u3046\u306f\u3093\u3070\u3044\u304d\u300b\uff1a\uff5c\u88cf\u300a\u3046\u3089\u300b\u306b \u30ec\u30c3\u30c9\u30b9\u30c8\u30fc\u30f3\u30c0\u30b9\u30c8\u3092 \uff5c\u56de\u300a\u307e\u308f\u300b\u3057\u3066\u3001\uff5c\u9244\u300a\u3066\u3064\u300b\u306e \uff5c\u58c1\u300a\u304b\u3079\u300b\u306b \u30c7\u30a3\u30b9\u30da\u30f3\u30b5\u30fc\u3068 \u30ec\u30d0\u30fc\u3001\uff5c\u4e2d\u300a\u306a\u304b\u300b\u306e \uff5c\u6bb5\u300a\u3060\u3093\u300b\u306b \u30ac\u30e9\u30b93\u3064\u3068 \uff5c\u984d\u7e01\u300a\u304c\u304f\u3076\u3061\u300b3\u3064\uff08\uff5c\u898b\u672c\u300a\u307f\u307b\u3093\u300b\u3092 \uff5c\u98fe\u300a\u304b\u3056\u300b\u308b\uff09\u3002\u30c7\u30a3\u30b9\u30da\u30f3\u30b5\u30fc\u306b \uff5c\u58f2\u300a\u3046\u300b\u308a\uff5c\u7269\u300a\u3082\u306e\u300b\u3092 \uff5c\u5165\u300a\u3044\u300b\u308c\u3066 \u30ec\u30d0\u30fc\u3092 \uff5c\u5f15\u300a\u3072\u300b\u3053\u3046",
                ProgIR.program(ProgIR.home(),ProgIR.move("forward",3),
                        ProgIR.setBlock(1,"REDSTONE_WIRE"),ProgIR.setBlock(2,"IRON_BLOCK"),ProgIR.setBlock(3,"GLASS"),ProgIR.setBlock(4,"DISPENSER"),ProgIR.setBlock(5,"LEVER"),ProgIR.setBlock(6,"ITEM_FRAME"),
                        // 裏のレッドストーンダスト
                        ProgIR.use(1),ProgIR.place("down"),ProgIR.move("forward",1),ProgIR.repeat(2,ProgIR.place("down"),ProgIR.move("left",1)),
                        ProgIR.repeat(2,ProgIR.place("down"),ProgIR.move("back",1)),ProgIR.move("back",1),ProgIR.move("right",2),
                        // 下の段：鉄・レバー・ディスペンサー
                        ProgIR.use(2),ProgIR.place("forward"),ProgIR.use(5),ProgIR.place("forward"),ProgIR.move("left",1),ProgIR.use(2),ProgIR.place("forward"),
                        ProgIR.move("left",1),ProgIR.use(4),ProgIR.place("forward"),
                        // 中の段：ガラスと額縁
                        ProgIR.use(2),ProgIR.repeat(2,ProgIR.move("left",1),ProgIR.place("forward")),
                        ProgIR.move("up",1),ProgIR.place("forward"),ProgIR.repeat(3,ProgIR.move("right",1),ProgIR.use(3),ProgIR.place("forward"),
                                ProgIR.use(6),ProgIR.place("forward")),
                        // 上の段の鉄
                        ProgIR.move("right",1),ProgIR.use(2),ProgIR.place("forward"),
                        ProgIR.move("up",1),ProgIR.repeat(5,ProgIR.place("forward"),ProgIR.move("left",1))
                        ), List.of("repeat"), List.of()),
        // ── 27-4 アーチェリー場：シラカバの板材で道と床、奥にコの字の壁、ランプとボタン（関数「ダスト」「壁」「的」）。
    Task.fn("prog:27:4", 27,
                "\ud83c\udff9 \u30a2\u30fc\u30c1\u30a7\u30ea\u30fc\uff5c\u5834\u300a\u3058\u3087\u3046\u300b\uff1a\u30b7\u30e9\u30ab\u30d0\u306e\uff5c\u677f\u6750\u300a\u3070\u3093\u3056\u3044\u300b\u3067 \uff5c\u9053\u300a\u307f\u3061\u300b\u3068 \uff5c\u5e8a\u300a\u3086\u304b\u300b\u3001\uff5c\u5965\u300a\u304a\u304f\u300b\u306b \u30b3\u306e\uff5c\u5b57\u300a\u3058\u300b\u306e \uff5c\u58c1\u300a\u304b\u3079\u300b\u3002\uff5c\u58c1\u300a\u304b\u3079\u300b\u306b \u30ec\u30c3\u30c9\u30b9\u30c8\u30fc\u30f3\u30e9\u30f3\u30d7 3\u3064\u3001\uff5c\u4e0b\u300a\u3057\u305f\u300b\u306b \u30aa\u30fc\u30af\u306e\u30dc\u30bf\u30f3 3\u3064\u3001\uff5c\u88cf\u300a\u3046\u3089\u300b\u306f \u30ec\u30c3\u30c9\u30b9\u30c8\u30fc\u30f3\u30c0\u30b9\u30c8\u3067 \u3064\u306a\u3050\uff08\uff5c\u95a2\u6570\u300a\u304b\u3093\u3059\u3046\u300b\u300c\u30c0\u30b9\u30c8\u300d\u300c\uff5c\u58c1\u300a\u304b\u3079\u300b\u300d\u300c\uff5c\u7684\u300a\u307e\u3068\u300b\u300d\uff09\u3002\uff5c\u5f13\u300a\u3086\u307f\u300b\u3067 \u30dc\u30bf\u30f3\u3092 \uff5c\u5c04\u300a\u3044\u300b\u308b\u3068 \u30e9\u30f3\u30d7\u304c \u3064\u304d\u307e\u3059",
                archeryFn(), List.of("call"),
                ProgIR.home(), ProgIR.move("forward",3),ProgIR.move("up",1),ProgIR.setBlock(1,"BIRCH_PLANKS"),ProgIR.setBlock(2,"REDSTONE_WIRE"),ProgIR.setBlock(3,"REDSTONE_LAMP"),ProgIR.setBlock(4,"OAK_BUTTON"),
                ProgIR.use(1),ProgIR.repeat(8,ProgIR.place("down"),ProgIR.move("forward",1)),
                ProgIR.move("right",5),ProgIR.repeat(4,ProgIR.repeat(11,ProgIR.place("down"),ProgIR.move("left",1)),ProgIR.move("forward",1),ProgIR.move("right",11)),
                ProgIR.repeat(3,ProgIR.move("left",2),ProgIR.call("ダスト"),ProgIR.move("forward",1),
                        ProgIR.move("up",1),ProgIR.call("ダスト"),ProgIR.move("right",1),ProgIR.call("ダスト"),ProgIR.move("back",1),
                        ProgIR.move("up",1),ProgIR.call("ダスト"),ProgIR.move("left",2),ProgIR.move("down",2)),
                ProgIR.move("left",1),ProgIR.move("back",5),ProgIR.move("up",1),
                ProgIR.repeat(2,ProgIR.call("壁"),ProgIR.move("left",10),ProgIR.move("back",1),ProgIR.move("up",1)),ProgIR.call("的"),
                ProgIR.move("left",10),ProgIR.move("back",1),ProgIR.move("up",1),
                ProgIR.call("壁"),ProgIR.move("left",2),ProgIR.move("down",4),
                ProgIR.move("forward",2),ProgIR.use(4),ProgIR.repeat(2,ProgIR.place("forward"),ProgIR.move("left",3)),ProgIR.place("forward")
                ),
        // ── 27-5 トリップワイヤー：オークの板材 2つの上にダスト、内側に向かい合わせのフック、あいだに糸 2つ。
    new Task("prog:27:5", 27,
                "\ud83e\ude9d \u30c8\u30ea\u30c3\u30d7\u30ef\u30a4\u30e4\u30fc\uff1a\u30aa\u30fc\u30af\u306e\uff5c\u677f\u6750\u300a\u3070\u3093\u3056\u3044\u300b\u3092 2\u3064\uff08\u3042\u3044\u3060 4\u30de\u30b9\uff09\u3001\uff5c\u4e0a\u300a\u3046\u3048\u300b\u306b \u30ec\u30c3\u30c9\u30b9\u30c8\u30fc\u30f3\u30c0\u30b9\u30c8\u3002\uff5c\u677f\u6750\u300a\u3070\u3093\u3056\u3044\u300b\u306e \uff5c\u5185\u5074\u300a\u3046\u3061\u304c\u308f\u300b\u306b \u30c8\u30ea\u30c3\u30d7\u30ef\u30a4\u30e4\u30fc\u30d5\u30c3\u30af\u3092 \uff5c\u5411\u300a\u3080\u300b\u304b\u3044\uff5c\u5408\u300a\u3042\u300b\u308f\u305b\u3066 \uff5c\u4ed8\u300a\u3064\u300b\u3051\u3001\u3042\u3044\u3060\u306b \uff5c\u7cf8\u300a\u3044\u3068\u300b\u3092 2\u3064\u3002\uff5c\u7cf8\u300a\u3044\u3068\u300b\u3092 \uff5c\u6b69\u300a\u3042\u308b\u300b\u3044\u3066 \uff5c\u6a2a\u5207\u300a\u3088\u3053\u304e\u300b\u308b\u3068\u3001\u30c0\u30b9\u30c8\u304c \uff5c\u8d64\u300a\u3042\u304b\u300b\u304f \uff5c\u5149\u300a\u3072\u304b\u300b\u308a\u307e\u3059",
                ProgIR.program(ProgIR.home(),ProgIR.move("forward",3),
                        ProgIR.setBlock(1,"OAK_PLANKS"),ProgIR.setBlock(2,"REDSTONE_WIRE"),ProgIR.setBlock(3,"TRIPWIRE_HOOK"),ProgIR.setBlock(4,"STRING"),
                        ProgIR.use(1),ProgIR.move("up",1),ProgIR.place("down"),ProgIR.use(2),ProgIR.place("down"),
                        ProgIR.move("left",5),ProgIR.use(1),ProgIR.place("down"),ProgIR.use(2),ProgIR.place("down"),
                        ProgIR.move("right",1),
                        // 板材の内側にフックを向かい合わせに付ける
                        ProgIR.move("down",1),ProgIR.use(3),ProgIR.place("left"),
                        ProgIR.move("right",3),ProgIR.place("right"),
                        // フックのあいだに糸を 2つ
                        ProgIR.move("back",1),ProgIR.use(4),ProgIR.repeat(2,ProgIR.move("left",1),ProgIR.place("forward"))), List.of("repeat"), List.of()),
        // ── 27-6 わな：苔むした石レンガ 2つにフックと糸、ダストでつないで、ランプの後ろにディスペンサーを 4つ（関数「ダスト」「発射台」）。
    Task.fn("prog:27:6", 27,
                "\ud83d\udd78 \u308f\u306a\uff1a\uff5c\u82d4\u300a\u3053\u3051\u300b\u3080\u3057\u305f\uff5c\u77f3\u300a\u3044\u3057\u300b\u30ec\u30f3\u30ac 2\u3064\u306b \u30c8\u30ea\u30c3\u30d7\u30ef\u30a4\u30e4\u30fc\u30d5\u30c3\u30af\u3068 \uff5c\u7cf8\u300a\u3044\u3068\u300b\u3001\u30ec\u30c3\u30c9\u30b9\u30c8\u30fc\u30f3\u30c0\u30b9\u30c8\u3067 \u3064\u306a\u3044\u3067\u3001\u30ec\u30c3\u30c9\u30b9\u30c8\u30fc\u30f3\u30e9\u30f3\u30d7\u306e \uff5c\u5f8c\u300a\u3046\u3057\u300b\u308d\u306b \u30c7\u30a3\u30b9\u30da\u30f3\u30b5\u30fc\u3092 4\u3064 \uff5c\u4e26\u300a\u306a\u3089\u300b\u3079\u3088\u3046\uff08\uff5c\u95a2\u6570\u300a\u304b\u3093\u3059\u3046\u300b\u300c\u30c0\u30b9\u30c8\u300d\u300c\uff5c\u767a\u5c04\u53f0\u300a\u306f\u3063\u3057\u3083\u3060\u3044\u300b\u300d\uff09\u3002\u30c7\u30a3\u30b9\u30da\u30f3\u30b5\u30fc\u306b \uff5c\u77e2\u300a\u3084\u300b\u3092 \uff5c\u5165\u300a\u3044\u300b\u308c\u3066\u304a\u3053\u3046",
                trapFn(), List.of("call"),
                ProgIR.home(),ProgIR.move("forward",3),ProgIR.setBlock(1,"MOSSY_STONE_BRICKS"),ProgIR.setBlock(2,"REDSTONE_LAMP"),
                ProgIR.setBlock(3,"REDSTONE_WIRE"),ProgIR.setBlock(4,"TRIPWIRE_HOOK"),ProgIR.setBlock(5,"STRING"),ProgIR.setBlock(6,"DISPENSER"),
                ProgIR.call("ダスト"),ProgIR.move("left",5),ProgIR.move("down",1),
                ProgIR.call("ダスト"),ProgIR.move("right",1),ProgIR.move("down",1),ProgIR.use(4),ProgIR.place("left"),
                ProgIR.move("right",3),ProgIR.place("right"),ProgIR.move("back",1),ProgIR.use(5),
                ProgIR.repeat(2,ProgIR.move("left",1),ProgIR.place("forward")),
                // ダストの道、ディスペンサーの列、ディスペンサーへつなぐダスト
                ProgIR.move("forward",2),ProgIR.move("left",2),ProgIR.use(3),ProgIR.repeat(4,ProgIR.place("down"),ProgIR.move("forward",1)),
                ProgIR.move("right",1),ProgIR.move("back",2),ProgIR.repeat(4,ProgIR.call("発射台"),ProgIR.move("right",1),ProgIR.move("forward",1)),
                ProgIR.use(3),ProgIR.move("forward",1),ProgIR.repeat(3,ProgIR.place("down"),ProgIR.move("back",1)),ProgIR.place("down")
                ),
        // ── 27-7 フリー：入力と出力を組み合わせて自分のしかけを作る
    Task.free("prog:27:7", 27,
                "\ud83d\udd35 \uff5c\u5165\u529b\u300a\u306b\u3085\u3046\u308a\u3087\u304f\u300b\u3068 \uff5c\u51fa\u529b\u300a\u3057\u3085\u3064\u308a\u3087\u304f\u300b\u3092 \uff5c\u7d44\u300a\u304f\u300b\u307f\uff5c\u5408\u300a\u3042\u300b\u308f\u305b\u3066\u3001\uff5c\u81ea\u5206\u300a\u3058\u3076\u3093\u300b\u306e \u3057\u304b\u3051\uff08\uff5c\u5b9d\u7bb1\u300a\u305f\u304b\u3089\u3070\u3053\u300b\u306e \uff5c\u90e8\u5c4b\u300a\u3078\u3084\u300b\u30fb\uff5c\u97f3\u300a\u304a\u3068\u300b\u306e \uff5c\u51fa\u300a\u3067\u300b\u308b \uff5c\u9580\u300a\u3082\u3093\u300b \u306a\u3069\uff09\u3092 \uff5c\u4f5c\u300a\u3064\u304f\u300b\u308d\u3046")
                .carry(),
            new Task("prog:27:8", 27,
                "\u2705 \u305f\u3057\u304b\u3081\uff1a\uff5c\u524d\u300a\u307e\u3048\u300b\u306b5 \u3067 \uff5c\u9244\u300a\u3066\u3064\u300b\u3092 \uff5c\u5de6\u300a\u3072\u3060\u308a\u300b\u3078 5\u3064\u3001\uff5c\u4e0a\u300a\u3046\u3048\u300b\u306b \u30c7\u30a3\u30b9\u30da\u30f3\u30b5\u30fc\u3068 \u30ec\u30c3\u30c9\u30b9\u30c8\u30fc\u30f3\u30c0\u30b9\u30c8 4\u3064\u3001\uff5c\u53f3\u300a\u307f\u304e\u300b\u306e \uff5c\u7aef\u300a\u306f\u3057\u300b\u306e \uff5c\u9244\u300a\u3066\u3064\u300b\u306e \uff5c\u6a2a\u300a\u3088\u3053\u300b\u306b \u30aa\u30fc\u30af\u306e\u30dc\u30bf\u30f3",
                ProgIR.program(seq(ProgIR.home(),ProgIR.setBlock(1,"IRON_BLOCK"),ProgIR.setBlock(2,"DISPENSER"),ProgIR.setBlock(3,"REDSTONE_WIRE"),ProgIR.setBlock(4,"OAK_BUTTON"),ProgIR.move("forward",5),
                        typeAPre(5,4), buttonTail()
                        )), List.of("repeat"), List.of())
                .verify(Map.of("none","prog:27:1","place","prog:27:1","count","prog:27:1","material","prog:27:1"))
        );

}
