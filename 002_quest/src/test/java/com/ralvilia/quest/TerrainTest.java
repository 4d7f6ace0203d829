package com.ralvilia.quest;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import org.bukkit.Material;
import org.bukkit.World;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class TerrainTest {
    @TempDir File dir;

    @Test
    void flattenLevelsABumpyPadAndFillsOnlyThroughAirOrLiquid() {
        // flat ground: grass at y 63, dirt 60..62, stone below
        World w = new org.bukkit.Server(dir).createWorld("world", 1);
        for (int y = 64; y <= 66; y++) w.getBlockAt(1, y, 1).setType(Material.STONE, false);   // a bump
        for (int y = 57; y <= 63; y++) w.getBlockAt(2, y, 2).setType(Material.AIR, false);    // a deep hole
        w.getBlockAt(3, 63, 3).setType(Material.WATER, false);                                 // a puddle
        w.getBlockAt(0, 60, 0).setType(Material.AIR, false);                                   // a cave under dirt

        Terrain.flatten(w, 0, 0, 4, 4, 64, 3, 3, null, Material.DIRT);

        for (int x = 0; x < 4; x++)
            for (int z = 0; z < 4; z++) {
                for (int y = 64; y <= 67; y++) assertEquals(Material.AIR, w.getBlockAt(x, y, z).getType());
                assertTrue(w.getBlockAt(x, 63, z).getType().isSolid(), "floor at " + x + "," + z);
            }
        assertEquals(Material.GRASS_BLOCK, w.getBlockAt(1, 63, 1).getType(), "a solid floor is kept");
        assertEquals(Material.DIRT, w.getBlockAt(3, 63, 3).getType(), "liquid is filled");
        for (int y = 60; y <= 63; y++) assertEquals(Material.DIRT, w.getBlockAt(2, y, 2).getType());
        assertEquals(Material.AIR, w.getBlockAt(2, 59, 2).getType(), "no deeper than fillDown");
        assertEquals(Material.AIR, w.getBlockAt(0, 60, 0).getType(), "the fill stops at solid ground");
    }
}
