package com.ralvilia.quest;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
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
        try (RouteCalls api = new RouteCalls(qp).route("/shop/buy", ShopRoutes::handleShopBuy)) {
            Shop.Item fw = Shop.byId("fwbig");
            int before = qp.starBalance();
            String ok = api.call("/shop/buy", "fwbig");
            assertTrue(ok.contains("\"ok\":true"), ok);
            assertEquals(before - fw.price(), qp.starBalance());
            assertEquals(Material.FIREWORK_ROCKET, qp.sync(() -> p.getInventory().getItemInMainHand().getType(), null));

            qp.starsSpent += qp.starBalance() - (fw.price() - 1);   // one ⭐ short
            String no = api.call("/shop/buy", "fwbig");
            assertTrue(no.contains("\"ok\":false"), no);
            assertEquals(fw.price() - 1, qp.starBalance());
        } finally {
            server.shutdown();
        }
    }
}
