/*
 * Builds a fixed, read-only list of math quest scenes once, when the class is initialized. The
 * static block calls ep to set the current level, episode and title, then calls topic helpers such
 * as sum, area or coord. Each helper formats a target, label and guide text and passes them to q.
 * q wraps the kind and target in a Quests.Goal and appends a Quests.Scene stamped with the current
 * level, episode and title.
 */
package com.ralvilia.quest;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * 算数クエストの一覧。レベル（lv）ごとに 3 つのエピソード（ep）を持ち、
 * 各エピソードにシーンを並べる。
 */
public final class MathQuests {

    /**
     * Filled by q in call order, so scenes keep the order the static block lists them.
     */
    private static final List<Quests.Scene> LIST = new ArrayList<>();
    /** ep() で設定中のレベル・エピソード・タイトル */
    private static int curLv;
    /**
     * Along with curLv and curTitle, this is shared state read by q. Every builder uses whatever
     * the last ep call set, so ep must come before the first scene of each episode.
     */
    private static int curEp;
    private static String curTitle;

    /**
     * Assigned only after all scenes are added, as an unmodifiable view over LIST.
     */
    public static final List<Quests.Scene> SCENES;

    static {
        // ➕ たしざんの部屋（レベル 1）
        ep(1, 1, "➕ たしざんの｜部屋《へや》 ①やさしい");
        sum(3); sum(4); sum(5); sum(6); sum(7);
        ep(1, 2, "➕ たしざんの｜部屋《へや》 ②10までに");
        sum(8); sum(9); sum(10); sum(11); sum(12); sum(13);
        ep(1, 3, "➕ たしざんの｜部屋《へや》 ③くり｜上《あ》がり");
        sum(14); sum(15); sum(16); sum(18); sum(20);

        // 🟦 かけ算のへや（レベル 2）
        ep(2, 1, "🟦 かけ｜算《ざん》の｜部屋《へや》（｜九九《くく》）");
        kake(4); kake(6); kake(8); kake(9); kake(10); kake(12);

        // 📐 めんせきの庭（レベル 2）
        ep(2, 2, "📐 めんせきの｜庭《にわ》");
        area(14); area(15); area(16); area(18); area(20); area(21);

        // 📐 ｜大《おお》きな めんせき（レベル 2）
        ep(2, 3, "📐 ｜大《おお》きな めんせき");
        area(24); area(25); area(28); area(30); area(36);

        // ➗ わり算のへや（レベル 3）
        ep(3, 1, "➗ わり｜算《ざん》の｜部屋《へや》 ①やさしい");
        divide(4); divide(6); divide(8); divide(9); divide(10);
        ep(3, 2, "➗ わり｜算《ざん》の｜部屋《へや》 ②いろいろ｜分《わ》けられる");
        divide(12); divide(14); divide(15); divide(16); divide(18); divide(20);
        ep(3, 3, "➗ わり｜算《ざん》の｜部屋《へや》 ③｜大《おお》きい｜数《かず》");
        divide(21); divide(24); divide(25); divide(27); divide(28);

        // ½ 分数のへや（レベル 4）
        ep(4, 1, "½ ｜分数《ぶんすう》の｜部屋《へや》 ①はんぶん・｜単位分数《たんいぶんすう》");
        frac("1/2"); frac("1/3"); frac("1/4"); frac("1/5");
        ep(4, 2, "½ ｜分数《ぶんすう》の｜部屋《へや》 ②いろいろな｜分数《ぶんすう》");
        frac("2/3"); frac("3/4"); frac("2/5"); frac("3/5"); frac("1/6"); frac("5/6");
        ep(4, 3, "½ ｜分数《ぶんすう》の｜部屋《へや》 ③むずかしい");
        frac("3/8"); frac("5/8"); frac("7/8"); frac("5/12"); frac("7/12"); frac("3/10");

        // 🧊 ｜体積《たいせき》の部屋（レベル 5）
        ep(5, 1, "🧊 ｜体積《たいせき》の｜部屋《へや》 ①やさしい");
        vol(8); vol(12); vol(16); vol(18); vol(20);
        ep(5, 2, "🧊 ｜体積《たいせき》の｜部屋《へや》 ②いろいろな｜箱《はこ》");
        vol(24); vol(27); vol(30); vol(32); vol(36); vol(40);
        ep(5, 3, "🧊 ｜体積《たいせき》の｜部屋《へや》 ③｜大《おお》きい｜体積《たいせき》");
        vol(45); vol(48); vol(50); vol(60); vol(64);

        // 📍 座標のへや（レベル 6）
        ep(6, 1, "📍 ｜座標《ざひょう》の｜部屋《へや》 ①へいめん（たかさ0）");
        coord(3, 0, 5); coord(6, 0, 4); coord(8, 0, 7); coord(2, 0, 9); coord(10, 0, 3);
        ep(6, 2, "📍 ｜座標《ざひょう》の｜部屋《へや》 ②たかさ");
        coord(5, 2, 3); coord(4, 3, 6); coord(7, 4, 2); coord(3, 5, 5); coord(9, 1, 8); coord(2, 6, 4);
        ep(6, 3, "📍 ｜座標《ざひょう》の｜部屋《へや》 ③ちか（マイナス）");
        coord(4, -1, 5); coord(6, -2, 3); coord(2, -3, 7); coord(8, -1, 2); coord(5, -2, 9);

        // Wrapping after the last builder call means callers cannot add or remove scenes through
        // SCENES.
        SCENES = Collections.unmodifiableList(LIST);
    }

    // ===== ビルダたち =====

    private static void ep(int lv, int e, String title) { curLv = lv; curEp = e; curTitle = title; }

    private static void q(String kind, String structure, String label, String ja, String guide) {
        // Only kind and structure vary; the remaining arguments are null, false or 0 for every
        // math scene.
        Quests.Goal g = new Quests.Goal(kind, structure, null, null, null, null,
                false, false, false, false, 0, null, null);
        LIST.add(new Quests.Scene(curLv, curEp, curTitle, guide, label, ja, g));
    }

    // ➕ たしざん — 合計 N のミッション
    private static void sum(int n) {
        // The structure is the target as a decimal string, so sum(7) gives structure "7" and label
        // "= 7".
        q("sum", n + "", "= " + n,
                n + "に なる たしざん",
                "🎯 " + n + "に なる たしざんを｜作《つく》ろう！");
    }

    // 🟦 かけ算 — N こ を 長方形に並べる
    private static void kake(int n) {
        // Multiplication reuses the "area" kind and the same structure and label format as area;
        // only the short text and guide differ.
        q("area", n + "", "= " + n,
                n + "こ の 長方形",
                "🎯 " + n + "こ を｜長方形《ちょうほうけい》に｜並《なら》べよう！（｜何《なに》×｜何《なに》？）");
    }

    // 📐 めんせき — めんせき N の庭を作る
    private static void area(int n) {
        q("area", n + "", "= " + n,
                "めんせき " + n,
                "🎯 めんせき " + n + " の｜庭《にわ》を｜作《つく》ろう！（たて×よこ）");
    }

    // ➗ わり算 — N を あまりなく分ける
    private static void divide(int n) {
        // The label leaves the divisor open, so divide(12) gives "12 ÷ □" with structure "12".
        q("divide", n + "", n + " ÷ □",
                n + "を あまりなく 分ける",
                "🎯 " + n + "こ を あまり なく｜分《わ》けよう！（2グループ いじょう）");
    }

    // ½ 分数 — 分数 f を作る
    private static void frac(String f) {
        // The fraction text is used unchanged as both structure and label, so frac("3/4") gives
        // "3/4" for each.
        q("frac", f, f,
                f + " を つくる",
                "🎯 " + f + " を｜作《つく》ろう！（｜同《おな》じ｜大《おお》きさでも OK）");
    }

    // 🧊 体積 — 体積 N の箱を作る
    private static void vol(int n) {
        q("vol", n + "", "= " + n,
                "体積 " + n + " の 箱",
                "🎯 ｜体積《たいせき》 " + n + " の｜箱《はこ》を｜作《つく》ろう！");
    }

    // 📍 座標 — 点(x,y,z) にブロックを置く
    private static void coord(int x, int y, int z) {
        String pos = "(よこ" + x + "・たかさ" + y + "・おく" + z + ")";
        // The structure joins the coordinates with commas and no spaces, while the label adds
        // spaces. For example, coord(6, -2, 3) gives "6,-2,3" and "(6, -2, 3)".
        q("coord", x + "," + y + "," + z, "(" + x + ", " + y + ", " + z + ")",
                pos + " に おく",
                "🎯 " + pos + " に ブロックを｜置《お》こう！");
    }

    /**
     * The private constructor blocks instances, so the class is used only through SCENES.
     */
    private MathQuests() {}
}
