/*
 * Keeps the ★ award history as an in-memory list of rows mirrored by a tab-separated log file. The
 * constructor loads the whole file once, and each add appends one line to it. The queries all scan
 * that list: bySrc sums one day's stars per source, grouped folds the newest rows into at most max
 * keys, and drillByLevel sums drill stars per level from a day on. total adds up such a map. Every
 * access after construction is synchronized on the instance.
 */
package com.ralvilia.quest;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.logging.Logger;

/**
 * ★ の記録: one line per award in stars.log of the account folder,
 * day TAB src TAB subj TAB lv TAB stars. Only the history: the ★ total lives in quiz.dat.
 */
final class Stars {

    /** Awards of one (day, src, subj, lv): n = how many, stars = their sum. */
    record Row(String day, String src, String subj, int lv, int n, int stars) {}

    private final File file;
    private final Logger log;
    /**
     * Rows are kept in file order, oldest first; every row loaded or added has n = 1, and only
     * grouped builds rows with larger n.
     */
    private final List<Row> rows = new ArrayList<>();

    Stars(File dir, Logger log) {
        this.file = new File(dir, "stars.log"); this.log = log;
        try {
            if (file.exists()) for (String line : Files.readAllLines(file.toPath())) {
                // Lines that do not split into exactly five fields are skipped. A level or star
                // count that fails to parse throws out of the loop, so loading stops there, keeps
                // the rows read so far and logs a warning.
                String[] p = line.split("\t", -1);
                if (p.length == 5) rows.add(new Row(p[0], p[1], p[2], Integer.parseInt(p[3]), 1, Integer.parseInt(p[4])));
            }
        } catch (Exception e) { log.warning("could not load stars.log: " + e); }
    }

    /** Logs one award. */
    synchronized void add(String day, String src, String subj, int lv, int stars) {
        // A null subject is stored as an empty string, so grouping keys and the logged line never
        // hold "null".
        Row r = new Row(day, src, subj == null ? "" : subj, lv, 1, stars);
        rows.add(r);
        try {
            // Parent folders are made before every append. The row stays in memory even when the
            // write fails.
            if (file.getParentFile() != null) file.getParentFile().mkdirs();
            Files.writeString(file.toPath(), day + "\t" + src + "\t" + r.subj() + "\t" + lv + "\t" + stars + "\n",
                StandardCharsets.UTF_8, StandardOpenOption.CREATE, StandardOpenOption.APPEND);
        } catch (Exception e) { log.warning("could not save stars.log: " + e); }
    }

    /** ★ per source on that day. */
    synchronized Map<String, Integer> bySrc(String day) {
        Map<String, Integer> m = new LinkedHashMap<>();
        // LinkedHashMap keeps sources in the order they first appear that day; merge adds the
        // stars of repeated sources.
        for (Row r : rows) if (r.day().equals(day)) m.merge(r.src(), r.stars(), Integer::sum);
        return m;
    }

    /** The newest max groups of (day, src, subj, lv), newest first. */
    synchronized List<Row> grouped(int max) {
        Map<String, Row> g = new LinkedHashMap<>();
        // The walk runs from the newest row back, so keys enter the map newest first and the
        // returned list keeps that order.
        for (int i = rows.size() - 1; i >= 0; i--) {
            Row r = rows.get(i);
            String k = r.day() + "\t" + r.src() + "\t" + r.subj() + "\t" + r.lv();
            Row o = g.get(k);
            // Once max keys exist, rows of new keys are skipped, but older rows of keys already
            // present still add in. Example with max = 1 and rows A(2), B(1), A(3), oldest first:
            // A(3) opens A, B is skipped, A(2) merges, giving n = 2 and stars = 5.
            if (o == null && g.size() >= max) continue;
            g.put(k, o == null ? r : new Row(o.day(), o.src(), o.subj(), o.lv(), o.n() + 1, o.stars() + r.stars()));
        }
        return new ArrayList<>(g.values());
    }

    /** Drill ★ per level, from the given day on. */
    synchronized Map<Integer, Integer> drillByLevel(LocalDate since) {
        Map<Integer, Integer> m = new TreeMap<>();
        // LocalDate.toString gives yyyy-mm-dd, which compares as text in date order, as long as
        // the stored day strings use the same form.
        String from = since.toString();
        for (Row r : rows) if ("drill".equals(r.src()) && r.day().compareTo(from) >= 0) m.merge(r.lv(), r.stars(), Integer::sum);
        return m;
    }

    /**
     * Sums the map's values; an empty map gives 0.
     */
    static int total(Map<Integer, Integer> m) {
        int t = 0;
        for (int v : m.values()) t += v;
        return t;
    }
}
