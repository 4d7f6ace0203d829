package com.ralvilia.quest;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;

/**
 * Shape knowledge: a block list converted to the compact {@code pts3} zone format the client
 * draws from.
 */
final class ProgShape {
  private ProgShape() {}

  /** pts3 ground-plan JSON for a task's model build, or {@code null}. */
  static String json(ProgQuests.Task t) {
    // Free tasks carry no shape.
    if (t == null || t.isFree()) return null;
    // a cross-section is wanted when the answer or any of its functions places air
    boolean cut = ProgIR.placesAir(t.answer());
    if (!cut) for (var fl : t.funcs().values()) if (ProgIR.placesAir(fl)) { cut = true; break; }
    String j = json(t.build(), cut);
    // Splices the coordinate fields into the shape object by dropping its closing brace and adding
    // a new one, so json(Build, boolean) must keep ending with '}'.
    if (j != null && usesCoords(t)) j = j.substring(0, j.length() - 1) + coords3(t) + "}";
    return j;
  }

  /** Which commands take a target block, as the names of their coordinate args. */
  static final Map<String, String[][]> COORD_ARGS = Map.of(
      "placeAt", new String[][]{{"x", "y", "z"}},
      "fill",    new String[][]{{"x1", "y1", "z1"}, {"x2", "y2", "z2"}},
      "line",    new String[][]{{"x1", "y1", "z1"}, {"x2", "y2", "z2"}},
      "sphere",  new String[][]{{"x", "y", "z"}},
      "cylinder",new String[][]{{"x", "y", "z"}},
      "circle",  new String[][]{{"x", "y", "z"}},
      "teleportTo", new String[][]{{"x", "y", "z"}},
      "printText", new String[][]{{"x", "y", "z"}});

  /** Answer + function bodies, including nested if/loop bodies. */
  private static List<ProgIR.Cmd> allCmds(ProgQuests.Task t) {
    List<ProgIR.Cmd> out = new ArrayList<>();
    List<List<ProgIR.Cmd>> todo = new ArrayList<>();
    todo.add(t.answer());
    todo.addAll(t.funcs().values());
    while (!todo.isEmpty()) {
      // Breadth-first, so top-level answer and function commands come out before the nested bodies
      // they contain.
      for (ProgIR.Cmd c : todo.remove(0)) {
        out.add(c);
        if (!c.body().isEmpty()) todo.add(c.body());
        if (!c.elseBody().isEmpty()) todo.add(c.elseBody());
      }
    }
    return out;
  }

  /** Whether the task places by external coordinates. */
  static boolean usesCoords(ProgQuests.Task t) {
    for (ProgIR.Cmd c : allCmds(t)) if (COORD_ARGS.containsKey(c.op())) return true;
    return false;
  }

  /** Absolute-grid ground truth: answer structure plus every coordinate the model names, as
   *  {@code "pts3":{material:[[x,y,z]...]}} and {@code "tags":[[x,y,z]...]}. */
  private static String coords3(ProgQuests.Task t) {
    ProgIR.Build b = t.build();
    Map<String, String> m = new LinkedHashMap<>();
    for (var e : b.blocks.entrySet()) m.put(e.getKey(), e.getValue());
    LinkedHashSet<String> tags = new LinkedHashSet<>();
    for (ProgIR.Cmd c : allCmds(t)) {
      // Commands not listed in COORD_ARGS yield no tag.
      for (String[] k : COORD_ARGS.getOrDefault(c.op(), new String[0][])) {
        // Only literal numeric arguments become tags, and a command whose coordinates are not all
        // numbers adds none. Fractions truncate toward zero, so 2.7 becomes 2.
        if (c.a.get(k[0]) instanceof Number x && c.a.get(k[1]) instanceof Number y
            && c.a.get(k[2]) instanceof Number z)
          tags.add("[" + x.intValue() + "," + y.intValue() + "," + z.intValue() + "]");
      }
    }
    // Tags are de-duplicated and keep first-seen order.
    return ",\"pts3\":" + byMaterial(m) + ",\"tags\":[" + String.join(",", tags) + "]";
  }

  /** A build to the compact shape JSON (top view, one vertical face, and optionally a
   *  cross-section through the median depth). */
  static String json(ProgIR.Build b, boolean wantCut) {
    if (b == null || b.blocks.isEmpty()) return null;
    int minX = Integer.MAX_VALUE, maxX = Integer.MIN_VALUE, minZ = Integer.MAX_VALUE, maxZ = Integer.MIN_VALUE;
    for (String k : b.blocks.keySet()) {
      String[] p = k.split(",");
      // Keys with fewer than three parts are skipped rather than failing.
      if (p.length < 3) continue;
      try {
        int x = Integer.parseInt(p[0]), z = Integer.parseInt(p[2]);
        minX = Math.min(minX, x); maxX = Math.max(maxX, x);
        minZ = Math.min(minZ, z); maxZ = Math.max(maxZ, z);
      } catch (NumberFormatException ignored) {}
    }
    // No key parsed into coordinates, so there is nothing to draw.
    if (minX > maxX) return null;
    // view along the longer horizontal axis
    boolean front = (maxX - minX) >= (maxZ - minZ);
    Map<String, Integer> topY = new LinkedHashMap<>();
    Map<String, Integer> vertNear = new LinkedHashMap<>();   // deepest block per (lateral,y)
    Map<String, String> topMat = new LinkedHashMap<>(), vertMat = new LinkedHashMap<>();
    // the depths the structure occupies, to place the cross-section at the median one
    TreeSet<Integer> depths = new TreeSet<>();
    for (var e : b.blocks.entrySet()) {
      String[] p = e.getKey().split(",");
      if (p.length < 3) continue;
      int x, y, z;
      try {
        x = Integer.parseInt(p[0]); y = Integer.parseInt(p[1]); z = Integer.parseInt(p[2]);
      } catch (NumberFormatException ex) { continue; }
      String kt = x + "," + z;
      // Keeps the highest block per (x, z) column. An equal y keeps the earlier block.
      if (!topY.containsKey(kt) || topY.get(kt) < y) { topY.put(kt, y); topMat.put(kt, e.getValue()); }
      String kv = (front ? x : z) + "," + y;
      int near = front ? z : x;
      // Per (lateral, y) cell this keeps the block with the largest depth coordinate. On equal
      // depth the first one stays.
      if (!vertNear.containsKey(kv) || vertNear.get(kv) < near) { vertNear.put(kv, near); vertMat.put(kv, e.getValue()); }
      depths.add(near);
    }
    StringBuilder sb = new StringBuilder("{\"top\":").append(byMaterial(topMat))
        .append(",\"vert\":").append(byMaterial(vertMat)).append(",\"axis\":\"").append(front ? "x" : "z").append('"');
    if (wantCut && !depths.isEmpty()) {
      List<Integer> ds = new ArrayList<>(depths);
      // For an even count this picks the upper median: depths {1,2,5,9} give index 2, so the cut
      // lies at depth 5. It is always a depth some block occupies.
      int mid = ds.get(ds.size() / 2);   // median depth
      Map<String, String> cutMat = new LinkedHashMap<>();
      for (var e : b.blocks.entrySet()) {
        String[] p = e.getKey().split(",");
        if (p.length < 3) continue;
        try {
          int x = Integer.parseInt(p[0]), y = Integer.parseInt(p[1]), z = Integer.parseInt(p[2]);
          if ((front ? z : x) != mid) continue;
          int lat = front ? x : z;
          cutMat.put(lat + "," + y, e.getValue());
        } catch (NumberFormatException ignored) {}
      }
      if (!cutMat.isEmpty()) sb.append(",\"cut\":").append(byMaterial(cutMat)).append(",\"cutAt\":").append(mid);
    }
    return sb.append('}').toString();
  }

  /** {@code {material:[[a,b], ...]}}, materials in first-seen order. */
  private static String byMaterial(Map<String, String> pts) {
    Map<String, StringBuilder> by = new LinkedHashMap<>();
    for (var e : pts.entrySet()) {
      StringBuilder v = by.computeIfAbsent(e.getValue(), k -> new StringBuilder());
      if (v.length() > 0) v.append(',');
      v.append('[').append(e.getKey()).append(']');
    }
    StringBuilder sb = new StringBuilder("{");
    for (var e : by.entrySet()) {
      // A length above 1 means an entry already follows the opening brace.
      if (sb.length() > 1) sb.append(',');
      sb.append('"').append(e.getKey()).append("\":[").append(e.getValue()).append(']');
    }
    return sb.append('}').toString();
  }
}
