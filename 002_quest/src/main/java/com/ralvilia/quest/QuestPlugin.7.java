package com.ralvilia.quest;
import net.kyori.adventure.text.Component;

import org.bukkit.Bukkit;
import org.bukkit.Color;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.Particle;
import org.bukkit.Sound;
import org.bukkit.World;
import org.bukkit.entity.Display;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.entity.TextDisplay;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.block.BlockFormEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.plugin.java.JavaPlugin;

public class QuestPlugin extends JavaPlugin implements Listener {

  Records records;
  private Grants grants;
  Issues issues;
  // farm: null = the farm world is off. acctFresh = the learning totals stay out of the sync payload.
  Farm farm = null;
  /**
   * Insertion order is kept so units are written to JSON in the order they were added.
   */
  final java.util.Map<String, UnitStat> enUnits = new java.util.LinkedHashMap<>();
  final java.util.Map<String, UnitStat> mathUnits = new java.util.LinkedHashMap<>();
  final java.util.Map<String, UnitStat> rikaUnits = new java.util.LinkedHashMap<>();
  final java.util.Map<String, UnitStat> shakaiUnits = new java.util.LinkedHashMap<>();
  volatile int quizStars = 0;
  final java.util.Map<String, Integer> drillLevels = new java.util.LinkedHashMap<>();
  volatile boolean acctFresh = false;

  // ===== 会話 — 言葉がつながる町 =====
  /** 町の場所: emoji, label, world, x, y, z */
  record Town(String emoji, String label, String world, int x, int y, int z) {}
  /** 複数保持。 */
  final java.util.List<Town> towns = new java.util.concurrent.CopyOnWriteArrayList<>();
  /** 話のきりくち (Talk.SCRIPTS の key)。空=話していない。 */
  String talkKey = "";
  int talkTurn = 0;                          // ○個目の言葉のターン（0始まり）
  java.util.UUID talkVillager;               // 話している村人
  int talkMiss = 0;                          // 今のターンで外した数

  /** 話題の key → 覚えた言葉。 */
  final java.util.Map<String, java.util.LinkedHashSet<String>> talkGot = new java.util.HashMap<>();
  /** Cumulative play minutes and quit count. −1 = not yet reported (left out of the sync payload). */
  private volatile int playMinutes = -1;
  private volatile int playQuits = -1;
  int starsSpent = 0;       // 使った★

  /** 軽い同期ペイロード — loginId と received だけ。 */
  private String syncPayloadLight(String loginId) {
    StringBuilder b = new StringBuilder("{");
    b.append("\"loginId\":\"").append(esc(loginId)).append('"');
    b.append(",\"received\":[");
    java.util.List<String> rec = grants.received();
    for (int i = 0; i < rec.size(); i++) { if (i > 0) b.append(','); b.append('"').append(esc(rec.get(i))).append('"'); }
    b.append(']');
    return b.append('}').toString();
  }

  private String syncPayload(String loginId) {
    StringBuilder b = new StringBuilder("{");
    b.append("\"loginId\":\"").append(esc(loginId)).append('"');
    // acctFresh: the learning totals stay out.
    if (!acctFresh) {
      b.append(",\"levels\":").append(levelsJson());
      String pj = positionsJson();
      // An empty positions object or array is two characters long and is left out.
      if (pj.length() > 2) b.append(",\"positions\":").append(pj);
      if (!drillLevels.isEmpty()) b.append(",\"drills\":").append(drillsJson());
      // Stars are sent only once some have been earned or spent.
      if (quizStars > 0 || starsSpent > 0) b.append(",\"stars\":").append(quizStars).append(",\"starBalance\":").append(starBalance());
      b.append(',').append(records.syncFragment());
      b.append(",\"units\":{\"en\":").append(unitsJson(enUnits)).append(",\"math\":").append(unitsJson(mathUnits)).append(",\"rika\":").append(unitsJson(rikaUnits)).append(",\"shakai\":").append(unitsJson(shakaiUnits)).append('}');
      // Minutes and quits go out together, and only after a report has set them above -1.
      if (playMinutes >= 0) b.append(",\"playMinutes\":").append(playMinutes).append(",\"playQuits\":").append(playQuits);
      b.append(",\"report\":{\"en\":").append(enReportJson()).append(",\"math\":").append(mathReportJson()).append(",\"rika\":").append(rikaReportJson()).append(",\"shakai\":").append(shakaiReportJson()).append(",\"prog\":").append(progReportJson()).append('}');
      b.append(",\"issues\":").append(issuesJson()); // 新聞
    }
    // The received list is always sent, even when acctFresh drops the learning totals.
    b.append(",\"received\":[");
    java.util.List<String> rec = grants.received();
    for (int i = 0; i < rec.size(); i++) { if (i > 0) b.append(','); b.append('"').append(esc(rec.get(i))).append('"'); }
    b.append(']');
    return b.append('}').toString();
  }

  /** 新聞の棚 — 先頭3号だけ本文も入れる。 */
  private String issuesJson() {
    StringBuilder b = new StringBuilder("[");
    boolean first = true; int n = 0;
    for (Issues.Head h : issues.shelf()) {
      if (!first) b.append(',');
      first = false;
      b.append("{\"month\":\"").append(esc(h.month())).append('"')
       .append(",\"issued\":\"").append(esc(h.issued())).append('"')
       .append(",\"opened\":").append(h.opened())
       .append(",\"total\":").append(h.total());
      // n counts every head in shelf order, so only the first three get a body.
      if (n < 3) {   // 先頭3号だけ本文を入れる
        String body = issues.body(h.month());
        // The body is appended without quoting or esc, so it must already be a JSON value.
        if (body != null && !body.isBlank()) b.append(",\"body\":").append(body);
      }
      b.append('}');
      n++;
    }
    return b.append(']').toString();
  }

  /** 話し終え/中断 — 話をリセットして保存し、会話の村人と吹き出しを片づける。 */
  void endTalk() {
    talkKey = ""; talkTurn = 0; talkFresh(); saveTalk();
    // Cleanup runs on the next tick in the first online player's world. With nobody online, no
    // entities are removed.
    schedule(() -> { Player p = Bukkit.getOnlinePlayers().stream().findFirst().orElse(null); if (p != null) talkClear(p.getWorld()); });
  }

  /** talk 状態 → JSON — 話題の一覧と、いまのターン。 */
  String talkJson() {
    Talk.Script s = Talk.script(talkKey);
    Talk.Turn t = talkTurnNow();
    // talking is true only while the current turn index points at a turn.
    StringBuilder sb = new StringBuilder("{\"talking\":").append(t != null);
    sb.append(",\"earn\":").append(earnJson());
    sb.append(",\"lv\":").append(talkLv()).append(",\"miss\":").append(talkMiss).append(",\"giveup\":").append(3);
    // 話題ごとに、覚えた言葉の進み
    sb.append(",\"list\":[");
    for (int i = 0; i < Talk.SCRIPTS.size(); i++) {
      Talk.Script c = Talk.SCRIPTS.get(i);
      if (i > 0) sb.append(',');
      sb.append("{\"key\":\"").append(esc(c.key())).append("\",\"icon\":\"").append(esc(c.icon()))
        .append("\",\"title\":\"").append(esc(c.title())).append("\",\"titleJa\":\"").append(esc(c.titleJa()))
        .append("\",\"speaker\":\"").append(esc(c.speaker())).append("\",\"speakerJa\":\"").append(esc(c.speakerJa()))
        .append("\",\"level\":").append(c.level()).append(",\"got\":").append(talkGotCount(c.key())).append(",\"vocab\":").append(Talk.vocab(c).size());
      // 言葉ごとに、覚えたかどうか
      java.util.Set<String> mine = talkGot.getOrDefault(c.key(), new java.util.LinkedHashSet<>());
      sb.append(",\"words\":[");
      java.util.List<String> all = Talk.vocab(c);
      for (int k = 0; k < all.size(); k++) { if (k > 0) sb.append(','); sb.append("{\"w\":\"").append(esc(all.get(k))).append("\",\"got\":").append(mine.contains(all.get(k))).append("}"); }
      sb.append("]}");
    }
    sb.append(']');
    if (t != null) {
      sb.append(",\"speaker\":\"").append(esc(s.speaker())).append("\",\"speakerJa\":\"").append(esc(s.speakerJa()))
        .append("\",\"key\":\"").append(esc(talkKey)).append("\",\"turn\":").append(talkTurn).append(",\"of\":").append(s.turns().size())
        .append(",\"ask\":\"").append(esc(t.ask())).append("\",\"askJa\":\"").append(esc(t.askJa())).append("\",\"task\":\"").append(esc(t.task())).append("\"");
      // このターンの単語
      sb.append(",\"words\":[");
      java.util.List<String> aids = Talk.aids(t);
      for (int i = 0; i < aids.size(); i++) { if (i > 0) sb.append(','); sb.append('"').append(esc(aids.get(i))).append('"'); }
      sb.append(']');
    }
    return sb.append('}').toString();
  }

  /** 吹き出しを頭上に出す（近くの前の吹き出しは消す）。 */
  void talkSay(World w, Location at, String line) {
    // Removes older bubbles within 8 blocks so only one line shows near the speaker.
    for (Entity e : w.getNearbyEntities(at, 8, 8, 8))
      if (e instanceof TextDisplay && e.getScoreboardTags().contains("talkline")) e.remove();
    // Floats the bubble 2.9 blocks above the given spot. talkGoFarm and goto move bubbles to the
    // same height.
    w.spawn(at.clone().add(0, 2.9, 0), TextDisplay.class, td -> {
      td.text(Component.text(line));
      td.setBillboard(Display.Billboard.CENTER);
      td.setBackgroundColor(Color.fromARGB(200, 20, 20, 20));
      td.setLineWidth(220);
      td.setSeeThrough(false);
      td.addScoreboardTag("talkline");
      // Stays saved with its chunk; talkClear removes it later by its tag.
      td.setPersistent(true);
      org.bukkit.util.Transformation tr = td.getTransformation();
      tr.getScale().set(1.5f, 1.5f, 1.5f);
      td.setTransformation(tr);
    });
  }

  /** 会話の村人と吹き出しを消す。 */
  void talkClear(World w) {
    // Scans only the given world, so tagged entities in other worlds are not touched.
    for (Entity e : w.getEntities())
      if (e.getScoreboardTags().contains("talkv") || e.getScoreboardTags().contains("talkline")) e.remove();
    talkVillager = null;
  }

  /** 次のターンへ進める。最後なら true。次が world ターンなら農場を数え直す。 */
  boolean talkStep(Talk.Turn done0) {
    talkTurn++;
    talkFresh();
    Talk.Turn next = talkTurnNow();
    saveTalk();
    // When the next turn is a world turn, the farm is recounted on the main thread so its numbers
    // are current.
    if (next != null && "world".equals(next.kind())) {
      schedule(() -> {
        if (farm != null) { farm.countPlanted(); saveFarm(); }
      });
    }
    return next == null;
  }

  /** 複数スポーンを重ねない: 横一列に散らし、立てない所は間を詰める。 */
  void spawnMany(Parser.Action a) {
    Player p = Bukkit.getOnlinePlayers().stream().findFirst().orElse(null);
    if (p == null) return;
    // Clamps the count to 1..10, so a zero or negative count still spawns one.
    int n = Math.max(1, Math.min(a.count(), 10));
    for (int i = 0; i < n; i++) {
      Entity e = spawnChar(p, a.character());
      // A single spawn is not spread out, and a failed spawn is skipped.
      if (e == null || n == 1) continue;
      org.bukkit.util.Vector side = p.getLocation().getDirection(); side.setY(0);
      // Looking straight up or down leaves no horizontal direction, so +Z is used instead.
      if (side.lengthSquared() < 1e-6) side = new org.bukkit.util.Vector(0, 0, 1); else side.normalize();
      // Turning (x, z) into (-z, x) gives the horizontal vector at right angles to the facing, so
      // the row runs sideways.
      side = new org.bukkit.util.Vector(-side.getZ(), 0, side.getX());   // 進行方向に直交=横並び
      // Centres the row on the player's line of travel with 1.6 blocks between entities. For n=3
      // the offsets are -1.6, 0 and 1.6; for n=4 they are -2.4, -0.8, 0.8 and 2.4.
      double off = (i - (n - 1) / 2.0) * 1.6;
      Location at = null;
      // Tries the full offset first, then 60% and 30% of it. If none of the three spots can be
      // stood on, the entity stays where spawnChar put it.
      for (double f : new double[]{1.0, 0.6, 0.3}) {
        Location c = e.getLocation().add(side.clone().multiply(off * f));
        c.setY(Terrain.groundY(p.getWorld(), c.getBlockX(), c.getBlockZ(), p));
        if (canStand(c)) { at = c; break; }
      }
      if (at != null) e.teleport(at);
    }
  }

  private static boolean canStand(Location at) {
    org.bukkit.World w = at.getWorld();
    if (w == null) return false;
    int x = at.getBlockX(), y = at.getBlockY(), z = at.getBlockZ();
    org.bukkit.block.Block feet = w.getBlockAt(x, y, z);
    org.bukkit.block.Block head = w.getBlockAt(x, y + 1, z);
    org.bukkit.block.Block below = w.getBlockAt(x, y - 1, z);
    org.bukkit.Material bm = below.getType();
    // Fences, walls and gates are not passable but are taller than a block, so standing on them is
    // refused.
    if (org.bukkit.Tag.FENCES.isTagged(bm) || org.bukkit.Tag.WALLS.isTagged(bm) || org.bukkit.Tag.FENCE_GATES.isTagged(bm)) return false; // 柵や壁の上には立たせない
    // Needs open, non-liquid space at feet and head over a solid block.
    return feet.isPassable() && !feet.isLiquid() && head.isPassable() && !head.isLiquid() && !below.isPassable();
  }

  /** 農場へ連れて行き、会話の村人をプレイヤーの前に出し直す。 */
  void talkGoFarm() {
    if (farm == null) return;                         // 農場なし
    Location at = farm.entrance();
    farm.ensureBees();
    farm.advanceIfNewDay();
    farm.stockChests();
    farm.countPlanted();
    saveFarm();
    Player p = Bukkit.getOnlinePlayers().stream().findFirst().orElse(null);
    // The farm upkeep above has already run even if nobody is online or there is no entrance.
    if (p == null || at == null) return;
    p.teleport(at);
    // 20 ticks is one second after the teleport. The player captured here is the one that was
    // moved.
    getServer().getScheduler().runTaskLater(this, () -> {   // 1秒後に村人を前へ出し直す
      Entity v = talkVillager == null ? null : Bukkit.getEntity(talkVillager);
      if (v == null) return;
      // プレイヤーの約4マス前に、こっちを向けて立たせる
      org.bukkit.util.Vector dir = p.getLocation().getDirection(); dir.setY(0);
      if (dir.lengthSquared() < 1e-6) dir = new org.bukkit.util.Vector(0, 0, 1); else dir.normalize();
      Location spot = p.getLocation().add(dir.multiply(4));
      spot.setY(Terrain.groundY(p.getWorld(), spot.getBlockX(), spot.getBlockZ(), p));
      org.bukkit.util.Vector back = p.getLocation().toVector().subtract(spot.toVector()); back.setY(0);
      // If the spot falls on the player's own position there is no direction to face, so the
      // villager keeps its heading.
      if (back.lengthSquared() > 1e-6) spot.setDirection(back);
      v.teleport(spot);
      // ついてきた吹き出しも並べ直す（村人の頭上へ）
      for (Entity e : p.getWorld().getEntities())
        if (e instanceof TextDisplay && e.getScoreboardTags().contains("talkline")) e.teleport(spot.clone().add(0, 2.9, 0));
      aimPlayerAt(spot.clone().add(0, 2.2, 0)); // プレイヤーも村人の方を向く
    }, 20);
  }

  /** 農場を数え直す。メインスレッド以外からは、メインスレッドでの数え直しを最大400ms待つ。 */
  void recountFarmNow() {
    if (farm == null) return;
    try {
      // On the main thread the count runs inline. Scheduling a task and then blocking here would
      // stall, because the task could not start until this method returned.
      if (Bukkit.isPrimaryThread()) { farm.countPlanted(); saveFarm(); return; }
      java.util.concurrent.CompletableFuture<Void> done = new java.util.concurrent.CompletableFuture<>();
      getServer().getScheduler().runTask(this, () -> {
        try { farm.countPlanted(); } catch (Throwable t) { getLogger().warning("countPlanted: " + t); }
        finally { done.complete(null); }  // 例外でも必ず解放する(待ちっぱをつくらない)
      });
      // Waits at most 400 ms for the main-thread task. On timeout or interruption the exception is
      // swallowed and saveFarm is skipped here, though the recount still runs later on the main
      // thread.
      done.get(400, java.util.concurrent.TimeUnit.MILLISECONDS);
      saveFarm();
    } catch (Exception ignored) {}  // 間に合わなければ諦める
  }

  /** ワールドの今の数 (水槽/農場)。分からなければ -1。 */
  int worldNumber(String key) {
    if (farm == null || key == null) return -1;
    Farm.Tank t = farm.tank();
    return switch (key) {
      // Unknown keys return -1, as they do when there is no farm.
      case "tank.fish" -> t.fish();
      case "tank.eggs" -> t.eggs();
      case "tank.adults" -> t.adults();
      case "farm.planted" -> farm.planted();
      default -> -1;
    };
  }

  /** 会話のターンの効果を動かす。 */
  void runTalkEffect(Parser.Action a) {
    switch (a.verb()) {
      case "weather" -> setWeather(a.structure());
      case "food", "item" -> giveTalkItem(a);
      case "build", "plant" -> runBuild(a, null);
      case "modify" -> applyModify(a);
      case "spawn" -> spawnMany(a);
      // An emote with no named character goes to the talk villager while it still exists.
      case "emote" -> {                                   // キャラ指定なしなら会話の村人に出す
        Entity v = talkVillager == null ? null : Bukkit.getEntity(talkVillager);
        if (a.character() == null && v != null) emoteAt(v, a.emotion());
        else emote(a.character(), a.emotion());
      }
      case "move" -> moveChar(a.character(), a.move());
      case "goto" -> {                                    // 行った先で、会話の村人をプレイヤーの前に出す
        gotoStructure(a.structure());
        // Repositions the villager 20 ticks after the goto, with the player 3 blocks behind.
        getServer().getScheduler().runTaskLater(this, () -> {
          Player p = Bukkit.getOnlinePlayers().stream().findFirst().orElse(null);
          Entity v = talkVillager == null ? null : Bukkit.getEntity(talkVillager);
          if (p == null || v == null) return;
          // プレイヤーの3マス前、実際の地表に、こっちを向けて立たせる
          org.bukkit.util.Vector dir = p.getLocation().getDirection(); dir.setY(0);
          if (dir.lengthSquared() < 1e-6) dir = new org.bukkit.util.Vector(0, 0, 1); else dir.normalize();
          Location at = p.getLocation().add(dir.multiply(3));
          at.setY(Terrain.groundY(p.getWorld(), at.getBlockX(), at.getBlockZ(), p));
          org.bukkit.util.Vector back = p.getLocation().toVector().subtract(at.toVector()); back.setY(0);
          if (back.lengthSquared() > 1e-6) at.setDirection(back);
          v.teleport(at);
          for (Entity e : p.getWorld().getEntities())      // 吹き出しは村人の頭上へ追従
            if (e instanceof TextDisplay && e.getScoreboardTags().contains("talkline"))
              e.teleport(at.clone().add(0, 2.9, 0));
          aimPlayerAt(at.clone().add(0, 2.2, 0));   // プレイヤーも向き合う
        }, 20);
      }
    }
  }

  /** 言ったものを1〜10個手に渡し、タイトル・音・パーティクルで合図する。 */
  private void giveTalkItem(Parser.Action a) {
    Player p = Bukkit.getOnlinePlayers().stream().findFirst().orElse(null);
    if (p == null) return;
    Material m = "item".equals(a.verb()) ? itemMaterial(a.structure()) : foodMaterial(a.structure());
    // Unknown names and AIR give nothing.
    if (m == null || m == Material.AIR) return;
    int n = Math.max(1, Math.min(a.count(), 10));
    ItemStack it = new ItemStack(m, n);
    String where = giveToHand(p, it);
    // For example, 3 of COOKED_BEEF shows as "3 cooked beef"; a single item shows no number.
    String name = (n > 1 ? n + " " : "") + m.name().toLowerCase().replace('_', ' ');
    // Fade in, stay and fade out are 5, 55 and 12 ticks.
    p.sendTitle("§e🎁 " + name + " GET!", where, 5, 55, 12);
    Location at = p.getLocation().add(0, 1, 0);
    p.getWorld().playSound(at, Sound.ENTITY_ITEM_PICKUP, 1f, 1.2f);
    p.getWorld().playSound(at, Sound.BLOCK_NOTE_BLOCK_BELL, 0.8f, 1.6f);
    p.getWorld().spawnParticle(Particle.HAPPY_VILLAGER, at, 24, 0.5, 0.5, 0.5);
  }

  // ===== 塩 — 塩を盛った場所の凍結を止める =====
  /** 盛られた場所 — 小さく半径5×高2ブロック。 */
  private record Salt(String world, int x, int y, int z) {}
  private final java.util.List<Salt> salted = new java.util.ArrayList<>();
  private static final int SALT_R = 5;
  private static final int SALT_H = 2;
  String itemsJson;
  String spellKeysJson;

  private java.io.File saltFile() { return this.dataFile("salt.dat"); }

  private boolean isSalted(org.bukkit.block.Block b) {
    String wn = b.getWorld().getName();
    for (Salt s : salted)
      if (s.world().equals(wn) && Math.abs(b.getX() - s.x()) <= SALT_R
        && Math.abs(b.getZ() - s.z()) <= SALT_R && Math.abs(b.getY() - s.y()) <= SALT_H) return true;
    return false;
  }

  private void addSalt(Location at) {
    if (at.getWorld() == null) return;
    salted.add(new Salt(at.getWorld().getName(), at.getBlockX(), at.getBlockY(), at.getBlockZ()));
    while (salted.size() > 200) salted.remove(0);
    saveSalt();
  }

  private void saveSalt() {
    try {
      if (!getDataFolder().exists()) getDataFolder().mkdirs();
      StringBuilder sb = new StringBuilder();
      for (Salt s : salted) sb.append(s.world()).append('\t').append(s.x()).append('\t').append(s.y()).append('\t').append(s.z()).append('\n');
      java.nio.file.Files.writeString(saltFile().toPath(), sb.toString());
    } catch (Exception e) { getLogger().warning("could not save salt: " + e); }
  }

  private void loadSalt() {
    try {
      java.io.File f = saltFile();
      if (!f.exists()) return;
      for (String line : java.nio.file.Files.readAllLines(f.toPath())) {
        // The -1 limit keeps trailing empty fields. Lines with fewer than four fields are skipped,
        // while a bad number stops the rest of the load with a warning.
        String[] p = line.split("\t", -1);
        if (p.length < 4) continue;
        salted.add(new Salt(p[0], Integer.parseInt(p[1]), Integer.parseInt(p[2]), Integer.parseInt(p[3])));
      }
    } catch (Exception e) { getLogger().warning("could not load salt: " + e); }
  }

  // ===== 話しかける =====
  /** 会話の村人をクリック → 今の ask をアクションバーに出す。 */
  @EventHandler(ignoreCancelled = true)
  public void onTalkClick(org.bukkit.event.player.PlayerInteractEntityEvent e) {
    if (!e.getRightClicked().getScoreboardTags().contains("talkv")) return;
    // Cancelling stops the entity's default interaction, such as a trade screen.
    e.setCancelled(true);
    Talk.Turn t = talkTurnNow();
    if (t == null) return;
    Player p = e.getPlayer();
    p.sendActionBar(Component.text("🗣️ " + t.ask()));
    p.getWorld().playSound(e.getRightClicked().getLocation(), Sound.ENTITY_WANDERING_TRADER_YES, 1f, 1.1f);
  }

  /** 塩を盛ったマスの凍結/積雪だけ止める。 */
  @EventHandler(ignoreCancelled = true)
  public void onBlockForm(BlockFormEvent e) {
    // Skips the material check when nothing has been salted.
    if (salted.isEmpty()) return;
    Material m = e.getNewState().getType();
    boolean freeze = m == Material.ICE || m == Material.FROSTED_ICE || m == Material.PACKED_ICE
      || m == Material.BLUE_ICE || m == Material.SNOW || m == Material.SNOW_BLOCK
      || m == Material.POWDER_SNOW;
    if (freeze && isSalted(e.getBlock())) e.setCancelled(true);
  }

  // ===== 町 =====
  void saveTowns() {
    try {
      if (!getDataFolder().exists()) getDataFolder().mkdirs();
      StringBuilder sb = new StringBuilder();
      for (Town t : towns) sb.append(t.emoji()).append('\t').append(t.label()).append('\t')
        .append(t.world()).append('\t').append(t.x()).append('\t').append(t.y()).append('\t').append(t.z()).append('\n');
      java.nio.file.Files.writeString(townsFile().toPath(), sb.toString());
    } catch (Exception e) { getLogger().warning("could not save towns: " + e); }
  }

  private void loadTowns() {
    try {
      java.io.File f = townsFile();
      if (!f.exists()) return;
      // The list is cleared only when the file exists, so a missing file leaves the current towns
      // in place.
      towns.clear();
      for (String line : java.nio.file.Files.readAllLines(f.toPath())) {
        String[] p = line.split("\t", -1);
        // 5列の行は label の無い古い形式
        if (p.length >= 2 && "算数の 街".equals(p[1])) p[1] = "算数の 町";   // 古い札の名前を新しい名前へ
        // Six or more fields is the labelled format and exactly five is the older one without a
        // label. Other lines are ignored.
        if (p.length >= 6) towns.add(new Town(p[0], p[1], p[2], Integer.parseInt(p[3]), Integer.parseInt(p[4]), Integer.parseInt(p[5])));
        else if (p.length == 5) towns.add(new Town(p[0], "", p[1], Integer.parseInt(p[2]), Integer.parseInt(p[3]), Integer.parseInt(p[4])));
      }
    } catch (Exception e) { getLogger().warning("could not load towns: " + e); }
  }

  String townsJson() {
    StringBuilder sb = new StringBuilder("[");
    // Starting at -1 means the first entry gets no leading comma.
    int i = -1;
    for (Town t : towns) {
      sb.append(++i > 0 ? "," : "").append("{\"emoji\":\"").append(esc(t.emoji())).append("\",\"label\":\"").append(esc(t.label()))
        .append("\",\"x\":").append(t.x()).append(",\"y\":").append(t.y()).append(",\"z\":").append(t.z()).append("}");
    }
    return sb.append("]").toString();
  }
}
