// Stand-in of the Paper API: a plain in-memory version of what the plug-in calls.
package org.bukkit.block.sign;

import java.util.Arrays;
import org.bukkit.DyeColor;

/** The text on one side of a sign. */
public final class SignSide {
    private final String[] lines = {"", "", "", ""};
    private DyeColor color;
    private boolean glowing;

    public void setLine(int i, String line) { lines[i] = line; }
    public String[] getLines() { return lines.clone(); }
    public void setColor(DyeColor color) { this.color = color; }
    public void setGlowingText(boolean glowing) { this.glowing = glowing; }

    /** A copy to edit (stand-in helper). */
    public SignSide copy() {
        SignSide c = new SignSide();
        c.set(this);
        return c;
    }

    /** Takes over the text of another side (stand-in helper). */
    public void set(SignSide o) {
        System.arraycopy(o.lines, 0, lines, 0, lines.length);
        color = o.color;
        glowing = o.glowing;
    }

    @Override
    public String toString() { return Arrays.toString(lines); }
}
