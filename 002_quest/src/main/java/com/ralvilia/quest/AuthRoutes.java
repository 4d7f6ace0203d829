/*
 * Static HTTP handlers for the page's sign-in, settings, network-info, tablet, page-leaving, quit
 * and single-sign-on endpoints. Each handler takes the plugin and the exchange, reads or changes
 * the plugin's public fields, and always answers through QuestPlugin.respond. Login reuses the
 * auth-state reply. Logout keeps the old token, sends records first and only then revokes the
 * token and may relaunch. Leaving and quit prepare or schedule a server stop, and SSO finishes its
 * reply on a worker thread.
 */
package com.ralvilia.quest;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * auth / setting / net / tablet / leaving / quit / sso — small HTTP API endpoints for sign-in,
 * shared-PC settings, network info, the tablet switch, page-leaving and quitting. State stays on
 * the plugin.
 */
final class AuthRoutes {

    /**
     * Private constructor, so the class is never instantiated and holds only static handlers.
     */
    private AuthRoutes() {}

    /** /api/auth/state —— ログイン状態・名前・期限・保存可否を JSON で返す。 */
    static void handleAuthState(QuestPlugin qp, HttpExchange ex) throws IOException {
        // The JSON is built by concatenation. Text fields pass through esc, with null name and
        // expiry sent as empty strings, while the booleans and retryAfter are written as raw
        // literals. canSave is true only when creds exists and reports that encryption is
        // available.
        QuestPlugin.respond(ex, 200, "application/json; charset=utf-8",
                "{\"state\":\"" + QuestPlugin.esc(qp.authState) + "\",\"shared\":" + qp.sharedPc
                + ",\"ok\":" + qp.authOk() + ",\"message\":\"" + QuestPlugin.esc(qp.authMessage)
                + "\",\"name\":\"" + QuestPlugin.esc(qp.authDisplayName == null ? "" : qp.authDisplayName)
                + "\",\"retryAfter\":" + qp.authRetryAfter
                + ",\"expiresAt\":\"" + QuestPlugin.esc(qp.authExpiresAt == null ? "" : qp.authExpiresAt.toString()) + "\""
                // ログイン情報を暗号化して保存できるかどうか
                + ",\"canSave\":" + (qp.creds != null && qp.creds.encryptionAvailable()) + "}");
    }

    /** POST /api/auth/login —— 画面から受け取った ID とパスワードでサインインし、現在の状態を返す。 */
    static void handleAuthLogin(QuestPlugin qp, HttpExchange ex) throws IOException {
        if (!"POST".equals(ex.getRequestMethod())) { QuestPlugin.respond(ex, 405, "text/plain", "POST only"); return; }
        String body = new String(ex.getRequestBody().readAllBytes(), java.nio.charset.StandardCharsets.UTF_8);
        String loginId = Auth.str(body, "login_id");
        String password = Auth.str(body, "password");
        // Missing or blank credentials get ok:false and state login with status 200, so the page
        // can show the message, and signIn is never called.
        if (loginId == null || password == null || loginId.isBlank() || password.isBlank()) {
            QuestPlugin.respond(ex, 200, "application/json; charset=utf-8",
                    "{\"ok\":false,\"state\":\"login\",\"message\":\"IDと パスワードを いれてください\"}");
            return;
        }
        qp.signIn(loginId, password, false);
        // The reply is the same JSON as /api/auth/state, so it shows whatever state signIn left
        // behind.
        handleAuthState(qp, ex);
    }

    /** POST /api/auth/logout —— 記録を送ってからログアウトし、共有PCでは必要なら入れ替えのため再起動する。 */
    static void handleAuthLogout(QuestPlugin qp, HttpExchange ex) throws IOException {
        if (!"POST".equals(ex.getRequestMethod())) { QuestPlugin.respond(ex, 405, "text/plain", "POST only"); return; }
        // The lambda below reads t, not the field, so it revokes the token that was active when
        // logout was requested.
        String t = qp.authToken;  // syncNow の前に手元に控えておく
        // acctFresh is cleared only when this account already has a saved record on this PC; the
        // branch itself just logs.
        if (qp.acctFresh && qp.acctKey != null && Accounts.hasRecord(qp.getDataFolder(), qp.acctKey)) {
            qp.acctFresh = false;
            qp.getLogger().info("[account] この端末でも 記録ができたので、ログアウト前に 送ります");
        }
        // Having no updater counts as allowed.
        boolean allowed = qp.updater == null || qp.updater.oneBootAllowed();
        // 入れ替え先のバージョン（入れ替えない場合は null）
        String swapTo = qp.sharedPc && allowed && Relaunch.launcherGuarded()
                ? Relaunch.readyForSwap(qp.getDataFolder().getParentFile().getParentFile(),
                        qp.getDataFolder(), qp.getDescription().getName(), qp.getDescription().getVersion())
                : null;
        // 送信が終わったあとにトークンを失効させ、必要なら入れ替える
        qp.syncNow(true, () -> {
            if (t != null) Auth.logout(t);
            // Runs only when a swap version was chosen above.
            if (swapTo != null) relaunchForSwap(qp, swapTo);
        });
        // Credentials are cleared and the login state is set right away, without waiting for the
        // sync callback. relaunch:true means a swap was chosen, even though relaunchForSwap can
        // still stop early.
        qp.creds.clear();
        qp.authNeedLogin(qp.sharedPc
                ? "交代しました。つぎの ひとの ID を いれてください"
                : "ログアウトしました");
        QuestPlugin.respond(ex, 200, "application/json; charset=utf-8",
                "{\"ok\":true,\"relaunch\":" + (swapTo != null) + "}");
    }

    /** /api/settings GET/POST —— handinput / voice / shared を key=1/true の形で切り替え、現在値を返す。 */
    static void handleSetting(QuestPlugin qp, HttpExchange ex) throws IOException {
        // A GET, or any non-POST, changes nothing and only returns the current values.
        if ("POST".equals(ex.getRequestMethod())) {
            String body = new String(ex.getRequestBody().readAllBytes(), java.nio.charset.StandardCharsets.UTF_8).trim();
            int eq = body.indexOf('=');
            // A body without '=' is the value for handinput, so "1" sets handInput to true.
            String key = eq < 0 ? "handinput" : body.substring(0, eq).trim();
            String val = eq < 0 ? body : body.substring(eq + 1).trim();
            // want is true for values starting with "1" (such as "1" or "10") or equal to "true"
            // in any case. Anything else, including an empty value, gives false.
            boolean want = val.startsWith("1") || val.equalsIgnoreCase("true");
            if ("voice".equals(key)) {
                if (want != qp.voiceInput) { qp.voiceInput = want; qp.saveSettings(); }
            } else if ("shared".equals(key)) {
                if (want != qp.sharedPc) {
                    qp.sharedPc = want; qp.saveSettings();
                    qp.getLogger().info("[pc] このパソコンを「" + (want ? "教室の みんなの1台" : "家の1台") + "」にしました");
                }
            } else if (want != qp.handInput) { qp.handInput = want; qp.saveSettings(); }
        }
        QuestPlugin.respond(ex, 200, "application/json; charset=utf-8",
                "{\"handinput\":" + qp.handInput + ",\"voice\":" + qp.voiceInput
                + ",\"shared\":" + qp.sharedPc + ",\"accounts\":" + qp.accountsOnThisPc() + "}");
    }

    /** /api/net —— タブレットから接続できるか、ポート、LAN 上の URL 一覧を返す。 */
    static void handleNetInfo(QuestPlugin qp, HttpExchange ex) throws IOException {
        boolean tabletMode = !(QuestPlugin.BIND_HOST.equals("127.0.0.1") || QuestPlugin.BIND_HOST.equalsIgnoreCase("localhost"));
        StringBuilder urls = new StringBuilder("[");
        boolean first = true;
        for (String ip : lanIPv4()) { if (!first) urls.append(','); urls.append("\"http://").append(ip).append(':').append(QuestPlugin.PORT).append('"'); first = false; }
        urls.append(']');
        QuestPlugin.respond(ex, 200, "application/json; charset=utf-8",
                "{\"tablet\":" + tabletMode + ",\"port\":" + QuestPlugin.PORT + ",\"urls\":" + urls + "}");
    }

    /** /api/tablet/on —— tablet.on フラグファイルを作る／消す（本文に off があれば消す）。次の起動から効く。 */
    static void handleTabletOn(QuestPlugin qp, HttpExchange ex) throws IOException {
        // The method is not checked, and the word off anywhere in the body deletes the file, so
        // "turn off" deletes it and any other body writes it.
        boolean off = new String(ex.getRequestBody().readAllBytes(), java.nio.charset.StandardCharsets.UTF_8).contains("off");
        // This relative path is resolved against the process working directory.
        java.io.File f = new java.io.File("tablet.on");
        try {
            if (off) java.nio.file.Files.deleteIfExists(f.toPath());
            else java.nio.file.Files.write(f.toPath(), "これがあると タブレットから つなげます。消すと このPCだけに もどります。\n".getBytes(java.nio.charset.StandardCharsets.UTF_8));
        } catch (Exception e) {
            qp.getLogger().warning("📱 tablet.on を " + (off ? "消せ" : "作れ") + "ませんでした: " + e);
            // A failure still answers 200, with ok:false.
            QuestPlugin.respond(ex, 200, "application/json; charset=utf-8", "{\"ok\":false}");
            return;
        }
        qp.getLogger().info("📱 tablet mode を " + (off ? "OFF" : "ON") + " にしました（次の起動から）: " + f.getAbsolutePath());
        QuestPlugin.respond(ex, 200, "application/json; charset=utf-8", "{\"ok\":true,\"on\":" + (!off) + "}");
    }

    /** /api/leaving?id= —— 画面が閉じられた報せ。開いている画面が無くなったら停止を予約する。 */
    static void handleLeaving(QuestPlugin qp, HttpExchange ex) throws IOException {
        // Without an id, nothing changes, but the reply is still ok.
        String id = QuestPlugin.parseQuery(ex.getRequestURI().getQuery()).get("id");
        if (id != null) {
            boolean empty;
            // Removal and the emptiness check share one lock, so two pages leaving together cannot
            // both see the other still open. When the set is empty, stopArmed and its timestamp
            // are set for later use.
            synchronized (qp.livePages) { qp.livePages.remove(id); empty = qp.livePages.isEmpty(); }
            if (empty) { qp.stopArmed = true; qp.stopArmedAt = System.currentTimeMillis(); }
            else qp.getLogger().info("あそぶ画面が1つ閉じられました（ほかに " + qp.livePages.size() + " つ開いているので停止しません）");
        }
        // no-store keeps this notice from being answered from a cache.
        ex.getResponseHeaders().set("Cache-Control", "no-store");
        QuestPlugin.respond(ex, 200, "text/plain", "ok");
    }

    /** /api/quit —— 「おわる」。先に返事をしてからサーバーを停止する。 */
    static void handleQuit(QuestPlugin qp, HttpExchange ex) throws IOException {
        if (!"POST".equals(ex.getRequestMethod())) { QuestPlugin.respond(ex, 405, "text/plain", "POST only"); return; }
        // The reply is sent first so the client gets "bye". The shutdown is then handed to the
        // server scheduler instead of running on the HTTP thread.
        QuestPlugin.respond(ex, 200, "text/plain", "bye");
        qp.getLogger().info("「おわる」が押されました — サーバーを停止します。");
        qp.getServer().getScheduler().runTask(qp, () -> qp.getServer().shutdown());
    }

    /** /api/sso —— 外部アプリへのシングルサインオン URL を別スレッドで作って返す。 */
    static void handleSso(QuestPlugin qp, HttpExchange ex, String app, String base) throws IOException {
        // Only these two app names are gated by their switches; other names pass through.
        if (("work-gallery".equals(app) && !Sso.galleryOn()) || ("ai-tutor".equals(app) && !Sso.tutorOn())) {
            QuestPlugin.respond(ex, 200, "application/json; charset=utf-8",
                    "{\"ok\":false,\"message\":\"いまは つかえません\"}");
            return;
        }
        // With authOff, placeholder values fill in only the missing token or login id; real values
        // are kept.
        String token = qp.authOff && qp.authToken == null ? "dev-token" : qp.authToken;
        String loginId = qp.authOff && qp.authLoginId == null ? "test" : qp.authLoginId;
        if (token == null || loginId == null) {
            QuestPlugin.respond(ex, 200, "application/json; charset=utf-8",
                    "{\"ok\":false,\"message\":\"さきに ログインしてください\"}");
            return;
        }
        // The display name is read once, here, before the worker thread starts.
        final String fName = qp.authDisplayName;
        // The ticket is built on its own thread, and that thread writes the reply. A failed write
        // is only logged, and offline:true is added when the target was not reachable.
        new Thread(() -> {
            Sso.Open o = Sso.ticket(app, base, token, loginId, fName);
            String json = "{\"ok\":true,\"url\":\"" + QuestPlugin.esc(o.url()) + "\""
                    + (o.reachable() ? "" : ",\"offline\":true") + "}";
            try { QuestPlugin.respond(ex, 200, "application/json; charset=utf-8", json); }
            catch (IOException e) { qp.getLogger().warning("[sso] 返事を返せませんでした: " + e.getMessage()); }
        }, "eq-sso").start();
    }

    /** 交代時に新しいバージョンへ入れ替えるため、中継を起動してからサーバーを停止する。 */
    private static void relaunchForSwap(QuestPlugin qp, String ver) {
        // It stops quietly if markTried or spawnRelay returns false, so shutdown is scheduled only
        // after both succeed.
        if (!Relaunch.markTried(qp.getLogger(), qp.getDataFolder(), ver)) return;
        if (!Relaunch.spawnRelay(qp.getLogger())) return;
        qp.getLogger().info("[oneboot] 交代なので " + ver + " に入れ替えます（いったん終わって すぐ戻ります）");
        qp.getServer().getScheduler().runTask(qp, () -> qp.getServer().shutdown());
    }

    /** 仮想アダプタを除いた LAN 上の IPv4 アドレスを lanRank の順に返す。 */
    private static List<String> lanIPv4() {
        List<String> out = new ArrayList<>();
        try {
            for (NetworkInterface ni : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                // Interfaces that are down, loopback or point-to-point are skipped.
                if (!ni.isUp() || ni.isLoopback() || ni.isPointToPoint()) continue;
                // String.valueOf turns a null display name into "null" instead of throwing.
                String dn = String.valueOf(ni.getDisplayName()).toLowerCase(java.util.Locale.ROOT);
                if (dn.contains("virtual") || dn.contains("vmware") || dn.contains("hyper-v")
                        || dn.contains("vbox") || dn.contains("docker")) continue;
                for (InetAddress a : Collections.list(ni.getInetAddresses())) {
                    // Only site-local IPv4 addresses (10/8, 172.16/12, 192.168/16) are kept.
                    if (a instanceof Inet4Address && a.isSiteLocalAddress()) out.add(a.getHostAddress());
                }
            }
        } catch (Exception ignored) {}
        // Ascending lanRank order; the comparator subtracts the two ranks.
        out.sort((x, y) -> QuestPlugin.lanRank(x) - QuestPlugin.lanRank(y));
        return out;
    }
}
