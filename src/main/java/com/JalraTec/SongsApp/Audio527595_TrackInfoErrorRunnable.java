/*
 * Removes dialog 3 and reports, with a long toast, that track info could not be had; the
 * activity's track fields and pending state are left as they are.
 */
package com.JalraTec.SongsApp;

import android.widget.Toast;

final class Audio527595_TrackInfoErrorRunnable
implements Runnable {
    final Audio527595 activity;

    Audio527595_TrackInfoErrorRunnable(Audio527595 outer) {
        this.activity = outer;
    }

    @Override
    public final void run() {
        this.activity.removeDialog(3);
        Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
