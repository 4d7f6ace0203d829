/*
 * Builds preview data for a task's finished result from its ProgIR.Build, without placing anything
 * in the world. json picks the board form (nav) when the build leaves blocks unchanged from the
 * baseline and spawns no mobs, and the 3D form (iso) otherwise. Both forms render block maps
 * through byMaterial, which groups coordinates under their material name.
 */
package com.ralvilia.quest;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * "完成図" の データを ワールドに置かずに 組み立てる。
 * ブロックが変わらない課題は 盤面（nav）、それ以外は 立体（iso）の JSON にまとめる。
 */
public final class ProgPic {

    private ProgPic() {}

    /** 完成図の JSON。無料お題・ランダムお題・組み立てられないお題には図がないので null。 */
    public static String json(ProgQuests.Task t) {
        if (t == null || t.isFree()) return null;
        ProgIR.Build b;
        try {
            // A task whose build throws a RuntimeException gets no preview, rather than the error
            // reaching the caller.
            b = t.build();
        } catch (RuntimeException e) {
            return null; // 組み立てられないお題は図なし
        }
        if (b.random) return null;
        // For example, a walking-only task whose blocks equal its baseline and that spawns nothing
        // is drawn as a board with a goal and walls.
        boolean flat = b.blocks.equals(b.baseline) && b.spawns.isEmpty();
        return flat ? nav(b) : iso(b);
    }

    /** 盤面の JSON: ゴール・ロボットの向き・壁。手がかりがなければ null。 */
    static String nav(ProgIR.Build b) {
        // Goal at 0,0,0, facing 0,-1 and no baseline blocks together leave nothing to draw; any
        // one of them differing is enough to produce a board.
        if (b.ex == 0 && b.ey == 0 && b.ez == 0 && b.fx == 0 && b.fz == -1 && b.baseline.isEmpty()) {
            return null; // 図にできる手がかりがない
        }
        // Example output: {"kind":"nav","goal":[2,0,3],"face":[0,-1],"walls":{"STONE":[[1,0,0]]}}.
        return "{\"kind\":\"nav\",\"goal\":[" + b.ex + "," + b.ey + "," + b.ez + "],"
                + "\"face\":[" + b.fx + "," + b.fz + "],\"walls\":" + byMaterial(b.baseline) + "}";
    }

    /** 立体の JSON: もとの地形・置いたブロック（材料ごと）と モブ。 */
    static String iso(ProgIR.Build b) {
        StringBuilder mobs = new StringBuilder("[");
        for (ProgIR.Spawn s : b.spawns) {
            if (mobs.length() > 1) mobs.append(',');
            // Each mob becomes [x,y,z,"name"] inside the "mobs" array.
            mobs.append('[').append(s.x()).append(',').append(s.y()).append(',').append(s.z())
                    .append(",\"").append(s.mob()).append("\"]");
        }
        return "{\"kind\":\"iso\",\"base\":" + byMaterial(b.baseline)
                + ",\"blocks\":" + byMaterial(b.blocks) + ",\"mobs\":" + mobs.append(']') + "}";
    }

    /** "x,y,z"→材料 を 材料→[[x,y,z],...] にまとめる。 */
    private static String byMaterial(Map<String, String> blocks) {
        // LinkedHashMap keeps materials in the order they are first met; keys are copied raw into
        // brackets, so {"1,0,2":"STONE","3,0,2":"STONE"} becomes {"STONE":[[1,0,2],[3,0,2]]}.
        Map<String, StringBuilder> by = new LinkedHashMap<>();
        for (var e : blocks.entrySet()) {
            StringBuilder sb = by.computeIfAbsent(e.getValue(), k -> new StringBuilder());
            if (sb.length() > 0) sb.append(',');
            sb.append('[').append(e.getKey()).append(']');
        }
        StringBuilder out = new StringBuilder("{");
        for (var e : by.entrySet()) {
            if (out.length() > 1) out.append(',');
            out.append('"').append(e.getKey()).append("\":[").append(e.getValue()).append(']');
        }
        return out.append('}').toString();
    }
}
