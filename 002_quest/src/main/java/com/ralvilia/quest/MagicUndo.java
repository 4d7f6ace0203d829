/*
 * Keeps one undoable step per ledger. start opens the step, note records each block's data string
 * before its first change (plus the full state for non-air blocks), and undo writes them back in
 * the order they were noted. Ledgers with a file name can be written out with save and read back
 * with load. Only data strings survive that round trip, so a loaded step restores block data but
 * not the full states. Every method locks the ledger, so notes and an undo from different threads
 * never interleave.
 */
package com.ralvilia.quest;

import java.io.File;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import org.bukkit.Bukkit;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.block.BlockState;

/**
 * もとに もどす 台帳。Each ledger keeps one step: the blocks as they were before it changed them.
 * EN: English builds, MATH: the math town, SHOP: shop landmarks, TOOLS: the magic axe,
 * ITEMS: the seed drill and the rail wand. SHOP, TOOLS and ITEMS are kept in a file so their undo
 * survives a restart. has() is read from HTTP threads, so every member locks the ledger.
 */
enum MagicUndo {
    EN(null), MATH(null), SHOP("shopundo.dat"), TOOLS("magicundo.dat"), ITEMS("itemundo.dat");

    /**
     * null for EN and MATH, which makes save and load do nothing for them.
     */
    private final String fileName;
    /**
     * The world's name, looked up again at undo time; it is set by start, or by the first note
     * when start was given no world.
     */
    private String world;
    private String what = "";
    /** "x,y,z" → the block data noted first in this step. */
    private final Map<String, String> before = new LinkedHashMap<>();
    /** Full states of the non-air blocks noted (keep contents the data string loses); lost on restart. */
    private final Map<String, BlockState> states = new HashMap<>();

    MagicUndo(String fileName) { this.fileName = fileName; }

    /** Opens a new step labelled {@code what}; the step before it can no longer be undone. */
    synchronized void start(World w, String what) {
        before.clear();
        states.clear();
        world = w == null ? null : w.getName();
        this.what = what == null ? "" : what;
    }

    /** Records the block as it is now, unless this step has already noted it (the first note wins). */
    synchronized void note(Block b) {
        String k = b.getX() + "," + b.getY() + "," + b.getZ();
        if (before.containsKey(k)) return;
        if (world == null) world = b.getWorld().getName();
        before.put(k, b.getBlockData().getAsString());
        if (!b.getType().isAir()) states.put(k, b.getState());
    }

    /** Puts every noted block back and ends the step. Returns how many blocks; 0 when there was nothing. */
    synchronized int undo() {
        if (before.isEmpty()) return 0;
        World w = world == null ? null : Bukkit.getWorld(world);
        // A world that is not loaded keeps the step for a later try.
        if (w == null) return 0;
        int n = 0;
        for (var e : before.entrySet()) {
            String[] c = e.getKey().split(",");
            try {
                BlockState st = states.get(e.getKey());
                // update(true, false) forces the old type and state back without physics. Blocks
                // with only a data string are set the same way, through createBlockData.
                if (st != null) st.update(true, false);
                else w.getBlockAt(Integer.parseInt(c[0]), Integer.parseInt(c[1]), Integer.parseInt(c[2]))
                        .setBlockData(Bukkit.createBlockData(e.getValue()), false);
                // A block that throws is skipped and not counted. The step is still ended below,
                // so that change cannot be tried again.
                n++;
            } catch (RuntimeException ignored) {}
        }
        before.clear();
        states.clear();
        return n;
    }

    synchronized boolean has() { return !before.isEmpty(); }

    /** The label of the step ("" when none). */
    synchronized String what() { return what; }

    /**
     * Unlike undo, which keeps the label, this also resets what() to "".
     */
    synchronized void clear() {
        before.clear();
        states.clear();
        what = "";
    }

    /** Writes the step to this ledger's file in {@code dataFolder} as "world\tlabel\tx,y,z=data;…";
     *  no step, no file. Ledgers without a file keep nothing. */
    synchronized void save(File dataFolder) {
        if (fileName == null) return;
        try {
            File f = new File(dataFolder, fileName);
            if (before.isEmpty()) { f.delete(); return; }
            if (!dataFolder.exists()) dataFolder.mkdirs();
            // Tabs and newlines in the label become spaces, so the label cannot break the three
            // tab-separated fields that load expects.
            StringBuilder sb = new StringBuilder(world == null ? "" : world).append('\t')
                    .append(what.replace('\t', ' ').replace('\n', ' ')).append('\t');
            boolean first = true;
            for (var e : before.entrySet()) {
                if (!first) sb.append(';');
                sb.append(e.getKey()).append('=').append(e.getValue());
                first = false;
            }
            Files.writeString(f.toPath(), sb.toString());
        } catch (Exception e) { Bukkit.getLogger().warning("could not save " + fileName + ": " + e); }
    }

    synchronized void load(File dataFolder) {
        if (fileName == null) return;
        try {
            File f = new File(dataFolder, fileName);
            if (!f.exists()) return;
            // The -1 limit keeps empty fields, so a step saved with no world still gives three
            // fields, the first one empty.
            String[] c = Files.readString(f.toPath()).split("\t", -1);
            // A short file, or one with no block data, leaves the ledger as it was.
            if (c.length < 3 || c[2].isBlank()) return;
            // Anything noted since the restart is dropped in favour of the saved step.
            clear();
            world = c[0].isEmpty() ? null : c[0];
            what = c[1];
            // Example: the cell "10,64,-3=minecraft:oak_stairs[facing=east]" gives key "10,64,-3"
            // and the whole rest as its data.
            for (String cell : c[2].split(";")) {
                // The data string itself holds '=' ([facing=east]), so the split is at the first one.
                int eq = cell.indexOf('=');
                if (eq > 0) before.put(cell.substring(0, eq), cell.substring(eq + 1));
            }
        } catch (Exception e) { Bukkit.getLogger().warning("could not load " + fileName + ": " + e); }
    }
}
