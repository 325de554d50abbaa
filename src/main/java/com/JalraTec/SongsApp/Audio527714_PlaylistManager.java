/*
 * Runs playlist loading, expanding and saving on a background worker thread, one queued intent at
 * a time, and reports each outcome as a local broadcast. Each step records a PlaylistStatus both
 * in a volatile field and in private SharedPreferences, so other components can poll progress
 * through the static getStatus, isLoading, isSaving and isExpanding helpers. The result of a load
 * or expand is kept in a static current playlist; EXPAND and SAVE work on that playlist, so a
 * successful LOAD or a setCurrentPlaylist call must come first. CANCEL is intercepted in
 * onStartCommand on the main thread, where it flags the running storage or expander and stops the
 * service; onHandleIntent then reports a cancelled status.
 */
package com.JalraTec.SongsApp;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import com.JalraTec.SongsApp.Playlist.PlaylistExpander;
import com.JalraTec.SongsApp.Playlist.PlaylistStorage;
import com.JalraTec.SongsApp.Playlist.PlaylistStorage.CancelAction;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Audio527714_PlaylistManager extends IntentService {

	/**
	 * Every action and broadcast name starts with this prefix; getActionPrefix hands it out so
	 * receivers can match on it.
	 */
	private static final String ACTION_BASE = "com.JalraTec.SongsApp.Audio527714.PlaylistManager.";
	private static final String ACTION_BASE_BROADCAST = ACTION_BASE
			+ "broadcast.";

	private static final String PREFS_NAME = "com.JalraTec.SongsApp.Audio527714.PlaylistManager";
	private static final String PREF_STATUS = "STATUS";

	public static final String ACTION_LOAD = ACTION_BASE + "action.LOAD";
	public static final String ACTION_EXPAND = ACTION_BASE + "action.EXPAND";
	public static final String ACTION_SAVE = ACTION_BASE + "action.SAVE";
	public static final String ACTION_CANCEL = ACTION_BASE + "action.CANCEL";

	public static final String EXTRA_BASE = "com.JalraTec.SongsApp.PlaylistManager.extra.";
	private static final String EXTRA_STATUS = EXTRA_BASE + "STATUS";
	private static final String EXTRA_FILENAME = EXTRA_BASE + "FILENAME";
	private static final String EXTRA_PLAYLIST_ID = EXTRA_BASE + "PLAYLIST_ID";
	private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_BASE
			+ "MAX_AGE_MILLISECS";

	private static final String EXTRA_FILES_RES_ID = EXTRA_BASE
			+ "FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = EXTRA_BASE
			+ "TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_BASE
			+ "DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_BASE
			+ "TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_BASE
			+ "SAVE_AFTER_EXPANDING";
	/**
	 * This base holds the same text as EXTRA_BASE, so BROADCAST_DOT_EXTRA_STATUS and EXTRA_STATUS
	 * are the same key string.
	 */
	public static final String BROADCAST_DOT_EXTRA_BASE = "com.JalraTec.SongsApp.PlaylistManager.extra.";
	public static final String BROADCAST_DOT_EXTRA_STATUS = BROADCAST_DOT_EXTRA_BASE
			+ "STATUS";

	public static final String BROADCAST_ERROR = ACTION_BASE_BROADCAST
			+ "ERROR";
	public static final String BROADCAST_PLAYLIST_LOADED = ACTION_BASE_BROADCAST
			+ "PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_BASE_BROADCAST
			+ "PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_BASE_BROADCAST
			+ "PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_SAVED = ACTION_BASE_BROADCAST
			+ "PLAYLIST_SAVED";

	/**
	 * The next four fields are volatile because onStartCommand and onDestroy run on the main
	 * thread while onHandleIntent runs on the worker thread and reads and replaces them.
	 */
	private LocalBroadcastManager broadcastManager;
	private volatile PlaylistStorage loader;
	private volatile PlaylistExpander expander;
	private volatile boolean cancelled;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * Static, so it outlives a single service instance within the process and is shared with
	 * callers through the two accessors below.
	 */
	private static Playlist currentPlaylist;

	public Audio527714_PlaylistManager() {
		super("Audio527714_PlaylistManager");
	}

	public static String getActionPrefix() {
		return ACTION_BASE;
	}

	/**
	 * A max age of 0 turns off the staleness check in loadPlaylist, so the stored file is accepted
	 * whatever its timestamp; without this extra, onHandleIntent would default to 24 hours.
	 */
	static Intent buildLoadIntent(Context context, String fileName) {
		Intent loadIntent = new Intent(ACTION_LOAD, null, context,
				Audio527714_PlaylistManager.class);
		loadIntent.putExtra(EXTRA_FILENAME, fileName);
		loadIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return loadIntent;
	}

	/**
	 * Returns UNKNOWN when no status has been stored yet; the stored text is always an enum name,
	 * because setStatus writes status.name().
	 */
	static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences sp;

		sp = contextWrapper.getSharedPreferences(PREFS_NAME,
				Context.MODE_PRIVATE);
		if (sp != null) {
			if (sp.contains(PREF_STATUS)) {
				status = PlaylistStatus.valueOf(sp.getString(PREF_STATUS,
						PlaylistStatus.UNKNOWN.name()));
			}
		}
		return status;
	}

	static boolean isLoading(ContextWrapper contextWrapper) {
		PlaylistStatus status = getStatus(contextWrapper);
		// EXPANDING counts as both loading and saving, because an expand can end by saving.
		return status == PlaylistStatus.LOADING
				|| status == PlaylistStatus.EXPANDING;
	}

	static boolean isSaving(ContextWrapper contextWrapper) {
		PlaylistStatus status = getStatus(contextWrapper);
		return status == PlaylistStatus.SAVING
				|| status == PlaylistStatus.EXPANDING;
	}

	static boolean isExpanding(ContextWrapper contextWrapper) {
		return getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * Returns null when the file is stale, missing or unreadable, and also when open() ends
	 * cancelled or with an error. A cancel sets no status here; an error sets ERROR_LOADING.
	 */
	private Playlist loadPlaylist(String fileName, long maxAgeMilliseconds) {
		Playlist playlist = null;

		loader = new PlaylistStorage();
		if (loader != null) {
			try {
				long start = System.currentTimeMillis();
				// open reads the file; a FileNotFoundException maps to NOT_FOUND and any other
				// IOException to ERROR_LOADING in the catch blocks below.
				loader.open(this, fileName);
				if (loader.isFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
				if (!loader.isCancelled() && !loader.isFailed()) {
					// With a max age of 86,400,000 ms (24 hours), a file stamped 25 hours before
					// start gives a diff of 90,000,000, so it is STALE and null is returned. A
					// negative diff, meaning a timestamp after start, is treated as stale too.
					long diff = start - loader.timestamp;
					if (maxAgeMilliseconds > 0
							&& (diff < 0 || diff > maxAgeMilliseconds)) {
						setStatus(PlaylistStatus.STALE);
						playlist = null;
					} else {
						playlist = loader.toPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						// AudioService is told about the playlist before onHandleIntent stores it
						// as the current playlist.
						AudioService.onPlaylistLoaded(playlist);
					}
				}
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
				playlist = null;
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
				playlist = null;
			}
		}

		return playlist;
	}

	/**
	 * commit writes synchronously, so a getStatus call made right after this returns already sees
	 * the new value.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;

		SharedPreferences sp = getSharedPreferences(PREFS_NAME,
				Context.MODE_PRIVATE);
		if (sp != null) {
			SharedPreferences.Editor editor = sp.edit();
			if (editor != null) {
				editor.putString(PREF_STATUS, status.name());
				editor.commit();
			}
		}
	}

	/**
	 * The status extra lets receivers tell a not-found, error or cancelled case apart, because
	 * they all share this one action.
	 */
	private void broadcastError(String fileName, String playlistId) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(BROADCAST_DOT_EXTRA_STATUS, status.name());
		if (fileName != null) {
			broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
		}
		if (playlistId != null) {
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(broadcastIntent);
	}

	/**
	 * A null playlist, a null or empty file name, or an IOException all end in ERROR_SAVING plus
	 * an error broadcast; only a completed write reaches SAVED and PLAYLIST_SAVED.
	 */
	private void savePlaylist(Playlist playlist, String fileName) {
		if (playlist != null && fileName != null && !"".equals(fileName)) {
			setStatus(PlaylistStatus.SAVING);
			loader = new PlaylistStorage(playlist);
			if (loader == null) {
				return;
			}
			try {
				loader.write(this, fileName);

				setStatus(PlaylistStatus.SAVED);

				Intent broadcastIntent = new Intent();
				broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
				broadcastManager.sendBroadcast(broadcastIntent);
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(fileName, null);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A storage that is busy reading or writing is flagged to cancel only when the status is
		// not SAVING, so a save in progress is left to finish.
		if (status != PlaylistStatus.SAVING && loader != null) {
			if (loader.isReading() || loader.isWriting()) {
				loader.cancelAction = CancelAction.CANCEL;
			}
		}
		if (expander != null) {
			if (expander.isRunning() || expander.isPending()) {
				expander.cancel();
			}
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				// LOADING is set before the file name is checked, so isLoading reports true for
				// the whole time this intent is being handled.
				setStatus(PlaylistStatus.LOADING);

				String fileName = intent.getStringExtra(EXTRA_FILENAME);
				long maxAgeMilliseconds = intent.getLongExtra(
						EXTRA_MAX_AGE_MILLISECS, 24 * 3600L * 1000L);

				if (fileName == null || "".equals(fileName)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(fileName, null);
					return;
				}

				Playlist playlist = loadPlaylist(fileName, maxAgeMilliseconds);

				// A cancel takes priority over any result: even a playlist that loaded is
				// discarded and reported as CANCELLED_LOADING.
				if (cancelled
						|| (loader != null && loader.isCancelled())
						|| (expander != null && expander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(fileName, null);
				} else {
					// A null playlist without a cancel means STALE, NOT_FOUND or ERROR_LOADING,
					// and the matching name travels in the status extra.
					if (playlist == null) {
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						broadcastIntent.putExtra(EXTRA_STATUS,
								status.name());
						broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
						broadcastManager.sendBroadcast(broadcastIntent);
					} else {
						if (playlist != null) {
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

							// The playlist is stored before the broadcast goes out, so receivers
							// calling getCurrentPlaylist get the new one.
							currentPlaylist = playlist;

							broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID,
									playlist.id);

							broadcastManager.sendBroadcast(broadcastIntent);
						}
					}
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);

				// This local shadows the static field of the same name; the static is written
				// explicitly further down.
				Playlist currentPlaylist = getCurrentPlaylist();
				if (currentPlaylist != null) {
					String currentPlaylistId = currentPlaylist.id;
					Playlist playlist = null;
					Resources resources;

					int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID,
							0);
					int descriptionsResId = intent.getIntExtra(
							EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId = intent.getIntExtra(
							EXTRA_TRACK_TYPES_RES_ID, 0);

					String fileName = intent.getStringExtra(EXTRA_FILENAME);

					boolean saveAfterExpanding = false;
					// A null file name passes this check, so saving can still be requested;
					// savePlaylist then rejects it and reports ERROR_SAVING.
					if (!"".equals(fileName)) {
						saveAfterExpanding = intent.getBooleanExtra(
								EXTRA_SAVE_AFTER_EXPANDING, false);
					}

					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, currentPlaylist.id);
						return;
					} else if (currentPlaylist != null) {
						resources = getResources();
						if (resources != null) {
							expander = new PlaylistExpander(
									currentPlaylist.id, currentPlaylist.title);
							if (expander != null) {
								// The four arrays are passed to addTracks in this order: files,
								// titles, descriptions, track types.
								String[] files = resources
										.getStringArray(filesResId);
								String[] titles = resources
										.getStringArray(titlesResId);
								String[] descriptions = resources
										.getStringArray(descriptionsResId);
								String[] trackTypes = resources
										.getStringArray(trackTypesResId);

								// These values are copied from the current playlist so that the
								// expanded playlist keeps its folder, load mode, artist, category
								// and image.
								expander.path = currentPlaylist.folder;
								expander.loadMode = currentPlaylist.loadMode;
								expander.artist = currentPlaylist.artist;
								expander.category = currentPlaylist.category;
								expander.imageUrl = currentPlaylist.imageUrl;

								playlist = expander.addTracks(files, titles,
										descriptions, trackTypes).build();
							}
						}
					}
					// A cancel from onStartCommand that reaches the expander turns the outcome
					// into CANCELLED_EXPANDING, whether or not build returned a playlist.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, currentPlaylistId);
					} else {
						if (playlist != null) {
							setStatus(PlaylistStatus.EXPANDED);
							// The listener receives the expanded playlist, which becomes current below.
							AudioService.onPlaylistExpanded(playlist);
						} else {
							setStatus(PlaylistStatus.ERROR_EXPANDING);
							broadcastError(null, currentPlaylistId);
						}

						if (playlist != null) {
							Intent broadcastIntent = new Intent();
							broadcastIntent
									.setAction(BROADCAST_PLAYLIST_EXPANDED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

							Audio527714_PlaylistManager.currentPlaylist = playlist;

							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID,
									playlist.id);

							broadcastManager.sendBroadcast(broadcastIntent);
						}

						// On this path the status goes EXPANDED, then SAVING, then SAVED or
						// ERROR_SAVING, and each save result is broadcast separately.
						if (playlist != null && saveAfterExpanding) {
							savePlaylist(playlist, fileName);
							return;
						}
					}
				} else {
					// With no current playlist there is nothing to expand, so the error broadcast
					// carries neither a file name nor a playlist id.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}

			else if (ACTION_SAVE.equals(action)) {
				// savePlaylist sets SAVING again itself; setting it here keeps the status right
				// even when savePlaylist falls straight through to ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				String fileName = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(getCurrentPlaylist(), fileName);
			} else if (ACTION_CANCEL.equals(action)) {
				// cancelling is handled in onStartCommand
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			// This runs on the main thread before the intent is queued, so a cancel takes effect
			// while the worker is still busy with an earlier intent. stopSelf then ends the
			// service, which runs onDestroy.
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (loader != null) {
					loader.cancelAction = CancelAction.CANCEL;
				}
				if (expander != null) {
					expander.cancel();
				}
				this.stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}
}
