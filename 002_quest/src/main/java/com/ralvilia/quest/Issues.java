/*
 * Keeps one issue file per month in a single folder. Write creates or replaces a month's file,
 * shelf and shelfJson list the header lines newest first, body returns the JSON after the header,
 * and due names the latest past active month that still lacks a file. Every month string reaches a
 * file name only through file's pattern check. All operations synchronize on this instance, so one
 * Issues object never reads a file mid-write.
 */
package com.ralvilia.quest;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.logging.Logger;

/**
 * 月ごとの文集: one file per month in the account folder, report-YYYY-MM.dat.
 * Line 1 is the head (issued TAB opened TAB total), the rest the issue's JSON.
 */
final class Issues {

    record Head(String month, String issued, int opened, int total) {}

    private final File dir;
    private final Logger log;

    Issues(File dir, Logger log) { this.dir = dir; this.log = log; }

    /** The file of a month, or null when ym is not YYYY-MM (it reaches a file name). */
    private File file(String ym) {
        return ym != null && ym.matches("\\d{4}-\\d{2}") ? new File(dir, "report-" + ym + ".dat") : null;
    }

    /** The issues on the shelf, newest first. */
    synchronized List<Head> shelf() {
        List<Head> out = new ArrayList<>();
        String[] names = dir.list();
        if (names == null) return out;
        // Zero-padded year-month names sort as text in date order, so reversed name order puts the
        // newest month first.
        java.util.Arrays.sort(names, java.util.Comparator.reverseOrder());
        for (String n : names) {
            if (!n.startsWith("report-") || !n.endsWith(".dat")) continue;
            // Drops the 7 characters of "report-" and the 4 of ".dat", leaving the YYYY-MM part
            // that the next line checks.
            String ym = n.substring(7, n.length() - 4);
            File f = file(ym);
            if (f == null) continue;
            try (var r = Files.newBufferedReader(f.toPath())) {
                // An empty file reads null, which String.valueOf turns into the text "null". Its
                // one-field split makes p[1] throw, so that file is logged and skipped like any
                // malformed header.
                String[] p = String.valueOf(r.readLine()).split("\t");
                out.add(new Head(ym, p[0], Integer.parseInt(p[1]), Integer.parseInt(p[2])));
            } catch (Exception e) { log.warning("could not read " + n + ": " + e); }
        }
        return out;
    }

    synchronized String shelfJson() {
        StringBuilder b = new StringBuilder("{\"issues\":[");
        boolean f = true;
        for (Head h : shelf()) {
            if (!f) b.append(',');
            f = false;
            b.append("{\"month\":\"").append(h.month()).append("\",\"issued\":\"").append(h.issued())
             .append("\",\"opened\":").append(h.opened()).append(",\"total\":").append(h.total()).append('}');
        }
        return b.append("]}").toString();
    }

    /** The stored JSON of a month's issue, or null if there is none. */
    synchronized String body(String ym) {
        File f = file(ym);
        if (f == null || !f.exists()) return null;
        try {
            String s = Files.readString(f.toPath());
            int nl = s.indexOf('\n');
            // A file with no newline, or with only blank text after it, counts as having no issue.
            return nl < 0 || s.substring(nl + 1).isBlank() ? null : s.substring(nl + 1);
        } catch (Exception e) { log.warning("could not read issue " + ym + ": " + e); return null; }
    }

    /** The month owed an issue: the latest month before today's that has active days, unless it has one. */
    synchronized String due(Collection<String> activeDays, String today) {
        String now = today.substring(0, 7), last = null;
        for (String d : activeDays) {
            // Day strings shorter than 7 characters become the empty string, which sorts below any
            // month. If nothing else is found, file rejects it and due returns null.
            String ym = d.length() >= 7 ? d.substring(0, 7) : "";
            if (ym.compareTo(now) < 0 && (last == null || ym.compareTo(last) > 0)) last = ym;
        }
        File f = file(last);
        return f == null || f.exists() ? null : last;
    }

    synchronized void write(String ym, String issued, int opened, int total, String json) {
        File f = file(ym);
        if (f == null) return;
        try {
            if (!dir.exists()) dir.mkdirs();
            // The header is tab-separated in the order shelf parses it, and the whole file is
            // replaced.
            Files.writeString(f.toPath(), issued + "\t" + opened + "\t" + total + "\n" + json);
        } catch (Exception e) { log.warning("could not save issue " + ym + ": " + e); }
    }
}
