/*
 * Reads the artist, album and year tags of a path or URL, handing its TrackInfoCallback to
 * MetadataLoader. load opens a MediaMetadataRetriever on the source, builds a TrackInfo from it
 * and always releases the retriever, whether reading succeeded or not.
 */
package com.JalraTec.SongsApp;

import android.media.MediaMetadataRetriever;

import java.io.IOException;
import java.util.HashMap;

/** Reads the tags of a remote or local audio file. */
public class StreamMetadataTask extends MetadataLoader<String, TrackInfo> {

    public StreamMetadataTask(TrackInfoCallback callback) {
        super(callback);
    }

    @Override
    protected TrackInfo load(String source) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();

        try {
            if (source.startsWith("http://") || source.startsWith("https://")) {
                // http and https URLs go through the overload that takes a header map, here empty;
                // any other string is treated as a local path.
                retriever.setDataSource(source, new HashMap<String, String>());
            } else {
                retriever.setDataSource(source);
            }

            return new TrackInfo(retriever);
        } catch (RuntimeException e) {
            // A source the retriever rejects yields null instead of an exception.
            return null;
        } finally {
            release(retriever);
        }
    }

    static void release(MediaMetadataRetriever retriever) {
        try {
            retriever.release();
        } catch (IOException | RuntimeException e) {
            // already released
        }
    }
}
