// Stand-in of the outside servers the plug-in talks to (see the class comment).
package outside;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the outside servers the plug-in talks to: sign-in, sync, single sign-on, updates,
 * MineSkin (with its texture host) and the AI talk partner, all in one small program on 127.0.0.1.
 * Not the real services: it does the same jobs in memory, for running and trying the plug-in on this machine.
 *
 * <pre>java -cp quest-stubs.jar outside.Services [port=8790] accounts=FILE [updates=DIR]</pre>
 *
 * Each service adds its routes in {@code install}; a new one is one more line in main.
 */
public final class Services {

    private Services() {}

    public static void main(String[] args) throws IOException {
        Map<String, String> opt = new HashMap<>();
        for (String a : args) {
            int eq = a.indexOf('=');
            if (eq > 0) opt.put(a.substring(0, eq), a.substring(eq + 1));
        }
        if (!opt.containsKey("accounts")) {
            System.err.println("usage: outside.Services [port=8790] accounts=FILE [updates=DIR]");
            System.exit(2);
        }
        int port = Integer.parseInt(opt.getOrDefault("port", "8790"));
        HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        String self = "http://127.0.0.1:" + port;
        SignIn.install(http, new File(opt.get("accounts")));
        SyncServer.install(http);
        SingleSignOn.install(http);
        if (opt.containsKey("updates")) Updates.install(http, new File(opt.get("updates")));
        MineSkin.install(http, self);
        AiTalk.install(http);
        http.start();
        System.out.println("outside services at " + self);
    }

    static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream os = ex.getResponseBody()) { os.write(body); }
    }

    static void json(HttpExchange ex, int status, String json) throws IOException {
        send(ex, status, "application/json; charset=utf-8", json.getBytes(StandardCharsets.UTF_8));
    }

    /** The request's form fields (body, or query for GET). */
    static Map<String, String> form(HttpExchange ex) throws IOException {
        String s = "GET".equals(ex.getRequestMethod()) ? ex.getRequestURI().getRawQuery()
                : new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        Map<String, String> m = new HashMap<>();
        if (s != null) for (String kv : s.split("&")) {
            int eq = kv.indexOf('=');
            if (eq > 0) m.put(URLDecoder.decode(kv.substring(0, eq), StandardCharsets.UTF_8),
                    URLDecoder.decode(kv.substring(eq + 1), StandardCharsets.UTF_8));
        }
        return m;
    }
}
