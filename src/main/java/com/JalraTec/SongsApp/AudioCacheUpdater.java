/*
 * Marks one url as downloaded, with its file path, in a named cache data file and writes the file
 * back, running as a foreground IntentService. It uses the registered map when there is one, or
 * otherwise a new map filled from the file, and does the whole read, change and write while
 * holding AudioCacheSaver.class. The broadcast action ends in SAVED or ERROR and carries back the
 * key, the path and both autoplay extras.
 */
package com.JalraTec.SongsApp;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Records a finished download in a cache data file that is not the current one, in the
 * foreground, and reports SAVED (with the autoplay extras) or ERROR.
 */
public class AudioCacheUpdater extends IntentService {
    private static final String EXTRA = "com.JalraTec.SongsApp.extra.";

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        AudioCacheSaver.startInForeground(this);
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName = intent.getStringExtra(EXTRA + "AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra(EXTRA + "KEY");
        String path = intent.getStringExtra(EXTRA + "PATH");
        String result = "ERROR";

        try {
            // Holding this lock keeps a concurrent AudioCacheSaver.write from running between this
            // read and this write.
            synchronized (AudioCacheSaver.class) {
                AudioCacheMap map = AudioCacheService.getCacheMap(fileName);

                if (map == null) {
                    map = new AudioCacheMap(null);

                    try {
                        map.putAll(AudioCacheLoader.read(this, fileName));
                    } catch (FileNotFoundException e) {
                        // the file starts with this item
                    }
                }

                // Each setter calls the map's status callback. A map created here has none, while
                // a registered map tells its listener three times.
                map.setFlag(key, true);
                map.setStatus(key, CacheItem.CacheState.DOWNLOADED);
                map.setPath(key, path);
                AudioCacheSaver.write(this, fileName, map.snapshot());
            }

            result = "SAVED";
        } catch (IOException | RuntimeException e) {
            e.printStackTrace();
        }

        Intent broadcast = new Intent("com.JalraTec.SongsApp.AudioCacheUpdater.broadcast." + result)
                .addCategory(Intent.CATEGORY_DEFAULT)
                .putExtra(EXTRA + "KEY", key)
                .putExtra(EXTRA + "PATH", path)
                .putExtra(EXTRA + "AUTOPLAY", intent.getBooleanExtra(EXTRA + "AUTOPLAY", false))
                .putExtra(EXTRA + "AUTOPLAY_INTENT", (android.os.Parcelable) intent.getParcelableExtra(EXTRA + "AUTOPLAY_INTENT"));
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
