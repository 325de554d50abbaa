/*
 * Runs playlist loading, expanding and saving as queued background requests, one at a time on a
 * worker thread, and reports each outcome as a local broadcast carrying the file name, playlist ID
 * or status. Progress is stored as a PlaylistStatus in private shared preferences, so other
 * components can poll it through the static isLoading, isSaving and isExpanding checks. A loaded
 * or expanded playlist is kept in a static field that later expand and save requests read. A
 * cancel request is caught in onStartCommand on the main thread, where it flags the service and
 * tells any running storage or expander to stop.
 */
package com.JalraTec.SongsApp;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio527722_PlaylistManager extends IntentService {

	private static final String ACTION_ = "com.JalraTec.SongsApp.Audio527722.PlaylistManager.action.";
	private static final String ACTION_LOAD = ACTION_ + "LOAD";
	private static final String ACTION_EXPAND = ACTION_ + "EXPAND";
	private static final String ACTION_SAVE = ACTION_ + "SAVE";
	private static final String ACTION_CANCEL = ACTION_ + "CANCEL";

	public static final String BROADCAST_ = "com.JalraTec.SongsApp.Audio527722.PlaylistManager.broadcast.";
	public static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_ + "PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_ + "PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_ + "PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_ + "PLAYLIST_SAVED";
    public static final String BROADCAST_ERROR = BROADCAST_ + "ERROR";
	
	public static final String EXTRA_ = "com.JalraTec.SongsApp.PlaylistManager.extra.";
	private static final String EXTRA_FILES_RES_ID = EXTRA_ + "FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = EXTRA_ + "TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_ + "DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_ + "TRACK_TYPES_RES_ID";
	private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_ + "MAX_AGE_MILLISECS";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_ + "SAVE_AFTER_EXPANDING";	
	public static final String EXTRA_FILENAME = EXTRA_ + "FILENAME";
	public static final String EXTRA_STATUS = EXTRA_ + "STATUS";
	public static final String EXTRA_PLAYLIST_ID = EXTRA_ + "PLAYLIST_ID";

	private static final String STATUS_PREFS_KEY = "com.JalraTec.SongsApp.Audio527722.PlaylistManager";
	private static final String STATUS_PREFS_FIELD = "STATUS";

	/**
	 * Written on the worker thread and read from onStartCommand and onDestroy on the main thread,
	 * hence volatile; these fields let those methods cancel the job that is running.
	 */
	private volatile Playlist.PlaylistStorage storage;
	private volatile Playlist.PlaylistExpander expander;
	private volatile boolean cancelled;
	/**
	 * Set in onCreate; every result and error goes out through it, so the broadcasts stay inside
	 * this app's process.
	 */
	private LocalBroadcastManager broadcastManager;

	/**
	 * Returns UNKNOWN until setStatus has stored a value; otherwise the stored text is turned back
	 * into the enum, so it must be a constant name, which is what setStatus writes.
	 */
	static PlaylistStatus readStatus(ContextWrapper c) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = c.getSharedPreferences(STATUS_PREFS_KEY, Context.MODE_PRIVATE);
		if (prefs!=null && prefs.contains(STATUS_PREFS_FIELD)) {
			status = PlaylistStatus.valueOf(prefs.getString(STATUS_PREFS_FIELD, PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	/**
	 * EXPANDING counts as saving because an expand request may end by saving the expanded
	 * playlist.
	 */
	static boolean isSaving(ContextWrapper c) {
		PlaylistStatus status = readStatus(c);
		return (status == PlaylistStatus.SAVING ||
				status == PlaylistStatus.EXPANDING);
	}

	/**
	 * Like isSaving, this treats EXPANDING as busy, so both checks are true during an expand.
	 */
	static boolean isLoading(ContextWrapper c) {
		PlaylistStatus status = readStatus(c);
		return (status == PlaylistStatus.LOADING ||
				status == PlaylistStatus.EXPANDING);
	}

	static boolean isExpanding(ContextWrapper c) {
		return (readStatus(c) == PlaylistStatus.EXPANDING);
	}

	static Intent createLoadIntent(Context c, String fileName) {
		Intent load = new Intent(ACTION_LOAD, null, c, Audio527722_PlaylistManager.class);
		load.putExtra(EXTRA_FILENAME, fileName);
		// A maximum age of zero loads the file regardless of its age:
		load.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return load;
	}

	public Audio527722_PlaylistManager() {
		super("Audio527722_PlaylistManager");
	}

	/** Loads the playlist from the given file, treating it as stale
	 * when it is older than maxAgeMS (only checked if positive).
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMS) {
		Playlist playlist = null;
		// Kept in the field rather than a local so onStartCommand and onDestroy can set its
		// cancelAction while open is still reading.
		storage = new Playlist.PlaylistStorage();
		if (storage!=null) {
			try {
				// The clock is read before opening, so the age is measured from when reading
				// began.
				long now = System.currentTimeMillis();
				storage.open(this, filename);
				// Nothing more to do once reading was cancelled or failed; a failure is an error.
				if (storage.isFailed()) setStatus(PlaylistStatus.ERROR_LOADING);
				if (!storage.isCancelled() && !storage.isFailed()) {
					long age = now - storage.timestamp;
					// A maxAgeMS of 0 or less skips the check. With the one-day default, a file
					// stamped two days ago gives an age of 172800000, which is above 86400000, so
					// it is STALE; a future timestamp gives a negative age and is stale too. A
					// stale file yields null.
					if (maxAgeMS > 0 && (age < 0 || age > maxAgeMS)) {
						setStatus(PlaylistStatus.STALE);
					} else {
						playlist = storage.toPlaylist(this);
						setStatus(PlaylistStatus.FRESH);							
						AudioService.onPlaylistLoaded(playlist);
					}
				}
			} catch (FileNotFoundException e) {
				// A missing file is reported as NOT_FOUND rather than a load error; onHandleIntent
				// then broadcasts PLAYLIST_NOT_LOADED carrying that status.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return playlist;
	}

	public static String getActionPrefix() {
	    return "com.JalraTec.SongsApp.Audio527722.PlaylistManager.";
    }

    static Playlist getCurrentPlaylist() {
	    return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist currentPlaylist) {
	    Audio527722_PlaylistManager.currentPlaylist = currentPlaylist;
    }

	/**
	 * Static so a loaded playlist outlives the service, which stops once its queue is empty;
	 * successful loads and expands set it, and expand and save requests read it.
	 */
	static private Playlist currentPlaylist;

	/** Save the given playlist to a file.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		boolean success = false;
		// A null playlist or a null or empty file name skips writing and falls through to the
		// ERROR_SAVING path below.
		if (playlist!=null && filename!=null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			storage = new Playlist.PlaylistStorage(playlist);
			if (storage==null) return;
			try {
				storage.write(this, filename);
				success = true;
				// SAVED is stored before the broadcast, so a receiver that calls readStatus sees
				// the finished state.
				setStatus(PlaylistStatus.SAVED);
				Intent saved = new Intent();
				saved.setAction(BROADCAST_PLAYLIST_SAVED);
				saved.addCategory(Intent.CATEGORY_DEFAULT);
				saved.putExtra(EXTRA_FILENAME, filename);
				broadcastManager.sendBroadcast(saved);
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		// Reached on bad input and when write throws IOException; the error broadcast carries
		// ERROR_SAVING in its status extra.
		if (!success) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	/**
	 * Keeps the status in memory and persists it to the shared preferences.
	 */
	private void setStatus(PlaylistStatus status) {
		// The field feeds broadcastError and onDestroy, and the preference feeds readStatus in
		// other components.
		this.status = status;
		SharedPreferences prefs = getSharedPreferences(STATUS_PREFS_KEY, Context.MODE_PRIVATE);
		if (prefs!=null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor!=null) {
				editor.putString(STATUS_PREFS_FIELD, status.name());
				// commit writes synchronously, so readStatus sees the new value as soon as this
				// returns.
				editor.commit();
			}
		}
	}
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	private void broadcastError(String filename, String playlistID) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// The status extra is the in-memory status, so callers set the status before calling this.
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename!=null) {
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistID!=null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistID);
		}
		broadcastManager.sendBroadcast(intent);
	}

	@Override
	public void onCreate() {
	    super.onCreate();
	    broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// If saving has already started, let it go ahead. Otherwise, cancel.
		if (status!=PlaylistStatus.SAVING && storage!=null) {
			if (storage.isReading() || storage.isWriting()) {
				storage.cancelAction = Playlist.PlaylistStorage.CancelAction.CANCEL;
			}
		}
		if (expander!=null) {
			if (expander.isRunning() || expander.isPending()) {
				expander.cancel();
			}
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		// Runs on the worker thread, one queued intent at a time; a null intent is ignored.
		if (intent==null) return;
		final String action = intent.getAction();
		if (ACTION_LOAD.equals(action)) {
			// LOADING is set first so isLoading is true for the whole request, including the
			// empty-name case before it becomes ERROR_LOADING.
			setStatus(PlaylistStatus.LOADING);
			String filename = intent.getStringExtra(EXTRA_FILENAME);
			// The one-day default applies only when the extra is absent; createLoadIntent always
			// puts 0, which turns the age check off.
			long maxAgeMS = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
			Playlist playlist = null;
			if (filename==null || "".equals(filename)) {
				// No file name was given.
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
			} else {
				playlist = loadPlaylist(filename, maxAgeMS);
				// A cancel overrides whatever status loadPlaylist left, so a cancelled load ends
				// as CANCELLED_LOADING with an error broadcast and neither a loaded nor a
				// not-loaded broadcast.
				if (cancelled
						|| (storage !=null && storage.isCancelled())
						|| (expander !=null && expander.isCancelled()))
				{
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, /* no playlist ID */ null);
					return;
				}
				if (playlist != null) {
					if (playlist != null) {
						Intent loaded = new Intent();
						loaded.setAction(BROADCAST_PLAYLIST_LOADED);
						loaded.addCategory(Intent.CATEGORY_DEFAULT);
						currentPlaylist = playlist;
						loaded.putExtra(EXTRA_FILENAME, filename);
						loaded.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
						broadcastManager.sendBroadcast(loaded);
					}
				} else {
					// The status extra carries the reason loadPlaylist stored, such as STALE or
					// NOT_FOUND.
					Intent notLoaded = new Intent();
					notLoaded.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
					notLoaded.addCategory(Intent.CATEGORY_DEFAULT);
					notLoaded.putExtra(EXTRA_STATUS, status.name());
					notLoaded.putExtra(EXTRA_FILENAME, filename);
					broadcastManager.sendBroadcast(notLoaded);
				}
			}
		} else if (ACTION_EXPAND.equals(action)) {
			setStatus(PlaylistStatus.EXPANDING);
			Playlist expanded = null;
			String playlistId = null;
			String saveFilename = null;
			boolean saveAfter = false;
			// Without a current playlist nothing is expanded, and the request ends in
			// ERROR_EXPANDING with a null playlist ID.
			Playlist current = currentPlaylist;
			if (current!=null) {
				playlistId = current.id;
				// Each of the four IDs must name a string-array resource; a missing extra reads as
				// 0.
				int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				saveFilename = intent.getStringExtra(EXTRA_FILENAME);
				// A null file name passes this test, since "".equals(null) is false; savePlaylist
				// then rejects it and reports ERROR_SAVING.
				saveAfter = (!"".equals(saveFilename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, current.id);
					return;
				} else {
					if (current != null) {
						Resources rsrc = getResources();
						if (rsrc != null) {
							expander = new Playlist.PlaylistExpander(current.id, current.title);
							if (expander != null) {
								String[] files = rsrc.getStringArray(filesResId);
								String[] titles = rsrc.getStringArray(titlesResId);
								String[] descriptions = rsrc.getStringArray(descriptionsResId);
								String[] trackTypes = rsrc.getStringArray(trackTypesResId);
								// The expander is built under the current playlist's ID and title,
								// and its other metadata is copied across here.
								expander.description = current.description;
								expander.source = current.source;
								expander.version = current.version;
								expander.timestamp = current.timestamp;
								expander.path = current.folder;
								expander.loadMode = current.loadMode;
								expanded = expander.addTracks(files, titles, descriptions, trackTypes).build();
							}
						}
					}
				}
				// Checked after building, because onStartCommand can cancel the expander while
				// addTracks or build is running.
				if (expander != null && expander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
					return;
				}
			}

			if (expanded!=null) {
				// EXPANDED is stored and broadcast before any save; savePlaylist then moves the
				// status to SAVING and on to SAVED or ERROR_SAVING.
				setStatus(PlaylistStatus.EXPANDED);
				AudioService.onPlaylistExpanded(expanded);
				if (expanded != null) {
					Intent expand = new Intent();
					expand.setAction(BROADCAST_PLAYLIST_EXPANDED);
					expand.addCategory(Intent.CATEGORY_DEFAULT);
					currentPlaylist = expanded;
					expand.putExtra(EXTRA_PLAYLIST_ID, expanded.id);
					broadcastManager.sendBroadcast(expand);
				}
				if (saveAfter) {
					savePlaylist(expanded, saveFilename);
				}
			} else {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, playlistId);
			}
		} else if (ACTION_SAVE.equals(action)) {
			// savePlaylist sets SAVING again when its inputs are valid; with no current playlist
			// or no file name it ends in ERROR_SAVING.
			setStatus(PlaylistStatus.SAVING);
			Playlist playlist = getCurrentPlaylist();
			String filename = intent.getStringExtra(EXTRA_FILENAME);
			savePlaylist(playlist, filename);
		} else if (ACTION_CANCEL.equals(action)) {
			// Handled in onStartCommand.
		}
	}

	// Cancellation is handled here rather than in onHandleIntent, which
	// processes queued requests one at a time.
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent!=null) {
			if (ACTION_CANCEL.equals(intent.getAction())) {
				// The load and expand branches check this flag once their work returns.
				cancelled = true;
				if (storage!=null) {
					storage.cancelAction = Playlist.PlaylistStorage.CancelAction.CANCEL;
				}
				if (expander!=null) {
					expander.cancel();
				}
				stopSelf();
			}
		}
		// A cancel intent is still passed on here and queued, so onHandleIntent later receives it
		// and does nothing with it.
		return super.onStartCommand(intent, flags, startId);
	}
}
