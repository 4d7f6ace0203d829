/*
 * Tests the talk features and their rewards: a scripted scene, a scene with the AI partner, and a
 * level's gift opened by a special word. Progress is read from the talk and quest state routes.
 * Steve's chat is sent through EnglishTownTest.say, and what he is told is read from the console
 * after Started.mark. The entities of each talk are told apart by custom name and scoreboard tag
 * through stands. After every test, Started.risen waits for rising builds.
 */
package com.ralvilia.quest;

import static org.junit.jupiter.api.Assertions.*;

import java.util.function.BooleanSupplier;
import org.bukkit.entity.Entity;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/** Talks (scripted and with the AI partner) and the rewards: a level's gift and the special spells. */
class TalkTest {
    /**
     * Waits out rising builds so that the tour at their end can't move Steve during the next test.
     */
    @AfterEach
    void landed() throws InterruptedException { Started.risen(); }

    /** Whether an entity named name with the tag stands in Steve's world. */
    private static boolean stands(String name, String tag) {
        // Both the custom name and the tag must match, so a scripted speaker (talkv), an AI
        // speaker (aitalkv) and a townsperson (townfolk) with the same name are told apart.
        return Started.onMain(() -> {
            for (Entity e : Started.host.world.getEntities())
                if (name.equals(e.getCustomName()) && e.getScoreboardTags().contains(tag)) return true;
            return false;
        });
    }

    @Test
    void aScriptedTalkTakesTheRightAnswerAndHintsAtAWrongOne() throws Exception {
        String started = Started.post("/api/talk/start", "shop");
        assertTrue(started.contains("\"talking\":true") && started.contains("\"speaker\":\"Trader\"") && started.contains("\"turn\":0"), started);
        Started.await(() -> stands("Trader", "talkv"));
        // The mark is taken before speaking, so only a hint given to this line can satisfy the
        // wait.
        int m = Started.mark();
        // A wrong line earns a hint in the action bar and leaves the turn at 0. The right line
        // moves the turn to 1, and a failed state request inside the wait counts as not yet.
        EnglishTownTest.say("a red car");
        Started.await(() -> Started.toldSince(m).contains("[actionbar -> Steve] 💡"));
        assertTrue(Started.get("/api/talk/state").contains("\"turn\":0"));
        EnglishTownTest.say("I'm happy.");
        Started.await(() -> {
            try { return Started.get("/api/talk/state").contains("\"turn\":1"); } catch (Exception e) { return false; }
        });
        assertTrue(Started.post("/api/talk/start", "").startsWith("{\"talking\":false"));   // an unknown key ends the talk
        Started.await(() -> !stands("Trader", "talkv"));
    }

    private static String ai(String scene, String topic, int turns, String line) throws Exception {
        // The JSON is built by string joining, so every line passed here is free of quotes and
        // backslashes.
        return Started.post("/api/talk/ai", "{\"scene\":\"" + scene + "\",\"topic\":\"" + topic + "\",\"turns\":" + turns + ",\"line\":\"" + line + "\"}");
    }

    @Test
    void anAiTalkMeetsTheSpeakerKeepsItsWordsAndMovesThemIntoTown() throws Exception {
        String scenes = Started.get("/api/talk/ai");
        assertTrue(scenes.contains("\"key\":\"cafe\"") && scenes.contains("\"people\":"), scenes);
        String said = ai("cafe", "order", 1, "Hello! I'd like a cake, please.");
        assertTrue(said.contains("\"reply\"") && said.contains("polite"), said);
        Started.await(() -> stands("Waiter", "aitalkv"));
        // An empty body answers 400.
        assertEquals(400, Started.call("/api/talk/ai", "").statusCode());
        // Restarting between turns shows that the words spoken before survive, even when the first
        // request after the restart is a POST.
        Started.restart();
        assertTrue(ai("cafe", "order", 3, "Thank you.").contains("\"talkDone\":"));   // a POST before any GET
        // Saying goodbye on the last topic ends the scene. The Waiter becomes a new townsperson
        // and stands with the townfolk tag.
        assertTrue(ai("cafe", "likes", 3, "I like bread. Goodbye!").contains("\"newFolk\":\"Waiter\""));
        Started.await(() -> stands("Waiter", "townfolk"));
        String report = Started.get("/api/en/report");
        // The report's ai:cafe entry must keep the spoken words, with hello before cake, and the
        // talk total must not be 0.
        assertTrue(report.matches(".*\"key\":\"ai:cafe\"[^}]*\"words\":\"[^\"]*hello[^\"]*cake.*") && !report.contains("\"talkTotal\":0"), report);
    }

    /** Waits up to 60 s: a gift opens 205 ticks after it is won, later while the world is being prepared. */
    private static void awaitLong(BooleanSupplier done) throws InterruptedException {
        // 3000 tries of 20 ms make 60 s.
        for (int i = 0; i < 3000 && !done.getAsBoolean(); i++) Thread.sleep(20);
        assertTrue(done.getAsBoolean());
    }

    @Test
    void theLastSceneOfALevelOpensItsGiftAndASpecialWordCastsIt() throws Exception {
        Started.onMain(() -> true);   // the sign-in's account switch, queued on the main thread, is done
        Started.post("/api/subject", "en");
        String q = Started.post("/api/quest/restart", "1");
        // The test skips for at most 40 steps until the answer is the level's last task.
        for (int i = 0; i < 40 && !lastOfLevel(q); i++) q = Started.get("/api/quest/skip");
        assertTrue(lastOfLevel(q), q);
        // The task's English text is taken from the en field, so saying it answers the task
        // correctly.
        String task = q.replaceAll(".*\"en\":\"([^\"]*)\".*", "$1");
        int m = Started.mark();
        org.bukkit.Location at = Started.host.player.getLocation();
        EnglishTownTest.say(task);
        // The special word's arch is found by any purple wool within 14 blocks to each side and up
        // to 40 above where Steve stood.
        EnglishTownTest.say("rainbow");
        awaitLong(() -> Started.toldSince(m).contains("🏆 DRAGON GET!") && Started.onMain(() -> {   // and the rainbow's arch
            for (int x = -14; x <= 14; x++) for (int z = -14; z <= 14; z++) for (int y = 0; y <= 40; y++)
                if (at.clone().add(x, y, z).getBlock().getType() == org.bukkit.Material.PURPLE_WOOL) return true;
            return false;
        }));
        assertTrue(Started.get("/api/quest/state").contains("\"done\":true"));
        // The gift is an ender dragon standing in the world.
        assertTrue(Started.onMain(() -> Started.host.world.getEntities().stream().anyMatch(e -> e.getType().name().equals("ENDER_DRAGON"))));
    }

    private static boolean lastOfLevel(String q) {
        // It is the last task when i is total − 1 and the episode ep equals epTotal. For example,
        // i 4, total 5, ep 3 and epTotal 3 give true. epTotal is read as the field just before the
        // closing brace.
        if (!q.matches(".*\"i\":\\d+,\"total\":\\d+,.*")) return false;
        int i = Integer.parseInt(q.replaceAll(".*\"i\":(\\d+),.*", "$1")), total = Integer.parseInt(q.replaceAll(".*\"total\":(\\d+),.*", "$1"));
        return i == total - 1 && q.replaceAll(".*\"ep\":(\\d+),.*", "$1").equals(q.replaceAll(".*\"epTotal\":(\\d+)}.*", "$1"));
    }
}
