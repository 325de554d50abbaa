/*
 * When track info arrives, swaps dialog 3 for dialog 2 and fills the activity's track-info fields
 * from the item's title and description, plus the result's artist, album and year when a result is
 * given.
 */
package com.JalraTec.SongsApp;

final class TrackInfoLoadedCallback implements TrackInfoCallback {
    final Audio527724 activity;
    final AudioItem item;

    TrackInfoLoadedCallback(Audio527724 audio527724, AudioItem audioItem) {
        activity = audio527724;
        item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        activity.removeDialog(3);
        activity.pendingTask = null;
        activity.trackInfoTitle = item.title;
        // A null result blanks artist, album and year, so values from an earlier track are not
        // left showing.
        if (trackInfo != null) {
            activity.trackInfoArtist = trackInfo.artist;
            activity.trackInfoAlbum = trackInfo.album;
            activity.trackInfoYear = trackInfo.year;
        } else {
            activity.trackInfoArtist = "";
            activity.trackInfoAlbum = "";
            activity.trackInfoYear = "";
        }
        // The shoutcast field is always blanked, and the scroll position restarts at 0 for each
        // track shown.
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        activity.trackInfoScrollY = 0;
        activity.showingTrackInfo = true;
        activity.pendingItem = null;
        activity.showDialog(2);
    }
}
