package com.ralvilia.quest;
import java.util.Set;

import org.bukkit.Bukkit;
import org.bukkit.Color;
import org.bukkit.FireworkEffect;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.Particle;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Firework;
import org.bukkit.event.Listener;
import org.bukkit.inventory.meta.FireworkMeta;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitRunnable;
import org.bukkit.util.Vector;

public class QuestPlugin extends JavaPlugin implements Listener {

    // ===== B) ギフト召喚 =====
    // カウントダウン→赤と黄の3x3x3の箱が組み上がる→箱が開いて花火→報酬演出
    void openGift(int lv, String rw) {
        // Only the first online player is used. It is null when nobody is online, which skips the
        // titles and starts building after 2 ticks.
        var winner = Bukkit.getOnlinePlayers().stream().findFirst().orElse(null);
        Location base = buildSpot();
        World w = base.getWorld();
        int bx = base.getBlockX(), by = base.getBlockY(), bz = base.getBlockZ();
        if (winner != null) {
            winner.sendTitle("🎁 プレゼントが きます！", "マイクラの がめんに もどってください！", 3, 60, 10);
            winner.playSound(winner.getLocation(), org.bukkit.Sound.BLOCK_NOTE_BLOCK_PLING, 1f, 1f);
            // GO!前に 5,4,3,2,1 とカウントダウン（タイトル＋効果音）
            for (int cd = 5; cd >= 1; cd--) {
                final int nn = cd;
                // Titles fall at 60, 80, 100, 120 and 140 ticks. Pitch rises from 0.7 at "5" to
                // 1.34 at "1".
                getServer().getScheduler().runTaskLater(this, () -> {
                    // The player may have left before the task runs.
                    if (!winner.isValid()) return;
                    winner.sendTitle("§e" + nn, nn == 1 ? "GO!" : "", 0, 22, 5);
                    winner.playSound(winner.getLocation(), org.bukkit.Sound.BLOCK_NOTE_BLOCK_PLING, 1f, 0.7f + (5 - nn) * 0.16f);
                }, 60L + (5 - cd) * 20L);
            }
        }
        // カウントダウン後（プレイヤーがいなければすぐ）に箱を1段ずつ組み上げる
        new BukkitRunnable() {
            int y = 0;
            @Override public void run() {
                // Layers go down at 170, 175 and 180 ticks. The call at 185 ticks finds y = 3 and
                // opens the box.
                if (y >= 3) {
                    cancel();
                    burstGift(w, bx, by, bz, lv, rw, winner);
                    return;
                }
                for (int x = 0; x < 3; x++) for (int z = 0; z < 3; z++) {
                    Block b = w.getBlockAt(bx + x, by + y, bz + z);
                    b.setType(y == 2 ? Material.YELLOW_CONCRETE : Material.RED_CONCRETE, false);
                }
                Location lp = new Location(w, bx + 1.5, by + y, bz + 1.5);
                w.spawnParticle(Particle.ENCHANT, lp, 22, 1.4, 0.3, 1.4, 0.6);
                w.playSound(lp, org.bukkit.Sound.BLOCK_NOTE_BLOCK_BELL, 0.7f, 0.9f + y * 0.22f);
                y++;
            }
        }.runTaskTimer(this, winner != null ? 170L : 2L, 5L);
    }

    // 箱をひらく → 花火5発 → 報酬演出
    private void burstGift(World w, int bx, int by, int bz, int lv, String rw, org.bukkit.entity.Player winner) {
        getServer().getScheduler().runTaskLater(this, () -> {
            // All 27 box blocks are cleared to air, whatever they hold now.
            for (int x = 0; x < 3; x++) for (int y = 0; y < 3; y++) for (int z = 0; z < 3; z++)
                w.getBlockAt(bx + x, by + y, bz + z).setType(Material.AIR, false);
            Location c = new Location(w, bx + 1.5, by + 1.5, bz + 1.5);
            for (int i = 0; i < 5; i++) {
                final int fi = i;
                getServer().getScheduler().runTaskLater(this, () -> {
                    // Five fireworks go off 4 ticks apart at X offsets -4, -2, 0, 2 and 4, two
                    // blocks above the centre.
                    Location fl = c.clone().add((fi - 2) * 2, 2, 0);
                    w.spawn(fl, Firework.class, fw -> {
                        FireworkMeta m = fw.getFireworkMeta();
                        m.addEffect(FireworkEffect.builder()
                            .withColor(Color.YELLOW, org.bukkit.Color.RED, org.bukkit.Color.AQUA)
                            .flicker(true).withTrail().with(FireworkEffect.Type.STAR).build());
                        m.setPower(1);
                        fw.setFireworkMeta(m);
                    });
                }, i * 4L);
            }
            w.spawnParticle(Particle.FIREWORK, c, 60, 1, 1, 1, 0.2);
            w.playSound(c, org.bukkit.Sound.UI_TOAST_CHALLENGE_COMPLETE, 1f, 1f);
            if (winner != null) {
                winner.sendTitle("🏆 " + rw.toUpperCase() + " GET!", "小" + lv + " クリア！", 8, 60, 15);
            }
            spawnReward(w, c, rw, winner);
        }, 20L);
    }

    // ===== 報酬召喚 =====
    // 種類ごとに違った動く演出で報酬を召喚する（未知の種類は花火ショー）
    private void spawnReward(World w, Location c, String rw, org.bukkit.entity.Player p) {
        getLogger().info("[reward] " + rw + " 発動 at " + c.getBlockX() + "," + c.getBlockY() + "," + c.getBlockZ());
        lastRewardAt = System.currentTimeMillis();
        // Any error from a reward is only logged, so it never escapes the scheduled task.
        // lastRewardAt is already set by then.
        try {
            switch (rw) {
                case "dragon"    -> spawnDragon(w, c, p);
                case "fireworks" -> fireworksShow(w, c);
                case "giant"     -> spawnGiant(w, c, p);
                case "meteor"    -> meteorShower(w, c);
                case "rainbow"   -> buildRainbow(w, c);
                case "star"      -> buildStar(w, c);
                default          -> fireworksShow(w, c);
            }
        } catch (Throwable t) { getLogger().warning("reward spawn: " + t); }
    }

    // 最後に報酬を召喚した時刻
    private volatile long lastRewardAt = 0;

    // 取り残し掃除: eqreward タグ付きのもの・エンダードラゴン・巨人を一掃（ジ・エンドは対象外）
    private void despawnRewardStrays(World w) {
        // The End's own dragon would match the ENDER_DRAGON type check below.
        if (w.getEnvironment() == World.Environment.THE_END) return;
        int n = 0;
        for (Entity e : w.getEntities()) {
            // Any dragon or giant in the world matches, tagged or not.
            boolean ours = e.getScoreboardTags().contains("eqreward")
                || e.getType() == EntityType.ENDER_DRAGON || e.getType() == EntityType.GIANT;
            if (!ours) continue;
            e.remove(); n++;
        }
        if (n > 0) getLogger().info("[reward] 🧹 取り残しを片づけた: " + n + "体（" + w.getName() + "）");
    }

    // 指定秒数後にまだ残っていれば消す
    private void despawnLater(Entity e, int seconds) {
        // isValid is false once the entity is removed, so an early cleanup makes this do nothing.
        // The delay is 20 ticks per second, so 90 gives 1800.
        getServer().getScheduler().runTaskLater(this, () -> { if (e.isValid()) e.remove(); }, 20L * seconds);
    }

    // 🐉 エンダードラゴン: AIを止めてプレイヤーの頭上に出す
    private void spawnDragon(World w, Location c, org.bukkit.entity.Player p) {
        Location up = (p != null ? p.getLocation() : c).clone().add(0, 16, 8);
        Entity d = w.spawnEntity(up, EntityType.ENDER_DRAGON);
        // With AI off the dragon hovers in place instead of flying off.
        if (d instanceof org.bukkit.entity.Mob dm) dm.setAI(false);
        d.setInvulnerable(true);
        d.addScoreboardTag("eqreward");
        aimPlayerAt(up);
        w.playSound(up, org.bukkit.Sound.ENTITY_ENDER_DRAGON_GROWL, 1f, 1f);
        despawnLater(d, 90);
    }

    // 🎆 カラフル花火ショー
    private void fireworksShow(World w, Location c) {
        // プレイヤーを花火ショーの中心へ向かせる
        aimPlayerAt(c.clone().add(0, 9, 0));
        Color[] cols = {Color.RED, Color.ORANGE, Color.YELLOW, Color.LIME, Color.AQUA, Color.BLUE, Color.FUCHSIA, Color.WHITE};
        FireworkEffect.Type[] types = {FireworkEffect.Type.BALL, FireworkEffect.Type.BALL_LARGE, FireworkEffect.Type.STAR, FireworkEffect.Type.BURST};
        for (int i = 0; i < 20; i++) {
            final int fi = i;
            getServer().getScheduler().runTaskLater(this, () -> {
                // Offsets fall in -6..6. For example, fi = 1 gives ox = 37 % 13 - 6 = 5 and oz =
                // 53 % 13 - 6 = -5. Height cycles through 1..3 above c.
                double ox = ((fi * 37) % 13) - 6, oz = ((fi * 53) % 13) - 6;
                Location fl = c.clone().add(ox, 1 + (fi % 3), oz);
                w.spawn(fl, Firework.class, fw -> {
                    FireworkMeta m = fw.getFireworkMeta();
                    m.addEffect(FireworkEffect.builder()
                        .withColor(cols[fi % cols.length], cols[(fi + 3) % cols.length])
                        .withFade(Color.WHITE).flicker(true).withTrail()
                        .with(types[fi % types.length]).build());
                    m.setPower(1 + (fi % 2));
                    fw.setFireworkMeta(m);
                });
            }, i * 5L);
        }
    }

    // 🗿 巨人: AIを止めてプレイヤーの正面に立たせる
    private int giantCasts = 0;
    private org.bukkit.Difficulty giantPrevDiff = org.bukkit.Difficulty.PEACEFUL;
    private boolean giantPrevAnimals = true;
    private void spawnGiant(World w, Location c, org.bukkit.entity.Player p) {
        // プレイヤーの正面9ブロック先へ出す
        Vector dir = p != null ? p.getLocation().getDirection() : new Vector(0, 0, 1);
        dir.setY(0);
        // Looking straight up or down leaves almost no horizontal length, so this falls back to
        // +Z. Otherwise the vector is normalised so that multiply(9) means 9 blocks.
        if (dir.lengthSquared() < 1e-6) dir = new Vector(0, 0, 1); else dir.normalize();
        Location at = (p != null ? p.getLocation() : c).clone().add(dir.multiply(9));
        at.setY(Terrain.groundY(w, at.getBlockX(), at.getBlockZ(), p));
        if (p != null) { // 顔をプレイヤーに向ける
            Vector toP = p.getLocation().toVector().subtract(at.toVector());
            toP.setY(0);
            if (toP.lengthSquared() > 1e-6) at.setDirection(toP);
        }
        // 巨人は敵対モブなので平和モードでは湧かない。
        // 一時的に難易度をEASYへ上げ（モンスターの自然スポーンは止める）て召喚し、後で元の設定へ戻す。
        org.bukkit.Difficulty prevDiff = w.getDifficulty();
        boolean prevAnimals = w.getAllowAnimals();
        if (prevDiff == org.bukkit.Difficulty.PEACEFUL) {
            // Settings are saved only while no restore is pending. A cast made while the counter
            // is above zero would otherwise save the raised EASY state as the one to go back to.
            if (giantCasts == 0) { // 戻し待ちがないときだけ元の設定を覚える
                giantPrevDiff = prevDiff;
                giantPrevAnimals = prevAnimals;
            }
            giantCasts++;
            // Monster spawning is switched off and the animal flag is kept, so raising the
            // difficulty to EASY lets only this giant appear, not natural monsters.
            w.setSpawnFlags(false, prevAnimals);
            w.setDifficulty(org.bukkit.Difficulty.EASY);
        }
        Entity g = w.spawnEntity(at, EntityType.GIANT);
        if (g instanceof org.bukkit.entity.Mob gm) gm.setAI(false); // 立ちつくすだけ
        g.setInvulnerable(true);
        g.addScoreboardTag("eqreward");
        // This keeps the giant from despawning when the player walks away. Its removal is left to
        // despawnLater at 90 s.
        if (g instanceof org.bukkit.entity.LivingEntity ll) ll.setRemoveWhenFarAway(false);
        if (prevDiff == org.bukkit.Difficulty.PEACEFUL) {
            // 92秒後に戻す。召喚が重なったときは最後の戻しでだけ元の設定へ戻す
            getServer().getScheduler().runTaskLater(this, () -> {
                // The 92 s delay is two seconds after the giant's 90 s removal, so difficulty goes
                // back to peaceful only after the giant is gone. The settings are restored only by
                // the last pending restore.
                if (--giantCasts > 0) return; // ほかの召喚の戻しがまだ残っている
                w.setDifficulty(giantPrevDiff);
                w.setSpawnFlags(true, giantPrevAnimals);
            }, 92 * 20L);
        }
        aimPlayerAt(at.clone().add(0, 6, 0)); // 巨人の上のほうを向かせる
        w.playSound(at, org.bukkit.Sound.ENTITY_ZOMBIE_AMBIENT, 1.4f, 0.4f);
        w.spawnParticle(Particle.EXPLOSION, at.clone().add(0, 4, 0), 8, 1.5, 2, 1.5, 0);
        despawnLater(g, 90);
    }

    // ☄️ 隕石群（着弾点は一時的にクレーターになる）
    private void meteorShower(World w, Location c) {
        getLogger().info("[reward] ☄️ 隕石 発動 at " + c.getBlockX() + "," + c.getBlockY() + "," + c.getBlockZ());
        aimPlayerAt(c.clone().add(0, 14, 0));
        // 焼け跡（ブラックストーン・マグマブロック・ソウルファイア）は90秒後に元のブロックへ自動復帰
        java.util.Map<Block, org.bukkit.block.data.BlockData> scar = new java.util.LinkedHashMap<>();
        // All seven meteors launch within 72 ticks and each lands within 33 more, so every crater
        // is recorded long before the 1800-tick restore runs.
        for (int i = 0; i < 7; i++) {
            final int fi = i;
            getServer().getScheduler().runTaskLater(this, () -> {
                // Offsets fall in -8..8. For example, fi = 1 gives ox = 41 % 17 - 8 = -1 and oz =
                // 29 % 17 - 8 = 4.
                double ox = ((fi * 41) % 17) - 8, oz = ((fi * 29) % 17) - 8;
                Location ground = c.clone().add(ox, 0, oz);
                ground.setY(Terrain.groundY(w, ground.getBlockX(), ground.getBlockZ(), null));
                int room = Terrain.headroom(w, ground.getBlockX(), ground.getBlockY(), ground.getBlockZ(), 30);
                // Drop and duration are tied together. A drop of 20 takes 20 ticks at 1 block per
                // tick. A drop of 4 is stretched to 8 ticks at 0.5 per tick. A drop of 40 is
                // capped at 32 ticks at 1.25 per tick.
                int drop = Math.max(4, room); // 頭上が狭くても最低落下を確保
                Location start = ground.clone().add(0, drop, 0);
                int ticks = Math.max(8, Math.min(32, drop));
                new BukkitRunnable() {
                    final Location pos = start.clone();
                    final Vector step = ground.toVector().subtract(start.toVector()).multiply(1.0 / ticks);
                    int t = 0;
                    @Override public void run() {
                        // After ticks steps, pos has reached the ground. The Y check also ends the
                        // fall if rounding overshoots.
                        if (t++ >= ticks || pos.getY() <= ground.getY()) {
                            w.spawnParticle(Particle.EXPLOSION_EMITTER, pos, 1);
                            w.spawnParticle(Particle.EXPLOSION, pos, 6, 1.2, 0.6, 1.2, 0);
                            w.spawnParticle(Particle.FLAME, pos, 80, 1.6, 0.8, 1.6, 0.08);
                            w.spawnParticle(Particle.LAVA, pos, 20, 1.0, 0.5, 1.0, 0);
                            w.spawnParticle(Particle.LARGE_SMOKE, pos, 40, 1.4, 1.2, 1.4, 0.04);
                            w.playSound(pos, org.bukkit.Sound.ENTITY_GENERIC_EXPLODE, 1f, 0.8f);
                            w.playSound(pos, org.bukkit.Sound.ITEM_FIRECHARGE_USE, 1f, 0.6f);
                            // Only newly recorded blocks grow the map, so the logged count leaves
                            // out blocks already scarred by an earlier meteor.
                            int before = scar.size();
                            crater(w, pos, scar);
                            getLogger().info("[reward] ☄️ 着弾 " + pos.getBlockX() + "," + pos.getBlockY() + "," + pos.getBlockZ()
                                + " — 置き替え " + (scar.size() - before) + " ブロック");
                            cancel();
                        } else {
                            pos.add(step);
                            w.spawnParticle(Particle.FLAME, pos, 14, 0.25, 0.25, 0.25, 0.01);
                            w.spawnParticle(Particle.LAVA, pos, 3, 0.2, 0.2, 0.2, 0);
                            w.spawnParticle(Particle.LARGE_SMOKE, pos, 6, 0.2, 0.2, 0.2, 0.01);
                            if (t % 4 == 0) w.playSound(pos, org.bukkit.Sound.ENTITY_BLAZE_SHOOT, 0.6f, 0.6f);
                        }
                    }
                }.runTaskTimer(this, 0L, 1L);
            }, i * 12L);
        }
        // 90秒後にすべての焼け跡を元に戻す
        getServer().getScheduler().runTaskLater(this, () ->
            scar.forEach((b, d) -> b.setBlockData(d, false)), 90 * 20L);
    }

    // 隕石クレーター: 既存地形を記録したうえで半径2の円を置き替え（元に戻すのは呼び出し元）
    private void crater(World w, Location at, java.util.Map<Block, org.bukkit.block.data.BlockData> scar) {
        int cx = at.getBlockX(), cy = at.getBlockY(), cz = at.getBlockZ();
        for (int dx = -2; dx <= 2; dx++) for (int dz = -2; dz <= 2; dz++) {
            // The disc is every offset with dx²+dz² ≤ 4, which is 13 blocks. The centre and its
            // four neighbours (≤ 1) become magma, and the other 8 become blackstone.
            if (dx * dx + dz * dz > 4) continue;
            Block b = w.getBlockAt(cx + dx, cy - 1, cz + dz);
            if (b.getType().isAir() || b.isLiquid()) continue; // 空気と液体は置き替えない
            // putIfAbsent keeps the first recorded data when craters overlap, so the restore
            // brings back the terrain rather than an earlier scar.
            scar.putIfAbsent(b, b.getBlockData());
            boolean edge = dx * dx + dz * dz > 1;
            b.setType(edge ? Material.BLACKSTONE : Material.MAGMA_BLOCK, false);
        }
        Block fire = w.getBlockAt(cx, cy, cz);
        if (fire.getType().isAir()) {
            scar.putIfAbsent(fire, fire.getBlockData());
            fire.setType(Material.SOUL_FIRE, false);
        }
    }

    // 🌈 7色の虹（羊毛ブロックでアーチが のびる）
    private void buildRainbow(World w, Location c) {
        Material[] bands = {Material.RED_WOOL, Material.ORANGE_WOOL, Material.YELLOW_WOOL,
            Material.LIME_WOOL, Material.LIGHT_BLUE_WOOL, Material.BLUE_WOOL, Material.PURPLE_WOOL};
        int cx = c.getBlockX(), cz = c.getBlockZ();
        int sky = Terrain.groundY(w, cx, cz, null);
        // 頭上の空きに合わせて、アーチの根元を地面から2〜6ブロック浮かせる
        int baseY = sky + Math.max(2, Math.min(6, Terrain.headroom(w, cx, sky, cz, 20) - 12));
        int R = 12, steps = 24;
        aimPlayerAt(new Location(w, cx + 0.5, baseY + R, cz + 0.5));
        java.util.List<int[]> placed = new java.util.ArrayList<>();
        for (int s = 0; s <= steps; s++) {
            final int si = s;
            getServer().getScheduler().runTaskLater(this, () -> {
                // The angle sweeps 0..π in 24 steps, 2 ticks apart, from the +X side over to the
                // -X side. The seven bands have radii 12 down to 6 and are 3 blocks thick in Z.
                double ang = Math.PI * si / steps;
                for (int band = 0; band < bands.length; band++) {
                    int rr = R - band;
                    int bxp = cx + (int) Math.round(Math.cos(ang) * rr);
                    int byp = baseY + (int) Math.round(Math.sin(ang) * rr);
                    for (int dz = -1; dz <= 1; dz++) {
                        Block blk = w.getBlockAt(bxp, byp, cz + dz);
                        // Only air is replaced and recorded, so the cleanup never touches blocks
                        // that were there before.
                        if (blk.getType() == Material.AIR) {
                            blk.setType(bands[band], false);
                            placed.add(new int[]{bxp, byp, cz + dz});
                        }
                    }
                }
                if (si % 4 == 0) w.playSound(new Location(w, cx, baseY + R, cz),
                    org.bukkit.Sound.BLOCK_NOTE_BLOCK_CHIME, 0.7f, 0.7f + si * 0.02f);
            }, s * 2L);
        }
        // 1.5分後に自動でほどける
        getServer().getScheduler().runTaskLater(this, () -> {
            for (int[] b : placed) {
                Block blk = w.getBlockAt(b[0], b[1], b[2]);
                // Only blocks still made of wool are cleared, so anything placed over the arch
                // since then stays.
                if (blk.getType().name().endsWith("_WOOL")) blk.setType(Material.AIR, false);
            }
        }, 90 * 20L);
    }

    // ⭐ 光の星（XY平面の五芒星をグロウストーンの線で描く）
    private void buildStar(World w, Location c) {
        int cx = c.getBlockX(), cz = c.getBlockZ();
        // 頭上の空きに合わせて、星の中心を地面から6〜16ブロック上に置く
        int sfloor = Terrain.groundY(w, cx, cz, null);
        // The star centre sits 6..16 blocks up: headroom minus 14, clamped.
        int cy = sfloor + Math.max(6, Math.min(16, Terrain.headroom(w, cx, sfloor, cz, 34) - 14));
        aimPlayerAt(new Location(w, cx + 0.5, cy + 0.5, cz + 0.5));
        double ro = 9, ri = 3.6; // 外側と内側の頂点の半径
        java.util.List<double[]> pts = new java.util.ArrayList<>();
        for (int k = 0; k < 10; k++) {
            // Points start at the top (π/2) and step 36°, alternating outer radius 9 and inner
            // radius 3.6.
            double ang = Math.PI / 2 + k * Math.PI / 5;
            double r = (k % 2 == 0) ? ro : ri;
            pts.add(new double[]{Math.cos(ang) * r, Math.sin(ang) * r});
        }
        java.util.List<int[]> placed = new java.util.ArrayList<>();
        for (int k = 0; k < 10; k++) starLine(w, cx, cy, cz, pts.get(k), pts.get((k + 1) % 10), placed);
        w.playSound(new Location(w, cx, cy, cz), org.bukkit.Sound.BLOCK_BEACON_ACTIVATE, 1f, 1.4f);
        w.spawnParticle(Particle.END_ROD, new Location(w, cx + 0.5, cy + 0.5, cz + 0.5),
            70, ro, ro, 0.6, 0.02);
        for (int i = 0; i < 6; i++) {
            final int fi = i;
            getServer().getScheduler().runTaskLater(this, () ->
                w.spawn(new Location(w, cx, cy, cz).add(0, 0, 2), Firework.class, fw -> {
                    FireworkMeta m = fw.getFireworkMeta();
                    m.addEffect(FireworkEffect.builder().withColor(Color.YELLOW, Color.WHITE)
                        .flicker(true).with(FireworkEffect.Type.STAR).build());
                    // Power 0 makes each firework burst just above the star.
                    m.setPower(0);
                    fw.setFireworkMeta(m);
                }), fi * 6L);
        }
        // 1.5分後に自動でほどける
        getServer().getScheduler().runTaskLater(this, () -> {
            for (int[] b : placed) {
                Block blk = w.getBlockAt(b[0], b[1], b[2]);
                // Only glowstone is cleared, so later changes at these spots are kept.
                if (blk.getType() == Material.GLOWSTONE) blk.setType(Material.AIR, false);
            }
        }, 90 * 20L);
    }

    // 星の1辺をグロウストーンで引く（XY平面、置いたブロックを placed に記録）
    private void starLine(World w, int cx, int cy, int cz, double[] a, double[] b,
                          java.util.List<int[]> placed) {
        double dx = b[0] - a[0], dy = b[1] - a[1];
        // At least two samples per block along the longer axis keep the line gapless. For example,
        // from (0, 9) to (-2.12, 2.91): max |d| = 6.09, so steps = ceil(12.18) + 1 = 14.
        int steps = (int) Math.ceil(Math.max(Math.abs(dx), Math.abs(dy)) * 2) + 1;
        for (int i = 0; i <= steps; i++) {
            double t = (double) i / steps;
            int bx = cx + (int) Math.round(a[0] + dx * t);
            int by = cy + (int) Math.round(a[1] + dy * t);
            Block blk = w.getBlockAt(bx, by, cz);
            if (blk.getType() == Material.AIR) {
                blk.setType(Material.GLOWSTONE, false);
                placed.add(new int[]{bx, by, cz});
            }
        }
    }

    // ===== 特殊報酬（🐉🎆🗿☄️🌈⭐）=====
    // クエスト報酬と同じカウントダウンと効果音つきで、特殊報酬を召喚する。
    static final Set<String> SPECIAL = Set.of("dragon", "fireworks", "giant", "meteor", "rainbow", "star");

    void castSpecial(String rw) {
        var p = Bukkit.getOnlinePlayers().stream().findFirst().orElse(null);
        // 召喚先は最初のワールドの、プレイヤーの現在地（いなければスポーン地点）
        World w = Bukkit.getWorlds().isEmpty() ? null : Bukkit.getWorlds().get(0);
        if (w == null) return;
        Location c = (p != null ? p.getLocation() : w.getSpawnLocation()).clone();
        if (p != null) {
            p.sendTitle("✨ " + rw + " の じゅもん！", "マイクラの がめんに もどってください！", 3, 60, 10);
            p.playSound(p.getLocation(), org.bukkit.Sound.BLOCK_NOTE_BLOCK_PLING, 1f, 1f);
            for (int cd = 5; cd >= 1; cd--) {
                final int nn = cd;
                getServer().getScheduler().runTaskLater(this, () -> {
                    if (!p.isValid()) return;
                    p.sendTitle("§e" + nn, nn == 1 ? "GO!" : "", 0, 22, 5);
                    p.playSound(p.getLocation(), org.bukkit.Sound.BLOCK_NOTE_BLOCK_PLING, 1f, 0.7f + (5 - nn) * 0.16f);
                }, 60L + (5 - cd) * 20L);
            }
        }
        // カウントダウン終了後に召喚（＋召喚元の地面でも控えめにポフ）
        getServer().getScheduler().runTaskLater(this, () -> {
            w.spawnParticle(Particle.FIREWORK, c.clone().add(0, 1, 0), 40, 1, 1, 1, 0.2);
            w.playSound(c, org.bukkit.Sound.UI_TOAST_CHALLENGE_COMPLETE, 1f, 1f);
            spawnReward(w, c, rw, p);
        }, p != null ? 170L : 2L);
    }

}
