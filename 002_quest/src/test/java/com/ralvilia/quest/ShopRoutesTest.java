package com.ralvilia.quest;

import static org.junit.jupiter.api.Assertions.*;

import com.sun.net.httpserver.HttpServer;
import java.io.File;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ShopRoutesTest {
    @TempDir File dir;

    @Test
    void aPurchaseSpendsStarsAndIsRefusedPastTheBalance() throws Exception {
        org.bukkit.Server server = new org.bukkit.Server(dir);
        server.createWorld("world", 1);
        Player p = server.addPlayer("kid");
        QuestPlugin qp = new QuestPlugin();
        Thread main = new Thread(server::run);
        main.setDaemon(true);
        main.start();
        HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        http.createContext("/shop/buy", ex -> ShopRoutes.handleShopBuy(qp, ex));
        http.start();
        HttpRequest buy = HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + http.getAddress().getPort() + "/shop/buy"))
                .POST(HttpRequest.BodyPublishers.ofString("fwbig")).build();
        try {
            Shop.Item fw = Shop.byId("fwbig");
            int before = qp.starBalance();
            String ok = HttpClient.newHttpClient().send(buy, HttpResponse.BodyHandlers.ofString()).body();
            assertTrue(ok.contains("\"ok\":true"), ok);
            assertEquals(before - fw.price(), qp.starBalance());
            assertEquals(Material.FIREWORK_ROCKET, qp.sync(() -> p.getInventory().getItemInMainHand().getType(), null));

            qp.starsSpent += qp.starBalance() - (fw.price() - 1);   // one ⭐ short
            String no = HttpClient.newHttpClient().send(buy, HttpResponse.BodyHandlers.ofString()).body();
            assertTrue(no.contains("\"ok\":false"), no);
            assertEquals(fw.price() - 1, qp.starBalance());
        } finally {
            http.stop(0);
            server.shutdown();
        }
    }
}
