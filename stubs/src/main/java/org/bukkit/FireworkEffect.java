// Stand-in of the Paper API: a plain in-memory version of what the plug-in calls.
package org.bukkit;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** One burst of a firework rocket. */
public record FireworkEffect(Type type, List<Color> colors, List<Color> fades, boolean flicker, boolean trail) {
    /**
     * The getters are the record's type(), colors(), fades(), flicker() and trail(), not Bukkit's
     * getType(), getColors(), getFadeColors(), hasFlicker() and hasTrail().
     */
    public static Builder builder() { return new Builder(); }

    public enum Type { BALL, BALL_LARGE, STAR, BURST, CREEPER }

    public static final class Builder {
        private Type type = Type.BALL;
        private final List<Color> colors = new ArrayList<>(), fades = new ArrayList<>();
        private boolean flicker, trail;

        public Builder with(Type type) { this.type = type; return this; }
        public Builder withColor(Color... c) { colors.addAll(Arrays.asList(c)); return this; }
        public Builder withColor(Iterable<?> c) { c.forEach(x -> colors.add((Color) x)); return this; }
        public Builder withFade(Color... c) { fades.addAll(Arrays.asList(c)); return this; }
        public Builder flicker(boolean flicker) { this.flicker = flicker; return this; }
        public Builder trail(boolean trail) { this.trail = trail; return this; }
        public Builder withTrail() { return trail(true); }

        public FireworkEffect build() {
            if (colors.isEmpty()) throw new IllegalStateException("Firework effect must have at least one color");
            return new FireworkEffect(type, List.copyOf(colors), List.copyOf(fades), flicker, trail);
        }
    }
}
