/*
 * Forwards a stream status result to Audio527722.showTrackInfo, which posts the dialog work to the
 * activity's handler, and keeps the URL of a failed load in lastBadHtml.
 */
package com.JalraTec.SongsApp;

/**
 * Hands a stream's status lookup for the AudioItem given at construction to the screen.
 */
final class Audio527722_TrackLoadListener
implements UrlMetadataTask.StreamInfoListener
{

    
 final AudioItem item;
 final Audio527722 activity;

    @Override
	public final void onTrackInfo(StreamInfo streamInfo)
    {
        activity.showTrackInfo(item, streamInfo);
    }
    
    Audio527722_TrackLoadListener( Audio527722 outer, AudioItem audioItem)
    {
    	activity = outer;
        item = audioItem;
    }
    
	@Override
	public final void onLoadError(String url, int error) {
        // Only error codes -3 and -1 record the URL. Other codes are ignored.
        if(error == -3 || error == -1)
            activity.lastBadHtml = url;
	}
}
