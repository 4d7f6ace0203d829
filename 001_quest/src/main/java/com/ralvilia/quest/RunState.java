/*
 * Persists one line in studycraft.pid under a given directory, holding the pid, its start time in
 * epoch milliseconds and the state, and reads it back as an Entry or null. write fills in the
 * start time from the OS, and alive uses it to tell the recorded process from a later one that
 * reused its pid. writeSelfIfOwner and claim guard the app's own writes so that a record owned by
 * another live process is left alone, while Launcher.start calls write directly for its child.
 */
package com.ralvilia.quest;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.time.Instant;
import java.util.Optional;

/**
 * 起動中のアプリ本体の pid を記録する状態ファイル。
 *
 * 記録＝「pid startEpochMillis state」のひと行を tmp からの原子的な移動で書く。
 * 読めない・無い記録は null（＝記録なし）として扱う。
 * 生死は pid の実在と開始時刻の照合で判定する。
 */
public final class RunState {

    public static final String FILE = "studycraft.pid";

    public enum State { STARTING, UP, STOPPING }

    /** 記録1行。startMs は pid 再利用を見分けるための開始時刻（0 は不明）。 */
    public record Entry(long pid, long startMs, State state) {}

    private RunState() {}

    /** pid とその開始時刻と状態を原子的に書く。失敗は無視する。 */
    public static void write(File dir, long pid, State state) {
        try {
            // 0 when the process has already exited or the OS reports no start time; alive then
            // falls back to the command check.
            long start = ProcessHandle.of(pid)
                    .flatMap(h -> h.info().startInstant())
                    .map(Instant::toEpochMilli).orElse(0L);
            File f = new File(dir, FILE);
            File tmp = new File(dir, FILE + ".tmp");
            Files.writeString(tmp.toPath(), pid + " " + start + " " + state.name() + "\n",
                    StandardCharsets.UTF_8);
            // ATOMIC_MOVE means readers see either the old line or the complete new one; where the
            // file system cannot move atomically the exception is swallowed and the record stays
            // as it was.
            Files.move(tmp.toPath(), f.toPath(), StandardCopyOption.REPLACE_EXISTING,
                    StandardCopyOption.ATOMIC_MOVE);
        } catch (Exception ignored) {}
    }

    public static void writeSelf(File dir, State state) {
        write(dir, ProcessHandle.current().pid(), state);
    }

    /**
     * 記録が無いか、自分の pid の記録のときだけ自分の状態を書く。
     */
    public static void writeSelfIfOwner(File dir, State state) {
        Entry cur = read(dir);
        // A null record, from a missing or unparsable file, counts as unowned.
        if (cur != null && cur.pid() != ProcessHandle.current().pid()) {
            // 他のプロセスの記録には触らない。
            return;
        }
        writeSelf(dir, state);
    }

    /**
     * 記録が無い・自分のもの・指すプロセスが生きていないときだけ、自分を STARTING として書く。
     */
    public static void claim(File dir) {
        Entry cur = read(dir);
        // 生きている他のプロセスの記録は上書きしない。
        if (cur == null || cur.pid() == ProcessHandle.current().pid() || !alive(cur)) {
            writeSelf(dir, State.STARTING);
        }
    }

    public static Entry read(File dir) {
        try {
            File f = new File(dir, FILE);
            if (!f.isFile()) return null;
            // trim drops the trailing newline that write adds, and the \s+ split tolerates extra
            // spaces.
            String[] p = Files.readString(f.toPath(), StandardCharsets.UTF_8).trim().split("\\s+");
            // Tokens beyond the third are ignored; a bad number or an unknown state name throws
            // and becomes null below.
            if (p.length < 3) return null; // 壊れた記録＝記録なし
            return new Entry(Long.parseLong(p[0]), Long.parseLong(p[1]), State.valueOf(p[2]));
        } catch (Exception e) {
            return null;
        }
    }

    /** この記録が指すプロセスが今も生きているか（pid 実在・開始時刻一致・command 照合）。 */
    public static boolean alive(Entry e) {
        if (e == null) return false;
        Optional<ProcessHandle> h = ProcessHandle.of(e.pid());
        // A pid that no longer exists or has terminated is dead whatever start time was stored.
        if (h.isEmpty() || !h.get().isAlive()) return false;
        ProcessHandle.Info info = h.get().info();
        // With a known start time, a 2000 ms tolerance allows small differences between the value
        // stored by write and the one read now; without one, a process whose command is
        // unavailable is taken to be the recorded one.
        if (e.startMs() > 0) {
            long liveStartMs = info.startInstant().map(Instant::toEpochMilli).orElse(0L);
            // Example: recorded 1000 and liveStartMs 2500 is the same process; liveStartMs 3500
            // differs by 2500, so the pid was reused and the record is dead.
            return liveStartMs == 0L || Math.abs(liveStartMs - e.startMs()) <= 2000; // 開始時刻が取れないか 2 秒以内なら同一
        }
        // 記録に開始時刻が無い＝command に java を含むかで照合（取れなければ生存扱い）
        return info.command().map(c -> c.toLowerCase().contains("java")).orElse(true);
    }
}
