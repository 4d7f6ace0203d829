package com.ralvilia.quest;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.kyori.adventure.text.Component;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.Particle;
import org.bukkit.Sound;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.block.BlockState;
import org.bukkit.block.data.BlockData;
import org.bukkit.block.data.Lightable;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.block.Action;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitRunnable;

public class QuestPlugin extends JavaPlugin implements Listener {

    private final List<Salt> salted = new ArrayList<>();
    final RikaBuilds rika = new RikaBuilds(this);

    // レバーを倒すまで結果を伏せておく机の情報
    record Pending(int level, int idx, String label, String guessLabel, boolean hit, boolean lights, String why,
            String world, int lvx, int lvy, int lvz, int sx, int sy, int sz, int mx, int my, int mz, List<int[]> lamps) {}

    final List<Pending> rikaPending = new ArrayList<>();
    volatile int rikaBatchHits = 0;

    /** 化合物の効果をブロック b の位置で起こす */
    private void applyCompound(Elements.Compound c, Block b, World w, Player p, BlockState replaced) {
        switch (c.effect()) {
            case "water" -> {                     // 水を置く
                b.setType(Material.WATER, true);
                w.playSound(b.getLocation(), Sound.ITEM_BUCKET_EMPTY, 1f, 1f);
                w.spawnParticle(Particle.SPLASH, b.getLocation().add(0.5, 1, 0.5), 40, .4, .3, .4, .1);
                p.sendTitle("§b💧 みずが わいた！", "H₂O = すいそ2つ ＋ さんそ1つ", 5, 60, 12);
                floatLabel(b.getLocation().add(0.5, 1.6, 0.5), "§b💧 H₂O みず", 120L);
                floodPond(b);   // 池に広げる
            }
            case "extinguish" -> {                // 周りの火・たいまつ・たき火を消す
                int n = 0;
                for (int dx = -3; dx <= 3; dx++)
                    for (int dy = -2; dy <= 2; dy++)
                        for (int dz = -3; dz <= 3; dz++) {
                            Block t = b.getRelative(dx, dy, dz);
                            Material tm = t.getType();
                            // Fire and torches are removed, but campfires are only unlit so the
                            // block stays. All three count toward n.
                            if (tm == Material.FIRE) { t.setType(Material.AIR, false); n++; }
                            else if (tm == Material.TORCH || tm == Material.WALL_TORCH) {
                                t.setType(Material.AIR, false); n++;
                            } else if ((tm == Material.CAMPFIRE || tm == Material.SOUL_CAMPFIRE)
                                    && t.getBlockData() instanceof Lightable li && li.isLit()) {
                                li.setLit(false); t.setBlockData(li, false); n++;
                            }
                        }
                // The compound block is removed whether or not anything was put out.
                b.setType(Material.AIR, false);
                Location cc = b.getLocation().add(0.5, 0.5, 0.5);
                new BukkitRunnable() {   // 中心から広がる雲の輪
                    double rr = 0.5;
                    public void run() {
                        // Radius steps 0.5, 1.1, 1.7, 2.3, 2.9, 3.5, 4.1, giving 7 rings 2 ticks
                        // apart before 4.7 cancels the task.
                        if (rr > 4.5) { cancel(); return; }
                        for (int step = 0; step < 40; step++) {
                            double th = 2 * Math.PI * step / 40.0;
                            w.spawnParticle(Particle.CLOUD,
                                    cc.clone().add(Math.cos(th) * rr, 0.2, Math.sin(th) * rr), 2, .05, .05, .05, 0);
                        }
                        rr += 0.6;
                    }
                }.runTaskTimer(this, 0L, 2L);
                w.playSound(b.getLocation(), Sound.BLOCK_FIRE_EXTINGUISH, 1.4f, 1f);
                // n counts every removed fire or torch and every unlit campfire.
                p.sendActionBar(Component.text(n > 0
                        ? "§7🌫️ ひが きえた！（" + n + "か所）" : "§7🌫️ にさんかたんそ が ひろがった（ひは 無かった）"));
            }
            case "burn" -> {                      // 近くの火種を強く燃やす
                List<Block> fires = new ArrayList<>();
                // Restores the fire source the compound was placed over and counts b itself as a
                // fire, so placing onto a torch or campfire always burns.
                if (replaced != null && isFireSource(replaced.getType())) {   // 火種の上に置かれたら火種を戻す
                    b.setType(Material.AIR, false);
                    replaced.update(true, false);
                    fires.add(b);
                }
                for (int dx = -4; dx <= 4; dx++)
                    for (int dy = -3; dy <= 3; dy++)
                        for (int dz = -4; dz <= 4; dz++) {
                            Block t = b.getRelative(dx, dy, dz);
                            // Each source joins the list once, so blaze runs once per source even
                            // when b was already added above.
                            if (isFireSource(t.getType()) && !fires.contains(t)) fires.add(t);
                        }
                b.setType(Material.AIR, false);
                if (fires.isEmpty()) {            // 火種なし：燃えない
                    // レッドストーントーチが近くにあれば、火種ではないことを知らせる
                    boolean redstone = false;
                    // Only reached when no fire source exists; checks the same 9×7×9 area for
                    // redstone torches so the hint can say they are not fire.
                    for (int dx = -4; dx <= 4 && !redstone; dx++)
                        for (int dy = -3; dy <= 3 && !redstone; dy++)
                            for (int dz = -4; dz <= 4 && !redstone; dz++) {
                                Material tm = b.getRelative(dx, dy, dz).getType();
                                if (tm == Material.REDSTONE_TORCH || tm == Material.REDSTONE_WALL_TORCH) redstone = true;
                            }
                    w.spawnParticle(Particle.SMOKE, b.getLocation().add(.5, .5, .5), 20, .5, .4, .5, .01);
                    w.playSound(b.getLocation(), Sound.BLOCK_NOTE_BLOCK_BASS, 0.7f, 0.9f);
                    p.sendTitle("§7🫧 さんそだけでは もえない",
                            redstone ? "あかい トーチは でんきの どうぐ。ひでは ありません"
                                     : "たいまつを おいて、その ちかくに おいてみよう！", 5, 90, 12);
                    return;
                }
                // Once any source exists, b also blazes, so the flames show where the compound was
                // used.
                if (!fires.contains(b)) fires.add(b);
                for (Block f : fires) blaze(f);   // 火種ごとに燃え上がらせる
                w.playSound(b.getLocation(), Sound.ITEM_FIRECHARGE_USE, 1f, 1.2f);
                p.sendTitle("§6🔥 さんそで もっと よく もえた！",
                        "さんそは 自分では もえない。火を 強くする", 5, 80, 12);
                p.sendMessage("§b🫧 §fさんそ(O₂)は §e自分では もえない§f。まわりの 火を 強くする はたらき です");
                p.sendMessage("§7   ※ メタン(CH₄)は §f自分が もえて§7 別の物（CO₂ と H₂O）に かわる ——ここが ちがうところ");
            }
            case "coal" -> {                      // 石炭ブロック（まれにダイヤブロック）に変える
                // World time runs in ticks, so about 1 in 8 placements becomes diamond.
                boolean diamond = w.getTime() % 8 == 0;   // ワールド時刻が8の倍数ならダイヤ
                b.setType(diamond ? Material.DIAMOND_BLOCK : Material.COAL_BLOCK, false);
                Location cl = b.getLocation().add(0.5, 0.5, 0.5);
                w.spawnParticle(diamond ? Particle.END_ROD : Particle.LARGE_SMOKE, cl,
                        diamond ? 150 : 60, .6, .9, .6, diamond ? .15 : .02);
                w.spawnParticle(Particle.CRIT, cl, 60, .5, .6, .5, .4);
                w.playSound(b.getLocation(), diamond ? Sound.ENTITY_PLAYER_LEVELUP : Sound.BLOCK_STONE_PLACE,
                        1.4f, diamond ? 1.6f : 1f);
                if (diamond) w.playSound(b.getLocation(), Sound.BLOCK_AMETHYST_BLOCK_CHIME, 1.4f, 1.2f);
                p.sendActionBar(Component.text(diamond
                        ? "§b💎 ダイヤに なった！ せきたんと おなじ たんそ です"
                        : "§7⚫ せきたんに なった（ダイヤも おなじ たんそ）"));
            }
            case "gas" -> {                       // 近くに火種があればメタンが燃える
                boolean fire = false;
                // The search stops at the first fire source found within 5 blocks across and 3
                // vertically.
                for (int dx = -5; dx <= 5 && !fire; dx++)
                    for (int dy = -3; dy <= 3 && !fire; dy++)
                        for (int dz = -5; dz <= 5 && !fire; dz++)
                            if (isFireSource(b.getRelative(dx, dy, dz).getType())) fire = true;
                b.setType(Material.AIR, false);
                if (!fire) {
                    w.spawnParticle(Particle.CLOUD, b.getLocation().add(.5, .6, .5), 60, 1, .6, 1, .01);
                    w.playSound(b.getLocation(), Sound.BLOCK_FIRE_EXTINGUISH, 0.8f, 1.6f);
                    p.sendTitle("§7🔥 ガスが たまった", "ひが ないと もえません。たき火の そばに おいてみよう", 5, 90, 12);
                    return;
                }
                blaze(b);
                // 炎を3回に分けて吹き上げる
                for (int k = 0; k < 3; k++) {
                    int kk = k;
                    getServer().getScheduler().runTaskLater(this, () ->
                            w.spawnParticle(Particle.FLAME, b.getLocation().add(.5, 2 + kk * 1.5, .5),
                                    150, .8, .8, .8, .12), 4L * k);
                }
                w.playSound(b.getLocation(), Sound.ENTITY_BLAZE_SHOOT, 1.5f, 0.6f);
                p.sendTitle("§6🔥 メタンが もえた！", "CH₄ ＋ O₂ → CO₂ ＋ H₂O に かわった", 5, 90, 12);
                p.sendMessage("§6🔥 §fメタンは §e自分が もえる §fガス。もえて §b二酸化炭素（CO₂）§f と §b水（H₂O）§f に かわりました");
                p.sendMessage("§7   ※ さんそ(O₂)は 自分では もえない。まわりの 火を 強くするだけ ——ここが ちがうところ");
                // 燃えてできた CO₂ と H₂O を渡す
                Elements.Compound co2 = Elements.compound("co2");
                Elements.Compound h2o = Elements.compound("water");
                // Each product is given only if its compound is defined.
                if (co2 != null) giveCompound(p, co2, 2);
                if (h2o != null) giveCompound(p, h2o, 2);
            }
            case "glass" -> {                     // ガラスに変える
                // 周りの水を押しのけ、外側をガラスの壁にする
                int pushed = 0;
                for (int dx = -2; dx <= 2; dx++)
                    for (int dy = -1; dy <= 2; dy++)
                        for (int dz = -2; dz <= 2; dz++) {
                            Block t = b.getRelative(dx, dy, dz);
                            // Inside a 5×4×5 box, the outer x/z ring and the bottom and top layers
                            // count as shell. Water there becomes glass, and water inside becomes
                            // air, leaving a dry tunnel. Both kinds are counted.
                            boolean shell = Math.abs(dx) == 2 || Math.abs(dz) == 2 || dy == -1 || dy == 2;
                            if (t.getType() == Material.WATER) { t.setType(shell ? Material.GLASS : Material.AIR, false); pushed++; }
                        }
                b.setType(Material.GLASS, false);
                Location gc = b.getLocation().add(0.5, 0.5, 0.5);
                w.spawnParticle(Particle.END_ROD, gc, 150, 1.5, 1.2, 1.5, 0.05);
                w.playSound(b.getLocation(), Sound.BLOCK_GLASS_PLACE, 1.4f, 1.2f);
                w.playSound(b.getLocation(), Sound.BLOCK_BEACON_ACTIVATE, 0.8f, 1.6f);
                p.sendTitle("§b🪟 ガラスに なった！", pushed > 0 ? "水を おしのけて トンネルに なりました" : "すなを やくと ガラスに なる、と おなじ", 5, 70, 12);
            }
            case "melt" -> {                      // 塩を記録し、周りの雪と氷を溶かす
                addSalt(b.getLocation());
                b.setType(Material.AIR, false);
                Location mc = b.getLocation().add(0.5, 0.5, 0.5);
                Block mb = b;
                new BukkitRunnable() {   // 中心から輪を広げながら溶かす
                    int r = 1;
                    public void run() {
                        // Rings r = 1 to 5, one every 3 ticks, so the melt spreads outward over
                        // about 15 ticks.
                        if (r > 5) { cancel(); return; }
                        int n = 0;
                        for (int dx = -r; dx <= r; dx++)
                            for (int dy = -2; dy <= 2; dy++)
                                for (int dz = -r; dz <= r; dz++) {
                                    // Only the square ring at Chebyshev distance r is touched each
                                    // run. For r = 1 that is 8 columns across 5 layers; the centre
                                    // block was already cleared.
                                    if (Math.max(Math.abs(dx), Math.abs(dz)) != r) continue;   // リング縁だけ
                                    Block t = mb.getRelative(dx, dy, dz);
                                    Material tm = t.getType();
                                    if (tm == Material.SNOW || tm == Material.SNOW_BLOCK || tm == Material.POWDER_SNOW) {
                                        t.setType(Material.AIR, false); n++;
                                    } else if (tm == Material.ICE || tm == Material.PACKED_ICE
                                            || tm == Material.BLUE_ICE || tm == Material.FROSTED_ICE) {
                                        t.setType(Material.WATER, false); n++;
                                    }
                                }
                        w.spawnParticle(Particle.SPLASH, mc, 40, r * 0.7, 0.4, r * 0.7, 0.05);
                        if (n > 0) w.playSound(mc, Sound.BLOCK_SNOW_BREAK, 1.2f, 1.4f);
                        r++;
                    }
                }.runTaskTimer(this, 0L, 3L);
                p.sendTitle("§f🧂 しおで ゆきが とける！", "ここは もう こおらない", 5, 70, 12);
                // Shown only while salted holds at most one entry, so the explanation is not
                // repeated for every salt.
                if (salted.size() <= 1) {   // 塩が1つ以下のときだけ説明する
                    p.sendMessage("§f🧂 しおは あたためて いません。§b「こおる おんど」を さげて います。");
                    p.sendMessage("§7ひは あたためる だけ。たいまつを けすと また こおる —— くらべて みよう。");
                }
            }
            case "fertilize" -> {                 // 近くの作物を一気に育てる
                b.setType(Material.AIR, false);
                int grown = 0;
                for (int dx = -4; dx <= 4; dx++)
                    for (int dy = -2; dy <= 2; dy++)
                        for (int dz = -4; dz <= 4; dz++) {
                            Block t = b.getRelative(dx, dy, dz);
                            BlockData bd = t.getBlockData();
                            // Only crops below full age are raised and counted, so a field that is
                            // already mature gives grown = 0 and the hint text.
                            if (bd instanceof org.bukkit.block.data.Ageable ag && ag.getAge() < ag.getMaximumAge()) {
                                ag.setAge(ag.getMaximumAge());      // 成長段階を最大まで一気に進める
                                t.setBlockData(ag, false);
                                w.spawnParticle(Particle.HAPPY_VILLAGER, t.getLocation().add(.5, .8, .5), 12, .3, .3, .3, 0);
                                grown++;
                            }
                        }
                Location fc = b.getLocation().add(0.5, 0.8, 0.5);
                w.spawnParticle(Particle.HAPPY_VILLAGER, fc, 150, 2.5, 1, 2.5, 0);
                w.spawnParticle(Particle.COMPOSTER, fc, 60, 2, .8, 2, 0);
                w.playSound(b.getLocation(), Sound.ITEM_BONE_MEAL_USE, 1.4f, 1f);
                p.sendTitle("§a🌱 さくもつが そだった！",
                        grown > 0 ? grown + "つ そだちました（ちっそ ひりょう）" : "はたけの そばに おいてみよう", 5, 70, 12);
            }
            default -> {}
        }
    }

    /** ルビ記法（「｜」と「《…》」）を取り除いた文字列を返す。null なら空文字 */
    static String plainJa(String s) {
        // Example: "漢字《かんじ》" becomes "漢字". Each 《…》 group is removed up to the first closing 》.
        return s == null ? "" : s.replace("｜", "").replaceAll("《[^》]*》", "");
    }

    /** 先頭の保留を返す（なければ null） */
    Pending nextPending() { return rikaPending.isEmpty() ? null : rikaPending.get(0); }

    // プレイヤーがレバーを倒した時：保留中の机なら結果を見せる
    @EventHandler
    public void onLeverFlip(PlayerInteractEvent e) {
        // Only right-clicks on a block can flip a lever; other actions are ignored.
        if (e.getAction() != Action.RIGHT_CLICK_BLOCK) return;
        Block b = e.getClickedBlock();
        if (b == null || b.getType() != Material.LEVER || rikaPending.isEmpty()) return;
        // レバー座標で保留を探す
        Pending hitP = null;
        for (Pending p : rikaPending) {
            // A lever matches only on all three coordinates plus the world name.
            if (p.lvx() == b.getX() && p.lvy() == b.getY() && p.lvz() == b.getZ()
                    && p.world().equals(b.getWorld().getName())) { hitP = p; break; }
        }
        // 保留のないレバーは操作済みとして記録する
        if (hitP == null) { noteRikaOperated(e.getPlayer(), b.getLocation()); return; }
        final Pending pd = hitP;
        // Removed and saved before the delayed reveal, so a second click on the same lever within
        // the 2-tick delay finds no pending entry and is recorded as operated instead.
        rikaPending.remove(pd);
        saveRikaPending();
        // Reveals 2 ticks later rather than inside the event handler.
        getServer().getScheduler().runTaskLater(this, () -> {
            rika.revealBench(b.getWorld(), pd.lamps(), new int[]{pd.mx(), pd.my(), pd.mz()},
                    new int[]{pd.sx(), pd.sy(), pd.sz()}, pd.idx(), pd.label(), pd.guessLabel(),
                    "", pd.hit(), pd.lights());
            if (!pd.hit() && pd.why() != null && !pd.why().isEmpty())
                e.getPlayer().sendMessage("§e" + pd.why().replace("｜", "").replaceAll("《[^》]*》", ""));
            // Only correct guesses count toward the batch total; it is saved again below with the
            // shrunken list.
            if (pd.hit()) rikaBatchHits++;
            saveRikaPending();
            // Counted after the removal, so the last lever gives 0 and takes the completion
            // branch.
            int left = rikaPending.size();
            if (left > 0)
                e.getPlayer().sendMessage("§7のこり " + left + "だい");
            else {
                // すべて確かめたら、少し遅れて完了を知らせる
                Player pl2 = e.getPlayer();
                pl2.playSound(pl2.getLocation(), Sound.ENTITY_PLAYER_LEVELUP, .9f, 1.5f);
                // The title comes 70 ticks (3.5 s) after the level-up sound.
                getServer().getScheduler().runTaskLater(this, () -> {
                    pl2.sendTitle("§a✅ ぜんぶ たしかめた！", "タブレットに もどろう", 5, 70, 15);
                    pl2.playSound(pl2.getLocation(), Sound.UI_TOAST_CHALLENGE_COMPLETE, 1f, 1f);
                }, 70L);
            }
        }, 2L);
    }

    final Set<Integer> rikaOperated = new HashSet<>();
    final List<int[]> rikaRecentSigns = new ArrayList<>();

}
