/*
 * Plays the farm, the factory and the creature dexes by running the host's console commands on the
 * main thread, then checks farm stock, block states and the JSON routes. farm() and factory()
 * build each site through its goto route and return its corner. at() turns offsets from a corner
 * into the console's text coordinates, and line() prepends the command and appends extras. buy
 * tops up stars before a shop purchase and waits for the item in Steve's hand. Tests force a new
 * day by writing an old date into the farm's state and then visiting again.
 */
package com.ralvilia.quest;

import static org.junit.jupiter.api.Assertions.*;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.block.Block;
import org.bukkit.block.data.Ageable;
import org.junit.jupiter.api.Test;

/** The farm, the factory and the creature dexes: their routes and what the player does there (the host's console lines). */
class FarmTest {

    /** The host's console line, on the main thread. */
    static void does(String... a) { Started.onMain(() -> { Started.host.command(a); return true; }); }

    /** The farm built (through its route, which takes Steve there); its south-west corner. */
    static Location farm() throws Exception {
        assertEquals("{\"ok\":true}", Started.get("/api/farm/goto"));
        // An empty onMain returns only after the main thread has run what was queued before it,
        // here the route's task.
        Started.onMain(() -> true);   // after the route's task
        return Started.qp.farm.origin();
    }

    /** The factory built (through its route); its corner. */
    static Location factory() throws Exception {
        assertEquals("{\"ok\":true}", Started.get("/api/factory/goto"));
        // The factory's state starts with a world line only once it is built.
        Started.await(() -> Started.qp.factory.state().startsWith("world;"));
        // The first line split on ; gives the world then x, y and z, the factory's corner.
        String[] f = Started.qp.factory.state().split("\n")[0].split(";");
        return new Location(Started.host.world, Integer.parseInt(f[1]), Integer.parseInt(f[2]), Integer.parseInt(f[3]));
    }

    /** x y z of the block i, dy, j from the corner o, as the console takes them. */
    static String[] at(Location o, int i, int dy, int j) {
        // With a corner at 100 64 200, offsets 19, 0, 4 give "119", "64", "204".
        return new String[] {"" + (o.getBlockX() + i), "" + (o.getBlockY() + dy), "" + (o.getBlockZ() + j)};
    }

    static String[] line(String cmd, String[] xyz, String... more) {
        // Command, three coordinates, then any extras: line("place", xyz, "WHEAT") gives five
        // entries.
        String[] a = new String[4 + more.length];
        a[0] = cmd;
        System.arraycopy(xyz, 0, a, 1, 3);
        System.arraycopy(more, 0, a, 4, more.length);
        return a;
    }

    static Block block(String[] xyz) {
        return Started.host.world.getBlockAt(Integer.parseInt(xyz[0]), Integer.parseInt(xyz[1]), Integer.parseInt(xyz[2]));
    }

    /** Enough ⭐ for one more thing, then the shop's buy: the item in Steve's hand. */
    static void buy(String id, Material m) throws Exception {
        QuestPlugin qp = Started.qp;
        // Only when the balance is under 200 is starsSpent lowered by 200 before the buy.
        Started.onMain(() -> { if (qp.starBalance() < 200) qp.starsSpent -= 200; return true; });
        assertTrue(Started.post("/api/shop/buy", id).contains("\"ok\":true"));
        // The buy counts as done once the bought item is in Steve's main hand.
        Started.await(() -> Started.onMain(() -> Started.host.player.getInventory().getItemInMainHand().getType()) == m);
    }

    @Test
    void plantingTramplingAndAPlacedCaneThatIsNoHarvest() throws Exception {
        Location o = farm();
        // The soil is one block west of the crop and one block down.
        String[] crop = at(o, 19, 0, 4), soil = at(o, 18, -1, 4);
        int m = Started.mark();
        does(line("place", crop, "WHEAT"));
        Started.await(() -> Started.onMain(() -> ((Ageable) block(crop).getBlockData()).getAge()) == 2);   // a third grown
        assertTrue(Started.toldSince(m).contains("ムギ を うえました"));
        // The mission route's done list must now hold an entry with a 4.
        assertTrue(Started.get("/api/mission").matches(".*\"done\":\\[[^\\]]*4.*"));

        does(line("trample", soil));
        // Trampling leaves the soil as farmland.
        assertEquals(Material.FARMLAND, block(soil).getType());

        // Two canes the player set one on the other, broken at the foot: no harvest; the top of a grown one is.
        String[] foot = at(o, 4, 0, 27), grown = at(o, 6, 1, 27);
        int cane = Started.qp.farm.stock("sugarcane");
        does(line("place", foot, "SUGAR_CANE"));
        does(line("place", at(o, 4, 1, 27), "SUGAR_CANE"));
        does(line("break", foot));
        // A cane the player placed, broken at its foot, adds nothing to the stock.
        assertEquals(cane, Started.qp.farm.stock("sugarcane"));
        // These canes are set straight into the world without physics, not placed, so they count
        // as grown.
        Started.onMain(() -> { block(at(o, 6, 0, 27)).setType(Material.SUGAR_CANE, false); block(grown).setType(Material.SUGAR_CANE, false); return true; });
        does(line("break", grown));
        // Breaking the top of the grown cane adds exactly one.
        assertEquals(cane + 1, Started.qp.farm.stock("sugarcane"));
    }

    @Test
    void aMushroomPlacedBeforeARestartIsNoHarvestAfterIt() throws Exception {
        String[] spot = at(farm(), 10, 0, 27);
        does(line("place", spot, "RED_MUSHROOM"));
        // The restart sits between the placing and the breaking, so the mark that the mushroom was
        // placed has to survive it.
        Started.restart();
        int mushroom = Started.qp.farm.stock("mushroom");
        does(line("break", spot));
        assertEquals(Material.AIR, Started.onMain(() -> block(spot).getType()));
        // The mushroom is gone from the world, but the stock is unchanged.
        assertEquals(mushroom, Started.qp.farm.stock("mushroom"));
    }

    @Test
    void shearsOncePerSheepADayAndTheShipTagSendsACow() throws Exception {
        farm();
        QuestPlugin qp = Started.qp;
        Location s = Started.host.player.getLocation();
        // The player's spot as text, for the spawn commands.
        String[] here = {"" + s.getX(), "" + s.getY(), "" + s.getZ()};
        int wool = qp.farm.stock("wool");
        does("spawn", "SHEEP", here[0], here[1], here[2]);
        does("hold", "SHEARS");
        does("use", "SHEEP");
        // The second shear of the same sheep on the same day adds nothing.
        does("use", "SHEEP");
        assertEquals(wool + 1, qp.farm.stock("wool"));

        int beef = qp.farm.stock("beef");
        buy("shiptag", Material.NAME_TAG);
        does("spawn", "COW", here[0], here[1], here[2]);
        does("use", "COW");
        // Beef grows by the cow's tag yield, and the cow is gone from the spot.
        assertEquals(beef + Farm.tagYield(org.bukkit.entity.EntityType.COW), qp.farm.stock("beef"));
        assertTrue(Started.host.world.getEntities().stream().noneMatch(e -> e.getType() == org.bukkit.entity.EntityType.COW
                && e.getLocation().distance(s) < 1));
    }

    @Test
    void aNewDayGrowsWhatIsPlantedOnceAndThePageShowsIt() throws Exception {
        Location o = farm();
        String[] crop = at(o, 21, 0, 5), base = at(o, 8, 0, 27), top = at(o, 8, 1, 27), over = at(o, 8, 2, 27);
        Started.onMain(() -> {
            // Sand with water beside it lets the cane grow; the wheat is set down fresh, not
            // grown.
            block(crop).setType(Material.WHEAT, false);
            block(at(o, 8, -1, 27)).setType(Material.SAND, false);
            block(at(o, 9, -1, 27)).setType(Material.WATER, false);
            block(base).setType(Material.SUGAR_CANE, false);
            // An old day in the farm's state makes the next visit count as a new day.
            Started.qp.farm.state("day=2000-01-01");
            return true;
        });
        farm();
        Ageable a = (Ageable) block(crop).getBlockData();
        // One new day grows the wheat all the way to its top age.
        assertEquals(a.getMaximumAge(), a.getAge());
        // The cane grows by one block.
        assertEquals(Material.SUGAR_CANE, block(top).getType());
        assertTrue(Started.get("/api/today").contains("\"key\":\"wheat\""));
        farm();
        // The second visit is the same day, so the cane does not grow again.
        assertEquals(Material.AIR, block(over).getType());
        String page = Started.get("/api/farm/plants");
        assertTrue(page.contains("\"built\":true,\"field\":{\"w\":"), page);
    }

    @Test
    void leverShipsThePickWithinTheDaysCap() throws Exception {
        QuestPlugin qp = Started.qp;
        Location o = factory();
        int rate = Farm.shipRate("wheat");
        // Puts 30 shipping units of wheat in the unsold stock and clears the shipping picks.
        Started.onMain(() -> { qp.farm.state("unsold=wheat:" + rate * 30); qp.shipPick.clear(); return true; });
        assertTrue(Started.post("/api/farm/pick", "wheat").contains("\"ok\":true,\"pick\":[\"wheat\""));
        int per = Farm.shipWorth("wheat") * Farm.shipMult("wheat"), left = qp.shipLeft("crop"), stars = qp.quizStars;
        // Left is rounded down to whole units: with left 25 and per 10, 20 stars are paid.
        int paid = left / per * per;
        // The click waits until the factory's lever block is in place.
        Started.await(() -> Started.onMain(() -> qp.factory.isLever(block(at(o, 8, 1, 12)))));
        does(line("click", at(o, 8, 1, 12)));
        does(line("click", at(o, 8, 1, 12)));   // the day's crop allowance is spent: nothing more ships
        assertEquals(stars + paid, qp.quizStars);
        // Wheat left is rate times the 30 units less those shipped, which is paid divided by per.
        assertEquals(rate * (30 - paid / per), qp.farm.stock("wheat"));
        String full = Started.post("/api/farm/pick", "carrot");
        // The cap is reached, so carrot is refused with nothing left.
        assertTrue(full.contains("\"ok\":false,\"full\":\"crop\",\"left\":0") && full.contains("\"why\":\"cap\""), full);
    }

    @Test
    void smokerCooksThePickAndHoneyDoublesIt() throws Exception {
        QuestPlugin qp = Started.qp;
        Location o = factory();
        // Stock of 7 wheat, 1 honey and no bread, with no cook pick yet.
        Started.onMain(() -> { qp.farm.state("unsold=wheat:7,honey:1,bread:0"); qp.cookPick = ""; return true; });
        assertEquals("{\"ok\":false,\"why\":\"no\"}", Started.post("/api/farm/cook", "cookies"));
        // With honey the two loaves become 4, and honey is shown in the reply.
        assertEquals("{\"ok\":true,\"cookPick\":\"bread\",\"n\":4,\"honey\":true}", Started.post("/api/farm/cook", "bread +honey"));
        // The click waits until the factory's furnace block is in place.
        Started.await(() -> Started.onMain(() -> qp.factory.isFurnace(block(at(o, 1, 0, 8)))));
        does(line("click", at(o, 1, 0, 8)));
        assertEquals(1, qp.farm.stock("wheat"));   // 2 loaves use 6 wheat
        assertEquals(0, qp.farm.stock("honey"));
        // The 4 loaves are curing, not in stock.
        assertEquals(4, qp.farm.curing().get("bread"));
        assertEquals(0, qp.farm.stock("bread"));   // ready tomorrow
        // An old cured day makes the next page visit finish the curing.
        Started.onMain(() -> { qp.farm.state("cured=2000-01-01"); return true; });
        assertTrue(Started.get("/api/farm/plants").contains("\"curing\":"));
        assertEquals(4, qp.farm.stock("bread"));
    }

    @Test
    void dexesFillFromTheRodTheNoteAndTheBucket() throws Exception {
        Location o = farm();
        QuestPlugin qp = Started.qp;
        buy("mahourod", Material.FISHING_ROD);
        int cod = qp.fishCount.getOrDefault("COD", 0);
        does("fish", "COD");
        // The cod's count in the dex is one more than before the catch, and it is marked got.
        assertTrue(Started.get("/api/fish/dex").contains("{\"key\":\"cod\",\"icon\":\"🐟\",\"en\":\"cod\",\"ja\":\"タラ\",\"n\":" + (cod + 1) + ",\"got\":true"));

        buy("ikimononote", Material.BOOK);
        Location s = Started.host.player.getLocation();
        does("spawn", "PIG", "" + s.getX(), "" + s.getY(), "" + s.getZ());
        does("use", "PIG");
        String dex = Started.get("/api/animal/dex");
        assertTrue(dex.contains("\"en\":\"pig\",\"ja\":\"ぶた\",\"star\":") && dex.matches(".*\"en\":\"pig\"[^}]*\"got\":true.*"), dex);
        // The dex ends by saying the note is owned.
        assertTrue(dex.endsWith("\"have\":true}"));

        // a fish in the farm's tank scooped with a water bucket goes to the farm's stock
        int fish = qp.farm.stock("fish");
        String[] tank = at(o, 30, 0, 40);
        does("spawn", "TROPICAL_FISH", tank[0], tank[1], tank[2]);
        does("hold", "WATER_BUCKET");
        does("use", "TROPICAL_FISH");
        assertEquals(fish + 1, qp.farm.stock("fish"));
        // let back into the tank from the bucket, it is no new fish when scooped again
        does(line("empty", tank));
        // Steve is moved onto the tank's centre so the next use reaches the fish let back into it.
        Started.onMain(() -> Started.host.player.teleport(block(tank).getLocation().add(0.5, 0, 0.5)));
        does("use", "TROPICAL_FISH");
        // The stock is unchanged: the fish let back is not counted again.
        assertEquals(fish + 1, qp.farm.stock("fish"));

        int m = Started.mark();
        String go = Started.post("/api/fish/guide", "cod");
        assertTrue(go.startsWith("{\"ok\":true,\"place\":\""), go);
        // The guide shows a compass title to Steve.
        assertTrue(Started.toldSince(m).contains("[title -> Steve] 🧭"));
        assertEquals("cod", qp.guideFish);
        assertTrue(Started.post("/api/fish/guide", "dragon").startsWith("{\"ok\":false"));
        // The guide is stopped so it does not stay on into later tests.
        Started.onMain(() -> { qp.stopGuide(); return true; });
    }
}
