package com.JalraTec.SongsApp;

import android.widget.Toast;

final class Audio527722$19
    implements Runnable
{

    
 final Audio527722 this$0;

    @Override
	public final void run()
    {
        // Removes dialog 3 and shows the unable_to_get_track_info message instead.
        this$0.removeDialog(3);
        Toast.makeText(this$0, com.JalraTec.SongsApp.R.string.unable_to_get_track_info, 1).show();
    }

    Audio527722$19( Audio527722 songlist)
    {
    	this$0 = songlist;
    }
}
