// Stand-in of the sync server (see the class comment).
package outside;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for the sync server. POST /sync (all the learning totals) and POST /sync/pull (only
 * "received") take the plug-in's JSON with "Authorization: Bearer token". It keeps each account's last
 * payload and ★, and answers
 * {"account":{"stars":N,"starBalance":N},"grants":[{"id":"…","stars":N}],"startLevels":{"subject":N}}:
 * the grants listed for the account (less those any sync of the account, from any PC, reported as received:
 * the server remembers them), its start levels, and the
 * ★ of its last full payload ("account" is left out until one came).
 * GET /sync/last?login_id=… shows the last payload an account sent.
 */
final class SyncServer {

    private SyncServer() {}

    private static final Map<String, String> LAST = new ConcurrentHashMap<>();
    private static final Map<String, String> STARS = new ConcurrentHashMap<>();
    private static final Map<String, Set<String>> RECEIVED = new ConcurrentHashMap<>();

    static void install(HttpServer http) {
        http.createContext("/sync", SyncServer::handle);
    }

    private static void handle(HttpExchange ex) throws IOException {
        if (ex.getRequestURI().getPath().equals("/sync/last")) {
            String last = LAST.get(Services.form(ex).getOrDefault("login_id", ""));
            if (last == null) Services.json(ex, 404, "{\"error\":\"no_payload\"}");
            else Services.json(ex, 200, last);
            return;
        }
        SignIn.Account a = SignIn.caller(ex);
        if (a == null) { Services.json(ex, 401, "{\"error\":\"invalid_token\"}"); return; }
        String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        Map<?, ?> in;
        try { in = (Map<?, ?>) Json.parse(body); }
        catch (RuntimeException e) { Services.json(ex, 400, "{\"error\":\"bad_json\"}"); return; }
        LAST.put(a.loginId(), body);
        if (in.get("stars") instanceof Double s && in.get("starBalance") instanceof Double b)
            STARS.put(a.loginId(), "{\"stars\":" + s.intValue() + ",\"starBalance\":" + b.intValue() + "}");
        System.out.println("sync " + ex.getRequestURI().getPath() + " from " + a.loginId() + ": " + body.length() + " bytes");
        Set<String> got = RECEIVED.computeIfAbsent(a.loginId(), k -> ConcurrentHashMap.newKeySet());
        if (in.get("received") instanceof List<?> l) for (Object id : l) got.add(String.valueOf(id));
        StringBuilder r = new StringBuilder("{");
        if (STARS.containsKey(a.loginId())) r.append("\"account\":").append(STARS.get(a.loginId())).append(',');
        r.append("\"grants\":[");
        int n = 0;
        for (Map.Entry<String, Integer> g : a.grants().entrySet()) {
            if (got.contains(g.getKey())) continue;
            r.append(n++ > 0 ? "," : "").append("{\"id\":").append(Json.q(g.getKey())).append(",\"stars\":").append(g.getValue()).append('}');
        }
        r.append("],\"startLevels\":{");
        n = 0;
        for (Map.Entry<String, Integer> e : a.startLevels().entrySet())
            r.append(n++ > 0 ? "," : "").append(Json.q(e.getKey())).append(':').append(e.getValue());
        Services.json(ex, 200, r.append("}}").toString());
    }
}
