/*
 * Exercises the math town through its HTTP routes and the blocks they leave in the world. scene()
 * moves the plug-in to a chosen level's scene by searching the scene list, and kept() with back()
 * restores the subject and quest position after each test. last() reads the newest build's base
 * location, and built() waits until a newer build stands at its base. The tests then check the
 * JSON replies, the placed and paved blocks, the forms saved in the user's mathforms.dat, the pins
 * and the report's formsDone counter.
 */
package com.ralvilia.quest;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.file.Files;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.block.Block;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** The block-math town through its routes: builds, undo, next, pins, the town reset and the report. */
class MathTest {

    /** Puts the plug-in in the quest of subject at the first scene of level whose goal is kind with that structure. */
    static void scene(String subject, int level, String kind, String structure) {
        // Fails the test when no scene at that level has the goal kind and structure, instead of
        // running on whatever scene was current.
        assertTrue(Started.onMain(() -> {
            Started.qp.subject = subject;
            Started.qp.questMode = true;
            Started.qp.questLevel = level;
            for (int i = 0; i < Started.qp.scenes().size(); i++) {
                Quests.Scene s = Started.qp.scenes().get(i);
                if (s.level() == level && kind.equals(s.goal().kind()) && structure.equals(s.goal().structure())) { Started.qp.scene = i; return true; }
            }
            return false;
        }));
    }

    /** Puts the subject and quest position back after a test as it found them, for the other classes' tests. */
    static Runnable kept() {
        // The values are read when kept() is called from @BeforeEach and captured by the returned
        // Runnable, which writes them back later.
        String s = Started.qp.subject;
        boolean m = Started.qp.questMode;
        int l = Started.qp.questLevel, sc = Started.qp.scene;
        return () -> Started.onMain(() -> { Started.qp.subject = s; Started.qp.questMode = m; Started.qp.questLevel = l; Started.qp.scene = sc; return true; });
    }

    Runnable back;

    @BeforeEach
    void keep() { back = kept(); }

    @AfterEach
    void back() { back.run(); }

    static Location last() { return Started.onMain(() -> Started.qp.math.lastBuild()); }

    static Block at(Location l, int dx, int dy, int dz) { return l.getWorld().getBlockAt(l.getBlockX() + dx, l.getBlockY() + dy, l.getBlockZ() + dz); }

    /** Waits for a build started after before to stand in the world, and gives its base. */
    static Location built(Location before) throws InterruptedException {
        // Comparing by reference with before skips the earlier build; a build whose base is still
        // air has not gone up yet.
        Started.await(() -> { Location l = last(); return l != null && l != before && !at(l, 0, 0, 0).getType().isAir(); });
        return last();
    }

    @Test
    void aNewAreaFormBuildsOnAPavedLotAndAnotherFormEarnsStars() throws Exception {
        scene("math", 2, "area", "4");
        Location before = last();
        String r = Started.get("/api/math/build?w=2&h=2");
        // For area 4 there are two forms, 2 × 2 and 1 × 4; the first one found gives found 1 of 2,
        // with no stars and the goal not cleared.
        assertTrue(r.contains("\"kind\":\"rect\",\"w\":2,\"h\":2,\"area\":4,\"hit\":true,\"fresh\":true,\"found\":1,\"forms\":2,\"form\":\"2 × 2\",\"stars\":0"), r);
        assertTrue(r.contains("\"cleared\":false"), r);
        Location b = built(before);
        // Blocks go up over ticks, so the test also waits for the far corner (1,0,1) of the 2 × 2.
        Started.await(() -> !at(b, 1, 0, 1).getType().isAir());
        assertEquals(Material.STONE_BRICKS, at(b, 0, -1, 0).getType(), "the lot is paved");
        assertTrue(at(b, 0, 1, 0).getType().isAir());
        int stars = Started.qp.quizStars;
        r = Started.get("/api/math/build?w=4&h=1");
        // A 4 × 1 request is reported as form "1 × 4"; it is the second and last form, so the goal
        // clears and pays 2 stars.
        assertTrue(r.contains("\"hit\":true,\"fresh\":true,\"found\":2,\"forms\":2,\"form\":\"1 × 4\",\"stars\":2"), r);
        assertTrue(r.contains("\"cleared\":true"), r);
        assertEquals(stars + 2, Started.qp.quizStars);
        File forms = new File(Started.DIR, "plugins/MinecraftEnglishQuest/users/taro/mathforms.dat");
        // Forms are saved per goal as kind:structure, a tab, then the found forms in order,
        // written short side first as "2x2,1x4".
        assertTrue(Files.readString(forms.toPath()).contains("area:4\t2x2,1x4"));
    }

    @Test
    void undoPinNextAndTownReset() throws Exception {
        Started.post("/api/mode", "play");
        // Resets the town before the first build, so the village pin seen below comes from this
        // test's own builds.
        Started.get("/api/math/town-reset");
        Location before = last();
        assertTrue(Started.get("/api/math/build?kind=add&a=2&b=1").contains("\"result\":3"));
        Location first = built(before);
        Started.get("/api/math/build?kind=add&a=1&b=1");
        Location second = built(first);
        String towns = Started.post("/api/math/pin", "📌");
        assertTrue(towns.contains("\"emoji\":\"📌\",\"label\":\"1 ＋ 1 = 2\""), towns);
        assertTrue(towns.contains("🏘️"), towns);   // the village was pinned when the first build opened it

        assertEquals("{\"ok\":true,\"done\":true}", Started.get("/api/math/undo"));
        Started.await(() -> at(second, 0, 0, 0).getType().isAir());
        assertFalse(at(first, 0, 0, 0).getType().isAir(), "only the last build goes");

        // The reset drops the village pin but keeps the user's 📌 pin, and clears the build and its
        // paving over the next ticks.
        towns = Started.get("/api/math/town-reset");
        assertFalse(towns.contains("🏘️"), towns);
        assertTrue(towns.contains("📌"), towns);
        Started.await(() -> at(first, 0, 0, 0).getType().isAir() && at(first, 0, -1, 0).getType().isAir());

        scene("math", 2, "area", "6");
        int sc = Started.qp.scene;
        // Next refuses to move while no form of the current goal is found; one form (3 × 2 of area
        // 6) is enough to move on by one scene.
        assertTrue(Started.get("/api/math/next").startsWith("{\"moved\":false"));
        assertTrue(Started.get("/api/math/build?w=3&h=2").contains("\"found\":1"));
        assertTrue(Started.get("/api/math/next").startsWith("{\"moved\":true"));
        assertEquals(sc + 1, Started.qp.scene);
    }

    @Test
    void aWrongOrRepeatedAnswerBuildsNothing() throws Exception {
        scene("math", 2, "area", "8");
        // Marks where the player's messages stand now; toldSince(m) later gives only the messages
        // after it.
        int m = Started.mark();
        String r = Started.get("/api/math/build?w=3&h=3");
        assertTrue(r.contains("\"hit\":false") && r.contains("\"cleared\":false"), r);
        Started.get("/api/math/build?w=2&h=4");
        r = Started.get("/api/math/build?w=4&h=2");
        // 4 × 2 is the same form as the 2 × 4 just built, so it is not fresh and found stays 1.
        assertTrue(r.contains("\"hit\":true,\"fresh\":false,\"found\":1"), r);
        Started.get("/api/math/build?w=1&h=8");
        Started.await(() -> Started.onMain(() -> Started.qp.math.lastBuildLabel()).startsWith("1 × 8") && !at(last(), 0, 0, 7).getType().isAir());
        // Splitting with limit -1 keeps trailing pieces, so n paving messages give n + 1 pieces;
        // only 2 × 4 and 1 × 8 build, since 3 × 3 misses and 4 × 2 repeats.
        assertEquals(2, Started.toldSince(m).split("まちの ばしょを ならしています", -1).length - 1, "only the two new forms build");
    }

    static int formsDone() throws Exception {
        // Pulls the formsDone number out of the report JSON; the test fails if the field is
        // missing.
        Matcher m = Pattern.compile("\"formsDone\":(\\d+)").matcher(Started.get("/api/math/report"));
        assertTrue(m.find());
        return Integer.parseInt(m.group(1));
    }

    @Test
    void aBuildThatFindsAGoalsLastFormCountsInTheReport() throws Exception {
        scene("math", 2, "area", "14");   // 2 × 7 is its only form within 12 × 12
        int done = formsDone();
        Location before = last();
        Started.get("/api/math/build?w=7&h=2");
        built(before);
        assertEquals(done + 1, formsDone());
    }
}
