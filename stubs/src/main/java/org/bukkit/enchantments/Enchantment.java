// Stand-in of the Paper API: a plain in-memory version of what the plug-in calls.
package org.bukkit.enchantments;

/** An enchantment that an item can carry. */
public final class Enchantment {
    /**
     * Only these four exist here; Paper defines many more enchantments.
     */
    public static final Enchantment EFFICIENCY = new Enchantment("efficiency"), INFINITY = new Enchantment("infinity"),
            LURE = new Enchantment("lure"), UNBREAKING = new Enchantment("unbreaking");

    private final String key;

    private Enchantment(String key) { this.key = key; }

    @Override
    public String toString() { return "minecraft:" + key; }
}
