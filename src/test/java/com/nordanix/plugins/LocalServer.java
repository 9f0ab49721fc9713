/*
 * Runs an HTTP server on a free loopback port for tests and serves each path in files with status
 * 200 and a Last-Modified header. The constructor starts the server. A test then fills files and
 * lastModified, points the installer here through gludebug's lines, reads requests afterwards and
 * calls stop. The handler runs on the server's threads, not the test's, so the shared fields are a
 * ConcurrentHashMap, a synchronized list and a volatile long.
 */
package com.nordanix.plugins;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The installer's server, on this machine: serves files by path with a Last-Modified time (HEAD
 * and GET), answers 404 for the rest, and records each request.
 */
public class LocalServer
{
    /**
     * Keyed by the request URI's path only, so a query string is ignored; a path that is not a key
     * gets 404.
     */
    public final Map<String, String> files = new ConcurrentHashMap<String, String>();
    public final List<String> requests = Collections.synchronizedList(new ArrayList<String>());
    /**
     * Epoch milliseconds, sent as the same Last-Modified for every file; a change here shows up in
     * the next response.
     */
    public volatile long lastModified = 1700000000000L;
    private final HttpServer server;

    public LocalServer() throws IOException
    {
        // Port 0 lets the system pick a free port, which gludebug reads back; a backlog of 0 means
        // the system default.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            boolean head = exchange.getRequestMethod().equals("HEAD");
            // Recorded before the lookup, so 404s and HEADs are logged too, in the form "HEAD
            // /upgrade.xml".
            requests.add(exchange.getRequestMethod() + " " + path);
            String file = files.get(path);
            if (file == null)
            {
                exchange.sendResponseHeaders(404, -1);
            }
            else
            {
                byte[] body = file.getBytes("UTF-8");
                exchange.getResponseHeaders().set("Last-Modified", DateTimeFormatter.RFC_1123_DATE_TIME
                        .format(Instant.ofEpochMilli(lastModified).atZone(ZoneOffset.UTC)));
                // For HEAD, -1 sends no body, but the header above is still set, so a HEAD check
                // sees the same date as a GET.
                exchange.sendResponseHeaders(200, head ? -1 : body.length);
                if (!head) exchange.getResponseBody().write(body);
            }
            exchange.close();
        });
        server.start();
    }

    /** The .gludebug lines that point the installer's two checks at this server. */
    public String gludebug()
    {
        String base = "http://127.0.0.1:" + server.getAddress().getPort();
        return "PROPERTIES_URL=" + base + "/properties.dat\nUPGRADE_URL=" + base + "/upgrade.xml\n";
    }

    public void stop()
    {
        // A delay of 0 stops at once, without waiting for open exchanges.
        server.stop(0);
    }
}
