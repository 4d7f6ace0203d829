package com.ralvilia.quest;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public final class ProgQuests {

    /**
     * This class holds only static quest data and helpers. It is never instantiated.
     */
    private ProgQuests() {
    }

    private static final String W = "OAK_PLANKS", S = "STONE", G = "GLASS", B = "BRICKS", SMOKE = "LIGHT_GRAY_CONCRETE";
    private static final String L = "SEA_LANTERN", LOG = "OAK_LOG", IRON = "IRON_BLOCK";
    private static final String RED = "RED_CONCRETE", WHITE = "WHITE_CONCRETE", BLUE = "BLUE_CONCRETE";
    private static final String TULIP_R = "RED_TULIP", TULIP_W = "WHITE_TULIP", TULIP_P = "PINK_TULIP", SHELF = "BOOKSHELF";
    private static final String WATER = "WATER", SEED_W = "WHEAT_SEEDS", SEED_B = "BEETROOT_SEEDS";
    private static final String CARROT = "CARROT", POTATO = "POTATO", DIRT = "DIRT", RAIL = "RAIL", PRAIL = "POWERED_RAIL";
    private static final String RSTONE = "REDSTONE_BLOCK", COAL = "COAL_ORE", IRONORE = "IRON_ORE";
    private static final String GRASS = "GRASS_BLOCK", BARS = "IRON_BARS";
    private static final int FZ = -18;
    private static final int PEN_BACK = -14, PEN_FRONT = 4;
    private static final String LIME = "LIME_CONCRETE", DARKOAK = "DARK_OAK_PLANKS", TILE = "DEEPSLATE_TILES";
    private static final String GOLD = "GOLD_BLOCK", MOSS = "MOSS_BLOCK";

    /** クエスト＝1 個のコードブロックプログラム（IR）＋達成判定する能力の集合。 */
    public record Task(String id, int level, String title, List<ProgIR.Cmd> answer, List<String> needs,
                        List<String> avoids, boolean anywhere,
                        Map<String, List<ProgIR.Cmd>> funcs, boolean carried, List<ProgIR.Cmd> setup,
                        Map<String, String> back) {
        /**
         * These shorter constructors default to anywhere = true, carried = false, and empty funcs,
         * setup and back.
         */
        Task(String id, int level, String title, List<ProgIR.Cmd> answer) {
            this(id, level, title, answer, List.of(), List.of(), true, Map.of(), false, List.of(), Map.of());
        }

        Task(String id, int level, String title, List<ProgIR.Cmd> answer, List<String> needs, List<String> avoids) {
            this(id, level, title, answer, needs, avoids, true, Map.of(), false, List.of(), Map.of());
        }

        Task(String id, int level, String title, List<ProgIR.Cmd> answer, List<String> needs, List<String> avoids, boolean anywhere) {
            this(id, level, title, answer, needs, avoids, anywhere, Map.of(), false, List.of(), Map.of());
        }

        /**
         * Returns a copy with carried reset to false and back replaced. The keys of back map to
         * the ids of earlier quests, for example "none" and "place" both map to "prog:1:6".
         */
        Task verify(Map<String, String> back) {
            return new Task(id, level, title, answer, needs, avoids, anywhere, funcs, false, setup, back);
        }

        /** 戻り先（back）を持つ回は たしかめ問題。 */
        public boolean isCheck() {
            return !back.isEmpty();
        }

        /**
         * This replaces setup rather than appending to it. List.of copies the array and rejects
         * null elements.
         */
        Task withSetup(ProgIR.Cmd... setup) {
            return new Task(id, level, title, answer, needs, avoids, anywhere, funcs, carried, List.of(setup), back);
        }

        /** carried を立てた写しを返す。 */
        Task carry() {
            return new Task(id, level, title, answer, needs, avoids, anywhere, funcs, true, setup, back);
        }

        /**
         * Navigation quests set anywhere to false; every other factory here sets it to true.
         */
        static Task nav(String id, int level, String title, List<ProgIR.Cmd> answer) {
            return new Task(id, level, title, answer, List.of(), List.of(), false, Map.of(), false, List.of(), Map.of());
        }

        /** サブルーチン（関数）を使う回＝手続き抽象を教える。needs で能力を判定。 */
        static Task fn(String id, int level, String title, Map<String, List<ProgIR.Cmd>> funcs, List<String> needs, ProgIR.Cmd... main) {
            return new Task(id, level, title, ProgIR.program(funcs, main), needs, List.of(), true, funcs, false, List.of(), Map.of());
        }

        public ProgIR.Build build() {
            return build(seed());
        }

        /** 指定した seed で模範解答を実行する。 */
        public ProgIR.Build build(long seed) {
            return ProgIR.run(answer, funcs, setup, seed);
        }

        /** クエスト固定の seed（id のハッシュ）。 */
        public long seed() {
            return id.hashCode();
        }

        public boolean hasSetup() {
            return !setup.isEmpty();
        }

        /** setupだけの build（回の本体は実行しない）。 */
        public ProgIR.Build setupOnly() {
            return ProgIR.run(List.of(), funcs, setup, seed());
        }

        /** 自由作成の回（模範解答なし）。 */
        static Task free(String id, int level, String title) {
            return new Task(id, level, title, List.of(), List.of(), List.of(), true, Map.of(), false, List.of(), Map.of());
        }

        /**
         * Any Task whose answer is empty counts as free, not only those made by free().
         */
        public boolean isFree() {
            return answer.isEmpty();
        }
    }

    /** Cmd と Cmd[] を混ぜて受け取り、1 本の Cmd 配列に平らにする。 */
    private static ProgIR.Cmd[] seq(Object... parts) {
        List<ProgIR.Cmd> out = new ArrayList<>();
        for (Object o : parts) {
            if (o instanceof ProgIR.Cmd c) {
                out.add(c);
            }
            else {
                for (ProgIR.Cmd c : (ProgIR.Cmd[]) o) {
                    out.add(c);
                }
            }
        }
        return out.toArray(new ProgIR.Cmd[0]);
    }

    /** 箱 w×d×h を「右＝増分・前＝行・上＝層」順に置く共通片。 */
    private static ProgIR.Cmd box(int w, int d, int h) {
        return ProgIR.repeat(h, ProgIR.repeat(d,
                  ProgIR.repeat(w, ProgIR.move("right", 1), ProgIR.place("left")),
                  ProgIR.move("forward", 1), ProgIR.move("left", w)),
          ProgIR.move("up", 1), ProgIR.move("back", d));
    }

    /** レベルNで使える命令名（＝そのレベルまでに解禁された命令の集合）。 */
    public static List<String> palette(int level) {
        List<String> out = new ArrayList<>(List.of("teleportHome", "move", "turn"));
        if (level >= 2) {
            out.add("setBlock");
            out.add("place");
        }
        if (level >= 3) {
            out.add("activateSlot");
        }
        if (level >= 4) {
            out.add("repeat");
        }
        if (level >= 7) {
            out.add("destroy");
            out.add("comment");
        }
        if (level >= 9) {
            out.add("till");
        }
        if (level >= 10) {
            out.add("forRange");
        }
        if (level >= 11) {
            out.add("placeAt");
            out.add("teleportTo");
            out.add("line");
        }
        if (level >= 12) {
            out.add("spawn");
        }
        if (level >= 13) {
            out.add("fill");
            out.add("circle");
        }
        if (level >= 14) {
            out.add("setVar");
            out.add("changeVar");
        }
        if (level >= 15) {
            out.add("while");
            out.add("if");
            out.add("time");
        }
        if (level >= 17) {
            out.add("call");
        }
        if (level >= 18) {
            out.add("say");
        }
        if (level >= 19) {
            out.add("printText");
        }
        if (level >= 20) { out.add("onBlockPlaced"); }
        if (level >= 24) { out.add("collect"); out.add("dropAll"); }
        return out;
    }

    /** 動物の種類の一覧。 */
    static final List<String> MOBS = List.of("COW", "PIG", "SHEEP", "CHICKEN", "HORSE", "DONKEY", "WOLF", "CAT", "FOX", "RABBIT",
            "GOAT", "PANDA", "LLAMA", "TURTLE", "PARROT", "MOOSHROOM", "COD", "SALMON", "TROPICAL_FISH", "PUFFERFISH", "SQUID");

    /** Level N で「新しく解禁される」命令＝ palette(N) から palette(N-1) を引いたもの（Level1 以下は空）。 */
    static List<String> fresh(int level) {
        if (level <= 1) {
            return List.of();
        }
        List<String> prev = palette(level - 1);
        List<String> out = new ArrayList<>(palette(level));
        // Each name appears only once in palette, so removeAll leaves exactly the new names.
        out.removeAll(prev);
        return out;
    }

    /**
     * The first command of every answer in this level is home(), which resets the agent's
     * position.
     */
    static final List<Task> LEVEL1 = List.of(
      Task.nav("prog:1:1", 1, "エージェントを ｜呼《よ》びもどそう", ProgIR.program(ProgIR.home())),
      Task.nav("prog:1:2", 1, "｜前《まえ》に 3 ｜進《すす》もう", ProgIR.program(ProgIR.home(), ProgIR.move("forward", 3))),
      Task.nav("prog:1:3", 1, "｜後《うし》ろに 2 ｜進《すす》もう", ProgIR.program(ProgIR.home(), ProgIR.move("back", 2))),
      Task.nav("prog:1:4", 1, "｜右《みぎ》に ｜向《む》きを ｜変《か》えてみよう", ProgIR.program(ProgIR.home(), ProgIR.turn("right"))),
      Task.nav("prog:1:5", 1, "｜前《まえ》に 4 ｜進《すす》んで、｜右《みぎ》に ｜向《む》きを ｜変《か》えよう", ProgIR.program(ProgIR.home(), ProgIR.move("forward", 4), ProgIR.turn("right"))),
      Task.nav("prog:1:6", 1, "｜曲《ま》がって ゴールまで ｜行《い》こう", ProgIR.program(ProgIR.home(), ProgIR.move("forward", 4), ProgIR.turn("right"), ProgIR.move("forward", 3))),
      Task.nav("prog:1:7", 1, "｜上《うえ》に 3 ｜登《のぼ》ろう", ProgIR.program(ProgIR.home(), ProgIR.move("up", 3))),
      Task.nav("prog:1:8", 1, "｜登《のぼ》って ゴールまで ｜行《い》こう", ProgIR.program(ProgIR.home(), ProgIR.move("forward", 3), ProgIR.move("up", 2), ProgIR.move("forward", 2))),
      Task.nav("prog:1:9", 1, "🚧 ｜柵《さく》を よけて ゴールまで ｜行《い》こう", ProgIR.program(ProgIR.home(),
        ProgIR.move("forward", 1), ProgIR.move("right", 1), ProgIR.move("forward", 2), ProgIR.move("left", 1), ProgIR.move("forward", 2)))
        .withSetup(ProgIR.fill(0, 0, -2, 0, 1, -2, "OAK_FENCE")),
      Task.nav("prog:1:10", 1, "✅ たしかめ：ゴールまで ｜行《い》って、｜絵《え》の ｜向《む》きで ｜止《と》まろう", ProgIR.program(ProgIR.home(),
        ProgIR.move("forward", 3), ProgIR.turn("right"), ProgIR.move("forward", 2), ProgIR.move("up", 1)))
        .verify(Map.of("none", "prog:1:6", "place", "prog:1:6")));

    static final List<Task> LEVEL2 = List.of(
      new Task("prog:2:1", 2, "｜上《うえ》に ｜上《あ》がってから、｜下《した》に オークの｜板材《ばんざい》を ｜置《お》こう（｜積《つ》む ｜型《かた》）",
        ProgIR.program(ProgIR.home(), ProgIR.setBlock(1, "OAK_PLANKS"), ProgIR.move("up", 1), ProgIR.place("down"))),
      new Task("prog:2:2", 2, "｜前《まえ》に 1 ｜進《すす》んでから、｜後《うし》ろに ｜石《いし》を ｜置《お》こう（｜道《みち》の ｜型《かた》）",
        ProgIR.program(ProgIR.home(), ProgIR.setBlock(1, "STONE"), ProgIR.move("forward", 1), ProgIR.place("back"))),
      new Task("prog:2:3", 2, "オークの｜板材《ばんざい》を 2つ ｜並《なら》べて、｜道《みち》を ｜作《つく》ろう（ダークオークの｜板材《ばんざい》では ありません）",
        ProgIR.program(ProgIR.home(), ProgIR.setBlock(1, "OAK_PLANKS"), ProgIR.move("forward", 1), ProgIR.place("back"),
          ProgIR.move("forward", 1), ProgIR.place("back"))),
      new Task("prog:2:4", 2, "｜石《いし》を 4つ ｜並《なら》べて、｜道《みち》を ｜作《つく》ろう（｜丸石《まるいし》では ありません）",
        ProgIR.program(ProgIR.home(), ProgIR.setBlock(1, "STONE"), ProgIR.move("forward", 1), ProgIR.place("back"),
          ProgIR.move("forward", 1), ProgIR.place("back"), ProgIR.move("forward", 1), ProgIR.place("back"),
          ProgIR.move("forward", 1), ProgIR.place("back"))),
      new Task("prog:2:5", 2, "オークの｜板材《ばんざい》を ｜上《うえ》に 3つ ｜積《つ》み｜上《あ》げよう",
        ProgIR.program(ProgIR.home(), ProgIR.setBlock(1, "OAK_PLANKS"), ProgIR.move("up", 1), ProgIR.place("down"),
          ProgIR.move("up", 1), ProgIR.place("down"), ProgIR.move("up", 1), ProgIR.place("down"))),
      new Task("prog:2:6", 2, "｜石《いし》で L｜字《じ》に 4つ ｜置《お》こう（｜前《まえ》に 2つ → ｜右《みぎ》に ｜曲《ま》がって 2つ）",
        ProgIR.program(ProgIR.home(), ProgIR.setBlock(1, "STONE"), ProgIR.move("forward", 1), ProgIR.place("back"),
          ProgIR.move("forward", 1), ProgIR.place("back"), ProgIR.turn("right"),
          ProgIR.move("forward", 1), ProgIR.place("back"), ProgIR.move("forward", 1), ProgIR.place("back"))),
      new Task("prog:2:7", 2, "ガラスを 4つ ｜重《かさ》ねて、｜柱《はしら》を ｜作《つく》ろう",
        ProgIR.program(ProgIR.home(), ProgIR.setBlock(1, "GLASS"), ProgIR.move("up", 1), ProgIR.place("down"),
          ProgIR.move("up", 1), ProgIR.place("down"), ProgIR.move("up", 1), ProgIR.place("down"),
          ProgIR.move("up", 1), ProgIR.place("down"))),
      Task.free("prog:2:8", 2, "🚪 ｜柱《はしら》を 2｜本《ほん》 ｜立《た》てて、｜上《うえ》を ｜渡《わた》して ｜自分《じぶん》の ｜門《もん》を ｜作《つく》ろう （2\u301c3｜段《だん》の ｜小《ちい》さな ｜門《もん》。｜材料《ざいりょう》は ｜自由《じゆう》）")
        .carry(),
      new Task("prog:2:9", 2, "✅ たしかめ：｜前《まえ》に ｜進《すす》みながら ｜石《いし》を 3つ ｜並《なら》べて、その ｜先《さき》で ｜石《いし》を 2つ ｜縦《たて》に ｜重《かさ》ねよう",
        ProgIR.program(ProgIR.home(), ProgIR.setBlock(1, "STONE"), ProgIR.move("forward", 1), ProgIR.place("back"),
          ProgIR.move("forward", 1), ProgIR.place("back"), ProgIR.move("forward", 1), ProgIR.place("back"),
          ProgIR.move("up", 1), ProgIR.place("down"), ProgIR.move("up", 1), ProgIR.place("down")))
        .verify(Map.of("none", "prog:2:1", "place", "prog:2:2", "count", "prog:2:3", "material", "prog:2:4")));

}
