/*
 * Foods keeps a fixed catalogue of food entries. Each entry has a key, an emoji, a Japanese name
 * and an English article. A key-indexed map is built once when the class loads and serves lookups.
 * words() returns a new insertion-ordered map from each key to itself.
 */
package com.ralvilia.quest;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class Foods {
    /**
     * art already ends with its space, so it goes straight before the word: "an " + "apple" gives
     * "an apple".
     */
    public record Food(String key, String emoji, String ja, String art) {}

    public static final List<Food> ALL = List.of(
        new Food("apple","🍎","りんご","an "),
        new Food("bread","🍞","パン","some "),
        new Food("cake","🍰","ケーキ","a "),
        new Food("cookie","🍪","クッキー","a "),
        new Food("milk","🥛","ぎゅうにゅう","some "),
        new Food("egg","🥚","たまご","an "),
        new Food("carrot","🥕","にんじん","a "),
        new Food("fish","🐟","さかな","a "),
        new Food("potato","🥔","じゃがいも","a "),
        new Food("pumpkin","🎃","かぼちゃ","a "),
        new Food("melon","🍈","メロン","a "),
        new Food("beef","🥩","ぎゅうにく","some "),
        new Food("pork","🥓","ぶたにく","some "),
        new Food("steak","🥩","ステーキ","a "),
        new Food("honey","🍯","はちみつ","some "),
        new Food("sugar","🍬","さとう","some "),
        new Food("soup","🍲","スープ","some "),
        new Food("stew","🍲","シチュー","some "),
        new Food("pie","🥧","パイ","a "),
        new Food("berry","🫐","ベリー","a "),
        new Food("mushroom","🍄","きのこ","a "));

    /**
     * Every key in ALL is distinct, so each put adds one entry and none is overwritten.
     */
    private static final Map<String,Food> BY_KEY = new java.util.LinkedHashMap<>();
    static { for (Food f : ALL) BY_KEY.put(f.key(), f); }
    public static Food get(String key){ return key==null?null:BY_KEY.get(key); }
    /** key -> key map (keys are already words). */
    public static Map<String,String> words(){
        Map<String,String> m=new java.util.LinkedHashMap<>();
        // A new map is built on each call, so callers can change it without altering the
        // catalogue.
        for (Food f: ALL) m.put(f.key(), f.key());
        return m;
    }
    private Foods() {}
}
