/*
 * Builds a fixed, ordered list of science quest scenes once, when the class loads, and exposes it
 * as the read-only `SCENES`. The static block walks chapters in order: each `ep` call sets the
 * shared level, episode and title, and every scene helper after it stamps those values onto the
 * `Quests.Scene` it appends to `LIST`. Two-choice questions go through `p`, which wraps a
 * "predict" goal. `power`, `fix`, `grow` and `wire` build open goals with no options or answer.
 * `fairTest` and `brightness` are package-level checks with no caller here.
 */
package com.ralvilia.quest;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * 理科のクエスト場面（明かり・光・つなぎ方・そだつ条件・地面の下・電気）。
 */
public final class RikaQuests {
  /**
   * Must be declared above the static block. Static initializers run in textual order, and the
   * block reaches `LIST` through helper methods, so a later declaration would leave it null during
   * the block.
   */
  private static final List<Quests.Scene> LIST = new ArrayList<>();
  /**
   * Shared cursor written only by `ep` and read by every scene helper. A scene added before the
   * first `ep` call would get level 0, episode 0 and a null title.
   */
  private static int curLv; private static int curEp; private static String curTitle;
  /**
   * Options follow a "value|emoji|label" layout. The first segment matches the answer string the
   * same scene uses, here "on" or "off".
   */
  private static final String OPT_ON = "on|💡|｜光《ひか》る";
  private static final String OPT_OFF = "off|🌑|｜光《ひか》らない";
  private static final String OPT_GROW = "on|🌾|そだつ";
  private static final String OPT_NOPE = "off|🌱|そだたない";
  private static final String WHY_CUT = "⚡ ｜電気《でんき》は ｜輪《わ》に なって いる ときだけ ｜流《なが》れます。どこか 1か｜所《しょ》でも ｜切《き》れて いたら、｜豆電球《まめでんきゅう》は ｜光《ひか》りません。";
  /**
   * Assigned exactly once, as the last step of the static block, so it sees every scene added
   * above it.
   */
  public static final List<Quests.Scene> SCENES;

  static {
    // ===== 第1章：明かりの部屋 =====
    ep(1, 1, "💡 ｜明《あ》かりの｜部屋《へや》 ①1｜本《ぽん》の｜輪《わ》");
    // Spec strings are a kind prefix plus comma-separated parts. For example
    // "circuit:bat,sw_on,bulb" lists battery, switch state and bulb in order, and the boolean
    // `true` becomes the answer "on".
    pLight("circuit:bat,sw_on,bulb", true, "ぜんぶ つながっている",
        "スイッチが ｜入《はい》って います。｜豆電球《まめでんきゅう》は ｜光《ひか》りますか？", "⚡ ｜電池《でんち》から｜豆電球《まめでんきゅう》を｜通《とお》って｜電池《でんち》に｜戻《もど》る、1｜本《ぽん》の｜輪《わ》に なって いれば｜光《ひか》ります。");
    pLight("circuit:bat,sw_on,cut,bulb", false, "どうせんが 切れている",
        "｜導線《どうせん》が ｜切《き》れて います。｜豆電球《まめでんきゅう》は ｜光《ひか》りますか？", "⚡ ｜電気《でんき》は ｜輪《わ》に なって いる ときだけ ｜流《なが》れます。どこか 1か｜所《しょ》でも ｜切《き》れて いたら、｜豆電球《まめでんきゅう》は ｜光《ひか》りません。");
    pLight("circuit:bat,sw_off,bulb", false, "スイッチが 切れている",
        "スイッチが ｜切《き》れて います。｜豆電球《まめでんきゅう》は ｜光《ひか》りますか？", "⚡ スイッチは ｜輪《わ》を ｜切《き》ったり つないだり する ｜道具《どうぐ》です。「｜切《き》」のときは ｜輪《わ》が ｜切《き》れて いるので｜光《ひか》りません。");
    pLight("circuit:bat,sw_on,bulb", true, "もう一度 つないだ", "｜切《き》れて いた ｜所《ところ》を つなぎ｜直《なお》しました。｜豆電球《まめでんきゅう》は ｜光《ひか》りますか？", "⚡ ｜輪《わ》が つながったので ｜電気《でんき》が ｜流《なが》れます。");
    ep(1, 2, "💡 ｜明《あ》かりの｜部屋《へや》 ②｜電池《でんち》");
    pLight("circuit:nobat,sw_on,bulb", false, "電池が はずれている",
        "｜電池《でんち》が ｜外《はず》れて います。｜豆電球《まめでんきゅう》は ｜光《ひか》りますか？", "⚡ ｜電気《でんき》を ｜押《お》し｜出《だ》して いるのは ｜電池《でんち》です。｜電池《でんち》が ないと、｜輪《わ》が つながって いても ｜電気《でんき》は ｜流《なが》れません。");
    // Uses "bat2" for the two-battery circuit. The answer stays "on" because the loop is closed;
    // the next scene keeps "bat2" but sets the answer to "off" with "sw_off".
    pLight("circuit:bat2,sw_on,bulb", true, "電池が 2こ", "｜電池《でんち》を 2｜個《こ》 に しました。｜豆電球《まめでんきゅう》は ｜光《ひか》りますか？", "⚡ ｜電池《でんち》が ｜増《ふ》えると ｜電気《でんき》の｜力《ちから》が ｜強《つよ》くなって、｜豆電球《まめでんきゅう》は もっと ｜明《あか》るく｜光《ひか》ります。");
    pLight("circuit:bat2,sw_off,bulb", false, "電池2こ でも スイッチが 切", "｜電池《でんち》は 2｜個《こ》。でも スイッチは「｜切《き》」です。｜光《ひか》りますか？", "⚡ ｜電池《でんち》を ｜増《ふ》やしても、｜輪《わ》が ｜切《き》れて いたら ｜電気《でんき》は ｜通《とお》れません。まず ｜輪《わ》が つながって いるか｜見《み》てみましょう。");
    ep(1, 3, "💡 ｜明《あ》かりの｜部屋《へや》 ③｜金属《きんぞく》は｜通《とお》す");
    // Each `obj` call inserts the material into a closed circuit. The answer therefore depends
    // only on the `conducts` flag; for example "iron" with `true` gives "on".
    obj("iron", true, "｜鉄《てつ》のクリップ", "⚡ ｜鉄《てつ》や ｜銅《どう》や アルミニウムなどの ｜金属《きんぞく》は ｜電気《でんき》を ｜通《とお》します。");
    obj("eraser", false, "｜消《け》しゴム", "⚡ ゴム・プラスチック・｜木《き》・｜紙《かみ》・ガラスは ｜電気《でんき》を ｜通《とお》しません。｜金属《きんぞく》かどうかが ｜分《わ》かれ｜目《め》です。");
    obj("copper", true, "10｜円玉《えんだま》（｜銅《どう》）", "⚡ 10｜円玉《えんだま》は ｜銅《どう》で できて います。｜銅《どう》は ｜金属《きんぞく》なので ｜電気《でんき》を ｜通《とお》します。");
    ep(1, 4, "💡 ｜明《あ》かりの｜部屋《へや》 ④｜金属《きんぞく》で ない｜物《もの》");
    obj("wood", false, "わりばし（｜木《き》）", "⚡ ｜木《き》は ｜金属《きんぞく》では ないので ｜電気《でんき》を ｜通《とお》しません。");
    obj("alumi", true, "アルミホイル", "⚡ アルミホイルは アルミニウムという ｜金属《きんぞく》です。うすくても ｜電気《でんき》を ｜通《とお》します。");
    obj("glass", false, "ガラスのビー｜玉《だま》", "⚡ ガラスは ｜電気《でんき》を ｜通《とお》しません。｜光《ひかり》を ｜通《とお》す ことと、｜電気《でんき》を ｜通《とお》す ことは ｜別《べつ》です。");

    // ===== 第2章：光の部屋 =====
    ep(2, 1, "🔦 ｜光《ひかり》の｜部屋《へや》 ①｜通《とお》す｜物《もの》・さえぎる｜物《もの》");
    // `roof` pairs a roof material with "day" or "night". Here `none` with `day` and `true` yields
    // spec "light:none,day" and answer "on".
    roof("none", "day", true, "やねなし", "｜箱《はこ》の ｜上《うえ》は ｜開《あ》いて います。｜太陽《たいよう》の ｜光《ひかり》は ｜届《とど》きますか？", "☀️ さえぎる｜物《もの》が なければ ｜光《ひかり》は まっすぐ ｜届《とど》きます。");
    roof("glass", "day", true, "ガラスの やね", "｜屋根《やね》を ガラスに しました。｜光《ひかり》は ｜届《とど》きますか？", "☀️ ガラスは ｜光《ひかり》を ｜通《とお》します。でも Lv1 で ｜確《たし》かめた とおり ｜電気《でんき》は ｜通《とお》しません。「｜光《ひかり》を｜通《とお》す」と「｜電気《でんき》を｜通《とお》す」は ｜別《べつ》の ことです。");
    roof("planks", "day", false, "｜木《き》の｜板《いた》の やね", "｜屋根《やね》を ｜木《き》の ｜板《いた》に しました。｜光《ひかり》は ｜届《とど》きますか？", "🌑 ｜木《き》の｜板《いた》は ｜光《ひかり》を さえぎります。｜下《した》は ｜昼《ひる》でも ｜暗《くら》くなります。");
    roof("stone", "day", false, "｜石《いし》の やね", "｜屋根《やね》を ｜石《いし》に しました。｜光《ひかり》は ｜届《とど》きますか？", "🌑 ｜石《いし》は ｜光《ひかり》を まったく ｜通《とお》しません。");
    ep(2, 2, "🔦 ｜光《ひかり》の｜部屋《へや》 ②いろいろな｜素材《そざい》");
    roof("water", "day", true, "｜水《みず》の やね", "｜屋根《やね》を ｜水《みず》に しました。｜光《ひかり》は ｜届《とど》きますか？", "💧 ｜水《みず》は ｜光《ひかり》を ｜通《とお》します。ただし ｜少《すこ》し ｜弱《よわ》くなります。｜水《みず》の｜中《なか》が ｜昼《ひる》でも うす｜暗《ぐら》いのは その ためです。");
    roof("leaves", "day", true, "｜葉《は》っぱの やね", "｜屋根《やね》を ｜葉《は》っぱに しました。｜光《ひかり》は ｜届《とど》きますか？", "🍃 ｜葉《は》っぱの すきまから ｜光《ひかり》は ｜届《とど》きます。でも ｜少《すこ》し ｜弱《よわ》くなります。｜木《き》の｜下《した》が すずしいのは ｜光《ひかり》が ｜弱《よわ》まるからです。");
    roof("iron", "day", false, "｜鉄《てつ》の やね", "｜屋根《やね》を ｜鉄《てつ》に しました。｜光《ひかり》は ｜届《とど》きますか？", "🌑 ｜鉄《てつ》は ｜光《ひかり》を さえぎります。Lv1 では ｜電気《でんき》を ｜通《とお》した のに、｜光《ひかり》は ｜通《とお》さない —— ガラスと ちょうど ｜逆《ぎゃく》です。");
    ep(2, 3, "🌗 ｜光《ひかり》の｜部屋《へや》 ③｜日《ひ》かけと ｜夜《よる》");
    // At night the answer is "off" for every material in this episode, even `none` and `glass`,
    // which gave "on" in daytime.
    roof("none", "night", false, "やねなし・｜夜《よる》", "｜屋根《やね》は ないけれど、｜今《いま》は ｜夜《よる》です。｜光《ひかり》は ｜届《とど》きますか？", "🌙 ｜夜《よる》は ｜太陽《たいよう》の｜光《ひかり》が ｜届《とど》きません。｜開《あ》いて いても ｜暗《くら》い ままです。");
    roof("glass", "night", false, "ガラスの やね・｜夜《よる》", "ガラスの ｜屋根《やね》ですが、｜今《いま》は ｜夜《よる》です。｜光《ひかり》は ｜届《とど》きますか？", "🌙 ガラスは ｜光《ひかり》を ｜通《とお》すけれど、そもそも ｜通《とお》る ｜光《ひかり》が なければ ｜明《あか》るくは なりません。");
    roof("planks", "night", false, "｜木《き》の やね・｜夜《よる》", "｜木《き》の ｜屋根《やね》で、｜今《いま》は ｜夜《よる》です。｜光《ひかり》は ｜届《とど》きますか？", "🌙 ｜屋根《やね》でも さえぎられ、｜夜《よる》でも ｜光《ひかり》が ありません。どちらの ｜理由《りゆう》でも ｜暗《くら》いです。");
    roof("none", "day", true, "やねなし・ひる（もう一度）", "また ｜昼《ひる》に なりました。｜屋根《やね》は ありません。｜光《ひかり》は ｜届《とど》きますか？", "☀️ ｜昼《ひる》で さえぎる ｜物《もの》も なければ ｜明《あか》るいです。");
    ep(2, 4, "⚖️ ｜光《ひかり》の｜部屋《へや》 ④どちらが よく｜通《とお》す？");
    // In every `vs` call here the answer equals the first material. The options keep the order a,
    // b, so the correct choice is always option A in this chapter.
    vs("glass", "water", "glass", "ガラスと ｜水《みず》", "☀️ ガラスは ｜光《ひかり》を そのまま ｜通《とお》すけれど、｜水《みず》は ｜少《すこ》しだけ ｜弱《よわ》めます。だから ガラスの ほうが ｜明《あか》るいです。");
    vs("glass", "leaves", "glass", "ガラスと ｜葉《は》っぱ", "☀️ ｜葉《は》っぱは すきまから ｜光《ひかり》を ｜通《とお》すけれど ｜弱《よわ》まります。ガラスは そのまま ｜通《とお》すので ガラスの ｜勝《か》ちです。");
    vs("water", "planks", "water", "｜水《みず》と ｜木《き》の｜板《いた》", "💧 ｜水《みず》は ｜弱《よわ》めながらも ｜通《とお》します。｜木《き》の｜板《いた》は まったく ｜通《とお》しません。");
    vs("leaves", "stone", "leaves", "｜葉《は》っぱと ｜石《いし》", "🍃 ｜葉《は》っぱは すきまが あるので ｜通《とお》すけれど、｜石《いし》は まったく ｜通《とお》しません。");

    // ===== 第3章：つなぎ方の部屋 =====
    ep(3, 1, "🔌 つなぎ｜方《かた》の｜部屋《へや》 ①もっと ｜明《あか》るく");
    // The second number is the target per-lamp brightness in `brightness` units. 4 is reached by
    // `brightness(2, 1, false)` = 2*2/1 = 4, and 6 needs three batteries, 2*3 = 6.
    wire(1, 4, "｜豆電球《まめでんきゅう》1つを もっと ｜明《あか》るく", "🎯 ｜豆電球《まめでんきゅう》1つを、ふつうの 2ばい ｜明《あか》るく ｜光《ひか》らせよう！");
    wire(1, 6, "｜豆電球《まめでんきゅう》1つを うんと ｜明《あか》るく", "🎯 ｜豆電球《まめでんきゅう》1つを、うんと ｜明《あか》るく ｜光《ひか》らせよう！（ふつうの 3ばい）");
    wire(1, 2, "｜豆電球《まめでんきゅう》1つを ふつうに", "🎯 ｜豆電球《まめでんきゅう》1つを ふつうの ｜明《あか》るさで ｜光《ひか》らせよう！");
    ep(3, 2, "🔀 つなぎ｜方《かた》の｜部屋《へや》 ②2つとも ｜明《あか》るく");
    // Two lamps at 2 are reached either in series with two batteries, (2*2)/2 = 2, or in parallel
    // with one battery, 2*1 = 2.
    wire(2, 2, "｜豆電球《まめでんきゅう》2つを ふつうに", "🎯 ｜豆電球《まめでんきゅう》2つを、どちらも ふつうの ｜明《あか》るさで ｜光《ひか》らせよう！");
    wire(2, 4, "｜豆電球《まめでんきゅう》2つを ｜明《あか》るく", "🎯 ｜豆電球《まめでんきゅう》2つを、どちらも ふつうの 2ばい ｜明《あか》るく！");
    wire(3, 2, "｜豆電球《まめでんきゅう》3つを ふつうに", "🎯 ｜豆電球《まめでんきゅう》3つを、どれも ふつうの ｜明《あか》るさで ｜光《ひか》らせよう！");
    ep(3, 3, "⚡ つなぎ｜方《かた》の｜部屋《へや》 ③むずかしい");
    wire(2, 6, "｜豆電球《まめでんきゅう》2つを うんと ｜明《あか》るく", "🎯 ｜豆電球《まめでんきゅう》2つを、どちらも うんと ｜明《あか》るく！（ふつうの 3ばい）");
    wire(3, 4, "｜豆電球《まめでんきゅう》3つを ｜明《あか》るく", "🎯 ｜豆電球《まめでんきゅう》3つを、どれも ふつうの 2ばい ｜明《あか》るく！");
    wire(4, 2, "｜豆電球《まめでんきゅう》4つを ふつうに", "🎯 ｜豆電球《まめでんきゅう》4つを、どれも ふつうの ｜明《あか》るさで！");

    // ===== 第4章：条件の部屋 =====
    ep(4, 1, "🌱 そだつ｜条件《じょうけん》の｜部屋《へや》 ①なにが いる？");
    // The fourth flag is the expected answer and is passed in, not computed. In every call here it
    // is `true` only when light, water and fertilizer are all `true`.
    farm(true, true, true, true, "ぜんぶ そろっている");
    farm(true, false, true, false, "｜水《みず》が ない");
    farm(false, true, true, false, "｜光《ひかり》が ない");
    ep(4, 2, "🌾 そだつ｜条件《じょうけん》の｜部屋《へや》 ②いろいろな はたけ");
    farm(true, true, false, false, "｜肥料《ひりょう》が ない");
    farm(false, false, true, false, "｜光《ひかり》も ｜水《みず》も ない");
    farm(true, true, true, true, "また ぜんぶ そろった");
    ep(4, 3, "🧪 そだつ｜条件《じょうけん》の｜部屋《へや》 ③｜実験《じっけん》で たしかめる");
    // `fix` and `grow` alternate for each condition. The first takes the missing condition, the
    // second the condition to test, both using the keys "light", "water" and "fert" that
    // `fairTest` switches on.
    fix("light", "｜光《ひかり》が ない はたけ", "🎯 この はたけには ｜光《ひかり》が ありません。たりない ものを そろえて、｜種《たね》を ｜育《そだ》てよう！");
    grow("light", "｜光《ひかり》を しらべる", "🎯 ｜光《ひかり》が いるか しらべよう！ A と B で ちがうのは ｜光《ひかり》だけ、ほかは そろえた はたけを 2つ つくろう");
    fix("water", "｜水《みず》が ない はたけ", "🎯 この はたけには ｜水《みず》が ありません。たりない ものを そろえて、｜種《たね》を ｜育《そだ》てよう！");
    grow("water", "｜水《みず》を しらべる", "🎯 ｜水《みず》が いるか しらべよう！ A と B で ちがうのは ｜水《みず》だけ、ほかは そろえた はたけを 2つ つくろう");
    fix("fert", "｜肥料《ひりょう》が ない はたけ", "🎯 この はたけには ｜肥料《ひりょう》が ありません。たりない ものを そろえて、｜種《たね》を ｜育《そだ》てよう！");
    grow("fert", "｜肥料《ひりょう》を しらべる", "🎯 ｜肥料《ひりょう》が いるか しらべよう！ A と B で ちがうのは ｜肥料《ひりょう》だけ、ほかは そろえた はたけを 2つ つくろう");

    // ===== 第5章：地面の下の部屋 =====
    ep(5, 1, "⛏️ ｜地面《じめん》の｜下《した》の｜部屋《へや》 ①すぐ｜下《した》には｜何《なに》が？");
    // Spec "dig:0|grass,?" joins the starting depth and the layer column. The "?" marks the layer
    // being asked about, and answer "dirt" becomes option A with "stone" as option B.
    dig(0, "grass,?", "dirt", "stone", "｜草《くさ》の すぐ｜下《した》", "｜草《くさ》の ｜地面《じめん》を 1つ ｜掘《ほ》りました。すぐ ｜下《した》には ｜何《なに》が ありますか？", "🟫 ｜草《くさ》の ｜地面《じめん》の ｜下《した》は ｜土《つち》です。｜地面《じめん》は ｜同《おな》じ ものが ずっと ｜続《つづ》くのでは なく、ちがう ものが ｜順番《じゅんばん》に ｜重《かさ》なって います。");
    dig(1, "dirt,dirt,?", "stone", "dirt", "｜土《つち》を ｜掘《ほ》り｜進《すす》める", "｜土《つち》を 3mほど ｜掘《ほ》り｜進《すす》めました。この ｜下《した》は まだ ｜土《つち》ですか？", "🪨 ｜土《つち》の ｜層《そう》は ｜思《おも》ったより うすくて、すぐ ｜石《いし》に ｜変《か》わります。｜土《つち》は ｜地面《じめん》の いちばん ｜上《うえ》に のって いる だけです。");
    dig(0, "water,?", "gravel", "stone", "｜川《かわ》の ｜底《そこ》", "｜今度《こんど》は ｜川《かわ》の ｜底《そこ》を ｜掘《ほ》ります。｜底《そこ》には ｜何《なに》が ありますか？", "⚪ ｜川《かわ》の ｜底《そこ》には じゃりや ｜砂《すな》が たまって います。｜水《みず》に ｜流《なが》されて きた ｜物《もの》が ｜積《つ》もって できた ｜層《そう》です。");
    dig(0, "sand,sand,?", "sandstone", "dirt", "｜砂漠《さばく》の ｜下《した》", "｜砂漠《さばく》を ｜掘《ほ》って いきます。｜砂《すな》の ｜下《した》には ｜何《なに》が ありますか？", "🟧 ｜上《うえ》に ｜積《つ》もった ｜砂《すな》に ｜押《お》しつぶされて、｜下《した》の ｜砂《すな》は かたまった ｜石《いし》に ｜変《か》わって います。｜層《そう》は ｜深《ふか》いほど ｜古《ふる》く、かたいです。");
    ep(5, 2, "🕳️ ｜地面《じめん》の｜下《した》の｜部屋《へや》 ②うんと｜深《ふか》く");
    // A starting depth of 62 puts the column inside stone. The answer "deep" is a layer key that
    // `depEmoji` and `depName` both map.
    dig(62, "stone,stone,?", "deep", "stone", "｜石《いし》の ずっと ｜下《した》", "｜石《いし》の ｜中《なか》を 60mより ｜深《ふか》く ｜掘《ほ》り｜下《さ》げました。まだ ｜同《おな》じ ｜石《いし》ですか？", "⬛ ある ｜深《ふか》さから ｜下《した》は、｜色《いろ》の ｜濃《こ》い かたい ｜石《いし》（｜深層岩《しんそうがん》）に ｜変《か》わります。ここでも ｜地面《じめん》は ｜層《そう》に なって います。");
    dig(126, "deep,deep,?", "bedrock", "deep", "いちばん ｜下《した》", "126mまで ｜掘《ほ》って きました。もっと ｜掘《ほ》ると ｜何《なに》に ぶつかりますか？", "🔲 いちばん ｜下《した》は「がんばん」。どんな ｜道具《どうぐ》でも ｜掘《ほ》れない、｜土地《とち》を ｜下《した》から ｜支《ささ》えて いる ｜岩《いわ》です。");
    dig(110, "deep,?", "lava", "water", "｜赤《あか》く ｜光《ひか》る もの", "｜深《ふか》い ｜所《ところ》で、｜下《した》から ｜赤《あか》い ｜光《ひかり》が もれて きました。｜何《なに》が ありますか？", "🟧 ｜深《ふか》い ｜所《ところ》には ようがん（どろどろに とけた ｜岩《いわ》）が たまって います。｜火山《かざん》が ｜噴《ふ》き｜出《だ》す ものと ｜同《おな》じです。｜地面《じめん》の ｜下《した》は ｜熱《あつ》いです。");
    dig(115, "deep,?", "diamond", "coal", "きらきら｜光《ひか》る ｜石《いし》", "115mの ｜深《ふか》さの ｜壁《かべ》に、きらきら ｜光《ひか》る つぶが ｜見《み》えました。どちらですか？", "💎 ダイヤモンドは とても ｜深《ふか》い ｜所《ところ》に しか ない ｜宝《たから》です。｜石炭《せきたん》は もっと ｜浅《あさ》い ｜所《ところ》に あります。｜宝《たから》は ｜深《ふか》さで ｜住《す》み ｜分《わ》けて います。");
    ep(5, 3, "⚖️ ｜地面《じめん》の｜下《した》の｜部屋《へや》 ③｜深《ふか》さくらべ");
    // Unlike `vs`, each `deeper` call here names the second item as the answer, so the correct
    // choice is option B.
    deeper("coal", "diamond", "diamond", "｜石炭《せきたん》と ダイヤモンド", "💎 ｜石炭《せきたん》は ｜地面《じめん》の ｜近《ちか》くから ｜山《やま》の ｜中《なか》まで、｜浅《あさ》い ｜所《ところ》に たくさん あります。ダイヤモンドは いちばん ｜深《ふか》い ｜所《ところ》だけです。だから ｜見《み》つけにくいです。");
    deeper("coal", "copper", "copper", "｜石炭《せきたん》と ｜銅《どう》", "🟠 ｜銅《どう》は ｜石炭《せきたん》より ｜少《すこ》し ｜深《ふか》い ｜所《ところ》に あります。どの ｜宝《たから》にも「よく ｜出《で》る ｜深《ふか》さ」が ｜決《き》まって います。");
    deeper("iron", "gold", "gold", "｜鉄《てつ》と ｜金《きん》", "🟡 ｜鉄《てつ》は ｜浅《あさ》い ｜所《ところ》にも ｜深《ふか》い ｜所《ところ》にも あって ｜見《み》つけやすいです。｜金《きん》は もっと ｜深《ふか》く ｜潜《もぐ》らないと ｜出《で》て きません。");
    deeper("gold", "diamond", "diamond", "｜金《きん》と ダイヤモンド", "💎 ｜金《きん》も ｜深《ふか》いけれど、ダイヤモンドは さらに ｜下《した》です。がんばんの すぐ ｜上《うえ》あたりが いちばん ｜見《み》つかります。");

    // ===== 第6章：電気の部屋 =====
    ep(6, 1, "🔁 ｜電気《でんき》の｜部屋《へや》 ①｜電気《でんき》は ｜姿《すがた》を ｜変《か》える");
    // Sources seen here are "hand", "solarday", "solarnight", "plate" and "batt", and uses are
    // "lamp", "note" and "piston". They are joined as "src,use" into the goal spec.
    power("hand", "lamp", "レバーで ｜明《あ》かり", "🎯 レバーを ｜入《い》れたら ｜明《あ》かりが つくように しよう！");
    power("hand", "note", "レバーで ｜音《おと》", "🎯 レバーを ｜入《い》れたら ｜音《おと》が ｜鳴《な》るように しよう！");
    power("hand", "piston", "レバーで ｜動《うご》かす", "🎯 レバーを ｜入《い》れたら ｜物《もの》が ｜動《うご》くように しよう！");
    ep(6, 2, "⏰ ｜電気《でんき》の｜部屋《へや》 ②いつ ｜流《なが》す？");
    power("solarday", "lamp", "｜昼《ひる》だけ ｜光《ひか》る", "🎯 ｜昼《ひる》の ｜間《あいだ》だけ ｜光《ひか》る ｜明《あ》かりを つくろう！（｜夜《よる》は ｜消《き》える）");
    power("plate", "note", "｜人《ひと》が ｜来《き》たら ｜鳴《な》る", "🎯 ｜人《ひと》が ｜来《き》た ときだけ ｜鳴《な》る ベルを つくろう！");
    power("batt", "piston", "ずっと ｜動《うご》きつづける", "🎯 だれも ｜何《なに》も しなくても、ずっと ｜動《うご》きつづける しかけを つくろう！");
    ep(6, 3, "💡 ｜電気《でんき》の｜部屋《へや》 ③むだなく つかう");
    power("solarnight", "lamp", "｜夜《よる》だけ ｜光《ひか》る", "🎯 ｜外《そと》の ｜明《あ》かり。｜夜《よる》だけ ｜光《ひか》って、｜昼《ひる》は ｜消《き》えて いるように しよう！");
    power("plate", "lamp", "｜人《ひと》が ｜来《き》たら つく ｜明《あ》かり", "🎯 ｜人《ひと》が ｜来《き》た ときだけ つく ｜明《あ》かりを つくろう！");
    power("solarday", "note", "｜昼《ひる》だけ ｜鳴《な》る", "🎯 ｜昼《ひる》の ｜間《あいだ》だけ ｜鳴《な》る ｜音《おと》を つくろう！");

    // Wraps `LIST` in an unmodifiable view, so callers of `SCENES` cannot add or remove scenes.
    // Later changes to `LIST` would still show through.
    SCENES = Collections.unmodifiableList(LIST);
  }

  /**
   * Only updates the shared cursor. Scenes already added keep the values they were created with,
   * because `Scene` receives them by value.
   */
  private static void ep(int lv, int e, String title) { curLv = lv; curEp = e; curTitle = title; }

  /**
   * Central builder for two-choice scenes. Builds a "predict" goal holding the spec, both options,
   * the explanation and the answer string, with the remaining constructor arguments fixed at
   * false, 0 and null, then appends a scene tagged with the current cursor.
   */
  private static void p(String spec, String answer, String optA, String optB, String label, String ask, String why) {
    Quests.Goal g = new Quests.Goal("predict", spec, optA, optB, why,
        answer, false, false, false, false, 0, null, null);
    LIST.add(new Quests.Scene(curLv, curEp, curTitle, ask, label, "", g));
  }

  /** 「光る か」を当てる場面（答えは on/off）。 */
  private static void pLight(String spec, boolean lights, String label, String ask, String why) {
    // Maps the boolean to "on" or "off". Both options start with those same values, so the answer
    // always names one of the two options.
    p(spec, lights ? "on" : "off",
        "on|\uD83D\uDCA1|｜光《ひか》る", "off|\uD83C\uDF11|｜光《ひか》らない", label, ask, why);
  }

  /** 道具を回路に入れたら光るか（電気を通す=on／通さない=off）。 */
  private static void obj(String material, boolean conducts, String nameJa, String why) {
    // For example, material "eraser" gives spec "circuit:bat,sw_on,obj_eraser,bulb". `nameJa` is
    // reused in both the label and the question text.
    pLight("circuit:bat,sw_on,obj_" + material + ",bulb", conducts,
        nameJa + " をはさむ",
        "｜間《あいだ》に " + nameJa + " を はさみました。｜豆電球《まめでんきゅう》は ｜光《ひか》りますか？", why);
  }

  /** 植物の育ち方（光／水／肥料）。 */
  private static void farm(boolean light, boolean water, boolean fert, boolean grows, String label) {
    // Builds a readable description of the three conditions joined by "・". For example, light
    // true, water false and fert true reads light-yes, water-none, fertilizer-yes.
    String cond = (light ? "☀️｜光《ひかり》あり" : "🌑｜光《ひかり》なし")
        + "・" + (water ? "💧｜水《みず》あり" : "🏜️｜水《みず》なし")
        + "・" + (fert ? "🌾｜肥料《ひりょう》あり" : "⬜｜肥料《ひりょう》なし");
    // Encodes the flags as 1 or 0 in light, water, fert order, so (true, false, true) becomes
    // "farm:1,0,1". Every farm scene shares the same explanation text.
    p("farm:" + (light?1:0) + "," + (water?1:0) + "," + (fert?1:0),
        grows ? "on" : "off", "on|🌾|そだつ", "off|🌱|そだたない",
        label, "この はたけは " + cond + "。｜種《たね》は ｜育《そだ》ちますか？",
        "🌱 ｜植物《しょくぶつ》が ｜育《そだ》つには ｜光《ひかり》・｜水《みず》・｜肥料《ひりょう》の <b>｜全部《ぜんぶ》</b> が いります。1つでも かけて いると そだちません。");
  }

  /** 層や鉱石の絵文字と名前。 */
  private static String depEmoji(String k) {
    // Unknown keys fall back to a question-mark emoji instead of failing. "sandstone" and "lava"
    // share the same emoji and differ only in their names.
    switch (k) {
      case "grass": return "🟩"; case "dirt": return "🟫"; case "stone": return "🪨"; case "deep": return "⬛";
      case "bedrock": return "🔲"; case "lava": return "🟧"; case "water": return "💧"; case "cave": return "🕳️";
      case "gravel": return "⚪"; case "sand": return "🟨"; case "sandstone": return "🟧";
      case "coal": return "⚫"; case "iron": return "🔩"; case "copper": return "🟠";
      case "gold": return "🟡"; case "redstone": return "🔴"; case "diamond": return "💎";
      default: return "❔"; }
  }
  private static String depName(String k) {
    // Unknown keys return the key itself, so a misspelt layer still shows up as text in the
    // option.
    switch (k) {
      case "grass": return "｜草《くさ》の｜地面《じめん》"; case "dirt": return "｜土《つち》"; case "stone": return "｜石《いし》";
      case "deep": return "｜深層岩《しんそうがん》"; case "bedrock": return "がんばん"; case "lava": return "ようがん";
      case "water": return "｜水《みず》"; case "cave": return "ほらあな"; case "gravel": return "じゃり";
      case "sand": return "｜砂《すな》"; case "sandstone": return "｜砂《すな》が かたまった｜石《いし》";
      case "coal": return "｜石炭《せきたん》"; case "iron": return "｜鉄《てつ》"; case "copper": return "｜銅《どう》";
      case "gold": return "｜金《きん》"; case "redstone": return "レッドストーン"; case "diamond": return "ダイヤモンド";
      default: return k; }
  }
  /**
   * Produces an option in the same "value|emoji|label" layout as the light options. For example,
   * "coal" gives "coal|⚫|" followed by its name.
   */
  private static String depOpt(String k) { return k + "|" + depEmoji(k) + "|" + depName(k); }
  /** 掘り進めた先に何があるかの1問。answer=次にある層。 */
  private static void dig(int topDepth, String layers, String answer, String other, String label, String ask, String why) {
    // The depth and layer list are separated by "|", the same character that separates option
    // fields, so this spec must not be split as an option.
    p("dig:" + topDepth + "|" + layers, answer, depOpt(answer), depOpt(other), label, ask, why);
  }
  /** どちらが深いか。 */
  private static void deeper(String a, String b, String answer, String label, String why) {
    // The question names both items through `depName`, in the same a-then-b order as the options.
    p("depth:" + a + "," + b, answer, depOpt(a), depOpt(b), label,
        depName(a) + " と " + depName(b) + "、もっと ｜深《ふか》い ｜所《ところ》に あるのは どちらですか？", why);
  }

  /** 屋根の素材×時間で光が届くか。 */
  private static void roof(String mat, String time, boolean lights, String nameJa, String ask, String why) {
    // A thin wrapper that only builds the "light:mat,time" spec; answer and option handling come
    // from `pLight`.
    pLight("light:" + mat + "," + time, lights, nameJa, ask, why);
  }
  private static String matEmoji(String m) {
    // Falls back to "⬛" for any material without a case, including "none".
    switch (m) { case "glass": return "🪟"; case "water": return "💧"; case "leaves": return "🍃";
      case "planks": return "🪵"; case "stone": return "🪨"; case "iron": return "⬜"; default: return "⬛"; }
  }
  private static String matName(String m) {
    switch (m) { case "glass": return "ガラス"; case "water": return "｜水《みず》"; case "leaves": return "｜葉《は》っぱ";
      case "planks": return "｜木《き》の｜板《いた》"; case "stone": return "｜石《いし》"; case "iron": return "｜鉄《てつ》"; default: return m; }
  }
  /** 2つの素材、どちらが「よく光を通すか」（answer は よく通す方 = a か b）。 */
  private static void vs(String a, String b, String answer, String label, String why) {
    // Options are built inline with the material key as the value. The answer must therefore be
    // `a` or `b` exactly, as it is in every call here.
    p("vs:" + a + "," + b, answer,
        a + "|" + matEmoji(a) + "|" + matName(a), b + "|" + matEmoji(b) + "|" + matName(b),
        label, matName(a) + " と " + matName(b) + "、｜光《ひかり》を よく ｜通《とお》すのは どちらですか？", why);
  }
  /** 電気の使い道の目標（電源,使い道）。 */
  private static void power(String src, String use, String label, String ask) {
    // Open goal: options and answer are null and the spec is "src,use". All power scenes share one
    // explanation about what electricity turns into and when it flows.
    Quests.Goal g = new Quests.Goal("power", src + "," + use, null, null,
        "⚡ ｜電気《でんき》は ｜光《ひかり》・｜音《おと》・｜動《うご》きに ｜姿《すがた》を ｜変《か》えられます。そして「いつ ｜流《なが》すか」は ｜電源《でんげん》で ｜決《き》まります —— ｜手《て》で ｜入《い》れる／｜太陽《たいよう》の ｜光《ひかり》で／｜人《ひと》が ｜乗《の》ったら／ずっと。｜必要《ひつよう》な ときだけ ｜流《なが》すのが、｜電気《でんき》を むだに しない コツです。",
        null, false, false, false, false, 0, null, null);
    LIST.add(new Quests.Scene(curLv, curEp, curTitle, ask, label, "", g));
  }

  /** 植物の条件の場面（grow1）。 */
  private static void fix(String missing, String label, String ask) {
    // The spec is just the missing condition key, for example "light".
    Quests.Goal g = new Quests.Goal("grow1", missing, null, null,
        "🌱 ｜植物《しょくぶつ》が ｜育《そだ》つには ｜光《ひかり》・｜水《みず》・｜肥料《ひりょう》の ｜全部《ぜんぶ》が いります。1つでも かけて いると そだちません。",
        null, false, false, false, false, 0, null, null);
    LIST.add(new Quests.Scene(curLv, curEp, curTitle, ask, label, "", g));
  }

  /** 条件1つを選んで育てる（grow）。 */
  private static void grow(String target, String label, String ask) {
    // Carries only the target condition. The explanation states the one-difference rule that
    // `fairTest` checks.
    Quests.Goal g = new Quests.Goal("grow", target, null, null,
        "🌱 ｜調《しら》べたい ｜条件《じょうけん》だけを ちがう ものに して、ほかは そろえます。2つ ｜以上《いじょう》 ちがうと、どちらの せいで ｜育《そだ》たなかったのか ｜分《わ》からなく なります。",
        null, false, false, false, false, 0, null, null);
    LIST.add(new Quests.Scene(curLv, curEp, curTitle, ask, label, "", g));
  }

  /** 公正な比較：狙った条件だけが違い、ほかの条件はそろって「あり」か。 */
  static boolean fairTest(String target, boolean aL, boolean aW, boolean aF, boolean bL, boolean bW, boolean bF) {
    // Compares the two fields condition by condition before choosing the case.
    boolean lightSame = (aL == bL), waterSame = (aW == bW), fertSame = (aF == bF);
    switch (target) {
      // The target must differ, the other two must match and must both be present on A. Because
      // they match, B has them too. Example: A = (true, true, true) and B = (false, true, true)
      // gives true; if both also lack water, `aW` fails and the result is false.
      case "light": return !lightSame && waterSame && fertSame && aW && aF;
      case "water": return !waterSame && lightSame && fertSame && aL && aF;
      case "fert":  return !fertSame && lightSame && waterSame && aL && aW;
      // Any target other than the three keys gives false.
      default: return false;
    }
  }

  /** 豆電球の数と明るさの目標（wire）。 */
  private static void wire(int lamps, int bright, String label, String ask) {
    Quests.Goal g = new Quests.Goal("wire", lamps + "," + bright, null, null,
        "⚡ ｜直列《ちょくれつ》は ｜電池《でんち》を ｜増《ふ》やすと ｜明《あか》るく、｜豆電球《まめでんきゅう》を ｜増《ふ》やすと ｜暗《くら》くなります。｜並列《へいれつ》は ｜豆電球《まめでんきゅう》を ｜増《ふ》やしても 1つずつの ｜明《あか》るさは ｜変《か》わりません。",
        null, false, false, false, false, 0, null, null);
    LIST.add(new Quests.Scene(curLv, curEp, curTitle, ask, label, "", g));
  }

  /** 豆電球1つの明るさ（直列／並列）。 */
  static int brightness(int battery, int lamps, boolean parallel) {
    // Guards against non-positive inputs. This also keeps the series division below from dividing
    // by zero when `lamps` is 0.
    if (battery <= 0 || lamps <= 0) return 0;
    // Parallel ignores the lamp count, giving 2 per battery. Series splits 2*battery across lamps
    // with integer division, so 1 battery and 3 lamps gives 2/3 = 0, and 3 batteries and 2 lamps
    // gives 6/2 = 3.
    return parallel ? 2 * battery : (2 * battery) / lamps;
  }

  /**
   * Private constructor, so the class cannot be instantiated; all of its state and methods are
   * static.
   */
  private RikaQuests() {}
}
