package com.ralvilia.quest;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.block.BlockState;
import org.bukkit.block.data.BlockData;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;

/**
 * The player's collection of named block structures. Saved works are persisted to a file and a
 * saved work can be placed into the world ahead of the player.
 */
final class ProgWorks {

  private final QuestPlugin plugin;
  private final File file;

  /** A saved build: its blocks (key "x,y,z") plus any mobs it carries. */
  record Work(String name, Map<String, String> blocks, List<ProgIR.Spawn> mobs) {
    Work(String name, Map<String, String> blocks) { this(name, blocks, List.of()); }
  }

  private final List<Work> works = new ArrayList<>();

  ProgWorks(QuestPlugin plugin, File file) {
    this.plugin = plugin;
    this.file = file;
    load();
    loadUndo();
  }

  /**
   * Returns the live list, and changes made through it are not saved.
   */
  List<Work> all() { return works; }

  // ──── undo: restore the ground a place-in-world overwrote ─────────────────────────
  private String undoWorld;
  private Map<String, String> undoBefore;   // "x,y,z" → the block that was there (describe format)
  /** Full BlockStates we overwrote (restores block metadata the describe string alone loses).
   *  Best-effort: null on a fresh restart. */
  private Map<String, BlockState> undoStates;

  boolean canUndo() { return undoBefore != null && !undoBefore.isEmpty(); }

  void add(String name, Map<String, String> blocks) { add(name, blocks, List.of()); }

  void add(String name, Map<String, String> blocks, List<ProgIR.Spawn> mobs) {
    // Blocks and mobs are copied so later changes by the caller don't reach the saved work. A
    // blank name gets a default, and every add is saved at once.
    works.add(new Work(name.isBlank() ? "なまえなし" : name.trim(), new LinkedHashMap<>(blocks), List.copyOf(mobs)));
    save();
  }

  void remove(int i) {
    // Out-of-range indexes are ignored.
    if (i >= 0 && i < works.size()) { works.remove(i); save(); }
  }

  /** Place work {@code i} ahead of {@code p}; returns the centre of its footprint at the base
   *  level, or null. */
  Location place(int i, Player p) {
    if (i < 0 || i >= works.size() || p == null) return null;
    Map<String, String> blocks = works.get(i).blocks();
    if (blocks.isEmpty()) return null;
    int[] o = originFor(blocks, p);
    World w = p.getWorld();
    int ox = o[0], oy = o[1], oz = o[2],
        minX = o[3], maxX = o[4], minZ = o[5], maxZ = o[6];

    // snapshot the ground before overwriting it (persisted so undo survives a restart)
    undoWorld = w.getName();
    // This snapshot replaces the previous one, so only the last place can be undone. It must be
    // taken before any block is written.
    undoBefore = new LinkedHashMap<>();
    undoStates = new LinkedHashMap<>();
    for (var e : blocks.entrySet()) {
      int[] c = cell(e.getKey());
      int x = ox + c[0], y = oy + c[1], z = oz + c[2];
      Block b0 = w.getBlockAt(x, y, z);
      undoBefore.put(x + "," + y + "," + z, ProgFrame.describe(b0));
      // Air cells get no BlockState, so undo restores them from the describe string.
      if (b0.getType() != Material.AIR) {
        undoStates.put(x + "," + y + "," + z, b0.getState());
      }
    }
    // pass 1 places the blocks without physics; heads are collected and placed as agents
    List<int[]> heads = new ArrayList<>();
    List<BlockData> headData = new ArrayList<>();
    for (var e : blocks.entrySet()) {
      int[] c = cell(e.getKey());
      BlockData bd = ProgRun.blockData(e.getValue());
      Material m = bd != null ? bd.getMaterial() : ProgRun.material(e.getValue());
      if (m == null) continue;
      // Heads are held back and placed only after every other block is in.
      if (Agent.HEADS.contains(m)) { heads.add(c); headData.add(bd != null ? bd : m.createBlockData()); }
      else if (bd != null) w.getBlockAt(ox + c[0], oy + c[1], oz + c[2]).setBlockData(bd, false);
      else w.getBlockAt(ox + c[0], oy + c[1], oz + c[2]).setType(m, false);
    }
    List<Entity> golems = new ArrayList<>();
    for (int j = 0; j < heads.size(); j++) {
      int[] c = heads.get(j);
      Entity g = Agent.placeHead(w, ox + c[0], oy + c[1], oz + c[2], headData.get(j));
      if (g != null) { g.addScoreboardTag("progworkmob"); golems.add(g); }
    }
    // link every placed block with the finished neighbourhood, then refresh the connectives'
    // shapes with physics
    for (String k : blocks.keySet()) {
      int[] c = cell(k);
      Agent.link(w, ox + c[0], oy + c[1], oz + c[2]);
    }
    for (String k : blocks.keySet()) {
      int[] c = cell(k); Block b = w.getBlockAt(ox + c[0], oy + c[1], oz + c[2]);
      // Re-applying the same data with physics makes connecting blocks recompute their shape.
      if (Agent.CONNECTS.contains(b.getType())) b.setBlockData(b.getBlockData(), true);
    }
    // register the work's mobs so undo can remove them
    undoMobs = new ArrayList<>(golems);
    for (ProgIR.Spawn s : works.get(i).mobs()) {
      Entity e = Agent.spawnWorkMob(w, ox + s.x(), oy + s.y(), oz + s.z(), s.mob());
      if (e != null) undoMobs.add(e);
    }
    saveUndo();
    // This is the footprint centre in the build's frame plus the origin: minX 0 and maxX 5 give ox
    // + 2.5.
    return new Location(w, ox + (minX + maxX) / 2.0, oy, oz + (minZ + maxZ) / 2.0);
  }

  // undoMobs: the work's mobs from the last place, despawned on undo.
  private List<Entity> undoMobs;

  /** Restore whatever was overwritten by the last place. True if something was undone. */
  boolean undo() {
    if (!canUndo()) return false;
    World w = plugin.getServer().getWorld(undoWorld);
    // If the world is not loaded, nothing is restored and the snapshot is kept for a later try.
    if (w == null) return false;
    for (var e : undoBefore.entrySet()) {
      int[] c = cell(e.getKey());
      try {
        BlockState st = undoStates == null ? null : undoStates.get(e.getKey());
        if (st != null) {
          // Forces the saved type back, without physics.
          st.update(true, false);            // full state restore
          continue;
        }
        // otherwise fall back to the describe() string
        BlockData bd = ProgRun.blockData(e.getValue());
        if (bd != null) w.getBlockAt(c[0], c[1], c[2]).setBlockData(bd, false);
        else { Material m = ProgRun.material(e.getValue()); if (m != null) w.getBlockAt(c[0], c[1], c[2]).setType(m, false); }
      } catch (RuntimeException ignored) {}
    }
    // despawn the work's placed mobs too
    if (undoMobs != null) {
      // Mobs already dead or removed are skipped.
      for (Entity g : undoMobs) if (g.isValid()) g.remove();
      undoMobs = null;
    }
    // Clearing and then saving deletes the undo file, so the same place cannot be undone twice.
    undoBefore = null;
    undoStates = null;
    saveUndo();
    return true;
  }

  /** Persist the last-place snapshot so undo survives a server restart. */
  private void saveUndo() {
    try {
      File f = undoFile();
      // No snapshot means no file. A stale file would bring back an old undo after a restart.
      if (undoBefore == null || undoBefore.isEmpty()) { f.delete(); return; }
      if (!plugin.getDataFolder().exists()) plugin.getDataFolder().mkdirs();
      // The format is the world, a tab, "x,y,z=block" entries joined by ';', a tab, then mob UUIDs
      // joined by ';'.
      StringBuilder sb = new StringBuilder(undoWorld == null ? "" : undoWorld).append('\t');
      boolean first = true;
      for (var e : undoBefore.entrySet()) {
        if (!first) sb.append(';');
        sb.append(e.getKey()).append('=').append(e.getValue());
        first = false;
      }
      sb.append('\t');
      // mob UUIDs in the third field so their despawn survives a restart
      first = true;
      if (undoMobs != null) for (Entity e : undoMobs) {
        if (!first) sb.append(';'); sb.append(e.getUniqueId()); first = false;
      }
      Files.writeString(f.toPath(), sb.toString());
    } catch (Exception e) { plugin.getLogger().warning("could not save work undo: " + e); }
  }

  private void loadUndo() {
    try {
      File f = undoFile();
      if (!f.exists()) return;
      // The -1 limit keeps trailing empty fields, so an empty mob field still yields three parts.
      String[] c = Files.readString(f.toPath()).split("\t", -1);
      if (c.length < 2 || c[1].isBlank()) return;
      undoWorld = c[0].isEmpty() ? null : c[0];
      undoBefore = new LinkedHashMap<>();
      for (String cellS : c[1].split(";")) {
        int eq = cellS.indexOf('=');
        // Splits at the first '=', so the block value may itself contain '='. Entries without a
        // key are dropped.
        if (eq > 0) undoBefore.put(cellS.substring(0, eq), cellS.substring(eq + 1));
      }
      // undoStates isn't serialised → best-effort describe-restore after restart.
      // mob UUIDs (third field) so undo can despawn the work's mobs after a restart too
      if (c.length >= 3 && !c[2].isBlank()) {
        undoMobs = new ArrayList<>();
        for (String id : c[2].split(";")) {
          // Only entities the server currently has loaded are found, and the others are not
          // despawned by undo. A malformed UUID throws and ends loading with the cells kept.
          Entity e = plugin.getServer().getEntity(UUID.fromString(id.trim()));
          if (e != null) undoMobs.add(e);
        }
      }
    } catch (Exception e) { plugin.getLogger().warning("could not load work undo: " + e); }
  }

  private File undoFile() { return plugin.dataFile("progworks-undo.dat"); }

  private static final int GAP = 3;

  /**
   * Where to put the build's origin: its footprint centred {@link #GAP} blocks plus half its size
   * ahead of {@code p} at the player's level. Returns
   * {@code {originX, originY, originZ, minX, maxX, minZ, maxZ}} (the last four: the footprint's
   * bounds in the build's relative frame).
   */
  private static int[] originFor(Map<String, String> blocks, Player p) {
    int minX = Integer.MAX_VALUE, maxX = Integer.MIN_VALUE, minY = Integer.MAX_VALUE,
        minZ = Integer.MAX_VALUE, maxZ = Integer.MIN_VALUE;
    for (String k : blocks.keySet()) { int[] c = cell(k);
      minX = Math.min(minX, c[0]); maxX = Math.max(maxX, c[0]); minY = Math.min(minY, c[1]);
      minZ = Math.min(minZ, c[2]); maxZ = Math.max(maxZ, c[2]); }
    BlockFace f = p.getFacing();
    Location b = p.getLocation().getBlock().getLocation();
    int halfX = (maxX - minX + 1) / 2, halfZ = (maxZ - minZ + 1) / 2;
    // Centres the footprint GAP plus half its size ahead along the facing axis, and on the player
    // across it. Facing east with x 0..4, halfX is 2 and ox = bx + 5 - 2 = bx + 3, so the build
    // spans bx+3..bx+7 with its centre 5 blocks ahead.
    int ox = b.getBlockX() + f.getModX() * (GAP + halfX) - (minX + maxX) / 2;
    int oz = b.getBlockZ() + f.getModZ() * (GAP + halfZ) - (minZ + maxZ) / 2;
    // Puts the lowest layer at the player's block level.
    int oy = b.getBlockY() - minY;
    return new int[]{ox, oy, oz, minX, maxX, minZ, maxZ};
  }

  /** How many of work {@code i}'s cells would land on non-air blocks in loaded chunks if placed
   *  at {@code p}'s spot. */
  int overlap(int i, Player p) {
    if (i < 0 || i >= works.size() || p == null) return 0;
    Map<String, String> blocks = works.get(i).blocks();
    if (blocks.isEmpty()) return 0;
    int[] o = originFor(blocks, p);
    World w = p.getWorld();
    int n = 0;
    for (String k : blocks.keySet()) {
      int[] c = cell(k);
      int x = o[0] + c[0], y = o[1] + c[1], z = o[2] + c[2];
      // Cells outside the height range or in unloaded chunks are not counted, so the check never
      // loads chunks. x >> 4 is the chunk coordinate and floors negatives, so -1 gives chunk -1.
      if (y < w.getMinHeight() || y >= w.getMaxHeight() || !w.isChunkLoaded(x >> 4, z >> 4)) continue;
      if (w.getBlockAt(x, y, z).getType() != Material.AIR) n++;
    }
    return n;
  }

  private static int[] cell(String k) {
    String[] p = k.split(",");
    // Throws on a key without three integer parts.
    return new int[]{Integer.parseInt(p[0]), Integer.parseInt(p[1]), Integer.parseInt(p[2])};
  }

  /** Compact JSON for the client: [{i, name, blocks}]. */
  String json() {
    StringBuilder sb = new StringBuilder("[");
    for (int i = 0; i < works.size(); i++) {
      if (i > 0) sb.append(',');
      sb.append("{\"i\":").append(i).append(",\"name\":\"")
        .append(works.get(i).name().replace("\\", "\\\\").replace("\"", "\\\"")).append("\",\"blocks\":")
        .append(works.get(i).blocks().size()).append('}');
    }
    return sb.append(']').toString();
  }

  private void save() {
    try {
      if (!plugin.getDataFolder().exists()) plugin.getDataFolder().mkdirs();
      StringBuilder sb = new StringBuilder();
      for (Work v : works) {
        // A tab in the name would shift the fields on load.
        sb.append(v.name().replace("\t", " ")).append('\t');
        boolean first = true;
        for (var e : v.blocks().entrySet()) {
          if (!first) sb.append(';');
          sb.append(e.getKey()).append('=').append(e.getValue());
          first = false;
        }
        sb.append('\t');
        // mobs, serialised alongside the blocks
        first = true;
        for (ProgIR.Spawn s : v.mobs()) {
          if (!first) sb.append(';');
          sb.append(s.x()).append(',').append(s.y()).append(',').append(s.z()).append('=').append(s.mob());
          first = false;
        }
        sb.append('\n');
      }
      Files.writeString(file.toPath(), sb.toString());
    } catch (Exception e) { plugin.getLogger().warning("could not save programming works: " + e); }
  }

  private void load() {
    try {
      if (!file.exists()) return;
      // An exception stops loading and keeps the works read so far.
      works.clear();
      for (String line : Files.readString(file.toPath()).split("\n")) {
        String[] c = line.split("\t", -1);
        // Lines without a block field or with an empty name are skipped.
        if (c.length < 2 || c[0].isEmpty()) continue;
        Map<String, String> m = new LinkedHashMap<>();
        for (String cell : c[1].split(";")) {
          int eq = cell.indexOf('=');
          if (eq > 0) m.put(cell.substring(0, eq), cell.substring(eq + 1));
        }
        // optional third field: the mobs
        List<ProgIR.Spawn> mobs = new ArrayList<>();
        if (c.length >= 3 && !c[2].isBlank())
          for (String cell : c[2].split(";")) {
            // Splits at the last '=' since the mob part follows the "x,y,z" key.
            int eq = cell.lastIndexOf('=');
            if (eq > 0) { int[] p = cell(cell.substring(0, eq));
              mobs.add(new ProgIR.Spawn(p[0], p[1], p[2], cell.substring(eq + 1))); }
          }
        works.add(new Work(c[0], m, mobs));
      }
    } catch (Exception e) { plugin.getLogger().warning("could not load programming works: " + e); }
  }
}
