// Stand-in of the sign-in server (see the class comment).
package outside;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.SecureRandom;
import java.time.Duration;
import java.time.Instant;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for the sign-in server. Accounts come from a text file, one a line, tab-separated:
 * login id, password, display name, then (for the sync stand-in) the teacher's grants "id:stars,…"
 * and the start levels "subject:level,…". '#' starts a comment line.
 *
 * POST /auth/login (form login_id, password) → {token, external_id, display_name, expires_at}, 401 on
 * a wrong password; GET /auth/verify and POST /auth/logout take "Authorization: Bearer token".
 */
final class SignIn {

    private SignIn() {}

    record Account(String loginId, String password, String displayName, Map<String, Integer> grants,
                   Map<String, Integer> startLevels) {}

    private record Token(Account account, Instant expiresAt) {}

    private static final Duration LIFETIME = Duration.ofHours(12);
    private static final Map<String, Account> ACCOUNTS = new LinkedHashMap<>();
    private static final Map<String, Token> TOKENS = new ConcurrentHashMap<>();
    private static final SecureRandom RANDOM = new SecureRandom();

    static void install(HttpServer http, File accounts) throws IOException {
        for (String line : Files.readAllLines(accounts.toPath(), StandardCharsets.UTF_8)) {
            if (line.isBlank() || line.startsWith("#")) continue;
            String[] f = line.split("\t", -1);
            if (f.length < 3) throw new IOException("needs login id, password and name: " + line);
            ACCOUNTS.put(f[0], new Account(f[0], f[1], f[2], pairs(f.length > 3 ? f[3] : ""), pairs(f.length > 4 ? f[4] : "")));
        }
        http.createContext("/auth/login", ex -> {
            Map<String, String> in = Services.form(ex);
            Account a = ACCOUNTS.get(in.getOrDefault("login_id", ""));
            if (a == null || !a.password().equals(in.get("password"))) {
                Services.json(ex, 401, "{\"error\":\"invalid_credentials\",\"message\":\"IDか パスワードが ちがいます\"}");
                return;
            }
            String token = newId();
            Token t = new Token(a, Instant.now().plus(LIFETIME));
            TOKENS.put(token, t);
            Services.json(ex, 200, "{\"token\":" + Json.q(token) + "," + who(t) + ",\"display_name\":" + Json.q(a.displayName()) + "}");
        });
        http.createContext("/auth/verify", ex -> {
            Token t = token(ex);
            if (t == null) Services.json(ex, 401, "{\"error\":\"invalid_token\",\"message\":\"ログインしなおしてください\"}");
            else Services.json(ex, 200, "{" + who(t) + "}");
        });
        http.createContext("/auth/logout", ex -> {
            TOKENS.remove(bearer(ex));
            Services.send(ex, 204, "text/plain", new byte[0]);
        });
    }

    /** The account whose live token the request bears ("Authorization: Bearer …"), or null. */
    static Account caller(HttpExchange ex) {
        Token t = token(ex);
        return t == null ? null : t.account();
    }

    static String newId() {
        byte[] b = new byte[16];
        RANDOM.nextBytes(b);
        return HexFormat.of().formatHex(b);
    }

    private static String bearer(HttpExchange ex) {
        String h = ex.getRequestHeaders().getFirst("Authorization");
        return h != null && h.startsWith("Bearer ") ? h.substring(7).trim() : "";
    }

    private static Token token(HttpExchange ex) {
        Token t = TOKENS.get(bearer(ex));
        return t == null || t.expiresAt().isBefore(Instant.now()) ? null : t;
    }

    private static String who(Token t) {
        return "\"external_id\":" + Json.q(t.account().loginId()) + ",\"expires_at\":" + Json.q(t.expiresAt().toString());
    }

    private static Map<String, Integer> pairs(String field) {
        Map<String, Integer> m = new LinkedHashMap<>();
        for (String kv : field.split(",")) {
            int c = kv.indexOf(':');
            if (c > 0) m.put(kv.substring(0, c).trim(), Integer.parseInt(kv.substring(c + 1).trim()));
        }
        return m;
    }
}
