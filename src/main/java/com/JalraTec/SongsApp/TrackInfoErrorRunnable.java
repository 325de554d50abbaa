package com.JalraTec.SongsApp;

import android.widget.Toast;

final class TrackInfoErrorRunnable implements Runnable {
    final Audio527724 activity;

    TrackInfoErrorRunnable(Audio527724 audio527724) {
        activity = audio527724;
    }

    @Override // java.lang.Runnable
    public final void run() {
        activity.removeDialog(3);
        // Dialog 3 is removed first so the toast is not hidden.
        Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
