/*
 * Maps the words a quest uses (colour keys, part names and building types) to Bukkit Material
 * blocks through fixed lookup tables and a few static resolvers. bodyFor picks a wall block, and
 * an explicit colour overrides the building's BODY entry. trimFor picks pillar and edge blocks
 * from TRIM. blockFor resolves a part by checking flowers, then coloured leaves, then SLOT, and
 * otherwise falls back to the colour's concrete. The resolvers return a default block for unknown
 * keys instead of null, and colors() exposes the colour vocabulary.
 */
package com.ralvilia.quest;

import java.util.Map;

import org.bukkit.Material;

/** クエストに出てくる色名・部位・建物タイプ → 建材。 */
public final class Palette {

  /** 色キー → コンクリート。 */
  private static final Map<String, Material> COLOR = Map.ofEntries(
      Map.entry("red", Material.RED_CONCRETE),
      Map.entry("blue", Material.BLUE_CONCRETE),
      Map.entry("green", Material.LIME_CONCRETE),
      Map.entry("yellow", Material.YELLOW_CONCRETE),
      Map.entry("white", Material.WHITE_CONCRETE),
      Map.entry("black", Material.BLACK_CONCRETE),
      Map.entry("orange", Material.ORANGE_CONCRETE),
      Map.entry("pink", Material.PINK_CONCRETE),
      Map.entry("purple", Material.PURPLE_CONCRETE),
      Map.entry("brown", Material.BROWN_CONCRETE),
      Map.entry("gray", Material.GRAY_CONCRETE));

  /** 部位 → 建材。ここに無い部位は色で決まる。 */
  private static final Map<String, Material> SLOT = Map.ofEntries(
      Map.entry("roof", Material.BRICKS),
      Map.entry("floor", Material.OAK_PLANKS),
      Map.entry("window", Material.GLASS),
      Map.entry("trunk", Material.SPRUCE_LOG),
      Map.entry("door", Material.SPRUCE_PLANKS),
      Map.entry("wood", Material.SPRUCE_PLANKS),
      Map.entry("leaf", Material.OAK_LEAVES),
      Map.entry("glass", Material.LIGHT_BLUE_STAINED_GLASS),
      Map.entry("leg", Material.STONE),
      Map.entry("water", Material.WATER),
      Map.entry("light", Material.GLOWSTONE), // 鉄灯篭・灯台・燈籠の明かり
      Map.entry("path", Material.STONE_BRICKS), // 石畳の歩道
      Map.entry("fence", Material.OAK_FENCE), // 柵（畑の縁）
      Map.entry("grass", Material.GRASS_BLOCK), // 草っ原
      Map.entry("farmland", Material.FARMLAND), // 耕地
      Map.entry("crop", Material.WHEAT), // 作物
      Map.entry("cross", Material.QUARTZ_BLOCK), // 十字架・縦縞
      Map.entry("hsign", Material.BLUE_CONCRETE), // 横看板
      Map.entry("awning", Material.RED_WOOL), // 日除け
      Map.entry("stone", Material.COBBLESTONE), // 石積み地面
      Map.entry("brickwall", Material.BRICKS), // 赤煉瓦壁
      Map.entry("quartzwall", Material.QUARTZ_BLOCK), // 白漆喰壁
      Map.entry("sbwall", Material.STONE_BRICKS), // 石積み壁
      Map.entry("darkroof", Material.DEEPSLATE_TILES), // 濃い瓦屋根
      Map.entry("canopy", Material.SMOOTH_QUARTZ), // 日避けの庇
      Map.entry("black", Material.BLACK_CONCRETE), // 黒塗り（フレーム等）
      Map.entry("whiteblock", Material.WHITE_CONCRETE), // 白い装飾ブロック
      Map.entry("red", Material.RED_CONCRETE), // 赤い柱・丹塗り
      Map.entry("gold", Material.GOLD_BLOCK), // 金
      Map.entry("iron", Material.IRON_BLOCK), // 銀・鉄の板
      Map.entry("bars", Material.IRON_BARS), // 格子窓・鳥籠
      Map.entry("books", Material.BOOKSHELF), // 本棚
      Map.entry("sand", Material.SAND), // 砂地・岩飾り
      Map.entry("hay", Material.HAY_BLOCK), // 穀草積み
      Map.entry("sail", Material.WHITE_WOOL), // 白い帆
      Map.entry("torii", Material.RED_CONCRETE), // 鳥居
      Map.entry("copper", Material.OXIDIZED_COPPER), // 銅板・装飾文字
      Map.entry("bronze", Material.BROWN_CONCRETE), // 青銅器
      Map.entry("sandstone", Material.SANDSTONE), // 砂の石積み
      Map.entry("sandcut", Material.CUT_SANDSTONE), // 切石
      Map.entry("oven", Material.SMOKER), // 焼き窯・竈
      Map.entry("shelf", Material.BARREL), // 棚・樽
      Map.entry("greenglass", Material.LIME_STAINED_GLASS), // 緑のガラス（温室）
      Map.entry("rainred", Material.RED_WOOL), // 虹の帯
      Map.entry("rainorange", Material.ORANGE_WOOL),
      Map.entry("rainyellow", Material.YELLOW_WOOL),
      Map.entry("raingreen", Material.LIME_WOOL),
      Map.entry("rainblue", Material.LIGHT_BLUE_WOOL),
      Map.entry("rainindigo", Material.BLUE_WOOL),
      Map.entry("rainviolet", Material.PURPLE_WOOL),
      Map.entry("trim", Material.POLISHED_ANDESITE), // 土台・帯
      Map.entry("rooftile", Material.DEEPSLATE_TILES), // 石瓦屋根
      Map.entry("roofred", Material.TERRACOTTA), // 赤瓦屋根
      Map.entry("roofcopper", Material.OXIDIZED_COPPER), // 銅の屋根
      Map.entry("roofiron", Material.IRON_BLOCK), // 金属屋根
      Map.entry("roofglass", Material.GLASS), // ガラス屋根
      Map.entry("signred", Material.RED_CONCRETE), // 看板の面
      Map.entry("signblue", Material.BLUE_CONCRETE),
      Map.entry("signgreen", Material.GREEN_CONCRETE),
      Map.entry("signbrown", Material.BROWN_CONCRETE),
      Map.entry("signorange", Material.ORANGE_CONCRETE),
      Map.entry("gravel", Material.GRAVEL)); // 石畳の道

  /** 建物タイプ別の「壁の地色」。
   *  色指定があるときは colorBlock() が優先。 */
  private static final Map<String, Material> BODY = Map.ofEntries(
      Map.entry("temple", Material.WHITE_TERRACOTTA),
      Map.entry("shrine", Material.WHITE_TERRACOTTA),
      Map.entry("factory", Material.LIGHT_GRAY_CONCRETE),
      Map.entry("gym", Material.SMOOTH_SANDSTONE),
      Map.entry("bakery", Material.TERRACOTTA),
      Map.entry("restaurant", Material.TERRACOTTA),
      Map.entry("bookstore", Material.BROWN_TERRACOTTA),
      Map.entry("library", Material.SMOOTH_SANDSTONE),
      Map.entry("museum", Material.QUARTZ_BLOCK),
      Map.entry("bank", Material.SMOOTH_STONE),
      Map.entry("hotel", Material.WHITE_CONCRETE),
      Map.entry("supermarket", Material.WHITE_CONCRETE),
      Map.entry("lighthouse", Material.WHITE_CONCRETE),
      Map.entry("windmill", Material.SMOOTH_SANDSTONE),
      Map.entry("clock", Material.STONE_BRICKS),
      Map.entry("station", Material.SMOOTH_STONE),
      Map.entry("school", Material.BRICKS),
      Map.entry("barn", Material.RED_CONCRETE),
      Map.entry("shop", Material.BRICKS),
      Map.entry("hospital", Material.QUARTZ_BLOCK),
      Map.entry("church", Material.STONE_BRICKS),
      Map.entry("castle", Material.STONE_BRICKS),
      Map.entry("greenhouse", Material.LIME_STAINED_GLASS),
      Map.entry("swing", Material.SPRUCE_LOG),
      Map.entry("mailbox", Material.RED_CONCRETE));

  /** 建物タイプ別の柱・縁取りの建材。 */
  private static final Map<String, Material> TRIM = Map.ofEntries(
      Map.entry("temple", Material.DARK_OAK_LOG),       // 落ち着いた木の柱
      Map.entry("shrine", Material.RED_CONCRETE),       // 赤い鳥居の地肌
      Map.entry("factory", Material.IRON_BLOCK),        // 工業の骨組み
      Map.entry("barn", Material.WHITE_CONCRETE),       // 農場の白い骨組み
      Map.entry("bakery", Material.STRIPPED_OAK_LOG),
      Map.entry("restaurant", Material.SPRUCE_LOG),     // 店舗らしい角柱
      Map.entry("bookstore", Material.SPRUCE_LOG),
      Map.entry("house", Material.SPRUCE_LOG),
      Map.entry("museum", Material.SMOOTH_QUARTZ),
      Map.entry("bank", Material.POLISHED_DIORITE),
      Map.entry("lighthouse", Material.RED_CONCRETE),   // 赤白の縞
      Map.entry("windmill", Material.SPRUCE_LOG),
      Map.entry("greenhouse", Material.SPRUCE_LOG));

  /** 建物タイプ →その建物の壁に使う建材。指定なければ白。
   *  color 指定があれば その色のコンクリートが採用される。 */
  public static Material bodyFor(String structure, String color) {
    // A non-null colour always wins over the building type, so bodyFor("bank", "red") gives
    // RED_CONCRETE rather than SMOOTH_STONE. An unknown colour such as "cyan" still yields white
    // concrete through colorBlock.
    if (color != null) return colorBlock(color);
    // A map built by Map.ofEntries throws NullPointerException when get is called with a null key,
    // so a null structure is treated here as a missing entry instead of being looked up.
    Material m = structure == null ? null : BODY.get(structure);
    // Types absent from BODY fall back to white: bodyFor("house", null) gives WHITE_CONCRETE, even
    // though TRIM does list "house".
    return m != null ? m : Material.WHITE_CONCRETE;
  }

  /** 建物タイプ →柱に使う建材（未対応は土台色へフォールバック）。 */
  public static Material trimFor(String structure) {
    // This uses the same null guard as bodyFor. TRIM covers fewer types than BODY, so types such
    // as "gym" or "school" have a wall block but no trim entry of their own.
    Material m = structure == null ? null : TRIM.get(structure);
    // For example, trimFor("house") gives SPRUCE_LOG, while trimFor("gym") and trimFor(null) both
    // give POLISHED_ANDESITE, which is the same block the "trim" slot maps to.
    return m != null ? m : Material.POLISHED_ANDESITE;  // 土台・帯と同じ灰
  }

  /**
   * Only static lookups are offered, so the class is never instantiated.
   */
  private Palette() {}

  /** 色キーの一覧（じゅもんの色の語）。 */
  public static java.util.Set<String> colors() { return COLOR.keySet(); }

  /** 色キー → コンクリートブロック（未知の色は白）。 */
  public static Material colorBlock(String color) {
    // Keys match only as stored, in lowercase English, so "Red" or "cyan" give WHITE_CONCRETE.
    // Note that "green" maps to LIME_CONCRETE, not GREEN_CONCRETE. bodyFor only calls this with a
    // non-null colour.
    return COLOR.getOrDefault(color, Material.WHITE_CONCRETE);
  }

  /** 花の色キー → 草花。 */
  private static final Map<String, Material> FLOWER = Map.of(
      "red", Material.POPPY, "blue", Material.BLUE_ORCHID,
      "yellow", Material.DANDELION, "white", Material.OXEYE_DAISY,
      "green", Material.FERN);

  /** 木の葉の色 → ブロック。緑は OAK_LEAVES、ピンクは CHERRY_LEAVES、他の色はウール。 */
  private static final Map<String, Material> LEAF = Map.ofEntries(
      Map.entry("green", Material.OAK_LEAVES),
      Map.entry("pink", Material.CHERRY_LEAVES),
      Map.entry("red", Material.RED_WOOL),
      Map.entry("yellow", Material.YELLOW_WOOL),
      Map.entry("blue", Material.BLUE_WOOL),
      Map.entry("black", Material.BLACK_WOOL),
      Map.entry("orange", Material.ORANGE_WOOL),
      Map.entry("purple", Material.PURPLE_WOOL),
      Map.entry("brown", Material.BROWN_WOOL),
      Map.entry("gray", Material.GRAY_WOOL));

  /** 部位 →その部位で使う建材。花と色付きの葉は色で使い分け、未知の部位は色のコンクリート。 */
  public static Material blockFor(String slot, String color) {
    // A build named without a colour is white, as Grammar.model and Quests.taskEn word it.
    if (color == null) color = "white";
    // Flowers use their own table before SLOT is consulted. Colours without a flower, such as
    // "pink" or "purple", give POPPY, and a missing colour, already turned into "white" above,
    // gives OXEYE_DAISY.
    if ("flower".equals(slot)) return FLOWER.getOrDefault(color, Material.POPPY);
    // A leaf with a color uses LEAF, and colors missing from LEAF (for example "white") give
    // OAK_LEAVES.
    if ("leaf".equals(slot) && color != null) return LEAF.getOrDefault(color, Material.OAK_LEAVES);
    // Fixed parts ignore the colour: blockFor("roof", "blue") is BRICKS and blockFor("window",
    // "red") is GLASS. Slot names that look like colours, such as "red" or "black", also return
    // their fixed block here.
    Material s = SLOT.get(slot);
    // A hit here ends the lookup, so adding a name to SLOT takes that part out of the
    // colour-driven fallback below.
    if (s != null) return s;
    // Any other part, such as "wall", is painted in the colour's concrete. For example,
    // blockFor("wall", "blue") gives BLUE_CONCRETE, blockFor("wall", null) gives WHITE_CONCRETE
    // through the white default, and an unknown colour also gives white.
    return COLOR.getOrDefault(color, Material.WHITE_CONCRETE);
  }
}
