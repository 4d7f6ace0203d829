/*
 * Keeps the dated records of one account in sorted maps, loads them all once in the constructor,
 * and after each change rewrites the whole file that holds the changed map. Every non-private
 * method is synchronized on the instance, so a read never sees a half-made change from another
 * thread. The keys are YYYY-MM-DD strings in TreeMaps and TreeSets, so string order is date order;
 * json's prefix filter, prevClass's walk back and the range views in sinceLastClass and openedIn
 * all rely on that. activeDays merges the day keys of every map, and sinceLastClass counts within
 * that merged set.
 */
package com.ralvilia.quest;

import java.io.File;
import java.nio.file.Files;
import java.time.LocalDate;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.logging.Logger;

/**
 * 記録室: the dated records of one account (days are YYYY-MM-DD, months YYYY-MM).
 * A class day (授業) is a day marked attended. Files in the account folder, one line a day:
 *   attend.dat    day TAB 1|0
 *   diary.dat     day TAB quizStars TAB talkDone TAB aiPats TAB text (JSON-escaped, so one line)
 *   diarypick.dat day TAB pick (the cleaned JSON object)
 *   opened.dat    day
 *   progday.dat   day TAB taskId,taskId
 * Every change is saved at once; a failure is logged, never thrown.
 */
final class Records {

    /**
     * text is kept in the form QuestPlugin.esc returned, and json puts it between quotes without
     * changing it again.
     */
    private record Diary(int quizStars, int talkDone, int aiPats, String text) {}

    private final File dir;
    private final Logger log;
    private final TreeMap<String, Boolean> attend = new TreeMap<>();
    private final TreeMap<String, Diary> diary = new TreeMap<>();
    private final TreeMap<String, String> picks = new TreeMap<>();
    private final TreeSet<String> opened = new TreeSet<>();
    /**
     * Task ids per day; the LinkedHashSet keeps the order of first touch and ignores repeats.
     */
    private final TreeMap<String, LinkedHashSet<String>> prog = new TreeMap<>();

    Records(File dir, Logger log) {
        this.dir = dir; this.log = log;
        // Any second field other than "1" loads as false.
        for (String[] p : read("attend.dat", 2)) attend.put(p[0], "1".equals(p[1]));
        for (String[] p : read("diary.dat", 5)) {
            // A line whose counters are not integers is logged and skipped, and the other lines
            // still load.
            try { diary.put(p[0], new Diary(Integer.parseInt(p[1]), Integer.parseInt(p[2]), Integer.parseInt(p[3]), p[4])); }
            catch (NumberFormatException e) { log.warning("could not read diary line of " + p[0]); }
        }
        for (String[] p : read("diarypick.dat", 2)) picks.put(p[0], p[1]);
        for (String[] p : read("opened.dat", 1)) opened.add(p[0]);
        // Ids come comma-joined, with blank pieces skipped, so "a,,b" loads a and b; add is used
        // directly so loading rewrites nothing.
        for (String[] p : read("progday.dat", 2)) for (String id : p[1].split(",")) if (!id.isBlank()) add(p[0], id);
    }

    /** Lines of a file split on TAB into n fields (the last keeps the rest); blank and short lines are skipped. */
    private List<String[]> read(String name, int n) {
        List<String[]> out = new ArrayList<>();
        try {
            File f = new File(dir, name);
            if (!f.exists()) return out;
            for (String line : Files.readAllLines(f.toPath())) {
                // The split limit keeps further tabs in the last field, and a line with fewer than
                // n fields is dropped.
                String[] p = line.split("\t", n);
                if (!line.isBlank() && p.length == n) out.add(p);
            }
        } catch (Exception e) { log.warning("could not load " + name + ": " + e); }
        return out;
    }

    private void write(String name, Collection<String> lines) {
        try {
            if (!dir.exists()) dir.mkdirs();
            // The file is replaced as a whole; an empty collection leaves an empty file, and
            // otherwise every line ends with a newline.
            Files.writeString(new File(dir, name).toPath(), lines.isEmpty() ? "" : String.join("\n", lines) + "\n");
        } catch (Exception e) { log.warning("could not save " + name + ": " + e); }
    }

    private boolean add(String day, String taskId) {
        // Returns false when the task was already recorded for that day, which lets touchProg skip
        // the save.
        return prog.computeIfAbsent(day, k -> new LinkedHashSet<>()).add(taskId);
    }

    /** All records as one JSON object: attend, diary (with its pick), opened, prog. */
    synchronized String json() { return json(""); }

    /** The records of one month (YYYY-MM), in the shape of json(). */
    synchronized String monthJson(String ym) { return json(ym + "-"); }

    /**
     * An empty prefix matches every key; monthJson passes "YYYY-MM-", and the trailing dash keeps
     * the match to keys of that month.
     */
    private String json(String prefix) {
        StringBuilder b = new StringBuilder("{\"attend\":{");
        boolean f = true;
        for (Map.Entry<String, Boolean> e : attend.entrySet()) {
            if (!e.getKey().startsWith(prefix)) continue;
            if (!f) b.append(',');
            f = false;
            b.append('"').append(e.getKey()).append("\":").append(e.getValue());
        }
        b.append("},\"diary\":{");
        f = true;
        for (Map.Entry<String, Diary> e : diary.entrySet()) {
            if (!e.getKey().startsWith(prefix)) continue;
            if (!f) b.append(',');
            f = false;
            Diary d = e.getValue();
            b.append('"').append(e.getKey()).append("\":{\"text\":\"").append(d.text())
             .append("\",\"quizStars\":").append(d.quizStars()).append(",\"talkDone\":").append(d.talkDone())
             .append(",\"aiPats\":").append(d.aiPats());
            String pick = picks.get(e.getKey());
            // The stored pick is already a JSON object, so it is added raw and nests as an object.
            if (pick != null) b.append(",\"pick\":").append(pick);
            b.append('}');
        }
        b.append("},\"opened\":[");
        f = true;
        for (String d : opened) {
            if (!d.startsWith(prefix)) continue;
            if (!f) b.append(',');
            f = false;
            b.append('"').append(d).append('"');
        }
        b.append("],\"prog\":{");
        f = true;
        for (Map.Entry<String, LinkedHashSet<String>> e : prog.entrySet()) {
            if (!e.getKey().startsWith(prefix)) continue;
            if (!f) b.append(',');
            f = false;
            b.append('"').append(e.getKey()).append("\":[");
            boolean g = true;
            for (String id : e.getValue()) {
                if (!g) b.append(',');
                g = false;
                b.append('"').append(QuestPlugin.esc(id)).append('"');
            }
            b.append(']');
        }
        // Closes the prog object and then the outer object.
        return b.append("}}").toString();
    }

    /** The records for the sync payload, as one member. */
    synchronized String syncFragment() { return "\"records\":" + json(); }

    /** True if a diary was saved that day. */
    synchronized boolean wrote(String day) { return diary.containsKey(day); }

    /** The last class day before today, or "" if there is none. */
    synchronized String prevClass(String today) {
        // headMap(today, false) holds only days before today; walking it newest first skips days
        // marked false and stops at the latest attended one.
        for (String d : attend.headMap(today, false).descendingKeySet()) if (attend.get(d)) return d;
        return "";
    }

    /** Since the last class: "span" = days from it to today, "days" = active days after it up to today.
     *  null when there is no earlier class. */
    synchronized Map<String, Integer> sinceLastClass(String today) {
        String prev = prevClass(today);
        // With no earlier class there is nothing to measure, so null, the same as for a date that
        // will not parse.
        if (prev.isEmpty()) return null;
        int span, days;
        try { span = (int) ChronoUnit.DAYS.between(LocalDate.parse(prev), LocalDate.parse(today)); }
        catch (Exception e) { return null; }
        // Counts active days after the class day and up to today, both ends chosen by the subSet
        // flags: with a class on day D and active days D+1 and D+3, asking on D+3 gives span 3 and
        // days 2.
        days = activeDays().subSet(prev, false, today, true).size();
        return Map.of("days", days, "span", span);
    }

    /** Prog task ids worked on that day, in order. */
    synchronized List<String> progOn(String day) {
        LinkedHashSet<String> s = prog.get(day);
        // Hands out a copy, so callers cannot change the stored set.
        return s == null ? List.of() : new ArrayList<>(s);
    }

    synchronized void touchProg(String day, String taskId) {
        // Null or blank ids and ids already recorded for the day return without writing.
        if (taskId == null || taskId.isBlank() || !add(day, taskId)) return;
        List<String> lines = new ArrayList<>();
        for (Map.Entry<String, LinkedHashSet<String>> e : prog.entrySet())
            lines.add(e.getKey() + "\t" + String.join(",", e.getValue()));
        write("progday.dat", lines);
    }

    /** Saves that day's diary with the counters as they stand now; pickJson null drops the day's pick. */
    synchronized void setDiary(String day, String text, String pickJson, int quizStars, int talkDone, int aiPats) {
        // The counters passed in replace the day's earlier ones.
        diary.put(day, new Diary(quizStars, talkDone, aiPats, QuestPlugin.esc(text)));
        if (pickJson == null) picks.remove(day); else picks.put(day, pickJson);
        List<String> lines = new ArrayList<>();
        for (Map.Entry<String, Diary> e : diary.entrySet()) {
            Diary d = e.getValue();
            lines.add(e.getKey() + "\t" + d.quizStars() + "\t" + d.talkDone() + "\t" + d.aiPats() + "\t" + d.text());
        }
        write("diary.dat", lines);
        // The list is reused for the picks file, so one diary save rewrites both diary.dat and
        // diarypick.dat.
        lines.clear();
        for (Map.Entry<String, String> e : picks.entrySet()) lines.add(e.getKey() + "\t" + e.getValue());
        write("diarypick.dat", lines);
    }

    /** Marks attendance ○/× for a date; a date that is not YYYY-MM-DD is refused (logged, nothing saved). */
    synchronized void setAttend(String date, boolean on) {
        try {
            // Only a date that parses and prints back the same is kept, so keys stay in the
            // YYYY-MM-DD form that string ordering needs.
            if (!LocalDate.parse(date).toString().equals(date)) throw new IllegalArgumentException(date);
        } catch (Exception e) { log.warning("[records] bad attend date: " + date); return; }
        // A false mark is stored too (saved as 0), but prevClass and activeDays pass it over.
        attend.put(date, on);
        List<String> lines = new ArrayList<>();
        for (Map.Entry<String, Boolean> e : attend.entrySet()) lines.add(e.getKey() + "\t" + (e.getValue() ? 1 : 0));
        write("attend.dat", lines);
    }

    synchronized void markOpened(String day) {
        // Only a new day causes a write.
        if (opened.add(day)) write("opened.dat", opened);
    }

    /** Days with any record: opened, diary, prog work or attended. */
    synchronized TreeSet<String> activeDays() {
        // A new set each call, so callers may change it freely.
        TreeSet<String> s = new TreeSet<>(opened);
        s.addAll(diary.keySet());
        s.addAll(prog.keySet());
        for (Map.Entry<String, Boolean> e : attend.entrySet()) if (e.getValue()) s.add(e.getKey());
        return s;
    }

    /** Days the app was opened in a month (YYYY-MM). */
    synchronized int openedIn(String ym) {
        return opened.subSet(ym + "-", ym + "-\uffff").size();
    }
}
