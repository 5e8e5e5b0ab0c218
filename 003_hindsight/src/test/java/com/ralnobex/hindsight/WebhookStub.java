/*
 * Runs a small HTTP server on a free loopback port. Its /hook context stores each request's
 * Content-Type header and body in posts, then answers without a body. A test hands url() to the
 * mod, triggers a post and calls await for the number it expects. Adding any query string to the
 * address makes the stub answer 400 instead of 204.
 */
package com.ralnobex.hindsight;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** A webhook on this machine that keeps what is posted to it (answers 400 when the address asks it to refuse). */
public final class WebhookStub implements AutoCloseable {
    public final List<String> posts = Collections.synchronizedList(new ArrayList<>());
    private final HttpServer server;

    public WebhookStub() throws IOException {
        // Port 0 lets the system choose a free port, which url reads back.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/hook", x -> {
            posts.add(x.getRequestHeaders().getFirst("Content-Type") + "\n"
                    + new String(x.getRequestBody().readAllBytes(), StandardCharsets.ISO_8859_1));
            // A length of -1 sends the status with no response body.
            x.sendResponseHeaders(x.getRequestURI().getQuery() == null ? 204 : 400, -1);
            x.close();
        });
        server.start();
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/hook";
    }

    /** Waits up to five seconds for n posts. */
    public String await(int n) throws InterruptedException {
        // Up to 100 checks 50 ms apart. It returns whatever has arrived even when that is fewer
        // than n, so the caller's assertion shows the short list.
        for (int i = 0; i < 100 && posts.size() < n; i++) Thread.sleep(50);
        return String.join("\n---\n", posts);
    }

    @Override
    public void close() {
        server.stop(0);
    }
}
