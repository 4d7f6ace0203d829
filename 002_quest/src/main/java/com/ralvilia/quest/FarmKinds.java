/*
 * Builds two lookup tables once, when the class is first initialized. They turn a block Material
 * or an EntityType into a small int code by reading the slot at that constant's ordinal.
 * BLOCK_KIND is allocated by its field initializer, which runs before the static block, so the
 * block can fill it directly. ANIMAL_KIND is allocated partway through the block and filled right
 * after. Both arrays are written only here, and a lookup for any constant not listed returns 0.
 */
package com.ralvilia.quest;

import org.bukkit.Material;
import org.bukkit.entity.EntityType;

/** Lookup tables for Farm's switches on block materials and entity types. */
class FarmKinds {
    /**
     * Assigned in the static block, after every Material entry has been tried, rather than at its
     * declaration.
     */
    static final int[] ANIMAL_KIND;
    /**
     * Indexed by Material ordinal. Each listed constant gets a distinct nonzero number from 1 to
     * 32. Every other material keeps the array default of 0, so 0 must never be used as a real
     * entry.
     */
    static final int[] BLOCK_KIND = new int[Material.values().length];

    static {
        // Each entry is guarded on its own. If this API lacks a constant, only that slot stays 0
        // and the switch takes its default for it. The remaining entries still load.
        try {
            // A lookup such as BLOCK_KIND[Material.DIRT.ordinal()] therefore yields 1, while any
            // material never named here, for example STONE, yields 0.
            BLOCK_KIND[Material.DIRT.ordinal()] = 1;
        } catch (NoSuchFieldError e) {}
        try {
            BLOCK_KIND[Material.GRASS_BLOCK.ordinal()] = 2;
        } catch (NoSuchFieldError e) {}
        try {
            BLOCK_KIND[Material.COARSE_DIRT.ordinal()] = 3;
        } catch (NoSuchFieldError e) {}
        try {
            BLOCK_KIND[Material.ROOTED_DIRT.ordinal()] = 4;
        } catch (NoSuchFieldError e) {}
        try {
            BLOCK_KIND[Material.PODZOL.ordinal()] = 5;
        } catch (NoSuchFieldError e) {}
        try {
            BLOCK_KIND[Material.MUD.ordinal()] = 6;
        } catch (NoSuchFieldError e) {}
        try {
            // Each number is fixed in its own store, so a missing constant does not shift the
            // others: without MUD, FARMLAND still reads 7.
            BLOCK_KIND[Material.FARMLAND.ordinal()] = 7;
        } catch (NoSuchFieldError e) {}
        try {
            BLOCK_KIND[Material.DIRT_PATH.ordinal()] = 8;
        } catch (NoSuchFieldError e) {}
        try {
            BLOCK_KIND[Material.FROGSPAWN.ordinal()] = 9;
        } catch (NoSuchFieldError e) {}
        try {
            BLOCK_KIND[Material.TURTLE_EGG.ordinal()] = 10;
        } catch (NoSuchFieldError e) {}
        try {
            BLOCK_KIND[Material.BEE_NEST.ordinal()] = 11;
        } catch (NoSuchFieldError e) {}
        try {
            BLOCK_KIND[Material.BEEHIVE.ordinal()] = 12;
        } catch (NoSuchFieldError e) {}
        try {
            BLOCK_KIND[Material.WATER.ordinal()] = 13;
        } catch (NoSuchFieldError e) {}
        try {
            BLOCK_KIND[Material.KELP.ordinal()] = 14;
        } catch (NoSuchFieldError e) {}
        try {
            // KELP and KELP_PLANT get separate codes, 14 and 15, so code that should treat both
            // kelp blocks alike has to match both values.
            BLOCK_KIND[Material.KELP_PLANT.ordinal()] = 15;
        } catch (NoSuchFieldError e) {}
        try {
            BLOCK_KIND[Material.SEA_PICKLE.ordinal()] = 16;
        } catch (NoSuchFieldError e) {}
        try {
            BLOCK_KIND[Material.WHEAT.ordinal()] = 17;
        } catch (NoSuchFieldError e) {}
        try {
            BLOCK_KIND[Material.CARROTS.ordinal()] = 18;
        } catch (NoSuchFieldError e) {}
        try {
            BLOCK_KIND[Material.POTATOES.ordinal()] = 19;
        } catch (NoSuchFieldError e) {}
        try {
            BLOCK_KIND[Material.BEETROOTS.ordinal()] = 20;
        } catch (NoSuchFieldError e) {}
        try {
            BLOCK_KIND[Material.MELON_STEM.ordinal()] = 21;
        } catch (NoSuchFieldError e) {}
        try {
            BLOCK_KIND[Material.PUMPKIN_STEM.ordinal()] = 22;
        } catch (NoSuchFieldError e) {}
        try {
            // The attached stems, 23 and 24, are kept apart from the plain stems 21 and 22, so
            // each of the four stem states has its own code.
            BLOCK_KIND[Material.ATTACHED_MELON_STEM.ordinal()] = 23;
        } catch (NoSuchFieldError e) {}
        try {
            BLOCK_KIND[Material.ATTACHED_PUMPKIN_STEM.ordinal()] = 24;
        } catch (NoSuchFieldError e) {}
        try {
            BLOCK_KIND[Material.SUGAR_CANE.ordinal()] = 25;
        } catch (NoSuchFieldError e) {}
        try {
            BLOCK_KIND[Material.CACTUS.ordinal()] = 26;
        } catch (NoSuchFieldError e) {}
        try {
            BLOCK_KIND[Material.BAMBOO.ordinal()] = 27;
        } catch (NoSuchFieldError e) {}
        try {
            // OAK_SAPLING is the only sapling listed, so other saplings map to 0.
            BLOCK_KIND[Material.OAK_SAPLING.ordinal()] = 28;
        } catch (NoSuchFieldError e) {}
        try {
            // The grown MELON and PUMPKIN blocks take 29 and 30, distinct from every stem code
            // above them.
            BLOCK_KIND[Material.MELON.ordinal()] = 29;
        } catch (NoSuchFieldError e) {}
        try {
            BLOCK_KIND[Material.PUMPKIN.ordinal()] = 30;
        } catch (NoSuchFieldError e) {}
        try {
            BLOCK_KIND[Material.RED_MUSHROOM.ordinal()] = 31;
        } catch (NoSuchFieldError e) {}
        try {
            BLOCK_KIND[Material.BROWN_MUSHROOM.ordinal()] = 32;
        } catch (NoSuchFieldError e) {}
        // The array must be sized from EntityType.values() before any entry below is written, or
        // the first store would throw.
        ANIMAL_KIND = new int[EntityType.values().length];
        // Same rule as the Material table. COW through CHICKEN are 1 to 4, and every other entity
        // type stays 0.
        try {
            // A lookup for a cow yields 1, while a type such as ZOMBIE yields 0.
            ANIMAL_KIND[EntityType.COW.ordinal()] = 1;
        } catch (NoSuchFieldError e) {}
        try {
            ANIMAL_KIND[EntityType.PIG.ordinal()] = 2;
        } catch (NoSuchFieldError e) {}
        try {
            ANIMAL_KIND[EntityType.SHEEP.ordinal()] = 3;
        } catch (NoSuchFieldError e) {}
        try {
            // The final modifier only fixes the array reference, so the slots stay writable by any
            // code in this package, and nothing here hands out a copy.
            ANIMAL_KIND[EntityType.CHICKEN.ordinal()] = 4;
        } catch (NoSuchFieldError e) {}
    }
}
