/*
 * Drives the science routes and then inspects the world blocks they build. The blocks appear after
 * the answer, so the checks poll with Started.await, and plugin state is read on the main thread.
 * MathTest.kept saves state before each test and its restore runs after, so changes to subject,
 * level and scene do not leak. The helpers read blocks absolutely or as offsets from a bench
 * corner, wait for a new bench, click as the test player, and record a region as a shape keyed
 * from its lowest corner so builds in different places can be compared.
 */
package com.ralvilia.quest;

import static org.junit.jupiter.api.Assertions.*;

import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.block.Block;
import org.bukkit.block.data.Ageable;
import org.bukkit.block.data.Lightable;
import org.bukkit.inventory.ItemStack;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** The science lab, the workshop, molecules and the science drill, through their routes. */
class RikaTest {

    Runnable back;

    @BeforeEach
    void keep() { back = MathTest.kept(); }

    @AfterEach
    void back() { back.run(); }

    static Block at(int x, int y, int z) { return Started.host.world.getBlockAt(x, y, z); }

    static Block at(Location l, int dx, int dy, int dz) { return at(l.getBlockX() + dx, l.getBlockY() + dy, l.getBlockZ() + dz); }

    static Location bench() { return Started.onMain(() -> Started.qp.rika.lastBench()); }

    /** Waits for a lab bench other than before, and gives it. */
    static Location newBench(Location before) throws InterruptedException {
        // Compares by reference, so any new Location object counts as a new bench. It also keeps
        // waiting while there is no bench at all.
        Started.await(() -> bench() != null && bench() != before);
        return bench();
    }

    static void click(int[] b) { Started.onMain(() -> { Started.host.command("click", "" + b[0], "" + b[1], "" + b[2]); return true; }); }

    @Test
    void predictionQueuesABenchWhoseLeverRevealsHitOrMiss() throws Exception {
        Started.get("/api/rika/skip-check");
        Started.onMain(() -> {   // "ぜんぶ つながっている" (lights), then "どうせんが 切れている" (stays dark)
            // Sets the plugin's fields directly on the main thread, pinning the lab to quest level
            // 1, scene 0.
            Started.qp.subject = "rika"; Started.qp.questMode = true; Started.qp.questLevel = 1; Started.qp.scene = 0;
            return true;
        });
        // A prediction is not judged at once. It is queued as pending until the lever on its bench
        // is pulled.
        String r = Started.post("/api/rika/predict", "on");
        assertTrue(r.contains("\"ok\":true,\"pending\":true"), r);
        Started.post("/api/rika/predict", "on");
        Started.await(() -> Started.onMain(() -> Started.qp.rikaPending.size()) == 2);
        String pend = Started.get("/api/rika/pending");
        assertTrue(pend.startsWith("{\"left\":2,") && pend.contains("\"levels\":[1]"), pend);
        QuestPlugin.Pending hit = Started.qp.rikaPending.get(0), miss = Started.qp.rikaPending.get(1);
        // Each queued bench records its lever and marker positions. Pulling the lever turns the
        // white marker to another colour, and the loop waits for that before moving on.
        for (QuestPlugin.Pending p : new QuestPlugin.Pending[]{hit, miss}) {
            assertEquals(Material.LEVER, at(p.lvx(), p.lvy(), p.lvz()).getType());
            click(new int[]{p.lvx(), p.lvy(), p.lvz()});
            Started.await(() -> at(p.mx(), p.my(), p.mz()).getType() != Material.WHITE_CONCRETE);
        }
        // Both predictions said on. The first scene lights, so its marker is lime; the second
        // stays dark, so its marker is red. That leaves a hit count of 1 and an empty queue.
        assertEquals(Material.LIME_CONCRETE, at(hit.mx(), hit.my(), hit.mz()).getType());
        assertEquals(Material.RED_CONCRETE, at(miss.mx(), miss.my(), miss.mz()).getType());
        int[] lit = hit.lamps().get(0), dark = miss.lamps().get(0);
        assertTrue(((Lightable) at(lit[0], lit[1], lit[2]).getBlockData()).isLit());
        assertFalse(((Lightable) at(dark[0], dark[1], dark[2]).getBlockData()).isLit());
        assertTrue(Started.qp.rikaPending.isEmpty());
        assertEquals(1, Started.qp.rikaBatchHits);
    }

    @Test
    void circuitAndPowerClearedBuildTheirBenches() throws Exception {
        // With two and one lamp the brightness is 4, matching the wanted 1,4. The lab-answers test
        // shows two with two lamps giving only 2.
        MathTest.scene("rika", 3, "wire", "1,4");
        Location before = bench();
        String r = Started.post("/api/rika/build", "b=2&l=1");
        assertTrue(r.contains("\"bright\":4,\"matched\":true,\"wantLamps\":1,\"wantBright\":4,\"cleared\":true"), r);
        Location b = newBench(before);
        // Bench pieces sit at fixed offsets from the corner that newBench returns.
        Started.await(() -> at(b, 0, 0, 1).getType() == Material.GLOWSTONE);
        assertEquals(Material.REDSTONE_BLOCK, at(b, 1, 0, 0).getType());

        MathTest.scene("rika", 6, "power", "hand,note");
        assertTrue(Started.post("/api/rika/power", "s=hand&u=note").contains("\"matched\":true,\"cleared\":true"));
        Location p = newBench(b);
        Started.await(() -> at(p, 1, 0, 0).getType() == Material.NOTE_BLOCK);
        assertEquals(Material.REDSTONE_WIRE, at(p, 1, 0, 1).getType());
        assertEquals(Material.LEVER, at(p, 1, 0, 3).getType());
    }

    @Test
    void growingFixThenFairTestPlantsTheBeds() throws Exception {
        MathTest.scene("rika", 4, "grow1", "light");
        Location before = bench();
        // With light, water and F all on, the single bed grows ripe: wheat at age 7 on farmland.
        String r = Started.post("/api/rika/grow", "aL=1&aW=1&aF=1");
        assertTrue(r.contains("\"matched\":true,\"target\":\"light\",\"kind\":\"grow1\",\"why\":\"\",\"cleared\":true"), r);
        Location one = newBench(before);
        Started.await(() -> at(one, 1, 0, 1).getType() == Material.WHEAT);
        assertEquals(7, ((Ageable) at(one, 2, 0, 1).getBlockData()).getAge());
        assertEquals(Material.FARMLAND, at(one, 2, -1, 1).getType());

        MathTest.scene("rika", 4, "grow", "light");
        // Bed B differs from A only in light, so this is a fair test of light: A ripens and B
        // stays at age 1.
        r = Started.post("/api/rika/grow", "aL=1&aW=1&aF=1&bL=0&bW=1&bF=1");
        assertTrue(r.contains("\"matched\":true,\"target\":\"light\",\"kind\":\"grow\""), r);
        Location two = newBench(one);
        Started.await(() -> at(two, 0, 0, 1).getType() == Material.WHEAT);
        assertEquals(7, ((Ageable) at(two, 0, 0, 1).getBlockData()).getAge(), "A has all it needs");
        assertEquals(1, ((Ageable) at(two, 3, 0, 1).getBlockData()).getAge(), "B has no light");
        assertEquals(Material.OAK_PLANKS, at(two, 3, 2, 0).getType());
    }

    @Test
    void labAnswersThatDoNotClearSayWhy() throws Exception {
        MathTest.scene("rika", 4, "grow1", "water");
        // F is not sent, so the answer falls short and says so.
        String r = Started.post("/api/rika/grow", "aL=1&aW=1");
        assertTrue(r.contains("\"matched\":false") && r.contains("まだ たりない"), r);
        MathTest.scene("rika", 4, "grow", "water");
        // Bed B with only F on differs from A in two factors, light and water, so the test is not
        // fair. Two identical beds are refused as well.
        r = Started.post("/api/rika/grow", "aL=1&aW=1&aF=1&bF=1");
        assertTrue(r.contains("\"matched\":false") && r.contains("ちがう ところが 2つ"), r);
        r = Started.post("/api/rika/grow", "aL=1&aW=1&aF=1&bL=1&bW=1&bF=1");
        assertTrue(r.contains("2つの はたけが おなじ"), r);
        MathTest.scene("rika", 3, "wire", "2,4");
        r = Started.post("/api/rika/build", "b=2&l=2");
        assertTrue(r.contains("\"bright\":2,\"matched\":false"), r);
        // A molecule without a recipe gets a bare ok:false.
        assertEquals("{\"ok\":false}", Started.post("/api/rika/synth", "gold"));
    }

    /** Opens the workshop with its frame empty, and gives its corner. */
    static int[] emptyShop() throws Exception {
        Started.get("/api/rika/shop-clear");
        Started.get("/api/rika/shop");
        // The shop state is empty until the workshop exists. Its fields are split by semicolons,
        // and fields 1 to 3 are the frame's corner.
        Started.await(() -> !Started.onMain(() -> Started.qp.rika.shopState()).isEmpty());
        String[] o = Started.onMain(() -> Started.qp.rika.shopState()).split(";");
        return new int[]{Integer.parseInt(o[1]), Integer.parseInt(o[2]), Integer.parseInt(o[3])};
    }

    @Test
    void workshopCaptureSavedAndPlacedAgainKeepsItsShape() throws Exception {
        int[] o = emptyShop();
        int ox = o[0], oy = o[1], oz = o[2];
        Started.onMain(() -> {
            // One of the blocks is an end rod facing east, so the block-data comparison also
            // checks that the facing survives placing.
            at(ox + 2, oy, oz + 3).setType(Material.STONE, false);
            at(ox + 3, oy, oz + 3).setType(Material.REDSTONE_LAMP, false);
            at(ox + 3, oy + 1, oz + 3).setType(Material.GLASS, false);
            at(ox + 4, oy, oz + 4).setBlockData(org.bukkit.Bukkit.createBlockData("minecraft:end_rod[facing=east]"), false);
            return true;
        });
        Map<String, String> built = shape(ox + 1, oy, oz + 1, 12);   // inside the frame
        assertTrue(Started.post("/api/rika/save?r=light", "かいろ").contains("\"why\":\"ok\""));
        // Saving an unchanged frame again answers same.
        assertTrue(Started.post("/api/rika/save", "もういちど").contains("\"why\":\"same\""));
        assertTrue(Pattern.compile("\"key\":\"light\",[^}]*\"made\":true").matcher(Started.get("/api/rika/dex")).find());

        // Far from the workshop, the last saved invention is placed near the player. Shape keys
        // are relative, so a 24-wide box around -3000 must hold the same blocks as the frame.
        Started.onMain(() -> { Started.host.player.teleport(new Location(Started.host.world, -3000.5, 200, -3000.5, 0f, 0f)); return true; });
        Started.post("/api/rika/place", "" + (Started.qp.inventions.size() - 1));
        Started.await(() -> !shape(-3012, 200, -3012, 24).isEmpty());
        assertEquals(built, shape(-3012, 200, -3012, 24));
    }

    /** The blocks in the n×6×n box at x,y,z, keyed from their low corner. */
    static Map<String, String> shape(int x, int y, int z, int n) {
        return Started.onMain(() -> {
            java.util.List<Block> found = new java.util.ArrayList<>();
            // Starting at the largest int lets any found block lower these. If nothing is found
            // the map stays empty, which the wait after placing relies on.
            int mx = Integer.MAX_VALUE, my = Integer.MAX_VALUE, mz = Integer.MAX_VALUE;
            for (int i = 0; i < n; i++) for (int j = 0; j < 6; j++) for (int k = 0; k < n; k++) {
                Block b = at(x + i, y + j, z + k);
                if (b.getType().isAir()) continue;
                found.add(b);
                mx = Math.min(mx, b.getX()); my = Math.min(my, b.getY()); mz = Math.min(mz, b.getZ());
            }
            // A TreeMap of offset to full block data, so shapes compare equal wherever they stand.
            Map<String, String> out = new TreeMap<>();
            for (Block b : found)
                out.put((b.getX() - mx) + "," + (b.getY() - my) + "," + (b.getZ() - mz), b.getBlockData().getAsString());
            return out;
        });
    }

    @Test
    void waterMadeOfItsAtomsFloodsWherePlaced() throws Exception {
        int[] o = emptyShop();
        String r = Started.post("/api/rika/synth", "water");
        // With the frame empty, the missing text asks for two more H.
        assertTrue(r.startsWith("{\"ok\":false,\"missing\":\"") && r.contains("（H） あと2こ"), r);
        Started.onMain(() -> {
            // One row of white, red, white wool is accepted as water.
            at(o[0] + 2, o[1], o[2] + 3).setType(Material.WHITE_WOOL, false);
            at(o[0] + 4, o[1], o[2] + 3).setType(Material.WHITE_WOOL, false);
            at(o[0] + 3, o[1], o[2] + 3).setType(Material.RED_WOOL, false);
            return true;
        });
        assertEquals("{\"ok\":true,\"missing\":\"\"}", Started.post("/api/rika/synth", "water"));
        assertTrue(Pattern.compile("\"key\":\"mol_water\",[^}]*\"made\":true").matcher(Started.get("/api/rika/dex")).find());
        ItemStack held = Started.onMain(() -> Started.host.player.getInventory().getItemInMainHand());
        assertEquals(Material.LIGHT_BLUE_CONCRETE, held.getType());

        // One above the highest block in that column puts the molecule on the surface, where it
        // must turn to water.
        int y = Started.onMain(() -> Started.host.world.getHighestBlockYAt(-2900, -2900)) + 1;
        Started.onMain(() -> { Started.host.command("place", "-2900", "" + y, "-2900"); return true; });
        Started.await(() -> at(-2900, y, -2900).getType() == Material.WATER);
    }

    @Test
    void aRightAndAWrongDrillAnswerCountInTheScienceReport() throws Exception {
        String unit = RikaQuiz.units().get(0).key();
        String key = "{\"key\":\"" + unit + "\"";
        // Reads the first unit's counts before answering, because earlier tests may already have
        // raised them.
        Matcher m = Pattern.compile(Pattern.quote(key) + "[^}]*\"answered\":(\\d+),\"correct\":(\\d+)").matcher(Started.get("/api/rika/report"));
        assertTrue(m.find());
        int answered = Integer.parseInt(m.group(1)), correct = Integer.parseInt(m.group(2));
        String q = Started.get("/api/quiz/next?subject=rika&unit=" + unit);
        String right = Started.onMain(() -> Started.qp.currentQuizAnswer);
        assertTrue(q.substring(q.indexOf("\"choices\":[")).contains("\"" + QuestPlugin.esc(right) + "\""), q);
        assertTrue(Started.post("/api/quiz/answer", right).contains("\"correct\":true"));
        Started.get("/api/quiz/next?subject=rika&unit=" + unit);
        String next = Started.onMain(() -> Started.qp.currentQuizAnswer);
        // Adding ? makes the answer wrong for sure, and the reply gives back the right one,
        // escaped.
        String r = Started.post("/api/quiz/answer", next + "?");
        assertTrue(r.contains("\"correct\":false,\"answer\":\"" + QuestPlugin.esc(next) + "\""), r);
        String report = Started.get("/api/rika/report");
        // One right and one wrong answer raise answered by 2 and correct by 1.
        assertTrue(report.contains("\"done\":true,\"answered\":" + (answered + 2) + ",\"correct\":" + (correct + 1)), report);
    }
}
