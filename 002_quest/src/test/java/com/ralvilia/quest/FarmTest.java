package com.ralvilia.quest;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import org.bukkit.Material;
import org.bukkit.Server;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.block.data.Ageable;
import org.bukkit.entity.Player;
import org.bukkit.event.block.Action;
import org.bukkit.event.player.PlayerInteractEvent;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The farm's stock through the factory's lever and smoker, and a new day in the field. */
class FarmTest {
    @TempDir File dir;
    World w;
    Player p;
    QuestPlugin qp;

    @BeforeEach
    void up() {
        Server s = new Server(dir);
        w = s.createWorld("world", 1);
        p = s.addPlayer("taro");
        qp = new QuestPlugin();
        qp.farm = new Farm(qp);
        qp.factory = new Factory(qp);
        qp.factory.state("world;0;64;0");   // the factory stands at 0,64,0: lever 8,65,12, smokers x1 z6..10
    }

    /** Clicks a block of the factory with the right hand. */
    void click(int x, int y, int z, Material m) {
        Block b = w.getBlockAt(x, y, z);
        b.setType(m, false);
        PlayerInteractEvent e = new PlayerInteractEvent(p, Action.RIGHT_CLICK_BLOCK, b);
        if (m == Material.LEVER) qp.onFactoryLever(e); else qp.onFactoryCook(e);
    }

    @Test
    void leverPaysStarsForThePickWithinTheDaysCap() {
        int rate = Farm.shipRate("wheat"), per = Farm.shipWorth("wheat") * Farm.shipMult("wheat");
        qp.farm.tagged("wheat", rate * 30);
        qp.shipPick.add("wheat");
        click(8, 65, 12, Material.LEVER);
        int paid = QuestPlugin.SHIP_CAP / per * per;
        assertEquals(paid, qp.quizStars);
        assertEquals(rate * (30 - paid / per), qp.farm.stock("wheat"));
        click(8, 65, 12, Material.LEVER);   // the day's crop allowance is spent: nothing more ships
        assertEquals(paid, qp.quizStars);
        assertEquals(rate * (30 - paid / per), qp.farm.stock("wheat"));
    }

    @Test
    void smokerCooksThePickAndHoneyDoublesIt() {
        qp.farm.tagged("wheat", 7);
        qp.farm.tagged("honey", 1);
        qp.cookPick = "bread";
        qp.cookHoney = true;
        click(1, 64, 8, Material.SMOKER);
        assertEquals(1, qp.farm.stock("wheat"));   // 2 loaves use 6 wheat
        assertEquals(0, qp.farm.stock("honey"));
        assertEquals(4, qp.farm.curing().get("bread"));
        assertEquals(0, qp.farm.stock("bread"));   // ready tomorrow
        assertEquals("", qp.cookPick);
        qp.farm.state("cured=2000-01-01");
        qp.rollShipDay();
        assertEquals(4, qp.farm.stock("bread"));
    }

    @Test
    void aNewDayGrowsWhatIsPlantedOnce() {
        qp.farm.state("world;0;64;0\nday=2000-01-01");
        w.getBlockAt(16, 63, 4).setType(Material.FARMLAND, false);
        Block wheat = w.getBlockAt(16, 64, 4);
        wheat.setType(Material.WHEAT, false);
        w.getBlockAt(4, 63, 27).setType(Material.SAND, false);
        w.getBlockAt(5, 63, 27).setType(Material.WATER, false);
        w.getBlockAt(4, 64, 27).setType(Material.SUGAR_CANE, false);
        assertTrue(qp.farm.advanceIfNewDay());
        Ageable a = (Ageable) wheat.getBlockData();
        assertEquals(a.getMaximumAge(), a.getAge());
        assertEquals(Material.SUGAR_CANE, w.getBlockAt(4, 65, 27).getType());
        assertTrue(qp.farm.changesJson().contains("\"key\":\"wheat\""));
        assertFalse(qp.farm.advanceIfNewDay());
        assertEquals(Material.AIR, w.getBlockAt(4, 66, 27).getType());
    }
}
