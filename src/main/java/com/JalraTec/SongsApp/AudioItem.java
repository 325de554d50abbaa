/*
 * A playlist track that can be sent between components as a Parcelable, with its source, its kind
 * and the text shown for it. The kind decides whether the track can be shared or downloaded.
 * Tracks are matched by source alone, and the shared empty item never matches anything.
 */
package com.JalraTec.SongsApp;

import android.os.Parcel;
import android.os.Parcelable;

/** One track of a playlist: where it is, what kind it is, and what to show for it. */
public class AudioItem implements Parcelable {

    /** The kinds of track of the track_types arrays. */
    public enum Type {
        /** A file under assets/, in the playlist's folder. */
        ASSET,
        /** A remote audio file. */
        URL,
        /** A live stream. */
        STREAM,
        /** An RSS feed whose items are the tracks. */
        PODCAST;

        public boolean isLiveStream() {
            return this == STREAM;
        }

        /** The type of a track_types entry; an unknown code is a remote file. */
        public static Type fromCode(String code) {
            for (Type type : values()) {
                // Matching trims the code and ignores case, so " stream " gives STREAM; a null
                // code is compared as "", which matches no kind, so it falls through to URL.
                if (type.name().equalsIgnoreCase(code == null ? "" : code.trim())) {
                    return type;
                }
            }

            return URL;
        }
    }

    /**
     * The one instance that empty() returns; isSameTrack checks against it by reference.
     */
    private static final AudioItem EMPTY = new AudioItem("", Type.URL, "", "");

    /** The asset name, file path or URL; also the track's key in the cache. */
    public String source;
    public Type type;
    public String title;
    public String description;
    public String artist;
    public String album;
    public String year;

    public AudioItem(String source, Type type, String title, String description) {
        // A null source becomes "" and a null type becomes URL, so source.equals and type.name()
        // in the other methods never meet null.
        this.source = source != null ? source : "";
        this.type = type != null ? type : Type.URL;
        this.title = title;
        this.description = description;
    }

    /** The shared item that stands for no track. */
    public static AudioItem empty() {
        return EMPTY;
    }

    public boolean isAsset() {
        return type == Type.ASSET;
    }

    /** A track on the web, whose location can be shared. */
    public boolean isShareable() {
        return type == Type.URL || type == Type.STREAM;
    }

    /** A remote file that can be kept for offline play. */
    public boolean isDownloadable() {
        return type == Type.URL;
    }

    public boolean isSameTrack(AudioItem other) {
        // Only the source is compared, so two items with one source and different titles count as
        // the same track; the empty item matches nothing, not even itself.
        return other != null && this != EMPTY && other != EMPTY && source.equals(other.source);
    }

    public static boolean areSameTrack(AudioItem a, AudioItem b) {
        return a != null && a.isSameTrack(b);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(source);
        // The type goes in by name and comes back through Type.valueOf; renaming a constant breaks
        // reading parcels that were written before the rename.
        out.writeString(type.name());
        out.writeString(title);
        out.writeString(description);
        out.writeString(artist);
        out.writeString(album);
        out.writeString(year);
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            // Java evaluates the constructor arguments left to right, so the four reads follow the
            // order of writeToParcel; the remaining fields must be read in the same order they
            // were written.
            AudioItem item = new AudioItem(in.readString(), Type.valueOf(in.readString()), in.readString(), in.readString());
            item.artist = in.readString();
            item.album = in.readString();
            item.year = in.readString();
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
