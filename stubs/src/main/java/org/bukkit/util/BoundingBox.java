// Stand-in of the Paper API: a plain in-memory version of what the plug-in calls.
package org.bukkit.util;

/** A box between two corners. */
public record BoundingBox(double getMinX, double getMinY, double getMinZ, double getMaxX, double getMaxY, double getMaxZ) {
}
