/*
 * Shows a playlist in a RecyclerView and drives playback through a bound AudioService, while a
 * bound AudioCacheService tracks downloads and cached files. The playlist is either built here
 * from resource arrays or loaded and expanded by a playlist manager service, which hands the
 * result back through a static slot plus a local broadcast. Play, pause, stop and skip go out as
 * intents started on the service class, and the UI follows the player through local broadcasts
 * caught by AudioServiceReceiver. Binding and receiver registration happen in onStart and are
 * undone in onStop, so the service references can be null at almost any point and most methods
 * check them first. Shuffle and repeat modes live in a named preferences file, the scroll row and
 * playback state in the activity preferences, and dialog and refresh state in the saved instance
 * bundle.
 */
package com.JalraTec.SongsApp;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * Activity that shows the audio track list and the player controls.
 */
public class Audio527714
		extends AndromoActivity
		implements View.OnClickListener, TrackListAdapter.ItemClickListener, TrackListAdapter.ItemContextMenuListener
{
	private static boolean sFirstRun = true;
	/**
	 * Static, so one helper serves every instance of this screen; isParentReachable is its only
	 * user here.
	 */
	private static AndromoActivity.ActivityHelper activityHelper =
			new AndromoActivity.ActivityHelper();

	// Constants
	private static final String EVENT_PREFIX = "Audio".toLowerCase() + "_event";  // "audio_event"

	// Request code used for permission check
	private static final int PERMISSION_REQUEST_WRITE_EXTERNAL_STORAGE_RINGTONE = 1;
	/**
	 * Each code is also stored in pendingPermissionRequest. onContextItemSelected passes the menu
	 * group ids 1, 2 and 3 to setRingtoneWithWriteSettings, and those values equal these codes, so
	 * onActivityResult can replay them through setAudioWithPermission unchanged.
	 */
	private static final int PERMISSION_REQUEST_WRITE_EXTERNAL_STORAGE_NOTIFICATION = 2;
	private static final int PERMISSION_REQUEST_WRITE_EXTERNAL_STORAGE_ALARM = 3;

	/**
	 * Request code for the system write-settings screen; it differs from the permission codes 1 to
	 * 3, so onActivityResult can pick out this result and pass others to the super class.
	 */
	private static final int REQUEST_WRITE_SETTINGS = 50;

	// Dialog IDs
	private static final int DIALOG_TRACK_INFO = 2;
	/**
	 * Id of the progress dialog; showing it makes onPrepareDialog start the metadata load for
	 * pendingTrackItem, and showTrackInfo removes it before showing DIALOG_TRACK_INFO.
	 */
	private static final int DIALOG_WAITING_FOR_HTML_MESSAGE = 3;

	/**
	 * Bundle keys written in onSaveInstanceState and read back in onCreate; a key changed on only
	 * one side silently drops that value after the screen is recreated.
	 */
	private static final String KEY_SHOWING_TRACK_INFO = "ShowingTrackInfo";
	private static final String KEY_LAST_BAD_HTML = "LastBad7Html";
	private static final String KEY_GETTING_TRACK_INFO = "GettingTrackInfo";
	private static final String KEY_TRACK_INFO_TITLE = "TrackInfoTitle";
	private static final String KEY_TRACK_INFO_ALBUM = "TrackInfoAlbum";
	private static final String KEY_TRACK_INFO_ARTIST = "TrackInfoArtist";
	private static final String KEY_TRACK_INFO_YEAR = "TrackInfoYear";
	private static final String KEY_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
	private static final String KEY_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
	private static final String KEY_TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
	private static final String KEY_START_PROGRESS_ON_ACTION_READY = "StartProgressWhenActionReady";
	private static final String KEY_NEED_REFRESH_ACTION = "NeedRefreshAction";
	private static final String KEY_PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";
	private static final String KEY_STATUS_TEXT = "StatusText";

	// Preference keys for the playlist modes
	private static final String PLAYLIST_REPEAT_MODE = "REPEAT_MODE";
	/**
	 * Both preferences hold an enum constant name written with name() and read back with valueOf,
	 * so a stored string must match a RepeatMode or ShuffleMode constant exactly.
	 */
	private static final String PLAYLIST_MODE = "PLAYLIST_MODE";

	/**
	 * PLAYLIST_FILENAME goes to the playlist manager for load, save and expand requests;
	 * CACHE_FILENAME is the index file the cache service selects once it connects.
	 */
	private static final String PLAYLIST_FILENAME = "Audio527714_playlist.json";
	private static final String CACHE_FILENAME = "audio_cache.dat";

	/**
	 * Action and extra strings for the audio service: the EXTRA values ride on play intents, and
	 * the BROADCAST values form the filter registered in onStart, so they must match the strings
	 * the sender uses.
	 */
	private static final String EXTRA_TRACK_INDEX = "com.JalraTec.SongsApp.extra.TRACK_INDEX";
	private static final String EXTRA_PLAYER_TYPE = "com.JalraTec.SongsApp.extra.PLAYER_TYPE";
	private static final String BROADCAST_TRACK_CHANGED = "com.JalraTec.SongsApp.broadcast.TRACK_CHANGED";
	private static final String BROADCAST_POSITION_CHANGED = "com.JalraTec.SongsApp.broadcast.POSITION_CHANGED";
	private static final String BROADCAST_ERROR = "com.JalraTec.SongsApp.broadcast.ERROR";
	private static final String EXTRA_STATE = "com.JalraTec.SongsApp.extra.STATE";
	private static final String BROADCAST_STATE_CHANGED = "com.JalraTec.SongsApp.broadcast.STATE_CHANGED";
	private static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = "com.JalraTec.SongsApp.broadcast.NOW_PLAYING_TEXT_CHANGED";
	private static final String EXTRA_NOW_PLAYING_TEXT = "com.JalraTec.SongsApp.extra.NOW_PLAYING_TEXT";

	/**
	 * A value of -1 means not yet resolved; onCreate replaces it with the accent color, whose name
	 * becomes the fallback share text when no track label is available.
	 */
	int defaultColor = -1;		// Resolved in onCreate when still -1

	// Pending permission request details -- used while asking user for permission to write files to
	// shared storage using the Set As Ringtone functions.
	private int pendingPermissionRequest = -1;
	private int pendingTrackIndex = -1;

	// Other data
	private PlayerType playerType = PlayerType.STREAM;
	/**
	 * Reused by showToast, so rapid shuffle or repeat toggles replace the shown text instead of
	 * queueing one toast per tap.
	 */
	private Toast toast = null;

	/**
	 * Background color from onToolbarSwatchReady, painted on the music controls view.
	 */
	private int toolbarColor;				// Toolbar color
	/**
	 * applyToolbarTheme overwrites both colors once the toolbar theme resolves; if it does not,
	 * activeColor keeps this initial value and inactiveColor copies it.
	 */
	private int activeColor = -536870913;
	private int inactiveColor = -536870913;
	/**
	 * Last text given to setTrackTitle, kept even when the title view is missing. It is saved in
	 * the bundle, and comparing it with the no_track string tells the receiver and
	 * updatePlayerControls whether a real title is showing.
	 */
	private String statusText;
	/**
	 * serviceBound turns true only in onServiceConnected; bindRequested marks that bindService was
	 * called, so onStart does not bind twice while the connection is pending and onStop unbinds
	 * even before the connection arrives.
	 */
	private boolean serviceBound = false;
	private boolean bindRequested = false;
	/**
	 * Set from the binder in onServiceConnected and cleared in onDestroy; it is null before
	 * connection and after destroy, so every use checks it.
	 */
	private AudioService audioService;
	private AudioServiceReceiver audioServiceReceiver;
	/**
	 * Holds the return value of bindService in onStart and is set again when the connection
	 * arrives; onStop unbinds when it is true.
	 */
	private boolean cacheBound;
	private AudioCacheService cacheService;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	/**
	 * Local broadcasts stay inside the app process; all three receivers are registered with this
	 * manager in onStart and unregistered in onStop.
	 */
	private LocalBroadcastManager broadcastManager;
	/**
	 * These flags gate both the context menu entries and the matching handlers in
	 * onContextItemSelected.
	 */
	private boolean ringtoneEnabled = true;
	private boolean notificationEnabled = true;
	private boolean alarmEnabled = true;
	private boolean shareEnabled = true;
	private boolean shareMenuVisible = true;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	private Playlist playlist;
	private CacheQuery cacheQuery;
	/**
	 * Visibility phase for the blinking current time; the blinker runnable flips it on each run.
	 */
	private boolean blinkState = false;
	/**
	 * Created with the activity, so posted runnables run on the main thread; metadata results that
	 * may arrive from a background task go through it before touching views.
	 */
	private final Handler uiHandler = new Handler();

	/**
	 * Track index from the launching intent's AutoPlayTrack extra, -1 for none. It is consumed by
	 * whichever of onServiceConnected or refreshPlaylistView runs once both the service and the
	 * playlist exist, then reset to -1 so the track plays once.
	 */
	private int autoPlayTrack = -1;							// Track number to play automatically
	/**
	 * When set, playback starts at track 0 once service and playlist are ready; onCreate resets it
	 * to false.
	 */
	private boolean autoPlayPending;
	private boolean retainingConfig;
	/**
	 * needRefresh keeps the refresh item in the options menu and is true for expandable lists;
	 * playlistExpandable says the list comes from the playlist manager service instead of being
	 * built here; refreshing records an animation request made before the menu item existed.
	 */
	private boolean needRefresh;
	private boolean playlistExpandable;
	private boolean refreshing;
	/**
	 * Refresh item from the options menu, or null when the menu is not created yet or the item was
	 * removed; the refresh animation is attached to it.
	 */
	private MenuItem refreshMenuItem;

	/**
	 * Display rotation captured in onCreate.
	 */
	private int rotation = -1;

	/**
	 * Cache sync task started when the cache service connects and cancelled in onStop.
	 */
	private CacheSyncTask syncTask;

	// Views of the player controls
	private SeekBar seekBar;
	/**
	 * Views are found lazily by their setters; onStop and playTrack null trackTitleView so the
	 * next setTrackTitle looks it up again, and updatePlayerControls treats a null title view as a
	 * title that needs rewriting.
	 */
	private TextView currentTimeView;						// Current time view
	private TextView totalTimeView;							// Total time view
	private TextView trackTitleView;						// Track title view
	private ImageButton playButton;
	private ImageButton pauseButton;

	// Track info
	boolean showingTrackInfo;
	/**
	 * Inflated once in onCreateDialog; onPrepareDialog fills it and onSaveInstanceState reads its
	 * scroll position.
	 */
	private View trackInfoView;
	/**
	 * Scroll offset of the track info dialog, restored from the bundle and reapplied after the
	 * description is set.
	 */
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;

	// Metadata retrieval
	AudioItem pendingTrackItem;
	/**
	 * Background task loading track info for the progress dialog; cancelled when that dialog is
	 * cancelled or the activity is destroyed, and cleared by showTrackInfo.
	 */
	MetadataLoader metadataTask;
	/**
	 * Compared with a live stream's source by isNewBadHtml; when they are equal, track info is
	 * shown without starting a fetch. It is saved to and restored from the bundle.
	 */
	volatile String lastBadHtml;

	/**
	 * Connection to the audio service. Once connected it reconciles the two playlists, runs a
	 * pending auto-play and refreshes the controls and indicators; a disconnect only clears
	 * serviceBound.
	 */
	private ServiceConnection audioConnection = new ServiceConnection()
	{
		/**
		 * Invoked when the audio service is connected.
		 * @param componentName Name of the service component that was connected to
		 * @param iBinder Binder to the service
		 */
		@Override
		public final void onServiceConnected(ComponentName componentName, IBinder iBinder)
		{
			// The binder carries a reference to the service object; get() may return null, which
			// the checks below allow for.
			audioService = (AudioService) ((ServiceBinder) iBinder).serviceReference.get();
			serviceBound = true;

			// Update the UI
			updatePlayerControls();

			// Check if paused
			if (audioService != null && isPlayingPlaylist()
					&& audioService.getState() == AudioService.PlaybackState.Paused)
			{
				// Resumes the blinking time display for a list that was already paused before this
				// screen connected.
				startBlink();
			}

			if (playlist != null && audioService != null)
			{
				// Check if audio service currently playing this list
				Playlist servicePlaylist = audioService.getPlaylist();
				// A service holding a non-empty playlist keeps it; if it is this list, the
				// service's object replaces the local one so both share one current index. An
				// empty or missing service playlist is replaced by this one.
				if (servicePlaylist != null && servicePlaylist.size() != 0)
				{
					// Keep service playlist data in sync
					if (playlist.isSamePlaylist(servicePlaylist))
					{
						playlist = servicePlaylist;
						// Clears any saved resume point so the next play starts at the track's
						// beginning instead of a position carried over from earlier playback.
						audioService.resumePosition = 0;
						audioService.setResumeEnabled(false);

						TrackListAdapter adapter = (TrackListAdapter) recyclerView.getAdapter();
						if (adapter != null)
						{
							adapter.setPlaylist(servicePlaylist);
						}
					}
				}
				else
				{
					// Set the current playlist on the service so the next audio action will play this one
					audioService.setPlaylist(playlist);
					// Same resume reset as above, for the playlist just handed to the service.
					audioService.resumePosition = 0;
					audioService.setResumeEnabled(false);
				}

				// Check for auto-play
				if (autoPlayTrack >= 0)
				{
					// An explicit track from the intent wins over the pending start at track 0;
					// both are cleared so the request runs once. If the playlist is still loading,
					// they stay set and refreshPlaylistView handles them after the load.
					playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					autoPlayPending = false;
				}
				else if (autoPlayPending)
				{
					playTrack(0);
					autoPlayPending = false;
				}
			}

			// Update the icons
			updateIndicators();
		}

		/**
		 * Invoked when the audio service is disconnected.
		 * @param componentName Name of the service component that was disconnected
		 */
		@Override
		public final void onServiceDisconnected(ComponentName componentName)
		{
			serviceBound = false;
		}
	};

	/**
	 * Connection to the cache service; on connect it selects and loads the cache index and starts
	 * a sync task, on disconnect it drops the flag and the query.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection()
	{
		/**
		 * Invoked when the cache service is connected.
		 * @param componentName Name of the service component that was connected to
		 * @param iBinder Binder to the service
		 */
		@Override
		public final void onServiceConnected(ComponentName componentName, IBinder iBinder)
		{
			cacheService = (AudioCacheService) ((ServiceBinder) iBinder).serviceReference.get();
			cacheBound = true;

			// Select the cache index files
			cacheService.selectFile(CACHE_FILENAME);
			// The index is selected and a load requested before the sync task starts, so the task
			// reads entries from this index.
			cacheService.requestLoad("Audio527714_cache.dat");
			// The task reads the owner's playlist and services from a worker thread, so owner must
			// be set before execute.
			syncTask = new CacheSyncTask();
			syncTask.owner = Audio527714.this;
			syncTask.execute();
		}

		/**
		 * Invoked when the cache service is disconnected.
		 * @param componentName Name of the service component that was disconnected
		 */
		@Override
		public final void onServiceDisconnected(ComponentName componentName)
		{
			cacheBound = false;
			// cacheService itself stays set here; only the flag and the query are cleared.
			cacheQuery = null;
		}
	};

	// Makes the current time text blink while paused
	private BlinkController blinker = new BlinkController(new Runnable()
	{
		@Override
		public final void run()
		{
			// Body of the blinker. Each run flips the current time view between visible and
			// invisible; a null view makes it do nothing. startBlink, resetBlink and onStop start
			// and stop the blinker.
			if (currentTimeView != null)
			{
				if (blinkState == true)
				{
					currentTimeView.setVisibility(View.VISIBLE);
				}
				else
				{
					currentTimeView.setVisibility(View.INVISIBLE);
				}
				blinkState = !blinkState;
			}
		}
	});

	// Updates the seek bar and current time once per second while playing
	private Runnable progressUpdater = new Runnable()
	{
		@Override
		public final void run()
		{
			// Body of the progress updater, which posts itself again one second later on the seek
			// bar while the service is playing. A pause, a stop, a missing service or a seek bar
			// nulled in onStop ends the chain, since no new post is made.
			if (audioService == null)
			{
				return;
			}
			if (seekBar == null)
			{
				// User interface not created
				return;
			}
			int currentPosition = audioService.getPosition();
			// A position of -1 means the service has none; the bar still receives it, which the
			// SeekBar clamps to 0, and the text shows 0:00.
			if (currentPosition != -1)
			{
				seekBar.setProgress(currentPosition);
				setCurrentTimeText(TimeFormatter.format(currentPosition));
			}
			else
			{
				seekBar.setProgress(currentPosition);
				setCurrentTimeText("0:00");
			}
			if (audioService.isPlaying() == true)
			{
				seekBar.postDelayed(Audio527714.this.progressUpdater, 1000L);
			}
		}
	};

	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}

	/**
	 * Create a string identifying the track.
	 */
	private String formatTrackLabel(AudioItem trackItem)
	{
		// Builds the share text for one item. With a title, the non-empty album, artist and year
		// are appended in that order inside parentheses: title Song with artist Band and year 1999
		// gives Song (Band, 1999). A shareable item then gets a space and its source appended.
		// Without a title the source alone is used. The label is passed into the listening_to
		// string, even for a null item.
		String label = "";
		if (trackItem != null)
		{
			String title = trackItem.title;
			if ((title != null) && (title.length() > 0))
			{
				String formattedTitle = "";
				String album = trackItem.album;
				String artist = trackItem.artist;
				String publisher = trackItem.year;
				boolean hasAlbum = (album != null && album.length() > 0);
				boolean hasArtist = (artist != null && artist.length() > 0);
				boolean hasPublisher = (publisher != null && publisher.length() > 0);
				// Only fields with text are joined, so no empty parts or stray commas appear; with
				// none of them the bare title is used.
				if (hasAlbum || hasArtist || hasPublisher)
				{
					formattedTitle = title + " (";
					if (hasAlbum)
					{
						formattedTitle += album;
						if (hasArtist)
						{
							formattedTitle += ", " + artist;
						}
						if (hasPublisher)
						{
							formattedTitle += ", " + publisher;
						}
					}
					else if (hasArtist)
					{
						formattedTitle += artist;
						if (hasPublisher)
						{
							formattedTitle += ", " + publisher;
						}
					}
					else if (hasPublisher)
					{
						formattedTitle += publisher;
					}
					formattedTitle += ")";
				}
				else
				{
					formattedTitle = title;
				}
				if (trackItem.isShareable() == true)
				{
					String uri = trackItem.source;
					if (formattedTitle.length() > 0)
					{
						formattedTitle += " ";
					}
					formattedTitle += uri;
				}
				label = formattedTitle;
			}
			else
			{
				String formattedTitle = "";
				String uri = trackItem.source;
				if (uri != null && uri.length() > 0)
				{
					formattedTitle = trackItem.source;
				}
				label = formattedTitle;
			}
		}
		return getString(R.string.listening_to, label);
	}

	/**
	 * Sets a ringtone, notification or alarm sound once write-external-storage permission is held.
	 * Without it, a rationale dialog or a direct permission request follows and
	 * onRequestPermissionsResult finishes the work; with it the item is set at once. requestCode
	 * must be one of the three PERMISSION_REQUEST codes, as any other value does nothing on the
	 * granted path.
	 */
	private void setAudioWithPermission(int requestCode, int itemIndex)
	{
		// Stored first because the dialog listeners and the permission result callback read these
		// fields, not the parameters.
		pendingPermissionRequest = requestCode;
		pendingTrackIndex = itemIndex;
		if (ContextCompat
				.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
				!= PackageManager.PERMISSION_GRANTED)
		{
			// If we need to show a rationale, ask user whether to grant permission
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE))
			{
				// One listener handles both buttons, since showConfirmDialog attaches it to each;
				// the button id decides between requesting permission and dropping the pending
				// request.
				DialogInterface.OnClickListener positiveListener =
						new DialogInterface.OnClickListener()
						{
							@Override
							public final void onClick (DialogInterface dialog, int button)
							{
								switch (button)
								{
									case DialogInterface.BUTTON_POSITIVE:
										// The stored request code is sent, so the result returns
										// to the matching case in onRequestPermissionsResult.
										ActivityCompat.requestPermissions(
												Audio527714.this,
												new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
												pendingPermissionRequest);
										break;
									case DialogInterface.BUTTON_NEGATIVE:
									default:
										// User clicked No or somehow we got some other button
										pendingPermissionRequest = -1;
										pendingTrackIndex = -1;
										break;
								}
							}
						};

				// Cancel the pending request if user clicks outside dialog
				DialogInterface.OnCancelListener cancelListener =
						new DialogInterface.OnCancelListener()
						{
							// Dismissing the dialog by back or an outside tap cancels the pending
							// request the same way as the negative button.
							@Override
							public final void onCancel (DialogInterface dialog)
							{
								pendingPermissionRequest = -1;
								pendingTrackIndex = -1;
							}
						};

				// Show a dialog to get user input.
				showConfirmDialog(getString(R.string.file_save_permission_request),
						positiveListener, cancelListener);
			}
			else
			{
				ActivityCompat.requestPermissions(this,
						new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, requestCode);
			}
		}
		else	// PERMISSION_GRANTED: perform the original function
		{
			switch (requestCode)
			{
				case PERMISSION_REQUEST_WRITE_EXTERNAL_STORAGE_RINGTONE:
					setRingtoneFromItem(itemIndex, RingtoneManager.TYPE_RINGTONE);
					break;
				case PERMISSION_REQUEST_WRITE_EXTERNAL_STORAGE_NOTIFICATION:
					setRingtoneFromItem(itemIndex, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case PERMISSION_REQUEST_WRITE_EXTERNAL_STORAGE_ALARM:
					setRingtoneFromItem(itemIndex, RingtoneManager.TYPE_ALARM);
					break;
			}
			// The request has been carried out here, so nothing stays pending.
			pendingPermissionRequest = -1;
			pendingTrackIndex = -1;
		}
	}

	private static String getEventPrefix()
	{
		return EVENT_PREFIX;
	}

	/**
	 * Maps a RingtoneManager type to its display string for error toasts; any other type throws
	 * IllegalArgumentException, and setRingtoneFromItem only passes the three types listed.
	 */
	private String getRingtoneTypeName(int type)
	{
		String name;
		switch (type)
		{
			case RingtoneManager.TYPE_RINGTONE:
				name = getString(R.string.ringtone);
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				name = getString(R.string.notification_sound);
				break;
			case RingtoneManager.TYPE_ALARM:
				name = getString(R.string.alarm_sound);
				break;
			default:
				throw new IllegalArgumentException("Invalid type: " + type);
		}
		return name;
	}

	/**
	 * Asks the playlist manager service to load the saved playlist file, allowing a saved copy up
	 * to maxAge milliseconds old. The outcome arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED
	 * broadcast; the latter makes PlaylistManagerReceiver expand the list from resources.
	 */
	private void loadPlaylist(long maxAge)
	{
		// Start the load process.
		Intent intent = new Intent("com.JalraTec.SongsApp.Audio527714.PlaylistManager.action.LOAD",
				null, this, Audio527714_PlaylistManager.class);
		intent.putExtra("com.JalraTec.SongsApp.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
		intent.putExtra("com.JalraTec.SongsApp.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
		startService(intent);
	}

	/**
	 * Refresh the playlist view.  Assume the playlist object is already loaded and/or modified.
	 */
	private void refreshPlaylistView()
	{
		// Called after the playlist field changes: it creates the adapter on first use and
		// otherwise swaps the list in, restores the saved scroll row, then runs any pending
		// auto-play. Without a recycler view nothing happens, auto-play included.
		if (recyclerView == null)
		{
			return;
		}

		// Create/set the adapter
		if (recyclerView.getAdapter() == null)
		{
			// The activity serves as context, click listener and context menu listener for the
			// adapter.
			recyclerView.setAdapter(new TrackListAdapter(this, this, this, playlist,
					R.layout.audio_list_row_audio527714));
		}
		else
		{
			TrackListAdapter adapter = (TrackListAdapter) recyclerView.getAdapter();
			if (adapter != null)
			{
				adapter.setPlaylist(playlist);
			}
		}

		// Force scroll position
		SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
		if (prefs != null)
		{
			// Row stored by savePlaybackState, 0 when none is saved.
			int listIndex = prefs.getInt("listIndex", 0);
			if (layoutManager != null)
			{
				layoutManager.scrollToPosition(listIndex);
			}
		}

		// Check for auto-play
		if (playlist != null && audioService != null)
		{
			if (autoPlayTrack >= 0)
			{
				// Check if currently playing this playlist
				boolean playingThisList = playlist.isSamePlaylist(audioService.getPlaylist());
				// Auto-play starts only when the service is stopped, or paused on another list, so
				// playback of this list that is already under way is not restarted.
				if (audioService.isStopped()
						|| (audioService.isPaused() && !playingThisList))
				{
					playTrack(autoPlayTrack);
				}
				// Cleared even when no play was started, so a later refresh does not try again.
				autoPlayTrack = -1;
			}
			else
			{
				// With no auto-play request the method returns here and autoPlayPending is left
				// unchanged.
				if (!autoPlayPending)
				{
					return;
				}
				// Check if currently playing this playlist
				boolean playingThisList = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped()
						|| (audioService.isPaused() && !playingThisList))
				{
					playTrack(0);
				}
			}
			autoPlayPending = false;
		}
	}

	/**
	 * Save the playlist through the playlist manager service.
	 */
	private void savePlaylist()
	{
		// Asks the playlist manager service to write the current playlist to PLAYLIST_FILENAME;
		// the result comes back as a PLAYLIST_SAVED broadcast.
		Intent intent = new Intent("com.JalraTec.SongsApp.Audio527714.PlaylistManager.action.SAVE",
				null, this, Audio527714_PlaylistManager.class);
		intent.putExtra("com.JalraTec.SongsApp.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
		// The playlist is handed over through the manager's static slot before the service starts,
		// because the intent carries only the file name.
		Audio527714_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "Audio";
	}

	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Audio527714_activity_title);
	}

	@Override
	protected void setContentView()
	{
		setContentView(R.layout.audio_main);
	}

	/**
	 * Builds the screen: inflates the controls, wires the buttons, sets up the list, restores
	 * saved state, reads the auto-play extra, then loads, builds or waits for the playlist.
	 * Binding to the services happens later, in onStart.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		// Do standard onCreate stuff, including theme setup
		super.onCreate(savedInstanceState);
		// Needed before onStart registers the receivers with it.
		broadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Audio527714_activity_title);

		// If the controls view is stubbed, inflate it
		ViewStub viewStub = (ViewStub) findViewById(R.id.music_controls);
		if (viewStub != null)
		{
			viewStub.setLayoutResource(R.layout.music_controls);
			// With NO_ID the inflated layout keeps its own root id, which onToolbarSwatchReady
			// looks up as R.id.music_controls.
			viewStub.setInflatedId(View.NO_ID);
			final View stubInflateView = viewStub.inflate();
			if (stubInflateView == null)
			{
				viewStub.setVisibility(View.GONE);
			}
		}

		// Get the Play/Pause and other control buttons and attach listeners
		if (playButton == null)
		{
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null)
		{
			playButton.setOnClickListener(this);
		}
		if (pauseButton == null)
		{
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null)
		{
			pauseButton.setOnClickListener(this);
		}
		ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
		if (prevButton != null)
		{
			prevButton.setOnClickListener(this);
		}
		ImageButton nextButton = (ImageButton) findViewById(R.id.next);
		if (nextButton != null)
		{
			nextButton.setOnClickListener(this);
		}
		ImageButton shuffleIcon = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (shuffleIcon != null)
		{
			shuffleIcon.setOnClickListener(this);
		}
		ImageButton repeatIcon = (ImageButton) findViewById(R.id.indicator_repeat);
		if (repeatIcon != null)
		{
			repeatIcon.setOnClickListener(this);
		}

		// Set up the recycler view
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		// The list view is expected in the layout; it is used without a null check here and in
		// several later methods.
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		// Default color used when sharing without an active player/item
		if (defaultColor == -1)
		{
			// Resolved only once per instance, while the field still holds -1.
			defaultColor = ColorUtils.accentColor(this);
		}

		boolean resettingActivity = false;

		// Restore the saved state
		if (savedInstanceState != null)
		{
			// Restores the info dialog fields, the refresh flags and the title that
			// onSaveInstanceState wrote.
			showingTrackInfo = savedInstanceState.getBoolean(KEY_SHOWING_TRACK_INFO);
			lastBadHtml = savedInstanceState.getString(KEY_LAST_BAD_HTML);
			pendingTrackItem = savedInstanceState.getParcelable(KEY_GETTING_TRACK_INFO);
			// A saved pending item means a track info load was cut off by recreation; the playlist
			// is then loaded with an age limit of 0 below.
			if (pendingTrackItem != null)
			{
				resettingActivity = true;
			}
			trackInfoTitle = savedInstanceState.getString(KEY_TRACK_INFO_TITLE);
			trackInfoAlbum = savedInstanceState.getString(KEY_TRACK_INFO_ALBUM);
			trackInfoArtist = savedInstanceState.getString(KEY_TRACK_INFO_ARTIST);
			trackInfoYear = savedInstanceState.getString(KEY_TRACK_INFO_YEAR);
			trackInfoShoutcast = savedInstanceState.getString(KEY_TRACK_INFO_SHOUTCAST);
			trackInfoDescription = savedInstanceState.getString(KEY_TRACK_INFO_DESCRIPTION);
			trackInfoScrollY = savedInstanceState.getInt(KEY_TRACK_INFO_SCROLL_Y, 0);

			// Set status text
			statusText = savedInstanceState.getString(KEY_STATUS_TEXT);
			if (statusText != null)
			{
				setTrackTitle(statusText);
			}
			refreshing = savedInstanceState.getBoolean(KEY_START_PROGRESS_ON_ACTION_READY);
			needRefresh = savedInstanceState.getBoolean(KEY_NEED_REFRESH_ACTION);
			playlistExpandable = savedInstanceState.getBoolean(KEY_PLAYLIST_IS_EXPANDABLE);
		}

		// Check for auto-play; a recreated screen has used the intent's track request already.
		Intent intent = getIntent();
		if (intent != null && savedInstanceState == null)
		{
			// -1 when the extra is missing, so no track auto-plays.
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}
		autoPlayPending = false;

		// Set up the playlist
		if (!Audio527714_PlaylistManager.isLoading(this))
		{
			// Three cases: the manager is idle and the list is expandable, so it is loaded in the
			// background; the list is not expandable, so it is built here from the resource
			// arrays; or a load is already running, so only the flags are set and a running expand
			// shows the refresh animation.
			playlistExpandable = Playlist.isExpandable
					(this, R.array.Audio527714_track_types, R.array.Audio527714_track_files);
			if (playlistExpandable)
			{
				// Asynchronously load the saved playlist
				needRefresh = true;
				// 86400000 ms is 24 h × 60 min × 60 s × 1000 ms.
				long maxAge = 86400000;		// One day in milliseconds
				// A restored info dialog or an interrupted info load passes 0 as the age limit.
				if (showingTrackInfo || resettingActivity)
				{
					maxAge = 0;
				}
				loadPlaylist(maxAge);
			}
			else
			{
				// The playlist is not loadable/expandable.  Synchronously build it now.
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				// The same folder string is used in expandPlaylist and as the asset folder
				// fallback in onPrepareDialog; the three must stay equal.
				expander.path = "Audio527714/playlist_968141_739462_527714";
				expander = expander.addTracks(this, R.array.Audio527714_track_files, R.array.Audio527714_track_titles,
						R.array.Audio527714_track_descriptions, R.array.Audio527714_track_types);
				expander.loadMode = Playlist.LoadMode.AUTOMATIC;
				expander.shuffleMode = getShuffleMode();
				expander.repeatMode = getRepeatMode();
				// The class name serves as the playlist id, here and in expandPlaylist.
				expander.id = getClass().getName();
				// The built list goes straight to the view; with no service connected yet,
				// auto-play waits for onServiceConnected.
				playlist = expander.build();
				refreshPlaylistView();
			}
		}
		else
		{
			// Loading the playlist is already in progress.
			if (savedInstanceState == null)
			{
				// Check if list is loadable/expandable
				needRefresh = playlistExpandable = Playlist.isExpandable
						(this, R.array.Audio527714_track_types, R.array.Audio527714_track_files);
			}

			// Refresh is already in progress.
			if (Audio527714_PlaylistManager.isExpanding(this))
			{
				// The refresh item may not exist yet; startRefreshAnimation then defers the
				// animation to onCreateOptionsMenu.
				startRefreshAnimation();
			}
		}

		// Set the volume control stream so that volume buttons adjust the music volume
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdHelper.load(this, contentAdLayout);

		Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null)
		{
			// Rotation of the default display when the screen was created.
			rotation = display.getRotation();
		}

		// Apply the theme to toolbar and controls
		applyToolbarTheme(-1);
	}

	@Override
	protected void onToolbarSwatchReady(int color, int themeColor)
	{
		// A color of -1 means no swatch, so the controls keep their background; the theme color is
		// applied in either case.
		if (color != -1)
		{
			toolbarColor = color;
			LinearLayout musicControlsView = (LinearLayout) findViewById(R.id.music_controls);
			if (musicControlsView != null)
			{
				musicControlsView.setBackgroundColor(toolbarColor);
			}
		}

		// A themeColor of -1 makes applyToolbarTheme fall back to the toolbar theme's contrast
		// color.
		applyToolbarTheme(themeColor);
	}

	@Override
	public void onDelayedAdLoad()
	{
		// The ad area is loaded again when the delayed ad load runs.
		super.onDelayedAdLoad();
		LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdHelper.load(this, contentAdLayout);
	}

	/**
	 * Handles the control buttons. Play hands the local list to the service and starts at the
	 * list's current index; prev and next go to the service only when it plays this list,
	 * otherwise they move the local index and redraw the rows. The two indicators toggle shuffle
	 * and cycle repeat.
	 */
	@Override
	public void onClick(View view)
	{
		if (view == null)
		{
			return;
		}
		int id = view.getId();
		if (id == R.id.play)
		{
			if (audioService != null)
			{
				audioService.setPlaylist(playlist);
				audioService.resumePosition = 0;

				Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				// With no playlist the service is asked for index 0.
				int trackIndex = (playlist != null) ?
						playlist.getCurrentIndex() : 0;
				intent.putExtra(EXTRA_TRACK_INDEX, trackIndex);
				intent.putExtra(EXTRA_PLAYER_TYPE, 0);
				startService(intent);

				// Analytics event name and title (no event is sent)
				getEventPrefix();
				getActivityTitleForAnalytics();
			}
		}
		else if (id == R.id.pause)
		{
			if (audioService != null)
			{
				Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
				startService(intent);
			}
		}
		else if (id == R.id.stop)
		{
			if (audioService != null)
			{
				Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(intent);
			}
		}
		else if (id == R.id.prev)
		{
			boolean playingThisList = isPlayingPlaylist();
			// Without this list playing, the step only moves the highlighted row and starts no
			// playback.
			if (playingThisList)
			{
				Intent intent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
				startService(intent);
			}
			else if (playlist != null)
			{
				// Move within the playlist if the service is not playing it
				playlist.previous();
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			}
			else
			{
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
		else if (id == R.id.next)
		{
			boolean playingThisList = isPlayingPlaylist();
			if (playingThisList)
			{
				Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
				startService(intent);
			}
			else if (playlist != null)
			{
				// Move within the playlist if the service is not playing it
				playlist.next(Playlist.TrackAdvance.MANUAL);
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			}
			else
			{
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
		else if (id == R.id.indicator_shuffle)
		{
			// Toggle shuffle mode
			Playlist.ShuffleMode mode = getShuffleMode();
			// Shuffle has two states here; any mode other than SEQUENTIAL switches back to
			// SEQUENTIAL.
			if (mode == Playlist.ShuffleMode.SEQUENTIAL)
			{
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
			}
			else
			{
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
			}
		}
		else if (id == R.id.indicator_repeat)
		{
			// Cycle repeat mode
			Playlist.RepeatMode mode = getRepeatMode();
			// Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a toast for each
			// step.
			switch (mode)
			{
				case OFF:
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
					break;
				case ONE_TRACK:
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
					break;
				case ALL_TRACKS:
					setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
					break;
			}
		}
	}

	/**
	 * Called when an item is clicked in a recycler view.
	 * @param position Position of the item that was clicked (0-based index)
	 */
	@Override
	public final void onItemClick(int position)
	{
		// Negative positions come from rows without a valid adapter position.
		if (position < 0)
		{
			// Invalid ID -- do nothing
			return;
		}

		playTrack(position);

		// Analytics event name and title (no event is sent)
		getEventPrefix();
		getActivityTitleForAnalytics();
	}

	/**
	 * Builds the row menu. Each entry's group id selects the action and its item id holds the row
	 * position, which onContextItemSelected switches on: 1 ringtone, 2 notification, 3 alarm, 4
	 * share, 6 info, 11 download and play, 12 download, 13 cancel download, 15 play, 16 pause, 17
	 * stop, 18 reset progress, 19 delete cached file.
	 */
	@Override
	public final void onCreateItemContextMenu(ContextMenu menu, int position)
	{
		// No playlist or an invalid position leaves the menu empty.
		if ((playlist != null) && (playlist.isValidIndex(position) == true))
		{
			AudioItem item = playlist.getItem(position);
			if (item != null)
			{
				menu.setHeaderTitle(item.title);
				menu.add(6, position, Menu.NONE,
						R.string.audio_context_menu_track_info);
			}
			else
			{
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			// Ringtone menu item
			if (ringtoneEnabled && hasTelephony())
			{
				// The ringtone entry also needs telephony, which setRingtoneFromItem checks again.
				menu.add(1, position, Menu.NONE, R.string.audio_context_menu_ringtone);
			}

			// Notification sound menu item
			if (notificationEnabled)
			{
				menu.add(2, position, Menu.NONE, R.string.audio_context_menu_notification_sound);
			}

			// Alarm sound menu item
			if (alarmEnabled)
			{
				menu.add(3, position, Menu.NONE, R.string.audio_context_menu_alarm_sound);
			}

			if (shareEnabled)
			{
				menu.add(4, position, Menu.NONE, R.string.audio_context_menu_share);
			}

			// The cache and player entries, each only where its handler acts
			if (item != null && item.isDownloadable() && !item.type.isLiveStream())
			{
				// Download entries apply only to downloadable items that are not live streams; the
				// cancel and delete entries also need a connected cache service to read the item
				// state.
				menu.add(11, position, Menu.NONE, R.string.audio_context_menu_download_and_play);
				menu.add(12, position, Menu.NONE, R.string.audio_context_menu_download);
				if (cacheService != null)
				{
					CacheItem.CacheState state = cacheService.getItem(item.source).state;
					if (state == CacheItem.CacheState.QUEUED || state == CacheItem.CacheState.DOWNLOADING)
					{
						menu.add(13, position, Menu.NONE, R.string.audio_context_menu_cancel_download);
					}
					if (cacheService.isCached(item.source))
					{
						menu.add(19, position, Menu.NONE, R.string.audio_context_menu_delete_cached_file);
					}
				}
			}
			if (audioService != null)
			{
				// Pause and stop appear only for the row the service is playing from this list,
				// and only in a state where they apply.
				boolean playingThisTrack = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position);
				menu.add(15, position, Menu.NONE, R.string.play);
				if (playingThisTrack && audioService.isPlaying())
				{
					menu.add(16, position, Menu.NONE, R.string.pause);
				}
				if (playingThisTrack && !audioService.isStopped())
				{
					menu.add(17, position, Menu.NONE, R.string.stop);
				}
				// Progress can be reset for the playing row, or for any item the cache index
				// knows.
				if (playingThisTrack || (item != null && cacheService != null && cacheService.containsItem(item.source)))
				{
					menu.add(18, position, Menu.NONE, R.string.audio_context_menu_reset_progress);
				}
			}
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		// The item id is the track position set in onCreateItemContextMenu. -1 means no row, and that
		// case is left to the super class.
		int position = item.getItemId();
		if (position == ListView.INVALID_POSITION)
		{
			return super.onContextItemSelected(item);
		}
		// The group id set in onCreateItemContextMenu picks the action; cases that break return
		// true at the end.
		switch (item.getGroupId())
		{
			case 1:		// Ringtone
			{
				if (ringtoneEnabled)
				{
					// With write-settings access the flow goes straight to the storage permission
					// step; otherwise the user is first sent to the system write-settings screen,
					// and onActivityResult resumes the flow.
					if (canWriteSettings())
					{
						setAudioWithPermission(PERMISSION_REQUEST_WRITE_EXTERNAL_STORAGE_RINGTONE,
								position);
					}
					else
					{
						setRingtoneWithWriteSettings(1, position);
					}
				}
				break;
			}
			case 2:		// Notification Sound
			{
				if (notificationEnabled)
				{
					if (canWriteSettings())
					{
						setAudioWithPermission(PERMISSION_REQUEST_WRITE_EXTERNAL_STORAGE_NOTIFICATION,
								position);
					}
					else
					{
						setRingtoneWithWriteSettings(2, position);
					}
				}
				break;
			}
			case 3:		// Alarm
			{
				if (alarmEnabled)
				{
					if (canWriteSettings())
					{
						setAudioWithPermission(PERMISSION_REQUEST_WRITE_EXTERNAL_STORAGE_ALARM,
								position);
					}
					else
					{
						setRingtoneWithWriteSettings(3, position);
					}
				}
				break;
			}
			case 4:			// Share
			{
				if (shareEnabled)
				{
					Intent sendIntent = null;
					if (playlist != null)
					{
						AudioItem trackItem = playlist.getItem(position);
						if (trackItem != null)
						{
							String label = formatTrackLabel(trackItem);
							// A label that is still empty falls back to the accent color's name
							// inside the listening_to string.
							if (label.length() == 0)
							{
								String color = ColorUtils.colorName(this, defaultColor);
								label = getString(R.string.listening_to, color);
							}
							sendIntent = new Intent(Intent.ACTION_SEND);
							sendIntent.setType("text/plain");
							sendIntent.putExtra(Intent.EXTRA_TEXT, label);
						}
						else
						{
							Toast.makeText(this, R.string.error_could_not_get_selected_item,
									Toast.LENGTH_LONG).show();
						}
					}
					else
					{
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
					if (sendIntent != null)
					{
						startActivity(sendIntent);
					}
				}
				break;
			}
			case 6:			// Track Info
			{
				if (playlist != null)
				{
					AudioItem trackItem = playlist.getItem(position);
					if (trackItem != null)
					{
						boolean isStream = trackItem.type.isLiveStream();
						// The item is left for onPrepareDialog, which starts the metadata task
						// when the progress dialog is shown.
						pendingTrackItem = trackItem;
						showDialog(DIALOG_WAITING_FOR_HTML_MESSAGE);
					}
				}
				break;
			}
			case 11:		// Download, then play
			{
				if (playlist == null)
				{
					return true;
				}

				AudioItem trackItem = playlist.getItem(position);
				if (trackItem == null || !trackItem.isDownloadable() || trackItem.type.isLiveStream())
				{
					// Invalid track or not a cacheable track
					return true;
				}

				// Separate ids from PendingIdSource keep the play pending intent and the nested
				// playlist-load pending intent from matching each other, since pending intents
				// with equal intents and request codes are shared.
				int notificationId = PendingIdSource.next();

				// Play the track when the item has downloaded.
				Playlist audioServicePlaylist = playlist;
				String title = trackItem.title;
				// The play intent is built now but fired by the cache service when the download
				// completes; it carries the row, the playlist id, the manager prefix and a pending
				// intent that reloads the saved playlist file.
				Intent serviceIntent = new Intent("com.JalraTec.SongsApp.audio.action.PLAY",
						null, this, AudioService.class);
				serviceIntent.putExtra(EXTRA_TRACK_INDEX, position);
				serviceIntent.putExtra(EXTRA_PLAYER_TYPE, 0);
				if (audioServicePlaylist != null)
				{
					serviceIntent.putExtra("com.JalraTec.SongsApp.extra.PLAYLIST_ID",
							audioServicePlaylist.id);
				}
				serviceIntent.putExtra("com.JalraTec.SongsApp.extra.PLAYLIST_MANAGER_PREFIX",
						Audio527714_PlaylistManager.getActionPrefix());
				if (title != null && !title.isEmpty())
				{
					serviceIntent.putExtra("com.JalraTec.SongsApp.extra.TITLE", title);
				}
				Intent loadPlaylistIntent = Audio527714_PlaylistManager.buildLoadIntent(this, PLAYLIST_FILENAME);
				serviceIntent.putExtra("com.JalraTec.SongsApp.extra.PLAYLIST_LOAD_INTENT",
						PendingIntent.getService(this, PendingIdSource.next(), loadPlaylistIntent, 0));
				// With flag 0 an existing pending intent with the same id and an equal intent is
				// returned instead of a new one.
				PendingIntent pendingIntent = PendingIntent.getService(this, notificationId, serviceIntent, 0);
				if (pendingIntent == null)
				{
					Toast.makeText(this, R.string.error_unable_to_start_audio_service,
							Toast.LENGTH_LONG).show();
					return true;
				}

				// A bound cache service is called directly; otherwise a DOWNLOAD intent starts the
				// service with the same source and the play pending intent.
				if (cacheService != null)
				{
					// Start download and have the service call the pending intent when it completes
					cacheService.startDownload(trackItem.source, false, true, pendingIntent);
				}
				else
				{
					// Request download from the service using an intent
					Intent cacheIntent = new Intent(
							"com.JalraTec.SongsApp.AudioCache.action.DOWNLOAD",
							null, this.getApplicationContext(), AudioCacheService.class);
					cacheIntent.putExtra("com.JalraTec.SongsApp.extra.FROM_URI", trackItem.source);
					cacheIntent.putExtra("com.JalraTec.SongsApp.extra.AUTOPLAY", true);
					cacheIntent.putExtra("com.JalraTec.SongsApp.extra.AUTOPLAY_INTENT", pendingIntent);
					startService(cacheIntent);
				}

				// Analytics event name and title (no event is sent)
				getEventPrefix();
				getActivityTitleForAnalytics();
				break;
			}
			case 12:		// Add to download queue
			{
				if (playlist == null)
				{
					return true;
				}

				AudioItem trackItem = playlist.getItem(position);
				if (trackItem == null || !trackItem.isDownloadable() || trackItem.type.isLiveStream())
				{
					// Invalid track or not a cacheable track
					return true;
				}

				// Queues the download only; nothing plays when it finishes.
				if (cacheService != null)
				{
					cacheService.download(trackItem.source);
				}
				else
				{
					// Request download from the service using an intent
					Intent cacheIntent = new Intent(
							"com.JalraTec.SongsApp.AudioCache.action.DOWNLOAD",
							null, this.getApplicationContext(), AudioCacheService.class);
					cacheIntent.putExtra("com.JalraTec.SongsApp.extra.FROM_URI", trackItem.source);
					cacheIntent.putExtra("com.JalraTec.SongsApp.extra.AUTOPLAY", false);
					startService(cacheIntent);
				}
				return true;
			}
			case 13:
			{
				// Cancelling needs the bound cache service; there is no intent route for it.
				if (playlist == null || cacheService == null)
				{
					return true;
				}

				AudioItem trackItem = playlist.getItem(position);
				if (trackItem != null)
				{
					cacheService.cancelDownload(trackItem.source);
				}
				return true;
			}
			// Group 14 runs the same play action as 15.
			case 14:
			case 15:		// Play
			{
				playTrack(position);

				// Analytics event name and title (no event is sent)
				getEventPrefix();
				getActivityTitleForAnalytics();
				break;
			}
			case 16:		// Pause with Service
			{
				if (audioService == null || playlist == null)
				{
					return true;
				}
				// Pause, stop and reset act on the service only for the row it is currently
				// playing from this list.
				boolean playingThisList = playlist.isSamePlaylist(audioService.getPlaylist());
				boolean playingThisTrack = playingThisList && playlist.isCurrentIndex(position);
				if (playingThisTrack)
				{
					audioService.resumePosition = 0;
					audioService.setResumeEnabled(false);
					Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(intent);
				}
				return true;
			}
			case 17:		// Stop with Service
			{
				if (audioService == null || playlist == null)
				{
					return true;
				}
				boolean playingThisList = playlist.isSamePlaylist(audioService.getPlaylist());
				boolean playingThisTrack = playingThisList && playlist.isCurrentIndex(position);
				if (playingThisTrack)
				{
					audioService.resumePosition = 0;
					audioService.setResumeEnabled(false);
					Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
				return true;
			}
			case 18:		// Clear Playpoint
			{
				if (audioService == null || playlist == null)
				{
					return true;
				}
				boolean playingThisList = playlist.isSamePlaylist(audioService.getPlaylist());
				boolean playingThisTrack = playingThisList && playlist.isCurrentIndex(position);
				// For the playing row both the live position and the stored progress go to zero;
				// for another row only the stored progress in the cache index is cleared.
				if (playingThisTrack)
				{
					// Reset the current playback position to zero
					audioService.resumePosition = 0;
					audioService.setResumeEnabled(false);
					audioService.seekTo(0);
					if (cacheService != null)
					{
						cacheService.setItemProgress(playlist.getSourceAt(position), 0);
					}
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null)
					{
						adapter.notifyDataSetChanged();
					}
				}
				else if (cacheService != null)
				{
					// Clear the playpoint in the cache index for this item
					cacheService.setItemProgress(playlist.getSourceAt(position), 0);

					// Update the view
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null)
					{
						adapter.notifyDataSetChanged();
					}
				}
				return true;
			}
			case 19:		// Delete from cache
			{
				if (playlist == null)
				{
					return true;
				}

				AudioItem trackItem = playlist.getItem(position);
				if (trackItem == null)
				{
					// Current item index is invalid
					return true;
				}

				// Deletion goes to the bound service or, if not bound, through a DELETE intent
				// that starts it.
				if (cacheService != null)
				{
					cacheService.deleteItem(trackItem.source);
				}
				else
				{
					// Request deletion from the service using an intent
					Intent serviceIntent = new Intent(
							"com.JalraTec.SongsApp.AudioCache.action.DELETE",
							null, this.getApplicationContext(), AudioCacheService.class);
					serviceIntent.putExtra("com.JalraTec.SongsApp.extra.FROM_URI", trackItem.source);
					startService(serviceIntent);
				}
				return true;
			}
			default:
			{
				return super.onContextItemSelected(item);
			}
		}
		return true;
	}

	@Override
	public void onBackPressed()
	{
		// Exit
		super.onBackPressed();
	}

	/**
	 * Called when returning from another activity to this activity.
	 * @param requestCode The integer request code originally supplied to
	 *                    startActivityForResult(), allowing you to identify who this result came from
	 * @param resultCode The integer result code returned by the child activity
	 *                   through its setResult().
	 * @param resultIntent An Intent, which can return result data to the caller.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent resultIntent)
	{
		// Only the write-settings request is handled here; after it, the super class also receives
		// the result.
		switch (requestCode)
		{
			case REQUEST_WRITE_SETTINGS:
				if (canWriteSettings())
				{
					// Granted access replays the stored request through setAudioWithPermission,
					// which moves on to the storage permission step; denial drops it.
					if (pendingPermissionRequest != -1 && pendingTrackIndex != -1)
					{
						// Perform the pending task
						setAudioWithPermission(pendingPermissionRequest, pendingTrackIndex);
					}
				}
				else
				{
					pendingPermissionRequest = -1;
					pendingTrackIndex = -1;
				}
				// Fall through so the super class also handles the result
			default:
				super.onActivityResult(requestCode, resultCode, resultIntent);
				break;
		}
	}

	/**
	 * Before API level 23 there is no runtime write-settings check, so true is returned there.
	 */
	private boolean canWriteSettings()
	{
		boolean canWrite = true;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
		{
			canWrite = Settings.System.canWrite(this);
		}
		return canWrite;
	}

	/**
	 * Asks the user to allow system setting changes before setting a sound. type is one of 1, 2 or
	 * 3 and is stored as the pending request code; the OK button opens the system write-settings
	 * screen, whose result returns with REQUEST_WRITE_SETTINGS.
	 */
	private void setRingtoneWithWriteSettings(final int type, final int itemIndex)
	{
		pendingPermissionRequest = type;
		pendingTrackIndex = itemIndex;

		DialogInterface.OnClickListener positiveListener = new DialogInterface.OnClickListener()
		{
			@Override
			public final void onClick (DialogInterface dialog, int button)
			{
				switch (button)
				{
					case DialogInterface.BUTTON_POSITIVE:
						Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						// The package URI names this app, so the settings screen opens on its
						// entry.
						intent.setData(Uri.parse("package:com.JalraTec.SongsApp"));
						startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
						break;
					case DialogInterface.BUTTON_NEGATIVE:
					default:
						// User clicked No or somehow we got some other button
						pendingPermissionRequest = -1;
						pendingTrackIndex = -1;
						break;
				}
			}
		};

		// Cancel the pending request if user clicks outside dialog
		DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
		{
			@Override
			public final void onCancel (DialogInterface dialog)
			{
				pendingPermissionRequest = -1;
				pendingTrackIndex = -1;
			}
		};

		// Show a dialog to get user input.
		showConfirmDialog(getString(R.string.write_settings_permission_request),
				positiveListener, cancelListener);
	}

	/**
	 * Checks in order: storage mounted, a playlist, a valid row, not a live stream, and telephony
	 * for the ringtone type. Each failure shows a toast; success starts SetRingtoneService with
	 * the item, the playlist folder and the type, and the outcome returns as a broadcast to
	 * SetRingtoneReceiver.
	 */
	private void setRingtoneFromItem(int itemIndex, final int ringtoneType)
	{
		String state = Environment.getExternalStorageState();
		if (Environment.MEDIA_MOUNTED.equals(state))
		{
			if (playlist != null)
			{
				AudioItem trackItem = null;
				if (playlist.isValidIndex(itemIndex))
				{
					trackItem = playlist.getItem(itemIndex);
				}
				if (trackItem != null)
				{
					AudioItem item = trackItem;
					if (item.type.isLiveStream())
					{
						// Streaming channel not supported
						String type = getRingtoneTypeName(ringtoneType);
						Toast.makeText(this,
								getString(R.string.unable_to_set_live_stream, type),
								Toast.LENGTH_LONG).show();
						return;
					}
					// Ringtones cannot be set on a device without telephony
					boolean hasTelephony = hasTelephony();
					// Notification and alarm sounds are allowed without telephony; only the
					// ringtone type is refused.
					if (!hasTelephony && (ringtoneType == RingtoneManager.TYPE_RINGTONE))
					{
						Toast.makeText(this,
								R.string.unable_to_set_ringtone_on_wifi,
								Toast.LENGTH_LONG).show();
						return;
					}
					Intent intent = new Intent(this, SetRingtoneService.class);
					intent.putExtra
							("com.JalraTec.SongsApp.SetRingtoneService.AUDIO_ITEM", item);
					intent.putExtra
							("com.JalraTec.SongsApp.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
					intent.putExtra
							("com.JalraTec.SongsApp.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
					startService(intent);
				}
				else
				{
					Toast.makeText(this, R.string.error_could_not_get_selected_item,
							Toast.LENGTH_LONG).show();
				}
			}
			else
			{
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
		else
		{
			String type = getRingtoneTypeName(ringtoneType);
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, type),
					Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Shows an OK and Cancel dialog; both buttons share one listener, which tells them apart by
	 * button id, and the cancel listener covers back presses and outside taps.
	 */
	private void showConfirmDialog(String message, final DialogInterface.OnClickListener positiveListener,
	                               DialogInterface.OnCancelListener cancelListener)
	{
		new AlertDialog.Builder(this)
				.setMessage(message)
				.setPositiveButton(android.R.string.ok, positiveListener)
				.setNegativeButton(android.R.string.cancel, positiveListener)
				.setOnCancelListener(cancelListener)
				.create()
				.show();
	}

	/**
	 * Check if telephony service is available.
	 */
	private boolean hasTelephony()
	{
		// The phone type is PHONE_TYPE_NONE on devices without a phone radio; if the manager
		// itself cannot be obtained, true is returned.
		boolean hasTelephony = false;
		TelephonyManager telephony = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		if (telephony == null)
		{
			hasTelephony = true;
		}
		else if (telephony.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE)
		{
			hasTelephony = true;
		}
		return hasTelephony;
	}

	@Override
	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}

	@Override
	protected void onResume()
	{
		super.onResume();
	}

	@Override
	protected void onPause()
	{
		// Scroll row and playback state are saved on every pause, so refreshPlaylistView can
		// restore the row the next time the list is shown.
		super.onPause();

		// Save scroll position and player state (playing, paused, stopped)
		savePlaybackState();
		retainingConfig = false;
	}

	@Override
	protected void onRestart()
	{
		// On return from the background an expandable list is checked for newer data: an EXPANDED
		// status starts a fresh expand, and a SAVED status reloads the file with the one-day age
		// limit.
		super.onRestart();

		// Check for playlist updates
		if (playlistExpandable)
		{
			AdHelper.resume();
			PlaylistStatus playlistStatus = Audio527714_PlaylistManager.getStatus(this);
			if (playlistStatus == PlaylistStatus.EXPANDED)
			{
				// Start the expand process.
				expandPlaylist();
			}
			else if (playlistStatus == PlaylistStatus.SAVED)
			{
				long maxAge = 86400000;			// One day in milliseconds
				loadPlaylist(maxAge);
			}
		}
	}

	/**
	 * Saves the track info dialog state, refresh state and status text.
	 * @param savedInstanceState The Bundle holding the data to be stored.
	 */
	@Override
	public void onSaveInstanceState(Bundle savedInstanceState)
	{
		// Do standard onSaveInstanceState stuff
		super.onSaveInstanceState(savedInstanceState);

		// Save track info state
		if (pendingTrackItem != null)
		{
			// The pending item is saved only while a load is under way; its presence makes
			// onCreate reload with an age limit of 0.
			savedInstanceState.putParcelable(KEY_GETTING_TRACK_INFO, pendingTrackItem);
		}
		savedInstanceState.putString(KEY_LAST_BAD_HTML, lastBadHtml);
		savedInstanceState.putBoolean(KEY_SHOWING_TRACK_INFO, showingTrackInfo);
		if (showingTrackInfo == true)
		{
			if (trackInfoView != null)
			{
				// Save the current scroll position
				View scrollView = trackInfoView.findViewById(R.id.scrollview);
				if (scrollView != null)
				{
					// The scroll offset is read from the view here, since the field is otherwise
					// set only when restoring or showing the dialog.
					trackInfoScrollY = scrollView.getScrollY();
					savedInstanceState.putInt(KEY_TRACK_INFO_SCROLL_Y, trackInfoScrollY);
				}
			}
		}
		savedInstanceState.putString(KEY_TRACK_INFO_TITLE, trackInfoTitle);
		savedInstanceState.putString(KEY_TRACK_INFO_ALBUM, trackInfoAlbum);
		savedInstanceState.putString(KEY_TRACK_INFO_ARTIST, trackInfoArtist);
		savedInstanceState.putString(KEY_TRACK_INFO_YEAR, trackInfoYear);
		savedInstanceState.putString(KEY_TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
		savedInstanceState.putString(KEY_TRACK_INFO_DESCRIPTION, trackInfoDescription);

		// Save refresh button state
		savedInstanceState.putBoolean(KEY_START_PROGRESS_ON_ACTION_READY, refreshing);
		// These restore the refresh menu item and the expandable flag after recreation.
		savedInstanceState.putBoolean(KEY_NEED_REFRESH_ACTION, needRefresh);
		savedInstanceState.putBoolean(KEY_PLAYLIST_IS_EXPANDABLE, playlistExpandable);

		// Save status text
		savedInstanceState.putString(KEY_STATUS_TEXT, statusText);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		// Marks that the activity is being recreated for a configuration change; onPause resets
		// it.
		retainingConfig = true;

		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	protected void onStart()
	{
		super.onStart();
		// Player type is reread on each start.
		playerType = PodcastPreferences.getPlayerType(this);
		// Binds only if neither a connection nor a pending bind exists; the START action goes with
		// the bind intent.
		if (serviceBound == false && bindRequested == false)
		{
			// Start/bind service
			bindRequested = true;
			Intent startIntent = new Intent("com.JalraTec.SongsApp.audio.action.START", null, this,
					AudioService.class);
			startIntent.putExtra(EXTRA_PLAYER_TYPE, 0);
			// BIND_AUTO_CREATE creates the service if it is not running; the connection callback
			// then fills in audioService.
			bindService(startIntent, audioConnection, BIND_AUTO_CREATE);
		}

		// Register for broadcast intents from audio player service
		if (audioServiceReceiver == null)
		{
			// Receivers are created and registered only when null, and onStop unregisters and
			// nulls them, so each start registers exactly one of each.
			IntentFilter audioServiceFilter = new IntentFilter();
			audioServiceFilter.addAction(BROADCAST_STATE_CHANGED);
			audioServiceFilter.addAction(BROADCAST_NOW_PLAYING_TEXT_CHANGED);
			audioServiceFilter.addAction(BROADCAST_POSITION_CHANGED);
			audioServiceFilter.addAction(BROADCAST_TRACK_CHANGED);
			audioServiceFilter.addAction(BROADCAST_ERROR);
			audioServiceFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null)
			{
				broadcastManager.registerReceiver(audioServiceReceiver, audioServiceFilter);
			}
		}

		// Register for broadcast intents from ringtone setting service
		if (setRingtoneReceiver == null)
		{
			IntentFilter setRingtoneFilter = new IntentFilter();
			setRingtoneFilter.addAction("com.JalraTec.SongsApp.SetRingtoneService.RINGTONE_SET");
			setRingtoneFilter.addAction("com.JalraTec.SongsApp.SetRingtoneService.ERROR");
			setRingtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null)
			{
				broadcastManager.registerReceiver(setRingtoneReceiver, setRingtoneFilter);
			}
		}

		// Register for broadcast intents from playlist manager service
		if (playlistManagerReceiver == null)
		{
			IntentFilter setPlaylistFilter = new IntentFilter();
			setPlaylistFilter.addAction("com.JalraTec.SongsApp.Audio527714.PlaylistManager.broadcast.PLAYLIST_LOADED");
			setPlaylistFilter.addAction("com.JalraTec.SongsApp.Audio527714.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			setPlaylistFilter.addAction("com.JalraTec.SongsApp.Audio527714.PlaylistManager.broadcast.PLAYLIST_SAVED");
			setPlaylistFilter.addAction("com.JalraTec.SongsApp.Audio527714.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			setPlaylistFilter.addAction("com.JalraTec.SongsApp.Audio527714.PlaylistManager.broadcast.ERROR");
			setPlaylistFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null)
			{
				broadcastManager.registerReceiver(playlistManagerReceiver, setPlaylistFilter);
			}
		}

		if (!cacheBound)
		{
			// bindService returns true when the bind was accepted; onStop then unbinds even if the
			// connection has not arrived.
			cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);
		}

		// Update the player controls
		updatePlayerControls();
	}

	@Override
	protected void onStop()
	{
		// Teardown mirrors onStart: save the playlist, stop background work, unbind both services,
		// stop blinking, unregister receivers and drop view references.
		super.onStop();

		// Save the playlist (if it is not currently being saved anyway)
		if (playlistExpandable
				&& !Audio527714_PlaylistManager.isSaving(this))
		{
			// Expandable lists are saved on each stop unless a save is already running.
			savePlaylist();
		}

		// Cancel a running cache sync task
		if (syncTask != null)
		{
			// cancel(true) makes the task's isCancelled checks end its loop.
			syncTask.cancel(true);
			syncTask = null;
		}

		// Unbind/disconnect from audio service
		if (serviceBound == true || bindRequested)
		{
			// Unbind once a bind was requested, even before it connects or after a disconnect;
			// unbinding a connection that was never bound throws IllegalArgumentException.
			unbindService(audioConnection);
			// Both flags are cleared so the next onStart binds again.
			serviceBound = false;
			bindRequested = false;
		}
		if (cacheBound)
		{
			unbindService(cacheConnection);
			cacheBound = false;
		}
		// Stops the blinking while the screen is hidden.
		blinker.stop();

		// Unregister for broadcast intents
		if (audioServiceReceiver != null)
		{
			broadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if (setRingtoneReceiver != null)
		{
			broadcastManager.unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}
		if (playlistManagerReceiver != null)
		{
			broadcastManager.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}
		// Nulling the seek bar also ends the progress updater chain, which returns when it finds
		// no seek bar.
		trackTitleView = null;

		// Remove view reference to avoid a memory leak
		seekBar = null;

		stopRefreshAnimation();
	}

	@Override
	protected boolean isDetailActivity()
	{
		return false;
	}

	@Override
	public String[] getParentClassNamesArray()
	{
		String[] classNames = getResources().getStringArray(R.array.activity_000_classes);
		return classNames;
	}

	@Override
	protected void onUserLeaveHint()
	{
		// No action is needed
	}

	@Override
	protected boolean isParentReachable()
	{
		// Checked through the shared helper with the material key.
		return activityHelper.canReach(this, "material");
	}

	/**
	 * Applies the theme color to the player controls.  Passing -1 uses the toolbar theme's color.
	 */
	private void applyToolbarTheme(int themeColor)
	{
		// The active color comes from the argument, or with -1 from the toolbar theme's contrast
		// color; the inactive color is that color tinted by the theme, or the same color if the
		// theme does not resolve.
		if (themeColor == -1)
		{
			int theme = ThemeUtils.resolveThemeValue(this, R.attr.toolbar_theme);
			if (theme != 0)
			{
				int activeColorInt = ThemeUtils.contrastColor(ThemeUtils.loadTheme(this, theme));
				activeColor = activeColorInt;
			}
		}
		else
		{
			activeColor = themeColor;
		}
		inactiveColor = activeColor;
		int theme = ThemeUtils.resolveThemeValue(this, R.attr.toolbar_theme);
		if (theme != 0)
		{
			// Shuffle and repeat start in the inactive color; updateIndicators later repaints them
			// by mode.
			inactiveColor = ThemeUtils.tintColor(ThemeUtils.loadTheme(this, theme), activeColor);
		}
		ImageView playImg = (ImageView) findViewById(R.id.play);
		if (playImg != null)
		{
			playImg.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView pauseImg = (ImageView) findViewById(R.id.pause);
		if (pauseImg != null)
		{
			pauseImg.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		TextView trackTitleTxt = (TextView) findViewById(R.id.track_title);
		if (trackTitleTxt != null)
		{
			trackTitleTxt.setTextColor(activeColor);
		}
		TextView timeCurrentTxt = (TextView) findViewById(R.id.time_current);
		if (timeCurrentTxt != null)
		{
			timeCurrentTxt.setTextColor(activeColor);
		}
		ImageView prevImg = (ImageView) findViewById(R.id.prev);
		if (prevImg != null)
		{
			prevImg.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView nextImg = (ImageView) findViewById(R.id.next);
		if (nextImg != null)
		{
			nextImg.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView shuffleImg = (ImageView) findViewById(R.id.indicator_shuffle);
		if (shuffleImg != null)
		{
			shuffleImg.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView repeatImg = (ImageView) findViewById(R.id.indicator_repeat);
		if (repeatImg != null)
		{
			repeatImg.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}
		TextView timeTotalTxt = (TextView) findViewById(R.id.time_total);
		if (timeTotalTxt != null)
		{
			timeTotalTxt.setTextColor(activeColor);
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);

		// The share item is pinned to the action bar when visible and removed otherwise.
		if (shareMenuVisible)
		{
			MenuItem item = menu.findItem(R.id.share);
			if (item != null)
			{
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (item != null)
				{
					item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					item.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else
		{
			menu.removeItem(R.id.share);
		}

		// The refresh item exists only for lists that can be refreshed; a refresh requested before
		// the menu existed starts its animation now.
		if (needRefresh)
		{
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (refreshing)
			{
				startRefreshAnimation();
			}
		}
		else
		{
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	/**
	 * Prepare the menu before it is displayed.
	 * @param menu The menu (created by onCreateOptionsMenu)
	 * @return The display flag
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		// Update the shuffle mode check items
		MenuItem shuffleMenuItem = menu.findItem(R.id.shuffle_mode);
		if (shuffleMenuItem != null)
		{
			SubMenu modeMenu = shuffleMenuItem.getSubMenu();
			if (modeMenu != null)
			{
				// Check marks follow the saved modes; repeat defaults to the off item for any mode
				// not matched below.
				Playlist.ShuffleMode mode = getShuffleMode();
				int modeItemId = (mode == Playlist.ShuffleMode.SEQUENTIAL) ?
						R.id.shuffle_mode_off : R.id.shuffle_mode_on;
				MenuItem modeItem = modeMenu.findItem(modeItemId);
				if (modeItem != null)
				{
					modeItem.setChecked(true);
				}
			}
		}

		// Update the repeat mode check items
		MenuItem repeatMenuItem = menu.findItem(R.id.repeat_mode);
		if (repeatMenuItem != null)
		{
			SubMenu modeMenu = repeatMenuItem.getSubMenu();
			if (modeMenu != null)
			{
				Playlist.RepeatMode mode = getRepeatMode();
				int modeItemId = R.id.repeat_mode_off;
				switch (mode)
				{
					case ONE_TRACK:
						modeItemId = R.id.repeat_mode_single;
						break;
					case ALL_TRACKS:
						modeItemId = R.id.repeat_mode_all;
						break;
				}
				MenuItem modeItem = modeMenu.findItem(modeItemId);
				if (modeItem != null)
				{
					modeItem.setChecked(true);
				}
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		// handled set to true skips the super class; items left unhandled are passed to it.
		boolean handled = false;
		switch (item.getItemId())
		{
			// This item only shows the no_current_track toast.
			case R.id.goto_current_track:
			{
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = true;
				break;
			}
			case R.id.refresh:
			{
				// Save the scroll position and player state
				savePlaybackState();

				// Reload and expand the playlist
				expandPlaylist();

				// Analytics event name and title (no event is sent)
				getEventPrefix();
				getActivityTitleForAnalytics();

				handled = true;
				break;
			}
			case R.id.stop:
			{
				// Stop from the menu acts on the service even when it is playing another list.
				if (audioService != null)
				{
					Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
				handled = true;
				break;
			}
			case R.id.shuffle_mode_off:
			{
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				break;
			}
			case R.id.shuffle_mode_on:
			{
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				break;
			}
			case R.id.repeat_mode_off:
			{
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					handled = true;
				}
				break;
			}
			case R.id.repeat_mode_single:
			{
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					handled = true;
				}
				break;
			}
			case R.id.repeat_mode_all:
			{
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					handled = true;
				}
				break;
			}
			case R.id.share:        // Share Menu
			{
				// Create a string representing the playing track
				String label = "";
				// The share text prefers the service's now-playing text when the player is
				// prepared, skipping the no_track placeholder and adding the source for shareable
				// items; otherwise it uses the playlist's current item, and finally the accent
				// color's name.
				if (audioService != null && audioService.isPrepared())
				{
					String title = audioService.getNowPlayingText();
					if (title != null && title.length() > 0 &&
							(!title.equals(getString(R.string.no_track))))
					{
						label = getString(R.string.listening_to, title);
					}
					AudioItem trackItem = audioService.getCurrentItem();
					if (trackItem != null && trackItem.isShareable() == true)
					{
						if (label.length() > 0)
						{
							label += " ";
						}
						label += trackItem.source;
					}
				}
				else if (playlist != null && playlist.getCurrentIndex() != -1)
				{
					AudioItem trackItem = playlist.getCurrentItem();
					label = formatTrackLabel(trackItem);
				}
				if (label.length() == 0)
				{
					String color = ColorUtils.colorName(this, defaultColor);
					label = getString(R.string.listening_to, color);
				}
				Intent sendIntent = new Intent(Intent.ACTION_SEND);
				sendIntent.setType("text/plain");
				sendIntent.putExtra(Intent.EXTRA_TEXT, label);
				startActivity(sendIntent);

				handled = true;
				break;
			}
		}
		if (handled == false)
		{
			// Not one of our options, give super-class a chance to handle this item
			if (super.onOptionsItemSelected(item))
			{
				return true;
			}
			return false;
		}
		return true;
	}

	/**
	 * Fills in the track info dialog, or starts loading the track info for the progress dialog.
	 */
	@Override
	protected void onPrepareDialog(int dialogId, Dialog dialog)
	{
		// Runs before each showing. For the info dialog it copies the stored fields into the
		// views; for the progress dialog it starts the right metadata task for pendingTrackItem,
		// or removes the dialog when there is nothing to load.
		super.onPrepareDialog(dialogId, dialog);

		// Set the strings of the dialog text fields
		if (dialogId == DIALOG_TRACK_INFO)
		{
			if (showingTrackInfo && trackInfoView != null)
			{
				TextView titleTxt = (TextView) trackInfoView.findViewById(R.id.title_text);
				if (titleTxt != null)
				{
					String titleText = trackInfoTitle;
					if (titleText == null || (titleText.length() == 0))
					{
						titleText = getString(R.string.track_has_no_title);
					}
					titleTxt.setText(titleText);
				}
				View artistHeadingTxt = trackInfoView.findViewById(R.id.artist_heading);
				View artistLineTxt = trackInfoView.findViewById(R.id.artist_line);
				TextView artistTxt = (TextView) trackInfoView.findViewById(R.id.artist_text);
				// Each optional field hides its heading, divider and text when empty and shows
				// them otherwise; the same pattern repeats for album, year, the Shoutcast field
				// and the description.
				if (trackInfoArtist == null || trackInfoArtist.length() == 0)
				{
					if (artistHeadingTxt != null)
					{
						artistHeadingTxt.setVisibility(View.GONE);
					}
					if (artistLineTxt != null)
					{
						artistLineTxt.setVisibility(View.GONE);
					}
					if (artistTxt != null)
					{
						artistTxt.setVisibility(View.GONE);
					}
				}
				else
				{
					if (artistHeadingTxt != null)
					{
						artistHeadingTxt.setVisibility(View.VISIBLE);
					}
					if (artistLineTxt != null)
					{
						artistLineTxt.setVisibility(View.VISIBLE);
					}
					if (artistTxt != null)
					{
						artistTxt.setText(trackInfoArtist);
						artistTxt.setVisibility(View.VISIBLE);
					}
				}

				View albumHeadingTxt = trackInfoView.findViewById(R.id.album_heading);
				View albumLineTxt = trackInfoView.findViewById(R.id.album_line);
				TextView albumTxt = (TextView) trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum == null || trackInfoAlbum.length() == 0)
				{
					if (albumHeadingTxt != null)
					{
						albumHeadingTxt.setVisibility(View.GONE);
					}
					if (albumLineTxt != null)
					{
						albumLineTxt.setVisibility(View.GONE);
					}
					if (albumTxt != null)
					{
						albumTxt.setVisibility(View.GONE);
					}
				}
				else
				{
					if (albumHeadingTxt != null)
					{
						albumHeadingTxt.setVisibility(View.VISIBLE);
					}
					if (albumLineTxt != null)
					{
						albumLineTxt.setVisibility(View.VISIBLE);
					}
					if (albumTxt != null)
					{
						albumTxt.setText(trackInfoAlbum);
						albumTxt.setVisibility(View.VISIBLE);
					}
				}

				View yearHeadingTxt = trackInfoView.findViewById(R.id.year_heading);
				View yearLineTxt = trackInfoView.findViewById(R.id.year_line);
				TextView yearTxt = (TextView) trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear == null || trackInfoYear.length() == 0)
				{
					if (yearHeadingTxt != null)
					{
						yearHeadingTxt.setVisibility(View.GONE);
					}
					if (yearLineTxt != null)
					{
						yearLineTxt.setVisibility(View.GONE);
					}
					if (yearTxt != null)
					{
						yearTxt.setVisibility(View.GONE);
					}
				}
				else
				{
					if (yearHeadingTxt != null)
					{
						yearHeadingTxt.setVisibility(View.VISIBLE);
					}
					if (yearLineTxt != null)
					{
						yearLineTxt.setVisibility(View.VISIBLE);
					}
					if (yearTxt != null)
					{
						yearTxt.setText(trackInfoYear);
						yearTxt.setVisibility(View.VISIBLE);
					}
				}

				View shoutcastHeadingTxt = trackInfoView.findViewById(R.id.shoutcast_heading);
				View shoutcastLineTxt = trackInfoView.findViewById(R.id.shoutcast_line);
				TextView shoutcastTxt = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast == null || trackInfoShoutcast.length() == 0)
				{
					if (shoutcastHeadingTxt != null)
					{
						shoutcastHeadingTxt.setVisibility(View.GONE);
					}
					if (shoutcastLineTxt != null)
					{
						shoutcastLineTxt.setVisibility(View.GONE);
					}
					if (shoutcastTxt != null)
					{
						shoutcastTxt.setVisibility(View.GONE);
					}
				}
				else
				{
					if (shoutcastHeadingTxt != null)
					{
						shoutcastHeadingTxt.setVisibility(View.VISIBLE);
					}
					if (shoutcastLineTxt != null)
					{
						shoutcastLineTxt.setVisibility(View.VISIBLE);
					}
					if (shoutcastTxt != null)
					{
						shoutcastTxt.setText(trackInfoShoutcast);
						shoutcastTxt.setVisibility(View.VISIBLE);
					}
				}

				View descriptionHeadingTxt = trackInfoView.findViewById(R.id.description_heading);
				View descriptionLineTxt = trackInfoView.findViewById(R.id.description_line);
				TextView descriptionTxt = (TextView) trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription == null || trackInfoDescription.length() == 0)
				{
					if (descriptionHeadingTxt != null)
					{
						descriptionHeadingTxt.setVisibility(View.GONE);
					}
					if (descriptionLineTxt != null)
					{
						descriptionLineTxt.setVisibility(View.GONE);
					}
					if (descriptionTxt != null)
					{
						descriptionTxt.setVisibility(View.GONE);
					}
				}
				else
				{
					if (descriptionHeadingTxt != null)
					{
						descriptionHeadingTxt.setVisibility(View.VISIBLE);
					}
					if (descriptionLineTxt != null)
					{
						descriptionLineTxt.setVisibility(View.VISIBLE);
					}
					if (descriptionTxt != null)
					{
						descriptionTxt.setText(trackInfoDescription);
						descriptionTxt.setVisibility(View.VISIBLE);

						// Apply the saved scroll position
						final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null)
						{
							// Posting delays the scroll until the dialog has laid out its new
							// text; scrolling earlier would have no content height to move
							// through.
							scrollView.post(new Runnable()
							{
								@Override
								public final void run()
								{
									scrollView.scrollTo(0, trackInfoScrollY);
								}
							});
						}
					}
				}
			}
		}
		else if (dialogId == DIALOG_WAITING_FOR_HTML_MESSAGE)
		{
			final AudioItem item = pendingTrackItem;
			if (item != null)
			{
				// A live stream fetches from its URL only when the source differs from
				// lastBadHtml; otherwise the dialog shows the item's own title and description.
				if (item.type.isLiveStream())
				{
					// Download if last scrape result is different
					if (isNewBadHtml(item.source))
					{
						pendingTrackItem = item;

						// The listener displays the results and removes the progress dialog
						MetadataLoader.Listener listener = new MetadataLoader.Listener()
						{
							@Override
							public final void onTrackInfoLoaded(StreamInfo trackInfo)
							{
								showTrackInfo(item, trackInfo);
							}
						};
						// The task reports through Audio527714_TrackLoadListener; the return
						// leaves the progress dialog showing while it runs.
						UrlMetadataTask urlTask = new UrlMetadataTask(new Audio527714_TrackLoadListener(this, item));
						metadataTask = urlTask;
						urlTask.execute(new String[] { item.source });
						return;
					}

					// Download not needed
					showTrackInfo(item, StreamInfo.empty());
					return;
				}

				// Load track info for non-stream content
				pendingTrackItem = item;

				// The listener displays the results and removes the progress dialog
				MetadataLoader.Listener listener = new MetadataLoader.Listener()
				{
					@Override
					public final void onTrackInfoLoaded(StreamInfo trackInfo)
					{
						showTrackInfo(item, trackInfo);
					}
				};
				// Packaged assets are read through a file descriptor; other sources are read by
				// StreamMetadataTask from their source string.
				if (item.isAsset())
				{
					AssetInfoTask assetTask = new AssetInfoTask(new Audio527714_TrackInfoLoadedCallback(this, item));
					metadataTask = assetTask;
					try
					{
						String assetPath = item.source;
						// A dialog restored while the list still loads uses the folder the list is built with.
						String assetFolder = playlist != null ? playlist.folder : "Audio527714/playlist_968141_739462_527714";
						// A folder prefix is joined with a slash: folder music and source a.mp3
						// give music/a.mp3. An empty folder leaves the source as it is.
						if (assetFolder != null && !"".equals(assetFolder))
						{
							assetPath = assetFolder + "/" + assetPath;
						}
						assetTask.execute(new AssetFileDescriptor[] { getAssets().openFd(assetPath) });
						return;
					}
					catch (IOException e)
					{
						e.printStackTrace();

						// Unable to open the asset
						metadataTask = null;
						// If the asset cannot be opened, the info dialog still appears with the
						// item's title and description.
						pendingTrackItem = null;
						if (uiHandler != null)
						{
							uiHandler.post(new Runnable()
							{
								@Override
								public final void run()
								{
									showTrackInfo(item, StreamInfo.empty());
								}
							});
						}
						return;
					}
				}

				// Start the task to read metadata from the stream
				StreamMetadataTask streamTask = new StreamMetadataTask(new Audio527714_TrackInfoLoadedCallback(this, item));
				metadataTask = streamTask;
				streamTask.execute(new String[] { item.source });
				return;
			}

			// Nothing to load
			if (uiHandler != null)
			{
				// Removal is posted, so it runs after the current prepare call returns.
				uiHandler.post(new Runnable()
				{
					@Override
					public final void run()
					{
						removeDialog(DIALOG_WAITING_FOR_HTML_MESSAGE);
					}
				});
			}
		}
	}

	@Override
	protected Dialog onCreateDialog(int id)
	{
		// Called once per id; the framework keeps the dialog and calls onPrepareDialog before each
		// later showing.
		switch (id)
		{
			case DIALOG_TRACK_INFO:
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				return new AlertDialog.Builder(this).setCancelable(true).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
				{
					@Override
					public final void onClick(DialogInterface dialog, int which)
					{
						// Closing by OK or by cancel clears the flag that onSaveInstanceState
						// stores and onCreate uses to choose an age limit of 0.
						showingTrackInfo = false;
					}
				}).setOnCancelListener(new DialogInterface.OnCancelListener()
				{
					@Override
					public final void onCancel(DialogInterface dialog)
					{
						showingTrackInfo = false;
					}
				}).create();

			case DIALOG_WAITING_FOR_HTML_MESSAGE:
				ProgressDialog progressDialog = new ProgressDialog(this);
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
				{
					@Override
					public final void onCancel(DialogInterface dialog)
					{
						// Cancelling stops the load and removes the dialog, so the next showing
						// builds a fresh one; without a running task the dialog just closes.
						if (metadataTask != null)
						{
							metadataTask.cancel(true);
							metadataTask = null;
							pendingTrackItem = null;
							removeDialog(DIALOG_WAITING_FOR_HTML_MESSAGE);
						}
					}
				});
				return progressDialog;

			default:
				return super.onCreateDialog(id);
		}
	}

	@Override
	protected void onDestroy()
	{
		if (metadataTask != null)
		{
			metadataTask.cancel(true);
			metadataTask = null;
		}
		pendingTrackItem = null;
		// Clears the service reference; the code that uses it checks for null.
		audioService = null;
		super.onDestroy();
	}

	/**
	 * Results of the permission requests.
	 */
	@Override
	public void onRequestPermissionsResult(
			int requestCode, String permissions[], int[] grantResults)
	{
		// Requests 1 to 3 set the stored row's sound when granted; a denied request does nothing
		// more. In every case the pending fields are cleared afterwards.
		switch (requestCode)
		{
			case PERMISSION_REQUEST_WRITE_EXTERNAL_STORAGE_RINGTONE:
			{
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					// Permission was granted, do the original task
					setRingtoneFromItem(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			}
			case PERMISSION_REQUEST_WRITE_EXTERNAL_STORAGE_NOTIFICATION:
			{
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					// Permission was granted, do the original task
					setRingtoneFromItem(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			}
			case PERMISSION_REQUEST_WRITE_EXTERNAL_STORAGE_ALARM:
			{
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					// Permission was granted, do the original task
					setRingtoneFromItem(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
				}
				break;
			}
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
		pendingPermissionRequest = -1;
		pendingTrackIndex = -1;
	}

	/**
	 * May be called from a background task's callback, so the view work is posted to uiHandler. It
	 * clears the task references at once, then on the main thread removes the progress dialog,
	 * fills the info fields and shows the info dialog.
	 */
	void showTrackInfo(AudioItem item, StreamInfo trackInfo)
	{
		metadataTask = null;
		pendingTrackItem = null;

		// Post a handler to perform UI tasks on main thread
		final AudioItem info_item = item;
		final StreamInfo info = trackInfo;
		if (uiHandler != null)
		{
			uiHandler.post(new Runnable()
			{
				@Override
				public final void run()
				{
					removeDialog(DIALOG_WAITING_FOR_HTML_MESSAGE);

					// Formulate the track info strings
					if (info != null && info != StreamInfo.empty())
					{
						String newline = System.getProperty("line.separator");
						String title;
						// A stream title goes under the item title after a blank line: item Radio
						// with stream title News gives Radio, two line breaks, then News.
						if (info.getStreamTitle().length() > 0)
						{
							title = info_item.title + newline + newline + info.getStreamTitle();
						}
						else
						{
							title = info_item.title;
						}
						trackInfoTitle = title;
						// A status other than 0 selects the online text. The five metadata lines
						// are joined with the platform line separator into the Shoutcast field.
						String statusText = getString(info.status != 0 ?
								R.string.metadata_status_online : R.string.metadata_status_offline);
						String currentListeners = getString(R.string.metadata_current_listeners,
								info.currentListeners, info.uniqueListeners);
						String peakListeners = getString(R.string.metadata_peak_listeners,
								info.peakListeners);
						String maxListeners = getString(R.string.metadata_max_listeners,
								info.maxListeners);
						String bitrate = getString(R.string.metadata_bitrate, info.bitrate);
						String description = statusText + newline +
								currentListeners + newline +
								peakListeners + newline +
								maxListeners + newline +
								bitrate;
						trackInfoShoutcast = description;
					}
					else
					{
						// No stream metadata, show the item info only
						trackInfoTitle = info_item.title;
						trackInfoShoutcast = "";
					}
					// Artist, album and year are cleared, so their rows are hidden, and the scroll
					// starts at the top.
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = info_item.description;
					trackInfoScrollY = 0;

					// Show dialog
					showingTrackInfo = true;
					showDialog(DIALOG_TRACK_INFO);
				}
			});
		}
	}

	private void showToast(String text)
	{
		// Null or empty text is ignored; the single toast is created once with empty text and then
		// reused.
		if (text != null && text.length() > 0)
		{
			if (toast == null)
			{
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null)
			{
				toast.setText(text);
				toast.show();
			}
		}
	}

	private boolean isNewBadHtml(String html)
	{
		// A null source returns false, as does one equal to lastBadHtml.
		return (html != null) && !html.equals(lastBadHtml);
	}

	/**
	 * Start expanding the playlist.
	 */
	private void expandPlaylist()
	{
		// Start the expand process.
		Intent intent = new Intent("com.JalraTec.SongsApp.Audio527714.PlaylistManager.action.EXPAND",
				null, getApplicationContext(), Audio527714_PlaylistManager.class);
		// Seeds the manager's current playlist with an empty list carrying this screen's folder,
		// modes and id, then asks the manager service to fill it from the resource arrays and save
		// it. The result comes back as PLAYLIST_EXPANDED, or as an ERROR broadcast with
		// ERROR_EXPANDING, which stops the animation.
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.path = "Audio527714/playlist_968141_739462_527714";
		expander.loadMode = Playlist.LoadMode.AUTOMATIC;
		expander.shuffleMode = getShuffleMode();
		expander.repeatMode = getRepeatMode();
		expander.id = getClass().getName();
		Audio527714_PlaylistManager.setCurrentPlaylist(expander.build());
		intent.putExtra("com.JalraTec.SongsApp.PlaylistManager.extra.FILES_RES_ID",
				R.array.Audio527714_track_files);
		intent.putExtra("com.JalraTec.SongsApp.PlaylistManager.extra.TITLES_RES_ID",
				R.array.Audio527714_track_titles);
		intent.putExtra("com.JalraTec.SongsApp.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				R.array.Audio527714_track_descriptions);
		intent.putExtra("com.JalraTec.SongsApp.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				R.array.Audio527714_track_types);
		intent.putExtra("com.JalraTec.SongsApp.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
		intent.putExtra("com.JalraTec.SongsApp.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		startRefreshAnimation();
	}

	private void startRefreshAnimation()
	{
		// With the menu item present the spinner shows at once and refreshing is cleared;
		// otherwise refreshing tells onCreateOptionsMenu to start it later.
		if (refreshMenuItem != null)
		{
			MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
			refreshing = false;
		}
		else
		{
			// MenuItem not set yet.  Delay start until menu is created.
			refreshing = true;
		}
	}

	private void stopRefreshAnimation()
	{
		if (refreshMenuItem != null)
		{
			// Removing the action view restores the plain refresh icon; refreshing is cleared so a
			// later menu creation does not start it again.
			MenuItemCompat.setActionView(refreshMenuItem, (View) null);
		}
		refreshing = false;
	}

	/**
	 * Receives status messages from the {@link AudioService}.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver
	{
		/**
		 * Acts on an incoming intent.
		 * @param context The context
		 * @param intent  The intent
		 */
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			// Broadcasts are dropped unless the service is playing this screen's list, so another
			// list's events leave these controls alone.
			if (!isPlayingPlaylist())
			{
				// Ignore broadcasts when the service is not playing this playlist
				return;
			}
			if (BROADCAST_STATE_CHANGED.equals(action))
			{
				String s = intent.getStringExtra(EXTRA_STATE);
				int playerTypeOrdinal = intent.getIntExtra(EXTRA_PLAYER_TYPE, 0);
				// The state extra must hold a PlaybackState constant name; valueOf throws for any
				// other value.
				AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(s);

				// Update UI state if player has stopped/started
				switch (state)
				{
					case Preparing:
					{
						if (audioService != null)
						{
							setTrackTitle(audioService.getNowPlayingText());
						}
						// Preparing shows the new title and the pause button, stops blinking and
						// zeroes the position for the new track.
						updatePlayPauseButtons(true);
						resetBlink();
						if (seekBar != null)
						{
							seekBar.setProgress(0);
						}
						setCurrentTimeText("0:00");
						break;
					}
					case Stopped:
					{
						resetSeekBar();
						updatePlayPauseButtons(false);
						resetBlink();
						// A stopped player blanks the title unless it already shows the no_track
						// placeholder.
						if (statusText != null && !statusText.equals(getString(R.string.no_track)))
						{
							setTrackTitle("");
						}
						break;
					}
					case Playing:
					{
						// Playing rereads duration and position and restarts the one-second
						// updater through updatePlayerControls.
						updatePlayerControls();
						updatePlayPauseButtons(true);
						resetBlink();
						break;
					}
					case Paused:
					{
						// Show Play when the player is paused, and make the time blink
						updatePlayPauseButtons(false);
						startBlink();
						break;
					}
					default:
					{
						break;
					}
				}

				// Update the track items in the view to highlight the playing track
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				// Rows are redrawn so the list highlight follows the state change.
				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			}
			else if (BROADCAST_POSITION_CHANGED.equals(action))
			{
				if (seekBar != null)
				{
					// The position extra defaults to 0 when missing.
					int seekPosition = intent.getIntExtra("com.JalraTec.SongsApp.extra.SEEK_POSITION", 0);
					seekBar.setProgress(seekPosition);
					setCurrentTimeText(TimeFormatter.format(seekPosition));
				}
			}
			else if (BROADCAST_NOW_PLAYING_TEXT_CHANGED.equals(action))
			{
				// Set the now playing text
				String text = intent.getStringExtra(EXTRA_NOW_PLAYING_TEXT);
				if ((text != null) && (text.length() != 0))
				{
					// A real title arriving while stopped is blanked, matching the Stopped case;
					// an empty one becomes the no_track placeholder.
					if (audioService != null
							&& (audioService.getState() == AudioService.PlaybackState.Stopped)
							&& (statusText != null && !statusText.equals(getString(R.string.no_track))))
					{
						text = "";
					}
				}
				else
				{
					text = getString(R.string.no_track);
				}
				setTrackTitle(text);
			}
			else if (BROADCAST_TRACK_CHANGED.equals(action))
			{
				// Nothing to do
			}
			else if (BROADCAST_ERROR.equals(action))
			{
				// The error replaces the track title until the next title update.
				String errorMessage = intent.getStringExtra("com.JalraTec.SongsApp.extra.ERROR_MESSAGE");
				if (errorMessage != null)
				{
					// Display error message in place of title
					setTrackTitle(errorMessage);
				}
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		/**
		 * Acts on an incoming intent.
		 * @param context The context
		 * @param intent  The intent
		 */
		@Override
		public void onReceive(Context context, Intent intent)
		{
			// No action is taken
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver
	{
		/**
		 * Acts on an incoming intent.
		 * @param context The context
		 * @param intent  The intent
		 */
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if (!"com.JalraTec.SongsApp.SetRingtoneService.RINGTONE_SET".equals(action))
			{
				// The result is not shown
				"com.JalraTec.SongsApp.SetRingtoneService.ERROR".equals(action);
			}
		}
	}

	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		/**
		 * Acts on an incoming intent.
		 * @param context The context
		 * @param intent  The intent
		 */
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if ("com.JalraTec.SongsApp.Audio527714.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
			{
				// Check if the audio service is playing this playlist (or has none)
				boolean playingPlaylist = true;
				// Computed before the playlist field is replaced, so it compares the service's
				// list with the list this screen had. A service with no list counts as playing
				// this one, while no service counts as not playing.
				if (audioService == null
						|| (audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist)))
				{
					playingPlaylist = false;
				}

				// Get the loaded playlist from the manager service and apply the saved modes
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				// The loaded list comes through the manager's static slot, and the saved
				// preference modes override the ones stored with the list.
				Playlist latestPlaylist = Audio527714_PlaylistManager.getCurrentPlaylist();
				if (latestPlaylist != null)
				{
					playlist = latestPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);

					refreshPlaylistView();
					updateIndicators();

					// The loaded list is written back at once.
					savePlaylist();

					// Re-set the playlist in the audio service if it is playing this playlist
					if (playingPlaylist)
					{
						// The service gets the new list object so its current track follows the
						// reloaded data.
						audioService.setPlaylist(playlist);
						audioService.resumePosition = 0;
					}

					updatePlayerControls();

					// Check if paused
					if (audioService != null && isPlayingPlaylist()
							&& audioService.getState() == AudioService.PlaybackState.Paused)
					{
						startBlink();
					}
				}
			}
			else if ("com.JalraTec.SongsApp.Audio527714.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
			{
				// No usable saved file: the list is built from resources instead.
				expandPlaylist();
			}
			else if ("com.JalraTec.SongsApp.Audio527714.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
			{
				// Check if the audio service is playing this playlist (or has none)
				boolean playingPlaylist = true;
				if (audioService == null
						|| (audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist)))
				{
					playingPlaylist = false;
				}

				// Get the expanded playlist from the manager service and apply the saved modes
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				// Same steps as a load, except no save, as the expand request already asks the
				// manager to save after expanding.
				Playlist latestPlaylist = Audio527714_PlaylistManager.getCurrentPlaylist();
				if (latestPlaylist != null)
				{
					playlist = latestPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);

					refreshPlaylistView();
					updateIndicators();

					// Re-set the playlist in the audio service if it is playing this playlist
					if (playingPlaylist)
					{
						audioService.setPlaylist(playlist);
						audioService.resumePosition = 0;
					}
				}
				stopRefreshAnimation();
			}
			else if ("com.JalraTec.SongsApp.Audio527714.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
			{
				// Do nothing
			}
			else if ("com.JalraTec.SongsApp.Audio527714.PlaylistManager.broadcast.ERROR".equals(action))
			{
				String status = intent.getStringExtra("com.JalraTec.SongsApp.PlaylistManager.extra.STATUS");
				if (status != null)
				{
					// valueOf throws if the status is not a PlaylistStatus name; only the expand
					// error changes the screen, by stopping the refresh animation.
					PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
					switch (playlistStatus)
					{
						case ERROR_LOADING:
							break;
						case ERROR_SAVING:
							break;
						case ERROR_EXPANDING:
							stopRefreshAnimation();
							break;
					}
				}
			}
		}
	}

	/**
	 * Keeps the current track of a newly loaded playlist in sync with the audio service and
	 * passes the playlist to the service.
	 */
	private void syncServicePlaylist(Playlist newPlaylist)
	{
		// Hands a new playlist to the service while keeping the playing track current in it. When
		// the service holds a different object for the same list, the new list's current index is
		// set to the service's current track, found by item and then by source. Example: the
		// service plays its item 3 and that track sits at index 5 in the new list, so index 5
		// becomes current.
		if (audioService != null && newPlaylist != null)
		{
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null)
			{
				Playlist.trace();
				// The comparison is with the playlist field, which callers have already set to
				// newPlaylist; when the service holds that same object, no index work is needed.
				if (!servicePlaylist.isIdentical(playlist))
				{
					// A service playing another list keeps its own list and is not given the new
					// one.
					if (!servicePlaylist.isSamePlaylist(newPlaylist))
					{
						return;
					}
					int index = servicePlaylist.getCurrentIndex();
					// If the service's index is -1 or no longer points at the playing item, the
					// playing item is searched for in the new list.
					if (index == -1
							|| !AudioItem.areSameTrack(servicePlaylist.getItem(index), audioService.getCurrentItem()))
					{
						// Find the playing item in the new playlist
						AudioItem currentTrackItem = audioService.getCurrentItem();
						if (currentTrackItem != null)
						{
							index = newPlaylist.indexOf(currentTrackItem);
							if (index == -1)
							{
								index = newPlaylist.indexOfSource(currentTrackItem.source);
							}
						}
						else
						{
							index = -1;
						}
					}
					// An index of -1 or out of range leaves the new list's current index
					// unchanged.
					if (newPlaylist.isValidIndex(index))
					{
						newPlaylist.setCurrentIndex(index);
					}
				}
				// The new list takes over the service's playback state, which savePlaybackState
				// later stores.
				newPlaylist.playbackState = audioService.getState();
			}
			// Also reached when the service had no list, which then receives the new one.
			audioService.setPlaylist(newPlaylist);
			audioService.resumePosition = 0;
		}
	}

	private void playTrack(int index)
	{
		if (playlist != null)
		{
			// The local index moves even when playback cannot start below, so the row stays
			// highlighted.
			playlist.setCurrentIndex(index);
		}

		TrackListAdapter adapter = (TrackListAdapter) recyclerView.getAdapter();
		AudioItem item = (adapter != null) ?
				adapter.getItem(index) : null;
		// The item comes from the adapter; a missing adapter, row or service stops here after the
		// index change.
		if (item == null || audioService == null)
		{
			// Unable to perform play action
			return;
		}

		// Set the playlist on the service
		audioService.setPlaylist(playlist);

		// Ensure there is no stale seek position left from previous list
		audioService.resumePosition = 0;
		audioService.setResumeEnabled(false);

		// The intent starts the service if not already started
		Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
		// The intent starts the service if needed; the track index tells it where to begin.
		intent.putExtra(EXTRA_TRACK_INDEX, index);
		startService(intent);

		trackTitleView = null;

		// Without a connection the same intent is used to bind, and onServiceConnected updates the
		// controls; otherwise they update now.
		if (!serviceBound)
		{
			bindRequested = true;
			bindService(intent, audioConnection, BIND_AUTO_CREATE);
			return;
		}

		// Update the timer/seekbar
		updatePlayerControls();
	}

	private boolean isPlayingPlaylist()
	{
		// True only when a service exists, this screen has a list, and the service holds the same
		// list.
		return ((audioService != null) && (playlist != null) &&
				(playlist.isSamePlaylist(audioService.getPlaylist())));
	}

	/**
	 * Updates the seek bar, times, title and buttons from the audio service.
	 */
	private void updatePlayerControls()
	{
		// The seek bar is looked up on each call because onStop nulls it.
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null)
		{
			// With this list playing the bar is enabled and filled from the service; otherwise
			// everything is reset to placeholders and the rows are redrawn.
			if (audioService != null && isPlayingPlaylist())
			{
				// The player is using the same playlist as this view
				seekBar.setEnabled(true);
				if (audioService.isPrepared())
				{
					int duration = audioService.getDuration();
					// The bar's maximum is the service's duration, and its progress is set from
					// the service's position in the same units.
					seekBar.setMax(duration);

					// Update the track title if not already set
					if (trackTitleView == null || (statusText == null) ||
							statusText.equals(getString(R.string.no_track)))
					{
						// The title is rewritten when the view was dropped or still shows a
						// placeholder.
						String title = audioService.getNowPlayingText();
						setTrackTitle(title);
					}
					int currentPosition = audioService.getPosition();
					if (currentPosition != -1)
					{
						seekBar.setProgress(currentPosition);
						String timeText = TimeFormatter.format(currentPosition);
						setCurrentTimeText(timeText);
					}
					else
					{
						seekBar.setProgress(0);
						setCurrentTimeText("0:00");
					}
					duration = audioService.getDuration();
					if (duration != -1)
					{
						String timeText = TimeFormatter.format(duration);
						setTotalTimeText(timeText);
					}
					else
					{
						setTotalTimeText("0:00");
					}
					// Starts the one-second updater only while playing.
					if (audioService.isPlaying() == true)
					{
						seekBar.postDelayed(progressUpdater, 1000L);
					}
				}
				else
				{
					seekBar.setProgress(0);
				}

				// Seek when the user moves the seek bar
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
				{
					@Override
					public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromTouch)
					{
						// Only user drags seek, so setProgress calls from the updater and the
						// receivers do not send the player back to the position they just
						// displayed.
						if (fromTouch && (audioService != null))
						{
							if (isPlayingPlaylist())
							{
								audioService.seekTo(progress);
							}
							setCurrentTimeText(TimeFormatter.format(progress));
						}
					}

					@Override
					public final void onStartTrackingTouch(SeekBar seekBar)
					{
					}

					@Override
					public final void onStopTrackingTouch(SeekBar seekBar)
					{
					}
				});

				// Update the Play/Pause buttons state
				updatePlayPauseButtons(audioService.isPlaying());
				return;
			}

			// Disabled until the list is played
			seekBar.setEnabled(false);
			seekBar.setProgress(0);
			updatePlayPauseButtons(false);
			setCurrentTimeText("0:00");
			setTotalTimeText("0:00");
			String title = getString(R.string.no_track);
			setTrackTitle(title);
			resetBlink();

			RecyclerView.Adapter adapter = recyclerView.getAdapter();
			if (adapter != null)
			{
				adapter.notifyDataSetChanged();
			}
		}
	}

	/**
	 * Update the Play/Pause buttons state.
	 * @param audioServicePlaying True if the audio service is playing, else false.
	 */
	private void updatePlayPauseButtons(boolean audioServicePlaying)
	{
		// Pause shows only while the service plays this list, otherwise play shows, so exactly one
		// of the two is visible when both buttons exist.
		boolean playing = (audioServicePlaying == true && isPlayingPlaylist());
		if (playButton == null)
		{
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null)
		{
			if (playing == true)
			{
				playButton.setVisibility(View.GONE);
			}
			else
			{
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null)
		{
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null)
		{
			if (playing == true)
			{
				pauseButton.setVisibility(View.VISIBLE);
			}
			else
			{
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Sets the text showing current time elapsed.
	 */
	private void setCurrentTimeText(String text)
	{
		// Looked up once and then cached.
		if (currentTimeView == null)
		{
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeView != null)
		{
			currentTimeView.setText(text);
		}
	}

	/**
	 * Sets the text showing total time of media track.
	 */
	private void setTotalTimeText(String text)
	{
		if (totalTimeView == null)
		{
			totalTimeView = (TextView) findViewById(R.id.time_total);
		}
		if (totalTimeView != null)
		{
			totalTimeView.setText(text);
		}
	}

	/**
	 * Sets the track title text and remembers it as the status text.
	 */
	private void setTrackTitle(String text)
	{
		// statusText is stored before the view lookup, so saved state keeps the text even when the
		// view is missing.
		statusText = text;
		if (trackTitleView == null)
		{
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}
		if (trackTitleView != null)
		{
			trackTitleView.setText(text);
		}
	}

	/**
	 * Saves the scroll position and playback state in the activity's preferences.
	 */
	private void savePlaybackState()
	{
		if (layoutManager != null)
		{
			// Save the index of the first visible item to restore scroll position after resume
			int firstVisibleItem = layoutManager.findFirstCompletelyVisibleItemPosition();
			// findFirstCompletelyVisibleItemPosition returns -1 when no row is fully visible; row
			// 0 is saved then.
			if (firstVisibleItem == -1)
			{
				// Nothing displayed in list
				firstVisibleItem = 0;
			}
			// getPreferences is private to this activity and separate from the mode file in
			// getAudioPrefs.
			SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
			if (prefs != null)
			{
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null)
				{
					// Save the track list index to restore scroll offset
					editor.putInt("listIndex", firstVisibleItem);

					// Save the playback state (playing, paused, stopped) and current track index
					if (playlist != null)
					{
						// The playback state is stored by its constant name, next to the current
						// index.
						editor.putString("playerState", playlist.playbackState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					// commit writes synchronously before returning.
					editor.commit();
				}
			}
		}
	}

	private void resetSeekBar()
	{
		if (seekBar == null)
		{
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		}
		if (seekBar != null)
		{
			seekBar.setProgress(0);
		}
		setCurrentTimeText("0:00");
	}

	private void startBlink()
	{
		if (blinker != null)
		{
			blinker.start();
		}
	}

	private void resetBlink()
	{
		// Acts only once the time view is known, and ends with the view visible, since blinking
		// may have left it hidden.
		if (blinker != null && currentTimeView != null)
		{
			blinker.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	private void updateIndicators()
	{
		updateShuffleIndicator(getShuffleMode());
		updateRepeatIndicator(getRepeatMode());
	}

	private boolean isCachedFileExists(String fileName)
	{
		// False when the cache service is not bound or the name is empty; otherwise checks the
		// file at the path the cache service gives.
		return cacheService != null && fileName != null && fileName.length() > 0
				&& new File(cacheService.getItemPath(fileName)).exists();
	}

	/**
	 * Updates the "repeat" icon in the player controls.
	 */
	private void updateRepeatIndicator(Playlist.RepeatMode mode)
	{
		ImageView indicatorView = (ImageView) findViewById(R.id.indicator_repeat);
		if (indicatorView != null)
		{
			int color;
			// OFF shows the plain icon in the inactive color, ONE_TRACK the repeat-one icon in the
			// active color, and ALL_TRACKS the plain icon in the active color.
			switch (mode)
			{
				case OFF:
					indicatorView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					color = inactiveColor;
					break;
				case ONE_TRACK:
					indicatorView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					color = activeColor;
					break;
				case ALL_TRACKS:
					indicatorView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					indicatorView.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
					color = activeColor;
					break;
				default:
					indicatorView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					indicatorView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					return;
			}
			indicatorView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Updates the "shuffle" icon in the player controls.
	 */
	private void updateShuffleIndicator(Playlist.ShuffleMode mode)
	{
		ImageButton indicatorView = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (indicatorView != null)
		{
			int color;
			switch (mode)
			{
				case SEQUENTIAL:
					indicatorView.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					color = inactiveColor;
					break;
				// SHUFFLE keeps the current drawable and changes only its color.
				case SHUFFLE:
					color = activeColor;
					break;
				default:
					indicatorView.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					indicatorView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					return;
			}
			indicatorView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Sets the shuffle mode on the playlists, updates the indicator and saves the mode.
	 * @param message Toast text to show, or null for none
	 */
	private void setShuffleMode(Playlist.ShuffleMode mode, String message)
	{
		// The local list is reshuffled when shuffle turns on; turning it off only changes the
		// mode.
		if (playlist != null)
		{
			playlist.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE)
			{
				playlist.shuffle();
			}
		}
		Playlist servicePlaylist;
		if (audioService != null)
		{
			servicePlaylist = audioService.getPlaylist();
		}
		else
		{
			servicePlaylist = null;
		}
		if (servicePlaylist != null)
		{
			servicePlaylist.shuffleMode = mode;
			// The service's list gets the same mode and is reshuffled separately unless
			// sharesOrderWith reports it shares this list's order; with no local list it is always
			// reshuffled.
			if (mode == Playlist.ShuffleMode.SHUFFLE
					&& (playlist != null ? !servicePlaylist.sharesOrderWith(playlist) : true))
			{
				servicePlaylist.shuffle();
			}
		}
		updateShuffleIndicator(mode);
		SharedPreferences prefs = getAudioPrefs();
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				// The mode is stored by name in the shared audio preferences, where getShuffleMode
				// reads it.
				editor.putString(PLAYLIST_MODE, mode.name());
				editor.commit();
			}
		}
		if (message != null && message.length() > 0)
		{
			showToast(message);
		}
	}

	/**
	 * Sets the repeat mode on the service and playlist, updates the indicator and saves the mode.
	 * @param message Toast text to show, or null for none
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String message)
	{
		// The service is told first, then the local list, the indicator and the stored preference.
		if (audioService != null)
		{
			audioService.setRepeatMode(mode);
		}
		if (playlist != null)
		{
			playlist.repeatMode = mode;
		}
		updateRepeatIndicator(mode);
		SharedPreferences prefs = getAudioPrefs();
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString(PLAYLIST_REPEAT_MODE, mode.name());
				editor.commit();
			}
		}
		if (message != null && message.length() > 0)
		{
			showToast(message);
		}
	}

	/**
	 * Returns the repeat mode saved in the preferences, else the one from the playlist or audio service.
	 * @return One of {@link com.JalraTec.SongsApp.Playlist.RepeatMode#ALL_TRACKS}, {@link com.JalraTec.SongsApp.Playlist.RepeatMode#OFF} or  {@link com.JalraTec.SongsApp.Playlist.RepeatMode#ONE_TRACK}.
	 */
	private Playlist.RepeatMode getRepeatMode()
	{
		Playlist.RepeatMode mode = null;
		SharedPreferences prefs = getAudioPrefs();
		if (prefs != null)
		{
			// With a default given, the stored name always yields a mode or throws
			// IllegalArgumentException, so the fallbacks below run only when no preferences object
			// is returned.
			mode = Playlist.RepeatMode.
					valueOf(prefs.getString(PLAYLIST_REPEAT_MODE, Playlist.RepeatMode.OFF.name()));
		}

		if (mode == null)
		{
			// Mode not set from preferences, try playlist data
			if (playlist != null)
			{
				return playlist.repeatMode;
			}
			if (audioService != null)
			{
				return audioService.getRepeatMode();
			}
			mode = Playlist.RepeatMode.OFF;
		}
		return mode;
	}

	/**
	 * Returns the shuffle mode saved in the preferences, else the one from the playlist or audio service.
	 * @return {@link com.JalraTec.SongsApp.Playlist.ShuffleMode#SEQUENTIAL} or {@link com.JalraTec.SongsApp.Playlist.ShuffleMode#SHUFFLE}.
	 */
	private Playlist.ShuffleMode getShuffleMode()
	{
		// Same order of sources as getRepeatMode, with SEQUENTIAL as the default.
		Playlist.ShuffleMode mode = null;
		SharedPreferences prefs = getAudioPrefs();
		if (prefs != null)
		{
			mode = Playlist.ShuffleMode.
					valueOf(prefs.getString(PLAYLIST_MODE, Playlist.ShuffleMode.SEQUENTIAL.name()));
		}

		if (mode == null)
		{
			// Mode not set from preferences, try playlist data
			if (playlist != null)
			{
				return playlist.shuffleMode;
			}
			if (audioService != null)
			{
				return audioService.getShuffleMode();
			}
			mode = Playlist.ShuffleMode.SEQUENTIAL;
		}
		return mode;
	}

	private SharedPreferences getAudioPrefs()
	{
		// A named file shared by any code using this name, unlike getPreferences in
		// savePlaybackState.
		return getSharedPreferences("com.JalraTec.SongsApp.AudioActivity", Context.MODE_PRIVATE);
	}

	/**
	 * Background task that brings the cache index entries of the playlist items in line with the
	 * cached files and the playback state.
	 */
	final class CacheSyncTask
			extends AsyncTask
	{
		/**
		 * Set by cacheConnection before execute; all playlist and service reads go through it.
		 */
		Audio527714 owner;

		@Override
		protected final Object doInBackground(Object[] params)
		{
			// Runs on a worker thread and returns whether any cache entry changed. Each playlist
			// item with a cache entry has its cached flag matched to the file on disk; with the
			// audio service present, queued items are queued again, stale playing states are
			// reset, and the playing item's entry is set to match playback.
			Playlist playlist = owner.playlist;
			boolean changed = false;
			if (playlist != null && owner.cacheService != null)
			{
				// When keepCached returns false, every cached file counts as absent, so cached
				// flags are cleared.
				boolean wifiCacheEnabled = CacheSettings.keepCached();
				boolean queueEnabled = CacheSettings.autoDownload();

				if (owner.audioService != null)
				{
					// Audio service is available: play status can be synced too
					boolean playingThisList = owner.playlist.isSamePlaylist(owner.audioService.getPlaylist());
					// When another list is playing, currentTrack is an empty item and
					// playingThisList is false, so no entry is marked as playing.
					AudioItem currentTrack = playingThisList ?
							owner.audioService.getCurrentItem() : AudioItem.empty();
					int trackCount = owner.playlist.size();
					changed = false;
					// The loop checks isCancelled per item, so the cancel in onStop ends it
					// between items.
					for (int i = 0; ((i < trackCount) && !isCancelled()); i++)
					{
						AudioItem info = owner.playlist.getItem(i);
						if (info != null)
						{
							String uri = info.source;
							boolean currentTrackMatches = info.isSameTrack(currentTrack);
							if (owner.cacheService.containsItem(uri))
							{
								CacheItem cacheItem = owner.cacheService.getItem(uri);
								if (cacheItem.cached)
								{
									// A cached entry whose file is gone, or with keep-cached off,
									// loses its cached flag.
									if (!(wifiCacheEnabled && owner.isCachedFileExists(cacheItem.key)))
									{
										// File does not exist
										owner.cacheService.setItemFlag(uri, false);
										changed = true;
									}
								}
								else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
								{
									// A downloaded entry not flagged as cached becomes flagged if
									// its file exists, or returns to NONE if not.
									if (wifiCacheEnabled && owner.isCachedFileExists(cacheItem.key))
									{
										owner.cacheService.setItemFlag(uri, true);
									}
									else
									{
										// Reset file status since file has been deleted
										owner.cacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
									}
									changed = true;
								}
								CacheItem.CacheState state = cacheItem.state;
								// With auto-download on, a queued downloadable item that is not a
								// live stream is put in the download queue again.
								if (queueEnabled && (state == CacheItem.CacheState.QUEUED))
								{
									// Ensure queued item is in download queue
									if (info.isDownloadable() && !info.type.isLiveStream())
									{
										owner.cacheService.download(info.source);
									}
								}
								else if (((state == CacheItem.CacheState.PLAYING)
										|| (state == CacheItem.CacheState.STREAMING))
										&& (!playingThisList || !currentTrackMatches))
								{
									// Item is not currently playing, clear state
									owner.cacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
									// A PLAYING or STREAMING entry that is not the service's
									// current track from this list is set to STOPPED.
									changed = true;
								}
							}

							// Set the state that matches playback for the playing item
							if (playingThisList && currentTrackMatches)
							{
								// Playing gives STREAMING or PLAYING by whether the service
								// streams; paused gives PAUSED; any other state skips the entry.
								CacheItem.CacheState playState;
								if (owner.audioService.isPlaying())
								{
									if (owner.audioService.isStreaming())
									{
										playState = CacheItem.CacheState.STREAMING;
									}
									else
									{
										playState = CacheItem.CacheState.PLAYING;
									}
								}
								else
								{
									if (!owner.audioService.isPaused())
									{
										continue;
									}
									playState = CacheItem.CacheState.PAUSED;
								}
								owner.cacheService.setItemStatus(uri, playState);
								changed = true;
							}
						}
					}
				}
				else
				{
					// Without the audio service only the cached flags are synced, by the same
					// rules as above, skipping entries that are fine or not downloaded.
					int trackCount = owner.playlist.size();
					changed = false;
					for (int i = 0; ((i < trackCount) && !isCancelled()); i++)
					{
						AudioItem info = owner.playlist.getItem(i);
						if (info != null)
						{
							String uri = info.source;
							if (owner.cacheService.containsItem(uri))
							{
								CacheItem cacheItem = owner.cacheService.getItem(uri);
								if (cacheItem.cached)
								{
									if (wifiCacheEnabled && owner.isCachedFileExists(cacheItem.key))
									{
										continue;
									}
									// File does not exist
									owner.cacheService.setItemFlag(uri, false);
								}
								else
								{
									if (cacheItem.state != CacheItem.CacheState.DOWNLOADED)
									{
										continue;
									}
									if (wifiCacheEnabled && owner.isCachedFileExists(cacheItem.key))
									{
										owner.cacheService.setItemFlag(uri, true);
									}
									else
									{
										// Reset file status since file has been deleted
										owner.cacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
									}
								}
								changed = true;
							}
						}
					}
				}
			}
			// Boxed as a Boolean, which onPostExecute unboxes.
			return changed;
		}

		@Override
		protected final void onCancelled()
		{
		}

		@Override
		protected final void onPostExecute(Object mainThreadResult)
		{
			Boolean changed = (Boolean) mainThreadResult;
			// Runs on the main thread; rows are redrawn only when an entry changed and the list
			// view exists.
			if (!isCancelled() && changed && owner.recyclerView != null)
			{
				// Refresh views to update data
				RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();
				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			}
		}
	}
}
