/*
 * Both tests drive the running plug-in through Started, making every world call on the main thread
 * with onMain; the first breaks and blows up the farm's seed chest, and the second times the world
 * clock and checks today's moon phase.
 */
package com.ralvilia.quest;

import static org.junit.jupiter.api.Assertions.*;

import java.util.ArrayList;
import java.util.List;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.event.entity.EntityExplodeEvent;
import org.junit.jupiter.api.Test;

/** What the plug-in keeps up in the world by itself: fixtures that can't be broken, the slow day under today's moon. */
class UpkeepTest {

    @Test
    void theFarmsChestStandsAgainstAPlayerAndAnExplosion() throws Exception {
        Started.get("/api/farm/goto");
        Started.await(() -> Started.onMain(() -> Started.qp.farm.seedChest()) != null);
        Location c = Started.onMain(() -> Started.qp.farm.seedChest());
        int m = Started.mark();
        // Host.command sets the block to air only if the BlockBreakEvent is not cancelled, so the
        // CHEST check proves the plug-in cancelled it.
        Started.onMain(() -> { Started.host.command("break", "" + c.getBlockX(), "" + c.getBlockY(), "" + c.getBlockZ()); return true; });
        assertEquals(Material.CHEST, Started.onMain(() -> c.getBlock().getType()));
        assertTrue(Started.toldSince(m).contains("これは こわせません"));

        Block chest = c.getBlock(), away = Started.host.world.getBlockAt(7101, 64, 7101);
        List<Block> blown = Started.onMain(() -> {
            // An ArrayList, since List.of is immutable and listeners remove entries from the
            // event's block list.
            EntityExplodeEvent e = new EntityExplodeEvent(new ArrayList<>(List.of(chest, away)));
            Started.host.server.getPluginManager().callEvent(e);
            return e.blockList();
        });
        assertEquals(List.of(away), blown);
    }

    @Test
    void theDayMovesOnSlowlyUnderTodaysMoon() throws Exception {
        World w = Started.host.world;
        long t0 = Started.onMain(w::getTime);
        // The first change can fall mid-step, so the step is timed from t1, a change just seen, to
        // the next change.
        Started.await(() -> Started.onMain(w::getTime) != t0);
        long t1 = Started.onMain(w::getTime);
        Started.await(() -> Started.onMain(w::getTime) != t1);
        // floorMod keeps the step positive across the 24000 wrap: going from 23998 to 2 gives 4.
        long moved = Math.floorMod(Started.onMain(w::getTime) - t1, 24000L);
        assertTrue(moved == 4 || moved == 5, "moved " + moved);   // the slow clock's step, about 4.4 a second; the plain one moves 1 a tick
        assertEquals(Started.qp.daily.todayPhase(), Math.floorMod(Math.floorDiv(Started.onMain(w::getFullTime), 24000L), 8L));
    }
}
