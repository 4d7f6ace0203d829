package com.ralvilia.quest;

import static org.junit.jupiter.api.Assertions.*;

import com.sun.net.httpserver.HttpServer;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import org.junit.jupiter.api.Test;

class AuthTest {

    /** Each branch signIn takes: 200 → session, 401 → dead, 429 → Retry-After, closed port → offline. */
    @Test
    void loginBranches() throws Exception {
        String was = Auth.base;
        HttpServer s = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        s.createContext("/auth/login", ex -> {
            String form = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            int code = form.equals("login_id=taro&password=p%26%22w") ? 200 : form.startsWith("login_id=many") ? 429 : 401;
            if (code == 429) ex.getResponseHeaders().set("Retry-After", "120");
            byte[] b = (code == 200
                    ? "{\"token\":\"t1\",\"external_id\":\"e1\",\"display_name\":\"\\u305f\\\"ro\",\"expires_at\":\"2030-01-02T03:04:05Z\"}"
                    : "{\"error\":\"nope\"}").getBytes(StandardCharsets.UTF_8);
            ex.sendResponseHeaders(code, b.length);
            ex.getResponseBody().write(b);
            ex.close();
        });
        s.start();
        try {
            Auth.base = "http://127.0.0.1:" + s.getAddress().getPort();
            Auth.Session ok = Auth.login("taro", "p&\"w");
            assertEquals("t1", ok.token());
            assertEquals("e1", ok.externalId());
            assertEquals("た\"ro", ok.displayName());
            assertEquals(Instant.parse("2030-01-02T03:04:05Z"), ok.expiresAt());

            Auth.AuthException wrong = assertThrows(Auth.AuthException.class, () -> Auth.login("taro", "x"));
            assertEquals(401, wrong.status);
            assertEquals("nope", wrong.code);
            assertTrue(wrong.credentialsDead());
            assertTrue(wrong.getMessage().startsWith("HTTP "));

            Auth.AuthException locked = assertThrows(Auth.AuthException.class, () -> Auth.login("many", "x"));
            assertEquals(429, locked.status);
            assertEquals(120, locked.retryAfter);
        } finally {
            s.stop(0);
        }
        int closed;
        try (ServerSocket free = new ServerSocket(0)) { closed = free.getLocalPort(); }
        Auth.base = "http://127.0.0.1:" + closed;
        Auth.AuthException down = assertThrows(Auth.AuthException.class, () -> Auth.login("taro", "p"));
        assertFalse(down.status == 401 || down.status == 403 || down.status == 429);
        assertFalse(down.credentialsDead());
        Auth.base = was;
    }
}
