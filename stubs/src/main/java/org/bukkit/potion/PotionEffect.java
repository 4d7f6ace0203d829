// Stand-in of the Paper API: a plain in-memory version of what the plug-in calls.
package org.bukkit.potion;

/** An effect on a living entity for a number of ticks. */
public record PotionEffect(PotionEffectType type, int duration, int amplifier, boolean ambient, boolean particles,
        boolean icon) {
}
