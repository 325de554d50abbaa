/*
 * Reads an asset's embedded tags with MediaMetadataRetriever over the descriptor's offset and
 * length, and returns a TrackInfo, or null when the retriever throws.
 */
package com.JalraTec.SongsApp;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/** Reads the tags of an asset. */
public class AssetInfoTask extends MetadataLoader<AssetFileDescriptor, TrackInfo> {

    public AssetInfoTask(TrackInfoCallback callback) {
        super(callback);
    }

    @Override
    protected TrackInfo load(AssetFileDescriptor afd) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();

        try {
            retriever.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
            return new TrackInfo(retriever);
        } catch (RuntimeException e) {
            return null;
        } finally {
            // The retriever goes to StreamMetadataTask.release and the descriptor is closed on
            // every path, success or failure, so the task owns the descriptor it is given.
            StreamMetadataTask.release(retriever);

            try {
                afd.close();
            } catch (IOException e) {
                // nothing left to read
            }
        }
    }
}
