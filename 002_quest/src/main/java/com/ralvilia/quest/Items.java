/*
 * Holds the fixed list of item words a spell may name. The parser builds its item vocabulary from
 * these keys and matches typed words against them after lowercasing and trying plural endings, so
 * each key must be lower case and singular to be found.
 */
package com.ralvilia.quest;

import java.util.List;

/**
 * The item catalogue beside {@link Foods}: the things a spell can ask for by name ("I want a sword").
 * Each key is one that {@link QuestPlugin#itemMaterial} turns into an item.
 */
public final class Items {
    public record Item(String key) {}

    /**
     * Order here is the order Parser.items() returns.
     */
    public static final List<Item> ALL = List.of(
        new Item("tnt"), new Item("sword"), new Item("bow"), new Item("arrow"), new Item("torch"),
        new Item("diamond"), new Item("boat"), new Item("bucket"), new Item("shield"), new Item("pickaxe"),
        new Item("axe"), new Item("book"), new Item("bed"), new Item("compass"), new Item("ladder"),
        new Item("map"), new Item("paper"), new Item("door"), new Item("window"), new Item("chest"),
        new Item("bell"), new Item("candle"), new Item("lantern"), new Item("painting"), new Item("helmet"),
        new Item("boots"), new Item("shovel"), new Item("saddle"), new Item("gold"), new Item("emerald"));

    private Items() {}
}
