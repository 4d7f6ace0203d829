package com.ralvilia.quest;
import java.util.List;

import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.boss.BossBar;
import org.bukkit.entity.Player;
import org.bukkit.event.Listener;
import org.bukkit.inventory.Inventory;
import org.bukkit.plugin.java.JavaPlugin;

public class QuestPlugin extends JavaPlugin implements Listener {

  /** A pinned town: emoji, label and block position in a world. */
  record Town(String emoji, String label, String world, int x, int y, int z) {}
  /**
   * The copy-on-write list lets other threads iterate the pins while they are replaced. The remove
   * followed by the add is not one atomic step.
   */
  final List<Town> towns = new java.util.concurrent.CopyOnWriteArrayList<>();
  ProgTown progTown;
  ProgTown progMachi;
  ProgFrame progFrame;

  volatile int progTownPlot = 0;  // the player's plot number in the town world
  Agent progAgent;
  ProgHere progHere;
  String progAtId = "";  // the quest in progress, as a stable ID

  final java.util.Map<String, Integer> progHelp = new java.util.LinkedHashMap<>();
  final java.util.Set<String                        > progPaid                    = new java.util.LinkedHashSet<>();
  final java.util.Set<String                        > progDone                    = new java.util.LinkedHashSet<>();
  final java.util.Set<Integer                       > progVerified                = new java.util.LinkedHashSet<>();
  volatile boolean missionClosed = false;
  final java.util.Map<String, Long> missionArrived = new java.util.concurrent.ConcurrentHashMap<>();

  /** While the missions are unfinished, turns night or rain in the overworld
   *  into a clear morning. */
  private void missionMorning(Player p) {
    if (p == null || !p.isValid() || missionClosed) return;
    java.util.TreeSet<Integer> d = missionDoneNow();
    boolean all = true;
    // Every stage from 0 to 5 must be done before the weather and time are left alone.
    for (int st = 0; st <= 5; st++) if (!d.contains(st)) { all = false; break; }
    if (all) return;
    World w = p.getWorld();
    if (w.getEnvironment() != World.Environment.NORMAL) return;
    long full = w.getFullTime();
    // floorMod keeps the time of day in 0..23999 even if the full time were negative. Ticks from
    // 11500 onward count as dark.
    long tod = java.lang.Math.floorMod(full, 24000L);
    boolean dark = tod >= 11500L;
    boolean wet = w.hasStorm() || w.isThundering();
    if (!dark && !wet) return;
    // Moves back to tick 1000 of the same day, so the day count never changes. For example, full
    // time 37000 gives tod 13000, and it becomes 1*24000 + 1000 = 25000.
    if (dark) w.setFullTime(java.lang.Math.floorDiv(full, 24000L) * 24000L + 1000L);
    if (wet) { w.setStorm(false); w.setThundering(false); }
    p.sendActionBar(net.kyori.adventure.text.Component.text("§e☀️ はれの あさに しました"));
    getLogger().info("[mission] ☀️ ミッション中に 入ったので 晴れの 朝に（時刻 " + tod + " → " + (dark ? 1000L : tod) + (wet ? "・雨を止めた" : "") + "）");
  }

  /** Greets the player: the first-stage hint, or the mission count and the next one. */
  private void missionGreet(Player p) {
    if (p == null || !p.isValid() || missionClosed || !authOk()) return;
    java.util.TreeSet<Integer> d = missionDoneNow();

    // Stage 0 not done yet: show how to open the chat.
    if (!d.contains(0)) {
      p.sendTitle("§6ようこそ！", "§fキーボードの §eT §fを おそう", 5, 80, 15);
      p.sendMessage("§6[ミッション] §eT §fで チャットを ひらいた ままに しておこう");
      return;
    }

    // Later stages: count the finished ones and name the first open one.
    int next = 0; int n = 0;
    // Stage 0 is known to be done here, so 0 works as "none found". If stages 1 to 5 are all done,
    // next stays 0 and no message is sent.
    for (int s = 1; s <= 5; s++) { if (d.contains(s)) n++; else if (next == 0) next = s; }
    if (next != 0) p.sendMessage("§6[ミッション " + n + "/5] §fつぎは がめんの §e「" + MISSION_NEXT[next] + "」");
  }

  /** State of the session check; authOk() accepts "ok" and "offline". */
  volatile String authState = "checking", authMessage = "";
  volatile int authRetryAfter = 0;

  /** EQ_AUTH_OFF=1 in the environment switches the sign-in check off. */
  private static final boolean AUTH_OFF_ENV = "1".equals(System.getenv("EQ_AUTH_OFF"));
  volatile boolean authOff = false;
  /** The workshop lot's key. */
  static final String PROG_TASK = "prog:5:2";
  /** A check result with no program, no funcs and no commands. */
  static final String CHECK_NO_ANSWER = "{\"ok\":true,\"program\":[],\"funcs\":{},\"cmds\":[]}";
  /** Pin label of the programming town. */
  private static final String MACHI_LABEL = "プログラミングの 町";
  private BossBar authBar;

  /** True when the data folder lies inside a testserver directory. */
  private boolean devHarness() {
    // Separators on both sides require a whole path component named testserver. A failure to
    // resolve the path counts as not a harness.
    try { String p = getDataFolder().getCanonicalPath(); return p.contains(java.io.File.separator + "testserver" + java.io.File.separator); }
    catch (Exception e) { return false; }
  }

  /** Open when auth is switched off, signed in ("ok") or the server is unreachable ("offline"). */
  boolean authOk() { return authOff || "ok".equals(authState) || "offline".equals(authState); }

  /** Holder of the agent's inventory view; clicks and drags in it are cancelled. */
  static final class AgentBag implements org.bukkit.inventory.InventoryHolder {
    Inventory inv;
    public Inventory getInventory() { return inv; }
  }

  /** When a chunk loads, removes agent displays in it that the live agent does not own. */
  @org.bukkit.event.EventHandler
  public void onChunkLoadSweepAgents(org.bukkit.event.world.ChunkLoadEvent e) {
    if (progAgent == null) return;
    // Only BlockDisplays tagged progagent are touched. Other entities in the chunk are left alone.
    for (org.bukkit.entity.Entity x : e.getChunk().getEntities())
      if (x instanceof org.bukkit.entity.BlockDisplay && x.getScoreboardTags().contains("progagent") && !progAgent.owns(x)) x.remove();
  }

  /**
   * Events another handler has already cancelled are skipped.
   */
  @org.bukkit.event.EventHandler(ignoreCancelled = true)
  public void onAgentBagClick(org.bukkit.event.inventory.InventoryClickEvent e) {
    if (e.getInventory().getHolder() instanceof AgentBag) e.setCancelled(true);
  }

  @org.bukkit.event.EventHandler(ignoreCancelled = true)
  public void onAgentBagDrag(org.bukkit.event.inventory.InventoryDragEvent e) {
    if (e.getInventory().getHolder() instanceof AgentBag) e.setCancelled(true);
  }

  /** Ticks until a played build has finished. */
  static long playDone(ProgIR.Build built) { return 60L + built.steps.size() * 6L + 10L; }

  /** Once the program has played, wakes the mobs on the workshop lot. */
  void wakeLater(ProgIR.Build built) {
    getServer().getScheduler().runTaskLater(this, () -> {
      Location h = progTown.home(PROG_TASK);
      int[] lot = progTown.lotBounds(PROG_TASK);
      if (h == null || h.getWorld() == null || lot == null) return;
      int woke = Agent.wakeMobs(this, h.getWorld(), lot);
      if (woke > 0) getLogger().info("[prog] 🐑 " + woke + " ひきが 動き出した");
    }, playDone(built));
  }

  /** A block id as a material name, via ProgIR. */
  static String matName(String v) { return ProgIR.matName(v); }

  /** Walk a program tree adding every literal setBlock material, descending into
   *  bodies/else. */
  private static void setBlocks(java.util.List<ProgIR.Cmd> prog,
                         java.util.Set<String> out) {
    if (prog == null) return;
    for (ProgIR.Cmd c : prog) {
      if ("setBlock".equals(c.op())) {
        if (c.a.get("block") instanceof String s) {
          String n = matName(s);
          // Only names shaped like material constants are kept. They hold no quotes or
          // backslashes, so they can go into the JSON unescaped.
          if (n.matches("[A-Z][A-Z0-9_]+")) out.add(n);
        }
      }
      setBlocks(c.body(), out);
      setBlocks(c.elseBody(), out);
    }
  }

  /** A task's materials as a JSON string array: the blocks its build adds over
   *  the baseline, plus the setBlocks of its answer and funcs. A free task
   *  takes the union of its level's other tasks. */
  static String taskMatsJson(ProgQuests.Task t) {
    java.util.Set<String> out = new java.util.LinkedHashSet<>();
    if (t.isFree()) {
      for (ProgQuests.Task o : ProgQuests.ALL)
        if (o.level() == t.level() && !o.isFree()) taskMats(o, out);
    } else taskMats(t, out);
    StringBuilder sb = new StringBuilder("[");
    // A length over 1 means something follows the "[", so a comma is needed first.
    for (String m : out) sb.append(sb.length() > 1 ? ",\"" : "\"").append(m).append('"');
    return sb.append(']').toString();
  }

  private static void taskMats(ProgQuests.Task t,
                        java.util.Set<String> out) {
    try {
      ProgIR.Build b = t.build();
      for (java.util.Map.Entry<String, String> e : b.blocks.entrySet()) {
        if (b.baseline.containsKey(e.getKey())) continue;   // that block was already there
        String m = matName(e.getValue());
        if (m != null && m.matches("[A-Z][A-Z0-9_]+")) out.add(m);
      }
      setBlocks(t.answer(), out);
      for (java.util.List<ProgIR.Cmd> f : t.funcs().values()) setBlocks(f, out);
    } catch (RuntimeException ignored) {}  // a task that fails to build adds nothing
  }

  /** The level's palette as {op,new}, marking the ops that are new at this level. */
  String paletteJson(int level) {
    java.util.List<String> pal = ProgQuests.palette(level), nw = ProgQuests.fresh(level);
    StringBuilder sb = new StringBuilder("[");
    for (int i = 0; i < pal.size(); i++) { if (i > 0) sb.append(',');
      sb.append("{\"op\":\"").append(pal.get(i)).append("\",\"new\":").append(nw.contains(pal.get(i))).append('}'); }
    return sb.append(']').toString();
  }

  // ── persistence ───────────
  // The quest in progress is saved by its ID; an older file holding a number
  // there is converted on load.

  void saveProg() {
    try {
      if (!getDataFolder().exists()) getDataFolder().mkdirs();
      StringBuilder h = new StringBuilder();
      for (java.util.Map.Entry<String, Integer> e : progHelp.entrySet()) {
        if (h.length() > 0) h.append('\t');
        h.append(e.getKey()).append('=').append(e.getValue());
      }
      // The line order here must match the order read back in loadProg. Ids and help keys must not
      // contain a tab or a newline. A help key must not contain '=', because loading splits at the
      // first '='. The frame state must fit on one line.
      java.nio.file.Files.writeString(progFile().toPath(),
          progAtId + "\n"
        + String.join("\t", progDone) + "\n"
        + String.join("\t", progPaid) + "\n"
        + h + "\n"
        + (progFrame == null ? "" : progFrame.state()) + "\n"
        + progTownPlot + "\n"
        + String.join("\t", progVerified.stream().map(String::valueOf).toList()));
      // progworld.dat is read after the main file on load, so its plot number and frame state win
      // over lines 4 and 5.
      saveProgWorld();
    } catch (Exception e) {
      getLogger().warning("could not save programming progress: " + e);
    }
  }

  // The plot number and the frame's state are also kept in progworld.dat.
  private void saveProgWorld() {
    try {
      java.nio.file.Files.writeString(dataFile("progworld.dat").toPath(),
          progTownPlot + "\n" + (progFrame == null ? "" : progFrame.state()));
    } catch (Exception e) { getLogger().warning("could not save prog world: " + e); }
  }

  private void loadProg() {
    try {
      if (!progFile().exists()) return;
      java.util.List<String> ls = java.nio.file.Files.readAllLines(progFile().toPath());
      // line 0: the in-progress quest's ID. An older file holds a NUMBER there —
      // it is turned into that task's id.
      if (!ls.isEmpty()) {
        String head = ls.get(0).trim();
        // An all-digit head is the older numeric form. A number with no task behind it leaves no
        // quest in progress.
        if (head.matches("\\d+")) {
          ProgQuests.Task old = ProgQuests.at(Integer.parseInt(head));
          progAtId = old != null ? old.id() : "";
          getLogger().info("[prog] いまの課題を 通し番号 " + head + " から ID " + progAtId + " に直した");
        } else progAtId = head;
      }
      // line 1: done, line 2: paid, line 3: help counts, line 4: frame state,
      // line 5: plot number. Missing lines are skipped.
      if (ls.size() > 1) for (String id : ls.get(1).split("\t")) if (!id.isBlank()) progDone.add(id);
      if (ls.size() > 2) for (String id : ls.get(2).split("\t")) if (!id.isBlank()) progPaid.add(id);
      if (ls.size() > 3) for (String kv : ls.get(3).split("\t")) {
        int eq = kv.indexOf('=');
        // A count that is not a number throws to the outer catch, which ends the whole load.
        // Entries read before it are kept.
        if (eq > 0) progHelp.put(kv.substring(0, eq), Integer.parseInt(kv.substring(eq + 1).trim()));
      }
      // line 6: verified numbers
      if (ls.size() > 6) for (String lv : ls.get(6).split("\t")) if (!lv.isBlank())
        try { progVerified.add(Integer.parseInt(lv.trim())); } catch (NumberFormatException ignore) {}

      // The frame state is only restored if progFrame already exists when this runs.
      if (ls.size() > 4 && progFrame != null && !ls.get(4).isBlank()) progFrame.state(ls.get(4).trim());
      // A negative plot number is stored as 0.
      if (ls.size() > 5 && !ls.get(5).isBlank()) try { progTownPlot = Math.max(0, Integer.parseInt(ls.get(5).trim())); } catch (NumberFormatException ignore) {}
      loadProgWorld();
    } catch (Exception e) {
      getLogger().warning("could not load programming progress: " + e);
    }
  }

  private void loadProgWorld() {
    try {
      java.io.File f = dataFile("progworld.dat");
      if (!f.exists()) return;
      java.util.List<String> ls = java.nio.file.Files.readAllLines(f.toPath());
      if (ls.size() > 0 && !ls.get(0).isBlank())
        try { progTownPlot = Math.max(0, Integer.parseInt(ls.get(0).trim())); } catch (NumberFormatException ignore) {}
      if (ls.size() > 1 && progFrame != null && !ls.get(1).isBlank()) progFrame.state(ls.get(1).trim());
    } catch (Exception e) { getLogger().warning("could not load prog world: " + e); }
  }

  /** Opens the workshop, spawns the agent in it and warps the first online
   *  player to the view spot. */
  void progHomeNow() {
    Location home = progTown.openWorkshop(PROG_TASK);
    Location view = progTown.viewSpot(PROG_TASK);
    // Whichever online player comes first is warped. With nobody online, the workshop is still
    // opened but no agent is spawned.
    org.bukkit.entity.Player p = getServer().getOnlinePlayers().stream().findFirst().orElse(null);
    if (p == null || view == null) return;
    progAgent.spawn(home);
    int[] lot = progTown.lotBounds(PROG_TASK); if (lot != null) progAgent.bounds(lot[0], lot[1], lot[2], lot[3], lot[4], lot[5]);

    // Zeroing the velocity stops any motion carried over from before the teleport.
    p.teleport(view); p.setVelocity(new org.bukkit.util.Vector(0, 0, 0));
    pinWorkshop(view);
    // Note the arrival time.
    missionArrived.put("prog", System.currentTimeMillis());
  }

  /** Record the workshop's spot as a town pin, replacing the old one. */
  void pinWorkshop(Location at) {
    if (at == null || at.getWorld() == null) return;
    // Pins are matched by label, so there is at most one workshop pin.
    towns.removeIf(t -> "プログラミングの エージェント広場".equals(t.label()));
    towns.add(new Town("🧑‍💻", "プログラミングの エージェント広場", at.getWorld().getName(), at.getBlockX(), at.getBlockY(), at.getBlockZ()));
    saveTowns();
  }

  /** Pin the programming town at its corner, replacing the old pin. */
  void pinMachi() {
    Location c = progMachi == null ? null : progMachi.corner();
    if (c == null || c.getWorld() == null) return;
    towns.removeIf(t -> MACHI_LABEL.equals(t.label()));
    towns.add(new Town("🏫", MACHI_LABEL, c.getWorld().getName(), c.getBlockX(), c.getBlockY(), c.getBlockZ()));
    saveTowns();
  }

  /** The program as a JSON array of its commands. */
  String progJson(java.util.List<ProgIR.Cmd> prog) {
    StringBuilder sb = new StringBuilder("["); for (int i = 0; i < prog.size(); i++) { if (i > 0) sb.append(','); sb.append(prog.get(i).json()); } return sb.append(']').toString();
  }

  /** Turn the view toward the centre of the built blocks; the facing is kept
   *  when nothing is built. */
  private void aimAt(Location view, Location home, ProgIR.Build built) {
    if (built == null || built.blocks.isEmpty()) return;
    // centroid of the built blocks, relative to home
    double sx = 0, sy = 0, sz = 0; int n = 0;
    for (String k : built.blocks.keySet()) {
      // Keys are "x,y,z" offsets from home.
      String[] c = k.split(","); if (c.length != 3) continue;  // skip malformed keys
      try {
        sx += Double.parseDouble(c[0]); sy += Double.parseDouble(c[1]); sz += Double.parseDouble(c[2]); n++;
      } catch (NumberFormatException ignore) {}
    }
    if (n == 0) return;  // no parseable keys ⇒ keep the facing
    // Adding 0.5 aims at the middle of the average block rather than its corner.
    double tx = home.getX() + sx / n + 0.5, ty = home.getY() + sy / n + 0.5, tz = home.getZ() + sz / n + 0.5;
    // 1.62 is the standing eye height, so the aim is measured from the eyes.
    double dx = tx - view.getX(), dy = ty - (view.getY() + 1.62), dz = tz - view.getZ();
    double flat = Math.sqrt(dx * dx + dz * dz);
    // Below half a block of horizontal distance, the yaw would swing on tiny offsets.
    if (flat < 0.5) return;  // target (nearly) straight above or below the view
    // Yaw 0 faces +z. A target straight along +x (dx > 0, dz = 0) gives -90. A negative pitch
    // looks up.
    view.setYaw((float) Math.toDegrees(Math.atan2(-dx, dz)));
    view.setPitch((float) -Math.toDegrees(Math.atan2(dy, flat)));
  }

  /** Grow a box to include the build's blocks, placed and rotated at progHere's
   *  home. Returns the box unchanged if there is nothing to add. */
  private int[] unionBounds(int[] box, ProgIR.Build built) {
    if (box == null || built == null || built.blocks.isEmpty()) return box;
    Location h = progHere.home(); if (h == null) return box;
    // The box is [minX, minY, minZ, maxX, maxY, maxZ]. It is cloned so the caller's array is never
    // changed.
    int[] out = box.clone();
    for (String k : built.blocks.keySet()) {
      String[] c = k.split(",");
      // Parts after the third are ignored.
      if (c.length < 3) continue;                       // skip malformed keys
      try {
        int px = Integer.parseInt(c[0]), py = Integer.parseInt(c[1]), pz = Integer.parseInt(c[2]);
        int rot = progHere.rot();
        int wx = h.getBlockX() + ProgHere.rx(rot, px, pz), wy = h.getBlockY() + py, wz = h.getBlockZ() + ProgHere.rz(rot, px, pz);
        out[0] = Math.min(out[0], wx); out[3] = Math.max(out[3], wx);
        out[1] = Math.min(out[1], wy); out[4] = Math.max(out[4], wy);
        out[2] = Math.min(out[2], wz); out[5] = Math.max(out[5], wz);
      } catch (NumberFormatException ignore) {}
    }
    return out;
  }

  /** Intersect a box with the lot bounds of the given key. */
  private int[] clampToPlot(int[] box, String key) {
    int[] lot = street(key).lotBounds(key);
    if (box == null || lot == null) return box;
    // If the box and the lot do not overlap, some axis comes out with min above max.
    return new int[]{ Math.max(box[0], lot[0]), Math.max(box[1], lot[1]), Math.max(box[2], lot[2]),
                      Math.min(box[3], lot[3]), Math.min(box[4], lot[4]), Math.min(box[5], lot[5]) };
  }

  /**
   * The omitted flags default to false.
   */
  void startProg(ProgIR.Build built, boolean stepOnly) { startProg(built, stepOnly, false, false); }
  void startProg(ProgIR.Build built, boolean stepOnly, boolean demo) { startProg(built, stepOnly, demo, false); }
  void startProg(ProgIR.Build built, boolean stepOnly, boolean demo, boolean here) { startProg(built, stepOnly, demo, here, false); }
}
