/*
 * JUnit tests drive the running plug-in through Started's HTTP helpers. They check both the
 * plug-in's own answers and the payloads that reached the outside-services server, read back
 * through services and last. Each test puts back what it changed in a finally block (login,
 * settings, tablet mark, fresh flag), because all tests share Started's one plug-in instance and
 * the test account's session. The fresh flag is read and set only through Started.onMain.
 */
package com.ralvilia.quest;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import org.junit.jupiter.api.Test;

/** Signing out, the PC settings, tablet mode, single sign-on and the sync with the class server. */
class AccountTest {

    /**
     * Login body used to sign the test account back in after tests that end or replace its
     * session.
     */
    static final String TARO = "{\"login_id\":\"taro\",\"password\":\"taro-pass\"}";

    /** Logging out pushes the records, gives the token back and asks for a login. */
    @Test
    void logoutPushesRecordsAndEndsTheSession() throws Exception {
        // Started.call with a null body must get 405 from the logout route.
        assertEquals(405, Started.call("/auth/logout", null).statusCode());
        // The token is kept before logout so the services server can later be asked about it and
        // shown to refuse it.
        String token = Started.qp.authToken;
        Started.get("/api/sync/pull");   // the class server's last payload is now the light one
        try {
            // The logout reply also reports that no relaunch follows.
            assertEquals("{\"ok\":true,\"relaunch\":false}", Started.post("/auth/logout", ""));
            assertTrue(Started.get("/auth/state").contains("\"state\":\"login\",\"shared\":false,\"ok\":false,\"message\":\"ログアウトしました\""));
            // Waits until the services server answers 401 for the old token, proving it was given
            // back.
            Started.await(() -> services("/auth/verify", token).statusCode() == 401);
            // Only the full payload carries "levels", so finding it after the light pull proves
            // logout pushed the records.
            assertTrue(last().contains("\"levels\":"));
        } finally {
            // Signs the test account back in so the tests after this one start logged in.
            Started.post("/auth/login", TARO);
        }
    }

    /** A setting is saved and shown with the number of accounts; a body with no key sets hand input. */
    @Test
    void settingsAreSavedAndShown() throws Exception {
        String was = Started.get("/api/settings");
        // Flips the current voice value so the post makes a real change.
        boolean voice = !was.contains("\"voice\":true");   // the other way round
        try {
            String s = Started.post("/api/settings", "voice=" + (voice ? 1 : 0));
            // The reported account count must equal the number of folders under the data folder's
            // users.
            int accounts = new File(Started.qp.getDataFolder(), "users").listFiles(File::isDirectory).length;
            assertTrue(s.startsWith("{\"handinput\":") && s.endsWith(",\"voice\":" + voice + ",\"shared\":false,\"accounts\":" + accounts + "}"), s);
            assertTrue(Files.readString(Started.qp.dataFile("settings.dat").toPath()).contains("voice=" + (voice ? 1 : 0) + "\n"));
            // "0" sets hand input to false and "true" sets it to true, while voice keeps its new
            // value.
            assertTrue(Started.post("/api/settings", "0").startsWith("{\"handinput\":false,\"voice\":" + voice));
            assertTrue(Started.post("/api/settings", "true").startsWith("{\"handinput\":true,\"voice\":" + voice));
        } finally {
            // Restores both settings as they were before the test.
            Started.post("/api/settings", "voice=" + !voice);
            Started.post("/api/settings", "handinput=" + was.contains("\"handinput\":true"));
        }
    }

    /** The network info, and the switch that writes or removes tablet.on for the next start. */
    @Test
    void tabletSwitchAndNetInfo() throws Exception {
        assertTrue(Started.get("/netinfo").startsWith("{\"tablet\":false,\"port\":" + QuestPlugin.PORT + ",\"urls\":["));
        File mark = new File("tablet.on");   // next to the server, in the folder it runs in
        try {
            // Turning the switch on creates the mark file, and turning it off removes it.
            assertEquals("{\"ok\":true,\"on\":true}", Started.post("/api/tablet/on", "on"));
            assertTrue(mark.isFile());
            assertEquals("{\"ok\":true,\"on\":false}", Started.post("/api/tablet/on", "off"));
            assertFalse(mark.exists());
        } finally {
            // Deleting in finally keeps a failed assertion from leaving tablet mode on for the
            // next start.
            mark.delete();
        }
    }

    /** The app's address with a fresh ticket, which opens the app signed in as taro. */
    @Test
    void ssoOpensTheAppSignedIn() throws Exception {
        String r = Started.get("/api/sso?app=ai-tutor");
        String head = "{\"ok\":true,\"url\":\"http://127.0.0.1:" + Started.SERVICES + "/app/ai-tutor?ticket=";
        assertTrue(r.startsWith(head) && r.endsWith("\"}"), r);
        // The ticket is the text between the expected head and the closing two characters.
        String ticket = r.substring(head.length(), r.length() - 2);
        HttpResponse<String> page = services("/app/ai-tutor?ticket=" + ticket, null);
        assertEquals(200, page.statusCode());
        // The opened app page must name the signed-in login id.
        assertTrue(page.body().contains("(taro) でログインしています"));
    }

    /** A sign-in sends the progress (a new PC only what it received), a pull only the received grants. */
    @Test
    void syncSendsProgressToTheClassServer() throws Exception {
        // The account's current fresh flag is kept and restored in finally.
        boolean fresh = Started.onMain(() -> Started.qp.acctFresh);
        try {
            Started.get("/api/sync/pull");   // the class server's last payload is now the light one
            // Choosing en and restarting at level 2 is what makes the sent payload show en with
            // start 2, now 2 and position 1 at level 2.
            Started.post("/api/subject", "en");
            Started.post("/api/quest/restart", "2");
            // With the PC not fresh, the sign-in is expected to send the full progress.
            fresh(false);
            Started.post("/auth/login", TARO);
            Started.await(() -> last().contains("\"levels\":"));
            String sent = last();
            assertTrue(sent.contains("\"en\":{\"start\":2,\"now\":2}"), sent);
            assertTrue(sent.contains("\"en\":{\"level\":2,\"pos\":1,\"total\":"), sent);   // among the positions
            assertTrue(sent.endsWith(",\"received\":[\"welcome\"]}"), sent);
            Started.get("/api/sync/pull");
            // A pull carries only the login id and the grants already received.
            assertEquals("{\"loginId\":\"taro\",\"received\":[\"welcome\"]}", last());
            // Log lines are marked before the fresh sign-in. The exact byte count ties this check
            // to the small payload, so any change to its fields changes the number.
            int m = Started.mark();
            fresh(true);
            Started.post("/auth/login", TARO);
            Started.await(() -> Started.toldSince(m).contains("sync /sync from taro: 41 bytes"));
        } finally {
            fresh(fresh);
        }
    }

    /** Sets whether this PC is new to the account, on the main thread. */
    private static void fresh(boolean on) { Started.onMain(() -> Started.qp.acctFresh = on); }

    /**
     * Body of the most recent payload the services server got from the test account.
     */
    private static String last() { return services("/sync/last?login_id=taro", null).body(); }

    /** A GET (with the bearer token, if any) on the outside-services stand-in. */
    static HttpResponse<String> services(String path, String token) {
        HttpRequest.Builder b = HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + Started.SERVICES + path));
        if (token != null) b.header("Authorization", "Bearer " + token);
        // Failures are rethrown unchecked, so the helper can be used inside await conditions.
        try { return HttpClient.newHttpClient().send(b.build(), HttpResponse.BodyHandlers.ofString()); }
        catch (Exception e) { throw new IllegalStateException(e); }
    }
}
