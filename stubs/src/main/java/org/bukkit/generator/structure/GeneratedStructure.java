// Stand-in of the Paper API: a plain in-memory version of what the plug-in calls.
package org.bukkit.generator.structure;

import org.bukkit.util.BoundingBox;

/** A structure that world generation placed (the flat in-memory world places none). */
public record GeneratedStructure(BoundingBox getBoundingBox) {
}
