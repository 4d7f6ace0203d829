package com.ralvilia.quest;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.util.List;
import org.bukkit.World;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Query numbers, saved quest positions and the saved builds. */
class QuestPluginMembersTest {
    @TempDir File dir;

    @Test
    void paramIntReadsPresentAndFallsBackOnAbsentOrBad() {
        assertEquals(4, QuestPlugin.paramInt("level=4&n=x", "level", 0));
        assertEquals(7, QuestPlugin.paramInt("level=4&n=x", "n", 7));
        assertEquals(1, QuestPlugin.paramInt("level=4&n=x", "b", 1));
    }

    @Test
    void resolveSceneInFindsTheEpisodeOfTheLevel() {
        List<Quests.Scene> list = List.of(scene(1, 1), scene(2, 1), scene(2, 1), scene(2, 2), scene(2, 2), scene(2, 2), scene(3, 1));
        assertEquals(4, QuestPlugin.resolveSceneIn(list, 2, 2, 1));
        assertEquals(5, QuestPlugin.resolveSceneIn(list, 2, 2, 9));   // a shrunk episode: its last scene
        assertEquals(1, QuestPlugin.resolveSceneIn(list, 2, 1, 0));
        assertEquals(-1, QuestPlugin.resolveSceneIn(list, 2, 3, 0));
        assertEquals(-1, QuestPlugin.resolveSceneIn(list, -1, -1, -1));
    }

    private static Quests.Scene scene(int lv, int ep) { return new Quests.Scene(lv, ep, "", "", "", "", null); }

    @Test
    void aSavedBuildLoadsBackWithItsShapeColourAndPlace() {
        World w = new org.bukkit.Server(dir).createWorld("town", 1);
        QuestPlugin qp = new QuestPlugin();
        QuestPlugin.Spec s = new QuestPlugin.Spec();
        s.structure = "house"; s.color = "red"; s.world = w; s.x = 10; s.y = 64; s.z = -5;
        s.box = new int[] {8, 64, -7, 12, 70, -3};
        qp.builds.add(s);
        qp.saveBuilds();

        QuestPlugin back = new QuestPlugin();
        back.loadBuilds();
        QuestPlugin.Spec r = back.builds.get(0);
        assertEquals(List.of("house", "red", "pointy"), List.of(r.structure, r.color, r.roofStyle));
        assertNull(r.roofColor);
        assertSame(w, r.world);
        assertArrayEquals(new int[] {10, 64, -5}, new int[] {r.x, r.y, r.z});
        assertArrayEquals(s.box, r.box);
        assertSame(r, back.last);
    }
}
