package com.JalraTec.SongsApp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.Looper;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MetadataTaskTest {

    @BeforeClass
    public static void startServer() throws Exception {
        StandInServer.start();
    }

    private final List<Object> delivered = new ArrayList<Object>();

    private final UrlMetadataTask.PlaylistListener listener = new UrlMetadataTask.PlaylistListener() {
        @Override
        public void onTrackInfo(TrackInfo2 trackInfo) {
            delivered.add(trackInfo);
        }

        @Override
        public void onLoadError(String url, int error) {
            delivered.add(error + " " + url);
        }
    };

    private void finish(MetadataLoader<?, ?> task) throws Exception {
        task.get();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void readsTheStreamStatusFromItsServersStatusPage() throws Exception {
        UrlMetadataTask task = new UrlMetadataTask(listener);
        task.execute(StandInServer.BASE + "/;stream.mp3");
        finish(task);

        TrackInfo2 info = (TrackInfo2) delivered.get(0);
        assertEquals(1, info.status);
        assertEquals(32, info.maxListeners);
        assertEquals(64, info.bitrate);
        assertEquals("remote tone", info.getStreamTitle());
    }

    @Test
    public void aPageThatIsNoStatusPageIsReportedWithTheStreamUrl() throws Exception {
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
            other.stop(0);
        }

        assertEquals("-1 " + notAStream, delivered.get(0));
        assertNull(delivered.get(1));
    }

    @Test
    public void theAssetTaskHandsTheTagsToItsCallback() throws Exception {
        AssetFileDescriptor afd = RuntimeEnvironment.getApplication().getAssets()
                .openFd("Audio527595/playlist_968141_739462_527595/morning_tone.ogg");
        DataSource source = DataSource.toDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Tone Maker");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Tones");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "2026");
        AssetInfoTask task = new AssetInfoTask(new TrackInfoCallback() {
            @Override
            public void onTrackInfo(TrackInfo trackInfo) {
                delivered.add(trackInfo.artist + "/" + trackInfo.album + "/" + trackInfo.year);
            }
        });
        task.execute(afd);
        finish(task);

        assertEquals("[Tone Maker/Tones/2026]", delivered.toString());
    }
}
