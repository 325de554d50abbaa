/*
 * Drives the Audio527714 screen, whose list is a podcast feed expanded into an intro asset plus
 * episodes on StandInServer and saved to a JSON file. Besides the play, seek, share and track-info
 * flows, the tests cover refresh and reloading the saved list, downloads with cancel and reset of
 * saved progress, and setting an episode that is not downloaded as ringtone through the
 * write-settings screen.
 */
package com.JalraTec.SongsApp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class Audio527714Test extends ScreenTest<Audio527714> {
    /**
     * The first episode's URL, used where a test needs the remote file or its cache entry.
     */
    private static final String EPISODE = StandInServer.BASE + "/podcast/episode_1.ogg";

    @Before
    public void setUp() throws Exception {
        launch(Audio527714.class);
    }

    @Test
    public void opensWithItsTitleTheExpandedFeedAndTheControls() {
        host.run();
        assertEquals("Podcast Songs", ((AppCompatActivity) screen).getSupportActionBar().getTitle().toString());
        assertEquals(3, list().getAdapter().getItemCount());
        assertEquals("episode 1", rowTitle(1));
        // Refresh is offered because this list comes from a feed.
        assertNotNull(((Toolbar) screen.findViewById(R.id.toolbar)).getMenu().findItem(R.id.refresh));
        assertEquals(screen.getString(R.string.no_track), text(R.id.track_title));
    }

    @Test
    public void aTappedRowPlaysAndTheControlsFollow() {
        tap(0);
        assertEquals("Intro Tone", text(R.id.track_title));
        click(R.id.pause);
        assertTrue(host.audio.isPaused());
        click(R.id.play);
        click(R.id.next);
        // Next from the intro asset reaches the first episode.
        assertEquals("episode 1", host.audio.getNowPlayingText());
        click(R.id.prev);
        assertEquals("Intro Tone", host.audio.getNowPlayingText());
        option(R.id.stop);
        assertTrue(host.audio.isStopped());
    }

    @Test
    public void theSeekBarMovesThePlayer() {
        tap(0);
        SeekBar bar = (SeekBar) screen.findViewById(R.id.seekbar);
        shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 500, true);
        host.run();

        assertEquals(500, host.audio.getPosition());
    }

    @Test
    public void shuffleAndRepeatComeFromTheButtonsAndTheMenuAndAreKept() {
        click(R.id.indicator_shuffle);
        option(R.id.repeat_mode_single);
        assertEquals(Playlist.ShuffleMode.SHUFFLE, host.audio.getShuffleMode());
        assertEquals(Playlist.RepeatMode.ONE_TRACK, host.audio.getRepeatMode());
        // Here shuffle comes from the indicator and repeat from the menu; shuffle is kept as
        // PLAYLIST_MODE.
        assertEquals("SHUFFLE", screen.getSharedPreferences("com.JalraTec.SongsApp.AudioActivity", Context.MODE_PRIVATE)
                .getString("PLAYLIST_MODE", null));
    }

    @Test
    public void sharesWhatPlaysAndARow() {
        tap(1);
        option(R.id.share);
        // Sharing a playing episode includes its remote URL; sharing the asset row includes its
        // title.
        assertContains(sharedText(), EPISODE);
        choose(0, R.string.audio_context_menu_share);
        assertContains(sharedText(), "Intro Tone");
    }

    @Test
    public void trackInfoShowsAnAssetsTags() throws Exception {
        host.tag("Audio527714/playlist_968141_739462_527714/intro_tone.ogg", "Tone Maker", "Intros", "2024");
        choose(0, R.string.audio_context_menu_track_info);
        AlertDialog info = Audio527724Test.waitForInfoDialog(host, "Intro Tone");
        assertEquals("Tone Maker", ((TextView) info.findViewById(R.id.artist_text)).getText().toString());
        assertEquals("2024", ((TextView) info.findViewById(R.id.year_text)).getText().toString());
    }

    @Test
    public void anAssetsTrackInfoRestoredWhileTheListLoadsStillShows() throws Exception {
        host.tag("Audio527714/playlist_968141_739462_527714/intro_tone.ogg", "Tone Maker", "Intros", "2024");
        // The helper recreates the screen with the dialog open; the assertion checks the restored
        // dialog still carries the asset's tags.
        AlertDialog info = trackInfoAcrossARecreation(0, "Intro Tone");
        assertEquals("Tone Maker", ((TextView) info.findViewById(R.id.artist_text)).getText().toString());
    }

    @Test
    public void setsAnEpisodeThatIsNotDownloadedAsRingtoneThroughTheWriteSettingsStep() throws Exception {
        // MODE_ERRORED for OP_WRITE_SETTINGS denies the write-settings grant, so choosing ringtone
        // leads through a confirmation dialog to the settings screen.
        shadowOf((android.app.AppOpsManager) screen.getSystemService(Context.APP_OPS_SERVICE)).setMode(
                android.app.AppOpsManager.OP_WRITE_SETTINGS, android.os.Process.myUid(), screen.getPackageName(),
                android.app.AppOpsManager.MODE_ERRORED);
        shadowOf(screen).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        choose(1, R.string.audio_context_menu_ringtone);
        ((AlertDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        host.run();
        Intent settings = shadowOf(screen).getNextStartedActivityForResult().intent;
        shadowOf((android.app.AppOpsManager) screen.getSystemService(Context.APP_OPS_SERVICE)).setMode(
                android.app.AppOpsManager.OP_WRITE_SETTINGS, android.os.Process.myUid(), screen.getPackageName(),
                android.app.AppOpsManager.MODE_ALLOWED);
        // The grant is turned on before the settings result arrives; that result is 0
        // (RESULT_CANCELED) with no data, so the ringtone is set only because the app checks the
        // grant again.
        shadowOf(screen).receiveResult(settings, 0, null);
        host.run();

        Uri set = RingtoneManager.getActualDefaultRingtoneUri(screen, RingtoneManager.TYPE_RINGTONE);
        assertNotNull(set);
        assertFalse(host.cache.isCached(EPISODE));
        InputStream sound = screen.getContentResolver().openInputStream(set);
        // The ringtone is set without caching the episode, and its bytes equal
        // stubs/podcast/episode_1.ogg.
        assertArrayEquals(Files.readAllBytes(new File("stubs/podcast/episode_1.ogg").toPath()), sound.readAllBytes());
        sound.close();
    }

    @Test
    public void refreshReexpandsAndARestartReloadsTheSavedList() throws Exception {
        File saved = new File(screen.getFilesDir(), "Audio527714_playlist.json");
        saved.delete();
        option(R.id.refresh);
        // Deleted first, so exists() proves refresh itself wrote the saved list.
        assertTrue(saved.exists());

        controller.pause().stop().destroy();
        host.run();
        Files.write(saved.toPath(), new String(Files.readAllBytes(saved.toPath()), "UTF-8").replace("episode 2", "episode two").getBytes("UTF-8"));
        screen = host.launch(Audio527714.class).get();
        // The saved JSON is edited on disk after a full teardown; a fresh launch showing "episode
        // two" proves the list was loaded from the file, not fetched again.
        assertEquals("episode two", rowTitle(2));
    }

    @Test
    public void downloadsPlaysCancelsResetsAndDeletes() {
        screen.onContextItemSelected(entry(12, 1));
        screen.onContextItemSelected(find(1, R.string.audio_context_menu_cancel_download));
        boolean cancelSent = false;
        // The cancel intent is looked for among all started services before host.run, which takes
        // it off the queue.
        for (Intent started : shadowOf(host.app).getAllStartedServices()) {
            cancelSent |= "com.JalraTec.SongsApp.FileDownloader.action.CANCEL".equals(started.getAction());
        }
        assertTrue(cancelSent);
        host.run();

        choose(2, R.string.audio_context_menu_download_and_play);
        assertTrue(host.audio.isPlaying());
        assertEquals("episode 2", host.audio.getNowPlayingText());
        assertFalse(host.audio.isStreaming());

        host.cache.setItemProgress(StandInServer.BASE + "/podcast/episode_2.ogg", 900);
        choose(2, R.string.audio_context_menu_reset_progress);
        // Progress of 900 is planted in the cache entry directly so the reset has something to
        // clear.
        assertEquals(0, host.cache.getItem(StandInServer.BASE + "/podcast/episode_2.ogg").progress);

        deleteCachedFile(1, EPISODE);
    }

    @Test
    public void aBadRowOrNoListIsReported() {
        screen.onContextItemSelected(entry(4, 8));
        assertToast(R.string.error_could_not_get_selected_item);
        ReflectionHelpers.setField(screen, "playlist", null);
        click(R.id.prev);
        // With the playlist field nulled, the prev button also reports no playlist.
        assertToast(R.string.error_no_playlist);
    }
}
