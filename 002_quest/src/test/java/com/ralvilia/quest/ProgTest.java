/*
 * Drives the programming routes over HTTP and checks the world blocks they leave. Helpers read and
 * set blocks through Started.onMain, and read the agent plaza relative to the home of task
 * prog:5:2. Another helper finds a saved entry's index in a JSON list. The first group covers the
 * jobs: free runs at the player, works and the library saved to the user's data files, the
 * JavaScript view, the rail wand, the bag, frame capture, town plots, chat hats, paid runs, test
 * and step, hints, the demo and the report. The second group checks the refusals and error
 * replies. Tests that change plug-in fields directly put them back in finally.
 */
package com.ralvilia.quest;

import static org.junit.jupiter.api.Assertions.*;

import io.papermc.paper.event.player.AsyncChatEvent;
import java.io.File;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.time.Duration;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import net.kyori.adventure.text.Component;
import org.bukkit.Location;
import org.bukkit.Material;
import org.junit.jupiter.api.Test;

/** Programming: the free workshop, works, the library, JavaScript, magic items, the bag, the frame, the town, chat hats, the report. */
class ProgTest {

    /**
     * One gold block placed at the agent's origin; many tests use it as the smallest program that
     * builds something.
     */
    private static final String GOLD = "[{\"op\":\"placeAt\",\"x\":0,\"y\":0,\"z\":0,\"block\":\"GOLD_BLOCK\"}]";

    private static Material at(int x, int y, int z) {
        return Started.onMain(() -> Started.host.world.getBlockAt(x, y, z).getType());
    }

    private static void set(int x, int y, int z, Material m) {
        Started.onMain(() -> { Started.host.world.getBlockAt(x, y, z).setType(m, false); return true; });
    }

    /** The block at x, y, z from the agent plaza's home spot (the plaza opened by a run), or null while it has none. */
    private static Material plaza(int x, int y, int z) {
        // The home is null until a run opens the plaza; callers compare inside await, so a null
        // just keeps the wait going.
        return Started.onMain(() -> {
            Location h = Started.qp.progTown.home("prog:5:2");
            return h == null ? null : h.getWorld().getBlockAt(h.getBlockX() + x, h.getBlockY() + y, h.getBlockZ() + z).getType();
        });
    }

    private static File data(String name) {
        return new File(Started.DIR, "plugins/MinecraftEnglishQuest/users/taro/" + name);
    }

    /** The index the list in json gives the entry named name, or -1. */
    private static int index(String json, String name) {
        // Pattern.quote matches the name literally, so Japanese names with spaces match as
        // written; the first match's "i" is the index.
        Matcher m = Pattern.compile("\\{\"i\":(\\d+),\"name\":\"" + Pattern.quote(name) + "\"").matcher(json);
        return m.find() ? Integer.parseInt(m.group(1)) : -1;
    }

    @Test
    void freeWorkshopBuildsAtMeKeepsAndUndoes() throws Exception {
        // Standing at 7000,7000 with yaw 180, a run "here" lands at z 6998; stone is set there
        // first so the run finds something in its way.
        int y = Started.standAt(7000, 7000, 180f).getBlockY();
        set(7000, y, 6998, Material.STONE);
        String run = "{\"task\":\"prog:free\",\"here\":true,\"program\":" + GOLD;
        // With the stone in place, the run is refused and counts one overlapping block until force
        // is given.
        assertEquals("{\"ok\":false,\"error\":\"overlap\",\"overlap\":1}", Started.post("/api/prog/run", run + "}"));
        String built = Started.post("/api/prog/run", run + ",\"force\":true}");
        assertTrue(built.contains("\"free\":true,\"blocks\":1,") && built.contains("\"here\":true"), built);
        Started.await(() -> at(7000, y, 6998) == Material.GOLD_BLOCK);
        // Keep fixes the first build in place, which is why the later run and undo below leave it
        // standing.
        assertEquals("{\"ok\":true,\"blocks\":1}", Started.get("/api/prog/keep"));
        // The next run at my spot leaves the kept build standing; undo takes back only the new one.
        int y2 = Started.standAt(7010, 7000, 180f).getBlockY();
        Started.post("/api/prog/run", run + ",\"force\":true}");
        Started.await(() -> at(7010, y2, 6998) == Material.GOLD_BLOCK);
        assertEquals(Material.GOLD_BLOCK, at(7000, y, 6998));
        // Undo with "here" takes back only the second run at 7010, not the kept build.
        assertEquals("{\"ok\":true,\"done\":true}", Started.post("/api/prog/undo", "here"));
        Started.await(() -> at(7010, y2, 6998) == Material.AIR);
        assertEquals(Material.GOLD_BLOCK, at(7000, y, 6998));
    }

    @Test
    void worksAreSavedListedPlacedUndoneAndDeleted() throws Exception {
        assertTrue(Started.post("/api/prog/run", "{\"task\":\"prog:free\",\"program\":" + GOLD + "}").contains("\"blocks\":1"));
        // The save body is the task id, a newline and the work's name; a free task's work earns 0
        // stars.
        String saved = Started.post("/api/prog/save", "prog:free\nきんの いし");
        assertTrue(saved.startsWith("{\"ok\":true,") && saved.contains("\"stars\":0"), saved);
        String works = Started.get("/api/prog/works");
        int i = index(works, "きんの いし");
        assertTrue(works.contains("\"name\":\"きんの いし\",\"blocks\":1}"), works);
        // Each work is saved as its name, a tab, then its blocks as relative x,y,z=BLOCK.
        assertTrue(Files.readString(data("progworks.dat").toPath()).contains("きんの いし\t0,0,0=GOLD_BLOCK"));

        int y = Started.standAt(7100, 7000, 180f).getBlockY();
        // Placing a work by its index answers that it can be undone; from this spot the block
        // lands at z 6997.
        assertEquals("{\"ok\":true,\"undo\":true}", Started.post("/api/prog/place", String.valueOf(i)));
        assertEquals(Material.GOLD_BLOCK, at(7100, y, 6997));
        assertEquals("{\"ok\":true,\"done\":true}", Started.post("/api/prog/undo", ""));
        Started.await(() -> at(7100, y, 6997) == Material.AIR);

        // Delete answers with the remaining list, which must no longer hold the name.
        assertEquals(-1, index(Started.post("/api/prog/delwork", String.valueOf(i)), "きんの いし"));
    }

    @Test
    void libraryKeepsOpensOverwritesAndDeletes() throws Exception {
        // The library save body is the name, a newline and the program JSON; the reply lists the
        // entries with their indexes.
        String saved = Started.post("/api/prog/lib/save", "はしご\n" + GOLD);
        int i = index(saved, "はしご");
        assertTrue(i >= 0, saved);
        String other = "[{\"op\":\"move\",\"dir\":\"up\",\"n\":2}]";
        String again = Started.post("/api/prog/lib/save", "はしご\n" + other);
        // The same count of "name" keys after the second save shows it replaced the entry instead
        // of adding one.
        assertEquals(saved.split("\"name\"").length, again.split("\"name\"").length, "a same-name save overwrites");
        // Open returns the latest program for that index as a JSON-escaped string, so the second
        // save's program is the one kept.
        assertEquals("{\"ok\":true,\"name\":\"はしご\",\"program\":\"" + other.replace("\"", "\\\"") + "\"}",
                Started.post("/api/prog/lib/open", String.valueOf(i)));
        assertTrue(Files.readString(data("proglib.dat").toPath()).contains("はしご\t"));
        assertTrue(Started.get("/api/prog/lib").contains("\"name\":\"はしご\""));
        assertEquals(-1, index(Started.post("/api/prog/lib/del", String.valueOf(i)), "はしご"));
    }

    @Test
    void programShownAsJavaScript() throws Exception {
        String js = Started.post("/api/prog/js", "{\"program\":[{\"op\":\"move\",\"dir\":\"forward\",\"n\":3}],"
                + "\"hats\":[{\"cmd\":\"go\",\"cmds\":[{\"op\":\"turn\",\"dir\":\"left\"}]}]}");
        // The main program comes first; after a blank line, each hat is a comment naming its chat
        // command, followed by its commands.
        assertEquals("{\"ok\":true,\"js\":\"agent.move(FORWARD, 3)\\n\\n// 💬 チャットコマンド \\\"go\\\"\\nagent.turn(LEFT_TURN)\\n\",\"notes\":[]}", js);
    }

    @Test
    void railWandIsMadeAndLaysItsProgramWhenClicked() throws Exception {
        int y = Started.standAt(7200, 7000, 180f).getBlockY();
        String made = Started.post("/api/prog/item", "{\"kind\":\"rail\",\"program\":["
                + "{\"op\":\"placeAt\",\"x\":0,\"y\":0,\"z\":0,\"block\":\"STONE\"},"
                + "{\"op\":\"placeAt\",\"x\":0,\"y\":1,\"z\":0,\"block\":\"RAIL\"}]}");
        assertTrue(made.startsWith("{\"ok\":true,\"message\":\"🛤 レールの 杖 が 手元に"), made);
        assertEquals(Material.BLAZE_ROD, Started.onMain(() -> Started.host.player.getInventory().getItemInMainHand().getType()));
        // Clicking the block under the player's feet lays the program's blocks: stone at the
        // player's level and a rail above it, both at z 6998.
        Started.onMain(() -> { Started.host.command("click", "7200", String.valueOf(y - 1), "7000"); return true; });
        assertEquals(Material.STONE, at(7200, y, 6998));
        assertEquals(Material.RAIL, at(7200, y + 1, 6998));
    }

    @Test
    void bagShowsTheSlotsTheAgentHeld() throws Exception {
        Started.post("/api/prog/run", "{\"task\":\"prog:free\",\"program\":[{\"op\":\"setBlock\",\"slot\":1,\"block\":\"STONE\"},"
                + "{\"op\":\"setBlock\",\"slot\":5,\"block\":\"GLASS\"}]}");
        // Two slots set through setBlock are reported as held 2.
        assertEquals("{\"ok\":true,\"held\":2}", Started.get("/api/prog/bag"));
    }

    @Test
    void frameIsBuiltByHandAndCapturedAsProgram() throws Exception {
        assertEquals("{\"ok\":true}", Started.get("/api/prog/frame"));
        // The frame route builds the frame and moves the player to its entrance over ticks, so the
        // test waits for both.
        Started.await(() -> Started.onMain(() -> Started.qp.progFrame.exists()
                && Started.host.player.getLocation().distance(Started.qp.progFrame.entrance()) < 1));
        Location o = Started.qp.progFrame.origin();
        // Clears the frame first, so only the two planks placed below are captured.
        Started.get("/api/prog/clear");
        Started.onMain(() -> {
            Started.host.command("place", "" + (o.getBlockX() + 3), "" + o.getBlockY(), "" + (o.getBlockZ() + 3), "OAK_PLANKS");
            Started.host.command("place", "" + (o.getBlockX() + 4), "" + o.getBlockY(), "" + (o.getBlockZ() + 3), "OAK_PLANKS");
            return true;
        });
        String got = Started.get("/api/prog/capture");
        // The two neighbouring planks are captured as one fill command, with nothing dropped.
        assertTrue(got.startsWith("{\"ok\":true,\"blocks\":2,\"cmds\":1,\"dropped\":0,\"program\":\"{\\\"main\\\":[{\\\"op\\\":\\\"fill\\\""), got);
        assertTrue(got.contains("OAK_PLANKS"), got);
        assertEquals("{\"ok\":true,\"cleared\":2}", Started.get("/api/prog/clear"));
        assertEquals(Material.AIR, at(o.getBlockX() + 3, o.getBlockY(), o.getBlockZ() + 3));
    }

    @Test
    void townCornerPlotsAndPlaza() throws Exception {
        int y = Started.standAt(7400, 7400, 180f).getBlockY();
        String here = Started.get("/api/prog/town/here");
        assertTrue(here.startsWith("{\"ok\":true,\"x\":7400,") && here.endsWith(",\"z\":7400}"), here);
        // A fresh town corner starts at plot 0 of 78; next makes plot 1 and flat answers for that
        // plot.
        assertEquals("{\"plot\":0,\"max\":78}", Started.get("/api/prog/town/state"));
        assertEquals("{\"ok\":true,\"plot\":1,\"made\":true}", Started.get("/api/prog/town/next"));
        assertEquals("{\"ok\":true,\"plot\":1}", Started.get("/api/prog/town/flat"));
        assertEquals("{\"ok\":true}", Started.get("/api/prog/home"));
        // The plaza's view spot is there only once home has (re)opened the plaza, a tick or a chunk load later.
        Started.await(() -> Started.onMain(() -> {
            Location view = Started.qp.progTown.viewSpot("prog:5:2");
            return view != null && Started.host.player.getLocation().distance(view) < 1;
        }));
    }

    @Test
    void chatHatRunsItsProgramAtMe() throws Exception {
        int y = Started.standAt(7300, 7000, 180f).getBlockY();
        assertEquals("{\"ok\":true}", Started.post("/api/prog/draft", "prog:free\n{\"main\":[],\"where\":\"here\",\"hats\":[{\"cmd\":\"きんいろ\",\"cmds\":" + GOLD + "}]}"));
        Started.host.server.getPluginManager().callEvent(new AsyncChatEvent(Started.host.player, Component.text("きんいろ")));
        Started.await(() -> at(7300, y, 6998) == Material.GOLD_BLOCK);
    }

    @Test
    void runOfAPassingProgramPaysOnceMarksTheTaskDoneAndBuildsOnThePlaza() throws Exception {
        // Dropping the task from paid, done and help makes the run below pay in full; the wallet
        // is read at the same time.
        int before = Started.onMain(() -> {
            Started.qp.progPaid.remove("prog:2:2"); Started.qp.progDone.remove("prog:2:2"); Started.qp.progHelp.remove("prog:2:2");
            return Started.qp.quizStars;
        });
        String run = "{\"task\":\"prog:2:2\",\"program\":[{\"op\":\"setBlock\",\"slot\":1,\"block\":\"STONE\"},"
                + "{\"op\":\"move\",\"dir\":\"forward\",\"n\":1},{\"op\":\"place\",\"dir\":\"back\"}]}";
        String r = Started.post("/api/prog/run", run);
        // The first pass pays 5 stars, so the wallet becomes before + 5, and it marks the task
        // paid and passed.
        assertTrue(r.startsWith("{\"ok\":true,\"blocks\":1,\"steps\":2,\"stars\":5,\"wallet\":" + (before + 5) + ",\"help\":0,\"paid\":true,\"pass\":true,"), r);
        assertEquals(before + 5, Started.onMain(() -> Started.qp.quizStars));
        assertTrue(Started.onMain(() -> Started.qp.progDone.contains("prog:2:2")));
        Started.await(() -> plaza(0, 0, 0) == Material.STONE);
        // A second passing run pays 0 and leaves the wallet unchanged.
        assertTrue(Started.post("/api/prog/run", run).contains("\"stars\":0,\"wallet\":" + (before + 5) + ","), "paid only on the first pass");
    }

    @Test
    void testRunsTheWholeProgramAndStepGoesOneMoveAtATime() throws Exception {
        // Test runs the whole program on the plaza; the gold appears at the plaza home.
        assertEquals("{\"ok\":true}", Started.post("/api/prog/test", "{\"program\":" + GOLD + "}"));
        Started.await(() -> plaza(0, 0, 0) == Material.GOLD_BLOCK);
        String glass = "{\"op\":\"placeAt\",\"x\":0,\"y\":%d,\"z\":0,\"block\":\"GLASS\"}";
        // Three glass placements at heights 0, 1 and 2 above the plaza home.
        String three = "{\"program\":[" + String.format(glass + "," + glass + "," + glass, 0, 1, 2) + "]}";
        for (int n = 1; n <= 3; n++) {
            // Each step places one more block; restart is true only on the first step and done
            // only on the third.
            assertEquals("{\"ok\":true,\"step\":true,\"lost\":0,\"done\":" + (n == 3) + ",\"restart\":" + (n == 1) + "}",
                    Started.post("/api/prog/step", three));
            assertEquals(Material.GLASS, plaza(0, n - 1, 0));
            assertEquals(Material.AIR, plaza(0, n, 0), "one block a step");
        }
    }

    @Test
    void taskHintAndDemoFollowTheTaskGoneTo() throws Exception {
        Started.onMain(() -> { Started.qp.progPaid.remove("prog:2:5"); Started.qp.progHelp.remove("prog:2:5"); return true; });
        Started.post("/api/prog/goto", "prog:2:5");
        String task = Started.get("/api/prog/task");
        // Goto moves to the task, reported as position 14 of 261 at level 2, with only the start
        // of the reply shown on failure.
        assertTrue(task.startsWith("{\"at\":14,\"total\":261,\"id\":\"prog:2:5\",\"level\":2,\"title\":\"オークの"), task.substring(0, 200));
        assertTrue(task.contains("\"stars\":5,\"paid\":false,\"free\":false,\"check\":false,"), task.substring(0, 200));
        String up = "{\"op\":\"move\",\"dir\":\"up\",\"n\":1},{\"op\":\"place\",\"dir\":\"down\"}";
        assertEquals("{\"ok\":true,\"program\":[{\"op\":\"teleportHome\"},{\"op\":\"setBlock\",\"slot\":1,\"block\":\"OAK_PLANKS\"},"
                + up + "," + up + "," + up + "],\"funcs\":{}}", Started.get("/api/prog/hint").replaceAll(",\"id\":\\d+", ""));
        // Seeing the hint lowers this task's pay from 5 stars to 3.
        assertTrue(Started.get("/api/prog/task").contains("\"stars\":3,"), "a hint seen lowers the pay");
        // The demo runs the hint's 7 steps and answers a wait of 9900 ms.
        assertEquals("{\"ok\":true,\"steps\":7,\"wait\":9900}", Started.get("/api/prog/demo"));
        // Waits for the top plank at height 2, after which the two below must stand too.
        Started.await(() -> plaza(0, 2, 0) == Material.OAK_PLANKS);
        assertEquals(Material.OAK_PLANKS, plaza(0, 0, 0));
        assertEquals(Material.OAK_PLANKS, plaza(0, 1, 0));
    }

    @Test
    void reportGivesTheLevelAndDoneOfTheTaskAtHand() throws Exception {
        // Saves the done set, replaces it with two tasks, and in finally puts it back and saves it
        // to file.
        Set<String> was = Started.onMain(() -> {
            Set<String> done = new LinkedHashSet<>(Started.qp.progDone);
            Started.qp.progDone.clear();
            Started.qp.progDone.addAll(List.of("prog:1:1", "prog:1:2"));
            return done;
        });
        try {
            Started.post("/api/prog/goto", "prog:3:1");
            String r = Started.get("/api/prog/report");
            // With two tasks done and task 3:1 at hand, the report gives done 2 of 261 and level 3
            // of 28.
            assertTrue(r.startsWith("{\"done\":2,\"total\":261,\"level\":3,\"levels\":28,\"works\":"), r);
        } finally {
            Started.onMain(() -> { Started.qp.progDone.clear(); Started.qp.progDone.addAll(was); Started.qp.saveProg(); return true; });
        }
    }

    // ---- the rules and error paths the jobs rest on

    @Test
    void runRefusesBadProgramsAndEndlessLoops() throws Exception {
        // A call to a function that is not defined is refused with 400 and the Japanese message
        // naming it.
        HttpResponse<String> missing = Started.call("/api/prog/run", "{\"task\":\"prog:free\",\"program\":[{\"op\":\"call\",\"name\":\"とぶ\"}]}");
        assertEquals(400, missing.statusCode());
        assertEquals("{\"ok\":false,\"error\":\"invalid\",\"message\":\"「とぶ」という まとまりが 見つかりません\"}", missing.body());
        // Truncated JSON is refused with 400 and a parse error.
        HttpResponse<String> broken = Started.call("/api/prog/run", "[1,");
        assertEquals(400, broken.statusCode());
        assertEquals("{\"ok\":false,\"error\":\"parse\"}", broken.body());
        String loop = Started.post("/api/prog/run", "{\"task\":\"prog:free\",\"program\":[{\"op\":\"while\",\"cond\":{\"left\":0,\"op\":\"==\",\"right\":0},"
                + "\"body\":[{\"op\":\"turn\",\"dir\":\"left\"}]}]}");
        // Through the route, an endless loop answers runaway with a message that ends in よ.
        assertTrue(loop.startsWith("{\"ok\":false,\"error\":\"runaway\",\"message\":\"") && loop.endsWith("よ\"}"), loop);
        // A loop with an empty body must also end as runaway; the preemptive timeout aborts the
        // wait after 30 s instead of hanging the suite.
        String still = assertTimeoutPreemptively(Duration.ofSeconds(30), () -> Started.post("/api/prog/run",
                "{\"task\":\"prog:free\",\"program\":[{\"op\":\"while\",\"cond\":{\"left\":0,\"op\":\"==\",\"right\":0},\"body\":[]}]}"));
        assertTrue(still.startsWith("{\"ok\":false,\"error\":\"runaway\","), "an empty loop ends too: " + still);
        // Test with an empty program answers why "empty" instead of running.
        assertEquals("{\"ok\":false,\"why\":\"empty\"}", Started.post("/api/prog/test", "{\"program\":[]}"));
    }

    @Test
    void aToolUsedInsideAFunctionCounts() throws Exception {
        // Task prog:4:3 passes with its repeat inside the function はしら, so the tool check also
        // looks inside functions.
        String r = Started.post("/api/prog/run", "{\"task\":\"prog:4:3\",\"program\":[{\"op\":\"setBlock\",\"slot\":1,\"block\":\"OAK_PLANKS\"},"
                + "{\"op\":\"call\",\"name\":\"はしら\"}],\"funcs\":{\"はしら\":[{\"op\":\"repeat\",\"times\":5,"
                + "\"body\":[{\"op\":\"move\",\"dir\":\"up\",\"n\":1},{\"op\":\"place\",\"dir\":\"down\"}]}]}}");
        assertTrue(r.contains("\"pass\":true"), r);
    }

    @Test
    void worksRefuseNothingBuiltAndUnknownNumbers() throws Exception {
        // Runs an empty program first, so that save finds nothing built.
        Started.post("/api/prog/run", "{\"task\":\"prog:free\",\"program\":[]}");
        assertEquals("{\"ok\":false,\"message\":\"まだ 作ったものが ありません\"}", Started.post("/api/prog/save", "prog:free\nから"));
        // Work 99 does not exist and gets ok false; "force" with no number and "1つめ" as a number
        // both get 400.
        assertTrue(Started.post("/api/prog/place", "99 force").startsWith("{\"ok\":false,"));
        assertEquals(400, Started.call("/api/prog/place", "force").statusCode());
        assertEquals(400, Started.call("/api/prog/delwork", "1つめ").statusCode());
    }

    @Test
    void libraryRefusesNamelessEmptyBrokenAndUnknown() throws Exception {
        // A body with no newline has no name and gets 400.
        assertEquals(400, Started.call("/api/prog/lib/save", GOLD).statusCode());
        assertEquals("{\"ok\":false,\"message\":\"まだ めいれいが ありません\"}", Started.post("/api/prog/lib/save", "から\n[]"));
        assertEquals("{\"ok\":false,\"message\":\"プログラムの かたちが こわれています\"}", Started.post("/api/prog/lib/save", "こわれ\n[{\"op\":1}"));
        assertEquals("{\"ok\":false,\"message\":\"見つかりませんでした\"}", Started.post("/api/prog/lib/open", "999"));
        assertTrue(Started.post("/api/prog/lib/del", "999").startsWith("{\"ok\":false,"));
    }

    @Test
    void itemsRefuseUnknownKindsEmptyProgramsAndWrongBlocks() throws Exception {
        // An unknown item kind gets 400.
        assertEquals(400, Started.call("/api/prog/item", "{\"kind\":\"wand\"}").statusCode());
        // A wand program that places nothing is refused with a message rather than made.
        assertEquals("{\"ok\":false,\"message\":\"まだ 何も 置かない プログラムです\"}",
                Started.post("/api/prog/item", "{\"kind\":\"rail\",\"program\":[{\"op\":\"move\",\"dir\":\"forward\",\"n\":1}]}"));
        int y = Started.standAt(7200, 7100, 180f).getBlockY();
        assertTrue(Started.post("/api/prog/item", "{\"kind\":\"rail\",\"program\":" + GOLD + "}").startsWith("{\"ok\":true,"));
        int m = Started.mark();
        // A wand holding gold refuses when clicked, tells the player which blocks it may place,
        // and places nothing.
        Started.onMain(() -> { Started.host.command("click", "7200", String.valueOf(y - 1), "7100"); return true; });
        assertTrue(Started.toldSince(m).contains("レールの 杖は レール・レッドストーン・石 だけ おけます"));
        assertEquals(Material.AIR, at(7200, y, 7098));
        // With no last build, the bag answers notrun.
        Started.onMain(() -> { Started.qp.progLastBuild = null; return true; });
        assertEquals("{\"ok\":false,\"error\":\"notrun\"}", Started.get("/api/prog/bag"));
    }

    @Test
    void frameRefusesBlocksNoProgramHasAndKeepsItsFixtures() throws Exception {
        Started.get("/api/prog/frame");
        Started.await(() -> Started.onMain(() -> Started.qp.progFrame.exists()));
        Location o = Started.qp.progFrame.origin();
        int x = o.getBlockX() + 5, y = o.getBlockY(), z = o.getBlockZ() + 5;
        int m = Started.mark();
        // Bedrock placed in the frame is removed and the player is told why; breaking the floor
        // below leaves it as it was.
        Started.onMain(() -> { Started.host.command("place", "" + x, "" + y, "" + z, "BEDROCK"); return true; });
        assertEquals(Material.AIR, at(x, y, z));
        assertTrue(Started.toldSince(m).contains("この ブロックは プログラムに できないので"), Started.toldSince(m));
        Material floor = at(x, y - 1, z);
        Started.onMain(() -> { Started.host.command("break", "" + x, "" + (y - 1), "" + z); return true; });
        assertEquals(floor, at(x, y - 1, z));
    }

    @Test
    void townIsFullAtItsLastPlot() throws Exception {
        // Sets the plot to 77, the last of the 78, so next answers full; the old plot is put back
        // in finally.
        int was = Started.onMain(() -> { int p = Started.qp.progTownPlot; Started.qp.progTownPlot = 77; return p; });
        try {
            assertEquals("{\"ok\":false,\"why\":\"full\",\"plot\":77}", Started.get("/api/prog/town/next"));
        } finally {
            Started.onMain(() -> { Started.qp.progTownPlot = was; return true; });
        }
    }

    @Test
    void draftsJsAndChatHatsRefuseWhatTheyCannotUse() throws Exception {
        // A draft with only a task id and no newline gets 400.
        assertEquals(400, Started.call("/api/prog/draft", "prog:free").statusCode());
        // A truncated program sent to the JavaScript view answers a parse error.
        assertEquals("{\"ok\":false,\"error\":\"parse\"}", Started.post("/api/prog/js", "{\"program\":"));
        Started.post("/api/prog/draft", "prog:free\n{\"main\":[],\"hats\":[{\"cmd\":\"からっぽ\",\"cmds\":[]}]}");
        int m = Started.mark();
        // The saved draft's hat has no commands, so typing its chat command only tells the player
        // the hat is empty.
        Started.host.server.getPluginManager().callEvent(new AsyncChatEvent(Started.host.player, Component.text("からっぽ")));
        Started.await(() -> Started.toldSince(m).contains("「からっぽ」の 中に めいれいが ありません"));
    }
}
