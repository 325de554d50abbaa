package com.JalraTec.SongsApp;

final class Audio527722$17
    implements TrackInfoCallback
{

 final AudioItem val$audioItem;
 final Audio527722 this$0;

    @Override
	public final void onTrackInfo(TrackInfo trackinfo)
    {
        // Fills the track info fields, then refreshes them before showing dialog 2, so the dialog
        // shows the new values.
        this$0.removeDialog(3);
        Audio527722.clearPendingTrackInfo(this$0);
        this$0.trackInfoTitle = val$audioItem.title;
        // A null result leaves artist, album and year empty instead of keeping the previous
        // track's values.
        if(trackinfo != null)
        {
            this$0.trackInfoArtist = trackinfo.artist;
            this$0.trackInfoAlbum = trackinfo.album;
            this$0.trackInfoYear = trackinfo.year;
        } else
        {
            this$0.trackInfoArtist = "";
            this$0.trackInfoAlbum = "";
            this$0.trackInfoYear = "";
        }
        // The shoutcast field is always cleared on this path.
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = val$audioItem.description;
        Audio527722.refreshTrackInfoFields(this$0);
        this$0.showingTrackInfo = true;
        Audio527722.hideTrackInfoProgress(this$0);
        this$0.showDialog(2);
    }

    Audio527722$17( Audio527722 songlist, AudioItem audioitem)
    {
    	this$0 = songlist;
        val$audioItem = audioitem;
    }
}
