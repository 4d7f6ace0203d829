package com.ralvilia.quest;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.util.Map;
import java.util.TreeMap;
import java.util.function.BooleanSupplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.block.data.Lightable;
import org.bukkit.entity.Player;
import org.bukkit.event.block.Action;
import org.bukkit.event.player.PlayerInteractEvent;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The science lab, the workshop and the science and social-studies drills, through their routes. */
class RikaTest {
    @TempDir File dir;
    org.bukkit.Server server;
    World w;
    Player kid;
    QuestPlugin qp;
    RouteCalls api;
    Thread main;

    @BeforeEach
    void up() throws Exception {
        server = new org.bukkit.Server(dir);
        w = server.createWorld("world", 1);
        kid = server.addPlayer("kid");
        qp = new QuestPlugin();
        main = new Thread(server::run);
        main.setDaemon(true);
        main.start();
        api = new RouteCalls(qp)
                .route("/rika/predict", RikaRoutes::handleRikaPredict)
                .route("/rika/shop", RikaRoutes::handleRikaShop)
                .route("/rika/save", RikaRoutes::handleRikaSave)
                .route("/rika/place", RikaRoutes::handleRikaPlace)
                .route("/quiz/next", QuizRoutes::handleQuizNext)
                .route("/quiz/answer", QuizRoutes::handleQuizAnswer);
    }

    @AfterEach
    void down() throws InterruptedException {
        api.close();
        server.shutdown();
        main.join(5000);   // the last tick's saves land before the folder goes
    }

    static void await(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 100 && !done.getAsBoolean(); i++) Thread.sleep(20);
        assertTrue(done.getAsBoolean());
    }

    Block at(int x, int y, int z) { return w.getBlockAt(x, y, z); }

    @Test
    void predictionQueuesABenchWhoseLeverRevealsHitOrMiss() throws Exception {
        qp.subject = "rika";
        qp.questMode = true;
        qp.questLevel = 1;
        qp.scene = 0;   // "ぜんぶ つながっている" (lights), then "どうせんが 切れている" (stays dark)
        assertTrue(api.call("/rika/predict", "on").contains("\"ok\":true"));
        assertTrue(api.call("/rika/predict", "on").contains("\"ok\":true"));
        await(() -> qp.sync(() -> qp.rikaPending.size(), 0) == 2);
        QuestPlugin.Pending hit = qp.rikaPending.get(0), miss = qp.rikaPending.get(1);
        assertTrue(hit.hit());
        assertFalse(miss.hit());
        for (QuestPlugin.Pending p : new QuestPlugin.Pending[]{hit, miss}) {
            Block lever = at(p.lvx(), p.lvy(), p.lvz());
            assertEquals(Material.LEVER, lever.getType());
            qp.sync(() -> { qp.onLeverFlip(new PlayerInteractEvent(kid, Action.RIGHT_CLICK_BLOCK, lever)); return true; }, false);
            await(() -> at(p.mx(), p.my(), p.mz()).getType() != Material.WHITE_CONCRETE);
        }
        assertEquals(Material.LIME_CONCRETE, at(hit.mx(), hit.my(), hit.mz()).getType());
        assertEquals(Material.RED_CONCRETE, at(miss.mx(), miss.my(), miss.mz()).getType());
        int[] lit = hit.lamps().get(0), dark = miss.lamps().get(0);
        assertTrue(((Lightable) at(lit[0], lit[1], lit[2]).getBlockData()).isLit());
        assertFalse(((Lightable) at(dark[0], dark[1], dark[2]).getBlockData()).isLit());
        assertTrue(qp.rikaPending.isEmpty());
        assertEquals(1, qp.rikaBatchHits);
    }

    @Test
    void workshopCaptureSavedAndPlacedAgainKeepsItsShape() throws Exception {
        api.call("/rika/shop", "");
        String[] o = qp.sync(() -> qp.rika.shopState(), "").split(";");
        int ox = Integer.parseInt(o[1]), oy = Integer.parseInt(o[2]), oz = Integer.parseInt(o[3]);
        at(ox + 2, oy, oz + 3).setType(Material.STONE, false);
        at(ox + 3, oy, oz + 3).setType(Material.REDSTONE_LAMP, false);
        at(ox + 3, oy + 1, oz + 3).setType(Material.GLASS, false);
        at(ox + 4, oy, oz + 4).setBlockData(org.bukkit.Bukkit.createBlockData("minecraft:end_rod[facing=east]"), false);
        Map<String, String> built = shape(ox + 1, oy, oz + 1, 12);   // inside the frame
        assertTrue(api.call("/rika/save?r=light", "かいろ").contains("\"why\":\"ok\""));
        assertTrue(api.call("/rika/save", "もういちど").contains("\"why\":\"same\""));
        assertTrue(qp.rikaMade.contains("light"));

        kid.teleport(new Location(w, 0.5, 64, 0.5, 0f, 0f));
        api.call("/rika/place", "0");
        await(() -> !shape(-12, 64, -12, 24).isEmpty());
        assertEquals(built, shape(-12, 64, -12, 24));
    }

    /** The blocks in the n×6×n box at x,y,z, keyed from their low corner. */
    Map<String, String> shape(int x, int y, int z, int n) {
        java.util.List<Block> found = new java.util.ArrayList<>();
        int mx = Integer.MAX_VALUE, my = Integer.MAX_VALUE, mz = Integer.MAX_VALUE;
        for (int i = 0; i < n; i++) for (int j = 0; j < 6; j++) for (int k = 0; k < n; k++) {
            Block b = at(x + i, y + j, z + k);
            if (b.getType().isAir()) continue;
            found.add(b);
            mx = Math.min(mx, b.getX()); my = Math.min(my, b.getY()); mz = Math.min(mz, b.getZ());
        }
        Map<String, String> out = new TreeMap<>();
        for (Block b : found)
            out.put((b.getX() - mx) + "," + (b.getY() - my) + "," + (b.getZ() - mz), b.getBlockData().getAsString());
        return out;
    }

    @Test
    void drillAnswersAreAmongTheChoicesAndAWrongOneIsMarkedWrong() throws Exception {
        for (String subject : new String[]{"rika", "shakai"}) {
            boolean rika = subject.equals("rika");
            for (String unit : rika ? RikaQuiz.units().stream().map(RikaQuiz.Unit::key).toList()
                    : ShakaiQuiz.units().stream().map(ShakaiQuiz.Unit::key).toList()) {
                String q = api.call("/quiz/next?subject=" + subject + "&unit=" + unit, null);
                String ans = qp.currentQuizAnswer;
                assertTrue(q.contains("\"unit\":\"" + unit + "\""), q);
                int from = q.indexOf("\"choices\":[") + 11;
                String choices = q.substring(from, q.indexOf(']', from));
                assertTrue(choices.contains("\"" + QuestPlugin.esc(ans) + "\""), q);
                Matcher m = Pattern.compile("\"([^\"]*)\"").matcher(choices);
                String wrong = null;
                while (m.find() && wrong == null) if (!m.group(1).equals(QuestPlugin.esc(ans))) wrong = m.group(1);
                String r = api.call("/quiz/answer", wrong);
                assertTrue(r.contains("\"correct\":false"), r);
                assertTrue(r.contains("\"answer\":\"" + QuestPlugin.esc(ans) + "\""), r);
            }
        }
    }
}
