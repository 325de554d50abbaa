/*
 * Loads one cache data file on the IntentService worker thread and merges its items into the map
 * registered with AudioCacheService under the same file name, creating and registering a map when
 * none exists. The outcome goes out as a local broadcast whose action ends in LOADED,
 * FILE_NOT_FOUND or ERROR; it carries back the file name and the request's MERGE_AND_DELETE flag.
 * read is also used by AudioCacheUpdater and must match the layout that AudioCacheSaver.write
 * produces.
 */
package com.JalraTec.SongsApp;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Reads a cache data file of the app's files folder into the map registered under its name, or
 * into a new one it registers, and reports LOADED, FILE_NOT_FOUND or ERROR.
 */
public class AudioCacheLoader extends IntentService {
    private static final String EXTRA = "com.JalraTec.SongsApp.extra.";
    /**
     * AudioCacheSaver.write puts this value first and read checks it; any other value makes read
     * throw.
     */
    static final int FORMAT_VERSION = 1;

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName = intent.getStringExtra(EXTRA + "FILENAME");
        String result = "LOADED";

        try {
            // The whole file is read before the map is touched, so a failed read leaves any
            // registered map unchanged.
            List<CacheItem> items = read(this, fileName);
            AudioCacheMap map = AudioCacheService.getCacheMap(fileName);

            if (map == null) {
                map = new AudioCacheMap(null);
                AudioCacheService.registerMap(fileName, map);
            }

            // Loaded items overwrite in-memory entries that have the same url; entries that are
            // not in the file stay.
            map.putAll(items);
        } catch (FileNotFoundException e) {
            result = "FILE_NOT_FOUND";
        } catch (IOException | RuntimeException e) {
            e.printStackTrace();
            result = "ERROR";
        }

        Intent broadcast = new Intent("com.JalraTec.SongsApp.AudioCacheLoader.broadcast." + result)
                .addCategory(Intent.CATEGORY_DEFAULT)
                .putExtra(EXTRA + "FILENAME", fileName)
                .putExtra(EXTRA + "MERGE_AND_DELETE", intent.getBooleanExtra(EXTRA + "MERGE_AND_DELETE", false));
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }

    /** The items of a cache data file: a version, a count, then key, path, flag, state and progress of each. */
    static List<CacheItem> read(Context context, String fileName) throws IOException {
        DataInputStream in = new DataInputStream(new BufferedInputStream(context.openFileInput(fileName)));

        try {
            if (in.readInt() != FORMAT_VERSION) {
                throw new IOException("Unknown cache data format in " + fileName);
            }

            List<CacheItem> items = new ArrayList<CacheItem>();

            // A zero or negative count gives an empty list. A count larger than the records
            // present ends in EOFException, which is reported as ERROR.
            for (int count = in.readInt(); count > 0; count--) {
                CacheItem item = new CacheItem(in.readUTF());
                item.path = in.readUTF();
                item.cached = in.readBoolean();
                item.state = CacheItem.CacheState.valueOf(in.readUTF());
                item.progress = in.readInt();
                items.add(item);
            }

            return items;
        } finally {
            in.close();
        }
    }
}
