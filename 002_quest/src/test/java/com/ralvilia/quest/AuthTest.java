/*
 * Runs the login route through three refusals and checks the JSON it answers each time. First
 * comes an empty password. Next is a stub HTTP server on a free loopback port that answers 429
 * with Retry-After 120. Last is a port nobody listens on. Auth.base is a shared static holding the
 * sign-in server's address, so it is swapped per case and restored in finally, after which a real
 * login leaves the shared session signed in again.
 */
package com.ralvilia.quest;

import static org.junit.jupiter.api.Assertions.*;

import com.sun.net.httpserver.HttpServer;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import org.junit.jupiter.api.Test;

class AuthTest {

    /** Signing in with an empty password, when the sign-in server says too many tries (429, Retry-After), or cannot be reached. */
    @Test
    void loginRefused() throws Exception {
        String empty = Started.post("/auth/login", "{\"login_id\":\"taro\",\"password\":\"\"}");
        assertEquals("{\"ok\":false,\"state\":\"login\",\"message\":\"IDと パスワードを いれてください\"}", empty);
        // Kept so the finally block can put the shared address back even when an assertion fails
        // midway.
        String was = Auth.base;
        // Port 0 lets the system pick any free port, read back through getAddress.
        HttpServer s = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        s.createContext("/auth/login", ex -> {
            ex.getResponseHeaders().set("Retry-After", "120");
            // A length of -1 sends the status with no body at all.
            ex.sendResponseHeaders(429, -1);
            ex.close();
        });
        s.start();
        try {
            Auth.base = "http://127.0.0.1:" + s.getAddress().getPort();
            String locked = Started.post("/auth/login", "{\"login_id\":\"taro\",\"password\":\"x\"}");
            // The 120 seconds of Retry-After must come back both raw as retryAfter and rounded in
            // the message as about two minutes.
            assertTrue(locked.contains("\"state\":\"locked\"") && locked.contains("あと約2分") && locked.contains("\"retryAfter\":120"), locked);
            s.stop(0);
            // Binding a socket and closing it at once leaves a port that is known to be free, so
            // the next login cannot connect.
            try (ServerSocket free = new ServerSocket(0)) { Auth.base = "http://127.0.0.1:" + free.getLocalPort(); }
            String down = Started.post("/auth/login", "{\"login_id\":\"taro\",\"password\":\"taro-pass\"}");
            assertTrue(down.contains("\"state\":\"login\"") && down.contains("にんしょうサーバーに つながりません"), down);
        } finally {
            // Also stops the stub when an assertion failed before it was stopped above.
            s.stop(0);
            Auth.base = was;
            // Signs back in with the good password so the tests that follow start from a logged-in
            // session.
            Started.post("/auth/login", "{\"login_id\":\"taro\",\"password\":\"taro-pass\"}");
        }
    }
}
