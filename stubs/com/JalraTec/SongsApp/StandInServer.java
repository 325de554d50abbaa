/*
 * One server is created on the first start and reused; each request runs on a cached thread pool,
 * and its exchange is always closed after serving. Listener counts from stream connections feed
 * the status line, and the on-air file is picked from the time elapsed since the class was loaded.
 */
package com.JalraTec.SongsApp;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Stand-in for the outside servers the app talks to, on localhost:8765:
 * a SHOUTCAST-style live stream at /;stream.mp3 with its /7.html status line, a podcast RSS 2.0
 * feed at /podcast.rss listing the audio files of stubs/podcast/, and those files and the ones
 * of stubs/audio/ for download. Every other path is an HTML page. Started by the tests and by
 * StartApp; it runs until the JVM ends.
 */
public final class StandInServer {
    public static final int PORT = 8765;
    public static final String BASE = "http://localhost:" + PORT;
    /** The stream's pace: 8,000 bytes a second, a bitrate of 64 kbps. */
    private static final int BYTES_PER_SECOND = 8000;
    private static final int MAX_LISTENERS = 32;
    /** Each track is on air this long before the next. */
    private static final long TRACK_MILLIS = 10000;
    /** A stream connection ends after this long, so that no loop is unbounded. */
    private static final long STREAM_MILLIS = 60000;

    private static HttpServer server;
    private static final File folder = new File("stubs");
    private static final long startMillis = System.currentTimeMillis();
    private static final AtomicInteger listeners = new AtomicInteger();
    private static final AtomicInteger peakListeners = new AtomicInteger();
    private static final Set<String> uniqueListeners = new HashSet<String>();

    private StandInServer() {
    }

    public static synchronized void start() throws IOException {
        if (server != null) {
            return;
        }

        server = HttpServer.create(new InetSocketAddress("localhost", PORT), 0);
        server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                try {
                    serve(exchange);
                } finally {
                    exchange.close();
                }
            }
        });
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
    }

    private static void serve(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getRawPath();

        if (path.equals("/7.html")) {
            send(exchange, 200, "text/html", "<html><body>" + statusLine() + "</body></html>");
        } else if (path.equals("/;stream.mp3")) {
            stream(exchange);
        } else if (path.equals("/podcast.rss")) {
            send(exchange, 200, "application/rss+xml", feed());
        } else if (path.matches("/(audio|podcast)/[A-Za-z0-9_.-]+\\.ogg") && new File(folder, path).isFile()) {
            exchange.getResponseHeaders().set("Content-Type", "audio/ogg");
            byte[] body = Files.readAllBytes(new File(folder, path).toPath());
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
        } else {
            send(exchange, path.equals("/") ? 200 : 404, "text/html",
                    "<html><body><h1>Tone Radio</h1><p>No such page: " + path + "</p></body></html>");
        }
    }

    /** currentlisteners,streamstatus,peaklisteners,maxlisteners,uniquelisteners,bitrate,songtitle */
    static String statusLine() {
        int unique;

        synchronized (uniqueListeners) {
            unique = uniqueListeners.size();
        }

        return listeners.get() + ",1," + peakListeners.get() + "," + MAX_LISTENERS + "," + unique + ","
                + BYTES_PER_SECOND * 8 / 1000 + "," + onAir().getName().replace(".ogg", "").replace('_', ' ');
    }

    /** The file on air now: the stream goes round the files of stubs/audio. */
    private static File onAir() {
        File[] files = files("audio");
        return files[(int) ((System.currentTimeMillis() - startMillis) / TRACK_MILLIS % files.length)];
    }

    private static File[] files(String name) {
        File[] files = new File(folder, name).listFiles();
        Arrays.sort(files);
        return files;
    }

    private static void stream(HttpExchange exchange) throws IOException {
        int now = listeners.incrementAndGet();
        peakListeners.accumulateAndGet(now, Math::max);

        synchronized (uniqueListeners) {
            uniqueListeners.add(exchange.getRemoteAddress().getAddress().getHostAddress() + " "
                    + exchange.getRequestHeaders().getFirst("User-Agent"));
        }

        try {
            exchange.getResponseHeaders().set("Content-Type", "audio/ogg");
            exchange.getResponseHeaders().set("icy-name", "Tone Radio");
            exchange.getResponseHeaders().set("icy-br", String.valueOf(BYTES_PER_SECOND * 8 / 1000));
            exchange.sendResponseHeaders(200, 0);
            OutputStream out = exchange.getResponseBody();
            // Each connection is cut after a minute, unlike a live radio stream, which keeps
            // sending until the listener disconnects.
            long end = System.currentTimeMillis() + STREAM_MILLIS;

            while (System.currentTimeMillis() < end) {
                byte[] track = Files.readAllBytes(onAir().toPath());

                for (int offset = 0; offset < track.length && System.currentTimeMillis() < end; offset += BYTES_PER_SECOND / 4) {
                    out.write(track, offset, Math.min(BYTES_PER_SECOND / 4, track.length - offset));
                    out.flush();
                    Thread.sleep(250);
                }
            }
        } catch (IOException | InterruptedException e) {
            // the listener went away
        } finally {
            listeners.decrementAndGet();
        }
    }

    private static String feed() {
        StringBuilder items = new StringBuilder();

        for (File file : files("podcast")) {
            String title = file.getName().replace(".ogg", "").replace('_', ' ');
            items.append("<item><title>").append(title).append("</title>")
                    .append("<description>The tone of ").append(title).append(".</description>")
                    .append("<enclosure url=\"").append(BASE).append("/podcast/").append(file.getName())
                    .append("\" length=\"").append(file.length()).append("\" type=\"audio/ogg\"/></item>");
        }

        return "<?xml version=\"1.0\" encoding=\"UTF-8\"?>"
                + "<rss version=\"2.0\" xmlns:itunes=\"http://www.itunes.com/dtds/podcast-1.0.dtd\"><channel>"
                + "<title>Tone Podcast</title><description>Tones, one an episode.</description>"
                + "<itunes:author>Tone Maker</itunes:author><category>Music</category>"
                + "<image><url>" + BASE + "/podcast.png</url><title>Tone Podcast</title></image>"
                + items + "</channel></rss>";
    }

    private static void send(HttpExchange exchange, int status, String type, String text) throws IOException {
        byte[] body = text.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", type + "; charset=utf-8");
        exchange.sendResponseHeaders(status, body.length);
        exchange.getResponseBody().write(body);
    }
}
