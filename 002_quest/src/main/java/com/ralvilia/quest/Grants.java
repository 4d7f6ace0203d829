package com.ralvilia.quest;

import java.io.File;
import java.util.logging.Logger;

/** Persisted record of one-time obtainables by stable id, so an item given
 * is never granted twice across restarts. Fail-safe: if loading fails the
 * store is marked broken and every id counts as already granted. */
final class Grants {

    private final File dir;
    private final Logger log;
    /**
     * Insertion order matters: iterator().next() in remember() must return the oldest id.
     */
    private final java.util.LinkedHashSet<String> got = new java.util.LinkedHashSet<>();
    /**
     * Beyond MAX, the oldest ids are dropped, and from then on they read as not granted.
     */
    private static final int MAX = 20_000; // bound unbounded growth

    Grants(File dir, Logger log) {
        this.dir = dir; this.log = log;
        load();
    }

    private File file() { return new File(dir, "grants.dat"); }

    private void load() {
        try {
            File f = file();
            if (!f.exists()) return;
            for (String line : java.nio.file.Files.readAllLines(f.toPath())) {
                // Lines are trimmed and blanks skipped, matching the newline-joined form save()
                // writes.
                if (!line.isBlank()) got.add(line.trim());
            }
        } catch (Exception e) {
            broken = true;
            log.warning("could not load grants: " + e);
        }
    }

    /**
     * This initializer runs before the constructor body, so a true set by load() stays.
     */
    private boolean broken = false;

    private void save() {
        try {
            if (!dir.exists()) dir.mkdirs();
            java.nio.file.Files.writeString(file().toPath(), String.join("\n", got));
        } catch (Exception e) { log.warning("could not save grants: " + e); throw new IllegalStateException("grants save failed", e); }
    }

    /** True if this id was already granted, or if the id is null/blank or the
     * store is broken. */
    boolean alreadyGot(String id) { return id == null || id.isBlank() ? true : (broken || got.contains(id)); }

    /** Records id as granted and persists. Returns true if it was newly added and saved. */
    boolean remember(String id) {
        if (id == null || id.isBlank() || broken) return false;
        if (!got.add(id)) return false;
        // drop the oldest ids beyond MAX
        while (got.size() > MAX) {
            String oldest = got.iterator().next();
            got.remove(oldest);
        }
        // On a failed save the new id is taken back out, so it is not reported as granted.
        try { save(); return true; }
        catch (Exception e) { got.remove(id); return false; }
    }

    java.util.List<String> received() { return new java.util.ArrayList<>(got); }
    int size() { return got.size(); }
}
