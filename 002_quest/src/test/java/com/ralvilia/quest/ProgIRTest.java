/*
 * Checks the program interpreter ProgIR and the grader ProgGrade directly, with no server. Every
 * task that is not free has its model answer run with the task's funcs, setup and seed, then
 * judged against the task's expected build. The answer must also pass the tool check and
 * validation. Smaller direct runs cover bumping into a fence, placing into the ground or into a
 * filled cell, unset variables, endless loops and recursion, and how a seed repeats a random
 * setup.
 */
package com.ralvilia.quest;

import static org.junit.jupiter.api.Assertions.*;

import com.ralvilia.quest.ProgIR.Build;
import com.ralvilia.quest.ProgIR.Cmd;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import org.junit.jupiter.api.Test;

class ProgIRTest {

    /**
     * Runs a main list with no functions through the two-argument run.
     */
    private static Build run(Cmd... main) {
        return ProgIR.run(List.of(main), Map.of());
    }

    @Test
    void everyModelAnswerPassesItsTask() {
        for (ProgQuests.Task t : ProgQuests.ALL) {
            if (t.isFree()) continue;
            Build want = t.build(), got = ProgIR.run(t.answer(), t.funcs(), t.setup(), t.seed());
            ProgGrade.Result r = ProgGrade.judge(want, got, t.anywhere());
            assertTrue(r.ok(), t.id() + ": " + r.message());
            assertNull(ProgGrade.toolCheck(t.answer(), t.needs(), t.avoids()), t.id());
            List<String> bad = new ArrayList<>(ProgIR.validate(t.answer()));
            t.funcs().values().forEach(f -> bad.addAll(ProgIR.validate(f)));
            assertEquals(List.of(), bad, t.id());
            // The expected build itself must neither bump into anything nor hit the ground, so the
            // tasks' targets stay reachable.
            assertEquals(0, want.bumped + want.ground, t.id() + " bumps into something or hits the ground");
            assertTrue(want.unset.isEmpty(), t.id() + " reads " + want.unset);
        }
    }

    @Test
    void bumpGroundAndAttachables() {
        // 柵に ぶつかると そこで 止まり、のこりの 命令は うごく
        ProgQuests.Task fence = ProgQuests.byId("prog:1:9");
        Build b = ProgIR.run(ProgIR.program(ProgIR.home(), ProgIR.move("forward", 5), ProgIR.turn("right")),
                Map.of(), fence.setup(), 0);
        // The five-step move into the fence counts one bump, and the turn after it still runs.
        assertEquals(1, b.bumped);
        assertEquals(List.of(-1, 1), List.of(b.ez, b.fx));
        assertTrue(ProgGrade.judge(fence.build(), b, false).message().contains("ぶつかって"));

        // 地面には 置けない
        b = run(ProgIR.home(), ProgIR.setBlock(1, "STONE"), ProgIR.place("down"));
        assertEquals(1, b.ground);
        assertTrue(b.blocks.isEmpty());

        // うまった マスへ: レール・レバーは 自分の マスに つけて 置き、ふつうの ブロックは 置かない
        b = ProgIR.run(ProgIR.program(ProgIR.setBlock(1, "GLASS"), ProgIR.place("forward"),
                ProgIR.setBlock(1, "LEVER"), ProgIR.place("forward"), ProgIR.move("right", 1),
                ProgIR.setBlock(1, "RAIL"), ProgIR.place("down")),
                Map.of(), List.of(ProgIR.placeAt(0, 0, -1, "STONE")), 0);
        // The glass is not placed into the stone cell; the lever goes on the agent's own cell as a
        // wall lever; after one step right, the rail goes in the agent's cell at 1,0,0.
        assertEquals(Map.of("0,0,-1", "STONE", "0,0,0", "minecraft:lever[face=wall,facing=south]", "1,0,0", "RAIL"), b.blocks);
        assertEquals(0, b.ground);
    }

    @Test
    void unsetVariableCountsAsZero() {
        Build b = run(ProgIR.home(), ProgIR.move("forward", "かず"), ProgIR.setVar("はば", "かず+2"), ProgIR.move("back", "はば"));
        assertEquals(List.of("かず"), List.copyOf(b.unset));
        // かず is unset and reads as 0, so the forward move is 0 and はば is 0 + 2 = 2; moving back 2
        // gives 2.
        assertEquals(2, b.ez);
    }

    @Test
    void endlessProgramsAreRunaways() {
        ProgIR.Runaway loop = assertThrows(ProgIR.Runaway.class,
                () -> run(ProgIR.whileVar("x", "<", 1, ProgIR.turn("right"))));
        // The message thrown here does not end in よ, while the run route's runaway message does
        // (see ProgTest).
        assertFalse(loop.getMessage().endsWith("よ"));
        assertThrows(ProgIR.Runaway.class,
                () -> ProgIR.run(List.of(ProgIR.call("f")), Map.of("f", List.of(ProgIR.call("f")))));
    }

    @Test
    void sameSeedRepeatsTheRandomSetup() {
        ProgQuests.Task ores = ProgQuests.byId("prog:19:4");
        // Two builds with the same seed 7 must match in both the baseline and the blocks.
        Build one = ores.build(7), two = ores.build(7);
        assertEquals(one.baseline, two.baseline);
        assertEquals(one.blocks, two.blocks);
        assertFalse(one.random, "a random setup does not make the task random");
        Set<Map<String, String>> walls = new HashSet<>();
        // Seeds 0 to 4 must give at least two different baselines, so the setup really depends on
        // the seed.
        for (long s = 0; s < 5; s++) walls.add(ores.build(s).baseline);
        assertTrue(walls.size() > 1);
        assertTrue(ProgQuests.byId("prog:18:4").build().random);
    }
}
