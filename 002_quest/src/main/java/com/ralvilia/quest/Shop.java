/*
 * A fixed catalogue of tabs and items, built once as unmodifiable lists. Each of the three
 * factories fills only the fields its kind uses and leaves the rest null or zero, so callers tell
 * a thing, a landmark and a pet apart by which of give, build and pet is set. byId and byPet scan
 * the tabs in order and return the first match.
 */
package com.ralvilia.quest;

import java.util.List;

import org.bukkit.Material;
import org.bukkit.entity.EntityType;

/**
 * ⭐こうかんじょ の しなもの。The exchange shop's catalogue by tab, priced in ⭐.
 * An item is a thing handed over ({@code give}), a landmark built near the player ({@code build},
 * a Templates structure; the id equals it, since the shop undo finds the item by the build's label),
 * or a pet ({@code pet}, a tameable type).
 */
final class Shop {
    private Shop() {}

    /**
     * An extra stack handed over along with an item, as the bow comes with one arrow.
     */
    record Bundle(Material m, int n) {}

    /**
     * give and giveCount are what is handed over, and with lists the extras. build and pet are
     * null unless the item is a landmark or a pet, and note may be null.
     */
    record Item(String id, String emoji, String name, String nameJa, String note, EntityType pet, String build,
                int price, Material give, int giveCount, List<Bundle> with) {}

    record Category(String emoji, String name, List<Item> items) {}

    /**
     * A handed-over item with no extras.
     */
    private static Item thing(String id, String emoji, String name, String nameJa, String note, int price,
                              Material give, int n) {
        return new Item(id, emoji, name, nameJa, note, null, null, price, give, n, List.of());
    }

    private static Item landmark(String id, String emoji, String name, String nameJa, String note, int price) {
        // The id is passed as build too, so a landmark's id has to be the name of a Templates
        // structure.
        return new Item(id, emoji, name, nameJa, note, null, id, price, null, 0, List.of());
    }

    private static Item pet(String id, String emoji, String name, String nameJa, String note, int price, EntityType t) {
        // A pet is handed nothing; only its type is kept, in pet.
        return new Item(id, emoji, name, nameJa, note, t, null, price, null, 0, List.of());
    }

    /**
     * The bow is built directly because no factory takes extras. The four fireworks share
     * FIREWORK_ROCKET × 16, so among these fields only their id, names and price set them apart.
     */
    static final List<Category> CATEGORIES = List.of(
        new Category("🪄", "まほうの どうぐ", List.of(
            thing("mahouaxe", "🪓", "Magic Axe", "まほうの オノ",
                "しぜんに はえた 木を まるごと 消せます。しゃがんで 右クリックで もとに もどせます", 60, Material.NETHERITE_AXE, 1),
            thing("mahourod", "🎣", "Magic Rod", "まほうの つりざお",
                "つった さかなが さかなずかんに のります", 40, Material.FISHING_ROD, 1),
            thing("mahouhoe", "🌾", "Field Hoe", "｜畑《はたけ》ひらき", null, 40, Material.GOLDEN_HOE, 1),
            thing("hirobahiraki", "⛏️", "Plaza Shovel", "｜広場《ひろば》ひらき", null, 60, Material.NETHERITE_SHOVEL, 1),
            thing("ikimononote", "📖", "Creature Note", "いきもの ノート",
                "やせいの どうぶつを 右クリックすると どうぶつずかんに のります", 30, Material.BOOK, 1),
            thing("shiptag", "🏷️", "Ship Tag", "しゅっか タグ",
                "おとなの うし・ぶた・ひつじ・にわとりを 右クリックすると こうじょうへ しゅっかできます", 30, Material.NAME_TAG, 1),
            thing("combine", "🚜", "Combine", "コンバイン", null, 80, Material.IRON_HOE, 1),
            new Item("yumi", "🏹", "Bow", "ゆみ", "や 1本で なんども うてます", null, null, 30, Material.BOW, 1,
                List.of(new Bundle(Material.ARROW, 1))))),
        new Category("🎆", "はなび", List.of(
            thing("fwbig", "🎆", "Big Firework", "おおきな はなび", null, 5, Material.FIREWORK_ROCKET, 16),
            thing("fwstar", "🌟", "Star Firework", "ほしの はなび", null, 5, Material.FIREWORK_ROCKET, 16),
            thing("fwcreeper", "💚", "Creeper Firework", "クリーパーの はなび", null, 5, Material.FIREWORK_ROCKET, 16),
            thing("fwrainbow", "🌈", "Rainbow Firework", "にじの はなび", null, 8, Material.FIREWORK_ROCKET, 16))),
        new Category("🗼", "せかいの たてもの", List.of(
            landmark("tokyotower", "🗼", "Tokyo Tower", "｜東京《とうきょう》タワー",
                "｜日本《にほん》の ｜東京《とうきょう》に ある、テレビの ｜電波《でんぱ》を おくる タワーです", 150),
            landmark("kiyomizu", "🏯", "Kiyomizu Temple", "｜清水寺《きよみずでら》",
                "｜京都《きょうと》の おてら。たくさんの はしらが ぶたいを ささえています", 150),
            landmark("colosseum", "🏟️", "Colosseum", "コロッセオ",
                "イタリアの ローマに ある、むかしの ｜大《おお》きな ｜闘技場《とうぎじょう》です", 200),
            landmark("liberty", "🗽", "Statue of Liberty", "｜自由《じゆう》の ｜女神《めがみ》",
                "アメリカの ニューヨークに ある ｜像《ぞう》。｜右手《みぎて》に たいまつを もっています", 200))),
        new Category("🐾", "なかま", List.of(
            pet("dog", "🐕", "Dog", "いぬ", "いっしょに あるく なかまです", 80, EntityType.WOLF),
            pet("cat", "🐈", "Cat", "ねこ", "いっしょに あるく なかまです", 80, EntityType.CAT),
            pet("parrot", "🦜", "Parrot", "オウム", "かたに のって くる ことも あります", 80, EntityType.PARROT),
            pet("horse", "🐴", "Horse", "うま", "くらが ついて いるので すぐに のれます", 120, EntityType.HORSE))));

    /** The item with this id, or null. */
    static Item byId(String id) {
        // A null id never matches, since equals(null) is false; with duplicate ids the first in
        // tab order wins.
        for (Category c : CATEGORIES) for (Item i : c.items()) if (i.id().equals(id)) return i;
        return null;
    }

    /** The first pet item of this entity type, or null. */
    static Item byPet(EntityType t) {
        // A null type returns null, because the test inside the loop fails for every item; dog,
        // cat, parrot and horse each use a distinct type here.
        for (Category c : CATEGORIES) for (Item i : c.items()) if (t != null && i.pet() == t) return i;
        return null;
    }
}
