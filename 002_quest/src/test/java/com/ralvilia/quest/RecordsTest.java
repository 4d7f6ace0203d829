/*
 * Exercises the record room, the today card and monthly issue, and saved places through the
 * running routes, checking JSON answers by substring and the files left in the user's folder. What
 * the routes wrote is read back by building a fresh Records from that folder and comparing its
 * JSON with the running plugin's. The player is stood at fixed coordinates first, so a saved place
 * has a known position.
 */
package com.ralvilia.quest;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.util.logging.Logger;
import org.bukkit.Location;
import org.junit.jupiter.api.Test;

/** Record room, the today card and monthly issue, saved places: through the real routes and the gate. */
class RecordsTest {

    @Test
    void diaryAndAttendanceRoundTrip() throws Exception {
        assertEquals("{\"ok\":true}", Started.post("/api/records-diary", "{\"text\":\"a \\\"b\\\"\\nc\",\"pick\":{\"subj\":[\"en\",\"xx\"],\"mood\":2}}"));
        Started.post("/api/records-attend", "2024-05-08:1");
        Started.post("/api/records-attend", "2024-02-30:1");   // no such day: refused
        String today = QuestPlugin.todayKey(), j = Started.get("/api/records");
        assertTrue(j.contains("\"" + today + "\":{\"text\":\"a \\\"b\\\"\\nc\""), j);
        // The unknown subject xx is dropped. The pick fields that were not sent come back with
        // defaults: an empty tasks list and a how of -1.
        assertTrue(j.contains("\"pick\":{\"tasks\":[],\"subj\":[\"en\"],\"mood\":2,\"how\":-1"), j);
        assertTrue(j.contains("\"2024-05-08\":true") && !j.contains("2024-02-30"), j);
        assertTrue(j.contains("\"wroteToday\":true,\"lastClass\":\""), j);
        File mine = new File(Started.DIR, "plugins/MinecraftEnglishQuest/users/taro");
        // A Records built straight from the user folder must give the same JSON as the live one,
        // which shows that every route write reached disk.
        assertEquals(new Records(mine, Logger.getLogger("test")).json(), Started.qp.records.json());   // read back from the files
        assertEquals(405, Started.call("/api/records-diary", null).statusCode());
    }

    @Test
    void monthWithRecordsGivesIssue() throws Exception {
        // The same day one month back. Its first seven characters give the year-month key used for
        // the issue.
        String last = Daily.today().minusMonths(1).toString(), ym = last.substring(0, 7);
        Started.post("/api/records-attend", last + ":1");   // a class day last month
        assertTrue(Started.get("/api/today").contains("\"moon\":{\"phase\":"));
        String j = Started.get("/api/issue?m=" + ym);
        // The issue holds only that one attendance day, with empty diary, opened and prog
        // sections, and it is stamped as issued today.
        assertTrue(j.startsWith("{\"m\":\"" + ym + "\",\"issued\":\"" + QuestPlugin.todayKey() + "\",\"records\":{\"attend\":{\"" + last + "\":true},\"diary\":{},\"opened\":[],\"prog\":{}},"), j);
        assertTrue(Started.get("/api/issues").contains("{\"month\":\"" + ym + "\",\"issued\":\"" + QuestPlugin.todayKey() + "\""));
        // A month with no records gives no issue.
        assertEquals("{\"ok\":false}", Started.get("/api/issue?m=1999-01"));
    }

    @Test
    void savedPlacesAddRenameGoAndRemove() throws Exception {
        Location pin = Started.standAt(3000, 2400, 0f);
        int n = Started.qp.towns.size();
        String added = Started.post("/api/town/add", "⛺");
        assertTrue(added.endsWith("{\"emoji\":\"⛺\",\"label\":\"\",\"x\":3000,\"y\":" + pin.getBlockY() + ",\"z\":2400}]"), added);
        // The body is the index, a tab, then the label. The 29-character label comes back cut to
        // 24: the five leading characters plus 19 digits.
        assertTrue(Started.post("/api/town/rename", n + "\tキャンプ 123456789012345678901234").contains("\"label\":\"キャンプ 1234567890123456789\""));
        Started.standAt(3300, 2400, 0f);
        assertEquals("{\"ok\":true}", Started.post("/api/town/go", "" + n));
        Location there = Started.host.player.getLocation();
        // Going back must land within 3 blocks of the saved block's centre, 3000.5 and 2400.5.
        assertTrue(Math.abs(there.getX() - 3000.5) < 3 && Math.abs(there.getZ() - 2400.5) < 3, there.toString());
        assertEquals("{\"ok\":false,\"error\":\"noplayer\"}", Started.post("/api/town/go", "99"));
        assertEquals(405, Started.call("/api/town/add", null).statusCode());
        assertFalse(Started.post("/api/town/remove", "" + n).contains("⛺"));
        // Either the per-user file or the shared file counts as saved.
        assertTrue(new File(Started.DIR, "plugins/MinecraftEnglishQuest/users/taro/towns.dat").exists()
                || new File(Started.DIR, "plugins/MinecraftEnglishQuest/towns.dat").exists());
    }
}
