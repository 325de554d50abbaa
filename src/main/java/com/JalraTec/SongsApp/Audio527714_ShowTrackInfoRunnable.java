/*
 * Opens the track dialog for the bound item with no lookup data. It drops metadataTask and
 * pendingTrackItem, keeps only the item's title and description, blanks artist, album, year and
 * status text, and resets scroll to 0 before showing dialog 2 in place of dialog 3.
 */
package com.JalraTec.SongsApp;

final class Audio527714_ShowTrackInfoRunnable
implements Runnable {
    final Audio527714 activity;
    final AudioItem item;

    Audio527714_ShowTrackInfoRunnable(Audio527714 outer, AudioItem audioItem) {
        this.activity = outer;
        this.item = audioItem;
    }

    @Override
    public final void run() {
        // removeDialog drops the cached dialog, so a later showDialog(3) builds a new one.
        this.activity.removeDialog(3);
        this.activity.metadataTask = null;
        this.activity.pendingTrackItem = null;
        this.activity.trackInfoTitle = this.item.title;
        this.activity.trackInfoArtist = "";
        this.activity.trackInfoAlbum = "";
        this.activity.trackInfoYear = "";
        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoDescription = this.item.description;
        this.activity.trackInfoScrollY = 0;
        this.activity.showingTrackInfo = true;
        this.activity.showDialog(2);
    }
}
