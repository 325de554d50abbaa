/*
 * Keeps the audio cache map for the currently selected cache file and drives separate saver,
 * loader, downloader and updater services through local broadcasts. Callers pick a cache file and
 * ask for downloads, deletions, saves or loads. The service starts the matching worker and records
 * which file is being saved or loaded. Its four receivers then turn the workers' result broadcasts
 * into map updates, changes to the pending-link set and the active-download counter, and
 * AudioCache broadcasts of their own. Maps pass to and from the workers through a static registry
 * keyed by file name. Each status change stamps a time that decides whether a save is needed, and
 * the service stays in the foreground with a progress notification while downloads it started are
 * running.
 */
package com.JalraTec.SongsApp;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Started commands, bound callers and the receivers all read and change the same fields. Each path
 * checks cacheMap for null because onDestroy clears it while delete callbacks may still arrive.
 */
public class AudioCacheService extends Service implements CacheQuery {

    /**
     * Gets delete results from the map. A success is rebroadcast as DELETED with the link and
     * path, and a failure as an ERROR that carries the link and a formatted message. This callback
     * is put on every map that becomes current, so deletes report here whichever map started them.
     */
    private AudioCacheMap.DeleteResultCallback cacheCallback = new AudioCacheMap.DeleteResultCallback() {
        @Override
        public final void onDeleteResult(String url, String path, boolean isDeleted) {
            if (isDeleted) {
                AudioCacheService.this.broadcastDeleted(url, path);
                return;
            }

            // The failure text is the unable_to_delete_file string with the path formatted into
            // it.
            AudioCacheService.this.broadcastErrorMessage(url, getString(R.string.unable_to_delete_file, path));
        }
    };

    // static registry of cache maps by file name
    private static Map<String, AudioCacheMap> cacheMaps;

    /**
     * The map for currentFile. It is replaced by setCurrentFile and by merge loads, and it is
     * nulled in onDestroy. It is built here with only the delete callback; onCreate attaches the
     * status listener.
     */
    AudioCacheMap cacheMap = new AudioCacheMap(this.cacheCallback);
    /**
     * Empty means no cache file is selected yet. Downloads started in that state carry an empty
     * cache file name.
     */
    private String currentFile = "";
    /**
     * Name of the save in flight, or empty. startSave drops a second save of the same name, and
     * saver broadcasts for any other name are ignored.
     */
    private String savingFile;
    /**
     * Name of the plain (non-merge) load in flight, or empty. startLoader drops a repeat request
     * for this name, and loader CANCELLED, ERROR and FILE_NOT_FOUND results are matched against
     * it.
     */
    private String loadingFile;
    /**
     * A file to load once the current save ends. Every saver result (saved, cancelled or error)
     * starts its loader and then clears it.
     */
    private String pendingFile = "";
    /**
     * Number of downloads started by startDownload and not yet ended by a handled result. It is
     * clamped at zero, and reaching zero saves the current map and leaves the foreground.
     */
    private int activeDownloads;
    /**
     * Links that are queued or being downloaded. The set is null whenever it would be empty, and
     * isPending treats null as "not pending".
     */
    private Set<String> pendingDownloads;
    /**
     * Built lazily and reused, so startForeground and the progress updates all change the same
     * notification.
     */
    private NotificationCompat.Builder notificationBuilder;
    private NotificationManager notificationManager;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    LocalBroadcastManager broadcaster;
    /**
     * Time of the start of the last save that completed, copied from saveStartTime when SAVED
     * arrives.
     */
    private long lastSaveTime;
    /**
     * Set when a save is started. A cancelled or failed save never copies it into lastSaveTime, so
     * its changes still count as unsaved.
     */
    private long saveStartTime;
    /**
     * Stamped by the status listener and by both LOADED paths. The save checks compare it with
     * lastSaveTime.
     */
    private long lastChangeTime;
    /**
     * When set, it receives each status change after the local broadcast has gone out.
     */
    private CacheQuery.CacheStatusCallback externalListener;
    /**
     * Installed as the statusCallback of every map this service makes current. It stamps
     * lastChangeTime before anything else runs, so a listener that triggers a save already sees
     * the change as unsaved.
     */
    private CacheQuery.CacheStatusCallback statusListener = new CacheQuery.CacheStatusCallback() {
        @Override
        public final void onStatusChanged(String url, CacheItem.CacheState state) {
            AudioCacheService.this.lastChangeTime = System.currentTimeMillis();

            AudioCacheService.this.broadcastStatusChange(url, state);

            if (AudioCacheService.this.externalListener != null) {
                AudioCacheService.this.externalListener.onStatusChanged(url, state);
            }
        }
    };

    /**
     * Registers a map in a registry so that it isn't lost on destruction.  Pass null to remove the mapping.
     */
    public static void registerMap(String key, AudioCacheMap map) {
        // A null or empty key is ignored. The registry is static, so entries outlive a destroyed
        // service instance.
        if (key == null || key.length() <= 0) {
            return;
        }

        // Created lazily on the first registration. A ConcurrentHashMap rejects null values, which
        // is why a null map removes the entry instead of storing it.
        if (AudioCacheService.cacheMaps == null) {
            AudioCacheService.cacheMaps = new ConcurrentHashMap<>();
        }

        if (AudioCacheService.cacheMaps != null) {
            if (map != null) {
                AudioCacheService.cacheMaps.put(key, map);
            } else {
                AudioCacheService.cacheMaps.remove(key);
            }
        }
    }

    /**
     * Fetches an existing map from the registry.
     */
    public static AudioCacheMap getCacheMap(String key) {
        // null == map not found
        if ((key == null || key.length() <= 0) || AudioCacheService.cacheMaps == null) {
            // Returns null before anything has been registered, as well as for an unknown key.
            return null;
        }

        return AudioCacheService.cacheMaps.get(key);
    }

    /**
     * Writes only when a status changed after the last completed save began. With no current file,
     * startSave returns without doing anything.
     */
    private void saveCurrent() {
        if (this.hasUnsavedChanges()) {
            this.startSave(this.currentFile, this.cacheMap);
        }
    }

    /**
     * Remembers in SharedPreferences the file names that could not be found.
     */
    private static void markNotFound(Context context, String fileName) {
        // Stores a "notfound_" plus file name flag in the private "AudioCacheService" preferences.
        // requestLoad reads the same key, so both the file name and the prefix must match. apply()
        // writes in the background.
        if (fileName == null || fileName.length() <= 0) {
            return;
        }

        SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor prefsEditor = prefs.edit();
            if (prefsEditor != null) {
                prefsEditor.putBoolean("notfound_" + fileName, true);
                prefsEditor.apply();
            }
        }
    }

    /**
     * Begins the AudioCacheSaver service for a file name.  The cacheMap parameter is registered for the saver, so be
     * careful to pass the proper collection.
     */
    private void startSave(String fileName, AudioCacheMap cacheMap) {
        // Rejects a missing name or map, so saving with no current file is a quiet no-op.
        if (fileName == null || fileName.length() <= 0 || cacheMap == null) {
            return;
        }

        // A second save of the name already being saved is dropped. Changes made meanwhile remain
        // unsaved, because lastSaveTime takes this save's start time and not the time it
        // completed.
        if (fileName.equals(this.savingFile)) {
            return;
        }

        Intent saverIntent = new Intent(this, AudioCacheSaver.class);

        // the saver picks the map up from the registry
        AudioCacheService.registerMap(fileName, cacheMap);

        saverIntent.putExtra("com.JalraTec.SongsApp.extra.FILENAME", fileName);
        // Set before the service starts so the SAVED, CANCELLED or ERROR broadcast for this name
        // passes the receiver's name check.
        this.savingFile = fileName;
        // Example: a save starts at 1000 and a status changes at 1005. When SAVED arrives,
        // lastSaveTime becomes 1000 and 1005 > 1000, so the change is still unsaved and the next
        // saveCurrent writes again.
        this.saveStartTime = System.currentTimeMillis();

        // On Android O and later the started service must call startForeground itself soon after
        // it starts.
        ContextCompat.startForegroundService(this, saverIntent);
    }

    /**
     * Performs housekeeping for setting the current file, using an existing map from the registry and merging the
     * current map into it if requested.
     */
    private void setCurrentFile(String fileName, boolean merge) {
        // if the map already exists, use it
        AudioCacheMap cacheMap = AudioCacheService.getCacheMap(fileName);

        // no map exists yet
        if (cacheMap == null) {
            // A fresh map is made, so the previous object (which selectFile may have registered
            // for the saver under the old name) is not altered. With merge on, its entries are
            // copied across.
            AudioCacheMap collected = this.cacheMap;
            this.cacheMap = new AudioCacheMap(this.cacheCallback);
            // New maps have no status listener until one is attached here, so their changes would
            // not stamp lastChangeTime or be broadcast.
            this.cacheMap.statusCallback = this.statusListener;

            if (merge && collected != null) {
                this.cacheMap.mergeFrom(collected);
            }

            // register the map before reading so that the loader can find it
            AudioCacheService.registerMap(fileName, this.cacheMap);

            // The loader fills the registered map in the background. When its LOADED arrives for
            // this name, setCurrentFile runs again, finds this entry in the registry and takes the
            // other branch.
            this.startLoader(fileName);
        } else {
            // Maps taken from the registry may have been built elsewhere, so both callbacks are
            // rewired to this service.
            cacheMap.callback = this.cacheCallback;
            cacheMap.statusCallback = this.statusListener;

            // The identity check stops a map being merged into itself. That happens when LOADED
            // arrives for the map this method registered earlier.
            if (merge && this.cacheMap != null && cacheMap != this.cacheMap) {
                cacheMap.mergeFrom(this.cacheMap);
            }

            this.cacheMap = cacheMap;
        }

        // Updated only after the map swap, so any code that reads currentFile finds the map that
        // goes with it.
        this.currentFile = fileName;
    }

    private boolean hasUnsavedChanges() {
        // Both times are wall-clock milliseconds. When the saver's SAVED broadcast arrives,
        // lastSaveTime takes the time that save started, so a change made while it ran stays
        // unsaved. A change in the same millisecond as the start counts as saved.
        return this.lastChangeTime > this.lastSaveTime;
    }

    /**
     * The channel id "audio_cache" must match the channel created in onCreate, or the notification
     * is not shown on Android O and later.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (this.notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(this.getApplicationContext(), "audio_cache")
                    .setContentTitle(this.getString(R.string.status_downloading)).setCategory(NotificationCompat.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    // no ticker
                    .setTicker("")
                    // do not alert again if only updating progress
                    .setOnlyAlertOnce(true)
                    // not dismissible
                    .setOngoing(true)
                    // don't show the timestamp
                    .setShowWhen(false);
        }

        return this.notificationBuilder;
    }

    /**
     * Saves the current map to the given file.
     */
    private void saveCache(String fileName) {
        // A null or empty name makes startSave a no-op.
        this.startSave(fileName, this.cacheMap);
    }

    /**
     * The ArraySet keeps a link only once, so adding it from both startDownload and the
     * DOWNLOADING broadcast does no harm.
     */
    private void addPending(String link) {
        if (this.pendingDownloads == null) {
            this.pendingDownloads = new ArraySet<>();
        }

        this.pendingDownloads.add(link);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true asks the system to call onRebind when a client binds again after every
        // client has unbound.
        return true;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind gets a new ServiceBinder around this instance.
        return new ServiceBinder<>(this);
    }

    /**
     * Sets up the notification channel, the current map and the local broadcast receivers.
     */
    @Override
    public void onCreate() {
        super.onCreate();

        // Fetched first because every receiver registration and broadcast below goes through it.
        this.broadcaster = LocalBroadcastManager.getInstance(this);
        AudioCacheMap.setDirectory(this);

        this.notificationManager = (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // A channel is required from Android O on. IMPORTANCE_LOW shows the notification
            // without sound.
            NotificationChannel channel = new NotificationChannel("audio_cache", this.getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);

            // hide on the lock screen
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            // no badge
            channel.setShowBadge(false);
            // no lights
            channel.enableLights(false);
            // no vibration
            channel.enableVibration(false);

            this.notificationManager.createNotificationChannel(channel);
        }

        // Replaces a missing map, or the shared EMPTY sentinel, with a map of this service's own.
        if (this.cacheMap == null || this.cacheMap == AudioCacheMap.EMPTY) {
            this.cacheMap = new AudioCacheMap(this.cacheCallback);
        }

        // Attached here instead of in the field initializer because the listener field is declared
        // after cacheMap.
        this.cacheMap.statusCallback = this.statusListener;

        // Each receiver is registered only with the local broadcaster, so it hears only broadcasts
        // sent inside this process.
        if (this.downloaderReceiver == null) {
            IntentFilter downloaderFilters = new IntentFilter("com.JalraTec.SongsApp.FileDownloader.broadcast.DOWNLOADED");

            downloaderFilters.addAction("com.JalraTec.SongsApp.FileDownloader.broadcast.DOWNLOADING");
            downloaderFilters.addAction("com.JalraTec.SongsApp.FileDownloader.broadcast.PROGRESS");
            downloaderFilters.addAction("com.JalraTec.SongsApp.FileDownloader.broadcast.CANCELLED");
            downloaderFilters.addAction("com.JalraTec.SongsApp.FileDownloader.broadcast.ERROR");
            downloaderFilters.addCategory(Intent.CATEGORY_DEFAULT);

            this.downloaderReceiver = new FileDownloaderReceiver();

            if (this.downloaderReceiver != null) {
                this.broadcaster.registerReceiver(this.downloaderReceiver, downloaderFilters);
            }
        }

        if (this.saverReceiver == null) {
            IntentFilter saverFilters = new IntentFilter("com.JalraTec.SongsApp.AudioCacheSaver.broadcast.SAVED");
            saverFilters.addAction("com.JalraTec.SongsApp.AudioCacheSaver.broadcast.CANCELLED");
            saverFilters.addAction("com.JalraTec.SongsApp.AudioCacheSaver.broadcast.ERROR");
            saverFilters.addCategory(Intent.CATEGORY_DEFAULT);

            this.saverReceiver = new AudioCacheSaverReceiver();

            if (this.saverReceiver != null) {
                this.broadcaster.registerReceiver(this.saverReceiver, saverFilters);
                // Clears any leftover name, so the first save or load is not blocked by the
                // same-name checks.
                this.savingFile = "";
            }
        }

        if (this.loaderReceiver == null) {
            IntentFilter loaderFilters = new IntentFilter("com.JalraTec.SongsApp.AudioCacheLoader.broadcast.LOADED");
            loaderFilters.addAction("com.JalraTec.SongsApp.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            loaderFilters.addAction("com.JalraTec.SongsApp.AudioCacheLoader.broadcast.CANCELLED");
            loaderFilters.addAction("com.JalraTec.SongsApp.AudioCacheLoader.broadcast.ERROR");
            loaderFilters.addCategory(Intent.CATEGORY_DEFAULT);

            this.loaderReceiver = new AudioCacheLoaderReceiver();

            if (this.loaderReceiver != null) {
                this.broadcaster.registerReceiver(this.loaderReceiver, loaderFilters);
                this.loadingFile = "";
            }
        }

        if (this.updaterReceiver == null) {
            IntentFilter updaterFilters = new IntentFilter("com.JalraTec.SongsApp.AudioCacheUpdater.broadcast.SAVED");
            updaterFilters.addAction("com.JalraTec.SongsApp.AudioCacheUpdater.broadcast.CANCELLED");
            updaterFilters.addAction("com.JalraTec.SongsApp.AudioCacheUpdater.broadcast.ERROR");
            updaterFilters.addCategory(Intent.CATEGORY_DEFAULT);

            this.updaterReceiver = new AudioCacheUpdaterReceiver();

            if (this.updaterReceiver != null) {
                this.broadcaster.registerReceiver(this.updaterReceiver, updaterFilters);
            }
        }
    }

    /**
     * Unregisters the receivers and saves any unsaved changes.
     */
    @Override
    public void onDestroy() {
        // The receivers are unregistered first, so worker results that arrive after this point
        // change nothing here.
        if (this.downloaderReceiver != null) {
            this.broadcaster.unregisterReceiver(this.downloaderReceiver);
            this.downloaderReceiver = null;
        }

        // savingFile is cleared here, so the same-name check in startSave cannot block the final
        // save below.
        if (this.saverReceiver != null) {
            this.broadcaster.unregisterReceiver(this.saverReceiver);
            this.saverReceiver = null;
            this.savingFile = "";
        }

        if (this.loaderReceiver != null) {
            this.broadcaster.unregisterReceiver(this.loaderReceiver);
            this.loaderReceiver = null;
            this.loadingFile = "";
        }

        if (this.updaterReceiver != null) {
            this.broadcaster.unregisterReceiver(this.updaterReceiver);
            this.updaterReceiver = null;
        }

        // write any unsaved changes
        this.saveCurrent();

        // don't let anything cause a delayed delete to "speak" to the cache object
        if (this.cacheMap != null) {
            // Delete tasks started by deleteItem still report later; their callback checks
            // cacheMap for null before using it.
            this.cacheMap.statusCallback = null;
            this.cacheMap.callback = null;
        }

        // give up resources
        this.cacheMap = null;

        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Each action is matched by its exact string. An unknown action only falls through to the
        // return.
        String action = intent.getAction();

        if (action.equals("com.JalraTec.SongsApp.AudioCache.action.START")) {
            // nothing to do

        } else if (action.equals("com.JalraTec.SongsApp.AudioCache.action.SAVE_CACHE")) {
            String fileName = intent.getStringExtra("com.JalraTec.SongsApp.extra.FILENAME");

            // Example: with no FILENAME extra and currentFile set to "songs.cache", the save goes
            // to "songs.cache". If both are empty, saveCache does nothing.
            if (fileName == null || fileName.length() == 0) {
                // save to the specified file OR current OR none
                fileName = this.currentFile != null && this.currentFile.length() > 0 ? this.currentFile : fileName;
            }

            // With ONLY_IF_CHANGED set, the save is skipped unless a status changed after the last
            // completed save started.
            if (!intent.getBooleanExtra("com.JalraTec.SongsApp.extra.ONLY_IF_CHANGED", false) || this.hasUnsavedChanges()) {
                this.saveCache(fileName);
            }

        } else if (action.equals("com.JalraTec.SongsApp.AudioCache.action.LOAD_CACHE")) {
            String fileName = intent.getStringExtra("com.JalraTec.SongsApp.extra.FILENAME");

            // if no filename provided then use the current file
            String cacheKey = (fileName == null || fileName.length() == 0) && this.currentFile != null && this.currentFile.length() > 0 ? this.currentFile : fileName;

            // An empty or null key makes startLoader return without starting anything.
            this.startLoader(cacheKey);

        } else if (action.equals("com.JalraTec.SongsApp.AudioCache.action.SET_ITEM")) {
            // not handled

        } else if (action.equals("com.JalraTec.SongsApp.AudioCache.action.DOWNLOAD")) {
            // download a file
            String link = intent.getStringExtra("com.JalraTec.SongsApp.extra.FROM_URI");
            boolean overwrite = intent.getBooleanExtra("com.JalraTec.SongsApp.extra.OVERWRITE", false);
            boolean autoplay = intent.getBooleanExtra("com.JalraTec.SongsApp.extra.AUTOPLAY", false);
            PendingIntent resultIntent = intent.getParcelableExtra("com.JalraTec.SongsApp.extra.AUTOPLAY_INTENT");
            // The boolean result is dropped here; the caller learns the outcome from the
            // broadcasts that startDownload and the receivers send.
            this.startDownload(link, overwrite, autoplay, resultIntent);

        } else if (action.equals("com.JalraTec.SongsApp.AudioCache.action.DELETE")) {
            // remove a file (only applies to downloaded files)
            String link = intent.getStringExtra("com.JalraTec.SongsApp.extra.FROM_URI");
            this.deleteItem(link);
        }

        // START_NOT_STICKY: if the process is killed, the system does not restart the service for
        // these commands.
        return START_NOT_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    /**
     * All three results are accepted only for the file being saved. Each one clears savingFile and
     * then starts any pending load. Only SAVED moves lastSaveTime forward.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.JalraTec.SongsApp.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String fileName = intent.getStringExtra("com.JalraTec.SongsApp.extra.FILENAME");

                if (fileName == null || !fileName.equals(AudioCacheService.this.savingFile)) {
                    return;
                }

                AudioCacheService.this.lastSaveTime = AudioCacheService.this.saveStartTime;

                AudioCacheService.this.broadcastSaved(fileName);

                AudioCacheService.this.savingFile = "";

                // check for pending
                if (AudioCacheService.this.pendingFile != null && AudioCacheService.this.pendingFile.length() > 0) {
                    // startLoader clears pendingFile itself when the names match. The explicit
                    // clear after it covers the case where startLoader returns early because that
                    // name is already loading.
                    AudioCacheService.this.startLoader(AudioCacheService.this.pendingFile);
                    AudioCacheService.this.pendingFile = "";
                }

            } else if ("com.JalraTec.SongsApp.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String fileName = intent.getStringExtra("com.JalraTec.SongsApp.extra.FILENAME");

                if (fileName == null || !fileName.equals(AudioCacheService.this.savingFile)) {
                    return;
                }

                AudioCacheService.this.broadcastCancelled(fileName);

                AudioCacheService.this.savingFile = "";

                // check for pending
                if (AudioCacheService.this.pendingFile != null && AudioCacheService.this.pendingFile.length() > 0) {
                    AudioCacheService.this.startLoader(AudioCacheService.this.pendingFile);
                    AudioCacheService.this.pendingFile = "";
                }

            } else if ("com.JalraTec.SongsApp.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String fileName = intent.getStringExtra("com.JalraTec.SongsApp.extra.FILENAME");

                if (fileName == null || !fileName.equals(AudioCacheService.this.savingFile)) {
                    return;
                }

                // A failed save is reported as a generic error with an empty FILE extra.
                AudioCacheService.this.broadcastError();

                AudioCacheService.this.savingFile = "";

                // check for pending
                if (AudioCacheService.this.pendingFile != null && AudioCacheService.this.pendingFile.length() > 0) {
                    AudioCacheService.this.startLoader(AudioCacheService.this.pendingFile);
                    AudioCacheService.this.pendingFile = "";
                }
            }
        }
    }


    /**
     * Handles two kinds of load. A plain load (no MERGE_AND_DELETE) must be for the current file.
     * A merge load folds another file's map into the current one and deletes that file.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.JalraTec.SongsApp.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String fileName = intent.getStringExtra("com.JalraTec.SongsApp.extra.FILENAME");

                if (fileName == null || fileName.length() <= 0) {
                    return;
                }

                if (!intent.getBooleanExtra("com.JalraTec.SongsApp.extra.MERGE_AND_DELETE", false)) {
                    // only a load of the current file is handled; another file's load just ends
                    if (!fileName.equals(AudioCacheService.this.currentFile)) {
                        // A load that finished for a file that is no longer current only releases
                        // loadingFile, and only if it was the load being tracked.
                        if (fileName.equals(AudioCacheService.this.loadingFile)) {
                            AudioCacheService.this.loadingFile = "";
                        }
                        return;
                    }

                    // newly passed-in filename is now current
                    AudioCacheService.this.setCurrentFile(fileName, true);

                    // clean-up any pending load
                    if (fileName.equals(AudioCacheService.this.pendingFile)) {
                        AudioCacheService.this.pendingFile = "";
                    }

                    // mark as changed so that the next save writes the map
                    AudioCacheService.this.lastChangeTime = System.currentTimeMillis();

                    // The broadcast is sent after the map swap, so a listener that queries the
                    // service on LOADED sees the loaded entries.
                    AudioCacheService.this.broadcastLoaded(fileName);

                    AudioCacheService.this.loadingFile = "";

                } else {
                    // merge the loaded file into the current map and delete it
                    if (fileName == null || fileName.length() <= 0 || fileName.equals(AudioCacheService.this.currentFile)) {
                        return;
                    }

                    // look up the loaded map
                    AudioCacheMap cacheMap = AudioCacheService.getCacheMap(fileName);

                    // no map exists
                    if (cacheMap == null) {
                        return;
                    }

                    // The loaded map becomes current, so it takes over this service's delete and
                    // status callbacks.
                    cacheMap.callback = AudioCacheService.this.cacheCallback;
                    cacheMap.statusCallback = AudioCacheService.this.statusListener;

                    // merge the old current map on top of the loaded one
                    if (cacheMap != AudioCacheService.this.cacheMap && AudioCacheService.this.cacheMap != null) {
                        cacheMap.mergeFrom(AudioCacheService.this.cacheMap);
                    }

                    // The loaded map becomes current, but currentFile keeps its old name; the
                    // merged file only adds entries.
                    AudioCacheService.this.cacheMap = cacheMap;

                    // register the merged map under the current file
                    AudioCacheService.registerMap(AudioCacheService.this.currentFile, AudioCacheService.this.cacheMap);

                    // delete the merged file
                    File mergeFile = getFileStreamPath(fileName);
                    String mergePath = mergeFile.getAbsolutePath();

                    if (mergeFile.exists()) {
                        // The delete result is ignored; a failure raises no error broadcast.
                        new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                            @Override
                            public final void onDeleted(boolean status) {
                            }
                        }).execute(mergePath);
                    }

                    // don't try to merge this file again
                    AudioCacheService.markNotFound(AudioCacheService.this, fileName);

                    // remove registration
                    if (fileName != null && fileName.length() > 0 && AudioCacheService.cacheMaps != null) {
                        // Removes the entry under the merged file's own name, so the map object is
                        // registered only under the current file.
                        AudioCacheService.cacheMaps.remove(fileName);
                    }

                    // Stamping a change makes the next save write the merged result into the
                    // current file.
                    AudioCacheService.this.lastChangeTime = System.currentTimeMillis();
                    // LOADED carries the merged file's name, not currentFile, so listeners can
                    // tell a merge from a plain load.
                    AudioCacheService.this.broadcastLoaded(fileName);
                }

            } else if ("com.JalraTec.SongsApp.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                // this assumes a single loader
                String fileName = intent.getStringExtra("com.JalraTec.SongsApp.extra.FILENAME");

                // Only the tracked plain load is reported. A cancelled merge load is ignored
                // because merge loads never set loadingFile.
                if (fileName == null || !fileName.equals(AudioCacheService.this.loadingFile)) {
                    return;
                }

                AudioCacheService.this.broadcastCancelled(fileName);
                AudioCacheService.this.loadingFile = "";

            } else if ("com.JalraTec.SongsApp.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                // this assumes a single loader
                String link = intent.getStringExtra("com.JalraTec.SongsApp.extra.FILENAME");

                // A missing file during a merge is only recorded. No broadcast is sent and
                // loadingFile is left alone, since requestLoad never sets it.
                if (intent.getBooleanExtra("com.JalraTec.SongsApp.extra.MERGE_AND_DELETE", false)) {
                    AudioCacheService.markNotFound(AudioCacheService.this, link);

                } else {
                    // A missing file for any name other than the tracked load is ignored.
                    if (link == null || !link.equals(AudioCacheService.this.loadingFile)) {
                        return;
                    }

                    AudioCacheService.this.broadcastError();
                    AudioCacheService.this.loadingFile = "";
                }

            } else if ("com.JalraTec.SongsApp.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                // this assumes a single loader
                String link = intent.getStringExtra("com.JalraTec.SongsApp.extra.FILENAME");

                if (intent.getBooleanExtra("com.JalraTec.SongsApp.extra.MERGE_AND_DELETE", false)) {
                    // errors while merging are ignored

                } else {
                    // As with FILE_NOT_FOUND, only the tracked plain load raises a generic error
                    // and releases loadingFile.
                    if (link == null || !link.equals(AudioCacheService.this.loadingFile)) {
                        return;
                    }

                    AudioCacheService.this.broadcastError();
                    AudioCacheService.this.loadingFile = "";
                }
            }
        }
    }


    /**
     * cacheKey is the cache file that was current when the download or cancel was requested.
     * isCurrentCache tells whether that file is still selected. Events for other caches still
     * update the map when it happens to hold the link.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            String cacheKey = intent.getStringExtra("com.JalraTec.SongsApp.extra.AUDIO_CACHE_FILENAME");
            boolean isCurrentCache = cacheKey != null && cacheKey.equals(AudioCacheService.this.currentFile);

            if ("com.JalraTec.SongsApp.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String url = intent.getStringExtra("com.JalraTec.SongsApp.extra.FROM_URI");

                if (url == null || url.length() <= 0) {
                    return;
                }

                // A download belongs here only if it was started for the current cache file or the
                // current map already holds the link.
                if (!isCurrentCache && !AudioCacheService.this.cacheMap.contains(url)) {
                    return;
                }

                String uri = intent.getStringExtra("com.JalraTec.SongsApp.extra.TO_PATH");

                // Recording the link as pending here also covers downloads that startDownload did
                // not add yet, so the later result is treated as handled.
                AudioCacheService.this.cacheMap.setStatus(url, CacheItem.CacheState.DOWNLOADING);
                AudioCacheService.this.addPending(url);

                AudioCacheService.this.broadcastDownloading(url, uri);

            } else if ("com.JalraTec.SongsApp.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String url = intent.getStringExtra("com.JalraTec.SongsApp.extra.FROM_URI");

                if (url == null || url.length() <= 0) {
                    return;
                }

                boolean handled = false;

                // only update the map if the download belongs to it
                if (isCurrentCache || AudioCacheService.this.cacheMap.contains(url)) {
                    String uri = intent.getStringExtra("com.JalraTec.SongsApp.extra.TO_PATH");

                    // flag the item as downloaded
                    AudioCacheService.this.cacheMap.setFlag(url, true);
                    AudioCacheService.this.cacheMap.setStatus(url, CacheItem.CacheState.DOWNLOADED);

                    // The AUTOPLAY flag and PendingIntent are the ones startDownload put on the
                    // downloader intent and the downloader sent back. A cancelled PendingIntent is
                    // silently skipped.
                    if (intent.getBooleanExtra("com.JalraTec.SongsApp.extra.AUTOPLAY", false)) {
                        PendingIntent pendingIntent = intent.getParcelableExtra("com.JalraTec.SongsApp.extra.AUTOPLAY_INTENT");

                        if (pendingIntent != null) {
                            try {
                                pendingIntent.send();

                            } catch (PendingIntent.CanceledException ignored) {
                            }
                        }
                    }

                    // Computed before the link leaves pendingDownloads. After the removal below,
                    // isPending would always be false.
                    handled = isCurrentCache || AudioCacheService.this.isPending(url);

                    if (AudioCacheService.this.pendingDownloads != null) {
                        AudioCacheService.this.pendingDownloads.remove(url);

                        if (AudioCacheService.this.pendingDownloads.isEmpty()) {
                            AudioCacheService.this.pendingDownloads = null;
                        }
                    }

                    AudioCacheService.this.broadcastDownloaded(url, uri);

                    if (handled) {
                        // Example: two downloads are started, so the count is 2. The first handled
                        // DOWNLOADED leaves 1 and changes nothing else. The second reaches 0,
                        // saves the current map and removes the notification via
                        // stopForeground(true).
                        AudioCacheService.this.activeDownloads--;

                        if (AudioCacheService.this.activeDownloads <= 0) {
                            AudioCacheService.this.activeDownloads = 0;

                            // starts save from what should be the updated current cacheMap
                            AudioCacheService.this.saveCurrent();

                            AudioCacheService.this.stopForeground(true);
                        }
                    }
                }

                // a download for a cache that isn't current is handed to the updater
                if (!isCurrentCache) {
                    String contentUri = intent.getStringExtra("com.JalraTec.SongsApp.extra.TO_PATH");

                    // A null cacheKey also makes isCurrentCache false, so this check stops a
                    // handoff with no target file.
                    if (cacheKey == null || cacheKey.isEmpty() || url == null || url.isEmpty() || contentUri == null || contentUri.isEmpty()) {
                        return;
                    }

                    Intent updateIntent = new Intent("com.JalraTec.SongsApp.AudioCacheUpdater.action.SET_DOWNLOADED", null, AudioCacheService.this.getApplicationContext(), AudioCacheUpdater.class);

                    if (intent != null) {
                        // The updater gets every extra from the downloader plus the target cache
                        // name, the link as KEY and the saved path as PATH.
                        updateIntent.putExtras(intent.getExtras());
                    }

                    updateIntent.putExtra("com.JalraTec.SongsApp.extra.AUDIO_CACHE_FILENAME", cacheKey);
                    updateIntent.putExtra("com.JalraTec.SongsApp.extra.KEY", url);
                    updateIntent.putExtra("com.JalraTec.SongsApp.extra.PATH", contentUri);

                    ContextCompat.startForegroundService(AudioCacheService.this, updateIntent);
                }

            } else if ("com.JalraTec.SongsApp.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String url = intent.getStringExtra("com.JalraTec.SongsApp.extra.FROM_URI");

                if (url == null || url.length() <= 0) {
                    return;
                }

                // ignore if not current and not in cache map
                if (!isCurrentCache && !AudioCacheService.this.cacheMap.contains(url)) {
                    return;
                }

                // Both sizes default to 0 when the downloader leaves them out.
                long bytes = intent.getLongExtra("com.JalraTec.SongsApp.extra.PROGRESS_BYTES", 0);
                long total = intent.getLongExtra("com.JalraTec.SongsApp.extra.TOTAL_BYTES", 0);
                String contentUri = intent.getStringExtra("com.JalraTec.SongsApp.extra.TO_PATH");
                // The notification text is the last path segment. Example: "/files/audio/song.mp3"
                // gives "song.mp3", a path with only backslashes is split on those, and a path
                // with no separator is used whole.
                String name = "";

                if (contentUri != null) {
                    int slash = contentUri.lastIndexOf('/');

                    if (slash < 0) {
                        slash = contentUri.lastIndexOf('\\');
                    }

                    if (slash >= 0) {
                        name = contentUri.substring(slash + 1);

                    } else {
                        name = contentUri;
                    }
                }

                // setProgress takes the total as the maximum and the bytes so far as the current
                // value, with a determinate bar.
                Notification notification = AudioCacheService.this.getNotificationBuilder().setContentText(name).setProgress((int) total, (int) bytes, false).build();

                // Uses the same id as startForeground, so each update replaces the foreground
                // notification instead of adding a new one.
                AudioCacheService.this.notificationManager.notify(R.id.audio_download_notification, notification);

            } else if ("com.JalraTec.SongsApp.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String url = intent.getStringExtra("com.JalraTec.SongsApp.extra.FROM_URI");

                if (url == null || url.length() <= 0) {
                    return;
                }

                // ignore if not current and not in cache map
                if (!isCurrentCache && !AudioCacheService.this.cacheMap.contains(url)) {
                    return;
                }

                // The status changes for any accepted event. Only handled downloads change
                // pendingDownloads or the counter.
                AudioCacheService.this.cacheMap.setStatus(url, CacheItem.CacheState.CANCELLED);

                if (isCurrentCache || AudioCacheService.this.isPending(url)) {
                    if (AudioCacheService.this.pendingDownloads != null) {
                        AudioCacheService.this.pendingDownloads.remove(url);

                        if (AudioCacheService.this.pendingDownloads.isEmpty()) {
                            AudioCacheService.this.pendingDownloads = null;
                        }
                    }

                    AudioCacheService.this.activeDownloads--;

                    if (AudioCacheService.this.activeDownloads <= 0) {
                        AudioCacheService.this.activeDownloads = 0;

                        AudioCacheService.this.saveCurrent();

                        AudioCacheService.this.stopForeground(true);
                    }
                }

            } else if ("com.JalraTec.SongsApp.FileDownloader.broadcast.ERROR".equals(action)) {
                String url = intent.getStringExtra("com.JalraTec.SongsApp.extra.FROM_URI");

                if (url == null || url.length() <= 0) {
                    return;
                }

                // ignore if not current and not in cache map
                if (!isCurrentCache && !AudioCacheService.this.cacheMap.contains(url)) {
                    return;
                }

                AudioCacheService.this.cacheMap.setStatus(url, CacheItem.CacheState.ERROR);

                // The downloader's own error text is preferred. Without it, a generic error with
                // an empty FILE extra is sent.
                String message = intent.getStringExtra("com.JalraTec.SongsApp.extra.ERROR_MESSAGE");

                if (message != null && message.length() > 0) {
                    AudioCacheService.this.broadcastErrorMessage(message);

                } else {
                    AudioCacheService.this.broadcastError();
                }

                // Same ending as a handled DOWNLOADED: the link leaves the pending set, the
                // counter drops, and at zero the map is saved and the foreground ends.
                if (isCurrentCache || AudioCacheService.this.isPending(url)) {
                    if (AudioCacheService.this.pendingDownloads != null) {
                        AudioCacheService.this.pendingDownloads.remove(url);

                        if (AudioCacheService.this.pendingDownloads.isEmpty()) {
                            AudioCacheService.this.pendingDownloads = null;
                        }
                    }

                    AudioCacheService.this.activeDownloads--;

                    if (AudioCacheService.this.activeDownloads <= 0) {
                        AudioCacheService.this.activeDownloads = 0;

                        AudioCacheService.this.saveCurrent();

                        AudioCacheService.this.stopForeground(true);
                    }
                }
            }
        }
    }

    /**
     * Handles results from the updater service that got downloads meant for another cache. KEY
     * holds the link, not a cache file name, so the pending checks compare links.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.JalraTec.SongsApp.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String cacheKey = intent.getStringExtra("com.JalraTec.SongsApp.extra.KEY");

                if (cacheKey == null || cacheKey.length() <= 0) {
                    return;
                }

                String uri = intent.getStringExtra("com.JalraTec.SongsApp.extra.PATH");

                if (intent.getBooleanExtra("com.JalraTec.SongsApp.extra.AUTOPLAY", false)) {
                    PendingIntent pendingIntent = intent.getParcelableExtra("com.JalraTec.SongsApp.extra.AUTOPLAY_INTENT");

                    if (pendingIntent != null) {
                        try {
                            pendingIntent.send();

                        } catch (PendingIntent.CanceledException ignored) {
                        }
                    }
                }

                // SAVED always rebroadcasts DOWNLOADED. Only a link that is still pending also
                // updates the pending set and the counter.
                boolean handled = AudioCacheService.this.isPending(cacheKey);

                if (handled) {
                    if (AudioCacheService.this.pendingDownloads != null) {
                        AudioCacheService.this.pendingDownloads.remove(cacheKey);

                        if (AudioCacheService.this.pendingDownloads.isEmpty()) {
                            AudioCacheService.this.pendingDownloads = null;
                        }
                    }

                    AudioCacheService.this.broadcastDownloaded(cacheKey, uri);

                    AudioCacheService.this.activeDownloads--;

                    if (AudioCacheService.this.activeDownloads <= 0) {
                        AudioCacheService.this.activeDownloads = 0;

                        AudioCacheService.this.saveCurrent();

                        AudioCacheService.this.stopForeground(true);
                    }

                } else {
                    AudioCacheService.this.broadcastDownloaded(cacheKey, uri);
                }

            } else if ("com.JalraTec.SongsApp.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String cacheKey = intent.getStringExtra("com.JalraTec.SongsApp.extra.KEY");

                if (cacheKey == null || cacheKey.length() <= 0) {
                    return;
                }

                // A cancel for a link that is not pending sends nothing and changes nothing.
                if (!AudioCacheService.this.isPending(cacheKey)) {
                    return;
                }

                if (AudioCacheService.this.pendingDownloads != null) {
                    AudioCacheService.this.pendingDownloads.remove(cacheKey);

                    if (AudioCacheService.this.pendingDownloads.isEmpty()) {
                        AudioCacheService.this.pendingDownloads = null;
                    }
                }

                AudioCacheService.this.activeDownloads--;

                if (AudioCacheService.this.activeDownloads <= 0) {
                    AudioCacheService.this.activeDownloads = 0;

                    AudioCacheService.this.saveCurrent();

                    AudioCacheService.this.stopForeground(true);
                }

            } else if ("com.JalraTec.SongsApp.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String cacheKey = intent.getStringExtra("com.JalraTec.SongsApp.extra.KEY");

                if (cacheKey == null || cacheKey.length() <= 0) {
                    return;
                }
                // Errors from the updater raise no broadcast; they only end a pending download.
                if (!AudioCacheService.this.isPending(cacheKey)) {
                    return;
                }

                if (AudioCacheService.this.pendingDownloads != null) {
                    AudioCacheService.this.pendingDownloads.remove(cacheKey);

                    if (AudioCacheService.this.pendingDownloads.isEmpty()) {
                        AudioCacheService.this.pendingDownloads = null;
                    }
                }

                AudioCacheService.this.activeDownloads--;

                if (AudioCacheService.this.activeDownloads <= 0) {
                    AudioCacheService.this.activeDownloads = 0;

                    AudioCacheService.this.saveCurrent();

                    AudioCacheService.this.stopForeground(true);
                }
            }
        }
    }

    /**
     * The empty FILE extra tells receivers there is no link or message, so they can fall back to a
     * generic error.
     */
    final void broadcastError() {
        Intent intent = new Intent();

        intent.setAction("com.JalraTec.SongsApp.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // allow fallback to a generic error
        intent.putExtra("com.JalraTec.SongsApp.extra.FILE", "");

        this.broadcaster.sendBroadcast(intent);
    }

    /**
     * Sends the same ERROR action, but the text goes in FILE and there is no ERROR_MESSAGE extra.
     * That missing extra is how receivers can tell this form from the two-argument one.
     */
    private void broadcastErrorMessage(String message) {
        Intent intent = new Intent();

        intent.setAction("com.JalraTec.SongsApp.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // the message is sent in the file extra
        intent.putExtra("com.JalraTec.SongsApp.extra.FILE", message);

        this.broadcaster.sendBroadcast(intent);
    }

    /**
     * FILE carries the link and ERROR_MESSAGE the text, for errors tied to one cache item.
     */
    final void broadcastErrorMessage(String fromURI, String message) {
        Intent intent = new Intent();

        intent.setAction("com.JalraTec.SongsApp.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // allows activity to access the associated cache item
        intent.putExtra("com.JalraTec.SongsApp.extra.FILE", fromURI);
        intent.putExtra("com.JalraTec.SongsApp.extra.ERROR_MESSAGE", message);

        this.broadcaster.sendBroadcast(intent);
    }

    /**
     * Sent for cancelled saves and cancelled plain loads, with the file name.
     */
    final void broadcastCancelled(String fileName) {
        Intent intent = new Intent();

        intent.setAction("com.JalraTec.SongsApp.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.JalraTec.SongsApp.extra.FILENAME", fileName);

        this.broadcaster.sendBroadcast(intent);
    }

    final void broadcastDeleted(String fromURI, String path) {
        Intent intent = new Intent();

        intent.setAction("com.JalraTec.SongsApp.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // allows activity to access the associated cache item
        intent.putExtra("com.JalraTec.SongsApp.extra.FROM_URI", fromURI);
        intent.putExtra("com.JalraTec.SongsApp.extra.TO_PATH", path);

        this.broadcaster.sendBroadcast(intent);
    }

    /**
     * Sent for finished downloads of the current map and for updater saves. FROM_URI is the link
     * and TO_PATH the saved path.
     */
    final void broadcastDownloaded(String fromURI, String toURI) {
        Intent intent = new Intent();

        intent.setAction("com.JalraTec.SongsApp.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // allows activity to access the associated cache item
        intent.putExtra("com.JalraTec.SongsApp.extra.FROM_URI", fromURI);
        intent.putExtra("com.JalraTec.SongsApp.extra.TO_PATH", toURI);

        this.broadcaster.sendBroadcast(intent);
    }

    /**
     * Sent when the downloader starts on a link accepted by the downloader receiver.
     */
    private void broadcastDownloading(String fromURI, String toURI) {
        Intent intent = new Intent();

        intent.setAction("com.JalraTec.SongsApp.AudioCache.broadcast.DOWNLOADING");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // allows activity to access the associated cache item
        intent.putExtra("com.JalraTec.SongsApp.extra.FROM_URI", fromURI);
        intent.putExtra("com.JalraTec.SongsApp.extra.TO_PATH", toURI);

        this.broadcaster.sendBroadcast(intent);
    }

    final void broadcastLoaded(String fileName) {
        Intent intent = new Intent();

        intent.setAction("com.JalraTec.SongsApp.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.JalraTec.SongsApp.extra.FILENAME", fileName);

        this.broadcaster.sendBroadcast(intent);
    }

    private void broadcastSaved(String fileName) {
        Intent intent = new Intent();

        intent.setAction("com.JalraTec.SongsApp.AudioCache.broadcast.SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.JalraTec.SongsApp.extra.FILENAME", fileName);

        this.broadcaster.sendBroadcast(intent);
    }

    /**
     * The status travels as the enum constant's name, so receivers can get it back with
     * CacheState.valueOf.
     */
    private void broadcastStatusChange(String fromURI, CacheItem.CacheState status) {
        Intent intent = new Intent();

        intent.setAction("com.JalraTec.SongsApp.AudioCache.broadcast.STATUS_CHANGE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.JalraTec.SongsApp.extra.STATUS", status.name());
        intent.putExtra("com.JalraTec.SongsApp.extra.FILE", fromURI);

        this.broadcaster.sendBroadcast(intent);
    }


    /**
     * Tracks a single plain load at a time. A request for the name already loading is dropped. The
     * loader is started with startService, not as a foreground service.
     */
    final void startLoader(String fileName) {
        if (fileName == null || fileName.length() <= 0) {
            return;
        }

        if (fileName.equals(this.loadingFile)) {
            return;
        }

        Intent loaderIntent = new Intent(this, AudioCacheLoader.class);

        loaderIntent.putExtra("com.JalraTec.SongsApp.extra.FILENAME", fileName);

        // Set before the service starts so the loader's result broadcasts match this name.
        this.loadingFile = fileName;

        this.startService(loaderIntent);

        // clean-up any pending load
        if (fileName.equals(this.pendingFile)) {
            this.pendingFile = "";
        }
    }


    /**
     * Updates a status.
     */
    public final void setItemStatus(String key, CacheItem.CacheState status) {
        // Does nothing once onDestroy has cleared the map.
        if (this.cacheMap != null) {
            this.cacheMap.setStatus(key, status);
        }
    }

    /**
     * Updates a progress.
     */
    public final void setItemProgress(String key, int progress) {
        if (this.cacheMap != null) {
            this.cacheMap.setProgress(key, progress);
        }
    }

    /**
     * Updates a flag.
     */
    public final void setItemFlag(String key, boolean flag) {
        if (this.cacheMap != null) {
            this.cacheMap.setFlag(key, flag);
        }
    }

    /**
     * Starts a loader that merges the given file into the current map and deletes it, unless the file is current or
     * known to be missing.
     */
    public final void requestLoad(String filename) {
        // Merge loads are not tracked in loadingFile, so several can run at once and their results
        // are told apart only by the MERGE_AND_DELETE extra.
        if (filename.length() <= 0) {
            return;
        }

        // skip files already known to be missing
        boolean noMemory = false;

        if (filename.length() > 0) {
            SharedPreferences prefs = this.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (prefs != null) {
                // The flag is set by markNotFound after a file was merged or reported missing, so
                // each file is merged at most once.
                noMemory = prefs.getBoolean("notfound_" + filename, false);
            }
        }

        // Loading the current file as a merge would fold it into itself and delete it, so that
        // case is skipped.
        if (!noMemory && !filename.equals(this.currentFile)) {
            Intent loaderIntent = new Intent(this, AudioCacheLoader.class);

            loaderIntent.putExtra("com.JalraTec.SongsApp.extra.FILENAME", filename);
            loaderIntent.putExtra("com.JalraTec.SongsApp.extra.MERGE_AND_DELETE", true);

            this.startService(loaderIntent);
        }
    }

    /**
     * Three cases. If the name is already current, nothing happens. If a file is current, its map
     * is registered and saved, then the new file becomes current without merging. If no file was
     * current yet, the new file becomes current and keeps the links gathered so far. With no map
     * at all, the new file is set without merging.
     */
    public final void selectFile(String filename) {
        if (filename.length() > 0) {
            if (this.cacheMap != null) {
                if (filename.equals(this.currentFile)) {
                    return;
                }

                if (this.currentFile != null && this.currentFile.length() > 0) {
                    // The saver finds the outgoing map in the registry. The object stays
                    // registered under the old name after setCurrentFile swaps this.cacheMap.
                    AudioCacheService.registerMap(this.currentFile, this.cacheMap);

                    this.saveCache(this.currentFile);

                } else {
                    // The first selection merges, so items added before any file was chosen are
                    // kept in the new file's map.
                    this.setCurrentFile(filename, true);

                    return;
                }
            }

            this.setCurrentFile(filename, false);
        }
    }

    public final boolean containsItem(String url) {
        boolean exists = false;

        if (this.cacheMap != null) {
            exists = this.cacheMap.contains(url);
        }

        return exists;
    }

    public final CacheItem getItem(String url) {
        // Callers always get an item back; with no map it is CacheItem.empty().
        return this.cacheMap != null ? this.cacheMap.getItem(url) : CacheItem.empty();
    }

    public final String getItemPath(String url) {
        // Returns an empty string when there is no map.
        return this.cacheMap != null ? this.cacheMap.getPath(url) : "";
    }

    public final boolean isCached(String link) {
        boolean cached = false;

        if (this.cacheMap != null) {
            cached = this.cacheMap.isCached(link);
        }

        return cached;
    }

    /**
     * Both a null link and a null set count as not pending.
     */
    final boolean isPending(String link) {
        boolean queued = false;

        if (this.pendingDownloads != null && link != null) {
            queued = this.pendingDownloads.contains(link);
        }

        return queued;
    }

    /**
     * Adds a link to the queue to be downloaded.
     */
    public final boolean download(String link) {
        // Same as startDownload with no overwrite, no autoplay and no PendingIntent.
        return this.startDownload(link, false, false, null);
    }

    /**
     * Adds a link to the queue to be downloaded.
     */
    public final boolean startDownload(String link, boolean overwrite, boolean autoplay, PendingIntent intent) {
        // A link that is already pending reports success without starting a second downloader or
        // raising the counter.
        if (this.isPending(link)) {
            return true;
        }

        // no cache available
        if (this.cacheMap == null) {
            return false;

            // no url
        } else if (link == null || link.length() <= 0) {
            return false;
        }

        // A cached link whose file still exists is not downloaded again. It is marked READY,
        // ALREADY_IN_CACHE is broadcast, autoplay fires at once and the service does not enter the
        // foreground. If the file is gone, the code falls through to a new download.
        if (!overwrite && this.cacheMap.isCached(link)) {
            String path = this.cacheMap.getPath(link);

            if (!new File(path).exists()) {
                // we need to download it anyway
            } else {
                this.cacheMap.setStatus(link, CacheItem.CacheState.READY);

                Intent alreadyIntent = new Intent();

                alreadyIntent.setAction("com.JalraTec.SongsApp.AudioCache.broadcast.ALREADY_IN_CACHE");
                alreadyIntent.addCategory(Intent.CATEGORY_DEFAULT);
                // allows activity to access the associated cache item
                alreadyIntent.putExtra("com.JalraTec.SongsApp.extra.FROM_URI", link);
                alreadyIntent.putExtra("com.JalraTec.SongsApp.extra.TO_PATH", path);

                this.broadcaster.sendBroadcast(alreadyIntent);

                if (autoplay && intent != null) {
                    try {
                        intent.send();
                    } catch (PendingIntent.CanceledException ignored) {
                    }
                }

                return true;
            }
        }

        // Checked after the cache lookup, so items already cached are still served when network
        // use is not allowed.
        if (!CacheSettings.isNetworkAllowed()) {
            return false;
        }

        // mark it as queued
        this.cacheMap.setStatus(link, CacheItem.CacheState.QUEUED);

        File directory = new File(this.cacheMap.getDirectory());

        // attempts to create directory even if it exists
        directory.mkdirs();

        // The path is stored in the map before the downloader starts, so TO_PATH below and later
        // lookups use the same value.
        String path = this.cacheMap.buildPath(link);

        // prepare to write to a file
        this.cacheMap.setPath(link, path);

        Intent downloadIntent = new Intent(this, FileDownloader.class);

        downloadIntent.putExtra("com.JalraTec.SongsApp.extra.FROM_URI", link);
        downloadIntent.putExtra("com.JalraTec.SongsApp.extra.TO_PATH", this.cacheMap.getPath(link));
        downloadIntent.putExtra("com.JalraTec.SongsApp.extra.ACCEPT_HEADER", "audio/*");
        downloadIntent.putExtra("com.JalraTec.SongsApp.extra.AUTOPLAY", autoplay);
        // Stamping the current cache file lets the receivers tell whether the selection changed
        // before the result arrived.
        downloadIntent.putExtra("com.JalraTec.SongsApp.extra.AUDIO_CACHE_FILENAME", this.currentFile);
        downloadIntent.putExtra("com.JalraTec.SongsApp.extra.TIMESTAMP", System.currentTimeMillis());

        if (intent != null) {
            downloadIntent.putExtra("com.JalraTec.SongsApp.extra.AUTOPLAY_INTENT", intent);
        }

        // never overwrite an existing file
        downloadIntent.putExtra("com.JalraTec.SongsApp.extra.OVERWRITE", false);

        // reject HTML responses
        ArrayList<String> types = new ArrayList<>();

        // Content types the downloader is told to reject.
        types.add("text/html");

        downloadIntent.putStringArrayListExtra("com.JalraTec.SongsApp.extra.UNACCEPTABLE_MIME_TYPES", types);

        Notification notification = this.getNotificationBuilder().setContentText("").build();

        // The count rises only for a download that starts. Each DOWNLOADED, CANCELLED or ERROR
        // that counts as handled lowers it again, and the foreground state ends when it reaches
        // zero.
        this.activeDownloads++;

        // The service enters the foreground before the downloader starts, and it stays there until
        // the counter drops back to zero.
        this.startForeground(R.id.audio_download_notification, notification);

        this.startService(downloadIntent);

        // The link becomes pending only after the downloader is started, so an early return above
        // never leaves a pending entry behind.
        this.addPending(link);

        return true;
    }

    /**
     * Asks the downloader to cancel a queued or running download of a link.
     */
    public final void cancelDownload(String url) {
        // Only a link whose status is QUEUED or DOWNLOADING is cancelled. Nothing changes locally;
        // the pending set and counter are updated when the downloader sends its CANCELLED
        // broadcast.
        if (this.cacheMap != null && url != null && url.length() > 0) {
            CacheItem.CacheState state = this.cacheMap.getStatus(url);

            if (state == CacheItem.CacheState.QUEUED || state == CacheItem.CacheState.DOWNLOADING) {
                Intent cancelIntent = new Intent("com.JalraTec.SongsApp.FileDownloader.action.CANCEL", null, this.getApplicationContext(), FileDownloader.class);

                cancelIntent.putExtra("com.JalraTec.SongsApp.extra.FROM_URI", url);
                cancelIntent.putExtra("com.JalraTec.SongsApp.extra.TIMESTAMP", System.currentTimeMillis());
                cancelIntent.putExtra("com.JalraTec.SongsApp.extra.AUDIO_CACHE_FILENAME", this.currentFile);

                this.startService(cancelIntent);
            }
        }
    }

    /**
     * Deletes the cached file of a link and clears its flag.
     */
    public final boolean deleteItem(String url) {
        // bad data
        if (this.cacheMap == null || url == null || url.length() <= 0) {
            return false;

            // not cached
        } else if (!this.cacheMap.isCached(url)) {
            return false;

        } else {
            // true means a delete was started or the file was already gone. false means there is
            // no map, no link, or the link is not cached.
            String path = this.cacheMap.getPath(url);

            if (path != null && path.length() > 0) {
                if (new File(path).exists()) {
                    // The callback keeps the link and path it was created with. The service may be
                    // destroyed before the result comes back, hence the null check on the map.
                    new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                        @Override
                        public final void onDeleted(boolean status) {
                            if (status) {
                                // the map is gone once the service is destroyed
                                if (AudioCacheService.this.cacheMap != null) {
                                    AudioCacheService.this.cacheMap.setFlag(url, false);
                                    AudioCacheService.this.cacheMap.setStatus(url, CacheItem.CacheState.READY);
                                }

                                AudioCacheService.this.broadcastDeleted(url, path);

                            } else {
                                AudioCacheService.this.broadcastErrorMessage(url, getString(R.string.unable_to_delete_file, path));
                            }
                        }
                    }).execute(path);

                    return true;

                } else {
                    // the file is already gone
                    this.cacheMap.setFlag(url, false);
                    this.cacheMap.setStatus(url, CacheItem.CacheState.READY);
                }
            }

            return true;
        }
    }
}
