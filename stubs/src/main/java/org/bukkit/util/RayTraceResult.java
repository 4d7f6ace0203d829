// Stand-in of the Paper API: a plain in-memory version of what the plug-in calls.
package org.bukkit.util;

import org.bukkit.block.Block;

/** What a line of sight hit. */
public record RayTraceResult(Block getHitBlock) {
}
