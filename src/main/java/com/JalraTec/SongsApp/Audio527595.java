package com.JalraTec.SongsApp;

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

import java.io.File;
import java.io.IOException;

/**
 * Acts as its own click listener for the music control buttons and as the adapter's row click and
 * context-menu listener, so taps on rows arrive here as playlist indexes.
 */
public class Audio527595
extends AndromoActivity
implements View.OnClickListener,
TrackListAdapter.ItemClickListener,
TrackListAdapter.ItemContextMenuListener {
    /**
     * Filename the playlist manager loads from, saves to and expands into; every load, save and
     * expand request here sends this same name, so all of them act on one stored playlist.
     */
    private static final String DATA_FILENAME = "Audio527595_playlist.json";
    /**
     * Name passed to the cache service's requestLoad once the cache connection is up.
     */
    private static final String CACHE_FILENAME = "Audio527595_cache.dat";
    private static final String ANALYTICS_ACTIVITY_TYPE = "Audio";
    /**
     * Keys for the saved-instance Bundle: the status text, the track-info dialog fields and scroll
     * offset, the pending info item and the refresh and expandable flags are written in
     * onSaveInstanceState and read back in onCreate.
     */
    private static final String STATUS_TEXT = "StatusText";
    private static final String GETTING_TRACK_INFO = "GettingTrackInfo";
    private static final String TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String TRACK_INFO_YEAR = "TrackInfoYear";
    private static final String TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    private static final String LAST_BAD_HTML = "LastBad7Html";
    private static final String SHOWING_TRACK_INFO = "ShowingTrackInfo";
    private static final String START_REFRESH_ANIMATION = "StartProgressWhenActionReady";
    private static final String NEED_REFRESH_ACTION = "NeedRefreshAction";
    private static final String PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";
    /**
     * Intent extras read only on a fresh launch; AUTO_PLAY_TRACK gives a playlist index to start,
     * -1 when absent.
     */
    private static final String AUTO_PLAY_TRACK = "AutoPlayTrack";
    private static final String FROM_NOTIFICATION = "fromNotification";
    /**
     * Keys in the activity's private preferences, written by savePlaybackState; LIST_INDEX is read
     * back by updateListView to restore the scroll position.
     */
    private static final String LIST_INDEX = "listIndex";
    private static final String PLAYER_STATE = "playerState";
    private static final String CURRENT_TRACK = "currentTrack";
    private static final String TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
    private static boolean enabled = true;
    private int toolbarColor;
    /**
     * -1 means not yet resolved; onCreate replaces it with the theme accent colour, whose colour
     * name fills share text when no track text is available.
     */
    int themeColor = -1;
    /**
     * Together these hold one pending ringtone, notification or alarm request across the
     * permission dialogs and the system settings screen: the context-menu group (1 to 3) and the
     * playlist index. -1 in either means nothing is pending, and each outcome path resets both.
     */
    private int permissionRequestCode = -1;
    private int pendingTrackIndex = -1;
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * Created on first use by showToast and then reused.
     */
    private Toast toast = null;
    /**
     * Starting values are kept only until applyThemeColors runs in onCreate and again when the
     * toolbar swatch is ready; active tints play, pause, prev, next and the time texts, inactive
     * the shuffle and repeat indicators when their mode is off.
     */
    private int activeIconColor = -536870913;
    private int inactiveIconColor = -536870913;
    /**
     * serviceBound turns true only in onServiceConnected; serviceBindPending is set as soon as
     * bindService is called, so onStart does not bind twice and onStop still unbinds a connection
     * that has not arrived yet.
     */
    private boolean serviceBound = false;
    private boolean serviceBindPending = false;
    /**
     * Null until the playback connection delivers it and again after onDestroy; most uses check
     * for null first.
     */
    private AudioService audioService;
    /**
     * Gate the ringtone, notification, alarm and share entries both when the context menu is built
     * and when a choice is handled.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareMenuVisible = true;
    /**
     * Static helper used by isParentReachable.
     */
    private static AndromoActivity.ActivityHelper themeHelper = new AndromoActivity.ActivityHelper();
    /**
     * Toggled by each textBlinker tick to decide whether the next tick shows or hides the
     * current-time label.
     */
    private boolean textBlinkVisible = false;
    /**
     * Created on the thread that builds the activity, so runnables posted to it run on the UI
     * thread; the metadata callbacks use it to show and remove dialogs.
     */
    private final Handler handler = new Handler();
    private int displayRotation = -1;
    /**
     * Receivers live from onStart to onStop: created and registered only when null, unregistered
     * and nulled in onStop, so a start never registers a second copy.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private AudioCacheService audioCacheService;
    /**
     * Set from bindService's return value in onStart and updated again by the cache connection
     * callbacks.
     */
    private boolean cacheServiceBound;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Started each time the cache service connects and cancelled in onStop.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * Content view of the track-info dialog; inflated when dialog 2 is created and filled on every
     * prepare.
     */
    private View trackInfoView;
    /**
     * Texts shown by the track-info dialog, where empty or null sections are hidden. They live in
     * fields and in the saved Bundle so a recreated activity can show the same dialog again.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Vertical scroll offset of the dialog's scroll view: 0 for newly fetched info, or the saved
     * offset after recreation.
     */
    int trackInfoScrollY;
    boolean showingTrackInfo;
    /**
     * Last value the metadata retriever stored through setLastHtml; a live-stream URL equal to it
     * skips the network fetch. Declared volatile, so a write from any thread is visible to reads
     * on the UI thread.
     */
    volatile String lastBadHtml;
    /**
     * Item whose info the progress dialog (id 3) is fetching; set before showDialog(3), cleared
     * when info arrives, fails or is cancelled, and saved across recreation.
     */
    AudioItem pendingItem;
    /**
     * Running metadata task, cancelled when the progress dialog is cancelled or the activity is
     * destroyed.
     */
    MetadataLoader currentMetadataTask;
    /**
     * Playlist index requested by the launching intent, -1 for none; it is consumed once, either
     * when the service connects or when the list is next updated with a service present.
     */
    private int autoPlayTrack = -1;
    private String statusText;
    /**
     * When true, track 0 is started once both a playlist and the service are available; it is
     * consumed the same way as autoPlayTrack.
     */
    private boolean autoPlayPending;
    /**
     * True when the track arrays must be expanded by the playlist manager instead of being built
     * in place; it selects loading in onCreate, saving in onStop and reloading in onRestart.
     */
    private boolean playlistExpandable;
    private boolean activityRetained;
    /**
     * Whether the refresh menu item is kept; set for expandable playlists.
     */
    private boolean needRefreshAction;
    /**
     * Records a refresh animation requested before the menu item exists, so onCreateOptionsMenu
     * can start it once the item is found; it is also saved across recreation.
     */
    private boolean refreshAnimating;
    private MenuItem refreshMenuItem;
    /**
     * Both set in onCreate; several methods read recyclerView without a null check, so they rely
     * on onCreate having run first.
     */
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Playlist this screen shows; replaced by each loaded or expanded playlist, and by the
     * service's own instance when the service already holds the same playlist.
     */
    private Playlist playlist;
    private CacheQuery playlistHolder;
    /**
     * Views found lazily and cached; seekBar and trackTitleView are cleared in onStop so they are
     * looked up again, and refreshPlaybackUi re-finds the seek bar on every call.
     */
    private SeekBar seekBar;
    private TextView trackTitleView;
    private ImageButton pauseButton;
    private ImageButton playButton;
    private TextView currentTimeView;
    private TextView totalTimeView;

    /**
     * Builds share text for an item: the title, then any non-empty artist, album and year joined
     * by ", " in brackets, then the source for shareable items. For title Song, no artist, album
     * Best and year 1999 the inner text is "Song (Best, 1999)". Without a title only the source is
     * used, and the result always passes through the listening_to format string.
     */
    private String getNowPlayingText(AudioItem currentItem) {
        String titleText = "";
        if (currentItem != null) {
            String toPlay = currentItem.title;
            if (toPlay != null && toPlay.length() > 0) {
                String artist = currentItem.artist;
                String album = currentItem.album;
                String year = currentItem.year;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                String metadata = "";
                // Artist leads when present; otherwise album and then year take its place, so
                // separators only appear between values that exist.
                if (artist != null && artist.length() > 0) {
                    metadata = metadata + artist;
                    if (hasAlbum) {
                        metadata = metadata + ", " + album;
                    }
                    if (hasYear) {
                        metadata = metadata + ", " + year;
                    }
                } else {
                    if (hasAlbum) {
                        metadata = metadata + album;
                        if (hasYear) {
                            metadata = metadata + ", " + year;
                        }
                    } else if (hasYear) {
                        metadata = metadata + year;
                    }
                }
                titleText = toPlay;
                if (metadata.length() > 0) {
                    titleText = titleText + " (" + metadata + ")";
                }
                // Shareable items append their source string after a space, following the
                // bracketed metadata.
                if (currentItem.isShareable()) {
                    if (titleText.length() > 0) {
                        titleText = titleText + " ";
                    }
                    titleText = titleText + currentItem.source;
                }
            } else {
                String source = currentItem.source;
                if (source != null && source.length() > 0) {
                    titleText = currentItem.source;
                }
            }
        }
        // A null item leaves the text empty, so the format string receives an empty argument.
        return this.getString(R.string.listening_to, titleText);
    }

    /**
     * type is the context-menu group (1 ringtone, 2 notification, 3 alarm) and doubles as the
     * permission request code, so onRequestPermissionsResult can tell which sound to set. Both
     * values are stored first because the answer arrives later, through a dialog or the permission
     * callback.
     */
    private void requestStoragePermission(int type, int itemIndex) {
        this.permissionRequestCode = type;
        this.pendingTrackIndex = itemIndex;
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
            // When the system says a rationale is due, the app's own confirmation dialog runs
            // first, and only its OK button goes on to the system request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                this.showConfirmDialog(this.getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener(){

                    @Override
                    public final void onClick(DialogInterface dialog, int button) {
                        // Any other button is handled like a refusal.
                        switch (button) {
                            // The stored code equals type, so the result comes back under the same
                            // group number.
                            case DialogInterface.BUTTON_POSITIVE: {
                                ActivityCompat.requestPermissions(Audio527595.this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, Audio527595.this.permissionRequestCode);
                                break;
                            }
                            default: {
                                Audio527595.this.permissionRequestCode = -1;
                                Audio527595.this.pendingTrackIndex = -1;
                                break;
                            }
                            case DialogInterface.BUTTON_NEGATIVE: {
                                Audio527595.this.permissionRequestCode = -1;
                                Audio527595.this.pendingTrackIndex = -1;
                            }
                        }
                    }
                }, new DialogInterface.OnCancelListener(){

                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        // Back or an outside tap also drops the pending request.
                        Audio527595.this.permissionRequestCode = -1;
                        Audio527595.this.pendingTrackIndex = -1;
                    }
                });
            } else {
                // No rationale needed: ask straight away with the group number as request code,
                // leaving the stored values for onRequestPermissionsResult.
                ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, type);
            }
        } else {
            // Already granted, so act at once. Group 3 maps to TYPE_ALARM, the alarm value
            // getSoundTypeName accepts.
            switch (type) {
                case 1: {
                    this.setAsRingtoneOrSound(itemIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                }
                case 2: {
                    this.setAsRingtoneOrSound(itemIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                }
                case 3: {
                    this.setAsRingtoneOrSound(itemIndex, RingtoneManager.TYPE_ALARM);
                }
            }
            // Nothing will call back in this branch, so the pending request is cleared here.
            this.permissionRequestCode = -1;
            this.pendingTrackIndex = -1;
        }
    }

    /**
     * Asks the playlist manager service to load the saved playlist file, sending loadThreshold as
     * the maximum age in milliseconds. The answer comes back as a PLAYLIST_LOADED or
     * PLAYLIST_NOT_LOADED broadcast, and the latter makes the receiver expand the playlist from
     * the resource arrays.
     */
    private void loadPlaylist(long loadThreshold) {
        Intent loadIntent = new Intent("com.JalraTec.SongsApp.Audio527595.PlaylistManager.action.LOAD", null, this, Audio527595_PlaylistManager.class);
        loadIntent.putExtra("com.JalraTec.SongsApp.PlaylistManager.extra.FILENAME", DATA_FILENAME);
        loadIntent.putExtra("com.JalraTec.SongsApp.PlaylistManager.extra.MAX_AGE_MILLISECS", loadThreshold);
        this.startService(loadIntent);
    }

    /**
     * Entry point for fetched metadata: the task and pending item are cleared at once, but the
     * dialog swap is posted to the handler so it runs on the UI thread whatever thread calls this.
     */
    void showTrackInfo(final AudioItem item, final StreamInfo info) {
        this.currentMetadataTask = null;
        this.pendingItem = null;
        if (this.handler != null) {
            this.handler.post(new Runnable(){

                @Override
                public final void run() {
                    // The progress dialog is removed before the info dialog is shown, so the two
                    // do not stack and a later showDialog(3) builds the progress dialog afresh.
                    Audio527595.this.removeDialog(3);
                    String shoutcast;
                    // StreamInfo.empty() is compared by identity; it and null both mean no server
                    // statistics, leaving only the item title.
                    if (info != null && info != StreamInfo.empty()) {
                        String titleSpacing = System.getProperty("line.separator");
                        // A non-empty stream title is placed below the item title after a blank
                        // line; title Radio with stream title News gives Radio, an empty line,
                        // then News.
                        Audio527595.this.trackInfoTitle = info.getStreamTitle().length() > 0 ? item.title + titleSpacing + titleSpacing + info.getStreamTitle() : item.title;
                        // Status, listener counts, peak, maximum and bitrate each take one line,
                        // the last without a trailing separator.
                        shoutcast = Audio527595.this.getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + titleSpacing;
                        shoutcast = shoutcast + Audio527595.this.getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + titleSpacing;
                        shoutcast = shoutcast + Audio527595.this.getString(R.string.metadata_peak_listeners, info.peakListeners) + titleSpacing;
                        shoutcast = shoutcast + Audio527595.this.getString(R.string.metadata_max_listeners, info.maxListeners) + titleSpacing;
                        shoutcast = shoutcast + Audio527595.this.getString(R.string.metadata_bitrate, info.bitrate);
                    } else {
                        Audio527595.this.trackInfoTitle = item.title;
                        shoutcast = "";
                    }
                    Audio527595.this.trackInfoShoutcast = shoutcast;
                    // Artist, album and year are set empty, so those sections are hidden and only
                    // title, server lines and description show.
                    Audio527595.this.trackInfoArtist = "";
                    Audio527595.this.trackInfoAlbum = "";
                    Audio527595.this.trackInfoYear = "";
                    Audio527595.this.trackInfoDescription = item.description;
                    // New info always opens scrolled to the top, and showingTrackInfo lets
                    // onPrepareDialog fill the view.
                    Audio527595.this.trackInfoScrollY = 0;
                    Audio527595.this.showingTrackInfo = true;
                    Audio527595.this.showDialog(2);
                    Audio527595.this.differsFromLastHtml(item.source);
                }
            });
        }
    }

    /**
     * SHUFFLE only changes the tint and keeps the current drawable; every other mode resets the
     * shuffle drawable and uses the inactive colour.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode inShuffleMode) {
        ImageButton iconIndicator = (ImageButton)this.findViewById(R.id.indicator_shuffle);
        if (iconIndicator != null) {
            switch (inShuffleMode) {
                case SEQUENTIAL: {
                    iconIndicator.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    iconIndicator.setColorFilter(this.inactiveIconColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                case SHUFFLE: {
                    iconIndicator.setColorFilter(this.activeIconColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                default: {
                    iconIndicator.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    iconIndicator.setColorFilter(this.inactiveIconColor, PorterDuff.Mode.SRC_IN);
                }
            }
        }
    }

    /**
     * Applies the mode to both the screen's playlist and the service's playlist, which may be
     * separate objects, then updates the icon, persists the choice and optionally shows a toast.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String toastString) {
        Playlist servicePlaylist = null;
        if (this.playlist != null) {
            this.playlist.shuffleMode = mode;
            // Switching to SHUFFLE reorders at once; SEQUENTIAL only changes the mode field here.
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                this.playlist.shuffle();
            }
        }
        if (this.audioService != null) {
            servicePlaylist = this.audioService.getPlaylist();
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                // When sharesOrderWith reports a shared order with the local list, the service's
                // list is left as it is; otherwise it gets its own shuffle.
                boolean equal = false;
                if (this.playlist != null) {
                    equal = servicePlaylist.sharesOrderWith(this.playlist);
                }
                if (!equal) {
                    servicePlaylist.shuffle();
                }
            }
        }
        this.updateShuffleIcon(mode);
        SharedPreferences prefs = this.getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor prefsEditor = prefs.edit();
            if (prefsEditor != null) {
                // Stored under PLAYLIST_MODE in the shared file read by getShuffleMode; commit
                // writes synchronously, so the next read sees the new value.
                prefsEditor.putString("PLAYLIST_MODE", mode.name());
                prefsEditor.commit();
            }
        }
        // Menu selections pass null and stay silent; indicator taps pass a message.
        if (toastString != null && toastString.length() > 0) {
            this.showToast(toastString);
        }
    }

    /**
     * ONE_TRACK switches to the repeat-one drawable with the active colour; ALL_TRACKS uses the
     * plain repeat drawable with the active colour, and OFF or any other mode the plain drawable
     * with the inactive colour.
     */
    private void updateRepeatIcon(Playlist.RepeatMode mode) {
        ImageView repeatIndicator = (ImageView)this.findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            switch (mode) {
                case OFF: {
                    repeatIndicator.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(this.inactiveIconColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                case ONE_TRACK: {
                    repeatIndicator.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatIndicator.setColorFilter(this.activeIconColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                case ALL_TRACKS: {
                    repeatIndicator.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    int tintColor = ThemeUtils.resolveColor(this, R.attr.colorPrimary);
                    repeatIndicator.setColorFilter(tintColor);
                    repeatIndicator.setColorFilter(this.activeIconColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                default: {
                    repeatIndicator.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(this.inactiveIconColor, PorterDuff.Mode.SRC_IN);
                }
            }
        }
    }

    /**
     * Sets the mode on the service first, then on the local playlist, so playback follows even
     * when the two hold different objects; persisted under REPEAT_MODE like the shuffle mode.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastString) {
        if (this.audioService != null) {
            this.audioService.setRepeatMode(repeatMode);
        }
        if (this.playlist != null) {
            this.playlist.repeatMode = repeatMode;
        }
        this.updateRepeatIcon(repeatMode);
        SharedPreferences prefs = this.getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor prefsEditor = prefs.edit();
            if (prefsEditor != null) {
                prefsEditor.putString("REPEAT_MODE", repeatMode.name());
                prefsEditor.commit();
            }
        }
        if (toastString != null && toastString.length() > 0) {
            this.showToast(toastString);
        }
    }

    /**
     * OK and Cancel share one click listener, which tells them apart by its button argument; back
     * or an outside tap goes to the cancel listener instead.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener onClickListener, DialogInterface.OnCancelListener onCancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, onClickListener).setNegativeButton(android.R.string.cancel, onClickListener).setOnCancelListener(onCancelListener).create().show();
    }

    /**
     * The pause button shows only when the argument is true and the service holds this activity's
     * playlist; in every other case the play button shows. Button views are looked up once and
     * cached.
     */
    private void updatePlayPauseButtons(boolean playButtonVisible) {
        boolean isPlaying = playButtonVisible && this.isPlayingPlaylist();
        // Whenever both views are found, exactly one of play and pause ends up visible.
        if (this.playButton == null) {
            this.playButton = (ImageButton)this.findViewById(R.id.play);
        }
        if (this.playButton != null) {
            if (isPlaying) {
                this.playButton.setVisibility(View.GONE);
            } else {
                this.playButton.setVisibility(View.VISIBLE);
            }
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton)this.findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            if (isPlaying) {
                this.pauseButton.setVisibility(View.VISIBLE);
            } else {
                this.pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * False when the cache service is not bound or the name is null or empty; otherwise asks the
     * cache service for the file's path and checks that the file exists on disk. Called from the
     * CacheSyncTask background thread.
     */
    private boolean cachedFileExists(String fileName) {
        return this.audioCacheService != null && fileName != null && fileName.length() > 0 && new File(this.audioCacheService.getItemPath(fileName)).exists();
    }

    /**
     * True only for a non-null URL different from the last value recorded by the retriever, so a
     * null URL counts as already seen.
     */
    private boolean differsFromLastHtml(String url) {
        return url != null && !url.equals(this.lastBadHtml);
    }

    /**
     * First step for sound requests when this app may not yet write system settings. The request
     * is stored, and OK opens the system screen for this package with request code 50;
     * onActivityResult then checks the grant and continues with the storage permission.
     */
    private void requestWriteSettingsPermission(final int type, final int itemIndex) {
        this.permissionRequestCode = type;
        this.pendingTrackIndex = itemIndex;
        this.showConfirmDialog(this.getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener(){

            @Override
            public final void onClick(DialogInterface dialog, int button) {
                switch (button) {
                    case DialogInterface.BUTTON_POSITIVE: {
                        Intent actionManage = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        // The package: URI makes the settings screen open on this app's own entry.
                        actionManage.setData(Uri.parse("package:com.JalraTec.SongsApp"));
                        Audio527595.this.startActivityForResult(actionManage, 50);
                        break;
                    }
                    default: {
                        Audio527595.this.permissionRequestCode = -1;
                        Audio527595.this.pendingTrackIndex = -1;
                        break;
                    }
                    case DialogInterface.BUTTON_NEGATIVE: {
                        Audio527595.this.permissionRequestCode = -1;
                        Audio527595.this.pendingTrackIndex = -1;
                    }
                }
            }
        }, new DialogInterface.OnCancelListener(){

            @Override
            public final void onCancel(DialogInterface dialogInterface) {
                Audio527595.this.permissionRequestCode = -1;
                Audio527595.this.pendingTrackIndex = -1;
            }
        });
    }

    // Brings the service's playlist in line with a freshly loaded one, keeping the playing track selected.
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (this.audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = this.audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.trace();
                // When the service's playlist is identical to the current one, the position
                // mapping is skipped and only the playback state is copied.
                if (!servicePlaylist.isIdentical(this.playlist)) {
                    // A different playlist in the service is left untouched and nothing is handed
                    // over.
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // If the service's index no longer points at the item it is playing, that item
                    // is looked up in the new list, first as an item and then by its source.
                    // Example: the service plays the track stored at index 4, and in the new list
                    // it sits at 2, so the new list's current index becomes 2.
                    int servicePosition = servicePlaylist.getCurrentIndex();
                    if (servicePosition == -1 || !AudioItem.areSameTrack(servicePlaylist.getItem(servicePosition), this.audioService.getCurrentItem())) {
                        AudioItem playing = this.audioService.getCurrentItem();
                        if (playing != null) {
                            servicePosition = newPlaylist.indexOf(playing);
                            if (servicePosition == -1) {
                                servicePosition = newPlaylist.indexOfSource(playing.source);
                            }
                        } else {
                            servicePosition = -1;
                        }
                    }
                    // -1 or any other invalid index leaves the new list's own current index
                    // unchanged.
                    if (newPlaylist.isValidIndex(servicePosition)) {
                        newPlaylist.setCurrentIndex(servicePosition);
                    }
                }
                // Playback state travels with the list, so rows and buttons reflect what the
                // service is doing.
                newPlaylist.playbackState = this.audioService.getState();
            }
            // Also reached when the service had no playlist at all; resumePosition 0 drops any
            // saved resume point.
            this.audioService.setPlaylist(newPlaylist);
            this.audioService.resumePosition = 0;
        }
    }

    /**
     * A single Toast is reused and its text replaced, so rapid taps update one message instead of
     * queuing several.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (this.toast == null) {
                this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (this.toast != null) {
                this.toast.setText(message);
                this.toast.show();
            }
        }
    }

    /**
     * Looked up once and cached; a missing view is skipped without error.
     */
    private void setTotalTimeText(String totalTime) {
        if (this.totalTimeView == null) {
            this.totalTimeView = (TextView)this.findViewById(R.id.time_total);
        }
        if (this.totalTimeView != null) {
            this.totalTimeView.setText(totalTime);
        }
    }

    /**
     * iconColor -1 means no colour was supplied: the active colour then becomes the contrast
     * colour of the toolbar theme, or stays unchanged when there is no toolbar theme. Called with
     * -1 from onCreate and with the title text colour once the toolbar swatch is ready.
     */
    private void applyThemeColors(int iconColor) {
        if (iconColor == -1) {
            int toolbarTheme = ThemeUtils.resolveThemeValue(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                iconColor = ThemeUtils.contrastColor(ThemeUtils.loadTheme(this, toolbarTheme));
                this.activeIconColor = iconColor;
            }
        } else {
            this.activeIconColor = iconColor;
        }
        // Inactive defaults to the active colour and becomes a toolbar-theme tint of it when a
        // toolbar theme exists.
        this.inactiveIconColor = this.activeIconColor;
        int toolbarTheme = ThemeUtils.resolveThemeValue(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            this.inactiveIconColor = ThemeUtils.tintColor(ThemeUtils.loadTheme(this, toolbarTheme), this.activeIconColor);
        }
        ImageView play = (ImageView)this.findViewById(R.id.play);
        if (play != null) {
            play.setColorFilter(this.activeIconColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pause = (ImageView)this.findViewById(R.id.pause);
        if (pause != null) {
            pause.setColorFilter(this.activeIconColor, PorterDuff.Mode.SRC_IN);
        }
        TextView trackTitle = (TextView)this.findViewById(R.id.track_title);
        if (trackTitle != null) {
            trackTitle.setTextColor(this.activeIconColor);
        }
        TextView currentTime = (TextView)this.findViewById(R.id.time_current);
        if (currentTime != null) {
            currentTime.setTextColor(this.activeIconColor);
        }
        ImageView prev = (ImageView)this.findViewById(R.id.prev);
        if (prev != null) {
            prev.setColorFilter(this.activeIconColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView next = (ImageView)this.findViewById(R.id.next);
        if (next != null) {
            next.setColorFilter(this.activeIconColor, PorterDuff.Mode.SRC_IN);
        }
        // Shuffle and repeat start inactive here; updateModeIcons later tints whichever mode is
        // on.
        ImageView shuffle = (ImageView)this.findViewById(R.id.indicator_shuffle);
        if (shuffle != null) {
            shuffle.setColorFilter(this.inactiveIconColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeat = (ImageView)this.findViewById(R.id.indicator_repeat);
        if (repeat != null) {
            repeat.setColorFilter(this.inactiveIconColor, PorterDuff.Mode.SRC_IN);
        }
        TextView totalTime = (TextView)this.findViewById(R.id.time_total);
        if (totalTime != null) {
            totalTime.setTextColor(this.activeIconColor);
        }
    }

    /**
     * menuItemId is a playlist index and type a RingtoneManager type. The checks run in order:
     * external storage mounted, playlist present, index valid, not a live stream, and ringtone only
     * on devices with telephony. The first failure shows a long toast.
     */
    private void setAsRingtoneOrSound(int menuItemId, int type) {
        String state = Environment.getExternalStorageState();
        if ("mounted".equals(state)) {
            if (this.playlist != null) {
                AudioItem item = null;
                if (this.playlist.isValidIndex(menuItemId)) {
                    item = this.playlist.getItem(menuItemId);
                }
                if (item != null) {
                    // Live streams are refused with a message naming the sound type.
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this, this.getString(R.string.unable_to_set_live_stream, this.getSoundTypeName(type)), Toast.LENGTH_LONG).show();
                    } else if (!this.hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        // The service receives the item, the playlist folder and the sound type;
                        // its outcome is reported through the RINGTONE_SET and ERROR broadcasts
                        // registered in onStart.
                        Intent ringtoneIntent = new Intent(this, SetRingtoneService.class);
                        ringtoneIntent.putExtra("com.JalraTec.SongsApp.SetRingtoneService.AUDIO_ITEM", item);
                        ringtoneIntent.putExtra("com.JalraTec.SongsApp.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
                        ringtoneIntent.putExtra("com.JalraTec.SongsApp.SetRingtoneService.RINGTONE_TYPE", type);
                        this.startService(ringtoneIntent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, this.getString(R.string.unable_to_set_no_external_storage, this.getSoundTypeName(type)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Caches the same label view that the blinker toggles and stopTextBlink makes visible again.
     */
    private void setCurrentTimeText(String currentTime) {
        if (this.currentTimeView == null) {
            this.currentTimeView = (TextView)this.findViewById(R.id.time_current);
        }
        if (this.currentTimeView != null) {
            this.currentTimeView.setText(currentTime);
        }
    }

    /**
     * Selects the position in the local playlist, hands that playlist to the service with resume
     * disabled, and starts the service with a play intent carrying the index. The item is read
     * from the adapter only to confirm the position maps to a track; nothing is started without
     * one or without a service.
     */
    private void playTrackAt(int adapterPosition) {
        if (this.playlist != null) {
            this.playlist.setCurrentIndex(adapterPosition);
        }
        AudioItem item = null;
        TrackListAdapter adapter = (TrackListAdapter)this.recyclerView.getAdapter();
        if (adapter != null) {
            item = adapter.getItem(adapterPosition);
        }
        if (item != null && this.audioService != null) {
            this.audioService.setPlaylist(this.playlist);
            this.audioService.resumePosition = 0;
            this.audioService.setResumeEnabled(false);
            Intent playIntent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
            playIntent.putExtra("com.JalraTec.SongsApp.extra.TRACK_INDEX", adapterPosition);
            this.startService(playIntent);
            // Dropping the cached title view makes refreshPlaybackUi ask the service for the
            // now-playing text again.
            this.trackTitleView = null;
            // When not yet bound, binds with the same intent and lets onServiceConnected refresh
            // the UI; when bound, refreshes now.
            if (!this.serviceBound) {
                this.serviceBindPending = true;
                this.bindService(playIntent, this.playbackConnection, Context.BIND_AUTO_CREATE);
            } else {
                this.refreshPlaybackUi();
            }
        }
    }

    /**
     * Returns the lower-case event name audio_event.
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Accepts only the ringtone, notification and alarm types; anything else, including menu group
     * 3, throws IllegalArgumentException.
     */
    private String getSoundTypeName(int type) {
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE: {
                return this.getString(R.string.ringtone);
            }
            case RingtoneManager.TYPE_NOTIFICATION: {
                return this.getString(R.string.notification_sound);
            }
            case RingtoneManager.TYPE_ALARM: {
                return this.getString(R.string.alarm_sound);
            }
        }
        throw new IllegalArgumentException("Invalid type: " + type);
    }

    /**
     * statusText is updated even when the view is missing, so saved state and the no_track
     * comparisons elsewhere use the latest text.
     */
    private void setTrackTitle(String titleString) {
        this.statusText = titleString;
        if (this.trackTitleView == null) {
            this.trackTitleView = (TextView)this.findViewById(R.id.track_title);
        }
        if (this.trackTitleView != null) {
            this.trackTitleView.setText(titleString);
        }
    }

    /**
     * Starts a rebuild of the playlist from the resource arrays. A playlist carrying only the
     * path, modes and id is handed to the manager through its static current playlist, and the
     * intent names the four arrays and the file to save into afterwards. The PLAYLIST_EXPANDED
     * broadcast delivers the result and stops the refresh animation.
     */
    private void expandPlaylist() {
        Intent expandIntent = new Intent("com.JalraTec.SongsApp.Audio527595.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Audio527595_PlaylistManager.class);
        Playlist.PlaylistExpander pe = new Playlist.PlaylistExpander(this);
        pe.path = "Audio527595/playlist_968141_739462_527595";
        pe.loadMode = Playlist.LoadMode.AUTOMATIC;
        pe.shuffleMode = this.getShuffleMode();
        pe.repeatMode = this.getRepeatMode();
        // The class name serves as playlist id, the same id onCreate gives a playlist built in
        // place.
        pe.id = this.getClass().getName();
        Audio527595_PlaylistManager.setCurrentPlaylist(pe.build());
        expandIntent.putExtra("com.JalraTec.SongsApp.PlaylistManager.extra.FILES_RES_ID", R.array.Audio527595_track_files);
        expandIntent.putExtra("com.JalraTec.SongsApp.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio527595_track_titles);
        expandIntent.putExtra("com.JalraTec.SongsApp.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio527595_track_descriptions);
        expandIntent.putExtra("com.JalraTec.SongsApp.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio527595_track_types);
        expandIntent.putExtra("com.JalraTec.SongsApp.PlaylistManager.extra.FILENAME", DATA_FILENAME);
        expandIntent.putExtra("com.JalraTec.SongsApp.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        this.startService(expandIntent);
        this.startRefreshAnimation();
    }

    /**
     * Creates the adapter on first call and otherwise swaps in the current playlist, restores the
     * saved scroll position, then handles any autoplay request.
     */
    private void updateListView() {
        if (this.recyclerView == null) {
            return;
        }
        if (this.recyclerView.getAdapter() == null) {
            TrackListAdapter adapter = new TrackListAdapter(this, this, this, this.playlist, R.layout.audio_list_row_audio527595);
            this.recyclerView.setAdapter(adapter);
        } else {
            TrackListAdapter adapter = (TrackListAdapter)this.recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(this.playlist);
            }
        }
        SharedPreferences sp = this.getPreferences(Context.MODE_PRIVATE);
        if (sp != null) {
            int listIndex = sp.getInt(LIST_INDEX, 0);
            if (this.layoutManager != null) {
                this.layoutManager.scrollToPosition(listIndex);
            }
        }
        if (this.playlist != null && this.audioService != null) {
            // Autoplay starts only when the service is stopped, or paused on another playlist (the
            // && binds first), so a paused track of this playlist is not restarted. autoPlayTrack
            // is cleared either way, so the request acts at most once.
            if (this.autoPlayTrack >= 0) {
                boolean isServicePlaylist = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
                if (this.audioService.isStopped() || this.audioService.isPaused() && !isServicePlaylist) {
                    this.playTrackAt(this.autoPlayTrack);
                }
                this.autoPlayTrack = -1;
            } else if (this.autoPlayPending) {
                boolean isServicePlaylist = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
                if (this.audioService.isStopped() || this.audioService.isPaused() && !isServicePlaylist) {
                    this.playTrackAt(0);
                }
            }
            // Reached only with both playlist and service present, so an earlier call without them
            // keeps the request for later.
            this.autoPlayPending = false;
        }
    }

    /**
     * Shared file holding PLAYLIST_MODE and REPEAT_MODE, separate from the activity-private
     * preferences used for the list position.
     */
    private SharedPreferences getPrefs() {
        return this.getSharedPreferences("com.JalraTec.SongsApp.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Reads the persisted mode, OFF when none is stored; valueOf throws IllegalArgumentException
     * for an unknown stored name. The playlist and then the service are consulted only when no
     * preferences object is returned.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences prefs = this.getPrefs();
        if (prefs != null) {
            repeatMode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }
        if (repeatMode == null) {
            Playlist.RepeatMode mode = Playlist.RepeatMode.OFF;
            if (this.playlist != null) {
                mode = this.playlist.repeatMode;
            } else if (this.audioService != null) {
                mode = this.audioService.getRepeatMode();
            }
            repeatMode = mode;
        }
        return repeatMode;
    }

    /**
     * Same scheme as getRepeatMode, with SEQUENTIAL as the default.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences prefs = this.getPrefs();
        if (prefs != null) {
            shuffleMode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        if (shuffleMode == null) {
            Playlist.ShuffleMode mode = Playlist.ShuffleMode.SEQUENTIAL;
            if (this.playlist != null) {
                mode = this.playlist.shuffleMode;
            } else if (this.audioService != null) {
                mode = this.audioService.getShuffleMode();
            }
            shuffleMode = mode;
        }
        return shuffleMode;
    }

    /**
     * Writes the first fully visible row, or 0 when the layout manager returns -1 because no row
     * is fully visible, plus the playback state and current index when a playlist exists. Runs
     * from onPause and before a manual refresh, so updateListView can restore the position.
     */
    private void savePlaybackState() {
        if (this.layoutManager != null) {
            int listIndex = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == -1) {
                listIndex = 0;
            }
            SharedPreferences sp = this.getPreferences(Context.MODE_PRIVATE);
            if (sp != null) {
                SharedPreferences.Editor spEditor = sp.edit();
                if (spEditor != null) {
                    spEditor.putInt(LIST_INDEX, listIndex);
                    if (this.playlist != null) {
                        spEditor.putString(PLAYER_STATE, this.playlist.playbackState.name());
                        spEditor.putInt(CURRENT_TRACK, this.playlist.getCurrentIndex());
                    }
                    spEditor.commit();
                }
            }
        }
    }

    /**
     * True only when the service is present and its playlist isSamePlaylist with this screen's;
     * playback UI updates and every service broadcast handled here are gated on it.
     */
    private boolean isPlayingPlaylist() {
        boolean result = false;
        if (this.audioService != null && this.playlist != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist())) {
            result = true;
        }
        return result;
    }

    /**
     * From API 23 the WRITE_SETTINGS grant must be checked at runtime; earlier versions grant it
     * at install, so true is returned.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * A missing TelephonyManager is treated as having telephony.
     */
    private boolean hasTelephony() {
        boolean telephony = true;
        TelephonyManager telMgr = (TelephonyManager)this.getSystemService("phone");
        if (telMgr != null && telMgr.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
            telephony = false;
        }
        return telephony;
    }

    /**
     * With the menu item present its icon is replaced by a progress view; otherwise the request is
     * remembered in refreshAnimating for onCreateOptionsMenu.
     */
    private void startRefreshAnimation() {
        if (this.refreshMenuItem != null) {
            MenuItemCompat.setActionView(this.refreshMenuItem, R.layout.refresh_progress);
        }
        this.refreshAnimating = this.refreshMenuItem == null;
    }

    /**
     * Clearing the action view restores the item's normal icon.
     */
    private void stopRefreshAnimation() {
        if (this.refreshMenuItem != null) {
            MenuItemCompat.setActionView(this.refreshMenuItem, (View) null);
        }
        this.refreshAnimating = false;
    }

    /**
     * Syncs the seek bar, times, title and play/pause buttons with the service. When the service
     * holds this playlist the bar is enabled, its range set to the duration once prepared, and
     * progressUpdater scheduled while playing; otherwise everything returns to the idle no_track
     * state. Positions or durations of -1 display as 0:00.
     */
    private void refreshPlaybackUi() {
        this.seekBar = (SeekBar)this.findViewById(R.id.seekbar);
        if (this.seekBar != null) {
            if (this.audioService != null && this.isPlayingPlaylist()) {
                this.seekBar.setEnabled(true);
                if (this.audioService.isPrepared()) {
                    int currentDuration = this.audioService.getDuration();
                    this.seekBar.setMax(currentDuration);
                    // The title is taken from the service only when no view is cached or the text
                    // is missing or still no_track, so other text already shown is kept.
                    if (this.trackTitleView == null || this.statusText == null || this.statusText.equals(this.getString(R.string.no_track))) {
                        this.setTrackTitle(this.audioService.getNowPlayingText());
                    }
                    int sbProgress = this.audioService.getPosition();
                    String formatted = "0:00";
                    if (sbProgress != -1) {
                        this.seekBar.setProgress(sbProgress);
                        formatted = TimeFormatter.format(sbProgress);
                    } else {
                        this.seekBar.setProgress(0);
                    }
                    this.setCurrentTimeText(formatted);
                    currentDuration = this.audioService.getDuration();
                    formatted = "0:00";
                    if (currentDuration != -1) {
                        formatted = TimeFormatter.format(currentDuration);
                    }
                    this.setTotalTimeText(formatted);
                    // Starts the once-a-second progress loop, which keeps rescheduling itself
                    // while playing.
                    if (this.audioService.isPlaying()) {
                        this.seekBar.postDelayed(this.progressUpdater, 1000L);
                    }
                } else {
                    this.seekBar.setProgress(0);
                }
                this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener(){

                    @Override
                    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // Only drags by the user seek, and only while the service still plays this
                        // playlist; the time label follows the thumb either way.
                        if (fromUser && Audio527595.this.audioService != null) {
                            if (Audio527595.this.isPlayingPlaylist()) {
                                Audio527595.this.audioService.seekTo(progress);
                            }
                            Audio527595.this.setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });
                this.updatePlayPauseButtons(this.audioService.isPlaying());
            } else {
                this.seekBar.setEnabled(false);
                this.seekBar.setProgress(0);
                this.updatePlayPauseButtons(false);
                this.setCurrentTimeText("0:00");
                this.setTotalTimeText("0:00");
                this.setTrackTitle(this.getString(R.string.no_track));
                this.stopTextBlink();
                // Rows redraw against the idle state.
                RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * The intent carries only the filename, so the playlist itself is passed through the manager's
     * static current playlist before the service starts.
     */
    private void savePlaylist() {
        Intent saveIntent = new Intent("com.JalraTec.SongsApp.Audio527595.PlaylistManager.action.SAVE", null, this, Audio527595_PlaylistManager.class);
        saveIntent.putExtra("com.JalraTec.SongsApp.PlaylistManager.extra.FILENAME", DATA_FILENAME);
        Audio527595_PlaylistManager.setCurrentPlaylist(this.playlist);
        this.startService(saveIntent);
    }

    private void startTextBlink() {
        if (this.textBlinker != null) {
            this.textBlinker.start();
        }
    }

    private void stopTextBlink() {
        if (this.textBlinker != null && this.currentTimeView != null) {
            this.textBlinker.stop();
            this.currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Icons follow the persisted modes rather than the playlist fields.
     */
    private void updateModeIcons() {
        this.updateShuffleIcon(this.getShuffleMode());
        this.updateRepeatIcon(this.getRepeatMode());
    }

    /**
     * Takes the service from the binder's reference, marks it bound and refreshes the UI. A
     * service with no playlist receives this one; one already holding the same playlist lends its
     * instance, which replaces the local one so index and state are shared. Pending autoplay
     * requests then run.
     */
    private ServiceConnection playbackConnection = new ServiceConnection(){

        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            ServiceBinder trackBinder = (ServiceBinder)binder;
            Audio527595.this.audioService = (AudioService)trackBinder.serviceReference.get();
            Audio527595.this.serviceBound = true;
            Audio527595.this.refreshPlaybackUi();
            if (Audio527595.this.audioService != null && Audio527595.this.isPlayingPlaylist() && Audio527595.this.audioService.getState() == AudioService.PlaybackState.Paused) {
                Audio527595.this.startTextBlink();
            }
            if (Audio527595.this.playlist != null && Audio527595.this.audioService != null) {
                Playlist servicePlaylist = Audio527595.this.audioService.getPlaylist();
                // An empty service playlist counts the same as none.
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    Audio527595.this.audioService.setPlaylist(Audio527595.this.playlist);
                    Audio527595.this.audioService.resumePosition = 0;
                    Audio527595.this.audioService.setResumeEnabled(false);
                } else if (Audio527595.this.playlist.isSamePlaylist(servicePlaylist)) {
                    // The activity adopts the service's object, and the adapter is pointed at it
                    // so rows show live state.
                    Audio527595.this.playlist = servicePlaylist;
                    Audio527595.this.audioService.resumePosition = 0;
                    Audio527595.this.audioService.setResumeEnabled(false);
                    TrackListAdapter adapter = (TrackListAdapter)Audio527595.this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(servicePlaylist);
                    }
                }
                if (Audio527595.this.autoPlayTrack >= 0) {
                    Audio527595.this.playTrackAt(Audio527595.this.autoPlayTrack);
                    Audio527595.this.autoPlayTrack = -1;
                    Audio527595.this.autoPlayPending = false;
                } else if (Audio527595.this.autoPlayPending) {
                    Audio527595.this.playTrackAt(0);
                    Audio527595.this.autoPlayPending = false;
                }
            }
            Audio527595.this.updateModeIcons();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only the bound flag changes; audioService keeps its last reference.
            Audio527595.this.serviceBound = false;
        }
    };
    /**
     * Once the cache service is bound, its file is selected, its data file load requested, and a
     * CacheSyncTask started to reconcile cache entries with this playlist.
     */
    private ServiceConnection cacheConnection = new ServiceConnection(){

        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            ServiceBinder cacheBinder = (ServiceBinder)binder;
            Audio527595.this.audioCacheService = (AudioCacheService)cacheBinder.serviceReference.get();
            Audio527595.this.cacheServiceBound = true;
            Audio527595.this.audioCacheService.selectFile("audio_cache.dat");
            Audio527595.this.audioCacheService.requestLoad(Audio527595.CACHE_FILENAME);
            Audio527595.this.cacheSyncTask = new CacheSyncTask();
            Audio527595.this.cacheSyncTask.owner = Audio527595.this;
            Audio527595.this.cacheSyncTask.execute();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            Audio527595.this.cacheServiceBound = false;
            Audio527595.this.playlistHolder = null;
        }
    };
    /**
     * Alternates the current-time label between VISIBLE and INVISIBLE to signal pause.
     * INVISIBLE keeps its space, so the layout does not jump. stopTextBlink always leaves it
     * visible.
     */
    private BlinkController textBlinker = new BlinkController(new Runnable(){

        @Override
        public final void run() {
            if (Audio527595.this.currentTimeView != null) {
                if (Audio527595.this.textBlinkVisible) {
                    Audio527595.this.currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    Audio527595.this.currentTimeView.setVisibility(View.INVISIBLE);
                }
                Audio527595.this.textBlinkVisible = !Audio527595.this.textBlinkVisible;
            }
        }
    });
    /**
     * Updates the bar and current time from the service and reposts itself on the seek bar every
     * 1000 ms only while the service is playing; a null service or seek bar ends the loop.
     */
    private Runnable progressUpdater = new Runnable(){

        @Override
        public final void run() {
            if (Audio527595.this.audioService == null) {
                return;
            }
            if (Audio527595.this.seekBar != null) {
                int sbProgress = Audio527595.this.audioService.getPosition();
                if (sbProgress != -1) {
                    Audio527595.this.seekBar.setProgress(sbProgress);
                    Audio527595.this.setCurrentTimeText(TimeFormatter.format(sbProgress));
                } else {
                    Audio527595.this.seekBar.setProgress(sbProgress);
                    Audio527595.this.setCurrentTimeText("0:00");
                }
                if (Audio527595.this.audioService.isPlaying()) {
                    Audio527595.this.seekBar.postDelayed(Audio527595.this.progressUpdater, 1000L);
                }
            }
        }
    };

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Delegates to the static helper with the string material.
     */
    @Override
    protected boolean isParentReachable() {
        return Audio527595.themeHelper.canReach(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        return this.getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected void setContentView() {
        this.setContentView(R.layout.audio_main);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return ANALYTICS_ACTIVITY_TYPE;
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return this.getString(R.string.Audio527595_activity_title);
    }

    /**
     * Binds the playback service unless bound or pending, registers the three local receivers,
     * binds the cache service, then refreshes the controls; onStop undoes each step.
     */
    @Override
    protected void onStart() {
        super.onStart();
        this.playerType = PodcastPreferences.getPlayerType(this);
        if (!this.serviceBound && !this.serviceBindPending) {
            this.serviceBindPending = true;
            Intent serviceIntent = new Intent("com.JalraTec.SongsApp.audio.action.START", null, this, AudioService.class);
            serviceIntent.putExtra("com.JalraTec.SongsApp.extra.PLAYER_TYPE", 0);
            // serviceBindPending stops a second bind while the first connection is outstanding.
            this.bindService(serviceIntent, this.playbackConnection, Context.BIND_AUTO_CREATE);
        }
        if (this.audioServiceReceiver == null) {
            // Local broadcasts only reach receivers from senders in this same process.
            IntentFilter filter = new IntentFilter("com.JalraTec.SongsApp.broadcast.STATE_CHANGED");
            filter.addAction("com.JalraTec.SongsApp.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.JalraTec.SongsApp.broadcast.POSITION_CHANGED");
            filter.addAction("com.JalraTec.SongsApp.broadcast.TRACK_CHANGED");
            filter.addAction("com.JalraTec.SongsApp.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            this.audioServiceReceiver = new AudioServiceReceiver();
            if (this.audioServiceReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.audioServiceReceiver, filter);
            }
        }
        if (this.setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.JalraTec.SongsApp.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.JalraTec.SongsApp.SetRingtoneService.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            this.setRingtoneReceiver = new SetRingtoneReceiver();
            if (this.setRingtoneReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.setRingtoneReceiver, filter);
            }
        }
        if (this.playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.JalraTec.SongsApp.Audio527595.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.JalraTec.SongsApp.Audio527595.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.JalraTec.SongsApp.Audio527595.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.JalraTec.SongsApp.Audio527595.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.JalraTec.SongsApp.Audio527595.PlaylistManager.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            this.playlistManagerReceiver = new PlaylistManagerReceiver();
            if (this.playlistManagerReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.playlistManagerReceiver, filter);
            }
        }
        if (!this.cacheServiceBound) {
            // bindService returns false when binding fails, leaving the flag false so the next
            // onStart tries again.
            this.cacheServiceBound = this.bindService(new Intent(this, AudioCacheService.class), this.cacheConnection, Context.BIND_AUTO_CREATE);
        }
        this.refreshPlaybackUi();
    }

    /**
     * Saves an expandable playlist unless a save is already running, cancels the cache sync,
     * unbinds both services, stops blinking, unregisters the receivers and drops cached views.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if (this.playlistExpandable && !Audio527595_PlaylistManager.isSaving(this)) {
            this.savePlaylist();
        }
        if (this.cacheSyncTask != null) {
            this.cacheSyncTask.cancel(true);
            this.cacheSyncTask = null;
        }
        // The pending flag is included so a bind whose connection has not arrived yet is released
        // too.
        if (this.serviceBound || this.serviceBindPending) {
            this.unbindService(this.playbackConnection);
            this.serviceBound = false;
            this.serviceBindPending = false;
        }
        if (this.cacheServiceBound) {
            this.unbindService(this.cacheConnection);
            this.cacheServiceBound = false;
        }
        this.textBlinker.stop();
        if (this.audioServiceReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.audioServiceReceiver);
            this.audioServiceReceiver = null;
        }
        if (this.setRingtoneReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.setRingtoneReceiver);
            this.setRingtoneReceiver = null;
        }
        if (this.playlistManagerReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.playlistManagerReceiver);
            this.playlistManagerReceiver = null;
        }
        // The next start finds these views afresh.
        this.trackTitleView = null;
        this.seekBar = null;
        this.stopRefreshAnimation();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * A metadata task still running is cancelled and the service reference dropped before the base
     * teardown.
     */
    @Override
    protected void onDestroy() {
        if (this.currentMetadataTask != null) {
            this.currentMetadataTask.cancel(true);
            this.currentMetadataTask = null;
        }
        this.pendingItem = null;
        this.audioService = null;
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        // Scroll position and playback state are written every time the screen loses focus.
        super.onPause();
        this.savePlaybackState();
        this.activityRetained = false;
    }

    /**
     * On return from the stopped state an expandable playlist is refreshed by the manager's
     * status: an EXPANDED playlist is expanded again, a SAVED one reloaded with a maximum age of
     * 86400000 ms (24 hours).
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (this.playlistExpandable) {
            AdHelper.resume();
            PlaylistStatus status = Audio527595_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                this.expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                this.loadPlaylist(86400000L);
            }
        }
    }

    /**
     * A swatch colour other than -1 becomes the music control bar background; the title text
     * colour always goes to applyThemeColors, where -1 again means derive it from the theme.
     */
    @Override
    protected void onToolbarSwatchReady(int swatchColor, int titleTextColor) {
        if (swatchColor != -1) {
            this.toolbarColor = swatchColor;
            LinearLayout mcLayout = (LinearLayout)this.findViewById(R.id.music_controls);
            if (mcLayout != null) {
                mcLayout.setBackgroundColor(this.toolbarColor);
            }
        }
        this.applyThemeColors(titleTextColor);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // A pending info item is saved so the fetch can continue after recreation.
        if (this.pendingItem != null) {
            outState.putParcelable(GETTING_TRACK_INFO, this.pendingItem);
        }
        outState.putString(LAST_BAD_HTML, this.lastBadHtml);
        outState.putBoolean(SHOWING_TRACK_INFO, this.showingTrackInfo);
        // The scroll offset is read live from the open dialog, so the restored dialog returns to
        // the same place.
        if (this.showingTrackInfo && this.trackInfoView != null) {
            View view = this.trackInfoView.findViewById(R.id.scrollview);
            if (view != null) {
                this.trackInfoScrollY = view.getScrollY();
                outState.putInt(TRACK_INFO_SCROLL_Y, this.trackInfoScrollY);
            }
        }
        outState.putString(TRACK_INFO_TITLE, this.trackInfoTitle);
        outState.putString(TRACK_INFO_ALBUM, this.trackInfoAlbum);
        outState.putString(TRACK_INFO_ARTIST, this.trackInfoArtist);
        outState.putString(TRACK_INFO_YEAR, this.trackInfoYear);
        outState.putString(TRACK_INFO_SHOUTCAST, this.trackInfoShoutcast);
        outState.putString(TRACK_INFO_DESCRIPTION, this.trackInfoDescription);
        // Saving refreshAnimating lets a recreated activity restart the spinner when its menu is
        // built.
        outState.putBoolean(START_REFRESH_ANIMATION, this.refreshAnimating);
        outState.putBoolean(NEED_REFRESH_ACTION, this.needRefreshAction);
        outState.putBoolean(PLAYLIST_IS_EXPANDABLE, this.playlistExpandable);
        outState.putString(STATUS_TEXT, this.statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedState) {
        super.onRestoreInstanceState(savedState);
    }

    /**
     * Managed dialogs: id 2 is the track-info dialog built on the inflated info view, id 3 an
     * indeterminate progress dialog shown while info is fetched. For id 2 both OK and cancel clear
     * showingTrackInfo.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case 2: {
                LayoutInflater layoutInflater = LayoutInflater.from(this);
                this.trackInfoView = layoutInflater.inflate(R.layout.audio_track_info, null);
                return new android.support.v7.app.AlertDialog.Builder(this).setCancelable(true).setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener(){

                    @Override
                    public final void onClick(DialogInterface dialog, int button) {
                        Audio527595.this.showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener(){

                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        Audio527595.this.showingTrackInfo = false;
                    }
                }).create();
            }
            case 3: {
                ProgressDialog dialog = new ProgressDialog(this);
                dialog.setMessage(this.getString(R.string.getting_track_info));
                dialog.setIndeterminate(true);
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener(){

                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        // Cancelling stops the fetch and removes the dialog, so the next request
                        // builds a new one; with no task running the dialog just closes.
                        if (Audio527595.this.currentMetadataTask != null) {
                            Audio527595.this.currentMetadataTask.cancel(true);
                            Audio527595.this.currentMetadataTask = null;
                            Audio527595.this.pendingItem = null;
                            Audio527595.this.removeDialog(3);
                        }
                    }
                });
                return dialog;
            }
        }
        return super.onCreateDialog(id);
    }

    /**
     * Runs before each show: for id 2 it fills the sections from the trackInfo fields, for id 3 it
     * starts the fetch for pendingItem.
     */
    @Override
    protected void onPrepareDialog(int dialogId, Dialog dialog) {
        super.onPrepareDialog(dialogId, dialog);
        switch (dialogId) {
            case 2: {
                // Nothing is filled unless info is meant to be showing and the view exists.
                if (!this.showingTrackInfo || this.trackInfoView == null) break;
                TextView titleTextView = (TextView)this.trackInfoView.findViewById(R.id.title_text);
                if (titleTextView != null) {
                    String titleString = this.trackInfoTitle;
                    // An empty or null title shows the track_has_no_title text.
                    if (titleString == null || titleString.length() <= 0) {
                        titleString = this.getString(R.string.track_has_no_title);
                    }
                    titleTextView.setText(titleString);
                }
                // Artist, album, year, server and description sections each pair a heading, a
                // divider and a text: all three are shown for a non-empty value and all three set
                // GONE otherwise.
                View artistHeadingView = this.trackInfoView.findViewById(R.id.artist_heading);
                View artistLineView = this.trackInfoView.findViewById(R.id.artist_line);
                TextView artistTextView = (TextView)this.trackInfoView.findViewById(R.id.artist_text);
                String artistString = this.trackInfoArtist;
                if (artistString != null && artistString.length() > 0) {
                    if (artistHeadingView != null) {
                        artistHeadingView.setVisibility(View.VISIBLE);
                    }
                    if (artistLineView != null) {
                        artistLineView.setVisibility(View.VISIBLE);
                    }
                    if (artistTextView != null) {
                        artistTextView.setText(artistString);
                        artistTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeadingView != null) {
                        artistHeadingView.setVisibility(View.GONE);
                    }
                    if (artistLineView != null) {
                        artistLineView.setVisibility(View.GONE);
                    }
                    if (artistTextView != null) {
                        artistTextView.setVisibility(View.GONE);
                    }
                }
                View albumHeadingView = this.trackInfoView.findViewById(R.id.album_heading);
                View albumLineView = this.trackInfoView.findViewById(R.id.album_line);
                TextView albumTextView = (TextView)this.trackInfoView.findViewById(R.id.album_text);
                String albumString = this.trackInfoAlbum;
                if (albumString != null && albumString.length() > 0) {
                    if (albumHeadingView != null) {
                        albumHeadingView.setVisibility(View.VISIBLE);
                    }
                    if (albumLineView != null) {
                        albumLineView.setVisibility(View.VISIBLE);
                    }
                    if (albumTextView != null) {
                        albumTextView.setText(albumString);
                        albumTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeadingView != null) {
                        albumHeadingView.setVisibility(View.GONE);
                    }
                    if (albumLineView != null) {
                        albumLineView.setVisibility(View.GONE);
                    }
                    if (albumTextView != null) {
                        albumTextView.setVisibility(View.GONE);
                    }
                }
                View yearHeadingView = this.trackInfoView.findViewById(R.id.year_heading);
                View yearLineView = this.trackInfoView.findViewById(R.id.year_line);
                TextView yearTextView = (TextView)this.trackInfoView.findViewById(R.id.year_text);
                String yearString = this.trackInfoYear;
                if (yearString != null && yearString.length() > 0) {
                    if (yearHeadingView != null) {
                        yearHeadingView.setVisibility(View.VISIBLE);
                    }
                    if (yearLineView != null) {
                        yearLineView.setVisibility(View.VISIBLE);
                    }
                    if (yearTextView != null) {
                        yearTextView.setText(yearString);
                        yearTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeadingView != null) {
                        yearHeadingView.setVisibility(View.GONE);
                    }
                    if (yearLineView != null) {
                        yearLineView.setVisibility(View.GONE);
                    }
                    if (yearTextView != null) {
                        yearTextView.setVisibility(View.GONE);
                    }
                }
                View shoutcastHeadingView = this.trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLineView = this.trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastTextView = (TextView)this.trackInfoView.findViewById(R.id.shoutcast_text);
                String shoutcastString = this.trackInfoShoutcast;
                if (shoutcastString != null && shoutcastString.length() > 0) {
                    if (shoutcastHeadingView != null) {
                        shoutcastHeadingView.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLineView != null) {
                        shoutcastLineView.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastTextView != null) {
                        shoutcastTextView.setText(shoutcastString);
                        shoutcastTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeadingView != null) {
                        shoutcastHeadingView.setVisibility(View.GONE);
                    }
                    if (shoutcastLineView != null) {
                        shoutcastLineView.setVisibility(View.GONE);
                    }
                    if (shoutcastTextView != null) {
                        shoutcastTextView.setVisibility(View.GONE);
                    }
                }
                View descriptionHeadingView = this.trackInfoView.findViewById(R.id.description_heading);
                View descriptionLineView = this.trackInfoView.findViewById(R.id.description_line);
                TextView descriptionTextView = (TextView)this.trackInfoView.findViewById(R.id.description_text);
                String descriptionString = this.trackInfoDescription;
                if (descriptionString != null && descriptionString.length() > 0) {
                    if (descriptionHeadingView != null) {
                        descriptionHeadingView.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLineView != null) {
                        descriptionLineView.setVisibility(View.VISIBLE);
                    }
                    if (descriptionTextView != null) {
                        descriptionTextView.setText(descriptionString);
                        descriptionTextView.setVisibility(View.VISIBLE);
                        // The scroll is posted so it runs after layout has sized the description
                        // text.
                        final ScrollView scrollView = (ScrollView)this.trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable(){

                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, Audio527595.this.trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (descriptionHeadingView != null) {
                        descriptionHeadingView.setVisibility(View.GONE);
                    }
                    if (descriptionLineView != null) {
                        descriptionLineView.setVisibility(View.GONE);
                    }
                    if (descriptionTextView == null) break;
                    descriptionTextView.setVisibility(View.GONE);
                }
                break;
            }
            case 3: {
                // Without an item there is nothing to fetch; the dialog is removed by a posted
                // runnable, after the current show completes.
                if (this.pendingItem == null) {
                    if (this.handler != null) {
                        this.handler.post(new Runnable(){

                            @Override
                            public final void run() {
                                Audio527595.this.removeDialog(3);
                            }
                        });
                    }
                    break;
                }
                final AudioItem item = this.pendingItem;
                // Live streams fetch server info from the URL unless it equals the last recorded
                // value, in which case an empty info dialog is shown straight away.
                if (item.type.isLiveStream()) {
                    String fullUrl = item.source;
                    if (this.differsFromLastHtml(fullUrl)) {
                        this.pendingItem = item;
                        // The retriever connects the task to this activity: setInfo shows the
                        // result, requestRemoveDialog drops the progress dialog, and the
                        // last-value methods read and write lastBadHtml.
                        StreamInfo.TrackInfoRetriever retriever = new StreamInfo.TrackInfoRetriever(){

                            @Override
                            public void setInfo(StreamInfo info) {
                                Audio527595.this.showTrackInfo(item, info);
                            }

                            @Override
                            public void requestRemoveDialog() {
                                if (Audio527595.this.handler != null) {
                                    Audio527595.this.handler.post(new Runnable(){

                                        @Override
                                        public final void run() {
                                            Audio527595.this.removeDialog(3);
                                        }
                                    });
                                }
                            }

                            @Override
                            public void setLastHtml(String html) {
                                Audio527595.this.lastBadHtml = html;
                            }

                            @Override
                            public String getLastHtml() {
                                return Audio527595.this.lastBadHtml;
                            }
                        };
                        UrlMetadataTask urlTask = new UrlMetadataTask(retriever);
                        this.currentMetadataTask = urlTask;
                        urlTask.execute(fullUrl);
                    } else {
                        this.showTrackInfo(item, StreamInfo.empty());
                    }
                } else {
                    this.pendingItem = item;
                    // Bundled assets are opened under the playlist folder; a folder tracks and
                    // source a.mp3 give tracks/a.mp3, while a null or empty folder leaves the
                    // source as it is.
                    if (item.isAsset()) {
                        AssetInfoTask assetTask = new AssetInfoTask(new Audio527595_TrackInfoLoadedCallback(this, item));
                        this.currentMetadataTask = assetTask;
                        try {
                            String assetFile = item.source;
                            String assetFolder = this.playlist.folder;
                            if (assetFolder != null && !"".equals(assetFolder)) {
                                assetFile = assetFolder + "/" + assetFile;
                            }
                            AssetFileDescriptor afd = this.getAssets().openFd(assetFile);
                            assetTask.execute(afd);
                        }
                        catch (IOException ex) {
                            // An asset that cannot be opened clears the fetch and removes the
                            // progress dialog instead of leaving it spinning.
                            ex.printStackTrace();
                            this.currentMetadataTask = null;
                            this.pendingItem = null;
                            if (this.handler != null) {
                                this.handler.post(new Runnable(){

                                    @Override
                                    public final void run() {
                                        Audio527595.this.removeDialog(3);
                                    }
                                });
                            }
                        }
                    } else {
                        // Any other item has its metadata read from its source by a stream task,
                        // reporting back through the same callback class as assets.
                        StreamMetadataTask streamTask = new StreamMetadataTask(new Audio527595_TrackInfoLoadedCallback(this, item));
                        this.currentMetadataTask = streamTask;
                        streamTask.execute(item.source);
                    }
                }
                break;
            }
        }
    }

    /**
     * Request code 50 is the write-settings screen opened by requestWriteSettingsPermission. If
     * the grant now holds and a request is pending, it continues to the storage permission;
     * otherwise the pending request is dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (this.canWriteSettings()) {
                if (this.permissionRequestCode != -1 && this.pendingTrackIndex != -1) {
                    this.requestStoragePermission(this.permissionRequestCode, this.pendingTrackIndex);
                }
            } else {
                this.permissionRequestCode = -1;
                this.pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Sets up views and listeners, restores saved state, then obtains the playlist. The broadcast
     * manager is fetched first because onStart, which follows, registers receivers with it.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.localBroadcastManager = LocalBroadcastManager.getInstance(this);
        this.setToolbarTitle(R.string.Audio527595_activity_title);
        // The music controls are inflated from a stub; a failed inflate hides the stub.
        ViewStub stub = (ViewStub)this.findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // NO_ID keeps the id the inflated controls have in their own layout, so
            // findViewById(R.id.music_controls) can still find them.
            stub.setInflatedId(View.NO_ID);
            View v = stub.inflate();
            if (v == null) {
                stub.setVisibility(View.GONE);
            }
        }
        if (this.playButton == null) {
            this.playButton = (ImageButton)this.findViewById(R.id.play);
        }
        if (this.playButton != null) {
            this.playButton.setOnClickListener(this);
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton)this.findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            this.pauseButton.setOnClickListener(this);
        }
        ImageButton iButton = (ImageButton)this.findViewById(R.id.prev);
        if (iButton != null) {
            iButton.setOnClickListener(this);
        }
        iButton = (ImageButton)this.findViewById(R.id.next);
        if (iButton != null) {
            iButton.setOnClickListener(this);
        }
        iButton = (ImageButton)this.findViewById(R.id.indicator_shuffle);
        if (iButton != null) {
            iButton.setOnClickListener(this);
        }
        if ((iButton = (ImageButton)this.findViewById(R.id.indicator_repeat)) != null) {
            iButton.setOnClickListener(this);
        }
        this.recyclerView = (RecyclerView)this.findViewById(R.id.recycler);
        // Fixed size lets RecyclerView skip remeasuring itself when rows change.
        this.recyclerView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);
        if (this.themeColor == -1) {
            this.themeColor = ColorUtils.accentColor(this);
        }
        boolean trackInfoActive = false;
        // trackInfoActive is true when an info dialog was open or a fetch was pending; it later
        // sets the playlist load's maximum age.
        if (savedInstanceState != null) {
            trackInfoActive = savedInstanceState.getBoolean(SHOWING_TRACK_INFO);
            this.showingTrackInfo = trackInfoActive;
            this.lastBadHtml = savedInstanceState.getString(LAST_BAD_HTML);
            this.pendingItem = savedInstanceState.getParcelable(GETTING_TRACK_INFO);
            if (this.pendingItem != null) {
                trackInfoActive = true;
            }
            this.trackInfoTitle = savedInstanceState.getString(TRACK_INFO_TITLE);
            this.trackInfoAlbum = savedInstanceState.getString(TRACK_INFO_ALBUM);
            this.trackInfoArtist = savedInstanceState.getString(TRACK_INFO_ARTIST);
            this.trackInfoYear = savedInstanceState.getString(TRACK_INFO_YEAR);
            this.trackInfoShoutcast = savedInstanceState.getString(TRACK_INFO_SHOUTCAST);
            this.trackInfoDescription = savedInstanceState.getString(TRACK_INFO_DESCRIPTION);
            this.trackInfoScrollY = savedInstanceState.getInt(TRACK_INFO_SCROLL_Y, 0);
            this.statusText = savedInstanceState.getString(STATUS_TEXT);
            if (this.statusText != null) {
                this.setTrackTitle(this.statusText);
            }
            this.refreshAnimating = savedInstanceState.getBoolean(START_REFRESH_ANIMATION);
            this.needRefreshAction = savedInstanceState.getBoolean(NEED_REFRESH_ACTION);
            this.playlistExpandable = savedInstanceState.getBoolean(PLAYLIST_IS_EXPANDABLE);
        }
        Intent intent = this.getIntent();
        // A recreated screen has used the intent's track request already.
        if (intent != null && savedInstanceState == null) {
            this.autoPlayTrack = intent.getIntExtra(AUTO_PLAY_TRACK, -1);
            intent.getBooleanExtra(FROM_NOTIFICATION, false);
        }
        this.autoPlayPending = false;
        // If the manager is not already loading, the playlist is either requested (expandable
        // arrays) or built at once from the four resource arrays and shown. While a load is in
        // progress no second request is made; the flags are computed only on a fresh launch, since
        // saved state already restored them, and the spinner resumes if the manager is expanding.
        if (!Audio527595_PlaylistManager.isLoading(this)) {
            this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio527595_track_types, R.array.Audio527595_track_files);
            if (this.playlistExpandable) {
                this.needRefreshAction = true;
                // 0 ms when a track info dialog was showing or pending, otherwise 86400000 ms (24
                // hours).
                long maxAge = this.showingTrackInfo || trackInfoActive ? 0L : 86400000L;
                this.loadPlaylist(maxAge);
            } else {
                Playlist.PlaylistExpander pe = new Playlist.PlaylistExpander(this);
                pe.path = "Audio527595/playlist_968141_739462_527595";
                pe = pe.addTracks(this, R.array.Audio527595_track_files, R.array.Audio527595_track_titles, R.array.Audio527595_track_descriptions, R.array.Audio527595_track_types);
                pe.loadMode = Playlist.LoadMode.AUTOMATIC;
                pe.shuffleMode = this.getShuffleMode();
                pe.repeatMode = this.getRepeatMode();
                pe.id = this.getClass().getName();
                this.playlist = pe.build();
                this.updateListView();
            }
        } else {
            if (savedInstanceState == null) {
                this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio527595_track_types, R.array.Audio527595_track_files);
                this.needRefreshAction = this.playlistExpandable;
            }
            if (Audio527595_PlaylistManager.isExpanding(this)) {
                this.startRefreshAnimation();
            }
        }
        // The hardware volume keys adjust playback volume on this screen.
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
        LinearLayout contentAdLayout = (LinearLayout)this.findViewById(R.id.contentAdLayout);
        AdHelper.load(this, contentAdLayout);
        // Rotation is recorded at creation.
        Display display = ((WindowManager)this.getSystemService("window")).getDefaultDisplay();
        if (display != null) {
            this.displayRotation = display.getRotation();
        }
        // Derives icon colours from the theme now; onToolbarSwatchReady may override them later.
        this.applyThemeColors(-1);
    }

    /**
     * Share is kept unless disabled; refresh is kept only when needRefreshAction is set, and a
     * spinner requested before the menu existed starts now that the item is known.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = this.getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (this.shareMenuVisible) {
            MenuItem shareMenuItem = menu.findItem(R.id.share);
            if (shareMenuItem != null) {
                // Share stays on the toolbar.
                shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            }
            if (shareMenuItem != null) {
                shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (this.needRefreshAction) {
            this.refreshMenuItem = menu.findItem(R.id.refresh);
            if (this.refreshAnimating) {
                this.startRefreshAnimation();
            }
        } else {
            this.refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // The radio items are checked from the persisted modes each time the menu opens, so they
        // match changes made with the indicator buttons.
        MenuItem menuItem = menu.findItem(R.id.shuffle_mode);
        if (menuItem != null) {
            SubMenu subMenu = menuItem.getSubMenu();
            if (subMenu != null) {
                int currentMenuId = this.getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                MenuItem itemToCheck = subMenu.findItem(currentMenuId);
                if (itemToCheck != null) {
                    itemToCheck.setChecked(true);
                }
            }
        }
        if ((menuItem = menu.findItem(R.id.repeat_mode)) != null) {
            SubMenu subMenu = menuItem.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode repeatMode = this.getRepeatMode();
                int currentMenuId = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case ALL_TRACKS: {
                        currentMenuId = R.id.repeat_mode_all;
                        break;
                    }
                    case ONE_TRACK: {
                        currentMenuId = R.id.repeat_mode_single;
                        break;
                    }
                    default: {
                        currentMenuId = R.id.repeat_mode_off;
                    }
                }
                MenuItem itemToCheck = subMenu.findItem(currentMenuId);
                if (itemToCheck != null) {
                    itemToCheck.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            // Repeat choices need a playlist; without one they fall through to the base class.
            case R.id.repeat_mode_off: {
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            }
            case R.id.repeat_mode_all: {
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            }
            case R.id.repeat_mode_single: {
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            }
            case R.id.shuffle_mode_off: {
                this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            }
            case R.id.shuffle_mode_on: {
                this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            }
            // Asks the service to stop whatever it is playing.
            case R.id.stop: {
                if (this.audioService != null) {
                    Intent stopIntent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
                    this.startService(stopIntent);
                }
                handled = true;
                break;
            }
            // Only shows a message; no scrolling or navigation happens.
            case R.id.goto_current_track: {
                handled = true;
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            }
            // Share text comes from the service when it has a prepared track, else from the
            // playlist's current item; without either, listening_to is filled with the theme
            // colour's name.
            case R.id.share: {
                String text = "";
                if (this.audioService != null && this.audioService.isPrepared()) {
                    String toPlay = this.audioService.getNowPlayingText();
                    // no_track is the idle text, so it is not shared.
                    if (toPlay != null && toPlay.length() > 0 && !toPlay.equals(this.getString(R.string.no_track))) {
                        text = this.getString(R.string.listening_to, toPlay);
                    }
                    AudioItem audioItem = this.audioService.getCurrentItem();
                    if (audioItem != null && audioItem.isShareable()) {
                        if (text.length() > 0) {
                            text = text + " ";
                        }
                        text = text + audioItem.source;
                    }
                } else if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
                    text = this.getNowPlayingText(this.playlist.getCurrentItem());
                }
                String cleanText = text;
                if (cleanText.length() == 0) {
                    cleanText = this.getString(R.string.listening_to, ColorUtils.colorName(this, this.themeColor));
                }
                Intent sendIntent = new Intent("android.intent.action.SEND");
                sendIntent.setType("text/plain");
                sendIntent.putExtra("android.intent.extra.TEXT", cleanText);
                this.startActivity(sendIntent);
                handled = true;
                break;
            }
            // Saving first lets updateListView return to the same row when the expanded playlist
            // arrives.
            case R.id.refresh: {
                this.savePlaybackState();
                this.expandPlaylist();
                Audio527595.getEventName();
                this.getActivityTitleForAnalytics();
                handled = true;
            }
        }
        if (!handled) {
            handled = super.onOptionsItemSelected(item);
        }
        return handled;
    }

    /**
     * Handles the control bar buttons. Play hands this playlist to the service and starts the
     * current index (0 without a playlist); pause and stop go to the service; prev and next
     * command the service or, when it plays something else, only move the local selection.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            switch (view.getId()) {
                case R.id.play: {
                    if (this.audioService != null) {
                        this.audioService.setPlaylist(this.playlist);
                        this.audioService.resumePosition = 0;
                        Intent playIntent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
                        playIntent.putExtra("com.JalraTec.SongsApp.extra.TRACK_INDEX", this.playlist != null ? this.playlist.getCurrentIndex() : 0);
                        playIntent.putExtra("com.JalraTec.SongsApp.extra.PLAYER_TYPE", 0);
                        this.startService(playIntent);
                        Audio527595.getEventName();
                        this.getActivityTitleForAnalytics();
                    }
                    return;
                }
                case R.id.pause: {
                    if (this.audioService != null) {
                        Intent pauseIntent = new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass());
                        this.startService(pauseIntent);
                    }
                    return;
                }
                case R.id.stop: {
                    if (this.audioService != null) {
                        Intent stopIntent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
                        this.startService(stopIntent);
                    }
                    return;
                }
                case R.id.prev: {
                    if (this.isPlayingPlaylist()) {
                        Intent prevIntent = new Intent(this.audioService.getPrevAction(), null, this, this.audioService.getClass());
                        this.startService(prevIntent);
                    } else if (this.playlist != null) {
                        this.playlist.previous();
                        RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    return;
                }
                case R.id.next: {
                    if (this.isPlayingPlaylist()) {
                        Intent nextIntent = new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass());
                        this.startService(nextIntent);
                    } else if (this.playlist != null) {
                        this.playlist.next(Playlist.TrackAdvance.MANUAL);
                        RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    return;
                }
                case R.id.indicator_shuffle: {
                    // Shuffle toggles between SEQUENTIAL and SHUFFLE, each with a toast.
                    Playlist.ShuffleMode currentMode = this.getShuffleMode();
                    if (currentMode == Playlist.ShuffleMode.SEQUENTIAL) {
                        this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, this.getString(R.string.audio_shuffle_is_on));
                    } else {
                        this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, this.getString(R.string.audio_shuffle_is_off));
                    }
                    return;
                }
                case R.id.indicator_repeat: {
                    // Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, each with a
                    // toast.
                    Playlist.RepeatMode currentMode = this.getRepeatMode();
                    switch (currentMode) {
                        case OFF: {
                            this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, this.getString(R.string.repeating_current_song));
                            break;
                        }
                        case ONE_TRACK: {
                            this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, this.getString(R.string.repeating_all_songs));
                            break;
                        }
                        case ALL_TRACKS: {
                            this.setRepeatMode(Playlist.RepeatMode.OFF, this.getString(R.string.repeat_is_off));
                        }
                    }
                    return;
                }
            }
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onItemClick(int adapterPosition) {
        // Negative positions, such as RecyclerView.NO_POSITION (-1), are ignored.
        if (adapterPosition < 0) {
            return;
        }
        this.playTrackAt(adapterPosition);
        Audio527595.getEventName();
        this.getActivityTitleForAnalytics();
    }

    /**
     * viewId is the playlist index. Each entry uses it as item id and an action code as group id,
     * so onContextItemSelected recovers both. Groups: 6 info, 1 ringtone, 2 notification, 3 alarm,
     * 4 share, 11 download and play, 12 download, 13 cancel download, 19 delete cached file, 14
     * play, 16 pause, 17 stop, 18 reset progress.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int viewId) {
        if (this.playlist != null && this.playlist.isValidIndex(viewId)) {
            AudioItem item = this.playlist.getItem(viewId);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, viewId, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // Ringtone also needs telephony; notification and alarm do not.
            if (this.ringtoneEnabled && this.hasTelephony()) {
                menu.add(1, viewId, 0, R.string.audio_context_menu_ringtone);
            }
            if (this.notificationEnabled) {
                menu.add(2, viewId, 0, R.string.audio_context_menu_notification_sound);
            }
            if (this.alarmEnabled) {
                menu.add(3, viewId, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (this.shareEnabled) {
                menu.add(4, viewId, 0, R.string.audio_context_menu_share);
            }
            // The cache and player entries, each only where its handler acts
            if (item != null && item.isDownloadable() && !item.type.isLiveStream()) {
                menu.add(11, viewId, 0, R.string.audio_context_menu_download_and_play);
                menu.add(12, viewId, 0, R.string.audio_context_menu_download);
                if (this.audioCacheService != null) {
                    // Cancel appears only while queued or downloading, delete only when a cached
                    // copy exists.
                    CacheItem.CacheState state = this.audioCacheService.getItem(item.source).state;
                    if (state == CacheItem.CacheState.QUEUED || state == CacheItem.CacheState.DOWNLOADING) {
                        menu.add(13, viewId, 0, R.string.audio_context_menu_cancel_download);
                    }
                    if (this.audioCacheService.isCached(item.source)) {
                        menu.add(19, viewId, 0, R.string.audio_context_menu_delete_cached_file);
                    }
                }
            }
            if (this.audioService != null) {
                // playingThisTrack needs both the same playlist in the service and this row being
                // current; pause also needs it playing, stop needs it not stopped.
                boolean playingThisTrack = this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(viewId);
                menu.add(14, viewId, 0, R.string.play);
                if (playingThisTrack && this.audioService.isPlaying()) {
                    menu.add(16, viewId, 0, R.string.pause);
                }
                if (playingThisTrack && !this.audioService.isStopped()) {
                    menu.add(17, viewId, 0, R.string.stop);
                }
                if (playingThisTrack || (item != null && this.audioCacheService != null && this.audioCacheService.containsItem(item.source))) {
                    menu.add(18, viewId, 0, R.string.audio_context_menu_reset_progress);
                }
            }
        }
    }

    /**
     * The item id carries the playlist index and the group id the action. Cases that break instead
     * of returning still end by returning true, so the selection is consumed.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int menuItemIndex = item.getItemId();
        if (menuItemIndex == -1) {
            return super.onContextItemSelected(item);
        }
        switch (item.getGroupId()) {
            // Sound choices go to the storage permission when settings may already be written,
            // else through the settings screen first; the group number rides along as request
            // code.
            case 1: {
                if (this.ringtoneEnabled) {
                    if (this.canWriteSettings()) {
                        this.requestStoragePermission(1, menuItemIndex);
                    } else {
                        this.requestWriteSettingsPermission(1, menuItemIndex);
                    }
                    return true;
                }
                break;
            }
            case 2: {
                if (this.notificationEnabled) {
                    if (this.canWriteSettings()) {
                        this.requestStoragePermission(2, menuItemIndex);
                    } else {
                        this.requestWriteSettingsPermission(2, menuItemIndex);
                    }
                    return true;
                }
                break;
            }
            case 3: {
                if (this.alarmEnabled) {
                    if (this.canWriteSettings()) {
                        this.requestStoragePermission(3, menuItemIndex);
                    } else {
                        this.requestWriteSettingsPermission(3, menuItemIndex);
                    }
                    return true;
                }
                break;
            }
            // Shares the chosen row's text rather than the playing track's.
            case 4: {
                if (this.shareEnabled) {
                    Intent shareIntent = null;
                    if (this.playlist != null) {
                        AudioItem shareItem = this.playlist.getItem(menuItemIndex);
                        if (shareItem != null) {
                            String text = this.getNowPlayingText(shareItem);
                            if (text.length() == 0) {
                                text = this.getString(R.string.listening_to, ColorUtils.colorName(this, this.themeColor));
                            }
                            shareIntent = new Intent("android.intent.action.SEND");
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra("android.intent.extra.TEXT", text);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (shareIntent != null) {
                        this.startActivity(shareIntent);
                        return true;
                    }
                }
                break;
            }
            // Stores the item and shows the progress dialog, whose onPrepareDialog starts the
            // actual fetch.
            case 6: {
                if (this.playlist != null) {
                    AudioItem infoItem = this.playlist.getItem(menuItemIndex);
                    if (infoItem != null) {
                        infoItem.type.isLiveStream();
                        this.pendingItem = infoItem;
                        this.showDialog(3);
                    }
                }
                break;
            }
            // Downloads go straight to the bound cache service, or as a DOWNLOAD intent when it is
            // not bound.
            case 12: {
                if (this.playlist != null) {
                    AudioItem downloadItem = this.playlist.getItem(menuItemIndex);
                    if (downloadItem != null && downloadItem.isDownloadable() && !downloadItem.type.isLiveStream()) {
                        if (this.audioCacheService != null) {
                            this.audioCacheService.download(downloadItem.source);
                        } else {
                            Intent downloadIntent = new Intent("com.JalraTec.SongsApp.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.JalraTec.SongsApp.extra.FROM_URI", downloadItem.source);
                            downloadIntent.putExtra("com.JalraTec.SongsApp.extra.AUTOPLAY", false);
                            this.startService(downloadIntent);
                        }
                        return true;
                    }
                }
                break;
            }
            // Queues a download that starts playback when done: a PendingIntent for the service's
            // play action carries the track index, playlist id, manager prefix, title and a second
            // PendingIntent that reloads the playlist file. Each PendingIntent gets its own
            // request code from PendingIdSource.next, so none is matched to an earlier one with
            // the same code.
            case 11: {
                if (this.playlist != null) {
                    AudioItem playItem = this.playlist.getItem(menuItemIndex);
                    if (playItem != null && playItem.isDownloadable() && !playItem.type.isLiveStream()) {
                        int requestCode = PendingIdSource.next();
                        Playlist playlist = this.playlist;
                        String title = playItem.title;
                        Intent service = new Intent("com.JalraTec.SongsApp.audio.action.PLAY", null, this, AudioService.class);
                        service.putExtra("com.JalraTec.SongsApp.extra.TRACK_INDEX", menuItemIndex);
                        service.putExtra("com.JalraTec.SongsApp.extra.PLAYER_TYPE", 0);
                        if (playlist != null) {
                            service.putExtra("com.JalraTec.SongsApp.extra.PLAYLIST_ID", playlist.id);
                        }
                        service.putExtra("com.JalraTec.SongsApp.extra.PLAYLIST_MANAGER_PREFIX", Audio527595_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            service.putExtra("com.JalraTec.SongsApp.extra.TITLE", title);
                        }
                        Intent loadIntent = Audio527595_PlaylistManager.loadIntent(this, DATA_FILENAME);
                        service.putExtra("com.JalraTec.SongsApp.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, PendingIdSource.next(), loadIntent, 0));
                        PendingIntent pendingAutoplay = PendingIntent.getService(this, requestCode, service, 0);
                        // If the PendingIntent could not be created the user is told the service
                        // could not start.
                        if (pendingAutoplay != null) {
                            if (this.audioCacheService != null) {
                                this.audioCacheService.startDownload(playItem.source, false, true, pendingAutoplay);
                            } else {
                                Intent downloadIntent = new Intent("com.JalraTec.SongsApp.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.JalraTec.SongsApp.extra.FROM_URI", playItem.source);
                                downloadIntent.putExtra("com.JalraTec.SongsApp.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.JalraTec.SongsApp.extra.AUTOPLAY_INTENT", pendingAutoplay);
                                this.startService(downloadIntent);
                            }
                            Audio527595.getEventName();
                            this.getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                        return true;
                    }
                }
                break;
            }
            case 13: {
                AudioItem cancelItem;
                if (this.playlist != null && this.audioCacheService != null && (cancelItem = this.playlist.getItem(menuItemIndex)) != null) {
                    this.audioCacheService.cancelDownload(cancelItem.source);
                    return true;
                }
                break;
            }
            // Reset rewinds the service when this row is its current track and zeroes the cached
            // progress; the list redraws when either happened.
            case 18: {
                if (this.audioService != null && this.playlist != null) {
                    boolean resetAudioCache = false;
                    boolean isServicePlaylist = this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(menuItemIndex);
                    if (isServicePlaylist) {
                        this.audioService.resumePosition = 0;
                        this.audioService.setResumeEnabled(false);
                        this.audioService.seekTo(0);
                        resetAudioCache = true;
                    }
                    if (this.audioCacheService != null) {
                        this.audioCacheService.setItemProgress(this.playlist.getSourceAt(menuItemIndex), 0);
                        resetAudioCache = true;
                    }
                    if (resetAudioCache) {
                        RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                            return true;
                        }
                    }
                }
                break;
            }
            // Pause and stop act only when the row is the service's current track.
            case 16: {
                if (this.audioService != null && this.playlist != null) {
                    boolean isServicePlaylist = this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(menuItemIndex);
                    if (isServicePlaylist) {
                        this.audioService.resumePosition = 0;
                        this.audioService.setResumeEnabled(false);
                        Intent pauseIntent = new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass());
                        this.startService(pauseIntent);
                        return true;
                    }
                }
                break;
            }
            case 17: {
                if (this.audioService != null && this.playlist != null) {
                    boolean isServicePlaylist = this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(menuItemIndex);
                    if (isServicePlaylist) {
                        this.audioService.resumePosition = 0;
                        this.audioService.setResumeEnabled(false);
                        Intent stopIntent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
                        this.startService(stopIntent);
                        return true;
                    }
                }
                break;
            }
            // Play and group 15 both start playback at the row through playTrackAt.
            case 14: 
            case 15: {
                this.playTrackAt(menuItemIndex);
                Audio527595.getEventName();
                this.getActivityTitleForAnalytics();
                return true;
            }
            // Deletion goes through the bound cache service, or a DELETE intent when unbound.
            case 19: {
                AudioItem deleteItem;
                if (this.playlist != null && (deleteItem = this.playlist.getItem(menuItemIndex)) != null) {
                    if (this.audioCacheService != null) {
                        this.audioCacheService.deleteItem(deleteItem.source);
                    } else {
                        Intent deleteIntent = new Intent("com.JalraTec.SongsApp.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                        deleteIntent.putExtra("com.JalraTec.SongsApp.extra.FROM_URI", deleteItem.source);
                        this.startService(deleteIntent);
                    }
                    return true;
                }
                break;
            }
            default: {
                return super.onContextItemSelected(item);
            }
        }
        return true;
    }

    /**
     * Reloads the content ad into the same layout once the delayed ad load fires.
     */
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        LinearLayout contentAdLayout = (LinearLayout)this.findViewById(R.id.contentAdLayout);
        AdHelper.load(this, contentAdLayout);
    }

    /**
     * Request codes 1, 2 and 3 match the context-menu groups and map to the ringtone, notification
     * and alarm types. An empty results array, from an interrupted request, does nothing. The
     * stored request is cleared in every case.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setAsRingtoneOrSound(this.pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case 2: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setAsRingtoneOrSound(this.pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case 3: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setAsRingtoneOrSound(this.pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            }
        }
        this.permissionRequestCode = -1;
        this.pendingTrackIndex = -1;
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        this.activityRetained = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    public class SetRingtoneReceiver
    extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.JalraTec.SongsApp.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.JalraTec.SongsApp.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Applies playlist-manager results. LOADED and EXPANDED both adopt the manager's current
     * playlist with the persisted modes, sync the service and refill the list and icons; LOADED
     * also saves and refreshes playback, EXPANDED stops the spinner. NOT_LOADED starts an
     * expansion instead.
     */
    public class PlaylistManagerReceiver
    extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.JalraTec.SongsApp.Audio527595.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before this.playlist is replaced, so it tells whether the service held
                // no playlist or the old one; only then is the new instance pushed to the service.
                boolean isServicePlaylist = Audio527595.this.audioService != null && (Audio527595.this.audioService.getPlaylist() == null || Audio527595.this.audioService.getPlaylist().isSamePlaylist(Audio527595.this.playlist));
                Playlist.RepeatMode repeatMode = Audio527595.this.getRepeatMode();
                Playlist.ShuffleMode shuffleMode = Audio527595.this.getShuffleMode();
                Playlist playlist = Audio527595_PlaylistManager.getCurrentPlaylist();
                if (playlist != null) {
                    Audio527595.this.playlist = playlist;
                    Audio527595.this.playlist.repeatMode = repeatMode;
                    Audio527595.this.playlist.shuffleMode = shuffleMode;
                    Audio527595.this.syncServicePlaylist(Audio527595.this.playlist);
                    Audio527595.this.updateListView();
                    Audio527595.this.updateModeIcons();
                    Audio527595.this.savePlaylist();
                    if (isServicePlaylist) {
                        Audio527595.this.audioService.setPlaylist(Audio527595.this.playlist);
                        Audio527595.this.audioService.resumePosition = 0;
                    }
                    Audio527595.this.refreshPlaybackUi();
                    if (Audio527595.this.audioService != null && Audio527595.this.isPlayingPlaylist() && Audio527595.this.audioService.getState() == AudioService.PlaybackState.Paused) {
                        Audio527595.this.startTextBlink();
                    }
                }
                return;
            }
            // No saved playlist was loaded, so it is rebuilt from the resource arrays.
            if ("com.JalraTec.SongsApp.Audio527595.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                Audio527595.this.expandPlaylist();
                return;
            }
            if ("com.JalraTec.SongsApp.Audio527595.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean isServicePlaylist = Audio527595.this.audioService != null && (Audio527595.this.audioService.getPlaylist() == null || Audio527595.this.audioService.getPlaylist().isSamePlaylist(Audio527595.this.playlist));
                Playlist.RepeatMode repeatMode = Audio527595.this.getRepeatMode();
                Playlist.ShuffleMode shuffleMode = Audio527595.this.getShuffleMode();
                Playlist playlist = Audio527595_PlaylistManager.getCurrentPlaylist();
                if (playlist != null) {
                    Audio527595.this.playlist = playlist;
                    Audio527595.this.playlist.repeatMode = repeatMode;
                    Audio527595.this.playlist.shuffleMode = shuffleMode;
                    Audio527595.this.syncServicePlaylist(Audio527595.this.playlist);
                    Audio527595.this.updateListView();
                    Audio527595.this.updateModeIcons();
                    if (isServicePlaylist) {
                        Audio527595.this.audioService.setPlaylist(Audio527595.this.playlist);
                        Audio527595.this.audioService.resumePosition = 0;
                    }
                }
                Audio527595.this.stopRefreshAnimation();
                return;
            }
            if (!"com.JalraTec.SongsApp.Audio527595.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action) && "com.JalraTec.SongsApp.Audio527595.PlaylistManager.broadcast.ERROR".equals(action)) {
                // An ERROR_EXPANDING status stops the refresh spinner; other statuses change
                // nothing.
                String statusString = intent.getStringExtra("com.JalraTec.SongsApp.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch (status) {
                        case ERROR_SAVING:
                        case ERROR_LOADING: {
                            break;
                        }
                        case ERROR_EXPANDING: {
                            Audio527595.this.stopRefreshAnimation();
                            return;
                        }
                        default: {
                            return;
                        }
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver
    extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Mirrors playback broadcasts from the service in the controls; every broadcast is ignored
     * unless the service plays this screen's playlist.
     */
    public class AudioServiceReceiver
    extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!Audio527595.this.isPlayingPlaylist()) {
                return;
            }
            if ("com.JalraTec.SongsApp.broadcast.STATE_CHANGED".equals(action)) {
                String playerState = intent.getStringExtra("com.JalraTec.SongsApp.extra.STATE");
                intent.getIntExtra("com.JalraTec.SongsApp.extra.PLAYER_TYPE", 0);
                // The state name is converted with valueOf, so it must match an
                // AudioService.PlaybackState constant.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(playerState);
                switch (state) {
                    // Preparing shows the new title, the pause button and a zero position.
                    case Preparing: {
                        if (Audio527595.this.audioService != null) {
                            Audio527595.this.setTrackTitle(Audio527595.this.audioService.getNowPlayingText());
                        }
                        Audio527595.this.updatePlayPauseButtons(true);
                        Audio527595.this.stopTextBlink();
                        if (Audio527595.this.seekBar != null) {
                            Audio527595.this.seekBar.setProgress(0);
                        }
                        Audio527595.this.setCurrentTimeText("0:00");
                        break;
                    }
                    // Stopped resets the bar, shows play and clears the title unless it is null or
                    // already reads no_track.
                    case Stopped: {
                        if (Audio527595.this.seekBar == null) {
                            Audio527595.this.seekBar = (SeekBar)Audio527595.this.findViewById(R.id.seekbar);
                        }
                        if (Audio527595.this.seekBar != null) {
                            Audio527595.this.seekBar.setProgress(0);
                        }
                        Audio527595.this.setCurrentTimeText("0:00");
                        Audio527595.this.updatePlayPauseButtons(false);
                        Audio527595.this.stopTextBlink();
                        if (Audio527595.this.statusText == null) break;
                        if (Audio527595.this.statusText.equals(Audio527595.this.getString(R.string.no_track))) break;
                        Audio527595.this.setTrackTitle("");
                        break;
                    }
                    // Playing does a full refresh, which also restarts the once-a-second progress
                    // loop.
                    case Playing: {
                        Audio527595.this.refreshPlaybackUi();
                        Audio527595.this.updatePlayPauseButtons(true);
                        Audio527595.this.stopTextBlink();
                        break;
                    }
                    // Paused shows play and blinks the time.
                    case Paused: {
                        Audio527595.this.updatePlayPauseButtons(false);
                        Audio527595.this.startTextBlink();
                        break;
                    }
                    default: {
                        break;
                    }
                }
                // Rows redraw after any state change.
                RecyclerView.Adapter adapter = Audio527595.this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.JalraTec.SongsApp.broadcast.POSITION_CHANGED".equals(action)) {
                if (Audio527595.this.seekBar != null) {
                    int position = intent.getIntExtra("com.JalraTec.SongsApp.extra.SEEK_POSITION", 0);
                    Audio527595.this.seekBar.setProgress(position);
                    String formatted = TimeFormatter.format(position);
                    Audio527595.this.setCurrentTimeText(formatted);
                }
            } else if ("com.JalraTec.SongsApp.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // An empty text becomes no_track; a real text is blanked when the service is
                // stopped and the title shows something other than no_track.
                String nowPlayingText = intent.getStringExtra("com.JalraTec.SongsApp.extra.NOW_PLAYING_TEXT");
                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    nowPlayingText = Audio527595.this.getString(R.string.no_track);
                } else if (Audio527595.this.audioService != null && Audio527595.this.audioService.getState() == AudioService.PlaybackState.Stopped && Audio527595.this.statusText != null && !Audio527595.this.statusText.equals(Audio527595.this.getString(R.string.no_track))) {
                    nowPlayingText = "";
                }
                Audio527595.this.setTrackTitle(nowPlayingText);
            } else if (!"com.JalraTec.SongsApp.broadcast.TRACK_CHANGED".equals(action) && "com.JalraTec.SongsApp.broadcast.ERROR".equals(action)) {
                // Error broadcasts put their message in the title line.
                String errorMessage = intent.getStringExtra("com.JalraTec.SongsApp.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    Audio527595.this.setTrackTitle(errorMessage);
                }
            }
        }
    }

    /**
     * Background pass that reconciles each playlist item's cache entry with the files on disk and
     * with playback. Cached entries whose file is gone, or when keepCached is false, lose the
     * cached flag; DOWNLOADED entries regain it when the file exists or reset to NONE. With a
     * service it also starts queued downloads when autoDownload allows and updates playing,
     * streaming, paused and stopped states. Returns whether anything changed.
     */
    final class CacheSyncTask
    extends AsyncTask {
        Audio527595 owner;

        @Override
        protected final Object doInBackground(Object[] ignore) {
            boolean changed = false;
            if (this.owner.playlist != null && this.owner.audioCacheService != null) {
                boolean storageOk = CacheSettings.keepCached();
                boolean canDownload = CacheSettings.autoDownload();
                if (this.owner.audioService != null) {
                    boolean usePlaylist = this.owner.playlist.isSamePlaylist(this.owner.audioService.getPlaylist());
                    // When the service plays another playlist, AudioItem.empty() is compared
                    // against instead, and usePlaylist being false keeps every item out of the
                    // current-track branch.
                    AudioItem currentItem = usePlaylist ? this.owner.audioService.getCurrentItem() : AudioItem.empty();
                    int count = this.owner.playlist.size();
                    changed = false;
                    // isCancelled is checked for every item, so the cancel in onStop ends the loop
                    // early.
                    for (int i = 0; i < count && !this.isCancelled(); ++i) {
                        AudioItem item = this.owner.playlist.getItem(i);
                        if (item != null) {
                            String source = item.source;
                            boolean isCurrent = item.isSameTrack(currentItem);
                            if (this.owner.audioCacheService.containsItem(source)) {
                                CacheItem cacheItem = this.owner.audioCacheService.getItem(source);
                                if (cacheItem.cached) {
                                    if (!(storageOk && this.owner.cachedFileExists(cacheItem.key))) {
                                        this.owner.audioCacheService.setItemFlag(source, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (storageOk && this.owner.cachedFileExists(cacheItem.key)) {
                                        this.owner.audioCacheService.setItemFlag(source, true);
                                    } else {
                                        this.owner.audioCacheService.setItemStatus(source, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                CacheItem.CacheState state = cacheItem.state;
                                if (canDownload && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        this.owner.audioCacheService.download(item.source);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (!usePlaylist || !isCurrent)) {
                                    // A PLAYING or STREAMING entry that is not the service's
                                    // current track becomes STOPPED.
                                    this.owner.audioCacheService.setItemStatus(source, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The current track's entry follows the service: STREAMING or PLAYING
                            // while playing, PAUSED while paused, unchanged otherwise.
                            if (usePlaylist && isCurrent) {
                                CacheItem.CacheState newValue;
                                if (this.owner.audioService.isPlaying()) {
                                    newValue = this.owner.audioService.isStreaming() ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING;
                                } else {
                                    if (!this.owner.audioService.isPaused()) {
                                        continue;
                                    }
                                    newValue = CacheItem.CacheState.PAUSED;
                                }
                                this.owner.audioCacheService.setItemStatus(source, newValue);
                                changed = true;
                            }
                        }
                    }
                } else {
                    // Without a service only the cached flag and DOWNLOADED state are reconciled;
                    // play states are left alone.
                    int count = this.owner.playlist.size();
                    changed = false;
                    for (int i = 0; i < count && !this.isCancelled(); ++i) {
                        AudioItem item = this.owner.playlist.getItem(i);
                        if (item != null) {
                            String source = item.source;
                            if (this.owner.audioCacheService.containsItem(source)) {
                                CacheItem cacheItem = this.owner.audioCacheService.getItem(source);
                                if (cacheItem.cached) {
                                    if (storageOk && this.owner.cachedFileExists(cacheItem.key)) {
                                        continue;
                                    }
                                    this.owner.audioCacheService.setItemFlag(source, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (storageOk && this.owner.cachedFileExists(cacheItem.key)) {
                                        this.owner.audioCacheService.setItemFlag(source, true);
                                    } else {
                                        this.owner.audioCacheService.setItemStatus(source, CacheItem.CacheState.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            }
            return changed;
        }

        /**
         * Runs on the UI thread and redraws rows only for a completed pass that changed something.
         */
        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean)result;
            if (!this.isCancelled() && changed && this.owner.recyclerView != null) {
                RecyclerView.Adapter adapter = this.owner.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected final void onCancelled() {
        }
    }

}
