/*
 * Builds a fixed, ordered list of English-practice scenes and offers two queries over it. Each
 * scene pairs a Japanese guide line with a target phrase and a Goal that says which action
 * completes it. The static initializer calls ep to set the current level, episode and title, then
 * calls add once per scene, so each scene takes the values from the last ep call. Once the list is
 * frozen, it derives a number-word table and an id-to-words map from Parser. taskEn turns a scene
 * into English text scaled to its level, and matches checks a resolved Parser.Action against a
 * Goal.
 */
package com.ralvilia.quest;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public final class Quests {

    /**
     * One flat record serves every goal kind: kind selects which fields matches reads, and the
     * rest stay null, false or zero. structure also carries the character for spawn, the weather
     * kind, the food, the item and the goto place, and count is how many to build or collect,
     * where 0 means any number.
     */
    public record Goal(String kind, String structure, String color, String size, String part, String shape,
            boolean bigger, boolean taller, boolean longer, boolean flag, int count, String emotion, String move) {}
    /**
     * level, ep and title are copied from the ep call in force when the scene was added; en is the
     * fixed English text that taskEn returns for goals it does not compose.
     */
    public record Scene(int level, int ep, String title, String guide, String en, String ja, Goal goal) {}

    // ---- Goal constructors ----
    // build/modify of an exact structure/color; part mods take a color or a shape to aim at.
    private static Goal b(String structure, String color) {
        // A null color accepts any color, as in b("house", null).
        return new Goal("build", structure, color, null, null, null, false, false, false, false, 0, null, null);
    }
    // build N of a kind, any color
    private static Goal bn(String structure, int n) {
        return new Goal("build", structure, null, null, null, null, false, false, false, false, n, null, null);
    }
    /**
     * A null part, color or shape leaves that attribute unchecked, and each true boolean requires
     * the same flag on the action; deflated is stored in the flag field, which the "red flag"
     * scene sets.
     */
    private static Goal m(String part, String color, String shape, boolean bigger, boolean taller, boolean longer, boolean deflated) {
        return new Goal("modify", null, color, null, part, shape, bigger, taller, longer, deflated, 0, null, null);
    }

    private static Goal w(String kind) {      return new Goal("weather", kind, null, null, null, null, false, false, false, false, 0, null, null); }
    private static Goal fd(String food) {     return new Goal("food", food, null, null, null, null, false, false, false, false, 0, null, null); }
    private static Goal it(String item) {     return new Goal("item", item, null, null, null, null, false, false, false, false, 0, null, null); }
    private static Goal sp(String ch) {       return new Goal("spawn", ch, null, null, null, null, false, false, false, false, 0, null, null); }
    private static Goal em(String emote) {    return new Goal("emote", null, null, null, null, null, false, false, false, false, 0, emote, null); }
    private static Goal mv(String movement) { return new Goal("move", null, null, null, null, null, false, false, false, false, 0, null, movement); }
    private static Goal gt(String place) {    return new Goal("goto", place, null, null, null, null, false, false, false, false, 0, null, null); }
    /**
     * Leaving structure null means no particular building or weather is required.
     */
    private static Goal bAny() {              return new Goal("build", null, null, null, null, null, false, false, false, false, 0, null, null); }
    private static Goal wAny() {              return new Goal("weather", null, null, null, null, null, false, false, false, false, 0, null, null); }
    private static Goal any() {               return new Goal("any", null, null, null, null, null, false, false, false, false, 0, null, null); }
    /**
     * discover and collect carry no target; collect keeps its number in count.
     */
    private static Goal discover() {          return new Goal("discover", null, null, null, null, null, false, false, false, false, 0, null, null); }
    private static Goal collect(int n) {      return new Goal("collect", null, null, null, null, null, false, false, false, false, n, null, null); }

    // ---- Scenes ----
    private static final List<Scene> LIST = new ArrayList<>();
    /**
     * Cursor state that ep writes and add reads while the static block runs; an add before any ep
     * would record level 0, episode 0 and a null title.
     */
    private static int curLv, curEp; private static String curTitle;

    /**
     * Unmodifiable view over LIST in insertion order, which is level then episode order.
     */
    public static final List<Scene> SCENES;

    /**
     * Number words indexed by value, so taskEn reads NUMW[count] directly; the array needs an
     * entry at every count a scene uses, up to 5 here.
     */
    private static final String[] NUMW;

    /**
     * Holds only ids whose unfolded form differs from the id, so enWords falls back to the id for
     * every other structure.
     */
    public static final Map<String, String> EN_WORDS;

    static {
        // Levels follow the grammar levels: 1-2 a word is enough, 3-4 an article, 5 a verb, 6 "to".
        ep(1, 1, "🏠 はじめての じゅもん");
        add("🎯 チャットに house と うとう！", "House", "｜家《いえ》", b("house", null));
        add("🎯 tree と うって、｜木《き》を ｜植《う》えよう！", "Tree", "｜木《き》", b("tree", null));
        add("🎯 ｜色《いろ》を ｜前《まえ》に つけよう（red house）", "Red house", "｜赤《あか》い ｜家《いえ》", b("house", "red"));
        add("🎯 blue tower と うとう！", "Blue tower", "｜青《あお》い ｜塔《とう》", b("tower", "blue"));
        ep(1, 2, "🐶 どうぶつと たべもの");
        add("🎯 dog と うって、いぬを よぼう！", "Dog", "｜犬《いぬ》", sp("dog"));
        add("🎯 cat と うとう！", "Cat", "｜猫《ねこ》", sp("cat"));
        add("🎯 apple と うって、りんごを もらおう！", "Apple", "りんご", fd("apple"));
        add("🎯 Buddy と よんで、あいぼうを よぼう！", "Buddy", "あいぼう", sp("buddy"));

        // bn goals need the exact count, so "two houses" is met only by an action with count 2.
        ep(2, 1, "🔢 かずの じゅもん");
        add("🎯 かずを つけよう（two houses）", "Two houses", "｜家《いえ》を 2つ", bn("house", 2));
        add("🎯 three trees と うとう！", "Three trees", "｜木《き》を 3｜本《ぼん》", bn("tree", 3));
        add("🎯 five flowers と うとう！", "Five flowers", "｜花《はな》を 5つ", bn("flower", 5));
        add("🎯 cake と うって、ケーキを もらおう！", "Cake", "ケーキ", fd("cake"));
        ep(2, 2, "☀️ てんきと きもち");
        add("🎯 rainy と うって、｜雨《あめ》を ふらせよう！", "Rainy", "｜雨《あめ》", w("rain"));
        add("🎯 sunny と うって、はれに しよう！", "Sunny", "はれ", w("clear"));
        add("🎯 happy と うって、きもちを ｜見《み》せよう！", "Happy", "うれしい", em("happy"));
        add("🎯 jump と うって、ジャンプ させよう！", "Jump!", "ジャンプ！", mv("jump"));

        ep(3, 1, "🏫 まちを つくろう");
        add("🎯 a を つけよう（a school）", "A school", "｜学校《がっこう》", b("school", null));
        add("🎯 ｜母音《ぼいん》の ｜前《まえ》は an（an orange house）", "An orange house", "オレンジの ｜家《いえ》", b("house", "orange"));
        add("🎯 a park と うとう！", "A park", "｜公園《こうえん》", b("park", null));
        add("🎯 a bakery と うとう！", "A bakery", "パンや", b("bakery", null));
        ep(3, 2, "🎁 ほしい もの");
        add("🎯 a sword と うって、けんを もらおう！", "A sword", "けん", it("sword"));
        add("🎯 an egg と うとう！", "An egg", "たまご", fd("egg"));
        add("🎯 a horse と うって、うまを よぼう！", "A horse", "｜馬《うま》", sp("horse"));
        add("🎯 すきな じゅもんを なんでも うとう！", "Anything!", "なんでも いいよ", any());

        ep(4, 1, "🎨 たてものを かえよう");
        add("🎯 a house と うとう！", "A house", "｜家《いえ》", b("house", null));
        // Requires the action's part to be "whole" and its color blue; shape and the size flags
        // are not checked.
        add("🎯 the house blue と うって、｜青《あお》に ぬろう！", "The house blue", "｜家《いえ》を ｜青《あお》に", m("whole", "blue", null, false, false, false, false));
        add("🎯 the house flat roof と うとう！", "The house flat roof", "やねを たいらに", m("roof", null, "flat", false, false, false, false));
        add("🎯 a tower と うとう！", "A tower", "｜塔《とう》", b("tower", null));
        // No part or structure is named, so any modify action with taller set meets this goal,
        // whichever building it targets.
        add("🎯 the tower taller と うとう！", "The tower taller", "｜塔《とう》を ｜高《たか》く", m(null, null, null, false, true, false, false));
        ep(4, 2, "🚩 まちを あるこう");
        // The last argument is true, so the action must set flag, and its color must also be red.
        add("🎯 the tower red flag と うって、はたを つけよう！", "The tower red flag", "｜塔《とう》に ｜赤《あか》い はた", m(null, "red", null, false, false, false, true));
        add("🎯 go to the tower と うって、｜行《い》って みよう！", "Go to the tower.", "｜塔《とう》へ ｜行《い》こう", gt("tower"));
        add("🔍 ｜花《はな》を 3つ あつめたら「できた」を おそう", "Three flowers", "｜花《はな》を 3つ あつめよう", collect(3));

        ep(5, 1, "🔨 どうしを つけよう");
        // Same goal as the level 1 "Red house", but at level 5 taskEn builds "red house", then "a
        // red house", then "build a red house", and returns "Build a red house".
        add("🎯 build を つけよう（build a red house）", "Build a red house", "｜赤《あか》い ｜家《いえ》", b("house", "red"));
        add("🎯 ｜木《き》は plant（plant three trees）", "Plant three trees", "｜木《き》を 3｜本《ぼん》", bn("tree", 3));
        add("🎯 make it rainy と うとう！", "Make it rainy.", "｜雨《あめ》に しよう", w("rain"));
        add("🎯 change the house green と うとう！", "Change the house green.", "｜家《いえ》を ｜緑《みどり》に かえよう", m("whole", "green", null, false, false, false, false));
        ep(5, 2, "🏰 おおきな まち");
        add("🎯 build a wall と うとう！", "Build a wall", "かべ", b("wall", null));
        add("🎯 make the wall longer と うとう！", "Make the wall longer.", "かべを ｜長《なが》く しよう", m(null, null, null, false, false, true, false));
        add("🎯 make the house bigger と うとう！", "Make the house bigger.", "｜家《いえ》を ｜大《おお》きく しよう", m(null, null, null, true, false, false, false));
        add("🎯 すきな ものを build で ｜作《つく》ろう！", "Build anything you like!", "すきな ものを ｜作《つく》ろう", bAny());

        ep(6, 1, "🌈 じゆうな まち");
        add("🎯 to を つけよう（change the house to yellow）", "Change the house to yellow.", "｜家《いえ》を ｜黄色《きいろ》に かえよう", m("whole", "yellow", null, false, false, false, false));
        add("🎯 make the roof blue と うとう！", "Make the roof blue.", "やねを ｜青《あお》に しよう", m("roof", "blue", null, false, false, false, false));
        // The id has no space; EN_WORDS records its spoken form for taskEn and enWords.
        add("🎯 build a police station と うとう！", "Build a police station", "けいさつしょ", b("policestation", null));
        add("🎯 let's go to the police station と うとう！", "Let's go to the police station.", "けいさつしょへ ｜行《い》こう", gt("policestation"));
        ep(6, 2, "🌟 まちの ぼうけん");
        add("🎯 make it ... で ｜天気《てんき》を かえよう！", "Change the weather!", "｜天気《てんき》を かえよう", wAny());
        add("🎯 Buddy, come here! と うとう！", "Buddy, come here!", "あいぼう、おいで！", mv("come"));
        add("🎯 I'm surprised. と うとう！", "I'm surprised.", "びっくりした！", em("surprised"));
        add("🔍 まちを たんけんして、｜見《み》つけたら「できた」を おそう", "Look around the town.", "まちを たんけんしよう", discover());

        // Frozen only after every add; LIST stays private and is not changed afterwards.
        SCENES = java.util.Collections.unmodifiableList(LIST);
        NUMW = Parser.numbers().toArray(new String[0]);
        // the spoken words of the structure ids the scenes name (policestation → police station)
        Map<String, String> words = new java.util.LinkedHashMap<>();
        // Emote, move and other goals with a null structure are skipped.
        for (Scene s : LIST) {
            String id = s.goal().structure();
            // A repeated id just writes the same value again.
            if (id != null && !Parser.unfold(id).equals(id)) words.put(id, Parser.unfold(id));
        }
        EN_WORDS = java.util.Collections.unmodifiableMap(words);
    }

    /**
     * Sets the cursor that each following add copies into its Scene.
     */
    private static void ep(int lv, int e, String title) { curLv = lv; curEp = e; curTitle = title; }

    private static void add(String guide, String en, String ja, Goal g) {
        LIST.add(new Scene(curLv, curEp, curTitle, guide, en, ja, g));
    }

    /**
     * Only static members; no instances.
     */
    private Quests() {}

    /* ---------- the plain-English word for a structure id, or the id itself ---------- */
    public static String enWords(String id) { return EN_WORDS.getOrDefault(id, id); }

    /** The English wording of a scene's task, scaled to the scene's level. */
    public static String taskEn(Scene s) {
        Goal g = s.goal();
        // Only build goals with a named structure get composed text; bAny and every other kind
        // return the fixed en string.
        if ("build".equals(g.kind()) && g.structure() != null) {
            // Trees and flowers take "plant" instead of "build" from level 5, matching the plant
            // verb that matches accepts for build goals.
            boolean plant = "tree".equals(g.structure()) || "flower".equals(g.structure());
            String p;
            // Counted form with no article: for bn("tree", 3) at level 5 this gives NUMW[3] + "
            // trees" with "plant " in front; the plural is made by appending "s".
            if (g.count() > 1) {
                p = NUMW[g.count()] + " " + enWords(g.structure()) + "s";
                if (s.level() >= 5) p = (plant ? "plant " : "build ") + p;
            } else {
                // White is left out of the wording, and a null color adds nothing.
                String col = (g.color() != null && !"white".equals(g.color())) ? g.color() + " " : "";
                p = col + enWords(g.structure());
                // From level 3 the article depends on the first letter of the phrase including its
                // color, so "orange house" becomes "an orange house" and "red house" becomes "a
                // red house".
                if (s.level() >= 3) p = ("aeiou".indexOf(p.charAt(0)) >= 0 ? "an " : "a ") + p;
                if (s.level() >= 5) p = (plant ? "plant " : "build ") + p;
            }
            // Capitalizes only the first character, so "a school" becomes "A school".
            return p.substring(0, 1).toUpperCase() + p.substring(1);
        }
        return s.en();
    }

    /** Does the player's resolved action satisfy this goal? */
    public static boolean matches(Goal g, Parser.Action a) {
        // Each kind first requires the matching verb on the action; after that, every null or
        // false goal field acts as a wildcard.
        return switch (g.kind()) {
            // Build goals accept either verb; a count of 0 or less skips the count check, so b
            // goals match any count but bn("house", 2) needs exactly 2.
            case "build" -> (("build".equals(a.verb()) || "plant".equals(a.verb()))
                    && (g.structure() == null || g.structure().equals(a.structure()))
                    && (g.color() == null || g.color().equals(a.color()))
                    && (g.count() <= 0 || a.count() == g.count()));
            // The character name sits in the goal's structure field and is compared with
            // a.character().
            case "spawn" -> "spawn".equals(a.verb()) && (g.structure() == null || g.structure().equals(a.character()));
            case "move" -> "move".equals(a.verb()) && (g.move() == null || g.move().equals(a.move()));
            case "weather" -> "weather".equals(a.verb()) && (g.structure() == null || g.structure().equals(a.structure()));
            case "food" -> "food".equals(a.verb()) && (g.structure() == null || g.structure().equals(a.structure()));
            case "emote" -> "emote".equals(a.verb()) && (g.emotion() == null || g.emotion().equals(a.emotion()));
            case "item" -> "item".equals(a.verb()) && (g.structure() == null || g.structure().equals(a.structure()));
            // The booleans work one way: an action that sets extra flags still matches, but each
            // flag the goal sets must be present.
            case "modify" -> ("modify".equals(a.verb())
                    && (g.part() == null || g.part().equals(a.part()))
                    && (g.color() == null || g.color().equals(a.color()))
                    && (g.shape() == null || g.shape().equals(a.shape()))
                    && (!g.bigger() || a.bigger()) && (!g.taller() || a.taller())
                    && (!g.longer() || a.longer()) && (!g.flag() || a.flag()));
            case "goto" -> "goto".equals(a.verb()) && (g.structure() == null || g.structure().equals(a.structure()));
            // Accepts every action, whatever its verb.
            case "any" -> true;
            // collect and discover goals land here, so no action ever satisfies them.
            default -> false;
        };
    }
}
