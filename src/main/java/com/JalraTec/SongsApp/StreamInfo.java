/*
 * Holds the listener counters, bitrate and title from a stream's status page. MetadataLoader hands
 * a record to TrackInfoRetriever.setInfo. When the lookup fails, it passes the page to setLastHtml
 * for some error codes and then always calls requestRemoveDialog.
 */
package com.JalraTec.SongsApp;

/** The status of a live stream, as its server's /7.html reports it. */
public final class StreamInfo {

    /** The callbacks of a status lookup. */
    public interface TrackInfoRetriever {
        void setInfo(StreamInfo info);

        void requestRemoveDialog();

        void setLastHtml(String html);

        String getLastHtml();
    }

    /**
     * One shared instance with public mutable fields, so a change made through it shows in every
     * later call to empty().
     */
    private static final StreamInfo EMPTY = new StreamInfo();

    /** 1 while the stream's source is up. */
    public int status;
    public int currentListeners;
    public int uniqueListeners;
    public int peakListeners;
    public int maxListeners;
    public int bitrate;
    /**
     * Package-visible so code in this package can set it; it starts as an empty string.
     */
    String streamTitle = "";

    /** The record that stands for a lookup that was not made. */
    public static StreamInfo empty() {
        return EMPTY;
    }

    /** The title on air now; never null. */
    public String getStreamTitle() {
        return streamTitle;
    }
}
