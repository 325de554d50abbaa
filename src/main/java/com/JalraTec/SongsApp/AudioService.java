/*
 * Plays one track at a time from the Playlist it holds, with a MediaPlayer. Commands arrive as
 * start intents, and bound screens also call its public methods. Each track goes from
 * startCurrentTrack through prepareAsync to onPrepared, and onCompletion moves to the next one.
 * setState copies every state change into the playlist, broadcasts it and updates the
 * notification. When a play request names a playlist that is not loaded, the request waits in
 * pendingAutoplay until a playlist manager calls onPlaylistLoaded or the failure receiver clears
 * it.
 */
package com.JalraTec.SongsApp;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * Plays the tracks of the playlist it is given with a MediaPlayer: assets, local files and
 * streams. It walks the playlist's play order and repeat mode, reports its state through local
 * broadcasts and stays in the foreground with a notification while it plays.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    public enum PlaybackState {
        Preparing,
        Playing,
        Paused,
        Stopped
    }

    static final String ACTION_START = "com.JalraTec.SongsApp.audio.action.START";
    static final String ACTION_PLAY = "com.JalraTec.SongsApp.audio.action.PLAY";
    static final String ACTION_PAUSE = "com.JalraTec.SongsApp.audio.action.PAUSE";
    static final String ACTION_STOP = "com.JalraTec.SongsApp.audio.action.STOP";
    static final String ACTION_PREVIOUS = "com.JalraTec.SongsApp.audio.action.PREVIOUS";
    static final String ACTION_NEXT = "com.JalraTec.SongsApp.audio.action.NEXT";

    private static final String EXTRA = "com.JalraTec.SongsApp.extra.";
    private static final String BROADCAST = "com.JalraTec.SongsApp.broadcast.";
    private static final String CHANNEL_ID = "audio_player";
    private static final int NOTIFICATION_ID = 1;
    /** The cache data file that the screens share. */
    static final String CACHE_FILE = "audio_cache.dat";

    /** The service that runs now, for the static hooks of the playlist managers. */
    private static AudioService instance;

    /** Where the next track starts, in ms; 0 starts at the beginning. */
    public int resumePosition;

    /**
     * A main-thread handler, so onPlaylistLoaded runs its work on the thread that owns the player,
     * whatever thread reports the load.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private LocalBroadcastManager broadcastManager;
    private Playlist playlist;
    private Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
    private PlaybackState state = PlaybackState.Stopped;
    private MediaPlayer player;
    private AudioItem currentItem;
    private String nowPlayingText = "";
    private boolean resumeEnabled = true;
    private boolean streaming;
    private boolean bound;
    private int startPosition;

    /** A download-then-play request waiting for its playlist to load. */
    private Intent pendingAutoplay;
    /**
     * Registered only in onPlay while a request waits; if it has already been answered, a later
     * failure broadcast is ignored.
     */
    private final BroadcastReceiver playlistFailedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (pendingAutoplay != null) {
                pendingAutoplay = null;
                broadcastError(getString(R.string.error_no_playlist));
            }
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        releasePlayer();
        broadcastManager.unregisterReceiver(playlistFailedReceiver);
        stopForeground(true);

        if (instance == this) {
            instance = null;
        }

        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        bound = true;
        return new ServiceBinder<AudioService>(this);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        bound = false;

        if (state == PlaybackState.Stopped) {
            stopSelf();
        }

        return true;
    }

    @Override
    public void onRebind(Intent intent) {
        bound = true;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The system can restart a service with a null intent; the action then stays null and only
        // the last branch can apply.
        String action = intent != null ? intent.getAction() : null;

        if (ACTION_PLAY.equals(action)) {
            onPlay(intent);
        } else if (ACTION_PAUSE.equals(action)) {
            pause();
        } else if (ACTION_STOP.equals(action)) {
            // The playpoint is saved first, because stop releases the player and
            // getCurrentPosition is no longer available after that.
            savePlaypoint();
            stop();
        } else if (ACTION_NEXT.equals(action) || ACTION_PREVIOUS.equals(action)) {
            // Next and previous start the new track from its beginning or its saved point, even
            // from a paused state.
            if (playlist != null && playlist.size() > 0) {
                if (ACTION_NEXT.equals(action)) {
                    playlist.next(Playlist.TrackAdvance.MANUAL);
                } else {
                    playlist.previous();
                }

                startCurrentTrack();
            }
        } else if (state == PlaybackState.Stopped && !bound) {
            // START, or a restart with no intent: nothing to play
            stopSelf(startId);
        }

        return START_NOT_STICKY;
    }

    private void onPlay(Intent intent) {
        String playlistId = intent.getStringExtra(EXTRA + "PLAYLIST_ID");

        // A request for another playlist, or for any playlist when none is set, is held back while
        // that playlist loads.
        if (playlistId != null && (playlist == null || !playlistId.equals(playlist.id))) {
            // Download, then play: the track's playlist is loaded first.
            pendingAutoplay = intent;
            IntentFilter filter = new IntentFilter();
            // Failure actions are built from the requesting manager's prefix, so the receiver
            // hears only that manager's failures.
            String prefix = intent.getStringExtra(EXTRA + "PLAYLIST_MANAGER_PREFIX");
            filter.addAction(prefix + "broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction(prefix + "broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            broadcastManager.registerReceiver(playlistFailedReceiver, filter);
            // With no load intent nothing is sent, and the request waits until a matching
            // onPlaylistLoaded call arrives.
            PendingIntent load = intent.getParcelableExtra(EXTRA + "PLAYLIST_LOAD_INTENT");

            try {
                if (load != null) {
                    load.send();
                }
            } catch (PendingIntent.CanceledException e) {
                pendingAutoplay = null;
                broadcastError(getString(R.string.error_no_playlist));
            }

            return;
        }

        // A negative index becomes 0, and play ignores an index that the playlist rejects.
        play(Math.max(intent.getIntExtra(EXTRA + "TRACK_INDEX", 0), 0));
    }

    /** Plays a list position: a paused track resumes in place, any other starts anew. */
    private void play(int index) {
        if (playlist == null || !playlist.isValidIndex(index)) {
            return;
        }

        // Resuming in place needs a paused player on the same index, and that index must still
        // hold the same source; a list that changed under the index starts the track anew.
        if (state == PlaybackState.Paused && player != null && index == playlist.getCurrentIndex()
                && AudioItem.areSameTrack(playlist.getItem(index), currentItem)) {
            // A position set through seekTo while nothing was prepared is applied once and then
            // cleared.
            if (resumePosition > 0) {
                player.seekTo(resumePosition);
                resumePosition = 0;
            }

            player.start();
            setState(PlaybackState.Playing);
            return;
        }

        playlist.setCurrentIndex(index);
        startCurrentTrack();
    }

    /** Starts the playlist's current track from the start position. */
    private void startCurrentTrack() {
        // The old player is released before a new one is made; its late callbacks are then ignored
        // by the mp != player checks.
        releasePlayer();
        currentItem = playlist.getCurrentItem();

        if (currentItem == null) {
            return;
        }

        AudioCacheMap cache = AudioCacheService.getCacheMap(CACHE_FILE);
        String cachedPath = cache != null && cache.isCached(currentItem.source) ? cache.getPath(currentItem.source) : "";
        // Priority: an explicit resumePosition, then the cached progress when resume is on, then
        // 0. For example, resumePosition 0 with a cached progress of 42000 starts at 42 s.
        startPosition = resumePosition > 0 ? resumePosition
                : resumeEnabled && cache != null ? cache.getItem(currentItem.source).progress : 0;
        // Cleared here, so the next track does not start at this track's position.
        resumePosition = 0;
        nowPlayingText = currentItem.title != null ? currentItem.title : "";
        Intent textChanged = new Intent(BROADCAST + "NOW_PLAYING_TEXT_CHANGED");
        textChanged.putExtra(EXTRA + "NOW_PLAYING_TEXT", nowPlayingText);
        // The screens learn the new title and track before preparation starts, so they can update
        // while the track loads.
        sendLocal(textChanged);
        sendLocal(new Intent(BROADCAST + "TRACK_CHANGED"));
        player = new MediaPlayer();
        player.setAudioStreamType(AudioManager.STREAM_MUSIC);
        player.setWakeMode(getApplicationContext(), PowerManager.PARTIAL_WAKE_LOCK);
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);

        try {
            String source = currentItem.source;

            // An asset is opened inside the playlist's folder: folder "rock" and source "a.mp3"
            // open "rock/a.mp3".
            if (currentItem.isAsset()) {
                String folder = playlist.folder;
                AssetFileDescriptor afd = getAssets().openFd(folder == null || folder.length() == 0 ? source : folder + "/" + source);

                try {
                    player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                } finally {
                    // The player keeps its own reference to the data, so the descriptor can be
                    // closed once setDataSource returns.
                    afd.close();
                }

                streaming = false;
            } else if (cachedPath.length() > 0 && new File(cachedPath).exists()) {
                streaming = false;
                player.setDataSource(cachedPath);
            } else {
                // A source that starts with "/" is a local file path; anything else is fetched
                // over the network.
                streaming = !source.startsWith("/");
                player.setDataSource(source);
            }

            setState(PlaybackState.Preparing);
            // Preparation runs in the background; playback starts in onPrepared.
            player.prepareAsync();
        } catch (IOException | RuntimeException e) {
            // Some exceptions have no message; the source is then shown instead.
            fail(e.getMessage() != null ? e.getMessage() : currentItem.source);
        }
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        // Callbacks from a player that has already been replaced are dropped.
        if (mp != player) {
            return;
        }

        // The seek comes before start, so the track does not play briefly from zero.
        if (startPosition > 0) {
            mp.seekTo(startPosition);
        }

        mp.start();
        setState(PlaybackState.Playing);

        // Screens that drew the position as 0 during preparation are told where playback actually
        // began.
        if (startPosition > 0) {
            Intent moved = new Intent(BROADCAST + "POSITION_CHANGED");
            moved.putExtra(EXTRA + "SEEK_POSITION", startPosition);
            sendLocal(moved);
        }
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        if (mp != player) {
            return;
        }

        // next decides by play order and repeat mode, and returns false when the list is done;
        // playback then stops.
        if (playlist != null && playlist.next(Playlist.TrackAdvance.END_OF_TRACK)) {
            startCurrentTrack();
        } else {
            stop();
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        // Returning true marks the error as handled, so MediaPlayer does not go on to call
        // onCompletion.
        fail("Media error " + what + " (" + extra + ")");
        return true;
    }

    private void pause() {
        // Only a playing track pauses; a pause during Preparing is ignored.
        if (state == PlaybackState.Playing && player != null) {
            savePlaypoint();
            player.pause();
            setState(PlaybackState.Paused);
        }
    }

    /** Keeps the position of a cached track, where it resumes. */
    private void savePlaypoint() {
        AudioCacheMap cache = AudioCacheService.getCacheMap(CACHE_FILE);

        // Progress is stored only for a prepared player and a track the cache already holds, so
        // playing a track never adds a cache entry.
        if (cache != null && isPrepared() && cache.contains(currentItem.source)) {
            cache.setProgress(currentItem.source, player.getCurrentPosition());
        }
    }

    private void stop() {
        releasePlayer();
        setState(PlaybackState.Stopped);

        // A bound service keeps running; onUnbind stops it later if it is still Stopped.
        if (!bound) {
            stopSelf();
        }
    }

    /** Stops, then reports the error, which the screens show in place of the title. */
    private void fail(String message) {
        // Stopping comes first, so the error broadcast arrives after the STATE_CHANGED for
        // Stopped.
        stop();
        broadcastError(message);
    }

    private void broadcastError(String message) {
        Intent error = new Intent(BROADCAST + "ERROR");
        error.putExtra(EXTRA + "ERROR_MESSAGE", message);
        sendLocal(error);
    }

    private void releasePlayer() {
        if (player != null) {
            player.release();
            player = null;
        }
    }

    private void setState(PlaybackState newState) {
        // The state is copied into the playlist, so anything that holds the playlist can read it
        // without the service.
        state = newState;

        if (playlist != null) {
            playlist.playbackState = newState;
        }

        Intent changed = new Intent(BROADCAST + "STATE_CHANGED");
        changed.putExtra(EXTRA + "STATE", newState.name());
        changed.putExtra(EXTRA + "PLAYER_TYPE", PlayerType.STREAM.ordinal());
        sendLocal(changed);
        updateNotification();
    }

    private void sendLocal(Intent intent) {
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastManager.sendBroadcast(intent);
    }

    /** In the foreground while preparing or playing; a paused track keeps its notification. */
    private void updateNotification() {
        // Stopped removes both the foreground status and the notification.
        if (state == PlaybackState.Stopped) {
            stopForeground(true);
            return;
        }

        NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

        // Notification channels exist from Android O on; creating a channel that already exists
        // does nothing.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID,
                    getString(R.string.audio_player_notification_channel), NotificationManager.IMPORTANCE_LOW));
        }

        // The playlist's id is used as the class name of the activity that the notification opens.
        Intent open = new Intent().setClassName(this, playlist.id).putExtra("fromNotification", true);
        // Preparing counts as playing here, so the service stays in the foreground while the track
        // loads.
        boolean playing = state != PlaybackState.Paused;
        // The button sends the opposite command and the current index, so PLAY from a paused
        // notification resumes in place through play.
        Intent toggle = new Intent(playing ? ACTION_PAUSE : ACTION_PLAY, null, this, AudioService.class)
                .putExtra(EXTRA + "TRACK_INDEX", playlist.getCurrentIndex());
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(playing ? android.R.drawable.ic_media_play : android.R.drawable.ic_media_pause)
                .setContentTitle(nowPlayingText)
                .setContentText(playlist.title)
                .setContentIntent(PendingIntent.getActivity(this, PendingIdSource.next(), open, 0))
                .addAction(0, getString(playing ? R.string.pause : R.string.play),
                        PendingIntent.getService(this, PendingIdSource.next(), toggle, 0))
                .addAction(0, getString(R.string.stop), PendingIntent.getService(this, PendingIdSource.next(),
                        new Intent(ACTION_STOP, null, this, AudioService.class), 0));

        if (playing) {
            startForeground(NOTIFICATION_ID, builder.build());
        } else {
            // When paused, the service leaves the foreground but keeps the notification, which
            // notify then refreshes.
            stopForeground(false);
            manager.notify(NOTIFICATION_ID, builder.build());
        }
    }

    /** A playlist manager has loaded a playlist: a waiting download-then-play request goes on. */
    static void onPlaylistLoaded(final Playlist loaded) {
        // Read once, so the posted task works on the same service even if instance changes in the
        // meantime.
        final AudioService service = instance;

        if (service != null && loaded != null) {
            service.handler.post(new Runnable() {
                @Override
                public void run() {
                    Intent request = service.pendingAutoplay;

                    // Only the playlist the waiting request named starts it; other loads leave the
                    // request waiting.
                    if (request != null && loaded.id.equals(request.getStringExtra(EXTRA + "PLAYLIST_ID"))) {
                        service.pendingAutoplay = null;
                        // The receiver was registered in onPlay for exactly this request, and is
                        // unregistered here once the request is answered.
                        service.broadcastManager.unregisterReceiver(service.playlistFailedReceiver);
                        service.setPlaylist(loaded);
                        service.play(Math.max(request.getIntExtra(EXTRA + "TRACK_INDEX", 0), 0));
                    }
                }
            });
        }
    }

    /** A playlist manager has expanded a playlist; the screens hand the result on themselves. */
    static void onPlaylistExpanded(Playlist expanded) {
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    /** Takes the list as it is; a track that plays goes on playing. */
    public void setPlaylist(Playlist playlist) {
        // Nothing restarts here, so the current track and its player stay as they are.
        this.playlist = playlist;
    }

    public String getPlayAction() {
        return ACTION_PLAY;
    }

    public String getPauseAction() {
        return ACTION_PAUSE;
    }

    public String getStopAction() {
        return ACTION_STOP;
    }

    public String getNextAction() {
        return ACTION_NEXT;
    }

    public String getPrevAction() {
        return ACTION_PREVIOUS;
    }

    /** The position in ms, or -1 when no track is prepared. */
    public int getPosition() {
        return isPrepared() ? player.getCurrentPosition() : -1;
    }

    /** The duration in ms, or -1 when no track is prepared. */
    public int getDuration() {
        return isPrepared() ? player.getDuration() : -1;
    }

    /** Moves in the prepared track; before that, sets where the next track starts. */
    public void seekTo(int millis) {
        // While preparing or stopped, the value waits in resumePosition, which the next play or
        // startCurrentTrack uses.
        if (isPrepared()) {
            player.seekTo(millis);
            Intent moved = new Intent(BROADCAST + "POSITION_CHANGED");
            moved.putExtra(EXTRA + "SEEK_POSITION", millis);
            sendLocal(moved);
        } else {
            resumePosition = millis;
        }
    }

    public boolean isPlaying() {
        return state == PlaybackState.Playing;
    }

    public boolean isPaused() {
        return state == PlaybackState.Paused;
    }

    public boolean isStopped() {
        return state == PlaybackState.Stopped;
    }

    public boolean isPreparing() {
        return state == PlaybackState.Preparing;
    }

    /** Playing or paused: position, duration and text are valid. */
    public boolean isPrepared() {
        // The state matters as well as the player: while Preparing, the player exists but cannot
        // report a position or duration.
        return player != null && (state == PlaybackState.Playing || state == PlaybackState.Paused);
    }

    /** True while the track comes from the network rather than an asset or a file. */
    public boolean isStreaming() {
        // The flag keeps its last value after a stop, so it is checked together with the state.
        return streaming && state != PlaybackState.Stopped;
    }

    public String getNowPlayingText() {
        return nowPlayingText;
    }

    public AudioItem getCurrentItem() {
        return currentItem;
    }

    public PlaybackState getState() {
        return state;
    }

    public Playlist.RepeatMode getRepeatMode() {
        // While a playlist is set, its mode is the one that counts, and the field is used only
        // when there is none.
        return playlist != null ? playlist.repeatMode : repeatMode;
    }

    public void setRepeatMode(Playlist.RepeatMode mode) {
        // The mode is kept in the field as well, but setPlaylist does not copy it into a newly set
        // playlist.
        repeatMode = mode;

        if (playlist != null) {
            playlist.repeatMode = mode;
        }
    }

    public Playlist.ShuffleMode getShuffleMode() {
        return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    /** Whether a track starts at its saved playback point. */
    public void setResumeEnabled(boolean enabled) {
        resumeEnabled = enabled;
    }
}
