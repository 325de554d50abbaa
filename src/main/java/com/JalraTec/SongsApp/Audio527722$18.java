package com.JalraTec.SongsApp;

final class Audio527722$18
    implements Runnable
{

 final AudioItem val$audioItem;
 final Audio527722 this$0;

    @Override
	public final void run()
    {
        // Shows the same track info dialog as Audio527722$17, with only title and description
        // filled and every other field cleared.
        this$0.removeDialog(3);
        Audio527722.clearPendingTrackInfo(this$0);
        Audio527722.hideTrackInfoProgress(this$0);
        this$0.trackInfoTitle = val$audioItem.title;
        this$0.trackInfoArtist = "";
        this$0.trackInfoAlbum = "";
        this$0.trackInfoYear = "";
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = val$audioItem.description;
        Audio527722.refreshTrackInfoFields(this$0);
        this$0.showingTrackInfo = true;
        this$0.showDialog(2);
    }

    Audio527722$18( Audio527722 songlist, AudioItem audioitem)
    {
    	this$0 = songlist;
        val$audioItem = audioitem;
    }
}
