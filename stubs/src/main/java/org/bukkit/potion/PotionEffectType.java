// Stand-in of the Paper API: a plain in-memory version of what the plug-in calls.
package org.bukkit.potion;

/** A kind of potion effect. */
public final class PotionEffectType {
    public static final PotionEffectType NIGHT_VISION = new PotionEffectType("night_vision");

    private final String key;

    private PotionEffectType(String key) { this.key = key; }

    @Override
    public String toString() { return "minecraft:" + key; }
}
