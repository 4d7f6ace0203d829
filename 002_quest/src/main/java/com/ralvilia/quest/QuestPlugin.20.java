package com.ralvilia.quest;

import com.destroystokyo.paper.profile.PlayerProfile;
import com.destroystokyo.paper.profile.ProfileProperty;

import io.papermc.paper.event.player.AsyncChatEvent;

import java.awt.Graphics2D;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import net.kyori.adventure.text.serializer.legacy.LegacyComponentSerializer;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.World;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;
import org.bukkit.inventory.meta.Damageable;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.persistence.PersistentDataType;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.util.Vector;

public class QuestPlugin extends JavaPlugin implements Listener {

    /** One built structure. */
    static final class Spec {
        String structure, color;
        String roofStyle = "pointy";   // or the shape that was asked for
        String roofColor = null;
        String flag = null;
        boolean big; int taller = 0, longer = 0, floors = 0;
        org.bukkit.World world;
        int x, y, z;
        int[] box;
        boolean walk;            // built outside the town plots
    }
    final List<Spec> builds = new ArrayList<>();
    Spec last;
    BuildUndo buildUndo = enUndo;
    volatile Daily daily = null;
    EnTown enTown;

    private volatile long lastRewardAt = 0L;

    /** Paint one pattern onto the banner body in the trim colour. */
    private static void applyPattern(Graphics2D g, String pat, java.awt.Color trim) {
        // An unknown or null pattern draws nothing.
        if ("stripe".equals(pat)) {                         // stripes
            // Draws stripe rows at 21, 24, 27 and 30.
            for (int yy = 21; yy < 32; yy += 3) px(g, trim, 20, yy, 8, 1);
        } else if ("star".equals(pat)) {                    // three small stars
            for (int[] s : new int[][]{{22, 23}, {26, 23}, {24, 30}}) {
                px(g, trim, s[0], s[1], 1, 1); px(g, trim, s[0] - 1, s[1], 1, 1);
                px(g, trim, s[0] + 1, s[1], 1, 1); px(g, trim, s[0], s[1] - 1, 1, 1);
                px(g, trim, s[0], s[1] + 1, 1, 1);   // a + as a small star
            }
        } else if ("numbers".equals(pat)) {                 // arithmetic signs
            px(g, trim, 21, 22, 3, 1); px(g, trim, 22, 21, 1, 3);   // +
            px(g, trim, 25, 23, 3, 1);                              // -
            px(g, trim, 21, 27, 1, 1); px(g, trim, 23, 27, 1, 1);   // x
            px(g, trim, 22, 28, 1, 1); px(g, trim, 21, 29, 1, 1); px(g, trim, 23, 29, 1, 1);
            px(g, trim, 25, 29, 3, 1);                              // =
            px(g, trim, 25, 31, 3, 1);
        }
    }
    /** Draws a pair of eyes in the given style. */
    static void drawEyes(Graphics2D g, String style, java.awt.Color e) {
        java.awt.Color w = java.awt.Color.WHITE;
        int lx = 10, rx = 13, y = 11;     // lx/rx = left/right eye column, y = eye row
        // Switching on a null style throws a NullPointerException; any other unknown style draws
        // the dot eyes.
        switch (style) {
            case "round" -> {             // wider, surprised eyes
                px(g, w, lx, y, 2, 2); px(g, w, rx, y, 2, 2);
                px(g, e, lx, y + 1, 2, 1); px(g, e, rx, y + 1, 2, 1);
                px(g, e, lx, y, 1, 1); px(g, e, rx + 1, y, 1, 1);
            }
            case "sparkle" -> {           // solid colour with a white sparkle
                px(g, e, lx, y, 2, 2); px(g, e, rx, y, 2, 2);
                px(g, w, lx, y, 1, 1); px(g, w, rx, y, 1, 1);
            }
            case "happy" -> {             // ^_^  — a closed, smiling arc
                px(g, e, lx, y + 1, 1, 1); px(g, e, lx + 1, y, 1, 1);
                px(g, e, rx, y, 1, 1); px(g, e, rx + 1, y + 1, 1, 1);
            }
            case "sleepy" -> {            // closed lids
                px(g, e, lx, y + 1, 2, 1); px(g, e, rx, y + 1, 2, 1);
            }
            case "star" -> {              // a + of light in either eye
                for (int[] d : new int[][]{{0,-1},{-1,0},{0,0},{1,0},{0,1}}) {
                    px(g, e, lx + d[0], y + d[1], 1, 1);
                    px(g, e, rx + d[0], y + d[1], 1, 1);
                }
            }
            case "glow" -> {              // bright cores with a soft aura of the same colour
                // The aura is two thirds of the way toward white: a channel of 0 becomes 170 and
                // 255 stays 255.
                java.awt.Color aura = new java.awt.Color(Math.min(255, (e.getRed() + 510) / 3),
                        Math.min(255, (e.getGreen() + 510) / 3), Math.min(255, (e.getBlue() + 510) / 3));
                px(g, aura, lx, y - 1, 2, 1); px(g, aura, rx, y - 1, 2, 1);
                px(g, aura, lx, y + 2, 2, 1); px(g, aura, rx, y + 2, 2, 1);
                px(g, aura, lx - 1, y, 1, 2); px(g, aura, rx + 2, y, 1, 2);
                px(g, aura, lx - 1, y - 1, 1, 1); px(g, aura, rx + 2, y - 1, 1, 1);
                px(g, w, lx, y, 2, 2); px(g, w, rx, y, 2, 2);   // bright core
                px(g, e, lx + 1, y, 1, 1); px(g, e, rx, y, 1, 1);
            }
            case "heart" -> {             // pink pupils
                java.awt.Color pk = new java.awt.Color(0xE9, 0x1E, 0x63);
                px(g, pk, lx, y, 2, 2); px(g, pk, rx, y, 2, 2);
                px(g, w, lx, y, 1, 1); px(g, w, rx + 1, y, 1, 1); // shine
            }
            default -> {                  // dot (and anything unknown)
                px(g, w, lx, y, 2, 2); px(g, w, rx, y, 2, 2);
                px(g, e, lx + 1, y, 1, 2); px(g, e, rx, y, 1, 2);
            }
        }
    }

    final Map<String, String[]> signCache = new ConcurrentHashMap<>();

    record WornSkin(String design, String value, String sig) {}

    final Map<String, WornSkin> wornSkins = new ConcurrentHashMap<>();
    private static final long LOOK_DELAY = 60L;      // ~3s

    static final String NOPLAYER = "{\"ok\":false,\"error\":\"noplayer\"}";

    // --- worn skins: persist across restarts ---
    private File wornFile() {
        return dataFile("worn.dat");
    }

    /** One line per player: name, design, texture value, signature — tab-separated. */
    void saveWorn() {
        try {
            if (!getDataFolder().exists()) getDataFolder().mkdirs();
            StringBuilder sb = new StringBuilder();
            for (Map.Entry<String, WornSkin> en : wornSkins.entrySet()) {
                WornSkin w = en.getValue();
                sb.append(en.getKey()).append('\t').append(w.design()).append('\t').append(w.value()).append('\t')
                        .append(w.sig()).append('\n');
            }
            // Rewrites the whole file on every save; a tab or newline inside a field would break
            // the one-line-per-player format when it is read back.
            Files.writeString(wornFile().toPath(), sb.toString());
        } catch (Exception e) { getLogger().warning("could not save worn skins: " + e); }
    }

    private void loadWorn() {
        try {
            File f = wornFile();
            if (!f.exists()) return;
            for (String line : Files.readAllLines(f.toPath())) {
                // The limit of 4 keeps any further tabs inside the signature; lines with fewer
                // than four fields are skipped.
                String[] p = line.split("\t", 4);
                if (p.length < 4) continue;
                wornSkins.put(p[0], new WornSkin(p[1], p[2], p[3]));
                // An entry already in the sign cache is kept rather than replaced by the saved
                // one.
                signCache.putIfAbsent(p[1], new String[]{p[2], p[3]});
            }
        } catch (Exception e) { getLogger().warning("could not load worn skins: " + e); }
    }

    /** Gives every magic tool in the inventory its current shop name. */
    private void renameMagicTools(Player p) {
        PlayerInventory inv = p.getInventory();
        // The keys and ids arrays are parallel: the same index names the same tool.
        org.bukkit.NamespacedKey[] keys = {MAGIC_HOE_KEY(), MAGIC_AXE_KEY(), MAGIC_ROD_KEY(), NOTE_KEY()};
        String[] ids = {"mahouhoe", "mahouaxe", "mahourod", "ikimononote"};
        for (int i = 0; i < inv.getSize(); i++) {
            ItemStack st = inv.getItem(i);
            if (st == null || st.getType() == Material.AIR) continue;
            ItemMeta im = st.getItemMeta();
            if (im == null) continue;
            for (int k = 0; k < keys.length; k++) {
                if (!im.getPersistentDataContainer().has(keys[k], org.bukkit.persistence.PersistentDataType.BYTE)) continue;
                Shop.Item it = Shop.byId(ids[k]);
                // A tool missing from the shop keeps its name, and no other key is checked for it.
                if (it == null) break;
                String want = "\u00a7e" + it.emoji() + " " + plainJa(it.nameJa());
                // Only a name that differs is rewritten, so the message appears once per rename.
                if (!want.equals(im.getDisplayName())) {
                    im.setDisplayName(want);
                    st.setItemMeta(im);
                    inv.setItem(i, st);
                    p.sendMessage("\u00a77\ud83c\udff7\ufe0f \u3069\u3046\u3050\u306e \u540d\u524d\u3092 "
                            + "\u00a7f" + plainJa(it.nameJa()) + "\u00a77 \u306b \u304b\u3048\u307e\u3057\u305f");
                }
                // Each stack is matched against one key at most.
                break;
            }
        }
    }

    /** Turns magic hoes that are still netherite into golden ones, keeping their meta and
     *  repairing them. */
    private void regildMagicHoe(Player p) {
        PlayerInventory inv = p.getInventory();
        for (int i = 0; i < inv.getSize(); i++) {
            ItemStack st = inv.getItem(i);
            if (st == null || st.getType() != Material.NETHERITE_HOE) continue;
            ItemMeta meta = st.getItemMeta();
            if (meta == null
                    || !meta.getPersistentDataContainer().has(MAGIC_HOE_KEY(),
                            org.bukkit.persistence.PersistentDataType.BYTE)) continue;
            // The damage is reset before the meta is copied, so the golden hoe starts fully
            // repaired.
            if (meta instanceof Damageable dmg) dmg.setDamage(0);
            ItemStack gold = new ItemStack(Material.GOLDEN_HOE, st.getAmount());
            // If the meta cannot be applied, the netherite hoe is left in place.
            if (gold.setItemMeta(meta)) {
                inv.setItem(i, gold);
                p.sendMessage(plainJa("§e🌾 ｜畑《はたけ》ひらきを ｜金色《きんいろ》に かえました（オノと ｜見分《みわ》けが つくように）"));
            }
        }
    }

    @EventHandler
    public void onJoin(org.bukkit.event.player.PlayerJoinEvent e) {
        try {
            Splash.close(getLogger(), "マイクラに入った");
        } catch (Throwable ignored) {}
        if (daily != null) daily.alignMoon(e.getPlayer().getWorld());
        regildMagicHoe(e.getPlayer());
        renameMagicTools(e.getPlayer());
        // Delays are in ticks (20 to a second at full speed): 10 is half a second, 80 is four.
        getServer().getScheduler().runTaskLater(this, this::authShow, 40L);
        getServer().getScheduler().runTaskLater(this, () -> {
            // Stray rewards are cleared only if more than 95 seconds (95000 ms) have passed since
            // the last reward was given.
            if (System.currentTimeMillis() - lastRewardAt < 95000L) return;
            despawnRewardStrays(e.getPlayer().getWorld());
        }, 60L);
        Player joined = e.getPlayer();
        // 朝のおつかいは先に、挨拶は後に
        getServer().getScheduler().runTaskLater(this, () -> missionMorning(joined), 10L);
        getServer().getScheduler().runTaskLater(this, () -> missionGreet(joined), 80L);
        WornSkin w = wornSkins.get(e.getPlayer().getName());
        if (w == null) return;
        org.bukkit.entity.Player p = e.getPlayer();
        getServer().getScheduler().runTaskLater(this, () -> {
            // The player may have left during the 20-tick wait.
            if (!p.isValid()) return;
            try {
                com.destroystokyo.paper.profile.PlayerProfile prof = p.getPlayerProfile();
                // Replaces the profile's textures with the saved value and signature.
                prof.setProperty(new com.destroystokyo.paper.profile.ProfileProperty(
                        "textures", w.value(), w.sig()));
                p.setPlayerProfile(prof);
                getLogger().info("join: re-applied saved skin to " + p.getName());
            } catch (Throwable t) { getLogger().warning("join skin: " + t); }
        }, 20L);
    }

    private void later(Runnable r) {
        getServer().getScheduler().runTaskLater(this, () -> {
            try { r.run(); } catch (Throwable t) { getLogger().severe("later failed: " + t); }
        }, LOOK_DELAY);
    }

    /** Schedule work on the server thread, logging whatever it throws. */
    void schedule(Runnable r) {
        try {
            getServer().getScheduler().runTask(this, () -> {
                try { r.run(); } catch (Throwable t) { getLogger().severe("task failed: " + t); }
            });
        } catch (Throwable t) {
            getLogger().severe("schedule failed: " + t);
        }
    }

    /** Run on the server thread and return its value; on the server thread itself it runs
     *  directly. On any failure, or after waiting 3 seconds, it returns the fallback. */
    <T> T sync(java.util.concurrent.Callable<T> c, T fallback) {
        try {
            // Waiting on callSyncMethod from the server thread itself would block the very thread
            // that has to run the task, so the call runs directly there.
            if (getServer().isPrimaryThread()) return c.call();
            // Waits at most 3 seconds; a timeout, an interruption or an exception from the
            // callable all end in the fallback.
            return getServer().getScheduler().callSyncMethod(this, c).get(3, java.util.concurrent.TimeUnit.SECONDS);
        } catch (Throwable t) {
            getLogger().warning("sync failed (本体スレッドから値を取れなかった): " + t);
            return fallback;
        }
    }

    /** True when at least one Minecraft player is online; false if that can't be read. */
    boolean anyoneOnline() {
        // Returns false when the player list cannot be read within the sync timeout.
        return sync(() -> !org.bukkit.Bukkit.getOnlinePlayers().isEmpty(), false);
    }

    private static boolean isGrand(String st) {
        // Null returns false.
        return st != null && Set.of("castle", "church", "hospital", "station", "school", "fountain").contains(st);
    }

    record PlotTag(String key, String en, String ja, String tag) {}

    void runBuild(Parser.Action a) { runBuild(a, null); }

    /** Builds up to 10 copies in a row: on a reserved town plot when one is given and free,
     *  otherwise at a spot in front of the player. */
    void runBuild(Parser.Action a, PlotTag plotKey) {
        // Clamps the count to 1..10: 0 or a negative count builds one copy and 25 builds ten.
        int n = Math.max(1, Math.min(a.count(), 10));
        boolean grand = isGrand(a.structure()) || "big".equals(a.size());
        // Base distance is 10 for grand builds, 8 for big ones and 6 otherwise, plus up to 3 for
        // extra copies: a grand row of 3 starts at 12.
        double dist = (grand ? 10 : "big".equals(a.size()) ? 8 : 6) + Math.min(n - 1, 3);
        // The bounds start at 0, so the footprint always includes the origin cell even if every
        // template cell lies on one side of it.
        int reach = 0, minX = 0, maxX = 0, minZ = 0, maxZ = 0, high = 0;
        // footprint and height of the template
        for (Templates.Cell c : Templates.get(a.structure(), "big".equals(a.size()))) {
            reach = Math.max(reach, Math.max(Math.abs(c.x()), Math.abs(c.z())));
            minX = Math.min(minX, c.x()); maxX = Math.max(maxX, c.x());
            minZ = Math.min(minZ, c.z()); maxZ = Math.max(maxZ, c.z());
            high = Math.max(high, c.y());
        }
        // A reach of 9 adds 5 blocks and a height of 40 adds the capped 14, so wide or tall
        // templates are placed further away.
        dist += Math.min(8, (reach + 1) / 2);
        dist += Math.min(14, high / 2);
        Vector step = null;
        Location base = null;
        int plotY = -1;
        if (plotKey != null && enTown != null) {
            int fw = maxX - minX + 1, fd = maxZ - minZ + 1;
            // Reserves room for n copies with 2-block gaps between them: a 5-wide template built 3
            // times needs 5*3 + 2*2 = 19 blocks.
            Location slot = enTown.reserve(plotKey.key(), fw * n + 2 * (n - 1), fd, high);
            if (slot != null) {
                enTown.signLastSlot(plotKey.en(), plotKey.ja(), plotKey.tag());
                enTown.showPlot(plotKey.key());
                pinEnTown();
                // Shifts the template origin so that its minX/minZ corner lands on the slot
                // corner.
                base = slot.clone().add(-minX, 0.0, -minZ);
                // The step is the width plus the same 2-block gap that the reservation allowed
                // for, so the row fits the slot exactly.
                step = new Vector(fw + 2, 0, 0);
                plotY = slot.getBlockY();
            }
        }
        boolean inTown = base != null;
        if (base == null) {
            step = rowStep();
            // The row span is the larger side plus (n-1) more copies of width+2; width 5, depth 7
            // and n=3 give 7 + 2*7 = 21.
            int span = Math.max(maxX - minX + 1, maxZ - minZ + 1) + (n - 1) * (maxX - minX + 3);
            base = buildSpot(dist, span);
            // Moves the start back by half the row so the middle copy sits on the chosen spot: n=3
            // moves back one step, n=2 half a step.
            if (n > 1) base = base.clone().add(step.clone().multiply(-(n - 1) / 2.0));   // centre the row
        }
        double aimH = isGrand(a.structure()) ? 7.0 : "big".equals(a.size()) ? 5 : 3;
        aimPlayerAt(base.clone().add(step.clone().multiply((n - 1) / 2.0)).add(0.5, aimH, 0.5));
        boolean walkToBuild = !inTown;
        buildUndo.ledger.start(base.getWorld(), (n > 1 ? n + "\u3064\u306e " : "") + a.structure());
        // Records the list size before the new copies are added, so undo can tell which entries
        // this build appended.
        buildUndo.mark = builds.size();
        buildUndo.rise.clear();
        for (int i = 0; i < n; i++) {
            Location at = base.clone().add(step.clone().multiply(i));
            World w = at.getWorld();
            int x = at.getBlockX(), z = at.getBlockZ();
            // -1 marks "no plot", so any negative plot height also falls back to sampling the
            // terrain.
            int y = plotY >= 0 ? plotY
                    : Terrain.groundY(w, x, z, Bukkit.getOnlinePlayers().stream().findFirst().orElse(null));
            Spec s = new Spec();
            s.world = w;
            s.x = x; s.y = y; s.z = z;
            s.structure = a.structure();
            s.big = "big".equals(a.size());
            s.color = a.color();
            s.roofStyle = a.shape() != null ? a.shape() : "pointy";
            s.floors = a.floors();
            s.walk = walkToBuild;
            builds.add(s);
            last = s;
            // Only a single grand build gets the special rise; a row of grand builds rises as
            // ordinary copies.
            riseBuild(s, grand && n == 1);
        }
        // Saved once after the whole row rather than once per copy.
        saveBuilds();
        freePlayerLater();
    }

    /** Frees players left inside a new build: back to the town's last view when that is open,
     *  otherwise up onto the ground where they stand. */
    void freePlayerLater() {
        getServer().getScheduler().runTaskLater(this, () -> {
            for (Player p : Bukkit.getOnlinePlayers()) {
                Location at = p.getLocation();
                // A player whose feet and head blocks are both passable is not stuck and is left
                // alone.
                if (at.getBlock().isPassable() && at.clone().add(0.0, 1.0, 0.0).getBlock().isPassable()) continue;
                Location view = enTown != null ? enTown.lastView() : null;
                // The last view is used only if it is in the same world and has room for two
                // blocks.
                if (view != null && view.getWorld() != null && view.getWorld().equals(at.getWorld())
                        && view.getBlock().isPassable() && view.clone().add(0.0, 1.0, 0.0).getBlock().isPassable()) {
                    p.teleport(view);
                    p.sendMessage("\u00a7e\ud83c\udd98 \u305f\u3066\u3082\u306e\u306b \u3046\u307e\u3063\u305f\u306e\u3067 \u307f\u3061\u306b \u3082\u3069\u3057\u307e\u3057\u305f\uff01");
                    continue;
                }
                World w = at.getWorld();
                int x = at.getBlockX(), z = at.getBlockZ();
                int y = Terrain.groundY(w, x, z, null);
                // Lands on the block centre and keeps the direction the player was facing.
                p.teleport(new Location(w, x + 0.5, y, z + 0.5, at.getYaw(), at.getPitch()));
                p.sendMessage("\u00a7e\ud83c\udd98 \u305f\u3066\u3082\u306e\u306b \u3046\u307e\u3063\u305f\u306e\u3067 \u4e0a\u306b \u51fa\u3057\u307e\u3057\u305f\uff01");
            }
        }, 50L);
    }

    /** Chat is never shown; it is read as a command and run on the server thread. */
    @EventHandler
    public void onChat(AsyncChatEvent e) {
        // Cancelled before anything else, so even empty or unrecognised text never appears in
        // chat.
        e.setCancelled(true);
        String text = plain(e.message()).trim();
        if (text.isEmpty()) return;
        if (progChatRun(text)) return;
        Parser.Action a = Parser.parse(text);
        // Text that is neither a known verb nor an item is only echoed back with a "?" in the
        // action bar.
        if ("unknown".equals(a.verb()) && resolveItem(text) == null) {
            Player p = e.getPlayer();
            schedule(() -> p.sendActionBar(LegacyComponentSerializer.legacySection().deserialize("\u00a77? " + text)));
            return;
        }
        // The chat event arrives off the server thread, so game actions are handed to the server
        // thread.
        schedule(() -> dispatch(a, text));
    }

}
