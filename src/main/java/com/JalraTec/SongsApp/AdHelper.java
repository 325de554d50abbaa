/*
 * Offers static ad hooks whose bodies are empty, so calling load or resume changes neither the
 * activity nor the layout and keeps no state.
 */
package com.JalraTec.SongsApp;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad service: no ad service is to be had here, so nothing is loaded or shown.
 */
public final class AdHelper {

    private AdHelper() {
    }

    /** Would load an ad into the layout, which may be null. */
    public static void load(Activity activity, LinearLayout layout) {
    }

    /** Would resume the ads after a restart. */
    public static void resume() {
    }
}
