/*
 * Holds a list of AudioItem tracks together with a separate play order of list positions, a
 * current position, and the list-wide settings and metadata. PlaylistExpander builds a playlist
 * from resource arrays and fetches podcast feeds over HTTP on the calling thread. PlaylistStorage
 * saves a playlist as JSON and reloads it. Both helpers keep volatile started, running and cancel
 * flags, so another thread can poll their progress and ask them to stop between steps. Building or
 * reloading with SHUFFLE mixes the play order afresh, so a saved order is never restored, only the
 * current position.
 */
package com.JalraTec.SongsApp;

import android.content.Context;
import android.util.Xml;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;

/**
 * The tracks of one screen. getItem keeps the list order, which is also the order of the rows;
 * next and previous walk the play order, which shuffle() mixes.
 */
public class Playlist {

    public enum ShuffleMode {
        SEQUENTIAL,
        SHUFFLE
    }

    public enum RepeatMode {
        OFF,
        ONE_TRACK,
        ALL_TRACKS
    }

    public enum LoadMode {
        AUTOMATIC
    }

    /** Why the player moves on: the user skipped, or the track came to its end. */
    public enum TrackAdvance {
        MANUAL,
        END_OF_TRACK
    }

    /** The class name of the screen that owns the list. */
    public String id = "";
    public String title = "";
    /** The assets folder of the asset tracks. */
    public String folder = "";
    public LoadMode loadMode = LoadMode.AUTOMATIC;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public AudioService.PlaybackState playbackState = AudioService.PlaybackState.Stopped;

    public String artist;
    public String album;
    public String category;
    public String description;
    public String imageUrl;
    public String source;
    public int version;
    public long timestamp;

    /**
     * Kept as the constructor's caller passed it, not copied here; build passes a fresh copy.
     */
    private final List<AudioItem> items;
    /** Positions in the list, in play order. */
    private final List<Integer> order = new ArrayList<Integer>();
    /**
     * A list position, not a play-order position; it starts at 0 even for an empty list, which
     * getCurrentIndex reports as -1.
     */
    private int currentIndex;

    /**
     * Starts with the plain play order 0 to n-1 and the first track current. The order is built
     * only here and never follows later changes to items.
     */
    Playlist(List<AudioItem> items) {
        this.items = items;

        for (int i = 0; i < items.size(); i++) {
            order.add(i);
        }
    }

    public int size() {
        return items.size();
    }

    /** The item at a list position, or null when there is none. */
    public AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    /** The current list position; -1 when the list is empty. */
    public int getCurrentIndex() {
        return items.isEmpty() ? -1 : currentIndex;
    }

    /**
     * An out-of-range index is ignored and the current track stays as it was; fromJson relies on
     * this when the saved position no longer fits the list.
     */
    public void setCurrentIndex(int index) {
        if (isValidIndex(index)) {
            currentIndex = index;
        }
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    public boolean isCurrentIndex(int index) {
        return isValidIndex(index) && index == currentIndex;
    }

    /** The location of the item at a list position, or null. */
    public String getSourceAt(int index) {
        AudioItem item = getItem(index);
        return item != null ? item.source : null;
    }

    /** The list position of this very item, or -1. */
    public int indexOf(AudioItem item) {
        for (int i = 0; i < items.size(); i++) {
            // Compares by identity, so an equal but distinct AudioItem is not found.
            if (items.get(i) == item) {
                return i;
            }
        }

        return -1;
    }

    /** The list position of the first item at this location, or -1. */
    public int indexOfSource(String source) {
        for (int i = 0; i < items.size(); i++) {
            // Uses equals on each item's source, so a null argument matches nothing.
            if (items.get(i).source.equals(source)) {
                return i;
            }
        }

        return -1;
    }

    /** Mixes the play order; the current track comes first in it. */
    public void shuffle() {
        // Uses a fresh Random on each call, then moves the current position to the front, so next
        // goes through every other track once before reaching the end. Example: order [0,1,2,3]
        // with current 2 shuffles to [3,2,0,1] and becomes [2,3,0,1].
        Collections.shuffle(order, new Random());

        // remove(Object) is needed here, because remove(int) would drop an element by index. It
        // finds nothing only when the order is empty.
        if (order.remove(Integer.valueOf(currentIndex))) {
            order.add(0, currentIndex);
        }
    }

    /** True for the same list, or one with the same play order. */
    public boolean sharesOrderWith(Playlist other) {
        // Compares only the sequences of positions, so two lists with different tracks but the
        // same size and an unshuffled order count as sharing an order.
        return other == this || (other != null && order.equals(other.order));
    }

    public boolean isSamePlaylist(Playlist other) {
        // Same id, meaning the same owning screen, even when the tracks or the order differ.
        return other != null && id.equals(other.id);
    }

    public boolean isIdentical(Playlist other) {
        return other == this;
    }

    /** Steps back in the play order; from the first track to the last only when repeating all. */
    public void previous() {
        // indexOf gives -1 only for an empty order. That case falls to the wrap branch, whose
        // emptiness check then leaves the current position alone. At position 0 without
        // ALL_TRACKS, the current track stays.
        int position = order.indexOf(currentIndex);

        if (position > 0) {
            currentIndex = order.get(position - 1);
        } else if (repeatMode == RepeatMode.ALL_TRACKS && !order.isEmpty()) {
            currentIndex = order.get(order.size() - 1);
        }
    }

    /**
     * Moves on in the play order. At the end of a track, ONE_TRACK keeps the track, and past the
     * last track only ALL_TRACKS goes round; a skip always goes round.
     *
     * @return false when there is no track to play next
     */
    public boolean next(TrackAdvance advance) {
        if (items.isEmpty()) {
            return false;
        }

        // An automatic advance under ONE_TRACK replays the same track, but a manual skip still
        // moves on.
        if (advance != TrackAdvance.MANUAL && repeatMode == RepeatMode.ONE_TRACK) {
            return true;
        }

        // Example: with order [2,0,1] and current 1, current sits at play-order position 2, so
        // position becomes 3, past the end. END_OF_TRACK with OFF then returns false and keeps 1,
        // while MANUAL, or ALL_TRACKS, wraps to order[0] = 2.
        int position = order.indexOf(currentIndex) + 1;

        if (position >= order.size()) {
            if (advance != TrackAdvance.MANUAL && repeatMode != RepeatMode.ALL_TRACKS) {
                return false;
            }

            position = 0;
        }

        currentIndex = order.get(position);
        return true;
    }

    /** A hook for tracing the playlists; it does nothing. */
    public static void trace() {
    }

    /** True when a track of the arrays is a feed, so the list must be expanded before use. */
    public static boolean isExpandable(Context context, int typesRes, int filesRes) {
        // Stops at the first PODCAST code; an empty array gives false.
        for (String type : context.getResources().getStringArray(typesRes)) {
            if (AudioItem.Type.fromCode(type) == AudioItem.Type.PODCAST) {
                return true;
            }
        }

        return false;
    }

    /**
     * Builds a playlist from parallel arrays of files, titles, descriptions and track types. A
     * podcast entry is fetched and replaced by the items of its feed.
     */
    public static class PlaylistExpander {
        public String id = "";
        public String title = "";
        /** The assets folder, which becomes the playlist's folder. */
        public String path = "";
        public LoadMode loadMode = LoadMode.AUTOMATIC;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        public String artist;
        public String album;
        public String category;
        public String description;
        public String imageUrl;
        public String source;
        public int version;
        public long timestamp;

        /**
         * Collected across addTracks calls in array order, with the items of a feed taking the
         * place of its entry.
         */
        private final List<AudioItem> items = new ArrayList<AudioItem>();
        /**
         * The flags are volatile so that a thread polling isRunning or calling cancel sees the
         * changes made by the thread running addTracks.
         */
        private volatile boolean running;
        private volatile boolean started;
        private volatile boolean cancelled;
        /**
         * Set by any failed feed and never cleared, so build returns null for the rest of this
         * expander's life.
         */
        private boolean failed;

        public PlaylistExpander(Context context) {
        }

        public PlaylistExpander(String id, String title) {
            this.id = id;
            this.title = title;
        }

        /**
         * Reads the four arrays from resources and hands them to the array overload.
         */
        public PlaylistExpander addTracks(Context context, int filesRes, int titlesRes, int descriptionsRes, int typesRes) {
            android.content.res.Resources res = context.getResources();
            return addTracks(res.getStringArray(filesRes), res.getStringArray(titlesRes),
                    res.getStringArray(descriptionsRes), res.getStringArray(typesRes));
        }

        /**
         * The arrays are matched by index, and only files sets the count. A missing title or
         * description becomes an empty string, and a missing type goes to fromCode as null. A
         * failed feed is logged and skipped, and the loop goes on with the next entry.
         */
        public PlaylistExpander addTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
            started = true;
            running = true;

            try {
                // cancel() is seen between entries; tracks added before it stay in items, but
                // build then returns null.
                for (int i = 0; i < files.length && !cancelled; i++) {
                    AudioItem.Type type = AudioItem.Type.fromCode(i < types.length ? types[i] : null);

                    if (type == AudioItem.Type.PODCAST) {
                        try {
                            addFeed(files[i]);
                        } catch (IOException | XmlPullParserException e) {
                            e.printStackTrace();
                            failed = true;
                        }
                    } else {
                        items.add(new AudioItem(files[i], type, i < titles.length ? titles[i] : "",
                                i < descriptions.length ? descriptions[i] : ""));
                    }
                }
            } finally {
                // In finally, so isRunning turns false even when an entry throws an unchecked
                // exception.
                running = false;
            }

            return this;
        }

        /** Reads an RSS 2.0 feed: one track per item with an enclosure; the channel fills the metadata. */
        private void addFeed(String feedUrl) throws IOException, XmlPullParserException {
            // Blocks the calling thread on the network. Connecting and reading each give up after
            // 15 s, and the timeout IOException reaches addTracks, which records a failure.
            HttpURLConnection connection = (HttpURLConnection) new URL(feedUrl).openConnection();
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(15000);

            try {
                // Any final status other than 200 counts as a failed feed.
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    throw new IOException("HTTP " + connection.getResponseCode() + " for " + feedUrl);
                }

                XmlPullParser parser = Xml.newPullParser();
                // A null encoding lets the parser take the encoding from the document itself.
                parser.setInput(connection.getInputStream(), null);
                String channelAuthor = null;
                String channelTitle = null;
                // Non-null only between an item's start and end tags, which is how item fields are
                // told apart from channel fields.
                AudioItem item = null;
                // True inside a channel image element that has no href attribute, so its title,
                // description and url children are not read as channel fields.
                boolean inImage = false;

                // Also stops on cancel(); the channel metadata read so far is still applied after
                // the loop.
                for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT && !cancelled; event = parser.next()) {
                    // getName is null for text events, and the equals calls below are written so
                    // that null never matches.
                    String name = parser.getName();

                    if (event == XmlPullParser.START_TAG) {
                        if ("item".equals(name)) {
                            // Starts as a URL track with empty texts; an item without an enclosure
                            // keeps an empty source and is dropped at its end tag.
                            item = new AudioItem("", AudioItem.Type.URL, "", "");
                        } else if ("enclosure".equals(name) && item != null) {
                            String url = parser.getAttributeValue(null, "url");
                            item.source = url != null ? url : "";
                        } else if ("image".equals(name) && item == null) {
                            String href = parser.getAttributeValue(null, "href");
                            // An image with an href attribute sets the picture directly; one
                            // without it waits for its url child.
                            imageUrl = href != null ? href : imageUrl;
                            inImage = href == null;
                        } else if ("url".equals(name) && inImage) {
                            // nextText leaves the parser on the end tag of url, so the loop's
                            // next() resumes after it.
                            imageUrl = parser.nextText().trim();
                        } else if (!inImage && ("title".equals(name) || "description".equals(name) || "author".equals(name) || "category".equals(name))) {
                            // nextText throws if the element has child elements, and that fails
                            // the whole feed. Inside an item only title, description and author
                            // are kept, and a category is read and dropped. At channel level, each
                            // later tag overwrites the earlier one.
                            String text = parser.nextText().trim();

                            if (item != null) {
                                if ("title".equals(name)) {
                                    item.title = text;
                                } else if ("description".equals(name)) {
                                    item.description = text;
                                } else if ("author".equals(name)) {
                                    item.artist = text;
                                }
                            } else if ("title".equals(name)) {
                                channelTitle = text;
                            } else if ("description".equals(name)) {
                                description = text;
                            } else if ("author".equals(name)) {
                                channelAuthor = text;
                            } else {
                                category = text;
                            }
                        }
                    } else if (event == XmlPullParser.END_TAG) {
                        if ("image".equals(name)) {
                            inImage = false;
                        } else if ("item".equals(name) && item != null) {
                            // an item without an enclosure has nothing to play
                            if (item.source.length() > 0) {
                                // The item's own author wins. Otherwise the channel author read so
                                // far is used, which is still null if the channel lists its author
                                // after its items.
                                if (item.artist == null) {
                                    item.artist = channelAuthor;
                                }

                                // album is always the channel title known at this point.
                                item.album = channelTitle;
                                items.add(item);
                            }

                            item = null;
                        }
                    }
                }

                // The channel values replace the expander's artist and album only when present, so
                // with several feeds the last one that has them wins.
                if (channelAuthor != null) {
                    artist = channelAuthor;
                }

                if (channelTitle != null) {
                    album = channelTitle;
                }
            } finally {
                // Runs on every path, including a non-200 status and parse errors.
                connection.disconnect();
            }
        }

        /** The built playlist, or null when a feed could not be read or the work was cancelled. */
        public Playlist build() {
            if (failed || cancelled) {
                return null;
            }

            // The copy keeps later addTracks calls from changing a playlist that was already
            // built.
            Playlist playlist = new Playlist(new ArrayList<AudioItem>(items));
            playlist.id = id;
            playlist.title = title;
            playlist.folder = path;
            playlist.loadMode = loadMode;
            playlist.shuffleMode = shuffleMode;
            playlist.repeatMode = repeatMode;
            playlist.artist = artist;
            playlist.album = album;
            playlist.category = category;
            playlist.description = description;
            playlist.imageUrl = imageUrl;
            playlist.source = source;
            playlist.version = version;
            playlist.timestamp = timestamp;

            // Shuffling right after construction keeps position 0 current and puts it first in the
            // new order.
            if (shuffleMode == ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }

            return playlist;
        }

        public boolean isPending() {
            // True only before addTracks has been called and while not cancelled; once started, it
            // stays false.
            return !started && !cancelled;
        }

        public boolean isRunning() {
            return running;
        }

        public boolean isCancelled() {
            return cancelled;
        }

        public void cancel() {
            cancelled = true;
        }
    }

    /**
     * Reads and writes a playlist as a JSON file in the app's files folder. A read that was
     * cancelled or failed leaves no playlist; only a missing or unreadable file throws.
     */
    public static class PlaylistStorage {

        public enum CancelAction {
            NONE,
            CANCEL
        }

        /**
         * Written as the format field of each saved file.
         */
        private static final int FORMAT_VERSION = 1;

        /**
         * Set by another thread to CANCEL while open is reading; nothing here resets it.
         */
        public volatile CancelAction cancelAction = CancelAction.NONE;
        /** When the file was saved, in epoch milliseconds; valid after open(). */
        public long timestamp;

        /**
         * The playlist to write, or the one open read. It stays as it was when open fails or is
         * cancelled, so for the empty constructor it stays null.
         */
        private Playlist playlist;
        private volatile boolean reading;
        private volatile boolean writing;
        private volatile boolean started;
        /**
         * Set only by a parse failure in open; I/O errors throw instead.
         */
        private boolean failed;

        public PlaylistStorage() {
        }

        public PlaylistStorage(Playlist playlist) {
            this.playlist = playlist;
        }

        /**
         * Reads the whole file in 8 KB chunks, then parses it in one piece. A missing file throws
         * FileNotFoundException to the caller. Bad JSON, an unknown enum name or a missing
         * required field sets failed instead.
         */
        public void open(Context context, String filename) throws IOException {
            started = true;
            reading = true;

            try {
                InputStream in = new FileInputStream(context.getFileStreamPath(filename));
                ByteArrayOutputStream text = new ByteArrayOutputStream();

                try {
                    byte[] buffer = new byte[8192];

                    // Cancellation is checked between chunks; a cancelled read keeps the bytes it
                    // has but never parses them.
                    for (int n; (n = in.read(buffer)) != -1 && !isCancelled(); ) {
                        text.write(buffer, 0, n);
                    }
                } finally {
                    in.close();
                }

                if (!isCancelled()) {
                    // Decoding as UTF-8 only after the whole file is read means a multi-byte
                    // character split across two chunks comes out whole.
                    playlist = fromJson(new JSONObject(text.toString("UTF-8")));
                }
            } catch (JSONException | IllegalArgumentException e) {
                e.printStackTrace();
                failed = true;
            } finally {
                reading = false;
            }
        }

        /**
         * Writes to a .tmp file beside the target and then renames it onto the target, so the old
         * file is replaced only once the new one is complete.
         */
        public void write(Context context, String filename) throws IOException {
            started = true;
            writing = true;

            try {
                File file = context.getFileStreamPath(filename);
                File temp = new File(file.getPath() + ".tmp");
                OutputStream out = new FileOutputStream(temp);

                try {
                    out.write(toJson(playlist).toString().getBytes("UTF-8"));
                } catch (JSONException e) {
                    // JSON errors are rethrown as IOException, so callers handle a single kind of
                    // failure.
                    throw new IOException(e);
                } finally {
                    // Closed before the rename, even on error; a failed write leaves the .tmp file
                    // behind and the old file untouched.
                    out.close();
                }

                if (!temp.renameTo(file)) {
                    throw new IOException("Cannot rename " + temp + " to " + file);
                }
            } finally {
                writing = false;
            }
        }

        /** The playlist read by open(), or null. */
        public Playlist toPlaylist(Context context) {
            return playlist;
        }

        public boolean isCancelled() {
            return cancelAction == CancelAction.CANCEL;
        }

        public boolean isFailed() {
            return failed;
        }

        public boolean isPending() {
            return !started && !isCancelled();
        }

        public boolean isRunning() {
            return reading || writing;
        }

        public boolean isReading() {
            return reading;
        }

        public boolean isWriting() {
            return writing;
        }

        /**
         * Enums are stored by name. put with a null value removes the key, so null texts are
         * absent from the file and come back as null through optString.
         */
        private JSONObject toJson(Playlist p) throws JSONException {
            JSONArray tracks = new JSONArray();

            for (AudioItem item : p.items) {
                tracks.put(new JSONObject()
                        .put("source", item.source)
                        .put("type", item.type.name())
                        .put("title", item.title)
                        .put("description", item.description)
                        .put("artist", item.artist)
                        .put("album", item.album)
                        .put("year", item.year));
            }

            // savedAt is the time of writing and is read back into the storage's timestamp; the
            // playlist's own timestamp is stored separately.
            return new JSONObject()
                    .put("format", FORMAT_VERSION)
                    .put("savedAt", System.currentTimeMillis())
                    .put("id", p.id)
                    .put("title", p.title)
                    .put("folder", p.folder)
                    .put("loadMode", p.loadMode.name())
                    .put("shuffleMode", p.shuffleMode.name())
                    .put("repeatMode", p.repeatMode.name())
                    .put("currentIndex", p.currentIndex)
                    .put("artist", p.artist)
                    .put("album", p.album)
                    .put("category", p.category)
                    .put("description", p.description)
                    .put("imageUrl", p.imageUrl)
                    .put("source", p.source)
                    .put("version", p.version)
                    .put("timestamp", p.timestamp)
                    .put("tracks", tracks);
        }

        private Playlist fromJson(JSONObject json) throws JSONException {
            // tracks, each track's source and type, id, savedAt and the three mode names are
            // required. A missing one throws JSONException and an unknown enum name throws
            // IllegalArgumentException; open turns both into failed.
            JSONArray tracks = json.getJSONArray("tracks");
            List<AudioItem> items = new ArrayList<AudioItem>();

            for (int i = 0; i < tracks.length(); i++) {
                JSONObject track = tracks.getJSONObject(i);
                AudioItem item = new AudioItem(track.getString("source"), AudioItem.Type.valueOf(track.getString("type")),
                        track.optString("title", null), track.optString("description", null));
                item.artist = track.optString("artist", null);
                item.album = track.optString("album", null);
                item.year = track.optString("year", null);
                items.add(item);
            }

            // Set on the storage even when a later field fails, because it is read before the
            // playlist fields.
            timestamp = json.getLong("savedAt");
            Playlist p = new Playlist(items);
            p.id = json.getString("id");
            p.title = json.optString("title", "");
            p.folder = json.optString("folder", "");
            p.loadMode = LoadMode.valueOf(json.getString("loadMode"));
            p.shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
            p.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
            // A saved position outside the loaded list leaves position 0 current.
            p.setCurrentIndex(json.optInt("currentIndex", 0));
            p.artist = json.optString("artist", null);
            p.album = json.optString("album", null);
            p.category = json.optString("category", null);
            p.description = json.optString("description", null);
            p.imageUrl = json.optString("imageUrl", null);
            p.source = json.optString("source", null);
            // optInt and optLong give 0 when the key is absent.
            p.version = json.optInt("version");
            p.timestamp = json.optLong("timestamp");

            // The play order is not stored, so a shuffled list gets a new order, with the saved
            // current track first.
            if (p.shuffleMode == ShuffleMode.SHUFFLE) {
                p.shuffle();
            }

            return p;
        }
    }
}
