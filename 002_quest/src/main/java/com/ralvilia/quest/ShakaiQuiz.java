/*
 * Generates multiple-choice social-studies questions about directions, map symbols and the work of
 * town facilities. The static block first fills the symbol and role tables, then registers each
 * unit with a generator lambda through u, which keeps UNITS in registration order and indexes the
 * units in BY_KEY. gen picks a unit by grade, and draw runs that unit's generator. draw then
 * rebuilds the question with the unit's key, since every generator goes through fixed, which
 * leaves the key null. MathQuiz.fixed assembles the choices from the answer and the wrong strings.
 */
package com.ralvilia.quest;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

/**
 * 社会のドリル（方位・地図記号・まちの しごと）。問題の材料は 白地図の町（ShakaiBuilds）と同じ。
 * つかい方は MathQuiz と同じ（gen / draw / unit / units）。
 */
public final class ShakaiQuiz {

  /** 1問。answer は choices のどれかと 同じ文字列。 */
  public record Q(String prompt, String answer, List<String> choices, String unitKey) {}

  /**
   * Domain labels shared by the units: A groups maps and directions, B town life.
   */
  static final String A = "｜地図《ちず》と ｜方位《ほうい》";
  static final String B = "まちの くらし";

  /**
   * Each generator uses only the Random it is given, so the tables plus the Random's state decide
   * the question.
   */
  @FunctionalInterface
  interface Gen { Q make(Random r); }

  /** 学習単元。 */
  public record Unit(int grade, String domain, String key, String name, Gen gen) {}

  /**
   * UNITS keeps registration order, which is also the order units() returns; BY_KEY maps each key
   * to its unit.
   */
  private static final List<Unit> UNITS = new ArrayList<>();
  private static final Map<String, Unit> BY_KEY = new LinkedHashMap<>();

  /** 4方位（north, east, south, west の順）。 */
  private static final String[] DIRS = {"｜北《きた》", "｜東《ひがし》", "｜南《みなみ》", "｜西《にし》"};
  /** 8方位のうち 間の4つ（北と東の間 から 時計まわり）。 */
  private static final String[] MIDS = {"｜北東《ほくとう》", "｜南東《なんとう》", "｜南西《なんせい》", "｜北西《ほくせい》"};

  /** 地図記号の かたち（ShakaiBuilds の 建物の種類 → 記号の見た目）。 */
  private static final Map<String, String> LOOK = new LinkedHashMap<>();
  /** まちの しせつの しごと（建物の種類 → しごと）。 */
  private static final Map<String, String> ROLE = new LinkedHashMap<>();

  static {
    // Only kinds with an entry here can be asked by symbol; rows of SYM_TASKS whose first kind is
    // missing here are skipped.
    LOOK.put("school", "「文」の 字");
    LOOK.put("hospital", "○の 中に ＋の しるし");
    LOOK.put("shrine", "とりい（⛩）の かたち");
    LOOK.put("temple", "「卍」の しるし");
    LOOK.put("fire", "むかしの ひけしの どうぐ「さすまた」の かたち");
    LOOK.put("post", "○の 中に「〒」");
    LOOK.put("police", "けいぼうを 2本 くみあわせた「×」");
    LOOK.put("field", "たねから でた ふたばの かたち（∨）");
    LOOK.put("rice", "いねを かりとった あとの かたち（‖）");
    LOOK.put("library", "ひらいた ほんの かたち");
    LOOK.put("highschool", "○の 中に「文」");
    LOOK.put("pstation", "○の 中に けいぼうの「×」");
    LOOK.put("court", "むかしの たてふだの かたち");
    LOOK.put("tax", "そろばんの たまの かたち");
    LOOK.put("weather", "かぜを はかる どうぐ（ふうしんき）の かたち");
    LOOK.put("power", "はぐるまと でんきの せん");
    LOOK.put("lighthouse", "ひかりが 四方へ ひろがる かたち（☼）");
    LOOK.put("port", "ふねの いかり（⚓）");
    LOOK.put("onsen", "ゆげの たつ おふろ（♨）");
    LOOK.put("tea", "ちゃの みを 3つ ならべた かたち（∴）");
    LOOK.put("mulberry", "くわの きを よこから みた かたち（Y）");
    LOOK.put("broadleaf", "まるい はの きの かたち（Q）");
    LOOK.put("conifer", "とがった はの きの かたち（Λ）");
    LOOK.put("bamboo", "たけの はが ひろがる かたち");
    LOOK.put("wasteland", "くさが まばらに はえた かたち（ıІı）");
    LOOK.put("castle", "しろの いしがきの かたち（凸）");
    LOOK.put("monument", "いしの ひの かたち");
    LOOK.put("orchard", "くだものの みの かたち（○に じく）");
    LOOK.put("museum", "はしらの ならぶ たてものの かたち");
    LOOK.put("elderly", "いえの 中に つえ");
    LOOK.put("cityhall", "にじゅうまる（◎）");

    // ROLE's keys are the candidate answers of 3B-town, which needs at least four of them (one
    // answer and three wrong); there are eleven.
    ROLE.put("fire", "かじを けしたり、けがを した ひとを びょういんへ はこんだり する");
    ROLE.put("police", "まちを みまわったり、みちを おしえたり する ちかくの");
    ROLE.put("post", "てがみや にもつを あずかって とどける");
    ROLE.put("hospital", "びょうきや けがを みて もらえる");
    ROLE.put("library", "ほんを よんだり かりたり できる");
    ROLE.put("cityhall", "すむ ひとの てつづきなど、まちの しごとを まとめて する");
    ROLE.put("water", "かわの みずを きれいに して、いえまで とどける");
    ROLE.put("station", "でんしゃに のったり おりたり する");
    ROLE.put("super", "やさいや にくなど、たべものを まとめて かえる");
    ROLE.put("museum", "むかしの どうぐや れきしの ものを みられる");
    ROLE.put("school", "こどもたちが あつまって べんきょうする");

    // Four question shapes, each with a chance of one in four; the last shape splits again three
    // ways.
    u(3, A, "3A-dir", "｜方位《ほうい》", r -> switch (r.nextInt(4)) {
      case 0 -> {
        // 向いた方位から 右手・左手・せなかの 方位を きく
        int f = r.nextInt(4), turn = 1 + r.nextInt(3);
        String side = turn == 1 ? "｜右手《みぎて》" : turn == 2 ? "せなか" : "｜左手《ひだりて》";
        yield fixed(r, DIRS[f] + "を ｜向《む》いて ｜立《た》つと、" + side + "の ほうは どの ｜方位《ほうい》ですか？",
            DIRS[(f + turn) % 4], others(DIRS, DIRS[(f + turn) % 4]));
      }
      case 1 -> {
        // 白地図の クエスト（やさしい）と 同じ ならべ方：いえから みた 方位の 反対
        String[] t = ShakaiBuilds.DIR_TASKS[r.nextInt(ShakaiBuilds.DIR_TASKS.length)];
        int d = dirIndex(t[0]);
        String b = ShakaiBuilds.symbolName(t[1]);
        yield fixed(r, "じぶんの いえの " + DIRS[d] + "に " + b + "が あります。" + b
            + "から みると、いえは どの ｜方位《ほうい》ですか？", DIRS[(d + 2) % 4], others(DIRS, DIRS[(d + 2) % 4]));
      }
      case 2 -> {
        // MIDS[i] lies between DIRS[i] and the next direction clockwise: i = 3 pairs west with
        // north and answers northwest.
        int i = r.nextInt(4);
        yield fixed(r, DIRS[i] + "と " + DIRS[(i + 1) % 4] + "の あいだの ｜方位《ほうい》は どれですか？",
            MIDS[i], others(MIDS, MIDS[i]));
      }
      default -> switch (r.nextInt(3)) {
        // Fixed facts: the sun rises in the east (DIRS[1]) and sets in the west (DIRS[3]), and the
        // top of a map is north (DIRS[0]).
        case 0 -> fixed(r, "｜太陽《たいよう》が のぼって くる ｜方位《ほうい》は どれですか？", DIRS[1], others(DIRS, DIRS[1]));
        case 1 -> fixed(r, "｜太陽《たいよう》が しずんで いく ｜方位《ほうい》は どれですか？", DIRS[3], others(DIRS, DIRS[3]));
        default -> fixed(r, "ふつうの ｜地図《ちず》で、｜上《うえ》は どの ｜方位《ほうい》ですか？", DIRS[0], others(DIRS, DIRS[0]));
      };
    });
    // 記号の クエスト（むずかしい）の 問題を 前半・後半に わける
    u(3, A, "3A-sym", "｜地図記号《ちずきごう》①", r -> symbol(r, 0, 12));
    // Copies the keys and draws the answer, then removes it so it cannot come back as a wrong
    // choice. The first three of the shuffled rest are the wrong choices.
    u(3, B, "3B-town", "まちの しごとと しせつ", r -> {
      List<String> kinds = new ArrayList<>(ROLE.keySet());
      String k = kinds.get(r.nextInt(kinds.size()));
      kinds.remove(k);
      Collections.shuffle(kinds, r);
      return fixed(r, ROLE.get(k) + " ところは どれですか？", ShakaiBuilds.symbolName(k),
          ShakaiBuilds.symbolName(kinds.get(0)), ShakaiBuilds.symbolName(kinds.get(1)), ShakaiBuilds.symbolName(kinds.get(2)));
    });
    // Rows 0–11 go to 3A-sym and rows 12 onward to 4A-sym, so each symbol row is asked in exactly
    // one unit.
    u(4, A, "4A-sym", "｜地図記号《ちずきごう》②", r -> symbol(r, 12, ShakaiBuilds.SYM_TASKS.length));
  }

  /**
   * A repeated key would add a second entry to UNITS but replace the earlier one in BY_KEY.
   */
  private static void u(int grade, String domain, String key, String name, Gen gen) {
    Unit u = new Unit(grade, domain, key, name, gen);
    UNITS.add(u); BY_KEY.put(key, u);
  }

  private ShakaiQuiz() {}

  /** 学年が 3〜6 なら その学年の単元から、ほか（0 など）や 単元のない学年なら 全単元から 出す。 */
  public static Q gen(int grade, Random r) {
    List<Unit> pool = new ArrayList<>();
    for (Unit u : UNITS) if (u.grade() == grade) pool.add(u);
    if (pool.isEmpty()) pool.addAll(UNITS);
    return draw(pool.get(r.nextInt(pool.size())), r);
  }

  /** 全単元（読み取り専用）。 */
  public static List<Unit> units() { return Collections.unmodifiableList(UNITS); }
  /** キーで単元をさがす（なければ null）。 */
  public static Unit unit(String key) { return BY_KEY.get(key); }
  /** その単元から1問。 */
  public static Q draw(Unit u, Random r) {
    // The generator's Q carries a null unitKey, so it is rebuilt here with the unit's key.
    Q base = u.gen().make(r);
    return new Q(base.prompt(), base.answer(), base.choices(), u.key());
  }

  /** SYM_TASKS の from〜to-1 行から、記号の かたちが わかる 1問。答えと 選択肢は 行の とおり。 */
  private static Q symbol(Random r, int from, int to) {
    List<String[]> rows = new ArrayList<>();
    // Rows in [from, to) count only if their first kind has a look text. At least one must, or
    // rows.get on the empty list throws.
    for (int i = from; i < to; i++) if (LOOK.containsKey(ShakaiBuilds.SYM_TASKS[i][0])) rows.add(ShakaiBuilds.SYM_TASKS[i]);
    String[] t = rows.get(r.nextInt(rows.size()));
    // Every kind after the first in the row becomes a wrong choice, turned into a name by
    // symbolName, in row order.
    String[] wrong = new String[t.length - 1];
    for (int i = 1; i < t.length; i++) wrong[i - 1] = ShakaiBuilds.symbolName(t[i]);
    return fixed(r, LOOK.get(t[0]) + "の ｜地図記号《ちずきごう》は なにを あらわして いますか？",
        ShakaiBuilds.symbolName(t[0]), wrong);
  }

  private static int dirIndex(String dir) {
    // Any word other than east, south or west counts as north (0).
    return switch (dir) { case "east" -> 1; case "south" -> 2; case "west" -> 3; default -> 0; };
  }

  private static String[] others(String[] all, String ans) {
    // Drops every copy of the answer, so for DIRS or MIDS the result is the other three.
    List<String> out = new ArrayList<>();
    for (String s : all) if (!s.equals(ans)) out.add(s);
    return out.toArray(new String[0]);
  }

  /** 答え＋まちがいで 選択肢を作る（MathQuiz と 同じ 作り方）。 */
  private static Q fixed(Random r, String prompt, String ans, String... wrong) {
    // unitKey stays null here, and draw fills it in.
    MathQuiz.Q m = MathQuiz.fixed(r, prompt, ans, wrong);
    return new Q(m.prompt(), m.answer(), m.choices(), null);
  }
}
