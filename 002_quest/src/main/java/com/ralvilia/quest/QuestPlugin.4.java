package com.ralvilia.quest;

import java.io.File;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.GameRule;
import org.bukkit.World;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.plugin.java.JavaPlugin;

public class QuestPlugin extends JavaPlugin implements Listener {

  volatile int level = 1;

  volatile boolean handInput = true; // settings.dat の handinput
  volatile boolean sharedPc = false; // 共用PCか（settings.dat の shared）
  volatile Daily daily = null;
  Farm farm = null;
  Factory factory = null;
  volatile boolean voiceInput = true; // settings.dat の voice

  final java.util.Map<String, LinkedHashSet<String>> enDone = new LinkedHashMap<>(); // 単元キー→正解した英語
  final java.util.Map<String, UnitStat> enUnits = new LinkedHashMap<>(); // 単元ごとの成績
  volatile int talkStars = 0; // 会話で得た★の累計

  private volatile int farmStars = 0; // 出荷で得た★の累計
  volatile String cookPick = ""; // 選ばれた料理（空なら未選択）
  final java.util.Set<String> shipPick = java.util.Collections.synchronizedSet(new java.util.LinkedHashSet<>()); // プレイヤーがえらんだ出荷品
  private final java.util.Map<String, Integer> shipped = java.util.Collections.synchronizedMap(new java.util.LinkedHashMap<>()); // カテゴリごとの今日の出荷数（日付が変わるとリセット）
  private volatile String shipDay = ""; // shipped を数えている日

  static final List<String> SHIP_CATS = List.of("crop", "fish", "animal");
  ProgWorks progWorks; // プログラミング作品
  final java.util.Set<String> progDone = new java.util.LinkedHashSet<>(); // 達成したお題キー

  // 会話スクリプトのキー→覚えた語
  final java.util.Map<String, java.util.LinkedHashSet<String>> talkGot = new java.util.HashMap<>();

  // AIシーンのキー→覚えた語 / "アイコン\t日本語名"
  final Map<String, LinkedHashSet<String>> aiTalkGot = new ConcurrentHashMap<>();
  final Map<String, String> aiTalkLabel = new ConcurrentHashMap<>();

  final Map<String, Integer> enWords = new LinkedHashMap<>(); // 単語ごとの回数

  final java.util.Map<Integer, String> trophiesGot = new java.util.TreeMap<>(); // id→トロフィー
  volatile java.util.List<?> aiSceneList = null; // AIシーンの一覧（まだ無ければ null）

  String enReportJson() {
    StringBuilder sb = new StringBuilder("{\"units\":[");
    boolean firstUnit = true;
    for (EnUnits.Unit u : EnUnits.units()) {
      if (!firstUnit) sb.append(',');
      firstUnit = false;
      sb.append("{\"key\":\"").append(esc(u.key()))
        .append("\",\"name\":\"").append(esc(plainJa(u.name())))
        .append("\",\"ruby\":\"").append(esc(u.name()))
        .append("\",\"emoji\":\"").append(esc(u.emoji()))
        .append("\",\"grade\":\"").append(esc(u.grade()))
        .append("\",\"words\":[");
      for (int i = 0; i < u.words().size(); i++) {
        sb.append(i > 0 ? "," : "").append('"').append(esc(u.words().get(i))).append('"');
      }
      // その単元が出てくるレベル
      sb.append("],\"levels\":[");
      boolean firstLevel = true;
      for (int lv = 1; lv <= 6; lv++) {
        // Lists only the levels in 1 to 6 whose shown units include this unit.
        if (EnUnits.shown(lv).stream().anyMatch(x -> x.key().equals(u.key()))) { sb.append(firstLevel ? "" : ",").append(lv); firstLevel = false; }
      }
      // レベルごとの問題数と正解数
      sb.append("],\"totals\":[");
      // A unit that has never been answered gets an empty set, so all of its counts come out as
      // zero.
      java.util.Set<String> got = enDone.getOrDefault(u.key(), new java.util.LinkedHashSet<>());
      StringBuilder gots = new StringBuilder();
      // totals and gots are built side by side for levels 1 to 6, so entry i of each array refers
      // to the same level.
      for (int lv = 1; lv <= 6; lv++) {
        java.util.List<EnQuiz.Item> items = EnUnits.items(u.key(), lv);
        int g = 0; for (EnQuiz.Item it : items) if (got.contains(it.en())) g++;
        sb.append(lv > 1 ? "," : "").append(items.size());
        gots.append(lv > 1 ? "," : "").append(g);
      }
      sb.append("],\"gots\":[").append(gots);
      sb.append(']').append(unitStatJson(enUnits, u.key()))
        .append('}');
    }
    sb.append("],\"words\":[");
    boolean first = true;
    for (Map.Entry<String, Integer> e : enWords.entrySet()) { if (!first) sb.append(','); first = false; sb.append("{\"k\":\"").append(esc(e.getKey())).append("\",\"n\":").append(e.getValue()).append('}'); }
    // 会話：覚えた語のあるスクリプトだけ出す
    sb.append("],\"talk\":[");
    java.util.LinkedHashSet<String> talkAll = new java.util.LinkedHashSet<>();
    // The same first flag is shared by the scripted and the AI loops, so both write into one talk
    // array with correct commas.
    first = true;
    for (Talk.Script s : Talk.SCRIPTS) {
      java.util.LinkedHashSet<String> got = talkGot.get(s.key());
      if (got == null || got.isEmpty()) continue;
      // talkAll is a set, so a word learned in several scenes counts only once in talkTotal.
      talkAll.addAll(got);
      if (!first) sb.append(',');
      first = false;
      sb.append("{\"key\":\"").append(esc(s.key())).append("\",\"title\":\"").append(esc(s.title()))
        .append("\",\"titleJa\":\"").append(esc(plainJa(s.titleJa()))).append("\",\"icon\":\"").append(esc(s.icon()))
        .append("\",\"got\":").append(got.size()).append(",\"words\":\"").append(esc(String.join(",", got))).append("\"}");
    }
    // AIシーン（キーに "ai:" を付ける）
    for (java.util.Map.Entry<String, java.util.LinkedHashSet<String>> e : aiTalkGot.entrySet()) {
      java.util.LinkedHashSet<String> got = e.getValue();
      if (got == null || got.isEmpty()) continue;
      talkAll.addAll(got);
      // The label has the form icon, tab, Japanese name. The -1 limit keeps a trailing empty name,
      // so "icon\t" still splits into two parts.
      String[] lb = aiTalkLabel.getOrDefault(e.getKey(), "\ud83d\uddE3\ufe0f\t").split("\t", -1);
      String icon = lb.length > 0 && !lb[0].isBlank() ? lb[0] : "\ud83d\uddE3\ufe0f";
      // A blank name falls back to the scene key.
      String ja = lb.length > 1 && !lb[1].isBlank() ? plainJa(lb[1]) : e.getKey();
      if (!first) sb.append(',');
      first = false;
      sb.append("{\"key\":\"ai:").append(esc(e.getKey())).append("\",\"title\":\"\",\"titleJa\":\"\ud83e\udd16 ")
        .append(esc(ja)).append("\",\"icon\":\"").append(esc(icon))
        .append("\",\"got\":").append(got.size()).append(",\"words\":\"").append(esc(String.join(",", got))).append("\"}");
    }
    sb.append("],\"trophies\":{");
    first = true;
    // trophiesGot is a TreeMap, so the ids come out in ascending order.
    for (java.util.Map.Entry<Integer, String> e : trophiesGot.entrySet()) { if (!first) sb.append(','); first = false; sb.append('\"').append(e.getKey()).append("\":\"").append(esc(e.getValue())).append('\"'); }
    // AIシーンの数は、進みのあるシーン数と一覧の件数の大きいほう
    int aiScenesN = Math.max(aiTalkGot.size(), aiSceneList == null ? 0 : aiSceneList.size());
    sb.append("},\"skips\":[");
    for (int lv = 1; lv <= 6; lv++) sb.append(lv > 1 ? "," : "").append(skipCount("en", lv));
    sb.append(']');
    sb.append(",\"talkTotal\":").append(talkAll.size())
      .append(",\"talkScripts\":").append(Talk.SCRIPTS.size() + aiScenesN)
      .append(",\"talkStars\":").append(talkStars)
      .append(",\"level\":").append(levelOf("en"))
      .append(",\"nohint\":").append(noHintJson())
      .append('}');
    return sb.toString();
  }

  // プログラミングの進み具合：できたお題数 / 全お題数 / レベル / 作品
  String progReportJson() {
    ProgQuests.Task t = progTask();
    StringBuilder sb = new StringBuilder("{\"done\":").append(progDone.size())
      .append(",\"total\":").append(ProgQuests.ALL.size())
      .append(",\"level\":").append(t == null ? 1 : t.level())
      .append(",\"levels\":").append(PROG_LEVELS)
      .append(",\"works\":").append(progWorks == null ? "[]" : progWorks.json());
    return sb.append('}').toString();
  }
  /**
   * The highest level among all tasks, or 1 when there are no tasks.
   */
  private static final int PROG_LEVELS = ProgQuests.ALL.stream().mapToInt(ProgQuests.Task::level).max().orElse(1);

  static final int DAY_MINUTES = 90;
  // 1日（24000tick）を DAY_MINUTES 分で回す
  private static final double TIME_PER_SEC = 4.444444444444445; // 1秒あたりのtick（約4.44）
  /**
   * Holds the fraction left over each second. With 4.444… the steps go 4, 4, 5, …, adding up to
   * exactly 40 ticks every 9 seconds.
   */
  private double timeCarry = 0; // 端数を貯めて、tickは整数にだけ渡す
  static final int ANIMAL_MAX = 200;

  // 設定を残すファイル
  private File settingsFile() { return dataFile("settings.dat"); }

  void saveSettings() {
    try {
      if (!getDataFolder().exists()) getDataFolder().mkdirs();
      java.nio.file.Files.writeString(settingsFile().toPath(),
          "handinput=" + (handInput ? "1" : "0") + "\nvoice=" + (voiceInput ? "1" : "0") + "\nshared=" + (sharedPc ? "1" : "0") + "\n");
    } catch (Exception e) { getLogger().warning("could not save settings: " + e); }
  }

  private void loadSettings() {
    try {
      File f = settingsFile(); if (!f.exists()) return;
      for (String line : java.nio.file.Files.readAllLines(f.toPath())) {
        line = line.trim();
        // Any value other than "1" reads as off. A key that is not in the file keeps its current
        // value, and a missing file keeps every default.
        if (line.startsWith("handinput=")) handInput = line.substring("handinput=".length()).trim().equals("1");
        else if (line.startsWith("voice=")) voiceInput = line.substring("voice=".length()).trim().equals("1");
        else if (line.startsWith("shared=")) sharedPc = line.substring("shared=".length()).trim().equals("1");
      }
    } catch (Exception e) { getLogger().warning("could not load settings: " + e); }
  }

  // このPCのアカウント数＝users 直下のフォルダ数
  int accountsOnThisPc() {
    java.io.File[] fs = new java.io.File(getDataFolder(), "users").listFiles();
    // listFiles gives null when the users folder does not exist, so that case counts as zero
    // accounts.
    if (fs == null) return 0;
    // Only folders count as accounts; loose files under users are ignored.
    int n = 0; for (java.io.File f : fs) if (f.isDirectory()) n++;
    return n;
  }

  private void startMoonAlign() {
    getServer().getScheduler().runTaskTimer(this, () -> {
      if (daily == null) return;
      for (World w : getServer().getWorlds()) daily.alignMoon(w);
    }, 100L, 600L); // 5秒後から、30秒ごとに
  }

  private void startSlowTime() {
    // The vanilla cycle must be off, or the world would move at normal speed on top of the ticks
    // added below.
    for (World w : getServer().getWorlds()) w.setGameRule(GameRule.DO_DAYLIGHT_CYCLE, false);
    getServer().getScheduler().runTaskTimer(this, () -> {
      timeCarry += TIME_PER_SEC;
      // Only the whole part is added, so setFullTime always moves by a whole number of ticks.
      long add = (long) timeCarry;
      if (add <= 0) return;
      timeCarry -= add;
      for (World w : getServer().getWorlds()) w.setFullTime(w.getFullTime() + add);
    }, 20L, 20L); // 1秒ごと。端数は timeCarry に持ち越す
    // Runs every 10 ticks, which is half a second.
    getServer().getScheduler().runTaskTimer(this, (Runnable) this::shipTagGlow, 20L, 10L);
    getServer().getScheduler().runTaskLater(this, this::clearShipGlowEverywhere, 20L); // 起動時の残りを消す
    getServer().getScheduler().runTaskLater(this, () -> { if (factory != null) factory.ensureCookMachine(); }, 100L);
    // 工場の中にだれかいたら料理のヒントを出す
    getServer().getScheduler().runTaskTimer(this, () -> {
      if (factory == null) return;
      boolean picked = cookPick != null && !cookPick.isEmpty();
      // Returns at the first player found inside, so the hint runs at most once per pass however
      // many players are in the factory.
      for (Player p : org.bukkit.Bukkit.getOnlinePlayers()) { if (factory.inside(p.getLocation())) { factory.cookHint(picked); return; } }
    }, 40L, 10L);
    // 農場の中にだれかいたら巣箱のヒントを出す
    getServer().getScheduler().runTaskTimer(this, () -> {
      if (farm == null) return;
      // Returns at the first player inside, so the hint runs at most once per pass.
      for (Player p : org.bukkit.Bukkit.getOnlinePlayers()) { if (farm.inside(p.getLocation())) { farm.hiveHint(); return; } }
    }, 60L, 10L);
    // 農場の中にだれかいたら巣箱を数える
    getServer().getScheduler().runTaskTimer(this, () -> {
      if (farm == null) return;
      // Returns at the first player inside, so the hive is counted at most once every 100 ticks.
      for (Player p : org.bukkit.Bukkit.getOnlinePlayers()) { if (farm.inside(p.getLocation())) { farm.countHive(); return; } }
    }, 100L, 100L);
    // プレイヤーのまわり12の範囲で、農場の外で止まったくきを元に戻す
    getServer().getScheduler().runTaskTimer(this, () -> {
      if (farm == null) return;
      int n = 0;
      // Each player's radius is checked separately and the counts are added up. The log line
      // appears only when something was restored.
      for (Player p : org.bukkit.Bukkit.getOnlinePlayers()) n += farm.rescueStemsAround(p.getLocation(), 12);
      if (n > 0) getLogger().info("[farm] 🍉 農場の外で 止まっていた くき " + n + " 本を 元に戻した");
    }, 120L, 100L);
  }

  private File farmFile() { return dataFile("farm.dat"); }
  private File factoryFile() { return dataFile("factory.dat"); }

  void saveFactory() {
    try {
      if (!getDataFolder().exists()) getDataFolder().mkdirs();
      // With no factory, the file is written empty.
      java.nio.file.Files.writeString(factoryFile().toPath(), factory == null ? "" : factory.state());
    } catch (Exception e) { getLogger().warning("could not save factory: " + e); }
  }

  private void loadFactory() {
    try {
      // The factory object must already exist before this runs, otherwise the saved state is not
      // applied.
      File f = factoryFile(); if (!f.exists() || factory == null) return;
      factory.state(java.nio.file.Files.readString(f.toPath()).trim());
    } catch (Exception e) { getLogger().warning("could not load factory: " + e); }
  }

  void saveFarm() {
    try {
      if (!getDataFolder().exists()) getDataFolder().mkdirs();
      java.nio.file.Files.writeString(farmFile().toPath(), farm == null ? "" : farm.state());
    } catch (Exception e) { getLogger().warning("could not save farm: " + e); }
  }

  private void loadFarm() {
    try {
      // The farm object must already exist before this runs, otherwise the saved state is not
      // applied.
      File f = farmFile(); if (!f.exists() || farm == null) return;
      farm.state(java.nio.file.Files.readString(f.toPath()).trim());
    } catch (Exception e) { getLogger().warning("could not load farm: " + e); }
  }

  // 料理ごとの材料・手持ち・作れる数
  String cookJson() {
    StringBuilder sb = new StringBuilder("[");
    boolean first = true;
    for (Farm.Cook c : Farm.COOKS) {
      if (!first) sb.append(',');
      first = false;
      StringBuilder nd = new StringBuilder("[");
      boolean firstNeed = true;
      for (java.util.Map.Entry<String, Integer> e : c.need().entrySet()) {
        if (!firstNeed) nd.append(',');
        firstNeed = false;
        nd.append("{\"key\":\"").append(esc(e.getKey())).append("\"")
          .append(",\"name\":\"").append(esc(Farm.shipName(e.getKey()))).append("\"")
          .append(",\"unit\":\"").append(esc(Farm.unitRuby(e.getKey()))).append("\"")
          .append(",\"per\":").append(e.getValue() * c.rate())
          .append(",\"one\":").append(e.getValue())
          .append(",\"have\":").append(farm == null ? 0 : farm.unsold().getOrDefault(e.getKey(), 0)).append('}');
      }
      sb.append("{\"key\":\"").append(esc(c.key())).append("\"")
        .append(",\"icon\":\"").append(esc(c.icon())).append("\"")
        .append(",\"name\":\"").append(esc(c.name())).append("\"")
        .append(",\"cat\":\"").append(esc(c.cat())).append("\"")
        .append(",\"unit\":\"").append(esc(Farm.unitRuby(c.key()))).append("\"")
        .append(",\"per\":").append(c.rate())
        .append(",\"worth\":").append(c.worth())
        .append(",\"need\":").append(nd.append(']'))
        .append(",\"max\":").append(farm == null ? 0 : farm.cookMax(c.key())).append('}');
    }
    return sb.append(']').toString();
  }
  String curingJson() {
    StringBuilder sb = new StringBuilder("[");
    if (farm != null) {
      boolean first = true;
      for (java.util.Map.Entry<String, Integer> e : farm.curing().entrySet()) {
        if (!first) sb.append(',');
        first = false;
        sb.append("{\"key\":\"").append(esc(e.getKey())).append("\"")
          .append(",\"icon\":\"").append(esc(Farm.shipIcon(e.getKey()))).append("\"")
          .append(",\"name\":\"").append(esc(Farm.shipName(e.getKey()))).append("\"")
          .append(",\"unit\":\"").append(esc(Farm.unitRuby(e.getKey()))).append("\"")
          .append(",\"n\":").append(e.getValue()).append('}');
      }
    }
    return sb.append(']').toString();
  }
  String hotJson() { // 各カテゴリの hotKey にあたる品
    StringBuilder sb = new StringBuilder("[");
    boolean first = true;
    for (String cat : SHIP_CATS) {
      String k = Farm.hotKey(cat);
      // A category whose hot key matches no shippable item adds nothing to the list.
      for (Farm.Ship sp : Farm.shippables()) {
        if (!sp.key().equals(k)) continue;
        if (!first) sb.append(',');
        first = false;
        sb.append("{\"icon\":\"").append(esc(sp.icon())).append("\",\"name\":\"").append(esc(sp.name())).append("\",\"cat\":\"").append(esc(cat)).append("\"}");
      }
    }
    return sb.append(']').toString();
  }

  // 日が変わったら出荷数をリセットし、熟成を更新する
  void rollShipDay() {
    String d = todayKey();
    // shipDay starts out empty, so the first call always clears the counts. Curing is updated on
    // every call, not only when the day changes.
    if (!d.equals(shipDay)) {
      shipDay = d;
      shipped.clear();
    }
    if (farm != null) farm.rollCuring();
  }
  String pickJson() { // いま選んでいる出荷品
    StringBuilder sb = new StringBuilder("[");
    boolean first = true;
    // Looping over a synchronizedSet needs a manual lock on the set, otherwise a concurrent change
    // could break the loop.
    synchronized (shipPick) {
      for (String k : shipPick) { if (!first) sb.append(','); first = false; sb.append('"').append(esc(k)).append('"'); }
    }
    return sb.append(']').toString();
  }
  // えらんだ品をカテゴリごとの残り枠まで出荷し、得た★の数を返す
  private int shipNow() {
    // Must run first, so that yesterday's counts do not shrink today's remaining limit.
    rollShipDay();
    if (farm == null) return 0;
    int got = 0; StringBuilder log = new StringBuilder();
    for (String cat : SHIP_CATS) {
      // Ships at most shipLeft(cat) items per category. Only categories that actually shipped
      // something are added to shipped.
      int n = farm.ship(shipPick, cat, shipLeft(cat));
      if (n > 0) { shipped.merge(cat, n, Integer::sum); got += n; }
      log.append(cat).append(' ').append(shippedIn(cat)).append('/').append(shipCap(cat)).append("・");
    }
    // Nothing is awarded or saved when nothing was shipped.
    if (got <= 0) return 0;
    award("farm", "", 0, got);
    farmStars += got;
    saveQuiz(); saveFarm();
    getLogger().info("[factory] 🏭 しゅっか: +" + got + "⭐（" + log + "在庫 " + farm.unsoldCount() + "こ）");
    return got;
  }

  /**
   * Breaks that are already cancelled are skipped.
   */
  @EventHandler(ignoreCancelled = true)
  public void onFactoryProtect(BlockBreakEvent e) {
    if (factory != null && factory.isProtected(e.getBlock())) {
      e.setCancelled(true);
      e.getPlayer().sendActionBar(net.kyori.adventure.text.Component.text("§e⚙️ しゅっき は こわせません（🔴レバーを ひきましょう）"));
      return;
    }
  }

}
