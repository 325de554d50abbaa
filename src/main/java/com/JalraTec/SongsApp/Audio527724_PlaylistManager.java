/*
 * A background IntentService that handles three kinds of requests one at a time on its worker
 * thread: loading a saved playlist from a file, expanding the current playlist with track data
 * from string-array resources, and saving a playlist to a file. Each step records a status both in
 * a field and in shared preferences, so other components can poll it through readStatus and the
 * static is... helpers. Results go out as local broadcasts (loaded, not loaded, expanded, saved,
 * or a generic error carrying the status name). A loaded or expanded playlist is kept in a static
 * field and handed to AudioService, so a later expand or save request works on whatever the last
 * successful load or expand left there. A cancel request sets flags in onStartCommand on the main
 * thread, so it can reach work that is already running on the worker thread.
 */
package com.JalraTec.SongsApp;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.annotation.ArrayRes;
import android.support.annotation.NonNull;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio527724_PlaylistManager extends IntentService {
    public Audio527724_PlaylistManager() {
        // The simple class name becomes the name of the IntentService worker thread.
        super(Audio527724_PlaylistManager.class.getSimpleName());
    }

    // Common prefix of this service's actions and broadcasts
    @NonNull public static String getActionPrefix() {
        return "com.JalraTec.SongsApp.Audio527724.PlaylistManager.";
    }

    /**
     * Created in onCreate and used for every broadcast, so no request can be handled before
     * onCreate has run.
     */
    private LocalBroadcastManager broadcastManager;
    /**
     * Volatile because the worker thread replaces these objects while onStartCommand and onDestroy
     * read them on the main thread to cancel the work in progress.
     */
    private volatile Playlist.PlaylistStorage storage;
    private volatile Playlist.PlaylistExpander expander;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Static, so the playlist outlives this service instance and can be read or replaced through
     * getCurrentPlaylist and setCurrentPlaylist while the service is stopped.
     */
    private static Playlist currentPlaylist;
    /**
     * Set to true only by a CANCEL request and never set back to false in this class, so it stays
     * set for the rest of this instance's life.
     */
    private volatile boolean cancelled = false;

    /**
     * @return  {@code Intent} to request playlist to be loaded from storage.
     * Uses the saved file whatever its age.
     */
    static Intent createLoadIntent(@NonNull Context context, String filename) {
        Intent intent = new Intent("com.JalraTec.SongsApp.Audio527724.PlaylistManager.action.LOAD", null,
                context, Audio527724_PlaylistManager.class);
        intent.putExtra("com.JalraTec.SongsApp.PlaylistManager.extra.FILENAME", filename);
        // loadPlaylist treats a max age of zero or less as "no limit". Without this extra the LOAD
        // handler would fall back to its one-day default.
        intent.putExtra("com.JalraTec.SongsApp.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }

    @Override protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if ("com.JalraTec.SongsApp.Audio527724.PlaylistManager.action.LOAD".equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                String filename =
                        intent.getStringExtra("com.JalraTec.SongsApp.PlaylistManager.extra.FILENAME");
                long maxAge = intent.getLongExtra(
                        "com.JalraTec.SongsApp.PlaylistManager.extra.MAX_AGE_MILLISECS",
                        86400000L /*default, 1 day*/);
                Playlist result = null;
                // An empty or missing filename fails at once, before any storage object is
                // created.
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    result = loadPlaylist(filename, maxAge);
                    // Cancellation is checked after the load returns. A playlist read in the
                    // meantime has already been given to AudioService inside loadPlaylist, but it
                    // is neither stored as current nor announced as loaded.
                    if (cancelled || (storage != null && storage.isCancelled()) ||
                        (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                        return;
                    }
                    if (result != null) {
                        // Notify UI that playlist loaded successfully
                        if (result != null) {
                            Intent broadcast = new Intent();
                            broadcast.setAction(
                                "com.JalraTec.SongsApp.Audio527724.PlaylistManager.broadcast.PLAYLIST_LOADED");
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            // currentPlaylist is set before sendBroadcast, so a receiver that
                            // calls getCurrentPlaylist from the broadcast sees the new playlist.
                            currentPlaylist = result;
                            broadcast.putExtra(
                                "com.JalraTec.SongsApp.PlaylistManager.extra.FILENAME", filename);
                            broadcast.putExtra(
                                "com.JalraTec.SongsApp.PlaylistManager.extra.PLAYLIST_ID", result.id);
                            broadcastManager.sendBroadcast(broadcast);
                        }
                    } else {
                        // Notify UI that we failed to to load playlist from file
                        Intent broadcast = new Intent();
                        broadcast.setAction(
                            "com.JalraTec.SongsApp.Audio527724.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        // The status here is STALE, NOT_FOUND or ERROR_LOADING.
                        broadcast.putExtra(
                            "com.JalraTec.SongsApp.PlaylistManager.extra.STATUS", status.name());
                        broadcast.putExtra(
                            "com.JalraTec.SongsApp.PlaylistManager.extra.FILENAME", filename);
                        broadcastManager.sendBroadcast(broadcast);
                    }
                }
            } else if ("com.JalraTec.SongsApp.Audio527724.PlaylistManager.action.EXPAND".equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Get previously loaded raw playlist to be expanded
                Playlist unexpandedPlaylist = currentPlaylist;
                // The empty string stands in for an id in later error broadcasts when there is no
                // playlist to expand.
                String playlistId = (unexpandedPlaylist != null) ? unexpandedPlaylist.id : "";
                if (unexpandedPlaylist != null) {
                    @ArrayRes
                    int filesArrayId = intent.getIntExtra(
                        "com.JalraTec.SongsApp.PlaylistManager.extra.FILES_RES_ID", 0);
                    @ArrayRes
                    int titlesArrayId = intent.getIntExtra(
                            "com.JalraTec.SongsApp.PlaylistManager.extra.TITLES_RES_ID", 0);
                    @ArrayRes
                    int descrArrayId = intent.getIntExtra(
                            "com.JalraTec.SongsApp.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    @ArrayRes
                    int typesArrayId = intent.getIntExtra(
                            "com.JalraTec.SongsApp.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    String expandedPlaylistFilename =
                        intent.getStringExtra("com.JalraTec.SongsApp.PlaylistManager.extra.FILENAME");
                    // Saving needs both the flag and a non-empty filename. A null filename passes
                    // the first test, and savePlaylist then rejects it with ERROR_SAVING.
                    boolean saveExpandedPlaylist = (!"".equals(expandedPlaylistFilename)) &&
                        intent.getBooleanExtra(
                            "com.JalraTec.SongsApp.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                            /*default*/false);
                    Playlist expandedPlaylist = null;
                    // Checks for a cancel that arrived before expansion began, before any
                    // resources are read.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, unexpandedPlaylist.id);
                        return;
                    } else if (unexpandedPlaylist != null) {
                        Resources res = getResources();
                        if (res != null) {
                            // The expander is kept in the field so that a CANCEL request or
                            // onDestroy can cancel it while addTracks and build run.
                            this.expander = new Playlist.PlaylistExpander(
                                unexpandedPlaylist.id, unexpandedPlaylist.title);
                            if (expander != null) {
                                String[] playlistFileUrls = res.getStringArray(filesArrayId);
                                String[] playlistTitles = res.getStringArray(titlesArrayId);
                                String[] playlistDescriptions = res.getStringArray(descrArrayId);
                                String[] playlistTrackTypes = res.getStringArray(typesArrayId);
                                Playlist.PlaylistExpander playlistExpander = expander;
                                // Copies the unexpanded playlist's metadata so the expanded
                                // playlist keeps the same version, category, description, image
                                // and load mode. The folder is passed on as the expander's path.
                                playlistExpander.version = unexpandedPlaylist.version;
                                playlistExpander.category = unexpandedPlaylist.category;
                                playlistExpander.description = unexpandedPlaylist.description;
                                playlistExpander.imageUrl = unexpandedPlaylist.imageUrl;
                                playlistExpander.path = unexpandedPlaylist.folder;
                                playlistExpander.loadMode = unexpandedPlaylist.loadMode;
                                expandedPlaylist = playlistExpander
                                        .addTracks(playlistFileUrls, playlistTitles, playlistDescriptions,
                                                playlistTrackTypes)
                                        .build();
                            }
                        }
                    }
                    // Catches a cancel that arrived while build was running. The result is then
                    // dropped, and neither AudioService nor the UI receives it.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                        return;
                    }
                    if (expandedPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService gets the expanded playlist before the UI broadcast goes
                        // out.
                        AudioService.onPlaylistExpanded(expandedPlaylist);

                        if (expandedPlaylist != null) {
                            // Notify UI that playlist expanded successfully
                            Intent broadcast = new Intent();
                            broadcast.setAction(
                                "com.JalraTec.SongsApp.Audio527724.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = expandedPlaylist;
                            broadcast.putExtra(
                                "com.JalraTec.SongsApp.PlaylistManager.extra.PLAYLIST_ID",
                                expandedPlaylist.id);
                            broadcastManager.sendBroadcast(broadcast);
                        }

                        // Saving runs after the expanded broadcast and sends its own saved or
                        // error broadcast. The stored status moves on from EXPANDED to SAVING and
                        // then SAVED or ERROR_SAVING.
                        if (saveExpandedPlaylist) {
                            // Save expanded playlist
                            savePlaylist(expandedPlaylist, expandedPlaylistFilename);
                        }
                    } else {
                        // Notify UI that playlist failed to expand
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    // There is no current playlist to expand, so the error broadcast carries
                    // neither a filename nor an id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if ("com.JalraTec.SongsApp.Audio527724.PlaylistManager.action.SAVE".equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                String toSavePlaylistFilename =
                    intent.getStringExtra("com.JalraTec.SongsApp.PlaylistManager.extra.FILENAME");
                // Save the current playlist
                Playlist playlistToBeSaved = currentPlaylist;
                // Saves whatever the last load or expand left as current. A null playlist or
                // filename ends in ERROR_SAVING and an error broadcast.
                savePlaylist(playlistToBeSaved, toSavePlaylistFilename);
            } else if ("com.JalraTec.SongsApp.Audio527724.PlaylistManager.action.CANCEL".equals(action)) {
                // Handled in onStartCommand()
            }
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Uses the local broadcast manager, so the broadcasts stay inside this app's process.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            // onStartCommand runs on the main thread before the intent is queued, so this can
            // cancel a request that the worker thread is already handling. The CANCEL intent is
            // still queued afterwards and is ignored in onHandleIntent.
            if ("com.JalraTec.SongsApp.Audio527724.PlaylistManager.action.CANCEL".equals(action)) {
                cancelled = true;
                // Asks the current reader or writer and the expander to stop. Each checks this on
                // its own, and onHandleIntent sees it through isCancelled.
                if (storage != null) storage.cancelAction = Playlist.PlaylistStorage.CancelAction.CANCEL;
                if (expander != null) expander.cancel();
                stopSelf();
            }
        }
        // The superclass queues the intent for onHandleIntent, including CANCEL intents.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        // A write that belongs to a save is left to finish. Reads, and any other I/O still
        // running, are asked to cancel.
        if (status != PlaylistStatus.SAVING && storage != null &&
                (storage.isReading() || storage.isWriting())) {  // Don't cancel if still saving
            storage.cancelAction = Playlist.PlaylistStorage.CancelAction.CANCEL;
        }
        // Only an expander that has not finished is cancelled.
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    /**
     * Uses commit rather than apply, so the status is written before the next step and other
     * components that call readStatus see it at once.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        SharedPreferences prefs =
                getSharedPreferences("com.JalraTec.SongsApp.Audio527724.PlaylistManager",
                        Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor ed = prefs.edit();
            if (ed != null) {
                ed.putString("STATUS", status.name());
                // The boolean result of commit is not checked. If the write fails, readStatus may
                // return an older value while the field is already up to date.
                ed.commit();
            }
        }
    }

    @NonNull
    static PlaylistStatus readStatus(ContextWrapper prefsContext) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs =
                prefsContext.getSharedPreferences("com.JalraTec.SongsApp.Audio527724.PlaylistManager",
                        Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains("STATUS")) {
            // valueOf throws IllegalArgumentException for a string that is not a constant name.
            // Only setStatus writes this key, and it always stores status.name().
            status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    /**
     * Sends the current status field, so each caller sets the failure status before calling this.
     */
    private void broadcastError(String filename, String playlistId) {
        // Notify UI that playlist load/expand/save failed
        Intent broadcast = new Intent();
        broadcast.setAction("com.JalraTec.SongsApp.Audio527724.PlaylistManager.broadcast.ERROR");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(
                "com.JalraTec.SongsApp.PlaylistManager.extra.STATUS", status.name());
        if (filename != null) broadcast.putExtra(
                "com.JalraTec.SongsApp.PlaylistManager.extra.FILENAME", filename);
        if (playlistId != null) broadcast.putExtra(
                "com.JalraTec.SongsApp.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        broadcastManager.sendBroadcast(broadcast);
    }

    /**
     * @return  Playlist if reloaded without exceeding {@code maxAgeMillisecs}, else {@code null}
     */
    private Playlist loadPlaylist(@NonNull String filename, long maxAgeMillisecs) {
        Playlist newPlaylist = null;
        storage = new Playlist.PlaylistStorage();
        if (storage != null) {
            try {
                // The time is taken before open, so the time spent reading the file does not add
                // to the file's age.
                final long now = System.currentTimeMillis();
                storage.open(this, filename);
                // A failed open sets ERROR_LOADING. A cancelled open returns null and leaves the
                // status at LOADING, and onHandleIntent then changes it to CANCELLED_LOADING.
                if (storage.isFailed()) setStatus(PlaylistStatus.ERROR_LOADING);
                if (storage.isCancelled() || storage.isFailed()) return null;
                else {
                    final long fileTimeStamp = storage.timestamp;
                    long ageMillisecs = now - fileTimeStamp;
                    // Example: with a max age of 86400000 and a file timestamp two hours old, the
                    // age is 7200000, so the playlist is FRESH. At 25 hours old it is STALE. A
                    // timestamp in the future gives a negative age, which counts as stale unless
                    // the max age is zero or less.
                    if (maxAgeMillisecs <= 0 || (ageMillisecs >= 0 && ageMillisecs <= maxAgeMillisecs)) {
                        newPlaylist = storage.toPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);

                        // AudioService receives the playlist here, before onHandleIntent checks
                        // for cancellation.
                        AudioService.onPlaylistLoaded(newPlaylist);  // Hand the playlist to the audio service
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                }
            } catch (FileNotFoundException e) {
                // FileNotFoundException is a subclass of IOException, so it has to be caught first
                // to get NOT_FOUND rather than ERROR_LOADING.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return newPlaylist;
    }

    private void savePlaylist(Playlist newPlaylist, String filename) {
        if (newPlaylist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        } else {
            setStatus(PlaylistStatus.SAVING);
            // Replacing the storage field lets onDestroy see this writer. The SAVING status set
            // just above keeps onDestroy from cancelling it.
            storage = new Playlist.PlaylistStorage(newPlaylist);
            if (storage == null) return;
            try {
                storage.write(this, filename);
                // SAVED is set only after write returns without throwing.
                setStatus(PlaylistStatus.SAVED);

                // Notify UI that playlist saved successfully
                Intent broadcast = new Intent();
                broadcast.setAction(
                    "com.JalraTec.SongsApp.Audio527724.PlaylistManager.broadcast.PLAYLIST_SAVED");
                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                broadcast.putExtra(
                    "com.JalraTec.SongsApp.PlaylistManager.extra.FILENAME", filename);
                broadcastManager.sendBroadcast(broadcast);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(filename, null);
            }
        }
    }

    /**
     * Reads the static field directly and returns null until a load or expand succeeds, or until
     * setCurrentPlaylist sets it.
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * These helpers read the status from shared preferences rather than the field, so any
     * component with a context can call them whether or not the service is running.
     */
    static boolean isExpanding(ContextWrapper prefsContext) {
        return PlaylistStatus.EXPANDING == readStatus(prefsContext);
    }

    static boolean isLoadingOrExpanding(ContextWrapper prefsContext) {
        PlaylistStatus status = readStatus(prefsContext);
        // True while a load or an expand is under way. A status of SAVING returns false.
        return (PlaylistStatus.LOADING == status) || (PlaylistStatus.EXPANDING == status);
    }

    static boolean isSavingOrExpanding(ContextWrapper prefsContext) {
        PlaylistStatus status = readStatus(prefsContext);
        // SAVING is set both by a SAVE request and by an expand whose result is then saved.
        return (PlaylistStatus.SAVING == status) || (PlaylistStatus.EXPANDING == status);
    }

}
