package com.ralvilia.quest;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.bukkit.Material;
import org.bukkit.Tag;
import org.bukkit.block.Block;
import org.bukkit.block.data.type.Leaves;

/**
 * まほうの オノ: fells a whole naturally grown tree, on the TOOLS undo ledger.
 * A tree is the logs joined to the broken one (diagonals too) and the leaves within reach of them.
 * It is natural when its leaves grew (not placed, so not persistent) and none of them were placed.
 */
final class MagicAxe {
    private MagicAxe() {}

    /** 512 blocks at most in one fell. */
    static final int MAX = 512;
    /** Leaves further than this from the trunk belong to no tree (vanilla leaves decay past 6). */
    private static final int LEAF_REACH = 6;

    /** The blocks of one tree, the broken log first. */
    record Fell(List<Block> blocks, boolean notNatural, boolean tooBig) {}

    /** The tree the broken block belongs to, or null when the block is not a log. */
    static Fell collect(Block start) {
        if (!Tag.LOGS.isTagged(start.getType())) return null;
        List<Block> out = new ArrayList<>();
        Map<String, Integer> seen = new HashMap<>();   // "x,y,z" → steps from the nearest log
        ArrayDeque<Block> todo = new ArrayDeque<>();
        seen.put(key(start), 0);
        todo.add(start);
        boolean grown = false, placed = false;
        while (!todo.isEmpty()) {
            Block b = todo.poll();
            out.add(b);
            if (out.size() > MAX) return new Fell(out, false, true);
            boolean log = Tag.LOGS.isTagged(b.getType());
            if (b.getBlockData() instanceof Leaves l) { if (l.isPersistent()) placed = true; else grown = true; }
            int d = seen.get(key(b));
            for (int dx = -1; dx <= 1; dx++)
                for (int dy = -1; dy <= 1; dy++)
                    for (int dz = -1; dz <= 1; dz++) {
                        // Logs join on any side or corner; leaves spread face to face, up to LEAF_REACH.
                        boolean face = Math.abs(dx) + Math.abs(dy) + Math.abs(dz) == 1;
                        Block n = b.getRelative(dx, dy, dz);
                        if (seen.containsKey(key(n))) continue;
                        boolean nLog = log && Tag.LOGS.isTagged(n.getType());
                        boolean nLeaf = face && d < LEAF_REACH && Tag.LEAVES.isTagged(n.getType());
                        if (!nLog && !nLeaf) continue;
                        seen.put(key(n), nLog ? 0 : d + 1);
                        todo.add(n);
                    }
        }
        return new Fell(out, !grown || placed, false);
    }

    private static String key(Block b) { return b.getX() + "," + b.getY() + "," + b.getZ(); }

    /** Notes every block on the TOOLS ledger as one step, then clears all but the broken log (the
     *  break itself takes that one). */
    static void apply(Fell f) {
        List<Block> bs = f.blocks();
        MagicUndo.TOOLS.start(bs.get(0).getWorld(), "mahouaxe");
        for (Block b : bs) MagicUndo.TOOLS.note(b);
        for (Block b : bs.subList(1, bs.size())) b.setType(Material.AIR, false);
    }
}
