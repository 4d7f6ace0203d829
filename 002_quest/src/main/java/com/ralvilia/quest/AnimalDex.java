/*
 * Holds the fixed list of animals for the animal picture book and looks them up by key. Each
 * Animal's star value is worked out from its own fields by stars(), and of() searches ALL in list
 * order.
 */
package com.ralvilia.quest;

import java.util.List;

/**
 * 動物ずかん。めずらしい動物ほど星が多い（5/10/20）。
 */
final class AnimalDex {
  private AnimalDex() {}

  /** ずかんの動物1体。hint があるものは特別枠 */
  static record Animal(String key, String icon, String name, String ruby, String en, boolean english, String hint) {
    /**
     * The six-argument form leaves hint null, so only entries built with all seven arguments reach
     * the top tier.
     */
    Animal(String key, String icon, String name, String ruby, String en, boolean english) {
      this(key, icon, name, ruby, en, english, null);
    }
    /** hint あり → STAR_SUPER / english → STAR_PLAIN / それ以外 → STAR_RARE */
    int stars() { return hint != null ? AnimalDex.STAR_SUPER : english ? AnimalDex.STAR_PLAIN : AnimalDex.STAR_RARE; }
  }

  /**
   * With the current list, 14 animals are worth 5, 7 are worth 10 and 1 is worth 20.
   */
  static final int STAR_PLAIN = 5, STAR_RARE = 10, STAR_SUPER = 20;

  /** ずかんに載る動物の一覧（並び順どおり） */
  static final List<Animal> ALL = List.of(
      new Animal("cow",     "🐄", "牛",  "｜牛《うし》",  "cow", true),
      new Animal("pig",     "🐷", "ぶた", "ぶた",        "pig", true),
      new Animal("sheep",   "🐑", "羊",  "｜羊《ひつじ》", "sheep", true),
      new Animal("chicken", "🐔", "にわとり", "にわとり", "chicken", true),
      new Animal("horse",   "🐴", "馬",  "｜馬《うま》",   "horse", true),
      new Animal("rabbit",  "🐰", "ウサギ","ウサギ",     "rabbit", true),
      new Animal("goat",    "🐐", "ヤギ", "ヤギ",       "goat", true),
      new Animal("llama",   "🦙", "ラマ", "ラマ",       "llama", true),
      new Animal("fox",     "🦊", "キツネ","キツネ",     "fox", true),
      new Animal("wolf",    "🐺", "オオカミ","オオカミ",  "wolf", true),
      new Animal("cat",     "🐈", "ネコ", "ネコ",       "cat", true),
      new Animal("panda",   "🐼", "パンダ","パンダ",     "panda", true),
      new Animal("bee",     "🐝", "ハチ", "ハチ",       "bee", true),
      new Animal("frog",    "🐸", "カエル","カエル",     "frog", true),
      new Animal("donkey",  "🐎", "ロバ", "ロバ",       "donkey", false),
      new Animal("ocelot",  "🐆", "ヤマネコ","ヤマネコ", "ocelot", false),
      new Animal("polar_bear","🐻","シロクマ",
                 "シロクマ","polar bear", false),
      new Animal("parrot",  "🦜", "オウム","オウム",     "parrot", false),
      new Animal("camel",   "🐫", "ラクダ","ラクダ",       "camel",    false),
      new Animal("armadillo", "🐾", "アルマジロ", "アルマジロ", "armadillo", false),
      new Animal("bat",     "🦇", "コウモリ","コウモリ", "bat",       false),
      new Animal("mooshroom","🍄", "ムーシュルーム","ムーシュルーム","mooshroom", false,
                 "🍄 キノコの ｜島《しま》に います"));

  /** 動物キー→動物（見つからなければ null） */
  static Animal of(String key) {
    // Matching is exact and case-sensitive, so "Cow" returns null, as do null and unknown keys.
    if (key == null) return null;
    for (Animal a : ALL) if (a.key().equals(key)) return a;
    return null;
  }
}
