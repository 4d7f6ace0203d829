/*
 * Exercises the star economy end to end: quiz stars and their daily log, buying from the exchange
 * shop, landmark builds and their undo, pets, and the magic axe. Each test sets qp.starsSpent on
 * the main thread to give itself an exact balance, then checks the balance in the route answers
 * and in qp.starBalance. Tests that build stand at their own x (2400, 2600, 2800) so their
 * structures don't meet. After every test, Started.risen waits for rising builds to finish.
 * Otherwise the tour that ends a build would move Steve during the next test.
 */
package com.ralvilia.quest;

import static org.junit.jupiter.api.Assertions.*;

import java.net.http.HttpResponse;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Tameable;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/** The star log, the exchange shop, pets and the magic axe, through the real routes and the host's console lines. */
class ShopTest {
    /**
     * Runs after every test so a build still rising can't move Steve while the next test is
     * running.
     */
    @AfterEach
    void landed() throws InterruptedException { Started.risen(); }

    /** The teacher's welcome ⭐ (taro's grant) has come in through the sync after sign-in, so the balance stays put. */
    static void granted() throws InterruptedException { Started.await(() -> Started.toldSince(0).contains("[chat -> Steve] ⭐ せんせいから 5 とどきました")); }

    /**
     * Reads the item type in Steve's main hand on the main thread; tests poll it because bought
     * items reach the hand a few ticks later.
     */
    static Material hand() { return Started.onMain(() -> Started.host.player.getInventory().getItemInMainHand().getType()); }

    /**
     * Takes the first integer after the quoted key and fails the test if the key is absent. For
     * example, "gained":4 gives 4, and a leading minus is kept.
     */
    static int num(String json, String key) {
        Matcher m = Pattern.compile("\"" + key + "\":(-?\\d+)").matcher(json);
        assertTrue(m.find(), json);
        return Integer.parseInt(m.group(1));
    }

    @Test
    void starLogCountsTodaysDrillStarsByLevel() throws Exception {
        // Used for list entries whose prefix already contains the key, such as a level's or a
        // source's stars.
        java.util.function.BiFunction<String, String, Integer> stars = (log, at) -> {   // 0 where the log has none yet
            Matcher m = Pattern.compile(Pattern.quote(at) + "(\\d+)").matcher(log);
            return m.find() ? Integer.parseInt(m.group(1)) : 0;
        };
        String before = Started.get("/api/stars/log");
        Started.get("/api/quiz/next?subject=math&level=3");
        // The answer is read from the plug-in's currentQuizAnswer, so the reply always counts as
        // correct and gains stars.
        String r = Started.post("/api/quiz/answer", Started.onMain(() -> Started.qp.currentQuizAnswer));
        int gained = num(r, "gained");
        assertTrue(gained > 0, r);
        String after = Started.get("/api/stars/log");
        // The gained stars must show up three times: in levelTotal, in the level 3 entry and in
        // the drill source entry. stars gives 0 where today's log had no entry yet, so a first run
        // also adds up.
        assertEquals(num(before, "levelTotal") + gained, num(after, "levelTotal"), after);
        assertEquals(stars.apply(before, "{\"lv\":3,\"stars\":") + gained, stars.apply(after, "{\"lv\":3,\"stars\":"), after);
        assertEquals(stars.apply(before, "{\"src\":\"drill\",\"stars\":") + gained, stars.apply(after, "{\"src\":\"drill\",\"stars\":"), after);
    }

    @Test
    void aPurchaseSpendsStarsAndIsRefusedPastTheBalance() throws Exception {
        QuestPlugin qp = Started.qp;
        Shop.Item fw = Shop.byId("fwbig");
        granted();
        // granted runs first, so the welcome grant has already arrived and can't change the
        // balance later. starsSpent is then chosen so that after exactly one fwbig, 3 stars
        // remain, as the buy's answer shows.
        Started.onMain(() -> qp.starsSpent = qp.quizStars + 300 - fw.price() - 3);   // enough for one, 3 ⭐ left
        String ok = Started.post("/api/shop/buy", "fwbig");
        assertTrue(ok.startsWith("{\"ok\":true,\"balance\":3,\"got\":"), ok);
        Started.await(() -> hand() == Material.FIREWORK_ROCKET);
        // A second fwbig costs more than the 3 left, so it is refused and the balance stays at 3.
        assertTrue(Started.post("/api/shop/buy", "fwbig").startsWith("{\"ok\":false,\"error\":\"⭐が たりません\",\"balance\":3}"));
        assertEquals(3, qp.starBalance());
        assertTrue(Started.get("/api/shop/list").startsWith("{\"balance\":3,"));
        // A GET of the buy route answers 405 and an unknown item id answers 400. Neither one
        // touches the balance.
        HttpResponse<String> get = Started.call("/api/shop/buy", null), none = Started.call("/api/shop/buy", "nothing");
        assertEquals(405, get.statusCode());
        assertEquals(400, none.statusCode());
        assertEquals(3, qp.starBalance());
    }

    @Test
    void aLandmarkIsBuiltUndoneWithoutRefundAndPlacedAgainFree() throws Exception {
        QuestPlugin qp = Started.qp;
        Started.standAt(2400, 2400, 0f);
        granted();
        // This leaves exactly the tower's 150, so the buy brings the balance down to 0.
        Started.onMain(() -> qp.starsSpent = qp.quizStars + 300 - 150);   // the tower's price
        assertTrue(Started.post("/api/shop/buy", "tokyotower").startsWith("{\"ok\":true,\"balance\":0"));
        // The build is recorded in qp.last and gains an entry in the shop undo store; the box
        // taken from qp.last is its bounds in the world.
        Started.await(() -> qp.last != null && "tokyotower".equals(qp.last.structure) && MagicUndo.SHOP.has());
        int[] box = qp.last.box;
        Started.await(() -> solid(box) > 0);
        assertTrue(Started.get("/api/shop/list").contains("\"id\":\"tokyotower\"") && Started.get("/api/shop/list")
                .matches(".*\"id\":\"tokyotower\"[^}]*\"undo\":true.*"));
        // Undo needs the id of the last build or an empty body. kiyomizu is refused, and the empty
        // body undoes the tower.
        assertEquals("{\"ok\":false,\"error\":\"いまは 取りけせません\"}", Started.post("/api/shop/undo", "kiyomizu"));
        assertEquals("{\"ok\":true}", Started.post("/api/shop/undo", ""));
        Started.await(() -> !MagicUndo.SHOP.has());
        assertEquals(0, solid(box));   // the air the tower stood in is air again
        // Undoing gives no refund. A bought landmark can then be placed again for free while the
        // balance stays 0, but liberty was never bought and is refused.
        assertEquals(0, qp.starBalance());
        assertEquals("{\"ok\":true}", Started.post("/api/shop/place", "tokyotower"));
        Started.await(() -> solid(box) > 0);
        assertEquals(0, qp.starBalance());
        assertTrue(Started.post("/api/shop/place", "liberty").startsWith("{\"ok\":false"));
    }

    /** Blocks other than air in the box above the ground's level at its corner. */
    static int solid(int[] box) {
        return Started.onMain(() -> {
            World w = Started.host.world;
            int n = 0, ground = w.getHighestBlockYAt(box[0] - 3, box[2] - 3);
            for (int x = box[0]; x <= box[3]; x++) for (int y = Math.max(box[1], ground + 8); y <= box[4]; y++)
                for (int z = box[2]; z <= box[5]; z++) if (!w.getBlockAt(x, y, z).getType().isAir()) n++;
            return n;
        });
    }

    @Test
    void petsComeTamedNamedAndGoWhenSaidByeAtMostThree() throws Exception {
        QuestPlugin qp = Started.qp;
        Started.standAt(2600, 2400, 0f);
        // The balance is raised well past any pet's price, then every pet left from earlier runs
        // is sent off, so the at-most-three limit counts from zero.
        Started.onMain(() -> qp.starsSpent = qp.quizStars + 300 - 1000);
        for (UUID u : Started.onMain(() -> new java.util.ArrayList<>(qp.pets.keySet()))) Started.post("/api/shop/pet", "bye\t" + u);
        // The text after the newline becomes the pet's name. The wolf wears it as its custom name
        // with the §e colour prefix in front.
        assertTrue(Started.post("/api/shop/buy", "dog\nポチ").contains("\"ok\":true"));
        UUID id = Started.onMain(() -> qp.pets.keySet().iterator().next());
        Entity dog = Started.onMain(() -> org.bukkit.Bukkit.getEntity(id));
        assertEquals(org.bukkit.entity.EntityType.WOLF, dog.getType());
        assertTrue(((Tameable) dog).isTamed() && dog.isInvulnerable());
        assertEquals("§eポチ", dog.getCustomName());
        assertTrue(Started.get("/api/shop/list").contains("\"pets\":[{\"uuid\":\"" + id + "\",\"emoji\":\"🐕\",\"name\":\"ポチ\"}]"));

        // Pet route bodies are tab-separated: the action, the pet's UUID and, for rename, the new
        // name.
        assertEquals("{\"ok\":true}", Started.post("/api/shop/pet", "rename\t" + id + "\tハチ"));
        Started.await(() -> "§eハチ".equals(dog.getCustomName()));
        // The dog is moved 30 blocks away so that call has to bring it back to within 2 blocks of
        // Steve.
        Started.onMain(() -> dog.teleport(dog.getLocation().add(30, 0, 0)));
        assertEquals("{\"ok\":true}", Started.post("/api/shop/pet", "call\t" + id));
        Started.await(() -> dog.getLocation().distance(Started.host.player.getLocation()) < 2);

        assertTrue(Started.post("/api/shop/buy", "cat").contains("\"ok\":true"));
        assertTrue(Started.post("/api/shop/buy", "parrot").contains("\"ok\":true"));
        // The dog, cat and parrot make three, so the horse is refused with the limit message. An
        // unknown UUID answers 404 and a GET answers 405.
        assertTrue(Started.post("/api/shop/buy", "horse").contains("なかまは 3ひきまで"));
        assertEquals(404, Started.call("/api/shop/pet", "bye\t" + UUID.randomUUID()).statusCode());
        assertEquals(405, Started.call("/api/shop/pet", null).statusCode());
        assertEquals("{\"ok\":true}", Started.post("/api/shop/pet", "bye\t" + id));
        // bye removes the entity from the world as well as its entry in qp.pets.
        Started.await(() -> !dog.isValid());
        assertFalse(qp.pets.containsKey(id));
    }

    @Test
    void theMagicAxeFellsAGrownTreeAndTheUndoStillWorksAfterARestart() throws Exception {
        QuestPlugin qp = Started.qp;
        Location at = Started.standAt(2800, 2400, 0f);
        // The tree is built 30 blocks up so that felling can only reach blocks placed here. It has
        // three logs, a ring of eight leaves level with the top log, and one leaf above it.
        int x = at.getBlockX() + 2, y = at.getBlockY() + 30, z = at.getBlockZ();   // a tree up in the air
        Started.onMain(() -> {
            World w = Started.host.world;
            for (int i = 0; i < 3; i++) w.getBlockAt(x, y + i, z).setType(Material.OAK_LOG, false);
            for (int dx = -1; dx <= 1; dx++) for (int dz = -1; dz <= 1; dz++)
                if (dx != 0 || dz != 0) w.getBlockAt(x + dx, y + 2, z + dz).setType(Material.OAK_LEAVES, false);
            w.getBlockAt(x, y + 3, z).setType(Material.OAK_LEAVES, false);
            return true;
        });
        // This leaves exactly 60 stars, enough for the axe.
        Started.onMain(() -> qp.starsSpent = qp.quizStars + 300 - 60);
        assertTrue(Started.post("/api/shop/buy", "mahouaxe").contains("\"ok\":true"));
        Started.await(() -> hand() == Material.NETHERITE_AXE);
        // Breaking only the bottom log fells the whole tree, and both the top log and the leaves
        // are found as air.
        FarmTest.does("break", "" + x, "" + y, "" + z);
        World w = Started.host.world;
        assertEquals(Material.AIR, w.getBlockAt(x, y + 2, z).getType());
        assertEquals(Material.AIR, w.getBlockAt(x + 1, y + 2, z + 1).getType());
        assertEquals(Material.AIR, w.getBlockAt(x, y + 3, z).getType());

        // The restart starts the server and plug-in again in the same folder; after it, the axe
        // comes back through regive. Clicking below the trunk while sneaking undoes the felling,
        // which shows that the undo record survived the restart.
        Started.restart();
        w = Started.host.world;
        assertTrue(Started.post("/api/shop/regive", "mahouaxe").startsWith("{\"ok\":true"));
        Started.await(() -> hand() == Material.NETHERITE_AXE);
        FarmTest.does("sneak");
        FarmTest.does("click", "" + x, "" + (y - 1), "" + z);
        FarmTest.does("sneak");
        assertEquals(Material.OAK_LOG, w.getBlockAt(x, y, z).getType());
        assertEquals(Material.OAK_LOG, w.getBlockAt(x, y + 2, z).getType());
        assertEquals(Material.OAK_LEAVES, w.getBlockAt(x + 1, y + 2, z + 1).getType());
        assertEquals(Material.OAK_LEAVES, w.getBlockAt(x, y + 3, z).getType());
    }
}
