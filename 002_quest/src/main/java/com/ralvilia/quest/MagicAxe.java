/*
 * Finds every block of the tree that a broken log belongs to, and clears it in one undoable step.
 * collect walks outward from the broken log, first through touching logs and then through leaves,
 * and judges from the leaves' persistence whether the tree grew on its own. apply records the
 * whole result on the TOOLS ledger before removing it; apply does not look at notNatural or tooBig
 * itself.
 */
package com.ralvilia.quest;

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
    private static final int MAX = 512;
    /** Leaves further than this from the trunk belong to no tree (vanilla leaves decay past 6). */
    private static final int LEAF_REACH = 6;

    /** The blocks of one tree, the broken log first. */
    record Fell(List<Block> blocks, boolean notNatural, boolean tooBig) {}

    /** The tree the broken block belongs to, or null when the block is not a log. */
    static Fell collect(Block start) {
        if (!Tag.LOGS.isTagged(start.getType())) return null;
        List<Block> out = new ArrayList<>();
        // Positions are keyed by coordinates only: every neighbour comes from getRelative on the
        // same world, so the world need not be part of the key.
        Map<String, Integer> seen = new HashMap<>();   // "x,y,z" → steps from the nearest log
        seen.put(key(start), 0);
        out.add(start);
        // First the logs, joined on any side or corner; then the leaves, face to face outwards from
        // all of them at once, so each leaf counts its steps from its nearest log.
        for (boolean logs : new boolean[]{true, false})
            for (int i = 0; i < out.size(); i++) {
                // Checked before each expansion, so the list may already hold more than 512 blocks
                // (up to 26 added by the last block) when the partial tree is returned with tooBig
                // set.
                if (out.size() > MAX) return new Fell(out, false, true);
                Block b = out.get(i);
                int d = seen.get(key(b));
                // A leaf six steps out is kept but not expanded, so no leaf lies further than six
                // face steps from a log.
                if (!logs && d >= LEAF_REACH) continue;
                for (int dx = -1; dx <= 1; dx++)
                    for (int dy = -1; dy <= 1; dy++)
                        for (int dz = -1; dz <= 1; dz++) {
                            boolean face = Math.abs(dx) + Math.abs(dy) + Math.abs(dz) == 1;
                            if (!logs && !face) continue;
                            Block n = b.getRelative(dx, dy, dz);
                            if (seen.containsKey(key(n))
                                    || !(logs ? Tag.LOGS : Tag.LEAVES).isTagged(n.getType())) continue;
                            seen.put(key(n), logs ? 0 : d + 1);
                            out.add(n);
                        }
            }
        boolean grown = false, placed = false;
        for (Block b : out)
            if (b.getBlockData() instanceof Leaves l) { if (l.isPersistent()) placed = true; else grown = true; }
        // Example: a bare log column has no leaves, so grown stays false and notNatural is true; a
        // single persistent leaf anywhere also makes it true.
        return new Fell(out, !grown || placed, false);
    }

    private static String key(Block b) { return b.getX() + "," + b.getY() + "," + b.getZ(); }

    /** Notes every block on the TOOLS ledger as one step, then clears all but the broken log (the
     *  break itself takes that one). */
    static void apply(Fell f) {
        List<Block> bs = f.blocks();
        MagicUndo.TOOLS.start(bs.get(0).getWorld(), "mahouaxe");
        for (Block b : bs) MagicUndo.TOOLS.note(b);
        // The broken log is noted but left standing here. Passing false to setType skips physics
        // updates for the cleared blocks.
        for (Block b : bs.subList(1, bs.size())) b.setType(Material.AIR, false);
    }
}
