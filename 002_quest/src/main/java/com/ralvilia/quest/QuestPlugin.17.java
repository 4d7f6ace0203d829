package com.ralvilia.quest;

import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.imageio.ImageIO;

import org.bukkit.Bukkit;
import org.bukkit.Color;
import org.bukkit.FireworkEffect;
import org.bukkit.Location;
import org.bukkit.Particle;
import org.bukkit.Sound;
import org.bukkit.entity.Firework;
import org.bukkit.entity.Mob;
import org.bukkit.entity.Player;
import org.bukkit.event.Listener;
import org.bukkit.inventory.meta.FireworkMeta;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitTask;

public class QuestPlugin extends JavaPlugin implements Listener {

  private final Map<UUID, BukkitTask> charTasks = new HashMap<>();

  /**
   * モブを目的地まで歩かせ、4秒後に結果をログに残す。mustArrive なら
   * 着けなかったときに目的地へ連れてくる。前の歩きの予約は取り消す。
   */
  private void walkTo(Mob mob, Location target, boolean mustArrive) {
    // This writes the ground height into the caller's target, so the caller's Location changes,
    // and the distances below are measured to that ground point.
    target.setY(Terrain.groundY(mob.getWorld(), target.getBlockX(), target.getBlockZ(), null));
    double before = mob.getLocation().distance(target);
    mob.setAI(true);
    mob.getPathfinder().moveTo(target, 1.2);
    UUID id = mob.getUniqueId();
    // Only one pending check per mob: the earlier one is cancelled so it can't fire on an old
    // target.
    BukkitTask prev = charTasks.remove(id);
    if (prev != null) prev.cancel();
    charTasks.put(id, getServer().getScheduler().runTaskLater(this, () -> {
      // The mob may have died or unloaded during the 80-tick wait (4 seconds at 20 ticks per
      // second).
      if (!mob.isValid()) return;
      double after = mob.getLocation().distance(target);
      getLogger().info(String.format("[char] 歩いた: %.1f → %.1fマス (%s)", before, after, mob.getType()));
      // A mob that ended more than 2.5 blocks from the target did not arrive.
      if (mustArrive && after > 2.5) {
        // 歩いて着けなかったら演出付きで連れてくる
        mob.teleport(target);
        mob.getWorld().spawnParticle(Particle.HEART, mob.getLocation().add(0, 1, 0), 10, 0.4, 0.4, 0.4);
        mob.getWorld().playSound(mob.getLocation(), Sound.ENTITY_EXPERIENCE_ORB_PICKUP, 1f, 1.6f);
        getLogger().info("[char] 歩いて着けなかったので連れてきた");
      }
      // 20L * 60 = 1200 ticks, one minute at 20 ticks per second.
      freezeFor(mob, 20L * 60);
    }, 80L));
  }

  private void reward(boolean storyDone) {
    // Only the first online player is rewarded; with nobody online nothing happens.
    Player p = (Player) Bukkit.getOnlinePlayers().stream().findFirst().orElse(null);
    if (p == null) return;
    Location loc = p.getLocation();
    if (storyDone) {
      // 花火ワーッ＋スクリーン通知
      for (int i = 0; i < 3; i++) {
        final int fi = i;
        getServer().getScheduler().runTaskLater(this, () -> {
          // fi = 0, 1, 2 gives x offsets of -3, 0 and +3 from where the player stood when reward
          // was called, and the launch delays are 0, 5 and 10 ticks.
          Location fl = loc.clone().add((fi - 1) * 3.0, 2, 0);
          p.getWorld().spawn(fl, Firework.class, fw -> {
            FireworkMeta meta = fw.getFireworkMeta();
            meta.addEffect(FireworkEffect.builder()
                .withColor(Color.YELLOW, Color.AQUA, Color.FUCHSIA).flicker(true).withTrail()
                .with(FireworkEffect.Type.BALL_LARGE).build());
            meta.setPower(1);
            fw.setFireworkMeta(meta);
          });
        }, i * 5L);
      }
      p.playSound(loc, Sound.UI_TOAST_CHALLENGE_COMPLETE, 1f, 1f);
      // The three numbers are fade-in, stay and fade-out in ticks.
      p.sendTitle("🎉 STORY CLEAR!", "おはなし かんせい！", 5, 45, 12);
    } else {
      p.getWorld().spawn(loc.clone().add(0, 1, 0), Firework.class, fw -> {
        FireworkMeta meta = fw.getFireworkMeta();
        meta.addEffect(FireworkEffect.builder().withColor(Color.YELLOW, Color.AQUA).flicker(true)
            .with(FireworkEffect.Type.BALL).build());
        meta.setPower(1);
        fw.setFireworkMeta(meta);
      });
      p.playSound(loc, Sound.ENTITY_PLAYER_LEVELUP, 1f, 1.2f);
      p.sendTitle("CLEAR!", "", 3, 25, 8);
    }
  }

  // ---- スキン（キャラで見た目を切り替え）----
  // Mojangのスキン値（Base64 textures）と署名。

  record Skin(String id, String name, String emoji, String value, String sig) {}

  /**
   * Each value must stay with its own signature; editing either breaks the pair.
   */
  static final List<Skin> SKINS = List.of(
      new Skin("notch","ノッチ","\ud83e\uddd1","ewogICJ0aW1lc3RhbXAiIDogMTc4Mzg2MzkyNjEyMCwKICAicHJvZmlsZUlkIiA6ICIwNjlhNzlmNDQ0ZTk0NzI2YTViZWZjYTkwZTM4YWFmNSIsCiAgInByb2ZpbGVOYW1lIiA6ICJOb3RjaCIsCiAgInNpZ25hdHVyZVJlcXVpcmVkIiA6IHRydWUsCiAgInRleHR1cmVzIiA6IHsKICAgICJTS0lOIiA6IHsKICAgICAgInVybCIgOiAiaHR0cDovL3RleHR1cmVzLm1pbmVjcmFmdC5uZXQvdGV4dHVyZS8yOTIwMDlhNDkyNWI1OGYwMmM3N2RhZGMzZWNlZjA3ZWE0Yzc0NzJmNjRlMGZkYzMyY2U1NTIyNDg5MzYyNjgwIgogICAgfQogIH0KfQ==","b/d3m7Y2XWkqCQ/2GA/ruEq00zlQBH9X3lE4Sr8s51VNybyqG0oDqNeB3FEX8evyqekyj3arvlgG6cJbrFhh3SSZzz6ehdkRDfY5HhAgKNt468iNeSOYdk5daj7VJB16EZ+4QQLKk8fbPaHISt5HGxh4JfrXsqs9xPSgaXWj21VlDPcIkQDJoDFAkIRyOUnxHj4UOV6vBvOXs3WS7DftkZjgQhybV7+S4hw82krAH0Wlxg8W0QWyJ9TFNgemOD1UP/rXjAusP9mMclKmL7QUEf5KsLJOUQILHuCiozAzZafwj2QhZoOUk25Py9n6cw25cGEbeJiJQWrCbwmMR+kdXVMQ7Ql2EQ7+4oVHrMr/c4AgcRysz0Lx2JbAoW6s3J1r47BTnyvB9GWSgIyd4krTcE7T/l2qZid6AAZ9F1SWLh8SJ0aJLnYU+6vmGu6M2+mYWgyzHmJ+9CYTxFni03f5a+O+kJva0OoDnGVICbRWKaDhGRo4TdG53BZWppO69Q5wbDkmxs/rLWKvJ+3+qTg5qyL8dQ91CvDjfSqyaTjPxstzzGBowhhcizfJLlJdhIlpHsEc22GIvJ9A1ZBswFc9q44y24J0I6S8PKyAHU/E/0l14Jq3xQRC5u4txspbS8MOZFnhOWgIY5UYKvGpsgRW7oelTXs892n/ehbLAn4b9nk="),
      new Skin("jeb","ジェブ","\ud83e\uddd1\u200d\ud83e\uddb0","ewogICJ0aW1lc3RhbXAiIDogMTc4Mzg2NDM1Mjk4MCwKICAicHJvZmlsZUlkIiA6ICI4NTNjODBlZjNjMzc0OWZkYWE0OTkzOGI2NzRhZGFlNiIsCiAgInByb2ZpbGVOYW1lIiA6ICJqZWJfIiwKICAic2lnbmF0dXJlUmVxdWlyZWQiIDogdHJ1ZSwKICAidGV4dHVyZXMiIDogewogICAgIlNLSU4iIDogewogICAgICAidXJsIiA6ICJodHRwOi8vdGV4dHVyZXMubWluZWNyYWZ0Lm5ldC90ZXh0dXJlLzdmZDliYTQyYTdjODFlZWVhMjJmMTUyNDI3MWFlODVhOGUwNDVjZTBhZjVhNmFlMTZjNjQwNmFlOTE3ZTY4YjUiCiAgICB9LAogICAgIkNBUEUiIDogewogICAgICAidXJsIiA6ICJodHRwOi8vdGV4dHVyZXMubWluZWNyYWZ0Lm5ldC90ZXh0dXJlLzllNTA3YWZjNTYzNTk5NzhhM2ViM2UzMjM2NzA0MmI4NTNjZGRkMDk5NWQxN2QwZGE5OTU2NjI5MTNmYjAwZjciCiAgICB9CiAgfQp9","LvNBFZpOthFJITbsMnS3oa2AQFej7NAPb9lMQ/R5QJBfMNYyDSFZj2M8BgyDgN0TdLqWlLZHhrTDLSa41o2e9TdkteILcaz3PXpERyijDZuiWCWeye4yWBkOz3tu+StyNrah/CuKVNTEmDg2N8+VTxJvZXlUsgV5wl87A6StdRpxC9qAdN4FePxdzPdG7bIwJ512SFBB15s03OhWtMYcuLagOtZ74i1Jar/Pmvth6RWyWY6S3BdWpyPifaXJBznlopP2iqJ4qOpCUEIUnaACD/muLCpAwhgxuypJXWxi9s6hAE8mF25GBf091AcRTFOry49X/ySS7yV0dIHTfrUYeefSB4KKw29usgzmBCSV75a5XGutiIad2v7iqll1ZDhHpSId1bnHl3jfSzO8YUX0JmWORbdSkzyGxjXojc0gEhp+niK3eYyHDiyB+Dub0DkvDfk6Rl1PX1euq/OB4sDp1H/D0O9t5Nj9sLoHK6F1JZJ8edOum7Li16oY2oDCVmewpWiK8wPv/19VESq3a4PBJ45r59BZohx3t1ZyQ6Ph9zKXH3UjVyEL+X+EH2HDJKGZI4441nJULEc4BGLGhhv6//WoQilpLH3LSNQLhIB5AeLyUGNYtB0a7/3rIpu8xgyn76kFZBxMBQ+LeRFbwlrUCmS81mISpOPwG+j+wrasVsA="),
      new Skin("dinnerbone","ディナーボーン","\ud83e\uddd1\u200d\ud83d\udd27","ewogICJ0aW1lc3RhbXAiIDogMTc4Mzg2NDM1MzUyMiwKICAicHJvZmlsZUlkIiA6ICI2MTY5OWIyZWQzMjc0YTAxOWYxZTBlYThjM2YwNmJjNiIsCiAgInByb2ZpbGVOYW1lIiA6ICJEaW5uZXJib25lIiwKICAic2lnbmF0dXJlUmVxdWlyZWQiIDogdHJ1ZSwKICAidGV4dHVyZXMiIDogewogICAgIlNLSU4iIDogewogICAgICAidXJsIiA6ICJodHRwOi8vdGV4dHVyZXMubWluZWNyYWZ0Lm5ldC90ZXh0dXJlLzUwYzQxMGZhZDhkOWQ4ODI1YWQ1NmIwZTQ0M2UyNzc3YTZiNDZiZmEyMGRhY2QxZDJmNTVlZGM3MWZiZWIwNmQiCiAgICB9LAogICAgIkNBUEUiIDogewogICAgICAidXJsIiA6ICJodHRwOi8vdGV4dHVyZXMubWluZWNyYWZ0Lm5ldC90ZXh0dXJlLzU3ODZmZTk5YmUzNzdkZmI2ODU4ODU5ZjkyNmM0ZGJjOTk1NzUxZTkxY2VlMzczNDY4YzVmYmY0ODY1ZTcxNTEiCiAgICB9CiAgfQp9","botOPxGH3by8hoN3e5NpGSZZdYVeWmHkIgkVBf24kFN/KNei/J0IU5X/ChkOxHycvy4CnZuPPCntfWRDwblN+Alnxfr1V4/sZ7U2IzvDP0GjKEGa2erpKW1TtJTP/masH4KYbxlulOROifWJqwTlYNGChpUrM73PKXCCZV2YLruhNFyg+hwqeVapDkQfA7aw/Pzeym+oYYTsieOR/+Plrj4xvxoIx0i4BTm4b8LygR39RH2H0vhNw+E9ZIZeRvmxq2TccNRtQENw7CAslWKdfKuPIc1jqR4sLYQ9xRV/+Fp9lgKBlDhufxeIRh98PI2d7jxkW4OSmLKEHy7yAO7l9lSHkHiedO+f7mYRTggTMkYM5uNu5N7IoPeamagvTt24I5vPjJNKBjmF11DmZ1XoZf7Vt+PBzaNTRy20PppUIis7H5eA7mHMMNaFgv5O2GZHCBJbUxhcXoDRUYHTPy9+njTe3JVzpL9aQgzoAhC3KNd2ydz7X2zao0IagDDcTVoyeWJvCDNGwTEXx63gbuayrgBTwbYXo0EfMwg+m9fzxnn1fTxZireRZLzAs3ONsagGqGVgL2hdGLbRQHJ7nESfo0rNyAsdbgtvcuikE2aXcnY9wJOJNghlQThWISnLnj4y6wMNJXFkDmvEG0AGlIdKV7o56MGnowF3ha+Od62LfEQ=")
  );

  volatile String currentSkin = "";
  /**
   * ConcurrentHashMap rejects null values, so a null result from composeBody can't be stored here
   * as-is.
   */
  final Map<String, byte[]> skinImgCache = new ConcurrentHashMap<>();

  /** 64x64(新式)/64x32(旧式) スキンから、全身ドット絵PNGを作って返す。 */
  byte[] composeBody(BufferedImage skin) {
    try {
      if (skin == null) return null;
      // A 64x32 skin is the old layout without separate left limbs or a second layer.
      boolean modern = skin.getHeight() >= 64;
      // ベース: 16x32の全身（あとで8倍に拡大する）
      BufferedImage body = new BufferedImage(16, 32, BufferedImage.TYPE_INT_ARGB);
      Graphics2D g = body.createGraphics();
      // UV座標で各部位の正面を貼る
      // 頭
      part(g, skin, 4, 0, 8, 8, 8, 8);
      // 胴
      part(g, skin, 4, 8, 8, 12, 20, 20);
      // 右腕・左腕（旧式は左腕が無いので右腕で代用）
      part(g, skin, 0, 8, 4, 12, 44, 20);                              // rightArm
      // Old layout: the left arm reuses the right arm's pixels at (44,20).
      part(g, skin, 12, 8, 4, 12, modern ? 36 : 44, modern ? 52 : 20); // leftArm
      // 右足・左足（旧式は左足が無いので右足で代用）
      part(g, skin, 4, 20, 4, 12, 4, 20);                                // rightLeg
      part(g, skin, 8, 20, 4, 12, modern ? 20 : 4, modern ? 52 : 20);    // leftLeg
      // The overlay regions below exist only in 64-pixel-high skins.
      if (modern) {
        // 第2レイヤー（被りもの・服）を重ねる
        part(g, skin, 4, 0, 8, 8, 40, 8);      // head hat
        part(g, skin, 4, 8, 8, 12, 20, 36);    // body
        part(g, skin, 0, 8, 4, 12, 44, 36);    // rightArm
        part(g, skin, 12, 8, 4, 12, 52, 52);   // leftArm
        part(g, skin, 4, 20, 4, 12, 4, 36);    // rightLeg
        part(g, skin, 8, 20, 4, 12, 4, 52);    // leftLeg
      }
      g.dispose();
      // 16x32 becomes 128x256. Nearest-neighbour scaling keeps each skin pixel a sharp 8x8 block.
      int scale = 8;
      BufferedImage big = new BufferedImage(16 * scale, 32 * scale, BufferedImage.TYPE_INT_ARGB);
      Graphics2D g2 = big.createGraphics();
      g2.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_NEAREST_NEIGHBOR);
      g2.drawImage(body, 0, 0, 16 * scale, 32 * scale, null);
      g2.dispose();
      ByteArrayOutputStream bo = new ByteArrayOutputStream();
      ImageIO.write(big, "png", bo);
      return bo.toByteArray();
    } catch (Throwable t) {
      getLogger().warning("composeBody: " + t);
      return null;
    }
  }


  /**
   * Copies a w×h block from (sx,sy) on the skin to (dx,dy) without scaling. For example, the face
   * is 8x8 from (8,8) to (4,0).
   */
  private static void part(Graphics2D g, BufferedImage skin, int dx, int dy, int w, int h, int sx, int sy) {
    g.drawImage(skin, dx, dy, dx + w, dy + h, sx, sy, sx + w, sy + h, null);
  }

  /**
   * Pairs without '=' or with an empty key are dropped. Only the first '=' splits, so "a=b=c" maps
   * a to "b=c". For a repeated key the last one wins. Nothing is URL-decoded.
   */
  static Map<String, String> parseQuery(String q) {
    Map<String, String> m = new HashMap<>();
    if (q == null) return m;
    for (String kv : q.split("&")) {
      int i = kv.indexOf('=');
      if (i > 0) m.put(kv.substring(0, i), kv.substring(i + 1));
    }
    return m;
  }

  /**
   * A leading '#' is allowed, as in "#FF8800". Null or unparsable text gives def. Any alpha bits
   * are ignored, so the colour is opaque.
   */
  static java.awt.Color hex(String s, int def) {
    try { return new java.awt.Color(Integer.parseInt(s.replace("#", ""), 16)); }
    catch (Exception e) { return new java.awt.Color(def); }
  }

  static void px(java.awt.Graphics2D g, java.awt.Color c, int x, int y, int w, int h) {
    g.setColor(c);
    g.fillRect(x, y, w, h);
  }

  /**
   * f should be between 0 and 1 to keep channels within 0..255. The result is opaque.
   */
  static java.awt.Color darker(java.awt.Color c, double f) {
    return new java.awt.Color((int) (c.getRed() * f), (int) (c.getGreen() * f), (int) (c.getBlue() * f));
  }

  /**
   * Channels are capped at 255. For example, 220 * 1.25 = 275 becomes 255.
   */
  static java.awt.Color lighter(java.awt.Color c, double f) {
    return new java.awt.Color(Math.min(255, (int) (c.getRed() * f)),
        Math.min(255, (int) (c.getGreen() * f)), Math.min(255, (int) (c.getBlue() * f)));
  }

  /** プレイヤースキンのUV配置に、塗りだけでドラゴンを描く。scale=うろこの色、gold=角・装飾の色。 */
  void paintDragon(java.awt.Graphics2D g, java.awt.Color scale, java.awt.Color gold) {
    // Later fills overwrite earlier ones, so each block paints the base colour first and the
    // details after it.
    java.awt.Color scHi = lighter(scale, 1.25);
    java.awt.Color scSh = darker(scale, 0.62);
    java.awt.Color scDk = darker(scale, 0.42);
    java.awt.Color glow = hex("FFE24A", 0xFFE24A);
    java.awt.Color glowHi = hex("FFF6B0", 0xFFF6B0);
    java.awt.Color goldSh = darker(gold, 0.7);
    java.awt.Color bone = hex("F5E9C8", 0xF5E9C8);

    // ===== 頭の上面・下面（うろこ＋金の角）=====
    px(g, scale, 8, 0, 16, 8);
    px(g, scHi, 8, 0, 16, 1);
    // 金の角（左右2本）
    px(g, gold, 9, 1, 2, 2); px(g, gold, 11, 3, 1, 1);
    px(g, gold, 13, 1, 2, 2); px(g, gold, 12, 3, 1, 1);
    px(g, goldSh, 9, 2, 1, 1); px(g, goldSh, 14, 2, 1, 1);

    // ===== 頭の側面・後ろ =====
    px(g, scale, 0, 8, 8, 8);  px(g, scale, 16, 8, 8, 8);  px(g, scale, 24, 8, 8, 8); // 右側面/左側面/後ろ
    px(g, scSh, 0, 8, 1, 8);   px(g, scSh, 31, 8, 1, 8);
    // 顔（頭の正面、うろこ＋金の点）
    px(g, scale, 8, 8, 8, 8);
    px(g, scHi, 8, 8, 8, 1);
    px(g, gold, 8, 8, 1, 1);  px(g, gold, 15, 8, 1, 1);
    // 目（金色に光る）
    px(g, scSh, 9, 9, 2, 1); px(g, scSh, 13, 9, 2, 1);
    px(g, glow, 9, 10, 2, 2); px(g, glow, 13, 10, 2, 2);
    px(g, glowHi, 9, 10, 1, 1); px(g, glowHi, 14, 10, 1, 1);
    // 瞳
    px(g, scDk, 10, 10, 1, 2); px(g, scDk, 13, 10, 1, 2);
    // 口元（明るいあご）
    px(g, scHi, 10, 12, 4, 2);
    px(g, scSh, 10, 12, 1, 1); px(g, scSh, 13, 12, 1, 1);
    // 口の継ぎ目・歯
    px(g, scDk, 9, 14, 6, 1);
    px(g, bone, 9, 15, 1, 1); px(g, bone, 11, 15, 1, 1); px(g, bone, 13, 15, 1, 1);

    // ===== 胴（正面(20,20) / 背中(32,20)）=====
    px(g, scale, 20, 20, 8, 12);
    px(g, scale, 32, 20, 8, 12);
    px(g, gold, 20, 20, 8, 1);
    // yy = 22, 24 … 30 puts a highlight row at yy and a shadow row at yy+1, covering rows 22–31.
    // Rows 22, 25 and 29 are then overwritten below.
    for (int yy = 22; yy < 31; yy += 2) { px(g, scSh, 20, yy + 1, 8, 1); px(g, scHi, 20, yy, 8, 1); }
    px(g, goldSh, 22, 22, 4, 1); px(g, goldSh, 22, 25, 4, 1);  // お腹の紋様
    px(g, glow, 23, 23, 2, 2); px(g, glowHi, 23, 23, 1, 1);    // 胸の宝玉(グロウ)
    px(g, gold, 20, 29, 8, 1);

    // ===== 翼（背中に暗い皮膜）=====
    java.awt.Color wing = darker(scale, 0.5);
    px(g, wing, 32, 21, 8, 10);
    px(g, gold, 33, 21, 1, 9);           // 骨
    px(g, gold, 36, 22, 1, 8);
    px(g, gold, 38, 23, 1, 7);

    // ===== 腕と脚（左右同じ模様）=====
    // [x,y] ：腕は右腕(44,20)左腕(36,52)、脚は右足(4,20)左足(20,52)
    for (int[] a : new int[][]{{44, 20}, {36, 52}}) {      // 腕
      int ax = a[0], ay = a[1];
      px(g, scale, ax, ay, 4, 12);
      px(g, scHi, ax, ay, 1, 11);
      px(g, scSh, ax + 3, ay, 1, 11);
      // yy = ay+2, ay+4, ay+6, ay+8 makes four shadow bands above the wrist row at ay+10.
      for (int yy = ay + 2; yy < ay + 10; yy += 2) px(g, scSh, ax, yy, 4, 1);
      px(g, gold, ax, ay + 10, 4, 1);                       // 金の手首
      px(g, bone, ax, ay + 11, 1, 1); px(g, bone, ax + 2, ay + 11, 1, 1); // 爪
    }
    for (int[] l : new int[][]{{4, 20}, {20, 52}}) {        // 脚
      int lx = l[0], ly = l[1];
      px(g, scale, lx, ly, 4, 12);
      px(g, scHi, lx, ly, 1, 11);
      px(g, scSh, lx + 3, ly, 1, 11);
      for (int yy = ly + 2; yy < ly + 10; yy += 2) px(g, scSh, lx, yy, 4, 1);
      px(g, scDk, lx, ly + 11, 4, 1);                       // 足先
      px(g, bone, lx, ly + 11, 1, 1); px(g, bone, lx + 2, ly + 11, 1, 1);
    }
  }
}
