/*
 * An IntentService that downloads one file per request on its worker thread, in the order the
 * requests arrive. The data goes to a file with ".part" added to the name, which is renamed to the
 * target only when complete. Cancels are recorded in onStartCommand, on the main thread, so the
 * worker can see them in the middle of a download or before a queued request begins. Every result
 * is a local broadcast that carries all of the request's extras, so receivers can tell which url
 * and cache it concerns.
 */
package com.JalraTec.SongsApp;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * Downloads one file at a time, in the order asked, to a temporary file that is renamed when
 * complete. Every broadcast carries the request's extras, the cache file name among them.
 * A CANCEL stops the running download of its url, or skips a queued one.
 */
public class FileDownloader extends IntentService {
    private static final String EXTRA = "com.JalraTec.SongsApp.extra.";
    private static final String BROADCAST = "com.JalraTec.SongsApp.FileDownloader.broadcast.";
    private static final String ACTION_CANCEL = "com.JalraTec.SongsApp.FileDownloader.action.CANCEL";
    private static final int MAX_REDIRECTS = 5;
    private static final long PROGRESS_INTERVAL_MILLIS = 500;

    /**
     * Synchronized because onStartCommand adds to the set on the main thread while onHandleIntent
     * reads and removes from it on the worker.
     */
    private final Set<String> cancelled = Collections.synchronizedSet(new HashSet<String>());

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The mark takes effect at once; the cancel intent also enters the queue and reaches
        // onHandleIntent later.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled.add(intent.getStringExtra(EXTRA + "FROM_URI"));
        }

        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent request) {
        String url = request.getStringExtra(EXTRA + "FROM_URI");

        // When the cancel itself comes up in the queue, its mark is cleared, so a later request
        // for that url is not skipped.
        if (ACTION_CANCEL.equals(request.getAction())) {
            cancelled.remove(url);
            return;
        }

        // A request cancelled while it was still queued is reported as cancelled without
        // connecting.
        if (cancelled.remove(url)) {
            send(BROADCAST + "CANCELLED", request);
            return;
        }

        File file = new File(request.getStringExtra(EXTRA + "TO_PATH"));

        // An existing target file counts as downloaded unless the request asks to overwrite it,
        // and no connection is made.
        if (file.exists() && !request.getBooleanExtra(EXTRA + "OVERWRITE", false)) {
            send(BROADCAST + "DOWNLOADED", request);
            return;
        }

        File temp = new File(file.getPath() + ".part");

        try {
            if (download(request, url, temp)) {
                // A partial file never replaces the target; only a completed download is renamed.
                if (!temp.renameTo(file)) {
                    throw new IOException("Cannot rename " + temp + " to " + file);
                }

                send(BROADCAST + "DOWNLOADED", request);
            } else {
                send(BROADCAST + "CANCELLED", request);
            }
        } catch (IOException e) {
            // The error broadcast is a copy of the request with the message added, so the
            // request's other extras travel with it.
            send(BROADCAST + "ERROR", new Intent(request).putExtra(EXTRA + "ERROR_MESSAGE", e.getMessage()));
        } finally {
            // The mark is always cleared and the temporary file removed; after a successful rename
            // the temporary file no longer exists, and delete simply returns false.
            cancelled.remove(url);
            temp.delete();
        }
    }

    /** @return false when the download was cancelled */
    private boolean download(Intent request, String url, File temp) throws IOException {
        HttpURLConnection connection = open(url, request.getStringExtra(EXTRA + "ACCEPT_HEADER"));

        try {
            ArrayList<String> refused = request.getStringArrayListExtra(EXTRA + "UNACCEPTABLE_MIME_TYPES");
            String type = connection.getContentType();
            // Parameters are dropped before the type is checked: "Audio/MPEG; charset=x" becomes
            // "audio/mpeg".
            String mime = type != null ? type.split(";")[0].trim().toLowerCase() : "";

            if (refused != null && refused.contains(mime)) {
                throw new IOException("Refused content type " + mime + " from " + url);
            }

            send(BROADCAST + "DOWNLOADING", request);
            // An unknown length, reported as -1, is sent as a total of 0.
            long total = Math.max(connection.getContentLength(), 0);
            long done = 0;
            long lastReport = 0;
            InputStream in = connection.getInputStream();
            OutputStream out = new FileOutputStream(temp);

            try {
                byte[] buffer = new byte[16384];

                for (int n; (n = in.read(buffer)) != -1; ) {
                    // Cancellation is checked once per 16 KB read, so a cancel takes effect before
                    // the next chunk is written.
                    if (cancelled.contains(url)) {
                        return false;
                    }

                    out.write(buffer, 0, n);
                    done += n;

                    // lastReport starts at 0, so the first chunk always reports; after that, a
                    // report goes out at most every 500 ms.
                    if (System.currentTimeMillis() - lastReport >= PROGRESS_INTERVAL_MILLIS) {
                        lastReport = System.currentTimeMillis();
                        send(BROADCAST + "PROGRESS", new Intent(request)
                                .putExtra(EXTRA + "PROGRESS_BYTES", done)
                                .putExtra(EXTRA + "TOTAL_BYTES", total));
                    }
                }
            } finally {
                out.close();
                in.close();
            }

            return true;
        } finally {
            connection.disconnect();
        }
    }

    /** Connects, following redirects between http and https by hand. */
    private static HttpURLConnection open(String url, String accept) throws IOException {
        // Up to six requests in all: the first one and five redirects.
        for (int hops = 0; hops <= MAX_REDIRECTS; hops++) {
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(30000);

            if (accept != null) {
                connection.setRequestProperty("Accept", accept);
            }

            int status = connection.getResponseCode();

            // The Location header is resolved against the current url, so a relative redirect
            // works; HttpURLConnection does not follow redirects that switch between http and
            // https on its own.
            if (status / 100 == 3 && connection.getHeaderField("Location") != null) {
                url = new URL(new URL(url), connection.getHeaderField("Location")).toString();
                connection.disconnect();
            } else if (status != HttpURLConnection.HTTP_OK) {
                connection.disconnect();
                throw new IOException("HTTP " + status + " for " + url);
            } else {
                return connection;
            }
        }

        throw new IOException("Too many redirects for " + url);
    }

    private void send(String action, Intent request) {
        Intent broadcast = new Intent(action).addCategory(Intent.CATEGORY_DEFAULT);
        // putExtras copies every extra of the request into the broadcast.
        broadcast.putExtras(request);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
