package com.ralvilia.quest;
import java.util.LinkedHashSet;
import java.util.Set;

import net.kyori.adventure.text.Component;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.Particle;
import org.bukkit.Sound;
import org.bukkit.entity.Ageable;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.CreatureSpawnEvent;
import org.bukkit.event.entity.SheepRegrowWoolEvent;
import org.bukkit.event.player.PlayerInteractEntityEvent;
import org.bukkit.event.player.PlayerShearEntityEvent;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.persistence.PersistentDataContainer;
import org.bukkit.persistence.PersistentDataType;
import org.bukkit.plugin.java.JavaPlugin;

public class QuestPlugin extends JavaPlugin implements Listener {
    Farm farm = null;
    final Set<String> animalSeen = new LinkedHashSet<>();

    @EventHandler(ignoreCancelled = true)
    public void onShipTag(PlayerInteractEntityEvent e) {
        // Entity clicks fire once for each hand, so only the main-hand event is handled and
        // nothing runs twice.
        if (e.getHand() != EquipmentSlot.HAND) return;
        ItemStack it = e.getPlayer().getInventory().getItemInMainHand();
        ItemMeta im = it == null ? null : it.getItemMeta();
        // Without a ship tag, the note is tried first and ends the click if it applies. Otherwise
        // milking, egg taking and the shear hint all run, and each one checks its own conditions.
        if (im == null || !im.getPersistentDataContainer().has(SHIPTAG_KEY(), PersistentDataType.BYTE)) {
            // しゅっかタグで ないときは ほかの 右クリック処理へ
            if (animalNote(e)) return;
            milkCow(e);
            takeEgg(e);
            shearHint(e);
            return;
        }
        // Cancel straight away so the vanilla interaction never runs, even when a check below
        // refuses the tag.
        e.setCancelled(true);
        Player p = e.getPlayer();
        Entity en = e.getRightClicked();
        if (!Farm.taggable(en.getType())) {
            p.sendTitle(plainJa("§6🏷️ この ｜子《こ》には つけられません"),
                "§f🐄うし・🐷ぶた・🐑ひつじ・🐔にわとり だけです", 3, 60, 10);
            return;
        }
        if (en.getScoreboardTags().contains("eqchar")) {
            p.sendTitle("§6🔤 えいごで よんだ 子です", "§fこの 子は §eおや§f に なれます（2とうに ムギを あげてください）", 3, 70, 10);
            p.sendMessage("§e🏷️ えいごで よんだ 子は しゅっか できません。§f2とうに ムギを あげると 赤ちゃんが うまれます —— そだてた 子を しゅっかしてください§7（ムギは のうじょうの 入口の チェストに あります）");
            return;
        }
        // 赤ちゃんは出荷不可＝育てて親にする
        if (en instanceof Ageable ag && !ag.isAdult()) {
            p.sendTitle("§6🐣 まだ 赤ちゃんです", "§fおとなに なるまで まってください（20分くらい）", 3, 60, 10);
            return;
        }
        if (farm == null) {
            p.sendTitle("§6🌾 のうじょうが まだ ありません", "§fタブレットで のうじょうを ひらこう", 3, 60, 10);
            return;
        }
        // Always called before shipLeft, as in every other path that spends the animal quota.
        rollShipDay();
        if (shipLeft("animal") <= 0) {
            p.sendTitle("§6🈵 きょうの どうぶつの わくは いっぱい", "§fあしたに なると また しゅっか できます", 3, 70, 10);
            return;
        }
        int n = Farm.tagYield(en.getType());
        String meat = Farm.meatKey(en.getType());
        // Returning here leaves the stock and the entity untouched.
        if (meat == null) return;
        farm.tagged(meat, n);
        // Save before removing the entity, so the shipped animal is recorded first.
        saveFarm();
        Location at = en.getLocation();
        en.remove();
        // Location.add changes at itself, so the sound below plays at the raised point too.
        at.getWorld().spawnParticle(Particle.CLOUD, at.add(0, 0.6, 0), 12, 0.3, 0.3, 0.3, 0.01);
        at.getWorld().playSound(at, Sound.BLOCK_WOOL_PLACE, 1f, 1.2f);
        String mname = Farm.shipName(meat);
        p.sendTitle("§a🏭 こうじょうへ おくりました", "§f" + mname + " §e" + n + "こ§f が そうこに とどいた",
            3, 70, 12);
        p.sendMessage("§a🏷️ しゅっか！ §f" + mname + " " + n + Farm.unitPlain(meat)
            + " §7（そうこの ざいこ " + farm.unsoldCount() + "こ）  §e→ タブレットで えらんで 🔴レバーを ひくと ⭐になります");
    }

    /** ずかんノートで 右クリックした やせいの どうぶつを ずかんに のせる。ノートで なければ false。 */
    private boolean animalNote(PlayerInteractEntityEvent e) {
        Player p = e.getPlayer();
        ItemMeta im = p.getInventory().getItemInMainHand().getItemMeta();
        if (im == null || !im.getPersistentDataContainer().has(NOTE_KEY(), PersistentDataType.BYTE)) return false;
        e.setCancelled(true);
        Entity en = e.getRightClicked();
        AnimalDex.Animal a = AnimalDex.of(en.getType().name().toLowerCase());
        if (a == null) { p.sendActionBar(Component.text("§7📖 この 子は どうぶつの ずかんに いません（🐟 さかなは 🎣 つりで）")); return true; }
        boolean egg = en.getPersistentDataContainer().has(EGG_SPAWN_KEY(), PersistentDataType.BYTE);
        if (en.getScoreboardTags().contains("eqchar") || isSummoned(en) || egg
            || en.getScoreboardTags().contains("petbuddy")) {
            String why = egg ? "🥚 スポーンエッグで 出した 子です"
                : en.getScoreboardTags().contains("petbuddy") ? "🐕 なかまの 子です" : "🔤 えいごで よんだ 子です";
            p.sendTitle("§6" + why, "§fずかんには §eやせいの 子§f か §eそだてた 子§f が のります。さがしに いこう", 3, 70, 10);
            return true;
        }
        int n;
        // Adding and reading the size inside one lock keeps n equal to the count this add
        // produced. A duplicate key makes add return false, and nothing is awarded.
        synchronized (this) {
            if (!animalSeen.add(a.key())) {
                p.sendActionBar(Component.text("§b📖 " + a.icon() + " " + a.name() + " §7" + a.en() + " §fは もう ずかんに のっています"));
                return true;
            }
            n = animalSeen.size();
        }
        // Saving and awarding happen outside the lock and only for a first entry.
        saveAnimalDex();
        award("dex", "rika", 0, a.stars());
        saveQuiz();
        Location at = en.getLocation().add(0, en.getHeight() + 0.3, 0);
        at.getWorld().spawnParticle(Particle.HAPPY_VILLAGER, at, 14, 0.4, 0.3, 0.4, 0);
        p.playSound(p.getLocation(), Sound.ITEM_BOOK_PAGE_TURN, 1f, 1f);
        p.playSound(p.getLocation(), Sound.ENTITY_PLAYER_LEVELUP, 1f, a.english() ? 1.4f : 1.1f);
        p.sendTitle("§a📖 ずかんに のりました！",
            "§f" + a.icon() + " " + a.name() + " §7" + a.en() + "   §e⭐" + a.stars(), 5, 70, 15);
        p.sendMessage("§a📖 " + a.icon() + " " + a.name() + " §7(" + a.en() + ")§a を ずかんに のせました"
            + "  §e⭐" + a.stars() + "  §7（" + n + " / " + AnimalDex.ALL.size() + "）");
        getLogger().info("[dex] 📖 " + a.key() + " を のせた → " + n + "/" + AnimalDex.ALL.size() + " ⭐" + a.stars());
        return true;
    }

    // スポーンエッグ・スポナー・コマンドで 出た 子に しるしを つける（ずかんに のせない）
    @EventHandler(ignoreCancelled = true)
    public void onEggSpawn(CreatureSpawnEvent e) {
        // The mark stays in the entity's data container, and animalNote refuses marked animals.
        // Breeding is not in this list, so bred young stay eligible.
        switch (e.getSpawnReason()) {
            case SPAWNER_EGG, DISPENSE_EGG, SPAWNER, TRIAL_SPAWNER, COMMAND ->
                e.getEntity().getPersistentDataContainer().set(EGG_SPAWN_KEY(), PersistentDataType.BYTE, (byte) 1);
            default -> {}
        }
    }

    /** にわとりを 右クリックして たまごを とる（1わ 1日 1かい）。 */
    private void takeEgg(PlayerInteractEntityEvent e) {
        Entity en = e.getRightClicked();
        if (en.getType() != EntityType.CHICKEN) return;
        if (farm == null) return;
        Player p = e.getPlayer();
        ItemStack held = p.getInventory().getItemInMainHand();
        // When chickenVanillaUse accepts the held item, the click is not cancelled and no egg is
        // taken.
        if (held != null && chickenVanillaUse(held.getType())) return;
        if (en.getScoreboardTags().contains("eqchar")) {
            e.setCancelled(true);
            p.sendTitle("§6🔤 えいごで よんだ 子です", "§fこの 子は §eおや§f に なれます（2わに たねを あげてください）", 3, 70, 10);
            p.sendMessage("§e🥚 えいごで よんだ とりの たまごは ⭐に なりません。§f2わに たねを あげると ひよこが うまれます —— そだてた 子から もらってください§7（たねは のうじょうの 入口の チェストに あります）");
            return;
        }
        if (en instanceof Ageable ag && !ag.isAdult()) {
            e.setCancelled(true);
            p.sendTitle("§6🐣 まだ ひよこです", "§fおとなに なると たまごが とれます", 3, 60, 10);
            return;
        }
        String today = todayKey();
        PersistentDataContainer pdc = en.getPersistentDataContainer();
        // An unmarked chicken gives null here, and today.equals(null) is false, so its first egg
        // is allowed.
        if (today.equals(pdc.get(EGG_KEY(), PersistentDataType.STRING))) {
            e.setCancelled(true);
            p.sendTitle("§6🥚 この とりは きょう とりました", "§fまた あした ——ほかの とりなら とれます", 3, 60, 10);
            return;
        }
        rollShipDay();
        if (shipLeft("animal") <= 0) {
            e.setCancelled(true);
            p.sendTitle("§6🈵 きょうの どうぶつの わくは いっぱい", "§fあしたに なると また ⭐に なります", 3, 70, 10);
            return;
        }
        e.setCancelled(true);
        // Stamp the day before counting, so the same chicken counts once per day key.
        pdc.set(EGG_KEY(), PersistentDataType.STRING, today);
        farm.tagged("egg", 1);
        saveFarm();
        Location at = en.getLocation().add(0, 0.6, 0);
        at.getWorld().spawnParticle(Particle.HAPPY_VILLAGER, at, 10, 0.3, 0.2, 0.3, 0.01);
        at.getWorld().playSound(at, Sound.ENTITY_CHICKEN_EGG, 1f, 1.2f);
        p.sendTitle("§a🥚 たまごが とれた！", "§fそうこに " + farm.stock("egg") + "こ §7（あと "
            + farm.toNextStar("egg") + "こ で ⭐1・1日 1わ 1かい）", 3, 65, 12);
    }

    /** ひつじの けを かる（1とう 1日 1かい）。 */
    @EventHandler(ignoreCancelled = true)
    public void onShear(PlayerShearEntityEvent e) {
        // This handler never cancels the shear, so vanilla wool still drops. Only the star stock
        // is limited.
        if (e.getEntity().getType() != EntityType.SHEEP) return;
        Player p = e.getPlayer();
        Entity en = e.getEntity();
        if (en.getScoreboardTags().contains("eqchar")) {
            p.sendMessage("§e🧶 えいごで よんだ 子の けは ⭐に なりません。§f"
                + "この 子は §eおや§f に なれます —— 2とうに ムギを あげると 赤ちゃんが うまれます"
                + "§7（ムギは のうじょうの 入口の チェストに あります）");
            return;
        }
        if (farm == null) { p.sendTitle("§6🌾 のうじょうが まだ ありません", "§fタブレットで のうじょうを ひらこう", 3, 60, 10); return; }
        String today = todayKey();
        PersistentDataContainer pdc = en.getPersistentDataContainer();
        if (today.equals(pdc.get(WOOL_KEY(), PersistentDataType.STRING))) {
            p.sendMessage("§e🧶 この ひつじは §fきょう ⭐に しました§e。§fまた あした ——ほかの ひつじなら とれます §7（1日 1とう 1かい）");
            return;
        }
        rollShipDay();
        if (shipLeft("animal") <= 0) {
            p.sendTitle("§6🈵 きょうの どうぶつの わくは いっぱい", "§fあしたに なると また ⭐に なります", 3, 70, 10);
            return;
        }
        // The same day stamp also stops regrowth in onWoolRegrow.
        pdc.set(WOOL_KEY(), PersistentDataType.STRING, today);
        farm.tagged("wool", 1); saveFarm();
        p.sendTitle("§a🧶 ひつじの けを かった！", "§fそうこに " + farm.stock("wool") + "こ §7（あと "
            + farm.toNextStar("wool") + "こ で ⭐1）", 3, 65, 12);
        p.sendMessage("§a🧶 ⭐に なりました！ §fこの ひつじは §eあした§f に なると また けが はえます §7（1日 1とう 1かい・ほかの ひつじなら いま とれます）");
        // くさの うえに いないと けが もどらないので 知らせる
        Material under = en.getLocation().add(0,-1,0).getBlock().getType();
        Material at = en.getLocation().getBlock().getType();
        boolean onGrass = under == Material.GRASS_BLOCK
            || at.name().endsWith("GRASS") || at.name().endsWith("FERN");
        if (!onGrass)
            p.sendMessage("§e🌱 この ひつじは §fくさの うえ§e に いません。§fくさを たべないと けは もどりません —— くさの ある ところへ つれて いってください");
    }

    /** きょう けを かった ひつじは きょうの うちは けが はえない。 */
    @EventHandler(ignoreCancelled = true)
    public void onWoolRegrow(SheepRegrowWoolEvent e) {
        String last = e.getEntity().getPersistentDataContainer()
            .get(WOOL_KEY(), PersistentDataType.STRING);
        // Only a sheep stamped with today's key is held back. Unstamped sheep and sheep stamped on
        // an earlier day regrow as in vanilla.
        if (!todayKey().equals(last)) return;
        e.setCancelled(true);
    }

}
