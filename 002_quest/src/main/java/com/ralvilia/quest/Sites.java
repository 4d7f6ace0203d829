package com.ralvilia.quest;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.bukkit.Location;
import org.bukkit.World;

/**
 * 各サイトの 置き場所の ずらし（スポーンからの x, z）と、固定の 世界での 置き場所。
 */
final class Sites {
    /** サイト間の 間隔。 */
    static final int RING = 1024;
    /** 1サイトぶんの 探す窓の 幅。 */
    static final int WINDOW = 384;
    /** 窓の 西北端を 置き基準から 戻す 量。 */
    static final int BACK = RING / 4;
    /** サイトごとの 置き場所の ずらし（スポーンからの x, z）。 */
    private static final Map<String, int[]> CELL = Map.of(
        "en",      new int[] { 0,      -RING  },
        "prog",    new int[] { RING,   0      },
        "progframe",new int[] { RING,  0      },
        "math",    new int[] { 0,      RING   },
        "mathcoord",new int[] { 0,     RING   },
        "rika",    new int[] { -RING,  0      },
        "rikashop", new int[] { -RING,  0  },
        "farm",    new int[] { -RING,  0  },
        "factory", new int[] { -RING,  0  },
        "shakai",  new int[] { RING,   -RING  }
    );

    private Sites() {}

    /** 固定の 世界での サイトの 元座標（x, y, z）。 */
    private static final Map<String, int[]> FIXED = Map.of(
        "en",      new int[] { -928,   70,      -880  },
        "prog",    new int[] { 1056,   74,      1200  },
        "math",    new int[] { -192,   69, -976  },
        "shakai",  new int[] { 1120,   88,      -192  },
        "farm",    new int[] { -1084,  72,      -32  },
        "factory", new int[] { -1288,  69,      -16  },
        "rikashop", new int[] { -1104,  66,      -128   }
    );
    /** 固定の 世界で CELL の代わりに 使う ずらし。 */
    private static final Map<String, int[]> FIXED_CELL = Map.of(
        "en",      new int[] { -RING,  -RING      },
        "prog",    new int[] { RING, RING      },
        "progframe",new int[] { RING, RING      },
        "math",    new int[] { 0,  -RING      },
        "mathcoord",new int[] { 0,-RING      },
        "shakai",  new int[] { RING,0  }
    );

    static final long FIXED_SEED = 20261001L;   // 固定の 世界の 種
    static final int FIXED_SPAWN_X = -32, FIXED_SPAWN_Z = 48; // 固定の 世界の スポーン
    /** いまの 世界が 固定の 世界か。 */
    static volatile boolean fixedWorld;

    /** 判定＝オーバーワールド＋固定の 種＋固定の スポーン が そろうか。 */
    static boolean isFixedWorld(World w) {
        // A world counts as fixed only when it is the overworld and the seed and spawn x and z all
        // match; spawn y is not checked.
        if (w == null || w.getEnvironment() != World.Environment.NORMAL || w.getSeed() != FIXED_SEED) return false;
        Location sp = w.getSpawnLocation();
        return sp.getBlockX() == FIXED_SPAWN_X && sp.getBlockZ() == FIXED_SPAWN_Z;
    }

    /** 固定の 世界での 元座標（固定の 世界でない・なければ null）。 */
    static int[] fixedCorner(String site) {
        // Null when not in the fixed world, or when the site has no fixed corner.
        return site == null || !fixedWorld ? null : FIXED.get(site);
    }

    /** サイトの ずらしを返す（未知・null は null）。固定の 世界では FIXED_CELL を 優先する。 */
    static int[] offset(String site) {
        if (site == null) return null;
        // Sites missing from FIXED_CELL fall back to CELL even in the fixed world. The arrays
        // returned are the tables' own arrays, not copies.
        if (fixedWorld && FIXED_CELL.containsKey(site)) return FIXED_CELL.get(site);
        return CELL.get(site);
    }

    /** ずらしが 決まっている サイトか。 */
    static boolean fixed(String siteName) { return offset(siteName) != null; }

    /**
     * Order follows CELL's Map.of iteration, which is unspecified. Every key is listed, including
     * sites that share an offset. CELL already holds ten pairs, the most one Map.of call accepts.
     */
    static List<String> all() { return new ArrayList<>(CELL.keySet()); }
}
