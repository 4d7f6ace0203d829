package com.ralvilia.quest;
import com.sun.net.httpserver.Filter;
import com.sun.net.httpserver.HttpContext;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.time.Instant;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.NamespacedKey;
import org.bukkit.boss.BossBar;
import org.bukkit.boss.KeyedBossBar;
import org.bukkit.entity.Player;
import org.bukkit.event.Listener;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.util.Vector;

public class QuestPlugin extends JavaPlugin implements Listener {
    private HttpServer http;
    volatile boolean sharedPc = false;
    Agent progAgent;
    ProgHere progHere;
    ProgRun progRun;
    Creds creds;
    volatile String authToken;
    volatile String authExternalId;
    volatile String authDisplayName;
    volatile String authLoginId;
    volatile Instant authExpiresAt;

    volatile String authState = "checking";
    volatile String authMessage = "";
    volatile int authRetryAfter = 0;
    // Only honoured together with devHarness(), see startAuth().
    private static final boolean AUTH_OFF_ENV = "1".equals(System.getenv("EQ_AUTH_OFF"));

    private BossBar authBar;

    void startProg(ProgIR.Build built, boolean stepOnly, boolean demo, boolean here, boolean machi) {
        if (progRun != null) progRun.cancel();
        Player p = getServer().getOnlinePlayers().stream().findFirst().orElse(null);
        if (here) {
            Location start = progHere.begin(p);
            if (start == null) { getLogger().warning("[prog] 🧍 ここから が使えない（プレイヤーが居ない）"); return; }
            Agent.sweepStraysNear(start, 28);
            progAgent.spawn(start);
            progAgent.watch(progHere);
            int[] b = unionBounds(progHere.bounds(), built);
            if (machi) b = clampToPlot(b, townKey());
            if (b != null) progAgent.bounds(b[0], b[1], b[2], b[3], b[4], b[5]);
            progRun = new ProgRun(this, progAgent, start, built, progHere.rot());
            getLogger().info("[prog] 🧍 ここから " + built.blocks.size() + " ブロック @ "
                    + start.getBlockX() + "," + start.getBlockY() + "," + start.getBlockZ()
                    + " 向き=" + progHere.rot()
                    + (built.ground > 0 ? " ⛔地面に置こうとした=" + built.ground : ""));
            if (stepOnly) progRun.one();
            else progRun.play(60L, 6L, () -> {
                if (!built.blocks.isEmpty()) progAgent.clearFootprints();
                int woke = progHere.wakeMobs();
                if (woke > 0) getLogger().info("[prog] 🐄 ここから 生きもの " + woke + " ひきが 動き出した");
                progHere.save();
                if (progAgent.blocked() > 0) {
                    getLogger().warning("[prog] 🚨 " + progAgent.blocked() + " 個が 置けなかった（範囲の外か 戻せる量を超えた）");
                    Player pl = getServer().getOnlinePlayers().stream().findFirst().orElse(null);
                    if (pl != null) pl.sendMessage("§c🚨 §f" + progAgent.blocked()
                            + " こが おけませんでした（もどせる りょうを こえたか、はんいの そと）");
                }
            });
            return;
        }
        progAgent.watch(null);
        // Without a town the program runs on the shared agent square.
        String key = machi ? townKey() : "prog:5:2";
        Location home = street(key).openWorkshop(key);
        if (home == null) {
            getLogger().warning("[prog] " + (machi ? "町の区画" : "エージェント広場") + "が作れなかった（プレイヤーが居ない？）");
            return;
        }
        street(key).reset(key);
        progAgent.spawn(home);
        int[] lot = street(key).lotBounds(key);
        if (lot != null) progAgent.bounds(lot[0], lot[1], lot[2], lot[3], lot[4], lot[5]);
        progRun = new ProgRun(this, progAgent, home, built);
        Location view = street(key).viewSpot(key);
        if (view != null) aimAt(view, home, built);
        if (p != null && view != null) { p.teleport(view); p.setVelocity(new Vector(0, 0, 0)); }
        pinWorkshop(view);
        getLogger().info("[prog] " + built.blocks.size() + " ブロック / " + built.steps.size() + " 手");
        if (stepOnly) progRun.one();
        else progRun.play(60L, 6L, () -> {
            getLogger().info("[prog] おわり " + progAgent.describe());
            warnBlocked(progAgent.blocked());
        });
    }

    void warnBlocked(int n) {
        if (n <= 0) return;
        getLogger().warning("[prog] 🚨 " + n + " 個が 区画の外なので置けなかった（世界が計算どおりになっていない）");
        Player pl = Bukkit.getOnlinePlayers().stream().findFirst().orElse(null);
        if (pl != null) pl.sendMessage("§c🚨 §f" + n
                + " 個が ひろばの 外だったので 置けませんでした（プログラムは 合っているかもしれません。もっと みじかくしてみてください）");
    }

    private boolean sameOrigin(HttpExchange ex) {
        return Origin.allowed(ex.getRequestHeaders().getFirst("Sec-Fetch-Site"),
                ex.getRequestHeaders().getFirst("Origin"), ex.getRequestHeaders().getFirst("Host"));
    }

    HttpContext post(String path, HttpHandler h) {
        return ctx(path, ex -> {
            if (!"POST".equals(ex.getRequestMethod())) {
                respond(ex, 405, JSON, "{\"ok\":false,\"error\":\"POST only\"}");
                return;
            }
            h.handle(ex);
        });
    }

    HttpContext ctx(String path, HttpHandler h) {
        HttpContext c = http.createContext(path, h);
        // Every context checks the origin and, outside the public paths, the login.
        c.getFilters().add(new Filter() {
            @Override
            public String description() {
                return "auth-gate";
            }

            @Override
            public void doFilter(HttpExchange ex, Filter.Chain chain) throws IOException {
                try {
                    Splash.close(QuestPlugin.this.getLogger(), "あそぶ画面から " + ex.getRequestURI().getPath());
                } catch (Throwable e) {
                    // the splash is best-effort only
                }
                String p = ex.getRequestURI().getPath();
                if (!sameOrigin(ex)) {
                    respond(ex, 403, JSON, "{\"ok\":false,\"error\":\"origin\"}");
                    return;
                }
                boolean asset = p.endsWith(".png") || p.endsWith(".css") || p.endsWith(".js") || p.endsWith(".ico")
                        || p.equals("/dex.json") || p.equals("/ja.json") || p.equals("/spellkeys");
                boolean free = p.equals("/") || p.startsWith("/auth/") || asset || p.equals("/alive")
                        || p.equals("/leaving") || p.equals("/netinfo") || p.equals("/ping");
                if (!free && !authOk()) {
                    authNoticeSoon();
                    respond(ex, 403, JSON, "{\"ok\":false,\"error\":\"auth\",\"state\":\""
                            + esc(authState) + "\",\"shared\":" + sharedPc
                            + ",\"message\":\"" + esc(authMessage) + "\"}");
                    return;
                }
                chain.doFilter(ex);
            }
        });
        return c;
    }

    volatile boolean authOff = false;

    private void startAuth() {
        creds = new Creds(getDataFolder(), getLogger());
        authOff = AUTH_OFF_ENV && devHarness();
        if (AUTH_OFF_ENV && !authOff) {
            getLogger().warning("[auth] EQ_AUTH_OFF は開発の作業フォルダ(testserver/)でしか効きません —— 認証は有効のままです");
        }
        if (authOff) {
            authState = "ok";
            getLogger().warning("[auth] EQ_AUTH_OFF=1 —— ログインを省いて動かしています（開発機のみ・配布物では効きません）");
            return;
        }
        authMessage = "ログインを 確認しています...";
        // The saved session is checked against the auth server off the main thread.
        new Thread(() -> {
            try {
                restoreSession();
            } catch (Throwable t) {
                getLogger().warning("[auth] 起動時の確認に失敗しました: " + t.getClass().getSimpleName());
                authNeedLogin("ログインの 確認が できませんでした。もう一度 ログインしてください");
            }
            if ("checking".equals(authState)) {
                authNeedLogin("はじめに ログインしてください");
            }
        }, "eq-auth").start();
    }

    private void restoreSession() {
        Creds.Saved s = creds.load();
        if (s == null || s.token() == null) {
            authNeedLogin("はじめに ログインしてください");
            return;
        }
        try {
            Auth.Check c = Auth.verify(s.token());
            authLoginId = s.loginId();
            authAccept(s.token(), c.externalId(), s.displayName(), c.expiresAt());
        } catch (Auth.AuthException e) {
            if (e.credentialsDead()) {
                if (s.loginId() != null && s.password() != null) {
                    signIn(s.loginId(), s.password(), true);
                } else {
                    creds.clear();
                    authNeedLogin("ログインの ゆうこうきげんが きれました。もういちど ログインしてください");
                }
            } else {
                authOffline(s);
            }
        }
    }

    synchronized boolean signIn(String loginId, String password, boolean silent) {
        try {
            Auth.Session s = Auth.login(loginId, password);
            authLoginId = loginId;
            creds.save(new Creds.Saved(s.token(), loginId, password, s.externalId(),
                    s.displayName(), s.expiresAt() == null ? null : s.expiresAt().toString()));
            authAccept(s.token(), s.externalId(), s.displayName(), s.expiresAt());
            return true;
        } catch (Auth.AuthException e) {
            switch (e.status) {
                case 401 -> {
                    creds.clear();
                    authNeedLogin(silent ? "この アカウントは いま つかえません" : "IDか パスワードが ちがいます");
                }
                case 403 -> authNeedLogin(serverSaid(e, "この アカウントでは スタディクラフトを つかえません"));
                case 429 -> {
                    authRetryAfter = e.retryAfter == null ? 1800 : e.retryAfter.intValue();
                    authState = "locked";
                    authMessage = "なんかい まちがえたので、しばらく まってください（あと約"
                            + Math.max(1, authRetryAfter / 60) + "分）";
                }
                default -> authNeedLogin("にんしょうサーバーに つながりません。じかんを おいて ためしてください");
            }
            getLogger().warning("[auth] ログインできませんでした (" + e.status + " " + e.code + ")");
            return false;
        }
    }

    // Uses the server's own message only when it is a short single line, not a bare HTTP status.
    private static String serverSaid(Auth.AuthException e, String fallback) {
        String m = e.getMessage();
        if (m == null) return fallback;
        m = m.replace('\n', ' ').replace('\r', ' ').trim();
        if (!m.isEmpty() && !m.startsWith("HTTP ")) {
            return m.length() <= 60 ? m : fallback;
        }
        return fallback;
    }

    private void authAccept(String token, String extId, String name, Instant exp) {
        authToken = token;
        authExternalId = extId;
        authDisplayName = name;
        authExpiresAt = exp;
        authState = "ok";
        authMessage = "";
        authRetryAfter = 0;
        schedule(this::authShow);
        getLogger().info("[auth] ログインできました (id=" + extId + ")");
        adoptAccount(extId, this::syncNow);
    }

    void syncNow() { syncNow(false, null); }

    void syncPull(boolean force, Runnable andThen) {
        String loginId = authLoginId;
        String token = authToken;
        if (!Sync.enabled() || loginId == null || token == null) { then(andThen); return; }
        try {
            Sync.pull(token, loginId, syncPayloadLight(loginId), force, this::applySyncReply, andThen);
        } catch (Exception e) {
            getLogger().fine("[sync] ⭐の 取りに行きで 転びました (" + e.getClass().getSimpleName() + ")");
            then(andThen);
        }
    }

    void syncNow(boolean force, Runnable andThen) {
        try {
            String loginId = authLoginId;
            String token = authToken;
            if (!Sync.enabled() || loginId == null || token == null) { then(andThen); return; }
            if (andThen == null)
                Sync.send(token, loginId, syncPayload(loginId), this::applySyncReply);
            else
                Sync.sendThen(token, loginId, syncPayload(loginId), force, andThen);
        } catch (Exception e) {
            getLogger().fine("[sync] 組み立てられませんでした (" + e.getClass().getSimpleName() + ")");
            then(andThen);
        }
    }

    private void then(Runnable r) {
        if (r == null) return;
        try { r.run(); } catch (Exception e) { getLogger().fine("[sync] 後始末で転びました: " + e); }
    }

    void authNeedLogin(String why) {
        authToken = null;
        authExternalId = null;
        authExpiresAt = null;
        authLoginId = null;
        authState = "login";
        authMessage = why;
        schedule(this::authShow);
    }

    // Falls back to the saved session while it has not expired yet.
    private void authOffline(Creds.Saved s) {
        Instant exp = null;
        try { if (s.expiresAt() != null) exp = Instant.parse(s.expiresAt()); } catch (Exception ignore) {}
        if (exp != null && !exp.isBefore(Instant.now())) {
            authToken = s.token();
            authExternalId = s.externalId();
            authDisplayName = s.displayName();
            authLoginId = s.loginId();
            authExpiresAt = exp;
            authState = "offline";
            authMessage = "にんしょうサーバーに つながらないので、まえの ログインで つづけています";
            if (s.externalId() != null) adoptAccount(s.externalId(), () -> {});
            schedule(this::authShow);
            getLogger().warning("[auth] 認証サーバーに接続できません。保存済みのログインで続行します（期限 " + exp + "）");
        } else {
            authNeedLogin("にんしょうサーバーに つながりません。ネットに つないでから ログインしてください");
            getLogger().warning("[auth] 認証サーバーに接続できず、保存済みの期限も切れています");
        }
    }

    private NamespacedKey authBarKey() { return new NamespacedKey(this, "authbar"); }

    private void authBarCleanup() {
        KeyedBossBar old = Bukkit.getBossBar(authBarKey());
        if (old != null) {
            old.removeAll();
            old.setVisible(false);
        }
        Bukkit.removeBossBar(authBarKey());
        authBar = null;
    }

    private volatile boolean authSaid = false;

    static final String JSON = "application/json; charset=utf-8";

}
