/*
 * A download-cache entry, keyed by its url, with the path of its file, whether it is downloaded,
 * its cache state and the saved playback position.
 */
package com.JalraTec.SongsApp;

/** One track of the download cache: its url, its file and its state. */
public class CacheItem {

    /** Stored and broadcast by name. */
    public enum CacheState {
        NONE,
        QUEUED,
        DOWNLOADING,
        DOWNLOADED,
        CANCELLED,
        ERROR,
        READY,
        PLAYING,
        STREAMING,
        PAUSED,
        STOPPED
    }

    /**
     * One shared instance, returned for every url the cache does not hold; a change to its fields
     * shows up for all of those urls.
     */
    private static final CacheItem EMPTY = new CacheItem("");

    /** The track's url. */
    public String key;
    /** The downloaded file, or "". */
    public String path = "";
    /** True once the file is downloaded. */
    public boolean cached;
    public CacheState state = CacheState.NONE;
    /** The saved playback position, in ms. */
    public int progress;

    CacheItem(String key) {
        this.key = key;
    }

    /**
     * Every field is a primitive, a String or an enum, so the copy shares nothing that can change
     * with the original.
     */
    CacheItem(CacheItem other) {
        key = other.key;
        path = other.path;
        cached = other.cached;
        state = other.state;
        progress = other.progress;
    }

    /** The item of a url the cache does not hold. */
    public static CacheItem empty() {
        return EMPTY;
    }
}
