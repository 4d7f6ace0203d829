package com.ralvilia.quest;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class MagicUndoTest {
    @TempDir File dir;

    @Test
    void stepRestoresItsBlocksAlsoAfterSaveAndLoad() {
        World w = new org.bukkit.Server(dir).createWorld("world", 1);
        Block grass = w.getBlockAt(0, 63, 0), air = w.getBlockAt(1, 64, 0);
        MagicUndo u = MagicUndo.SHOP;
        for (boolean reload : new boolean[]{false, true}) {
            u.start(w, "tokyotower");
            u.note(grass);
            u.note(air);
            grass.setType(Material.STONE, false);
            u.note(grass);                                   // the first note of a block wins
            air.setBlockData(Bukkit.createBlockData("minecraft:oak_stairs[facing=east]"), false);
            if (reload) {
                u.save(dir);
                u.clear();
                assertFalse(u.has());
                u.load(dir);
                assertEquals("tokyotower", u.what());
            }
            assertTrue(u.has());
            assertEquals(2, u.undo());
            assertEquals(Material.GRASS_BLOCK, grass.getType());
            assertEquals(Material.AIR, air.getType());
            assertFalse(u.has());
            assertEquals(0, u.undo());
        }
        u.save(dir);
        assertFalse(new File(dir, "shopundo.dat").exists(), "an empty ledger leaves no file");
    }
}
