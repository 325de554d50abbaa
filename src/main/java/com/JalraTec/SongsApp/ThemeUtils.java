/*
 * Static helpers that read attributes from a context's theme: resource ids, colours, and a dimmed
 * colour for controls that are off. The colour helpers share resolveColor, which returns 0 for an
 * attribute the theme lacks, so 0 means unset to callers.
 */
package com.JalraTec.SongsApp;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;

/** Reads values from the current theme. */
public final class ThemeUtils {

    private ThemeUtils() {
    }

    /** The resource id an attribute points to, or 0 when the theme does not set it. */
    public static int resolveThemeValue(Context context, int attr) {
        TypedValue value = new TypedValue();

        // Passing true follows references, so an attribute that points to another attribute still
        // ends at a resource id.
        if (context.getTheme().resolveAttribute(attr, value, true)) {
            return value.resourceId;
        }

        return 0;
    }

    /** The context with the given style applied on top of its theme. */
    public static Context loadTheme(Context context, int style) {
        return new ContextThemeWrapper(context, style);
    }

    /** The theme's primary text colour, which stands out on the toolbar. */
    public static int contrastColor(Context context) {
        return resolveColor(context, android.R.attr.textColorPrimary);
    }

    /** A dimmer colour than the active one, for controls that are off. */
    public static int tintColor(Context context, int activeColor) {
        int secondary = resolveColor(context, android.R.attr.textColorSecondary);

        if (secondary != 0 && secondary != activeColor) {
            return secondary;
        }

        // Used when the theme has no secondary colour or it equals the active one: the RGB is kept
        // and alpha scaled to 55%, so opaque 0xFF2196F3 gets alpha 255*55/100 = 140 (0x8C), giving
        // 0x8C2196F3; a fully transparent colour stays transparent.
        return (activeColor & 0x00FFFFFF) | (((Color.alpha(activeColor) * 55) / 100) << 24);
    }

    /** The colour of a theme attribute, or 0 when it has none. */
    public static int resolveColor(Context context, int attr) {
        TypedArray a = context.obtainStyledAttributes(new int[] {attr});

        try {
            return a.getColor(0, 0);
        } finally {
            // Recycling in finally returns the TypedArray even when getColor throws.
            a.recycle();
        }
    }
}
