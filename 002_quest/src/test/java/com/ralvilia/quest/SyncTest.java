package com.ralvilia.quest;

import static org.junit.jupiter.api.Assertions.*;

import java.util.List;
import org.junit.jupiter.api.Test;

class SyncTest {

    /** {level, pos, total, ep, epTotal} at a level's last scene, past the level, and for an unknown scene (-1). */
    @Test
    void positionOfScenes() {
        List<Quests.Scene> l = List.of(s(1, 1), s(1, 1), s(2, 1), s(2, 1), s(2, 2), s(3, 1));
        assertArrayEquals(new int[] {2, 3, 3, 2, 2}, Sync.positionOf(l, 2, 4));
        assertArrayEquals(new int[] {2, 3, 3, 2, 2}, Sync.positionOf(l, 2, 5));
        assertArrayEquals(new int[] {2, 0, 3, 0, 2}, Sync.positionOf(l, 2, -1));
    }

    private static Quests.Scene s(int level, int ep) {
        return new Quests.Scene(level, ep, "", "", "", "", null);
    }
}
