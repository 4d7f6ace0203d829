// Stand-in of the Paper API: a plain in-memory version of what the plug-in calls.
package org.bukkit.boss;

import java.util.ArrayList;
import java.util.List;
import org.bukkit.entity.Player;

/** A bar with a title shown at the top of players' screens. */
public class BossBar {
    private final String title;
    private final BarColor color;
    private final BarStyle style;
    private final List<Player> players = new ArrayList<>();
    private boolean visible = true;

    public BossBar(String title, BarColor color, BarStyle style) {
        this.title = title;
        this.color = color;
        this.style = style;
    }

    public synchronized void addPlayer(Player p) { if (!players.contains(p)) players.add(p); }
    public synchronized void removeAll() { players.clear(); }
    /**
     * Only stores the flag, which nothing but toString reads; Paper shows or hides the bar for its
     * players.
     */
    public void setVisible(boolean visible) { this.visible = visible; }

    @Override
    public String toString() { return "BossBar{" + title + "," + color + "," + style + ",visible=" + visible + "}"; }
}
