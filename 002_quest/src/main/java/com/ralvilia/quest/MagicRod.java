/*
 * Maps caught entity types to their fish-dex entry: icon, English and Japanese names, and star
 * value. Each lookup scans the short FISH list in order. A type outside the dex still gets the
 * plain fish icon, its enum name as words, and one star.
 */
package com.ralvilia.quest;

import java.util.List;

import org.bukkit.entity.EntityType;

/**
 * さかなずかん（まほうの つりざおで つった もの）。The fish dex, in display order; catches are counted
 * per type name. A rare catch is worth more ⭐.
 */
final class MagicRod {
    private MagicRod() {}

    private record Fish(EntityType type, String icon, String en, String ja, boolean rare) {}

    private static final int STAR_PLAIN = 1, STAR_RARE = 3;

    private static final List<Fish> FISH = List.of(
        new Fish(EntityType.COD, "🐟", "cod", "タラ", false),
        new Fish(EntityType.SALMON, "🍣", "salmon", "サケ", false),
        new Fish(EntityType.TROPICAL_FISH, "🐠", "tropical fish", "ねったいぎょ", false),
        new Fish(EntityType.PUFFERFISH, "🐡", "pufferfish", "フグ", false),
        new Fish(EntityType.SQUID, "🦑", "squid", "イカ", false),
        new Fish(EntityType.GLOW_SQUID, "✨", "glow squid", "ヒカリイカ", true),
        new Fish(EntityType.DOLPHIN, "🐬", "dolphin", "イルカ", true),
        new Fish(EntityType.TURTLE, "🐢", "turtle", "ウミガメ", true),
        new Fish(EntityType.AXOLOTL, "🦎", "axolotl", "ウーパールーパー", true));

    /**
     * The types in the same display order as FISH.
     */
    static final List<EntityType> DEX = FISH.stream().map(Fish::type).toList();

    /** The dex entry, or null for a type outside the dex. */
    private static Fish of(EntityType t) {
        for (Fish f : FISH) if (f.type() == t) return f;
        return null;
    }

    /**
     * Types outside the dex share the plain fish icon.
     */
    static String icon(EntityType t) { Fish f = of(t); return f == null ? "🐟" : f.icon(); }

    static String en(EntityType t) { Fish f = of(t); return f == null ? plain(t) : f.en(); }

    /** Japanese name; a type outside the dex gives its plain English name. */
    static String ja(EntityType t) { Fish f = of(t); return f == null ? plain(t) : f.ja(); }

    /** ⭐ for one catch of this type. */
    static int stars(EntityType t) { Fish f = of(t); return f != null && f.rare() ? STAR_RARE : STAR_PLAIN; }

    /**
     * A type named ELDER_GUARDIAN would read "elder guardian".
     */
    private static String plain(EntityType t) { return t.name().toLowerCase().replace('_', ' '); }
}
