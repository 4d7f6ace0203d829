/*
 * Sorts English quiz items into themed units for tabs, using a fixed unit list that is indexed
 * into a key map and a word-to-unit map when the class loads. classify lowercases a phrase and
 * strips one leading verb and one article. It then looks up the whole phrase, applying the alias
 * table and -es/-s stripping, and otherwise falls back to the first word, sending color first
 * words to the color unit. items and shown run classify over EnQuiz.pool for a level: items keeps
 * one unit's questions, and shown keeps the units with enough questions.
 */
package com.ralvilia.quest;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * 単元タブ。英語の問題（{@link EnQuiz}）の語を {@link #classify(String)} で単元へ振り分け、
 * 問題数が足りる単元だけをタブに出す。
 */
public final class EnUnits {

  /** 語を単元の語へ置き換える表（milk→milk_bucket、fish→cod）。 */
  private static final Map<String, String> ALIAS = Map.of("milk", "milk_bucket", "fish", "cod");

  /** 単元をタブに出すのに必要な、そのレベルの問題数の下限。 */
  public static final int MIN_PER_LEVEL = 4;

  /**
   * One tab: key is what classify returns and unit() accepts, and words are the exact normalized
   * phrases that map to this unit.
   */
  public record Unit(String key, String name, String emoji, String grade, List<String> words) {
  }

  /**
   * Shorthand for the UNITS table; List.of makes each word list immutable and rejects null words.
   */
  private static Unit u(String key, String name, String emoji, String grade, String... words) {
    return new Unit(key, name, emoji, grade, List.of(words));
  }

  /** 単元の一覧（タブの並び順）。 */
  public static final List<Unit> UNITS = List.of(
      u("en-color", "｜色《いろ》", "🎨", "小3・4", "red", "blue", "green", "yellow", "pink", "purple", "brown", "black", "white"),
      u("en-num", "｜数《かず》", "🔢", "小3", "two", "three", "four", "five", "six", "seven", "eight", "nine", "ten", "one", "first", "second", "third", "eleven", "twelve", "thirteen", "fourteen", "fifteen", "sixteen", "seventeen", "eighteen", "nineteen", "twenty", "fourth", "fifth", "sixth", "seventh", "eighth", "ninth", "tenth", "hundred", "thousand"),
      u("en-animal", "｜動物《どうぶつ》", "🐾", "小3・6", "dog", "cat", "cow", "pig", "sheep", "horse", "bird", "rabbit", "monkey", "elephant", "panda"),
      u("en-food", "｜食《た》べ｜物《もの》", "🍎", "小3・5・6", "apple", "bread", "cake", "cookie", "egg", "milk_bucket", "cod", "rice", "pizza", "hamburger",
          "spaghetti", "salad", "soup"),
      u("en-place", "｜場所《ばしょ》・｜建物《たてもの》", "🏠", "小4・5",
          "house", "shop", "school", "park", "tower", "bridge", "castle", "station", "church", "hospital", "wall", "gate", "fence", "well", "fountain",
          "road", "farm", "lamp", "bench", "statue", "supermarket", "restaurant", "library", "museum", "zoo", "hotel", "bank", "bakery", "bookstore",
          "temple", "shrine", "garden", "stadium", "gym", "playground", "pool", "swing", "slide", "sandbox", "windmill", "lighthouse",
          "rainbow", "mailbox", "clock", "sign", "barn", "greenhouse", "airport", "port", "factory",
          "police station", "fire station", "pharmacy", "apartment", "gas station"),
      u("en-nature", "｜自然《しぜん》", "🌳", "小3・4", "tree", "flower", "pond", "hill", "sea", "mountain"),
      u("en-feel", "｜気持《きも》ち", "😊", "小3・4", "happy", "sad", "angry", "sleepy", "surprised", "fine", "hungry", "tired"),
      u("en-weather", "｜天気《てんき》", "☀️", "小4", "sunny", "rainy", "night", "day", "cloudy", "snowy", "hot", "cold"),
      u("en-greet", "あいさつ", "👋", "小3", "hello", "goodbye", "thank you", "good morning", "good night", "nice to meet you"),
      u("en-body", "｜体《からだ》", "🧍", "小3・4", "head", "face", "eye", "ear", "nose", "mouth", "hand"),
      u("en-shape", "｜形《かたち》", "🔺", "小3", "circle", "triangle", "square", "star", "heart", "rectangle"),
      u("en-fruit", "｜果物《くだもの》", "🍓", "小3", "banana", "orange", "grape", "peach", "strawberry", "lemon", "pineapple"),
      u("en-vegetable", "｜野菜《やさい》", "🥕", "小3・4", "carrot", "tomato", "potato", "onion", "cucumber", "cabbage", "corn", "green pepper", "pumpkin",
          "eggplant", "mushroom", "lettuce", "spinach"),
      u("en-day", "｜曜日《ようび》", "📅", "小4", "monday", "tuesday", "wednesday", "thursday", "friday", "saturday", "sunday"),
      u("en-stationery", "｜文房具《ぶんぼうぐ》", "✏️", "小4", "pencil", "eraser", "ruler", "pen", "notebook", "crayon", "glue", "scissors"),
      u("en-subject", "｜教科《きょうか》", "📚", "小5", "math", "science", "music", "english", "japanese", "p.e.", "social studies", "arts and crafts",
          "home economics", "calligraphy", "moral education"),
      u("en-can", "できること", "🏃", "小5", "run", "swim", "sing", "dance", "cook", "skate"),
      u("en-month", "｜月《つき》", "🗓️", "小5", "january", "february", "march", "april", "may", "june", "july", "august", "september", "october", "november",
          "december"),
      u("en-family", "｜家族《かぞく》", "👪", "小5", "mother", "father", "brother", "sister", "grandmother", "grandfather"),
      u("en-sport", "スポーツ", "⚽", "小5", "soccer", "baseball", "basketball", "tennis", "swimming", "dodgeball"),
      u("en-daily", "｜日課《にっか》", "🌅", "小5", "get up", "wash my face", "eat breakfast", "go to school", "do my homework", "take a bath", "go to bed"),
      u("en-job", "｜仕事《しごと》・｜夢《ゆめ》", "👩‍🏫", "小6", "teacher", "doctor", "vet", "nurse", "chef", "farmer", "singer", "pilot", "soccer player",
          "police officer"),
      u("en-country", "｜国《くに》", "🌏", "小6", "japan", "america", "australia", "china", "korea", "india", "italy", "brazil"),
      u("en-room", "｜教室《きょうしつ》", "🏫", "小4", "classroom", "music room", "science room", "arts and crafts room", "cooking room", "computer room", "nurse's office", "teachers' office", "entrance", "restroom"),
      u("en-clothes", "｜服《ふく》", "👕", "小4", "t-shirt", "cap", "hat", "shoes", "socks", "jacket", "skirt", "pants", "sweater", "gloves"),
      u("en-time", "｜時《じ》こく", "⏰", "小4", "breakfast time", "lunch time", "dinner time", "snack time", "homework time", "bath time", "bed time", "tv time",
          "study time", "dream time"),
      u("en-direction", "｜道《みち》あんない", "🧭", "小5", "go straight", "turn right", "turn left", "stop", "on your right", "on your left"),
      u("en-season", "｜季節《きせつ》・｜行事《ぎょうじ》", "🌸", "小5", "spring", "summer", "fall", "winter", "new year's day", "doll festival", "star festival",
          "summer festival", "fireworks", "snow festival"),
      u("en-schoolevent", "｜学校行事《がっこうぎょうじ》", "🎒", "小6", "sports day", "school trip", "music festival", "swimming meet", "entrance ceremony",
          "graduation ceremony", "field trip", "drama festival", "volunteer day"),
      u("en-sea", "｜海《うみ》の ｜生《い》きもの", "🐢", "小6", "sea turtle", "penguin", "dolphin", "whale", "shark", "jellyfish", "octopus", "crab", "seal",
          "starfish"),
      u("en-club", "｜部活《ぶかつ》", "🎽", "小6", "soccer team", "baseball team", "basketball team", "tennis team", "volleyball team", "brass band", "art club",
          "science club", "drama club", "english club"));

  /**
   * Key to unit for unit(); every key in UNITS is distinct, so no entry is overwritten.
   */
  private static final Map<String, Unit> BY_KEY = new LinkedHashMap<>();

  /**
   * Normalized word to unit key, the only table lookup() searches.
   */
  private static final Map<String, String> WORD_TO_KEY = new LinkedHashMap<>();

  static {
    // This block must stay after UNITS and both maps, because static initializers run in textual
    // order. putIfAbsent means a word listed in two units would belong to the earlier one in tab
    // order.
    for (Unit x : UNITS) {
      BY_KEY.put(x.key(), x);
      for (String w : x.words()) {
        WORD_TO_KEY.putIfAbsent(w, x.key());
      }
    }
  }
  /** 先頭の語が色なら色の単元へ（"red apple" →色）。 */
  private static final Set<String> COLOR_HEAD = Set.of("red", "blue", "green", "yellow", "pink", "purple", "brown", "black", "white", "orange");

  /**
   * Returns the shared immutable list in tab order, whether or not a unit has enough questions.
   */
  public static List<Unit> units() {
    return UNITS;
  }

  /**
   * A null or unknown key gives null, which items() uses to return an empty list.
   */
  public static Unit unit(String key) {
    return key == null ? null : BY_KEY.get(key);
  }

  /** 小文字化し、先頭の動詞（build/plant/spawn）と冠詞（a/an/some）を1つずつ外す。 */
  private static String norm(String en) {
    // Lowercasing with Locale.ROOT keeps results independent of the device locale, since every
    // table word is plain lowercase.
    String s = en.toLowerCase(Locale.ROOT).trim();
    // Only the first matching verb is removed, before articles, so "build a house" becomes "a
    // house" and then "house".
    for (String p : new String[] { "build ", "plant ", "spawn " })
      if (s.startsWith(p)) {
        s = s.substring(p.length());
        break;
      }
    // Only one article is stripped: "some a cake" becomes "a cake" and finds no unit.
    for (String p : new String[] { "a ", "an ", "some " })
      if (s.startsWith(p)) {
        s = s.substring(p.length());
        break;
      }
    return s.trim();
  }

  /** 語1つを単元キーへ（別名変換＋複数形 -es/-s）。無ければnull。 */
  private static String lookup(String w) {
    // An empty phrase, for example one that was only "a ", matches nothing.
    if (w == null || w.isEmpty()) {
      return null;
    }
    // The alias applies to the exact word before plural stripping: "milk" becomes "milk_bucket"
    // and resolves to en-food.
    String a = ALIAS.getOrDefault(w, w);
    String k = WORD_TO_KEY.get(a);
    if (k != null) {
      return k;
    }
    // The -es case is tried first: "peaches" finds "peach". "apples" yields "appl", which is not
    // present, so it falls through to the -s case and finds "apple".
    if (a.endsWith("es") && WORD_TO_KEY.containsKey(a.substring(0, a.length() - 2))) {
      return WORD_TO_KEY.get(a.substring(0, a.length() - 2));
    }
    if (a.endsWith("s") && WORD_TO_KEY.containsKey(a.substring(0, a.length() - 1))) {
      return WORD_TO_KEY.get(a.substring(0, a.length() - 1));
    }
    return null;
  }

  /** 英語の語句の単元キー（無ければnull）。全体で引けなければ先頭の語で引く。 */
  public static String classify(String en) {
    if (en == null) {
      return null;
    }
    // Null is handled above because norm would fail on it.
    String s = norm(en);
    String k = lookup(s);
    if (k != null) {
      return k;
    }
    // Fallback on the first word only, after the whole phrase failed; a single word that failed
    // has nothing left to try.
    int sp = s.indexOf(' ');
    if (sp < 0)
      return null;
    String head = s.substring(0, sp);
    // This check runs before lookup(head), so "orange juice" becomes en-color even though "orange"
    // alone is en-fruit. "green pepper" matches the whole phrase above and stays en-vegetable.
    if (COLOR_HEAD.contains(head)) {
      return "en-color";
    }
    return lookup(head);
  }

  /**
   * レベル0の問題池の語（正規化済）とその先頭の語を集める。別名の置換先も含む。
   */
  public static Set<String> reachableWords() {
    // The result keeps pool order via LinkedHashSet and drops duplicates.
    Set<String> out = new LinkedHashSet<>();
    for (EnQuiz.Item it : EnQuiz.pool(0, true)) {
      // Words are kept as norm leaves them, without the -es/-s stripping that lookup applies.
      String s = norm(it.en());
      addBoth(out, s);
      int sp = s.indexOf(' ');
      // norm trims, so a space can't be at index 0; a phrase without spaces adds no separate first
      // word.
      if (sp > 0) {
        addBoth(out, s.substring(0, sp));
      }
    }
    return out;
  }

  /** 語と別名の置換先（milk→milk_bucket）の両方を加える。 */
  private static void addBoth(Set<String> out, String w) {
    // Adding both the word and its alias target lets a pool word like "milk" also appear as the
    // table word "milk_bucket"; the set absorbs repeats.
    out.add(w);
    out.add(ALIAS.getOrDefault(w, w));
    for (Map.Entry<String, String> e : ALIAS.entrySet())
      if (e.getKey().equals(w)) {
        out.add(e.getValue());
      }
  }

  /** そのレベルの問題のうち、単元に分類されるもの。 */
  public static List<EnQuiz.Item> items(String key, int level) {
    List<EnQuiz.Item> out = new ArrayList<>();
    // An unknown or null key returns before key.equals, so the loop below never runs with a null
    // key.
    if (unit(key) == null)
      return out;
    for (EnQuiz.Item it : EnQuiz.pool(level, true)) {
      // Each item is classified on its own, so the result keeps the pool's order and counts match
      // what shown() tallies.
      if (key.equals(classify(it.en()))) {
        out.add(it);
      }
    }
    return out;
  }

  /** そのレベルで問題が MIN_PER_LEVEL 問以上ある単元を、タブの順に返す。 */
  public static List<Unit> shown(int level) {
    // Counts questions per unit key in one pass over the level's pool; unclassified items are
    // skipped.
    Map<String, Integer> n = new LinkedHashMap<>();
    for (EnQuiz.Item it : EnQuiz.pool(level, true)) {
      String k = classify(it.en());
      if (k != null) {
        n.merge(k, 1, Integer::sum);
      }
    }
    List<Unit> out = new ArrayList<>();
    // Iterating UNITS rather than the count map gives tab order. Example: a unit with 3 questions
    // at this level is left out, while one with 4 is shown.
    for (Unit x : UNITS) {
      if (n.getOrDefault(x.key(), 0) >= MIN_PER_LEVEL) {
        out.add(x);
      }
    }
    return out;
  }
}
