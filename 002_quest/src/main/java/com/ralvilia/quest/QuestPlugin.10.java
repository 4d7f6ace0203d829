package com.ralvilia.quest;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.Particle;
import org.bukkit.Sound;
import org.bukkit.World;
import org.bukkit.boss.BarColor;
import org.bukkit.boss.BarStyle;
import org.bukkit.boss.BossBar;
import org.bukkit.entity.Ageable;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.entity.Tameable;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.world.EntitiesLoadEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.persistence.PersistentDataType;
import org.bukkit.plugin.java.JavaPlugin;

public class QuestPlugin extends JavaPlugin implements Listener {

    volatile int quizStars = 0;

    record Town(String emoji, String label, String world, int x, int y, int z) {}
    final List<Town> towns = new CopyOnWriteArrayList<>();
    EnTown enTown;

    volatile String authState = "checking";
    private BossBar authBar;

    private volatile boolean authSaid = false;

    private void authShow() {
        if ("checking".equals(authState)) return;
        boolean need = !authOk();
        if (need && authBar == null) {
            authBar = Bukkit.createBossBar(authBarKey(),
                    "🔐 ログインが ひつようです — パソコンの がめんで ログインしてください",
                    BarColor.RED, BarStyle.SOLID);
        }
        if (authBar != null) {
            authBar.removeAll();
            if (need) for (Player p : Bukkit.getOnlinePlayers()) authBar.addPlayer(p);
            authBar.setVisible(need);
        }
        if (!need) { authSaid = false; return; }
        if (authSaid) return;
        authSaid = true;
        for (Player p : Bukkit.getOnlinePlayers()) {
            p.sendTitle("§c🔐 ログインが ひつようです",
                    "パソコンの がめんで ログインしてください", 5, 120, 15);
            p.sendMessage("§c🔐 §fスタディクラフトは §eログインしてから§f つかえます");
            p.sendMessage("§7   パソコンの画面で、教室の ログインID と パスワードを 入力してください");
            p.playSound(p.getLocation(), Sound.BLOCK_NOTE_BLOCK_BASS, 0.8f, 0.8f);
        }
    }
    private void authNoticeSoon() { schedule(this::authShow); }

    final MathBuilds math = new MathBuilds(this);
    final RikaBuilds rika = new RikaBuilds(this);
    final ShakaiBuilds shakai = new ShakaiBuilds(this);
    final List<RikaBuilds.Invention> inventions = new ArrayList<>();
    private static final String PAL_SEP = "\u0001";
    private NamespacedKey hirobaKey;
    private NamespacedKey kitKey;
    private static final String EN_TOWN_LABEL = "英語の 町";

    private File rikaInvFile() { return dataFile("rikainv.dat"); }

    void saveInventions() {
        try {
            if (!getDataFolder().exists()) getDataFolder().mkdirs();
            StringBuilder sb = new StringBuilder();
            for (RikaBuilds.Invention v : inventions) {
                sb.append(v.name().replace("\t", " ")).append('\t')
                        .append(String.join(PAL_SEP, v.palette())).append('\t');
                for (int i = 0; i < v.cells().length; i++) {
                    if (i > 0) sb.append(',');
                    sb.append(v.cells()[i]);
                }
                sb.append('\n');
            }
            Files.writeString(rikaInvFile().toPath(), sb.toString());
        } catch (Exception e) {
            getLogger().warning("could not save inventions: " + e);
        }
    }

    private void loadInventions() {
        try {
            File f = rikaInvFile();
            if (!f.exists()) return;
            inventions.clear();
            for (String line : Files.readString(f.toPath()).split("\n")) {
                String[] c = line.split("\t", -1);
                if (c.length < 3 || c[0].isEmpty()) continue;
                List<String> pal = new ArrayList<>(List.of(c[1].split(PAL_SEP, -1)));
                String[] xs = c[2].split(",");
                int[] cells = new int[xs.length];
                for (int i = 0; i < xs.length; i++) cells[i] = Integer.parseInt(xs[i].trim());
                inventions.add(new RikaBuilds.Invention(c[0], pal, cells));
            }
        } catch (Exception e) {
            getLogger().warning("could not load inventions: " + e);
        }
    }

    private NamespacedKey HIROBA_KEY() {
        if (hirobaKey == null) hirobaKey = new NamespacedKey(this, "hiroba");
        return hirobaKey;
    }

    private NamespacedKey KIT_KEY() {
        if (kitKey == null) kitKey = new NamespacedKey(this, "kit");
        return kitKey;
    }

    private ItemStack markKit(ItemStack st) {
        ItemMeta im = st.getItemMeta();
        if (im == null) return st;
        im.getPersistentDataContainer().set(KIT_KEY(), PersistentDataType.BYTE, (byte) 1);
        st.setItemMeta(im);
        return st;
    }

    boolean keepFromKit(ItemStack st) {
        if (st == null || st.getType() == Material.AIR) return false;
        ItemMeta im = st.hasItemMeta() ? st.getItemMeta() : null;
        if (im != null && im.getPersistentDataContainer().has(KIT_KEY(), PersistentDataType.BYTE))
            return false;
        return true;
    }

    boolean precious(ItemStack st) {
        if (st == null || st.getType() == Material.AIR || !st.hasItemMeta()) return false;
        ItemMeta im = st.getItemMeta();
        if (im == null) return false;
        if (im.getPersistentDataContainer().has(KIT_KEY(), PersistentDataType.BYTE)) return false;
        return im.hasDisplayName() || im.hasEnchants()
                || !im.getPersistentDataContainer().isEmpty();
    }

    static String itemLabel(ItemStack st) {
        ItemMeta im = st.getItemMeta();
        if (im != null && im.hasDisplayName()) return im.getDisplayName();
        return st.getType().name().toLowerCase().replace('_', ' ');
    }

    void layoutKit(Player p, List<ItemStack> slots) {
        PlayerInventory inv = p.getInventory();
        List<ItemStack> keep = new ArrayList<>();
        List<ItemStack> plain = new ArrayList<>();
        for (int i = 0; i < slots.size(); i++) {
            ItemStack cur = inv.getItem(i);
            if (!keepFromKit(cur)) continue;
            (precious(cur) ? keep : plain).add(cur);
        }
        for (int i = 0; i < slots.size(); i++) inv.setItem(i, markKit(slots.get(i)));
        inv.setHeldItemSlot(0);
        rika.ensureStash();
        if (keep.isEmpty() && plain.isEmpty()) return;
        int away = 0;
        StringBuilder names = new StringBuilder();
        for (ItemStack st : keep) {
            if (!"あずかりばこに 入れたよ".equals(stash(p, st))) away++;
            if (names.length() > 0) names.append("§e・§f");
            names.append(itemLabel(st));
        }
        for (ItemStack st : plain) {
            if (!"あずかりばこに 入れたよ".equals(stash(p, st))) away++;
        }
        StringBuilder msg = new StringBuilder("§e🧰 どうぐを ならべる ために ");
        if (names.length() > 0) msg.append("§f").append(names);
        if (!plain.isEmpty())
            msg.append(names.length() > 0 ? "§e と " : "").append("§fふつうの ブロック ").append(plain.size())
                    .append("こ");
        msg.append("§e を §d💜あずかりばこ§e（入口の となりの むらさきの はこ）に しまいました")
                .append(away > 0
                ? "§e。§f入りきらない ぶんは もち物か 足もと§e（光って ずっと まっている）"
                : "");
        p.sendMessage(msg.toString());
        getLogger().info("[rika] 🧰 キットを並べる前に " + (keep.size() + plain.size())
                + " 個をあずかりばこへ（⭐の道具 " + keep.size() + " / ふつうのブロック " + plain.size() + "）"
                + (away > 0 ? "（うち " + away + " 個は入りきらず もち物／足もと）" : ""));
    }

    private String stash(Player p, ItemStack st) {
        Map<Integer, ItemStack> left = p.getEnderChest().addItem(st);
        if (left.isEmpty()) return "あずかりばこに 入れたよ";
        String to = "もち物に 入れたよ";
        for (ItemStack s : left.values()) to = giveOrDrop(p, s, false);
        return to;
    }

    List<ItemStack> rikaKitSlots() {
        List<ItemStack> slots = new ArrayList<>();
        for (RikaBuilds.Tool t : RikaBuilds.KIT) slots.add(new ItemStack(t.mat(), 64));
        return slots;
    }

    static String waitFor(CompletableFuture<String> f, String dflt) {
        return waitFor(f, dflt, 2);
    }

    static String waitFor(CompletableFuture<String> f, String dflt, int sec) {
        try {
            return f.get(sec, TimeUnit.SECONDS);
        } catch (Exception e) {
            return dflt;
        }
    }

    private File rikaLabFile() { return dataFile("rikalab.dat"); }

    void saveRikaLab() {
        try {
            if (!getDataFolder().exists()) getDataFolder().mkdirs();
            Files.writeString(rikaLabFile().toPath(), rika.labState() + "\n" + rika.shopState());
        } catch (Exception e) {
            getLogger().warning("could not save rika lab: " + e);
        }
    }

    private void loadRikaLab() {
        try {
            File f = rikaLabFile();
            if (!f.exists()) return;
            String[] lines = Files.readString(f.toPath()).split("\n");
            rika.labState(lines[0].trim());
            if (lines.length > 1 && !lines[1].isBlank()) rika.shopState(lines[1].trim());
        } catch (Exception e) {
            getLogger().warning("could not load rika lab: " + e);
        }
    }

    void pinVillage() {
        Location o = math.villageOrigin();
        if (o == null || o.getWorld() == null) return;
        towns.add(new Town("🏘️", "算数の 町",
                o.getWorld().getName(), o.getBlockX(), o.getBlockY(), o.getBlockZ()));
        saveTowns();
    }

    private void pinEnTown() {
        if (enTown == null || !enTown.hasTown()) return;
        Location at = enTown.lastView() != null ? enTown.lastView() : enTown.townCentre();
        if (at == null || at.getWorld() == null) return;
        towns.removeIf(t -> EN_TOWN_LABEL.equals(t.label()));
        towns.add(new Town("🔤", EN_TOWN_LABEL, at.getWorld().getName(),
                at.getBlockX(), at.getBlockY(), at.getBlockZ()));
        saveTowns();
    }

    int starsSpent = 0;
    final LinkedHashMap<String, Integer> owned = new LinkedHashMap<>();

    private static final int STARTER_STARS = 300;

    static final int PET_MAX = 3;

    private File shopFile() { return dataFile("shop.dat"); }
    int starBalance() { return Math.max(0, quizStars + STARTER_STARS - starsSpent); }

    final LinkedHashMap<UUID, String[]> pets = new LinkedHashMap<>();
    final LinkedHashSet<UUID> petsGone = new LinkedHashSet<>();

    private File petsFile() { return dataFile("pets.dat"); }
    private File petsGoneFile() { return dataFile("petsbye.dat"); }

    private void loadPetsGone() {
        try {
            File f = petsGoneFile();
            if (!f.exists()) return;
            for (String line : Files.readAllLines(f.toPath())) {
                if (line.isBlank()) continue;
                try { petsGone.add(UUID.fromString(line.trim())); } catch (Exception ignored) {}
            }
        } catch (Exception e) {
            getLogger().warning("could not load petsbye: " + e);
        }
    }
    void savePetsGone() {
        try {
            if (!getDataFolder().exists()) getDataFolder().mkdirs();
            StringBuilder sb = new StringBuilder();
            for (UUID u : petsGone) sb.append(u).append('\n');
            Files.writeString(petsGoneFile().toPath(), sb.toString());
        } catch (Exception e) {
            getLogger().warning("could not save petsbye: " + e);
        }
    }
    void savePets() {
        try {
            if (!getDataFolder().exists()) getDataFolder().mkdirs();
            StringBuilder sb = new StringBuilder();
            for (Map.Entry<UUID, String[]> pe : pets.entrySet()) {
                String[] v = pe.getValue();
                sb.append(pe.getKey()).append('\t').append(v[0]).append('\t').append(v[1]);
                if (v.length >= 6) sb.append('\t').append(v[2]).append('\t').append(v[3])
                        .append('\t').append(v[4]).append('\t').append(v[5]);
                sb.append('\n');
            }
            Files.writeString(petsFile().toPath(), sb.toString());
        } catch (Exception e) {
            getLogger().warning("could not save pets: " + e);
        }
    }
    private void loadPets() {
        try {
            File f = petsFile();
            if (!f.exists()) return;
            for (String line : Files.readAllLines(f.toPath())) {
                String[] p = line.split("\t", -1);
                if (p.length < 3 || p[0].isBlank()) continue;
                try {
                    pets.put(UUID.fromString(p[0]), p.length >= 7 ? new String[]{p[1], p[2], p[3], p[4], p[5], p[6]}
                            : new String[]{p[1], p[2]});
                } catch (IllegalArgumentException ignored) {}
            }
        } catch (Exception e) {
            getLogger().warning("could not load pets: " + e);
        }
    }
    private void prunePets() {
        adoptStraysNow();
    }

    // Takes tamed, named shop pets that are missing from the pet list back in; removes ones that were said goodbye to.
    private void adoptStrays(Iterable<Entity> entities) {
        int found = 0;
        for (Entity e : entities) {
            if (pets.containsKey(e.getUniqueId())) continue;
            if (petsGone.contains(e.getUniqueId())) {
                e.getWorld().spawnParticle(Particle.CLOUD, e.getLocation().add(0.0, 1.0, 0.0), 12, 0.4, 0.4, 0.4);
                e.remove();
                getLogger().info("[shop] おわかれした なかまを 世界からも消した");
                continue;
            }
            if (e.isInvulnerable() && !e.getScoreboardTags().contains("talkv") && e instanceof Tameable t && t.isTamed()) {
                Shop.Item it = Shop.byPet(e.getType());
                if (it == null) continue;
                String nm = e.getCustomName();
                if (nm == null || nm.isBlank()) continue;
                nm = nm.replaceAll("§.", "").trim();
                if (nm.isEmpty()) continue;
                Location pl = e.getLocation();
                pets.put(e.getUniqueId(), new String[]{it.id(), nm, pl.getWorld().getName(),
                        String.valueOf(pl.getBlockX()), String.valueOf(pl.getBlockY()), String.valueOf(pl.getBlockZ())});
                found++;
                getLogger().info("[shop] はぐれた なかまを 拾い直した: " + it.id() + " 「" + nm + "」（いま "
                        + pets.size() + "匹）");
            }
        }
        if (found > 0) savePets();
    }

    private final Set<UUID> shipGlow = new HashSet<>();
    private NamespacedKey magicAxeKey;
    private NamespacedKey magicRodKey;
    private NamespacedKey progItemKey;
    private NamespacedKey progItemKindKey;
    private NamespacedKey magicHoeKey;
    private NamespacedKey summonedKey;
    private NamespacedKey combineKey;
    private NamespacedKey magicBucketKey;

    // Makes taggable adult animals near a player holding the ship tag glow, and turns the glow off elsewhere.
    private void shipTagGlow() {
        Set<UUID> want = new HashSet<>();
        List<Entity> near = new ArrayList<>();
        for (Player p : Bukkit.getOnlinePlayers()) {
            boolean holding = holdingShipTag(p);
            for (Entity en : p.getNearbyEntities(24.0, 12.0, 24.0)) {
                if (!Farm.taggable(en.getType())) continue;
                near.add(en);
                if (holding && !en.getScoreboardTags().contains("eqchar")
                        && (!(en instanceof Ageable ag) || ag.isAdult())) {
                    want.add(en.getUniqueId());
                }
            }
        }
        for (Entity en : near) {
            boolean on = want.contains(en.getUniqueId());
            if (en.isGlowing() != on) en.setGlowing(on);
        }
        for (UUID id : shipGlow) {
            if (want.contains(id)) continue;
            Entity en = Bukkit.getEntity(id);
            if (en != null && en.isGlowing()) en.setGlowing(false);
        }
        shipGlow.clear();
        shipGlow.addAll(want);
    }

    private boolean holdingShipTag(Player p) {
        ItemStack it = p.getInventory().getItemInMainHand();
        ItemMeta im = it == null ? null : it.getItemMeta();
        return im != null && im.getPersistentDataContainer().has(SHIPTAG_KEY(), PersistentDataType.BYTE);
    }

    private void clearShipGlowEverywhere() {
        int n = 0;
        for (World w : getServer().getWorlds()) {
            for (Entity en : w.getEntities()) {
                if (Farm.taggable(en.getType()) && en.isGlowing()) { en.setGlowing(false); n++; }
            }
        }
        shipGlow.clear();
        if (n > 0) getLogger().info("[farm] 🏷️ 光ったまま残っていた 動物 " + n + " 頭の 光を 消した（起動時）");
    }

    @EventHandler public void onEntitiesLoad(EntitiesLoadEvent e) {
        adoptStrays(e.getEntities());
        int n = 0;
        for (Entity en : e.getEntities()) {
            if (Farm.taggable(en.getType()) && en.isGlowing() && !shipGlow.contains(en.getUniqueId())) {
                en.setGlowing(false);
                n++;
            }
        }
        if (n > 0) getLogger().info("[farm] 🏷️ 光ったまま残っていた 動物 " + n + " 頭の 光を 消した（読み込み時）");
    }

}
