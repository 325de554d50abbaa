/*
 * Single-method interface through which StreamMetadataTask's result reaches its caller.
 */
package com.JalraTec.SongsApp;

/** Receives a file's tags on the main thread, or null when they could not be read. */
public interface TrackInfoCallback {
    void onTrackInfo(TrackInfo trackInfo);
}
