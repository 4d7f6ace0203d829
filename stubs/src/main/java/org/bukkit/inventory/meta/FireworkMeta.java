// Stand-in of the Paper API: a plain in-memory version of what the plug-in calls.
package org.bukkit.inventory.meta;

import java.util.ArrayList;
import java.util.List;
import org.bukkit.FireworkEffect;

/** The meta data of a firework rocket: its bursts and how high it flies. */
public class FireworkMeta extends ItemMeta {
    private List<FireworkEffect> effects = new ArrayList<>();
    private int power;

    public void addEffect(FireworkEffect effect) { effects.add(effect); }
    /**
     * There is no range check here, while Bukkit rejects a negative power with
     * IllegalArgumentException.
     */
    public void setPower(int power) { this.power = power; }

    @Override
    public FireworkMeta clone() {
        FireworkMeta c = (FireworkMeta) super.clone();
        c.effects = new ArrayList<>(effects);
        return c;
    }

    @Override
    public boolean equals(Object o) {
        return super.equals(o) && ((FireworkMeta) o).effects.equals(effects) && ((FireworkMeta) o).power == power;
    }

    @Override
    public int hashCode() { return super.hashCode() * 31 + effects.hashCode() + power; }
}
