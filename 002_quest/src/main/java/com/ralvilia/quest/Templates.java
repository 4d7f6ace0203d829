package com.ralvilia.quest;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Pure shape tables, in abstract block slots, for the structure catalog
 * (trees, buildings, street furniture, landmarks). Each shape is a plain voxel list.
 */
public final class Templates {

  /**
   * One voxel. y is up. The front (door side) is the low-z face, with z = 0 as the front wall and
   * porches at negative z. slot is an abstract palette name, and colon-separated parts add
   * material, facing and other hints. The polish comments use a trailing "t" for top-half stairs.
   */
  public record Cell(int x, int y, int z, String slot) {}

  /** Generation options. */
  public static final class Opts {
    /** Roomy/landmark variant. */
    public boolean big = false;
    /** "flat" | "pointy" roof hint. */
    public String roofStyle = "pointy";
    /** Extra height: trees, pillars, spires, tower masts. */
    public int taller = 0;
    /** Extra length: roads, bridges, walls, fences. */
    public int longer = 0;
    /** Apartment block floors. */
    public int floors = 0;
    /** Non-null adds a waving flag on the tower's mast. */
    public String flag = null;
  }

  private Templates() {}

  /** Build a structure; unknown types give an empty list. */
  public static List<Cell> get(String structure, boolean big) {
    // Convenience overloads: they fill a fresh Opts with defaults plus the given fields.
    Opts o = new Opts();
    o.big = big;
    return get(structure, o);
  }

  /** Build with a roof-style hint. */
  public static List<Cell> get(String structure, boolean big, String roofStyle) {
    Opts o = new Opts();
    o.big = big;
    o.roofStyle = roofStyle;
    return get(structure, o);
  }

  /** structure -> the palette slot that colorable swaps to "wall". */
  private static final Map<String, String> BODY_SLOT = Map.ofEntries(
      Map.entry("shop", "brickwall"), Map.entry("school", "brickwall"),
      Map.entry("hospital", "quartzwall"), Map.entry("church", "sbwall"),
      Map.entry("castle", "sbwall"), Map.entry("clock", "sbwall"),
      Map.entry("barn", "red"), Map.entry("greenhouse", "greenglass"),
      Map.entry("factory", "sbwall"), Map.entry("swing", "trunk"),
      Map.entry("mailbox", "red"));

  /** Build a structure from freeform options. */
  public static List<Cell> get(String structure, Opts o) {
    // The order matters. colorable renames the body slot to "wall" before polish, and polish
    // treats "wall" as body when it places corner trim. It also means greenhouse "greenglass" is
    // already "wall" when polish runs, so it does not become a pane.
    List<Cell> shape = shape(structure, o);
    return polish(structure, colorable(structure, shape));
  }

  /** Swap the structure's body slot to "wall". */
  private static List<Cell> colorable(String structure, List<Cell> in) {
    // Every cell carrying the body slot is renamed, not only outer walls. Examples: the hospital's
    // quartz parapet roof and door pillars, the church belfry, the barn's red gable fill and the
    // swing's trunk legs all become "wall". Types with no entry come back as the same list
    // instance.
    String body = BODY_SLOT.get(structure);
    if (body == null) return in;
    List<Cell> out = new ArrayList<>(in.size());
    for (Cell c : in) {
      out.add(c.slot().equals(body) ? new Cell(c.x(), c.y(), c.z(), "wall") : c);
    }
    return out;
  }

  private static List<Cell> shape(String structure, Opts o) {
    // A null structure throws NullPointerException at this switch. "flower" and unknown names
    // return immutable List.of lists that colorable and polish pass through unchanged, so callers
    // must not add to the result.
    return switch (structure) {
      case "house" -> house(o.big ? 7 : 5, o.big ? 4 : 3, o.big ? 7 : 5, o.roofStyle);
      case "tree" -> tree(o);
      case "flower" -> List.of(new Cell(0, 0, 0, "flower"));
      case "tower" -> tower(o);
      case "tokyotower" -> tokyoTower();
      case "kiyomizu" -> kiyomizu();
      case "colosseum" -> colosseum();
      case "liberty" -> liberty();
      case "wall" -> wall(o);
      case "fountain" -> fountain(o);
      case "road" -> road(o);
      case "fence" -> fenceLine(o);
      case "bench" -> bench();
      case "lamp" -> lamp(o);
      case "well" -> well();
      case "pond" -> pond(o);
      case "bridge" -> bridge(o);
      case "gate" -> gate();
      case "statue" -> statue();
      case "hill" -> hill(o);
      case "farm" -> farm(o);
      case "park" -> park();
      case "shop" -> shop();
      case "school" -> school();
      case "hospital" -> hospital();
      case "church" -> church(o);
      case "station" -> station();
      case "castle" -> castle(o);
      case "supermarket" -> supermarket();
      case "restaurant" -> restaurant();
      case "library" -> library();
      case "museum" -> museum();
      case "zoo" -> zoo();
      case "hotel" -> hotel();
      case "bank" -> bank();
      case "bakery" -> bakery();
      case "bookstore" -> bookstore();
      case "temple" -> temple();
      case "shrine" -> shrine();
      case "garden" -> garden();
      case "stadium" -> stadium();
      case "gym" -> gym();
      case "playground" -> playground();
      case "pool" -> pool();
      case "swing" -> swing();
      case "slide" -> slide();
      case "sandbox" -> sandbox();
      case "windmill" -> windmill();
      case "lighthouse" -> lighthouse();
      case "rainbow" -> rainbow();
      case "mailbox" -> mailbox();
      case "clock" -> clock();
      case "sign" -> sign();
      case "barn" -> barn();
      case "greenhouse" -> greenhouse();
      case "airport" -> airport();
      case "port" -> port();
      case "factory" -> factory();
      case "apartment" -> apartment(o);
      case "postoffice" -> postOffice();
      case "policestation" -> policeStation();
      case "firestation" -> fireStation();
      case "cityhall" -> cityHall();
      case "pharmacy" -> pharmacy();
      case "flowershop" -> flowerShop();
      case "gasstation" -> gasStation();
      case "busstop" -> busStop();
      case "orchard" -> orchard();
      default -> List.of();
    };
  }

  // ---------------------------------------------------------------------------
  // Composition helpers.
  // ---------------------------------------------------------------------------

  private static void addAt(List<Cell> v, List<Cell> sub, int ox, int oy, int oz) {
    // Copies sub shifted by (ox, oy, oz) into v and leaves sub unchanged.
    for (Cell cc : sub) v.add(new Cell(cc.x() + ox, cc.y() + oy, cc.z() + oz, cc.slot()));
  }

  /**
   * Types that get the street detailing. swing and mailbox have a body slot but no detailing.
   */
  private static final java.util.Set<String> POLISH =
      java.util.Set.of("house", "shop", "school", "hospital", "church", "station",
          "supermarket", "restaurant", "library", "museum", "hotel", "bank", "bakery",
          "bookstore", "temple", "shrine", "gym", "barn", "factory", "greenhouse",
          "clock", "lighthouse", "windmill");

  /**
   * Shared street detailing for the building set: glass and windows become panes, a plinth
   * ring, corner trim, an eaves overhang, a per-type signboard, a front path and an entrance
   * with lanterns or a canopy. Existing cells are never overwritten, except by the signboard.
   */
  private static List<Cell> polish(String structure, List<Cell> in) {
    // Only the building types in POLISH are detailed; everything else, and an empty shape, comes
    // back as the same list that was passed in. Otherwise the result is a new ArrayList and the
    // input list is only read. The steps run in a fixed order: panes, plinth, corner trim, eaves,
    // signboard, path, entrance. Each step places cells through put, which never overwrites, so
    // whatever is placed first keeps a coordinate. Only the signboard can displace existing cells.
    if (!POLISH.contains(structure) || in.isEmpty()) return in;
    // Bounds over all cells.
    int minX = 9999, maxX = -9999, minZ = 9999, maxZ = -9999, maxY = -9999;
    // The bounds cover every cell the shape already holds, including porches, canopies, fascias
    // and front paths. Those cells widen the footprint used by the plinth, trim, eaves, path and
    // entrance. For example, the hospital canopy at z = -1 makes minZ = -1, so the plinth ring
    // sits at z = -2 and the path starts further out.
    for (Cell c : in) {
      minX = Math.min(minX, c.x());
      maxX = Math.max(maxX, c.x());
      minZ = Math.min(minZ, c.z());
      maxZ = Math.max(maxZ, c.z());
      maxY = Math.max(maxY, c.y());
    }
    List<Cell> v = new ArrayList<>();
    java.util.Set<Long> used = new java.util.HashSet<>();
    // A shape may hold several cells at one coordinate, for example glass laid over a wall cell.
    // All of them are copied, and the key is recorded once, so no later put can cover any cell of
    // the shape.
    for (Cell c : in) {
      // Glass and windows become panes.
      String slot = switch (c.slot()) {
        case "glass" -> "pane:light";
        case "window" -> "pane";
        default -> c.slot();
      };
      v.add(new Cell(c.x(), c.y(), c.z(), slot));
      used.add(key(c.x(), c.y(), c.z()));
    }

    // This is the centre column of the widened footprint. Small house: minX = 0 and maxX = 4, so
    // cx = 2, the door column.
    int cx = (minX + maxX) / 2;
    boolean wafu = structure.equals("temple") || structure.equals("shrine");
    boolean kojo = structure.equals("factory") || structure.equals("greenhouse")
        || structure.equals("gym");
    String sign = switch (structure) {
      case "restaurant" -> "signred";
      case "bookstore" -> "signgreen";
      case "bakery" -> "signbrown";
      case "supermarket" -> "signblue";
      case "shop" -> "signorange";
      default -> null;
    };
    boolean koukyou = java.util.Set.of("school", "hospital", "library", "museum", "bank",
        "station", "clock", "hotel").contains(structure);
    // Precedence is temple or shrine first, then koukyou, then signboard types, then everything
    // else.
    String plinth = wafu ? "slab:cobble:t"
        : koukyou ? "slab:quartz:t"
        : sign != null ? "slab:smooth:t" : "slab:spruce:t";

    // Plinth ring around the footprint (footprint + 1).
    if (!kojo) {
      // The ring is at y = 0, one block outside the footprint, and is skipped for open-plan types.
      // Small house: x -1..5 and z -1..5, 24 cells. A shape cell already on the ring keeps its
      // slot.
      for (int x = minX - 1; x <= maxX + 1; x++)
        for (int z = minZ - 1; z <= maxZ + 1; z++) {
          boolean ring = x == minX - 1 || x == maxX + 1 || z == minZ - 1 || z == maxZ + 1;
          if (ring) put(v, used, x, 0, z, plinth);
        }
    }

    // Corner trim posts. wallTop is the highest cell on the four corner columns.
    int wallTop = 0;
    // wallTop is read from the original cells, so the plinth added just above never counts. It
    // starts at 0, so a shape with nothing on its corner columns gives 0. Example: a small pointy
    // house has walls up to y = 3 and its first roof ring reaches the corners at y = 4, so wallTop
    // = 4.
    for (Cell c : in) {
      if ((c.x() == minX || c.x() == maxX) && (c.z() == minZ || c.z() == maxZ)) {
        wallTop = Math.max(wallTop, c.y());
      }
    }
    // Trim is capped one below the highest cell and raised to at least 1. Small pointy house:
    // wallTop = 4 and maxY = 6, so top = 4. Shop: wallTop = 6 and maxY = 7, so top = 6. Flat
    // house: wallTop = 4 and maxY = 4, so top = 3.
    int top = Math.max(1, Math.min(wallTop, maxY - 1));
    // "wall" is in the set because colorable has already renamed each mapped body slot to "wall"
    // before polish runs.
    java.util.Set<String> body = java.util.Set.of("wall", "brickwall", "quartzwall", "sbwall");
    // Only corner cells whose slot is in the body set turn into trim. Roof, glass, whiteblock
    // posts (as on the barn) and the plinth slabs added above keep their slots.
    for (int i = 0; i < v.size(); i++) {
      Cell c = v.get(i);
      boolean corner = (c.x() == minX || c.x() == maxX) && (c.z() == minZ || c.z() == maxZ);
      if (corner && c.y() >= 1 && c.y() <= top && body.contains(c.slot())) {
        v.set(i, new Cell(c.x(), c.y(), c.z(), "trim"));
      }
    }

    // Eaves overhang: rings of top-half stairs around the footprint, one tier (two for
    // wafu), skipped for open-plan and flat-topped buildings.
    boolean flatTop = java.util.Set.of("hospital", "supermarket", "hotel", "library",
        "shop", "restaurant", "bookstore", "bakery", "museum", "factory", "greenhouse",
        "gym", "station").contains(structure);
    String eaveMat = wafu ? "stair:spruce"
        : (structure.equals("school") || structure.equals("church")) ? "stair:slate" : "stair:oak";
    int eaves = 0;
    for (Cell c : in) {
      if ((c.x() == minX || c.x() == maxX) && (c.z() == minZ || c.z() == maxZ)) {
        eaves = Math.max(eaves, c.y());
      }
    }
    // This is the same corner scan as wallTop. If the corners reach no higher than y = 1, the
    // eaves hang at the top of the shape instead.
    if (eaves <= 1) eaves = maxY; // no tall corner columns: hang the eaves at the top
    // No eaves for open-plan (kojo) or flat-topped types. Temples and shrines get two tiers, and
    // the rest get one.
    int depth = kojo || flatTop ? 0 : wafu ? 2 : 1;
    for (int d = 1; d <= depth; d++) {
      // Each further tier is one block lower and one block further out. Small pointy house: a
      // single ring at y = 4, from x -1..5 and z -1..5.
      int y = eaves - (d - 1);
      // The front and back rows span the full width including the corners. The side rows below
      // start one in from each end, so each corner gets the front or back facing.
      for (int x = minX - d; x <= maxX + d; x++) {
        put(v, used, x, y, minZ - d, eaveMat + ":s:t");
        put(v, used, x, y, maxZ + d, eaveMat + ":n:t");
      }
      for (int z = minZ - d + 1; z <= maxZ + d - 1; z++) {
        put(v, used, minX - d, y, z, eaveMat + ":e:t");
        put(v, used, maxX + d, y, z, eaveMat + ":w:t");
      }
    }

    // Signboard replaces the front wall row at wallTop.
    if (sign != null) {
      // This replaces the front wall row at height wallTop with the type's sign colour. For the
      // shop, the parapet trim sits at y = 6 on the corners, so wallTop = 6. The whole z = 0 row
      // at y = 6 becomes five "signorange" cells in place of the trim.
      int sy = wallTop, sz = 0;
      // This removes every cell in the row, whatever its x. Only the keys for minX..maxX are then
      // freed and refilled, so the board spans exactly the footprint width.
      v.removeIf(c -> c.y() == sy && c.z() == sz);
      for (int x = minX; x <= maxX; x++) {
        used.remove(key(x, sy, sz));
        put(v, used, x, sy, sz, sign);
      }
    }

    // Door path south from centre.
    String pave = wafu ? "gravel" : "path";
    // Open-plan buildings get a path as wide as the footprint. Example: for the gym, minX = 0 and
    // maxX = 10, so halfW = 5 and the path is 11 cells wide and 2 deep.
    int halfW = wafu ? 1 : kojo ? (maxX - minX) / 2
        : sign != null ? 2 : koukyou ? 2 : 1;
    int deep = wafu ? 5 : kojo ? 2 : sign != null ? 2 : koukyou ? 3 : 3;
    // At z = minZ - 1 the plinth slab is already in place, so unless the type is kojo and has no
    // plinth, the path actually starts at minZ - 2. Small house: path cells at x 1..3, z -3..-2.
    for (int z = minZ - deep; z <= minZ - 1; z++)
      for (int x = cx - halfW; x <= cx + halfW; x++) put(v, used, x, 0, z, pave);
    // A quartz stair at y = 1 sits on top of the plinth slab in front of the door, across the path
    // width.
    if (koukyou) // broad approach step up to the front door
      for (int x = cx - halfW; x <= cx + halfW; x++)
        put(v, used, x, 1, minZ - 1, "stair:quartz:n");

    // Entrance: sign and open-plan buildings keep clear; wafu get lantern posts, koukyou a
    // canopy, the rest lantern posts.
    String entrance = wafu ? "lantern"
        : kojo || sign != null ? "none"
        : java.util.Set.of("school", "hospital", "library", "museum", "bank",
          "station", "clock", "hotel").contains(structure) ? "canopy" : "lantern";
    // The "none" entrance matches no case and places nothing.
    switch (entrance) {
      case "lantern" -> {
        // Temple and shrine posts are two high. The lantern sits on top of each post, at cx ± 2 on
        // the row in front of the footprint.
        int h = wafu ? 2 : 1;
        for (int dx : new int[]{-2, 2}) {
          for (int y = 1; y <= h; y++) put(v, used, cx + dx, y, minZ - 1, "trim");
          put(v, used, cx + dx, h + 1, minZ - 1, "lantern");
        }
      }
      case "canopy" -> {
        // The canopy is at y = 3, five wide, with two-high trim posts at its ends. The set tested
        // just above equals koukyou, so every koukyou type gets the canopy.
        for (int x = cx - 2; x <= cx + 2; x++) put(v, used, x, 3, minZ - 1, "canopy");
        put(v, used, cx - 2, 1, minZ - 1, "trim");
        put(v, used, cx - 2, 2, minZ - 1, "trim");
        put(v, used, cx + 2, 1, minZ - 1, "trim");
        put(v, used, cx + 2, 2, minZ - 1, "trim");
      }
    }
    return v;
  }

  /** Add a cell to both the list and the occupancy set, never overwriting. */
  private static void put(List<Cell> v, java.util.Set<Long> used, int x, int y, int z, String slot) {
    // The first cell placed at a coordinate wins, because later puts there are dropped. Only
    // coordinates recorded in used are protected; cells added straight to v are not.
    if (used.add(key(x, y, z))) v.add(new Cell(x, y, z, slot));
  }

  /**
   * Packs a coordinate into one long for the occupancy set. Each coordinate is shifted by +512
   * into its own field: x from bit 40, y from bit 20, z from bit 0. Keys are unique only while
   * each shifted value is non-negative and fits its 20 bits, that is for coordinates in
   * -512..1048063. Example: key(0, 0, 0) = 512·2^40 + 512·2^20 + 512.
   */
  private static long key(int x, int y, int z) {
    return ((long) (x + 512) << 40) | ((long) (y + 512) << 20) | (z + 512);
  }

  // ---------------------------------------------------------------------------

  private static List<Cell> house(int w, int h, int d, String roofStyle) {
    List<Cell> v = new ArrayList<>();
    // w and h are 5 and 3, or 7 and 4 when big. cx and cz are the middle columns, so the door is
    // centred on the front wall.
    int cx = w / 2, cz = d / 2;
    for (int x = 0; x < w; x++)
      for (int z = 0; z < d; z++) v.add(new Cell(x, 0, z, "floor"));
    for (int x = 0; x < w; x++)
      for (int z = 0; z < d; z++)
        if (x == 0 || x == w - 1 || z == 0 || z == d - 1)
          for (int y = 1; y <= h; y++) v.add(new Cell(x, y, z, "wall"));
    // The door hole is cut before the windows, so none of the windows is placed at (cx, 2, 0).
    v.removeIf(b -> b.z() == 0 && b.x() == cx && (b.y() == 1 || b.y() == 2)); // door hole
    window(v, 0, 2, cz);
    window(v, w - 1, 2, cz);
    window(v, 1, 2, 0);
    window(v, w - 2, 2, 0);
    window(v, cx, 2, d - 1);

    // Any roofStyle other than exactly "flat", including null, gives the pointy roof.
    if ("flat".equals(roofStyle)) {
      for (int x = 0; x < w; x++)
        for (int z = 0; z < d; z++) v.add(new Cell(x, h + 1, z, "roof"));
    } else { // pointy rings shrink from the eaves to a ridge
      // Hollow rings step in by one and up by one until they meet. 5x5 with h = 3: a 5x5 ring at y
      // 4, a 3x3 ring at y 5 and a single cell at (2, 6, 2). The last condition keeps that single
      // top cell.
      for (int i = 0, x0 = i, x1 = w - 1 - i, z0 = i, z1 = d - 1 - i, y = h + 1 + i;
          x0 <= x1 && z0 <= z1; i++, x0++, x1--, z0++, z1--, y++) {
        for (int x = x0; x <= x1; x++)
          for (int z = z0; z <= z1; z++)
            if (x == x0 || x == x1 || z == z0 || z == z1 || (x0 == x1 && z0 == z1))
              v.add(new Cell(x, y, z, "roof"));
      }
    }
    return v;
  }

  /** Carve a window out of the wall (only replaces a "wall" cell there). */
  private static void window(List<Cell> v, int x, int y, int z) {
    // Only a "wall" cell at the spot is removed. The window is added whatever was there, so
    // calling this on a door hole or on glass still places a window.
    v.removeIf(b -> b.x() == x && b.y() == y && b.z() == z && b.slot().equals("wall"));
    v.add(new Cell(x, y, z, "window"));
  }

  private static List<Cell> tree(Opts o) {
    List<Cell> v = new ArrayList<>();
    // Small tree: c = 1, trunk y 0..2, a full 3x3 leaf layer at y 2 (over the trunk top), a 3x3
    // layer with its corners shaved at y 3, one leaf at y 4 and one at y 5.
    int cw = o.big ? 5 : 3;               // crown width
    int c = cw / 2;
    int trunk = (o.big ? 4 : 3) + o.taller;
    for (int y = 0; y < trunk; y++) v.add(new Cell(c, y, c, "trunk"));
    int top = trunk;
    leafLayer(v, c, top - 1, cw, false);
    leafLayer(v, c, top, cw, true);
    leafLayer(v, c, top + 1, Math.max(1, cw - 2), false);
    v.add(new Cell(c, top + 2, c, "leaf"));
    return v;
  }

  /**
   * The width is always 2·(size/2)+1, so an even size grows by one. With round set and size 1, the
   * only cell is shaved, which is why round is used only at the full crown width.
   */
  private static void leafLayer(List<Cell> v, int c, int y, int size, boolean round) {
    int r = size / 2;
    for (int dx = -r; dx <= r; dx++)
      for (int dz = -r; dz <= r; dz++) {
        if (round && Math.abs(dx) == r && Math.abs(dz) == r) continue; // shave corners
        v.add(new Cell(c + dx, y, c + dz, "leaf"));
      }
  }

  private static List<Cell> tower(Opts o) {
    List<Cell> v = new ArrayList<>();
    int sz = o.big ? 5 : 3;
    int c = sz / 2;
    // Walls run y 1..h-1, and the crenellation is at y = h. Taller is not clamped, so a negative
    // value shortens the tower.
    int h = (o.big ? 9 : 6) + o.taller;
    for (int x = 0; x < sz; x++)
      for (int z = 0; z < sz; z++) v.add(new Cell(x, 0, z, "leg"));
    for (int x = 0; x < sz; x++)
      for (int z = 0; z < sz; z++)
        if (x == 0 || x == sz - 1 || z == 0 || z == sz - 1)
          for (int y = 1; y < h; y++) v.add(new Cell(x, y, z, "wall"));
    v.removeIf(b -> b.z() == 0 && b.x() == c && (b.y() == 1 || b.y() == 2));
    // Window rows start at y 3 and repeat every 2 up to h - 2. Small (h = 6): y 3 only. Big (h =
    // 9): y 3, 5 and 7.
    for (int y = 3; y <= h - 2; y += 2) {
      window(v, c, y, 0);
      window(v, c, y, sz - 1);
      window(v, 0, y, c);
      window(v, sz - 1, y, c);
    }
    // Crenellations sit only on perimeter cells with x + z even, which alternates around the ring.
    for (int x = 0; x < sz; x++)
      for (int z = 0; z < sz; z++)
        if ((x == 0 || x == sz - 1 || z == 0 || z == sz - 1) && (x + z) % 2 == 0)
          v.add(new Cell(x, h, z, "wall")); // crenellation
    // flag is only tested for null here; its text is not read. The pole stands in the centre and
    // the two flag cells hang on the +x side.
    if (o.flag != null) { // a pole with a waving flag above the top crenellation
      v.add(new Cell(c, h, c, "trunk"));
      v.add(new Cell(c, h + 1, c, "trunk"));
      v.add(new Cell(c, h + 2, c, "trunk"));
      v.add(new Cell(c + 1, h + 2, c, "flag"));
      v.add(new Cell(c + 1, h + 1, c, "flag"));
    }
    return v;
  }

  private static List<Cell> wall(Opts o) {
    List<Cell> v = new ArrayList<>();
    // Wall length and height both grow with the options. The extra course at y = h stands on even
    // x only.
    int len = (o.big ? 7 : 5) + o.longer, h = (o.big ? 4 : 3) + o.taller;
    for (int x = 0; x < len; x++) {
      for (int y = 0; y < h; y++) v.add(new Cell(x, y, 0, "wall"));
      if (x % 2 == 0) v.add(new Cell(x, h, 0, "wall")); // crenellated top
    }
    return v;
  }

  private static List<Cell> fountain(Opts o) {
    List<Cell> v = new ArrayList<>();
    // This is a diamond basin. Rim cells have Manhattan distance r and are two high (y 0..1),
    // while the water fills d < r at y 1 only. r = 2 gives an 8-cell rim and 5 water cells, with
    // the pedestal at y 2..3 and the brim at y 4.
    int r = o.big ? 3 : 2;                      // basin (manhattan) radius about the centre
    int c = r, pedH = o.big ? 4 : 3, top = pedH + 1;
    for (int x = -r; x <= r; x++)
      for (int z = -r; z <= r; z++) {
        int d = Math.abs(x) + Math.abs(z);
        if (d == r) { v.add(new Cell(x + r, 0, z + r, "leg")); v.add(new Cell(x + r, 1, z + r, "leg")); }
        else if (d < r) v.add(new Cell(x + r, 1, z + r, "water"));
      }
    for (int y = 2; y <= pedH; y++) v.add(new Cell(c, y, c, "leg"));  // pedestal
    v.add(new Cell(c - 1, top, c, "leg"));                            // brim ...
    v.add(new Cell(c + 1, top, c, "leg"));
    v.add(new Cell(c, top, c, "water"));                              // ... spilling water
    return v;
  }

  private static List<Cell> road(Opts o) {
    List<Cell> v = new ArrayList<>();
    int len = (o.big ? 9 : 6) + o.longer;
    for (int x = 0; x < 3; x++)
      for (int z = 0; z < len; z++) v.add(new Cell(x, 0, z, "path"));
    return v;
  }

  private static List<Cell> fenceLine(Opts o) {
    List<Cell> v = new ArrayList<>();
    // The depth grows with longer and the width does not. The front-centre fence cell is left for
    // the gate placed below.
    int w = o.big ? 7 : 5, d = w + o.longer, cx = w / 2;
    for (int x = 0; x < w; x++)
      for (int z = 0; z < d; z++)
        if ((x == 0 || x == w - 1 || z == 0 || z == d - 1) && (z != 0 || x != cx))
          v.add(new Cell(x, 0, z, "fence"));
    v.add(new Cell(cx, 0, 0, "gate:s")); // gate facing south
    return v;
  }

  private static List<Cell> bench() {
    List<Cell> v = new ArrayList<>();
    for (int x = 0; x < 3; x++) v.add(new Cell(x, 0, 0, "stair:oak:s")); // seat
    v.add(new Cell(0, 1, 0, "fence"));   // armrests
    v.add(new Cell(2, 1, 0, "fence"));
    return v;
  }

  private static List<Cell> lamp(Opts o) {
    List<Cell> v = new ArrayList<>();
    int h = (o.big ? 5 : 3) + o.taller;
    for (int y = 0; y < h; y++) v.add(new Cell(0, y, 0, "trunk"));
    v.add(new Cell(0, h, 0, "light"));
    return v;
  }

  private static List<Cell> well() {
    List<Cell> v = new ArrayList<>();
    for (int x = 0; x < 3; x++)
      for (int z = 0; z < 3; z++) {
        if (x == 1 && z == 1) v.add(new Cell(1, 0, 1, "water"));
        else { v.add(new Cell(x, 0, z, "stone")); v.add(new Cell(x, 1, z, "stone")); }
      }
    int[][] corners = {{0, 0}, {2, 0}, {0, 2}, {2, 2}};
    for (int[] c : corners) {
      v.add(new Cell(c[0], 2, c[1], "trunk"));
      v.add(new Cell(c[0], 3, c[1], "trunk"));
    }
    for (int x = 0; x < 3; x++)
      for (int z = 0; z < 3; z++) v.add(new Cell(x, 4, z, "roof"));
    return v;
  }

  private static List<Cell> pond(Opts o) {
    List<Cell> v = new ArrayList<>();
    int r = o.big ? 3 : 2; // manhattan radius: a stone-rimmed diamond of water
    for (int x = -r; x <= r; x++)
      for (int z = -r; z <= r; z++) {
        int d = Math.abs(x) + Math.abs(z);
        if (d == r) v.add(new Cell(x + r, 0, z + r, "stone"));
        else if (d < r) v.add(new Cell(x + r, 0, z + r, "water"));
      }
    return v;
  }

  private static List<Cell> bridge(Opts o) {
    List<Cell> v = new ArrayList<>();
    int len = (o.big ? 11 : 7) + o.longer, w = 3; // ramps up, apex, ramps down
    for (int z = 0; z < len; z++) {
      // The rise climbs one per block from each end and is capped at 2. len 7 gives 0,1,2,2,2,1,0.
      // The rails sit one above the deck.
      int rise = Math.min(Math.min(z, len - 1 - z), 2);
      for (int x = 0; x < w; x++) v.add(new Cell(x, rise, z, "wood"));
      v.add(new Cell(0, rise + 1, z, "fence")); // guard rails
      v.add(new Cell(2, rise + 1, z, "fence"));
    }
    return v;
  }

  private static List<Cell> gate() {
    List<Cell> v = new ArrayList<>();
    for (int y = 0; y <= 3; y++) { v.add(new Cell(0, y, 0, "wood")); v.add(new Cell(4, y, 0, "wood")); }
    for (int x = 0; x < 5; x++) v.add(new Cell(x, 4, 0, "wood"));        // lintel
    return v;
  }

  private static List<Cell> statue() {
    List<Cell> v = new ArrayList<>();
    for (int x = 0; x < 3; x++)
      for (int z = 0; z < 3; z++) v.add(new Cell(x, 0, z, "stone"));
    v.add(new Cell(1, 1, 1, "cross"));  // a cross shape reads as a figurine at this scale
    v.add(new Cell(1, 2, 1, "cross"));
    v.add(new Cell(0, 2, 1, "cross"));
    v.add(new Cell(2, 2, 1, "cross"));
    v.add(new Cell(1, 3, 1, "cross"));
    return v;
  }

  private static List<Cell> hill(Opts o) {
    List<Cell> v = new ArrayList<>();
    int r = o.big ? 4 : 3; // tapering manhattan disc
    // Layer y has Manhattan radius r - y, ending in one cell at y = r. r = 3 gives layers of 25,
    // 13, 5 and 1 cells.
    for (int y = 0, rr = r; rr >= 0; y++, rr--)
      for (int x = -rr; x <= rr; x++)
        for (int z = -rr; z <= rr; z++)
          if (Math.abs(x) + Math.abs(z) <= rr) v.add(new Cell(x + r, y, z + r, "grass"));
    return v;
  }

  private static List<Cell> farm(Opts o) {
    List<Cell> v = new ArrayList<>();
    // Every cell is farmland at y 0. Edge cells carry fence at y 1, and inner cells carry crop.
    int s = o.big ? 7 : 5; // rows of crops inside a fence border
    for (int x = 0; x < s; x++)
      for (int z = 0; z < s; z++) {
        boolean edge = x == 0 || x == s - 1 || z == 0 || z == s - 1;
        v.add(new Cell(x, 0, z, "farmland"));
        if (edge) v.add(new Cell(x, 1, z, "fence"));
        else v.add(new Cell(x, 1, z, "crop"));
      }
    return v;
  }

  // ---------------------------------------------------------------------------
  // Town buildings, play areas and landmarks.
  // ---------------------------------------------------------------------------

  /** 5x5 grass plot with a small tree, a bench and flowers. */
  private static List<Cell> park() {
    List<Cell> v = new ArrayList<>();
    for (int x = 0; x < 5; x++)
      for (int z = 0; z < 5; z++) v.add(new Cell(x, 0, z, "grass"));
    // The default tree is offset by y = 1 so its trunk stands on the grass, with its crown over x
    // 1..3 and z 1..3.
    addAt(v, tree(new Opts()), 1, 1, 1);          // small shade tree
    addAt(v, bench(), 1, 1, 4);
    v.add(new Cell(0, 1, 0, "flower"));
    v.add(new Cell(4, 1, 0, "flower"));
    return v;
  }

  /** Apartment block: floors (1..10, default 3) stacked 3 high, with bands between floors. */
  private static List<Cell> apartment(Opts o) {
    List<Cell> v = new ArrayList<>();
    int w = o.big ? 9 : 7, d = 7, cx = w / 2;
    // floors is clamped to 1..10, and 0 or negative means 3. With 3 floors the walls reach y 9,
    // the bands sit at y 3 and 6 and the roof is at y 10.
    int floors = Math.max(1, Math.min(10, o.floors > 0 ? o.floors : 3));
    int fh = 3;
    for (int x = 0; x < w; x++)
      for (int z = 0; z < d; z++) v.add(new Cell(x, 0, z, "floor"));
    for (int f = 0; f < floors; f++) {
      int y0 = f * fh;
      for (int x = 0; x < w; x++)
        for (int z = 0; z < d; z++)
          if (x == 0 || x == w - 1 || z == 0 || z == d - 1)
            for (int y = y0 + 1; y <= y0 + fh; y++) v.add(new Cell(x, y, z, "wall"));
      for (int x = 1; x < w - 1; x += 2) { window(v, x, y0 + 2, 0); window(v, x, y0 + 2, d - 1); }
      for (int z = 2; z < d - 1; z += 2) { window(v, 0, y0 + 2, z); window(v, w - 1, y0 + 2, z); }
      // Bands sit at each floor's base y0 from the second floor up. Math.min keeps the side rows
      // inside the depth, so x beyond d - 1 lands on the back corner.
      if (f > 0) // darkroof band around the walls between floors
        for (int x = 0; x < w; x++) {
          v.add(new Cell(x, y0, 0, "darkroof"));
          v.add(new Cell(x, y0, d - 1, "darkroof"));
          v.add(new Cell(0, y0, Math.min(x, d - 1), "darkroof"));
          v.add(new Cell(w - 1, y0, Math.min(x, d - 1), "darkroof"));
        }
    }
    // The door is cut after all floors are built, so it also removes the window at (cx, 2, 0) when
    // cx is odd.
    v.removeIf(b -> b.z() == 0 && b.x() == cx && (b.y() == 1 || b.y() == 2)); // door
    for (int x = 0; x < w; x++)       // flat roof slab
      for (int z = 0; z < d; z++) v.add(new Cell(x, floors * fh + 1, z, "roof"));
    // Entrance awning over the front step.
    for (int x = cx - 1; x <= cx + 1; x++) v.add(new Cell(x, 3, -1, "canopy"));
    return v;
  }

  private static List<Cell> postOffice() {
    List<Cell> v = flatHouse(7, 5, "whiteblock");
    int cx = 3;
    for (int x = 1; x < 6; x++) v.add(new Cell(x, 4, 0, "red"));           // red band at the roofline
    v.add(new Cell(cx - 2, 1, -1, "red")); v.add(new Cell(cx - 2, 2, -1, "red")); // mailbox
    for (int x = cx - 1; x <= cx + 1; x++) v.add(new Cell(x, 4, -1, "canopy"));   // porch
    return v;
  }

  private static List<Cell> policeStation() {
    List<Cell> v = flatHouse(5, 5, "whiteblock");
    for (int x = 0; x < 5; x++) v.add(new Cell(x, 4, 0, "blue"));
    v.add(new Cell(2, 5, 2, "red"));                                        // beacon on the roof
    v.add(new Cell(2, 6, 2, "light"));
    return v;
  }

  private static List<Cell> fireStation() {
    List<Cell> v = flatHouse(9, 5, "red");
    v.removeIf(b -> b.z() == 0 && b.x() >= 2 && b.x() <= 6 && b.y() >= 1 && b.y() <= 3); // 5-wide bay
    for (int x = 2; x <= 6; x++) v.add(new Cell(x, 4, -1, "canopy"));
    v.add(new Cell(1, 5, 2, "trunk")); v.add(new Cell(1, 6, 2, "trunk"));               // pole
    v.add(new Cell(1, 7, 2, "red"));                                                    // alarm bell
    return v;
  }

  private static List<Cell> cityHall() {
    List<Cell> v = flatHouse(9, 7, "quartzwall");
    for (int x = 1; x < 8; x += 2) {                 // pillar porch out front
      v.add(new Cell(x, 1, -1, "sbwall")); v.add(new Cell(x, 2, -1, "sbwall")); v.add(new Cell(x, 3, -1, "sbwall"));
    }
    for (int x = 1; x < 8; x++) v.add(new Cell(x, 4, -1, "sbwall"));                   // pediment
    v.add(new Cell(4, 5, 3, "trunk")); v.add(new Cell(4, 6, 3, "trunk"));               // flagpole
    v.add(new Cell(4, 7, 3, "sail"));                                                   // flag
    return v;
  }

  private static List<Cell> pharmacy() {
    List<Cell> v = flatHouse(5, 5, "whiteblock");
    v.add(new Cell(2, 5, 0, "green")); v.add(new Cell(1, 5, 0, "green"));               // green cross
    v.add(new Cell(3, 5, 0, "green")); v.add(new Cell(2, 6, 0, "green")); v.add(new Cell(2, 4, 0, "green"));
    return v;
  }

  private static List<Cell> flowerShop() {
    List<Cell> v = flatHouse(5, 5, "whiteblock");
    for (int x = 0; x < 5; x++) v.add(new Cell(x, 4, 0, "green"));     // green sign band
    for (int x = 0; x < 5; x++) v.add(new Cell(x, 1, -1, "flower"));   // flower bed on the front step
    return v;
  }

  private static List<Cell> gasStation() {
    List<Cell> v = new ArrayList<>();
    int w = 9, d = 7;
    for (int x = 0; x < w; x++) for (int z = 0; z < d; z++) v.add(new Cell(x, 0, z, "path")); // forecourt
    int[][] posts = {{1, 1}, {w - 2, 1}, {1, d - 2}, {w - 2, d - 2}};
    for (int[] p : posts) for (int y = 1; y <= 4; y++) v.add(new Cell(p[0], y, p[1], "sbwall")); // canopy legs
    for (int x = 0; x < w; x++) for (int z = 0; z < d; z++) v.add(new Cell(x, 5, z, "red"));     // canopy roof
    v.add(new Cell(4, 1, 3, "whiteblock")); v.add(new Cell(4, 2, 3, "whiteblock"));               // pump
    return v;
  }

  private static List<Cell> busStop() {
    List<Cell> v = new ArrayList<>();
    for (int x = 0; x < 4; x++) v.add(new Cell(x, 0, 0, "path"));
    for (int y = 1; y <= 3; y++) { v.add(new Cell(0, y, 0, "trunk")); v.add(new Cell(3, y, 0, "trunk")); }
    for (int x = 0; x < 4; x++) v.add(new Cell(x, 4, 0, "roofglass"));
    addAt(v, bench(), 1, 0, 0);                      // bench under the shelter
    v.add(new Cell(0, 4, -1, "whiteblock"));         // route sign
    return v;
  }

  private static List<Cell> orchard() {
    List<Cell> v = new ArrayList<>();
    int w = 9, d = 7;
    for (int x = 0; x < w; x++) for (int z = 0; z < d; z++) v.add(new Cell(x, 0, z, "grass"));
    for (int x = 1; x < w; x += 3)
      for (int z = 1; z < d; z += 3) {
        for (int y = 1; y <= 3; y++) v.add(new Cell(x, y, z, "trunk"));
        for (int dx = -1; dx <= 1; dx++) for (int dz = -1; dz <= 1; dz++) v.add(new Cell(x + dx, 4, z + dz, "leaf"));
        v.add(new Cell(x, 5, z, "leaf"));
        v.add(new Cell(x + 1, 3, z, "flower"));      // blossom under the crown
      }
    return v;
  }

  /** Flat-roofed box: walls y1..3 in bodySlot, door at front centre, roof at y4. */
  private static List<Cell> flatHouse(int w, int d, String bodySlot) {
    // The door is always at x = w/2 on the front wall, with the roof at y 4 over the full
    // footprint.
    List<Cell> v = new ArrayList<>();
    int cx = w / 2;
    for (int x = 0; x < w; x++) for (int z = 0; z < d; z++) v.add(new Cell(x, 0, z, "floor"));
    for (int x = 0; x < w; x++)
      for (int z = 0; z < d; z++)
        if (x == 0 || x == w - 1 || z == 0 || z == d - 1)
          for (int y = 1; y <= 3; y++) v.add(new Cell(x, y, z, bodySlot));
    v.removeIf(b -> b.z() == 0 && b.x() == cx && (b.y() == 1 || b.y() == 2)); // door
    for (int x = 0; x < w; x++) for (int z = 0; z < d; z++) v.add(new Cell(x, 4, z, "roof"));
    return v;
  }

  /** Hollow box: slot on all four walls over y0..y1 (floor at 0 is the caller's). */
  private static void box(List<Cell> v, int w, int d, int y0, int y1, String slot) {
    // Each perimeter column is added once per y, so corners are not doubled. Interior cells are
    // never touched.
    for (int x = 0; x < w; x++)
      for (int z = 0; z < d; z++)
        if (x == 0 || x == w - 1 || z == 0 || z == d - 1)
          for (int y = y0; y <= y1; y++) v.add(new Cell(x, y, z, slot));
  }

  /** Gabled roof over a w-wide x d-deep footprint: stair rows rising to a ridge along d. */
  private static void gableRoof(List<Cell> v, int w, int d, int wallTop, char type, String gable) {
    // Rows rise one per step from both the front and the back. For an odd depth the middle row is
    // added once. Barn 7x7 with wallTop 4: rows at y 5, 6 and 7 in pairs and the ridge at z 3, y
    // 8.
    int y0 = wallTop + 1;
    int steps = (d + 1) / 2;
    String rs = (type == 's') ? "stair:slate:" : "stair:brick:";
    for (int i = 0; i < steps; i++) {
      int y = y0 + i, zN = i, zS = d - 1 - i;
      for (int x = 0; x < w; x++) {
        v.add(new Cell(x, y, zN, rs + "n"));
        if (zS != zN) v.add(new Cell(x, y, zS, rs + "s"));
      }
    }
    for (int x : new int[]{0, w - 1})                // gable walls in the wall material
      for (int z = 0; z < d; z++) {
        // The gable fill at each end stops one below the roof row over that z. Barn at z = 3:
        // gable cells y 5..7.
        int roofY = y0 + Math.min(z, d - 1 - z);
        for (int y = y0; y < roofY; y++) v.add(new Cell(x, y, z, gable));
      }
  }

  /** 5x5 brick shop, shopfront glass around a wide door, awning + flat roof. */
  private static List<Cell> shop() {
    List<Cell> v = new ArrayList<>();
    final int W = 5, D = 5, H = 4;
    for (int x = 0; x < W; x++) for (int z = 0; z < D; z++) v.add(new Cell(x, 0, z, "floor"));
    box(v, W, D, 1, H, "brickwall");
    // The door is three wide. Glass is then put back around and above it, leaving only x 2, y 1
    // open.
    v.removeIf(b -> b.z() == 0 && b.x() >= 1 && b.x() <= 3 && (b.y() == 1 || b.y() == 2)); // wide door
    for (int x = 1; x <= 3; x++) v.add(new Cell(x, 2, 0, "glass"));  // transom above the door
    v.add(new Cell(1, 1, 0, "glass")); v.add(new Cell(3, 1, 0, "glass"));   // shopfront wings
    for (int x = 0; x < W; x++) v.add(new Cell(x, 3, 0, "awning"));
    roofStyle(v, W, D, H, "shopflat", "darkroof");
    return v;
  }

  /** 7x6 school: windowed brick block, rooftop deck and a flagpole. */
  private static List<Cell> school() {
    List<Cell> v = new ArrayList<>();
    final int W = 7, D = 6, H = 5;
    int cx = W / 2;
    for (int x = 0; x < W; x++) for (int z = 0; z < D; z++) v.add(new Cell(x, 0, z, "floor"));
    box(v, W, D, 1, H, "brickwall");
    v.removeIf(b -> b.z() == 0 && b.x() == cx && (b.y() == 1 || b.y() == 2)); // door
    // Window rows are at y 2 and 4 on all four faces. On the front, the door column is skipped
    // only at y 2.
    for (int y = 2; y <= 4; y += 2) {                // window rows on front and back
      for (int x = 1; x < W - 1; x++) {
        if (x != cx || y != 2) v.add(new Cell(x, y, 0, "window"));
        v.add(new Cell(x, y, D - 1, "window"));
      }
      for (int z = 1; z < D - 1; z++) {              // and the ends
        v.add(new Cell(0, y, z, "window"));
        v.add(new Cell(W - 1, y, z, "window"));
      }
    }
    roofStyle(v, W, D, H, "rooftop", "quartzwall");
    int ridge = H + 2;                               // flagpole on the roof deck
    v.add(new Cell(1, ridge, 1, "trunk"));
    v.add(new Cell(1, ridge + 1, 1, "trunk"));
    v.add(new Cell(1, ridge + 2, 1, "trunk"));
    v.add(new Cell(2, ridge + 2, 1, "flag"));
    return v;
  }

  /** 7x6 hospital: quartz block with a glass band, entrance canopy and cross signs. */
  private static List<Cell> hospital() {
    List<Cell> v = new ArrayList<>();
    final int W = 7, D = 6, H = 4;
    int cx = W / 2;
    for (int x = 0; x < W; x++) for (int z = 0; z < D; z++) v.add(new Cell(x, 0, z, "floor"));
    box(v, W, D, 1, H, "quartzwall");
    v.removeIf(b -> b.z() == 0 && b.x() == cx && (b.y() == 1 || b.y() == 2)); // door
    // Glass is laid over the quartz wall without removing it, so both cells stay at each band
    // coordinate.
    for (int x = 1; x < W - 1; x++) {                // glass band
      if (x != cx) { v.add(new Cell(x, 2, 0, "glass")); v.add(new Cell(x, 2, D - 1, "glass")); }
    }
    for (int z = 1; z < D - 1; z++) {
      v.add(new Cell(0, 2, z, "glass"));
      v.add(new Cell(W - 1, 2, z, "glass"));
    }
    roofStyle(v, W, D, H, "parapet", "quartzwall");
    for (int x = cx - 1; x <= cx + 1; x++) v.add(new Cell(x, 3, -1, "canopy")); // entrance canopy
    v.add(new Cell(cx - 1, 1, -1, "quartzwall")); v.add(new Cell(cx - 1, 2, -1, "quartzwall"));
    v.add(new Cell(cx + 1, 1, -1, "quartzwall")); v.add(new Cell(cx + 1, 2, -1, "quartzwall"));
    v.add(new Cell(cx, 3, 0, "hsign"));              // sign over the door
    int cy = H + 2;                                  // sign on the roof
    for (int z = 1; z <= 3; z++) { v.add(new Cell(cx - 1, cy, z, "hsign")); v.add(new Cell(cx + 1, cy, z, "hsign")); }
    v.add(new Cell(cx, cy, 2, "hsign"));
    return v;
  }

  /** Church: tall nave with side windows, steep roof, front belfry with a cross. */
  private static List<Cell> church(Opts o) {
    List<Cell> v = new ArrayList<>();
    final int W = o.big ? 7 : 5, D = o.big ? 13 : 9, H = 5 + o.taller;
    int cx = W / 2;
    for (int x = 0; x < W; x++) for (int z = 0; z < D; z++) v.add(new Cell(x, 0, z, "floor"));
    box(v, W, D, 1, H, "sbwall");
    // The doors are three high. The belfry in front occupies z -3..-1 and has its own door on its
    // front face (z = -3).
    v.removeIf(b -> b.z() == 0 && b.x() == cx && b.y() >= 1 && b.y() <= 3); // grand doors
    for (int z = 2; z <= D - 3; z += 2)              // side windows
      for (int y = 2; y <= 4; y++) { v.add(new Cell(0, y, z, "glass")); v.add(new Cell(W - 1, y, z, "glass")); }
    roofStyle(v, W, D, H, "steep", "rooftile");
    // Front belfry: 3 wide, 3 deep, cross on a mast above the roof.
    int sh = 12 + o.taller;
    for (int x = cx - 1; x <= cx + 1; x++)
      for (int z = -3; z <= -1; z++)
        if (x == cx - 1 || x == cx + 1 || z == -3 || z == -1)
          for (int y = 1; y <= sh; y++) v.add(new Cell(x, y, z, "sbwall"));
    v.removeIf(b -> b.z() == -3 && b.x() == cx && (b.y() == 1 || b.y() == 2));
    // Belfry windows repeat every 3 from y 5. With sh = 12 that gives y 5, 8 and 11.
    for (int y = 5; y <= sh - 1; y += 3) {           // belfry windows
      v.add(new Cell(cx, y, -3, "glass"));
      v.add(new Cell(cx - 1, y, -2, "glass"));
      v.add(new Cell(cx + 1, y, -2, "glass"));
    }
    for (int x = cx - 1; x <= cx + 1; x++)
      for (int z = -3; z <= -1; z++) v.add(new Cell(x, sh + 1, z, "darkroof"));
    v.add(new Cell(cx, sh + 2, -2, "darkroof"));     // steeple
    v.add(new Cell(cx, sh + 3, -2, "cross"));
    v.add(new Cell(cx, sh + 4, -2, "cross"));        // cross: post + bar
    v.add(new Cell(cx - 1, sh + 4, -2, "cross"));
    v.add(new Cell(cx + 1, sh + 4, -2, "cross"));
    return v;
  }

  /** Platform shelter 6x3: corner posts, back wall, glass roof, bench + ticket desk. */
  private static List<Cell> station() {
    List<Cell> v = new ArrayList<>();
    final int w = 6, d = 3;
    for (int x = 0; x < w; x++) for (int z = 0; z < d; z++) v.add(new Cell(x, 0, z, "path"));
    int[][] posts = {{0, 0}, {w - 1, 0}, {0, d - 1}, {w - 1, d - 1}};
    for (int[] p : posts) for (int y = 1; y <= 3; y++) v.add(new Cell(p[0], y, p[1], "trunk"));
    for (int x = 1; x < w - 1; x++) for (int y = 1; y <= 3; y++) v.add(new Cell(x, y, d - 1, "wall")); // back wall
    addAt(v, bench(), 1, 1, 1);                      // bench, back to the wall
    v.add(new Cell(w / 2, 3, d - 1, "whiteblock"));  // ticket desk against the back
    for (int x = 0; x < w; x++) for (int z = 0; z < d; z++) v.add(new Cell(x, 4, z, "roofglass"));
    return v;
  }

  /** Castle: crenellated curtain wall with a gate, four corner towers and a central keep. */
  private static List<Cell> castle(Opts o) {
    List<Cell> v = new ArrayList<>();
    // s is 13 or 17. The curtain wall has crenellations on cells where x + z is even.
    final int s = o.big ? 17 : 13, h = 5 + o.taller;
    int cx = s / 2;
    for (int x = 0; x < s; x++)                      // paved courtyard
      for (int z = 0; z < s; z++) v.add(new Cell(x, 0, z, "path"));
    for (int x = 0; x < s; x++)
      for (int z = 0; z < s; z++)
        if (x == 0 || x == s - 1 || z == 0 || z == s - 1) {
          for (int y = 1; y <= h; y++) v.add(new Cell(x, y, z, "sbwall"));
          if ((x + z) % 2 == 0) v.add(new Cell(x, h + 1, z, "sbwall")); // crenellations
        }
    // Only "sbwall" is removed, so the courtyard path at y 0 stays under the gate.
    v.removeIf(b -> b.z() == 0 && b.x() >= cx - 1 && b.x() <= cx + 1 && b.y() >= 1 && b.y() <= 3
        && "sbwall".equals(b.slot())); // wide gate
    v.add(new Cell(cx - 2, 3, 0, "light")); v.add(new Cell(cx + 2, 3, 0, "light")); // lanterns flanking the gate
    // Towers start one outside the wall line, so each 3x3 tower straddles a wall corner.
    castleTower(v, -1, -1, o.taller);
    castleTower(v, s - 2, -1, o.taller);
    castleTower(v, -1, s - 2, o.taller);
    castleTower(v, s - 2, s - 2, o.taller);
    // The keep is centred: s = 13 gives cx = 6 and a keep over x and z 4..8.
    keep(v, cx - 2, cx - 2, o.taller);
    return v;
  }

  /** 3x3 corner tower at (ox,oz) with arrow slits, crenellations and a flag mast. */
  private static void castleTower(List<Cell> v, int ox, int oz, int taller) {
    int sz = 3, h = 9 + taller, c = 1;
    for (int x = 0; x < sz; x++)
      for (int z = 0; z < sz; z++) {
        if (x == 0 || x == sz - 1 || z == 0 || z == sz - 1)
          for (int y = 1; y <= h; y++) v.add(new Cell(ox + x, y, oz + z, "sbwall"));
      }
    for (int y : new int[]{3, 6}) {                  // arrow slits at the centre of each face
      castleWindow(v, ox + c, y, oz);
      castleWindow(v, ox + c, y, oz + sz - 1);
      castleWindow(v, ox, y, oz + c);
      castleWindow(v, ox + sz - 1, y, oz + c);
    }
    for (int x = 0; x < sz; x++)                     // crenellated top
      for (int z = 0; z < sz; z++)
        if ((x == 0 || x == sz - 1 || z == 0 || z == sz - 1) && (x + z) % 2 == 0)
          v.add(new Cell(ox + x, h + 1, oz + z, "sbwall"));
    for (int y = h + 1; y <= h + 3; y++) v.add(new Cell(ox + c, y, oz + c, "trunk")); // mast
    v.add(new Cell(ox + c + 1, h + 3, oz + c, "flag"));
    v.add(new Cell(ox + c + 1, h + 2, oz + c, "flag"));
  }

  /** 5x5 keep at (ox,oz): taller hall with windows, a door and a flagged mast. */
  private static void keep(List<Cell> v, int ox, int oz, int taller) {
    int sz = 5, h = 10 + taller, c = 2;
    for (int x = 0; x < sz; x++)
      for (int z = 0; z < sz; z++) v.add(new Cell(ox + x, 0, oz + z, "path"));
    for (int x = 0; x < sz; x++)
      for (int z = 0; z < sz; z++)
        if (x == 0 || x == sz - 1 || z == 0 || z == sz - 1)
          for (int y = 1; y <= h; y++) v.add(new Cell(ox + x, y, oz + z, "sbwall"));
    // The door removal is limited to this keep's front face and to "sbwall", so nothing else at
    // those coordinates is affected.
    v.removeIf(b -> b.z() == oz && b.x() == ox + c && (b.y() == 1 || b.y() == 2)
        && "sbwall".equals(b.slot()));             // keep door
    for (int y : new int[]{3, 6, 9}) {               // windows at the centre of each face
      castleWindow(v, ox + c, y, oz);
      castleWindow(v, ox + c, y, oz + sz - 1);
      castleWindow(v, ox, y, oz + c);
      castleWindow(v, ox + sz - 1, y, oz + c);
    }
    for (int x = 0; x < sz; x++)
      for (int z = 0; z < sz; z++)
        if ((x == 0 || x == sz - 1 || z == 0 || z == sz - 1) && (x + z) % 2 == 0)
          v.add(new Cell(ox + x, h + 1, oz + z, "sbwall")); // crenellations
    v.add(new Cell(ox + c, 1, oz + c, "light"));     // a light inside the keep
    for (int y = h + 1; y <= h + 4; y++) v.add(new Cell(ox + c, y, oz + c, "trunk")); // mast
    v.add(new Cell(ox + c + 1, h + 4, oz + c, "flag"));
    v.add(new Cell(ox + c + 1, h + 3, oz + c, "flag"));
    v.add(new Cell(ox + c - 1, h + 4, oz + c, "flag"));   // twin pennants
    v.add(new Cell(ox + c - 1, h + 3, oz + c, "flag"));
  }

  private static void castleWindow(List<Cell> v, int x, int y, int z) {
    // Only stone is swapped for glass. The glass is added even when the spot holds no stone.
    v.removeIf(b -> b.x() == x && b.y() == y && b.z() == z && "sbwall".equals(b.slot()));
    v.add(new Cell(x, y, z, "glass"));
  }

  /** Roof style dispatch over an already-walled box (wallTop = last wall y). */
  private static void roofStyle(List<Cell> v, int W, int D, int wallTop, String style, String mat) {
    int y0 = wallTop + 1;
    // This evaluates to W/2 for every W: W = 5 gives 2, and W = 6 gives 3.
    int cx = ((W - 1) / 2.0 == (W - 1) / 2) ? (W - 1) / 2 : W / 2; // span midpoint
    // Any style without its own case, including the "steep" and "rooftop" names passed by callers,
    // gets the steep gable.
    switch (style) {
      case "shopflat" -> { // flat roof + trim parapet, with a few rooftop fixtures
        for (int x = 0; x < W; x++) for (int z = 0; z < D; z++) v.add(new Cell(x, y0, z, mat));
        for (int x = 0; x < W; x++)
          for (int z = 0; z < D; z++)
            if (x == 0 || x == W - 1 || z == 0 || z == D - 1) v.add(new Cell(x, y0 + 1, z, "trim"));
        v.add(new Cell(1, y0 + 1, D - 2, "iron"));
        v.add(new Cell(2, y0 + 1, D - 2, "iron"));
        v.add(new Cell(W - 2, y0 + 1, D - 3, "trunk"));
        v.add(new Cell(W - 2, y0 + 2, D - 3, "quartzwall"));
        v.add(new Cell(W - 3, y0 + 1, 1, "bars"));
      }
      case "parapet" -> { // flat roof with a trim band
        for (int x = 0; x < W; x++) for (int z = 0; z < D; z++) v.add(new Cell(x, y0, z, mat));
        for (int x = 0; x < W; x++)
          for (int z = 0; z < D; z++)
            if (x == 0 || x == W - 1 || z == 0 || z == D - 1) v.add(new Cell(x, y0 + 1, z, "trim"));
      }
      case "barrel" -> { // vault: semicircular arch over W, running along D
        // Gym W = 11: r = 5, and the heights from x = 0 to 5 are 0, 3, 4, 5, 5, 5, mirrored on the
        // far side. The roof cells sit at y0 + h.
        double r = (W - 1) / 2.0;
        for (int x = 0; x < W; x++) {
          int h = (int) Math.round(Math.sqrt(Math.max(0, r * r - Math.pow(x - r, 2))));
          for (int z = 0; z < D; z++) v.add(new Cell(x, y0 + h, z, mat));
          for (int y = y0; y < y0 + h; y++) { // gable ends follow the curve
            v.add(new Cell(x, y, 0, "wall"));
            v.add(new Cell(x, y, D - 1, "wall"));
          }
        }
      }
      case "dome" -> { // hollow dome shell over W x D
        // The shell is a band about 1.1 thick at each layer. Museum dome (7x5): r = 2.5, layers
        // y0..y0+2, and the finial at y0 + 3.
        double r = Math.min(W, D) / 2.0;
        for (int y = 0; y <= (int) r; y++) {
          double rr = Math.sqrt(Math.max(0, r * r - y * y));
          for (int x = 0; x < W; x++)
            for (int z = 0; z < D; z++) {
              double d = Math.hypot(x - (W - 1) / 2.0, z - (D - 1) / 2.0);
              if (d <= rr && d > rr - 1.1) v.add(new Cell(x, y0 + y, z, mat));
            }
        }
        v.add(new Cell(cx, y0 + (int) r + 1, (D - 1) / 2, "gold")); // finial
      }
      case "cone" -> { // rings step in to a point
        // Windmill 7x5 with wallTop 0: y0 = 1, rings at y 1..3 and the tip at y 4. The caller's +7
        // offset moves these to y 8..11.
        int steps = (Math.min(W, D) + 1) / 2;
        for (int i = 0; i < steps; i++)
          for (int x = i; x < W - i; x++)
            for (int z = i; z < D - i; z++)
              if (x == i || x == W - 1 - i || z == i || z == D - 1 - i) v.add(new Cell(x, y0 + i, z, mat));
        v.add(new Cell(cx, y0 + steps, (D - 1) / 2, mat));
      }
      case "shed" -> { // single slope rising toward the back (z = 0 is the front wall)
        // The stair material is chosen from the name of mat. Roof rows rise one block every two z.
        // Even rows are stairs and odd rows are mat.
        String st = mat.contains("red") ? "stair:brick:" : mat.contains("iron") ? "stair:quartz:" : "stair:slate:";
        for (int z = 0; z < D; z++) {
          int y = y0 + z / 2;
          for (int x = 0; x < W; x++) v.add(new Cell(x, y, z, (z % 2 == 0) ? st + "n" : mat));
          for (int yy = y0; yy < y; yy++) { v.add(new Cell(0, yy, z, "wall")); v.add(new Cell(W - 1, yy, z, "wall")); }
        }
        int yTop = y0 + (D - 1) / 2;               // rear wall up to the high edge
        for (int x = 0; x < W; x++) for (int yy = y0; yy < yTop; yy++) v.add(new Cell(x, yy, D - 1, "wall"));
        for (int x = 0; x < W; x++) v.add(new Cell(x, y0 - 1, 0, mat)); // fascia up front
      }
      case "hip" -> { // rings shrink on all four sides to a square cap
        // At most 3 rings, and the last ring is filled solid. Bank 7x6: rings at y 5, 6 and 7,
        // with the top filled over x 2..4, z 2..3.
        int steps = Math.min((Math.min(W, D) + 1) / 2, 3);
        for (int i = 0; i < steps; i++)
          for (int x = i; x < W - i; x++)
            for (int z = i; z < D - i; z++)
              if (x == i || x == W - 1 - i || z == i || z == D - 1 - i || i == steps - 1)
                v.add(new Cell(x, y0 + i, z, mat));
      }
      case "irimoya" -> { // shrines/temples: shallow hip, cap, ridge and a fascia lip
        // The cap exists only when the footprint exceeds 2·steps, and the ridge only when the
        // width exceeds 2·steps + 2. A 7x7 temple gets a single cap cell and no ridge. Kiyomizu
        // (13x9) gets a 7x3 cap and a ridge over x 4..8.
        int steps = Math.min((Math.min(W, D) + 1) / 2, 3);
        for (int i = 0; i < steps; i++) {
          int y = y0 + i;
          for (int x = i; x < W - i; x++)
            for (int z = i; z < D - i; z++)
              if (x == i || x == W - 1 - i || z == i || z == D - 1 - i) v.add(new Cell(x, y, z, mat));
        }
        int ry = y0 + steps;                        // cap over the hip
        for (int x = steps; x < W - steps; x++)
          for (int z = steps; z < D - steps; z++) v.add(new Cell(x, ry, z, mat));
        for (int x = steps + 1; x < W - steps - 1; x++) v.add(new Cell(x, ry + 1, D / 2, mat));
        // The fascia lips hang one below the first roof ring and one outside the front and back
        // walls, from x -1 to x W.
        for (int x = -1; x <= W; x++) {             // fascia below the front/back eaves
          v.add(new Cell(x, y0 - 1, -1, "stair:spruce:s:t"));
          v.add(new Cell(x, y0 - 1, D, "stair:spruce:n:t"));
        }
      }
      case "saw" -> { // sawtooth: 3-wide modules rising 2/1/0 with a glass face on the tall one
        for (int x = 0; x < W; x++) {
          // Modules repeat every 3 x. k = 0 is the tall module (mat, glass, mat at y0..y0+2), k =
          // 1 sits at y0 + 1 and k = 2 at y0. The end walls are filled up to each module's top.
          int k = x % 3;
          for (int z = 0; z < D; z++) {
            if (k == 0) { v.add(new Cell(x, y0, z, mat)); v.add(new Cell(x, y0 + 1, z, "roofglass"));
              v.add(new Cell(x, y0 + 2, z, mat)); }
            else v.add(new Cell(x, y0 + (k == 1 ? 1 : 0), z, mat));
          }
          int hTop = (k == 0) ? 2 : (k == 1) ? 1 : 0;
          for (int y = y0; y < y0 + hTop; y++) { v.add(new Cell(x, y, 0, "wall")); v.add(new Cell(x, y, D - 1, "wall")); }
        }
      }
      default -> { // steep gable: rows two high meeting at the ridge
        // Rows are two high and rise 2 per step. Church (D = 9, y0 = 6): the rows meet at z = 4, y
        // 14..15.
        int steps = (D + 1) / 2;
        for (int i = 0; i < steps; i++)
          for (int x = 0; x < W; x++) {
            int y = y0 + i * 2;
            v.add(new Cell(x, y, i, mat));
            v.add(new Cell(x, y + 1, i, mat));
            if (D - 1 - i != i) {
              v.add(new Cell(x, y, D - 1 - i, mat));
              v.add(new Cell(x, y + 1, D - 1 - i, mat));
            }
          }
      }
    }
  }

  /** Wide supermarket: big shopfront windows, sign band above the roof, forecourt. */
  private static List<Cell> supermarket() {
    List<Cell> v = new ArrayList<>();
    final int W = 9, D = 5, H = 4;
    int cx = W / 2;
    for (int x = 0; x < W; x++) for (int z = 0; z < D; z++) v.add(new Cell(x, 0, z, "floor"));
    box(v, W, D, 1, H, "wall");
    for (int x = 1; x < W - 1; x++)                  // giant front windows
      for (int y = 1; y <= 3; y++) v.add(new Cell(x, y, 0, "glass"));
    // The door is cut after the glass is laid, so it clears both the glass and the wall behind it.
    v.removeIf(b -> b.z() == 0 && (b.x() == cx - 1 || b.x() == cx) && (b.y() == 1 || b.y() == 2));
    for (int z = 1; z < D - 1; z++) {                // side windows
      v.add(new Cell(0, 2, z, "glass"));
      v.add(new Cell(W - 1, 2, z, "glass"));
    }
    roofStyle(v, W, D, H, "shopflat", "whiteblock");
    for (int x = 1; x < W - 1; x++)                  // sign band above the roofline, red top
      for (int y = H + 2; y <= H + 4; y++) v.add(new Cell(x, y, 0, y == H + 4 ? "red" : "whiteblock"));
    for (int x = 0; x < W; x++)                      // forecourt
      for (int z = -2; z <= -1; z++) v.add(new Cell(x, 0, z, "path"));
    v.add(new Cell(2, 1, D - 2, "shelf"));           // shelves inside
    v.add(new Cell(W - 3, 1, D - 2, "shelf"));
    return v;
  }

  /** Restaurant: front windows, double awning, kitchen counter and tables inside. */
  private static List<Cell> restaurant() {
    List<Cell> v = new ArrayList<>();
    final int W = 7, D = 5, H = 4;
    int cx = W / 2;
    for (int x = 0; x < W; x++) for (int z = 0; z < D; z++) v.add(new Cell(x, 0, z, "floor"));
    box(v, W, D, 1, H, "wall");
    v.removeIf(b -> b.z() == 0 && b.x() == cx && (b.y() == 1 || b.y() == 2));
    for (int x = 1; x < W - 1; x++) if (x != cx) v.add(new Cell(x, 2, 0, "glass")); // front windows
    for (int z : new int[]{1, 3}) { v.add(new Cell(0, 2, z, "glass")); v.add(new Cell(W - 1, 2, z, "glass")); }
    for (int x = 0; x < W; x++) { v.add(new Cell(x, 3, 0, "awning")); v.add(new Cell(x, 3, -1, "awning")); }
    v.add(new Cell(1, 1, D - 2, "oven"));            // kitchen at the back
    for (int x = 3; x <= W - 2; x++) v.add(new Cell(x, 1, D - 2, "wood"));
    // Two tables inside and a light between them.
    v.add(new Cell(2, 1, 1, "wood")); v.add(new Cell(W - 3, 1, 1, "wood"));
    v.add(new Cell(cx, 1, 2, "light"));
    roofStyle(v, W, D, H, "shopflat", "darkroof");
    return v;
  }

  /** Library: tall hall with a stone band, tall windows, bookshelves inside, front path. */
  private static List<Cell> library() {
    List<Cell> v = new ArrayList<>();
    final int W = 7, D = 7, H = 6;
    int cx = W / 2;
    for (int x = 0; x < W; x++) for (int z = 0; z < D; z++) v.add(new Cell(x, 0, z, "floor"));
    box(v, W, D, 1, H, "wall");
    // Stone band three courses up.
    box(v, W, D, 3, 3, "stone");
    v.removeIf(b -> b.z() == 0 && b.x() == cx && (b.y() == 1 || b.y() == 2));
    for (int x : new int[]{1, 2, W - 3, W - 2})      // tall windows flanking the entrance
      for (int y = 2; y <= 5; y++) v.add(new Cell(x, y, 0, "glass"));
    for (int z : new int[]{2, 4}) { for (int y = 2; y <= 5; y++) { v.add(new Cell(0, y, z, "glass")); v.add(new Cell(W - 1, y, z, "glass")); } }
    for (int x = 1; x < W - 1; x++)                  // back bookshelf wall
      for (int y = 1; y <= 2; y++) v.add(new Cell(x, y, D - 2, "books"));
    for (int z = 2; z <= D - 3; z++) {               // side bookshelves
      for (int y = 1; y <= 2; y++) { v.add(new Cell(1, y, z, "books")); v.add(new Cell(W - 2, y, z, "books")); }
    }
    v.add(new Cell(cx, 1, D - 3, "light"));
    roofStyle(v, W, D, H, "parapet", "rooftile");
    for (int x = cx - 1; x <= cx + 1; x++)           // front path
      for (int z = -2; z <= -1; z++) v.add(new Cell(x, 0, z, "path"));
    return v;
  }

  /** Museum: wide hall with a dome, portico columns and pediment, gold exhibit inside. */
  private static List<Cell> museum() {
    List<Cell> v = new ArrayList<>();
    final int W = 9, D = 7, H = 4;
    int cx = W / 2;
    // The floor extends to z = -1 to carry the portico columns.
    for (int x = 0; x < W; x++) for (int z = -1; z < D; z++) v.add(new Cell(x, 0, z, "floor"));
    box(v, W, D, 1, H, "wall");
    v.removeIf(b -> b.z() == 0 && b.x() >= cx - 1 && b.x() <= cx + 1 && b.y() >= 1 && b.y() <= 3); // grand entrance
    for (int z : new int[]{2, 4}) {                  // side windows
      v.add(new Cell(0, 2, z, "glass")); v.add(new Cell(0, 3, z, "glass"));
      v.add(new Cell(W - 1, 2, z, "glass")); v.add(new Cell(W - 1, 3, z, "glass"));
    }
    for (int x = 0; x < W; x++) for (int z = 0; z < D; z++) v.add(new Cell(x, H + 1, z, "quartzwall"));
    // Dome on the roof slab, inset by one.
    List<Cell> dome = new ArrayList<>();
    // Passing H + 1 as wallTop puts the dome base at y 6, just above the quartz slab at y 5. The
    // finial lands at (4, 9, 3) after the inset.
    roofStyle(dome, W - 2, D - 2, H + 1, "dome", "roofcopper");
    addAt(v, dome, 1, 0, 1);
    // Portico: four columns and a pediment over the porch.
    for (int x : new int[]{1, 3, 5, 7})
      for (int y = 1; y <= H; y++) v.add(new Cell(x, y, -1, "quartzwall"));
    for (int x = 0; x < W; x++) v.add(new Cell(x, H + 1, -1, "quartzwall")); // entablature
    // Each pediment course is one higher and one narrower on each side: x 2..6, then 3..5, then 4.
    for (int i = 0; i <= 2; i++)                    // pediment, tapering up at the centre
      for (int x = 2 + i; x <= W - 3 - i; x++) v.add(new Cell(x, H + 2 + i, -1, "quartzwall"));
    for (int x = 0; x < W; x++) v.add(new Cell(x, 0, -2, "path"));      // front path
    v.add(new Cell(cx, 1, D - 2, "gold"));           // gold exhibit at the back
    return v;
  }

  /** Zoo: barred enclosure with a gate and sign, two trees, a central path and water. */
  private static List<Cell> zoo() {
    List<Cell> v = new ArrayList<>();
    final int W = 9, D = 9;
    int cx = W / 2;
    for (int x = 0; x < W; x++) for (int z = 0; z < D; z++) v.add(new Cell(x, 0, z, "floor"));
    // Barred boundary with wall posts at the corners and beside the gate.
    box(v, W, D, 1, 3, "bars");
    // Wall posts are added over the bars, so both cells stay at each post coordinate. The two
    // posts at cx - 2 and cx + 1 flank the gate.
    for (int[] p : new int[][]{{0, 0}, {W - 1, 0}, {0, D - 1}, {W - 1, D - 1}, {cx - 2, 0}, {cx + 1, 0}})
      for (int y = 1; y <= 3; y++) v.add(new Cell(p[0], y, p[1], "wall"));
    // This clears every cell, bars and posts alike, in the two gate columns from y 1 to y 3.
    v.removeIf(b -> b.z() == 0 && (b.x() == cx - 1 || b.x() == cx) && b.y() >= 1 && b.y() <= 3);
    for (int x = cx - 2; x <= cx + 1; x++) v.add(new Cell(x, 4, 0, "whiteblock"));
    // Two trees on grass mounds and a path through the middle.
    for (int[] t : new int[][]{{2, 3}, {W - 3, D - 3}}) {
      for (int dx = -1; dx <= 1; dx++) for (int dz = -1; dz <= 1; dz++) v.add(new Cell(t[0] + dx, 1, t[1] + dz, "grass"));
      for (int y = 2; y <= 3; y++) v.add(new Cell(t[0], y, t[1], "trunk"));
      for (int dx = -1; dx <= 1; dx++) for (int dz = -1; dz <= 1; dz++) v.add(new Cell(t[0] + dx, 4, t[1] + dz, "leaf"));
      v.add(new Cell(t[0], 5, t[1], "leaf"));
    }
    for (int z = 1; z < D - 1; z++) { v.add(new Cell(cx - 1, 1, z, "path")); v.add(new Cell(cx, 1, z, "path")); }
    v.add(new Cell(W - 2, 1, 1, "water")); v.add(new Cell(W - 3, 1, 1, "water")); // drinking troughs
    return v;
  }

  /** Tall hotel: window rows every two storeys, lit lobby windows and an entrance canopy. */
  private static List<Cell> hotel() {
    List<Cell> v = new ArrayList<>();
    final int W = 5, D = 5, H = 6;
    int cx = W / 2;
    for (int x = 0; x < W; x++) for (int z = 0; z < D; z++) v.add(new Cell(x, 0, z, "floor"));
    box(v, 5, 5, 1, 6, "wall");
    v.removeIf(b -> b.z() == 0 && b.x() == 2 && (b.y() == 1 || b.y() == 2));
    for (int y = 2; y <= 6; y += 2) {                // a window row every two storeys
      for (int x = 1; x < 4; x++) {
        if (y != 2 || x != 2) v.add(new Cell(x, y, 0, "window"));
        v.add(new Cell(x, y, 4, "window"));
      }
      for (int z = 1; z < 4; z++) { v.add(new Cell(0, y, z, "window")); v.add(new Cell(4, y, z, "window")); }
    }
    for (int x = 1; x <= 3; x++) v.add(new Cell(x, 3, -1, "canopy"));   // canopy over the step
    // Lit lobby windows flank the entrance.
    v.removeIf(b -> b.z() == 0 && b.y() == 2 && (b.x() == 1 || b.x() == 3));
    v.add(new Cell(1, 2, 0, "light")); v.add(new Cell(3, 2, 0, "light"));
    roofStyle(v, 5, 5, 6, "parapet", "darkroof");
    return v;
  }

  /** Bank: forward portico with quartz columns, gold facade band, hip roof. */
  private static List<Cell> bank() {
    List<Cell> v = new ArrayList<>();
    final int W = 7, D = 6, H = 4;
    int cx = W / 2;
    for (int x = 0; x < W; x++) for (int z = 0; z < D; z++) v.add(new Cell(x, 0, z, "floor"));
    // Porch floor in front of the facade.
    for (int x = 1; x < W - 1; x++) v.add(new Cell(x, 0, -1, "floor"));
    box(v, W, D, 1, 4, "wall");
    v.removeIf(b -> b.z() == 0 && b.x() == cx && (b.y() == 1 || b.y() == 2));
    for (int x : new int[]{1, W - 2})                // portico columns
      for (int y = 1; y <= 4; y++) v.add(new Cell(x, y, -1, "quartzwall"));
    for (int x = 1; x <= W - 2; x++) v.add(new Cell(x, 4, -1, "quartzwall"));   // lintel
    for (int x = 2; x <= W - 3; x++) v.add(new Cell(x, 3, 0, "gold"));          // gold facade band
    v.add(new Cell(1, 3, 0, "window")); v.add(new Cell(W - 2, 3, 0, "window"));
    v.add(new Cell(0, 3, 2, "window")); v.add(new Cell(W - 1, 3, 2, "window"));  // side windows
    roofStyle(v, W, D, H, "hip", "roofcopper");
    return v;
  }

  /** Bakery: display windows, ovens inside, awning over the step with hay bales. */
  private static List<Cell> bakery() {
    List<Cell> v = new ArrayList<>();
    final int W = 5, D = 5, H = 3;
    int cx = W / 2;
    for (int x = 0; x < W; x++) for (int z = 0; z < D; z++) v.add(new Cell(x, 0, z, "floor"));
    box(v, W, D, 1, 3, "wall");
    v.removeIf(b -> b.z() == 0 && b.x() == cx && (b.y() == 1 || b.y() == 2));
    v.add(new Cell(1, 2, 0, "glass")); v.add(new Cell(3, 2, 0, "glass")); // display windows
    v.add(new Cell(1, 1, D - 2, "oven"));            // row of ovens inside
    v.add(new Cell(2, 1, D - 2, "oven"));
    v.add(new Cell(3, 1, D - 2, "shelf"));
    for (int x = 1; x < W - 1; x++) v.add(new Cell(x, 3, -1, "awning")); // awning over the step
    v.add(new Cell(0, 3, -1, "hay")); v.add(new Cell(W - 1, 3, -1, "hay"));
    roofStyle(v, W, D, H, "shopflat", "darkroof");
    return v;
  }

  /** Bookstore: display windows, a row of shelves behind the front wall, small awning. */
  private static List<Cell> bookstore() {
    List<Cell> v = new ArrayList<>();
    final int W = 5, D = 5, H = 3;
    int cx = W / 2;
    for (int x = 0; x < W; x++) for (int z = 0; z < D; z++) v.add(new Cell(x, 0, z, "floor"));
    box(v, W, D, 1, 3, "wall");
    v.removeIf(b -> b.z() == 0 && b.x() == cx && (b.y() == 1 || b.y() == 2));
    for (int x : new int[]{1, W - 2}) {              // display windows flanking the door
      v.add(new Cell(x, 1, 0, "glass")); v.add(new Cell(x, 2, 0, "glass"));
    }
    for (int x = 0; x < W; x++) { v.add(new Cell(x, 1, 1, "books")); v.add(new Cell(x, 2, 1, "books")); } // stacked shelves
    // This removes books at the door column only. The end shelves at x 0 and 4 stay on the
    // side-wall line.
    v.removeIf(b -> b.x() == cx && b.z() == 1 && "books".equals(b.slot()));        // leave the door clear
    v.add(new Cell(cx, 3, 0, "awning"));             // little step canopy
    roofStyle(v, W, D, H, "shopflat", "roofcopper");
    return v;
  }

  /** Temple: wide door, side windows, irimoya roof, front steps and lights. */
  private static List<Cell> temple() {
    List<Cell> v = new ArrayList<>();
    final int W = 7, D = 7, H = 4;
    int cx = W / 2;
    for (int x = 0; x < W; x++) for (int z = 0; z < D; z++) v.add(new Cell(x, 0, z, "floor"));
    box(v, W, D, 1, 4, "wall");
    v.removeIf(b -> b.z() == 0 && b.x() >= cx - 1 && b.x() <= cx + 1 && (b.y() == 1 || b.y() == 2));
    for (int z = 1; z < 6; z++) { v.add(new Cell(0, 3, z, "window")); v.add(new Cell(W - 1, 3, z, "window")); }
    roofStyle(v, W, D, H, "irimoya", "rooftile");
    for (int x = cx - 1; x <= cx + 1; x++) {         // steps and path at the door
      v.add(new Cell(x, 0, -1, "stair:slate:s"));
      v.add(new Cell(x, 0, -2, "path"));
    }
    v.add(new Cell(1, 1, -1, "light")); v.add(new Cell(W - 2, 1, -1, "light")); // lights by the steps
    return v;
  }

  /** Shrine: small hall with an irimoya roof and a torii gate over the approach path. */
  private static List<Cell> shrine() {
    List<Cell> v = new ArrayList<>();
    final int W = 5, D = 5, H = 3;
    int cx = W / 2;
    for (int x = 0; x < W; x++) for (int z = 0; z < D; z++) v.add(new Cell(x, 0, z, "floor"));
    box(v, W, D, 1, 3, "wall");
    v.removeIf(b -> b.z() == 0 && b.x() == cx && (b.y() == 1 || b.y() == 2));
    v.add(new Cell(1, 2, 0, "wood")); v.add(new Cell(W - 2, 2, 0, "wood"));
    roofStyle(v, W, D, H, "irimoya", "rooftile");
    for (int z = -1; z >= -4; z--)                  // approach path
      for (int x = 1; x <= W - 2; x++) v.add(new Cell(x, 0, z, "path"));
    for (int y = 1; y <= 4; y++) { v.add(new Cell(1, y, -3, "torii")); v.add(new Cell(3, y, -3, "torii")); } // posts
    for (int x = 1; x <= 3; x++) v.add(new Cell(x, 4, -3, "torii"));   // nuki
    for (int x = 0; x <= 4; x++) v.add(new Cell(x, 5, -3, "torii"));   // kasagi
    return v;
  }

  /** Fenced garden: pond, stepping-stone path, a tree and flowers, gated at the front. */
  private static List<Cell> garden() {
    List<Cell> v = new ArrayList<>();
    final int W = 7, D = 7;
    int cx = W / 2;
    for (int x = 0; x < W; x++) for (int z = 0; z < D; z++) v.add(new Cell(x, 0, z, "grass"));
    for (int x = 1; x <= 2; x++) for (int z = 3; z <= 5; z++) v.add(new Cell(x, 0, z, "water")); // pond
    v.add(new Cell(cx, 0, 5, "water"));              // pond mouth
    for (int z = 1; z <= 5; z += 2) v.add(new Cell(cx + 1, 0, z, "path")); // stepping stones
    v.add(new Cell(cx, 0, 0, "path"));
    // Tree near the back.
    int tx = W - 2, tz = D - 3;
    for (int y = 1; y <= 2; y++) v.add(new Cell(tx, y, tz, "trunk"));
    for (int dx = -1; dx <= 1; dx++) for (int dz = -1; dz <= 1; dz++) v.add(new Cell(tx + dx, 3, tz + dz, "leaf"));
    v.add(new Cell(tx, 4, tz, "leaf"));
    v.add(new Cell(1, 1, 1, "flower")); v.add(new Cell(2, 1, 2, "flower"));
    v.add(new Cell(W - 2, 1, 1, "flower")); v.add(new Cell(1, 1, 2, "flower"));
    for (int x = 0; x < W; x++)                      // fence ring, gated at the centre south
      for (int z = 0; z < D; z++) {
        if ((x == 0 || x == W - 1 || z == 0 || z == D - 1) && !(z == 0 && x == cx))
          v.add(new Cell(x, 1, z, "fence"));
      }
    return v;
  }

  /** Stadium: walled bowl around a grass pitch, an entrance gap and lights on the wall. */
  private static List<Cell> stadium() {
    List<Cell> v = new ArrayList<>();
    final int W = 9, D = 9;
    int cx = W / 2;
    for (int x = 0; x < W; x++) for (int z = 0; z < D; z++) v.add(new Cell(x, 0, z, "floor"));
    for (int x = 2; x < W - 2; x++) for (int z = 2; z < D - 2; z++) v.add(new Cell(x, 0, z, "grass")); // pitch
    // Outer wall 3 high; an inner tier 2 high rings the bowl.
    for (int x = 0; x < W; x++)
      for (int z = 0; z < D; z++)
        if (x == 0 || x == W - 1 || z == 0 || z == D - 1)
          for (int y = 1; y <= 3; y++) v.add(new Cell(x, y, z, "wall"));
    for (int x = 1; x < W - 1; x++)
      for (int z = 1; z < D - 1; z++)
        if (x == 1 || x == W - 2 || z == 1 || z == D - 2)
          for (int y = 1; y <= 2; y++) v.add(new Cell(x, y, z, "wall"));
    // The cut covers z 0 and 1, so the gap runs through both the outer wall and the inner tier.
    v.removeIf(b -> b.z() <= 1 && b.x() >= cx - 1 && b.x() <= cx + 1 && b.y() >= 1); // entrance
    for (int x = cx - 1; x <= cx + 1; x++) v.add(new Cell(x, 0, 1, "path"));
    // Floodlights on top of the outer wall.
    v.add(new Cell(2, 4, 0, "light")); v.add(new Cell(W - 3, 4, 0, "light"));
    v.add(new Cell(0, 4, 0, "light")); v.add(new Cell(W - 1, 4, 0, "light"));
    v.add(new Cell(0, 4, D - 1, "light")); v.add(new Cell(W - 1, 4, D - 1, "light"));
    return v;
  }

  /** Gym: walled hall with a window band under a barrel roof, wide entrance. */
  private static List<Cell> gym() {
    List<Cell> v = new ArrayList<>();
    final int W = 11, D = 9, H = 6;
    int cx = W / 2;
    for (int x = 0; x < W; x++) for (int z = 0; z < D; z++) v.add(new Cell(x, 0, z, "floor"));
    box(v, W, D, 1, H, "wall");
    // The course is stripped before the band and the roof are added. Otherwise the new window
    // cells at y = H - 1 would be removed as well.
    v.removeIf(b -> b.y() == H - 1);                 // strip one course for the window band
    box(v, W, D, H - 1, H - 1, "window");
    v.removeIf(b -> b.z() == 0 && b.x() >= cx - 1 && b.x() <= cx + 1 && b.y() >= 1 && b.y() <= 3);
    roofStyle(v, W, D, H, "barrel", "roofiron");
    return v;
  }

  /** Playground: grass lot with a path loop and a sand corner, fenced, lamps at the corners. */
  private static List<Cell> playground() {
    List<Cell> v = new ArrayList<>();
    final int S = 11, m = S - 1;
    // Grass lot; a path loop forms the running track; sand fills one corner.
    for (int x = 0; x < S; x++)
      for (int z = 0; z < S; z++) {
        // The track is the ring at 2 and m - 2 = 8. Track wins over the sand corner (x, z ≥ 7)
        // where they cross.
        boolean inRing = x >= 2 && x <= m - 2 && z >= 2 && z <= m - 2;
        boolean track = inRing && (x == 2 || x == m - 2 || z == 2 || z == m - 2);
        boolean sandArea = x >= m - 3 && z >= m - 3;
        v.add(new Cell(x, 0, z, track ? "path" : (sandArea ? "sand" : "grass")));
      }
    for (int i = 0; i < S; i++) {
      v.add(new Cell(i, 1, 0, "fence")); v.add(new Cell(i, 1, m, "fence"));
      v.add(new Cell(0, 1, i, "fence")); v.add(new Cell(m, 1, i, "fence"));
    }
    // Fence cells at the corners were added twice. Only the centre-south fence cell is removed, to
    // make the gate.
    v.removeIf(b -> b.y() == 1 && b.z() == 0 && b.x() == S / 2);     // gate centre-south
    // Corner lamps.
    int[][] corners = {{0, 0}, {m, 0}, {0, m}, {m, m}};
    for (int[] c : corners) v.add(new Cell(c[0], 2, c[1], "light"));
    return v;
  }

  /** Outdoor pool: path apron, quartz rim, water basin and a diving board. */
  private static List<Cell> pool() {
    List<Cell> v = new ArrayList<>();
    final int W = 9, D = 7;
    int cx = W / 2;
    for (int x = 0; x < W; x++)
      for (int z = 0; z < D; z++) {
        boolean outer = x == 0 || x == W - 1 || z == 0 || z == D - 1;
        boolean rim = x == 1 || x == W - 2 || z == 1 || z == D - 2;
        // Outer ring is path, the next ring is quartz rim, and the rest is water. 9x7 leaves water
        // over x 2..6, z 2..4.
        v.add(new Cell(x, 0, z, outer ? "path" : (rim ? "quartzwall" : "water")));
      }
    v.add(new Cell(cx, 1, D - 1, "quartzwall")); v.add(new Cell(cx, 2, D - 1, "quartzwall")); // diving board
    v.add(new Cell(cx, 2, D - 2, "stair:oak:n"));
    return v;
  }

  /** Swing set: two legs, a crossbar, hangers and seats. */
  private static List<Cell> swing() {
    List<Cell> v = new ArrayList<>();
    for (int x = 0; x < 5; x++)
      for (int z = 0; z < 3; z++) v.add(new Cell(x, 0, z, "grass"));
    for (int y = 1; y <= 3; y++) { v.add(new Cell(0, y, 1, "trunk")); v.add(new Cell(4, y, 1, "trunk")); } // legs
    for (int x = 0; x < 5; x++) v.add(new Cell(x, 3, 1, "trunk"));    // crossbar
    v.add(new Cell(1, 2, 1, "fence")); v.add(new Cell(3, 2, 1, "fence")); // hangers
    v.add(new Cell(1, 1, 1, "wood")); v.add(new Cell(3, 1, 1, "wood"));   // seat planks
    return v;
  }

  /** Slide: stair chute and ladder up to a railed platform over a sand landing zone. */
  private static List<Cell> slide() {
    List<Cell> v = new ArrayList<>();
    for (int x = 0; x < 3; x++)
      for (int z = 0; z < 5; z++) v.add(new Cell(x, 0, z, "sand")); // landing zone
    // The chute stairs climb one per z along x = 0 from (0, 1, 0) to the platform at y 4.
    for (int i = 0; i < 4; i++) v.add(new Cell(0, i + 1, i, "stair:oak:s")); // chute, low to high
    for (int y = 1; y <= 3; y++) v.add(new Cell(1, y, 4, "trunk"));          // ladder post
    v.add(new Cell(0, 4, 4, "wood")); v.add(new Cell(1, 4, 4, "wood"));      // platform
    v.add(new Cell(0, 5, 4, "fence")); v.add(new Cell(1, 5, 4, "fence"));   // its rail
    v.add(new Cell(1, 3, 3, "stair:oak:n")); v.add(new Cell(1, 2, 2, "stair:oak:n")); // steps
    v.add(new Cell(1, 1, 1, "stair:oak:n"));
    return v;
  }

  /** Sandbox: a square sand pit rimmed by a one-block wood frame. */
  private static List<Cell> sandbox() {
    List<Cell> v = new ArrayList<>();
    final int S = 5;
    for (int x = 0; x < S; x++)
      for (int z = 0; z < S; z++) {
        boolean edge = x == 0 || x == S - 1 || z == 0 || z == S - 1;
        v.add(new Cell(x, 0, z, edge ? "wood" : "sand"));
      }
    return v;
  }

  /** Windmill: stone base, upper walls, conical cap and a four-blade sail on the front face. */
  private static List<Cell> windmill() {
    List<Cell> v = new ArrayList<>();
    final int W = 7, D = 5;
    int cx = W / 2, cy = 4;
    for (int x = 0; x < W; x++) for (int z = 0; z < D; z++) v.add(new Cell(x, 0, z, "floor"));
    box(v, W, D, 1, 5, "sbwall");                    // stone base
    box(v, W, D, 6, 7, "wall");                      // upper walls
    v.removeIf(b -> b.z() == 0 && b.x() == cx && (b.y() == 1 || b.y() == 2)); // door
    List<Cell> cap = new ArrayList<>();
    roofStyle(cap, W, D, 0, "cone", "rooftile");
    addAt(v, cap, 0, 7, 0);
    v.add(new Cell(cx, cy, -1, "sail"));              // sail hub in front of the wall
    for (int i = 1; i <= 3; i++) {
      v.add(new Cell(cx - i, cy, -1, "sail")); v.add(new Cell(cx + i, cy, -1, "sail"));
      v.add(new Cell(cx, cy - i, -1, "sail")); v.add(new Cell(cx, cy + i, -1, "sail"));
    }
    return v;
  }

  /** Lighthouse: striped tower, glass lantern room with a light, red conical cap. */
  private static List<Cell> lighthouse() {
    List<Cell> v = new ArrayList<>();
    final int W = 5, D = 5, H = 6;
    int cx = W / 2;
    for (int x = 0; x < W; x++) for (int z = 0; z < D; z++) v.add(new Cell(x, 0, z, "floor"));
    box(v, W, D, 1, H, "wall");
    // The stripes are cut before the door. The door then removes red cells at y 2 too.
    v.removeIf(b -> b.y() == 2 || b.y() == 5);       // stripe the tower red
    box(v, W, D, 2, 2, "red");
    box(v, W, D, 5, 5, "red");
    v.removeIf(b -> b.z() == 0 && b.x() == cx && (b.y() == 1 || b.y() == 2)); // door
    for (int x = 1; x <= 3; x++)                     // 3x3 glass lantern room with a light inside
      for (int z = 1; z <= 3; z++) {
        boolean edge = x == 1 || x == 3 || z == 1 || z == 3;
        v.add(new Cell(x, H + 1, z, edge ? "glass" : "light"));
      }
    List<Cell> cap = new ArrayList<>();
    // A 3x3 cone with wallTop 0 gives a ring at y 1, a single cell at y 2 and the tip at y 3.
    // After the offset these are y 8, 9 and 10 above the lantern room at y 7.
    roofStyle(cap, 3, 3, 0, "cone", "red");
    addAt(v, cap, 1, H + 1, 1);
    return v;
  }

  /** Rainbow arc: seven colour bands in a vertical half-disc. */
  private static List<Cell> rainbow() {
    List<Cell> v = new ArrayList<>();
    final int R = 6;
    String[] cols = {"rainred", "rainorange", "rainyellow", "raingreen", "rainblue", "rainindigo", "rainviolet"};
    for (int dx = -R; dx <= R; dx++)
      for (int dy = 0; dy <= R; dy++) {
        // The colour index is R - d, so the array needs R + 1 entries. d = 6 gives red on the
        // outside and d = 0 gives violet at the base centre.
        int d = (int) Math.round(Math.sqrt(dx * dx + dy * dy));
        if (d <= R) v.add(new Cell(dx + R, dy, 0, cols[R - d])); // red outermost ring, violet inside
      }
    return v;
  }

  private static List<Cell> mailbox() {
    List<Cell> v = new ArrayList<>();
    v.add(new Cell(0, 0, 0, "path"));
    v.add(new Cell(0, 1, 0, "stone"));
    v.add(new Cell(0, 2, 0, "red"));
    v.add(new Cell(0, 3, 0, "black"));       // red body, black top
    return v;
  }

  /** Clock tower: 3x3 block with a white clock face on each wall and a copper cap. */
  private static List<Cell> clock() {
    List<Cell> v = new ArrayList<>();
    final int S = 3, c = 1;
    int H = 6;
    for (int x = 0; x < 3; x++) for (int z = 0; z < 3; z++) v.add(new Cell(x, 0, z, "floor"));
    box(v, 3, 3, 1, 6, "sbwall");
    v.removeIf(b -> b.z() == 0 && b.x() == c && (b.y() == 1 || b.y() == 2)); // door
    int fy = 5;
    // The stone at the four face centres of y 5 is removed, then replaced by white faces.
    v.removeIf(b -> b.y() == fy
        && (b.x() == c && (b.z() == 0 || b.z() == 2) || b.z() == c && (b.x() == 0 || b.x() == 2)));
    v.add(new Cell(c, fy, 0, "whiteblock")); v.add(new Cell(c, fy, 2, "whiteblock"));
    v.add(new Cell(0, fy, c, "whiteblock")); v.add(new Cell(2, fy, c, "whiteblock")); // white faces
    for (int x = 0; x < 3; x++) for (int z = 0; z < 3; z++) v.add(new Cell(x, 7, z, "roofcopper"));
    v.add(new Cell(c, 8, c, "black"));          // finial
    return v;
  }

  /** Signboard: two posts carrying a 3x2 white board. */
  private static List<Cell> sign() {
    List<Cell> v = new ArrayList<>();
    for (int x = 0; x < 3; x++) v.add(new Cell(x, 0, 0, "path"));
    for (int y = 1; y <= 2; y++) { v.add(new Cell(0, y, 0, "trunk")); v.add(new Cell(2, y, 0, "trunk")); } // posts
    for (int x = 0; x < 3; x++)
      for (int y = 3; y <= 4; y++) v.add(new Cell(x, y, 0, "whiteblock")); // board
    return v;
  }

  /** Barn: red body, white corner posts and eaves band, barn door, hay inside, gable roof. */
  private static List<Cell> barn() {
    List<Cell> v = new ArrayList<>();
    final int W = 7, D = 7, H = 4;
    int cx = W / 2;
    for (int x = 0; x < W; x++) for (int z = 0; z < D; z++) v.add(new Cell(x, 0, z, "floor"));
    box(v, W, D, 1, H, "red");
    // The corner columns and the red top course are removed first, so the white posts and band
    // replace them instead of stacking on them. Only "red" is removed at y = H, so nothing else
    // there is touched.
    v.removeIf(b -> b.y() >= 1 && (b.x() == 0 || b.x() == W - 1) && (b.z() == 0 || b.z() == D - 1));
    v.removeIf(b -> b.y() == H && "red".equals(b.slot()));
    for (int y = 1; y <= H; y++) {                   // corner posts in white
      v.add(new Cell(0, y, 0, "whiteblock"));
      v.add(new Cell(W - 1, y, 0, "whiteblock"));
      v.add(new Cell(0, y, D - 1, "whiteblock"));
      v.add(new Cell(W - 1, y, D - 1, "whiteblock"));
    }
    for (int x = 0; x < W; x++)                      // white band at the eaves
      for (int z = 0; z < D; z++)
        if (x == 0 || x == W - 1 || z == 0 || z == D - 1) v.add(new Cell(x, H, z, "whiteblock"));
    v.removeIf(b -> b.z() == 0 && b.x() >= cx - 1 && b.x() <= cx + 1 && b.y() >= 1 && b.y() <= 3); // barn door
    for (int x = 1; x <= 2; x++)                     // hay stacks
      for (int z = 4; z <= 5; z++) { v.add(new Cell(x, 1, z, "hay")); v.add(new Cell(x, 2, z, "hay")); }
    gableRoof(v, W, D, H, 'b', "red");
    return v;
  }

  /** Greenhouse: green glass walls and roof, lower at the ends, crop rows inside. */
  private static List<Cell> greenhouse() {
    List<Cell> v = new ArrayList<>();
    final int W = 7, D = 7;
    int cx = W / 2;
    for (int x = 0; x < W; x++)                      // floor ring, farmland inside
      for (int z = 0; z < D; z++) {
        boolean edge = x == 0 || x == W - 1 || z == 0 || z == D - 1;
        v.add(new Cell(x, 0, z, edge ? "floor" : "farmland"));
      }
    // Glass walls with a stepped top: lower at the ends.
    for (int x = 0; x < W; x++) {
      // The end walls are 2 high and the rest 3. Every column also gets a roof strip one above its
      // wall height, over the full depth.
      int h = (x == 0 || x == W - 1) ? 2 : 3;
      for (int z = 0; z < D; z++) {
        if (x == 0 || x == W - 1 || z == 0 || z == D - 1)
          for (int y = 1; y <= h; y++) v.add(new Cell(x, y, z, "greenglass"));
        v.add(new Cell(x, h + 1, z, "greenglass")); // roof strip
      }
    }
    v.removeIf(b -> b.z() == 0 && b.x() == cx && (b.y() == 1 || b.y() == 2)); // door
    for (int x = 1; x < W - 1; x++)                  // crop rows
      for (int z = 1; z < D - 1; z++) if (z % 2 == 1) v.add(new Cell(x, 1, z, "crop"));
    return v;
  }

  /** Airport: dashed runway strip beside a small glass-banded terminal, runway lights. */
  private static List<Cell> airport() {
    List<Cell> v = new ArrayList<>();
    final int L = 11;
    for (int x = 0; x < 3; x++) for (int z = 0; z < L; z++) v.add(new Cell(x, 0, z, "black"));
    // Centre cells at even z are swapped to white. Odd z keeps black, which makes the dashes.
    v.removeIf(b -> b.x() == 1 && b.z() % 2 == 0);   // runway centre dashes
    for (int z = 0; z < L; z += 2) v.add(new Cell(1, 0, z, "whiteblock"));
    int ox = 5, oz = 3;                              // terminal origin
    final int W = 5, D = 5, H = 3;
    for (int x = 0; x < W; x++) for (int z = 0; z < D; z++) v.add(new Cell(ox + x, 0, oz + z, "floor"));
    // The terminal is built in its own list, so its door cut cannot touch the runway or floor, and
    // it is then shifted to (5, 3).
    List<Cell> t = new ArrayList<>();                // terminal walls, glass band and roof
    box(t, W, D, 1, H, "wall");
    t.removeIf(b -> b.z() == 0 && b.x() == W / 2 && (b.y() == 1 || b.y() == 2));
    for (int x = 1; x < W - 1; x++) {
      if (x != W / 2) t.add(new Cell(x, 2, 0, "glass"));
      t.add(new Cell(x, 2, D - 1, "glass"));
    }
    for (int z = 1; z < D - 1; z++) { t.add(new Cell(0, 2, z, "glass")); t.add(new Cell(W - 1, 2, z, "glass")); }
    for (int x = 0; x < W; x++)
      for (int z = 0; z < D; z++) t.add(new Cell(x, H + 1, z, "roof"));
    addAt(v, t, ox, 0, oz);
    v.add(new Cell(ox - 1, 0, 0, "light"));          // runway end lights
    v.add(new Cell(ox - 1, 0, L - 1, "light"));
    return v;
  }

  /** Port: stone quay, wooden pier out over the water with mooring posts, iron crane. */
  private static List<Cell> port() {
    List<Cell> v = new ArrayList<>();
    final int W = 9, D = 9;
    for (int x = 0; x < W; x++)
      for (int z = 0; z < D; z++) v.add(new Cell(x, 0, z, z < 2 ? "stone" : "water"));
    for (int x = 0; x < W; x++) v.add(new Cell(x, 1, 1, "stone")); // quay wall
    v.removeIf(b -> b.y() == 1 && b.z() == 1 && (b.x() == 4 || b.x() == 5));          // gap onto the pier
    for (int x = 4; x <= 5; x++)                     // wooden pier
      for (int z = 2; z < D; z++) v.add(new Cell(x, 1, z, "wood"));
    for (int z = 2; z < D; z += 3) { v.add(new Cell(3, 1, z, "fence")); v.add(new Cell(6, 1, z, "fence")); } // mooring posts
    // Crane: upright, beam and hanging hook.
    for (int y = 1; y <= 4; y++) v.add(new Cell(1, y, 0, "iron"));
    for (int z = 1; z <= 3; z++) v.add(new Cell(1, 4, z, "iron"));
    v.add(new Cell(1, 3, 3, "iron"));
    return v;
  }

  /** Factory: iron-banded hall with an iron door, sawtooth roof and two chimneys. */
  private static List<Cell> factory() {
    List<Cell> v = new ArrayList<>();
    final int W = 9, D = 7, H = 4;
    int cx = W / 2;
    for (int x = 0; x < W; x++) for (int z = 0; z < D; z++) v.add(new Cell(x, 0, z, "floor"));
    box(v, W, D, 1, H, "sbwall");
    for (int x = 0; x < W; x++)                      // iron band along the bottom course
      for (int z = 0; z < D; z++)
        if (x == 0 || x == W - 1 || z == 0 || z == D - 1) v.add(new Cell(x, 1, z, "iron"));
    // The iron band is added before the stone at y 1 is removed, so it takes that course. The door
    // cut after that clears iron and stone alike.
    v.removeIf(b -> b.y() == 1 && "sbwall".equals(b.slot()));
    v.removeIf(b -> b.z() == 0 && b.x() >= cx - 1 && b.x() <= cx + 1 && b.y() >= 1 && b.y() <= 3);
    for (int x = cx - 1; x <= cx + 1; x++) for (int y = 1; y <= 3; y++) v.add(new Cell(x, y, 0, "iron"));
    v.removeIf(b -> b.y() == 3 && b.z() == 0 && (b.x() == 1 || b.x() == W - 2));
    v.add(new Cell(1, 3, 0, "window")); v.add(new Cell(W - 2, 3, 0, "window"));
    roofStyle(v, W, D, H, "saw", "roofiron");
    for (int x : new int[]{2, W - 3})                // two chimneys
      for (int y = H + 4; y <= H + 6; y++) v.add(new Cell(x, y, 3, "stone"));
    return v;
  }

  /** Tokyo Tower: four red legs tapering into a column, white decks, iron antenna. */
  private static List<Cell> tokyoTower() {
    List<Cell> v = new ArrayList<>();
    final int W = 13, c = W / 2, legTop = 15;
    for (int x = 0; x < W; x++) for (int z = 0; z < W; z++) v.add(new Cell(x, 0, z, "path"));
    int[][] corner = {{-1, -1}, {1, -1}, {-1, 1}, {1, 1}};
    int prev = 5;
    for (int y = 1; y <= legTop; y++) {
      // The legs step inward with height. y 1 has offset 5, y 2..5 offset 4, y 6..9 offset 3, y
      // 10..13 offset 2 and y 14..15 offset 1.
      int off = Math.max(1, 5 - (4 * y + legTop / 2) / legTop); // legs lean inward with height
      for (int[] d : corner) {
        v.add(new Cell(c + d[0] * off, y, c + d[1] * off, "red"));
        // When the offset changes, the previous offset is also filled at this height, so each leaf
        // of the leg stays connected.
        if (off != prev) v.add(new Cell(c + d[0] * prev, y, c + d[1] * prev, "red")); // bridge the step
      }
      // Bracing goes at y 5 (offset 4) and y 10 (offset 2). At y 15 the offset is 1, so bracing is
      // skipped.
      if (y % 5 == 0 && off > 1)                     // cross bracing every five blocks
        for (int[] d : corner) {
          v.add(new Cell(c + d[0] * off, y, c, "bars"));
          v.add(new Cell(c, y, c + d[1] * off, "bars"));
        }
      prev = off;
    }
    ring(v, c, legTop + 1, 3, "whiteblock");         // main deck
    ring(v, c, legTop + 2, 3, "whiteblock");
    for (int[] d : corner) v.add(new Cell(c + d[0] * 3, legTop + 2, c + d[1] * 3, "light"));
    for (int y = legTop + 3; y <= legTop + 12; y++) { // upper column
      for (int[] d : corner) v.add(new Cell(c + d[0], y, c + d[1], "red"));
      if (y % 3 == 0)
        for (int[] d : corner) v.add(new Cell(c + d[0], y, c, "bars"));
    }
    ring(v, c, legTop + 13, 2, "whiteblock");        // upper deck
    for (int y = legTop + 14; y <= legTop + 20; y++) v.add(new Cell(c, y, c, "iron")); // antenna
    v.add(new Cell(c, legTop + 21, c, "light"));
    return v;
  }

  /** Square ring of radius r around (c, c) at height y. */
  private static void ring(List<Cell> v, int c, int y, int r, String slot) {
    for (int x = c - r; x <= c + r; x++)
      for (int z = c - r; z <= c + r; z++)
        if (x == c - r || x == c + r || z == c - r || z == c + r) v.add(new Cell(x, y, z, slot));
  }

  /** Filled square of radius r around (c, c) at height y. */
  private static void deck(List<Cell> v, int c, int y, int r, String slot) {
    for (int x = c - r; x <= c + r; x++)
      for (int z = c - r; z <= c + r; z++) v.add(new Cell(x, y, z, slot));
  }

  /** Kiyomizu-style hall on a timber stage: pillar grid tied by beams, railed deck, irimoya roof. */
  private static List<Cell> kiyomizu() {
    List<Cell> v = new ArrayList<>();
    final int W = 13, D = 9, deck = 11;
    // Stage in front (z < 0): pillar grid, tie beams every four blocks, railed deck.
    for (int x = 0; x < W; x += 2)
      for (int z = -9; z <= -1; z += 2)
        for (int y = 0; y < deck; y++) v.add(new Cell(x, y, z, "trunk"));
    // Tie beams are at y 4 and 8. They run along x on odd z rows and along z on even x columns.
    for (int y = 4; y < deck; y += 4) {
      for (int x = 0; x < W; x++)
        for (int z = -9; z <= -1; z += 2) v.add(new Cell(x, y, z, "wood"));
      for (int z = -9; z <= -1; z++)
        for (int x = 0; x < W; x += 2) v.add(new Cell(x, y, z, "wood"));
    }
    for (int x = 0; x < W; x++)
      for (int z = -9; z <= -1; z++) v.add(new Cell(x, deck, z, "floor"));
    for (int x = 0; x < W; x++) v.add(new Cell(x, deck + 1, -9, "fence"));
    for (int z = -9; z <= -1; z++) { v.add(new Cell(0, deck + 1, z, "fence")); v.add(new Cell(W - 1, deck + 1, z, "fence")); }
    // Hall on its own pillar grid behind the stage.
    for (int x = 0; x < W; x += 2)
      for (int z = 0; z < D; z += 2)
        for (int y = 0; y < deck; y++) v.add(new Cell(x, y, z, "trunk"));
    for (int y = 4; y < deck; y += 4)
      for (int x = 0; x < W; x++)
        for (int z = 0; z < D; z += 2) v.add(new Cell(x, y, z, "wood"));
    for (int x = 0; x < W; x++)
      for (int z = 0; z < D; z++) v.add(new Cell(x, deck, z, "floor"));
    int wallTop = deck + 5;
    for (int y = deck + 1; y <= wallTop; y++)
      for (int x = 0; x < W; x++)
        for (int z = 0; z < D; z++) {
          // Window cells land only where x % 4 == 2. The side walls at x = 0 and 12 never match,
          // so only the back wall gets windows, at x 2, 6 and 10.
          boolean edge = x == 0 || x == W - 1 || z == D - 1;
          if (z == 0) {                              // open front: pillars only
            if (x % 3 == 0) v.add(new Cell(x, y, z, "trunk"));
          } else if (edge) v.add(new Cell(x, y, z, y == deck + 3 && x % 4 == 2 ? "window" : "wood"));
        }
    roofStyle(v, W, D, wallTop, "irimoya", "darkroof");
    return v;
  }

  /** Colosseum in sandstone: sunken stepped arena inside a tiered arcade shell with a
   *  ruined segment. Outer radius R, footprint 2R+1. */
  private static List<Cell> colosseum() {
    List<Cell> v = new ArrayList<>();
    final int R = 10, W = 2 * R + 1, c = R, inner = R - 2, tierH = 5, tiers = 3;
    final int arches = 16;
    for (int x = 0; x < W; x++)
      for (int z = 0; z < W; z++) {
        double dx = x - c, dz = z - c;
        double d = Math.hypot(dx, dz);
        if (d <= inner) { // arena floor; steps climb toward the shell
          // Arena columns are solid from y 0 up to step. d < 3 gives 0, 3..5 gives 1, 5..7 gives 2
          // and 7..8 gives 3.
          int step = d < 3 ? 0 : (int) ((d - 3) / 2) + 1;
          for (int y = 0; y <= step; y++) v.add(new Cell(x, y, z, "sandcut"));
          continue;
        }
        if (d > R) continue;
        // atan2 is shifted and scaled to 0..1. The ruined arc, 0.55..0.82, is about a quarter of
        // the ring and stands one tier high (y 0..5).
        double ang = (Math.atan2(dz, dx) + Math.PI) / (2 * Math.PI); // 0..1 around
        boolean ruined = ang > 0.55 && ang < 0.82;  // broken-down segment
        int top = ruined ? tierH : tiers * tierH;
        double k = ang * arches;
        double frac = k - Math.floor(k);            // position inside this bay, 0..1
        for (int y = 0; y <= top; y++) {
          int inTier = y % tierH;
          double half = inTier <= tierH - 3 ? 0.22 : 0.14; // arch narrows near its top
          // Arches open in tier rows 1..3. They are narrower in the top row (0.14 rather than 0.22
          // of the bay), so row 0 of each tier is always solid.
          boolean opening = inTier >= 1 && inTier <= tierH - 2 && Math.abs(frac - 0.5) < half;
          if (opening) continue;
          // Two-tone rhythm: cut stone on every tier band, sandstone elsewhere.
          v.add(new Cell(x, y, z, inTier == 0 ? "sandcut" : "sandstone"));
        }
      }
    return v;
  }

  /** Statue of Liberty: hollow pedestal, copper robed body, head with a gold crown,
   *  raised torch arm and a tablet on the other side. */
  private static List<Cell> liberty() {
    List<Cell> v = new ArrayList<>();
    // c = 4. The pedestal is hollow over y 1..3, x and z 1..7, with a solid base at y 0 and a
    // quartz slab at y 4. The figure starts at y 5.
    final int W = 9, c = W / 2, b = 5; // b = base of the figure
    for (int y = 0; y <= 3; y++)
      for (int x = 1; x < W - 1; x++)
        for (int z = 1; z < W - 1; z++) {
          boolean star = y == 0 || (x == 1 || x == W - 2 || z == 1 || z == W - 2);
          if (star) v.add(new Cell(x, y, z, "sbwall"));
        }
    for (int x = 2; x <= W - 3; x++)
      for (int z = 2; z <= W - 3; z++) v.add(new Cell(x, 4, z, "quartzwall"));
    for (int y = b; y <= b + 4; y++) {
      // Robe radius 2 for y 5..7, then 1 for y 8..9. The body runs y 10..17, the neck is at 18,
      // the head at 19..20 and the crown at 21. The torch rises at x 7 to a cup at y 27 and a
      // flame at y 28.
      int r = y <= b + 2 ? 2 : 1; // wider robe at the bottom
      for (int x = c - r; x <= c + r; x++)
        for (int z = c - r; z <= c + r; z++) v.add(new Cell(x, y, z, "copper"));
    }
    int shoulder = b + 12;           // solid body up to the shoulders
    for (int y = b + 5; y <= shoulder; y++)
      for (int x = c - 1; x <= c + 1; x++)
        for (int z = c - 1; z <= c + 1; z++) v.add(new Cell(x, y, z, "copper"));
    v.add(new Cell(c, shoulder + 1, c, "copper")); // neck
    for (int y = shoulder + 2; y <= shoulder + 3; y++)
      for (int x = c - 1; x <= c + 1; x++)
        for (int z = c - 1; z <= c + 1; z++) v.add(new Cell(x, y, z, "copper"));
    int cy = shoulder + 4;           // crown layer
    for (int[] d : new int[][]{{0, 0}, {-1, 0}, {1, 0}, {0, -1}, {0, 1}})
      v.add(new Cell(c + d[0], cy, c + d[1], "copper"));
    for (int[] d : new int[][]{{-2, 0}, {2, 0}, {0, -2}, {0, 2}, {-1, -1}, {1, -1}, {1, 1}})
      v.add(new Cell(c + d[0], cy, c + d[1], "gold")); // crown spikes
    // Raised arm with the torch.
    for (int x = c + 2; x <= c + 3; x++) v.add(new Cell(x, shoulder, c, "copper"));
    for (int y = shoulder + 1; y <= cy + 5; y++) v.add(new Cell(c + 3, y, c, "copper"));
    v.add(new Cell(c + 3, cy + 6, c, "gold"));                  // torch cup
    v.add(new Cell(c + 3, cy + 7, c, "light"));                 // flame
    // Other arm holds the tablet.
    v.add(new Cell(c - 2, shoulder - 1, c, "copper"));
    for (int k = 0; k < 4; k++) v.add(new Cell(c - 3, shoulder - 3 + k, c, "quartzwall"));
    return v;
  }
}
