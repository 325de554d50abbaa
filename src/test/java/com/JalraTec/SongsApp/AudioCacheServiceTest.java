/*
 * Exercises AudioCacheService by giving it intents through onStartCommand, then running by hand
 * the services it starts. Broadcasts arrive through a local receiver and are kept by their short
 * names in broadcasts. Requests for AudioService are only recorded in played, not run. Each test
 * starts with ProcessState reset and a service that has selected AudioService.CACHE_FILE, with the
 * server started once for the class. Several tests destroy one service and start another to see
 * what was saved on disk.
 */
package com.JalraTec.SongsApp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    /**
     * Prefix of the cache's extras; FROM_URI, AUTOPLAY and AUTOPLAY_INTENT are appended to it.
     */
    private static final String EXTRA = "com.JalraTec.SongsApp.extra.";
    private static final String URL = StandInServer.BASE + "/audio/remote_tone.ogg";

    private final Application app = RuntimeEnvironment.getApplication();
    private final List<String> broadcasts = new ArrayList<String>();
    private final List<String> played = new ArrayList<String>();
    private AudioCacheService cache;

    @BeforeClass
    public static void startServer() throws Exception {
        StandInServer.start();
    }

    @Before
    public void setUp() {
        // Clears process-wide state before a new cache is started, so one test's cache does not
        // leak into the next.
        ProcessState.reset();
        IntentFilter filter = new IntentFilter();
        for (String name : new String[] {"DOWNLOADED", "ALREADY_IN_CACHE", "DELETED", "ERROR"}) {
            filter.addAction("com.JalraTec.SongsApp.AudioCache.broadcast." + name);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // The prefix is stripped, so a test can compare the order as a string such as
                // [DOWNLOADED, ALREADY_IN_CACHE].
                broadcasts.add(intent.getAction().replace("com.JalraTec.SongsApp.AudioCache.broadcast.", ""));
            }
        }, filter);
        cache = startCache();
        // Broadcasts caused by starting the cache are dropped, so each test sees only its own.
        broadcasts.clear();
    }

    private AudioCacheService startCache() {
        AudioCacheService service = Robolectric.buildService(AudioCacheService.class).create().get();
        // A file is selected first; runStartedServices then handles whatever selecting it started.
        service.selectFile(AudioService.CACHE_FILE);
        runStartedServices();
        return service;
    }

    /** Runs the services the cache started, as the system would, and delivers their broadcasts. */
    static void runStartedServices(List<String> played) {
        Application app = RuntimeEnvironment.getApplication();
        // Drains started services one at a time until none is left. Each service other than
        // AudioService is taken as an IntentService, built with its intent and handled on this
        // thread. A class that cannot be found fails the test.
        for (Intent started; (started = shadowOf(app).getNextStartedService()) != null; ) {
            String name = started.getComponent().getClassName();
            if (name.equals(AudioService.class.getName())) {
                played.add(started.getAction());
                continue;
            }
            try {
                Class<? extends IntentService> service = Class.forName(name).asSubclass(IntentService.class);
                Robolectric.buildIntentService(service, started).create().handleIntent();
            } catch (ClassNotFoundException e) {
                throw new AssertionError(e);
            }
            // Idling after each service lets its broadcasts reach the receivers, and lets any
            // service they start join the queue for the next round.
            shadowOf(Looper.getMainLooper()).idle();
        }
        // A final idle covers the case where nothing was started at all.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void runStartedServices() {
        runStartedServices(played);
    }

    private void send(String action, String url, boolean autoplay) {
        Intent intent = new Intent("com.JalraTec.SongsApp.AudioCache.action." + action).putExtra(EXTRA + "FROM_URI", url);
        if (autoplay) {
            // An autoplay request carries a PendingIntent for AudioService.ACTION_PLAY, with its
            // request code taken from PendingIdSource.next(); the play the cache fires ends up in
            // played.
            intent.putExtra(EXTRA + "AUTOPLAY", true).putExtra(EXTRA + "AUTOPLAY_INTENT", PendingIntent.getService(app, PendingIdSource.next(),
                    new Intent(AudioService.ACTION_PLAY, null, app, AudioService.class), 0));
        }
        // Flags 0 and start id 1. The started services run at once, so the download is complete
        // when send returns.
        cache.onStartCommand(intent, 0, 1);
        runStartedServices();
    }

    /** The file is deleted in the background, and its result comes back on the main thread. */
    private void waitForDeleted() throws InterruptedException {
        // Up to 500 rounds of 10 ms, about five seconds. Each round idles the main looper so the
        // DELETED broadcast can arrive. On timeout it returns quietly and leaves the asserts to
        // fail.
        for (int i = 0; i < 500 && !broadcasts.contains("DELETED"); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    @Test
    public void downloadsATrackIntoTheCache() {
        send("DOWNLOAD", URL, false);

        CacheItem item = cache.getItem(URL);
        assertEquals(CacheItem.CacheState.DOWNLOADED, item.state);
        assertTrue(item.cached);
        // The cached file must have the same byte length as the served file under stubs.
        assertEquals(new File("stubs/audio/remote_tone.ogg").length(), new File(item.path).length());
        assertEquals("[DOWNLOADED]", broadcasts.toString());
    }

    @Test
    public void downloadThenPlayPlaysOnceDownloadedAndAtOnceWhenAlreadyCached() {
        send("DOWNLOAD", URL, true);
        // Not cached yet, so the play is started once the download ends.
        assertEquals(1, played.size());

        // The second request finds the track cached and plays at once. The cache reports
        // ALREADY_IN_CACHE and its foreground is stopped.
        send("DOWNLOAD", URL, true);
        assertEquals("[DOWNLOADED, ALREADY_IN_CACHE]", broadcasts.toString());
        assertEquals(2, played.size());
        assertTrue(shadowOf(cache).isForegroundStopped());
    }

    @Test
    public void whatIsKeptBeforeTheFirstFileIsChosenGoesIntoIt() {
        AudioCacheService fresh = Robolectric.buildService(AudioCacheService.class).create().get();
        AudioCacheService.registerMap("other_cache.dat", null);
        // Progress set before any file is chosen is kept, and lands in other_cache.dat once that
        // file is selected.
        fresh.setItemProgress(URL, 1500);
        fresh.selectFile("other_cache.dat");
        runStartedServices();

        assertEquals(1500, fresh.getItem(URL).progress);
    }

    @Test
    public void deleteRemovesTheCachedFile() throws Exception {
        send("DOWNLOAD", URL, false);
        File file = new File(cache.getItemPath(URL));
        send("DELETE", URL, false);
        waitForDeleted();

        assertFalse(file.exists());
        assertFalse(cache.isCached(URL));
        assertEquals(CacheItem.CacheState.READY, cache.getItem(URL).state);
    }

    @Test
    public void aDeleteThatEndsAfterTheServiceIsGoneStillReportsIt() throws Exception {
        send("DOWNLOAD", URL, false);
        File file = new File(cache.getItemPath(URL));
        cache.onStartCommand(new Intent("com.JalraTec.SongsApp.AudioCache.action.DELETE").putExtra(EXTRA + "FROM_URI", URL), 0, 1);
        // Destroying the service while the delete still runs must not lose the DELETED broadcast.
        cache.onDestroy();
        waitForDeleted();

        assertFalse(file.exists());
        assertEquals("[DOWNLOADED, DELETED]", broadcasts.toString());
    }

    @Test
    public void aNewServiceReadsTheCacheDataFileTheLastOneSaved() throws Exception {
        send("DOWNLOAD", URL, false);
        // The 2 ms pause puts the progress change strictly later in wall-clock time than the
        // download.
        Thread.sleep(2);
        cache.setItemProgress(URL, 1500);
        cache.onDestroy();
        runStartedServices();
        AudioCacheService.registerMap(AudioService.CACHE_FILE, null);

        // A second service on the same file must see the download, the progress of 1500 and the
        // cached path.
        AudioCacheService next = startCache();
        CacheItem item = next.getItem(URL);
        assertTrue(item.cached);
        assertEquals(1500, item.progress);
        assertEquals(CacheItem.CacheState.DOWNLOADED, item.state);
        assertTrue(new File(item.path).exists());
    }

    @Test
    public void aChangeMadeWhileASaveRunsIsSavedLater() throws Exception {
        send("DOWNLOAD", URL, false);
        // SAVE_CACHE starts the saver; its intent is taken from the queue and handled directly,
        // without idling.
        cache.onStartCommand(new Intent("com.JalraTec.SongsApp.AudioCache.action.SAVE_CACHE"), 0, 1);
        Intent save = shadowOf(app).getNextStartedService();
        // the file is written; its SAVED broadcast waits on the main thread
        Robolectric.buildIntentService(AudioCacheSaver.class, save).create().get().onHandleIntent(save);
        Thread.sleep(2);
        // This change is made after the file was written but before SAVED is delivered. The next
        // service must still see STOPPED, so the change gets saved again later.
        cache.setItemStatus(URL, CacheItem.CacheState.STOPPED);
        shadowOf(Looper.getMainLooper()).idle();
        cache.onDestroy();
        runStartedServices();
        AudioCacheService.registerMap(AudioService.CACHE_FILE, null);

        assertEquals(CacheItem.CacheState.STOPPED, startCache().getItem(URL).state);
    }

    @Test
    public void anHtmlPageIsRefused() {
        // The server's root serves an HTML page. It must end in ERROR, uncached, with a single
        // ERROR broadcast.
        String page = StandInServer.BASE + "/";
        send("DOWNLOAD", page, false);

        assertEquals(CacheItem.CacheState.ERROR, cache.getItem(page).state);
        assertFalse(cache.isCached(page));
        assertEquals("[ERROR]", broadcasts.toString());
    }
}
