/*
 * Passes a stream-info result for one audio item on to the activity's showTrackInfo, and on a load
 * error keeps the failing URL in lastBadHtml for two specific codes.
 */
package com.JalraTec.SongsApp;

final class TrackLoadListener implements UrlMetadataTask.StreamInfoListener {
    final Audio527724 activity;
    final AudioItem item;

    TrackLoadListener(Audio527724 audio527724, AudioItem audioItem) {
        activity = audio527724;
        item = audioItem;
    }

    @Override
    public final void onTrackInfo(StreamInfo streamInfo) {
        activity.showTrackInfo(item, streamInfo);
    }

    @Override
    public final void onLoadError(String url, int error) {
        // Only codes -3 and -1 keep the URL; all other codes are ignored.
        if (error == -3 || error == -1) {
            activity.lastBadHtml = url;
        }
    }
}
