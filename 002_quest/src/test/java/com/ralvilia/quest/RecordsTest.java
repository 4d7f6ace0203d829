package com.ralvilia.quest;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.util.logging.Logger;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Record room, star log and monthly issue, through the plug-in's own routes. */
class RecordsTest {
    @TempDir File dir;
    QuestPlugin qp;
    RouteCalls api;

    @BeforeEach
    void up() throws Exception {
        new org.bukkit.Server(dir);
        qp = new QuestPlugin();
        Logger log = Logger.getLogger("test");
        qp.records = new Records(dir, log);
        qp.starLog = new Stars(dir, log);
        qp.issues = new Issues(dir, log);
        qp.daily = new Daily(new File(dir, "daily.dat"), log);
        api = new RouteCalls(qp)
                .route("/api/records", BackupRoutes::handleRecords)
                .route("/api/records-diary", BackupRoutes::handleRecordsDiary)
                .route("/api/records-attend", BackupRoutes::handleRecordsAttend)
                .route("/stars/log", ShopRoutes::handleStarsLog)
                .route("/today", QuestRoutes::handleToday)
                .route("/issue", QuestRoutes::handleIssue);
    }

    @AfterEach
    void down() { api.close(); }


    @Test
    void diaryAndAttendanceRoundTrip() throws Exception {
        assertEquals("{\"ok\":true}", api.call("/api/records-diary", "{\"text\":\"a \\\"b\\\"\\nc\",\"pick\":{\"subj\":[\"en\",\"xx\"],\"mood\":2}}"));
        api.call("/api/records-attend", "2024-05-08:1");
        api.call("/api/records-attend", "2024-02-30:1");   // no such day: refused
        String today = QuestPlugin.todayKey(), j = api.call("/api/records", null);
        assertTrue(j.contains("\"" + today + "\":{\"text\":\"a \\\"b\\\"\\nc\""), j);
        assertTrue(j.contains("\"pick\":{\"tasks\":[],\"subj\":[\"en\"],\"mood\":2,\"how\":-1"), j);
        assertTrue(j.contains("\"attend\":{\"2024-05-08\":true}"), j);
        assertTrue(j.contains("\"wroteToday\":true,\"lastClass\":\"2024-05-08\""), j);
        assertEquals(new Records(dir, Logger.getLogger("test")).json(), qp.records.json());   // read back from the files
    }

    @Test
    void starLoggedTodayShowsInTodayAndLevels() throws Exception {
        qp.award("drill", "en", 3, 5);
        String j = api.call("/stars/log", null);
        assertTrue(j.startsWith("{\"today\":[{\"src\":\"drill\",\"stars\":5}]"), j);
        assertTrue(j.endsWith("\"level\":[{\"lv\":3,\"stars\":5,\"pct\":100}],\"levelTotal\":5}"), j);
    }

    @Test
    void monthWithRecordsGivesIssue() throws Exception {
        String last = Daily.today().minusMonths(1).toString();
        qp.records.markOpened(last);
        api.call("/today", null);
        String ym = last.substring(0, 7), j = api.call("/issue?m=" + ym, null);
        assertTrue(j.startsWith("{\"m\":\"" + ym + "\""), j);
        assertTrue(j.contains("\"opened\":[\"" + last + "\"]"), j);
        assertEquals("{\"ok\":false}", api.call("/issue?m=1999-01", null));
    }
}
