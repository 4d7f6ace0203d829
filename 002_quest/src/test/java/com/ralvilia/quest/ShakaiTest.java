/*
 * Tests the white-map town, its quest and the social-studies report by calling the shakai routes
 * and checking the answers, the blocks standing on map cells, the saved data and the player's
 * position. Before each test MathTest.kept returns a Runnable, and the after-each hook runs it.
 * blocksIn reads a map cell's blocks on the main thread from the map origin. Most tests begin with
 * a town reset, so the home at cell 3,3 stands before any quest task is answered.
 */
package com.ralvilia.quest;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Files;
import org.bukkit.Location;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** The white-map town, the "monozukuri dojo" town quest and the social-studies report, through their routes. */
class ShakaiTest {

    /**
     * Set before each test by MathTest.kept and run after it.
     */
    Runnable back;

    @BeforeEach
    void keep() { back = MathTest.kept(); }

    @AfterEach
    void back() { back.run(); }

    /** How many blocks stand above the floor in the middle of map cell gx, gz. */
    static int blocksIn(int gx, int gz) {
        return Started.onMain(() -> {
            Location o = Started.qp.shakai.mapOrigin();
            // With no map origin yet, the cell counts as empty.
            if (o == null) return 0;
            // Cells are 12 blocks wide, and cx, cz is the cell's middle. With origin x 100 and gx
            // 3, cx is 142, so columns 137 to 147 are scanned, over the 18 layers above the
            // origin's y.
            int n = 0, cx = o.getBlockX() + gx * 12 + 6, cz = o.getBlockZ() + gz * 12 + 6;
            for (int dx = -5; dx <= 5; dx++) for (int dz = -5; dz <= 5; dz++) for (int k = 1; k <= 18; k++)
                if (!o.getWorld().getBlockAt(cx + dx, o.getBlockY() + k, cz + dz).getType().isAir()) n++;
            return n;
        });
    }

    @Test
    void levelOneBuildsHomeAndTheSchoolPlacedNorthOfIt() throws Exception {
        Started.get("/api/shakai/town-reset");
        String q = Started.post("/api/shakai/quest/start", "1");
        // Level one starts at task 0 of 4 and asks for the school to the north of home.
        assertTrue(q.contains("\"lv\":1,\"task\":0,\"total\":4,\"dir\":\"north\",\"building\":\"school\""), q);
        Started.await(() -> blocksIn(3, 3) > 0);
        // North is the lower gz: home is 3,3, so 3,1 lies north of it and the task moves on to 1.
        String r = Started.post("/api/shakai/quest/place", "3,1");
        assertTrue(r.startsWith("{\"result\":\"correct\",\"quest\":{\"on\":true,\"done\":false,\"lv\":1,\"task\":1"), r);
        assertTrue(r.contains("\"gx\":3,\"gz\":1,\"kind\":\"school\""), r);
        Started.await(() -> blocksIn(3, 1) > 0);
    }

    @Test
    void placesOffTheAskedWayAndWrongSymbolsAreTurnedDown() throws Exception {
        Started.get("/api/shakai/town-reset");
        Started.post("/api/shakai/quest/start", "");
        // 3,5 lies south of home, 3,3 is home's own cell, and a non-numeric place answers
        // notquest.
        assertTrue(Started.post("/api/shakai/quest/place", "3,5").startsWith("{\"result\":\"wrong\""), "south is not north");
        assertTrue(Started.post("/api/shakai/quest/place", "3,3").startsWith("{\"result\":\"taken\""), "home stands there");
        assertTrue(Started.post("/api/shakai/quest/place", "a,b").startsWith("{\"result\":\"notquest\""));
        assertTrue(Started.post("/api/shakai/quest/start", "2").contains("\"symbol\":\"school\""));
        // At level two the symbol must be answered first, so any place is wrong until then.
        assertTrue(Started.post("/api/shakai/quest/place", "0,0").startsWith("{\"result\":\"wrong\""), "not answered yet");
        assertTrue(Started.post("/api/shakai/quest/answer", "library").startsWith("{\"result\":\"wrong\""));
        Started.get("/api/shakai/quest/stop");
        // Once the quest is stopped, even the right symbol answers notquest.
        assertTrue(Started.post("/api/shakai/quest/answer", "school").startsWith("{\"result\":\"notquest\""));
    }

    @Test
    void aFinishedLevelOneShowsInTheReport() throws Exception {
        Started.get("/api/shakai/town-reset");
        Started.post("/api/shakai/quest/start", "1");
        // The four tasks are answered three cells from home on each side, in the order the quest
        // asks for them.
        for (String at : new String[]{"3,0", "6,3", "3,6", "0,3"})
            assertTrue(Started.post("/api/shakai/quest/place", at).startsWith("{\"result\":\"correct\""), at);
        String report = Started.get("/api/shakai/report");
        // The first quest flag turns true, and it must still be true after the restart.
        assertTrue(report.contains("\"quests\":[true,"), report);
        Started.restart();
        report = Started.get("/api/shakai/report");
        assertTrue(report.contains("\"quests\":[true,"), "kept over a restart: " + report);
    }

    @Test
    void goOpensABlankMapAndARemovedTileLosesItsBlocksAndItsRecord() throws Exception {
        Started.get("/api/shakai/town-reset");
        Started.get("/api/shakai/go");
        // Go moves the player to within 2 blocks of the map centre.
        Started.await(() -> Started.onMain(() -> {
            Location c = Started.qp.shakai.mapCenter();
            return c != null && c.distance(Started.host.player.getLocation()) < 2;
        }));
        assertEquals(0, blocksIn(1, 5));
        String map = Started.post("/api/shakai/place", "1,5,library");
        assertTrue(map.contains("{\"gx\":1,\"gz\":5,\"kind\":\"library\"}"), map);
        Started.await(() -> blocksIn(1, 5) > 0);
        map = Started.post("/api/shakai/remove", "1,5");
        assertFalse(map.contains("\"gx\":1,\"gz\":5,"), map);
        Started.await(() -> blocksIn(1, 5) == 0);
        // The data file is read on the main thread; the removed tile's record line must be gone.
        assertFalse(Started.onMain(() -> Files.readAllLines(Started.qp.dataFile("shakai.dat").toPath())).contains("1,5,library"));
    }
}
