/*
 * Loads, saves and expands playlists on the IntentService worker thread, taking one queued intent
 * at a time. Each step writes a status both to a field and to shared preferences, so the static
 * helpers can report progress to other components. Results go out as local broadcasts. The static
 * current playlist is shared state: a successful load or expand replaces it, SAVE writes it out,
 * and EXPAND builds its track list from it. CANCEL is handled on the main thread in
 * onStartCommand, which flags the running storage or expander and stops the service.
 */
package com.JalraTec.SongsApp;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio527595_PlaylistManager extends IntentService {
	/**
	 * Static, so it outlives a single service instance; setCurrentPlaylist lets other code set
	 * what SAVE and EXPAND will use.
	 */
	private static Playlist currentPlaylist;
	/**
	 * Volatile because onStartCommand and onDestroy touch these on the main thread while
	 * onHandleIntent uses them on the worker thread.
	 */
	private volatile Playlist.PlaylistStorage loader;
	private volatile Playlist.PlaylistExpander expander;
	private LocalBroadcastManager broadcastManager;

	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile boolean cancelled;

	public Audio527595_PlaylistManager() {
		super("Audio527595_PlaylistManager");
	}

	/**
	 * The max age of 0 turns off the freshness check in loadPlaylist. A LOAD intent without this
	 * extra gets the one-day default instead.
	 */
	static Intent loadIntent(Context context, String filename) {
		Intent intent = new Intent(getActionPrefix() + "action.LOAD", null, context, Audio527595_PlaylistManager.class);
		intent.putExtra("com.JalraTec.SongsApp.PlaylistManager.extra.FILENAME", filename);
		intent.putExtra("com.JalraTec.SongsApp.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
		return intent;
	}

	/**
	 * Returns null on cancel, failure, stale data, a missing file or an IO error, and the status
	 * records which one. Only a success sets FRESH and hands the playlist to AudioService.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMSecs) {
		Playlist result = null;
		loader = new Playlist.PlaylistStorage();
		if (loader == null)
			return result;
		try {
			long startTime = System.currentTimeMillis();
			loader.open(this, filename);
			// A cancelled or failed load returns null. A cancel leaves the status as the caller set
			// it; a failure is an error.
			if (loader.isCancelled() || loader.isFailed()) {
				if (loader.isFailed()) setStatus(PlaylistStatus.ERROR_LOADING);
			} else if (maxAgeMSecs > 0) {
				// A negative age, from a timestamp later than now, also counts as stale. Example:
				// a max age of 86,400,000 ms and a file written 25 hours ago give 90,000,000, so
				// it is STALE.
				long age = startTime - loader.timestamp;
				if (age < 0 || age > maxAgeMSecs) {
					setStatus(PlaylistStatus.STALE);
					return result;
				}
				result = loader.toPlaylist(this);
				setStatus(PlaylistStatus.FRESH);
				AudioService.onPlaylistLoaded(result);
			} else {
				result = loader.toPlaylist(this);
				setStatus(PlaylistStatus.FRESH);
				AudioService.onPlaylistLoaded(result);
			}
		} catch (FileNotFoundException e) {
			setStatus(PlaylistStatus.NOT_FOUND);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}
		return result;
	}

	/**
	 * Reads the persisted status, so any component can ask without binding. valueOf throws if the
	 * stored text is not a constant name.
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences("com.JalraTec.SongsApp.Audio527595.PlaylistManager", Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains("STATUS")) {
			String value = prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name());
			result = PlaylistStatus.valueOf(value);
		}
		return result;
	}

	public static String getActionPrefix() {
		return "com.JalraTec.SongsApp.Audio527595.PlaylistManager.";
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * A null playlist, a null or empty filename, or an IO error all end in ERROR_SAVING plus an
	 * error broadcast. Success returns early after the SAVED broadcast.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			loader = new Playlist.PlaylistStorage(playlist);
			if (loader == null)
				return;
			try {
				loader.write(this, filename);
				setStatus(PlaylistStatus.SAVED);
				Intent intent = new Intent();
				intent.setAction(getActionPrefix() + "broadcast.PLAYLIST_SAVED");
				intent.addCategory(Intent.CATEGORY_DEFAULT);
				intent.putExtra("com.JalraTec.SongsApp.PlaylistManager.extra.FILENAME", filename);
				broadcastManager.sendBroadcast(intent);
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	static boolean isLoading(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		// EXPANDING counts as loading here, and isSaving counts it as saving too.
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.EXPANDING;
	}

	static boolean isSaving(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A storage that is saving is not asked to cancel, so a write in progress is left to
		// finish.
		if (status != PlaylistStatus.SAVING && loader != null)
			if (loader.isPending() || loader.isRunning())
				loader.cancelAction = Playlist.PlaylistStorage.CancelAction.CANCEL;
		if (expander != null)
			if (expander.isPending() || expander.isRunning())
				expander.cancel();
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null)
			return;

		final String action = intent.getAction();
		if ((getActionPrefix() + "action.LOAD").equals(action)) {
			setStatus(PlaylistStatus.LOADING);
			final String filename = intent.getStringExtra("com.JalraTec.SongsApp.PlaylistManager.extra.FILENAME");
			// One day, 86,400,000 ms, applies only when the intent lacks the extra.
			final long maxAgeMSecs = intent.getLongExtra("com.JalraTec.SongsApp.PlaylistManager.extra.MAX_AGE_MILLISECS", 1000 * 60 * 60 * 24);
			if (filename == null || "".equals(filename)) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
				return;
			}
			final Playlist playlist = loadPlaylist(filename, maxAgeMSecs);
			// Any cancel signal wins over a loaded playlist and turns the result into
			// CANCELLED_LOADING.
			if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(filename, null);
			} else {
				if (playlist != null) {
					if (playlist != null) {
						Intent broadcast = new Intent();
						broadcast.setAction(getActionPrefix() + "broadcast." + "PLAYLIST_LOADED");
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						// The shared playlist is replaced before the broadcast, so receivers that
						// call getCurrentPlaylist see the new one.
						currentPlaylist = playlist;
						broadcast.putExtra("com.JalraTec.SongsApp.PlaylistManager.extra.FILENAME", filename);
						broadcast.putExtra("com.JalraTec.SongsApp.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
						broadcastManager.sendBroadcast(broadcast);
					}
				} else {
					Intent broadcast = new Intent();
					broadcast.setAction(getActionPrefix() + "broadcast." + "PLAYLIST_NOT_LOADED");
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					// The status gives the reason: NOT_FOUND, STALE or ERROR_LOADING.
					broadcast.putExtra("com.JalraTec.SongsApp.PlaylistManager.extra.STATUS", status.name());
					broadcast.putExtra("com.JalraTec.SongsApp.PlaylistManager.extra.FILENAME", filename);
					broadcastManager.sendBroadcast(broadcast);
				}
			}
		} else if ((getActionPrefix() + "action.SAVE").equals(action)) {
			setStatus(PlaylistStatus.SAVING);
			String filename = intent.getStringExtra("com.JalraTec.SongsApp.PlaylistManager.extra.FILENAME");
			// Saves whatever is current at the time of handling; with none, savePlaylist reports
			// ERROR_SAVING.
			final Playlist playlist = currentPlaylist;
			savePlaylist(playlist, filename);

		} else if ((getActionPrefix() + "action.EXPAND").equals(action)) {
			setStatus(PlaylistStatus.EXPANDING);
			final Playlist playlist = currentPlaylist;
			if (playlist != null) {
				final String playlistId = playlist.id;
				// The four IDs must name string arrays; the arrays are passed to addTracks in this
				// order.
				int filesResId = intent.getIntExtra("com.JalraTec.SongsApp.PlaylistManager.extra.FILES_RES_ID", 0);
				int titlesResId = intent.getIntExtra("com.JalraTec.SongsApp.PlaylistManager.extra.TITLES_RES_ID", 0);
				int descriptionsResId = intent.getIntExtra("com.JalraTec.SongsApp.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
				int trackTypesResId = intent.getIntExtra("com.JalraTec.SongsApp.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
				final String filename = intent.getStringExtra("com.JalraTec.SongsApp.PlaylistManager.extra.FILENAME");
				// A null filename passes this test, and the later save then reports ERROR_SAVING.
				final boolean save = (!"".equals(filename)) && intent.getBooleanExtra("com.JalraTec.SongsApp.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
				Playlist expandedPlaylist = null;

				// A cancel that arrived before this point ends the request without building
				// anything.
				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlist.id);
					return;
				} else if (playlist != null) {
					Resources res = getResources();
					if (res != null) {
						expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
						if (expander != null) {
							String[] files = res.getStringArray(filesResId);
							String[] titles = res.getStringArray(titlesResId);
							String[] descriptions = res.getStringArray(descriptionsResId);
							String[] trackTypes = res.getStringArray(trackTypesResId);
							expander.artist = playlist.artist;
							expander.album = playlist.album;
							expander.imageUrl = playlist.imageUrl;
							expander.description = playlist.description;
							expander.path = playlist.folder;
							expander.loadMode = playlist.loadMode;
							// The expander takes its metadata from the current playlist, and build
							// produces a new playlist that replaces it below.
							expandedPlaylist = expander.addTracks(files, titles, descriptions, trackTypes).build();
						}
					}
				}
				// Checked after build, since a cancel can arrive while tracks are added.
				if (expander != null && expander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
				} else if (expandedPlaylist != null) {
					setStatus(PlaylistStatus.EXPANDED);
					// AudioService is told before the broadcast goes out.
					AudioService.onPlaylistExpanded(expandedPlaylist);
					if (expandedPlaylist != null) {
						Intent broadcast = new Intent();
						broadcast.setAction(getActionPrefix() + "broadcast." + "PLAYLIST_EXPANDED");
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						currentPlaylist = expandedPlaylist;
						broadcast.putExtra("com.JalraTec.SongsApp.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
						broadcastManager.sendBroadcast(broadcast);
					}
					// The save runs after the EXPANDED broadcast, so the status moves on to SAVING
					// and then SAVED or ERROR_SAVING.
					if (save)
						savePlaylist(expandedPlaylist, filename);
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
				}
			} else {
				// With no current playlist there is nothing to expand, so the error carries
				// neither filename nor id.
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
			}

		} else if ((getActionPrefix() + "action.CANCEL").equals(action)) {
			// Handled in onStartCommand so this service will be stopped
			// immediately.
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Runs on the main thread before the intent is queued, so a CANCEL reaches the work
		// already running. stopSelf leads to onDestroy, and the flag stays set for the rest of
		// this instance.
		if (intent != null) {
			final String action = intent.getAction();
			if ((getActionPrefix() + "action.CANCEL").equals(action)) {
				cancelled = true;
				if (loader != null)
					loader.cancelAction = Playlist.PlaylistStorage.CancelAction.CANCEL;
				if (expander != null)
					expander.cancel();
				stopSelf(); // We cancel the operation by killing the service
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * commit writes synchronously, so a getStatus call right after sees the new value.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		SharedPreferences prefs = getSharedPreferences("com.JalraTec.SongsApp.Audio527595.PlaylistManager", Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor prefsEditor = prefs.edit();
			if (prefsEditor != null) {
				prefsEditor.putString("STATUS", status.name());
				prefsEditor.commit();
			}
		}
	}

	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(getActionPrefix() + "broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// The current status name carries the reason, and the filename and id are added only when
		// known.
		intent.putExtra("com.JalraTec.SongsApp.PlaylistManager.extra.STATUS", status.name());
		if (filename != null)
			intent.putExtra("com.JalraTec.SongsApp.PlaylistManager.extra.FILENAME", filename);
		if (playlistId != null)
			intent.putExtra("com.JalraTec.SongsApp.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		broadcastManager.sendBroadcast(intent);
	}
}
