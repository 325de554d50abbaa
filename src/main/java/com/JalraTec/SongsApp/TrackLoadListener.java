package com.JalraTec.SongsApp;

/**
 * Forwards loader results for one AudioItem to the activity.
 */
final class TrackLoadListener implements UrlMetadataTask.PlaylistListener {
    final Audio527724 activity;
    final AudioItem item;

    TrackLoadListener(Audio527724 audio527724, AudioItem audioItem) {
        activity = audio527724;
        item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo2 trackInfo2) {
        activity.showTrackInfo(item, trackInfo2);
    }

    @Override
    public final void onLoadError(String str, int i) {
        // Only codes -3 and -1 keep the message; all other codes are ignored.
        if (i == -3 || i == -1) {
            activity.lastBadHtml = str;
        }
    }
}
