/*
 * Holds the artist, album and year copied from a MediaMetadataRetriever when built; a field is
 * null when extractMetadata finds no such tag.
 */
package com.JalraTec.SongsApp;

import android.media.MediaMetadataRetriever;

/** The tags of an audio file or asset. */
public final class TrackInfo {
    public String artist;
    public String album;
    public String year;

    TrackInfo(MediaMetadataRetriever retriever) {
        artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
        album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
        year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
    }
}
