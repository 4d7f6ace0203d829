package com.ralvilia.quest;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class ProgQuests {

  // Named command sequences, keyed by name.
  private static Map<String, List<ProgIR.Cmd>> guardFn() {
    // LinkedHashMap keeps the put order, so iteration follows the order below.
    Map<String, List<ProgIR.Cmd>> m = new LinkedHashMap<>();
    m.put("感圧板", ProgIR.func(ProgIR.use(6), ProgIR.place("down"), ProgIR.move("back", 1), ProgIR.use(2), ProgIR.place("down")));
    // Same steps as the entry above except for the first use slot.
    m.put("センサー", ProgIR.func(ProgIR.use(7), ProgIR.place("down"), ProgIR.move("back", 1), ProgIR.use(2), ProgIR.place("down")));
    m.put("土台", ProgIR.func(ProgIR.use(1), ProgIR.repeat(3, ProgIR.place("down"), ProgIR.move("right", 1)),
        ProgIR.move("up", 1), ProgIR.move("left", 1), ProgIR.use(4), ProgIR.place("down"),
        ProgIR.move("left", 2), ProgIR.place("down"), ProgIR.move("right", 1), ProgIR.use(2), ProgIR.place("down")));
    return m;
  }

  /**
   * Tasks are flattened in level order, and that order fixes the indices used by at, indexOf and
   * prev.
   */
  public static final List<Task> ALL = java.util.stream.Stream
      .of(LEVEL1, LEVEL2, LEVEL3, LEVEL4, LEVEL5, LEVEL6, LEVEL7,
          LEVEL8, LEVEL9, LEVEL10, LEVEL11, LEVEL12, LEVEL13, LEVEL14,
          LEVEL15, LEVEL16, LEVEL17, LEVEL18, LEVEL19, LEVEL20, LEVEL21,
          LEVEL22, LEVEL23, LEVEL24, LEVEL25, LEVEL26, LEVEL27, LEVEL28)
      .flatMap(l -> l.stream()).toList();

  /**
   * One {heading, summary} pair per level, 28 in all, matching the 28 level lists in ALL; text
   * uses ｜base《reading》 ruby markup.
   */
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

  /**
   * Linear scan; returns the first task with a matching id, or null if none matches.
   */
  static Task byId(String id) { return ALL.stream().filter(t -> t.id().equals(id)).findFirst().orElse(null); }

  /**
   * Out-of-range indices, negative ones included, give null instead of throwing.
   */
  static Task at(int i) { return (i < 0 || i >= ALL.size()) ? null : ALL.get(i); }

  /**
   * Returns 0 both for the first task and for an unknown id, so a result of 0 alone cannot tell
   * the two apart.
   */
  static int indexOf(String id) {
    for (int i = 0; i < ALL.size(); i++) if (ALL.get(i).id().equals(id)) return i;
    return 0;
  }

  /** 同じレベルの一つ前の問題（無ければ null） */
  public static Task prev(Task t) {
    if (t == null) return null;
    int i = indexOf(t.id());
    // A miss from indexOf comes back as 0 and fails i > 0, so the first task and unknown ids both
    // give null.
    if (i > 0 && ALL.get(i).id().equals(t.id())) {
      Task p = ALL.get(i - 1);
      // Never crosses into the previous level: the first task of a level has no predecessor.
      return p.level() == t.level() ? p : null;
    }
    return null;
  }
}
