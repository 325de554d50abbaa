/*
 * Reads the theme's colours through ThemeUtils and formats a colour as a hex name.
 */
package com.JalraTec.SongsApp;

import android.content.Context;

/** The theme's accent colour, and a readable name for a colour. */
public final class ColorUtils {

    private ColorUtils() {
    }

    /** The theme's accent colour, or its primary colour when there is no accent. */
    public static int accentColor(Context context) {
        int color = ThemeUtils.resolveColor(context, R.attr.colorAccent);
        // A result of 0 means the attribute gave no colour, so the primary colour is tried next.
        return color != 0 ? color : ThemeUtils.resolveColor(context, R.attr.colorPrimary);
    }

    /** The colour as #RRGGBB. */
    public static String colorName(Context context, int color) {
        // The alpha byte is masked off: 0xFF336699 becomes "#336699".
        return String.format("#%06X", color & 0xFFFFFF);
    }
}
