/*
 * Writes one lookup's outcome into the Audio527714 track fields for the item bound at
 * construction, then shows the track dialog. Title and description always come from the item,
 * never from the lookup. It also clears metadataTask and pendingTrackItem, so the activity no
 * longer holds the finished lookup.
 */
package com.JalraTec.SongsApp;

final class Audio527714_TrackInfoLoadedCallback
implements TrackInfoCallback {
    final Audio527714 activity;
    final AudioItem item;

    Audio527714_TrackInfoLoadedCallback(Audio527714 outer, AudioItem audioItem) {
        this.activity = outer;
        this.item = audioItem;
    }

    /**
     * Fills the track fields from the lookup, or blanks them when it is null, then replaces dialog
     * 3 with dialog 2.
     */
    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        // removeDialog drops the cached dialog, so a later showDialog(3) builds a new one.
        this.activity.removeDialog(3);
        this.activity.metadataTask = null;
        this.activity.trackInfoTitle = this.item.title;
        if (trackInfo != null) {
            this.activity.trackInfoArtist = trackInfo.artist;
            this.activity.trackInfoAlbum = trackInfo.album;
            this.activity.trackInfoYear = trackInfo.year;
        } else {
            this.activity.trackInfoArtist = "";
            this.activity.trackInfoAlbum = "";
            this.activity.trackInfoYear = "";
        }
        // The shoutcast field is always cleared here, whatever trackInfo holds.
        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoDescription = this.item.description;
        // Scroll returns to 0 so that the dialog opens at the top for the new track.
        this.activity.trackInfoScrollY = 0;
        this.activity.showingTrackInfo = true;
        this.activity.pendingTrackItem = null;
        this.activity.showDialog(2);
    }
}
