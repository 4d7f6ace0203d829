package com.ralvilia.quest;

import static org.junit.jupiter.api.Assertions.*;

import host.Host;
import io.papermc.paper.event.player.AsyncChatEvent;
import java.io.File;
import java.net.ServerSocket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import net.kyori.adventure.text.Component;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The plug-in started the way the host example starts it, signed in against the sign-in stand-in, then used. */
class JoinTest {
    @TempDir File dir;

    @Test
    void startSignInUseEveryRouteAreaAndBuildFromChat() throws Exception {
        int port;
        try (ServerSocket free = new ServerSocket(0)) { port = free.getLocalPort(); }
        File accounts = new File(dir, "accounts.txt");
        Files.writeString(accounts.toPath(), "taro\ttaro-pass\tたろう\t\t\n");
        outside.Services.main(new String[] {"port=" + port, "accounts=" + accounts});
        Auth.base = "http://127.0.0.1:" + port;

        Host host = Host.start(dir, JoinTest.class.getClassLoader(), 20261001L);
        QuestPlugin qp = (QuestPlugin) host.plugin;
        Thread ticks = new Thread(host.server::run, "ticks");
        ticks.setDaemon(true);
        ticks.start();
        try {
            assertEquals("{\"ok\":true,\"stopping\":false}", call("/ping", null).body());
            assertTrue(call("/", null).body().contains("const PG_BLOCKS"));
            HttpResponse<String> gated = call("/api/quest/state", null);
            assertEquals(403, gated.statusCode());
            assertTrue(gated.body().contains("\"error\":\"auth\""));
            assertTrue(call("/auth/login", "{\"login_id\":\"taro\",\"password\":\"x\"}").body().contains("\"state\":\"login\""));
            assertTrue(call("/auth/login", "{\"login_id\":\"taro\",\"password\":\"taro-pass\"}").body().contains("\"state\":\"ok\""));

            // One route of each area reaches its handler through the real Routes.install.
            String[][] areas = {
                {"/auth/state", "\"state\":\"ok\""}, {"/api/records", "\"attend\""}, {"/api/farm/plants", "["},
                {"/api/math/report", "{"}, {"/api/prog/task", "\"id\""}, {"/api/quest/state", "\"subject\""},
                {"/api/quiz/state", "{"}, {"/api/rika/recipes", "["}, {"/api/shakai/dex", "{"},
                {"/api/shop/list", "mahouaxe"}, {"/api/skins", "["}, {"/api/talk/state", "{"}};
            for (String[] a : areas) {
                HttpResponse<String> r = call(a[0], null);
                assertEquals(200, r.statusCode(), a[0] + " " + r.body());
                assertTrue(r.body().contains(a[1]), a[0] + " " + r.body());
            }

            host.server.getPluginManager().callEvent(new AsyncChatEvent(host.player, Component.text("build a red house")));
            // The house goes up over the next ticks.
            long until = System.currentTimeMillis() + 15_000;
            while (redBlocks(qp.last, host) == 0 && System.currentTimeMillis() < until) Thread.sleep(100);
            assertEquals("house", qp.last.structure);
            assertEquals("red", qp.last.color);
            assertTrue(redBlocks(qp.last, host) > 0);
        } finally {
            host.server.getPluginManager().disablePlugin(qp);
            host.server.shutdown();
            ticks.join(5000);
        }
    }

    static int redBlocks(QuestPlugin.Spec s, Host host) {
        int red = 0;
        if (s != null)
            for (int x = s.box[0]; x <= s.box[3]; x++) for (int y = s.box[1]; y <= s.box[4]; y++) for (int z = s.box[2]; z <= s.box[5]; z++)
                if (host.world.getBlockAt(x, y, z).getType().name().startsWith("RED_")) red++;
        return red;
    }

    static HttpResponse<String> call(String path, String post) throws Exception {
        HttpRequest.Builder b = HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + QuestPlugin.PORT + path));
        if (post != null) b.POST(HttpRequest.BodyPublishers.ofString(post));
        return HttpClient.newHttpClient().send(b.build(), HttpResponse.BodyHandlers.ofString());
    }
}
