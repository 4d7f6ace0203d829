package com.ralvilia.quest;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import net.kyori.adventure.text.Component;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Sound;
import org.bukkit.World;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Player;
import org.bukkit.event.Listener;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;
import org.bukkit.scheduler.BukkitTask;

public class QuestPlugin extends JavaPlugin implements Listener {

  final Set<Integer> rikaClearedLevels = new TreeSet<>();
  final Map<String, LinkedHashSet<String>> mathForms = new LinkedHashMap<>();
  final Map<String, UnitStat> mathUnits = new LinkedHashMap<>();
  final Map<String, UnitStat> rikaUnits = new LinkedHashMap<>();
  final Map<String, UnitStat> shakaiUnits = new LinkedHashMap<>();
  final Set<String> shakaiBuilt = new LinkedHashSet<>();
  final Set<String> rikaMade = new LinkedHashSet<>();
  final Map<String, Integer> fishCount = new LinkedHashMap<>();
  final Set<String> animalSeen = new LinkedHashSet<>();

  /**
   * acctKey is null until an account is set, and the quest migration waits for it.
   */
  volatile String acctKey = null;
  final ShakaiBuilds shakai = new ShakaiBuilds(this);
  final List<RikaBuilds.Invention> inventions = new ArrayList<>();

  void saveMathUnits() { saveUnits(mathUnitsFile(), mathUnits, "math units"); }
  private void loadMathUnits() { loadUnits(mathUnitsFile(), mathUnits, "math units"); }

  private File rikaUnitsFile() { return dataFile("rikaunits.dat"); }
  void saveRikaUnits() { saveUnits(rikaUnitsFile(), rikaUnits, "rika units"); }
  private void loadRikaUnits() { loadUnits(rikaUnitsFile(), rikaUnits, "rika units"); }

  private File shakaiUnitsFile() { return dataFile("shakaiunits.dat"); }
  void saveShakaiUnits() { saveUnits(shakaiUnitsFile(), shakaiUnits, "shakai units"); }
  private void loadShakaiUnits() { loadUnits(shakaiUnitsFile(), shakaiUnits, "shakai units"); }

  private File rikaDexFile() { return dataFile("rikadex.dat"); }

  private File fishDexFile() { return dataFile("fishdex.dat"); }

  private void saveFishDex() {
    try {
      if (!getDataFolder().exists()) getDataFolder().mkdirs();
      StringBuilder sb = new StringBuilder();
      // A comma goes before every entry but the first. For example SALMON=3 and COD=1 give
      // "SALMON=3,COD=1". Keys holding ',' or '=' would not read back the same.
      fishCount.forEach((k, v) -> sb.append(sb.isEmpty() ? "" : ",").append(k).append('=').append(v));
      Files.writeString(fishDexFile().toPath(), sb.toString());
    } catch (Exception e) { getLogger().warning("could not save fish dex: " + e); }
  }

  /** Parse "TYPE=count,..". A bare token counts as 1, as does an unreadable count. */
  private void loadFishDex() {
    try {
      File f = fishDexFile();
      if (!f.exists()) return;
      for (String p : Files.readString(f.toPath()).split(",")) {
        String k = p.trim();
        if (k.isEmpty()) continue;
        int eq = k.indexOf('=');
        if (eq < 0) { fishCount.put(k, 1); continue; }
        // A key that appears twice keeps the count read last.
        try { fishCount.put(k.substring(0, eq), Integer.parseInt(k.substring(eq + 1).trim())); }
        catch (NumberFormatException ex) { fishCount.put(k.substring(0, eq), 1); }
      }
    } catch (Exception e) { getLogger().warning("could not load fish dex: " + e); }
  }

  /** Animal dex: comma-separated keys of the animals seen. */
  private File animalDexFile() { return dataFile("animaldex.dat"); }

  private synchronized void saveAnimalDex() {
    try {
      if (!getDataFolder().exists()) getDataFolder().mkdirs();
      Files.writeString(animalDexFile().toPath(), String.join(",", animalSeen));
    } catch (Exception e) { getLogger().warning("could not save animal dex: " + e); }
  }

  private synchronized void loadAnimalDex() {
    try {
      File f = animalDexFile();
      if (!f.exists()) return;
      for (String p : Files.readString(f.toPath()).split(","))
        if (!p.isBlank()) animalSeen.add(p.trim());
    } catch (Exception e) { getLogger().warning("could not load animal dex: " + e); }
  }

  // ---- Fish-collection milestones ------------------------------------------

  private static final Set<Integer> FISH_MILESTONES =
      Set.of(10, 25, 50, 100, 200, 500);

  private synchronized int noteFishCaught(EntityType t) {
    // A first catch starts at 1. The file is rewritten on every catch, and the return value is the
    // total after this catch.
    int n = fishCount.merge(t.name(), 1, Integer::sum);
    saveFishDex();
    return n;
  }

  // ---- Habitat guide task ---------------------------------------------------

  BukkitTask guideTask;           // the running 1s search tick (or null)
  HabitatGuide.Place guidePlace;  // target place while searching, null when done
  String guideFish;               // fish key being searched for
  int guideSecs;                  // hard timeout counter
  int guideAfter = -1;            // -1 = searching; else seconds done close by
  volatile boolean guideSeedOk;
  private static final int GUIDE_MAX_SECS = 1200;

  /* The guide only works in the overworld with the source seed. */
  static boolean guideWorld(org.bukkit.World w) {
    return w != null && w.getEnvironment() == World.Environment.NORMAL
        && w.getSeed() == 20261001L;
  }

  void stopGuide() {
    // guideSecs and guideAfter are not reset here, so whoever starts a new search must set them
    // back to 0 and -1.
    if (guideTask != null) guideTask.cancel();
    guideTask = null; guidePlace = null; guideFish = null;
  }

  /** Japanese name for a fish key: AnimalDex names first, then EntityType names. */
  static String fishJa(String key) {
    AnimalDex.Animal a = AnimalDex.of(key);
    if (a != null) return a.name();
    // Keys are upper-cased for EntityType. An unknown name falls back to the raw key.
    try { return MagicRod.ja(EntityType.valueOf(key.toUpperCase())); }
    catch (IllegalArgumentException e) { return key; }
  }

  /** 1s tick: actionbar compass toward the place, then a nearby count once
      arrived; night vision while the place is underground. */
  void guideTick() {
    Player p = Bukkit.getOnlinePlayers().stream().findFirst().orElse(null);
    HabitatGuide.Place place = guidePlace;
    // The counter grows on every tick, including the ones spent outside the overworld below, so
    // the 1200-tick limit (20 minutes at one tick per second) keeps running there. Only the first
    // online player is guided.
    if (p == null || place == null || ++guideSecs > 1200) {
      stopGuide();
      return;
    }
    World w = p.getWorld();
    // This returns without stopping, so the search resumes once the player is back in the
    // overworld.
    if (w.getEnvironment() != World.Environment.NORMAL) {
      p.sendActionBar(Component.text(
          "§7🧭 もとの 世界に もどると あんないの つづきが 出ます"));
      return;
    }
    if (w.getSeed() != 20261001L) { stopGuide(); return; }
    Location l = p.getLocation();
    // A 15 second effect renewed every one second tick never runs out while the place is
    // underground.
    if (place.underground()) nightVision(p, 15); // refresh while underground
    if (guideAfter < 0) {
      String line = HabitatGuide.line(l.getX(), l.getY(), l.getZ(),
          l.getYaw(), place);
      if (line != null) {
        p.sendActionBar(Component.text("§e🧭 " + line));
        return;
      }
      // Arrival: title and sound once, then the nearby count.
      p.sendTitle("§a🧭 つきました！",
          "§fここは " + place.name() + "。" + fishJa(guideFish) + "を さがそう",
          5, 80, 15);
      p.playSound(l, Sound.ENTITY_PLAYER_LEVELUP, 1f, 1.2f);
      if (place.underground()) nightVision(p, 180);
      guideAfter = 0;
    }
    // guideAfter is set to 0 on arrival and becomes 1 in the same tick, so the arrival tick
    // already shows a count. After 90 counting ticks the guide stops.
    if (++guideAfter > 90) { stopGuide(); return; }
    p.sendActionBar(Component.text("§b"
        + HabitatGuide.nearbyLine(fishJa(guideFish), countNearby(p))));
  }

  private static void nightVision(Player p, int secs) {
    // Durations are in ticks, 20 per second, so 180 seconds is 3600 ticks. Amplifier 0 is level I.
    // The flags are ambient on, no particles and a visible icon.
    p.addPotionEffect(new PotionEffect(
        PotionEffectType.NIGHT_VISION, 20 * secs, 0, true, false, true));
  }

  /** Same-type mobs within 40 blocks across and 24 blocks up or down. */
  private int countNearby(Player p) {
    EntityType t;
    // A null guideFish or an unknown type name both give a count of 0.
    try { t = EntityType.valueOf(guideFish.toUpperCase()); }
    catch (RuntimeException e) { return 0; }
    // Bukkit takes half sizes here, so the box spans 80 by 48 by 80 blocks around the player.
    return p.getWorld().getNearbyEntities(p.getLocation(), 40, 24, 40,
        x -> x.getType() == t).size();
  }

  private void saveRikaDex() {
    try {
      if (!getDataFolder().exists()) getDataFolder().mkdirs();
      Files.writeString(rikaDexFile().toPath(), String.join(",", rikaMade));
    } catch (Exception e) { getLogger().warning("could not save rika dex: " + e); }
  }

  /** Loads recorded keys and adds a mol_ key for every saved invention that
      matches a known compound. */
  private void loadRikaDex() {
    try {
      File f = rikaDexFile();
      if (f.exists()) {
        for (String p : Files.readString(f.toPath()).split(",")) {
          String k = p.trim();
          if (!k.isEmpty()) rikaMade.add(k);
        }
      }
      // The dex is rewritten at most once, and only if some invention added a new mol_ key. Only
      // inventions already in the list when this runs are counted.
      boolean added = false;
      for (RikaBuilds.Invention inv : inventions) {
        Elements.Compound c = Elements.match(RikaBuilds.atomsOf(inv));
        if (c != null) added |= rikaMade.add("mol_" + c.key());
      }
      if (added) saveRikaDex();
    } catch (Exception e) { getLogger().warning("could not load rika dex: " + e); }
  }

  /** Records a rika key in the dex; only keys of RikaBuilds.RECIPES count. */
  synchronized void markRikaMade(String key) {
    if (key == null || key.isEmpty()) return;
    // Keys that no recipe has are dropped without saving. A known key writes the file only the
    // first time it is added.
    for (RikaBuilds.Recipe r : RikaBuilds.RECIPES) {
      if (r.key().equals(key)) {
        if (rikaMade.add(key)) saveRikaDex();
        return;
      }
    }
  }

  private File shakaiDexFile() { return dataFile("shakaidex.dat"); }

  void saveShakaiDex() {
    try {
      if (!getDataFolder().exists()) getDataFolder().mkdirs();
      Files.writeString(shakaiDexFile().toPath(), String.join(",", shakaiBuilt));
    } catch (Exception e) { getLogger().warning("could not save shakai dex: " + e); }
  }

  /** Loads recorded kinds and adds the kinds already known to the shakai builds. */
  private void loadShakaiDex() {
    try {
      File f = shakaiDexFile();
      if (f.exists()) {
        for (String p : Files.readString(f.toPath()).split(",")) {
          String k = p.trim();
          if (!k.isEmpty()) shakaiBuilt.add(k);
        }
      }
      // addAll is true only when a kind was new, so an unchanged dex is not rewritten.
      if (shakai != null && shakaiBuilt.addAll(shakai.kinds())) saveShakaiDex();
    } catch (Exception e) { getLogger().warning("could not load shakai dex: " + e); }
  }

  private File shakaiFile() { return dataFile("shakai.dat"); }

  void saveShakai() {
    try {
      if (!getDataFolder().exists()) getDataFolder().mkdirs();
      List<String> lines = new ArrayList<>();
      Location o = shakai.mapOrigin();
      // Without an origin or its world, no #origin line is written and loading keeps no origin.
      if (o != null && o.getWorld() != null)
        lines.add("#origin\t" + o.getWorld().getName() + "\t" + o.getBlockX()
            + "\t" + o.getBlockY() + "\t" + o.getBlockZ());
      lines.add("#mapsize\t" + shakai.builtMap());
      lines.addAll(shakai.serializePlacements());
      Files.write(shakaiFile().toPath(), lines);
      // Quest state is written with every shakai save, into its own file.
      saveShakaiQuest();
    } catch (Exception e) { getLogger().warning("could not save shakai: " + e); }
  }

  /* shakaiquest.dat: shakai quest state and cleared levels. */
  private File shakaiQuestFile() { return dataFile("shakaiquest.dat"); }

  private void saveShakaiQuest() {
    try {
      List<String> q = new ArrayList<>();
      q.add("#quest\t" + shakai.questOn() + "\t" + shakai.questTask()
          + "\t" + shakai.questLv() + "\t" + shakai.symAnswered());
      if (!shakai.clearedLevels().isEmpty()) {
        StringBuilder ql = new StringBuilder();
        // Levels 1 and 2 give "#cleared\t1,2". When no level is cleared, no #cleared line is
        // written.
        for (int lv : shakai.clearedLevels()) ql.append(ql.length() > 0 ? "," : "").append(lv);
        q.add("#cleared\t" + ql);
      }
      java.nio.file.Files.write(shakaiQuestFile().toPath(), q);
    } catch (Exception e) { getLogger().warning("could not save shakai quest: " + e); }
  }

  private void loadShakaiQuest() {
    File f = shakaiQuestFile();
    if (!f.exists()) {
      // No quest file yet: move the quest values found in an old shakai.dat here.
      if (legacyShakaiQuest != null && acctKey != null
          && Accounts.adoptStrays(getDataFolder(), acctKey, null) != -1) {
        shakai.restoreQuest("true".equals(legacyShakaiQuest[0]),
            Integer.parseInt(legacyShakaiQuest[1]),
            Integer.parseInt(legacyShakaiQuest[2]),
            Boolean.parseBoolean(legacyShakaiQuest[3]));
        if (legacyShakaiCleared != null) shakai.restoreCleared(legacyShakaiCleared);
        saveShakaiQuest();
        getLogger().info("[account] 社会のクエストの進みを users/" + acctKey + "/ に移しました");
      }
      return;
    }
    try {
      for (String line : java.nio.file.Files.readAllLines(f.toPath())) {
        // The -1 limit keeps trailing empty fields, so the length checks count every tab. For
        // example "#quest\ttrue\t3\t2\tfalse" gives 5 fields. A missing level reads as 1 and a
        // missing fourth value reads as false.
        String[] q = line.split("\t", -1);
        if (line.startsWith("#cleared") && q.length >= 2) { shakai.restoreCleared(q[1]); continue; }
        if (!line.startsWith("#quest") || q.length < 3) continue;
        // A bad number ends the whole read through the outer catch, so later lines are not
        // applied.
        shakai.restoreQuest(Boolean.parseBoolean(q[1]), Integer.parseInt(q[2]),
            q.length >= 4 ? Integer.parseInt(q[3]) : 1,
            q.length >= 5 && Boolean.parseBoolean(q[4]));
      }
    } catch (Exception e) { getLogger().warning("could not load shakai quest: " + e); }
  }
  // #quest/#cleared が混じる古い shakai.dat から拾った値（アダプト用の一時退避）
  private String[] legacyShakaiQuest = null;
  private String legacyShakaiCleared = null;

  /** Reads shakai.dat: origin, map size and placements; old #quest/#cleared
      lines are kept aside for loadShakaiQuest. */
  private void loadShakai() {
    try {
      File f = shakaiFile();
      if (!f.exists()) return;
      for (String line : java.nio.file.Files.readAllLines(f.toPath())) {
        if (line.startsWith("#origin")) {
          String[] q = line.split("\t", -1);
          if (q.length >= 5) {
            World w = Bukkit.getWorld(q[1]);
            if (w != null) shakai.restoreOrigin(w, Integer.parseInt(q[2]),
                Integer.parseInt(q[3]), Integer.parseInt(q[4]));
          }
          continue;
        }
        if (line.startsWith("#mapsize")) {
          String[] q = line.split("\t", -1);
          if (q.length >= 2) shakai.restoreBuiltMap(Integer.parseInt(q[1]));
          continue;
        }
        if (line.startsWith("#cleared")) {
          String[] q = line.split("\t", -1);
          if (q.length >= 2) legacyShakaiCleared = q[1];
          continue;
        }
        if (line.startsWith("#quest")) {
          String[] q = line.split("\t", -1);
          // These defaults of "1" and "false" match the ones loadShakaiQuest uses for short #quest
          // lines.
          if (q.length >= 3) legacyShakaiQuest = new String[] {
              q[1], q[2], q.length >= 4 ? q[3] : "1",
              q.length >= 5 ? q[4] : "false" };
          continue;
        }
        // Every line without a known # prefix is a placement of two ints and a text. Lines with
        // fewer than 3 fields are skipped. A bad int ends the read through the outer catch.
        String[] p = line.split(",", -1);
        if (p.length >= 3)
          shakai.restorePlacement(Integer.parseInt(p[0]), Integer.parseInt(p[1]), p[2]);
      }
    } catch (Exception e) { getLogger().warning("could not load shakai: " + e); }
  }

  // ---- Report JSON ----------------------------------------------------------

  /** rika stats as JSON: unit list with stats and movies, cleared levels 1-6,
      invention count. */
  String rikaReportJson() {
    StringBuilder sb = new StringBuilder("{\"units\":[");
    boolean first = true;
    for (RikaQuiz.Unit u : RikaQuiz.units()) {
      if (!first) sb.append(',');
      first = false;
      sb.append("{\"key\":\"").append(esc(u.key()))
        .append("\",\"grade\":").append(u.grade())
        .append(",\"domain\":\"").append(esc(plainJa(u.domain())))
        .append("\",\"domainRuby\":\"").append(esc(u.domain()))
        .append("\",\"name\":\"").append(esc(plainJa(u.name())))
        .append("\",\"ruby\":\"").append(esc(u.name())).append('"')
        .append(unitStatJson(rikaUnits, u.key()))
        .append(UnitMovies.json(u.key()))
        .append('}');
    }
    sb.append("],\"movieBase\":\"").append(esc(UnitMovies.base()))
      .append("\",\"levels\":[");
    // Always six booleans, so index 0 stands for level 1.
    for (int lv = 1; lv <= 6; lv++) {
      sb.append(lv > 1 ? "," : "").append(rikaClearedLevels.contains(lv));
    }
    sb.append("],\"inventions\":").append(inventions.size()).append('}');
    return sb.toString();
  }

  /** shakai stats as JSON: unit list with stats and movies, quests 1 and 2,
      town flag. */
  String shakaiReportJson() {
    StringBuilder sb = new StringBuilder("{\"units\":[");
    boolean first = true;
    for (ShakaiQuiz.Unit u : ShakaiQuiz.units()) {
      if (!first) sb.append(',');
      first = false;
      sb.append("{\"key\":\"").append(esc(u.key()))
        .append("\",\"grade\":").append(u.grade())
        .append(",\"domain\":\"").append(esc(plainJa(u.domain())))
        .append("\",\"domainRuby\":\"").append(esc(u.domain()))
        .append("\",\"name\":\"").append(esc(plainJa(u.name())))
        .append("\",\"ruby\":\"").append(esc(u.name())).append('"')
        .append(unitStatJson(shakaiUnits, u.key()))
        .append(UnitMovies.json(u.key()))
        .append('}');
    }
    sb.append("],\"movieBase\":\"").append(esc(UnitMovies.base()))
      .append("\",\"quests\":[").append(shakai.clearedLevels().contains(1))
      .append(',').append(shakai.clearedLevels().contains(2))
      .append("],\"town\":").append(shakai.hasTown()).append('}');
    return sb.toString();
  }

  /** math stats as JSON: unit list with stats and movies, concept clears (of 6),
      and form-collection totals. */
  String mathReportJson() {
    StringBuilder sb = new StringBuilder("{\"units\":[");
    boolean first = true;
    for (MathQuiz.Unit u : MathQuiz.units()) {
      if (!first) sb.append(',');
      first = false;
      sb.append("{\"key\":\"").append(esc(u.key()))
        .append("\",\"grade\":").append(u.grade())
        .append(",\"domain\":\"").append(esc(plainJa(u.domain())))
        .append("\",\"domainRuby\":\"").append(esc(u.domain()))
        .append("\",\"name\":\"").append(esc(plainJa(u.name())))
        .append("\",\"ruby\":\"").append(esc(u.name())).append('"')
        .append(unitStatJson(mathUnits, u.key()))
        .append(UnitMovies.json(u.key()))
        .append('}');
    }
    sb.append("],\"movieBase\":\"").append(esc(UnitMovies.base()))
      .append("\",\"concepts\":").append(mathClearedJson())
      .append(",\"conceptsTotal\":6");
    int formsAll = 0, formsDone = 0;
    for (Quests.Scene s : MathQuests.SCENES) {
      int total = formsTotal(s.goal().kind(), s.goal().structure());
      // Scenes without a positive form total are counted in neither formsAll nor formsDone.
      if (total <= 0) continue;
      formsAll++;
      // Forms are keyed "kind:structure". A goal counts as done once at least its total of forms
      // is collected. The default empty set is not stored in the map.
      if (mathForms.getOrDefault(
              s.goal().kind() + ":" + s.goal().structure(), new LinkedHashSet<>()).size() >= total)
        formsDone++;
    }
    sb.append(",\"formsDone\":").append(formsDone)
      .append(",\"formsAll\":").append(formsAll).append('}');
    return sb.toString();
  }
}
