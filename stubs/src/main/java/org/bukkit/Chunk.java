// Stand-in of the Paper API: a plain in-memory version of what the plug-in calls.
package org.bukkit;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import org.bukkit.entity.Entity;
import org.bukkit.generator.structure.GeneratedStructure;

/** A 16 by 16 column of a world. */
public final class Chunk {
    private final World world;
    private final int x, z;

    Chunk(World world, int x, int z) {
        this.world = world;
        this.x = x;
        this.z = z;
    }

    /** Loads the chunk (in memory it is there already). */
    public boolean load() {
        world.getChunkAt(x, z);
        return true;
    }

    public Entity[] getEntities() {
        List<Entity> in = new ArrayList<>();
        for (Entity e : world.getEntities()) {
            Location l = e.getLocation();
            if (l.getBlockX() >> 4 == x && l.getBlockZ() >> 4 == z) in.add(e);
        }
        return in.toArray(new Entity[0]);
    }

    /** The flat world generates no structures. */
    public Collection<GeneratedStructure> getStructures() { return List.of(); }

    @Override
    public boolean equals(Object o) { return o instanceof Chunk c && c.world == world && c.x == x && c.z == z; }

    @Override
    public int hashCode() { return world.hashCode() * 31 + x * 17 + z; }
}
