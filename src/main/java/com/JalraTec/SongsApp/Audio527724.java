/*
 * Runs one playlist screen: a track list, a player bar (play, pause, previous, next, shuffle,
 * repeat, seek bar and time labels), and per-track context menus for setting sounds, sharing,
 * caching and showing track info. Playback runs in a bound AudioService and caching in a bound
 * AudioCacheService. onStart binds both and registers local broadcast receivers; onStop saves,
 * unbinds and unregisters them. The playlist is either built straight from resource arrays or,
 * when expandable, loaded or expanded by the Audio527724_PlaylistManager service, whose broadcasts
 * replace the playlist field and pass it on to the player service. Shuffle and repeat modes live
 * in shared preferences and are copied onto both the activity's playlist and the service's
 * playlist.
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
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.JalraTec.SongsApp.AndromoActivity.ActivityHelper;

import java.io.File;
import java.io.IOException;
import java.util.concurrent.TimeUnit;

/**
 * The activity is its own click listener for the player-bar buttons. It is also the item-click and
 * context-menu listener that refreshTrackList passes to TrackListAdapter, so row taps arrive in
 * onItemClick and row menus in onCreateItemContextMenu and onContextItemSelected.
 */
public class Audio527724 extends AndromoActivity implements View.OnClickListener, TrackListAdapter.ItemClickListener, TrackListAdapter.ItemContextMenuListener {
    private static boolean enabled = true;
    /**
     * Shared by every instance of this screen; isParentReachable asks it whether the "material"
     * parent can be reached from this activity.
     */
    private static ActivityHelper parentChecker = new ActivityHelper();

    /**
     * True while track info dialog 2 is meant to be showing. It is set by showTrackInfo, cleared
     * by the dialog's OK button or by cancelling, and saved across recreation. onCreate then loads
     * the playlist file with a maximum age of 0 instead of one day.
     */
    boolean showingTrackInfo;
    private View trackInfoView;
    /**
     * Scroll offset of the info dialog's scroll view. onSaveInstanceState captures it only while
     * the dialog shows, and onPrepareDialog scrolls back to it after layout. showTrackInfo resets
     * it to 0 for each new lookup.
     */
    int trackInfoScrollY;
    /**
     * Metadata task started while dialog 3 is up. It is cancelled when that progress dialog is
     * cancelled or the activity is destroyed, and showTrackInfo clears it when a result arrives.
     */
    MetadataLoader pendingTask;
    /**
     * Track whose info is being fetched. It is parcelled under GettingTrackInfo so a recreated
     * activity treats the lookup as still in progress, and onPrepareDialog for dialog 3 reads it
     * to choose a loader.
     */
    AudioItem pendingItem;
    /**
     * Texts drawn by onPrepareDialog into dialog 2. A null or empty field hides that section's
     * heading, divider and text, and all six are saved and restored under TrackInfo* keys.
     */
    String trackInfoTitle;
    String trackInfoArtist;
    String trackInfoAlbum;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    /**
     * True when the track arrays need the playlist manager to expand them. In that case the list
     * is loaded from or saved to Audio527724_playlist.json and the refresh action is offered;
     * otherwise onCreate builds the list directly from the arrays.
     */
    private boolean playlistExpandable;
    /**
     * Request to start track 0 once both a playlist and the connected service exist.
     * onServiceConnected and refreshTrackList act on it and clear it; onCreate resets it to false.
     */
    private boolean autoPlayPending;
    /**
     * True from onRetainCustomNonConfigurationInstance until the next onPause.
     */
    private boolean configChanging;

    /**
     * Created in onCreate from R.id.recycler. playTrackAt, refreshPlayerUi, onClick and the
     * receivers call getAdapter on it directly, so they rely on onCreate having run first.
     */
    protected RecyclerView trackList;
    protected LinearLayoutManager layoutManager;

    /**
     * Refresh action found in the options menu, or null when the menu was built without it.
     * startRefreshSpinner and stopRefreshSpinner show and hide the progress layout as its action
     * view.
     */
    private MenuItem refreshItem;
    /**
     * Remembers a spinner request made before the menu existed; onCreateOptionsMenu starts the
     * spinner once refreshItem is found. Saved under StartProgressWhenActionReady.
     */
    private boolean refreshPending;
    /**
     * Keeps the refresh item in the options menu. It is set only for expandable playlists and
     * saved across recreation.
     */
    private boolean needRefreshAction;

    /**
     * The list this screen shows and acts on. onServiceConnected may swap it for the service's own
     * object, and PlaylistManagerReceiver replaces it when a load or expand finishes.
     */
    private Playlist playlist;
    /**
     * Local (in-process) broadcast manager that the three receivers are registered with in onStart
     * and removed from in onStop.
     */
    private LocalBroadcastManager broadcastManager;
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * Started on every cache-service connection to reconcile cache states with playback; cancelled
     * and dropped in onStop.
     */
    private PlaylistCacheTask cacheTask;
    private CacheQuery pendingCallback;

    /**
     * Player-bar views, looked up lazily by the setters. trackTitleView and seekBar are nulled in
     * onStop, and trackTitleView also in playTrackAt, so they are found again when needed.
     */
    private TextView trackTitleView;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * -1 means not yet resolved; onCreate fills it from ColorUtils.accentColor. Its colour name is
     * used as the fallback share text when nothing else describes the track.
     */
    int accentColor = -1;
    /**
     * Background colour last received in onToolbarSwatchReady and applied to the music controls.
     */
    private int toolbarColor;

    /**
     * One request code per sound type for the storage permission. saveWithPermission and
     * onRequestPermissionsResult map them to RingtoneManager.TYPE_RINGTONE, TYPE_NOTIFICATION and
     * TYPE_ALARM. 50 is the separate code for returning from the system write-settings screen.
     */
    private static final int REQUEST_PERMISSION_RINGTONE = 1;
    private static final int REQUEST_PERMISSION_NOTIFICATION = 2;
    private static final int REQUEST_PERMISSION_ALARM = 3;
    private static final int REQUEST_CODE_WRITE_SETTINGS = 50;

    /**
     * Action and row waiting on a permission prompt or the write-settings screen; -1 in both means
     * nothing is pending. Every path that finishes or abandons the request resets both to -1.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;

    /**
     * Refreshed from PodcastPreferences in each onStart; STREAM until then.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * Last text passed to setTrackTitle, kept even when the view is missing. refreshPlayerUi and
     * the receiver compare it with the no_track string to decide whether to replace it, and it is
     * saved as StatusText.
     */
    private String statusText;
    /**
     * Single Toast reused by showToast, so a new message replaces the one showing instead of
     * queueing behind it.
     */
    private Toast toast = null;
    /**
     * Both tints start as white with alpha 0xDF (223 of 255). applyToolbarColors replaces them:
     * activeTint for the transport buttons and labels, inactiveTint for shuffle and repeat when
     * off.
     */
    private int activeTint = 0xDFFFFFFF;
    private int inactiveTint = 0xDFFFFFFF;

    private AudioService audioService;
    /**
     * Receives the AudioService binding requested in onStart or playTrackAt.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            // The service instance comes out of the binder's serviceReference.
            ServiceBinder binder = (ServiceBinder)service;
            audioService = (AudioService)binder.serviceReference.get();
            serviceBound = true;

            // The controls are refreshed from the service before any playlist hand-over below, so
            // the bar shows the service's state as it was at connection time.
            refreshPlayerUi();

            // Blink the time label while paused
            if (audioService != null && isPlayingThisPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
                if (blinker != null) {
                    blinker.start();
                }
            }

            // Have the audio service use the current playlist
            if (playlist != null && audioService != null) {
                // sp is the playlist the service already holds, possibly from another screen or an
                // earlier visit.
                Playlist sp = audioService.getPlaylist();

                // A service with a non-empty list keeps it. When that list is the same playlist,
                // this screen adopts the service's object, so both share the current index, order
                // and modes, and the adapter is pointed at it. A different non-empty list is left
                // playing untouched.
                if (sp != null && sp.size() != 0) {
                    // Keep the service's copy when it holds the same playlist
                    if (playlist.isSamePlaylist(sp)) {
                        playlist = sp;
                        // Clears any stored resume position and turns resuming off, as the other
                        // hand-overs in this class also do.
                        audioService.resumePosition = 0;
                        audioService.setResumeEnabled(false);
                        TrackListAdapter adapter = (TrackListAdapter) trackList.getAdapter();

                        if (adapter != null) {
                            adapter.setPlaylist(sp);
                        }
                    }
                }
                else {
                    // The service has no list or an empty one, so it receives this screen's
                    // playlist.
                    audioService.setPlaylist(playlist);
                    audioService.resumePosition = 0;
                    audioService.setResumeEnabled(false);
                }

                // A track from the launching intent takes priority over the pending start of track
                // 0. Both requests are cleared once used, so a later reconnect does not start
                // playback again.
                if (autoPlayTrack >= 0) {
                    playTrackAt(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                }
                else if (autoPlayPending) {
                    playTrackAt(0);
                    autoPlayPending = false;
                }
            }

            // Update shuffle and repeat
            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            // Only the flag is cleared; audioService keeps its reference until onDestroy nulls it.
            serviceBound = false;
        }
    };
    /**
     * True between onServiceConnected and onServiceDisconnected or onStop.
     */
    private boolean serviceBound = false;
    /**
     * True from bindService until onStop unbinds. It stops onStart from binding a second time
     * while a connection is still pending.
     */
    private boolean bindRequested = false;

    private AudioCacheService cacheService;
    private boolean cacheBound;
    /**
     * Receives the AudioCacheService binding made in onStart.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder iBinder) {
            // As with the player, the service instance is taken from the binder's
            // serviceReference.
            ServiceBinder binder = (ServiceBinder)iBinder;
            cacheService = (AudioCacheService)binder.serviceReference.get();
            cacheBound = true;
            // Load the cache data file
            cacheService.selectFile("audio_cache.dat");
            // After the shared cache file is selected, this screen's own cache file is requested.
            cacheService.requestLoad("Audio527724_cache.dat");
            // A fresh PlaylistCacheTask runs on each connection, so cache states are reconciled
            // whenever the cache service becomes available.
            cacheTask = new PlaylistCacheTask();
            // The task reads playlist, audioService and cacheService through this reference from
            // its background thread.
            cacheTask.activity = Audio527724.this;
            cacheTask.execute();
        }

        @Override
        public final void onServiceDisconnected(ComponentName componentName) {
            // The pending cache callback is dropped along with the connection.
            cacheBound = false;
            pendingCallback = null;
        }
    };

    /**
     * Switches for each context-menu action and for the share options item. Each is checked both
     * when the menu is built and again when a selection is handled.
     */
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    private boolean shareMenuItemEnabled = true;

    /**
     * Visibility the blinker applies on its next tick; it flips on every tick.
     */
    private boolean blinkVisible = false;
    /**
     * Created on the main thread and bound to its looper. showTrackInfo and the not-found paths of
     * dialog 3 post their dialog and toast work through it.
     */
    private final Handler handler = new Handler();
    /**
     * Display rotation recorded in onCreate.
     */
    private int displayRotation = -1;
    /**
     * Index from the AutoPlayTrack intent extra, or -1 for none. It is read only when the activity
     * starts without saved state and is cleared once acted on.
     */
    private int autoPlayTrack = -1;

    // Toggles the current time label on and off
    private BlinkController blinker = new BlinkController(new Runnable() {
        @Override
        public final void run() {
            // Each tick flips the label: it is shown when blinkVisible is true and hidden
            // otherwise, then the flag is inverted, so successive ticks alternate. showTimeLabel
            // stops the blinker and leaves the label visible.
            if (currentTimeView != null) {
                if (blinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }

                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Updates the seek bar and current-time label from the service. It reschedules itself one
     * second later through the seek bar only while the service reports playing, so the loop ends
     * by itself after a pause or stop, and refreshPlayerUi starts it again.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int pos = audioService.getPosition();
                    String text;

                    // A position of -1 means the service has no position; the label then reads
                    // 0:00.
                    if (pos != -1) {
                        seekBar.setProgress(pos);
                        text = TimeFormatter.format(pos);
                    } else {
                        seekBar.setProgress(pos);
                        text = "0:00";
                    }

                    setCurrentTimeText(text);

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    /**
     * Builds a track description for sharing. A titled item gets its known album, artist and year
     * in brackets; a shareable item then adds its source after a space. An untitled item uses its
     * source alone. The result is always wrapped in the listening_to string, so a null item still
     * yields that string with an empty value.
     */
    private String describeNowPlaying(AudioItem item) {
        String result = "";

        if (item != null) {
            String title = item.title;

            if (title != null && title.length() > 0) {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;

                // Parts join with ", " in the order album, artist, year, and only the ones present
                // appear. For example, title "Song" with artist "Ann", year "1999" and no album
                // gives "Song (Ann, 1999)"; a title with none of the three stays bare.
                if (hasAlbum || hasArtist || hasYear) {
                    title += " (";

                    if (hasAlbum) {
                        title += album;

                        if (hasArtist) {
                            title += ", " + artist;
                        }

                        if (hasYear) {
                            title += ", " + year;
                        }
                    }
                    else if (hasArtist) {
                        title += artist;

                        if (hasYear) {
                            title += ", " + year;
                        }
                    }
                    else if (hasYear) {
                        title += year;
                    }

                    title += ")";
                }

                result = title;

                if (item.isShareable()) {
                    if (result.length() > 0) {
                        result += " ";
                    }

                    result += item.source;
                }
            }
            else {
                String path = item.source;

                if (path != null && path.length() > 0) {
                    result = item.source;
                }
            }
        }

        return getString(R.string.listening_to, result);
    }

    /**
     * Performs the set-as action for requestCode once WRITE_EXTERNAL_STORAGE is held. Without it,
     * the request and row are stored in the pending fields, and either a rationale dialog or the
     * system prompt asks for the permission; onRequestPermissionsResult then finishes the work.
     * With the permission, setMediaAs runs immediately and the pending pair is cleared.
     */
    private void saveWithPermission(int requestCode, int trackIndex) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // The rationale dialog is used when the system reports that the user declined before.
            // Its OK button then requests the permission with pendingRequestCode.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                String message = getString(R.string.file_save_permission_request);
                DialogInterface.OnClickListener yesListener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // OK and Cancel share this listener (see showConfirmDialog), so the switch
                        // tells them apart; anything other than OK drops the pending request.
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Audio527724.this, new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                };
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                };

                showConfirmDialog(message, yesListener, cancelListener);
                return;
            }
            else {
                // The request code passes through the system prompt to onRequestPermissionsResult,
                // which takes the row from pendingTrackIndex.
                ActivityCompat.requestPermissions(this, new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
                return;
            }
        }
        else {
            // A code other than the three sound types does nothing here, but the pending pair is
            // still cleared.
            switch (requestCode) {
                case REQUEST_PERMISSION_RINGTONE:
                    setMediaAs(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case REQUEST_PERMISSION_NOTIFICATION:
                    setMediaAs(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case REQUEST_PERMISSION_ALARM:
                    setMediaAs(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }

            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Asks the playlist manager service to load the saved JSON list; the outcome arrives at
     * PlaylistManagerReceiver as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED. Callers pass 0 while
     * track info is showing or being restored, otherwise one day, which is 86,400,000 ms.
     */
    private void loadPlaylistFile(long maxAgeMillis) {
        Intent loadIntent = new Intent("com.JalraTec.SongsApp.Audio527724.PlaylistManager.action.LOAD", null, this, Audio527724_PlaylistManager.class);
        loadIntent.putExtra("com.JalraTec.SongsApp.PlaylistManager.extra.FILENAME", "Audio527724_playlist.json");
        // Maximum age of the saved playlist file
        loadIntent.putExtra("com.JalraTec.SongsApp.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(loadIntent);
    }

    /**
     * Shows the info dialog for item using info, which is StreamInfo.empty() when a live source is
     * not fetched. The pending task and item are cleared at once. The rest runs on the main
     * thread: it removes progress dialog 3, fills the trackInfo fields and opens dialog 2, whose
     * contents onPrepareDialog draws from those fields.
     */
    void showTrackInfo(final AudioItem item, final StreamInfo info) {
        pendingTask = null;
        pendingItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);
                    String shoutcastInfo;

                    // The check compares by reference with StreamInfo.empty(), which is the value
                    // passed when a live source is not fetched.
                    if (info != null && info != StreamInfo.empty()) {
                        String eol = System.getProperty("line.separator");
                        String nowPlaying = info.getStreamTitle();

                        // A non-empty stream title goes under the item title after a blank line.
                        // For example, title "Radio" and stream title "News" give "Radio", an
                        // empty line, then "News".
                        if (nowPlaying.length() > 0) {
                            trackInfoTitle = item.title + eol + eol + nowPlaying;
                        }
                        else {
                            trackInfoTitle = item.title;
                        }

                        // A non-zero status reads as online. The current and unique listeners,
                        // peak, maximum and bitrate then follow, one per line, each formatted
                        // through its own string resource.
                        if (info.status != 0) {
                            shoutcastInfo = getString(R.string.metadata_status_online);
                        }
                        else {
                            shoutcastInfo = getString(R.string.metadata_status_offline);
                        }

                        shoutcastInfo += eol +
                                getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + eol +
                                getString(R.string.metadata_peak_listeners, info.peakListeners) + eol +
                                getString(R.string.metadata_max_listeners, info.maxListeners) + eol +
                                getString(R.string.metadata_bitrate, info.bitrate);
                    }
                    else {
                        trackInfoTitle = item.title;
                        shoutcastInfo = "";
                    }

                    trackInfoShoutcast = shoutcastInfo;
                    // Artist, album and year are always blanked here, so dialog 2 hides those
                    // three sections for every lookup shown through this method.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    // A new dialog starts scrolled to the top rather than at the offset of an
                    // earlier one.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    shouldFetchHtml(item.source);
                }
            });
        }
    }

    // Sets shuffle mode for both main shuffle settings and player shuffle setting
    private void setShuffleMode(Playlist.ShuffleMode mode, String toast) {
        // The activity's list is reshuffled whenever SHUFFLE is chosen. The service's list is
        // reshuffled only when it does not share its order with this one (or there is no activity
        // list), so one shared order is not shuffled twice.
        if (playlist != null) {
            playlist.shuffleMode = mode;

            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist ap = audioService != null ? audioService.getPlaylist() : null;

        if (ap != null) {
            ap.shuffleMode = mode;

            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                boolean different = playlist != null ? !ap.sharesOrderWith(playlist) : true;

                if (different) {
                    ap.shuffle();
                }
            }
        }

        updateShuffleIcon(mode);
        // The mode name is committed synchronously under PLAYLIST_MODE. getShuffleMode reads it
        // back first, so this preference decides the next toggle and the menu check marks.
        SharedPreferences prefs = getPrefs();

        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();

            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }

        // Menu callers pass null and get no toast; the player-bar button passes a message.
        if (toast != null && toast.length() > 0) {
            showToast(toast);
        }
    }

    private void updateShuffleIcon(Playlist.ShuffleMode mode) {
        // The shuffle indicator is an optional view, so a layout without it is skipped.
        ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);

        if (shuffleButton != null) {
            int tint = inactiveTint;

            // SHUFFLE keeps the drawable already set and takes the active tint. SEQUENTIAL resets
            // the drawable with the inactive tint. The default branch tints and returns for any
            // other value.
            switch (mode) {
                case SHUFFLE:
                    tint = activeTint;
                    break;
                case SEQUENTIAL:
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    tint = inactiveTint;
                    break;
                default:
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
                    return;
            }

            shuffleButton.setColorFilter(tint, PorterDuff.Mode.SRC_IN);
        }
    }

    private void setRepeatMode(Playlist.RepeatMode mode, String toast) {
        // Same order as setShuffleMode: service, activity list, icon, the REPEAT_MODE preference,
        // then an optional toast. Here the service is told through setRepeatMode rather than by
        // editing its list.
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }

        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        updateRepeatIcon(mode);
        SharedPreferences prefs = getPrefs();

        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();

            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if (toast != null && toast.length() > 0) {
            showToast(toast);
        }
    }

    private void updateRepeatIcon(Playlist.RepeatMode mode) {
        ImageView repeatIcon = (ImageView)findViewById(R.id.indicator_repeat);

        if (repeatIcon != null) {
            int tint = inactiveTint;

            // ONE_TRACK shows the repeat-one drawable; ALL_TRACKS and OFF show the plain repeat
            // drawable. Both repeating modes end with the active tint and OFF with the inactive
            // one, applied after the switch.
            switch (mode) {
                case ONE_TRACK:
                    repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    tint = activeTint;
                    break;
                case ALL_TRACKS:
                    repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIcon.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    tint = activeTint;
                    break;
                case OFF:
                    repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    tint = inactiveTint;
                    break;
                default:
                    repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIcon.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
                    return;
            }

            repeatIcon.setColorFilter(tint, PorterDuff.Mode.SRC_IN);
        }
    }

    private void showConfirmDialog(String message, DialogInterface.OnClickListener onYes, DialogInterface.OnCancelListener onCancel) {
        // OK and Cancel both call onYes, so every caller's listener must switch on the button. The
        // back key or a tap outside goes to onCancel instead.
        new android.support.v7.app.AlertDialog.Builder(this).
                setMessage(message).
                setPositiveButton(android.R.string.ok, onYes).
                setNegativeButton(android.R.string.cancel, onYes).
                setOnCancelListener(onCancel).
                create().
                show();
    }

    private void updatePlayPauseButtons(boolean playing) {
        // Exactly one of play and pause is visible. Pause shows only when playing is true and the
        // service holds this screen's playlist, so playback of another list leaves the play button
        // up.
        boolean isPlaying = playing && isPlayingThisPlaylist();

        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }

        if (playButton != null) {
            if (isPlaying) {
                playButton.setVisibility(View.GONE);
            }
            else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }

        if (pauseButton != null) {
            if (isPlaying) {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    private boolean shouldFetchHtml(String path) {
        // False for a null path or for the source recorded in lastBadHtml; any other path may be
        // fetched.
        return path == null ? false : !path.equals(lastBadHtml);
    }

    /**
     * Used when the system does not allow this app to write settings. The pending pair is stored
     * first. OK opens the system write-settings page for this package with code 50;
     * onActivityResult checks again and, if allowed, continues through saveWithPermission with the
     * stored pair.
     */
    private void requestWriteSettings(int requestCode, int trackIndex) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;

        String message = getString(R.string.write_settings_permission_request);
        DialogInterface.OnClickListener yesListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        // Open the app's write settings page
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.JalraTec.SongsApp"));
                        startActivityForResult(intent, REQUEST_CODE_WRITE_SETTINGS);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                        break;
                }
            }
        };
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        };

        showConfirmDialog(message, yesListener, cancelListener);
    }

    /**
     * Null or empty messages show nothing. The single Toast is created on first use and then only
     * has its text replaced.
     */
    private void showToast(String message) {
        if (message != null) {
            if (message.length() > 0) {
                if (toast == null) {
                    toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
                }

                if (toast != null) {
                    toast.setText(message);
                    toast.show();
                }
            }
        }

    }
    private void applyToolbarColors(int color) {
        // -1 asks for the toolbar theme's contrast colour; any other value is used as the active
        // tint directly. If the colour is -1 and the theme has no toolbar theme, activeTint keeps
        // its previous value, which starts as 0xDFFFFFFF.
        if (color == -1) {
            final int toolbarThemeRes = ThemeUtils.resolveThemeValue(this, R.attr.toolbar_theme);

            if (toolbarThemeRes != 0) {
                activeTint = ThemeUtils.contrastColor(ThemeUtils.loadTheme(this, toolbarThemeRes));
            }
        }
        else {
            activeTint = color;
        }

        // The inactive tint starts equal to the active one and is derived from it through the
        // toolbar theme when that theme exists.
        inactiveTint = activeTint;

        // Resolved again here because the first lookup only runs for -1.
        final int toolbarThemeRes = ThemeUtils.resolveThemeValue(this, R.attr.toolbar_theme);

        if (toolbarThemeRes != 0) {
            inactiveTint = ThemeUtils.tintColor(ThemeUtils.loadTheme(this, toolbarThemeRes), activeTint);
        }

        // Play, pause, previous, next and both time labels take the active tint; shuffle and
        // repeat take the inactive one, which their update methods switch when a mode turns on.
        ImageView icon = (ImageView)findViewById(R.id.play);

        if (icon != null) {
            icon.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
        }

        icon = (ImageView)findViewById(R.id.pause);

        if (icon != null) {
            icon.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
        }

        TextView text = (TextView)findViewById(R.id.track_title);

        if (text != null) {
            text.setTextColor(activeTint);
        }

        text = (TextView)findViewById(R.id.time_current);

        if (text != null) {
            text.setTextColor(activeTint);
        }

        icon = (ImageView)findViewById(R.id.prev);

        if (icon != null) {
            icon.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
        }

        icon = (ImageView)findViewById(R.id.next);

        if (icon != null) {
            icon.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
        }

        icon = (ImageView)findViewById(R.id.indicator_shuffle);

        if (icon != null) {
            icon.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
        }

        icon = (ImageView)findViewById(R.id.indicator_repeat);

        if (icon != null) {
            icon.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
        }

        text = (TextView)findViewById(R.id.time_total);

        if (text != null) {
            text.setTextColor(activeTint);
        }
    }

    private void setMediaAs(int trackIndex, int type) {
        // Checks run in order: external storage mounted, playlist present, valid index, not a live
        // stream, and, for ringtones only, a phone radio. Each failure shows its own long toast.
        // On success SetRingtoneService receives the item, the playlist folder and the
        // RingtoneManager type; its broadcasts come back to SetRingtoneReceiver.
        String state = Environment.getExternalStorageState();

        if (Environment.MEDIA_MOUNTED.equals(state)) {
            if (playlist != null) {
                AudioItem item = playlist.isValidIndex(trackIndex) ? playlist.getItem(trackIndex) : null;

                if (item != null) {
                    if (!item.type.isLiveStream()) {
                        // Notification and alarm sounds skip the telephony check; only the
                        // ringtone needs hasTelephony.
                        if (hasTelephony() || type != RingtoneManager.TYPE_RINGTONE) {
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.JalraTec.SongsApp.SetRingtoneService.AUDIO_ITEM", item);
                            intent.putExtra("com.JalraTec.SongsApp.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            intent.putExtra("com.JalraTec.SongsApp.SetRingtoneService.RINGTONE_TYPE", type);
                            startService(intent);
                        }
                        else {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        }
                    }
                    else {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getMediaTypeLabel(type)), Toast.LENGTH_LONG).show();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getMediaTypeLabel(type)), Toast.LENGTH_LONG).show();
        }
    }

    private void setCurrentTimeText(String text) {
        // Lazy lookup, so the label is found again after onStop clears views or before the
        // controls were inflated.
        if (currentTimeView == null) {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }

        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    private void setTotalTimeText(String text) {
        if (totalTimeView == null) {
            totalTimeView = (TextView)findViewById(R.id.time_total);
        }

        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    private void playTrackAt(int index) {
        if (playlist != null) {
            // The index is set on the playlist first and stays set even when nothing is sent to
            // the service below.
            playlist.setCurrentIndex(index);
        }

        TrackListAdapter adapter = (TrackListAdapter )trackList.getAdapter();
        AudioItem item = adapter != null ? adapter.getItem(index) : null;

        // Playback is requested only when the adapter has an item at index and the service is
        // connected; otherwise the call only moves the current index.
        if (item != null) {
            // Playlist includes the selected item

            if (audioService != null) {
                // The whole playlist is handed over, so the service plays from this screen's list
                // and order.
                audioService.setPlaylist(playlist);
                audioService.resumePosition = 0;
                audioService.setResumeEnabled(false);
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.JalraTec.SongsApp.extra.TRACK_INDEX", index);
                startService(intent);
                // Clearing the cached view makes refreshPlayerUi take the title from the service,
                // since it does that whenever trackTitleView is null.
                trackTitleView = null;

                // Not bound, so the bind is made with the play intent and onServiceConnected
                // refreshes the controls; when bound, the refresh happens now.
                if (!serviceBound) {
                    bindRequested = true;
                    bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
                }
                else {
                    refreshPlayerUi();
                }
            }
        }
    }

    private void setTrackTitle(String text) {
        // statusText is updated even when the view is missing, so saved state and later
        // comparisons see the latest title.
        statusText = text;

        if (trackTitleView == null) {
            trackTitleView = (TextView)findViewById(R.id.track_title);
        }

        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    private static String getAnalyticsEvent() {
        // Always returns "audio_event".
        return "Audio".toLowerCase() + "_event";
    }

    private String getMediaTypeLabel(int type) {
        int resId;

        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                resId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                resId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                resId = R.string.alarm_sound;
                break;
            default:
                // Only ringtone, notification and alarm have labels; setMediaAs passes only those
                // three, and any other type throws IllegalArgumentException.
                throw new IllegalArgumentException("Invalid type: " + type);
        }

        return getString(resId);
    }

    private void expandPlaylist() {
        Intent expandIntent = new Intent("com.JalraTec.SongsApp.Audio527724.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio527724_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        // Builds a playlist with the asset path, the stored modes and this class name as id,
        // without adding tracks, and publishes it through setCurrentPlaylist. The intent then
        // names the four track arrays and the JSON file and asks for a save after expanding.
        expander.path = "Audio527724/playlist_968141_739462_527724";
        expander.loadMode = Playlist.LoadMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.id = getClass().getName();
        Playlist playlist = expander.build();
        // The manager reads the list from this static slot rather than from the intent, so it must
        // be set before startService.
        Audio527724_PlaylistManager.setCurrentPlaylist(playlist);
        expandIntent.putExtra("com.JalraTec.SongsApp.PlaylistManager.extra.FILES_RES_ID", R.array.Audio527724_track_files);
        expandIntent.putExtra("com.JalraTec.SongsApp.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio527724_track_titles);
        expandIntent.putExtra("com.JalraTec.SongsApp.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio527724_track_descriptions);
        expandIntent.putExtra("com.JalraTec.SongsApp.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio527724_track_types);
        expandIntent.putExtra("com.JalraTec.SongsApp.PlaylistManager.extra.FILENAME", "Audio527724_playlist.json");
        expandIntent.putExtra("com.JalraTec.SongsApp.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(expandIntent);
        // Start the spinner
        startRefreshSpinner();
    }

    /**
     * Creates the adapter on first use, otherwise swaps the current playlist into it. It then
     * scrolls to the row saved by savePlaybackState under listIndex, 0 when none was saved, and
     * finally acts on any waiting autoplay request.
     */
    private void refreshTrackList() {
        if (trackList == null) {
            return;
        }

        RecyclerView.Adapter adapter = trackList.getAdapter();

        if (adapter == null) {
            adapter = new TrackListAdapter(this, this, this, playlist, R.layout.audio_list_row_audio527724);
            trackList.setAdapter(adapter);
        }
        else {
            TrackListAdapter ta = (TrackListAdapter)trackList.getAdapter();

            if (ta != null) {
                ta.setPlaylist(playlist);
            }
        }

        // getPreferences is private to this activity class, separate from the named file returned
        // by getPrefs.
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);

        if (prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);

            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }

        // Autoplay needs both a playlist and a service. If either is missing, autoPlayTrack and
        // autoPlayPending stay set for onServiceConnected. A track starts only while the service
        // is stopped, or while it is paused on a different playlist. Otherwise the request is
        // dropped, but autoPlayTrack is still cleared.
        if (playlist != null && audioService != null) {
            boolean isSamePlaylist = false;

            if (autoPlayTrack >= 0) {
                isSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());

                if (audioService.isStopped() || (audioService.isPaused() && !isSamePlaylist)) {
                    playTrackAt(autoPlayTrack);
                }

                autoPlayTrack = -1;
            }
            else if (autoPlayPending) {
                isSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());

                if (audioService.isStopped() || (audioService.isPaused() && !isSamePlaylist)) {
                    playTrackAt(0);
                }
            }
            else {
                return;
            }

            // Reached after either autoplay branch; the early return above leaves state alone when
            // nothing was requested.
            autoPlayPending = false;
        }
    }

    private SharedPreferences getPrefs() {
        // Named preference file holding PLAYLIST_MODE and REPEAT_MODE, distinct from the
        // per-activity preferences used for the list position.
        SharedPreferences prefs = getSharedPreferences("com.JalraTec.SongsApp.AudioActivity", Context.MODE_PRIVATE);
        return prefs;
    }

    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode mode = null;
        SharedPreferences prefs = getPrefs();

        if (prefs != null) {
            // The stored name wins, with OFF as its default. valueOf throws for a name that is not
            // a RepeatMode constant.
            mode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }

        // mode is null only when prefs is null; the playlist, then the service, then OFF are the
        // fallbacks in that case.
        if (mode == null) {
            if (playlist != null) {
                return playlist.repeatMode;
            }

            if (audioService != null) {
                return audioService.getRepeatMode();
            }

            mode = Playlist.RepeatMode.OFF;
        }

        return mode;
    }

    private void savePlaybackState() {
        if (layoutManager != null) {
            // Records the first fully visible row, or 0 when no row is fully visible (-1). With a
            // playlist, its playback-state name and current index are saved too. It runs in
            // onPause and before a refresh.
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();

            if (index == -1) {
                index = 0;
            }

            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);

            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();

                if (editor != null) {
                    editor.putInt("listIndex", index);

                    if (playlist != null) {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }
        }
    }

    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode mode = null;
        SharedPreferences prefs = getPrefs();

        if (prefs != null) {
            // The stored name wins, with SEQUENTIAL as its default; valueOf throws for an unknown
            // name. The fallbacks below apply only when prefs is null.
            mode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }

        if (mode == null) {
            if (playlist != null) {
                return playlist.shuffleMode;
            }

            if (audioService != null) {
                return audioService.getShuffleMode();
            }

            mode = Playlist.ShuffleMode.SEQUENTIAL;
        }

        return mode;
    }

    /**
     * True when the service's playlist isSamePlaylist this one, whatever its playback state.
     */
    private boolean isPlayingThisPlaylist() {
        // True whenever the service's list is the same playlist as this one, whether it is
        // playing, paused or stopped.
        boolean result = false;

        if (audioService != null && playlist != null) {
            Playlist sp = audioService.getPlaylist();

            result = playlist.isSamePlaylist(sp);
        }

        return result;
    }

    private boolean canWriteSettings() {
        boolean result = true;

        // Before Android 6.0 (API 23) there is no runtime check, so it reports true.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            result = Settings.System.canWrite(this);
        }

        return result;
    }

    private boolean hasTelephony() {
        TelephonyManager manager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        // A missing TelephonyManager counts as having telephony. Only PHONE_TYPE_NONE reports
        // false, which hides the ringtone menu entry and makes setMediaAs refuse ringtones.
        boolean result = manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
        return result;
    }

    private void startRefreshSpinner() {
        if (refreshItem != null) {
            // With the menu item present the spinner shows at once; otherwise the request waits in
            // refreshPending for onCreateOptionsMenu.
            MenuItemCompat.setActionView(refreshItem, R.layout.refresh_progress);
            refreshPending = false;
        }
        else {
            refreshPending = true;
        }
    }

    private void stopRefreshSpinner() {
        if (refreshItem != null) {
            // Clears the action view, and the pending flag in both cases, so a later menu build
            // does not start a stale spinner.
            MenuItemCompat.setActionView(refreshItem, (View) null);
        }

        refreshPending = false;
    }

    private void refreshPlayerUi() {
        // The seek bar is looked up on every call, and nothing else runs without it. When the
        // service is missing or holds another list, the bar is disabled and zeroed, both times
        // read 0:00, the title reads no_track, blinking stops and the list redraws.
        seekBar = (SeekBar)this.findViewById(R.id.seekbar);

        if (seekBar != null) {
            if (audioService == null || !isPlayingThisPlaylist()) {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitle(getString(R.string.no_track));
                showTimeLabel();
                RecyclerView.Adapter adapter = trackList.getAdapter();

                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else {
                // This playlist is in the service. Once the track is prepared, the bar's maximum
                // becomes the duration and its progress the position, and progressUpdater is
                // scheduled when playing. An unprepared track only zeroes the bar.
                seekBar.setEnabled(true);

                if (audioService.isPrepared()) {
                    seekBar.setMax(audioService.getDuration());

                    // The service's now-playing text replaces the shown title only when no view
                    // was cached, no title is known, or no_track is showing; otherwise an error
                    // message or other text set earlier stays.
                    if (trackTitleView == null || this.statusText == null || this.statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    int pos = audioService.getPosition();
                    String text;

                    if (pos != -1) {
                        seekBar.setProgress(pos);
                        text = TimeFormatter.format(pos);
                    } else {
                        seekBar.setProgress(0);
                        text = "0:00";
                    }

                    setCurrentTimeText(text);
                    pos = audioService.getDuration();
                    // A duration of -1 shows 0:00.
                    setTotalTimeText(pos != -1 ? TimeFormatter.format(pos) : "0:00");

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
                else {
                    seekBar.setProgress(0);
                }

                // A new listener replaces the old one on every refresh.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // Only user drags seek; progress set by the updater arrives with fromUser
                        // false. The label follows the drag even when another list is playing, but
                        // seekTo is then skipped.
                        if (fromUser) {
                            if (audioService != null) {
                                if (Audio527724.this.isPlayingThisPlaylist()) {
                                    audioService.seekTo(progress);
                                }

                                Audio527724.this.setCurrentTimeText(TimeFormatter.format(progress));
                            }
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                        // Do nothing
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                        // Do nothing
                    }
                });
                updatePlayPauseButtons(audioService.isPlaying());
            }
        }
    }

    private void savePlaylist() {
        Intent saveIntent = new Intent("com.JalraTec.SongsApp.Audio527724.PlaylistManager.action.SAVE", null, this, Audio527724_PlaylistManager.class);
        saveIntent.putExtra("com.JalraTec.SongsApp.PlaylistManager.extra.FILENAME", "Audio527724_playlist.json");
        // The manager reads the list from this static slot, so it must be set before the SAVE
        // request; the reply is PLAYLIST_SAVED.
        Audio527724_PlaylistManager.setCurrentPlaylist(playlist);
        startService(saveIntent);
    }

    private void showTimeLabel() {
        // Stops blinking and forces the label visible, whichever phase the blinker was in.
        if (blinker != null && currentTimeView != null) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private boolean cachedFileExists(String key) {
        // False without a cache service or with a null or empty key; otherwise it checks whether a
        // file exists at the cache path for the key.
        return cacheService != null && key != null && key.length() > 0 && new File(cacheService.getItemPath(key)).exists();
    }

    // Hands a newly loaded playlist to the audio service, keeping the current track if it is the same playlist
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Nothing happens without a service or a new list. A service with no list simply receives
        // the new one.
        if (audioService != null && newPlaylist != null) {
            Playlist sp = audioService.getPlaylist();

            if (sp != null) {
                Playlist.trace();

                // When the service holds a different object than this screen's list, it must be
                // the same playlist or the method returns and the service keeps its list. If the
                // object is this screen's own list, no index is carried over.
                if (!sp.isIdentical(playlist)) {
                    if (!sp.isSamePlaylist(newPlaylist)) {
                        return;
                    }

                    int index = sp.getCurrentIndex();

                    // The service list's current index is kept when it still names the service's
                    // current item. Otherwise the item is looked up in the new list, first as an
                    // item and then by source, and -1 means it was not found.
                    if (index == -1 || !AudioItem.areSameTrack(sp.getItem(index), audioService.getCurrentItem())) {
                        AudioItem current = audioService.getCurrentItem();

                        if (current != null) {
                            index = newPlaylist.indexOf(current);

                            if (index == -1) {
                                index = newPlaylist.indexOfSource(current.source);
                            }
                        } else {
                            index = -1;
                        }
                    }

                    // An index that is invalid for the new list leaves that list's own current
                    // index unchanged.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }

                // The new list takes on the service's playback state whenever the service had a
                // list.
                newPlaylist.playbackState = audioService.getState();
            }

            // resumePosition is reset to 0 on every hand-over, the same as at every other setPlaylist
            // call in this class.
            audioService.setPlaylist(newPlaylist);
            // Resume position is zeroed, but unlike the other hand-overs resuming is not switched
            // off here.
            audioService.resumePosition = 0;
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        // Screen title reported to analytics.
        return getString(R.string.Audio527724_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        // Screen type reported to analytics.
        return "Audio";
    }

    @Override
    public void onClick(View v) {
        // Dispatches on the view id of the player-bar buttons registered in onCreate.
        if (v != null) {
            int id = v.getId();

            // Play hands the playlist to the service and starts its current index, or 0 without a
            // list. Unlike playTrackAt, resuming is not switched off, and the service must already
            // be connected.
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.resumePosition = 0;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra("com.JalraTec.SongsApp.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.JalraTec.SongsApp.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    getAnalyticsEvent();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                // Pause and stop only send the action; the receiver updates the buttons when the
                // state broadcast arrives.
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.prev) {
                // When the service plays another list or none, previous and next only move this
                // list's index and redraw the rows, without starting playback.
                if (isPlayingThisPlaylist()) {
                    // Talk to the service directly
                    Intent intent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
                    startService(intent);
                } else {
                    if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = trackList.getAdapter();

                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.next) {
                if (isPlayingThisPlaylist()) {
                    // Talk to the service directly
                    Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);
                } else {
                    if (playlist != null) {
                        playlist.next(Playlist.TrackAdvance.MANUAL);
                        RecyclerView.Adapter adapter = trackList.getAdapter();

                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.indicator_shuffle) {
                // Toggles from the stored mode: SEQUENTIAL becomes SHUFFLE, and anything else
                // becomes SEQUENTIAL.
                Playlist.ShuffleMode mode = getShuffleMode();

                if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, each with its own toast.
                Playlist.RepeatMode mode = getRepeatMode();

                switch (mode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
            }
        }
    }

    @Override
    public void onItemClick(int position) {
        // Negative positions, such as RecyclerView.NO_POSITION (-1), are ignored.
        if (position < 0) {
            return;
        }

        playTrackAt(position);
        getAnalyticsEvent();
        getActivityTitleForAnalytics();
    }

    /**
     * Each entry carries the track position as its item id and the action as its group id,
     * Menu.FIRST plus an offset. onContextItemSelected switches on that group. The track info
     * entry needs a non-null item, and the ringtone entry also needs telephony.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position) {
        // A menu is built only for a valid row of an existing playlist. A null item still gets the
        // sound and share entries, under a generic header.
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);

            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(Menu.FIRST + 5, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (ringtoneMenuEnabled && hasTelephony()) {
                menu.add(Menu.FIRST, position, 0, R.string.audio_context_menu_ringtone);
            }

            if (notificationMenuEnabled) {
                menu.add(Menu.FIRST + 1, position, 0, R.string.audio_context_menu_notification_sound);
            }

            if (alarmMenuEnabled) {
                menu.add(Menu.FIRST + 2, position, 0, R.string.audio_context_menu_alarm_sound);
            }

            if (shareMenuEnabled) {
                menu.add(Menu.FIRST + 3, position, 0, R.string.audio_context_menu_share);
            }

            // The cache and player entries, each only where its handler acts
            if (item != null && item.isDownloadable() && !item.type.isLiveStream()) {
                menu.add(Menu.FIRST + 10, position, 0, R.string.audio_context_menu_download_and_play);
                menu.add(Menu.FIRST + 11, position, 0, R.string.audio_context_menu_download);

                // Cancel appears only for queued or downloading items and delete only for cached
                // ones, so both depend on the cache service being bound.
                if (cacheService != null) {
                    CacheItem.CacheState state = cacheService.getItem(item.source).state;

                    if (state == CacheItem.CacheState.QUEUED || state == CacheItem.CacheState.DOWNLOADING) {
                        menu.add(Menu.FIRST + 12, position, 0, R.string.audio_context_menu_cancel_download);
                    }

                    if (cacheService.isCached(item.source)) {
                        menu.add(Menu.FIRST + 18, position, 0, R.string.audio_context_menu_delete_cached_file);
                    }
                }
            }

            if (audioService != null) {
                // playingThisTrack means the service holds this playlist and this row is its
                // current index, in any state. Pause then needs it playing, and stop needs it not
                // stopped.
                boolean playingThisTrack = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position);
                menu.add(Menu.FIRST + 13, position, 0, R.string.play);

                if (playingThisTrack && audioService.isPlaying()) {
                    menu.add(Menu.FIRST + 15, position, 0, R.string.pause);
                }

                if (playingThisTrack && !audioService.isStopped()) {
                    menu.add(Menu.FIRST + 16, position, 0, R.string.stop);
                }

                // Reset progress is offered for the current track or for any item the cache has an
                // entry for.
                if (playingThisTrack || (item != null && cacheService != null && cacheService.containsItem(item.source))) {
                    menu.add(Menu.FIRST + 17, position, 0, R.string.audio_context_menu_reset_progress);
                }
            }
        }
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        // False, so window colours are not handled here.
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        // Parent screen class names come from the activity_000_classes array.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // Delegates to the shared checker with the "material" key.
        boolean result = parentChecker.canReach(this, "material");
        return result;
    }

    @Override
    protected boolean isToolbarEnabled() {
        // The toolbar is always shown on this screen.
        return true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only the write-settings return is handled here. When writing is now allowed, the stored
        // request resumes through saveWithPermission, which may still ask for storage permission;
        // when it is refused, the request is dropped. The superclass sees every result.
        if (requestCode == REQUEST_CODE_WRITE_SETTINGS) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
                    saveWithPermission(pendingRequestCode, pendingTrackIndex);
                }
            } else {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * id is the track position set in onCreateItemContextMenu, and the group selects the action. An id
     * of -1 has no track and goes to the superclass, as do unknown groups.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id carries the row; -1 means the entry is not tied to a row.
        int id = item.getItemId();

        if (id == -1) {
            return super.onContextItemSelected(item);
        }

        boolean logEvent = false;
        AudioItem aitem;
        int group = item.getGroupId();

        switch (group) {
            // Ringtone, notification and alarm follow one path: write-settings permission first,
            // then storage permission, then setMediaAs for the row.
            case Menu.FIRST:
                if (ringtoneMenuEnabled) {
                    if (canWriteSettings()) {
                        saveWithPermission(REQUEST_PERMISSION_RINGTONE, id);
                    } else {
                        requestWriteSettings(REQUEST_PERMISSION_RINGTONE, id);
                    }
                }

                break;
            case Menu.FIRST + 1:
                if (notificationMenuEnabled) {
                    if (canWriteSettings()) {
                        saveWithPermission(REQUEST_PERMISSION_NOTIFICATION, id);
                    } else {
                        requestWriteSettings(REQUEST_PERMISSION_NOTIFICATION, id);
                    }
                }

                break;
            case Menu.FIRST + 2:
                if (alarmMenuEnabled) {
                    if (canWriteSettings()) {
                        saveWithPermission(REQUEST_PERMISSION_ALARM, id);
                    } else {
                        requestWriteSettings(REQUEST_PERMISSION_ALARM, id);
                    }
                }

                break;
            case Menu.FIRST + 3: {
                // Share builds a plain-text send intent from describeNowPlaying; a missing
                // playlist or item shows an error toast instead.
                if (!shareMenuEnabled) {
                    break;
                }

                Intent shareIntent = null;

                if (playlist != null) {
                    AudioItem selectedItem = playlist.getItem(id);

                    if (selectedItem != null) {
                        String shareText = describeNowPlaying(selectedItem);

                        if (shareText.length() == 0) {
                            shareText = getString(R.string.listening_to, ColorUtils.colorName(this, accentColor));
                        }

                        shareIntent = new Intent(Intent.ACTION_SEND);
                        shareIntent.setType("text/plain");
                        shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                    } else {
                        Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }

                if (shareIntent != null) {
                    startActivity(shareIntent);
                }

                break;
            }
            case Menu.FIRST + 5:
                // Show Track Info
                if (playlist != null) {
                    AudioItem selectedItem = playlist.getItem(id);

                    if (selectedItem != null) {
                        selectedItem.type.isLiveStream();
                        // The item waits in pendingItem for onPrepareDialog, which starts the
                        // lookup when progress dialog 3 appears.
                        pendingItem = selectedItem;
                        showDialog(3);
                    }
                }

                break;
            case Menu.FIRST + 10:
                // Download, then play
                if (playlist != null) {
                    // Download-and-play applies only to downloadable items that are not live
                    // streams, matching the checks used when the menu was built.
                    aitem = playlist.getItem(id);

                    if (aitem != null && aitem.isDownloadable() && !aitem.type.isLiveStream()) {
                        // Each PendingIntent gets its own code from PendingIdSource, so the
                        // playlist-load intent and the play intent never resolve to the same
                        // PendingIntent.
                        int requestCode = PendingIdSource.next();
                        // The play intent carries the row index, player type 0, the playlist id,
                        // the manager's action prefix and the title when there is one, plus a
                        // PendingIntent for loading the saved JSON list. The download then fires
                        // it.
                        Playlist p = playlist;
                        String title = aitem.title;
                        Intent playIntent = new Intent("com.JalraTec.SongsApp.audio.action.PLAY", null, this, AudioService.class);
                        playIntent.putExtra("com.JalraTec.SongsApp.extra.TRACK_INDEX", id);
                        playIntent.putExtra("com.JalraTec.SongsApp.extra.PLAYER_TYPE", 0);

                        if (p != null) {
                            playIntent.putExtra("com.JalraTec.SongsApp.extra.PLAYLIST_ID", p.id);
                        }

                        playIntent.putExtra("com.JalraTec.SongsApp.extra.PLAYLIST_MANAGER_PREFIX", Audio527724_PlaylistManager.getActionPrefix());

                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("com.JalraTec.SongsApp.extra.TITLE", title);
                        }

                        Intent loadIntent = Audio527724_PlaylistManager.createLoadIntent(this, "Audio527724_playlist.json");
                        playIntent.putExtra("com.JalraTec.SongsApp.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, PendingIdSource.next(), loadIntent, 0));
                        PendingIntent autoplayIntent = PendingIntent.getService(this, requestCode, playIntent, 0);

                        // Without a PendingIntent the download is not started, and a toast reports
                        // that the audio service cannot be started.
                        if (autoplayIntent == null) {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            return true;
                        }

                        // With the cache service bound, the download starts directly with the
                        // autoplay intent. Otherwise the same request goes out as a DOWNLOAD
                        // intent with AUTOPLAY true, which also starts the cache service.
                        if (cacheService != null) {
                            cacheService.startDownload(aitem.source, false, true, autoplayIntent);
                        }
                        else {
                            Intent dlIntent = new Intent("com.JalraTec.SongsApp.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            dlIntent.putExtra("com.JalraTec.SongsApp.extra.FROM_URI", aitem.source);
                            dlIntent.putExtra("com.JalraTec.SongsApp.extra.AUTOPLAY", true);
                            dlIntent.putExtra("com.JalraTec.SongsApp.extra.AUTOPLAY_INTENT", autoplayIntent);
                            startService(dlIntent);
                        }

                        logEvent = true;
                    }
                }

                break;
            case Menu.FIRST + 11:
                // Download
                if (playlist != null) {
                    aitem = playlist.getItem(id);

                    if (aitem != null && aitem.isDownloadable() && !aitem.type.isLiveStream()) {
                        // Plain download, by direct call when bound or by a DOWNLOAD intent with
                        // AUTOPLAY false otherwise.
                        if (cacheService != null) {
                            cacheService.download(aitem.source);
                        }
                        else {
                            Intent dlIntent = new Intent("com.JalraTec.SongsApp.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            dlIntent.putExtra("com.JalraTec.SongsApp.extra.FROM_URI", aitem.source);
                            dlIntent.putExtra("com.JalraTec.SongsApp.extra.AUTOPLAY", false);
                            startService(dlIntent);
                        }
                    }
                }

                break;
            case Menu.FIRST + 12:
                // Cancel download
                if (playlist != null && cacheService != null) {
                    // Cancelling needs the bound cache service; there is no intent fallback here.
                    aitem = playlist.getItem(id);

                    if (aitem != null) {
                        cacheService.cancelDownload(aitem.source);
                    }
                }

                break;
            // Groups 13 and 14 both play the row through playTrackAt and count as analytics
            // events.
            case Menu.FIRST + 13:
            case Menu.FIRST + 14:
                playTrackAt(id);
                logEvent = true;
                break;
            case Menu.FIRST + 15:
                if (audioService != null && playlist != null) {
                    // Pause and stop act only when the row is still the service's current track of
                    // this playlist, checked again at selection time.
                    boolean playingThisTrack = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(id);

                    if (playingThisTrack) {
                        audioService.resumePosition = 0;
                        audioService.setResumeEnabled(false);
                        Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                }

                break;
            case Menu.FIRST + 16:
                if (audioService != null && playlist != null) {
                    boolean playingThisTrack = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(id);

                    if (playingThisTrack) {
                        audioService.resumePosition = 0;
                        audioService.setResumeEnabled(false);
                        Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                }

                break;
            case Menu.FIRST + 17:
                // Reset Progress: set position to 0 in cache file and in track index
                if (audioService != null && playlist != null) {
                    // The current track is zeroed in the player and in the cache; any other row
                    // only in the cache. The list redraws only when something was reset.
                    boolean playingThisTrack = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(id);
                    boolean updateList = false;

                    if (playingThisTrack) {
                        // Just start over
                        audioService.resumePosition = 0;
                        audioService.setResumeEnabled(false);
                        audioService.seekTo(0);

                        if (cacheService != null) {
                            cacheService.setItemProgress(playlist.getSourceAt(id), 0);
                        }

                        updateList = true;
                    }
                    else if (cacheService != null) {
                        cacheService.setItemProgress(playlist.getSourceAt(id), 0);
                        updateList = true;
                    }

                    if (updateList) {
                        RecyclerView.Adapter adapter = trackList.getAdapter();

                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }

                break;
            case Menu.FIRST + 18:
                // Delete cached file
                if (playlist != null) {
                    // Deleting goes to the bound cache service or, when unbound, through a DELETE
                    // intent.
                    AudioItem cacheItem = playlist.getItem(id);

                    if (cacheItem != null) {
                        if (cacheService != null) {
                            cacheService.deleteItem(cacheItem.source);
                        }
                        else {
                            Intent deleteIntent = new Intent("com.JalraTec.SongsApp.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            deleteIntent.putExtra("com.JalraTec.SongsApp.extra.FROM_URI", cacheItem.source);
                            startService(deleteIntent);
                        }
                    }
                }

                break;
            default:
                return super.onContextItemSelected(item);
        }

        if (logEvent) {
            getAnalyticsEvent();
            getActivityTitleForAnalytics();
        }

        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio527724_activity_title);
        // The player-bar layout is inflated into the music_controls stub. Setting View.NO_ID
        // leaves the inflated root's own id in place, and a null result hides the stub.
        ViewStub stub = (ViewStub)findViewById(R.id.music_controls);

        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();

            if (inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // Each player-bar button routes its clicks to onClick; any button missing from the layout
        // is skipped.
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }

        if (playButton != null) {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }

        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        ImageButton button = (ImageButton)findViewById(R.id.prev);

        if (button != null) {
            button.setOnClickListener(this);
        }

        button = (ImageButton)findViewById(R.id.next);

        if (button != null) {
            button.setOnClickListener(this);
        }

        button = (ImageButton)findViewById(R.id.indicator_shuffle);

        if (button != null) {
            button.setOnClickListener(this);
        }

        button = (ImageButton)findViewById(R.id.indicator_repeat);

        if (button != null) {
            button.setOnClickListener(this);
        }

        trackList = (RecyclerView)findViewById(R.id.recycler);
        // The list's own size does not depend on its contents, so adapter changes need no relayout
        // of the RecyclerView itself.
        trackList.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        trackList.setLayoutManager(layoutManager);

        if (accentColor == -1) {
            accentColor = ColorUtils.accentColor(this);
        }

        boolean restoringTrackInfo = false;

        // Restores the info-dialog texts, the status title and the refresh flags. A parcelled
        // pendingItem means a lookup was still running and counts like an open dialog when
        // choosing the file age below.
        if (savedInstanceState != null) {
            restoringTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = restoringTrackInfo;
            // The key LastBad7Html matches the one written in onSaveInstanceState.
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");

            if (pendingItem != null) {
                restoringTrackInfo = true;
            }

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");

            if (statusText != null) {
                setTrackTitle(statusText);
            }

            refreshPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();

        // A recreated screen has used the intent's track request already.
        if (intent != null && savedInstanceState == null) {
            // The extra names the track to start once playlist and service are ready; -1 when
            // absent.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        autoPlayPending = false;

        // The activity starts playlist work only while the manager is idle. An expandable list is
        // loaded from file, with age 0 when track info is involved and otherwise one day; a plain
        // list is built at once from the four arrays and shown.
        if (!Audio527724_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio527724_track_types,
                    R.array.Audio527724_track_files);

            if (playlistExpandable) {
                needRefreshAction = true;
                loadPlaylistFile(showingTrackInfo || restoringTrackInfo ? 0 : TimeUnit.DAYS.toMillis(1));
            } else {
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.path = "Audio527724/playlist_968141_739462_527724";
                expander = expander.addTracks(this,
                        R.array.Audio527724_track_files,
                        R.array.Audio527724_track_titles,
                        R.array.Audio527724_track_descriptions,
                        R.array.Audio527724_track_types);
                expander.loadMode = Playlist.LoadMode.AUTOMATIC;
                expander.shuffleMode = getShuffleMode();
                expander.repeatMode = getRepeatMode();
                expander.id = getClass().getName();
                playlist = expander.build();
                refreshTrackList();
            }
        } else {
            // The manager is already busy and will broadcast the list. A fresh start only records
            // whether the list is expandable; a running expand also shows the spinner.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio527724_track_types,
                        R.array.Audio527724_track_files);
                needRefreshAction = playlistExpandable;
            }

            if (Audio527724_PlaylistManager.isExpanding(this)) {
                // Start the spinner
                startRefreshSpinner();
            }
        }

        // Hardware volume keys on this screen adjust the music stream.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        // Load ad
        LinearLayout layout = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdHelper.load(this, layout);
        Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();

        if (display != null) {
            // The current rotation of the default display is stored in displayRotation.
            displayRotation = display.getRotation();
        }

        // -1 applies the theme's colours until onToolbarSwatchReady supplies real ones.
        applyToolbarColors(-1);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // Dialog 2 shows track info, with contents filled in onPrepareDialog; dialog 3 is the
        // indeterminate progress shown while a lookup runs.
        switch (id) {
            case 2:
                // The inflated view is kept so onPrepareDialog can fill it and onSaveInstanceState
                // can read its scroll offset.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new android.support.v7.app.AlertDialog.Builder(this).
                        setCancelable(true).
                        setView(trackInfoView).
                        setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                showingTrackInfo = false;
                            }
                        }).
                        setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        }).
                        create();
            case 3:
                ProgressDialog progressDialog;
                progressDialog = new ProgressDialog(this);
                // No buttons are added, so the back key or a tap outside cancels it.
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancelling stops the running lookup and removes the dialog, so the next
                        // showDialog(3) builds a new one and runs onPrepareDialog again.
                        if (pendingTask != null) {
                            pendingTask.cancel(true);
                            pendingTask = null;
                            pendingItem = null;
                            Audio527724.this.removeDialog(3);
                        }
                    }
                });
                return progressDialog;
            default:
                return super.onCreateDialog(id);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = this.getMenuInflater();

        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // When enabled, share shows as a toolbar action when there is room, with the share icon;
        // otherwise it is removed.
        if (shareMenuItemEnabled) {
            MenuItem item = menu.findItem(R.id.share);

            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);

                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // Refresh stays only for expandable lists. A spinner requested earlier starts now that
        // refreshItem exists.
        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);

            if (refreshPending) {
                startRefreshSpinner();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        // After the superclass's delayed-load step, the ad is loaded into the same layout used in
        // onCreate.
        super.onDelayedAdLoad();
        // Load ad
        LinearLayout layout = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdHelper.load(this, layout);
    }

    @Override
    protected void onDestroy() {
        // Any metadata lookup is cancelled and the service reference dropped. Unbinding has
        // already happened in onStop.
        if (pendingTask != null) {
            pendingTask.cancel(true);
            pendingTask = null;
        }

        pendingItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // result marks items handled here; unhandled ones go to the superclass.
        boolean result = false;
        Playlist.ShuffleMode shuffleMode;
        Playlist.RepeatMode repeatMode;

        switch (item.getItemId()) {
            // This item always answers with the no_current_track toast.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                result = true;
                break;
            case R.id.refresh: {
                // Refresh saves the list position first, then expands the list again from the
                // arrays, showing the spinner.
                savePlaybackState();

                expandPlaylist();
                getAnalyticsEvent();
                getActivityTitleForAnalytics();
                result = true;
                break;
            }
            // Repeat one track, all tracks, or none
            case R.id.repeat_mode_all:
                // Repeat items are consumed only when there is a playlist; otherwise the
                // superclass receives them.
                if (playlist != null) {
                    repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(repeatMode, null);
                    result = true;
                }

                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    repeatMode = Playlist.RepeatMode.OFF;
                    setRepeatMode(repeatMode, null);
                    result = true;
                }

                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    repeatMode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(repeatMode, null);
                    result = true;
                }

                break;
            case R.id.share: {
                String shareText = "";

                // A prepared service supplies the text: listening_to with its now-playing text
                // unless that is no_track, then a shareable item's source. Without one, the
                // playlist's current item is described. An empty result falls back to the accent
                // colour's name.
                if (audioService != null && audioService.isPrepared()) {
                    String nowPlayingText = audioService.getNowPlayingText();

                    if (nowPlayingText != null && nowPlayingText.length() > 0 ) {
                        if (!nowPlayingText.equals(getString(R.string.no_track))) {
                            shareText = getString(R.string.listening_to, nowPlayingText);
                        }
                    }

                    AudioItem currentItem = audioService.getCurrentItem();

                    if (currentItem != null && currentItem.isShareable()) {
                        if (shareText.length() > 0) {
                            shareText += " ";
                        }

                        shareText += currentItem.source;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    shareText = describeNowPlaying(playlist.getCurrentItem());
                }

                if (shareText.length() == 0) {
                    shareText = getString(R.string.listening_to, ColorUtils.colorName(this, accentColor));
                }

                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(shareIntent);
                result = true;
                break;
            }
            // Shuffle playlist items
            case R.id.shuffle_mode_off:
                // Shuffle items set the mode but leave result false, so the superclass also
                // receives them.
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                setShuffleMode(shuffleMode, null);
                break;
            case R.id.shuffle_mode_on:
                shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                setShuffleMode(shuffleMode, null);
                break;
            // Stop playback
            case R.id.stop:
                // Stop is consumed even when the service is not connected.
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }

                result = true;
                break;
            default:
                break;
        }

        if (!result) {
            if (super.onOptionsItemSelected(item)) {
                return true;
            }

            return false;
        }

        return true;
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Saves the list position and playback state each time the screen leaves the foreground.
        savePlaybackState();
        configChanging = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch (id) {
            case 2:
                // Nothing is drawn unless the dialog is meant to be showing and its view exists.
                if (showingTrackInfo && trackInfoView != null) {
                    TextView titleText = (TextView)trackInfoView.findViewById(R.id.title_text);

                    if (titleText != null) {
                        // An empty or missing title falls back to track_has_no_title; every other
                        // section is hidden when its text is empty.
                        titleText.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));
                    }

                    View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                    View artistLine = trackInfoView.findViewById(R.id.artist_line);
                    TextView artistText = (TextView)trackInfoView.findViewById(R.id.artist_text);

                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.VISIBLE);
                        }

                        if (artistLine != null) {
                            artistLine.setVisibility(View.VISIBLE);
                        }

                        if (artistText != null) {
                            artistText.setText(trackInfoArtist);
                            artistText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.GONE);
                        }

                        if (artistLine != null) {
                            artistLine.setVisibility(View.GONE);
                        }

                        if (artistText != null) {
                            artistText.setVisibility(View.GONE);
                        }
                    }

                    View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                    View albumLine = trackInfoView.findViewById(R.id.album_line);
                    TextView albumText = (TextView)trackInfoView.findViewById(R.id.album_text);

                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.VISIBLE);
                        }

                        if (albumLine != null) {
                            albumLine.setVisibility(View.VISIBLE);
                        }

                        if (albumText != null) {
                            albumText.setText(trackInfoAlbum);
                            albumText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.GONE);
                        }

                        if (albumLine != null) {
                            albumLine.setVisibility(View.GONE);
                        }

                        if (albumText != null) {
                            albumText.setVisibility(View.GONE);
                        }
                    }

                    View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                    View yearLine = trackInfoView.findViewById(R.id.year_line);
                    TextView yearText = (TextView)trackInfoView.findViewById(R.id.year_text);

                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.VISIBLE);
                        }

                        if (yearLine != null) {
                            yearLine.setVisibility(View.VISIBLE);
                        }

                        if (yearText != null) {
                            yearText.setText(trackInfoYear);
                            yearText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.GONE);
                        }

                        if (yearLine != null) {
                            yearLine.setVisibility(View.GONE);
                        }

                        if (yearText != null) {
                            yearText.setVisibility(View.GONE);
                        }
                    }

                    View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcastText = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);

                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.VISIBLE);
                        }

                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.VISIBLE);
                        }

                        if (shoutcastText != null) {
                            shoutcastText.setText(trackInfoShoutcast);
                            shoutcastText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.GONE);
                        }

                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.GONE);
                        }

                        if (shoutcastText != null) {
                            shoutcastText.setVisibility(View.GONE);
                        }
                    }

                    View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                    View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                    TextView descriptionText = (TextView)trackInfoView.findViewById(R.id.description_text);

                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.VISIBLE);
                        }

                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.VISIBLE);
                        }
                        if (descriptionText != null) {
                            descriptionText.setText(trackInfoDescription);
                            descriptionText.setVisibility(View.VISIBLE);
                            // The scroll is posted so it runs after layout, when the scroll view
                            // knows its content height.
                            final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);

                            if (scrollView != null) {
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.GONE);
                        }

                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.GONE);
                        }

                        if (descriptionText != null) {
                            descriptionText.setVisibility(View.GONE);
                        }
                    }
                }

                break;
            case 3:
                // Dialog 3 starts the lookup for pendingItem. Live streams use UrlMetadataTask
                // unless shouldFetchHtml refuses, in which case info shows at once with
                // StreamInfo.empty(). Assets open a descriptor for AssetInfoTask, and other
                // sources go to StreamMetadataTask.
                if (pendingItem != null) {
                    final AudioItem item = pendingItem;

                    if (item.type.isLiveStream()) {
                        if (shouldFetchHtml(item.source)) {
                            pendingItem = item;
                            MetadataLoader.ResultCallback callback = new MetadataLoader.ResultCallback() {
                                @Override
                                public void onResult(Object result) {
                                    showTrackInfo(item, (StreamInfo)result);
                                }
                            };
                            // The listener receives the item and this activity.
                            pendingTask = new UrlMetadataTask(new TrackLoadListener(this, item));
                            ((UrlMetadataTask)pendingTask).execute(item.source);
                        } else {
                            showTrackInfo(item, StreamInfo.empty());
                        }
                    } else {
                        pendingItem = item;
                        MetadataLoader.ResultCallback callback = new MetadataLoader.ResultCallback() {
                            @Override
                            public void onResult(Object result) {
                                showTrackInfo(item, (StreamInfo)result);
                            }
                        };

                        if (item.isAsset()) {
                            pendingTask = new AssetInfoTask(new TrackInfoLoadedCallback(this, item));
                            String path;
                            String folder;

                            // Asset paths are relative to the playlist folder when one is set. For
                            // example, folder "music" and path "a.mp3" give "music/a.mp3". A dialog
                            // restored while the list still loads uses the folder the list is built with.
                            try {
                                // The asset descriptor is opened on the main thread; only reading
                                // it happens in the task.
                                path = item.source;
                                folder = playlist != null ? playlist.folder : "Audio527724/playlist_968141_739462_527724";

                                if (folder != null && !"".equals(folder)) {
                                    path = folder + "/" + path;
                                }

                                AssetFileDescriptor afd = getAssets().openFd(path);
                                ((AssetInfoTask)pendingTask).execute(afd);
                            } catch (IOException e) {
                                // A missing asset clears the pending lookup, removes the progress
                                // dialog and shows not_found with the source name.
                                e.printStackTrace();
                                pendingTask = null;
                                pendingItem = null;

                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            removeDialog(3);
                                            String message = getString(R.string.metadata_status_not_found, item.source);
                                            showToast(message);
                                        }
                                    });
                                }
                            }
                        } else {
                            pendingTask = new StreamMetadataTask(new TrackInfoLoadedCallback(this, item));
                            ((StreamMetadataTask) pendingTask).execute(item.source);
                        }
                    }
                } else if (handler != null) {
                    // With nothing to look up, the progress dialog closes and not_found is shown
                    // with an empty name.
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(3);
                            String message = getString(R.string.metadata_status_not_found, "");
                            showToast(message);
                        }
                    });
                }

                break;
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Each time the menu opens, the submenu entries matching the stored shuffle and repeat
        // modes are checked.
        MenuItem item = menu.findItem(R.id.shuffle_mode);

        if (item != null) {
            SubMenu subMenu = item.getSubMenu();

            if (subMenu != null) {
                int menuItemId = getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                MenuItem subItem = subMenu.findItem(menuItemId);

                if (subItem != null) {
                    subItem.setChecked(true);
                }
            }
        }

        item = menu.findItem(R.id.repeat_mode);

        if (item != null) {
            SubMenu subMenu = item.getSubMenu();

            if (subMenu != null) {
                int menuItemId;
                Playlist.RepeatMode repeatMode = getRepeatMode();

                // Any repeat mode other than ONE_TRACK or ALL_TRACKS checks the off entry.
                switch (repeatMode) {
                    case ONE_TRACK:
                        menuItemId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        menuItemId = R.id.repeat_mode_all;
                        break;
                    case OFF:
                    default:
                        menuItemId = R.id.repeat_mode_off;
                        break;
                }

                MenuItem subItem = subMenu.findItem(menuItemId);

                if (subItem != null) {
                    subItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // The row comes from pendingTrackIndex, set by saveWithPermission. The pending pair is
        // cleared whatever the outcome, and other codes go to the superclass.
        switch (requestCode) {
            case REQUEST_PERMISSION_RINGTONE:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setMediaAs(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }

                break;
            case REQUEST_PERMISSION_NOTIFICATION:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setMediaAs(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }

                break;
            case REQUEST_PERMISSION_ALARM:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setMediaAs(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }

                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }

        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // On return from the stopped state, an expandable list reads the manager's last status.
        // EXPANDED expands again and SAVED reloads the file with the one-day limit; other statuses
        // do nothing.
        if (playlistExpandable) {
            AdHelper.resume();
            PlaylistStatus status = Audio527724_PlaylistManager.readStatus(this);

            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylistFile(TimeUnit.DAYS.toMillis(1));
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks a configuration change until onPause resets it.
        configChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Written under the same keys that onCreate reads back.
        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }

        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        // The scroll offset is read from the live dialog only while it shows; otherwise no
        // TrackInfoScrollY is written and onCreate uses 0.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);

            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", refreshPending);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // The preferred player type is read on every start.
        playerType = PodcastPreferences.getPlayerType(this);

        // Binds the player with a START intent unless already bound or a bind is pending; onStop
        // clears both flags.
        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            Intent intent = new Intent("com.JalraTec.SongsApp.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.JalraTec.SongsApp.extra.PLAYER_TYPE", 0);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }

        // Each receiver is registered once, since onStop nulls it after unregistering.
        if (audioReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.JalraTec.SongsApp.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.JalraTec.SongsApp.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.JalraTec.SongsApp.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.JalraTec.SongsApp.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.JalraTec.SongsApp.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();

            if (audioReceiver != null) {
                broadcastManager.registerReceiver(audioReceiver, intentFilter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.JalraTec.SongsApp.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.JalraTec.SongsApp.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();

            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, intentFilter);
            }
        }

        if (playlistReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.JalraTec.SongsApp.Audio527724.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.JalraTec.SongsApp.Audio527724.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.JalraTec.SongsApp.Audio527724.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.JalraTec.SongsApp.Audio527724.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.JalraTec.SongsApp.Audio527724.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();

            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, intentFilter);
            }
        }

        if (!cacheBound) {
            // bindService's return value becomes cacheBound, so a failed bind is tried again on
            // the next start and onStop unbinds only a successful one.
            cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // Draws the controls from whatever service is already known, before any new connection
        // completes.
        refreshPlayerUi();
    }

    @Override
    protected void onStop() {
        super.onStop();

        // An expandable list is written back unless the manager is already saving or expanding.
        if (playlistExpandable && !Audio527724_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        // The reconcile task is cancelled so it stops between rows and skips its redraw.
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }

        // Stops the blinking label.
        blinker.stop();

        // Unbind from the service
        if (serviceBound || bindRequested) {
            // Unbound once a bind was requested, connected or not. Both flags reset so onStart
            // binds again.
            unbindService(playerConnection);
            // Bound or only requested, the player connection is released and both flags reset, so
            // the next onStart binds again.
            serviceBound = false;
            bindRequested = false;
        }

        // Unregister the broadcast receivers
        if (audioReceiver != null) {
            broadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }

        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // Views are forgotten so the next start looks them up again, and the spinner is removed.
        trackTitleView = null;
        seekBar = null;
        stopRefreshSpinner();
    }

    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int textColor) {
        // A background of -1 leaves the player bar's colour alone. The text colour always goes to
        // applyToolbarColors, where -1 means theme colours.
        if (backgroundColor != -1) {
            toolbarColor = backgroundColor;
            LinearLayout controlsLayout = (LinearLayout)findViewById(R.id.music_controls);

            if (controlsLayout != null) {
                controlsLayout.setBackgroundColor(toolbarColor);
            }
        }

        applyToolbarColors(textColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        // Uses audio_main, which holds the music_controls stub and the recycler that onCreate
        // looks up.
        setContentView(R.layout.audio_main);
    }

    /**
     * Source that shouldFetchHtml refuses to fetch. It is volatile, so a write from another thread
     * is seen here, and it is saved under LastBad7Html.
     */
    volatile String lastBadHtml;

    // Brings the cache states of the playlist items in line with the player state
    final class PlaylistCacheTask extends AsyncTask {
        /**
         * Must be set before execute; the background work reads the playlist and both services
         * through it.
         */
        Audio527724 activity;

        @Override
        protected final Object doInBackground(Object[] optionalArgs) {
            // Returns whether any cache entry changed, and onPostExecute redraws the list only
            // then. Work happens only with both a playlist and a cache service.
            boolean updated = false;
            Playlist p = activity.playlist;

            if (p != null && activity.cacheService != null) {
                AudioService service = activity.audioService;
                AudioCacheService cache = activity.cacheService;
                // Whether to keep cached files and whether to download automatically are read once
                // per run.
                boolean saved = CacheSettings.keepCached();
                boolean download = CacheSettings.autoDownload();

                if (service != null) {
                    boolean samePlaylist = activity.playlist.isSamePlaylist(service.getPlaylist());
                    // With another playlist in the service, rows are matched against
                    // AudioItem.empty(), so no row counts as current.
                    AudioItem audioItem = samePlaylist ? service.getCurrentItem() : AudioItem.empty();

                    for (int i = 0, n = activity.playlist.size(); i < n; i++) {
                        if (isCancelled()) {
                            break;
                        }

                        AudioItem item = activity.playlist.getItem(i);

                        if (item != null) {
                            String url = item.source;
                            boolean isCurrent = item.isSameTrack(audioItem);

                            if (cache.containsItem(url)) {
                                CacheItem cacheItem = cache.getItem(url);

                                // A cached entry keeps its flag only when caching is kept and its
                                // file exists. A DOWNLOADED entry without the flag becomes cached
                                // when kept, or is reset to NONE.
                                if (cacheItem.cached) {
                                    boolean keep = saved && activity.cachedFileExists(cacheItem.key);

                                    if (!keep) {
                                        activity.cacheService.setItemFlag(url, false);
                                        updated = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean keep = saved && activity.cachedFileExists(cacheItem.key);

                                    if (keep) {
                                        activity.cacheService.setItemFlag(url, true);
                                    } else {
                                        activity.cacheService.setItemStatus(url, CacheItem.CacheState.NONE);
                                    }

                                    updated = true;
                                }

                                CacheItem.CacheState state = cacheItem.state;

                                // QUEUED entries are sent to download again when auto-download is
                                // on, if still downloadable and not live. A PLAYING or STREAMING
                                // entry that is not the current row becomes STOPPED.
                                if (download && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        activity.cacheService.download(item.source);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (!samePlaylist || !isCurrent)) {
                                    activity.cacheService.setItemStatus(url, CacheItem.CacheState.STOPPED);
                                    updated = true;
                                }
                            }

                            // The current row takes STREAMING, PLAYING or PAUSED from the service;
                            // a stopped service leaves it unchanged.
                            if (samePlaylist && isCurrent) {
                                if (service.isPlaying()) {
                                    if (service.isStreaming()) {
                                        cache.setItemStatus(url, CacheItem.CacheState.STREAMING);
                                    } else {
                                        cache.setItemStatus(url, CacheItem.CacheState.PLAYING);
                                    }

                                    updated = true;
                                } else if (service.isPaused()) {
                                    cache.setItemStatus(url, CacheItem.CacheState.PAUSED);
                                    updated = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a player service only the cached and downloaded reconciliation runs.
                    for (int i = 0, n = activity.playlist.size(); i < n; i++) {
                        if (isCancelled()) {
                            break;
                        }

                        AudioItem item = activity.playlist.getItem(i);

                        if (item != null) {
                            String url = item.source;

                            if (cache.containsItem(url)) {
                                CacheItem cacheItem = cache.getItem(url);

                                if (cacheItem.cached) {
                                    boolean keep = saved && activity.cachedFileExists(cacheItem.key);

                                    if (!keep) {
                                        activity.cacheService.setItemFlag(url, false);
                                        updated = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean keep = saved && activity.cachedFileExists(cacheItem.key);

                                    if (keep) {
                                        activity.cacheService.setItemFlag(url, true);
                                    } else {
                                        activity.cacheService.setItemStatus(url, CacheItem.CacheState.NONE);
                                    }

                                    updated = true;
                                }
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService cache = activity.cacheService;
            }

            return updated;
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            // updated is the Boolean returned by doInBackground.
            Boolean updated = (Boolean)result;

            // Cancelled runs and runs that changed nothing skip the redraw.
            if (!isCancelled() && updated) {
                if (activity.trackList != null) {
                    RecyclerView.Adapter adapter = activity.trackList.getAdapter();

                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }

    /**
     * Receives broadcasts from the AudioService and updates the player controls.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Extract data included in the Intent
            String action = intent.getAction();

            // Broadcasts while the service holds another list are ignored, so these controls
            // follow only this screen's playlist.
            if (!isPlayingThisPlaylist()) {
                return;
            }

            if ("com.JalraTec.SongsApp.broadcast.STATE_CHANGED".equals(action)) {
                String name = intent.getStringExtra("com.JalraTec.SongsApp.extra.STATE");
                intent.getIntExtra("com.JalraTec.SongsApp.extra.PLAYER_TYPE", 0);
                // valueOf throws when the state extra is missing or names no PlaybackState.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(name);

                switch (state) {
                    // Preparing shows the pause button at once, stops blinking and zeroes the bar
                    // and time.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }

                        updatePlayPauseButtons(true);
                        showTimeLabel();

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }

                        setCurrentTimeText("0:00");
                        break;
                    case Playing:
                        refreshPlayerUi();
                        updatePlayPauseButtons(true);
                        showTimeLabel();
                        break;
                    // Paused starts the blinking time label; Preparing, Playing and Stopped end it
                    // through showTimeLabel.
                    case Paused:
                        updatePlayPauseButtons(false);

                        if (blinker != null) {
                            blinker.start();
                        }

                        break;
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar)findViewById(R.id.seekbar);
                        }

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }

                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        showTimeLabel();

                        // Stopped blanks the title unless no_track is already showing.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }

                        break;
                    default:
                        break;
                }
                // Update track list item status
                RecyclerView.Adapter adapter = trackList.getAdapter();

                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }

            } else if ("com.JalraTec.SongsApp.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // The position extra defaults to 0 when missing.
                    int pos = intent.getIntExtra("com.JalraTec.SongsApp.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(pos);
                    setCurrentTimeText(TimeFormatter.format(pos));
                }
            } else if ("com.JalraTec.SongsApp.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("com.JalraTec.SongsApp.extra.NOW_PLAYING_TEXT");

                // Empty text shows no_track. When the service is stopped and a title other than
                // no_track is showing, the title is blanked instead of showing the new text.
                if (text == null || text.length() == 0) {
                    text = getString(R.string.no_track);
                } else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped &&
                        statusText != null && !statusText.equals(getString(R.string.no_track))) {
                    text = "";
                }

                setTrackTitle(text);
            } else if ("com.JalraTec.SongsApp.broadcast.ERROR".equals(action)) {
                // Error text replaces the title. Because statusText then holds it, refreshPlayerUi
                // keeps it instead of overwriting it with the now-playing text.
                String text = intent.getStringExtra("com.JalraTec.SongsApp.extra.ERROR_MESSAGE");

                if (text != null) {
                    setTrackTitle(text);
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!"com.JalraTec.SongsApp.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.JalraTec.SongsApp.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Applies the playlist manager's results to this screen.
            String action = intent.getAction();

            if ("com.JalraTec.SongsApp.Audio527724.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                AudioService player = audioService;
                // isPlaying is computed before playlist is replaced, so isSamePlaylist compares the
                // service's list with the old one. A service with no playlist also counts as
                // playing this one.
                boolean isPlaying = player != null && (player.getPlaylist() == null || player.getPlaylist().isSamePlaylist(playlist));
                // The stored modes are read before the list is replaced and override whatever the
                // loaded list carried.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                // The manager hands over the list through its static current playlist, not through
                // the intent; a null leaves the screen unchanged.
                Playlist p = Audio527724_PlaylistManager.getCurrentPlaylist();

                if (p != null) {
                    playlist = p;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshTrackList();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    // A loaded list is written back to the file at once. For an expanded list,
                    // expandPlaylist already asked for a save after expanding.
                    savePlaylist();

                    // A service that had the old list, or none, also receives the new list, after
                    // syncServicePlaylist may already have set it.
                    if (isPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.resumePosition = 0;
                    }

                    refreshPlayerUi();

                    // Blink the time label while paused
                    if (audioService != null && isPlayingThisPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (blinker != null) {
                            blinker.start();
                        }
                    }
                }
            } else if ("com.JalraTec.SongsApp.Audio527724.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No usable saved file, so the list is expanded from the arrays instead.
                expandPlaylist();
            } else if ("com.JalraTec.SongsApp.Audio527724.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                AudioService player = audioService;
                boolean isPlaying = player != null && (player.getPlaylist() == null || player.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist p = Audio527724_PlaylistManager.getCurrentPlaylist();

                if (p != null) {
                    playlist = p;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshTrackList();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    if (isPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.resumePosition = 0;
                    }
                }

                stopRefreshSpinner();
            } else if ("com.JalraTec.SongsApp.Audio527724.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.JalraTec.SongsApp.Audio527724.PlaylistManager.broadcast.ERROR".equals(action)) {
                // Only an expanding error needs action here, ending the spinner. valueOf throws
                // for a status name that is not a PlaylistStatus.
                String statusName = intent.getStringExtra("com.JalraTec.SongsApp.PlaylistManager.extra.STATUS");

                if (statusName != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);

                    switch (status) {
                        case ERROR_LOADING:
                            break;
                        case ERROR_SAVING:
                            break;
                        case ERROR_EXPANDING:
                            stopRefreshSpinner();
                            break;
                    }
                }
            }
        }
    }
}
