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
        // Dialog 3 is removed and the pending request is cancelled before dialog 2 is shown.
        activity.removeDialog(3);
        activity.cancelTrackInfoRequest();
        // Title and description always come from the item, whether or not trackInfo is null.
        activity.trackTitle = item.title;
        // A null result blanks artist, album and genre, so values from an earlier track are not
        // left showing.
        if (trackInfo != null) {
            activity.trackArtist = trackInfo.artist;
            activity.trackAlbum = trackInfo.album;
            activity.trackGenre = trackInfo.genre;
        } else {
            activity.trackArtist = "";
            activity.trackAlbum = "";
            activity.trackGenre = "";
        }
        activity.trackComment = "";
        activity.trackDescription = item.description;
        activity.applyTrackInfo();
        activity.showingTrackInfo = true;
        activity.refreshTrackInfoDisplay();
        activity.showDialog(2);
    }
}
