/*
 * Fetches the level-3 quiz and parses its five entries with a regex. Each answer must be a level-3
 * word from EnQuiz.pool, with its Japanese compared in escaped form, and must appear among its
 * three choices.
 */
package com.ralvilia.quest;

import static org.junit.jupiter.api.Assertions.*;

import java.util.regex.Matcher;
import java.util.regex.Pattern;
import org.junit.jupiter.api.Test;

/** The five-question English word quiz, through its route. */
class QuizTest {

    @Test
    void fiveWordsOfTheLevelEachWithItsAnswerAmongThreeChoices() throws Exception {
        String set = Started.get("/api/quiz?level=3");
        Matcher m = Pattern.compile("\\{\"ja\":\"([^\"]*)\",\"answer\":\"([^\"]*)\",\"choices\":\\[\"([^\"]*)\",\"([^\"]*)\",\"([^\"]*)\"\\]\\}").matcher(set);
        int n = 0;
        while (m.find()) {
            n++;
            String ja = m.group(1), en = m.group(2);
            assertTrue(EnQuiz.pool(3, false).stream().anyMatch(it -> it.en().equals(en) && QuestPlugin.esc(it.ja()).equals(ja)), en);
            assertTrue(en.equals(m.group(3)) || en.equals(m.group(4)) || en.equals(m.group(5)), set);
        }
        assertEquals(5, n, set);
        // Asking for the same level again gives the identical set, not a fresh draw.
        assertEquals(set, Started.get("/api/quiz?level=3"));
        assertNotEquals(set, Started.get("/api/quiz?level=1"));
    }
}
