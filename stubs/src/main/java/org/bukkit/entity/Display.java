// Stand-in of the Paper API: a plain in-memory version of what the plug-in calls.
package org.bukkit.entity;

import org.bukkit.util.Transformation;

/** An entity that only shows something. */
public interface Display extends Entity {
    Transformation getTransformation();

    void setTransformation(Transformation t);

    void setInterpolationDelay(int ticks);

    void setInterpolationDuration(int ticks);

    void setTeleportDuration(int ticks);

    void setBillboard(Billboard billboard);

    void setBrightness(Brightness brightness);

    void setViewRange(float range);

    /**
     * Only CENTER here; Paper also has FIXED, VERTICAL and HORIZONTAL.
     */
    enum Billboard { CENTER }

    /** Block and sky light levels. */
    record Brightness(int blockLight, int skyLight) {}
}
