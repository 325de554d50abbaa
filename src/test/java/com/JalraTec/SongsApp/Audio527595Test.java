/*
 * Drives the Audio527595 screen, a four-row list of packaged tones, a radio stream and a remote
 * file served by StandInServer. Each test uses the helpers inherited from ScreenTest to tap rows,
 * press buttons, pick options and row menu entries, then checks the AudioService and
 * AudioCacheService held by host. host.run after an action lets service intents and posted work
 * finish before asserting.
 */
package com.JalraTec.SongsApp;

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
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class Audio527595Test extends ScreenTest<Audio527595> {

    @Before
    public void setUp() throws Exception {
        launch(Audio527595.class);
    }

    @Test
    public void opensWithItsTitleTheListBuiltFromItsArraysAndTheControls() {
        host.run();
        assertEquals("Favourite Songs", ((AppCompatActivity) screen).getSupportActionBar().getTitle().toString());
        assertEquals(4, list().getAdapter().getItemCount());
        assertEquals("Tone Radio", rowTitle(2));
        // findItem gives null because this array-built list offers no refresh item.
        assertEquals(null, ((Toolbar) screen.findViewById(R.id.toolbar)).getMenu().findItem(R.id.refresh));
        assertEquals(screen.getString(R.string.no_track), text(R.id.track_title));
    }

    @Test
    public void aTappedRowPlaysAndTheControlsFollow() {
        tap(1);
        assertEquals("Evening Tone", text(R.id.track_title));
        click(R.id.pause);
        assertTrue(host.audio.isPaused());
        click(R.id.play);
        click(R.id.next);
        assertEquals("Tone Radio", host.audio.getNowPlayingText());
        // Next from row 1 reaches row 2, the stream, so isStreaming turns true.
        assertTrue(host.audio.isStreaming());
        click(R.id.prev);
        assertEquals("Evening Tone", host.audio.getNowPlayingText());
        option(R.id.stop);
        assertTrue(host.audio.isStopped());
    }

    @Test
    public void aRotationLeavesTheTrackTheIntentStartedWhereItPlays() {
        // AutoPlayTrack 1 in the launch intent starts row 1 without a tap; this controller
        // replaces the one launched in setUp.
        controller = Robolectric.buildActivity(Audio527595.class, new Intent(Intent.ACTION_MAIN).putExtra("AutoPlayTrack", 1)).setup();
        host.run();
        assertEquals("Evening Tone", host.audio.getNowPlayingText());
        host.audio.seekTo(1000);

        controller.recreate();
        host.run();
        assertTrue(host.audio.isPlaying());
        // After recreate, playing from at least 1000 ms shows the intent's track was not restarted
        // from 0.
        assertTrue(host.audio.getPosition() >= 1000);
    }

    @Test
    public void theSeekBarMovesThePlayer() {
        tap(0);
        SeekBar bar = (SeekBar) screen.findViewById(R.id.seekbar);
        // The listener is called directly with fromUser true, as a drag would; host.run lets the
        // request reach the service before the position is read.
        shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 1000, true);
        host.run();

        assertEquals(1000, host.audio.getPosition());
    }

    @Test
    public void shuffleAndRepeatComeFromTheButtonsAndTheMenuAndAreKept() {
        option(R.id.shuffle_mode_on);
        click(R.id.indicator_repeat);
        assertEquals(Playlist.ShuffleMode.SHUFFLE, host.audio.getShuffleMode());
        assertEquals(Playlist.RepeatMode.ONE_TRACK, host.audio.getRepeatMode());
        // Shuffle comes from the menu and repeat from the indicator, the reverse of
        // Audio527714Test; repeat is kept as REPEAT_MODE in the AudioActivity preferences file.
        assertEquals("ONE_TRACK", screen.getSharedPreferences("com.JalraTec.SongsApp.AudioActivity", Context.MODE_PRIVATE)
                .getString("REPEAT_MODE", null));
    }

    @Test
    public void sharesWhatPlaysAndARow() {
        tap(0);
        option(R.id.share);
        assertEquals("Listening to Morning Tone", sharedText());
        choose(2, R.string.audio_context_menu_share);
        // Sharing the stream row gives its URL rather than a sentence.
        assertContains(sharedText(), StandInServer.BASE + "/;stream.mp3");
    }

    @Test
    public void trackInfoShowsAnAssetsTagsAndTheStreamsListeners() throws Exception {
        host.tag("Audio527595/playlist_968141_739462_527595/evening_tone.ogg", "Tone Maker", "Evenings", "2025");
        choose(1, R.string.audio_context_menu_track_info);
        // Tags are read in the background, so the dialog is fetched through waitForInfoDialog
        // instead of directly.
        AlertDialog info = Audio527724Test.waitForInfoDialog(host, "Evening Tone");
        assertEquals("Evenings", ((TextView) info.findViewById(R.id.album_text)).getText().toString());
        info.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        host.run();
        // Robolectric's showDialog prepares a dialog only when it creates it, unlike Android's
        screen.removeDialog(2);

        choose(2, R.string.audio_context_menu_track_info);
        TextView listeners = (TextView) Audio527724Test.waitForInfoDialog(host, "Tone Radio").findViewById(R.id.shoutcast_text);
        // The 32 listeners come from the stream server's status page.
        assertContains(listeners.getText().toString(), screen.getString(R.string.metadata_max_listeners, 32));
    }

    @Test
    public void setsATrackAsAlarmSoundAfterTheStoragePermission() {
        shadowOf(screen).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        choose(0, R.string.audio_context_menu_alarm_sound);
        shadowOf(screen).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Denied first, so choosing the entry asks for the permission; granting it and replaying
        // the result with 0 (PERMISSION_GRANTED) lets the pending alarm step finish.
        screen.onRequestPermissionsResult(shadowOf(screen).getLastRequestedPermission().requestCode,
                new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, new int[] {0});
        host.run();

        assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(screen, RingtoneManager.TYPE_ALARM));
    }

    @Test
    public void theRowMenuPausesStopsAndResetsTheTrackThatPlays() {
        // A row that is not playing offers no pause; after play it does.
        assertFalse(offers(0, R.string.pause));
        choose(0, R.string.play);
        choose(0, R.string.pause);
        assertTrue(host.audio.isPaused());
        choose(0, R.string.audio_context_menu_reset_progress);
        assertEquals(0, host.audio.getPosition());
        choose(0, R.string.stop);
        assertTrue(host.audio.isStopped());
        // The stream row offers no download.
        assertFalse(offers(2, R.string.audio_context_menu_download));
    }

    @Test
    public void downloadsPlaysFromTheCacheAndDeletesTheRemoteFile() {
        String remote = StandInServer.BASE + "/audio/remote_tone.ogg";
        choose(3, R.string.audio_context_menu_download);
        // Download alone caches the file without playing it.
        assertTrue(host.cache.isCached(remote));

        choose(3, R.string.audio_context_menu_download_and_play);
        assertTrue(host.audio.isPlaying());
        assertEquals("Remote Tone", host.audio.getNowPlayingText());
        // Played from the cache, not streamed.
        assertFalse(host.audio.isStreaming());

        deleteCachedFile(3, remote);
        assertFalse(host.cache.isCached(remote));
    }

    @Test
    public void aBadRowOrNoListIsReported() {
        screen.onContextItemSelected(entry(4, 7));
        assertToast(R.string.error_could_not_get_selected_item);
        // An out-of-range entry reports the missing item; with the playlist field nulled by
        // reflection, the next entry reports no playlist instead.
        ReflectionHelpers.setField(screen, "playlist", null);
        screen.onContextItemSelected(entry(4, 0));
        assertToast(R.string.error_no_playlist);
    }
}
