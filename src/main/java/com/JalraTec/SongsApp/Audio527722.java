/*
 * Holds the dialog field text, scroll position, showing flag and pending lookup that the
 * Audio527722_ helper classes read and write. showTrackInfo clears the pending lookup on the
 * calling thread, then posts to the handler the work that removes dialog 3, builds the text from a
 * StreamInfo and shows dialog 2. The static helpers give every path the same clearing and scroll
 * reset.
 */
package com.JalraTec.SongsApp;

import android.app.Activity;
import android.os.Handler;

/**
 * The track-info part of a fourth playlist screen, which has no screen of its own in this app:
 * only the members its helpers (Audio527722_TrackLoadListener and the other Audio527722_ track-info
 * classes) use. Its playlist manager, Audio527722_PlaylistManager, works through its intents like
 * the others.
 */
public class Audio527722 extends Activity {
    /** The one stream URL whose status page failed for good. */
    volatile String lastBadHtml;
    MetadataLoader pendingTask;
    AudioItem pendingItem;
    boolean showingTrackInfo;
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoArtist;
    String trackInfoAlbum;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The no-argument Handler binds to the looper of the thread that builds the activity, so
     * posted work runs on that thread.
     */
    private final Handler handler = new Handler();

    /** Shows a stream's status in dialog 2 in place of the progress dialog 3. */
    void showTrackInfo(final AudioItem item, final StreamInfo info) {
        clearPendingTrackInfo(this);
        handler.post(new Runnable() {
            @Override
            public void run() {
                removeDialog(3);
                String eol = System.getProperty("line.separator");
                trackInfoTitle = item.title;
                trackInfoShoutcast = "";

                // A null or the shared empty StreamInfo leaves the plain item title and no status
                // text. A stream title of Live on an item titled Radio gives Radio, two line
                // separators, then Live.
                if (info != null && info != StreamInfo.empty()) {
                    if (info.getStreamTitle().length() > 0) {
                        trackInfoTitle = item.title + eol + eol + info.getStreamTitle();
                    }

                    // Any non-zero status reads as online. The five lines are joined by the line
                    // separator, with none after the bitrate.
                    trackInfoShoutcast = getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + eol
                            + getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + eol
                            + getString(R.string.metadata_peak_listeners, info.peakListeners) + eol
                            + getString(R.string.metadata_max_listeners, info.maxListeners) + eol
                            + getString(R.string.metadata_bitrate, info.bitrate);
                }

                trackInfoArtist = "";
                trackInfoAlbum = "";
                trackInfoYear = "";
                trackInfoDescription = item.description;
                refreshTrackInfoFields(Audio527722.this);
                showingTrackInfo = true;
                showDialog(2);
            }
        });
    }

    static void clearPendingTrackInfo(Audio527722 activity) {
        activity.pendingTask = null;
        activity.pendingItem = null;
    }

    static void refreshTrackInfoFields(Audio527722 activity) {
        activity.trackInfoScrollY = 0;
    }

    /** Dialog 3 is already removed when this is called; nothing is left to hide. */
    static void hideTrackInfoProgress(Audio527722 activity) {
    }
}
