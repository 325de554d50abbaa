/*
 * Fixed cache settings, with no stored preferences behind them.
 */
package com.JalraTec.SongsApp;

import android.os.Environment;

/** The cache's settings; the app offers no way to change them, so they are its defaults. */
public final class CacheSettings {

    private CacheSettings() {
    }

    /** Downloaded files are kept while there is external storage for them. */
    public static boolean keepCached() {
        // Downloaded files are kept only while external storage is mounted and writable.
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /** Queued downloads are started again. */
    public static boolean autoDownload() {
        return true;
    }

    public static boolean isNetworkAllowed() {
        return true;
    }
}
