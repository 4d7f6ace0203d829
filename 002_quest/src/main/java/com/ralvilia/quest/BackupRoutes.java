/*
 * Exposes the backup and record-room HTTP endpoints as static handlers that each take the plugin
 * and the exchange, validate the method and body, delegate the work to qp.backup or qp.records,
 * and answer with hand-built JSON or a streamed zip. Backup downloads and deletions go through
 * safeBackup, which keeps file access to the backup folder. Restores either reload the account
 * state on the scheduler or stage a world zip for the next start. The records handlers read shared
 * plugin state (levels, mini-quest progress, quiz and talk counters) and merge it into one JSON
 * reply.
 */
package com.ralvilia.quest;

import com.sun.net.httpserver.HttpExchange;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

/** 進捗セーブ・フル引っ越しバックアップ・記録室（記録ノート/カレンダー）のルート群。
 *  静的メソッドとして置き、(qp, ex) で呼び出す。 */
final class BackupRoutes {
    private BackupRoutes() {}

    /** GET  /api/backup-progress → 学習の記録を1つの zip にして返す。他端末へ動かす/戻す用。
     *  POST /api/backup-progress → zip を読み込み、学習の記録を上書き（立ち上げ直しで反映）。 */
    static void handleBackupProgress(QuestPlugin qp, HttpExchange ex) throws IOException {
        // A POST uploads a progress zip to restore; any other method falls through to the download
        // below.
        if ("POST".equals(ex.getRequestMethod())) {
            byte[] body = ex.getRequestBody().readAllBytes();
            int n;
            // n is the number of files restoreProgressZip reports it wrote, and it is echoed to
            // the client. Any exception turns into a 400 and nothing is rescheduled.
            try { n = qp.backup.restoreProgressZip(body); }
            catch (Exception e) {
                qp.getLogger().warning("[backup] 読み込みに失敗: " + e);
                QuestPlugin.respond(ex, 400, "application/json; charset=utf-8", "{\"ok\":false,\"error\":\"よみこめませんでした\"}");
                return;
            }
            qp.getLogger().info("[backup] 学習の記録を戻した: " + n + "ファイル（立ち上げ直しが要る）");
            // The state in memory is read again from the imported files, so no save writes over them.
            qp.schedule(() -> { qp.resetAccountState(); qp.loadAccountData(); });
            QuestPlugin.respond(ex, 200, "application/json; charset=utf-8",
                    "{\"ok\":true,\"files\":" + n + ",\"restart\":true}");
            return;
        }
        ex.getResponseHeaders().set("Content-Type", "application/zip");
        ex.getResponseHeaders().set("Content-Disposition", "attachment; filename=\"studycraft-progress.zip\"");
        ex.getResponseHeaders().set("Cache-Control", "no-store");
        // A length of 0 makes the server send a chunked body, because the zip is written on the
        // fly and its size is not known in advance.
        ex.sendResponseHeaders(200, 0);
        try (OutputStream os = ex.getResponseBody()) { qp.backup.writeProgressZip(os); }
    }

    /** POST /api/backup-full → 丸ごとバックアップ（コピーは裏で）。完了まで同期で待つ（最大10分）。 */
    static void handleBackupFull(QuestPlugin qp, HttpExchange ex) throws IOException {
        if (!"POST".equals(ex.getRequestMethod())) {
            QuestPlugin.respond(ex, 405, "text/plain", "POST only");
            return;
        }
        // The future connects the scheduler task to this request thread. fullBackupAsync completes
        // it with the finished file, possibly null.
        CompletableFuture<File> done = new CompletableFuture<>();
        qp.schedule(() -> qp.backup.fullBackupAsync(done::complete));
        File f;
        // Blocks this request thread for up to 10 minutes. A timeout, an interruption or a failed
        // future all fall through to the 500 reply.
        try { f = done.get(10, TimeUnit.MINUTES); }
        catch (Exception e) { f = null; }
        // The size uses integer division into whole MiB, so a 1.5 MiB file reports 1 and anything
        // under 1 MiB reports 0.
        if (f == null) QuestPlugin.respond(ex, 500, "application/json; charset=utf-8", "{\"ok\":false}");
        else QuestPlugin.respond(ex, 200, "application/json; charset=utf-8",
                "{\"ok\":true,\"name\":\"" + QuestPlugin.esc(f.getName()) + "\",\"mb\":" + (f.length() / 1024 / 1024) + "}");
    }

    /** GET /api/backup-list → 世界の控え一覧 */
    static void handleBackupList(QuestPlugin qp, HttpExchange ex) throws IOException {
        // The handler does not check the method, so any method gets the list. pending reports
        // whether pendingFile() currently exists as a regular file.
        StringBuilder sb = new StringBuilder("{\"pending\":" + qp.backup.pendingFile().isFile()
                + ",\"dir\":\"" + QuestPlugin.esc(qp.backup.dir().getAbsolutePath()) + "\",\"items\":[");
        boolean first = true;
        for (File f : qp.backup.list()) {
            if (!first) sb.append(',');
            first = false;
            sb.append("{\"name\":\"").append(QuestPlugin.esc(f.getName()))
              .append("\",\"mb\":").append(f.length() / 1024 / 1024).append('}');
        }
        QuestPlugin.respond(ex, 200, "application/json; charset=utf-8", sb.append("]}").toString());
    }

    /** GET /api/backup-file?name= → 世界の控えのファイルを返す（別PCへ持って行く用のダウンロード）。
     *  控えの出力先フォルダ直下だけ許す（外には出ない）。 */
    static void handleBackupFile(QuestPlugin qp, HttpExchange ex) throws IOException {
        // A missing name becomes "", which safeBackup rejects because it lacks the backup- prefix,
        // so the reply is 404.
        String name = QuestPlugin.parseQuery(ex.getRequestURI().getQuery()).getOrDefault("name", "");
        File f = safeBackup(qp, name);
        if (f == null) {
            QuestPlugin.respond(ex, 404, "text/plain", "not found");
            return;
        }
        ex.getResponseHeaders().set("Content-Type", "application/zip");
        ex.getResponseHeaders().set("Content-Disposition", "attachment; filename=\"" + f.getName() + "\"");
        ex.getResponseHeaders().set("Cache-Control", "no-store");
        // Here the exact file length is sent, unlike the chunked progress download.
        ex.sendResponseHeaders(200, f.length());
        try (OutputStream os = ex.getResponseBody()) { Files.copy(f.toPath(), os); }
    }

    /** POST /api/backup-delete（body=ファイル名）→ 控えを消す。控えの出力先フォルダ直下だけ消せる。 */
    static void handleBackupDelete(QuestPlugin qp, HttpExchange ex) throws IOException {
        if (!"POST".equals(ex.getRequestMethod())) {
            QuestPlugin.respond(ex, 405, "text/plain", "POST only");
            return;
        }
        // The body is the bare file name. Surrounding whitespace and newlines are trimmed before
        // validation.
        String name = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).trim();
        File f = safeBackup(qp, name);
        if (f == null) {
            QuestPlugin.respond(ex, 404, "application/json; charset=utf-8", "{\"ok\":false}");
            return;
        }
        // A failed delete still answers 200, with ok:false in the body.
        boolean ok = f.delete();
        if (ok) qp.getLogger().info("[backup] 控えを消した: " + f.getName());
        QuestPlugin.respond(ex, 200, "application/json; charset=utf-8", "{\"ok\":" + ok + "}");
    }

    /** name を控えの出力先フォルダ直下のファイルへ解決する（パストラバーサル防止）。backup-*.zip で
     *  ないか、ファイルがなければ null。 */
    private static File safeBackup(QuestPlugin qp, String name) {
        if (name == null) return null;
        // For example, "../x/backup-1.zip" becomes "backup-1.zip", so only the final segment is
        // ever looked up inside dir().
        name = new File(name).getName(); // ディレクトリ部分を剥がす
        if (!name.startsWith("backup-") || !name.endsWith(".zip")) return null;
        File f = new File(qp.backup.dir(), name);
        // Directories and missing entries both give null, and callers answer 404 for either.
        return f.isFile() ? f : null;
    }

    /** POST /api/backup-restore（body=zip）→ 世界の控えを「次の起動で戻すもの」として保管する。
     *  起動中の world ファイルは置き換えない。 */
    static void handleBackupRestore(QuestPlugin qp, HttpExchange ex) throws IOException {
        if (!"POST".equals(ex.getRequestMethod())) {
            QuestPlugin.respond(ex, 405, "text/plain", "POST only");
            return;
        }
        byte[] body = ex.getRequestBody().readAllBytes();
        // stageRestore returns null on success or an error message, which is escaped into the 400
        // body.
        String err = qp.backup.stageRestore(body);
        if (err != null) {
            QuestPlugin.respond(ex, 400, "application/json; charset=utf-8", "{\"ok\":false,\"error\":\"" + QuestPlugin.esc(err) + "\"}");
            return;
        }
        QuestPlugin.respond(ex, 200, "application/json; charset=utf-8", "{\"ok\":true}");
    }

    /* ---- 記録室（ノート/カレンダー式の記録）---- */

    /** GET /api/records → 日付つきの記録＋今日の状態・前回の授業からの日数/間隔・ミニクエの進み。 */
    static void handleRecords(QuestPlugin qp, HttpExchange ex) throws IOException {
        String t = QuestPlugin.todayKey();
        String core = qp.records.json();
        // Drops the final character of records.json(), expected to be its closing brace, so the
        // extra fields below can be appended into the same object; the brace is added back at the
        // end.
        StringBuilder b = new StringBuilder(core.substring(0, core.length() - 1));
        b.append(",\"today\":\"").append(t).append('"')
         .append(",\"wroteToday\":").append(qp.records.wrote(t))
         .append(",\"lastClass\":\"").append(QuestPlugin.esc(qp.records.prevClass(t))).append('"');
        Map<String, Integer> since = qp.records.sinceLastClass(t);
        // When sinceLastClass gives null, sinceDays and sinceSpan are left out of the reply
        // entirely.
        if (since != null) b.append(",\"sinceDays\":").append(since.get("days"))
                .append(",\"sinceSpan\":").append(since.get("span"));
        // 現在の段位
        b.append(",\"levels\":").append(qp.levelsJson());
        // きょうのミニクエと、いま取り組んでいるミニクエ
        b.append(",\"progToday\":[");
        List<String> on = qp.records.progOn(t);
        for (int i = 0; i < on.size(); i++) {
            if (i > 0) b.append(',');
            b.append(progPickJson(qp, on.get(i)));
        }
        b.append("],\"progAt\":\"").append(QuestPlugin.esc(qp.progAtId == null ? "" : qp.progAtId)).append('"');
        // ミニクエの総数（Lv別）と制覇済み
        Map<Integer, Integer> cnt = new TreeMap<>();
        // Counts tasks per level. The TreeMap keeps levels in ascending order, so levels 1,1,2
        // give {"1":2,"2":1}.
        for (ProgQuests.Task k : ProgQuests.ALL) cnt.merge(k.level(), 1, Integer::sum);
        b.append(",\"progLevels\":{");
        boolean f = true;
        for (Map.Entry<Integer, Integer> e : cnt.entrySet()) { if (!f) b.append(','); f = false;
            b.append('"').append(e.getKey()).append("\":").append(e.getValue()); }
        b.append("},\"progDone\":[");
        f = true;
        for (String id : qp.progDone) { if (!f) b.append(','); f = false; b.append('"').append(QuestPlugin.esc(id)).append('"'); }
        b.append(']');
        QuestPlugin.respond(ex, 200, "application/json; charset=utf-8", b.append('}').toString());
    }

    /** POST /api/records-diary（body は {"text":"…","pick":{…}}）→ きょうのふりかえりを保存。
     *  pick はやったミニクエ・教科・きもち/やりきり/つぎ＋一言のえらび。
     *  旧フォーム（body がただの文字列）でも読める。 */
    static void handleRecordsDiary(QuestPlugin qp, HttpExchange ex) throws IOException {
        if (!"POST".equals(ex.getRequestMethod())) {
            QuestPlugin.respond(ex, 405, "text/plain", "POST only");
            return;
        }
        String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        String text = body, pick = null;
        // Only a body that looks like a JSON object is parsed. Anything else is treated as the old
        // plain-text diary and stored whole.
        if (body.stripLeading().startsWith("{")) {
            try {
                if (ProgJson.parse(body) instanceof Map<?, ?> m) {
                    text = m.get("text") == null ? "" : String.valueOf(m.get("text"));
                    if (m.get("pick") instanceof Map<?, ?> pm) pick = cleanPick(qp, pm);
                }
            } catch (RuntimeException e) {
                qp.getLogger().warning("[records] ふりかえりを 読めない: " + e);
            }
        }
        // Saves the current quiz stars, talk count and AI pattern count together with today's
        // entry.
        qp.records.setDiary(QuestPlugin.todayKey(), text, pick,
                qp.quizStars, qp.talkDone, qp.aiPats.size());
        QuestPlugin.respond(ex, 200, "application/json; charset=utf-8", "{\"ok\":true}");
    }

    /** ミニクエ1つ分の JSON（id・番号・済みか） */
    private static String progPickJson(QuestPlugin qp, String id) {
        // An id with exactly three colon-separated parts shows as part2-part3; for example,
        // "p:2:5" shows as "2-5". Other ids are shown unchanged.
        String[] p = id.split(":");
        String no = p.length == 3 ? p[1] + "-" + p[2] : id;
        return "{\"id\":\"" + QuestPlugin.esc(id) + "\",\"no\":\"" + QuestPlugin.esc(no)
                + "\",\"done\":" + qp.progDone.contains(id) + "}";
    }

    /** ふりかえりえらびを正規化（未知のid・教科や範囲外の数は捨てる。重複は1つにする。一言は200字まで）。
     *  subj＝その日に取り組んだ教科。 */
    private static final Set<String> DIARY_SUBJ = Set.of("en", "math", "rika", "shakai");
    private static String cleanPick(QuestPlugin qp, Map<?, ?> m) {
        StringBuilder b = new StringBuilder("{\"tasks\":[");
        boolean f = true;
        // Keeps only ids that ProgQuests knows. Duplicates are caught by searching the quoted id
        // in the text built so far, so ["a","a"] yields one entry.
        if (m.get("tasks") instanceof List<?> tasks) for (Object o : tasks) {
            String id = String.valueOf(o);
            if (ProgQuests.byId(id) != null && (f || b.indexOf("\"" + id + "\"") < 0)) {
                if (!f) b.append(',');
                f = false;
                b.append(progPickJson(qp, id));
            }
        }
        b.append("],\"subj\":[");
        f = true;
        if (m.get("subj") instanceof List<?> subjs) for (Object o : subjs) {
            String k = String.valueOf(o);
            // The duplicate check searches the whole builder, so a subject that already appears
            // quoted anywhere earlier in it is skipped.
            if (DIARY_SUBJ.contains(k) && b.indexOf("\"" + k + "\"") < 0) {
                if (!f) b.append(',');
                f = false;
                b.append('"').append(k).append('"');
            }
        }
        b.append(']');
        b.append(",\"mood\":").append(pickNum(m.get("mood"), 4))
         .append(",\"how\":").append(pickNum(m.get("how"), 3))
         .append(",\"next\":").append(pickNum(m.get("next"), 3));
        String free = m.get("free") == null ? "" : String.valueOf(m.get("free")).strip();
        // Caps the free comment at 200 UTF-16 chars after stripping, then escapes it.
        if (free.length() > 200) free = free.substring(0, 200);
        return b.append(",\"free\":\"").append(QuestPlugin.esc(free)).append("\"}").toString();
    }
    private static int pickNum(Object o, int max) {
        // A number is truncated to an int and kept only within 0..max, so mood 5 with max 4 gives
        // -1. Non-numbers and missing values also give -1.
        if (o instanceof Number n) { int v = n.intValue(); return v >= 0 && v <= max ? v : -1; }
        return -1;
    }

    /** POST /api/records-attend "{date}:{0|1}" → 出席の○×を保存（日付なしなら今日） */
    static void handleRecordsAttend(QuestPlugin qp, HttpExchange ex) throws IOException {
        if (!"POST".equals(ex.getRequestMethod())) {
            QuestPlugin.respond(ex, 405, "text/plain", "POST only");
            return;
        }
        String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).trim();
        // Examples: "X:0" sets date X to absent; "1" has no colon, so it means today present. ":0"
        // has its colon at index 0, so it also means today present.
        int i = body.lastIndexOf(':');
        String date = i > 0 ? body.substring(0, i) : QuestPlugin.todayKey();
        // Any suffix other than "0" counts as present.
        boolean on = i <= 0 || !"0".equals(body.substring(i + 1).trim());
        qp.records.setAttend(date, on);
        QuestPlugin.respond(ex, 200, "application/json; charset=utf-8", "{\"ok\":true}");
    }
}
