/*
 * Holds a fixed catalogue of block-building programming quests in 28 levels, flattened in level
 * order into ALL. Each Task pairs an id, level and title with a reference program made of ProgIR
 * commands, the ability names it needs or avoids, optional named functions, setup commands and,
 * for check tasks, a back map naming earlier task ids; build hands these to ProgIR.run with a seed
 * taken from the id. Private helpers return command fragments, setup arrays or function maps that
 * the level lists splice in. palette and fresh list the command names unlocked per level, and
 * byId, at, indexOf and prev look tasks up in ALL.
 */
package com.ralvilia.quest;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.LinkedHashMap;

/**
 * All members are static and everything is built during class initialisation, top to bottom in
 * source order; the private constructor below stops instances from being created.
 */
public final class ProgQuests {

    private ProgQuests() {
    }

    /**
     * Short names for block ids. Most task lists spell ids out as string literals, so changing one
     * of these constants only affects the places that name it, such as S, G and WATER in the
     * LEVEL24 digging and lift setups.
     */
    private static final String W = "OAK_PLANKS", S = "STONE", G = "GLASS", B = "BRICKS", SMOKE = "LIGHT_GRAY_CONCRETE";
    private static final String L = "SEA_LANTERN", LOG = "OAK_LOG", IRON = "IRON_BLOCK";
    private static final String RED = "RED_CONCRETE", WHITE = "WHITE_CONCRETE", BLUE = "BLUE_CONCRETE";
    private static final String TULIP_R = "RED_TULIP", TULIP_W = "WHITE_TULIP", TULIP_P = "PINK_TULIP", SHELF = "BOOKSHELF";
    private static final String WATER = "WATER", SEED_W = "WHEAT_SEEDS", SEED_B = "BEETROOT_SEEDS";
    private static final String CARROT = "CARROT", POTATO = "POTATO", DIRT = "DIRT", RAIL = "RAIL", PRAIL = "POWERED_RAIL";
    private static final String RSTONE = "REDSTONE_BLOCK", COAL = "COAL_ORE", IRONORE = "IRON_ORE";
    private static final String GRASS = "GRASS_BLOCK", BARS = "IRON_BARS";
    /**
     * z of the plane the large Ferris wheel stands in: ferrisLegs, ferrisSpokes, ferrisCars and
     * ferrisFn all build at or around z = -18, so changing this one value moves the whole wheel
     * forward or back together.
     */
    private static final int FZ = -18;
    /**
     * z of the back and front iron-bar walls in penFn. With x running from -30 to 30 they enclose
     * 61 by 19 cells (z -14 through 4), which is why the spawn points at z 0 used together with 囲い
     * in levels 17 and 22 land inside the pen.
     */
    private static final int PEN_BACK = -14, PEN_FRONT = 4;
    private static final String LIME = "LIME_CONCRETE", DARKOAK = "DARK_OAK_PLANKS", TILE = "DEEPSLATE_TILES";
    private static final String GOLD = "GOLD_BLOCK", MOSS = "MOSS_BLOCK";

    /** クエスト＝1 個のコードブロックプログラム（IR）＋達成判定する能力の集合。 */
    public record Task(String id, int level, String title, List<ProgIR.Cmd> answer, List<String> needs,
                        List<String> avoids, boolean anywhere,
                        Map<String, List<ProgIR.Cmd>> funcs, boolean carried, List<ProgIR.Cmd> setup,
                        Map<String, String> back) {
        /**
         * Shortest form: no needs or avoids, anywhere true, no functions, not carried, no setup
         * and an empty back map, so isCheck and hasSetup are false; only an empty answer would
         * make isFree true.
         */
        Task(String id, int level, String title, List<ProgIR.Cmd> answer) {
            this(id, level, title, answer, List.of(), List.of(), true, Map.of(), false, List.of(), Map.of());
        }

        /**
         * Adds needs and avoids; every other field defaults exactly as in the four-argument form.
         * Most tasks that check abilities are built with this constructor.
         */
        Task(String id, int level, String title, List<ProgIR.Cmd> answer, List<String> needs, List<String> avoids) {
            this(id, level, title, answer, needs, avoids, true, Map.of(), false, List.of(), Map.of());
        }

        /**
         * Also sets anywhere; 14:1 passes false this way while keeping its needs list, which the
         * nav factory would leave empty.
         */
        Task(String id, int level, String title, List<ProgIR.Cmd> answer, List<String> needs, List<String> avoids, boolean anywhere) {
            this(id, level, title, answer, needs, avoids, anywhere, Map.of(), false, List.of(), Map.of());
        }

        /**
         * Copy that turns the task into a check task by attaching back; setup and funcs survive,
         * but carried is always false, so a carry() chained before verify would be lost. Every
         * check task in the lists calls verify last, including 19:9, 20:9, 23:9 and 24:9, where it
         * follows withSetup. The maps come from Map.of, which rejects duplicate keys; they use the
         * keys none, place, count and material, and 1:10 uses only the first two.
         */
        Task verify(Map<String, String> back) {
            return new Task(id, level, title, answer, needs, avoids, anywhere, funcs, false, setup, back);
        }

        /** 戻り先（back）を持つ回は たしかめ問題。 */
        public boolean isCheck() {
            // A task is a check task exactly when its back map is non-empty; passing an empty map
            // to verify would leave it looking like an ordinary task.
            return !back.isEmpty();
        }

        /**
         * Replaces setup rather than appending to it; List.of builds a fixed list from the varargs
         * and throws on a null element. carried and back are kept, so it can follow carry() as in
         * 20:6 and 20:7, or come before verify. Array-returning helpers such as oreWall() or
         * seq(...) can be passed directly as the varargs array.
         */
        Task withSetup(ProgIR.Cmd... setup) {
            return new Task(id, level, title, answer, needs, avoids, anywhere, funcs, carried, List.of(setup), back);
        }

        /** carried を立てた写しを返す。 */
        Task carry() {
            // Copy with carried set and every other field unchanged; follow-on and free tasks
            // chain it so the flag travels with the task, and verify is the one copy method that
            // resets it.
            return new Task(id, level, title, answer, needs, avoids, anywhere, funcs, true, setup, back);
        }

        /**
         * Level-1 factory, identical to the four-argument constructor except that anywhere is
         * false; every LEVEL1 task is built with it.
         */
        static Task nav(String id, int level, String title, List<ProgIR.Cmd> answer) {
            return new Task(id, level, title, answer, List.of(), List.of(), false, Map.of(), false, List.of(), Map.of());
        }

        /** サブルーチン（関数）を使う回＝手続き抽象を教える。needs で能力を判定。 */
        static Task fn(String id, int level, String title, Map<String, List<ProgIR.Cmd>> funcs, List<String> needs, ProgIR.Cmd... main) {
            // answer is ProgIR.program(funcs, main), and funcs is also stored, so build and
            // setupOnly hand ProgIR.run the same definitions that the answer calls. needs comes
            // from the caller, avoids is empty and anywhere is true.
            return new Task(id, level, title, ProgIR.program(funcs, main), needs, List.of(), true, funcs, false, List.of(), Map.of());
        }

        /**
         * Uses seed(), so every call for a given id hands ProgIR.run the same seed, including for
         * tasks whose answers or setups draw values through randVar.
         */
        public ProgIR.Build build() {
            return build(seed());
        }

        /** 指定した seed で模範解答を実行する。 */
        public ProgIR.Build build(long seed) {
            // Passes answer, funcs, setup and seed straight to ProgIR.run; a caller can supply
            // other seeds to see other outcomes of the rand-based tasks in levels 18 and 19.
            return ProgIR.run(answer, funcs, setup, seed);
        }

        /** クエスト固定の seed（id のハッシュ）。 */
        public long seed() {
            // String.hashCode is fixed by the language specification over the id's characters, so
            // the seed is stable across runs and machines; the int is widened to long and can be
            // negative. Renaming an id therefore changes its seed.
            return id.hashCode();
        }

        public boolean hasSetup() {
            // True once withSetup has been given at least one command.
            return !setup.isEmpty();
        }

        /** setupだけの build（回の本体は実行しない）。 */
        public ProgIR.Build setupOnly() {
            // Runs an empty answer with the same funcs, setup and seed as build, so the result
            // holds only what the setup produces; for a task without setup an empty list is
            // passed.
            return ProgIR.run(List.of(), funcs, setup, seed());
        }

        /** 自由作成の回（模範解答なし）。 */
        static Task free(String id, int level, String title) {
            // Empty answer, needs and avoids; isFree recognises these tasks by the empty answer.
            // carried starts false, and the lists chain carry() on every free task except 18:8 and
            // 19:8.
            return new Task(id, level, title, List.of(), List.of(), List.of(), true, Map.of(), false, List.of(), Map.of());
        }

        public boolean isFree() {
            // Looks only at whether the answer list is empty, which is how free builds its tasks;
            // the other factories and constructors receive a program built by ProgIR.program.
            return answer.isEmpty();
        }
    }

    /** Cmd と Cmd[] を混ぜて受け取り、1 本の Cmd 配列に平らにする。 */
    private static ProgIR.Cmd[] seq(Object... parts) {
        // Flattens one level only: a Cmd is added as is, and any other part is cast to Cmd[] and
        // its elements copied in order. A part of another type fails with ClassCastException, and
        // a null part fails with NullPointerException, because null matches no instanceof and the
        // loop then dereferences it. seq(home, railKit(), railStart(), railRun(5)) gives 1 + 3 + 7
        // + 1 = 12 commands.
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
        // Passing a zero-length array lets toArray allocate a Cmd[] of exactly the right size.
        return out.toArray(new ProgIR.Cmd[0]);
    }

    /** 箱 w×d×h を「右＝増分・前＝行・上＝層」順に置く共通片。 */
    private static ProgIR.Cmd box(int w, int d, int h) {
        // Builds a w by d by h block as three nested repeats. The innermost steps right and then
        // places left, w times, so each row starts at the agent's own column; forward 1 and left w
        // then put it on the next row's first cell; after d rows, up 1 and back d bring it above
        // the layer's first cell. The agent therefore finishes h levels above its start. 6:9
        // relies on this: after the trunk and a 9 by 9 by 5 canopy begun left 4 and back 3, the
        // agent is 14 up at the canopy corner, so right 16, forward 3 and down 14 put it on the
        // ground 12 columns right of home.
        return ProgIR.repeat(h, ProgIR.repeat(d,
                  ProgIR.repeat(w, ProgIR.move("right", 1), ProgIR.place("left")),
                  ProgIR.move("forward", 1), ProgIR.move("left", w)),
          ProgIR.move("up", 1), ProgIR.move("back", d));
    }

    /** レベルNで使える命令名（＝そのレベルまでに解禁された命令の集合）。 */
    public static List<String> palette(int level) {
        // Starts from the three base names and appends each group once its threshold is reached,
        // so palette(N) is palette(N-1) with any new names added at the end. Levels 5, 6, 8, 16,
        // 21 to 23 and everything above 24 add nothing, and any level below 2, zero or negative
        // included, gets only the base names. palette(4) is teleportHome, move, turn, setBlock,
        // place, activateSlot, repeat.
        List<String> out = new ArrayList<>(List.of("teleportHome", "move", "turn"));
        // setBlock and place open at level 2, where the LEVEL2 answers first load slot 1 and place
        // from it.
        if (level >= 2) {
            out.add("setBlock");
            out.add("place");
        }
        // activateSlot opens at 3. Tasks that switch slots with use(n) list it in needs: 3:3
        // alternates slots 1 and 2 over four cells, while 3:4 and 3:9 cycle through slots 1 to 3
        // over three and six cells.
        if (level >= 3) {
            out.add("activateSlot");
        }
        // repeat opens at 4. 4:1 lists it in avoids and writes eight forward/place pairs by hand,
        // and 4:2 builds the same eight-stone path as repeat(8, …). needs entries such as repeat2
        // and repeat3 in LEVEL6 are not among the names palette returns.
        if (level >= 4) {
            out.add("repeat");
        }
        // destroy opens at 7. 7:1 lays stones at forward 0, 1 and 2 and ends at forward 3;
        // climbing one and backing up two puts it over the middle stone for destroy('down'). 7:4's
        // setup builds three 3-wide walls at z -1, -3 and -5, and the answer breaks forward and
        // walks 2, three times, clearing the centre cell of each wall.
        if (level >= 7) {
            out.add("destroy");
            out.add("comment");
        }
        // till opens at 9; every LEVEL9 planting step tills the cell below before placing a seed
        // there.
        if (level >= 9) {
            out.add("till");
        }
        // forRange opens at 10: 10:1 avoids it and spells out five offsets by hand, and 10:2's
        // title counts かず from 0 to 4, so forRange(name, 4) makes five passes. In 10:4, pass k
        // climbs k + 1, lays five cells at height k, comes back and shifts right 1, so after
        // 10:5's stair loop the agent stands on the ground five columns right; up 6 puts the 5 by
        // 5 plank floor at height 5, one above the top step, and 10:6's glass runs along the
        // floor's last column at height 6.
        if (level >= 10) {
            out.add("forRange");
        }
        // placeAt, teleportTo and line open at 11; 11:1 to 11:4 list move in avoids, so those
        // tasks are solved with coordinates alone.
        if (level >= 11) {
            out.add("placeAt");
            out.add("teleportTo");
            out.add("line");
        }
        // spawn opens at 12. Every species spawned in these lists (cow, pig, sheep, chicken, wolf,
        // panda, cod, tropical fish, salmon) is among the MOBS names above.
        if (level >= 12) {
            out.add("spawn");
        }
        // fill and circle open at 13. Hollowing takes two fills: 13:3 fills a 5 by 5 by 5 stone
        // cube and then its 3 by 3 by 3 inside with 空気, leaving a one-thick shell. In 13:6 the air
        // fill reaches y3, the glass box's top layer, so the tank is open on top; 13:8's water
        // stops at y2, one below that rim, where 13:9 spawns its fish. 13:11's roof at y4 reaches
        // one cell past the walls on every side.
        if (level >= 13) {
            out.add("fill");
            out.add("circle");
        }
        // setVar and changeVar open at 14; LEVEL14 uses them to set and change はば and たかさ, which
        // pagodaBody and pagodaRoof read as a half-width and a base height.
        if (level >= 14) {
            out.add("setVar");
            out.add("changeVar");
        }
        // while, if and time open at 15. 15:1 lists repeat in avoids, so its counting must come
        // from whileVar together with changeVar. In 15:3 use(1) comes first in every pass, which
        // is what switches back to stone after the single pass where ifVar selects glass.
        if (level >= 15) {
            out.add("while");
            out.add("if");
            out.add("time");
        }
        // call opens at 17. Function bodies sit in the task's funcs map and reach ProgIR.run with
        // the answer; pillar, pillarArg and wall select no slot, so they place from whatever slot
        // the caller last chose with setBlock or use.
        if (level >= 17) {
            out.add("call");
        }
        // say opens at 18. 18:2 starts from teleportTo(0, 9, -1, "north"), the top front corner of
        // the 10 by 10 by 10 dirt block it fills first, and each of eight passes breaks below,
        // drops, breaks ahead and steps, carving a staircase downward; 18:3 also breaks above each
        // step so the passage is two cells high. 18:5 issues say with たかさ right after each draw,
        // before placing the ore.
        if (level >= 18) {
            out.add("say");
        }
        // printText opens at 19. 19:3's setup puts coal at x 0, 2 and 4 among the six scanned
        // cells, so the count drawn in gold at (0, 2, -4) is 3, and 19:9's fixed setup has iron at
        // x 0, 2, 4 and 7, giving 4. The oreWall tasks 19:4 to 19:7 count whatever the draws
        // produced, and 19:7 prints its second count six columns right of the first.
        if (level >= 19) {
            out.add("printText");
        }
        // onBlockPlaced opens at 20; 20:9 is the only task listing it in needs, while the other
        // LEVEL20 tasks check till, activateSlot, forRange or nothing.
        if (level >= 20) { out.add("onBlockPlaced"); }
        // collect and dropAll open at 24, the last unlock, so every level from 24 up returns the
        // same list. In 24:7 the obsidian fill is 4 wide and 5 tall at z -3 with a 2 by 3 air
        // centre at x 0 to 1, y 1 to 3; forward 2 and up 1 bring the agent to y1, the level of the
        // opening's bottom cells, before the flint place('forward').
        if (level >= 24) { out.add("collect"); out.add("dropAll"); }
        // Returns a new ArrayList on every call, so callers may change it freely; fresh depends on
        // that when it removes entries from its copy.
        return out;
    }

    /** 動物の種類の一覧。 */
    static final List<String> MOBS = List.of("COW", "PIG", "SHEEP", "CHICKEN", "HORSE", "DONKEY", "WOLF", "CAT", "FOX", "RABBIT",
            "GOAT", "PANDA", "LLAMA", "TURTLE", "PARROT", "MOOSHROOM", "COD", "SALMON", "TROPICAL_FISH", "PUFFERFISH", "SQUID");

    /** Level N で「新しく解禁される」命令＝ palette(N) から palette(N-1) を引いたもの（Level1 以下は空）。 */
    static List<String> fresh(int level) {
        // Without this guard fresh(1) would subtract palette(0), which equals palette(1), and
        // still come out empty; the guard returns the same empty result directly and also covers
        // zero and negative levels.
        if (level <= 1) {
            return List.of();
        }
        List<String> prev = palette(level - 1);
        List<String> out = new ArrayList<>(palette(level));
        // removeAll drops every name present in prev while keeping palette(level)'s order:
        // fresh(2) is setBlock, place; fresh(15) is while, if, time; fresh(5) is empty.
        out.removeAll(prev);
        return out;
    }

    /**
     * Only nav tasks, so every level-1 entry has anywhere false, and each answer starts with home.
     * 1:9's setup puts a two-high oak fence at (0, 0, -2); its answer goes forward 1, sidesteps
     * right, passes forward 2 and steps left again. The check 1:10 sends both of its back keys,
     * none and place, to 1:6.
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

    /**
     * Two answer patterns recur: climb one and place down for stacks, or step forward and place
     * back for paths, each after setBlock(1, …) loads slot 1. 2:8 is a carried free task; the
     * check 2:9 lays three stones in a row, then stacks two one cell past the row's end, and its
     * back map points each key at one of 2:1 to 2:4. In LEVEL3 below, 3:6 and 3:7 go home between
     * rows, so each row restarts from the origin one or two cells further forward.
     */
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
        // Net movement is one level up on the same column, because right and left, back and
        // forward cancel; each call places four cells. 4:5 repeats it nine times for 36 logs and
        // 4:6 fourteen times for 56. In 4:7 the agent stands 14 up after the first trunk, so right
        // 4 and down 14 put it on the ground four columns over for the second trunk.
        return new ProgIR.Cmd[] {
            ProgIR.move("up", 1), ProgIR.place("down"),
            ProgIR.move("right", 1), ProgIR.place("down"),
            ProgIR.move("back", 1), ProgIR.place("down"),
            ProgIR.move("left", 1), ProgIR.place("down"),
            ProgIR.move("forward", 1) };
    }

    /** 4×4 の回り（高さ1）。 */
    private static ProgIR.Cmd ring4() {
        // Three place-then-step pairs per side and a right turn: 12 places, the outline of a 4 by
        // 4 square. After four right turns the agent is back at its start facing the same way, so
        // the check 5:10 can climb one and call it again for a second layer. 5:1 and 5:2 build the
        // same shape inline with one and two pairs per side, giving a 2 by 2 square (4 places) and
        // a 3 by 3 frame (8 places).
        return ProgIR.repeat(4,
                ProgIR.place("down"), ProgIR.move("forward", 1),
                ProgIR.place("down"), ProgIR.move("forward", 1),
                ProgIR.place("down"), ProgIR.move("forward", 1),
                ProgIR.turn("right"));
    }

    /** 5×5 の回り（高さ1）。 */
    private static ProgIR.Cmd ring5() {
        // Four pairs per side: 16 places, the outline of a 5 by 5 square (25 cells less the 9
        // inside), again ending at the start heading. 5:5 to 5:8 climb one before each call,
        // stacking rings one layer apart; 9:4 to 9:7 use a single ring of planks as the border
        // whose 3 by 3 inside is then planted.
        return ProgIR.repeat(4,
                ProgIR.place("down"), ProgIR.move("forward", 1),
                ProgIR.place("down"), ProgIR.move("forward", 1),
                ProgIR.place("down"), ProgIR.move("forward", 1),
                ProgIR.place("down"), ProgIR.move("forward", 1),
                ProgIR.turn("right"));
    }

    /** 5×5 の四隅に1つずつ置く（最後は元の位置に戻る）。 */
    private static ProgIR.Cmd corners5() {
        // Places once per side, at that side's first cell, then walks the side's four cells, so
        // the marks land on the four corners of the 5 by 5 square that ring5 outlines, and the
        // agent ends at its start facing the same way. 5:7 climbs above the two stone rings and
        // calls it with planks; 5:8 climbs one more and calls it again with lanterns, so each
        // corner gets a post topped by a light.
        return ProgIR.repeat(4,
                ProgIR.place("down"),
                ProgIR.move("forward", 4),
                ProgIR.turn("right"));
    }

    /** プログラミングレベル5 — repeat でくりかえす。 */
    static final List<Task> LEVEL5 = List.of(
            /* 1. 向きを変えながら 2×2 の四角（repeat 入門）。 */
            new Task("prog:5:1", 5,
                    "🔁 くりかえしの ｜中《なか》で ｜右《みぎ》に ｜向《む》きを ｜変《か》えて、｜石《いし》を 4つ ｜置《お》こう（2 × 2 の ｜四角《しかく》に なります）",
                    ProgIR.program(ProgIR.home(),
                            ProgIR.setBlock(1, "STONE"),
                            ProgIR.move("up", 1),
                            ProgIR.repeat(4, ProgIR.place("down"), ProgIR.move("forward", 1), ProgIR.turn("right"))),
                    List.of("repeat"), List.of()),

            /* 2. 1辺に2つずつ置いて 3×3 の枠。 */
            new Task("prog:5:2", 5,
                    "🔲 ｜向《む》きを ｜変《か》える ｜前《まえ》に 2つ ｜置《お》いて、｜石《いし》の ｜四角《しかく》い ｜枠《わく》を ｜大《おお》きくしよう（3 × 3）",
                    ProgIR.program(ProgIR.home(),
                            ProgIR.setBlock(1, "STONE"),
                            ProgIR.move("up", 1),
                            ProgIR.repeat(4, ProgIR.place("down"), ProgIR.move("forward", 1),
                                    ProgIR.place("down"), ProgIR.move("forward", 1), ProgIR.turn("right"))),
                    List.of("repeat"), List.of()),

            /* 3. 置いたら戻ってから向きを変え、十字に置く。 */
            new Task("prog:5:3", 5,
                    "✳️ ｜今度《こんど》は ｜置《お》いたら ｜戻《もど》ってから ｜向《む》きを ｜変《か》えて、オークの｜板材《ばんざい》を ｜十字《じゅうじ》に 4つ ｜置《お》こう",
                    ProgIR.program(ProgIR.home(),
                            ProgIR.setBlock(1, "OAK_PLANKS"),
                            ProgIR.repeat(4, ProgIR.move("forward", 1), ProgIR.place("forward"),
                                    ProgIR.move("back", 1), ProgIR.turn("right"))),
                    List.of("repeat"), List.of()),

            /* 4. 階段（くりかえしで上がりながら置く）。 */
            new Task("prog:5:4", 5,
                    "🪜 くりかえしの ｜中《なか》で ｜上《あ》がって、｜石《いし》の ｜階段《かいだん》を 5｜段《だん》 ｜作《つく》ろう",
                    ProgIR.program(ProgIR.home(),
                            ProgIR.setBlock(1, "STONE"),
                            ProgIR.repeat(5, ProgIR.move("forward", 1), ProgIR.place("back"), ProgIR.move("up", 1))),
                    List.of("repeat"), List.of()),

            /* 5. 5×5 の外周の壁を1段。 */
            new Task("prog:5:5", 5,
                    "🏰 ｜石《いし》で 5 × 5 の ｜四角《しかく》い ｜壁《かべ》を 1｜段《だん》 ｜作《つく》ろう",
                    ProgIR.program(ProgIR.home(),
                            ProgIR.setBlock(1, "STONE"),
                            ProgIR.move("up", 1),
                            ring5()),
                    List.of("repeat"), List.of()),

            /* 6. 同じ外周をもう1段（同じ手をもう一度）。 */
            new Task("prog:5:6", 5,
                    "⬆️ ｜同《おな》じ ｜枠《わく》を もう1｜段《だん》 ｜上《うえ》に ｜積《つ》もう（｜同《おな》じ ｜手《て》を もう｜一度《いちど》）",
                    ProgIR.program(ProgIR.home(),
                            ProgIR.setBlock(1, "STONE"),
                            ProgIR.move("up", 1), ring5(),
                            ProgIR.move("up", 1), ring5()),
                    List.of("repeat"), List.of()).carry(),

            /* 7. 四隅に板材を乗せて柱にする。 */
            new Task("prog:5:7", 5,
                    "🚩 ｜四《よ》すみに オークの｜板材《ばんざい》を 1つずつ ｜乗《の》せて、｜柱《はしら》に しよう",
                    ProgIR.program(ProgIR.home(),
                            ProgIR.setBlock(1, "STONE"),
                            ProgIR.move("up", 1), ring5(),
                            ProgIR.move("up", 1), ring5(),
                            ProgIR.setBlock(2, "OAK_PLANKS"),
                            ProgIR.use(2),
                            ProgIR.move("up", 1), corners5()),
                    List.of("repeat"), List.of()).carry(),

            /* 8. 柱の上に光る石（シーランタン）を乗せる。 */
            new Task("prog:5:8", 5,
                    "✨ ｜柱《はしら》の ｜上《うえ》に ｜光《ひか》る ｜石《いし》を ｜乗《の》せて、｜夜《よる》でも ｜見《み》える ｜砦《とりで》に しよう",
                    ProgIR.program(ProgIR.home(),
                            ProgIR.setBlock(1, "STONE"),
                            ProgIR.move("up", 1), ring5(),
                            ProgIR.move("up", 1), ring5(),
                            ProgIR.setBlock(2, "OAK_PLANKS"), ProgIR.use(2),
                            ProgIR.move("up", 1), corners5(),
                            ProgIR.setBlock(3, "SEA_LANTERN"),
                            ProgIR.use(3),
                            ProgIR.move("up", 1), corners5()),
                    List.of("repeat"), List.of()).carry(),

            /* 9. オリジナル（形・大きさ・材料は自由）。 */
            Task.free("prog:5:9", 5,
                    "🔵 ｜四角《しかく》の ｜大《おお》きさや ｜材料《ざいりょう》を ｜変《か》えて、｜自分《じぶん》の ｜砦《とりで》に しよう （｜三角《さんかく》や ｜六角《ろっかく》も ｜作《つく》れます）")
                    .carry(),

            /* 10. 確かめ（同じ型を もう一度）。 */
            new Task("prog:5:10", 5,
                    "✅ たしかめ：｜石《いし》で 4 × 4 の ｜四角《しかく》い ｜枠《わく》を ｜作《つく》って、その ｜上《うえ》に もう1｜段《だん》 ｜積《つ》もう",
                    ProgIR.program(ProgIR.home(),
                            ProgIR.setBlock(1, "STONE"),
                            ProgIR.move("up", 1), ring4(),
                            ProgIR.move("up", 1), ring4()),
                    List.of("repeat"), List.of()).verify(Map.of("none", "prog:2:1", "place", "prog:5:1", "count", "prog:5:2",
                    "material", "prog:2:4")));

    /** プログラミングレベル6 — くりかえしを重ねる。 */
    static final List<Task> LEVEL6 = List.of(
            /* 1. くりかえしの中に くりかえし（｜縦《たて》3・｜横《よこ》3）。内側の反復+それを囲む外側の反復。 */
            new Task("prog:6:1", 6,
                    "くりかえしの ｜中《なか》に くりかえしを ｜入《い》れて、｜石《いし》の ｜壁《かべ》を ｜作《つく》ろう（3 × 3）",
                    ProgIR.program(ProgIR.home(),
                            ProgIR.setBlock(1, "STONE"),
                            ProgIR.repeat(3,
                                    ProgIR.repeat(3, ProgIR.move("forward", 1), ProgIR.place("back")),
                                    ProgIR.move("up", 1), ProgIR.move("back", 3))),
                    List.of("repeat2"), List.of()),

            /* 2. 床を 4 × 4 に敷く（内側で1列、外側で次の列へ）。 */
            new Task("prog:6:2", 6,
                    "オークの｜板材《ばんざい》で ｜床《ゆか》を 4 × 4 に ｜敷《し》きつめよう",
                    ProgIR.program(ProgIR.home(),
                            ProgIR.setBlock(1, "OAK_PLANKS"),
                            ProgIR.repeat(4,
                                    ProgIR.repeat(4, ProgIR.move("forward", 1), ProgIR.place("back")),
                                    ProgIR.move("right", 1), ProgIR.move("back", 4))),
                    List.of("repeat"), List.of()),

            /* 3. 柱を2本（内側で4段積み、外側で横へずらす）。 */
            new Task("prog:6:3", 6,
                    "オークの｜板材《ばんざい》で ｜柱《はしら》を 2｜本《ほん》 ｜立《た》てよう（4｜段《だん》 × 2）",
                    ProgIR.program(ProgIR.home(),
                            ProgIR.setBlock(1, "OAK_PLANKS"),
                            ProgIR.repeat(2,
                                    ProgIR.repeat(4, ProgIR.move("up", 1), ProgIR.place("down")),
                                    ProgIR.move("right", 2), ProgIR.move("down", 4))),
                    List.of("repeat"), List.of()),

            /* 4. 幅3マスの階段（内側で横に3つ、外側で1段上がる）。 */
            new Task("prog:6:4", 6,
                    "🪜 くりかえしを ｜重《かさ》ねて、｜石《いし》の ｜階段《かいだん》の ｜幅《はば》を 3マスに ｜広《ひろ》げよう",
                    ProgIR.program(ProgIR.home(),
                            ProgIR.setBlock(1, "STONE"),
                            ProgIR.repeat(5,
                                    ProgIR.repeat(3, ProgIR.move("right", 1), ProgIR.place("left")),
                                    ProgIR.move("forward", 1), ProgIR.move("up", 1), ProgIR.move("left", 3))),
                    List.of("repeat2"), List.of()),

            /* 5. レンガの煙突と、てっぺんから1つおきに置く煙。 */
            new Task("prog:6:5", 6,
                    "🏭 レンガで 2 × 2 の ｜煙突《えんとつ》を 6｜段《だん》 ｜積《つ》んで、てっぺんから ｜薄灰色《うすはいいろ》の ｜煙《けむり》を 1つおきに 3つ ｜上《あ》げよう",
                    ProgIR.program(ProgIR.home(),
                            ProgIR.setBlock(1, "BRICKS"),
                            ProgIR.setBlock(2, "LIGHT_GRAY_CONCRETE"),
                            box(2, 2, 6),
                            ProgIR.use(2),
                            ProgIR.repeat(3, ProgIR.move("up", 2), ProgIR.place("down"))),
                    List.of("repeat"), List.of()),

            /* 6. 木の幹（2 × 2 × 9）。 */
            new Task("prog:6:6", 6,
                    "🪵 くりかえしを 3つ ｜重《かさ》ねて、｜木《き》の ｜幹《みき》を ｜立《た》てよう（2 × 2 × 9｜段《だん》）",
                    ProgIR.program(ProgIR.home(),
                            ProgIR.setBlock(1, "OAK_LOG"),
                            box(2, 2, 9)),
                    List.of("repeat3"), List.of()),

            /* 7. ｜幹《みき》の ｜上《うえ》に ｜葉《は》を 1｜枚《まい》 ｜乗《の》せよう（9 × 9 を 1｜段《だん》）。 */
            new Task("prog:6:7", 6,
                    "🍃 ｜幹《みき》の ｜上《うえ》に こけで ｜葉《は》を 1｜枚《まい》 ｜乗《の》せよう（9 × 9 を 1｜段《だん》）",
                    ProgIR.program(ProgIR.home(),
                            ProgIR.setBlock(1, "OAK_LOG"), box(2, 2, 9),
                            ProgIR.setBlock(1, "MOSS_BLOCK"), ProgIR.move("left", 4), ProgIR.move("back", 3),
                            box(9, 9, 1)),
                    List.of("repeat"), List.of()).carry(),

            /* 8. こけの葉を5段重ねて樹冠にする（9 × 9 × 5）。 */
            new Task("prog:6:8", 6,
                    "🌳 こけの ｜葉《は》を 5｜段《だん》 ｜重《かさ》ねて、｜丸《まる》い ｜木《き》に しよう",
                    ProgIR.program(ProgIR.home(),
                            ProgIR.setBlock(1, "OAK_LOG"), box(2, 2, 9),
                            ProgIR.setBlock(1, "MOSS_BLOCK"), ProgIR.move("left", 4), ProgIR.move("back", 3),
                            box(9, 9, 5)),
                    List.of("repeat"), List.of()).carry(),

            /* 9. 横へ移動して、同じ手順でもう1本。 */
            new Task("prog:6:9", 6,
                    "🌳🌳 ｜木《き》を 2｜本《ほん》に しよう（｜同《おな》じ ｜手順《てじゅん》を もう｜一度《いちど》 ｜書《か》く）",
                    ProgIR.program(ProgIR.home(),
                            ProgIR.setBlock(1, "OAK_LOG"), box(2, 2, 9),
                            ProgIR.setBlock(1, "MOSS_BLOCK"), ProgIR.move("left", 4), ProgIR.move("back", 3),
                            box(9, 9, 5),
                            ProgIR.move("right", 16), ProgIR.move("forward", 3), ProgIR.move("down", 14),
                            ProgIR.setBlock(1, "OAK_LOG"), box(2, 2, 9),
                            ProgIR.setBlock(1, "MOSS_BLOCK"), ProgIR.move("left", 4), ProgIR.move("back", 3),
                            box(9, 9, 5)),
                    List.of("repeat"), List.of()).carry(),

            /* 10. オリジナル（｜葉《は》を ｜変《か》えて、｜自分《じぶん》の ｜木《き》に しよう）。 */
            Task.free("prog:6:10", 6,
                    "🌸 ｜葉《は》を ｜変《か》えて、｜自分《じぶん》の ｜木《き》に しよう （｜色《いろ》・｜形《かたち》・｜大《おお》きさは ｜自由《じゆう》。｜桜《さくら》・｜紅葉《もみじ》・｜雪《ゆき》の ｜木《き》も できます）")
                    .carry(),

            /* 11. たしかめ（幅2マス・4段の階段）。 */
            new Task("prog:6:11", 6,
                    "✅ たしかめ：くりかえしを ｜重《かさ》ねて、｜石《いし》の ｜階段《かいだん》を｜幅《はば》 2マス・4｜段《だん》 ｜作《つく》ろう",
                    ProgIR.program(ProgIR.home(),
                            ProgIR.setBlock(1, "STONE"),
                            ProgIR.repeat(4,
                                    ProgIR.repeat(2, ProgIR.move("right", 1), ProgIR.place("left")),
                                    ProgIR.move("forward", 1), ProgIR.move("up", 1), ProgIR.move("left", 2))),
                    List.of("repeat2"), List.of()).verify(Map.of("none", "prog:2:1", "count", "prog:6:4", "place", "prog:6:1", "material", "prog:2:4")));

    // ---- レベル7 ----
    final static List<Task> LEVEL7 = List.of(
            new Task("prog:7:1", 7,
                    "｜石《いし》の ｜道《みち》を 3つ ｜作《つく》って、｜真《ま》ん｜中《なか》を ｜壊《こわ》そう",
                    ProgIR.program(ProgIR.home(), ProgIR.setBlock(1, "STONE"),
                            ProgIR.move("forward", 1), ProgIR.place("back"),
                            ProgIR.move("forward", 1), ProgIR.place("back"),
                            ProgIR.move("forward", 1), ProgIR.place("back"),
                            ProgIR.move("up", 1), ProgIR.move("back", 2),
                            ProgIR.destroy("down")),
                    List.of("destroy"), List.of()),
            new Task("prog:7:2", 7,
                    "🎒 ｜持《も》ち｜物《もの》の 1｜番目《ばんめ》に ｜石《いし》、2｜番目《ばんめ》に ガラスを ｜入《い》れよう。｜石《いし》を ｜置《お》いてから、ガラスに ｜持《も》ち｜変《か》えて ｜上《うえ》に ｜置《お》こう",
                    ProgIR.program(ProgIR.home(), ProgIR.setBlock(1, "STONE"), ProgIR.setBlock(2, "GLASS"),
                            ProgIR.use(1), ProgIR.move("up", 1), ProgIR.place("down"),
                            ProgIR.use(2), ProgIR.move("up", 1), ProgIR.place("down")),
                    List.of("activateSlot"), List.of()),
            new Task("prog:7:3", 7,
                    "｜石《いし》と ガラスを かわりばんこに 4つ ｜並《なら》べよう",
                    ProgIR.program(ProgIR.home(), ProgIR.setBlock(1, "STONE"), ProgIR.setBlock(2, "GLASS"),
                            ProgIR.use(1), ProgIR.move("forward", 1), ProgIR.place("back"),
                            ProgIR.use(2), ProgIR.move("forward", 1), ProgIR.place("back"),
                            ProgIR.use(1), ProgIR.move("forward", 1), ProgIR.place("back"),
                            ProgIR.use(2), ProgIR.move("forward", 1), ProgIR.place("back")),
                    List.of("activateSlot"), List.of()),
            new Task("prog:7:4", 7,
                    "🧱 ｜目《め》の｜前《まえ》の ｜石《いし》の ｜壁《かべ》を ｜壊《こわ》して、｜奥《おく》まで ｜通《とお》れる ｜道《みち》を ｜作《つく》ろう（｜壁《かべ》は 3｜枚《まい》）",
                    ProgIR.program(ProgIR.home(),
                            ProgIR.destroy("forward"), ProgIR.move("forward", 2),
                            ProgIR.destroy("forward"), ProgIR.move("forward", 2),
                            ProgIR.destroy("forward"), ProgIR.move("forward", 2)),
                    List.of("destroy"), List.of())
                    .withSetup(ProgIR.fill(-1, 0, -1, 1, 0, -1, "STONE"),
                            ProgIR.fill(-1, 0, -3, 1, 0, -3, "STONE"),
                            ProgIR.fill(-1, 0, -5, 1, 0, -5, "STONE")),
            new Task("prog:7:5", 7,
                    "🧱 ｜石《いし》で 5 × 5 の ｜壁《かべ》を ｜立《た》てよう（ドット｜絵《え》の ｜土台《どだい》）", ProgIR.program(ProgIR.home(), ProgIR.setBlock(1, "STONE"), wall5()), List.of("repeat"), List.of()),
                    new Task("prog:7:6", 7,
                            "👀 ｜目《め》を 2つ ｜壊《こわ》そう",
                            ProgIR.program(ProgIR.home(), ProgIR.setBlock(1, "STONE"), wall5(),
                                    ProgIR.move("right", 1), ProgIR.move("down", 2), ProgIR.move("forward", 1),
                                    ProgIR.destroy("left"), ProgIR.move("forward", 2), ProgIR.destroy("left")),
                            List.of("destroy"), List.of()).carry(),
                    new Task("prog:7:7", 7,
                            "👄 ｜口《くち》も ｜壊《こわ》して、｜顔《かお》に しよう",
                            ProgIR.program(ProgIR.home(), ProgIR.setBlock(1, "STONE"), wall5(),
                                    ProgIR.move("right", 1), ProgIR.move("down", 2), ProgIR.move("forward", 1),
                                    ProgIR.destroy("left"), ProgIR.move("forward", 2), ProgIR.destroy("left"),
                                    ProgIR.move("down", 2), ProgIR.move("back", 2), ProgIR.destroy("left"),
                                    ProgIR.move("forward", 1), ProgIR.destroy("left"),
                                    ProgIR.move("forward", 1), ProgIR.destroy("left")),
                            List.of("destroy"), List.of()).carry(),
                    new Task("prog:7:8", 7,
                            "✨ ｜目《め》に ｜光《ひか》る ｜石《いし》を ｜入《い》れて、｜光《ひか》る ｜顔《かお》に しよう",
                            ProgIR.program(ProgIR.home(), ProgIR.setBlock(1, "STONE"), ProgIR.setBlock(2, "SEA_LANTERN"), wall5(),
                                    ProgIR.move("right", 1), ProgIR.move("down", 2), ProgIR.move("forward", 1),
                                    ProgIR.destroy("left"), ProgIR.move("forward", 2), ProgIR.destroy("left"),
                                    ProgIR.move("down", 2), ProgIR.move("back", 2), ProgIR.destroy("left"),
                                    ProgIR.move("forward", 1), ProgIR.destroy("left"),
                                    ProgIR.move("forward", 1), ProgIR.destroy("left"),
                                    ProgIR.use(2), ProgIR.move("up", 2), ProgIR.move("back", 2),
                                    ProgIR.place("left"), ProgIR.move("forward", 2), ProgIR.place("left")),
                            List.of("activateSlot", "destroy"), List.of()).carry(),
                    Task.free("prog:7:9", 7,
                            "🎨 ｜顔《かお》を ｜自分《じぶん》の ｜物《もの》に しよう （｜壁《かべ》・｜目《め》・｜口《くち》の ｜色《いろ》を ｜変《か》えても、｜鼻《はな》や ｜耳《みみ》を ｜足《た》しても いいです。💬 メモを つけておくと、あとで ｜読《よ》んで ｜分《わ》かります）")
                            .carry(),
                            new Task("prog:7:10", 7,
                                    "✅ たしかめ：｜石《いし》で 4 × 4 の ｜壁《かべ》を ｜立《た》てて、｜真《ま》ん｜中《なか》の 2つを ｜壊《こわ》そう",
                                    ProgIR.program(ProgIR.home(), ProgIR.setBlock(1, "STONE"),
                                            ProgIR.repeat(4, ProgIR.repeat(4, ProgIR.move("forward", 1), ProgIR.place("back")),
                                                    ProgIR.move("up", 1), ProgIR.move("back", 4)),
                                            ProgIR.move("right", 1), ProgIR.move("down", 2), ProgIR.move("forward", 1),
                                            ProgIR.destroy("left"), ProgIR.move("forward", 1), ProgIR.destroy("left")),
                                    List.of("destroy"), List.of())
                                    .verify(Map.of("none", "prog:2:1", "count", "prog:7:6", "place", "prog:6:1", "material", "prog:2:4")));

    /**
     * Five rows of five placed behind while walking forward, each row followed by up 1 and back 5:
     * 25 places forming an upright 5 by 5 wall along the forward direction, with the agent ending
     * five up at the wall's first column. The face tasks 7:6 to 7:8 start from there: right 1 and
     * down 2 bring the agent beside the wall at its fourth layer, so destroy('left') and
     * place('left') act on wall cells.
     */
    private static ProgIR.Cmd wall5() {
        // 7:6 removes forward 1 and forward 3 of that layer as eyes; 7:7 drops two more layers,
        // backs up to forward 1 and removes forward 1, 2 and 3 as the mouth; 7:8 climbs two, backs
        // up to forward 1 and fills both eye holes from slot 2. The check 7:10 runs the same moves
        // on a 4 by 4 wall and removes forward 1 and 2 of its third layer, the middle pair.
        return ProgIR.repeat(5, ProgIR.repeat(5, ProgIR.move("forward", 1), ProgIR.place("back")),
                ProgIR.move("up", 1), ProgIR.move("back", 5));
    }

    // ---- レベル8 ----
    final static List<Task> LEVEL8 = List.of(
            new Task("prog:8:1", 8,
                    "🚂 ｜下《した》を ｜壊《こわ》して レッドストーンブロックで ｜埋《う》め、パワードレールを ｜乗《の》せてから、レールを ｜真《ま》っ｜直《す》ぐ 5マス ｜敷《し》こう",
                    ProgIR.program(seq(ProgIR.home(), railKit(), railStart(), railRun(5))),
                    List.of("destroy", "activateSlot"), List.of()),
            new Task("prog:8:2", 8,
                    "🔄 ｜向《む》きを ｜変《か》えて、レールを L｜字《じ》に ｜曲《ま》げよう",
                    ProgIR.program(seq(ProgIR.home(), railKit(), railStart(), railRun(5),
                            ProgIR.turn("right"), railRun(5))),
                    List.of("destroy", "activateSlot"), List.of()).carry(),
            new Task("prog:8:3", 8,
                    "🪜 ｜石《いし》で ｜階段《かいだん》を ｜作《つく》ってから、その ｜上《うえ》に レールを ｜乗《の》せて ｜坂《さか》に しよう（5｜段《だん》）",
                    ProgIR.program(ProgIR.home(), ProgIR.setBlock(1, "STONE"), ProgIR.setBlock(2, "RAIL"),
                            ProgIR.repeat(5, ProgIR.move("forward", 1), ProgIR.place("back"), ProgIR.move("up", 1)),
                            ProgIR.use(2), ProgIR.move("back", 5),
                            ProgIR.move("down", 3), ProgIR.repeat(5, ProgIR.place("down"), ProgIR.move("forward", 1), ProgIR.move("up", 1))),
                    List.of("repeat", "activateSlot"), List.of()),
            new Task("prog:8:4", 8,
                    "🚉 レッドストーンブロックと パワードレールで ｜出《で》だしを ｜作《つく》って、レールを ｜真《ま》っ｜直《す》ぐ 7マス ｜敷《し》こう（ぐるっと ｜一周《いっしゅう》する ｜線路《せんろ》の 1｜辺《ぺん》め）",
                    ProgIR.program(seq(ProgIR.home(), railKit(), railSide(7))),
                    List.of("destroy", "activateSlot"), List.of()),
            new Task("prog:8:5", 8,
                    "🔄 ｜角《かど》で ｜曲《ま》がって、2｜辺《ぺん》めも ｜同《おな》じように ｜敷《し》こう （｜同《おな》じ ｜手《て》を もう｜一度《いちど》 ｜書《か》く）",
                    ProgIR.program(seq(ProgIR.home(), railKit(), railSide(7), railSide(7))),
                    List.of("destroy", "activateSlot"), List.of()).carry(),
            new Task("prog:8:6", 8,
                    "🔁 くりかえしを ｜使《つか》って 4｜辺《ぺん》｜全部《ぜんぶ》 ｜敷《し》き、ぐるっと ｜一周《いっしゅう》する ｜線路《せんろ》に しよう",
                    ProgIR.program(seq(ProgIR.home(), railKit(), ProgIR.repeat(4, railSide(7)))),
                    List.of("repeat", "destroy"), List.of()).carry(),
            new Task("prog:8:7", 8,
                    "🏠 ｜線路《せんろ》の ｜真《ま》ん｜中《なか》に オークの｜板材《ばんざい》の ｜駅《えき》を ｜作《つく》ろう（3 × 3）",
                    ProgIR.program(seq(ProgIR.home(), railKit(), ProgIR.repeat(4, railSide(7)),
                            ProgIR.home(), ProgIR.setBlock(4, "OAK_PLANKS"), ProgIR.use(4),
                            ProgIR.move("right", 3), ProgIR.move("forward", 3),
                            ProgIR.repeat(3, ProgIR.repeat(3, ProgIR.move("forward", 1), ProgIR.place("back")),
                                    ProgIR.move("right", 1), ProgIR.move("back", 3)))),
                    List.of("repeat", "activateSlot"), List.of()).carry(),
            Task.free("prog:8:8", 8,
                    "🔵 ｜線路《せんろ》の ｜大《おお》きさや、｜真《ま》ん｜中《なか》に ｜置《お》く ｜物《もの》を ｜変《か》えて、｜自分《じぶん》の ｜駅《えき》に しよう （💬 メモを つけておくと、あとで ｜読《よ》んで ｜分《わ》かります）")
                    .carry(),
            new Task("prog:8:9", 8,
                    "✅ たしかめ：レールで ｜四角《しかく》い ｜線路《せんろ》を ぐるっと ｜一周《いっしゅう》 ｜敷《し》こう（1｜辺《ぺん》 5マス。｜辺《ぺん》の ｜初《はじ》めは レッドストーンブロックと パワードレール）",
                    ProgIR.program(seq(ProgIR.home(), railKit(), ProgIR.repeat(4, railSide(3)))),
                    List.of("repeat", "destroy", "activateSlot"), List.of())
                    .verify(Map.of("none", "prog:8:1", "place", "prog:8:2", "count", "prog:8:6", "material", "prog:8:1")));

    /**
     * Slot order matters: railStart selects slots 1, 2 and 3 by number, so this must load redstone
     * block, powered rail and rail in exactly that order, and 8:7 puts its station planks in slot
     * 4 to leave the kit intact. 8:3 is the LEVEL8 task built without it: five stone steps are
     * laid while climbing, then back 5 and down 3 leave the agent two above the bottom step, so
     * each place-down, forward, up pass sets a rail onto the step below it.
     */
    private static ProgIR.Cmd[] railKit() {
        return new ProgIR.Cmd[] { ProgIR.setBlock(1, "REDSTONE_BLOCK"), ProgIR.setBlock(2, "POWERED_RAIL"),
                ProgIR.setBlock(3, "RAIL") };
    }

    // Digs the first square, fills it with the redstone block and powered rail, then switches to plain rail
    private static ProgIR.Cmd[] railStart() {
        // The forward step comes first, so after railSide's right turn the next side begins one
        // cell into its new direction rather than on the corner cell the previous run ended on.
        // railRun never selects a slot, so the closing use(3) is what decides what the cells after
        // the start are made of.
        return new ProgIR.Cmd[] { ProgIR.move("forward", 1), ProgIR.destroy("down"),
                ProgIR.use(1), ProgIR.place("down"), ProgIR.use(2), ProgIR.place("down"), ProgIR.use(3) };
    }

    /**
     * Each pass steps first and then places under the new position, so railRun(5) advances five
     * cells and lays five, using whatever slot is active at that moment.
     */
    private static ProgIR.Cmd railRun(int n) {
        return ProgIR.repeat(n, ProgIR.move("forward", 1), ProgIR.place("down"));
    }

    // One side of the track: powered start, n rails straight ahead, then a right turn
    private static ProgIR.Cmd[] railSide(int n) {
        // A side is one powered start cell plus n rail cells followed by a right turn, so
        // railSide(7) covers 8 cells, and four sides in repeat(4, …) bring the agent back to its
        // first heading. 8:9 calls railSide(3) inside the same kind of repeat for a smaller loop.
        // The list is seeded from railStart's seven commands so they come first.
        List<ProgIR.Cmd> v = new ArrayList<>(List.of(railStart()));
        v.add(railRun(n));
        v.add(ProgIR.turn("right"));
        return v.toArray(new ProgIR.Cmd[0]);
    }
    /**
     * Every planting step tills the cell below and then places the seed there. 9:3 and 9:9 go home
     * between rows and shift right 1, so the second crop row starts beside the first. 9:5 to 9:7
     * reuse the 9:4 plank ring, step right 1 into the first inner column and, for each of three
     * cells, drop a level, till, plant and climb back; back 3 and right 1 move on to the next
     * column, so wheat, carrot and potato fill the three inner columns in turn.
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
    /** Level 10: counted loops, from a hand-written diagonal up to a stone staircase with a floor and a glass railing. */
    static final List<Task> LEVEL10 = List.of(
            new Task("prog:10:1", 10,
                    "「かぞえて くりかえす」を ｜使《つか》わずに、｜石《いし》を ｜斜《なな》めに 5こ ｜置《お》こう（1つずつ ｜遠《とお》くなります。｜大変《たいへん》です）",
                    ProgIR.program(ProgIR.home(),
                            ProgIR.setBlock(1, "STONE"),
                            /* 1 */ ProgIR.move("forward", 1), ProgIR.place("back"),
                            ProgIR.move("right", 1), ProgIR.move("back", 1),
                            /* 2 */ ProgIR.move("forward", 2), ProgIR.place("back"),
                            ProgIR.move("right", 1), ProgIR.move("back", 2),
                            /* 3 */ ProgIR.move("forward", 3), ProgIR.place("back"),
                            ProgIR.move("right", 1), ProgIR.move("back", 3),
                            /* 4 */ ProgIR.move("forward", 4), ProgIR.place("back"),
                            ProgIR.move("right", 1), ProgIR.move("back", 4),
                            /* 5 */ ProgIR.move("forward", 5), ProgIR.place("back"),
                            ProgIR.move("right", 1), ProgIR.move("back", 5)),
                    List.of(), List.of("forRange")),
            new Task("prog:10:2", 10,
                    "🔢 「かぞえて くりかえす」で、｜同《おな》じ ｜石《いし》の ｜斜《なな》めの ｜道《みち》を ｜作《つく》ろう（「かず」を 0〜4 に ｜変《か》えて、その ｜数《かず》だけ ｜前《まえ》に ｜進《すす》む）",
                    ProgIR.program(ProgIR.home(),
                            ProgIR.setBlock(1, "STONE"),
                            ProgIR.forRange("かず", 4,
                                    ProgIR.move("forward", "かず"), ProgIR.move("forward", 1),
                                    ProgIR.place("back"), ProgIR.move("right", 1),
                                    ProgIR.move("back", "かず"), ProgIR.move("back", 1))),
                    List.of("forRange"), List.of()),
            new Task("prog:10:3", 10,
                    "🪜 ｜今度《こんど》は 「かず」を ｜高《たか》さに ｜使《つか》って、｜石《いし》の ｜階段《かいだん》を 5｜段《だん》 ｜作《つく》ろう",
                    ProgIR.program(ProgIR.home(),
                            ProgIR.setBlock(1, "STONE"),
                            ProgIR.forRange("かず", 4,
                                    ProgIR.move("up", "かず"), ProgIR.move("up", 1),
                                    ProgIR.place("down"), ProgIR.move("right", 1),
                                    ProgIR.move("down", "かず"), ProgIR.move("down", 1))),
                    List.of("forRange"), List.of()),
            new Task("prog:10:4", 10,
                    "🌉 ｜階段《かいだん》の ｜奥行《おくゆ》きを 5マスに ｜広《ひろ》げて、｜登《のぼ》れる ｜石《いし》の ｜階段《かいだん》に しよう（かぞえて くりかえす を 2つ ｜重《かさ》ねる）",
                    ProgIR.program(ProgIR.home(),
                            ProgIR.setBlock(1, "STONE"),
                            ProgIR.forRange("たかさ", 4,
                                    ProgIR.move("up", "たかさ"), ProgIR.move("up", 1),
                                    ProgIR.forRange("はば", 4,
                                            ProgIR.place("down"), ProgIR.move("forward", 1)),
                                    ProgIR.move("back", 5),
                                    ProgIR.move("right", 1),
                                    ProgIR.move("down", "たかさ"), ProgIR.move("down", 1))),
                    List.of("forRange"), List.of()).carry(),
            new Task("prog:10:5", 10,
                    "🏠 ｜登《のぼ》った ｜先《さき》に オークの｜板材《ばんざい》の ｜床《ゆか》を ｜敷《し》きつめよう（5 × 5）",
                    ProgIR.program(ProgIR.home(),
                            ProgIR.setBlock(1, "STONE"),
                            ProgIR.forRange("たかさ", 4,
                                    ProgIR.move("up", "たかさ"), ProgIR.move("up", 1),
                                    ProgIR.forRange("はば", 4,
                                            ProgIR.place("down"), ProgIR.move("forward", 1)),
                                    ProgIR.move("back", 5),
                                    ProgIR.move("right", 1),
                                    ProgIR.move("down", "たかさ"), ProgIR.move("down", 1)),
                            ProgIR.setBlock(2, "OAK_PLANKS"), ProgIR.use(2),
                            ProgIR.move("up", 6),
                            ProgIR.forRange("よこ", 4,
                                    ProgIR.forRange("はば", 4,
                                            ProgIR.place("down"), ProgIR.move("forward", 1)),
                                    ProgIR.move("back", 5),
                                    ProgIR.move("right", 1))),
                    List.of("forRange"), List.of()).carry(),
            new Task("prog:10:6", 10,
                    "✨ ｜床《ゆか》の ｜端《はし》に ガラスの ｜手《て》すりを ｜立《た》てよう（5こ）",
                    ProgIR.program(ProgIR.home(),
                            ProgIR.setBlock(1, "STONE"),
                            ProgIR.forRange("たかさ", 4,
                                    ProgIR.move("up", "たかさ"), ProgIR.move("up", 1),
                                    ProgIR.forRange("はば", 4,
                                            ProgIR.place("down"), ProgIR.move("forward", 1)),
                                    ProgIR.move("back", 5),
                                    ProgIR.move("right", 1),
                                    ProgIR.move("down", "たかさ"), ProgIR.move("down", 1)),
                            ProgIR.setBlock(2, "OAK_PLANKS"), ProgIR.use(2),
                            ProgIR.move("up", 6),
                            ProgIR.forRange("よこ", 4,
                                    ProgIR.forRange("はば", 4,
                                            ProgIR.place("down"), ProgIR.move("forward", 1)),
                                    ProgIR.move("back", 5),
                                    ProgIR.move("right", 1)),
                            ProgIR.setBlock(3, "GLASS"), ProgIR.use(3),
                            ProgIR.move("left", 1), ProgIR.move("up", 1),
                            ProgIR.forRange("はば", 4,
                                    ProgIR.place("down"), ProgIR.move("forward", 1))),
                    List.of("forRange"), List.of()).carry(),
            new Task("prog:10:7", 10,
                    "🧱 ｜階段《かいだん》の ｜下《した》を ｜石《いし》で ｜埋《う》めて、｜階段《かいだん》の ｜壁《かべ》に しよう（｜段《だん》が ｜上《あ》がるほど ｜長《なが》くなります）",
                    ProgIR.program(ProgIR.home(),
                            ProgIR.setBlock(1, "STONE"),
                            ProgIR.forRange("たかさ", 4,
                                    ProgIR.move("up", "たかさ"), ProgIR.move("up", 1),
                                    ProgIR.forRange("はば", 4,
                                            ProgIR.place("down"), ProgIR.move("forward", 1)),
                                    ProgIR.move("back", 5),
                                    ProgIR.move("right", 1), ProgIR.move("down", 1),
                                    ProgIR.repeatVar("たかさ",
                                            ProgIR.move("down", 1), ProgIR.place("left"))),
                            ProgIR.setBlock(2, "OAK_PLANKS"), ProgIR.use(2),
                            ProgIR.move("up", 6),
                            ProgIR.forRange("よこ", 4,
                                    ProgIR.forRange("はば", 4,
                                            ProgIR.place("down"), ProgIR.move("forward", 1)),
                                    ProgIR.move("back", 5),
                                    ProgIR.move("right", 1)),
                            ProgIR.setBlock(3, "GLASS"), ProgIR.use(3),
                            ProgIR.move("left", 1), ProgIR.move("up", 1),
                            ProgIR.forRange("はば", 4,
                                    ProgIR.place("down"), ProgIR.move("forward", 1))),
                    List.of("forRange"), List.of()).carry(),
            Task.free("prog:10:8", 10,
                    "🔵 ｜段《だん》の ｜数《かず》や ｜材料《ざいりょう》を ｜変《か》えて、｜自分《じぶん》の ｜見《み》はり ｜台《だい》に しよう （「かず」の 4 を ｜変《か》えるだけで ｜段《だん》が ｜増《ふ》えます）")
                    .carry(),
            new Task("prog:10:9", 10,
                    "✅ たしかめ：「かぞえて くりかえす」で、｜石《いし》の ｜柱《はしら》を ｜右《みぎ》へ 5｜本《ほん》 ｜立《た》てよう（｜左《ひだり》から 1｜段《だん》・2｜段《だん》・3｜段《だん》・4｜段《だん》・5｜段《だん》と ｜高《たか》くなる）",
                    ProgIR.program(ProgIR.home(),
                            ProgIR.setBlock(1, "STONE"),
                            ProgIR.forRange("かず", 4,
                                    ProgIR.move("up", 1), ProgIR.place("down"),
                                    ProgIR.repeatVar("かず",
                                            ProgIR.move("up", 1), ProgIR.place("down")),
                                    ProgIR.move("right", 1),
                                    ProgIR.move("down", "かず"), ProgIR.move("down", 1))),
                    List.of("forRange"), List.of())
                    .verify(Map.of("none", "prog:2:1", "place", "prog:10:3", "count", "prog:10:3", "material", "prog:2:4")));

    /**
     * LEVEL11 places by x, y, z arguments: placeAt for single cells, line between two points.
     * Coordinate slots accept ints or expression strings such as "3*かず"; in 11:6 the pillars stand
     * at x 0, 3, 6, 9 and 12 from y0 to y3, so 11:7's plank beam at y4 from x0 to x12 spans
     * exactly the first through fifth pillar. 11:8 repeats the pillars in red at z -6, joins each
     * front and back pair with a y4 beam from z -2 to z -6 and closes the back with another long
     * beam.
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
        return Map.of("家", ProgIR.func(
            ProgIR.fill("よこ", 0, -6, "2+よこ", 2, -4, "OAK_PLANKS"),
            ProgIR.fill("よこ", 3, -6, "2+よこ", 3, -4, "BRICKS")));
    }

    /** 牧場の囲い(鉄格子の線 4 本) */
    private static ProgIR.Cmd[] pen11() {
        return new ProgIR.Cmd[]{
            ProgIR.line(-4, 0, -2, 4, 0, -2, "IRON_BARS"),
            ProgIR.line(-4, 0, -8, 4, 0, -8, "IRON_BARS"),
            ProgIR.line(-4, 0, -2, -4, 0, -8, "IRON_BARS"),
            ProgIR.line(4, 0, -2, 4, 0, -8, "IRON_BARS")};
    }

    // ============ 第13章 ============
    static final List<Task> LEVEL13 = List.of(
            new Task("prog:13:1", 13,
                    "｜石《いし》で ｜床《ゆか》を ｜並《なら》べよう（｜命令《めいれい》 1つで）",
                    ProgIR.program(ProgIR.home(), ProgIR.fill(-2, 0, -1, 2, 0, -5, "STONE")),
                    List.of("fill"), List.of("move", "place")),
            new Task("prog:13:2", 13,
                    "｜石《いし》で ｜壁《かべ》を ｜立《た》てよう",
                    ProgIR.program(ProgIR.home(), ProgIR.fill(-2, 0, -3, 2, 3, -3, "STONE")),
                    List.of("fill"), List.of("move", "place")),
            new Task("prog:13:3", 13,
                    "｜石《いし》で ｜箱《はこ》を ｜作《つく》って、｜中《なか》を ｜空気《くうき》で ｜消《け》そう",
                    ProgIR.program(ProgIR.home(),
                            ProgIR.fill(-2, 0, -1, 2, 4, -5, "STONE"),
                            ProgIR.fill(-1, 1, -2, 1, 3, -4, "空気")),
                    List.of("fill"), List.of("move", "place")),
            new Task("prog:13:4", 13,
                    "⭕ ｜円《えん》を 3｜段《だん》 ｜重《かさ》ねて、｜石《いし》の ｜丸《まる》い ｜柱《はしら》を ｜作《つく》ろう（はんけい 3）",
                    ProgIR.program(ProgIR.home(),
                            ProgIR.circle(0, 0, -5, 3, false, false, "STONE"),
                            ProgIR.circle(0, 1, -5, 3, false, false, "STONE"),
                            ProgIR.circle(0, 2, -5, 3, false, false, "STONE")),
                    List.of("circle"), List.of("move", "place")),
            new Task("prog:13:5", 13,
                    "💧 ガラスで ｜水《すい》そうの ｜底《そこ》を ｜作《つく》ろう（7 × 7）",
                    ProgIR.program(ProgIR.home(), ProgIR.fill(-3, 0, -2, 3, 0, -8, "GLASS")),
                    List.of("fill"), List.of()),
            new Task("prog:13:6", 13,
                    "🧊 ｜箱《はこ》を ｜作《つく》って ｜中《なか》を ｜空気《くうき》で ｜消《け》し、ガラスの ｜壁《かべ》を ｜立《た》てよう（｜上《うえ》は ｜開《あ》けたまま）",
                    ProgIR.program(ProgIR.home(),
                            ProgIR.fill(-3, 0, -2, 3, 3, -8, "GLASS"),
                            ProgIR.fill(-2, 1, -3, 2, 3, -7, "空気")),
                    List.of("fill"), List.of())
                    .carry(),
            new Task("prog:13:7", 13,
                    "📚 ｜水《すい》そうの ｜奥《おく》に ｜本棚《ほんだな》を ｜並《なら》べよう",
                    ProgIR.program(ProgIR.home(),
                            ProgIR.fill(-3, 0, -2, 3, 3, -8, "GLASS"),
                            ProgIR.fill(-2, 1, -3, 2, 3, -7, "空気"),
                            ProgIR.fill(-3, 0, -10, 3, 1, -10, "BOOKSHELF")),
                    List.of("fill"), List.of())
                    .carry(),
            new Task("prog:13:8", 13,
                    "💧 ｜水《みず》を ｜入《い》れよう（｜縁《ふち》より 1つ ｜下《した》まで）",
                    ProgIR.program(ProgIR.home(),
                            ProgIR.fill(-3, 0, -2, 3, 3, -8, "GLASS"),
                            ProgIR.fill(-2, 1, -3, 2, 3, -7, "空気"),
                            ProgIR.fill(-3, 0, -10, 3, 1, -10, "BOOKSHELF"),
                            ProgIR.fill(-2, 1, -3, 2, 2, -7, "WATER")),
                    List.of("fill"), List.of())
                    .carry(),
            new Task("prog:13:9", 13,
                    "🐟 ｜水《みず》の ｜中《なか》に タラと ねったいぎょを ｜入《い》れて、｜水《すい》そうを ｜完成《かんせい》させよう",
                    ProgIR.program(ProgIR.home(),
                            ProgIR.fill(-3, 0, -2, 3, 3, -8, "GLASS"),
                            ProgIR.fill(-2, 1, -3, 2, 3, -7, "空気"),
                            ProgIR.fill(-3, 0, -10, 3, 1, -10, "BOOKSHELF"),
                            ProgIR.fill(-2, 1, -3, 2, 2, -7, "WATER"),
                            ProgIR.spawn(-1, 2, -5, "COD"),
                            ProgIR.spawn(1, 2, -5, "TROPICAL_FISH")),
                    List.of("spawn"), List.of())
                    .carry(),
            Task.free("prog:13:10", 13,
                    "🔵 ｜水《すい》そうを ｜大《おお》きくしたり、｜魚《さかな》を ｜増《ふ》やしたり して、｜自分《じぶん》の ｜水族館《すいぞくかん》に しよう")
                    .carry(),
            new Task("prog:13:11", 13,
                    "✅ たしかめ：｜石《いし》で ｜箱《はこ》を ｜作《つく》って ｜中《なか》を ｜空気《くうき》で ｜消《け》し、｜上《うえ》に ｜屋根《やね》を ｜乗《の》せよう",
                    ProgIR.program(ProgIR.home(),
                            ProgIR.fill(-3, 0, -1, 3, 3, -7, "STONE"),
                            ProgIR.fill(-2, 1, -2, 2, 3, -6, "空気"),
                            ProgIR.fill(-4, 4, 0, 4, 4, -8, "STONE")),
                    List.of("fill"), List.of())
                    .verify(Map.of("none", "prog:13:1", "count", "prog:13:3",
                            "place", "prog:13:2", "material", "prog:2:4")));

    // ============ 第14章 ============

    // 塔の1段分：「はば」「たかさ」の式で範囲を決める
    private static ProgIR.Cmd pagodaBody() {
        return ProgIR.fill("0-はば", "たかさ", "-10-はば", "はば",
                "1+たかさ", "-10+はば", "DARK_OAK_PLANKS");
    }

    // 段の上に、本体より 2 ずつ はり出した屋根
    private static ProgIR.Cmd pagodaRoof() {
        return ProgIR.fill("-2-はば", "2+たかさ", "-12-はば", "2+はば",
                "2+たかさ", "-8+はば", "DEEPSLATE_TILES");
    }

    static final List<Task> LEVEL14 = List.of(
            new Task("prog:14:1", 14,
                    "｜変数《へんすう》「かず」を 3 に して、その ｜数《かず》だけ ｜前《まえ》に ｜進《すす》もう",
                    ProgIR.program(ProgIR.home(), ProgIR.setVar("かず", 3), ProgIR.move("forward", "かず")),
                    List.of("setVar"), List.of(), false),
            new Task("prog:14:2", 14,
                    "「たかさ」を 6 に して、その ｜数《かず》だけ オークの｜板材《ばんざい》を ｜積《つ》み｜上《あ》げよう",
                    ProgIR.program(ProgIR.home(), ProgIR.setVar("たかさ", 6),
                            ProgIR.setBlock(1, "OAK_PLANKS"),
                            ProgIR.repeatVar("たかさ", ProgIR.move("up", 1), ProgIR.place("down"))),
                    List.of("setVar", "repeat"), List.of()),
            new Task("prog:14:3", 14,
                    "🧱 「はば」を 2 に して、｜真《ま》ん｜中《なか》から ｜左右《さゆう》に ｜広《ひろ》げた ｜石《いし》の ｜床《ゆか》を ｜作《つく》ろう",
                    ProgIR.program(ProgIR.home(), ProgIR.setVar("はば", 2),
                            ProgIR.fill("0-はば", 0, -1, "はば", 0, -5, "STONE")),
                    List.of("setVar", "fill"), List.of()),
            new Task("prog:14:4", 14,
                    "🏯 ｜真《ま》ん｜中《なか》から 「はば」だけ ｜左右《さゆう》に ｜広《ひろ》げて、｜塔《とう》の 1｜段《だん》｜目《め》を ｜作《つく》ろう",
                    ProgIR.program(ProgIR.home(), ProgIR.setVar("はば", 5), ProgIR.setVar("たかさ", 0),
                            pagodaBody()),
                    List.of("setVar", "fill"), List.of()),
            new Task("prog:14:5", 14,
                    "🏯 「はば」を ｜減《へ》らしながら、5｜段《だん》 ｜積《つ》み｜上《あ》げよう",
                    ProgIR.program(ProgIR.home(), ProgIR.setVar("はば", 5), ProgIR.setVar("たかさ", 0),
                            ProgIR.repeat(5, pagodaBody(),
                                    ProgIR.changeVar("はば", -1),
                                    ProgIR.changeVar("たかさ", 3))),
                    List.of("changeVar", "fill"), List.of())
                    .carry(),
            new Task("prog:14:6", 14,
                    "🏯 ｜段《だん》ごとに ｜屋根《やね》を はり｜出《だ》させよう（｜塔《とう》らしく なります）",
                    ProgIR.program(ProgIR.home(), ProgIR.setVar("はば", 5), ProgIR.setVar("たかさ", 0),
                            ProgIR.repeat(5, pagodaBody(), pagodaRoof(),
                                    ProgIR.changeVar("はば", -1),
                                    ProgIR.changeVar("たかさ", 3))),
                    List.of("changeVar", "fill"), List.of())
                    .carry(),
            new Task("prog:14:7", 14,
                    "✨ てっぺんに ｜金《きん》の ｜心柱《しんばしら》を ｜立《た》てて ｜完成《かんせい》",
                    ProgIR.program(ProgIR.home(), ProgIR.setVar("はば", 5), ProgIR.setVar("たかさ", 0),
                            ProgIR.repeat(5, pagodaBody(), pagodaRoof(),
                                    ProgIR.changeVar("はば", -1), ProgIR.changeVar("たかさ", 3)),
                            ProgIR.line(0, 15, -10, 0, 19, -10, "GOLD_BLOCK")),
                    List.of("changeVar", "fill"), List.of())
                    .carry(),
            Task.free("prog:14:8", 14,
                    "🏯 ｜数《かず》を 1つ ｜変《か》えて、｜三重塔《さんじゅうのとう》や ｜七重塔《ななじゅうのとう》に してみよう （｜高《たか》さも ｜材料《ざいりょう》も ｜自由《じゆう》）")
                    .carry(),
            new Task("prog:14:9", 14,
                    "✅ たしかめ：だんだん ｜短《みじか》く なる ｜階段《かいだん》を オークの｜板材《ばんざい》で ｜作《つく》ろう（1｜段《だん》｜目《め》は 5こ、｜上《うえ》に ｜行《い》くほど 1こずつ ｜短《みじか》く）",
                    ProgIR.program(ProgIR.home(),
                            ProgIR.setBlock(1, "OAK_PLANKS"),
                            ProgIR.setVar("ながさ", 5),
                            ProgIR.repeat(5,
                                    ProgIR.repeatVar("ながさ",
                                            ProgIR.place("forward"), ProgIR.move("right", 1)),
                                    ProgIR.move("left", "ながさ"), ProgIR.move("up", 1),
                                    ProgIR.changeVar("ながさ", -1))),
                    List.of("setVar", "changeVar"), List.of())
                    .verify(Map.of("none", "prog:2:1", "place", "prog:14:1",
                            "count", "prog:14:5", "material", "prog:2:3")));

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

    static final List<Task> LEVEL16 = List.of(

        // 1) 「はば」「たかさ」を決めて、ピラミッドの 1 段目を作る。
        new Task("prog:16:1", 16,
            "🔢 「はば」を 5、「たかさ」を 0 に して、｜石《いし》で ピラミッドの 1｜段《だん》｜目《め》を ｜作《つく》ろう",
            ProgIR.program(ProgIR.home(),
                ProgIR.setVar("はば", 5), ProgIR.setVar("たかさ", 0), pyraTier()),
            List.of("setVar", "fill"), List.of()),
        // 2) 変数を増減して、同じ段（pyraTier）を 2 段目にも使う。
        new Task("prog:16:2", 16,
            "⬇️ 「はば」を 1 ｜減《へ》らし、「たかさ」を 1 ｜増《ふ》やして、｜石《いし》の 2｜段《だん》｜目《め》も ｜作《つく》ろう",
            ProgIR.program(ProgIR.home(),
                ProgIR.setVar("はば", 5), ProgIR.setVar("たかさ", 0), pyraTier(),
                ProgIR.changeVar("はば", -1), ProgIR.changeVar("たかさ", 1), pyraTier()),
            List.of("changeVar", "fill"), List.of()),
        // 3) 繰り返し：段を作って変数を増減する、を 5 回。
        new Task("prog:16:3", 16,
            "🔁 くりかえしで 5｜段《だん》の ｜石《いし》の ピラミッドに しよう",
            ProgIR.program(ProgIR.home(),
                ProgIR.setVar("はば", 5), ProgIR.setVar("たかさ", 0),
                ProgIR.repeat(5, pyraTier(),
                    ProgIR.changeVar("はば", -1), ProgIR.changeVar("たかさ", 1))),
            List.of("changeVar", "fill"), List.of()),
        // 4) while：「はばが0になるまで」繰り返す（回数は数えない）。
        new Task("prog:16:4", 16,
            "❓ 「はば」が 0 に なるまで、で ｜石《いし》の ピラミッドを ｜作《つく》ろう",
            ProgIR.program(ProgIR.home(),
                ProgIR.setVar("はば", 5), ProgIR.setVar("たかさ", 0),
                ProgIR.whileVar("はば", ">", 0, pyraTier(),
                    ProgIR.changeVar("はば", -1), ProgIR.changeVar("たかさ", 1))),
            List.of("while"), List.of()),
        // 5) てっぺんに金ブロックを 1 つ乗せる。
        new Task("prog:16:5", 16,
            "✨ てっぺんに ｜金《きん》の ブロックを ｜乗《の》せよう",
            ProgIR.program(ProgIR.home(),
                ProgIR.setVar("はば", 5), ProgIR.setVar("たかさ", 0),
                ProgIR.whileVar("はば", ">", 0, pyraTier(),
                    ProgIR.changeVar("はば", -1), ProgIR.changeVar("たかさ", 1)),
                ProgIR.placeAt(0, 5, -6, "GOLD_BLOCK")),
            List.of("while"), List.of()).carry(),
        // 6) 中を空気でくりぬいて部屋にする。
        new Task("prog:16:6", 16,
            "🚪 ｜中《なか》を ｜空気《くうき》で くりぬいて、｜部屋《へや》に しよう",
            ProgIR.program(ProgIR.home(),
                ProgIR.setVar("はば", 5), ProgIR.setVar("たかさ", 0),
                ProgIR.whileVar("はば", ">", 0, pyraTier(),
                    ProgIR.changeVar("はば", -1), ProgIR.changeVar("たかさ", 1)),
                ProgIR.placeAt(0, 5, -6, "GOLD_BLOCK"),
                ProgIR.fill(-2, 1, -8, 2, 2, -4, "空気")),
            List.of("while", "fill"), List.of()).carry(),
        // 7) かざる：部屋の 4 すみに光る石を置く。
        new Task("prog:16:7", 16,
            "💡 ｜部屋《へや》の ｜四隅《よすみ》に ｜光《ひか》る ｜石《いし》を ｜置《お》いて ｜完成《かんせい》",
            ProgIR.program(ProgIR.home(),
                ProgIR.setVar("はば", 5), ProgIR.setVar("たかさ", 0),
                ProgIR.whileVar("はば", ">", 0, pyraTier(),
                    ProgIR.changeVar("はば", -1), ProgIR.changeVar("たかさ", 1)),
                ProgIR.placeAt(0, 5, -6, "GOLD_BLOCK"),
                ProgIR.fill(-2, 1, -8, 2, 2, -4, "空気"),
                ProgIR.placeAt(-2, 1, -8, "SEA_LANTERN"),
                ProgIR.placeAt(2, 1, -8, "SEA_LANTERN"),
                ProgIR.placeAt(-2, 1, -4, "SEA_LANTERN"),
                ProgIR.placeAt(2, 1, -4, "SEA_LANTERN")),
            List.of("while", "fill"), List.of()).carry(),
        // 8) 自由課題：「はば」の初めの数や材料を変えて、自分の神殿にする。
        Task.free("prog:16:8", 16,
            "🔵 「はば」の ｜初《はじ》めの ｜数《かず》や ｜材料《ざいりょう》を ｜変《か》えて、｜自分《じぶん》の ｜神殿《しんでん》に しよう"
            + " （｜数《かず》を 1つ ｜変《か》えるだけで ｜形《かたち》が ｜変《か》わります）")
            .carry(),
        // 9) たしかめ：はばを 0 から 1 ずつ増やす、さかさのピラミッド。
        new Task("prog:16:9", 16,
            "✅ たしかめ：さかさの ピラミッドを ｜石《いし》で ｜作《つく》ろう（1｜段《だん》｜目《め》は 1こ、2｜段《だん》｜目《め》は 3 × 3、3｜段《だん》｜目《め》は 5 × 5）",
            ProgIR.program(ProgIR.home(),
                ProgIR.setVar("はば", 0), ProgIR.setVar("たかさ", 0),
                ProgIR.repeat(3, ProgIR.fill("0-はば", "たかさ", "-5-はば", "はば", "たかさ", "-5+はば", "STONE"),
                    ProgIR.changeVar("はば", 1), ProgIR.changeVar("たかさ", 1))),
            List.of("changeVar", "fill"), List.of())
           .verify(Map.of("none", "prog:16:1", "count", "prog:16:3", "place", "prog:14:3",
                          "material", "prog:2:4"))
    );

    /** 高さ「たかさ」に、z=-6 を中心とした (2×はば+1) 四方の石の段を置く。 */
    private static ProgIR.Cmd pyraTier() {
        return ProgIR.fill("0-はば", "たかさ", "-6-はば", "はば", "たかさ", "-6+はば", "STONE");
    }

    private static ProgIR.Cmd callWith(String fn, String var, int value) {
        return ProgIR.cmd("call", "name", fn, "args", Map.of("name", var, "value", value));
    }

    private static Map<String, List<ProgIR.Cmd>> pillar() {
        return Map.of("柱", ProgIR.func(ProgIR.repeat(4,
            ProgIR.move("up", 1), ProgIR.place("down"))));
    }

    private static Map<String, List<ProgIR.Cmd>> pillarArg() {
        return Map.of("柱", ProgIR.func(ProgIR.repeatVar("たかさ",
            ProgIR.move("up", 1), ProgIR.place("down"))));
    }

    private static Map<String, List<ProgIR.Cmd>> wall() {
        return Map.of("壁", ProgIR.func(ProgIR.repeat(3,
            ProgIR.repeat(3, ProgIR.move("forward", 1), ProgIR.place("back")),
            ProgIR.move("up", 1), ProgIR.move("back", 3))));
    }

    private static Map<String, List<ProgIR.Cmd>> tree() {
        return Map.of("木", ProgIR.func(ProgIR.repeat(4,
            ProgIR.move("up", 1), ProgIR.place("down"))));
    }

    /** レベル17: 関数を作って呼ぶ（引数つきの呼び出しを含む）タスク。 */
    static final List<Task> LEVEL17 = List.of(
            Task.fn("prog:17:1", 17, "「はしら」という ｜関数《かんすう》を ｜作《つく》って、1｜回《かい》 ｜呼《よ》んでみよう（オークの｜板材《ばんざい》）",
                    pillar(), List.of("call"), ProgIR.home(), ProgIR.setBlock(1, "OAK_PLANKS"), ProgIR.call("柱")),
            Task.fn("prog:17:2", 17, "｜同《おな》じ ｜関数《かんすう》を 2｜回《かい》 ｜呼《よ》んで、オークの｜板材《ばんざい》の ｜柱《はしら》を 2｜本《ほん》 ｜立《た》てよう",
                    pillar(), List.of("call"), ProgIR.home(), ProgIR.setBlock(1, "OAK_PLANKS"), ProgIR.call("柱"),
                    ProgIR.move("right", 2), ProgIR.move("down", 4), ProgIR.call("柱")),
            Task.fn("prog:17:3", 17, "オークの｜板材《ばんざい》の ｜柱《はしら》を 3｜本《ほん》に ｜増《ふ》やそう（｜書《か》き｜直《なお》すのは ｜呼《よ》ぶ ｜所《ところ》だけ）",
                    pillar(), List.of("call"), ProgIR.home(), ProgIR.setBlock(1, "OAK_PLANKS"), ProgIR.call("柱"),
                    ProgIR.move("right", 2), ProgIR.move("down", 4), ProgIR.call("柱"), ProgIR.move("right", 2),
                    ProgIR.move("down", 4), ProgIR.call("柱")),
            Task.fn("prog:17:4", 17, "🎁 「｜柱《はしら》」に 「たかさ」を ｜渡《わた》して、3｜段《だん》・5｜段《だん》・7｜段《だん》の オークの｜板材《ばんざい》の ｜柱《はしら》を ｜立《た》てよう（｜関数《かんすう》は 1つのまま。｜呼《よ》ぶ ｜所《ところ》で ｜数《かず》を ｜変《か》える）",
                    pillarArg(), List.of("call"), ProgIR.home(), ProgIR.setBlock(1, "OAK_PLANKS"),
                    callWith("柱", "たかさ", 3), ProgIR.move("right", 2), ProgIR.move("down", 3),
                    callWith("柱", "たかさ", 5), ProgIR.move("right", 2), ProgIR.move("down", 5),
                    callWith("柱", "たかさ", 7)),
            Task.fn("prog:17:5", 17, "🦁 ｜動物《どうぶつ》の ｜囲《かこ》いを「｜関数《かんすう》」に して、パンダを 1｜頭《とう》 ｜入《い》れよう（｜鉄格子《てつごうし》の ｜壁《かべ》を 4｜枚《まい》・｜上《うえ》は ｜開《あ》けたまま）",
                    penFn(), List.of("call"), ProgIR.home(), ProgIR.call("囲い"), ProgIR.spawn(0, 0, 0, "PANDA")),
            Task.fn("prog:17:6", 17, "🎡 レベル15で ｜作《つく》った ｜小《ちい》さな ｜観覧車《かんらんしゃ》（｜石《いし》・｜鉄《てつ》・オークの｜板材《ばんざい》・｜光《ひか》る ｜石《いし》）を「｜関数《かんすう》」に して、｜囲《かこ》いの ｜奥《おく》に 1｜台《だい》 ｜建《た》てよう",
                    smallParkFn(), List.of("call"), ProgIR.home(), ProgIR.call("囲い"), ProgIR.spawn(0, 0, 0, "PANDA"),
                    ProgIR.setVar("よこ", 0), ProgIR.call("観覧車")).carry(),
            Task.fn("prog:17:7", 17, "🎡🎡🎡 くりかえしの ｜中《なか》で ｜呼《よ》んで、｜観覧車《かんらんしゃ》を 3｜台《だい》に しよう（｜書《か》き｜直《なお》すのは ｜呼《よ》ぶ ｜所《ところ》だけ）",
                    smallParkFn(), List.of("call"), ProgIR.home(), ProgIR.call("囲い"), ProgIR.spawn(0, 0, 0, "PANDA"),
                    ProgIR.setVar("よこ", -10),
                    ProgIR.repeat(3, ProgIR.call("観覧車"), ProgIR.changeVar("よこ", 10))).carry(),
            Task.fn("prog:17:8", 17, "🐼 パンダ・オオカミ・ウシを ｜入《い》れて、｜昼《ひる》の ｜小《ちい》さな ｜遊園地《ゆうえんち》を ｜完成《かんせい》させよう",
                    smallParkFn(), List.of("call", "spawn"), ProgIR.home(), ProgIR.call("囲い"),
                    ProgIR.setVar("よこ", -10),
                    ProgIR.repeat(3, ProgIR.call("観覧車"), ProgIR.changeVar("よこ", 10)),
                    ProgIR.spawn(0, 0, 0, "PANDA"), ProgIR.spawn(-8, 0, 0, "WOLF"), ProgIR.spawn(8, 0, 0, "COW"),
                    ProgIR.time("day")).carry(),
            Task.free("prog:17:9", 17, "🔵 ｜観覧車《かんらんしゃ》の ｜数《かず》や ｜場所《ばしょ》を ｜変《か》えて、｜自分《じぶん》の ｜遊園地《ゆうえんち》に しよう （「よこ」を ｜変《か》えるだけで ｜場所《ばしょ》が ｜動《うご》きます）")
                    .carry(),
            Task.fn("prog:17:10", 17, "✅ たしかめ：｜同《おな》じ ｜家《いえ》を 3けん ｜並《なら》べよう（｜家《いえ》は オークの｜板材《ばんざい》 3 × 3 × 3 に レンガの ｜屋根《やね》。「｜家《いえ》」という ｜関数《かんすう》を ｜作《つく》って 3｜回《かい》 ｜呼《よ》ぶ）",
                    houseFn(), List.of("call"), ProgIR.home(), ProgIR.setVar("よこ", -5),
                    ProgIR.repeat(3, ProgIR.call("家"), ProgIR.changeVar("よこ", 5)))
                    .verify(Map.of("none", "prog:17:1", "count", "prog:17:3", "place", "prog:17:6", "material", "prog:17:1")));

    /* ========== レベル18：くりかえし × 変数 ×乱数 ========== */

    static final List<Task> LEVEL18 = List.of(
        new Task("prog:18:1", 18,
            "⛏ ｜掘《ほ》るための ｜土《つち》の かたまりを ｜作《つく》ろう（10 × 10 × 10）",
            ProgIR.program(ProgIR.home(), ProgIR.fill(0, 0, -1, 9, 9, -10, "DIRT")),
            List.of("fill"), List.of()),
        new Task("prog:18:2", 18,
            "⛏ ｜土《つち》の かたまりの ｜中《なか》を、｜階段《かいだん》じょうに ｜掘《ほ》り｜進《すす》もう",
            ProgIR.program(ProgIR.home(), ProgIR.fill(0, 0, -1, 9, 9, -10, "DIRT"),
                ProgIR.teleportTo(0, 9, -1, "north"),
                ProgIR.repeat(8, ProgIR.destroy("down"), ProgIR.move("down", 1),
                    ProgIR.destroy("forward"), ProgIR.move("forward", 1))),
            List.of("destroy"), List.of()),
        new Task("prog:18:3", 18,
            "🚶 ｜前《まえ》を 2｜回《かい》 ｜壊《こわ》して、｜土《つち》の ｜中《なか》を ｜人《ひと》が ｜通《とお》れる ｜広《ひろ》さに ｜掘《ほ》ろう",
            ProgIR.program(ProgIR.home(), ProgIR.fill(0, 0, -1, 9, 9, -10, "DIRT"),
                ProgIR.teleportTo(0, 9, -1, "north"),
                ProgIR.repeat(8, ProgIR.destroy("down"), ProgIR.move("down", 1),
                    ProgIR.destroy("forward"), ProgIR.destroy("up"), ProgIR.move("forward", 1))),
            List.of("destroy"), List.of()),
        new Task("prog:18:4", 18,
            "🎲 ランダムな ｜数字《すうじ》で、｜石炭《せきたん》｜鉱石《こうせき》を 10こ バラまこう",
            ProgIR.program(ProgIR.home(),
                ProgIR.setVar("たかさ", 0),
                ProgIR.setBlock(1, "COAL_ORE"),
                ProgIR.repeat(10,
                    randVar("たかさ", 0, 9),
                    ProgIR.placeAt(1, "たかさ", -5, "COAL_ORE"))),
            List.of("repeat"), List.of()),
        new Task("prog:18:5", 18,
            "💬 ランダムで ｜決《き》まった ｜数《かず》を メッセージで ｜送《おく》って、｜石炭《せきたん》｜鉱石《こうせき》を 10こ バラまこう",
            ProgIR.program(ProgIR.home(),
                ProgIR.setVar("たかさ", 0),
                ProgIR.setBlock(1, "COAL_ORE"),
                ProgIR.repeat(10,
                    randVar("たかさ", 0, 9),
                    ProgIR.cmd("say", "value", "たかさ"),
                    ProgIR.placeAt(1, "たかさ", -5, "COAL_ORE"))),
            List.of("repeat"), List.of()),
        new Task("prog:18:6", 18,
            "🎲🎲 ｜高《たか》さと ｜奥行《おくゆ》きの ｜両方《りょうほう》を ランダムに して、｜石炭《せきたん》｜鉱石《こうせき》を 10こ バラまこう",
            ProgIR.program(ProgIR.home(),
                ProgIR.setVar("たかさ", 0),
                ProgIR.setVar("はば", 0),
                ProgIR.setBlock(1, "COAL_ORE"),
                ProgIR.repeat(10,
                    randVar("たかさ", 0, 9),
                    randVar("はば", 1, 10),
                    ProgIR.placeAt(1, "たかさ", "0-はば", "COAL_ORE"))),
            List.of("repeat"), List.of()),
        new Task("prog:18:7", 18,
            "⛏ ｜上《うえ》の ほうに ｜鉄鉱石《てっこうせき》、｜下《した》の ほうに ｜石炭《せきたん》｜鉱石《こうせき》を バラまこう",
            ProgIR.program(ProgIR.home(),
                ProgIR.setVar("たかさ", 0),
                ProgIR.setVar("はば", 0),
                ProgIR.setBlock(1, "COAL_ORE"),
                ProgIR.setBlock(2, "IRON_ORE"),
                ProgIR.repeat(10, randVar("たかさ", 0, 4), randVar("はば", 1, 10),
                    ProgIR.placeAt(1, "たかさ", "0-はば", "COAL_ORE")),
                ProgIR.repeat(10, randVar("たかさ", 5, 9), randVar("はば", 1, 10),
                    ProgIR.placeAt(1, "たかさ", "0-はば", "IRON_ORE"))),
            List.of("repeat"), List.of()),
        Task.free("prog:18:8", 18,
            "🔵 ｜鉱石《こうせき》の ｜種類《しゅるい》や ｜数《かず》を ｜変《か》えて、｜自分《じぶん》の ｜鉱山《こうざん》に しよう "
                + "（💬 メッセージで ｜数《かず》を ｜見《み》ても いいです）"),
        new Task("prog:18:9", 18,
            "✅ たしかめ：ランダムな ｜高《たか》さに ｜石炭《せきたん》｜鉱石《こうせき》を 8こ、ランダムな ｜奥行《おくゆ》きに ｜鉄鉱石《てっこうせき》を 8こ バラまこう",
            ProgIR.program(ProgIR.home(),
                ProgIR.setVar("たかさ", 0),
                ProgIR.setVar("はば", 0),
                ProgIR.setBlock(1, "COAL_ORE"),
                ProgIR.setBlock(2, "IRON_ORE"),
                ProgIR.repeat(8, randVar("たかさ", 0, 9),
                    ProgIR.placeAt(0, "たかさ", -5, "COAL_ORE")),
                ProgIR.repeat(8, randVar("はば", 1, 10),
                    ProgIR.placeAt(4, 0, "0-はば", "IRON_ORE"))),
            List.of("repeat"), List.of())
            .verify(Map.of("none", "prog:18:7", "place", "prog:18:4",
                "count", "prog:18:4", "material", "prog:18:7")));

    /** 変数に rand(lo, hi) の値を入れるコマンドを作るヘルパ。 */
    private static ProgIR.Cmd randVar(String name, int lo, int hi) {
        return ProgIR.cmd("setVar", "name", name, "value", Map.of("rand", List.of(lo, hi)));
    }

    /* ========== レベル19：もし × 変数 ========== */

    static final List<Task> LEVEL19 = List.of(
        new Task("prog:19:1", 19,
            "🔍 ｜目《め》の｜前《まえ》が ｜石炭《せきたん》｜鉱石《こうせき》なら ｜壊《こわ》そう",
            ProgIR.program(ProgIR.home(), ProgIR.ifBlock("forward", "COAL_ORE", ProgIR.destroy("forward"))),
            List.of("if"), List.of())
            .withSetup(ProgIR.placeAt(0, 0, -1, "COAL_ORE")),
        new Task("prog:19:2", 19,
            "🔍 ｜右《みぎ》へ ｜動《うご》きながら、｜石炭《せきたん》｜鉱石《こうせき》だけ ｜壊《こわ》そう（6マス）",
            ProgIR.program(ProgIR.home(),
                ProgIR.repeat(6, ProgIR.ifBlock("forward", "COAL_ORE", ProgIR.destroy("forward")),
                    ProgIR.move("right", 1))),
            List.of("if", "repeat"), List.of())
            .withSetup(ProgIR.placeAt(0, 0, -1, "COAL_ORE"), ProgIR.placeAt(1, 0, -1, "STONE"),
                ProgIR.placeAt(2, 0, -1, "COAL_ORE"), ProgIR.placeAt(3, 0, -1, "STONE"),
                ProgIR.placeAt(4, 0, -1, "COAL_ORE"), ProgIR.placeAt(5, 0, -1, "STONE")),
        new Task("prog:19:3", 19,
            "🔢 ｜壁《かべ》を 1マスずつ ｜調《しら》べて、｜石炭《せきたん》｜鉱石《こうせき》が いくつ あるか ｜数《かぞ》え、その ｜数《かず》を ｜金《きん》の ブロックで ｜文字《もじ》に ｜描《か》こう",
            ProgIR.program(ProgIR.home(),
                ProgIR.setVar("かず", 0),
                ProgIR.repeat(6,
                    ProgIR.ifBlock("forward", "COAL_ORE", ProgIR.changeVar("かず", 1)),
                    ProgIR.move("right", 1)),
                ProgIR.printText("かず", "GOLD_BLOCK", 0, 2, -4)),
            List.of("if", "changeVar"), List.of())
            .withSetup(ProgIR.placeAt(0, 0, -1, "COAL_ORE"), ProgIR.placeAt(1, 0, -1, "STONE"),
                ProgIR.placeAt(2, 0, -1, "COAL_ORE"), ProgIR.placeAt(3, 0, -1, "STONE"),
                ProgIR.placeAt(4, 0, -1, "COAL_ORE"), ProgIR.placeAt(5, 0, -1, "STONE")),
        new Task("prog:19:4", 19,
            "⛏ ｜鉄鉱石《てっこうせき》を ｜見《み》つけたら ｜壊《こわ》そう（10マス）",
            ProgIR.program(ProgIR.home(),
                ProgIR.repeat(10, ProgIR.ifBlock("forward", "IRON_ORE", ProgIR.destroy("forward")),
                    ProgIR.move("right", 1))),
            List.of("if", "repeat"), List.of())
            .withSetup(oreWall()),
        new Task("prog:19:5", 19,
            "🔢 ｜鉄鉱石《てっこうせき》の ｜数《かず》を ｜数《かぞ》えながら ｜壊《こわ》そう",
            ProgIR.program(ProgIR.home(),
                ProgIR.setVar("かず", 0),
                ProgIR.repeat(10, ProgIR.ifBlock("forward", "IRON_ORE",
                    ProgIR.changeVar("かず", 1), ProgIR.destroy("forward")), ProgIR.move("right", 1))),
            List.of("if", "changeVar"), List.of())
            .withSetup(oreWall()),
        new Task("prog:19:6", 19,
            "🔠 ｜数《かぞ》えた ｜数《かず》を、｜金《きん》の ブロックで ｜文字《もじ》に ｜描《か》こう",
            ProgIR.program(ProgIR.home(),
                ProgIR.setVar("かず", 0),
                ProgIR.repeat(10, ProgIR.ifBlock("forward", "IRON_ORE",
                    ProgIR.changeVar("かず", 1), ProgIR.destroy("forward")), ProgIR.move("right", 1)),
                ProgIR.printText("かず", "GOLD_BLOCK", 0, 2, -4)),
            List.of("if", "changeVar"), List.of())
            .withSetup(oreWall()),
        new Task("prog:19:7", 19,
            "🔀 ｜鉄鉱石《てっこうせき》と ｜石炭《せきたん》｜鉱石《こうせき》を ｜分《わ》けて ｜数《かぞ》え、2つの ｜数《かず》を ｜金《きん》の ブロックで ｜描《か》こう",
            ProgIR.program(ProgIR.home(),
                ProgIR.setVar("かず", 0),
                ProgIR.setVar("ばんごう", 0),
                ProgIR.repeat(10,
                    ProgIR.ifBlockElse("forward", "IRON_ORE",
                        List.of(ProgIR.changeVar("かず", 1)),
                        List.of(ProgIR.ifBlock("forward", "COAL_ORE", ProgIR.changeVar("ばんごう", 1)))),
                    ProgIR.move("right", 1)),
                ProgIR.printText("かず", "GOLD_BLOCK", 0, 2, -4),
                ProgIR.printText("ばんごう", "GOLD_BLOCK", 6, 2, -4)),
            List.of("if", "changeVar"), List.of())
            .withSetup(oreWall()),
        Task.free("prog:19:8", 19,
            "🔵 ｜自分《じぶん》で ｜鉱石《こうせき》を ｜置《お》いてから、｜調《しら》べて ｜数《かぞ》える プログラムを ｜書《か》いてみよう"),
        new Task("prog:19:9", 19,
            "✅ たしかめ：｜目《め》の｜前《まえ》の ｜壁《かべ》を 8マス ｜調《しら》べて、｜鉄鉱石《てっこうせき》が いくつ あるか ｜数《かぞ》え、その ｜数《かず》を ｜金《きん》の ブロックで ｜文字《もじ》に ｜描《か》こう",
            ProgIR.program(ProgIR.home(),
                ProgIR.setVar("かず", 0),
                ProgIR.repeat(8, ProgIR.ifBlock("forward", "IRON_ORE", ProgIR.changeVar("かず", 1)),
                    ProgIR.move("right", 1)),
                ProgIR.printText("かず", "GOLD_BLOCK", 0, 2, -4)),
            List.of("if", "changeVar"), List.of())
            .withSetup(ProgIR.placeAt(0, 0, -1, "IRON_ORE"), ProgIR.placeAt(1, 0, -1, "STONE"),
                ProgIR.placeAt(2, 0, -1, "IRON_ORE"), ProgIR.placeAt(3, 0, -1, "COAL_ORE"),
                ProgIR.placeAt(4, 0, -1, "IRON_ORE"), ProgIR.placeAt(5, 0, -1, "STONE"),
                ProgIR.placeAt(6, 0, -1, "COAL_ORE"), ProgIR.placeAt(7, 0, -1, "IRON_ORE"))
            .verify(Map.of("none", "prog:19:1", "place", "prog:19:2", "count", "prog:19:3",
                "material", "prog:19:3")));

    /** 鉄鉱石・石炭鉱石・石を 10マスに ランダムで並べた壁を作るセットアップ。 */
    private static ProgIR.Cmd[] oreWall() {
        List<ProgIR.Cmd> v = new ArrayList<>();
        v.add(ProgIR.setVar("ばんごう", 0));
        for (int i = 0; i < 10; i++) {
            v.add(randVar("ばんごう", 0, 2));
            v.add(ProgIR.ifVar("ばんごう", "==", 0, ProgIR.placeAt(i, 0, -1, "IRON_ORE")));
            v.add(ProgIR.ifVar("ばんごう", "==", 1, ProgIR.placeAt(i, 0, -1, "COAL_ORE")));
            v.add(ProgIR.ifVar("ばんごう", "==", 2, ProgIR.placeAt(i, 0, -1, "STONE")));
        }
        return v.toArray(new ProgIR.Cmd[0]);
    }

    // ====================================================================
    // Lv20 — ブロックが置かれた時に反応して、作物や花を植える
    // ====================================================================

    // 色ごとに x=i*2 の列へ、z=-1〜-3 にコンクリートを置く花壇の下地。
    private static ProgIR.Cmd[] flowerBed(int colors) {
        List<ProgIR.Cmd> out = new ArrayList<>();
        String[] color = {"RED_CONCRETE", "WHITE_CONCRETE", "BLUE_CONCRETE"};
        for (int i = 0; i < colors; i++) for (int z = 1; z <= 3; z++)
            out.add(ProgIR.placeAt(i * 2, 0, -z, color[i]));
        return out.toArray(new ProgIR.Cmd[0]);
    }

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
        List<ProgIR.Cmd> v = new ArrayList<>();
        for (int x : new int[]{0, 4, 8}) for (int z : new int[]{-2, -6, -10})
            v.add(ProgIR.line(x, 0, z, x, 9, z, "IRON_BLOCK"));
        return v.toArray(new ProgIR.Cmd[0]);
    }
    // 高さ y で柱どうしを縦横につなぐ棒。
    private static ProgIR.Cmd[] gymBars(int y) {
        List<ProgIR.Cmd> v = new ArrayList<>();
        for (int z : new int[]{-2, -6, -10}) v.add(ProgIR.line(0, y, z, 8, y, z, "LIME_CONCRETE"));
        for (int x : new int[]{0, 4, 8}) v.add(ProgIR.line(x, y, -2, x, y, -10, "LIME_CONCRETE"));
        return v.toArray(new ProgIR.Cmd[0]);
    }
    // 中心 (0, -12) の四隅から、高さ 9 まで内側へすぼまるレンガの脚。
    private static ProgIR.Cmd[] eiffelLegsLow() {
        List<ProgIR.Cmd> out = new ArrayList<>();
        for (int sx : new int[]{-1, 1}) for (int sz : new int[]{-1, 1})
            out.add(ProgIR.line(sx * 8, 0, -12 + sz * 8, sx * 3, 9, -12 + sz * 3, "BRICKS"));
        return out.toArray(new ProgIR.Cmd[0]);
    }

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

    /** 高い位置の4本の脚（レンガ） */
    private static ProgIR.Cmd[] eiffelLegsHigh() {
        List<ProgIR.Cmd> v = new ArrayList<>();
        for (int sx : new int[]{-1, 1}) for (int sz : new int[]{-1, 1})
            v.add(ProgIR.line(sx * 3, 9, -12 + sz * 3, sx, 17, -12 + sz, "BRICKS"));
        return v.toArray(new ProgIR.Cmd[0]);
    }

    /** レベル22：観覧車と動物園 */
    static final List<Task> LEVEL22 = List.of(
        new Task("prog:22:1", 22,
            "\uD83C\uDFA1 ｜石《いし》で ｜観覧車《かんらんしゃ》の ｜足《あし》を 4｜本《ほん》 ｜立《た》てよう",
            ProgIR.program(seq(ProgIR.home(), ferrisLegs())), List.of("line"), List.of()),
        new Task("prog:22:2", 22,
            "⭕ ｜輪《わ》を ｜描《か》いて、スポークを 8｜本《ほん》 ｜渡《わた》そう",
            ProgIR.program(seq(ProgIR.home(), ferrisLegs(),
                ProgIR.circle(0, 12, FZ, 8, true, false, "IRON_BLOCK"), ferrisSpokes())),
            List.of("circle"), List.of()).carry(),
        new Task("prog:22:3", 22,
            "\uD83D\uDD01 「はんけい」を ｜減《へ》らしながら、｜輪《わ》を 3｜重《じゅう》に して ｜太《ふと》くしよう",
            ProgIR.program(seq(ProgIR.home(), ferrisLegs(), ProgIR.setVar("はんけい", 8),
                ProgIR.whileVar("はんけい", ">", 5,
                    ProgIR.circle(0, 12, FZ, "はんけい", true, false, "IRON_BLOCK"),
                    ProgIR.changeVar("はんけい", -1)), ferrisSpokes())),
            List.of("while", "circle"), List.of()).carry(),
        new Task("prog:22:4", 22,
            "✨ いちばん ｜外《そと》の ｜輪《わ》だけ ｜鉄《てつ》、｜中《なか》は ｜木《き》に して、｜夜《よる》に しよう",
            ProgIR.program(seq(ProgIR.home(), ferrisLegs(), ProgIR.setVar("はんけい", 8),
                ProgIR.whileVar("はんけい", ">", 5,
                    ProgIR.ifElse("はんけい", "==", 8,
                        List.of(ProgIR.circle(0, 12, FZ, "はんけい", true, false, "IRON_BLOCK")),
                        List.of(ProgIR.circle(0, 12, FZ, "はんけい", true, false, "OAK_PLANKS"))),
                    ProgIR.changeVar("はんけい", -1)),
                ferrisSpokes(), ferrisCars(), ProgIR.time("night"))),
            List.of("while", "if", "circle"), List.of()).carry(),
        Task.free("prog:22:5", 22,
            "\uD83C\uDFA1 ｜輪《わ》の ｜色《いろ》を ｜決《き》まりで ｜変《か》えて、｜自分《じぶん》の ｜観覧車《かんらんしゃ》に しよう "
                + "（1つおき・3つおき など ｜決《き》まりは ｜自由《じゆう》）").carry(),
        Task.fn("prog:22:6", 22,
            "\uD83C\uDFA1 この レベルで ｜作《つく》った ｜観覧車《かんらんしゃ》（｜石《いし》・｜鉄《てつ》・オークの｜板材《ばんざい》）を「｜関数《かんすう》」に して、｜囲《かこ》いの ｜奥《おく》に 1｜台《だい》 ｜建《た》てて、パンダを ｜入《い》れよう",
            parkFn(), List.of("call"),
            ProgIR.home(), ProgIR.call("囲い"), ProgIR.spawn(0, 0, 0, "PANDA"),
            ProgIR.setVar("よこ", 0), ProgIR.call("観覧車")).carry(),
        Task.fn("prog:22:7", 22,
            "\uD83C\uDFA1\uD83C\uDFA1\uD83C\uDFA1 くりかえしの ｜中《なか》で ｜呼《よ》んで、｜観覧車《かんらんしゃ》を 3｜台《だい》に しよう"
                + "（｜書《か》き｜直《なお》すのは ｜呼《よ》ぶ ｜所《ところ》だけ）",
            parkFn(), List.of("call"),
            ProgIR.home(), ProgIR.call("囲い"), ProgIR.spawn(0, 0, 0, "PANDA"),
            ProgIR.setVar("よこ", -20),
            ProgIR.repeat(3, ProgIR.call("観覧車"), ProgIR.changeVar("よこ", 20))).carry(),
        Task.fn("prog:22:8", 22,
            "\uD83D\uDC3C パンダ・オオカミ・ウシを ｜入《い》れて、｜昼《ひる》の ｜遊園地《ゆうえんち》＋｜動物園《どうぶつえん》を ｜完成《かんせい》させよう",
            parkFn(), List.of("call", "spawn"),
            ProgIR.home(), ProgIR.call("囲い"),
            ProgIR.setVar("よこ", -20), ProgIR.repeat(3, ProgIR.call("観覧車"), ProgIR.changeVar("よこ", 20)),
            ProgIR.spawn(0, 0, 0, "PANDA"), ProgIR.spawn(-8, 0, 0, "WOLF"), ProgIR.spawn(8, 0, 0, "COW"),
            ProgIR.time("day")).carry(),
        Task.free("prog:22:9", 22,
            "\uD83C\uDFAA\uD83E\uDD81 ｜観覧車《かんらんしゃ》と ｜囲《かこ》いを ｜使《つか》って、｜自分《じぶん》の ｜町《まち》を ｜作《つく》ろう "
                + "（｜道《みち》で つないだり、｜門《もん》を つけても いいです）").carry(),
        Task.fn("prog:22:10", 22,
            "✅ たしかめ：「｜柱《はしら》」の ｜関数《かんすう》を ｜作《つく》って、｜石《いし》の ｜柱《はしら》を 4｜本《ほん》 ｜立《た》てよう"
                + "（｜高《たか》さは 6・いちばん ｜上《うえ》だけ ｜光る石《ひかるいし》）。｜最後《さいご》に パンダを 1ぴき ｜出《だ》して ｜夜《よる》に しよう",
            pillarFn(), List.of("call", "spawn"),
            ProgIR.home(), ProgIR.setVar("よこ", -6),
            ProgIR.repeat(4, ProgIR.call("柱"), ProgIR.changeVar("よこ", 4)),
            ProgIR.spawn(0, 0, 0, "PANDA"), ProgIR.time("night"))
            .verify(Map.of("none", "prog:17:5", "place", "prog:17:6", "count", "prog:22:7",
                "material", "prog:15:3")));

    // ── 共通の定数 ──────────
    private static final String FENCE = "OAK_FENCE", GATE = "OAK_FENCE_GATE", SPRUCE = "SPRUCE_PLANKS", MOSSY = "MOSSY_STONE_BRICKS";
    private static final String SEED_P = "PUMPKIN_SEEDS", SEED_M = "MELON_SEEDS";
    private static final String BUCKET = "WATER_BUCKET", PUMPKIN = "PUMPKIN", MELON = "MELON";
    private static final String SOUL = "SOUL_SAND", DOOR = "OAK_DOOR", OBSI = "OBSIDIAN", FLINT = "FLINT_AND_STEEL";
    private static final String POPPY = "POPPY", DANDE = "DANDELION", DUST = "REDSTONE_WIRE", LEVER = "LEVER";
    private static final String LAMP = "REDSTONE_LAMP", REPEATER = "REPEATER", RTORCH = "REDSTONE_TORCH";
    private static final String PLATE = "OAK_PRESSURE_PLATE", SPLATE = "STONE_PRESSURE_PLATE", SENSOR = "DAYLIGHT_DETECTOR";
    private static final String OBSERVER = "OBSERVER", BUTTON = "OAK_BUTTON", NOTE = "NOTE_BLOCK", PISTON = "PISTON";
    private static final String STICKY = "STICKY_PISTON", DISPENSER = "DISPENSER", HOOK = "TRIPWIRE_HOOK", STRING = "STRING";
    private static final String BIRCH = "BIRCH_PLANKS", BLACKSTONE = "BLACKSTONE", BLACK = "BLACK_CONCRETE";
    private static final String FRAME = "ITEM_FRAME";

    /** 「柱」の関数：高さ6の石の柱（いちばん上だけ光る石） */
    private static Map<String, List<ProgIR.Cmd>> pillarFn() {
        return Map.of("柱", ProgIR.func(
            ProgIR.setVar("たかさ", 0),
            ProgIR.whileVar("たかさ", "<", 6,
                // 高さ5=いちばん上だけ光る石。変数による もし/でなければ
                ProgIR.ifElse("たかさ", "==", 5,
                    List.of(ProgIR.placeAt("よこ", "たかさ", -6, "SEA_LANTERN")),
                    List.of(ProgIR.placeAt("よこ", "たかさ", -6, "STONE"))),
                ProgIR.changeVar("たかさ", 1))));
    }

    private static ProgIR.Cmd[] ferrisLegs() {
        List<ProgIR.Cmd> v = new ArrayList<>();
        for (int sx : new int[]{-1, 1}) for (int sz : new int[]{-1, 1})
            v.add(ProgIR.line(sx * 7, 0, FZ + sz * 3, 0, 11, FZ, "STONE"));
        return v.toArray(new ProgIR.Cmd[0]);
    }

    private static ProgIR.Cmd[] ferrisSpokes() {
        List<ProgIR.Cmd> v = new ArrayList<>();
        int[][] dirs = {{0,1},{0,-1},{1,0},{-1,0},{1,1},{1,-1},{-1,1},{-1,-1}};
        for (int[] d : dirs) {
            int n = (d[0] != 0 && d[1] != 0) ? 5 : 7;
            v.add(ProgIR.line(0, 12, FZ, d[0] * n, 12 + d[1] * n, FZ, "OAK_PLANKS"));
        }
        return v.toArray(new ProgIR.Cmd[0]);
    }

    /** ゴンドラの位置（8か所）に光る石を置く */
    private static ProgIR.Cmd[] ferrisCars() {
        List<ProgIR.Cmd> v = new ArrayList<>();
        int[][] at = {{0,9},{0,-9},{9,0},{-9,0},{6,6},{6,-6},{-6,6},{-6,-6}};
        for (int[] p : at) v.add(ProgIR.placeAt(p[0], 12 + p[1], FZ, "SEA_LANTERN"));
        return v.toArray(new ProgIR.Cmd[0]);
    }

    /** 観覧車と囲いの関数をまとめる */
    private static Map<String, List<ProgIR.Cmd>> parkFn() {
        Map<String, List<ProgIR.Cmd>> m = new LinkedHashMap<>(ferrisFn());
        m.putAll(penFn());
        return m;
    }

    private static Map<String, List<ProgIR.Cmd>> ferrisFn() {
        List<ProgIR.Cmd> v = new ArrayList<>();
        for (int sx : new int[]{-1, 1}) for (int sz : new int[]{-1, 1})
            v.add(ProgIR.line(sx * 7 + "+よこ", 0, FZ + sz * 3, "よこ", 11, FZ, "STONE"));
        v.add(ProgIR.setVar("はんけい", 8));
        v.add(ProgIR.whileVar("はんけい", ">", 5,
            ProgIR.ifElse("はんけい", "==", 8,
                List.of(ProgIR.circle("よこ", 12, FZ, "はんけい", true, false, "IRON_BLOCK")),
                List.of(ProgIR.circle("よこ", 12, FZ, "はんけい", true, false, "OAK_PLANKS"))),
            ProgIR.changeVar("はんけい", -1)));
        int[][] dirs = {{0,1},{0,-1},{1,0},{-1,0},{1,1},{1,-1},{-1,1},{-1,-1}};
        for (int[] d : dirs) {
            int n = (d[0] != 0 && d[1] != 0) ? 5 : 7;
            v.add(ProgIR.line("よこ", 12, FZ, d[0] * n + "+よこ", 12 + d[1] * n, FZ, "OAK_PLANKS"));
        }
        return Map.of("観覧車", v);
    }

    /** 囲い（鉄格子の四辺） */
    private static Map<String, List<ProgIR.Cmd>> penFn() {
        return Map.of("囲い", ProgIR.func(
            ProgIR.fill(-30, 0, PEN_BACK, 30, 3, PEN_BACK, "IRON_BARS"),
            ProgIR.fill(-30, 0, PEN_FRONT, 30, 3, PEN_FRONT, "IRON_BARS"),
            ProgIR.fill(-30, 0, PEN_BACK, -30, 3, PEN_FRONT, "IRON_BARS"),
            ProgIR.fill(30, 0, PEN_BACK, 30, 3, PEN_FRONT, "IRON_BARS")));
    }

    /** 小さい観覧車の関数 */
    private static Map<String, List<ProgIR.Cmd>> smallFerrisFn() {
        return Map.of("観覧車", ProgIR.func(
            ProgIR.setVar("たかさ", 0),
            ProgIR.whileVar("たかさ", "<", 6,
                ProgIR.placeAt("よこ", "たかさ", -8, "STONE"),
                ProgIR.changeVar("たかさ", 1)),
            ProgIR.circle("よこ", 6, -8, 4, true, false, "IRON_BLOCK"),
            ProgIR.setVar("みぎ", "よこ"), ProgIR.setVar("ひだり", "よこ"),
            ProgIR.forRange("かず", 3,
                ProgIR.placeAt("よこ", "6+かず", -8, "OAK_PLANKS"),
                ProgIR.placeAt("よこ", "6-かず", -8, "OAK_PLANKS"),
                ProgIR.placeAt("みぎ", 6, -8, "OAK_PLANKS"),
                ProgIR.placeAt("ひだり", 6, -8, "OAK_PLANKS"),
                ProgIR.ifVar("かず", "==", 3,
                    ProgIR.placeAt("よこ", "6+かず", -8, "SEA_LANTERN"),
                    ProgIR.placeAt("よこ", "6-かず", -8, "SEA_LANTERN"),
                    ProgIR.placeAt("みぎ", 6, -8, "SEA_LANTERN"),
                    ProgIR.placeAt("ひだり", 6, -8, "SEA_LANTERN")),
                ProgIR.changeVar("みぎ", 1), ProgIR.changeVar("ひだり", -1))));
    }

    private static Map<String, List<ProgIR.Cmd>> smallParkFn() {
        Map<String, List<ProgIR.Cmd>> m = new LinkedHashMap<>(smallFerrisFn());
        m.putAll(penFn());
        return m;
    }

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
        return new ProgIR.Cmd[] {
            ProgIR.fill(x, y, z, x + 2, y + 2, z - 2, "OAK_PLANKS"),
            ProgIR.fill(x + 1, y, z - 1, x + 1, y + 1, z - 1, "air"),
            ProgIR.fill(x + 1, y, z, x + 1, y + 1, z, "air"),
            ProgIR.fill(x, y + 3, z, x + 2, y + 3, z - 2, "BRICKS")
        };
    }
    private static ProgIR.Cmd[] village() {
        return seq(villageHouse(2, -2), villageHouse(6, -2), villageHouse(4, -6));
    }
    private static ProgIR.Cmd[] highHouse(int h) {
        return new ProgIR.Cmd[] {
            ProgIR.fill(0, 0, -8, 6, h - 1, -14, "STONE"), // 台地
            ProgIR.fill(1, h, -10, 5, h + 2, -14, "OAK_PLANKS"), // 家の殻
            ProgIR.fill(2, h, -11, 4, h + 1, -13, "air"),        // 内部
            ProgIR.fill(3, h, -10, 3, h + 1, -10, "air"),        // 入口
            ProgIR.fill(1, h + 3, -10, 5, h + 3, -14, "BRICKS")
        };
    }
    private static ProgIR.Cmd[] cliff() {
        return new ProgIR.Cmd[] {
            ProgIR.fill(0, 0, -8, 6, 4, -14, "STONE"),
            ProgIR.fill(0, 5, -8, 6, 5, -14, "GRASS_BLOCK")
        };
    }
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
        for (int z : new int[] {-1, -3, -4, -6}) v.add(ProgIR.placeAt(1, 0, z, "PUMPKIN"));
        for (int z : new int[] {-2, -3, -5, -7}) v.add(ProgIR.placeAt(3, 0, z, "MELON"));
        return v.toArray(new ProgIR.Cmd[0]);
    }
    private static Map<String, List<ProgIR.Cmd>> houseWallFn() {
        return Map.of("壁", ProgIR.func(
            ProgIR.repeat(4,
                ProgIR.use(1), ProgIR.place("down"), ProgIR.move("forward", 1),
                ProgIR.use(2), ProgIR.repeat(5, ProgIR.place("down"), ProgIR.move("forward", 1)),
                ProgIR.turn("right"))));
    }
    private static Map<String, List<ProgIR.Cmd>> farmFn() {
        Map<String, List<ProgIR.Cmd>> m = new LinkedHashMap<>();
        m.put("畑", ProgIR.func(
            ProgIR.repeat(6, ProgIR.till("down"), ProgIR.place("down"), ProgIR.move("forward", 1)),
            ProgIR.till("down"), ProgIR.place("down"), ProgIR.move("back", 6)));
        m.put("水路", ProgIR.func(
            ProgIR.repeat(6, ProgIR.destroy("down"), ProgIR.place("down"), ProgIR.move("forward", 1)),
            ProgIR.destroy("down"), ProgIR.place("down"), ProgIR.move("back", 6)));
        return m;
    }

    // ====================================================================
    // Lv24 — 見つけるまで 掘って 数え、拾って 渡す／エレベーターと ネザーゲート
    // ====================================================================

    /**
     * Breaking a block drops it, collect picks the drops of one kind up, and dropAll hands over
     * everything picked up, so the tasks that hand items over are graded on the shape and then on
     * the items given. 24:3, 24:4 and 24:9 dig while stone is ahead and walk back by the count.
     */
    static final List<Task> LEVEL24 = List.of(
        new Task("prog:24:1", 24,
            "⛏ ｜目《め》の｜前《まえ》の ｜金鉱石《きんこうせき》を ｜壊《こわ》して ｜拾《ひろ》い、｜後《うし》ろを ｜向《む》いて ｜前《まえ》へ ｜落《お》として ｜渡《わた》そう",
            ProgIR.program(seq(ProgIR.home(), ProgIR.destroy("forward"), ProgIR.collect("GOLD_ORE"), handBack())),
            List.of("collect", "dropAll"), List.of())
            .withSetup(ProgIR.placeAt(0, 0, -1, "GOLD_ORE")),
        new Task("prog:24:2", 24,
            "🌼 ｜右《みぎ》へ 6マス ｜動《うご》きながら、｜目《め》の｜前《まえ》が タンポポの ときだけ ｜摘《つ》んで ｜拾《ひろ》い、まとめて ｜渡《わた》そう（ポピーは のこす）",
            ProgIR.program(seq(ProgIR.home(),
                ProgIR.repeat(6, ProgIR.ifBlock("forward", DANDE, ProgIR.destroy("forward")), ProgIR.move("right", 1)),
                ProgIR.collect(DANDE), handBack())),
            List.of("if", "collect", "dropAll"), List.of())
            .withSetup(flowerRow()),
        new Task("prog:24:3", 24,
            "🔍 ｜前《まえ》が ｜石《いし》の あいだ ｜掘《ほ》り｜進《すす》んで「かず」を ふやし、ダイヤモンド｜鉱石《こうせき》が ｜見《み》えたら ｜壊《こわ》して ｜拾《ひろ》おう。"
                + "「かず」を ｜言《い》って、その ｜数《かず》だけ ｜戻《もど》ってから ｜渡《わた》そう",
            ProgIR.program(seq(ProgIR.home(), digTo("DIAMOND_ORE"), ProgIR.cmd("say", "value", "かず"), ProgIR.move("back", "かず"), handBack())),
            List.of("while", "collect", "dropAll"), List.of())
            .withSetup(ProgIR.fill(-1, 0, -1, 1, 1, -8, S), ProgIR.placeAt(0, 0, -6, "DIAMOND_ORE")),
        new Task("prog:24:4", 24,
            "🪨 ｜掘《ほ》った ｜石《いし》も ｜拾《ひろ》って、ダイヤモンド｜鉱石《こうせき》と いっしょに ｜渡《わた》そう",
            ProgIR.program(seq(ProgIR.home(), digTo("DIAMOND_ORE"), ProgIR.collect(S), ProgIR.cmd("say", "value", "かず"),
                ProgIR.move("back", "かず"), handBack())),
            List.of("while", "collect", "dropAll"), List.of()).carry()
            .withSetup(ProgIR.fill(-1, 0, -1, 1, 1, -8, S), ProgIR.placeAt(0, 0, -6, "DIAMOND_ORE")),
        new Task("prog:24:5", 24,
            "🛗 エレベーター：ガラスの ｜塔《とう》（よこ3・おく3・たかさ7）の まん｜中《なか》を ｜空気《くうき》で くりぬき、"
                + "その ｜下《した》の ｜地面《じめん》を ソウルサンドに して、｜上《うえ》に ｜水《みず》を 6｜段《だん》 ｜入《い》れよう",
            ProgIR.program(seq(ProgIR.home(), lift())),
            List.of("fill", "placeAt"), List.of()),
        new Task("prog:24:6", 24,
            "🚪 ｜前《まえ》の ガラスに オークのドアを つけて、｜歩《ある》いて ｜乗《の》れる エレベーターに しよう（ドアは ｜上下《うえした》を べつに ｜置《お》く）",
            ProgIR.program(seq(ProgIR.home(), lift(),
                ProgIR.placeAt(0, 0, -2, "minecraft:" + DOOR.toLowerCase() + "[facing=north,half=lower]"),
                ProgIR.placeAt(0, 1, -2, "minecraft:" + DOOR.toLowerCase() + "[facing=north,half=upper]"))),
            List.of("fill", "placeAt"), List.of()).carry(),
        new Task("prog:24:7", 24,
            "🔥 ネザーゲート：｜黒曜石《こくようせき》で よこ4・たて5の ｜枠《わく》を ｜作《つく》って ｜中《なか》（2 × 3）を ｜空気《くうき》に し、"
                + "｜火打《ひう》ち｜石《いし》と｜打《う》ち｜金《がね》を ｜持《も》って、｜枠《わく》の ｜中《なか》へ「おく」で ｜火《ひ》を つけよう",
            ProgIR.program(ProgIR.home(), ProgIR.fill(-1, 0, -3, 2, 4, -3, OBSI), ProgIR.fill(0, 1, -3, 1, 3, -3, "air"),
                ProgIR.setBlock(1, FLINT), ProgIR.move("forward", 2), ProgIR.move("up", 1), ProgIR.place("forward")),
            List.of("fill", "place"), List.of()),
        Task.free("prog:24:8", 24,
            "🔵 ｜集《あつ》めて ｜渡《わた》す しかけ・エレベーター・ネザーゲートを ｜組《く》み｜合《あ》わせて、｜自分《じぶん》の ｜基地《きち》を ｜作《つく》ろう")
            .carry(),
        new Task("prog:24:9", 24,
            "✅ たしかめ：｜前《まえ》が ｜石《いし》の あいだ ｜掘《ほ》り｜進《すす》んで、｜鉄鉱石《てっこうせき》が ｜見《み》えたら ｜壊《こわ》して ｜拾《ひろ》い、"
                + "｜掘《ほ》った ｜数《かず》だけ ｜戻《もど》ってから ｜渡《わた》そう",
            ProgIR.program(seq(ProgIR.home(), digTo(IRONORE), ProgIR.move("back", "かず"), handBack())),
            List.of("while", "collect", "dropAll"), List.of())
            .withSetup(ProgIR.fill(-1, 0, -1, 1, 1, -7, S), ProgIR.placeAt(0, 0, -4, IRONORE))
            .verify(Map.of("none", "prog:24:1", "place", "prog:24:3", "count", "prog:24:3", "material", "prog:24:1")));

    /** 前が 石の あいだ 掘って 進み（「かず」で 数える）、見えた ore を 壊して 拾う。 */
    private static ProgIR.Cmd[] digTo(String ore) {
        return new ProgIR.Cmd[] {ProgIR.setVar("かず", 0),
            ProgIR.whileBlock("forward", S, ProgIR.destroy("forward"), ProgIR.move("forward", 1), ProgIR.changeVar("かず", 1)),
            ProgIR.destroy("forward"), ProgIR.collect(ore)};
    }

    /** ふりかえって、拾った ものを 前へ 落として 渡す。 */
    private static ProgIR.Cmd[] handBack() {
        return new ProgIR.Cmd[] {ProgIR.turn("right"), ProgIR.turn("right"), ProgIR.dropAll("forward")};
    }

    /** 地面から 1つずつ、ポピーと タンポポを 右へ ならべる（タンポポは 3つ）。 */
    private static ProgIR.Cmd[] flowerRow() {
        String[] row = {POPPY, DANDE, POPPY, DANDE, DANDE, POPPY};
        List<ProgIR.Cmd> v = new ArrayList<>();
        for (int i = 0; i < row.length; i++) v.add(ProgIR.placeAt(i, 0, -1, row[i]));
        return v.toArray(new ProgIR.Cmd[0]);
    }

    /** ガラスの 塔を くりぬき、下の 地面に ソウルサンド、その 上に 水（上の 1段は 出口）。 */
    private static ProgIR.Cmd[] lift() {
        return new ProgIR.Cmd[] {ProgIR.fill(-1, 0, -2, 1, 6, -4, G), ProgIR.fill(0, 0, -3, 0, 6, -3, "air"),
            ProgIR.placeAt(0, -1, -3, SOUL), ProgIR.fill(0, 0, -3, 0, 5, -3, WATER)};
    }

    static final List<Task> LEVEL25 = List.of(
            new Task("prog:25:1", 25,
                    "💡 ｜前《まえ》に5 ｜進《すす》んで、｜鉄《てつ》を ｜左《ひだり》へ 6つ ｜並《なら》べよう。その ｜上《うえ》に ｜左《ひだり》の ｜端《はし》から レッドストーンランプ・レッドストーンダスト 4つ・レバー を ｜置《お》いて、レバーを ｜引《ひ》いてみよう",
                    ProgIR.program(
                            seq(ProgIR.home(), ProgIR.setBlock(1, "IRON_BLOCK"), ProgIR.setBlock(2, "REDSTONE_LAMP"),
                                    ProgIR.setBlock(3, "REDSTONE_WIRE"), ProgIR.setBlock(4, "LEVER"), ProgIR.move("forward", 5),
                                    typeA(6, 4))),
                    List.of("repeat"), List.of()),

            new Task("prog:25:2", 25,
                    "🔁 ｜鉄《てつ》を 20 ｜並《なら》べて、｜遠《とお》くの レッドストーンランプを ｜灯《とも》そう：ランプ・レッドストーンダスト2つ・レッドストーンリピーター（ランプの ｜方《ほう》を ｜向《む》いて ｜置《お》く）・ダスト15・レバー の ｜順《じゅん》。ダストは 15マスまでしか とどかないよ",
                    ProgIR.program(
                            ProgIR.home(),
                            ProgIR.setBlock(1, "IRON_BLOCK"),
                            ProgIR.setBlock(2, "REDSTONE_LAMP"),
                            ProgIR.setBlock(3, "REDSTONE_WIRE"),
                            ProgIR.setBlock(4, "LEVER"),
                            ProgIR.setBlock(5, "REPEATER"),
                            ProgIR.move("forward", 5),
                            ProgIR.use(1),
                            ProgIR.repeat(20,
                                    ProgIR.place("forward"),
                                    ProgIR.move("left", 1)),
                            ProgIR.move("up", 1),
                            ProgIR.move("right", 2),
                            ProgIR.move("forward", 1),
                            ProgIR.turn("left"),
                            ProgIR.use(2),
                            ProgIR.place("forward"),
                            ProgIR.move("back", 1),
                            ProgIR.use(3),
                            ProgIR.repeat(2,
                                    ProgIR.place("forward"),
                                    ProgIR.move("back", 1)),
                            ProgIR.use(5),
                            ProgIR.place("forward"),
                            ProgIR.move("back", 1),
                            ProgIR.use(3),
                            ProgIR.repeat(15,
                                    ProgIR.place("forward"),
                                    ProgIR.move("back", 1)),
                            ProgIR.use(4),
                            ProgIR.place("forward")),
                    List.of("repeat"), List.of()),

            Task.fn("prog:25:3", 25,
                    "🧩 「ランプ」「ダスト」「レバー」｜関数《かんすう》（どれも ｜前《まえ》に ｜鉄《てつ》、その ｜上《うえ》に ｜部品《ぶひん》）を ｜作《つく》って、1つの "
                            + "レバーで 3つの レッドストーンランプを ｜灯《とも》そう（レッドストーンダストで ｜枝分《えだわ》かれ）",
                    circuitFn(),
                    List.of("call"),
                    ProgIR.home(),
                    ProgIR.setBlock(1, "IRON_BLOCK"),
                    ProgIR.setBlock(2, "REDSTONE_LAMP"),
                    ProgIR.setBlock(3, "REDSTONE_WIRE"),
                    ProgIR.setBlock(4, "LEVER"),
                    ProgIR.move("forward", 5),
                    ProgIR.repeat(3,
                            ProgIR.call("ランプ"),
                            ProgIR.move("back", 1),
                            ProgIR.repeat(2, ProgIR.call("ダスト"), ProgIR.move("back", 1)),
                            ProgIR.move("right", 2),
                            ProgIR.move("forward", 3)),
                    ProgIR.move("back", 2),
                    ProgIR.move("left", 3),
                    ProgIR.call("ダスト"),
                    ProgIR.move("left", 2),
                    ProgIR.call("ダスト"),
                    ProgIR.move("back", 1),
                    ProgIR.move("right", 1),
                    ProgIR.repeat(2, ProgIR.call("ダスト"), ProgIR.move("back", 1)),
                    ProgIR.call("レバー")),

            new Task("prog:25:4", 25,
                    "⬆️ レッドストーンダストで ｜上《うえ》の ランプへ：｜前《まえ》に5・｜上《うえ》に2 で レッドストーンランプを ｜前《まえ》へ、"
                            + "1つ ｜下《お》りて ｜石《いし》を ｜前《まえ》へ。｜下《した》へ ｜石《いし》 → ｜下《した》へ ダスト、｜後《うし》ろへ1 で ダストを ｜下《した》へ、"
                            + "もう1つ ｜後《うし》ろで レバーを ｜下《した》へ。レバーを ｜引《ひ》いてみよう",
                    ProgIR.program(
                            ProgIR.home(),
                            ProgIR.setBlock(1, "STONE"),
                            ProgIR.setBlock(2, "REDSTONE_LAMP"),
                            ProgIR.setBlock(3, "REDSTONE_WIRE"),
                            ProgIR.setBlock(4, "LEVER"),

                            ProgIR.move("forward", 5),
                            ProgIR.move("up", 2),
                            ProgIR.use(2), // ランプ
                            ProgIR.place("forward"),
                            ProgIR.move("down", 1),
                            ProgIR.use(1), // 石
                            ProgIR.place("forward"),
                            ProgIR.place("down"),

                            ProgIR.use(3), // ダスト
                            ProgIR.place("down"),

                            ProgIR.move("back", 1),
                            ProgIR.place("down"),
                            ProgIR.move("back", 1),
                            ProgIR.use(4), // レバー
                            ProgIR.place("down")
                    ),
                    List.of(), List.of()),

            Task.free("prog:25:5", 25,
                    "🔬 ｜試《ため》してみよう：25-4 の ｜回路《かいろ》で レバーの ｜場所《ばしょ》を ｜変《か》えたり、ブロックを 1つ ｜足《た》したりして、ランプが つく／つかない を ｜調《しら》べよう")
                    .carry(),

            new Task("prog:25:6", 25,
                    "⬇️ ｜下《した》へも つたわる：｜前《まえ》に5・｜上《うえ》に1 で レッドストーンランプを ｜下《した》へ、｜後《うし》ろへ1ずつ レッドストーンダストを ｜下《した》へ 2つ。｜上《うえ》に1 で ランプを ｜下《した》へ、さらに ｜上《うえ》に1 で レバーを ｜下《した》へ。レバーを ｜引《ひ》くと ランプが 2つ つくでしょうか",
                    ProgIR.program(
                            ProgIR.home(),
                            ProgIR.setBlock(1, "REDSTONE_LAMP"),
                            ProgIR.setBlock(2, "REDSTONE_WIRE"),
                            ProgIR.setBlock(3, "LEVER"),
                            ProgIR.move("forward", 5),
                            ProgIR.move("up", 1),
                            ProgIR.use(1),
                            ProgIR.place("down"),
                            ProgIR.move("back", 1),
                            ProgIR.use(2),
                            ProgIR.place("down"),
                            ProgIR.move("back", 1),
                            ProgIR.place("down"),
                            ProgIR.move("up", 1),
                            ProgIR.use(1),
                            ProgIR.place("down"),
                            ProgIR.move("up", 1),
                            ProgIR.use(3),
                            ProgIR.place("down")),
                    List.of(), List.of()),

            new Task("prog:25:7", 25,
                    "🗼 レッドストーントーチで ｜上《うえ》へ：レバー・レッドストーンダスト2つ のあと、レッドストーンランプと レッドストーントーチを ｜交互《こうご》に"
                            + " 3｜段《だん》ずつ ｜積《つ》もう（｜前《まえ》に5・｜上《うえ》に1 で レバーを ｜下《した》へ、｜後《うし》ろへ1ずつ ダストを ｜下《した》へ 2つ、"
                            + "もう ｜後《うし》ろへ1 から ｜積《つ》む）。レバーを ｜引《ひ》くと どのランプが つくでしょうか",
                    ProgIR.program(
                            ProgIR.home(),
                            ProgIR.setBlock(1, "REDSTONE_LAMP"),
                            ProgIR.setBlock(2, "REDSTONE_WIRE"),
                            ProgIR.setBlock(3, "LEVER"),
                            ProgIR.setBlock(4, "REDSTONE_TORCH"),
                            ProgIR.move("forward", 5),
                            ProgIR.move("up", 1),
                            ProgIR.use(3), // レバー
                            ProgIR.place("down"),
                            ProgIR.move("back", 1),
                            ProgIR.use(2),
                            ProgIR.place("down"),
                            ProgIR.move("back", 1),
                            ProgIR.place("down"),
                            ProgIR.move("back", 1),
                            ProgIR.repeat(3,
                                    ProgIR.use(1), // ランプ
                                    ProgIR.place("down"),
                                    ProgIR.move("up", 1),
                                    ProgIR.use(4), // トーチ
                                    ProgIR.place("down"),
                                    ProgIR.move("up", 1))),
                    List.of("repeat"), List.of()),

            Task.free("prog:25:8", 25,
                    "🔵 レバーと ダストと ランプで、｜自分《じぶん》の ｜光《ひか》る ｜作品《さくひん》を ｜作《つく》ろう（｜看板《かんばん》・｜道《みち》の ｜明《あ》かり など）")
                    .carry(),

            new Task("prog:25:9", 25,
                    "✅ たしかめ：｜前《まえ》に3 ｜進《すす》んで ｜鉄《てつ》を ｜左《ひだり》へ 8つ ｜並《なら》べ、その ｜上《うえ》に ｜左《ひだり》の ｜端《はし》から レッドストーンランプ・レッドストーンダスト 6つ・レバー を ｜置《お》こう",
                    ProgIR.program(
                            seq(ProgIR.home(), ProgIR.setBlock(1, "IRON_BLOCK"), ProgIR.setBlock(2, "REDSTONE_LAMP"),
                                    ProgIR.setBlock(3, "REDSTONE_WIRE"), ProgIR.setBlock(4, "LEVER"), ProgIR.move("forward", 3),
                                    typeA(8, 6))),
                    List.of("repeat"), List.of())
                    .verify(Map.of("none", "prog:25:1", "place", "prog:25:1", "count", "prog:25:1", "material", "prog:25:1")));

    /**
     * 鉄を左へ n 個並べ、その上に右へ向かってランプとダスト dust 個を置く。
     */
    private static ProgIR.Cmd[] typeAPre(int n, int dust) {
        return new ProgIR.Cmd[]{
                ProgIR.use(1),
                ProgIR.repeat(n, ProgIR.place("forward"), ProgIR.move("left", 1)),
                ProgIR.move("up", 1), ProgIR.move("right", 1),
                ProgIR.use(2), ProgIR.place("forward"),    // ランプ
                ProgIR.move("right", 1),
                ProgIR.use(3),
                ProgIR.repeat(dust, ProgIR.place("forward"), ProgIR.move("right", 1))
        };
    }

    /** 左へ1・下へ1 動いて前へ部品 4 を置く */
    private static ProgIR.Cmd[] buttonTail() {
        return new ProgIR.Cmd[]{
                ProgIR.use(4), ProgIR.move("left", 1), ProgIR.move("down", 1), ProgIR.place("forward")
        };
    }

    // --- 補助 ---

    /** typeAPre のあと、ダストの先にレバーを置く */
    private static ProgIR.Cmd[] typeA(int n, int dust) {
        return seq(typeAPre(n, dust), ProgIR.use(4), ProgIR.place("forward"));
    }

    /** 「ランプ」「ダスト」「レバー」関数を作る（前に鉄、その上に部品） */
    private static Map<String, List<ProgIR.Cmd>> circuitFn() {
        Map<String, List<ProgIR.Cmd>> m = new LinkedHashMap<>();
        String[] names = {"ランプ", "ダスト", "レバー"};
        for (int i = 0; i < 3; i++) {
            m.put(names[i], ProgIR.func(
                    ProgIR.use(1),               // 鉄
                    ProgIR.place("forward"),
                    ProgIR.move("up", 1),
                    ProgIR.use(i + 2),           // ランプ/ダスト/レバー
                    ProgIR.place("forward"),
                    ProgIR.move("down", 1)));
        }
        return m;
    }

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
        return new ProgIR.Cmd[]{
                ProgIR.fill(-2, 0, -4, 2, 2, -8, "STONE"),                 // 石で 箱を つくる
                ProgIR.fill(-1, 0, -5, 1, 2, -7, "air"),                   // 中を くりぬく
                ProgIR.placeAt(0, 0, -4, "minecraft:iron_door[facing=south,hinge=left,half=lower]"),
                ProgIR.placeAt(0, 1, -4, "minecraft:iron_door[facing=south,hinge=left,half=upper]")};
    }

    /** 矢場の 関数：「ダスト」「壁」「的」。 */
    private static Map<String, List<ProgIR.Cmd>> archeryFn() {
        Map<String, List<ProgIR.Cmd>> m = new LinkedHashMap<>();
        m.put("ダスト", ProgIR.func(ProgIR.use(1), ProgIR.place("down"),
                ProgIR.use(2), ProgIR.place("down")));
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
        Map<String, List<ProgIR.Cmd>> m = new LinkedHashMap<>();
        m.put("ダスト", ProgIR.func(ProgIR.use(1),
                ProgIR.move("up", 1), ProgIR.place("down"),
                ProgIR.use(3), ProgIR.place("down")));
        m.put("発射台", ProgIR.func(ProgIR.use(2), ProgIR.place("forward"),
                ProgIR.move("up", 1), ProgIR.use(3), ProgIR.place("forward"),
                ProgIR.move("back", 1), ProgIR.move("down", 1), ProgIR.use(6),
                ProgIR.place("forward")));
        return m;
    }

    /** OR回路の 関数：「レバー」「ダスト」「ランプ」。 */
    private static Map<String, List<ProgIR.Cmd>> orFn() {
        Map<String, List<ProgIR.Cmd>> m = new LinkedHashMap<>();
        m.put("レバー", ProgIR.func(ProgIR.use(1), ProgIR.place("down"),
                ProgIR.move("up", 1), ProgIR.use(4), ProgIR.place("down")));          // 下=鉄、上=レバー
        m.put("ダスト", ProgIR.func(ProgIR.use(1), ProgIR.place("down"),
                ProgIR.use(3), ProgIR.place("down")));                                // 下=鉄+ダスト
        m.put("ランプ", ProgIR.func(ProgIR.use(1), ProgIR.place("down"),
                ProgIR.move("up", 1), ProgIR.use(2), ProgIR.place("down")));          // 下=鉄、上=ランプ
        return m;
    }

  // Named command sequences, keyed by name.
  private static Map<String, List<ProgIR.Cmd>> guardFn() {
    Map<String, List<ProgIR.Cmd>> m = new LinkedHashMap<>();
    m.put("感圧板", ProgIR.func(ProgIR.use(6), ProgIR.place("down"), ProgIR.move("back", 1), ProgIR.use(2), ProgIR.place("down")));
    m.put("センサー", ProgIR.func(ProgIR.use(7), ProgIR.place("down"), ProgIR.move("back", 1), ProgIR.use(2), ProgIR.place("down")));
    m.put("土台", ProgIR.func(ProgIR.use(1), ProgIR.repeat(3, ProgIR.place("down"), ProgIR.move("right", 1)),
        ProgIR.move("up", 1), ProgIR.move("left", 1), ProgIR.use(4), ProgIR.place("down"),
        ProgIR.move("left", 2), ProgIR.place("down"), ProgIR.move("right", 1), ProgIR.use(2), ProgIR.place("down")));
    return m;
  }

  public static final List<Task> ALL = java.util.stream.Stream
      .of(LEVEL1, LEVEL2, LEVEL3, LEVEL4, LEVEL5, LEVEL6, LEVEL7,
          LEVEL8, LEVEL9, LEVEL10, LEVEL11, LEVEL12, LEVEL13, LEVEL14,
          LEVEL15, LEVEL16, LEVEL17, LEVEL18, LEVEL19, LEVEL20, LEVEL21,
          LEVEL22, LEVEL23, LEVEL24, LEVEL25, LEVEL26, LEVEL27, LEVEL28)
      .flatMap(l -> l.stream()).toList();

  public static final String[][] TOPICS = {
    {
      "｜順次処理《じゅんじしょり》",
      "｜命令《めいれい》を ｜上《うえ》から ｜順《じゅん》に 1つずつ ｜実行《じっこう》する（｜進《すす》む・｜向《む》きを ｜変《か》える）"
    },
    {
      "｜順次処理《じゅんじしょり》",
      "｜決《き》めた ｜順番《じゅんばん》どおりに ブロックを ｜置《お》く"
    },
    {
      "｜順次処理《じゅんじしょり》",
      "｜持《も》ち｜物《もの》を ｜持《も》ち｜替《か》えて、2｜種類《しゅるい》の ブロックを ｜使《つか》い｜分《わ》ける"
    },
    {
      "｜反復処理《はんぷくしょり》",
      "｜同《おな》じ ｜命令《めいれい》を くりかえして、プログラムを ｜短《みじか》く する"
    },
    {
      "｜反復処理《はんぷくしょり》",
      "くりかえしの ｜中《なか》で ｜向《む》きを ｜変《か》えて、｜四角《しかく》や ｜階段《かいだん》を ｜作《つく》る"
    },
    {
      "｜反復《はんぷく》の｜入《い》れ｜子《こ》",
      "くりかえしの ｜中《なか》に くりかえしを ｜入《い》れて、｜線《せん》から ｜面《めん》へ ｜広《ひろ》げる"
    },
    {
      "｜順次《じゅんじ》・｜反復《はんぷく》の｜応用《おうよう》",
      "｜壊《こわ》す ｜命令《めいれい》で ｜形《かたち》を ｜削《けず》る／2｜種類《しゅるい》を ｜交互《こうご》に ｜使《つか》う"
    },
    {
      "｜順次《じゅんじ》・｜反復《はんぷく》の｜応用《おうよう》",
      "レールを ｜真《ま》っ｜直《す》ぐ・｜曲《ま》げて・｜坂《さか》に ｜敷《し》く"
    },
    {
      "｜順次《じゅんじ》・｜反復《はんぷく》の｜応用《おうよう》",
      "｜土《つち》を ｜耕《たがや》して ｜種《たね》を ｜植《う》え、｜畑《はたけ》を ｜作《つく》る"
    },
    {
      "｜反復《はんぷく》（｜回数《かいすう》を｜使《つか》う）",
      "くりかえした ｜回数《かいすう》を ｜数《かず》として ｜使《つか》う"
    },
    {
      "｜座標《ざひょう》",
      "x・y・z の ｜数《かず》で ｜場所《ばしょ》を ｜決《き》めて ｜置《お》く"
    },
    {
      "｜座標《ざひょう》の｜応用《おうよう》",
      "｜座標《ざひょう》で ｜場所《ばしょ》を ｜決《き》めて ｜生《い》きものを ｜出《だ》す"
    },
    {
      "｜範囲指定《はんいしてい》",
      "2つの ｜角《かど》を ｜決《き》めて、まとめて ｜埋《う》める"
    },
    {
      "｜変数《へんすう》",
      "｜数《かず》に ｜名前《なまえ》を つけて、あとから ｜変《か》える"
    },
    {
      "｜条件分岐《じょうけんぶんき》",
      "「〜に なるまで」「もし 〜なら」で ｜動《うご》きを ｜変《か》える"
    },
    {
      "｜変数《へんすう》（2つ｜以上《いじょう》）",
      "2つの ｜数《かず》を ｜組《く》み｜合《あ》わせて ｜形《かたち》を ｜作《つく》る"
    },
    {
      "｜関数《かんすう》",
      "｜手順《てじゅん》に ｜名前《なまえ》を つけて まとめ、｜何度《なんど》も ｜呼《よ》び｜出《だ》す"
    },
    {
      "｜乱数《らんすう》",
      "｜毎回《まいかい》 ｜違《ちが》う ｜数《かず》（ランダム）を ｜使《つか》う"
    },
    {
      "｜条件分岐《じょうけんぶんき》（センサー）",
      "｜目《め》の｜前《まえ》を ｜調《しら》べて、その ｜結果《けっか》で ｜動《うご》きを ｜変《か》える"
    },
    {
      "イベント｜処理《しょり》",
      "「〜したとき」に ｜動《うご》く プログラムを ｜作《つく》る"
    },
    {
      "｜総《そう》まとめ①",
      "｜座標《ざひょう》・｜範囲指定《はんいしてい》・｜円《えん》を ｜使《つか》って ｜大《おお》きな ｜建物《たてもの》を ｜作《つく》る"
    },
    {
      "｜総《そう》まとめ②",
      "｜条件分岐《じょうけんぶんき》・｜関数《かんすう》・｜生《い》きものを ｜使《つか》って ｜遊園地《ゆうえんち》を ｜作《つく》る"
    },
    {
      "｜総《そう》まとめ③（｜村《むら》づくり）",
      "｜地形《ちけい》に ｜合《あ》わせて、｜柵《さく》・｜階段《かいだん》・｜家《いえ》・｜畑《はたけ》・レールを ｜作《つく》る"
    },
    {
      "｜総《そう》まとめ④（｜集《あつ》める・つなぐ）",
      "｜見《み》つけるまで ｜掘《ほ》って ｜数《かぞ》え、｜拾《ひろ》って ｜渡《わた》す／エレベーターや ネザーゲートを ｜作《つく》る"
    },
    {
      "レッドストーン｜回路《かいろ》",
      "レバー・ダスト・ランプを つないで、｜動力《どうりょく》が ｜横《よこ》・｜上《うえ》・｜下《した》へ どう つたわるかを ｜確《たし》かめる"
    },
    {
      "｜入力装置《にゅうりょくそうち》",
      "｜感圧板《かんあつばん》・センサー・ボタンなど、｜回路《かいろ》を ｜動《うご》かす きっかけを ｜取《と》りかえる"
    },
    {
      "｜出力装置《しゅつりょくそうち》と しかけ",
      "ディスペンサー・ドア・ランプを ｜動《うご》かして、｜自動販売機《じどうはんばいき》や アーチェリー｜場《じょう》を ｜作《つく》る"
    },
    {
      "｜論理回路《ろんりかいろ》",
      "NOT・OR・AND を ｜組《く》み｜合《あ》わせて、｜自動《じどう》ドアや ｜防犯《ぼうはん》ランプを ｜作《つく》る"
    }
  };

  static Task byId(String id) { return ALL.stream().filter(t -> t.id().equals(id)).findFirst().orElse(null); }

  static Task at(int i) { return (i < 0 || i >= ALL.size()) ? null : ALL.get(i); }

  static int indexOf(String id) {
    for (int i = 0; i < ALL.size(); i++) if (ALL.get(i).id().equals(id)) return i;
    return 0;
  }

  /** 同じレベルの一つ前の問題（無ければ null） */
  public static Task prev(Task t) {
    if (t == null) return null;
    int i = indexOf(t.id());
    if (i > 0 && ALL.get(i).id().equals(t.id())) {
      Task p = ALL.get(i - 1);
      return p.level() == t.level() ? p : null;
    }
    return null;
  }
}
