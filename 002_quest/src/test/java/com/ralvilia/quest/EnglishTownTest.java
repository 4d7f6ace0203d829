/*
 * Drives the English spell features by firing chat events as the host player and calling the
 * plugin's routes through Started, then checking the world's blocks, the plugin's last and builds
 * records and its data files. The build helper sets play mode and a grammar level, says a spell,
 * and waits twice: once for a new Spec object with a box, then for a block on that box's top
 * layer. The blocks helper scans a Spec's box on the main thread. The tests share one running
 * server, and Started.risen runs after each of them.
 */
package com.ralvilia.quest;

import static org.junit.jupiter.api.Assertions.*;

import io.papermc.paper.event.player.AsyncChatEvent;
import java.io.File;
import java.nio.file.Files;
import net.kyori.adventure.text.Component;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/** English spells typed in chat and the English town's routes: amend, undo and reset, the report and import, the spell keys. */
class EnglishTownTest {
    @AfterEach
    void landed() throws InterruptedException { Started.risen(); }

    /**
     * Hands the text straight to the plugin manager as the host player's chat, so the plugin's
     * chat listeners see it as typed; tests wait for its effects rather than reading them right
     * after this call.
     */
    static void say(String text) {
        Started.host.server.getPluginManager().callEvent(new AsyncChatEvent(Started.host.player, Component.text(text)));
    }

    /** Blocks in the build's box whose material name starts with prefix ("" for any but air). */
    static int blocks(QuestPlugin.Spec s, String prefix) {
        // World reads go through Started.onMain. The box holds inclusive corners, minimum x, y, z
        // at 0 to 2 and maximum at 3 to 5, so {0,64,0,2,65,1} scans 3 by 2 by 2, or 12 blocks.
        return Started.onMain(() -> {
            int n = 0;
            for (int x = s.box[0]; x <= s.box[3]; x++) for (int y = s.box[1]; y <= s.box[4]; y++) for (int z = s.box[2]; z <= s.box[5]; z++) {
                String m = s.world.getBlockAt(x, y, z).getType().name();
                // Air is left out by name, so the empty prefix counts every other block.
                if (!m.equals("AIR") && m.startsWith(prefix)) n++;
            }
            return n;
        });
    }

    /** A free-play spell at grammar level lv; gives the new build once its top layer stands. */
    static QuestPlugin.Spec build(int lv, String spell) throws Exception {
        Started.post("/api/mode", "play");
        Started.post("/api/level", "" + lv);
        // A new spell is detected by object identity, so the old reference is kept.
        QuestPlugin.Spec before = Started.qp.last;
        say(spell);
        Started.await(() -> Started.qp.last != before && Started.qp.last.box != null);
        QuestPlugin.Spec s = Started.qp.last;
        // A single non-air block anywhere on the highest layer, y = box[4], ends this wait.
        Started.await(() -> Started.onMain(() -> {
            for (int x = s.box[0]; x <= s.box[3]; x++) for (int z = s.box[2]; z <= s.box[5]; z++)
                if (!s.world.getBlockAt(x, s.box[4], z).getType().isAir()) return true;
            return false;
        }));
        return s;
    }

    @Test
    void aBuildNamedWithoutAColourStandsWhole() throws Exception {
        int m = Started.mark();
        QuestPlugin.Spec s = build(1, "build a police station");
        // The two words of the name are stored joined, with no space.
        assertEquals("policestation", s.structure);
        assertNull(s.color);
        assertFalse(Started.toldSince(m).contains("Exception"), Started.toldSince(m));
    }

    @Test
    void atGrammarLevelThreeABareNameShowsTheModelLineAndBuildsNothing() throws Exception {
        Started.post("/api/mode", "play");
        Started.post("/api/level", "3");
        QuestPlugin.Spec before = Started.qp.last;
        int m = Started.mark();
        say("school");
        // A bare name at this level only brings the hint with the article, and last stays the same
        // object.
        Started.await(() -> Started.toldSince(m).contains("[actionbar -> Steve] 💡 a school"));
        assertSame(before, Started.qp.last);
        say("a school");
        Started.await(() -> Started.qp.last != before);
        assertEquals("school", Started.qp.last.structure);
    }

    @Test
    void anAmendedBuildIsRebuiltAndLoadsBackAfterARestart() throws Exception {
        QuestPlugin.Spec s = build(1, "build a yellow house");
        say("change the yellow house to blue");
        // Both the stored colour and the rebuilt blocks must change; the next line checks that no
        // yellow is left.
        Started.await(() -> "blue".equals(s.color) && blocks(s, "BLUE_") > 0);
        assertEquals(0, blocks(s, "YELLOW_"));
        Started.restart();
        // After the restart the reloaded build is found by its saved x, y, z, and its roof shows
        // the stored default.
        QuestPlugin.Spec r = Started.qp.builds.stream().filter(b -> b.x == s.x && b.y == s.y && b.z == s.z).findFirst().orElseThrow();
        assertEquals("house blue pointy", r.structure + " " + r.color + " " + r.roofStyle);
        assertArrayEquals(s.box, r.box);
        assertEquals(s.world.getName(), r.world.getName());
        // An amend that names no build passes over one without a box, as one saved without it.
        QuestPlugin.Spec tree = build(1, "build a tree");
        Started.risen();
        // The tree's box is taken away on the main thread and kept, so it can be put back at the
        // end of the test.
        int[] box = Started.onMain(() -> { int[] b = tree.box; tree.box = null; return b; });
        say("make the roof flat");
        // The roof change must land on a build that still has a box.
        Started.await(() -> Started.onMain(() -> Started.qp.builds.stream().anyMatch(b -> b.box != null && "flat".equals(b.roofStyle))));
        Started.onMain(() -> tree.box = box);
    }

    @Test
    void undoTakesBackTheLastBuildWithItsAmendsAndResetClearsTheTown() throws Exception {
        QuestPlugin.Spec s = build(1, "build a green tower");
        say("make the tower taller");
        // One "taller" spell raises the counter to 2.
        Started.await(() -> Started.onMain(() -> s.taller == 2));
        say("give the tower a yellow flag");
        Started.await(() -> blocks(s, "YELLOW_") > 0);
        int m = Started.mark();
        // Undo reports done true and removes the tower together with its two amends, including the
        // flag blocks.
        assertEquals("{\"ok\":true,\"done\":true}", Started.get("/api/en/undo"));
        Started.await(() -> Started.toldSince(m).contains("↩ もとに もどしました"));
        assertEquals(0, blocks(s, ""));
        assertFalse(Started.onMain(() -> Started.qp.builds.contains(s)));
        QuestPlugin.Spec tree = build(1, "build a tree");
        assertEquals("{\"ok\":true}", Started.get("/api/en/town-reset"));
        Started.await(() -> Started.onMain(() -> Started.qp.builds.isEmpty()));
        // After the reset, builds.dat holds nothing but whitespace, and undo with no builds
        // answers done false.
        assertEquals("", Files.readString(new File(Started.DIR, "plugins/MinecraftEnglishQuest/builds.dat").toPath()).trim());
        assertEquals("{\"ok\":true,\"done\":false}", Started.get("/api/en/undo"));
        int left = blocks(tree, "");
        // The reset clears the records but leaves the tree's blocks standing, so the block count
        // must not move.
        say("make the tree bigger");   // the town's builds are forgotten: nothing to amend
        assertEquals(left, blocks(tree, ""));
        assertNull(Started.onMain(() -> Started.qp.last));
    }

    @Test
    void importKeepsTheLargerCountAndAddsTrophiesToTheReport() throws Exception {
        // The duplicate zebra keeps its larger count, 3, for one word added; of the two T lines,
        // only one counts as a trophy.
        String in = Started.post("/api/en/import", "zebra:3\nzebra:2\nnocount\nT:4:gold\nT:9:x\n");
        assertTrue(in.startsWith("{\"added\":1,") && in.contains("\"trophies\":1,"), in);
        String report = Started.get("/api/en/report");
        assertTrue(report.contains("{\"k\":\"zebra\",\"n\":3}") && report.contains("\"4\":\"gold\""), report);
        assertTrue(Files.readString(new File(Started.DIR, "plugins/MinecraftEnglishQuest/users/taro/enwords.dat").toPath()).contains("zebra"));
        // The import route answers 405 to a call with no body.
        assertEquals(405, Started.call("/api/en/import", null).statusCode());
        File other = new File(Started.DIR, "plugins/MinecraftEnglishQuest/users/someone");   // a second account on this PC
        assertTrue(other.mkdirs());
        try {
            // With a second user folder present, the import is skipped as shared; the folder is
            // deleted in finally so later tests don't see it.
            assertTrue(Started.post("/api/en/import", "yak:1").contains("\"skipped\":\"shared\""));
        } finally { other.delete(); }
    }

    @Test
    void spellKeysAndItemNamesForTheAutocomplete() throws Exception {
        String keys = Started.get("/spellkeys");
        assertTrue(keys.contains("\"pearl\":\"ender_pearl\"") && keys.contains("\"steak\":\"cooked_beef\""), keys);
        String items = Started.get("/api/items");
        // Item names are lowercase with spaces, and air is left out.
        assertTrue(items.startsWith("[\"") && items.contains("\"diamond sword\"") && !items.contains("\"air\""));
    }
}
