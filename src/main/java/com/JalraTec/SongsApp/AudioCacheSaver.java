/*
 * Saves a registered cache map to its data file as an IntentService that first puts itself in the
 * foreground with a download notification. The map is copied with snapshot and written by write,
 * which AudioCacheLoader reads back and AudioCacheUpdater also uses. The broadcast action ends in
 * SAVED or ERROR and carries the file name. If no map is registered under the name, the result is
 * ERROR, not an empty save.
 */
package com.JalraTec.SongsApp;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.List;

/**
 * Writes the map registered under a cache data file's name to that file, in the foreground, and
 * reports SAVED or ERROR.
 */
public class AudioCacheSaver extends IntentService {
    private static final String EXTRA = "com.JalraTec.SongsApp.extra.";

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // This runs on every start, before the intent is queued, so the service is already in the
        // foreground when onHandleIntent runs.
        startInForeground(this);
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName = intent.getStringExtra(EXTRA + "FILENAME");
        AudioCacheMap map = AudioCacheService.getCacheMap(fileName);
        String result = "ERROR";

        try {
            if (map != null) {
                // Writing from a snapshot lets other threads keep changing the map while the file
                // is written.
                write(this, fileName, map.snapshot());
                result = "SAVED";
            }
        } catch (IOException e) {
            e.printStackTrace();
        }

        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent("com.JalraTec.SongsApp.AudioCacheSaver.broadcast." + result)
                .addCategory(Intent.CATEGORY_DEFAULT)
                .putExtra(EXTRA + "FILENAME", fileName));
    }

    /** The cache services started with startForegroundService show the download channel's notification. */
    static void startInForeground(android.app.Service service) {
        // Both cache services pass the same notification id and the audio_cache channel to
        // startForeground.
        service.startForeground(R.id.audio_download_notification, new NotificationCompat.Builder(service, "audio_cache")
                .setSmallIcon(android.R.drawable.stat_sys_download)
                .setContentTitle(service.getString(R.string.status_downloading))
                .build());
    }

    /** Writes the file through a temporary one; one writer at a time. */
    static synchronized void write(Context context, String fileName, List<CacheItem> items) throws IOException {
        File file = context.getFileStreamPath(fileName);
        // The data goes to a .tmp file first and replaces the real file only after the stream is
        // closed, so a failed write leaves the old file in place.
        File temp = new File(file.getPath() + ".tmp");
        DataOutputStream out = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(temp)));

        try {
            // The record order must match AudioCacheLoader.read: version, count, then key, path,
            // cached flag, state name and progress for each item.
            out.writeInt(AudioCacheLoader.FORMAT_VERSION);
            out.writeInt(items.size());

            for (CacheItem item : items) {
                out.writeUTF(item.key);
                out.writeUTF(item.path);
                out.writeBoolean(item.cached);
                out.writeUTF(item.state.name());
                out.writeInt(item.progress);
            }
        } finally {
            out.close();
        }

        if (!temp.renameTo(file)) {
            throw new IOException("Cannot replace " + file);
        }
    }
}
