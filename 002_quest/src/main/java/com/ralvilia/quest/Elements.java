/*
 * Holds fixed tables of seven atoms, each backed by a coloured wool block, and eight compounds,
 * each needing an exact count of those atoms. It also offers lookups by symbol, by block and by
 * key. match takes a symbol-to-count map and returns the compound whose recipe equals it exactly,
 * ignoring symbols whose count is zero.
 */
package com.ralvilia.quest;

import java.util.LinkedHashMap;
import java.util.Map;

import org.bukkit.Material;

/**
 * 原子と化合物の知識データ。
 * 化合物は、集めた原子の数が必要数と厳密に一致し、余計な原子が無いときに成立する。
 */
final class Elements {
    private Elements() {}

    /** 結合の棒として使う素材の表示名 */
    static final String BOND_ROD = "エンドロッド（けつごうの ぼう）";

    /** 原子（色ウール 1ブロック=1原子） */
    record Atom(String symbol, String name, Material block, String color) {}

    /** 7元素。color は原子ブロックの色の名前 */
    static final Atom[] ATOMS = {
        new Atom("H", "すいそ", Material.WHITE_WOOL, "しろ"),
        new Atom("O", "さんそ", Material.RED_WOOL, "あか"),
        new Atom("C", "たんそ", Material.BLACK_WOOL, "くろ"),
        new Atom("N", "ちっそ", Material.BLUE_WOOL, "あお"),
        new Atom("Na", "ナトリウム", Material.PURPLE_WOOL, "むらさき"),
        new Atom("Cl", "えんそ", Material.LIME_WOOL, "きみどり"),
        new Atom("Si", "けいそ", Material.YELLOW_WOOL, "きいろ")
    };

    /**
     * Returns null for an unknown symbol. The lookup is case-sensitive, so "h" does not find "H".
     */
    static Atom atom(String symbol) {
        for (Atom a : ATOMS) if (a.symbol.equals(symbol)) return a;
        return null;
    }

    /** このブロックが原子ブロックか */
    static boolean isAtomBlock(Material m) {
        // Compares enum constants by identity, which is correct for Material values.
        for (Atom a : ATOMS) if (a.block == m) return true;
        return false;
    }

    // ===== 化合物 =====

    /**
     * 化合物: key=識別子、need=成立に必要な原子の数、item=表示に使うブロック、effect=発動する効果のキー、
     *   what=効果の説明、use=使い道の説明。
     */
    record Compound(String key, String formula, String name, Map<String, Integer> need,
                    Material item, String effect, String what, String use) {}

    /** 「記号, 数, 記号, 数, …」の並びから順序つきの必要数マップを作る */
    static Map<String, Integer> need(Object... kv) {
        // Reads the arguments in pairs, so a trailing odd argument is ignored. A non-String symbol
        // or a non-Integer count throws ClassCastException. LinkedHashMap keeps the recipe order
        // in which the atoms were given.
        LinkedHashMap<String, Integer> m = new LinkedHashMap<>();
        for (int i = 0; i + 1 < kv.length; i += 2) m.put((String) kv[i], (Integer) kv[i + 1]);
        return m;
    }

    static final Compound[] COMPOUNDS = {
        new Compound("water", "H₂O", "みず", need("H", 2, "O", 1),
            Material.LIGHT_BLUE_CONCRETE, "water",
            "｜穴《あな》に ｜置《お》くと ｜水《みず》が わく",
            "｜池《いけ》・ほり・｜滝《たき》を ｜作《つく》る／｜畑《はたけ》の そばに ｜水《みず》を ｜引《ひ》く"),
        new Compound("co2", "CO₂", "にさんかたんそ", need("C", 1, "O", 2),
            Material.GRAY_CONCRETE, "extinguish",
            "｜近《ちか》くの ｜火《ひ》が ｜消《き》える（｜消火器《しょうかき》と ｜同《おな》じ）",
            "｜火事《かじ》を ｜消《け》す／たいまつを ｜消《け》す（｜消火器《しょうかき》の しくみ）"),
        new Compound("o2", "O₂", "さんそ", need("O", 2),
            Material.QUARTZ_BLOCK, "burn",
            "<b>｜自分《じぶん》では ｜燃《も》えない</b>。すでに ある ｜火《ひ》を ｜強《つよ》くする（｜火《ひ》が ないと ｜何《なに》も ｜起《お》きない）",
            "たき｜火《び》・たいまつを ｜大《おお》きく ｜燃《も》やす。※｜先《さき》に ｜木《き》を ｜置《お》いて ｜火《ひ》うち｜石《いし》で ｜火《ひ》を つけてから！"),
        new Compound("carbon", "C", "たんそ", need("C", 1),
            Material.BLACK_CONCRETE, "coal",
            "｜石炭《せきたん》に なる（ときどき ダイヤ！ どちらも ｜同《おな》じ ｜炭素《たんそ》）",
            "かまどの ｜燃料《ねんりょう》／たいまつの ｜材料《ざいりょう》"),
        new Compound("ch4", "CH₄", "メタン", need("C", 1, "H", 4),
            Material.ORANGE_CONCRETE, "gas",
            "｜自分《じぶん》が ｜燃《も》えて <b>CO₂ と H₂O に ｜変《か》わる</b>（ガスだけでは ｜燃《も》えない・｜火《ひ》が いる）",
            "たき｜火《び》の そばに ｜置《お》いて ｜火柱《ひばしら》を あげる。※｜都市《とし》ガス・｜天然《てんねん》ガスの ｜正体《しょうたい》"),
        new Compound("sio2", "SiO₂", "にさんかけいそ", need("Si", 1, "O", 2),
            Material.GLASS, "glass",
            "ガラスに なって、｜周《まわ》りの ｜水《みず》を ｜押《お》しのける",
            "｜水中《すいちゅう》トンネル・｜窓《まど》ガラス・｜温室《おんしつ》。※｜砂《すな》を ｜焼《や》くと ガラスに なる"),
        new Compound("nacl", "NaCl", "しお", need("Na", 1, "Cl", 1),
            Material.CALCITE, "melt",
            "｜周《まわ》りの ｜雪《ゆき》と ｜氷《こおり》が ｜溶《と》けて、<b>そこは もう ｜凍《こお》らない</b>",
            "｜雪山《ゆきやま》を ｜片《かた》づけて ｜家《いえ》を ｜建《た》てる。※｜雪道《ゆきみち》に まく ｜融雪剤《ゆうせつざい》"),
        new Compound("nh3", "NH₃", "アンモニア", need("N", 1, "H", 3),
            Material.LIME_CONCRETE, "fertilize",
            "｜周《まわ》りの ｜作物《さくもつ》が ｜一気《いっき》に ｜育《そだ》つ（｜骨粉《こっぷん》と ｜同《おな》じ）",
            "｜畑《はたけ》を ｜育《そだ》てる。※｜窒素《ちっそ》｜肥料《ひりょう》の ｜原料《げんりょう》"),
    };

    /** 化合物の need と got が完全一致し、なおかつ余計な原子が入っていなければ成立 */
    static Compound match(Map<String, Integer> got) {
        for (Compound c : COMPOUNDS) {
            boolean ok = true;
            for (Map.Entry<String, Integer> e : c.need.entrySet())
                if (!e.getValue().equals(got.get(e.getKey()))) { ok = false; break; }
            if (ok) {
                for (Map.Entry<String, Integer> e : got.entrySet()) // 目的物に無い素材が1つでもあれば不発
                    if (e.getValue() > 0 && !c.need.containsKey(e.getKey())) { ok = false; break; }
                if (ok) return c;
            }
        }
        return null;
    }

    static Compound compound(String key) {
        // Returns null for an unknown key, so callers must check the result.
        for (Compound c : COMPOUNDS) if (c.key.equals(key)) return c;
        return null;
    }
}
