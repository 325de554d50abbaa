/*
 * Opens dialog 2 for the bound item without lookup data. It goes through Audio527722's static
 * helpers, so pending state and scroll are reset the same way as on the loaded path.
 */
package com.JalraTec.SongsApp;

final class Audio527722_ShowTrackInfoRunnable
    implements Runnable
{

 final AudioItem item;
 final Audio527722 activity;

    @Override
	public final void run()
    {
        // Shows the same track info dialog as Audio527722_TrackInfoLoadedCallback, with only title
        // and description filled and every other field cleared.
        activity.removeDialog(3);
        Audio527722.clearPendingTrackInfo(activity);
        // This helper has an empty body, so the call changes nothing; dialog 3 was already removed
        // above.
        Audio527722.hideTrackInfoProgress(activity);
        activity.trackInfoTitle = item.title;
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        Audio527722.refreshTrackInfoFields(activity);
        activity.showingTrackInfo = true;
        activity.showDialog(2);
    }

    Audio527722_ShowTrackInfoRunnable( Audio527722 outer, AudioItem audioItem)
    {
    	activity = outer;
        item = audioItem;
    }
}
