package com.ralvilia.quest;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;

public class QuestPlugin extends JavaPlugin implements Listener {

  Farm farm = null;
  /** 見つけた 式の かたち（キー → 見つけた かたちの 集まり）。 */
  final Map<String, LinkedHashSet<String>> mathForms = new LinkedHashMap<>();
  ProgTown progTown;
  ProgFrame progFrame;
  final RikaBuilds rika = new RikaBuilds(this);

  /** リカの 順番待ちの 台（レベル・ラベル・結果・場所・ランプ）。 */
  record Pending(int level, int idx, String label, String guessLabel, boolean hit, boolean lights, String why,
      String world, int lvx, int lvy, int lvz,
      int sx, int sy, int sz, int mx, int my, int mz, java.util.List<int[]> lamps) {
  }

  final java.util.List<Pending> rikaPending = new java.util.ArrayList<>();
  /** バッチの 総数と 当たり数。 */
  volatile int rikaBatchTotal = 0, rikaBatchHits = 0;
  /** リカが 見つけた 台の 場所。 */
  final java.util.List<org.bukkit.Location> rikaRecent = new java.util.ArrayList<>();
  /** rikaRecent の うち もう 操作した 番号。 */
  final java.util.Set<Integer> rikaOperated = new java.util.HashSet<>();
  /** rikaRecent の各 看板ブロック座標（ビーコンを点けるため）。 */
  final java.util.List<int[]> rikaRecentSigns = new java.util.ArrayList<>();

  /** 魔法の斧でブロックを折ったら 木まるごと消す。 */
  @EventHandler(priority = org.bukkit.event.EventPriority.HIGHEST, ignoreCancelled = true)
  public void onMagicAxe(org.bukkit.event.block.BlockBreakEvent e) {
    org.bukkit.entity.Player p = e.getPlayer();
    org.bukkit.inventory.ItemStack held = p.getInventory().getItemInMainHand();
    org.bukkit.inventory.meta.ItemMeta im = held.getItemMeta();
    // Only an item carrying the magic axe byte flag triggers this; since cancelled breaks are
    // ignored, a break stopped by another handler never fells a tree.
    if (im == null
        || !im.getPersistentDataContainer().has(MAGIC_AXE_KEY(), org.bukkit.persistence.PersistentDataType.BYTE))
      return;
    MagicAxe.Fell f = MagicAxe.collect(e.getBlock());
    if (f == null)
      return;
    if (f.notNatural()) {
      p.sendActionBar(net.kyori.adventure.text.Component
          .text("§e✨ しぜんに はえた 木だけ 消せます §7（じぶんで 建てた ものは 消えません）"));
      return; // キャンセルしない → ブロックは ふつうに 折れる
    }
    if (f.tooBig()) {
      p.sendActionBar(net.kyori.adventure.text.Component.text("§e✨ おおきすぎて まとめて 消せません §7（512 ブロックまで）"));
      return;
    }
    MagicAxe.apply(f);
    // Saved at once so the undo still works if the server stops.
    MagicUndo.TOOLS.save(getDataFolder()); // もどせるように すぐ 保存
    // Only drops of the broken block are turned off; the break itself goes ahead.
    e.setDropItems(false); // アイテムは 落とさない
    p.sendActionBar(net.kyori.adventure.text.Component.text("§a✨ 木を まるごと 消しました §7（" + f.blocks().size()
        + " ブロック） §8↩ しゃがんで 右クリックで もどせる"));
  }

  /**
   * エージェント広場（prog:5:2）では ブロックを こわせない。
   * ただし いまの おだいが 空気を おく もので、つくる範囲の 中なら こわせる（アイテムは 落とさない）。
   */
  @EventHandler
  public void onProgBreak(org.bukkit.event.block.BlockBreakEvent e) {
    if (progTown == null || !progTown.inside(e.getBlock().getLocation(), "prog:5:2"))
      return;
    ProgQuests.Task t = progTask();
    // Breaking is allowed only when the current task places air and the block is in the build
    // area; otherwise it is cancelled.
    if (t == null || !ProgIR.placesAir(t.answer())
        || !progTown.inBuildArea("prog:5:2", e.getBlock().getLocation())) {
      e.setCancelled(true);
      e.getPlayer().sendActionBar(net.kyori.adventure.text.Component
          .text("§bここは エージェント広場です — §eエージェント§b に つくらせましょう"));
      return;
    }
    // No drops, so blocks cannot be collected from the square.
    e.setDropItems(false);
    e.getPlayer().sendActionBar(net.kyori.adventure.text.Component
        .text("§b中を たしかめても だいじょうぶです — §e▶ うごかす§b で もとどおりに なります"));
  }

  /** 畑の家の中か 耕した土の上に 作物を植えたら 知らせて、少し 育てておく。 */
  @EventHandler(ignoreCancelled = true)
  public void onFarmPlant(org.bukkit.event.block.BlockPlaceEvent e) {
    if (farm == null)
      return;
    boolean home = farm.inside(e.getBlock().getLocation());
    // 畑の家の外では 耕した土の上だけ
    if (!home && e.getBlock().getRelative(0, -1, 0).getType() != org.bukkit.Material.FARMLAND)
      return;
    Farm.Plant pl = Farm.plantOf(e.getItemInHand().getType());
    if (pl == null)
      return;
    org.bukkit.entity.Player p = e.getPlayer();
    // The ｜, 《 and 》 marks are removed from the plant name before it is shown.
    p.sendTitle("§a🌱 " + pl.icon() + " " + pl.name().replaceAll("[｜《》]", "") + " を うえました！",
        home ? "§fそだつのは §eつぎの 日§f です" : "§fそだつまで §eまってください", 3, 40, 10);
    if (home)
      markMission(4);
    p.playSound(p.getLocation(), org.bukkit.Sound.BLOCK_CROP_BREAK, 1.0f, 1.4f);
    // 置かれた つぎの tick に 成長段階を 最大の 1/3 まで すすめる
    org.bukkit.block.Block nb = e.getBlock();
    // The age is changed one tick later, after the placement has finished.
    getServer().getScheduler().runTask(this, () -> {
      org.bukkit.block.data.BlockData bd = nb.getBlockData();
      if (bd instanceof org.bukkit.block.data.Ageable ag) {
        // A third of the maximum age, at least 1: max 7 gives 2, max 3 gives 1, max 2 gives 1.
        int want = Math.max(1, ag.getMaximumAge() / 3);
        // This never lowers a crop that is already older.
        if (ag.getAge() >= want)
          return; // もう そこまで 育っている
        ag.setAge(want);
        // false applies the new age without a physics update.
        nb.setBlockData(ag, false);
      }
    });
  }

  /** エージェント広場（prog:5:2）には プレイヤーが じぶんで ブロックを おけない。 */
  @EventHandler
  public void onProgPlace(org.bukkit.event.block.BlockPlaceEvent e) {
    if (progTown == null || !progTown.inside(e.getBlock().getLocation(), "prog:5:2"))
      return;
    e.setCancelled(true);
    e.getPlayer().sendActionBar(net.kyori.adventure.text.Component
        .text("§bここは エージェント広場です — §eブロックを おく めいれい§b を つかいましょう"));
  }

  /** わくの中では プログラムで つかえない ブロックを おかせない。 */
  @EventHandler
  public void onProgFramePlace(org.bukkit.event.block.BlockPlaceEvent e) {
    if (progFrame == null || !ProgFrame.restricting())
      return;
    if (!progFrame.inside(e.getBlock().getLocation()))
      return;
    if (ProgFrame.handPlaceable(e.getBlock().getType()))
      return;
    e.setCancelled(true);
    e.getPlayer().sendActionBar(net.kyori.adventure.text.Component
        .text("§c🚫 この ブロックは プログラムに できないので、わくの 中では つかえません"));
    e.getPlayer().playSound(e.getPlayer().getLocation(), org.bukkit.Sound.BLOCK_NOTE_BLOCK_BASS, 0.6f, 0.9f);
  }

  /** わくの 備品は こわせない。 */
  @EventHandler
  public void onProgFrameBreak(org.bukkit.event.block.BlockBreakEvent e) {
    if (progFrame == null || !progFrame.isFixture(e.getBlock()))
      return;
    e.setCancelled(true);
    e.getPlayer().sendActionBar(net.kyori.adventure.text.Component
        .text("§bここは わくの一部なので こわせません"));
  }

  /** 手もちの だいじでない マス（いま もっている マス → ほかの 9マス）。なければ -1。 */
  private int plainHotbarSlot(org.bukkit.inventory.PlayerInventory inv) {
    // The held slot is preferred; -1 means all nine hotbar slots are precious.
    int held = inv.getHeldItemSlot();
    if (!precious(inv.getItem(held)))
      return held;
    for (int i = 0; i < 9; i++)
      if (!precious(inv.getItem(i)))
        return i;
    return -1;
  }

  /**
   * 棚の 見本ブロックを 右クリックしたら、その ブロックを 手に もたせて 道具ばこにも 入れる。
   * 手もちに 同じ ブロックが あれば その マスを えらぶだけ。
   */
  @EventHandler
  public void onProgShelfClick(org.bukkit.event.player.PlayerInteractEvent e) {
    if (progFrame == null || e.getClickedBlock() == null)
      return;
    if (!progFrame.isShelfSample(e.getClickedBlock()))
      return;
    if (e.getAction() != org.bukkit.event.block.Action.RIGHT_CLICK_BLOCK)
      return;
    // Cancelling stops the normal interaction with the sample block.
    e.setCancelled(true);
    org.bukkit.Material m = e.getClickedBlock().getType();
    var p = e.getPlayer();
    org.bukkit.inventory.PlayerInventory inv = p.getInventory();
    // 手もちの 9マスから 同じ ブロックと さいしょの から マスを さがす
    int slot = -1, empty = -1;
    // The loop stops at the first match, but empty is only used when there is no match, so this is
    // enough.
    for (int i = 0; i < 9; i++) {
      var it = inv.getItem(i);
      if (it != null && it.getType() == m) {
        slot = i;
        break;
      }
      if (empty < 0 && (it == null || it.getType() == org.bukkit.Material.AIR))
        empty = i;
    }
    if (slot < 0) { // 手もちに無ければ補充する
      // Choice order: a hotbar item of the same type, an empty slot, a slot that is not precious
      // (its item is replaced), then giveToHandAt.
      slot = (empty >= 0) ? empty : plainHotbarSlot(inv);
      if (slot < 0)
        slot = giveToHandAt(p, new org.bukkit.inventory.ItemStack(m, 64), java.util.Set.of());
      else
        inv.setItem(slot, new org.bukkit.inventory.ItemStack(m, 64));
    }
    inv.setHeldItemSlot(slot);
    // 道具ばこに まだ なければ 1スタック 入れる
    String note = "道具ばこにも 入れました";
    org.bukkit.block.Block cb = progFrame.toolChest();
    if (cb != null && cb.getState() instanceof org.bukkit.block.Container box) {
      // Any amount of the block already counts as present.
      if (box.getInventory().contains(m)) {
        note = "道具ばこに もう あります";
      } else {
        var left = box.getInventory().addItem(new org.bukkit.inventory.ItemStack(m, 64));
        // addItem returns what did not fit, so a partial add also shows the full note.
        if (!left.isEmpty())
          note = "§c道具ばこが いっぱい§f（いらない ブロックを だしてください）";
      }
    }
    p.sendActionBar(net.kyori.adventure.text.Component.text("§a🎨 てに もちました — §f" + note));
    p.playSound(p.getLocation(), org.bukkit.Sound.ENTITY_ITEM_PICKUP, 0.7f, 1.4f);
  }

  /** 畑の家の 備品・ラボ・順番待ちの 台の まわりは こわせない。 */
  @EventHandler
  public void onLabBreak(org.bukkit.event.block.BlockBreakEvent e) {
    // Farm fixtures are checked first so they get the chest hint, not the lever hint.
    if (farmFixture(e.getBlock())) {
      e.setCancelled(true);
      e.getPlayer().sendActionBar(net.kyori.adventure.text.Component
          .text("§aこれは こわせません — チェストは §e右クリック§a で ひらきましょう"));
      return;
    }
    if (!rika.insideLab(e.getBlock().getLocation()) && !nearPendingBench(e.getBlock().getLocation()))
      return;
    e.setCancelled(true);
    e.getPlayer().sendActionBar(net.kyori.adventure.text.Component
        .text("§bここは こわせません — レバーは §e右クリック§b で ひきましょう"));
  }

  /** 畑の家の中の チェストと オークの看板。 */
  private boolean farmFixture(org.bukkit.block.Block b) {
    if (farm == null || !farm.inside(b.getLocation()))
      return false;
    var m = b.getType();
    return m == org.bukkit.Material.CHEST || m == org.bukkit.Material.OAK_SIGN
        || m == org.bukkit.Material.OAK_WALL_SIGN;
  }

  /** 順番待ちの 台の レバーの まわり（X ±8・Z ±4・Y -8〜+5）か。 */
  private boolean nearPendingBench(org.bukkit.Location at) {
    for (Pending p : rikaPending) {
      // Worlds are compared by name; for a lever at y=64 the protected heights are 56 to 69.
      if (p.world().equals(at.getWorld().getName())
          && Math.abs(at.getBlockX() - p.lvx()) <= 8 && Math.abs(at.getBlockZ() - p.lvz()) <= 4
          && at.getBlockY() >= p.lvy() - 8 && at.getBlockY() <= p.lvy() + 5)
        return true;
    }
    return false;
  }

  /** ラボ・お店・順番待ちの 台・畑の家の 備品は 爆発でも こわれない。 */
  @EventHandler
  public void onExplode(org.bukkit.event.entity.EntityExplodeEvent e) {
    // Removing blocks from the list keeps them from being destroyed; onBlockExplode applies the
    // same rule.
    e.blockList().removeIf(b -> rika.insideLab(b.getLocation()) || rika.insideShop(b.getLocation())
        || nearPendingBench(b.getLocation()) || farmFixture(b));
  }

  @EventHandler
  public void onBlockExplode(org.bukkit.event.block.BlockExplodeEvent e) {
    e.blockList().removeIf(b -> rika.insideLab(b.getLocation()) || rika.insideShop(b.getLocation())
        || nearPendingBench(b.getLocation()) || farmFixture(b));
  }

  /** リカの 案内：つぎの 台や 見つけた 看板に ビーコンを 出し、近づいたら 声を かける。 */
  private void startRikaGuide() {
    // Starts after 40 ticks, then runs every 10 ticks, which is about twice a second.
    getServer().getScheduler().runTaskTimer(this, () -> {
      // Only the first online player is guided.
      org.bukkit.entity.Player pl = org.bukkit.Bukkit.getOnlinePlayers().stream().findFirst().orElse(null);
      if (pl == null)
        return;
      Pending p = nextPending();
      // While anything is pending, only that bench is guided and found spots are ignored.
      if (p != null) { // 順番待ちが あれば その 台だけを 案内する
        org.bukkit.World w = org.bukkit.Bukkit.getWorld(p.world());
        if (w == null || !pl.getWorld().equals(w))
          return;
        // A level 5 bench with a nonzero sy is guided by its sign position; every other bench is
        // guided by its lever position.
        org.bukkit.Location at = p.level() == 5 && p.sy() != 0
            ? new org.bukkit.Location(w, p.sx(), p.sy(), p.sz())
            : new org.bukkit.Location(w, p.lvx(), p.lvy(), p.lvz());
        // Squared distances avoid a square root: 60 * 60 = 3600 means within 60 blocks.
        if (pl.getLocation().distanceSquared(at) > 60 * 60)
          return;
        rika.guideBeacon(at);
        return;
      }
      // 60 ブロック以内の 見つけた 場所：まだ 操作していない 看板に ビーコン、5 ブロック以内なら 見つけたことにする
      for (int i = 0; i < rikaRecent.size(); i++) {
        org.bukkit.Location at = rikaRecent.get(i);
        if (at.getWorld() == null || !pl.getWorld().equals(at.getWorld()))
          continue;
        double d2 = pl.getLocation().distanceSquared(at);
        if (d2 > 60 * 60)
          continue;
        // The index i is shared by rikaRecent, rikaOperated and rikaRecentSigns, so the three
        // lists must stay in the same order; the sign list may be shorter, and a missing or null
        // entry just gets no beacon.
        if (!rikaOperated.contains(i) && i < rikaRecentSigns.size()) {
          int[] sg = rikaRecentSigns.get(i);
          if (sg != null)
            rika.guideBeacon(new org.bukkit.Location(at.getWorld(), sg[0], sg[1], sg[2]));
        }
        // 5 * 5 = 25, so a spot counts as found once the player is within 5 blocks.
        if (d2 <= 5 * 5 && !rikaOperated.contains(i))
          noteRikaObserved(pl, i);
      }
      if (rika.insideLab(pl.getLocation())) {
        forgetFarObservations(pl.getLocation());
        promptNearbyOperable(pl);
        if (rikaRecent.isEmpty())
          observeNearbyBench(pl);
      }
    }, 40L, 10L);
  }

  private File rikaPendingFile() {
    return dataFile("rikapending.dat");
  }

  /** 順番待ちを タブ区切りで 保存する（1行目は バッチの 集計）。 */
  void saveRikaPending() {
    try {
      if (!getDataFolder().exists())
        getDataFolder().mkdirs();
      StringBuilder sb = new StringBuilder();
      // The header row "#", total, hits is read back by loadRikaPending.
      sb.append("#\t").append(rikaBatchTotal).append('\t').append(rikaBatchHits).append('\n');
      for (Pending p : rikaPending) {
        // ランプは x,y,z[,n] を / で つなぐ
        StringBuilder lm = new StringBuilder();
        for (int[] l : p.lamps()) {
          if (lm.length() > 0)
            lm.append('/');
          lm.append(l[0]).append(',').append(l[1]).append(',').append(l[2]);
          if (l.length >= 4)
            lm.append(',').append(l[3]);
        }
        // Fields are split on tabs and rows on newlines when loaded, so labels, why and world must
        // contain neither.
        sb.append(String.join("\t", String.valueOf(p.level()), String.valueOf(p.idx()), p.label(),
            p.guessLabel(), String.valueOf(p.hit()), String.valueOf(p.lights()), p.why(), p.world(),
            String.valueOf(p.lvx()), String.valueOf(p.lvy()), String.valueOf(p.lvz()),
            String.valueOf(p.sx()), String.valueOf(p.sy()), String.valueOf(p.sz()), String.valueOf(p.mx()),
            String.valueOf(p.my()), String.valueOf(p.mz()), lm.toString())).append('\n');
      }
      Files.writeString(rikaPendingFile().toPath(), sb.toString());
    } catch (Exception e) {
      getLogger().warning("could not save rika pending: " + e);
    }
  }

  private void loadRikaPending() {
    try {
      File f = rikaPendingFile();
      if (!f.exists())
        return;
      for (String line : Files.readString(f.toPath()).split("\n")) {
        // The -1 limit keeps trailing empty fields, so a row with no lamps still has 18 columns.
        String[] c = line.split("\t", -1);
        if (c.length >= 3 && "#".equals(c[0])) {
          try {
            rikaBatchTotal = Integer.parseInt(c[1]);
            rikaBatchHits = Integer.parseInt(c[2]);
          } catch (NumberFormatException ignore) {
          }
        } else if (c.length >= 18) {
          List<int[]> lamps = new ArrayList<>();
          if (!c[17].isEmpty()) {
            for (String l : c[17].split("/")) {
              String[] xs = l.split(",");
              // Lamp entries with other than 3 or 4 numbers are dropped.
              if (xs.length == 3)
                lamps.add(new int[] { Integer.parseInt(xs[0]), Integer.parseInt(xs[1]),
                    Integer.parseInt(xs[2]) });
              else if (xs.length == 4)
                lamps.add(new int[] { Integer.parseInt(xs[0]), Integer.parseInt(xs[1]),
                    Integer.parseInt(xs[2]), Integer.parseInt(xs[3]) });
            }
          }
          // Rows are appended to whatever rikaPending already holds.
          rikaPending.add(new Pending(Integer.parseInt(c[0]), Integer.parseInt(c[1]), c[2], c[3],
              Boolean.parseBoolean(c[4]), Boolean.parseBoolean(c[5]), c[6], c[7], Integer.parseInt(c[8]),
              Integer.parseInt(c[9]), Integer.parseInt(c[10]), Integer.parseInt(c[11]),
              Integer.parseInt(c[12]), Integer.parseInt(c[13]), Integer.parseInt(c[14]),
              Integer.parseInt(c[15]), Integer.parseInt(c[16]), lamps));
        }
      }
    } catch (Exception e) {
      getLogger().warning("could not load rika pending: " + e);
    }
  }

  int mathUnlockedPart = 0;
  static final String REWARD_TAG = "eqreward";

  /** その 種類と つくりの 式の かたちの 総数（わからなければ 0）。 */
  static int formsTotal(String kind, String structure) {
    if (structure == null)
      return 0;
    switch (kind) {
      case "area":
        return MathBuilds.areaForms(parseTarget(structure)).size();
      case "divide":
        return MathBuilds.divideForms(parseTarget(structure)).size();
      case "frac":
        // Fractions take the raw structure string; the other kinds parse it as a target first.
        return MathBuilds.fracForms(structure).size();
      case "vol":
        return MathBuilds.volForms(parseTarget(structure)).size();
      default:
        return 0;
    }
  }

  private File mathFormsFile() {
    return dataFile("mathforms.dat");
  }

  /** 1行に キー TAB かたちの カンマ区切り。 */
  void saveMathForms() {
    try {
      if (!getDataFolder().exists())
        getDataFolder().mkdirs();
      StringBuilder sb = new StringBuilder();
      for (Map.Entry<String, LinkedHashSet<String>> e : mathForms.entrySet())
        sb.append(e.getKey()).append('\t').append(String.join(",", e.getValue())).append('\n');
      Files.writeString(mathFormsFile().toPath(), sb.toString());
    } catch (Exception e) {
      getLogger().warning("could not save math forms: " + e);
    }
  }

  private void loadMathForms() {
    try {
      File f = mathFormsFile();
      if (!f.exists())
        return;
      // The map is cleared only when the file exists.
      mathForms.clear();
      for (String line : Files.readAllLines(f.toPath())) {
        String[] p = line.split("\t", -1);
        // Lines with a blank key or no tab are skipped; a key with no forms gets an empty set.
        if (p.length >= 2 && !p[0].isBlank()) {
          LinkedHashSet<String> set = new LinkedHashSet<>();
          for (String one : p[1].split(","))
            if (!one.isBlank())
              set.add(one.trim());
          mathForms.put(p[0], set);
        }
      }
    } catch (Exception e) {
      getLogger().warning("could not load math forms: " + e);
    }
  }

  /** "a/b" を {a, b} に。読めなければ null。 */
  static int[] parseFrac(String s) {
    try {
      String[] p = s.trim().split("/");
      // "3/4" gives {3, 4}; "3" or null gives null; "3/4/5" gives {3, 4}; "1/0" is not rejected.
      return new int[] { Integer.parseInt(p[0].trim()), Integer.parseInt(p[1].trim()) };
    } catch (Exception e) {
      return null;
    }
  }

  /** クエリ文字列 qs から key の 値。なければ def。 */
  static String paramStr(String qs, String key, String def) {
    // For "a=1&b=2" and key "b" this gives "2"; the first match wins and values are not
    // URL-decoded.
    for (String p : qs.split("&")) {
      int i = p.indexOf('=');
      if (i > 0 && p.substring(0, i).equals(key))
        return p.substring(i + 1);
    }
    return def;
  }

  /** レベル lv 以上の さいしょの シーンの 番号（なければ 0）。 */
  int firstSceneOfLevel(int lv) {
    // 0 is returned both when scene 0 matches and when no scene does.
    for (int i = 0; i < scenes().size(); i++)
      if (scenes().get(i).level() >= lv)
        return i;
    return 0;
  }

  /** レベルごとの ごほうび。 */
  static String giftReward(int lv) {
    // Levels 1 to 5 each have their own reward; any other level gets "star".
    switch (lv) {
      case 1:
        return "dragon";
      case 2:
        return "fireworks";
      case 3:
        return "giant";
      case 4:
        return "meteor";
      case 5:
        return "rainbow";
      default:
        return "star";
    }
  }
}
