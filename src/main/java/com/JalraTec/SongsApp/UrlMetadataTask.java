/*
 * Fetches the /7.html status page of the server a stream URL points at and turns its
 * comma-separated body into a StreamInfo. load builds the page URL from the stream's protocol,
 * host and port, checks the response, reads at most about 64 KiB and hands the text to parse.
 * Every failure returns null and records a code in the inherited error field: -2 for I/O errors,
 * -3 for a non-200 or non-text response, -1 for a page that does not parse.
 */
package com.JalraTec.SongsApp;

import android.text.Html;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Locale;

/**
 * Reads a live stream's status from its server's /7.html page: one line of
 * currentlisteners,streamstatus,peaklisteners,maxlisteners,uniquelisteners,bitrate,songtitle.
 */
public class UrlMetadataTask extends MetadataLoader<String, StreamInfo> {
    /**
     * The size is checked before each read, so up to one 4096-byte buffer beyond this may be kept.
     */
    private static final int MAX_PAGE_BYTES = 64 * 1024;

    /** The result of a lookup, and the URL of a page that failed, with its error code. */
    public interface StreamInfoListener {
        void onTrackInfo(StreamInfo trackInfo);

        void onLoadError(String url, int error);
    }

    public UrlMetadataTask(StreamInfo.TrackInfoRetriever retriever) {
        super(retriever);
    }

    public UrlMetadataTask(StreamInfoListener listener) {
        super(listener);
    }

    @Override
    protected StreamInfo load(String streamUrl) {
        try {
            URL stream = new URL(streamUrl);
            // The stream URL's path and query are dropped; a port of -1, when none is given, keeps
            // the protocol's default.
            HttpURLConnection connection = (HttpURLConnection) new URL(stream.getProtocol(), stream.getHost(), stream.getPort(), "/7.html").openConnection();
            // without a browser's name the server sends the stream itself
            connection.setRequestProperty("User-Agent", "Mozilla/5.0 (compatible)");
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(10000);

            try {
                String type = connection.getContentType();

                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK || type == null || !type.startsWith("text/")) {
                    error = -3;
                    return null;
                }

                return parse(read(connection.getInputStream()));
            } finally {
                connection.disconnect();
            }
        } catch (IOException e) {
            error = -2;
            return null;
        }
    }

    private static String read(InputStream in) throws IOException {
        ByteArrayOutputStream page = new ByteArrayOutputStream();

        try {
            byte[] buffer = new byte[4096];

            for (int n; page.size() < MAX_PAGE_BYTES && (n = in.read(buffer)) != -1; ) {
                page.write(buffer, 0, n);
            }
        } finally {
            in.close();
        }

        return page.toString("UTF-8");
    }

    private StreamInfo parse(String page) {
        String lower = page.toLowerCase(Locale.US);
        int start = lower.indexOf("<body>");
        int end = lower.indexOf("</body>");
        // Takes the text between the first <body> and </body>, found case-insensitively on a
        // lowercased copy; the 6 skips "<body>". The limit of 7 keeps commas inside the song title
        // in the last field, so "3,1,5,32,4,128,A, B" gives the title "A, B".
        String[] fields = start >= 0 && end > start ? page.substring(start + 6, end).split(",", 7) : new String[0];

        if (fields.length < 7) {
            error = -1;
            return null;
        }

        try {
            StreamInfo info = new StreamInfo();
            info.currentListeners = Integer.parseInt(fields[0].trim());
            info.status = Integer.parseInt(fields[1].trim());
            info.peakListeners = Integer.parseInt(fields[2].trim());
            info.maxListeners = Integer.parseInt(fields[3].trim());
            info.uniqueListeners = Integer.parseInt(fields[4].trim());
            info.bitrate = Integer.parseInt(fields[5].trim());
            // The title is HTML-decoded, so entities such as &amp; become plain characters.
            info.streamTitle = Html.fromHtml(fields[6].trim()).toString();
            return info;
        } catch (NumberFormatException e) {
            error = -1;
            return null;
        }
    }
}
