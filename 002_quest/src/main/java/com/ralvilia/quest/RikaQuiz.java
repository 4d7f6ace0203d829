/*
 * Registers science drill units once, at class load, and draws multiple-choice questions from
 * them. The static block fills UNITS and BY_KEY through u, so gen, draw, unit and units only ever
 * see that fixed set. gen narrows the units by grade, and draw runs a unit's generator and stamps
 * the unit key onto the result. Generators take material from RikaQuests scenes and checks, or
 * from Elements compounds. They pass a prompt, the answer and wrong options to fixed, which builds
 * the choices through MathQuiz.fixed.
 */
package com.ralvilia.quest;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

/**
 * 理科のドリル。問題の材料は 実験室の クエスト（RikaQuests）と 原子・化合物（Elements）。
 * つかい方は MathQuiz と同じ（gen / draw / unit / units）。
 */
public final class RikaQuiz {

  /** 1問。answer は choices のどれかと 同じ文字列。 */
  public record Q(String prompt, String answer, List<String> choices, String unitKey) {}

  static final String A = "エネルギー";
  static final String B = "｜粒子《りゅうし》";
  static final String C = "｜生命《せいめい》";
  static final String D = "｜地球《ちきゅう》";

  @FunctionalInterface
  interface Gen { Q make(Random r); }

  /** 学習単元。 */
  public record Unit(int grade, String domain, String key, String name, Gen gen) {}

  /**
   * UNITS keeps the order of registration, which is the order that units() exposes and that gen
   * filters in. BY_KEY indexes the same Unit objects by key, so a repeated key would leave both
   * units in the list but only the later one in the map.
   */
  private static final List<Unit> UNITS = new ArrayList<>();
  private static final Map<String, Unit> BY_KEY = new LinkedHashMap<>();

  /** 明るさ（RikaQuests.brightness の 2 が ふつう）の よみ。 */
  private static final String[] BRIGHT = {"ふつうの はんぶん", "ふつう", "ふつうの 2ばい", "ふつうの 3ばい"};
  /** 電源（RikaQuests の power の 1つ目）。 */
  private static final String[][] SOURCES = {
      {"hand", "レバー（｜手《て》で ｜入《い》れる）"}, {"solarday", "ソーラー（｜昼《ひる》に ｜流《なが》れる）"},
      {"solarnight", "ソーラー（｜夜《よる》に ｜流《なが》れる）"}, {"plate", "ふむと ｜入《はい》る スイッチ"},
      {"batt", "ずっと ｜流《なが》れる ｜電池《でんち》"}};
  /** 使い道（power の 2つ目）と、電気が 変わる すがた。 */
  private static final String[][] USES = {
      {"lamp", "｜明《あ》かり", "｜光《ひかり》"}, {"note", "ノートブロック", "｜音《おと》"}, {"piston", "ピストン", "｜動《うご》き"}};
  /**
   * CONDS and COND_JA are parallel arrays. Index i gives both the condition name passed to
   * fairTest and its label.
   */
  private static final String[] CONDS = {"light", "water", "fert"};
  private static final String[] COND_JA = {"｜光《ひかり》", "｜水《みず》", "｜肥料《ひりょう》"};

  static {
    u(3, A, "3A-circuit", "｜電気《でんき》の ｜通《とお》り｜道《みち》", r -> predict(r, "circuit:"));
    u(3, A, "3A-light", "｜光《ひかり》の ｜性質《せいしつ》", r -> predict(r, "light:", "vs:"));
    u(4, A, "4A-current", "｜電流《でんりゅう》の はたらき", r -> {
      // 答えが ふつう・はんぶん・2ばい・3ばい に なる つなぎ方だけを 出す
      boolean par = r.nextBoolean();
      int[][] series = {{1, 1}, {1, 2}, {2, 1}, {2, 2}, {2, 4}, {3, 1}, {3, 3}};
      int[] bl = par ? new int[]{1 + r.nextInt(3), 1 + r.nextInt(3)} : series[r.nextInt(series.length)];
      int b = RikaQuests.brightness(bl[0], bl[1], par);
      // Maps the brightness value onto a BRIGHT index: 1 goes to 0 and anything else goes to b /
      // 2. For example, 2 gives "ふつう", 4 gives index 2 and 6 gives index 3.
      String ans = BRIGHT[b == 1 ? 0 : b / 2];
      return fixed(r, "｜電池《でんち》 " + bl[0] + "こと ｜豆電球《まめでんきゅう》 " + bl[1] + "こを "
          + (par ? "｜並列《へいれつ》" : "｜直列《ちょくれつ》") + "に つなぎました。｜豆電球《まめでんきゅう》1つの ｜明《あか》るさは？",
          ans, BRIGHT);
    });
    u(5, C, "5C-grow", "｜植物《しょくぶつ》の ｜発芽《はつが》と ｜成長《せいちょう》", r -> {
      // Half of the draws reuse the farm prediction scenes instead of the fair-test question.
      if (r.nextBoolean()) return predict(r, "farm:");
      // 公正な比べ方：RikaQuests.fairTest が みとめる かえ方が 答え
      int t = r.nextInt(3);
      String ans = null;
      String[] opts = new String[4];
      for (int i = 0; i < 3; i++) {
        opts[i] = COND_JA[i] + "だけ かえる";
        // Field A keeps all three conditions and field B lacks only condition i. The answer is the
        // option that fairTest accepts for target t, and a later accepted option overwrites an
        // earlier one.
        if (RikaQuests.fairTest(CONDS[t], true, true, true, i != 0, i != 1, i != 2)) ans = opts[i];
      }
      opts[3] = "ぜんぶ かえる";
      return fixed(r, "｜植物《しょくぶつ》が そだつのに " + COND_JA[t] + "が いるか ｜調《しら》べます。"
          + "はたけ A と B で、どこを かえて くらべますか？", ans, opts);
    });
    u(6, D, "6D-land", "｜土地《とち》の つくり", r -> predict(r, "dig:", "depth:"));
    u(6, A, "6A-power", "｜電気《でんき》の ｜利用《りよう》", r -> {
      List<Quests.Scene> pool = scenes("power", "");
      Quests.Scene s = pool.get(r.nextInt(pool.size()));
      // The structure string holds the power source key before the comma and the use key after it.
      String[] su = s.goal().structure().split(",");
      if (r.nextBoolean()) {
        String ans = null;
        String[] opts = new String[SOURCES.length];
        for (int i = 0; i < SOURCES.length; i++) { opts[i] = SOURCES[i][1]; if (SOURCES[i][0].equals(su[0])) ans = opts[i]; }
        return fixed(r, s.guide() + " どの ｜電源《でんげん》を つかいますか？", ans, opts);
      }
      // USES[0] stays the default when no use key matches su[1].
      String[] use = USES[0];
      for (String[] x : USES) if (x[0].equals(su[1])) use = x;
      return fixed(r, "｜電気《でんき》を " + use[1] + "に ｜流《なが》すと、｜電気《でんき》は ｜何《なに》に ｜変《か》わりますか？",
          use[2], USES[0][2], USES[1][2], USES[2][2], "｜水《みず》");
    });
    u(6, B, "6B-atom", "｜原子《げんし》と ぶんし", r -> {
      Elements.Compound c = Elements.COMPOUNDS[r.nextInt(Elements.COMPOUNDS.length)];
      // Copying the array, removing the chosen compound and shuffling makes all.get(0..2) three
      // other compounds in random order.
      List<Elements.Compound> all = new ArrayList<>(List.of(Elements.COMPOUNDS));
      all.remove(c);
      Collections.shuffle(all, r);
      switch (r.nextInt(3)) {
        case 0:
          return fixed(r, c.formula() + " は なんですか？", c.name(), all.get(0).name(), all.get(1).name(), all.get(2).name());
        case 1:
          return fixed(r, c.name() + "（" + c.key() + "）を あらわす ｜式《しき》は どれですか？", c.formula(),
              all.get(0).formula(), all.get(1).formula(), all.get(2).formula());
        default:
          // いちばん 多い 原子の 数を きく
          String sym = null;
          // The strict > keeps the first symbol in need()'s iteration order when two counts tie
          // for the largest.
          for (Map.Entry<String, Integer> e : c.need().entrySet()) if (sym == null || e.getValue() > c.need().get(sym)) sym = e.getKey();
          Elements.Atom a = Elements.atom(sym);
          int n = c.need().get(sym);
          // The fourth distractor is n-1 only when n > 1. When n is 1 it uses n+3 instead, so a
          // count of 0 is never offered.
          return fixed(r, c.formula() + "（" + c.name() + "）には " + a.name() + "（" + sym + "）の ｜原子《げんし》が いくつ ありますか？",
              n + "こ", (n + 1) + "こ", (n + 2) + "こ", n > 1 ? (n - 1) + "こ" : (n + 3) + "こ");
      }
    });
  }

  private static void u(int grade, String domain, String key, String name, Gen gen) {
    Unit u = new Unit(grade, domain, key, name, gen);
    UNITS.add(u); BY_KEY.put(key, u);
  }

  private RikaQuiz() {}

  /** 学年が 3〜6 なら その学年の単元から、ほか（0 など）や 単元のない学年なら 全単元から 出す。 */
  public static Q gen(int grade, Random r) {
    List<Unit> pool = new ArrayList<>();
    for (Unit u : UNITS) if (u.grade() == grade) pool.add(u);
    // A grade with no units, such as 0, falls back to drawing from every unit.
    if (pool.isEmpty()) pool.addAll(UNITS);
    return draw(pool.get(r.nextInt(pool.size())), r);
  }

  /** 全単元（読み取り専用）。 */
  public static List<Unit> units() { return Collections.unmodifiableList(UNITS); }
  /** キーで単元をさがす（なければ null）。 */
  public static Unit unit(String key) { return BY_KEY.get(key); }
  /** その単元から1問。 */
  public static Q draw(Unit u, Random r) {
    Q base = u.gen().make(r);
    // fixed leaves unitKey null, so draw rebuilds the record with the unit's own key.
    return new Q(base.prompt(), base.answer(), base.choices(), u.key());
  }

  /** その種類で、structure が prefix の どれかで 始まる 場面。 */
  private static List<Quests.Scene> scenes(String kind, String... prefixes) {
    List<Quests.Scene> out = new ArrayList<>();
    for (Quests.Scene s : RikaQuests.SCENES) {
      if (!kind.equals(s.goal().kind())) continue;
      // String.valueOf turns a null structure into the text "null" instead of throwing. The break
      // adds each scene at most once when several prefixes match. The empty prefix used by the
      // power unit matches every structure.
      for (String p : prefixes) if (String.valueOf(s.goal().structure()).startsWith(p)) { out.add(s); break; }
    }
    return out;
  }

  /** 実験室の「よそう」場面を そのまま 1問に：問いは 場面の 問い、選択肢は 2つの 答え（"key|絵|ことば"）。 */
  private static Q predict(Random r, String... prefixes) {
    List<Quests.Scene> pool = scenes("predict", prefixes);
    Quests.Scene s = pool.get(r.nextInt(pool.size()));
    Quests.Goal g = s.goal();
    String a = optText(g.color()), b = optText(g.size());
    // The first option (the color field) is the answer only when its key equals the shape field;
    // otherwise the size option is.
    return fixed(r, s.guide(), g.color().startsWith(g.shape() + "|") ? a : b, a, b);
  }

  /** "key|絵|ことば" → "絵 ことば"。 */
  private static String optText(String opt) {
    String[] p = opt.split("\\|");
    // Fewer than three parts, for example a plain "key", falls back to the first part alone.
    return p.length >= 3 ? p[1] + " " + p[2] : p[0];
  }

  /** 答え＋まちがいで 選択肢を作る（MathQuiz と 同じ 作り方）。 */
  private static Q fixed(Random r, String prompt, String ans, String... wrong) {
    MathQuiz.Q m = MathQuiz.fixed(r, prompt, ans, wrong);
    return new Q(m.prompt(), m.answer(), m.choices(), null);
  }
}
