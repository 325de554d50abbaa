/*
 * Runs the same round trip through four playlist manager services, each reached by class through
 * reflection. A template playlist is set first, then EXPAND is handled with resource arrays and a
 * file name. After that, LOAD is tried on that file, on a missing file and on a file that holds no
 * list. Handlers run on the test thread. Broadcasts under each manager's own prefix collect in
 * received and are read after idling the main looper.
 */
package com.JalraTec.SongsApp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.IntentService;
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

import java.lang.reflect.Method;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/** Each playlist manager expands, saves and loads a list through its intents and broadcasts. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    /**
     * Extras here use the PlaylistManager prefix, unlike the player and cache extras.
     */
    private static final String EXTRA = "com.JalraTec.SongsApp.PlaylistManager.extra.";

    @BeforeClass
    public static void startServer() throws Exception {
        StandInServer.start();
    }

    /**
     * Shared by all managers in the loop and cleared at the end of each pass.
     */
    private final List<Intent> received = new ArrayList<Intent>();

    @Before
    public void setUp() {
        ProcessState.reset();
    }

    private void listen(String prefix) {
        IntentFilter filter = new IntentFilter();
        // The five results a manager can broadcast, each under its own action prefix.
        for (String name : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"}) {
            filter.addAction(prefix + "broadcast." + name);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                received.add(intent);
            }
        }, filter);
    }

    /**
     * Idles first so queued broadcasts arrive, then keeps only the part after the last dot, such
     * as PLAYLIST_SAVED.
     */
    private String lastAction() {
        shadowOf(Looper.getMainLooper()).idle();
        String action = received.get(received.size() - 1).getAction();
        return action.substring(action.lastIndexOf('.') + 1);
    }

    /**
     * Calls a static method by name with a null receiver; setAccessible lets it reach members that
     * are not public.
     */
    private static Object call(Class<?> manager, String name, Class<?>[] types, Object... args) throws Exception {
        Method method = manager.getDeclaredMethod(name, types);
        method.setAccessible(true);
        return method.invoke(null, args);
    }

    /**
     * onHandleIntent is protected, so it is reached by reflection; invoke still runs the manager's
     * override, synchronously on this thread.
     */
    private static void handle(IntentService service, Intent intent) throws Exception {
        Method method = IntentService.class.getDeclaredMethod("onHandleIntent", Intent.class);
        method.setAccessible(true);
        method.invoke(service, intent);
    }

    @Test
    public void everyManagerExpandsTheFeedSavesAndLoadsTheList() throws Exception {
        Class<?>[] managers = {Audio527595_PlaylistManager.class, Audio527714_PlaylistManager.class,
                Audio527722_PlaylistManager.class, Audio527724_PlaylistManager.class};

        for (Class<?> manager : managers) {
            String prefix = (String) call(manager, "getActionPrefix", new Class<?>[0]);
            listen(prefix);
            IntentService service = (IntentService) Robolectric.buildService(manager.asSubclass(IntentService.class)).create().get();
            // Every manager starts from a playlist with the Audio527724 path and id, so each
            // expansion works from the same resources.
            Playlist.PlaylistExpander template = new Playlist.PlaylistExpander(service);
            template.path = "Audio527724/playlist_968141_739462_527724";
            template.id = "com.JalraTec.SongsApp.Audio527724";
            call(manager, "setCurrentPlaylist", new Class<?>[] {Playlist.class}, template.build());

            // SAVE_AFTER_EXPANDING makes one intent broadcast PLAYLIST_EXPANDED and then
            // PLAYLIST_SAVED, checked in that order below.
            Intent expand = new Intent(prefix + "action.EXPAND")
                    .putExtra(EXTRA + "FILES_RES_ID", R.array.Audio527724_track_files)
                    .putExtra(EXTRA + "TITLES_RES_ID", R.array.Audio527724_track_titles)
                    .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Audio527724_track_descriptions)
                    .putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Audio527724_track_types)
                    .putExtra(EXTRA + "FILENAME", "manager_test.json")
                    .putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
            handle(service, expand);
            // The manager's simple name labels the assertion if it fails.
            assertEquals(manager.getSimpleName(), "PLAYLIST_SAVED", lastAction());
            assertEquals("PLAYLIST_EXPANDED", received.get(received.size() - 2).getAction().replace(prefix + "broadcast.", ""));
            Playlist expanded = (Playlist) call(manager, "getCurrentPlaylist", new Class<?>[0]);
            // the asset, the file and the stream, then the feed's two episodes
            assertEquals(5, expanded.size());
            assertEquals("episode 1", expanded.getItem(3).title);
            assertEquals(StandInServer.BASE + "/podcast/episode_2.ogg", expanded.getItem(4).source);
            // The expanded list carries the artist Tone Maker and keeps the template path as its
            // folder.
            assertEquals("Tone Maker", expanded.artist);
            assertEquals(template.path, expanded.folder);

            // The cast to Object passes null as the single argument; a bare null would be taken as
            // the whole varargs array.
            call(manager, "setCurrentPlaylist", new Class<?>[] {Playlist.class}, (Object) null);
            // With no current list, LOAD must rebuild it from manager_test.json.
            handle(service, new Intent(prefix + "action.LOAD").putExtra(EXTRA + "FILENAME", "manager_test.json"));
            assertEquals("PLAYLIST_LOADED", lastAction());
            Playlist loaded = (Playlist) call(manager, "getCurrentPlaylist", new Class<?>[0]);
            // The LOADED broadcast names the list by the template id.
            assertEquals(template.id, received.get(received.size() - 1).getStringExtra(EXTRA + "PLAYLIST_ID"));
            assertEquals(5, loaded.size());
            assertTrue(loaded.isSamePlaylist(expanded));

            // A missing file gives NOT_FOUND and a file with no list gives ERROR_LOADING, both as
            // PLAYLIST_NOT_LOADED.
            handle(service, new Intent(prefix + "action.LOAD").putExtra(EXTRA + "FILENAME", "none.json"));
            assertEquals("PLAYLIST_NOT_LOADED", lastAction());
            assertEquals("NOT_FOUND", received.get(received.size() - 1).getStringExtra(EXTRA + "STATUS"));

            Files.write(service.getFileStreamPath("bad.json").toPath(), "no list".getBytes("UTF-8"));
            handle(service, new Intent(prefix + "action.LOAD").putExtra(EXTRA + "FILENAME", "bad.json"));
            assertEquals("PLAYLIST_NOT_LOADED", lastAction());
            assertEquals("ERROR_LOADING", received.get(received.size() - 1).getStringExtra(EXTRA + "STATUS"));
            // Cleared so the next manager's checks see only its own broadcasts.
            received.clear();
        }
    }
}
