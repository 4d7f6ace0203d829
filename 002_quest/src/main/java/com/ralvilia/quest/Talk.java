package com.ralvilia.quest;

import java.util.List;

/** Conversation quests: scripted dialogues the player answers in English. A {@link Script} is a chain of
 *  {@link Turn}s; {@link #check} grades each answer against its turn. */
public final class Talk {
    private Talk() {}

    /** One line of a dialogue: the speaker's {@code ask} with its Japanese {@code askJa}, a Japanese {@code task} hint,
     *  the answer {@code kind} ({@code phrase}, {@code do}, {@code many}, {@code want} or {@code world}, optionally with a
     *  {@code :} suffix), {@code need} (the accepted phrases or verbs, {@code |}-separated), the {@code model} answer and
     *  the speaker's {@code reply}. */
    public record Turn(String ask, String askJa, String task, String kind, String need, String model, String reply) {}

    /** One quest: its key, icon, English and Japanese title and speaker, level and turns. */
    public record Script(String key, String icon, String title, String titleJa, String speaker, String speakerJa, int level,
                         List<Turn> turns) {}

    /**
     * Every script has six turns. Only want turns have a null need. check and said split need for
     * every other kind, so any new phrase, many or do turn must set it.
     */
    public static final List<Script> SCRIPTS = List.of(
        new Script("shop", "🧺", "The traveling merchant", "たびの ｜商人《しょうにん》が やって きて、ほしい ものを くれる", "Trader", "たびの ｜商人《しょうにん》", 5, List.of(
            new Turn("Hello! How are you?", "こんにちは！ 元気ですか？", "いまの ｜気持《きも》ちを ｜英語《えいご》で（happy・sleepy・sad…）", "do", "emote", "I'm happy.", "Good! What would you like?"),
            new Turn("Good! What would you like?", "いいですね！ なにが ほしいですか？", "「ケーキが ほしいです」と ｜英語《えいご》で ｜答《こた》えよう", "want", null, "I'd like a cake.", "Sure! Anything else?"),
            new Turn("Sure! Anything else?", "はい！ ほかには いりますか？", "かず＋ほしい ものを ｜英語《えいご》で（three apples・two cakes…）", "many", "food|item", "Three apples, please.", "Here you are!"),
            new Turn("Here you are!", "はい、どうぞ！", "もらったら 言う ことばが あります", "phrase", "thank", "Thank you.", "You bought a lot! Do you like shopping?"),
            new Turn("You bought a lot! Do you like shopping?", "たくさん 買いましたね！ 買いものは 好きですか？", "「はい」か「いいえ」を ｜英語《えいご》で（どちらでも いいです）", "phrase", "yes|no", "Yes, I do.", "Me too! See you!"),
            new Turn("Me too! See you!", "わたしも です！ またね！", "わかれの あいさつを ｜英語《えいご》で", "phrase", "see you|bye|goodbye", "See you!", "Bye!"))),

        new Script("weather", "\u2600\ufe0f", "How's the weather?", "｜天気《てんき》を ｜英語《えいご》で ｜答《こた》えると、｜空《そら》が ｜変《か》わる",
            "Farmer", "｜農家《のうか》の 人", 5, List.of(
            new Turn("Good morning! How are you?", "おはよう！ 元気ですか？", "いまの ｜気持《きも》ちを ｜英語《えいご》で（happy・sleepy・sad…）", "do", "emote", "I'm sleepy.", "Ha ha! How's the weather today?"),
            new Turn("How's the weather today?", "きょうの 天気は どうですか？", "sunny・rainy・night から えらんで ｜英語《えいご》で ｜答《こた》えよう", "do", "weather", "It's sunny.", "Nice! My plants need water. Can you make it rainy?"),
            new Turn("My plants need water. Can you make it rainy?", "作物に 水が いります。雨に できますか？", "｜天気《てんき》を rainy に かえて あげよう", "do", "weather", "It's rainy.", "Thank you! How many carrots do you want?"),
            new Turn("Thank you! How many carrots do you want?", "ありがとう！ にんじんは いくつ ほしいですか？", "かず＋ほしい ものを ｜英語《えいご》で（three carrots…）", "many", "food|item", "Three carrots, please.", "Here you are!"),
            new Turn("Here you are!", "はい、どうぞ！", "もらったら 言う ことばが あります", "phrase", "thank", "Thank you.", "Do you like carrots?"),
            new Turn("Do you like carrots?", "にんじんは 好きですか？", "「はい」か「いいえ」を ｜英語《えいご》で（どちらでも いいです）", "phrase", "yes|no", "Yes, I do.", "Good! See you!"))),

        new Script("like", "🐕", "What animal do you like?", "｜好《す》きな ｜動物《どうぶつ》を ｜答《こた》えると、その ｜動物《どうぶつ》が ｜来《く》る",
            "Kid", "｜町《まち》の ｜子《こ》", 5, List.of(
            new Turn("Hi! Do you like animals?", "やあ！ 動物は 好きですか？", "「はい」か「いいえ」を ｜英語《えいご》で（どちらでも いいです）", "phrase", "yes|no", "Yes, I do.", "Me too! What animal do you like?"),
            new Turn("What animal do you like?", "どんな 動物が 好きですか？", "｜好《す》きな ｜動物《どうぶつ》を ｜英語《えいご》で（dog・cat・sheep…）", "do", "spawn", "I like dogs.", "How cute! Can you call two more?"),
            new Turn("How cute! Can you call two more?", "かわいい！ もう2ひき 呼べますか？", "かず＋｜生《い》きもの を ｜英語《えいご》で（two dogs…）", "many", "spawn", "Two dogs.", "Wow! Is it happy?"),
            new Turn("Wow! Is it happy?", "わあ！ うれしそうですか？", "その ｜気持《きも》ちを ｜英語《えいご》で（happy・sleepy…）", "do", "emote", "It's happy.", "Great! Can it jump?"),
            new Turn("Great! Can it jump?", "すごい！ ジャンプ できますか？", "「ジャンプ できます」を ｜英語《えいご》で", "do", "move", "Yes, it can jump.", "Amazing! Thank you."),
            new Turn("Amazing! Thank you.", "すばらしい！ ありがとう。", "「どういたしまして」を ｜英語《えいご》で", "phrase", "welcome|no problem", "You're welcome.", "See you!"))),

        new Script("town", "🧭", "Show me your town", "｜自分《じぶん》の ｜町《まち》を ｜英語《えいご》で ｜案内《あんない》する",
            "Traveler", "たびの ｜人《ひと》", 5, List.of(
            new Turn("Excuse me. How are you today?", "すみません。きょうは 元気ですか？", "いまの ｜気持《きも》ちを ｜英語《えいご》で", "do", "emote", "I'm happy.", "Good! I want to see your town. Where should we go?"),
            new Turn("I want to see your town. Where should we go?", "きみの 町が 見たいです。どこへ 行きましょうか？", "「〜へ ｜行《い》こう」と ｜英語《えいご》で（｜自分《じぶん》が ｜建《た》てた ものから えらぶ）", "do", "goto", "Let's go to the house.", "Wonderful! Where next?"),
            new Turn("Wonderful! Where next?", "すばらしい！ つぎは どこへ？", "べつの ｜建物《たてもの》へ ｜案内《あんない》しよう", "do", "goto", "Let's go to the tower.", "Nice town! How's the weather here?"),
            new Turn("Nice town! How's the weather here?", "いい町ですね！ ここの 天気は どうですか？", "｜天気《てんき》を ｜英語《えいご》で", "do", "weather", "It's sunny.", "Perfect! Thank you for the tour."),
            new Turn("Perfect! Thank you for the tour.", "完ぺきです！ 案内 ありがとう。", "「どういたしまして」を ｜英語《えいご》で", "phrase", "welcome|no problem", "You're welcome.", "Do you like your town?"),
            new Turn("Do you like your town?", "自分の 町は 好きですか？", "「はい」か「いいえ」を ｜英語《えいご》で（どちらでも いいです）", "phrase", "yes|no", "Yes, I do.", "Me too! See you!"))),

        new Script("hello", "🙂", "How are you?", "あいさつを して、いまの ｜気持《きも》ちを ｜伝《つた》える",
            "Neighbor", "となりの ｜人《ひと》", 5, List.of(
            new Turn("Hello! How are you?", "こんにちは！ 元気ですか？", "いまの ｜気持《きも》ちを ｜英語《えいご》で（happy・sleepy・sad・angry…）", "do", "emote", "I'm happy.", "I'm happy too! Look outside. How's the weather?"),
            new Turn("Look outside. How's the weather?", "外を 見て。天気は どうですか？", "｜天気《てんき》を ｜英語《えいご》で", "do", "weather", "It's sunny.", "Lovely day! Do you like sunny days?"),
            new Turn("Lovely day! Do you like sunny days?", "いい日ですね！ はれの日は 好きですか？", "「はい」か「いいえ」を ｜英語《えいご》で（どちらでも いいです）", "phrase", "yes|no", "Yes, I do.", "Me too! Are you hungry? What would you like?"),
            new Turn("Are you hungry? What would you like?", "おなかは すきましたか？ なにが ほしいですか？", "ほしい ものを ｜英語《えいご》で ｜答《こた》えよう", "want", null, "I'd like some bread.", "Here you are!"),
            new Turn("Here you are!", "はい、どうぞ！", "もらったら 言う ことばが あります", "phrase", "thank", "Thank you.", "You're welcome. See you tomorrow!"),
            new Turn("You're welcome. See you tomorrow!", "どういたしまして。また あした！", "わかれの あいさつを ｜英語《えいご》で", "phrase", "see you|bye|goodbye", "See you!", "Bye!"))),

        new Script("can", "🏃", "Can your pet do it?", "｜生《い》きものが できる ことを ｜伝《つた》える",
            "Kid", "｜町《まち》の ｜子《こ》", 5, List.of(
            new Turn("Hi! How are you?", "やあ！ 元気ですか？", "いまの ｜気持《きも》ちを ｜英語《えいご》で", "do", "emote", "I'm happy.", "Good! Do you have a pet? What is it?"),
            new Turn("Do you have a pet? What is it?", "ペットは いますか？ なんですか？", "｜好《す》きな ｜生《い》きものを ｜英語《えいご》で（dog・cat・rabbit…）", "do", "spawn", "I have a dog.", "Cute! Can he jump?"),
            new Turn("Cute! Can he jump?", "かわいい！ ジャンプ できますか？", "「かれは ジャンプ できます」を ｜英語《えいご》で", "do", "move", "Yes, he can jump.", "Wow! Can he come here?"),
            new Turn("Wow! Can he come here?", "すごい！ こっちへ 来られますか？", "「かれは 来られます」を ｜英語《えいご》で（come）", "do", "move", "Yes, he can come.", "Good boy! Is he happy?"),
            new Turn("Good boy! Is he happy?", "いい子ですね！ うれしそうですか？", "その ｜気持《きも》ちを ｜英語《えいご》で", "do", "emote", "He is happy.", "Lovely! Thank you for showing me."),
            new Turn("Lovely! Thank you for showing me.", "すてき！ 見せて くれて ありがとう。", "「どういたしまして」を ｜英語《えいご》で", "phrase", "welcome|no problem", "You're welcome.", "See you!"))),

        new Script("birthday", "🎁", "Happy birthday!", "たん｜生《じょう》｜日《び》に ほしい ものを ｜伝《つた》える",
            "Friend", "｜友《とも》だち", 5, List.of(
            new Turn("Happy birthday! How are you today?", "お誕生日 おめでとう！ きょうは どんな 気分ですか？", "いまの ｜気持《きも》ちを ｜英語《えいご》で", "do", "emote", "I'm happy.", "Great! What do you want for your birthday?"),
            new Turn("What do you want for your birthday?", "たん生日に なにが ほしいですか？", "ほしい ｜道具《どうぐ》を ｜英語《えいご》で（sword・book・boat・compass…）", "do", "item|food", "I want a sword.", "Here you are! Anything else?"),
            new Turn("Here you are! Anything else?", "はい、どうぞ！ ほかには？", "かず＋ほしい ものを ｜英語《えいご》で（two books…）", "many", "item|food", "Two books, please.", "OK! Here you are."),
            new Turn("OK! Here you are.", "はい！ どうぞ。", "もらったら 言う ことばが あります", "phrase", "thank", "Thank you!", "You're welcome. Let's have a party! How's the weather?"),
            new Turn("Let's have a party! How's the weather?", "パーティーを しよう！ 天気は どうですか？", "｜天気《てんき》を ｜英語《えいご》で（sunny だと いいですね）", "do", "weather", "It's sunny.", "Perfect for a party!"),
            new Turn("Perfect for a party! Are you happy?", "パーティーに ぴったり！ うれしいですか？", "「はい」か「いいえ」を ｜英語《えいご》で（どちらでも いいです）", "phrase", "yes|no", "Yes, I am.", "Happy birthday again! See you!"))),

        new Script("build", "🏠", "What should we build?", "｜町《まち》に ｜作《つく》る ものを ｜決《き》めて、｜色《いろ》も ぬる",
            "Builder", "｜大工《だいく》さん", 6, List.of(
            new Turn("Our town needs something. What should we build?", "この町には なにか 足りません。なにを 作りましょうか？", "｜作《つく》りたい ものを ｜英語《えいご》で（school・park・tower・bakery…）", "do", "build", "Let's build a school.", "Nice! What color do you like?"),
            new Turn("Nice! What color do you like?", "いいですね！ どんな 色が 好きですか？", "｜好《す》きな ｜色《いろ》を ｜英語《えいご》で（red・blue・green・yellow・white）", "do", "modify", "I like blue.", "It looks great!"),
            new Turn("It looks great! Thank you.", "すてきに なりました！ ありがとう。", "「どういたしまして」を ｜英語《えいご》で", "phrase", "welcome|no problem", "You're welcome.", "Let's build one more. What next?"),
            new Turn("Let's build one more. What next?", "もう1つ 作りましょう。つぎは なに？", "べつの ｜建物《たてもの》を ｜英語《えいご》で（park・tower・bakery…）", "do", "build", "Let's build a park.", "Nice! Let's go and see it."),
            new Turn("Nice! Let's go and see it.", "いいですね！ 見に 行きましょう。", "「〜へ ｜行《い》こう」と ｜英語《えいご》で", "do", "goto", "Let's go to the park.", "What a nice town! Do you like it?"),
            new Turn("What a nice town! Do you like it?", "いい町ですね！ 気に入りましたか？", "「はい」か「いいえ」を ｜英語《えいご》で（どちらでも いいです）", "phrase", "yes|no", "Yes, I do.", "Me too! See you!"))),

        new Script("count", "🔢", "How many?", "かずを ｜英語《えいご》で ｜伝《つた》える",
            "Farmer", "｜牧場《ぼくじょう》の 人", 4, List.of(
            new Turn("I need animals. How many do you want?", "動物が いります。なんびき ほしいですか？", "かず＋｜生《い》きもの を ｜英語《えいご》で（three dogs・five sheep…）", "many", "spawn", "Three dogs.", "One, two, three! Thank you."),
            new Turn("One, two, three! Thank you. How many more do you want?", "1、2、3！ ありがとう。あと なんびき ほしいですか？", "もういちど かず＋｜生《い》きもの を ｜英語《えいご》で（べつの ｜数《かず》で）", "many", "spawn", "Two sheep.", "Here they come! Are they happy?"),
            new Turn("Here they come! Are they happy?", "来ましたよ！ うれしそうですか？", "その ｜気持《きも》ちを ｜英語《えいご》で", "do", "emote", "They are happy.", "Good! Can they jump?"),
            new Turn("Good! Can they jump?", "いいですね！ ジャンプ できますか？", "「ジャンプ できます」を ｜英語《えいご》で", "do", "move", "Yes, they can jump.", "Ha ha! Thank you for helping."),
            new Turn("Thank you for helping.", "手伝って くれて ありがとう。", "「どういたしまして」を ｜英語《えいご》で", "phrase", "welcome|no problem", "You're welcome.", "Do you like animals?"),
            new Turn("Do you like animals?", "動物は 好きですか？", "「はい」か「いいえ」を ｜英語《えいご》で（どちらでも いいです）", "phrase", "yes|no", "Yes, I do.", "Me too! See you!"))),

        new Script("farm", "🌾", "Come to my farm", "｜農場《のうじょう》を ｜見《み》て、かずを ｜英語《えいご》で ｜答《こた》える",
            "Keeper", "｜水《すい》そうの 人", 4, List.of(
            new Turn("I have a farm. Do you want to see it?", "農場が あるんだ。見に 行く？", "「はい、おねがいします」を ｜英語《えいご》で", "phrase:farm", "yes|please|sure|ok", "Yes, please.", "Here we are! Look at the fish tank."),
            new Turn("Look at the fish tank. How many fish are there?", "水そうを 見て。さかなは 何びき いますか？", "👀 ｜水《すい》そうを ｜数《かぞ》えて、かずを ｜英語《えいご》で", "world", "tank.fish", "One fish.", "That's right! How many eggs are there?"),
            new Turn("That's right! How many eggs are there?", "すごい！ たまごは いくつ ありますか？", "👀 たまごを ｜数《かぞ》えて、かずを ｜英語《えいご》で（0なら zero）", "world", "tank.eggs", "Zero.", "Right! Thank you for counting."),
            new Turn("Thank you for counting.", "数えて くれて ありがとう。", "「どういたしまして」を ｜英語《えいご》で", "phrase", "welcome|no problem", "You're welcome.", "How's the weather on the farm?"),
            new Turn("How's the weather on the farm?", "農場の 天気は どうですか？", "｜天気《てんき》を ｜英語《えいご》で", "do", "weather", "It's sunny.", "Good for the plants! Do you like fish?"),
            new Turn("Good for the plants! Do you like fish?", "作物に いいですね！ さかなは 好きですか？", "「はい」か「いいえ」を ｜英語《えいご》で（どちらでも いいです）", "phrase", "yes|no", "Yes, I do.", "Come again tomorrow! See you!")))
    );

    /** The quest with this key, or null. */
    public static Script script(String key) {
        // Keys are distinct, so the first match is the only one. A null or unknown key returns
        // null.
        for (Script s : SCRIPTS) if (s.key().equals(key)) return s;
        return null;
    }

    // Polite phrases a "want" answer must contain: POLITE from tier 2, POLITE3 from tier 3.
    private static final java.util.List<String> POLITE3 =
        java.util.List.of("i'd like", "i would like", "id like", "can i have", "may i have", "could i have", "please");
    /**
     * The two lists differ: "i want" is accepted only here, and "could i have" appears only in
     * POLITE3. "id like" covers answers typed without the apostrophe.
     */
    private static final java.util.List<String> POLITE = java.util.List.of("i'd like", "i would like", "id like", "can i have", "may i have", "i want", "please");
    // Trailing words skipped when picking the noun out of a model answer.
    private static final java.util.Set<String> TAIL = java.util.Set.of("please", "thanks", "thank", "you");

    /** The vocabulary words a turn can use, gathered from {@link Parser}'s and {@link Foods}' lists by the turn's
     *  {@code kind} and {@code need}. A phrase turn has none. */
    public static java.util.List<String> aids(Turn t) {
        if (t == null) return java.util.List.of();
        // The ':' suffix is dropped here as well. A null need, as on want turns, is treated as
        // empty.
        String kind = t.kind().split(":")[0];
        String need = t.need() == null ? "" : t.need();
        java.util.LinkedHashSet<String> out = new java.util.LinkedHashSet<>();
        // LinkedHashSet keeps first-insertion order and drops repeats, so number words come first
        // and appear only once.
        if ("many".equals(kind) || "world".equals(kind)) out.addAll(Parser.numbers());
        // At this point out is still empty, because phrase is neither many nor world.
        if ("phrase".equals(kind)) return new java.util.ArrayList<>(out);
        boolean wanting = "want".equals(kind);
        // need is tested by substring, so "food|item" pulls in both lists. want turns get foods
        // and items even though their need is null.
        if (wanting || need.contains("food")) for (var f : Foods.ALL) out.add(f.key());
        if (wanting || need.contains("item")) out.addAll(Parser.items());
        // goto turns are offered the same building words as build turns.
        if (need.contains("build") || need.contains("goto")) out.addAll(Parser.buildings());
        if (need.contains("modify")) out.addAll(Parser.colors());
        // A world need such as "tank.fish" matches none of these tests, so such turns get number
        // words only.
        if (need.contains("spawn")) out.addAll(Parser.characters());
        if (need.contains("emote")) out.addAll(Parser.emotions());
        if (need.contains("weather")) out.addAll(Parser.weathers());
        if (need.contains("move")) out.addAll(Parser.moves());
        return new java.util.ArrayList<>(out);
    }

    /** Every aid word across a script's turns, without duplicates. */
    public static java.util.List<String> vocab(Script s) {
        java.util.LinkedHashSet<String> out = new java.util.LinkedHashSet<>();
        // A null script yields an empty list.
        if (s != null) for (var t : s.turns()) out.addAll(aids(t));
        return new java.util.ArrayList<>(out);
    }

    /** The {@link #aids} words that occur in the player's {@code text}, in {@code aids} order: multi-word entries must
     *  appear whole, single words may also carry an {@code s} or {@code es} plural. */
    public static java.util.List<String> said(Turn t, String text) {
        if (t == null || text == null) return java.util.List.of();
        // This step drops apostrophes and digits and collapses spaces, then pads both ends so
        // every word has a space on each side. For example, "Two Dogs!" becomes " two dogs ", so
        // an aid word dog matches through the " dogs " form.
        String low = " " + text.toLowerCase().replaceAll("[^a-z ]", " ").replaceAll("\\s+", " ") + " ";
        java.util.List<String> out = new java.util.ArrayList<>();
        for (String w : aids(t)) {
            // Multi-word entries get no plural forms; they must match exactly as listed.
            if (w.contains(" ")) { if (low.contains(" " + w + " ")) out.add(w); continue; }
            if (low.contains(" " + w + " ") || low.contains(" " + w + "s ") || low.contains(" " + w + "es "))
                out.add(w);
        }
        return out;
    }

    /** Whether the turn makes the world act ({@code do}, {@code many} or {@code want}) rather than only being
     *  answered in words. */
    public static boolean movesWorld(Turn t) {
        // t must be non-null. phrase and world turns return false, and "phrase:farm" counts as
        // phrase.
        String k = t.kind().split(":")[0];
        return "do".equals(k) || "many".equals(k) || "want".equals(k);
    }

    /** Capitalize a word for the start of a teacher line. */
    private static String cap(String w) { return w == null || w.isEmpty() ? w : Character.toUpperCase(w.charAt(0)) + w.substring(1); }

    /**
     * Grade {@code text} against {@code t}, using the parsed action {@code a}. Returns null when the answer is
     * accepted, otherwise a line to suggest: the turn's {@link Turn#model} or, for a {@code many} turn, a corrected
     * short answer. For the remaining ({@code want}) turns {@code tier} sets how much politeness is required:
     * none at 1 or below, any {@code POLITE} phrase at 2, a {@code POLITE3} phrase at 3 and above.
     */
    public static String check(Turn t, int tier, String text, Parser.Action a) {
        // Apostrophes are kept so the POLITE phrases such as "i'd like" can still match. A null
        // text becomes empty and is refused by every kind.
        String s = text == null ? "" : text.toLowerCase().replaceAll("[^a-z' ]", " ").trim();
        // A ':' suffix is ignored for grading, so "phrase:farm" is graded as a plain phrase.
        String kind = t.kind().split(":")[0];
        if ("phrase".equals(kind)) {
            // A need word counts wherever it appears in the cleaned text, including inside a
            // longer word. The parsed action is never consulted for phrase turns.
            for (String want : t.need().split("\\|")) if (s.contains(want)) return null; // said it → accept
            return t.model(); // a phrase turn demands its own words; anything else fails.
        }
        if ("many".equals(kind)) {
            // From here on a must be non-null. Its verb has to equal one '|'-separated alternative
            // exactly, e.g. need "food|item" accepts verb food or item.
            boolean named = false; for (String want : t.need().split("\\|")) if (want.equals(a.verb())) named = true;
            // Digits were turned into spaces at the top, so only spelled-out numbers count here.
            boolean hasNum = false; for (String w : s.split(" ")) if (Parser.isNumberWord(w)) hasNum = true;
            if (named && hasNum) return null;       // count + named thing → accept
            // otherwise suggest a line built from the model's count and noun
            String[] mw = t.model().replaceAll("[.,!?]", " ").trim().split("\\s+");
            // Worked example: the model "Three apples, please." splits to [Three, apples, please].
            // The trailing "please" is in TAIL, so last stops at 1. That makes noun "apples" and
            // num "Three". The last > 0 guard keeps a one-word model like "Zero." usable, with
            // noun and num both set to that word.
            int last = mw.length - 1; while (last > 0 && TAIL.contains(mw[last].toLowerCase())) last--;
            String noun = mw[last], num = mw[0];
            // The count was spoken but the thing did not match the need. The suggestion pairs the
            // player's parsed count with the model's noun, e.g. "Five apples."
            if (hasNum && !named) return cap(Parser.numberWord(a.count())) + " " + noun + "."; // count only
            // The thing matched but no number word was found. The suggestion keeps the model's
            // count and pluralizes the parsed character by appending "s", e.g. "Three cats." When
            // a.character() is null, the model line is used instead.
            if (named && !hasNum && a.character() != null) return num + " " + a.character() + "s."; // thing only (use its word)
            return t.model();
        }
        if ("do".equals(kind)) {
            // A do turn depends only on the parsed verb; the wording of the text is not checked.
            for (String want : t.need().split("\\|")) if (want.equals(a.verb())) return null;
            return t.model();
        }
        // remaining kinds: a food or item must be named; tier decides how much politeness is required.
        boolean named = "food".equals(a.verb()) || "item".equals(a.verb());
        if (!named) return t.model();
        // Tier 1 or below needs no politeness at all.
        if (tier <= 1) return null;                  // lowest tier: naming it is enough
        // Tier 3 and above skip this POLITE check and are graded against POLITE3 below.
        // Matching is by substring, so "please" anywhere passes both lists.
        boolean polite = POLITE.stream().anyMatch(s::contains);
        if (!polite && tier < 3) return t.model();
        // At tier 3 and above the text needs a POLITE3 phrase.
        if (tier >= 3) { for (String ok : POLITE3) if (s.contains(ok)) return null; return t.model(); }
        // Only tier 2 reaches this line, where any POLITE phrase is enough.
        return null;
    }
}
