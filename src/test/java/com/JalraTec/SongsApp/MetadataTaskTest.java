/*
 * Runs UrlMetadataTask against a local HTTP server that answers every path with a plain HTML page.
 * The test records what the listener receives: a StreamInfo as it is, and a load error as its code
 * and URL joined by a space. The error must come first, then a null track info.
 */
package com.JalraTec.SongsApp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MetadataTaskTest {

    private final List<Object> delivered = new ArrayList<Object>();

    private final UrlMetadataTask.StreamInfoListener listener = new UrlMetadataTask.StreamInfoListener() {
        @Override
        public void onTrackInfo(StreamInfo trackInfo) {
            delivered.add(trackInfo);
        }

        @Override
        public void onLoadError(String url, int error) {
            delivered.add(error + " " + url);
        }
    };

    /**
     * get() waits for the background work; idling the main looper then delivers the listener
     * calls.
     */
    private void finish(MetadataLoader<?, ?> task) throws Exception {
        task.get();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void aPageThatIsNoStatusPageIsReportedWithTheStreamUrl() throws Exception {
        // Port 0 lets the system pick a free port, which is read back through getAddress().
        HttpServer other = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        other.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                byte[] page = "<html><body><p>Welcome</p></body></html>".getBytes();
                exchange.getResponseHeaders().set("Content-Type", "text/html");
                exchange.sendResponseHeaders(200, page.length);
                exchange.getResponseBody().write(page);
                exchange.close();
            }
        });
        other.start();
        String notAStream = "http://localhost:" + other.getAddress().getPort() + "/live";

        try {
            UrlMetadataTask task = new UrlMetadataTask(listener);
            task.execute(notAStream);
            finish(task);
        } finally {
            // Stopped in finally, so the server closes even if the task throws.
            other.stop(0);
        }

        // Error code -1 comes with the stream URL, followed by onTrackInfo with null.
        assertEquals("-1 " + notAStream, delivered.get(0));
        assertNull(delivered.get(1));
    }
}
