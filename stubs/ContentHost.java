/*
 * Serves the files under stubs/media in the working directory on localhost port 18642 and starts
 * at most once per JVM; missing files, and paths that resolve outside that folder, get a 404 with
 * no body.
 */
package com.mivorio.dev842139.app1072863;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;

/**
 * Stand-in for the app's content host: a static file server over stubs/media on
 * http://localhost:18642/ (the address the track arrays name), with the podcast feed, its episodes
 * and the live stream's SHOUTcast 7.html status page. Tests and the README's start run it;
 * {@code main} runs it alone.
 */
public class ContentHost implements HttpHandler {
    public static final int PORT = 18642;
    private static HttpServer server;
    private final File root;

    private ContentHost(File root) {
        this.root = root;
    }

    /** Starts the host once for the whole run. */
    public static synchronized void start() throws IOException {
        if (server == null) {
            server = HttpServer.create(new InetSocketAddress("localhost", PORT), 0);
            server.createContext("/", new ContentHost(new File(System.getProperty("user.dir"), "stubs/media")));
            server.start();
        }
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        File file = new File(root, exchange.getRequestURI().getPath());
        if (file.isDirectory()) {
            file = new File(file, "index.html");
        }
        if (!file.isFile() || !file.getCanonicalPath().startsWith(root.getCanonicalPath())) {
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
            return;
        }
        String name = file.getName();
        exchange.getResponseHeaders().set("Content-Type", name.endsWith(".wav") ? "audio/x-wav"
                : name.endsWith(".xml") ? "application/rss+xml" : name.endsWith(".html") ? "text/html" : "application/octet-stream");
        exchange.sendResponseHeaders(200, file.length());
        try (OutputStream out = exchange.getResponseBody()) {
            Files.copy(file.toPath(), out);
        }
    }

    public static void main(String[] args) throws IOException {
        start();
        System.out.println("Serving stubs/media on http://localhost:" + PORT + "/");
    }
}
