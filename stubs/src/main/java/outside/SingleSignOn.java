// Stand-in of the single sign-on server and its apps (see the class comment).
package outside;

import com.sun.net.httpserver.HttpServer;

import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for the single sign-on server and the outside apps behind it. POST /sso/ticket (form app,
 * with "Authorization: Bearer token") → {"ticket":"…"}, good once; GET /app/&lt;app&gt;?ticket=… is the
 * app's page of its own, naming the signed-in account. Point EQ_GALLERY_URL / EQ_TUTOR_URL at
 * /app/work-gallery and /app/ai-tutor here.
 */
final class SingleSignOn {

    private SingleSignOn() {}

    private record Ticket(String app, SignIn.Account account) {}

    private static final Map<String, Ticket> TICKETS = new ConcurrentHashMap<>();

    static void install(HttpServer http) {
        http.createContext("/sso/ticket", ex -> {
            SignIn.Account a = SignIn.caller(ex);
            if (a == null) { Services.json(ex, 401, "{\"error\":\"invalid_token\"}"); return; }
            String t = SignIn.newId();
            TICKETS.put(t, new Ticket(Services.form(ex).getOrDefault("app", ""), a));
            Services.json(ex, 200, "{\"ticket\":" + Json.q(t) + "}");
        });
        http.createContext("/app/", ex -> {
            String app = ex.getRequestURI().getPath().substring("/app/".length());
            Ticket t = TICKETS.remove(Services.form(ex).getOrDefault("ticket", ""));
            boolean ok = t != null && t.app().equals(app);
            String page = "<!doctype html><meta charset=\"utf-8\"><title>" + html(app) + "</title><h1>" + html(app) + "</h1><p>"
                    + (ok ? html(t.account().displayName()) + " (" + html(t.account().loginId()) + ") でログインしています"
                          : "ログインしていません（チケットが ありません）") + "</p>";
            Services.send(ex, ok ? 200 : 403, "text/html; charset=utf-8", page.getBytes(StandardCharsets.UTF_8));
        });
    }

    private static String html(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }
}
