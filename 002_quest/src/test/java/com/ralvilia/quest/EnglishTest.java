/*
 * Checks the English spell parser, the scenes' goals and the grammar check, with no server. The
 * read helper turns a Parser.Action record into one "name=value" line by reflecting over its
 * components, so each sentence is checked with a single string compare. sceneGoals feeds every
 * scene's own task text back through the parser and Quests.matches, then checks that a wrong count
 * or an unrelated sentence misses.
 */
package com.ralvilia.quest;

import static org.junit.jupiter.api.Assertions.*;

import java.lang.reflect.RecordComponent;
import java.util.ArrayList;
import java.util.List;
import org.junit.jupiter.api.Test;

class EnglishTest {

    /** The parsed Action's fields that differ from the defaults, as "name=value". */
    private static String read(String text) throws Exception {
        Parser.Action a = Parser.parse(text);
        List<String> out = new ArrayList<>();
        // Record components come in declaration order, so the words in a line follow the record,
        // not the sentence.
        for (RecordComponent c : Parser.Action.class.getRecordComponents()) {
            Object v = c.getAccessor().invoke(a);
            // Nulls, false, zero and a count of 1 are left out, so a plain "build a house" style
            // spell would show no count at all.
            if (v != null && !v.equals(false) && !(c.getName().equals("count") && v.equals(1)) && !v.equals(0))
                out.add(c.getName() + "=" + v);
        }
        return String.join(" ", out);
    }

    @Test
    void sentencePerVerb() throws Exception {
        assertEquals("verb=build structure=house color=red count=2", read("build two red houses"));
        assertEquals("verb=plant structure=flower count=3", read("plant three flowers"));
        assertEquals("verb=build structure=apartment floors=5", read("build a 5 floor apartment"));
        assertEquals("verb=modify color=blue part=whole targetStructure=house targetColor=red", read("change the red house to blue"));
        assertEquals("verb=modify taller=true targetStructure=house", read("make the house taller"));
        assertEquals("verb=modify part=roof shape=flat", read("make the roof flat"));
        assertEquals("verb=modify color=red flag=true targetStructure=tower", read("give the tower a red flag"));
        assertEquals("verb=modify color=blue part=whole", read("I like blue."));
        assertEquals("verb=weather structure=rain", read("make it rainy"));
        assertEquals("verb=spawn character=dog count=3", read("Three dogs."));
        assertEquals("verb=food structure=apple count=3", read("Three apples, please."));
        assertEquals("verb=item structure=sword", read("I want a sword."));
        assertEquals("verb=goto structure=policestation", read("Let's go to the police station."));
        assertEquals("verb=emote emotion=happy", read("He is happy."));
        assertEquals("verb=move character=buddy move=come", read("Buddy, come here!"));
        assertEquals("verb=unknown", read("hello there"));
    }

    @Test
    void sceneGoals() {
        // every scene with a set spell goal is met by its own task line
        for (Quests.Scene s : Quests.SCENES) {
            Quests.Goal g = s.goal();
            // A goal of kind any, discover or collect, or a build or weather goal with no set
            // structure, has no one spell to check, so it is skipped.
            boolean open = List.of("any", "discover", "collect").contains(g.kind())
                    || (List.of("build", "weather").contains(g.kind()) && g.structure() == null);
            // On failure the message names the scene as level-ep and gives its task line.
            if (!open) assertTrue(Quests.matches(g, Parser.parse(Quests.taskEn(s))), s.level() + "-" + s.ep() + " " + Quests.taskEn(s));
        }
        // The first scene whose goal wants exactly two; asking for three of its structure, or
        // saying something unrelated, must not meet it.
        Quests.Scene two = Quests.SCENES.stream().filter(s -> s.goal().count() == 2).findFirst().orElseThrow();
        assertFalse(Quests.matches(two.goal(), Parser.parse("three " + two.goal().structure() + "s")));
        assertFalse(Quests.matches(two.goal(), Parser.parse("I'm happy.")));
    }

    @Test
    void grammarCheck() {
        // Null means the sentence needs no correction; otherwise the model sentence is returned,
        // here with the missing "to" put in.
        assertNull(Grammar.check(6, "change the house to red", Parser.parse("change the house to red")));
        assertEquals("change the house to red", Grammar.check(6, "change the house red", Parser.parse("change the house red")));
    }
}
