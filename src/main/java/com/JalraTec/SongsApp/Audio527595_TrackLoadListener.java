/*
 * Passes a stream status result for the bound item to the activity's showTrackInfo, and keeps the
 * URL of a failed load in lastBadHtml.
 */
package com.JalraTec.SongsApp;

final class Audio527595_TrackLoadListener
implements UrlMetadataTask.StreamInfoListener {
    final Audio527595 activity;
    final AudioItem item;

    Audio527595_TrackLoadListener(Audio527595 outer, AudioItem audioItem) {
        this.activity = outer;
        this.item = audioItem;
    }

    @Override
    public final void onTrackInfo(StreamInfo streamInfo) {
        this.activity.showTrackInfo(this.item, streamInfo);
    }

    @Override
    public final void onLoadError(String url, int error) {
        // Only errors -3 and -1 keep the URL in lastBadHtml. Every other code is ignored.
        if (error != -3) {
            if (error != -1) return;
        }
        // A later error with either code overwrites the URL kept from an earlier one.
        this.activity.lastBadHtml = url;
    }
}
