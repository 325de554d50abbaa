/*
 * Removes dialog 3 and reports, with a long toast, that track info could not be had; the
 * activity's track fields and pending state are left as they are.
 */
package com.JalraTec.SongsApp;

import android.widget.Toast;

final class Audio527714_TrackInfoErrorRunnable
implements Runnable {
    final Audio527714 activity;

    Audio527714_TrackInfoErrorRunnable(Audio527714 outer) {
        this.activity = outer;
    }

    @Override
    public final void run() {
        this.activity.removeDialog(3);
        Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
