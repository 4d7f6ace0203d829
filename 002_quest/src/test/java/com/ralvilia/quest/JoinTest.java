/*
 * Drives the started plug-in through its HTTP routes and its chat event. The first test checks the
 * ping reply and the served page. It then logs out, sees the quest state refused with 403 and an
 * "auth" error, fails one login, succeeds with the right password and reaches the route again, so
 * it ends signed in. The second test fires a chat line and waits for the build it names. After
 * each test, Started.risen() runs so the next test starts from a running server.
 */
package com.ralvilia.quest;

import static org.junit.jupiter.api.Assertions.*;

import io.papermc.paper.event.player.AsyncChatEvent;
import java.net.http.HttpResponse;
import net.kyori.adventure.text.Component;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/** The plug-in started the way the host example starts it: its page, the sign-in gate, signing out and in, a spell in chat. */
class JoinTest {
    @AfterEach
    void landed() throws InterruptedException { Started.risen(); }

    @Test
    void pageGateSignOutAndIn() throws Exception {
        // The exact reply, including stopping false, shows the server is up and not on its way
        // down before the gate is tested.
        assertEquals("{\"ok\":true,\"stopping\":false}", Started.get("/ping"));
        assertTrue(Started.get("/").contains("const PG_BLOCKS"));
        assertTrue(Started.post("/auth/logout", "").contains("\"ok\":true"));
        HttpResponse<String> gated = Started.call("/api/quest/state", null);
        assertEquals(403, gated.statusCode());
        assertTrue(gated.body().contains("\"error\":\"auth\""));
        // A wrong password answers state "login" rather than "ok", so only the second post reopens
        // the route checked below.
        assertTrue(Started.post("/auth/login", "{\"login_id\":\"taro\",\"password\":\"x\"}").contains("\"state\":\"login\""));
        assertTrue(Started.post("/auth/login", "{\"login_id\":\"taro\",\"password\":\"taro-pass\"}").contains("\"state\":\"ok\""));
        assertEquals(200, Started.call("/api/quest/state", null).statusCode());
    }

    @Test
    void spellTypedInChatBuilds() throws Exception {
        QuestPlugin qp = Started.qp;
        // The check below compares by reference, so any new Spec counts as the chat's build, even
        // one whose fields equal the old one.
        QuestPlugin.Spec before = Started.onMain(() -> qp.last);
        Started.host.server.getPluginManager().callEvent(new AsyncChatEvent(Started.host.player, Component.text("build a red house")));
        // The house goes up over the next ticks.
        Started.await(() -> Started.onMain(() -> qp.last != before && qp.last.box != null && EnglishTownTest.blocks(qp.last, "RED_") > 0));
        // Structure and color are joined into one string so that a mismatch in either shows both
        // in the failure.
        assertEquals("house red", Started.onMain(() -> qp.last.structure + " " + qp.last.color));
    }
}
