/*
 * Reads the player type by its enum name from a private preferences file; when nothing is stored,
 * STREAM is the default.
 */
package com.JalraTec.SongsApp;

import android.content.Context;

/** The player settings kept in the app's preferences. */
public final class PodcastPreferences {
    private static final String PREFS = "com.JalraTec.SongsApp.PodcastPreferences";

    private PodcastPreferences() {
    }

    public static PlayerType getPlayerType(Context context) {
        String name = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                .getString("PlayerType", PlayerType.STREAM.name());

        try {
            // A stored name that matches no constant falls back to STREAM instead of throwing.
            return PlayerType.valueOf(name);
        } catch (IllegalArgumentException e) {
            return PlayerType.STREAM;
        }
    }
}
