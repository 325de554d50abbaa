/*
 * Ends a failed lookup for Audio527722 by removing dialog 3 and showing a long toast. Unlike the
 * other paths, it does not touch pendingTask, pendingItem or any track field.
 */
package com.JalraTec.SongsApp;

import android.widget.Toast;

final class Audio527722_TrackInfoErrorRunnable
    implements Runnable
{

    
 final Audio527722 activity;

    @Override
	public final void run()
    {
        // Removes dialog 3 and shows the unable_to_get_track_info message instead.
        activity.removeDialog(3);
        Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

    Audio527722_TrackInfoErrorRunnable( Audio527722 outer)
    {
    	activity = outer;
    }
}
