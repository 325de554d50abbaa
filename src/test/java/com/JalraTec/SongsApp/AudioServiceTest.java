/*
 * Checks how AudioService moves between tracks, using a playlist from PlaylistTest.build595.
 * Commands go in through onStartCommand with a TRACK_INDEX extra, and the main looper is idled so
 * the player reacts. Robolectric's MediaPlayer reports two seconds for every source, so idling
 * 2100 ms runs a track past its end. ProcessState is reset before each test, so each one starts
 * with a new service and playlist.
 */
package com.JalraTec.SongsApp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.app.PendingIntent;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
    private static final String EXTRA = "com.JalraTec.SongsApp.extra.";

    private AudioService service;
    private Playlist playlist;

    /** Every track lasts 2 s in Robolectric's MediaPlayer. */
    static void giveTheMediaPlayerItsSources() {
        // MediaInfo(2000, 0) means 2000 ms long and prepared with no delay, for any data source.
        ShadowMediaPlayer.setMediaInfoProvider(new ShadowMediaPlayer.MediaInfoProvider() {
            @Override
            public ShadowMediaPlayer.MediaInfo get(DataSource source) {
                return new ShadowMediaPlayer.MediaInfo(2000, 0);
            }
        });
    }

    @Before
    public void setUp() {
        ProcessState.reset();
        giveTheMediaPlayerItsSources();
        service = Robolectric.buildService(AudioService.class).create().get();
        playlist = PlaylistTest.build595();
        service.setPlaylist(playlist);
    }

    private void send(String action, int index) {
        // Flags 0 and start id 1; idling then runs whatever the service posted.
        service.onStartCommand(new Intent(action, null, service, AudioService.class).putExtra(EXTRA + "TRACK_INDEX", index), 0, 1);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void theEndOfTheLastTrackStopsUnlessRepeatingAll() {
        // Index 3 is the last track and streams. With ALL_TRACKS its end wraps to index 0, Morning
        // Tone. With OFF the service stops and the index stays at 3.
        playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        send(service.getPlayAction(), 3);
        assertTrue(service.isStreaming());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2100));
        assertEquals(0, playlist.getCurrentIndex());
        assertEquals("Morning Tone", service.getNowPlayingText());

        service.setRepeatMode(Playlist.RepeatMode.OFF);
        send(service.getPlayAction(), 3);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2100));
        assertTrue(service.isStopped());
        assertEquals(3, playlist.getCurrentIndex());
    }

    @Test
    public void nextAndPreviousFollowTheShuffledOrder() {
        playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        // The order is shuffled before playing. The play and two next steps must give three
        // different sources. Prev then returns to the second source, in both the service and the
        // playlist.
        playlist.shuffle();
        send(service.getPlayAction(), 0);
        List<String> played = new ArrayList<String>();
        played.add(service.getCurrentItem().source);
        send(service.getNextAction(), 0);
        played.add(service.getCurrentItem().source);
        send(service.getNextAction(), 0);
        played.add(service.getCurrentItem().source);

        assertEquals(3, new java.util.HashSet<String>(played).size());
        send(service.getPrevAction(), 0);
        assertEquals(played.get(1), service.getCurrentItem().source);
        assertEquals(played.get(1), playlist.getCurrentItem().source);
    }

    @Test
    public void aDownloadThenPlayRequestLoadsItsPlaylistFirst() {
        // Without a playlist, the play request carries the playlist id, the manager prefix and a
        // load intent. The service starts the load and waits, stopped. onPlaylistLoaded then plays
        // index 1, Evening Tone.
        service.setPlaylist(null);
        Intent load = Audio527595_PlaylistManager.loadIntent(service, "Audio527595_playlist.json");
        service.onStartCommand(new Intent(service.getPlayAction(), null, service, AudioService.class)
                .putExtra(EXTRA + "TRACK_INDEX", 1)
                .putExtra(EXTRA + "PLAYLIST_ID", playlist.id)
                .putExtra(EXTRA + "PLAYLIST_MANAGER_PREFIX", Audio527595_PlaylistManager.getActionPrefix())
                .putExtra(EXTRA + "PLAYLIST_LOAD_INTENT", PendingIntent.getService(service, 1, load, 0)), 0, 1);

        assertEquals(load.getAction(), shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService().getAction());
        assertTrue(service.isStopped());
        AudioService.onPlaylistLoaded(playlist);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(service.isPlaying());
        assertEquals("Evening Tone", service.getNowPlayingText());
    }
}
