/*
 * Takes a TrackInfo lookup result for the bound item and puts it into Audio527722's track fields,
 * then opens dialog 2. It clears the pending lookup first through the shared static helper, and
 * resets scroll through refreshTrackInfoFields just as the other paths do.
 */
package com.JalraTec.SongsApp;

final class Audio527722_TrackInfoLoadedCallback
    implements TrackInfoCallback
{

 final AudioItem item;
 final Audio527722 activity;

    @Override
	public final void onTrackInfo(TrackInfo trackInfo)
    {
        // Fills the track info fields, then refreshes them before showing dialog 2, so the dialog
        // shows the new values.
        activity.removeDialog(3);
        Audio527722.clearPendingTrackInfo(activity);
        activity.trackInfoTitle = item.title;
        // A null result leaves artist, album and year empty instead of keeping the previous
        // track's values.
        if(trackInfo != null)
        {
            activity.trackInfoArtist = trackInfo.artist;
            activity.trackInfoAlbum = trackInfo.album;
            activity.trackInfoYear = trackInfo.year;
        } else
        {
            activity.trackInfoArtist = "";
            activity.trackInfoAlbum = "";
            activity.trackInfoYear = "";
        }
        // The shoutcast field is always cleared on this path.
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        Audio527722.refreshTrackInfoFields(activity);
        activity.showingTrackInfo = true;
        // hideTrackInfoProgress has an empty body; dialog 3 was already removed at the start.
        Audio527722.hideTrackInfoProgress(activity);
        activity.showDialog(2);
    }

    Audio527722_TrackInfoLoadedCallback( Audio527722 outer, AudioItem audioItem)
    {
    	activity = outer;
        item = audioItem;
    }
}
