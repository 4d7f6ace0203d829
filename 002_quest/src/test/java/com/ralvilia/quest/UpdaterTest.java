package com.ralvilia.quest;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

class UpdaterTest {

    @Test
    void compareVersions() {
        assertTrue(Updater.compare("1.4.0", "1.3.9") > 0);
        assertTrue(Updater.compare("1.10", "1.9") > 0);
        assertTrue(Updater.compare("1.2", "1.2.1") < 0);
        assertEquals(0, Updater.compare("1.2", "1.2.0"));
        assertEquals(0, Updater.compare("2.0.0-SNAPSHOT", "2.0.0"));
    }
}
