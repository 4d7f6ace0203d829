/*
 * Generates random multiple-choice maths questions for school grades 1 to 6, in Japanese. The
 * static block registers each learning unit through u(), which stores it in both UNITS and BY_KEY.
 * Each unit's generator is a lambda that takes every random value from the Random it is given and
 * hands the answer and its wrong options to one of the choice helpers (q, qStep, decChoices,
 * digitShift, fixed, unitQ, fracPick); each helper shuffles the options into a Q. gen() picks a
 * unit at random for a grade, and draw() uses a unit the caller names. Both then copy the
 * generator's Q and add that unit's key, because the helpers leave unitKey null.
 */
package com.ralvilia.quest;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;

public final class MathQuiz {

  /** 1問。 */
  public record Q(String prompt, String answer, List<String> choices,
                  String unitKey) {}

  /**
   * Domain labels stored in each Unit's domain field. Several units share one label, and nothing
   * in this class branches on them. The ｜…《…》 sequences inside every string are carried through
   * unchanged; this class never parses them.
   */
  static final String A = "｜数《かず》と｜計算《けいさん》";
  static final String B = "｜図形《ずけい》";
  static final String C_SOKU = "｜測定《そくてい》";
  static final String C_KAN = "｜変化《へんか》と｜関係《かんけい》";
  static final String D = "データの｜活用《かつよう》";

  /**
   * A generator must draw every random value from r, including the final shuffle, so a Random
   * seeded the same way yields the same question sequence. It returns a Q whose unitKey is null;
   * gen and draw fill that field in afterwards.
   */
  @FunctionalInterface
  interface Gen { Q make(Random r); }

  /** 学習単元。 */
  public record Unit(int grade, String domain, String key, String name,
                     Gen gen) {}

  /**
   * Units in registration order. This field is declared above the static block because static
   * initializers run in textual order, so the list already exists when u() runs there.
   */
  private static final List<Unit> UNITS = new ArrayList<>();
  /**
   * Key index used by unit(). A LinkedHashMap keeps registration order. A repeated key would
   * replace the map entry while UNITS kept both units.
   */
  private static final Map<String, Unit> BY_KEY = new LinkedHashMap<>();

  static {
    // ================= 1年 =================
    u(1, A, "1A-calc", "たし｜算《ざん》・ひき｜算《ざん》", r -> {
      if (r.nextBoolean()) {
        // ri(r, lo, hi) returns a value in lo..hi with both bounds included, so the sum here
        // ranges from 2 to 18.
        int a = ri(r, 1, 9), b = ri(r, 1, 9);
        return q(a + b, a + " + " + b + " = ?", r);
      }
      // b never exceeds a, so the difference is 0..8 and never negative.
      int a = ri(r, 2, 9), b = ri(r, 1, a);
      return q(a - b, a + " − " + b + " = ?", r);         // 繰り下がりなし
    });
    u(1, A, "1A-num", "｜数《かず》のまとまり（10のかたまり）", r -> {
      if (r.nextBoolean()) {
        // 10 − b lies in 1..9, and the second branch yields the tens 20..90.
        int b = ri(r, 1, 9);
        return q(10 - b, "10は " + b + "と いくつですか？", r);
      }
      int t = ri(r, 2, 9);
      return q(t * 10, "10が " + t + "｜個《こ》で いくつですか？", r);
    });
    u(1, B, "1B-shape", "｜形《かたち》の｜名前《なまえ》", r -> {
      // {もの, 上から見た形}
      String[][] mono = {
          {"ボール", "｜丸《まる》"}, {"お｜皿《さら》", "｜丸《まる》"},
          {"｜時計《とけい》の ｜文字盤《もじばん》", "｜丸《まる》"},
          {"コインの ｜表《おもて》", "｜丸《まる》"},
          {"おにぎり", "｜三角《さんかく》"},
          {"ピザの ひときれ", "｜三角《さんかく》"},
          {"｜屋根《やね》の ｜形《かたち》", "｜三角《さんかく》"},
          {"ノート", "｜四角《しかく》"}, {"｜窓《まど》", "｜四角《しかく》"},
          {"｜切手《きって》", "｜四角《しかく》"},
          {"さいころの ｜面《めん》", "｜四角《しかく》"}};
      // nextInt(4) > 0 picks the object question three times in four. Only two wrong answers are
      // passed, so fixed returns three choices. The distractors are the two shapes other than
      // x[1]; for 丸 they are 三角 and 四角.
      if (r.nextInt(4) > 0) {
        String[] x = mono[r.nextInt(mono.length)];
        return fixed(r,
            x[0] + "を｜上《うえ》から ｜見《み》ると どんな｜形《かたち》ですか？",
            x[1], x[1].equals("｜丸《まる》") ? "｜三角《さんかく》" : "｜丸《まる》",
            x[1].equals("｜四角《しかく》") ? "｜三角《さんかく》" : "｜四角《しかく》");
      }
      // Corner-count questions, each with the other two shapes as distractors. The value 2 falls
      // through to default.
      return switch (r.nextInt(3)) {
        case 0 -> fixed(r, "｜角《かく》が ぜんぜん ない｜形《かたち》は どれですか？",
            "｜丸《まる》", "｜三角《さんかく》", "｜四角《しかく》");
        case 1 -> fixed(r, "｜角《かく》が 3つ ある｜形《かたち》は どれですか？",
            "｜三角《さんかく》", "｜丸《まる》", "｜四角《しかく》");
        default -> fixed(r, "｜角《かく》が 4つ ある｜形《かたち》は どれですか？",
            "｜四角《しかく》", "｜三角《さんかく》", "｜丸《まる》");
      };
    });
    u(1, C_SOKU, "1C-time", "｜時計《とけい》（｜何時《なんじ》）", r -> {
      // The distractors are the next hour and the previous hour, wrapping on a 12-hour dial, plus
      // a half-hour time. For example, h=12 gives 12時 (correct), (12%12)+1 = 1時, and
      // ((12+10)%12)+1 = 11時.
      int h = ri(r, 1, 12);
      return fixed(r, "｜短《みじか》い｜針《はり》が " + h + "、｜長《なが》い｜針《はり》が 12を ｜指《さ》して います。｜今《いま》 "
              + "何時ですか？",
          h + "時", (h % 12) + 1 + "時", ((h + 10) % 12) + 1 + "時", "12時30分");
    });
    u(1, C_SOKU, "1C-size", "｜大《おお》きさくらべ", r -> {
      // lo is at most hi − 1, so the difference is 1..7.
      int hi = ri(r, 5, 9), lo = ri(r, 2, hi - 1);
      return q(hi - lo, "｜鉛筆《えんぴつ》 " + hi + "｜個分《こぶん》と " + lo
          + "｜個分《こぶん》。｜違《ちが》いは ｜何個分《なんこぶん》ですか？", r);
    });
    u(1, D, "1D-count", "｜数《かず》の ｜整理《せいり》", r -> {
      // b is at most a − 1, so the count difference stays in 1..7.
      int a = ri(r, 4, 9), b = ri(r, 2, a - 1);
      return q(a - b,
          "りんごが " + a + "こ、みかんが " + b + "こ。りんごは ｜何個《なんこ》 ｜多《おお》いですか？", r);
    });

    // ================= 2年 =================
    u(2, A, "2A-mult", "かけ｜算《ざん》（｜九九《くく》）", r -> {
      int a = ri(r, 2, 9), b = ri(r, 2, 9);
      return q(a * b, a + " × " + b + " = ?", r);
    });
    u(2, A, "2A-calc", "たし｜算《ざん》・ひき｜算《ざん》の｜筆算《ひっさん》", r -> {
      if (r.nextBoolean()) {
        // Sums range from 15 to 99.
        int a = ri(r, 10, 50), b = ri(r, 5, 49);
        return q(a + b, a + " + " + b + " = ?", r);
      }
      // Because b ≤ a, the result is 0..98.
      int a = ri(r, 20, 99), b = ri(r, 1, a);
      return q(a - b, a + " − " + b + " = ?", r);
    });
    u(2, B, "2B-shape", "｜三角形《さんかっけい》と｜四角形《しかっけい》", r -> {
      // One time in three, the question asks for the shape with i+3 sides. The next two names in
      // the array (wrapping around) and 円 are the distractors. For example, i=3 gives 六角形 against
      // 三角形, 四角形 and 円.
      if (r.nextInt(3) == 0) {
        String[] names = {"三角形", "四角形", "五角形", "六角形"};
        int i = r.nextInt(names.length);
        return fixed(r,
            "｜辺《へん》が " + (i + 3) + "本 ある｜形《かたち》は どれですか？",
            names[i], names[(i + 1) % names.length], names[(i + 2) % names.length], "円");
      }
      // Nine fixed fact questions; the value 8 falls to default.
      return switch (r.nextInt(9)) {
        case 0 -> fixed(r, "辺が 4本 ある｜形《かたち》は どれですか？", "四角形", "三角形", "五角形", "円");
        case 1 -> fixed(r, "辺が 3本 ある｜形《かたち》は どれですか？", "三角形", "四角形", "五角形", "円");
        case 2 -> fixed(r, "角が ｜全部《ぜんぶ》 直角の 四角形は どれですか？", "長方形", "三角形", "台形", "円");
        case 3 -> fixed(r, "4つの 辺が ｜全部《ぜんぶ》｜同《おな》じで 角が ｜全部《ぜんぶ》 直角の｜形《かたち》は どれですか？", "正方形", "長方形", "三角形", "円");
        case 4 -> fixed(r, "｜長方形《ちょうほうけい》の｜向《む》かい｜合《あ》う｜辺《へん》の｜長《なが》さは どう なって いますか？", "同じ", "｜違《ちが》う", "半分", "2｜倍《ばい》");
        case 5 -> fixed(r, "｜直角《ちょっかく》が 1つ ある 三角形を 何といいますか？", "直角三角形", "正三角形", "長方形", "台形");
        case 6 -> fixed(r, "｜三角形《さんかっけい》の｜頂点《ちょうてん》は いくつですか？", "3つ", "4つ", "5つ", "2つ");
        case 7 -> fixed(r, "｜四角形《しかっけい》の｜頂点《ちょうてん》は いくつですか？", "4つ", "3つ", "5つ", "6つ");
        default -> fixed(r, "｜長方形《ちょうほうけい》に 直角は いくつ ありますか？", "4つ", "2つ", "1つ", "3つ");
      };
    });
    u(2, C_SOKU, "2C-unit", "｜単位《たんい》（｜長《なが》さ・かさ・｜時間《じかん》）", r -> {
      // The answers are built as long because unitQ takes a long. unitQ's choices move the answer
      // by factors of 10 and 100, so 3 cm → mm gives 30mm with 300mm, 3mm and 3000mm.
      int n = ri(r, 1, 9);
      return switch (r.nextInt(5)) {
        case 0 -> unitQ(r, n + "cm は 何mmですか？", n * 10L, "mm");
        case 1 -> unitQ(r, n + "m は 何cmですか？", n * 100L, "cm");
        case 2 -> unitQ(r, n + "L は 何dLですか？", n * 10L, "dL");
        case 3 -> unitQ(r, n + "L は 何mLですか？", n * 1000L, "mL");
        default -> unitQ(r, n + "時間は 何分ですか？", n * 60L, "分");
      };
    });
    u(2, A, "2A-num", "1｜万《まん》までの ｜数《かず》", r -> {
      if (r.nextBoolean()) {
        // digitShift offers ×10, ÷10 and +10 neighbours. For example, n=3 gives 300 with 3000, 30
        // and 310.
        int n = ri(r, 2, 9);
        return digitShift(r, "100が " + n + "｜個《こ》で いくつですか？", n * 100);
      }
      int n = ri(r, 2, 9);
      return digitShift(r, "1000が " + n + "｜個《こ》で いくつですか？", n * 1000);
    });
    u(2, C_SOKU, "2C-time", "｜時《じ》こくと ｜時間《じかん》", r -> {
      // Start minutes are 10..50 and the duration d is 10..50, both multiples of ten, so the
      // answer is simply d.
      int sh = ri(r, 1, 10), sm = ri(r, 1, 5) * 10;
      int d = ri(r, 1, 5) * 10;
      // The end time carries whole hours. For example, sh=3, sm=50, d=40 gives tot=90, so eh=4 and
      // em=30 (3時50分 → 4時30分). When em is 0, the minutes are left out of the prompt.
      int tot = sm + d, eh = sh + tot / 60, em = tot % 60;
      return q(d, sh + "時" + sm + "分から " + eh + "時" + (em == 0 ? "" : em + "分")
          + "までは 何分ですか？", r);
    });
    u(2, D, "2D-table", "｜表《ひょう》とグラフ", r -> {
      // blue is drawn from 5..8 and red and yellow from 1..4, so 青 is always the largest.
      int red = ri(r, 1, 4), blue = ri(r, 5, 8), yellow = ri(r, 1, 4);
      return fixed(r,
          "赤" + red + "こ・青" + blue + "こ・黄" + yellow + "こ。｜一番《いちばん》 多い 色は どれですか？",
          "青", "赤", "黄", "｜緑《みどり》");
    });

    // ================= 3年 =================
    u(3, A, "3A-divmul", "わり｜算《ざん》・かけ｜算《ざん》", r -> switch (r.nextInt(3)) {
      // The dividend is built as b × ans, so the division is exact and the quotient is 2..12.
      case 0 -> { int b = ri(r, 2, 9), ans = ri(r, 2, 12); yield q(ans, b * ans + " ÷ " + b + " = ?", r); }
      case 1 -> { int a = ri(r, 11, 99), b = ri(r, 2, 9); yield q(a * b, a + " × " + b + " = ?", r); }
      default -> { int a = ri(r, 100, 899), b = ri(r, 100, 899); yield q(a + b, a + " + " + b + " = ?", r); }
    });
    u(3, A, "3A-frac", "｜小数《しょうすう》・｜分数《ぶんすう》", r -> {
      if (r.nextBoolean()) {
        // This gives n tenths for n in 2..9. The distractors are one tenth above and below, plus n
        // + ".0". At n=9 the upper distractor is written "1.0" rather than "0.10".
        int n = ri(r, 2, 9);
        return fixed(r, "0.1が " + n + "｜個《こ》で いくつですか？",
            "0." + n, n == 9 ? "1.0" : "0." + (n + 1), "0." + Math.max(1, n - 1), n + ".0");
      }
      // a is fixed at 1 and b ≤ d−2, so the numerator of the sum stays below d.
      int d = ri(r, 4, 8), a = 1, b = ri(r, 1, d - 2);
      // A reducible sum resets b so that a+b = d−1, which is always coprime with d. For example,
      // d=6, b=1 makes 2/6; b becomes 4 and the question becomes 1/6 + 4/6 = 5/6.
      if (gcd(a + b, d) != 1) b = d - 1 - a;
      if (gcd(a + b, d) != 1) { d = 5; b = 1; }
      return fixed(r, a + "/" + d + " + " + b + "/" + d + " = ?",
          (a + b) + "/" + d, (a + b) + "/" + (2 * d), (a + b + 1) + "/" + d, a + "/" + d);
    });
    u(3, B, "3B-circle", "｜円《えん》・｜三角形《さんかっけい》", r -> {
      // Cases 0 and 3 are numeric radius/diameter questions. Case 1 and the default (value 2) are
      // triangle-name picks.
      return switch (r.nextInt(4)) {
        case 0 -> { int rad = ri(r, 2, 9); yield q(rad * 2, "半径 " + rad + "cm の 円の 直径は 何cmですか？", r); }
        case 3 -> { int rad = ri(r, 2, 9); yield q(rad, "｜直径《ちょっけい》 " + rad * 2 + "cm の 円の｜半径《はんけい》は 何cmですか？", r); }
        case 1 -> fixed(r, "3つの 辺が ｜全部《ぜんぶ》｜同《おな》じ｜長《なが》さの 三角形は どれですか？",
            "正三角形", "二等辺三角形", "直角三角形", "台形");
        default -> fixed(r, "2つの 辺だけが｜同《おな》じ｜長《なが》さの 三角形は どれですか？",
            "二等辺三角形", "台形", "直角三角形", "正方形");
      };
    });
    u(3, C_SOKU, "3C-unit", "｜単位《たんい》（｜重《おも》さ・｜長《なが》さ・｜時間《じかん》）", r -> {
      int n = ri(r, 1, 9);
      return switch (r.nextInt(4)) {
        case 0 -> unitQ(r, n + "kg は 何gですか？", n * 1000L, "g");
        case 1 -> unitQ(r, n + "km は 何mですか？", n * 1000L, "m");
        case 2 -> unitQ(r, n + "時間は 何分ですか？", n * 60L, "分");
        default -> unitQ(r, n + "分は 何秒ですか？", n * 60L, "秒");
      };
    });
    u(3, A, "3A-man", "｜万《まん》の｜位《くらい》", r -> {
      if (r.nextBoolean()) {
        // This gives n thousands, from 2000 to 9000.
        int n = ri(r, 2, 9);
        return digitShift(r, "1000が " + n + "｜個《こ》で いくつですか？", n * 1000);
      }
      int n = ri(r, 2, 9);
      // n万 equals n × 10 thousands, so the answer is n×10; for example, 4万 → 40.
      return digitShift(r, n + "万は 1000を 何こ ｜集《あつ》めた 数ですか？", n * 10);
    });
    u(3, A, "3A-hissan", "3けたの ｜筆算《ひっさん》", r -> {
      if (r.nextBoolean()) {
        int x = ri(r, 105, 899), y = ri(r, 105, 899);
        return q(x + y, x + " + " + y + " = ?", r);
      }
      // y ≤ x−1 keeps the difference at least 1.
      int x = ri(r, 205, 999), y = ri(r, 105, x - 1);
      return q(x - y, x + " − " + y + " = ?", r);
    });
    u(3, A, "3A-box", "□を ｜使《つか》った ｜式《しき》", r -> {
      if (r.nextBoolean()) {
        int x = ri(r, 2, 9), add = ri(r, 2, 9);
        // The unknown is chosen first and the equation is built around it, so the answer is always
        // a whole number from 2 to 9.
        return q(x, "□ + " + add + " = " + (x + add) + " の とき、□は いくつですか？", r);
      }
      int x = ri(r, 2, 9), sub = ri(r, 2, 9);
      // For subtraction the unknown is x+sub; for example, □ − 4 = 7 gives 11.
      return q(x + sub, "□ − " + sub + " = " + x + " の とき、□は いくつですか？", r);
    });
    u(3, C_SOKU, "3C-time", "｜時《じ》こくと ｜時間《じかん》（｜午前《ごぜん》・｜午後《ごご》）", r -> {
      // Start hours are 8..11 a.m. with a duration of 2..5 hours, so the end hour e is 10..16.
      int sh = ri(r, 8, 11), d = ri(r, 2, 5), e = sh + d;
      // When e reaches 12 or more, the end is written in 午後 form, with 12 kept as 午後12時. For
      // example, sh=11, d=3 gives e=14, written 午後2時.
      String end = e >= 12 ? "午後" + (e == 12 ? 12 : e - 12) + "時" : "午前" + e + "時";
      return q(d, "午前" + sh + "時から " + end + "までは 何時間ですか？", r);
    });
    u(3, D, "3D-graph", "｜棒《ぼう》グラフ", r -> {
      // Tuesday is drawn from 6..9, above Monday and Wednesday's 2..5, so 火 is always the answer.
      int mon = ri(r, 2, 5), tue = ri(r, 6, 9), wed = ri(r, 2, 5);
      return fixed(r,
          "本を｜読《よ》んだ 数：月" + mon + "・火" + tue + "・水" + wed + "｜冊《さつ》。｜一番《いちばん》 多い｜日《ひ》は どれですか？",
          "火", "月", "水", "木");
    });

    // ================= 4年 =================
    u(4, A, "4A-round", "｜概数《がいすう》（｜四捨五入《ししゃごにゅう》）", r -> {
      if (r.nextBoolean()) {
        int n = ri(r, 11, 89);
        // Multiples of ten are bumped by one so that the number to round is never already round;
        // for example, 30 becomes 31.
        if (n % 10 == 0) n++;
        // Math.round rounds halves up, which matches 四捨五入 for these positive values. For example,
        // 45 → 4.5 → 5 → 50, and 44 → 40.
        int ans = Math.round(n / 10f) * 10;
        return fixed(r, n + " を 一の位で 四捨五入すると どう なりますか？",
            String.valueOf(ans), String.valueOf(ans + 10), String.valueOf(ans - 10), String.valueOf(n));
      }
      int n = ri(r, 110, 890);
      // A multiple of 100 is moved by 10. For example, 450 → 4.5 → 500, while 449 → 400.
      if (n % 100 == 0) n += 10;
      int ans = Math.round(n / 100f) * 100;
      return fixed(r, n + " を 十の位で 四捨五入すると どう なりますか？",
          String.valueOf(ans), String.valueOf(ans + 100), String.valueOf(Math.max(0, ans - 100)), String.valueOf(n));
    });
    u(4, B, "4B-angle", "｜角《かく》の｜大《おお》きさ（｜度《ど》）", r -> {
      if (r.nextInt(2) == 0) {
        // Angles are multiples of ten from 10 to 80, so the sum is 20..160.
        int a = ri(r, 1, 8) * 10, b = ri(r, 1, 8) * 10;
        if (r.nextBoolean()) return q(a + b, a + "度 と " + b + "度 を ｜合《あ》わせると 何度ですか？", r);
        // hi is the larger angle plus 10, so the difference is at least 10. For example, a=b=30
        // gives 40 − 30 = 10.
        int hi = Math.max(a, b) + 10, lo = Math.min(a, b);
        return q(hi - lo, hi + "度 から " + lo + "度 を ｜引《ひ》くと 何度ですか？", r);
      }
      // Four fixed angle facts; the value 3 falls to default.
      return switch (r.nextInt(4)) {
        case 0 -> fixed(r, "直角は 何度ですか？", "90度", "180度", "45度", "360度");
        case 1 -> fixed(r, "半回転（一直線）は 何度ですか？", "180度", "90度", "270度", "360度");
        case 2 -> fixed(r, "1回転は 何度ですか？", "360度", "180度", "90度", "270度");
        default -> fixed(r, "直角 2つ分は 何度ですか？", "180度", "90度", "360度", "45度");
      };
    });
    // Twelve quadrilateral facts; the value 11 falls to default.
    u(4, B, "4B-quad", "｜四角形《しかっけい》の｜仲間《なかま》", r -> switch (r.nextInt(12)) {
      case 0 -> fixed(r, "｜向《む》かい｜合《あ》う 2｜組《くみ》の 辺が｜平行《へいこう》な 四角形は どれですか？", "平行四辺形", "台形", "正三角形", "円");
      case 1 -> fixed(r, "1｜組《くみ》だけ 辺が｜平行《へいこう》な 四角形は どれですか？", "台形", "平行四辺形", "長方形", "正方形");
      case 2 -> fixed(r, "4つの 辺が｜同《おな》じで 4つの 角が 直角の｜形《かたち》は どれですか？", "正方形", "長方形", "ひし形", "台形");
      case 3 -> fixed(r, "4つの 辺が ｜全部《ぜんぶ》｜同《おな》じ｜長《なが》さの 四角形は どれですか？", "ひし形", "台形", "長方形", "平行四辺形");
      case 4 -> fixed(r, "｜平行四辺形《へいこうしへんけい》の｜向《む》かい｜合《あ》う 角の ｜大《おお》きさは どう なって いますか？", "同じ", "｜違《ちが》う", "半分", "｜足《た》すと90度");
      case 5 -> fixed(r, "｜平行四辺形《へいこうしへんけい》の｜向《む》かい｜合《あ》う｜辺《へん》の｜長《なが》さは どう なって いますか？", "同じ", "｜違《ちが》う", "半分", "2｜倍《ばい》");
      case 6 -> fixed(r, "｜長方形《ちょうほうけい》の 2本の｜対角線《たいかくせん》の｜長《なが》さは どう なって いますか？", "同じ", "｜違《ちが》う", "半分", "2｜倍《ばい》");
      case 7 -> fixed(r, "｜対角線《たいかくせん》が 直角に ｜交《まじ》わる 四角形は どれですか？", "ひし形", "台形", "長方形", "平行四辺形");
      case 8 -> fixed(r, "｜正方形《せいほうけい》は どの｜仲間《なかま》にも 入る？（辺が 同じ・角が 直角）", "ひし形と長方形の 両方", "ひし形だけ", "長方形だけ", "台形だけ");
      case 9 -> fixed(r, "｜台形《だいけい》の｜平行《へいこう》な｜辺《へん》は 何｜組《くみ》ですか？", "1組", "2組", "3組", "0組");
      case 10 -> fixed(r, "｜平行四辺形《へいこうしへんけい》の｜平行《へいこう》な｜辺《へん》は 何｜組《くみ》ですか？", "2組", "1組", "3組", "0組");
      default -> fixed(r, "｜向《む》かい｜合《あ》う｜辺《へん》が どちらも｜平行《へいこう》で、辺が ｜全部《ぜんぶ》｜同《おな》じ｜形《かたち》は どれですか？", "ひし形", "台形", "長方形", "三角形");
    });
    u(4, B, "4B-area", "｜長方形《ちょうほうけい》の｜面積《めんせき》", r -> {
      // Both sides are 2..12, so the area is 4..144.
      int w = ri(r, 2, 12), h = ri(r, 2, 12);
      return q(w * h, "｜縦《たて》" + h + "cm・｜横《よこ》" + w + "cm の 長方形の｜面積《めんせき》は？（cm²）", r);
    });
    u(4, A, "4A-oku", "｜大《おお》きな｜数《かず》（｜億《おく》）", r -> {
      if (r.nextBoolean()) {
        int n = ri(r, 1, 9);
        // n億 is 10n units of 1000万, so the answer is n×10.
        return digitShift(r, n + "｜億《おく》は 1000万を 何こ ｜集《あつ》めた 数ですか？", n * 10);
      }
      int n = ri(r, 2, 9);
      // Ten lots of n万 is 10n万, so the answer is again n×10.
      return digitShift(r, n + "万を 10こ ｜集《あつ》めると 何万ですか？", n * 10);
    });
    u(4, A, "4A-divlong", "わり｜算《ざん》の｜筆算《ひっさん》", r -> {
      // The dividend is b × ans, so the quotient is a whole number from 12 to 99.
      int b = ri(r, 2, 9), ans = ri(r, 12, 99);            // あまりなし
      return q(ans, b * ans + " ÷ " + b + " = ?", r);
    });
    u(4, A, "4A-dec", "｜小数《しょうすう》のたし｜算《ざん》・ひき｜算《ざん》", r -> {
      // Up to 40 tries draw two values in tenths (1.1..8.9 as printed by dec1). A try is rejected
      // if an operand or the result would have a zero tenths digit, so every shown number keeps
      // one decimal place.
      for (int t = 0; t < 40; t++) {
        int x = ri(r, 11, 89), y = ri(r, 11, 89);
        if (x % 10 == 0 || y % 10 == 0) continue;
        if (r.nextBoolean()) {
          int sum = x + y;
          if (sum % 10 == 0) continue;
          // For example, x=23 and y=14 make "2.3 + 1.4 = ?" with tenths sum 37, shown as "3.7".
          return decChoices(r, dec1(x) + " + " + dec1(y) + " = ?", sum);
        } else {
          int hi = Math.max(x, y), lo = Math.min(x, y);
          int d = hi - lo;
          if (d < 1 || d % 10 == 0) continue;
          return decChoices(r, dec1(hi) + " − " + dec1(lo) + " = ?", d);
        }
      }
      // This fixed question is used only if all 40 tries were rejected.
      return decChoices(r, "2.4 + 1.3 = ?", 37);
    });
    u(4, A, "4A-fracsame", "｜分数《ぶんすう》のたし｜算《ざん》・ひき｜算《ざん》（｜同《おな》じ｜分母《ぶんぼ》）", r -> {
      for (int t = 0; t < 40; t++) {
        // x and y are each below d, so each operand is a proper fraction.
        int d = ri(r, 3, 9), x = ri(r, 1, d - 1), y = ri(r, 1, d - 1);
        if (r.nextBoolean()) {
          int s = x + y;
          // s >= d also rejects improper sums. For example, with d=8, 3+2 gives 5/8 (kept), but
          // 3+3 gives 6/8 (skipped).
          if (s >= d || gcd(s, d) != 1) continue;         // 約分できない答えに限る
          return fixed(r, x + "/" + d + " + " + y + "/" + d + " = ?",
              s + "/" + d, s + "/" + (2 * d), (s + 1) + "/" + d, x + "/" + d);
        } else {
          int hi = Math.max(x, y), lo = Math.min(x, y);
          int s = hi - lo;
          // s < 1 rejects equal operands, which would give zero.
          if (s < 1 || gcd(s, d) != 1) continue;
          return fixed(r, hi + "/" + d + " − " + lo + "/" + d + " = ?",
              s + "/" + d, s + "/" + (2 * d), (s + 1) + "/" + d, hi + "/" + d);
        }
      }
      // The fallback is used when 40 draws all failed the checks.
      return fixed(r, "2/3 − 1/3 = ?", "1/3", "1/6", "2/3", "3/3");
    });
    u(4, A, "4A-box", "□を ｜使《つか》った ｜式《しき》", r -> {
      if (r.nextBoolean()) {
        int x = ri(r, 2, 9), k = ri(r, 2, 9);
        // The product x×k is shown, and the unknown factor x is the answer.
        return q(x, "□ × " + k + " = " + (x * k) + " の とき、□は いくつですか？", r);
      }
      int x = ri(r, 2, 9), k = ri(r, 2, 9);
      // For division the unknown is the dividend x×k; for example, □ ÷ 3 = 4 gives 12.
      return q(x * k, "□ ÷ " + k + " = " + x + " の とき、□は いくつですか？", r);
    });
    u(4, A, "4A-order", "｜式《しき》と ｜計算《けいさん》の ｜順序《じゅんじょ》", r -> {
      int a = ri(r, 2, 9), b = ri(r, 2, 9), c = ri(r, 2, 5);
      // This tests operator precedence. For example, 2 + 3 × 4 = 14, while the bracketed form (2 +
      // 3) × 4 = 20.
      if (r.nextBoolean()) return q(a + b * c, a + " + " + b + " × " + c + " = ?", r);
      return q((a + b) * c, "( " + a + " + " + b + " ) × " + c + " = ?", r);
    });
    u(4, B, "4B-solid", "｜直方体《ちょくほうたい》と ｜立方体《りっぽうたい》", r -> {
      if (r.nextInt(2) == 0) {
        int s = ri(r, 2, 9);
        // A cube has 12 edges of length s, so the total is 12s; for example, s=5 gives 60.
        return q(s * 12, "1｜辺《へん》 " + s + "cm の｜立方体《りっぽうたい》の｜辺《へん》の｜長《なが》さの｜合計《ごうけい》は 何cmですか？", r);
      }
      // Seven solid facts. Cases 0..5 are numeric; the value 6 falls to the cube-name pick.
      return switch (r.nextInt(7)) {
        case 0 -> q(6, "｜直方体《ちょくほうたい》の 面は いくつですか？", r);
        case 1 -> q(12, "｜直方体《ちょくほうたい》の｜辺《へん》は いくつですか？", r);
        case 2 -> q(8, "｜直方体《ちょくほうたい》の｜頂点《ちょうてん》は いくつですか？", r);
        case 3 -> q(6, "｜立方体《りっぽうたい》の 面は いくつですか？", r);
        case 4 -> q(12, "｜立方体《りっぽうたい》の｜辺《へん》は いくつですか？", r);
        case 5 -> q(8, "｜立方体《りっぽうたい》の｜頂点《ちょうてん》は いくつですか？", r);
        default -> fixed(r, "12の｜辺《へん》が ｜全部《ぜんぶ》｜同《おな》じ｜長《なが》さの｜形《かたち》は どれですか？",
            "立方体", "直方体", "円柱", "三角形");
      };
    });
    u(4, B, "4B-pos", "ものの｜位置《いち》", r -> {
      int x = ri(r, 1, 9), y = ri(r, 1, 9);
      // Cases 0 and 1 read a coordinate back from the pair. Cases 2 and 3 have the constant
      // answers 2 and 3, with q building small numeric distractors around them.
      return switch (r.nextInt(4)) {
        case 0 -> q(x, "｜席《せき》の｜場所《ばしょ》を（｜横《よこ》、たて）で ｜表《あらわ》します。(" + x + ", " + y + ") は ｜横《よこ》に いくつ｜進《すす》んだ｜所《ところ》ですか？", r);
        case 1 -> q(y, "｜席《せき》の｜場所《ばしょ》を（｜横《よこ》、たて）で ｜表《あらわ》します。(" + x + ", " + y + ") は ｜縦《たて》に いくつ｜進《すす》んだ｜所《ところ》ですか？", r);
        case 2 -> q(2, "｜床《ゆか》の 上の｜位置《いち》を ｜表《あらわ》すには 数が いくつ いりますか？", r);
        default -> q(3, "｜部屋《へや》の 中の｜位置《いち》を ｜表《あらわ》すには 数が いくつ いりますか？", r);
      };
    });
    u(4, C_KAN, "4C-change", "｜変《か》わり｜方《かた》", r -> {
      int step = ri(r, 2, 9), n = ri(r, 4, 8);
      // The nth term of step, 2·step, 3·step is step × n. For example, step 4 with n=6 gives 24.
      return q(step * n, "1・2・3｜段《だん》｜目《め》が " + step + "・" + (step * 2) + "・" + (step * 3)
          + " と ｜増《ふ》えます。" + n + "｜段《だん》｜目《め》は いくつですか？", r);
    });
    u(4, C_KAN, "4C-bai", "｜何《なん》ばい（｜簡単《かんたん》な ｜割合《わりあい》）", r -> {
      int b = ri(r, 2, 9), k = ri(r, 2, 6);
      // The length is built as b×k, so the ratio is exactly k (2..6).
      return q(k, (b * k) + "cmは " + b + "cmの 何｜倍《ばい》ですか？", r);
    });
    u(4, D, "4D-line", "｜折《お》れ｜線《せん》グラフ", r -> {
      String[] h = {"10時", "12時", "15時", "18時"};
      int[] v = new int[4];
      // The four readings are first drawn from 10..20.
      for (int i = 0; i < 4; i++) v[i] = ri(r, 10, 20);
      int top = r.nextInt(4);
      // Overwriting one slot with 24..28 makes that hour the only maximum.
      v[top] = ri(r, 24, 28);                               // 山《やま》を｜作《つく》る
      StringBuilder sb = new StringBuilder("気温：");
      for (int i = 0; i < 4; i++) sb.append(h[i]).append(v[i]).append("度").append(i < 3 ? "・" : "");
      sb.append("。｜一番《いちばん》 ｜高《たか》いのは どれですか？");
      // The other three hours, rotated from top, are the distractors, so each label appears
      // exactly once among the choices.
      return fixed(r, sb.toString(), h[top], h[(top + 1) % 4], h[(top + 2) % 4], h[(top + 3) % 4]);
    });

    // ================= 5年 =================
    u(5, A, "5A-fracadd", "｜分数《ぶんすう》のたし｜算《ざん》・ひき｜算《ざん》", r -> {
      // The operation is fixed before the loop, so every retry keeps the same sign.
      boolean plus = r.nextBoolean();
      for (int t = 0; t < 40; t++) {
        int d = ri(r, 5, 9);
        if (plus) {
          // b ≤ d−1−a keeps a+b ≤ d−1, a proper fraction. The gcd check skips reducible sums such
          // as 2/6 + 2/6.
          int a = ri(r, 1, d - 2), b = ri(r, 1, d - 1 - a);
          if (gcd(a + b, d) != 1) continue;
          return fixed(r, a + "/" + d + " + " + b + "/" + d + " = ?",
              (a + b) + "/" + d, (a + b) + "/" + (2 * d), (a + b + 1) + "/" + d, a + "/" + d);
        } else {
          // a ≥ 3 and b ≤ a−1 keep the difference at least 1. For example, d=7, 5/7 − 2/7 gives
          // 3/7.
          int a = ri(r, 3, d - 1), b = ri(r, 1, a - 1);
          if (gcd(a - b, d) != 1) continue;
          return fixed(r, a + "/" + d + " − " + b + "/" + d + " = ?",
              (a - b) + "/" + d, (a - b) + "/" + (2 * d), (a - b + 1) + "/" + d, a + "/" + d);
        }
      }
      // The fallback is used if no draw in 40 yields a coprime result.
      return fixed(r, "1/5 + 3/5 = ?", "4/5", "4/10", "5/5", "1/5");
    });
    u(5, A, "5A-factor", "｜倍数《ばいすう》・｜約数《やくすう》・｜偶数《ぐうすう》｜奇数《きすう》", r -> {
      return switch (r.nextInt(3)) {
        case 0 -> {
          // Each pair is a number and a value that does not divide it. The wrong answer to pick is
          // bad, and the three other choices are real divisors.
          int[][] tbl = {{12, 5}, {12, 7}, {18, 4}, {18, 5}, {20, 3},
              {20, 6}, {24, 5}, {24, 7}, {30, 4}, {36, 8}};
          int[] t = tbl[r.nextInt(tbl.length)];
          int n = t[0], bad = t[1];
          List<String> div = new ArrayList<>();
          // This collects the divisors strictly between 1 and n, keeping at most six. Every n in
          // the table has at least three, so get(0..2) succeed. For example, 12 gives 2, 3, 4 and
          // 6.
          for (int i = 2; i < n && div.size() < 6; i++) if (n % i == 0) div.add(String.valueOf(i));
          Collections.shuffle(div, r);
          yield fixed(r, n + " の 約数で ないのは どれですか？",
              String.valueOf(bad), div.get(0), div.get(1), div.get(2));
        }
        case 1 -> {
          int n = ri(r, 3, 9), k = ri(r, 2, 5), ans = n * k;
          LinkedHashSet<String> miss = new LinkedHashSet<>();
          // This walks outward from ans, keeping neighbours that are not multiples of n, until
          // three are found. For example, n=3, k=4 gives ans=12 and picks 13, 11 and 14.
          for (int d = 1; miss.size() < 3 && d < 12; d++) {
            if ((ans + d) % n != 0) miss.add(String.valueOf(ans + d));
            if (miss.size() < 3 && ans - d > 0 && (ans - d) % n != 0) miss.add(String.valueOf(ans - d));
          }
          List<String> ms = new ArrayList<>(miss);
          yield fixed(r, n + "の 倍数は どれですか？", String.valueOf(ans), ms.get(0), ms.get(1), ms.get(2));
        }
        default -> {
          // e is even, 2..18, and the distractors are the odd neighbours e+1, e−1 and e+3.
          int e = ri(r, 1, 9) * 2, o1 = e + 1, o2 = e - 1, o3 = e + 3;
          yield fixed(r, "偶数は どれですか？", String.valueOf(e), String.valueOf(o1), String.valueOf(o2 > 0 ? o2 : o1 + 2), String.valueOf(o3));
        }
      };
    });
    u(5, B, "5B-area", "｜三角形《さんかっけい》・｜平行四辺形《へいこうしへんけい》の｜面積《めんせき》", r -> {
      if (r.nextBoolean()) {
        // h is drawn as an even number, so b×h/2 is always a whole number; for example, 7 × 4 / 2
        // = 14.
        int b = ri(r, 2, 12), h = 2 * ri(r, 1, 6);
        return q(b * h / 2, "｜底辺《ていへん》" + b + "cm・｜高《たか》さ" + h + "cm の 三角形の｜面積《めんせき》は？（cm²）", r);
      }
      int b = ri(r, 2, 12), h = ri(r, 2, 8);
      return q(b * h, "｜底辺《ていへん》" + b + "cm・｜高《たか》さ" + h + "cm の 平行四辺形の｜面積《めんせき》は？（cm²）", r);
    });
    u(5, B, "5B-vol", "｜直方体《ちょくほうたい》の｜体積《たいせき》", r -> {
      // Each edge is 2..8, so the volume is 8..512.
      int a = ri(r, 2, 8), b = ri(r, 2, 8), c = ri(r, 2, 8);
      return q(a * b * c, "｜縦《たて》" + a + "・｜横《よこ》" + b + "・｜高《たか》さ" + c + " の 直方体の｜体積《たいせき》は？（cm³）", r);
    });
    u(5, C_KAN, "5C-percent", "｜百分率《ひゃくぶんりつ》（｜割合《わりあい》）", r -> {
      int[] pcts = {10, 20, 25, 50};
      int p = pcts[r.nextInt(pcts.length)];
      // For 25% the base is a multiple of 20, so the part is whole: 60 gives 15. The other rates
      // use multiples of ten: 10% of 70 gives 7.
      int base = (p == 25) ? ri(r, 1, 6) * 20 : ri(r, 2, 12) * 10;
      int part = base * p / 100;
      return switch (r.nextInt(4)) {
        case 0 -> q(part, base + " の " + p + "% は いくつですか？", r);
        // The percentage is asked with distractors spaced 5 apart. For example, 25 gives options
        // among 10..40.
        case 1 -> qStep(p, 5, base + " を もとにすると " + part + " は 何%ですか？", r);
        // The base is asked with distractors spaced 10 apart, matching the multiples of ten it is
        // drawn from.
        case 2 -> qStep(base, 10, "ある数の " + p + "% が " + part + " です。もとにする｜量《りょう》は いくつですか？", r);
        // The default converts between a rate and a percentage. For example, p=25 shows "0.25" and
        // expects 25. Its reverse lists p/100.0 with shifted decimal places as distractors.
        default -> r.nextBoolean()
            ? qStep(p, 5, "｜割合《わりあい》 " + (p / 100.0) + " を % で ｜表《あらわ》すと 何%ですか？", r)
            : fixed(r, p + "% を｜小数《しょうすう》で ｜書《か》くと どう なりますか？",
            (p / 100.0) + "", (p / 10.0) + "", (p / 1000.0) + "", (p / 1.0) + "");
      };
    });
    u(5, C_KAN, "5C-speed", "｜速《はや》さ", r -> {
      if (r.nextBoolean()) {
        int sp = ri(r, 3, 9) * 10, t = ri(r, 2, 5);
        // Distance is speed × time; for example, 40 km/h for 3 hours gives 120.
        return q(sp * t, "時速" + sp + "km で " + t + "時間｜進《すす》むと 何kmですか？", r);
      }
      int sp = ri(r, 3, 9) * 10, t = ri(r, 2, 5);
      // The distance is built as sp×t, so the speed comes out whole.
      return q(sp, (sp * t) + "km を " + t + "時間で｜進《すす》むと 時速 何kmですか？", r);
    });
    u(5, A, "5A-decplace", "｜整数《せいすう》と ｜小数《しょうすう》", r -> {
      int t = ri(r, 11, 89);
      // t is a tenths value; t%10==0 is bumped so the decimal never ends in .0.
      if (t % 10 == 0) t++;
      // Ten times dec1(t) is t itself. For example, 3.7 × 10 gives 37.
      if (r.nextBoolean()) return q(t, dec1(t) + " を 10倍すると どう なりますか？", r);
      // The reverse question shows t and expects dec1(t); for example, 37 gives "3.7".
      return decChoices(r, t + " を 10分の1に すると どう なりますか？", t);
    });
    u(5, A, "5A-decmul", "｜小数《しょうすう》の かけ｜算《ざん》・わり｜算《ざん》", r -> {
      for (int i = 0; i < 40; i++) {
        // Up to 40 tries pair a tenths value 1.1..8.9 with a whole multiplier 2..9.
        int t = ri(r, 11, 89), k = ri(r, 2, 9);
        if (t % 10 == 0) continue;
        if (r.nextBoolean()) {
          int prod = t * k;
          // The product must keep a non-zero tenths digit. For example, t=23, k=4 gives 92, so
          // "2.3 × 4" → "9.2".
          if (prod % 10 != 0) return decChoices(r, dec1(t) + " × " + k + " = ?", prod);
        } else {
          int prod = t * k;
          // Division is built backwards from the same product. For example, "9.2 ÷ 4" has the
          // answer "2.3".
          if (prod % 10 != 0) return decChoices(r, dec1(prod) + " ÷ " + k + " = ?", t);
        }
      }
      // This is used if all 40 tries produced products ending in .0.
      return decChoices(r, "1.2 × 3 = ?", 36);
    });
    u(5, A, "5A-fracdec", "｜分数《ぶんすう》と ｜小数《しょうすう》", r -> {
      if (r.nextBoolean()) {
        String[][] t = {                                     // 小数, 正解の分数表記, 誤答群
            {"0.5", "1/2", "1/5", "1/10", "2/5"},
            {"0.2", "1/5", "2/5", "1/2", "5/2"},
            {"0.25", "1/4", "1/25", "1/2", "4/1"},
            {"0.75", "3/4", "3/40", "3/5", "4/3"}};
        String[] x = t[r.nextInt(t.length)];
        return fixed(r, x[0] + " を 分数で ｜書《か》くと どう なりますか？",
            x[1], x[2], x[3], x[4]);
      }
      int[][] base = {{1, 2}, {1, 3}, {2, 3}, {1, 4}, {3, 4}, {1, 5}, {2, 5}};
      int[] f = base[r.nextInt(base.length)];
      int k = ri(r, 2, 4);
      // The fraction is scaled by k and then asked back in reduced form. For example, {2,3} with
      // k=3 shows "6/9" and expects "2/3".
      return fixed(r, f[0] * k + "/" + f[1] * k + " を ｜約分《やくぶん》すると どう なりますか？",
          f[0] + "/" + f[1], (f[0] * k) + "/" + f[1], f[0] + "/" + (f[1] * k), (f[0] + 1) + "/" + f[1]);
    });
    u(5, A, "5A-xshiki", "x を ｜使《つか》った ｜式《しき》", r -> {
      int n = ri(r, 2, 9), yen = ri(r, 2, 9) * 10;
      // The cost of n sweets at x yen each is x × n. The other operators serve as distractors.
      if (r.nextBoolean())
        return fixed(r, "1｜個《こ》 x円の あめを " + n + "こ 買います。｜代金《だいきん》を 式で ｜書《か》くと どう なりますか？",
            "x × " + n, "x + " + n, "x ÷ " + n, n + " − x");
      // The change from paying x yen for an item costing yen is x − yen.
      return fixed(r, yen + "円の おかしを 1｜個《こ》 ｜買《か》って x円 ｜払《はら》いました。おつりを 式で ｜書《か》くと どう なりますか？",
          "x − " + yen, "x + " + yen, yen + " − x", "x × " + yen);
    });
    u(5, B, "5B-plane", "｜合同《ごうどう》・｜図形《ずけい》の｜角《かく》", r -> {
      // The switch lists cases 0, 1, 2, 4 and 5, so the value 3 and the default both land on the
      // regular-polygon side count.
      return switch (r.nextInt(6)) {
        case 0 -> q(180, "｜三角形《さんかっけい》の 3つの 角の ｜大《おお》きさの 合計は 何度ですか？", r);
        case 1 -> q(360, "｜四角形《しかっけい》の 4つの 角の ｜大《おお》きさの 合計は 何度ですか？", r);
        case 2 -> fixed(r, "｜形《かたち》も ｜大《おお》きさも まったく｜同《おな》じ｜図形《ずけい》を 何といいますか？",
            "合同", "対称", "相似", "平行");
        case 4 -> {
          int a1 = ri(r, 2, 12) * 10, b1 = ri(r, 2, 15) * 10;
          // If the two angles total over 170, they are replaced by 40 and 60, so the remaining
          // angle is always at least 10.
          if (a1 + b1 > 170) { a1 = 40; b1 = 60; }
          yield q(180 - a1 - b1, "三角形の 2つの 角が " + a1 + "度 と " + b1 + "度。｜残《のこ》りの 角は 何度ですか？", r);
        }
        case 5 -> {
          int a1 = ri(r, 5, 12) * 10, b1 = ri(r, 5, 12) * 10, c1 = ri(r, 5, 12) * 10;
          // The same guard applies to the quadrilateral: a total over 350 is replaced, which keeps
          // the fourth angle at least 10.
          if (a1 + b1 + c1 > 350) { a1 = 90; b1 = 90; c1 = 80; }
          yield q(360 - a1 - b1 - c1, "四角形の 3つの 角が " + a1 + "度・" + b1 + "度・" + c1 + "度。｜残《のこ》りの 角は 何度ですか？", r);
        }
        default -> {
          int n = ri(r, 5, 8);
          yield q(n, "正" + n + "｜角形《かくけい》の｜辺《へん》は いくつですか？", r);
        }
      };
    });
    u(5, B, "5B-prism", "｜角柱《かくちゅう》と ｜円柱《えんちゅう》", r -> {
      if (r.nextInt(2) == 0) {
        // An n-sided prism has n+2 faces, 3n edges and 2n vertices. For example, n=5 gives 7, 15
        // and 10.
        int n = ri(r, 4, 8);
        return switch (r.nextInt(3)) {
          case 0 -> q(n + 2, n + "｜角柱《かくちゅう》の 面は いくつですか？", r);
          case 1 -> q(3 * n, n + "｜角柱《かくちゅう》の｜辺《へん》は いくつですか？", r);
          default -> q(2 * n, n + "｜角柱《かくちゅう》の｜頂点《ちょうてん》は いくつですか？", r);
        };
      }
      return switch (r.nextInt(4)) {
        case 0 -> q(5, "｜三角柱《さんかくちゅう》の 面は いくつですか？", r);
        case 1 -> q(9, "｜三角柱《さんかくちゅう》の｜辺《へん》は いくつですか？", r);
        case 2 -> q(6, "｜三角柱《さんかくちゅう》の｜頂点《ちょうてん》は いくつですか？", r);
        default -> q(3, "｜円柱《えんちゅう》の 面は いくつですか？", r);
      };
    });
    u(5, C_KAN, "5C-hirei", "｜比例《ひれい》", r -> {
      int k = ri(r, 2, 9), x1 = ri(r, 2, 5), x2 = ri(r, 6, 12);
      // y = kx, so the answer is k×x2. The shown pair x1, k×x1 fixes k.
      return q(k * x2, "y は x に ｜比例《ひれい》します。x=" + x1 + " の とき y=" + (k * x1)
          + "。x=" + x2 + " の とき y は いくつですか？", r);
    });
    u(5, D, "5D-graph", "｜帯《おび》グラフと ｜円《えん》グラフ", r -> {
      int[] pcts = {10, 20, 25, 50};
      int p = pcts[r.nextInt(pcts.length)];
      int total = (p == 25) ? ri(r, 1, 6) * 20 : ri(r, 2, 12) * 10;
      // This uses the same base rule as 5C-percent, so the count is whole: 25% of 80 gives 20.
      // Distractors are spaced 1 apart.
      return qStep(total * p / 100, 1,
          "クラス " + total + "人の うち " + p + "% が サッカー｜好《ず》き。何人ですか？", r);
    });
    u(5, D, "5D-avg", "｜平均《へいきん》", r -> {
      int m = ri(r, 5, 12), d1 = 0, d2 = 0;
      // Up to 20 tries look for offsets where the third value m − d1 − d2 stays at least 1.
      // Otherwise both offsets are reset to 0 and all three values equal m.
      for (int t = 0; t < 20; t++) {                         // 全データが1以上になる組を選ぶ
        d1 = ri(r, -3, 3);
        d2 = ri(r, -3, 3);
        if (m - d1 - d2 >= 1) break;
        d1 = d2 = 0;
      }
      // The offsets cancel, so the three values always sum to 3m and average m. For example, m=5
      // with d1=2, d2=−1 gives 7, 4 and 4.
      int x1 = m + d1, x2 = m + d2, x3 = m - d1 - d2;
      return q(m, x1 + "、" + x2 + "、" + x3 + " の 平均は いくつですか？", r);
    });

    // ================= 6年 =================
    u(6, A, "6A-fracmul", "｜分数《ぶんすう》のかけ｜算《ざん》（｜単位分数《たんいぶんすう》）", r -> {
      int a = ri(r, 2, 7), b = ri(r, 2, 7);
      // a+b equals a×b only when a=b=2. There the sum distractor would repeat the answer 1/4, so
      // 1/6 is used instead.
      int miss = (a + b == a * b) ? a * b + 2 : a + b;
      return fixed(r, "1/" + a + " × 1/" + b + " = ?",
          "1/" + (a * b), "1/" + miss, "1/" + (a * b + 1), "1/" + Math.max(2, a * b - 1));
    });
    u(6, A, "6A-letter", "｜文字《もじ》と｜式《しき》", r -> {
      if (r.nextBoolean()) {
        int x = ri(r, 2, 9), add = ri(r, 1, 9);
        return q(x, "x + " + add + " = " + (x + add) + " の とき、x は いくつですか？", r);
      }
      int a = ri(r, 2, 9), k = ri(r, 2, 9);
      return q(a * k, k + " × a、a = " + a + " の とき いくつですか？", r);
    });
    u(6, B, "6B-circle", "｜円《えん》の｜面積《めんせき》", r -> {
      // The radius is a multiple of ten (10..60), so 3.14 × rad² is already a whole number; for
      // example, 10 gives 314.
      int rad = ri(r, 1, 6) * 10;                            // 円周率 3.14
      int ans = (int) Math.round(3.14 * rad * rad);
      // The distractors are rad², the circumference 2 × 3.14 × rad, and ans + rad.
      if (r.nextBoolean()) return fixed(r, "半径 " + rad + "cm の 円の｜面積《めんせき》は？（円周率3.14・cm²）",
          String.valueOf(ans), String.valueOf(rad * rad),
          String.valueOf((int) Math.round(3.14 * rad * 2.0)), String.valueOf(ans + rad));
      // The diameter form has the same answer. Its distractor is the area computed with the
      // diameter used as the radius.
      return fixed(r, "｜直径《ちょっけい》 " + (rad * 2) + "cm の 円の｜面積《めんせき》は？（円周率3.14・cm²）",
          String.valueOf(ans), String.valueOf((int) Math.round(3.14 * rad * 2.0 * rad * 2.0)),
          String.valueOf(rad * rad), String.valueOf(ans + rad));
    });
    u(6, B, "6B-sym", "｜対称《たいしょう》な｜図形《ずけい》", r -> {
      // Twelve symmetry facts; the value 11 falls to the letter S.
      return switch (r.nextInt(12)) {
        case 0 -> fixed(r, "線対称でも 点対称でも ある 図形は どれですか？",
            "正方形", "正三角形", "台形", "アルファベットのF");
        case 1 -> fixed(r, "点対称な 図形は どれですか？", "平行四辺形", "正三角形", "台形", "アルファベットのE");
        case 2 -> fixed(r, "線対称な 図形は どれですか？", "二等辺三角形", "アルファベットのF", "アルファベットのP", "アルファベットのR");
        case 3 -> fixed(r, "｜長方形《ちょうほうけい》は どれですか？", "線対称でも 点対称でも ある", "線対称だけ", "点対称だけ", "どちらでもない");
        case 4 -> fixed(r, "｜正三角形《せいさんかっけい》は どれですか？", "線対称だけ", "点対称だけ", "線対称でも 点対称でも ある", "どちらでもない");
        case 5 -> fixed(r, "｜平行四辺形《へいこうしへんけい》は どれですか？", "点対称だけ", "線対称だけ", "線対称でも 点対称でも ある", "どちらでもない");
        case 6 -> fixed(r, "｜円《えん》は どれですか？", "線対称でも 点対称でも ある", "線対称だけ", "点対称だけ", "どちらでもない");
        case 7 -> fixed(r, "｜正方形《せいほうけい》の｜対称《たいしょう》の｜軸《じく》は 何本ですか？", "4本", "2本", "1本", "0本");
        case 8 -> fixed(r, "｜長方形《ちょうほうけい》の｜対称《たいしょう》の｜軸《じく》は 何本ですか？", "2本", "4本", "1本", "0本");
        case 9 -> fixed(r, "｜正三角形《せいさんかっけい》の｜対称《たいしょう》の｜軸《じく》は 何本ですか？", "3本", "1本", "2本", "0本");
        case 10 -> fixed(r, "アルファベットの H は どれですか？", "線対称でも 点対称でも ある", "線対称だけ", "点対称だけ", "どちらでもない");
        default -> fixed(r, "アルファベットの S は どれですか？", "点対称だけ", "線対称だけ", "線対称でも 点対称でも ある", "どちらでもない");
      };
    });
    u(6, C_KAN, "6C-ratio", "｜比《ひ》", r -> {
      int[][] pairs = {{2, 3}, {3, 4}, {3, 5}, {4, 5}, {2, 5}, {5, 6}, {3, 2}, {4, 3}, {5, 2}, {5, 3}};
      int[] p = pairs[r.nextInt(pairs.length)];
      // Each pair is scaled by k, which is 2..4.
      int a = p[0], b = p[1], k = ri(r, 2, 4);
      if (r.nextBoolean())
        return q(a * k, a + " : " + b + " の " + b + " を " + (b * k) + " に すると、" + a + " は いくつですか？", r);
      // The scaled ratio is reduced back to a:b. The distractors are the unreduced form, the
      // swapped order and both terms plus one.
      return fixed(r, (a * k) + " : " + (b * k) + " を ｜一番《いちばん》｜簡単《かんたん》な 比に すると どう なりますか？",
          a + ":" + b, (a * k) + ":" + (b * k), b + ":" + a, (a + 1) + ":" + (b + 1));
    });
    u(6, B, "6B-approx", "およその ｜面積《めんせき》", r -> {
      int a = ri(r, 4, 12), b = ri(r, 4, 12);
      // Side lengths are 4..12 m, so the area is 16..144.
      return q(a * b, "｜池《いけ》を たて" + a + "m・｜横《よこ》" + b + "m の 長方形と ｜見《み》ると、およその｜面積《めんせき》は？（m²）", r);
    });
    u(6, B, "6B-prismvol", "｜角柱《かくちゅう》・｜円柱《えんちゅう》の ｜体積《たいせき》", r -> {
      // The base area is a multiple of 5 from 10 to 60, so the volume is 20..540.
      int s = ri(r, 2, 12) * 5;
      int h = ri(r, 2, 9);
      return q(s * h, "｜底面積《ていめんせき》" + s + "cm²・｜高《たか》さ" + h + "cm の｜角柱《かくちゅう》の｜体積《たいせき》は？（cm³）", r);
    });
    u(6, C_KAN, "6C-hanpi", "｜反比例《はんぴれい》", r -> {
      int k = ri(r, 2, 12), x1 = ri(r, 2, 6), x2 = ri(r, 2, 6);
      // Equal x values are separated by bumping x2. When x1 is 6, x2 becomes 7.
      if (x2 == x1) x2 = x1 + 1;
      // prod = k × x1 × x2, so both prod/x1 and prod/x2 divide exactly. For example, k=3, x1=2,
      // x2=4 gives prod=24, so y=12 at x=2 and the answer is 6.
      int prod = k * x1 * x2;
      return q(prod / x2, "y は x に ｜反比例《はんぴれい》します。x=" + x1 + " の とき y=" + (prod / x1)
          + "。x=" + x2 + " の とき y は いくつですか？", r);
    });
    u(6, D, "6D-data", "｜場合《ばあい》の｜数《かず》・｜代表値《だいひょうち》", r -> {
      return switch (r.nextInt(4)) {
        case 0 -> {
          int n = ri(r, 3, 6), f = 1;
          // This is n! for n in 3..6, so 6..720.
          for (int i = 2; i <= n; i++) f *= i;
          yield q(f, n + "人が 1｜列《れつ》に｜並《なら》ぶ｜並《なら》び｜方《かた》は 何｜通《とお》りですか？", r);
        }
        case 1 -> {
          // mode appears at least twice, so it is the most frequent value. It appears three times
          // when it equals 3 or 8.
          int mode = ri(r, 3, 8);
          yield q(mode, "3、" + mode + "、" + mode + "、8、9 の｜最頻値《さいひんち》（｜一番《いちばん》 多い 数）は いくつですか？", r);
        }
        case 2 -> {
          // With mid ≥ 4 the five values are already in order, so mid is the middle one.
          int mid = ri(r, 4, 9);
          yield q(mid, "2、3、" + mid + "、" + (mid + 2) + "、" + (mid + 4) + " の｜中央値《ちゅうおうち》（｜真《ま》ん｜中《なか》の 数）は いくつですか？", r);
        }
        default -> {
          int n = ri(r, 4, 6);
          // Pairs from n people give n(n−1)/2; for example, n=5 gives 10.
          yield q(n * (n - 1) / 2, n + "人から 2人を ｜選《えら》ぶ ｜選《えら》び｜方《かた》は 何｜通《とお》りですか？", r);
        }
      };
    });

    // This unit is registered after the grade-6 units. gen filters by grade and picks uniformly,
    // so its position changes only the order that units() returns.
    u(2, B, "2B-box", "｜箱《はこ》の ｜形《かたち》", r -> {
      return switch (r.nextInt(8)) {
        case 0 -> q(6, "さいころの ｜形《かたち》の ｜面《めん》は いくつですか？", r);
        case 1 -> q(12, "さいころの ｜形《かたち》の ｜辺《へん》は いくつですか？", r);
        case 2 -> q(8, "さいころの ｜形《かたち》の ｜頂点《ちょうてん》は いくつですか？", r);
        case 3 -> q(3, "｜箱《はこ》の ｜形《かたち》で ｜向《む》かい｜合《あ》う ｜面《めん》は ｜何組《なんくみ》ですか？", r);
        case 4 -> q(12, "ひごと ｜粘土玉《ねんどだま》で ｜箱《はこ》を ｜作《つく》ります。ひごは ｜何本《なんぼん》ですか？", r);
        case 5 -> q(8, "ひごと ｜粘土玉《ねんどだま》で ｜箱《はこ》を ｜作《つく》ります。｜粘土玉《ねんどだま》は いくつですか？", r);
        case 6 -> {
          // The ranges for a, b and c do not overlap, so exactly 4 edges have length a.
          int a = ri(r, 2, 4), b = ri(r, 5, 7), c = ri(r, 8, 9);
          yield q(4, "たて " + a + "cm・｜横《よこ》 " + b + "cm・｜高《たか》さ " + c + "cm の ｜箱《はこ》。｜長《なが》さ " + a
              + "cm の ｜辺《へん》は ｜何本《なんぼん》ですか？", r);
        }
        default -> fixed(r, "｜面《めん》が ｜全部《ぜんぶ》 ｜同《おな》じ ｜大《おお》きさの ｜正方形《せいほうけい》の ｜箱《はこ》の ｜形《かたち》は どれですか？", "さいころの 形", "｜筒《つつ》の 形", "ボールの 形", "三角の 形");
      };
    });
    u(3, B, "3B-sphere", "｜球《きゅう》（ボールの ｜形《かたち》）", r -> {
      return switch (r.nextInt(6)) {
        case 0 -> { int rad = ri(r, 2, 9); yield q(rad * 2, "｜半径《はんけい》 " + rad + "cm の ボール（｜球《きゅう》）の ｜直径《ちょっけい》は 何cmですか？", r); }
        case 1 -> { int rad = ri(r, 2, 9); yield q(rad, "｜直径《ちょっけい》 " + rad * 2 + "cm の ボール（｜球《きゅう》）の ｜半径《はんけい》は 何cmですか？", r); }
        // A ball that just fits in the box makes the box height equal to its diameter. The
        // diameter is an even value from 4 to 18.
        case 2 -> { int dd = ri(r, 2, 9) * 2; yield q(dd, "｜直径《ちょっけい》 " + dd + "cm の ボールが ｜箱《はこ》に ぴったり ｜入《はい》って います。｜箱《はこ》の ｜高《たか》さは 何cmですか？", r); }
        case 3 -> fixed(r, "ボールの ような ｜形《かたち》を ｜何《なん》と いいますか？", "球", "円", "立方体", "円柱");
        case 4 -> fixed(r, "｜球《きゅう》を どこで ｜切《き》っても ｜切《き》り｜口《くち》は どんな ｜形《かたち》ですか？", "円", "正方形", "三角形", "長方形");
        default -> fixed(r, "｜球《きゅう》の ｜切《き》り｜口《くち》が ｜一番《いちばん》 ｜大《おお》きく なるのは どこで ｜切《き》った ときですか？", "中心を 通る ところ", "｜端《はし》の ほう", "どこで ｜切《き》っても 同じ", "上から 3分の1の ところ");
      };
    });
    u(5, B, "5B-poly", "｜正多角形《せいたかっけい》と ｜円周《えんしゅう》", r -> {
      int[] ns = {3, 4, 5, 6, 8, 9, 10, 12};
      return switch (r.nextInt(7)) {
        // Diameters are multiples of 50, so 3.14 × dd is whole before rounding; for example, 50
        // gives 157.
        case 0 -> { int dd = ri(r, 1, 6) * 50; yield q((int) Math.round(3.14 * dd), "｜直径《ちょっけい》 " + dd + "cm の ｜円《えん》の ｜周《まわ》りの ｜長《なが》さ（｜円周《えんしゅう》）は？（｜円周率《えんしゅうりつ》3.14・cm）", r); }
        // Radii are multiples of 25, so the circumference is also whole; for example, 25 gives
        // 157.
        case 1 -> { int rad = ri(r, 1, 6) * 25; yield q((int) Math.round(3.14 * rad * 2.0), "｜半径《はんけい》 " + rad + "cm の ｜円《えん》の ｜円周《えんしゅう》は？（｜円周率《えんしゅうりつ》3.14・cm）", r); }
        // The reverse question shows the rounded circumference and expects the diameter.
        case 2 -> { int dd = ri(r, 1, 6) * 50; yield q(dd, "｜円周《えんしゅう》が " + (int) Math.round(3.14 * dd) + "cm の ｜円《えん》の ｜直径《ちょっけい》は？（｜円周率《えんしゅうりつ》3.14・cm）", r); }
        case 3 -> { int n = ns[r.nextInt(ns.length)], sd = ri(r, 2, 9); yield q(n * sd, "1｜辺《ぺん》が " + sd + "cm の ｜正《せい》" + n + "｜角形《かっけい》の ｜周《まわ》りの ｜長《なが》さは 何cmですか？", r); }
        // Every entry in ns divides 360. For example, 8 gives a central angle of 45.
        case 4 -> { int n = ns[r.nextInt(ns.length)]; yield q(360 / n, "｜円《えん》を " + n + "｜等分《とうぶん》して ｜正《せい》" + n + "｜角形《かっけい》を ｜作《つく》ります。｜中心《ちゅうしん》の ｜角《かく》は ｜何度《なんど》ですか？", r); }
        // The interior angle 180(n−2)/n is whole for every entry in ns; for example, 8 gives 135
        // and 9 gives 140.
        case 5 -> { int n = ns[r.nextInt(ns.length)]; yield q(180 * (n - 2) / n, "｜正《せい》" + n + "｜角形《かっけい》の 1つの ｜角《かく》は ｜何度《なんど》ですか？", r); }
        default -> fixed(r, "｜正多角形《せいたかっけい》とは どんな ｜形《かたち》ですか？", "辺の ｜長《なが》さも 角の ｜大《おお》きさも ｜全部《ぜんぶ》 同じ", "辺の 長さだけ ｜全部《ぜんぶ》 同じ", "角の 大きさだけ ｜全部《ぜんぶ》 同じ", "｜向《む》かい合う 辺が 平行");
      };
    });
    u(6, A, "6A-fracdiv", "｜分数《ぶんすう》の かけ｜算《ざん》・わり｜算《ざん》", r -> {
      int a = ri(r, 1, 5), b = ri(r, 2, 7), c = ri(r, 1, 5), dd = ri(r, 2, 7);
      // Each fraction is reduced by its gcd. A reduced denominator of 1 is replaced by 1/2, so
      // both operands stay proper-looking fractions.
      int g1 = gcd(a, b); a /= g1; b /= g1;                    // 既約分数に整理
      if (b == 1) { a = 1; b = 2; }
      int g2 = gcd(c, dd); c /= g2; dd /= g2;
      if (dd == 1) { c = 1; dd = 2; }
      int n = ri(r, 2, 6);
      return switch (r.nextInt(4)) {
        // Division multiplies by the reciprocal. For example, 1/2 ÷ 1/3 gives frac(3, 2) = "3/2".
        // The distractors multiply straight across, add the parts, or mix the two.
        case 0 -> fracPick(r, a + "/" + b + " ÷ " + c + "/" + dd + " = ?",
            frac(a * dd, b * c), frac(a * c, b * dd), frac(a + c, b + dd), frac(a * dd, b + c));
        case 1 -> fracPick(r, a + "/" + b + " × " + c + "/" + dd + " = ?",
            frac(a * c, b * dd), frac(a * dd, b * c), frac(a + c, b + dd), frac(a * c, b + dd));
        // Whole-number multiply and divide use n in 2..6. frac reduces every candidate, so
        // distractors that coincide collapse in fracPick's set.
        case 2 -> fracPick(r, a + "/" + b + " × " + n + " = ?",
            frac(a * n, b), frac(a, b * n), frac(a + n, b), frac(a * n, b * n));
        default -> fracPick(r, a + "/" + b + " ÷ " + n + " = ?",
            frac(a, b * n), frac(a * n, b), frac(a, b + n), frac(b, a * n));
      };
    });
    u(6, B, "6B-scale", "｜拡大図《かくだいず》と ｜縮図《しゅくず》", r -> {
      return switch (r.nextInt(6)) {
        case 0 -> { int k = ri(r, 2, 4), sd = ri(r, 2, 9); yield q(k * sd, "もとの ｜辺《へん》が " + sd + "cm。" + k + "｜倍《ばい》の ｜拡大図《かくだいず》では 何cmですか？", r); }
        case 1 -> { int k = ri(r, 2, 4), sd = ri(r, 2, 9); yield q(sd, "もとの ｜辺《へん》が " + (k * sd) + "cm。" + k + "｜分《ぶん》の1の ｜縮図《しゅくず》では 何cmですか？", r); }
        case 2 -> { int k = ri(r, 2, 4), ang = ri(r, 3, 17) * 10; yield q(ang, "もとの ｜角《かく》が " + ang + "｜度《ど》。" + k + "｜倍《ばい》の ｜拡大図《かくだいず》では ｜何度《なんど》ですか？", r); }
        case 3 -> { int k = ri(r, 2, 4); yield q(k * k, k + "｜倍《ばい》の ｜拡大図《かくだいず》の ｜面積《めんせき》は もとの ｜何倍《なんばい》ですか？", r); }
        // The map length in cm times the scale, divided by 100, gives metres. For example, a scale
        // of 2000 with 3 cm gives 60.
        case 4 -> { int k = ri(r, 2, 5) * 1000, sd = ri(r, 2, 9); yield q((sd * k / 100), "｜縮尺《しゅくしゃく》 " + k + "｜分《ぶん》の1の ｜地図《ちず》で " + sd + "cm。｜実際《じっさい》の ｜長《なが》さは ｜何《なん》mですか？", r); }
        default -> fixed(r, "｜拡大図《かくだいず》・｜縮図《しゅくず》で ｜変《か》わらないのは どれですか？", "角の ｜大《おお》きさ", "辺の ｜長《なが》さ", "面積", "｜周《まわ》りの ｜長《なが》さ");
      };
    });
    u(6, D, "6D-hist", "｜度数分布《どすうぶんぷ》と ｜柱状《ちゅうじょう》グラフ", r -> {
      return switch (r.nextInt(5)) {
        case 0 -> { int a = ri(r, 2, 6), b = ri(r, 7, 12), c = ri(r, 2, 6);
            // The total is the sum of the three class counts.
            yield q(a + b + c, "0〜4｜点《てん》が " + a + "｜人《にん》、5〜9｜点《てん》が " + b + "｜人《にん》、10〜14｜点《てん》が " + c + "｜人《にん》。｜全部《ぜんぶ》で ｜何人《なんにん》ですか？", r); }
        case 1 -> { int a = ri(r, 2, 6), b = ri(r, 7, 12), c = ri(r, 2, 6);
            // The middle class is drawn from 7..12 and the outer classes from 2..6, so 5〜9点 always
            // has the most.
            yield fixed(r, "0〜4｜点《てん》が " + a + "｜人《にん》、5〜9｜点《てん》が " + b + "｜人《にん》、10〜14｜点《てん》が " + c + "｜人《にん》。｜一番《いちばん》 ｜人数《にんずう》の ｜多《おお》い ｜階級《かいきゅう》は どれですか？", "5〜9点", "0〜4点", "10〜14点", "どれも 同じ"); }
        // Each of 20 people is 5%, so the answer is cnt × 5.
        case 2 -> { int cnt = ri(r, 1, 19); yield q(cnt * 5, "20｜人《にん》の うち 5〜9｜点《てん》が " + cnt + "｜人《にん》。｜全体《ぜんたい》の ｜何《なん》%ですか？", r); }
        case 3 -> fixed(r, "｜階級《かいきゅう》 ごとの ｜人数《にんずう》の ことを ｜何《なん》と いいますか？", "度数", "平均", "中央値", "｜割合《わりあい》");
        default -> fixed(r, "｜柱状《ちゅうじょう》グラフ（ヒストグラム）の ｜横軸《よこじく》は ｜何《なに》を ｜表《あらわ》しますか？", "｜階級《かいきゅう》（数の ｜範囲《はんい》）", "人数", "合計", "｜割合《わりあい》");
      };
    });

    u(4, D, "4D-table", "｜二《ふた》つの ことがらの ｜表《ひょう》", r -> switch (r.nextInt(5)) {
      case 0 -> { int a = ri(r, 2, 9), b = ri(r, 2, 9);
          // Both-likers plus dog-only likers give everyone who likes dogs.
          yield q(a + b, "｜犬《いぬ》も ｜猫《ねこ》も ｜好《す》きな ｜人《ひと》 " + a + "｜人《にん》、｜犬《いぬ》だけ ｜好《す》きな ｜人《ひと》 " + b + "｜人《にん》。｜犬《いぬ》が ｜好《す》きな ｜人《ひと》は ｜全部《ぜんぶ》で ｜何人《なんにん》ですか？", r); }
      case 1 -> { int a = ri(r, 2, 9), b = ri(r, 2, 9), c = ri(r, 2, 9), dd = ri(r, 2, 9);
          yield q(a + b + c + dd, "｜犬《いぬ》も ｜猫《ねこ》も ｜好《す》き " + a + "｜人《にん》、｜犬《いぬ》だけ " + b + "｜人《にん》、｜猫《ねこ》だけ " + c + "｜人《にん》、どちらも ｜好《す》きでない " + dd + "｜人《にん》。｜全部《ぜんぶ》で ｜何人《なんにん》ですか？", r); }
      case 2 -> { int t = ri(r, 20, 40), a = ri(r, 5, 15);
          // The total is 20..40 and the dog-likers are 5..15, so the answer is at least 5.
          yield q(t - a, "｜全部《ぜんぶ》で " + t + "｜人《にん》。｜犬《いぬ》が ｜好《す》きな ｜人《ひと》は " + a + "｜人《にん》。｜犬《いぬ》が ｜好《す》きでない ｜人《ひと》は ｜何人《なんにん》ですか？", r); }
      case 3 -> { int a = ri(r, 2, 9), b = ri(r, 2, 9);
          yield q(a + b, "｜男子《だんし》で めがねを かけて いる ｜人《ひと》 " + a + "｜人《にん》、かけて いない ｜人《ひと》 " + b + "｜人《にん》。｜男子《だんし》は ｜何人《なんにん》ですか？", r); }
      default -> fixed(r, "｜二《ふた》つの ことがらの ｜表《ひょう》で、｜縦《たて》の ｜合計《ごうけい》と ｜横《よこ》の ｜合計《ごうけい》は どう なって いますか？",
          "どちらも ｜同《おな》じに なる", "｜縦《たて》の ほうが ｜大《おお》きい", "｜横《よこ》の ほうが ｜大《おお》きい", "｜決《き》まって いない");
    });
  }
    /**
     * Registers the unit in both the ordered list and the key map. Only the static block calls
     * this.
     */
    private static void u(int grade, String domain, String key, String name, Gen gen) {
        Unit u = new Unit(grade, domain, key, name, gen);
        UNITS.add(u); BY_KEY.put(key, u);
    }

    /**
     * All members are static. The static block fills the registry once, when the class is
     * initialized.
     */
    private MathQuiz() {}

    /** 학년이 1~6 밖이면 임의 학년에서 출제한다. */
    public static Q gen(int grade, Random r) {
        // A grade outside 1..6 is replaced by a random one. For example, grade 0 may become 4.
        final int g = (grade >= 1 && grade <= 6) ? grade : 1 + r.nextInt(6);
        // The pool is rebuilt on every call by filtering UNITS. Each grade 1..6 has registered
        // units, so the pool is never empty and each unit of the grade is equally likely.
        List<Unit> pool = new ArrayList<>();
        for (Unit u : UNITS) if (u.grade() == g) pool.add(u);
        Unit u = pool.get(r.nextInt(pool.size()));
        // The generator's Q carries a null unitKey. It is rebuilt here with the chosen unit's key,
        // while the prompt, answer and choice list pass through unchanged.
        Q base = u.gen().make(r);
        return new Q(base.prompt(), base.answer(), base.choices(), u.key());
    }

    /** 전 소단원 목록(읽기 전용). */
    public static List<Unit> units() { return Collections.unmodifiableList(UNITS); }
    /** 키로 소단원 조회. */
    public static Unit unit(String key) { return BY_KEY.get(key); }
    /** 특정 소단원에서 한 문항 출제. */
    public static Q draw(Unit u, Random r) {
        // This is the same tagging as gen, but for a unit the caller chose. u must not be null,
        // which matters because unit() returns null for an unknown key.
        Q base = u.gen().make(r);
        return new Q(base.prompt(), base.answer(), base.choices(), u.key());
    }

    // ---------- 보기 생성자 ----------
    private static int ri(Random r, int lo, int hi) { return lo + r.nextInt(hi - lo + 1); }
    /**
     * Euclid's algorithm with gcd(a, 0) = a. gcd(s, d) == 1 is how the generators check that s/d
     * is already in lowest terms.
     */
    private static int gcd(int a, int b) { return b == 0 ? a : gcd(b, a % b); }

    private static Q q(int ans, String prompt, Random r) {
        // The answer goes in first, so the LinkedHashSet never lets a distractor repeat it.
        LinkedHashSet<Integer> set = new LinkedHashSet<>(); set.add(ans);
        // The spread is 15% of the answer, but at least 2. For example, 40 gives delta 6 (34..46),
        // and 7 gives delta 2 (5..9).
        int delta = Math.max(2, Math.round(Math.abs(ans) * 0.15f));
        int guard = 0;
        // Up to 60 random offsets are tried. Zero offsets and negative values are skipped, so
        // distractors are never negative.
        while (set.size() < 4 && guard++ < 60) {
            int c = ri(r, -delta, delta); if (c == 0) continue;
            int v = ans + c; if (v >= 0) set.add(v);
        }
        // If random draws did not fill four slots, the next integers above the answer are added.
        // This loop always ends because cur keeps growing.
        int cur = ans + 1; while (set.size() < 4) { if (cur >= 0) set.add(cur); cur++; }
        List<String> cs = new ArrayList<>(); for (int v : set) cs.add(String.valueOf(v));
        Collections.shuffle(cs, r); return new Q(prompt, String.valueOf(ans), cs, null);
    }
    /** step 간격의 distractor 만 만든다 — 간격 규칙을 깬 보기가 끼지 않는다. */
    private static Q qStep(int ans, int step, String prompt, Random r) {
        // Works like q, but each distractor differs from the answer by a multiple of step, from −3
        // to +3 steps, and must be positive. For example, 25 with step 5 gives options from
        // 10..40.
        LinkedHashSet<Integer> set = new LinkedHashSet<>(); set.add(ans);
        int guard = 0;
        while (set.size() < 4 && guard++ < 60) {
            int c = ri(r, -3, 3); if (c == 0) continue;
            int v = ans + c * step; if (v > 0) set.add(v);
        }
        // The fallback adds ans + step, ans + 2·step, and so on until four options exist.
        int cur = ans + step; while (set.size() < 4) { set.add(cur); cur += step; }
        List<String> cs = new ArrayList<>(); for (int v : set) cs.add(String.valueOf(v));
        Collections.shuffle(cs, r); return new Q(prompt, String.valueOf(ans), cs, null);
    }
    /** tenths(×10) 값의 소수 1자리 표기 — 12.0→"12" 금지. */
    private static String dec1(int t) { return (t / 10) + "." + (t % 10); }
    private static Q decChoices(Random r, String prompt, int ansT) {
        // Distractors are tenths one, two and three away from the answer, in order +1, −1, +2, −2
        // and so on. Values at or below zero or ending in .0 are skipped. For example, 37 gives
        // 3.7, 3.8, 3.6 and 3.9.
        LinkedHashSet<String> set = new LinkedHashSet<>(); set.add(dec1(ansT));
        for (int d : new int[]{1, -1, 2, -2, 3, -3}) {
            int v = ansT + d; if (v > 0 && v % 10 != 0) set.add(dec1(v));
            if (set.size() >= 4) break;
        }
        // Only if fewer than four remain is the raw tenths number added, e.g. "11" for 1.1. Then
        // the choice count can still be below four.
        if (set.size() < 4) set.add(String.valueOf(ansT)); // 소수점을 뺀 값(×10)을 보기로 추가
        List<String> cs = new ArrayList<>(set);
        Collections.shuffle(cs, r); return new Q(prompt, dec1(ansT), cs, null);
    }
    private static Q digitShift(Random r, String prompt, int ans) {
        LinkedHashSet<Integer> set = new LinkedHashSet<>(); set.add(ans);
        // The distractors are place-value slips: ×10, ÷10, +10 and ×100. Only positive values are
        // kept. For example, 20 gives 200, 2 and 30.
        for (int v : new int[]{ans * 10, ans / 10, ans + 10, ans * 100}) {
            if (v > 0) set.add(v);
            if (set.size() >= 4) break;
        }
        // The integers above the answer are a fallback and run only if the slip list left gaps.
        int cur = ans + 1; while (set.size() < 4) { set.add(cur); cur++; }
        List<String> cs = new ArrayList<>(); for (int v : set) cs.add(String.valueOf(v));
        Collections.shuffle(cs, r); return new Q(prompt, String.valueOf(ans), cs, null);
    }
    static Q fixed(Random r, String prompt, String ans, String... wrong) {
        // The answer is inserted first and wrong options follow. An option equal to one already
        // present collapses, so the question shows the answer plus however many distinct wrong
        // strings were passed; three wrong strings make four choices.
        LinkedHashSet<String> set = new LinkedHashSet<>(); set.add(ans);
        for (String w : wrong) set.add(w);
        List<String> cs = new ArrayList<>(set); Collections.shuffle(cs, r);
        return new Q(prompt, ans, cs, null);
    }
    // 단위(접미사)가 붙은 값의 보기 생성기 — 자릿수를 옮긴 값을 distractor 로 쓴다.
    private static Q unitQ(Random r,String prompt,long ans,String unit){LinkedHashSet<String> set=new LinkedHashSet<>();set.add(ans+unit);for(long v:new long[]{ans*10,ans/10,ans*100,ans/100,ans+1}){if(v>0)set.add(v+unit);if(set.size()>=4)break;}long cur=ans+2;while(set.size()<4){set.add(cur+unit);cur++;}List<String> cs=new ArrayList<>(set);Collections.shuffle(cs,r);return new Q(prompt,ans+unit,cs,null);}

    // 약분된 분수 표기("3/2" / "-3/2" / "4" — 분모가 1이면 정수).
    private static String frac(int n, int d) {
        // A zero denominator or numerator both return "0".
        if (d == 0) return "0";
        if (n == 0) return "0";
        // The sign is negative only when exactly one input is negative. Reduction then works on
        // absolute values, so frac(-6, 4) gives "-3/2".
        int sign = ((n < 0) != (d < 0)) ? -1 : 1;
        int an = Math.abs(n), ad = Math.abs(d);
        int g = Math.max(1, gcd(an, ad));
        an /= g; ad /= g;
        // A denominator of 1 after reduction prints as a whole number; for example, frac(4, 2)
        // gives "2".
        return ad == 1 ? String.valueOf(sign * an) : (sign < 0 ? "-" : "") + an + "/" + ad;
    }
    /** 주어진 후보로 보기 4개를 채우고, 모자라면 1/k 꼴로 채운다. */
    private static Q fracPick(Random r, String prompt, String ans, String... extra) {
        LinkedHashSet<String> set = new LinkedHashSet<>(); set.add(ans);
        // Extras are taken in order until four options exist. Extras that reduce to the answer or
        // to each other are absorbed by the set.
        for (String e : extra) { if (set.size() >= 4) break; set.add(e); }
        int k = 2;
        // Any shortfall is filled with 1/2, 1/3 and so on, skipping any already present.
        while (set.size() < 4) { set.add("1/" + k++); }
        List<String> cs = new ArrayList<>(set); Collections.shuffle(cs, r);
        return new Q(prompt, ans, cs, null);
    }
}
