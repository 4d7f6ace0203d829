/*
 * HTTP handlers for a town map and its quest. Each handler reads an optional comma-separated
 * plain-text body, updates the shared `qp.shakai` state and the `qp.shakaiBuilt` kind set, saves
 * through saveShakai or saveShakaiDex, and answers with a JSON string. Record changes are saved at
 * once on the request thread. Block edits are deferred through qp.schedule, and each deferred task
 * saves again. Every handler responds 200 even when the input does not parse, so outcomes appear
 * only in the JSON body.
 */
package com.ralvilia.quest;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.nio.charset.StandardCharsets;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;

final class ShakaiRoutes {
    private ShakaiRoutes() {}

    static void handleShakaiReport(QuestPlugin qp, HttpExchange ex) throws IOException {
        QuestPlugin.respond(ex, 200, "application/json; charset=utf-8", qp.shakaiReportJson());
    }
    static void handleShakaiMap(QuestPlugin qp, HttpExchange ex) throws IOException {
        QuestPlugin.respond(ex, 200, "application/json; charset=utf-8", qp.shakai.townJson());
    }
    static void handleShakaiGo(QuestPlugin qp, HttpExchange ex) throws IOException {
        // With no player online there is nobody to teleport, so it reports "noplayer" and
        // schedules nothing.
        if (!qp.anyoneOnline()) {
            QuestPlugin.respond(ex, 200, "application/json; charset=utf-8", "{\"ok\":false,\"error\":\"noplayer\"}");
            return;
        }
        // goToTown hands its callback a location `at`. The callback takes whichever online player
        // the stream yields first. A player may have left by the time the callback runs, hence the
        // null check.
        qp.schedule(() -> qp.shakai.goToTown(at -> {
            qp.saveShakai();
            Player p = Bukkit.getOnlinePlayers().stream().findFirst().orElse(null);
            if (p != null && at != null) {
                p.teleport(at);
                qp.missionArrived.put("shakai", System.currentTimeMillis());
                p.sendTitle("§b🗺️ まち", "しらちずに 行きます！ ▲が 北",
                        5, 50, 10);
            }
        }));
        // The reply is sent before the scheduled task runs, so ok only means the request was
        // accepted.
        QuestPlugin.respond(ex, 200, "application/json; charset=utf-8", "{\"ok\":true}");
    }
    static void handleShakaiPlace(QuestPlugin qp, HttpExchange ex) throws IOException {
        // The body is "gx,gz,kind". For example, "3,-2,shop" gives gx=3, gz=-2 and kind "shop".
        // Split limit -1 keeps trailing empty fields, so "3,-2," yields kind "". Fields after the
        // third are ignored.
        String[] p = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).trim().split(",", -1);
        if (p.length >= 3) {
            // Non-numeric coordinates skip the whole update silently, but the current map is still
            // returned.
            try { int gx = Integer.parseInt(p[0]), gz = Integer.parseInt(p[1]); String kind = p[2];
                qp.shakai.record(gx, gz, kind);
                // The dex file is written only when the kind is new to the set.
                if (qp.shakaiBuilt.add(kind)) qp.saveShakaiDex();
                qp.saveShakai();
                qp.schedule(() -> { qp.shakai.buildAt(gx, gz, kind); qp.saveShakai(); });
            } catch (NumberFormatException ignored) {}
        }
        QuestPlugin.respond(ex, 200, "application/json; charset=utf-8", qp.shakai.townJson());
    }
    // わたしの しらちず（図鑑）= まちに ある種類も 足して、建てた種類の一覧を返す
    static void handleShakaiDex(QuestPlugin qp, HttpExchange ex) throws IOException {
        // addAll is true only if the town holds a kind not yet in the set, so the dex is saved
        // only then.
        if (qp.shakaiBuilt.addAll(qp.shakai.kinds())) qp.saveShakaiDex();
        StringBuilder sb = new StringBuilder("{\"built\":[");
        boolean first = true;
        // Names are escaped and comma-joined. For example, {"built":["home","shop"]}, or
        // {"built":[]} when the set is empty.
        for (String k : qp.shakaiBuilt) { sb.append(first ? "" : ",").append('"').append(QuestPlugin.esc(k)).append('"'); first = false; }
        QuestPlugin.respond(ex, 200, "application/json; charset=utf-8", sb.append("]}").toString());
    }
    // まち消し（1タイルの記録とブロックを消す）
    static void handleShakaiRemove(QuestPlugin qp, HttpExchange ex) throws IOException {
        // The body is "gx,gz". The record is dropped and saved now, and the blocks are cleared
        // later.
        String[] p = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).trim().split(",", -1);
        if (p.length >= 2) {
            try { int gx = Integer.parseInt(p[0]), gz = Integer.parseInt(p[1]);
                qp.shakai.removeRecord(gx, gz);
                qp.saveShakai();
                qp.schedule(() -> { qp.shakai.clearAt(gx, gz); qp.saveShakai(); });
            } catch (NumberFormatException ignored) {}
        }
        QuestPlugin.respond(ex, 200, "application/json; charset=utf-8", qp.shakai.townJson());
    }
    // まちを くずす（記録も ブロックも 消す）
    static void handleShakaiTownReset(QuestPlugin qp, HttpExchange ex) throws IOException {
        // Records are cleared and saved immediately, while the in-world reset is deferred and
        // saved again afterwards.
        qp.shakai.clearRecords();
        qp.saveShakai();
        qp.schedule(() -> { qp.shakai.resetTown(); qp.saveShakai(); });
        QuestPlugin.respond(ex, 200, "application/json; charset=utf-8", qp.shakai.townJson());
    }
    // ものづくり道場（街クエスト）
    static void handleShakaiQuestStart(QuestPlugin qp, HttpExchange ex) throws IOException {
        String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).trim();
        // Only a body of exactly "2" selects level 2. Anything else, including an empty body,
        // gives level 1.
        int lv = "2".equals(body) ? 2 : 1;
        // Level 1 also schedules building "home" at homeGx/homeGz and saves after. Level 2 saves
        // right away.
        qp.shakai.startQuest(lv);
        // レベル1 始まりで「おうち」を現実マイクラに建てる
        if (lv == 1) qp.schedule(() -> { qp.shakai.buildAt(qp.shakai.homeGx(), qp.shakai.homeGz(), "home"); qp.saveShakai(); });
        else qp.saveShakai();
        QuestPlugin.respond(ex, 200, "application/json; charset=utf-8", qp.shakai.questJson());
    }
    static void handleShakaiQuestState(QuestPlugin qp, HttpExchange ex) throws IOException {
        QuestPlugin.respond(ex, 200, "application/json; charset=utf-8", qp.shakai.questJson());
    }
    static void handleShakaiQuestAnswer(QuestPlugin qp, HttpExchange ex) throws IOException {
        String kind = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).trim();
        String r = qp.shakai.questAnswer(kind);
        // A null answer means no quest is running. It is reported as "notquest" and nothing is
        // saved.
        if (r == null) r = "notquest"; else qp.saveShakai();
        QuestPlugin.respond(ex, 200, "application/json; charset=utf-8",
                "{\"result\":\"" + r + "\",\"quest\":" + qp.shakai.questJson() + "}");
    }
    static void handleShakaiQuestPlace(QuestPlugin qp, HttpExchange ex) throws IOException {
        String[] p = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).trim().split(",", -1);
        // "notquest" also covers a body with fewer than two fields or non-numeric coordinates.
        String result = "notquest";
        if (p.length >= 2) {
            try { int gx = Integer.parseInt(p[0]), gz = Integer.parseInt(p[1]);
                // questPlace results map as follows: null gives notquest, "#taken" gives taken, an
                // empty string gives wrong, and any other string is the built kind and gives
                // correct.
                String built = qp.shakai.questPlace(gx, gz);
                if (built == null) result = "notquest";
                else if (built.equals("#taken")) result = "taken";
                else if (built.isEmpty()) result = "wrong";
                else {
                    result = "correct";
                    if (qp.shakai.questLv() == 1) qp.markMission(5); // 第6のなぞ: ものづくり道場マイクラクリア

                    // A correct placement also adds its kind to the dex, and the dex is saved only
                    // when the kind is new.
                    if (qp.shakaiBuilt.add(built)) qp.saveShakaiDex();
                    qp.schedule(() -> { qp.shakai.buildAt(gx, gz, built); qp.saveShakai(); });
                }
            } catch (NumberFormatException ignored) {}
        }
        QuestPlugin.respond(ex, 200, "application/json; charset=utf-8",
                "{\"result\":\"" + result + "\",\"quest\":" + qp.shakai.questJson()
                + ",\"map\":" + qp.shakai.townJson() + "}");
    }
    static void handleShakaiQuestStop(QuestPlugin qp, HttpExchange ex) throws IOException {
        qp.shakai.stopQuest();
        qp.saveShakai();
        QuestPlugin.respond(ex, 200, "application/json; charset=utf-8", qp.shakai.questJson());
    }
}
