/*
 * Robolectric tests of Playlist that build the four-track Audio527595 list from its resource
 * arrays and check its contents, stepping forward and back under each repeat mode, shuffling, and
 * saving to and reading back from a file in app storage. Every test starts from a fresh build595
 * list, so a current index, repeat mode or shuffle set in one test never carries into another.
 */
package com.JalraTec.SongsApp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.util.HashSet;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {

    /**
     * The Robolectric application, used for resource lookups and for files opened with
     * openFileOutput.
     */
    private final Application context = RuntimeEnvironment.getApplication();

    /** The Audio527595 list as its screen builds it: two assets, a live stream and a remote file. */
    static Playlist build595() {
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(RuntimeEnvironment.getApplication());
        // Set before addTracks; the built list reports it back as its folder.
        expander.path = "Audio527595/playlist_968141_739462_527595";
        // addTracks returns the expander to keep building on, so its result replaces the local
        // reference rather than being dropped.
        expander = expander.addTracks(RuntimeEnvironment.getApplication(), R.array.Audio527595_track_files,
                R.array.Audio527595_track_titles, R.array.Audio527595_track_descriptions, R.array.Audio527595_track_types);
        expander.id = "com.JalraTec.SongsApp.Audio527595";
        return expander.build();
    }

    @Test
    public void buildsTheScreensListFromItsArrays() {
        Playlist playlist = build595();

        // Indices run 0 to 3; item 2 is the live stream checked below.
        assertEquals(4, playlist.size());
        assertEquals("Audio527595/playlist_968141_739462_527595", playlist.folder);
        assertEquals("morning_tone.ogg", playlist.getItem(0).source);
        assertTrue(playlist.getItem(0).isAsset());
        assertTrue(playlist.getItem(2).type.isLiveStream());
        // A new list starts at the first track.
        assertEquals(0, playlist.getCurrentIndex());
        // One past the last index gives null rather than throwing.
        assertNull(playlist.getItem(4));
        // The same question gets opposite answers for the two screens' arrays, so isExpandable
        // depends on the type and file arrays passed, not on a list already built.
        assertFalse(Playlist.isExpandable(context, R.array.Audio527595_track_types, R.array.Audio527595_track_files));
        assertTrue(Playlist.isExpandable(context, R.array.Audio527714_track_types, R.array.Audio527714_track_files));
    }

    @Test
    public void endOfTrackFollowsTheRepeatModeWhileASkipAlwaysGoesRound() {
        Playlist playlist = build595();
        // Start on the last track, so every end-of-track step below reaches the end of the list.
        playlist.setCurrentIndex(3);

        // With no repeat mode set, finishing the last track returns false and leaves the index at
        // 3.
        assertFalse(playlist.next(Playlist.TrackAdvance.END_OF_TRACK));
        assertEquals(3, playlist.getCurrentIndex());
        playlist.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        // ONE_TRACK reports more to play but stays on track 3.
        assertTrue(playlist.next(Playlist.TrackAdvance.END_OF_TRACK));
        assertEquals(3, playlist.getCurrentIndex());
        playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        // ALL_TRACKS wraps from 3 back to 0.
        assertTrue(playlist.next(Playlist.TrackAdvance.END_OF_TRACK));
        assertEquals(0, playlist.getCurrentIndex());

        playlist.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        playlist.setCurrentIndex(3);
        // A manual skip ignores ONE_TRACK and wraps from 3 to 0.
        assertTrue(playlist.next(Playlist.TrackAdvance.MANUAL));
        assertEquals(0, playlist.getCurrentIndex());
    }

    @Test
    public void previousStopsAtTheFirstTrackUnlessRepeatingAll() {
        Playlist playlist = build595();
        // At index 0 without repeat-all, previous stays put.
        playlist.previous();
        assertEquals(0, playlist.getCurrentIndex());

        playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        // With ALL_TRACKS it wraps to the last index, 3 of four tracks.
        playlist.previous();
        assertEquals(3, playlist.getCurrentIndex());
    }

    @Test
    public void shuffleKeepsTheRowsButPlaysEachTrackOnceFromTheCurrentOne() {
        Playlist playlist = build595();
        playlist.setCurrentIndex(1);
        playlist.shuffle();

        // Row 0 still holds the same file, so shuffle changes only the play order, not what
        // getItem returns for each row.
        assertEquals("morning_tone.ogg", playlist.getItem(0).source);
        Set<Integer> played = new HashSet<Integer>();
        played.add(playlist.getCurrentIndex());
        // The shuffled order starts from the track that was current, index 1.
        assertEquals(1, playlist.getCurrentIndex());
        // Under the default repeat mode, next returns false once the shuffled order is used up. A
        // repeated index would make add return false and fail the assertion, and the size check
        // then proves that all four rows were played.
        while (playlist.next(Playlist.TrackAdvance.END_OF_TRACK)) {
            assertTrue(played.add(playlist.getCurrentIndex()));
        }
        assertEquals(4, played.size());

        Playlist other = build595();
        // The unshuffled copy passes isSamePlaylist but fails isIdentical, so the two checks must
        // stay distinct.
        assertFalse(other.isIdentical(playlist));
        assertTrue(other.isSamePlaylist(playlist));
        assertTrue(playlist.sharesOrderWith(playlist));
    }

    @Test
    public void storageRoundTripsTheList() throws Exception {
        Playlist playlist = build595();
        // A non-default index, repeat mode and edited artist prove that these values come from the
        // file, not from rebuilding the arrays.
        playlist.setCurrentIndex(1);
        playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        playlist.getItem(0).artist = "Tone Maker";
        new Playlist.PlaylistStorage(playlist).write(context, "test_playlist.json");

        // Reading uses a second, empty storage object: open loads the file, then toPlaylist turns
        // it into a list.
        Playlist.PlaylistStorage storage = new Playlist.PlaylistStorage();
        storage.open(context, "test_playlist.json");
        Playlist read = storage.toPlaylist(context);

        assertFalse(storage.isFailed());
        // timestamp holds wall-clock milliseconds, here within a minute of the current time.
        assertTrue(Math.abs(System.currentTimeMillis() - storage.timestamp) < 60000);
        assertEquals(playlist.id, read.id);
        assertEquals(playlist.folder, read.folder);
        assertEquals(1, read.getCurrentIndex());
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, read.repeatMode);
        assertEquals(4, read.size());
        assertEquals("Tone Maker", read.getItem(0).artist);
        assertEquals(AudioItem.Type.STREAM, read.getItem(2).type);
        // The stream item keeps its STREAM type and still matches its source item by isSameTrack.
        assertTrue(read.getItem(2).isSameTrack(playlist.getItem(2)));
    }

    @Test
    public void storageReportsAMissingFileAndABrokenOne() throws Exception {
        try {
            // A missing file makes open throw FileNotFoundException instead of setting the failed
            // flag; reaching the next line means nothing was thrown.
            new Playlist.PlaylistStorage().open(context, "missing.json");
            throw new AssertionError("no FileNotFoundException");
        } catch (FileNotFoundException expected) {
        }

        // Mode 0 is Context.MODE_PRIVATE; the content is JSON cut off after its first key.
        FileOutputStream out = context.openFileOutput("broken.json", 0);
        out.write("{\"id\":".getBytes());
        out.close();
        Playlist.PlaylistStorage storage = new Playlist.PlaylistStorage();
        storage.open(context, "broken.json");
        // Unparseable content does not throw: open sets the failed flag and toPlaylist gives null.
        assertTrue(storage.isFailed());
        assertNull(storage.toPlaylist(context));
    }
}
