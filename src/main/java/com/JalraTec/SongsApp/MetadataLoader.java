/*
 * Runs load on a background thread with the first parameter given to execute, keeps that
 * parameter, and on the main thread hands the result to whichever of three callback kinds the
 * loader was built with. The kind is found by instanceof in a fixed order, so a callback that
 * implements more than one of the interfaces is served only by the first match. A subclass
 * supplies load and sets error before returning null.
 */
package com.JalraTec.SongsApp;

import android.os.AsyncTask;

/**
 * Looks a track's information up in the background and hands the result to the callback it was
 * given, on the main thread. A cancelled lookup hands nothing on.
 */
public abstract class MetadataLoader<P, R> extends AsyncTask<P, Void, R> {

    public interface Listener {
        void onTrackInfoLoaded(StreamInfo trackInfo);
    }

    public interface ResultCallback {
        void onResult(Object result);
    }

    /**
     * Typed as Object so that any of the three callback kinds fits; a callback of none of them is
     * given nothing.
     */
    private final Object callback;
    private P param;
    /**
     * Why the lookup gave no result: -1 the page is not a status page, -3 the server refused it or
     * sent no text (both for good), -2 the network failed.
     */
    protected int error;

    MetadataLoader(Object callback) {
        this.callback = callback;
    }

    @SafeVarargs
    @Override
    protected final R doInBackground(P... params) {
        // Only the first parameter is used, and it is kept so that onPostExecute can report it
        // when the lookup fails.
        param = params[0];
        return load(param);
    }

    /** The result, or null with error set. */
    protected abstract R load(P param);

    @Override
    protected void onPostExecute(R result) {
        if (callback instanceof StreamInfo.TrackInfoRetriever) {
            StreamInfo.TrackInfoRetriever retriever = (StreamInfo.TrackInfoRetriever) callback;

            if (result != null) {
                retriever.setInfo((StreamInfo) result);
            } else {
                // error stays 0 unless load sets it, so a null result with no code only removes
                // the dialog.
                if (error == -1 || error == -3) {
                    retriever.setLastHtml(String.valueOf(param));
                }

                retriever.requestRemoveDialog();
            }
        } else if (callback instanceof UrlMetadataTask.StreamInfoListener) {
            UrlMetadataTask.StreamInfoListener listener = (UrlMetadataTask.StreamInfoListener) callback;

            if (result == null) {
                listener.onLoadError(String.valueOf(param), error);
            }

            // Reached on both paths, so after an error the listener gets onLoadError followed by
            // onTrackInfo with null.
            listener.onTrackInfo((StreamInfo) result);
        } else if (callback instanceof TrackInfoCallback) {
            ((TrackInfoCallback) callback).onTrackInfo((TrackInfo) result);
        }
    }
}
