/*
 * Keeps the cache items of one data file in a HashMap keyed by url, and guards every access with
 * the map's own lock. Getters hand out copies or plain values, so callers never hold a live item.
 * Each setter creates the item on first use, changes one field under the lock and then calls the
 * status callback outside the lock. putAll and snapshot move copies in and out for loading, saving
 * and merging.
 */
package com.JalraTec.SongsApp;

import android.content.Context;
import android.os.Environment;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The items of one cache data file, by url. Safe to use from several threads; every change is
 * told to the status callback.
 */
public class AudioCacheMap {

    /** Told the result of a delete the map starts itself. */
    public interface DeleteResultCallback {
        void onDeleteResult(String url, String path, boolean isDeleted);
    }

    public static final AudioCacheMap EMPTY = new AudioCacheMap(null);

    /** Where downloads go; set from AudioCacheService.onCreate. */
    private static volatile String directory = "";

    public volatile DeleteResultCallback callback;
    public volatile CacheQuery.CacheStatusCallback statusCallback;
    private final Map<String, CacheItem> items = new HashMap<String, CacheItem>();

    public AudioCacheMap(DeleteResultCallback callback) {
        this.callback = callback;
    }

    /** The app's external music folder, or its files folder without external storage. */
    static void setDirectory(Context context) {
        File music = context.getExternalFilesDir(Environment.DIRECTORY_MUSIC);
        directory = (music != null ? music : context.getFilesDir()).getAbsolutePath();
    }

    public synchronized boolean contains(String url) {
        return items.containsKey(url);
    }

    /** A copy of the url's item, or CacheItem.empty(). */
    public synchronized CacheItem getItem(String url) {
        CacheItem item = items.get(url);
        return item != null ? new CacheItem(item) : CacheItem.empty();
    }

    public synchronized CacheItem.CacheState getStatus(String url) {
        CacheItem item = items.get(url);
        return item != null ? item.state : CacheItem.CacheState.NONE;
    }

    /** The downloaded file of a url, or "". */
    public synchronized String getPath(String url) {
        CacheItem item = items.get(url);
        return item != null ? item.path : "";
    }

    /** The download flag alone; the file may be gone. */
    public synchronized boolean isCached(String url) {
        CacheItem item = items.get(url);
        return item != null && item.cached;
    }

    public void setStatus(String url, CacheItem.CacheState state) {
        if (state == null) {
            throw new IllegalArgumentException("no state for " + url);
        }

        synchronized (this) {
            // The lock covers only the field change. changed runs after the lock is released, so
            // the callback can call back into the map.
            entry(url).state = state;
        }

        changed(url);
    }

    public void setFlag(String url, boolean cached) {
        synchronized (this) {
            entry(url).cached = cached;
        }

        changed(url);
    }

    public void setProgress(String url, int progress) {
        synchronized (this) {
            entry(url).progress = progress;
        }

        changed(url);
    }

    public void setPath(String url, String path) {
        synchronized (this) {
            entry(url).path = path != null ? path : "";
        }

        changed(url);
    }

    public String getDirectory() {
        return directory;
    }

    /** A file in the download folder named after the url's last segment, unique in the map. */
    public synchronized String buildPath(String url) {
        // Drops any query or fragment, keeps the last path segment and turns every character other
        // than letters, digits, dot, underscore and dash into an underscore. For example, a/b/c
        // d.mp3?x=1 gives c_d.mp3.
        String name = url.replaceAll("[?#].*$", "");
        name = name.substring(name.lastIndexOf('/') + 1).replaceAll("[^A-Za-z0-9._-]", "_");
        // A url that ends in a slash has an empty name and falls back to track.
        String path = directory + "/" + (name.length() > 0 ? name : "track");

        for (CacheItem item : items.values()) {
            if (path.equals(item.path) && !url.equals(item.key)) {
                // When another url's item already uses the path, the url's hash in hex goes in
                // front of the name. A hash of 255 gives ff_c_d.mp3.
                return directory + "/" + Integer.toHexString(url.hashCode()) + "_" + name;
            }
        }

        return path;
    }

    /** Takes the other map's items; they win over this map's. */
    public void mergeFrom(AudioCacheMap other) {
        // other.snapshot runs under other's lock and putAll under this map's lock, so the two
        // locks are never held at the same time.
        putAll(other.snapshot());
    }

    /** Copies of all items. */
    synchronized List<CacheItem> snapshot() {
        List<CacheItem> copies = new ArrayList<CacheItem>();

        for (CacheItem item : items.values()) {
            copies.add(new CacheItem(item));
        }

        return copies;
    }

    /** Puts items without telling the status callback, as a load does. */
    synchronized void putAll(List<CacheItem> loaded) {
        for (CacheItem item : loaded) {
            items.put(item.key, new CacheItem(item));
        }
    }

    private CacheItem entry(String url) {
        CacheItem item = items.get(url);

        if (item == null) {
            item = new CacheItem(url);
            items.put(url, item);
        }

        return item;
    }

    private void changed(String url) {
        // The volatile field is read once into a local, so a change made elsewhere cannot turn it
        // null between the check and the call.
        CacheQuery.CacheStatusCallback listener = statusCallback;

        if (listener != null) {
            // getStatus takes the lock again and passes the current state, which may already
            // include a later change made by another thread.
            listener.onStatusChanged(url, getStatus(url));
        }
    }
}
