/*
 * Talks to the sign-in server and turns its replies into Session and Check records or an
 * AuthException. login, verify and logout all go through ask. ask prefixes base, sends the request
 * through call, and returns the body text only for a 2xx status. Any other status becomes an
 * AuthException carrying the status, the "error" key and the Retry-After seconds; a network
 * failure becomes status 0. setting, form, call and str are generic helpers that do not use base,
 * so the other backend clients can share them.
 */
package com.ralvilia.quest;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.util.Map;

/**
 * Client of the sign-in server (setting {@code EQ_AUTH_URL}): login, verify and logout of a token.
 * Requests are form-encoded, replies are flat JSON objects with snake_case keys. Also holds the small
 * HTTP and settings helpers that Sync, Sso and Updater share, since they talk to the same backend.
 */
final class Auth {

    private Auth() {}

    /** Base address of the sign-in server; null when it is not configured. */
    static volatile String base = setting("EQ_AUTH_URL", null);
    /**
     * Used as both the connect timeout and the read timeout, so a request can wait up to about 10
     * s for each phase.
     */
    private static final int TIMEOUT_MS = 10_000;

    record Session(String token, String externalId, String displayName, Instant expiresAt) {}

    record Check(String externalId, Instant expiresAt) {}

    /** A refused or failed request. status 0 = the server was not reached (or is not configured). */
    static final class AuthException extends Exception {
        /**
         * The HTTP status of the reply, or 0 when no usable reply was obtained.
         */
        final int status;
        /**
         * The reply's "error" value, or a local code such as "network" or "not_configured"; null
         * when the reply had none.
         */
        final String code;
        /**
         * The Retry-After header as whole seconds, or null when it is absent or not an integer.
         */
        final Integer retryAfter;

        AuthException(int status, String code, Integer retryAfter, String message) {
            super(message);
            this.status = status;
            this.code = code;
            this.retryAfter = retryAfter;
        }

        /** The token or the password was rejected (not merely unreachable). */
        boolean credentialsDead() { return status == 401 || status == 403; }
    }

    /** POST /auth/login —— ID とパスワードでトークンを受け取る。 */
    static Session login(String loginId, String password) throws AuthException {
        String j = ask("POST", "/auth/login", null, form("login_id", loginId, "password", password));
        String token = str(j, "token");
        // The server answered with a 2xx status but without a token, so this is reported with
        // status 0 like an unreachable server.
        if (token == null) throw new AuthException(0, "bad_reply", null, "no token in the reply");
        return new Session(token, str(j, "external_id"), str(j, "display_name"), instant(str(j, "expires_at")));
    }

    /** GET /auth/verify —— 保存したトークンがまだ使えるか。 */
    static Check verify(String token) throws AuthException {
        String j = ask("GET", "/auth/verify", token, null);
        return new Check(str(j, "external_id"), instant(str(j, "expires_at")));
    }

    /** POST /auth/logout —— トークンを失効させる。失敗しても何も投げない。 */
    static void logout(String token) {
        // The empty string, unlike null, makes call send a form content type and an empty body.
        // Every failure is swallowed, so logging out never blocks the caller.
        try { ask("POST", "/auth/logout", token, ""); } catch (Exception ignored) {}
    }

    private static String ask(String method, String path, String token, String form) throws AuthException {
        // A single read of the volatile field, so one request uses one base even if base is
        // replaced meanwhile.
        String b = base;
        if (b == null) throw new AuthException(0, "not_configured", null, "EQ_AUTH_URL is not set");
        Reply r;
        try {
            r = call(method, b + path, token, "application/x-www-form-urlencoded", form, TIMEOUT_MS);
        } catch (IOException | RuntimeException e) {
            throw new AuthException(0, "network", null, e.toString());
        }
        String j = r.text();
        if (r.status() / 100 == 2) return j;
        String msg = str(j, "message");
        Integer after = null;
        // Only the seconds form of Retry-After is understood; the date form leaves after null
        // instead of failing.
        try { if (r.retryAfter() != null) after = Integer.valueOf(r.retryAfter().trim()); } catch (NumberFormatException ignored) {}
        // When the reply has no "message", the text is "HTTP " plus the status, for example "HTTP
        // 503".
        throw new AuthException(r.status(), str(j, "error"), after, msg != null ? msg : "HTTP " + r.status());
    }

    private static Instant instant(String s) {
        // A missing or unparsable expiry becomes null, so a reply with a bad timestamp still
        // yields a Session or Check.
        try { return s == null ? null : Instant.parse(s); } catch (Exception e) { return null; }
    }

    // ---------- shared by the backend clients ----------

    /** A setting from the environment, trimmed and without a trailing '/'; dflt when unset or blank. */
    static String setting(String env, String dflt) {
        String v = System.getenv(env);
        if (v == null || v.isBlank()) return dflt;
        v = v.trim();
        // Exactly one trailing '/' is removed, so a value ending in "/api/" becomes "/api" and
        // joins cleanly with paths such as "/auth/login".
        return v.endsWith("/") ? v.substring(0, v.length() - 1) : v;
    }

    /** name=value pairs, URL-encoded (a null value is sent empty). */
    static String form(String... kv) {
        StringBuilder b = new StringBuilder();
        // Keys are copied as given and only values are encoded; a key left without a value at the
        // end is dropped. For example form("a", "x y", "b", null) gives "a=x+y&b=".
        for (int i = 0; i + 1 < kv.length; i += 2) {
            if (b.length() > 0) b.append('&');
            b.append(kv[i]).append('=').append(URLEncoder.encode(kv[i + 1] == null ? "" : kv[i + 1], StandardCharsets.UTF_8));
        }
        return b.toString();
    }

    /** One answered request: its status, body and Retry-After header. */
    record Reply(int status, byte[] body, String retryAfter) {
        String text() { return new String(body, StandardCharsets.UTF_8); }
    }

    /** One request with a bearer token (if any) and a body (if any). I/O failures throw. */
    static Reply call(String method, String url, String token, String type, String body, int timeoutMs) throws IOException {
        HttpURLConnection c = (HttpURLConnection) URI.create(url).toURL().openConnection();
        try {
            c.setRequestMethod(method);
            c.setConnectTimeout(timeoutMs);
            c.setReadTimeout(timeoutMs);
            c.setRequestProperty("User-Agent", "MinecraftEnglishQuest/0.1");
            if (token != null) c.setRequestProperty("Authorization", "Bearer " + token);
            if (body != null) {
                byte[] out = body.getBytes(StandardCharsets.UTF_8);
                c.setDoOutput(true);
                c.setRequestProperty("Content-Type", type + "; charset=utf-8");
                try (OutputStream os = c.getOutputStream()) { os.write(out); }
            }
            int code = c.getResponseCode();
            byte[] in;
            // Bodies of statuses 400 and above come from the error stream, which may be null; that
            // case yields an empty body instead of an exception.
            try (InputStream is = code < 400 ? c.getInputStream() : c.getErrorStream()) {
                in = is == null ? new byte[0] : is.readAllBytes();
            }
            return new Reply(code, in, c.getHeaderField("Retry-After"));
        } finally {
            // The connection is released whether the exchange succeeded or threw.
            c.disconnect();
        }
    }

    /** The string value of key in a JSON object; null if absent, not a string or the text is no JSON object. */
    static String str(String json, String key) {
        try {
            // Any parse error, a top-level value that is not an object, or a non-string value all
            // give null, so callers need only a null check.
            return ProgJson.parse(json) instanceof Map<?, ?> m && m.get(key) instanceof String s ? s : null;
        } catch (RuntimeException e) {
            return null;
        }
    }
}
