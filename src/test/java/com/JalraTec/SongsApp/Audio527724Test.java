/*
 * Drives the Audio527724 screen end to end under Robolectric. Each test launches the screen
 * through ScreenTest, then acts on its rows, buttons, options and context menu entries. It then
 * checks the views, the host.audio player, host.cache, the saved files and the preferences. The
 * list holds five rows: an asset, a file and a stream, then two feed episodes. Rows are picked by
 * index, so row 1 is the remote tone and row 2 the live stream. Work queued off the main thread is
 * let run through host.run() or host.waitForBackgroundTasks() before results are checked.
 */
package com.JalraTec.SongsApp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.provider.Settings;
import android.app.AppOpsManager;
import android.content.DialogInterface;
import android.os.Process;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class Audio527724Test extends ScreenTest<Audio527724> {
    /**
     * URL of row 1's track; the cache is keyed by it, and sharing row 1 must send it.
     */
    private static final String REMOTE = StandInServer.BASE + "/audio/remote_tone.ogg";

    @Before
    public void setUp() throws Exception {
        // Every test begins with a newly launched screen held in screen, so no state carries over
        // from one test's activity to the next.
        launch(Audio527724.class);
    }

    @Test
    public void opensWithItsTitleTheExpandedListAndTheControls() {
        assertEquals("All Songs", ((AppCompatActivity) screen).getSupportActionBar().getTitle().toString());
        // Five rows means the feed's two episodes were added to the three fixed tracks, so the
        // list was expanded, not just read from its fixed part.
        assertEquals(5, list().getAdapter().getItemCount());
        assertEquals("Welcome Tone", rowTitle(0));
        assertEquals("episode 2", rowTitle(4));
        // Before anything plays, the track title holds the no_track string.
        assertEquals(screen.getString(R.string.no_track), text(R.id.track_title));
        // The refresh menu item and the saved playlist file are checked only after host.run() lets
        // queued work finish.
        host.run();
        assertNotNull(((Toolbar) screen.findViewById(R.id.toolbar)).getMenu().findItem(R.id.refresh));
        assertTrue(new File(screen.getFilesDir(), "Audio527724_playlist.json").exists());
    }

    @Test
    public void aTappedRowPlaysAndTheControlsFollow() {
        tap(0);
        assertTrue(host.audio.isPlaying());
        assertEquals("Welcome Tone", text(R.id.track_title));
        // The total time reads as minutes:seconds, so a two-second track shows 0:02.
        assertEquals("0:02", text(R.id.time_total));
        assertEquals("▶", ((TextView) row(0).findViewById(R.id.row_state)).getText().toString());

        click(R.id.pause);
        assertTrue(host.audio.isPaused());
        click(R.id.play);
        assertTrue(host.audio.isPlaying());
        // From row 0, next moves to row 1, Remote Tone, and prev brings back Welcome Tone.
        click(R.id.next);
        assertEquals("Remote Tone", host.audio.getNowPlayingText());
        click(R.id.prev);
        assertEquals("Welcome Tone", host.audio.getNowPlayingText());

        // Stop is reached through the options menu, not a button.
        option(R.id.stop);
        assertTrue(host.audio.isStopped());
    }

    @Test
    public void aStartWithATrackToPlayPlaysItOnceTheListIsLoaded() {
        // A second activity is built with AutoPlayTrack set to 1. The checks go through
        // host.audio, which this activity also drives. Once host.run() has let the list load, its
        // row 1, Remote Tone, is playing.
        Robolectric.buildActivity(Audio527724.class, new Intent(Intent.ACTION_MAIN).putExtra("AutoPlayTrack", 1)).setup();
        host.run();
        assertTrue(host.audio.isPlaying());
        assertEquals("Remote Tone", host.audio.getNowPlayingText());
    }

    @Test
    public void theSeekBarMovesThePlayer() {
        tap(0);
        SeekBar bar = (SeekBar) screen.findViewById(R.id.seekbar);
        // The bar's listener is called as a user drag would call it (fromUser true), with 1500 ms.
        // The current time then shows 0:01, so 1.5 s is cut to whole seconds, not rounded up.
        shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 1500, true);
        host.run();

        assertEquals(1500, host.audio.getPosition());
        assertEquals("0:01", text(R.id.time_current));
    }

    @Test
    public void shuffleAndRepeatComeFromTheButtonsAndTheMenuAndAreKept() {
        // One click on each indicator turns shuffle on and sets repeat to one track. The menu then
        // sets repeat to all tracks. Both modes end up in the AudioActivity preferences, repeat
        // under REPEAT_MODE and shuffle under PLAYLIST_MODE.
        click(R.id.indicator_shuffle);
        click(R.id.indicator_repeat);
        assertEquals(Playlist.ShuffleMode.SHUFFLE, host.audio.getShuffleMode());
        assertEquals(Playlist.RepeatMode.ONE_TRACK, host.audio.getRepeatMode());

        option(R.id.repeat_mode_all);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, host.audio.getRepeatMode());
        assertEquals("ALL_TRACKS", screen.getSharedPreferences("com.JalraTec.SongsApp.AudioActivity", Context.MODE_PRIVATE)
                .getString("REPEAT_MODE", null));
        assertEquals("SHUFFLE", screen.getSharedPreferences("com.JalraTec.SongsApp.AudioActivity", Context.MODE_PRIVATE)
                .getString("PLAYLIST_MODE", null));
    }

    @Test
    public void sharesWhatPlaysAndARow() {
        // While row 2, the live stream, plays, the share option sends its title and stream
        // address; the context share on row 1 then sends that row's URL.
        tap(2);
        option(R.id.share);
        assertEquals("Listening to Tone Radio " + StandInServer.BASE + "/;stream.mp3", sharedText());

        choose(1, R.string.audio_context_menu_share);
        assertContains(sharedText(), REMOTE);
    }

    @Test
    public void trackInfoShowsAnAssetsTagsAndTheStreamsListeners() throws Exception {
        // Gives row 0's asset file the tags the dialog should show; the artist and the year are
        // checked below.
        host.tag("Audio527724/playlist_968141_739462_527724/welcome_tone.ogg", "Tone Maker", "Tones", "2026");

        choose(0, R.string.audio_context_menu_track_info);
        // The dialog is polled until it shows this title, since its content arrives after
        // background work.
        AlertDialog info = waitForInfoDialog("Welcome Tone");
        assertEquals("Tone Maker", ((TextView) info.findViewById(R.id.artist_text)).getText().toString());
        assertEquals("2026", ((TextView) info.findViewById(R.id.year_text)).getText().toString());
        assertEquals("A tone to welcome you.", ((TextView) info.findViewById(R.id.description_text)).getText().toString());
        // The positive button must dismiss the dialog once host.run() has run.
        info.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        host.run();
        assertFalse(info.isShowing());
        // Robolectric's showDialog prepares a dialog only when it creates it, unlike Android's
        screen.removeDialog(2);

        choose(2, R.string.audio_context_menu_track_info);
        // For the stream, the dialog's shoutcast text carries the online status and the bitrate
        // string formatted with 64.
        String listeners = ((TextView) waitForInfoDialog("Tone Radio").findViewById(R.id.shoutcast_text)).getText().toString();
        assertContains(listeners, screen.getString(R.string.metadata_status_online));
        assertContains(listeners, screen.getString(R.string.metadata_bitrate, 64));
    }

    @Test
    public void anAssetsTrackInfoRestoredWhileTheListLoadsStillShows() throws Exception {
        host.tag("Audio527724/playlist_968141_739462_527724/welcome_tone.ogg", "Tone Maker", "Tones", "2026");
        // The info dialog for row 0 comes back through trackInfoAcrossARecreation and must still
        // show the artist tag.
        AlertDialog info = trackInfoAcrossARecreation(0, "Welcome Tone");
        assertEquals("Tone Maker", ((TextView) info.findViewById(R.id.artist_text)).getText().toString());
    }

    /** The track info dialog, once it shows the track with this title. */
    static AlertDialog waitForInfoDialog(AppHost host, String title) {
        // Looks up to 100 times and waits for background tasks between looks. It matches the title
        // by prefix, since the shown text may go on after it. If no showing dialog matches, it
        // fails with the title.
        for (int i = 0; i < 100; i++) {
            Dialog dialog = ShadowDialog.getLatestDialog();
            TextView shown = dialog != null && dialog.isShowing() ? (TextView) dialog.findViewById(R.id.title_text) : null;
            if (shown != null && shown.getText().toString().startsWith(title)) {
                return (AlertDialog) dialog;
            }
            host.waitForBackgroundTasks();
        }
        throw new AssertionError("no track info for " + title);
    }

    private AlertDialog waitForInfoDialog(String title) {
        return waitForInfoDialog(host, title);
    }

    @Test
    public void setsATrackAsNotificationSoundThroughThePermissionSteps() {
        // With WRITE_SETTINGS set to errored, the screen has to ask for it first; the positive
        // click below leads to the settings page.
        shadowOf((AppOpsManager) screen.getSystemService(Context.APP_OPS_SERVICE)).setMode(AppOpsManager.OP_WRITE_SETTINGS,
                Process.myUid(), screen.getPackageName(), AppOpsManager.MODE_ERRORED);
        choose(0, R.string.audio_context_menu_notification_sound);
        // first the write-settings page, on the user's yes
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        host.run();
        Intent settings = shadowOf(screen).getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());
        // The op is allowed before the result is delivered, so the return counts as granted and
        // the flow moves on to the storage permission request.
        shadowOf((AppOpsManager) screen.getSystemService(Context.APP_OPS_SERVICE)).setMode(AppOpsManager.OP_WRITE_SETTINGS,
                Process.myUid(), screen.getPackageName(), AppOpsManager.MODE_ALLOWED);
        shadowOf(screen).receiveResult(settings, 0, null);
        // then the storage permission
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, shadowOf(screen).getLastRequestedPermission().requestedPermissions[0]);
        shadowOf(screen).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // A result of 0 is PackageManager.PERMISSION_GRANTED.
        screen.onRequestPermissionsResult(shadowOf(screen).getLastRequestedPermission().requestCode,
                new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, new int[] {0});
        host.run();

        // A notification sound is set only once both permission steps are through.
        assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(screen, RingtoneManager.TYPE_NOTIFICATION));
    }

    @Test
    public void refreshReexpandsAndARestartReloadsTheSavedList() throws Exception {
        // Deleting the saved list first shows that refresh writes it again.
        new File(screen.getFilesDir(), "Audio527724_playlist.json").delete();
        option(R.id.refresh);
        assertEquals(5, list().getAdapter().getItemCount());
        assertTrue(new File(screen.getFilesDir(), "Audio527724_playlist.json").exists());

        controller.pause().stop().destroy();
        host.run();
        File saved = new File(screen.getFilesDir(), "Audio527724_playlist.json");
        // The saved file is edited between destroy and relaunch. The feed still says episode 1, so
        // seeing episode one in row 3 proves that the restart read the file.
        Files.write(saved.toPath(), new String(Files.readAllBytes(saved.toPath()), "UTF-8").replace("episode 1", "episode one").getBytes("UTF-8"));
        screen = host.launch(Audio527724.class).get();
        assertEquals("episode one", rowTitle(3));
    }

    @Test
    public void downloadsPlaysFromTheCacheResetsAndDeletes() {
        // The delete entry is offered only once row 1 is cached.
        assertFalse(offers(1, R.string.audio_context_menu_delete_cached_file));
        choose(1, R.string.audio_context_menu_download);
        assertTrue(host.cache.isCached(REMOTE));
        assertTrue(offers(1, R.string.audio_context_menu_delete_cached_file));

        choose(1, R.string.audio_context_menu_download_and_play);
        assertTrue(host.audio.isPlaying());
        assertEquals("Remote Tone", host.audio.getNowPlayingText());
        // After download-and-play, the track plays from the cache rather than as a stream.
        assertFalse(host.audio.isStreaming());

        // Progress is set to 1200 directly; the reset must bring it back to 0.
        host.cache.setItemProgress(REMOTE, 1200);
        choose(1, R.string.audio_context_menu_reset_progress);
        assertEquals(0, host.cache.getItem(REMOTE).progress);

        deleteCachedFile(1, REMOTE);
        assertFalse(host.cache.isCached(REMOTE));
    }

    @Test
    public void aLiveStreamIsRefusedAsRingtoneAndABadRowOrNoListIsReported() {
        shadowOf(screen).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        choose(2, R.string.audio_context_menu_alarm_sound);
        // Row 2 is a live stream, so the alarm sound is refused with a toast that names the
        // alarm_sound string.
        assertToast(R.string.unable_to_set_live_stream, screen.getString(R.string.alarm_sound));

        // Row 9 lies past the five rows, so the selection is reported as an error and no activity
        // starts.
        screen.onContextItemSelected(entry(Menu.FIRST + 3, 9));
        assertToast(R.string.error_could_not_get_selected_item);
        assertNull(shadowOf(screen).getNextStartedActivity());

        // With the playlist field nulled, next reports that there is no playlist.
        ReflectionHelpers.setField(screen, "playlist", null);
        click(R.id.next);
        assertToast(R.string.error_no_playlist);
    }
}
