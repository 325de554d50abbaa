package com.JalraTec.SongsApp;

/**
 * Hands a stream's status lookup for the AudioItem given at construction to the screen.
 */
final class Audio527722$16
implements UrlMetadataTask.PlaylistListener
{

    
 final AudioItem val$audioItem;
 final Audio527722 this$0;

    @Override
	public final void onTrackInfo(TrackInfo2 trackinfo2)
    {
        this$0.insertPlaylistAfterCurrent(val$audioItem, trackinfo2);
    }
    
    Audio527722$16( Audio527722 songlist, AudioItem audioitem)
    {
    	this$0 = songlist;
        val$audioItem = audioitem;
    }
    
	@Override
	public final void onLoadError(String htmlFileName, int error) {
        // Only error codes -3 and -1 record the file name. Other codes are ignored.
        if(error == -3 || error == -1)
            this$0.lastBadHtml = htmlFileName;
	}
}
