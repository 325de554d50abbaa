/*
 * Deletes one file on AsyncTask's background thread and passes the result to an optional callback
 * on the main thread.
 */
package com.JalraTec.SongsApp;

import android.os.AsyncTask;

import java.io.File;

/** Deletes a file in the background and tells the callback on the main thread. */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean> {

    public interface DeleteCallback {
        void onDeleted(boolean status);
    }

    private final DeleteCallback callback;

    public FileDeleteTask(DeleteCallback callback) {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        // Only the first path is used; the result is false when the file is missing or cannot be
        // deleted.
        return new File(paths[0]).delete();
    }

    @Override
    protected void onPostExecute(Boolean deleted) {
        if (callback != null) {
            callback.onDeleted(deleted);
        }
    }
}
