/*
 * Tracks the in-game daily notice: it works out today's local date and its moon phase as one of
 * eight slots (0 = full, 4 = new), and keeps three things in a small key=value file: the last
 * start day, the last day the notice was shown, and the set of phases already seen. Call load
 * first. touch then fixes today and the days since the last start. shouldShow and markSeen decide
 * when today's notice counts as shown. alignMoon moves the world's moon cycle forward to match the
 * real phase, and json builds the "daily" section of the status output from all of this.
 */
package com.ralvilia.quest;

import java.io.File;
import java.nio.file.Files;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.temporal.ChronoUnit;
import java.util.SortedSet;
import java.util.TreeSet;
import java.util.logging.Logger;

import org.bukkit.World;

/**
 * 「今日のおしらせ」。今日の日付と月の満ち欠け（8位相；0=満月、4=新月）を求め、
 * 最終起動日・掲示済みの日・見た月の位相をファイルに保存する。
 *
 * status JSON の "daily" セクションを組み立てる。
 */
final class Daily {

    /** 8つの月（配列インデックス=位相） */
    record Moon(String name, String sub, String desc) {}

    /**
     * Indexed by the value phaseFor returns, so entry order must follow that numbering: index 0 is
     * full, 4 is new, and 5–7 are the waxing phases back toward full.
     */
    static final Moon[] MOONS = {
        new Moon("｜満月《まんげつ》", "", "まんまるです。｜夕方《ゆうがた》に ｜東《ひがし》から のぼります"),
        new Moon("｜少《すこ》し かけた ｜月《つき》", "", "｜右《みぎ》｜側《がわ》が かけて きました。｜満月《まんげつ》を ｜過《す》ぎた ところです"),
        new Moon("｜半月《はんげつ》", "（｜下弦《かげん》の｜月《つき》）", "｜左《ひだり》｜側《がわ》が ｜光《ひか》って います。｜真夜中《まよなか》に のぼります"),
        new Moon("｜細《ほそ》い ｜月《つき》", "", "｜左《ひだり》｜側《がわ》が ｜細《ほそ》く ｜光《ひか》って います。もうすぐ ｜新月《しんげつ》です"),
        new Moon("｜新月《しんげつ》", "", "｜光《ひか》って いる ところが ｜無《な》いので ｜見《み》えません。ここから また ｜太《ふと》って いきます"),
        new Moon("｜三日月《みかづき》", "", "｜右《みぎ》｜側《がわ》が ｜細《ほそ》く ｜光《ひか》って います。｜夕方《ゆうがた》の ｜西《にし》の ｜空《そら》に ｜見《み》えます"),
        new Moon("｜半月《はんげつ》", "（｜上弦《じょうげん》の｜月《つき》）", "｜右《みぎ》｜側《がわ》が ｜光《ひか》って います。｜夕方《ゆうがた》に ｜南《みなみ》の ｜空《そら》に ｜見《み》えます"),
        new Moon("もうすぐ ｜満月《まんげつ》", "", "｜右《みぎ》｜側《がわ》が ｜大《おお》きく ｜光《ひか》って います"),
    };

    /**
     * Length of one lunar cycle in days; ageFor wraps the day count by this value.
     */
    private static final double SYNODIC = 29.530588853;
    private static final long NEW_MOON_EPOCH_MS = 947182440000L; // 2000-01-06 は新月

    private final File file;
    private final Logger log;

    private String lastDay = "";        // 直近起動の日 (YYYY-MM-DD)
    private String shownDay = "";       // 掲示済みの日 (YYYY-MM-DD)
    /**
     * A TreeSet keeps the phases unique and in ascending order, both in the saved file and in the
     * json output.
     */
    private final TreeSet<Integer> moons = new TreeSet<>(); // コンプ済の月位相
    private int daysAway = 0;           // 前回起動の日からの経過日数

    Daily(File file, Logger log) {
        this.file = file;
        this.log = log;
    }

    /**
     * A missing file leaves every field at its default. Unknown lines are ignored, non-numeric
     * moon entries are skipped, and any I/O error is only logged. If touch runs without load, it
     * saves over the file with empty values.
     */
    void load() {
        try {
            if (!file.exists()) return;
            for (String line : Files.readAllLines(file.toPath())) {
                line = line.trim();
                if (line.startsWith("lastday=")) lastDay = line.substring(8).trim();
                else if (line.startsWith("shownday=")) shownDay = line.substring(9).trim();
                else if (line.startsWith("moons=")) {
                    for (String p : line.substring(6).split(",")) {
                        String k = p.trim();
                        if (k.isEmpty()) continue;
                        try { moons.add(Integer.parseInt(k)); } catch (NumberFormatException ignored) {}
                    }
                }
            }
        } catch (Exception e) {
            log.warning("could not load daily: " + e);
        }
    }

    /**
     * Writes the same three key=value lines that load reads. Every field is rewritten each time,
     * so the file always reflects the whole in-memory state.
     */
    private void save() {
        try {
            if (file.getParentFile() != null && !file.getParentFile().exists()) {
                file.getParentFile().mkdirs();
            }
            StringBuilder sb = new StringBuilder();
            sb.append("lastday=").append(lastDay).append('\n');
            sb.append("shownday=").append(shownDay).append('\n');
            sb.append("moons=");
            boolean first = true;
            for (int m : moons) {
                if (!first) sb.append(',');
                sb.append(m);
                first = false;
            }
            sb.append('\n');
            Files.writeString(file.toPath(), sb.toString());
        } catch (Exception e) {
            log.warning("could not save daily: " + e);
        }
    }

    /** サーバPCのローカル日付 */
    static LocalDate today() {
        return LocalDate.now(ZoneId.systemDefault());
    }

    /**
     * 起動時に今日を確定し、前回起動の日からの経過日数 daysAway を返す。
     *   初回起動（空）・同じ日なら 0。最終起動日が今日へ進んだときだけ保存する。
     */
    int touch() {
        String t = today().toString();
        daysAway = 0;
        if (!lastDay.isEmpty() && !lastDay.equals(t)) {
            try { daysAway = (int) ChronoUnit.DAYS.between(LocalDate.parse(lastDay), today()); }
            catch (Exception ignored) { daysAway = 0; }
        }
        // Saves only when the day changes, so repeated starts on the same day do not write the
        // file.
        if (!t.equals(lastDay)) { lastDay = t; save(); }
        return daysAway;
    }

    /** 直近の touch で求めた経過日数 */
    int daysAway() { return daysAway; }

    /** まだ今日を掲示していなければ true */
    boolean shouldShow() {
        return !today().toString().equals(shownDay);
    }

    /** 今日を掲示済みにし、位相が 0–7 ならコンプ済へ追加して保存する */
    void markSeen(int phase) {
        // Records today even when phase is out of range. An invalid phase still hides the notice
        // for the rest of the day.
        shownDay = today().toString();
        if (phase >= 0 && phase < 8) moons.add(phase);
        save();
    }

    /**
     * Returns the live set, not a copy, so a caller that changes it also changes what the next
     * save writes.
     */
    SortedSet<Integer> moons() { return moons; }

    /** 日付の月位相（8位相；0=満月、4=新月） */
    static int phaseFor(LocalDate d) {
        double age = ageFor(d);
        // The age is scaled to eighths of a cycle, with 0 at new moon. Adding 4 moves new moon to
        // slot 4 and full moon to slot 0. Example: age 14.77 → 14.77/29.53*8 ≈ 4.0 → round 4 → +4
        // = 8 → %8 = 0 (full). Age 29.4 → ≈7.96 → 8 → 12 → 4 (new).
        return ((int) (Math.round(age / SYNODIC * 8) + 4) % 8 + 8) % 8;
    }

    /** 日齢（新月=0 起点・0≦age<29.53） */
    static double ageFor(LocalDate d) {
        double ms = d.atStartOfDay(ZoneId.systemDefault()).toInstant().toEpochMilli() - NEW_MOON_EPOCH_MS;
        // In Java, the % operator on doubles keeps the sign, so dates before the reference instant
        // give a negative remainder. Adding SYNODIC and taking % again brings it into 0..29.53.
        // Example: -1 day → -1 → 28.53.
        return ((ms / 86_400_000.0) % SYNODIC + SYNODIC) % SYNODIC;
    }

    int todayPhase() { return phaseFor(today()); }

    /**
     * ワールドの月（fullTime/24000 の日数の8周期）を今日の月位相に合わせる。
     *   足りない日数だけ先へ進め（巻き戻さない）、一日の中の時刻はそのまま残す。
     */
    void alignMoon(World w) {
        if (w == null) return;
        long full = w.getFullTime(), day = Math.floorDiv(full, 24000L), tod = Math.floorMod(full, 24000L);
        long want = todayPhase(), cur = Math.floorMod(day, 8L);
        // floorMod makes the step count 0..7, so the world only ever moves forward. Example:
        // full=50000 → day 2, time of day 2000. With want 0, d = floorMod(-2, 8) = 6, and the new
        // full time is 8*24000 + 2000 = 194000.
        long d = Math.floorMod(want - cur, 8L);
        if (d == 0) return;
        w.setFullTime((day + d) * 24000L + tod);
    }

    /** status の daily セクション。show=今日まだ未掲示か */
    String json(boolean show) { return json(show, ""); }

    /** changes = "changes" 配列の中身の JSON（null なら空） */
    String json(boolean show, String changes) {
        int p = todayPhase();
        Moon m = MOONS[p];
        LocalDate d = today();
        // getDayOfWeek().getValue() is 1 for Monday through 7 for Sunday, so subtracting 1 indexes
        // this Monday-first array.
        String[] dow = {"月", "火", "水", "木", "金", "土", "日"};
        StringBuilder sb = new StringBuilder();
        sb.append("{\"show\":").append(show)
          .append(",\"month\":").append(d.getMonthValue())
          .append(",\"day\":").append(d.getDayOfMonth())
          .append(",\"dow\":\"").append(dow[d.getDayOfWeek().getValue() - 1]).append('"')
          .append(",\"daysAway\":").append(daysAway)
          .append(",\"moon\":{\"phase\":").append(p)
          .append(",\"age\":").append(Math.round(ageFor(d) * 10) / 10.0) // 日齢（小数1桁）
          .append(",\"name\":\"").append(esc(m.name())).append('"')
          .append(",\"sub\":\"").append(esc(m.sub())).append('"')
          .append(",\"desc\":\"").append(esc(m.desc())).append("\"}")
          .append(",\"moons\":[");
        boolean first = true;
        for (int x : moons) {
            if (!first) sb.append(',');
            sb.append(x);
            first = false;
        }
        sb.append("],\"moonsTotal\":8")
          .append(",\"changes\":[").append(changes == null ? "" : changes).append("]}");
        return sb.toString();
    }

    private static String esc(String s) {
        if (s == null) return "";
        // The backslash is replaced first, so the backslashes added by the later replacements are
        // not doubled.
        return s.replace("\\", "\\\\").replace("\"", "\\\"").replace("\n", "\\n");
    }
}
