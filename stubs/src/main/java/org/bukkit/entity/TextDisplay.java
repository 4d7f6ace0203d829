// Stand-in of the Paper API: a plain in-memory version of what the plug-in calls.
package org.bukkit.entity;

import net.kyori.adventure.text.Component;
import org.bukkit.Color;

/** An entity that shows text. */
public interface TextDisplay extends Display {
    void text(Component text);

    void setBackgroundColor(Color color);

    void setLineWidth(int width);

    void setSeeThrough(boolean seeThrough);
}
