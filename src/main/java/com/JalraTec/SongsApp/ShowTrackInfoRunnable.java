/*
 * Fills the activity's track-info fields from an audio item's title and description alone, clears
 * its pending task and item, and swaps dialog 3 for dialog 2.
 */
package com.JalraTec.SongsApp;

final class ShowTrackInfoRunnable implements Runnable {
    final Audio527724 activity;
    final AudioItem item;

    ShowTrackInfoRunnable(Audio527724 audio527724, AudioItem audioItem) {
        activity = audio527724;
        item = audioItem;
    }

    @Override // java.lang.Runnable
    public final void run() {
        activity.removeDialog(3);
        activity.pendingTask = null;
        activity.pendingItem = null;
        activity.trackInfoTitle = item.title;
        // Artist, album, year and shoutcast are blanked so values from an earlier track do not
        // stay on screen.
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        activity.trackInfoScrollY = 0;
        activity.showingTrackInfo = true;
        activity.showDialog(2);
    }
}
