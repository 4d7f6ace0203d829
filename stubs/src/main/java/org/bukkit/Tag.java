// Stand-in of the Paper API: a plain in-memory version of what the plug-in calls.
package org.bukkit;

/** A named group of materials. */
public interface Tag<T> {
    Tag<Material> FENCES = m -> m.name().endsWith("_FENCE");
    Tag<Material> FENCE_GATES = m -> m.name().endsWith("_FENCE_GATE");
    Tag<Material> WALLS = m -> m.name().endsWith("_WALL");
    /**
     * A short fixed list, narrower than Paper's flowers tag.
     */
    Tag<Material> FLOWERS = m -> m.name().endsWith("_TULIP")
            || java.util.Set.of("DANDELION", "POPPY", "BLUE_ORCHID", "CORNFLOWER", "OXEYE_DAISY").contains(m.name());
    Tag<Material> LOGS = m -> m.name().endsWith("_LOG");
    Tag<Material> LEAVES = m -> m.name().endsWith("_LEAVES");
    Tag<Material> RAILS = m -> m.name().endsWith("RAIL");

    boolean isTagged(T item);
}
