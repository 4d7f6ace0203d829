/*
 * Drives the quest screen's routes on one shared running server and checks the JSON answers by
 * substring, so subject, mode and places carry over from test to test and each test sets the
 * subject it needs first. The quest helper keeps only the part of an answer from its "quest" key
 * on, so two positions can be compared even when the rest of the answer differs. Missions are
 * checked by changing the world's clock and weather on the main thread and then rejoining.
 */
package com.ralvilia.quest;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.util.List;
import org.junit.jupiter.api.Test;

/** The quest screen's own routes: subject, play or quest mode, free-play level, hints and rewards, the first-run missions. */
class QuestTest {

    /** The "quest" object of an answer. */
    private static String quest(String answer) { return answer.substring(answer.indexOf("\"quest\":")); }

    /**
     * Each subject keeps its own place. English is left at index 1 after a restart at level 2 and
     * one skip, and math then shows another quest. Going back to English must give exactly the
     * same quest text.
     */
    @Test
    void subjectSwitchKeepsEachSubjectsPlace() throws Exception {
        Started.post("/api/subject", "en");
        Started.post("/api/quest/restart", "2");
        String en = quest(Started.get("/api/quest/skip"));
        assertTrue(en.contains("\"i\":1"), en);
        String math = Started.post("/api/subject", "math");
        assertTrue(math.contains("\"subject\":\"math\""), math);
        assertNotEquals(en, quest(math));
        String back = Started.post("/api/subject", "en");
        assertTrue(back.contains("\"subject\":\"en\""), back);
        assertEquals(en, quest(back));
        // Starting from math gives the next check its point: an unknown subject must land on
        // English and not keep math.
        Started.post("/api/subject", "math");
        assertTrue(Started.post("/api/subject", "latin").contains("\"subject\":\"en\""));   // anything else is English
    }

    @Test
    void modeEndsTheTalkAndTheFreePlayLevelStaysInRange() throws Exception {
        Started.post("/api/subject", "en");
        assertTrue(Started.post("/api/mode", "quest").startsWith("{\"quest\":{\"on\":true,\"i\":"));
        assertTrue(Started.post("/api/talk/start", "shop").contains("\"talking\":true"));
        assertEquals("{\"quest\":{\"on\":false}}", Started.post("/api/mode", "play"));
        assertTrue(Started.get("/api/talk/state").startsWith("{\"talking\":false"));
        assertEquals("{\"level\":4}", Started.post("/api/level", "4"));
        // A level of 9 still answers 4, so the free-play level never leaves its range.
        assertEquals("{\"level\":4}", Started.post("/api/level", "9"));
        var get = Started.call("/api/level", null);
        assertEquals(405, get.statusCode());
        assertEquals("{\"ok\":false,\"error\":\"POST only\"}", get.body());
    }

    @Test
    void aHintedLevelEarnsNoNoHintReward() throws Exception {
        // Here the level comes from the query, and in the next line from the body. Because level 4
        // was hinted, its reward is not earned.
        assertTrue(Started.post("/api/hint?level=4", "").contains("4"));
        assertTrue(Started.post("/api/reward", "level=4").contains("\"earned\":false"));
        String won = Started.post("/api/reward?level=5", "");
        assertTrue(won.contains("\"earned\":true") && won.matches(".*\"nohint\":\\[[^]]*5.*"), won);
        assertTrue(Started.get("/api/reward").contains("\"earned\":false"));
        File f = new File(Started.DIR, "plugins/MinecraftEnglishQuest/users/taro/rewards.dat");
        assertTrue(java.nio.file.Files.readString(f.toPath()).contains("5"));
    }

    @Test
    void missionsCloseReopenAndJoiningAtNightInRainGivesAMorning() throws Exception {
        String prep = Started.get("/api/mission/prep");
        assertTrue(prep.startsWith("{\"done\":[0") && !prep.contains("\"next\":0"), prep);
        boolean open = !prep.contains("\"next\":-1");   // tests before may have finished every stage
        assertTrue(Started.post("/api/mission/close", "").contains("\"closed\":true"));
        assertTrue(Started.post("/api/mission/close", "open").contains("\"closed\":false"));
        var w = Started.host.world;
        int m = Started.mark();
        Started.onMain(() -> {
            // Dividing and then multiplying by 24000 drops the time of day but keeps the day
            // count, and adding 13000 sets night on that same day: 50000 becomes 48000 + 13000 =
            // 61000.
            w.setFullTime(w.getFullTime() / 24000 * 24000 + 13000);
            w.setStorm(true);
            Started.host.command("leave");
            Started.host.command("join");
            return true;
        });
        if (!open) {   // with every stage done, night and rain stay
            Thread.sleep(1000);
            assertEquals(List.of(true, true), Started.onMain(() -> List.of(w.getFullTime() % 24000 >= 13000, w.hasStorm())));
            // Puts the world back to a clear morning so later tests do not start at night in rain.
            Started.onMain(() -> { w.setFullTime(w.getFullTime() / 24000 * 24000 + 1000); w.setStorm(false); return true; });
            return;
        }
        Started.await(() -> Started.toldSince(m).contains("[ミッション"));
        // Rounding the time of day down to the thousand allows for ticks passed since the join:
        // 1010 still reads as 1000. So the join must have set morning and stopped the rain.
        assertEquals(List.of(1000L, false), Started.onMain(() -> List.of(w.getFullTime() % 24000 / 1000 * 1000, w.hasStorm())));
    }

    @Test
    void aLevelResumesWhereItWasLeftAfterARestart() throws Exception {
        Started.post("/api/subject", "en");
        Started.post("/api/quest/restart", "2");
        String left = quest(Started.get("/api/quest/skip"));
        // Leaving for level 3 and coming back to 2 after a restart must bring back the skipped
        // place, not start level 2 over.
        Started.post("/api/quest/level", "3");
        Started.restart();
        Started.post("/api/subject", "en");   // every start opens on programming
        assertEquals(left, quest(Started.post("/api/quest/level", "2")));
    }
}
