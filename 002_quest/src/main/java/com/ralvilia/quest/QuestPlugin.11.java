package com.ralvilia.quest;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.bukkit.Bukkit;
import org.bukkit.FireworkEffect;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.Particle;
import org.bukkit.Sound;
import org.bukkit.World;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Item;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.EntityChangeBlockEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.persistence.PersistentDataType;
import org.bukkit.plugin.java.JavaPlugin;

public class QuestPlugin extends JavaPlugin implements Listener {

    // === shop ===
    /** Undo state for the latest shop build; kept across restarts in shopundo.meta. */
    final BuildUndo shopUndo = new BuildUndo(MagicUndo.SHOP);
    /**
     * The linked set keeps ids in insertion order and drops duplicates, so the saved list is
     * stable.
     */
    final Set<String> shopHeld = new java.util.LinkedHashSet<>();

    // === math builds ===
    final MathBuilds math = new MathBuilds(this);

    /**
     * Saved as the "spent=" line of the shop file.
     */
    int starsSpent = 0;
    /**
     * Insertion order is kept, so the shop file lists items in the order they were first recorded.
     */
    final java.util.LinkedHashMap<String, Integer> owned = new java.util.LinkedHashMap<>();

    // === pets ===
    final java.util.LinkedHashMap<java.util.UUID, String[]> pets = new java.util.LinkedHashMap<>();

    /**
     * ignoreCancelled skips events another handler already cancelled. Only the FARMLAND to DIRT
     * change is blocked; every other block change passes through.
     */
    @EventHandler(ignoreCancelled = true)
    public void onTrampleFarmland(EntityChangeBlockEvent e) {
        // Farmland no longer breaks back to dirt underfoot — walk on your crops freely.
        // Applies to every mob/player.
        if (e.getBlock().getType() == Material.FARMLAND
                && e.getTo() == Material.DIRT) e.setCancelled(true);
    }

    /** Adopt pets sitting on a player's shoulders (a parrot perched there isn't in the
     *  world's entity list, so the stray sweep can't see it). */
    private void adoptShoulders() {
        for (Player p : Bukkit.getOnlinePlayers()) {
            java.util.List<Entity> on = new java.util.ArrayList<>();
            Entity l = p.getShoulderEntityLeft();
            Entity r = p.getShoulderEntityRight();
            if (l != null) on.add(l);
            if (r != null) on.add(r);
            // Players with empty shoulders are skipped.
            if (!on.isEmpty()) adoptStrays(on);
        }
    }
    /** Re-record the location of every loaded known pet, so you can read back where a pet
     *  was last seen. Also backfills the world/pos of entries saved without a location. */
    private void trackPetPositions() {
        boolean changed = false;
        for (java.util.Map.Entry<java.util.UUID, String[]> en : pets.entrySet()) {
            Entity e = Bukkit.getEntity(en.getKey());
            // Unloaded pets return null and keep their last recorded spot.
            if (e == null) continue;
            Location l = e.getLocation();
            String[] v = en.getValue();
            String[] nv = new String[]{v[0], v[1], l.getWorld().getName(),
                String.valueOf(l.getBlockX()), String.valueOf(l.getBlockY()), String.valueOf(l.getBlockZ())};
            // Arrays.equals is false for any length mismatch, so short entries are always
            // rewritten. v[0] and v[1] are kept; slots 2–5 become world, x, y, z. Entries with
            // fewer than 2 fields would throw at line 76.
            if (v.length < 6 || !java.util.Arrays.equals(v, nv)) { en.setValue(nv); changed = true; }
        }
        // The file is written at most once per sweep, and only when some entry changed.
        if (changed) savePets();
    }

    /** Update pet positions, then adopt every loose pet in every world and on shoulders. */
    void adoptStraysNow() {
        trackPetPositions();
        // This covers every loaded world, not just the player's current one.
        for (org.bukkit.World w : getServer().getWorlds()) adoptStrays(w.getEntities());
        adoptShoulders();
    }

    /* ===== the shop: save / load ===== */
    void saveShop() {
        try {
            // The folder is created first because Files.writeString fails when the parent
            // directory is missing.
            if (!getDataFolder().exists()) getDataFolder().mkdirs();
            StringBuilder sb = new StringBuilder("spent=").append(starsSpent).append('\n');
            for (java.util.Map.Entry<String, Integer> e : owned.entrySet())
                sb.append(e.getKey()).append('\t').append(e.getValue()).append('\n');
            // The whole file is replaced each save.
            java.nio.file.Files.writeString(shopFile().toPath(), sb.toString());
        } catch (Exception e) { getLogger().warning("could not save shop: " + e); }
    }
    private void loadShop() {
        try {
            java.io.File f = shopFile();
            if (!f.exists()) return;
            for (String line : java.nio.file.Files.readAllLines(f.toPath())) {
                // 6 is the length of "spent=". A non-numeric value here goes to the outer catch,
                // which ends reading the rest of the file.
                if (line.startsWith("spent=")) { starsSpent = Integer.parseInt(line.substring(6).trim()); continue; }
                // The -1 limit keeps trailing empty fields, so a line like "id\t" gives two parts
                // and then fails the count parse below.
                String[] p = line.split("\t", -1);
                if (p.length >= 2 && !p[0].isBlank())
                    try { owned.put(p[0], Integer.parseInt(p[1].trim())); } catch (NumberFormatException ignore) {}
            }
        } catch (Exception e) { getLogger().warning("could not load shop: " + e); }
    }
    /** Persist the shop-build undo state (mark + held item ids) so a restart keeps
     *  your last shop build undoable. Removed when there's nothing to keep. */
    void saveShopUndo() {
        try {
            java.io.File f = dataFile("shopundo.meta");
            // mark < 0 with nothing held means there is nothing to undo, so the file is removed
            // rather than left stale.
            if (shopUndo.mark < 0 && shopHeld.isEmpty()) { f.delete(); return; }
            if (!getDataFolder().exists()) getDataFolder().mkdirs();
            // The format is "mark<TAB>id,id,…", for example "12\tmahouaxe,combine".
            java.nio.file.Files.writeString(f.toPath(),
                    shopUndo.mark + "\t" + String.join(",", shopHeld));
        } catch (Exception e) { getLogger().warning("could not save shopundo: " + e); }
    }
    private void loadShopUndo() {
        try {
            java.io.File f = dataFile("shopundo.meta");
            if (!f.exists()) return;
            // With no held ids, trim removes the trailing tab, so p has one element and only mark
            // is set.
            String[] p = java.nio.file.Files.readString(f.toPath()).trim().split("\t", -1);
            shopUndo.mark = Integer.parseInt(p[0].trim());
            if (p.length > 1) for (String id : p[1].split(",")) if (!id.isBlank()) shopHeld.add(id.trim());
        } catch (Exception e) { getLogger().warning("could not load shopundo: " + e); }
    }
    /** Hand a reward/quest item — into the inventory, else dropped at your feet. The drop
     *  never despawns, can't be picked up by mobs, glows, and is yours to pick up, so a
     *  full bag never snatches a payout away. */
    private String giveOrDrop(Player p, ItemStack st) { return giveOrDrop(p, st, true); }
    private String giveOrDrop(Player p, ItemStack st, boolean notice) {
        // addItem returns the stacks that did not fit, keyed by argument index; empty means
        // everything went in.
        java.util.Map<Integer, ItemStack> left = p.getInventory().addItem(st);
        if (left.isEmpty()) return "もち物に 入れたよ";
        for (ItemStack s : left.values()) {
            // The drop is half a block above the feet.
            Item drop = p.getWorld().dropItem(p.getLocation().add(0, 0.5, 0), s);
            drop.setUnlimitedLifetime(true);              // never despawns
            drop.setOwner(p.getUniqueId());               // only you can pick it up
            drop.setCanMobPickup(false);                  // no wandering mob eats it
            drop.setGlowing(true);                        // you WILL see it
        }
        if (notice) p.sendMessage("§e持ち物が いっぱいなので §f足もとに おきました§e。いらない物を すてると ひろえます（§f光って ずっと まっている§e から あわてなくて だいじょうぶです）");
        return "足もとに おいたよ";
    }
    /** Place an item in your HAND: stack it onto a matching hotbar item, else use the first
     *  free hotbar slot; if the hotbar is full, the displaced item goes to your bag
     *  (inventory, else feet). */
    String giveToHand(Player p, ItemStack it) {
        // Set.of() excludes nothing, so any hotbar slot may be used.
        giveToHandAt(p, it, java.util.Set.of());
        return "手に もって いるよ";
    }
    /** Hand-placement returning the slot used, skipping any in exclude (so grouped rewards
     *  don't collide and overwrite each other). */
    int giveToHandAt(Player p, ItemStack it, java.util.Set<Integer> exclude) {
        PlayerInventory inv = p.getInventory();
        // stack with an identical item already in the hotbar
        for (int i = 0; i < 9; i++) {
            ItemStack cur = inv.getItem(i);
            // isSimilar ignores amount. Items stack only if the whole amount fits; there is no
            // partial stacking, so 60 + 10 torches (max 64) falls through to a free slot instead.
            if (cur != null && cur.isSimilar(it)
                    && cur.getAmount() + it.getAmount() <= cur.getMaxStackSize()) {
                cur.setAmount(cur.getAmount() + it.getAmount());
                inv.setItem(i, cur); inv.setHeldItemSlot(i);
                return i;
            }
        }
        // first free hotbar slot
        for (int i = 0; i < 9; i++) {
            ItemStack cur = inv.getItem(i);
            if (cur == null || cur.getType() == Material.AIR) {
                inv.setItem(i, it); inv.setHeldItemSlot(i);
                return i;
            }
        }
        // hotbar full → take the highest slot that is neither held nor excluded (else the
        // highest non-excluded one, else the held one) and move its item to the bag.
        int held = inv.getHeldItemSlot();
        int give = -1;
        // This prefers the highest slot that is neither held nor excluded, so the item in hand
        // stays when possible.
        for (int i = 8; i >= 0; i--) if (i != held && !exclude.contains(i)) { give = i; break; }
        if (give < 0) for (int i = 8; i >= 0; i--) if (!exclude.contains(i)) { give = i; break; }
        // Reached only when all nine slots are excluded; the held slot is then replaced anyway,
        // and its item still goes to the bag.
        if (give < 0) give = held;
        ItemStack moved = inv.getItem(give);
        inv.setItem(give, it);
        inv.setHeldItemSlot(give);
        // The notice is off because the message below already reports where the displaced item
        // went. moved is non-null here because every hotbar slot was occupied.
        String to = giveOrDrop(p, moved, false);
        p.sendMessage("§eもち物が いっぱいだったので §f" + moved.getType().name().toLowerCase().replace('_', ' ')
                + "§e を " + to + ("足もとに おいたよ".equals(to) ? "§e（§f光って ずっと まっている§e）" : "")
                + "§e。もらった物は 手に もって いるよ");
        return give;
    }

    /** Give a firework rocket a colored burst + flight height, so shop rewards
     * actually look like fireworks. No-op for anything that isn't a rocket. */
    private void applyFirework(ItemStack st, String shopId) {
        if (st.getType() != Material.FIREWORK_ROCKET) return;
        FireworkEffect.Type ft; java.util.List<org.bukkit.Color> cols;
        boolean trail = false, flicker = false; int power = 2;
        // default returns, so ft and cols are always assigned past the switch.
        switch (shopId) {
            case "fwbig"      -> { ft = FireworkEffect.Type.BALL_LARGE;
                cols = java.util.List.of(org.bukkit.Color.RED, org.bukkit.Color.YELLOW); power = 3; }
            case "fwstar"     -> { ft = FireworkEffect.Type.STAR;
                cols = java.util.List.of(org.bukkit.Color.AQUA, org.bukkit.Color.WHITE);
                flicker = true; power = 3; }
            case "fwcreeper"  -> { ft = FireworkEffect.Type.CREEPER;
                cols = java.util.List.of(org.bukkit.Color.LIME, org.bukkit.Color.GREEN); power = 3; }
            case "fwrainbow"  -> { ft = FireworkEffect.Type.BURST;
                cols = java.util.List.of(org.bukkit.Color.RED, org.bukkit.Color.ORANGE, org.bukkit.Color.YELLOW,
                        org.bukkit.Color.LIME, org.bukkit.Color.AQUA, org.bukkit.Color.BLUE, org.bukkit.Color.PURPLE);
                trail = true; flicker = true; power = 3; }
            default           -> { return; }   // other rockets: leave untouched
        }
        // The cast holds because only FIREWORK_ROCKET gets past line 198.
        org.bukkit.inventory.meta.FireworkMeta fm = (org.bukkit.inventory.meta.FireworkMeta) st.getItemMeta();
        if (fm == null) return;
        fm.addEffect(FireworkEffect.builder().with(ft).withColor(cols).flicker(flicker).trail(trail).build());
        // flight returns power unchanged, so every listed rocket flies at power 3.
        fm.setPower(flight(power));
        st.setItemMeta(fm);
    }
    private static int flight(int power) { return power; }

    /** PDC keys marking the shop's magic axe and magic rod. */
    private NamespacedKey MAGIC_AXE_KEY() { if (magicAxeKey == null) magicAxeKey = new NamespacedKey(this, "magic_axe"); return magicAxeKey; }
    private NamespacedKey magicAxeKey;
    private NamespacedKey MAGIC_ROD_KEY() { if (magicRodKey == null) magicRodKey = new NamespacedKey(this, "magic_rod"); return magicRodKey; }
    private NamespacedKey magicRodKey;

    /** Marks a progression item. */
    NamespacedKey PROG_ITEM_KEY() { if (progItemKey == null) progItemKey = new NamespacedKey(this, "prog_item"); return progItemKey; }
    private NamespacedKey progItemKey;
    /** Which kind of progression item this is. */
    NamespacedKey PROG_ITEM_KIND_KEY() { if (progItemKindKey == null) progItemKindKey = new NamespacedKey(this, "prog_item_kind"); return progItemKindKey; }
    private NamespacedKey progItemKindKey;

    /** Marks the shop's magic hoe. */
    private NamespacedKey MAGIC_HOE_KEY() { if (magicHoeKey == null) magicHoeKey = new NamespacedKey(this, "magic_hoe");
        return magicHoeKey; }
    private NamespacedKey magicHoeKey;

    /** Marks a mob that the plugin summoned. */
    private NamespacedKey SUMMONED_KEY() { if (summonedKey == null) summonedKey = new NamespacedKey(this, "summoned");
        return summonedKey; }
    private NamespacedKey summonedKey;
    private void markSummoned(Entity e) { if (e == null) return;
        // Only the key's presence is checked, with the BYTE type; the value 1 has no other
        // meaning.
        e.getPersistentDataContainer().set(SUMMONED_KEY(), org.bukkit.persistence.PersistentDataType.BYTE, (byte) 1); }
    /** Whether this mob carries the summoned mark (as opposed to a natural world animal). */
    private boolean isSummoned(Entity e) {
        // has with BYTE needs the same type markSummoned stored, so a key stored under another
        // type reads as not summoned.
        return e != null && e.getPersistentDataContainer().has(SUMMONED_KEY(), org.bukkit.persistence.PersistentDataType.BYTE);
    }


    /** Marks the shop's ikimononote item. */
    private NamespacedKey NOTE_KEY() { return new NamespacedKey(this, "ikimononote"); }
    /** Marks a mob spawned from an egg. */
    private NamespacedKey EGG_SPAWN_KEY() { return new NamespacedKey(this, "eggspawn"); }
    /** Marks the shop's shiptag item. */
    private NamespacedKey SHIPTAG_KEY() { return new NamespacedKey(this, "shiptag"); }
    /** Per-day markers for milk, eggs and wool. */
    private NamespacedKey MILK_KEY() { return new NamespacedKey(this, "milkday"); }
    private NamespacedKey EGG_KEY() { return new NamespacedKey(this, "eggday"); }
    private NamespacedKey WOOL_KEY() { return new NamespacedKey(this, "woolday"); }

    /** Marks the shop's combine item. */
    private NamespacedKey COMBINE_KEY() { if (combineKey == null) combineKey = new NamespacedKey(this, "combine"); return combineKey; }
    private NamespacedKey combineKey;
    /** Marks the shop's magic bucket. */
    private NamespacedKey MAGIC_BUCKET_KEY() { if (magicBucketKey == null) magicBucketKey = new NamespacedKey(this, "magic_bucket");
        return magicBucketKey; }
    private NamespacedKey magicBucketKey;

    /** Hand a bought shop item to the first online player: named with its emoji, tagged
     * and enchanted if it is a shop tool, with its bundled extras placed first. */
    void giveShopItem(Shop.Item item) {
        // The first online player receives the item; with nobody online, nothing is given.
        Player p = getServer().getOnlinePlayers().stream().findFirst().orElse(null);
        if (p == null) return;
        ItemStack st = new ItemStack(item.give(), item.giveCount());
        ItemMeta meta = st.getItemMeta();
        if (meta != null) {
            meta.setDisplayName("§e" + item.emoji() + " " + plainJa(item.nameJa()));
            if (item.give() == Material.BOW) {      // bows get Infinity + Unbreaking III
                meta.addEnchant(Enchantment.INFINITY, 1, true);
                meta.addEnchant(Enchantment.UNBREAKING, 3, true);
            }
            // stamp the tool's key, if it has one
            NamespacedKey tk = toolKey(item.id());
            // Non-tool ids get no key because toolKey returns null.
            if (tk != null) meta.getPersistentDataContainer()
                    .set(tk, PersistentDataType.BYTE, (byte) 1);
            switch (item.id()) {
                case "mahouaxe", "mahouhoe", "hirobahiraki" -> meta.addEnchant(Enchantment.EFFICIENCY, 5, true);
                case "mahourod"      -> meta.addEnchant(Enchantment.LURE, 3, true);
                case "combine" -> meta.addEnchant(Enchantment.UNBREAKING, 3, true);
                case "ikimononote" -> meta.addEnchant(Enchantment.UNBREAKING, 1, true);
                default -> {}
            }
            st.setItemMeta(meta);
        }
        applyFirework(st, item.id());   // fireworks look like fireworks (no-op for other items)
        // bundled extras first, then the main item in the hand slot
        java.util.Set<Integer> used = new java.util.HashSet<>();
        // Each extra's slot joins used, so the next extra or the main item cannot replace it.
        // Stacking onto a matching item in the first loop of giveToHandAt ignores exclude.
        for (Shop.Bundle b : item.with()) used.add(giveToHandAt(p, new ItemStack(b.m(), b.n()), used));
        // The main item goes last so its slot is the one left selected in the hand.
        giveToHandAt(p, st, used);
        if (item.note() != null) p.sendMessage("§e" + item.emoji() + " " + plainJa(item.nameJa()) + "§f — " + plainJa(item.note()));
        p.sendTitle("§e" + item.emoji() + " " + plainJa(item.nameJa()), "手に もちました！ すきな ところに おいてください",
            5, 50, 10);
        // Volume 1, pitch 1.4.
        p.playSound(p.getLocation(), Sound.ENTITY_PLAYER_LEVELUP, 1f, 1.4f);
        // 20 particles, spread 0.5 blocks on each axis, one block above the feet.
        p.getWorld().spawnParticle(Particle.HAPPY_VILLAGER, p.getLocation().add(0, 1, 0), 20, 0.5, 0.5, 0.5);
    }
    /** Shop tool id → the PDC marker on its item. */
    NamespacedKey toolKey(String id) {
        return switch (id) {
            case "mahouaxe"     -> MAGIC_AXE_KEY();
            case "mahourod"     -> MAGIC_ROD_KEY();
            case "mahouhoe"     -> MAGIC_HOE_KEY();
            case "hirobahiraki" -> HIROBA_KEY();
            case "ikimononote"  -> NOTE_KEY();
            case "shiptag"      -> SHIPTAG_KEY();
            case "combine"      -> COMBINE_KEY();
            default             -> null;
        };
    }

    // === automatic backups ===
    final Backup backup = new Backup(this);

    /** Persist the math town state across restarts. */
    private java.io.File mathTownFile() { return dataFile("mathtown.dat"); }
    void saveMathTown() {
        try {
            if (!getDataFolder().exists()) getDataFolder().mkdirs();
            Files.writeString(mathTownFile().toPath(), math.townState());
        } catch (Exception e) { getLogger().warning("could not save math town: " + e); }
    }
    private void loadMathTown() {
        try {
            java.io.File f = mathTownFile();
            if (f.exists()) math.townState(Files.readString(f.toPath()).trim());
        } catch (Exception e) { getLogger().warning("could not load math town: " + e); }
    }

    // === rika rating persistence ===
    // Hit and prediction counts, kept across restarts.
    volatile int rikaPredicted = 0;
    volatile int rikaHit = 0;
    private java.io.File rikaFile() { return dataFile("rika.dat"); }
    void saveRika() {
        try {
            if (!getDataFolder().exists()) getDataFolder().mkdirs();
            // The order is hit then predicted, for example "7;10"; loadRika reads the fields in
            // the same order.
            Files.writeString(rikaFile().toPath(), rikaHit + ";" + rikaPredicted);
        } catch (Exception e) { getLogger().warning("could not save rika: " + e); }
    }
    private void loadRika() {
        try {
            java.io.File f = rikaFile();
            if (!f.exists()) return;
            String[] p = Files.readString(f.toPath()).trim().split(";");
            // A file with fewer than two fields leaves both counts at their current values.
            if (p.length < 2) return;
            rikaHit = Integer.parseInt(p[0]);
            rikaPredicted = Integer.parseInt(p[1]);
        } catch (Exception e) { getLogger().warning("could not load rika: " + e); }
    }
    /** One prediction held until it is checked, with the coordinates needed to check it. */
    record Pending(int level, int idx, String label, String guessLabel, boolean hit, boolean lights,
            String why, String world, int lvx, int lvy, int lvz, int sx, int sy, int sz,
            int mx, int my, int mz, java.util.List<int[]> lamps) {}
    /**
     * Predictions wait here until checked.
     */
    final java.util.List<Pending> rikaPending = new java.util.ArrayList<>();
    volatile int rikaBatchTotal = 0;
    volatile int rikaBatchHits = 0;

    /* Recently used spots, with the sign coords behind each (same index) and the indices
     * that were operated. */
    final java.util.List<org.bukkit.Location> rikaRecent = new java.util.ArrayList<>();
    final Set<Integer> rikaOperated = new HashSet<>();
    final List<int[]> rikaRecentSigns = new ArrayList<>();
    /**
     * volatile makes writes visible across threads.
     */
    volatile boolean rikaEpisodeClosed = false;

    private File rikaRecentFile() { return dataFile("rikarecent.dat"); }

    /** Persist the recent spots, one per line: world;x;y;z;sx,sy,sz (or -);operated(1/0). */
    void saveRikaRecent() {
        try {
            if (!getDataFolder().exists()) getDataFolder().mkdirs();
            StringBuilder sb = new StringBuilder();
            for (int i = 0; i < rikaRecent.size(); i++) {
                Location b = rikaRecent.get(i);
                // rikaRecentSigns may be shorter than rikaRecent; a missing or null entry is
                // written as "-".
                int[] sg = i < rikaRecentSigns.size() ? rikaRecentSigns.get(i) : null;
                sb.append(b.getWorld() == null ? "" : b.getWorld().getName()).append(';').append(b.getBlockX())
                        .append(';').append(b.getBlockY()).append(';').append(b.getBlockZ()).append(';')
                        .append(sg == null ? "-" : sg[0] + "," + sg[1] + "," + sg[2]).append(';')
                        .append(rikaOperated.contains(i) ? 1 : 0).append('\n');
            }
            Files.writeString(rikaRecentFile().toPath(), sb.toString());
        } catch (Exception e) { getLogger().warning("could not save rika recent: " + e); }
    }

    /** Read the recent spots back; lines whose world isn't loaded are skipped. */
    private void loadRikaRecent() {
        try {
            File f = rikaRecentFile();
            if (!f.exists()) return;
            // The lists are cleared only once the file exists, so with no file the in-memory state
            // stays as is.
            rikaRecent.clear();
            rikaRecentSigns.clear();
            rikaOperated.clear();
            // Index of the next kept spot, not of the line being read.
            int i = 0;
            for (String line : Files.readString(f.toPath()).split("\n")) {
                String[] c = line.split(";");
                // Lines with fewer than five fields are skipped. A sixth field of "1" marks the
                // spot as operated; anything else, or no sixth field, counts as not operated.
                if (c.length >= 5) {
                    World w = Bukkit.getWorld(c[0]);
                    if (w != null) {
                        rikaRecent.add(new Location(w, Integer.parseInt(c[1]), Integer.parseInt(c[2]),
                                Integer.parseInt(c[3])));
                        if ("-".equals(c[4])) {
                            rikaRecentSigns.add(null);
                        } else {
                            String[] g = c[4].split(",");
                            rikaRecentSigns.add(new int[]{Integer.parseInt(g[0]), Integer.parseInt(g[1]),
                                    Integer.parseInt(g[2])});
                        }
                        if (c.length > 5 && "1".equals(c[5].trim())) rikaOperated.add(i);
                        // i counts only the lines that were kept, so the indices in rikaOperated
                        // line up with positions in rikaRecent and rikaRecentSigns even when lines
                        // for unloaded worlds are skipped.
                        i++;
                    }
                }
            }
        } catch (Exception e) { getLogger().warning("could not load rika recent: " + e); }
    }

}
