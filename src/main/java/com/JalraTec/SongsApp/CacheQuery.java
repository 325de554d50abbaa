/*
 * A callback interface through which holders of the download cache report changes to an item's
 * state.
 */
package com.JalraTec.SongsApp;

/** What a holder of the download cache answers to. */
public interface CacheQuery {

    /** Told of every change of a cached item. */
    interface CacheStatusCallback {
        void onStatusChanged(String url, CacheItem.CacheState state);
    }
}
