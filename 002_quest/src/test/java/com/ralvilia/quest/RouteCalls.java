package com.ralvilia.quest;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;

/** For the tests: the plug-in's route handlers on a local HTTP server, and calls to them. */
final class RouteCalls implements AutoCloseable {
    interface Route { void handle(QuestPlugin qp, HttpExchange ex) throws IOException; }

    private final QuestPlugin qp;
    private final HttpServer http;

    RouteCalls(QuestPlugin qp) throws IOException {
        this.qp = qp;
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        http.start();
    }

    RouteCalls route(String path, Route r) {
        http.createContext(path, ex -> r.handle(qp, ex));
        return this;
    }

    /** The body answered to a GET of path, or to a POST of post when it is not null. */
    String call(String path, String post) throws Exception {
        HttpRequest.Builder b = HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + http.getAddress().getPort() + path));
        if (post != null) b.POST(HttpRequest.BodyPublishers.ofString(post));
        return HttpClient.newHttpClient().send(b.build(), HttpResponse.BodyHandlers.ofString()).body();
    }

    @Override
    public void close() { http.stop(0); }
}
