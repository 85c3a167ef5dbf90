/*
 * Reads values from a context's theme. Resource ids come from the theme's own attribute
 * resolution, and colours come from a one-entry styled-attribute array that is always recycled.
 * getThemedContext wraps a context in another theme so the same reads can target that theme
 * instead of the current one.
 */
package com.mivorio.dev137436.app218323;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;

/** Reads colours from the current theme or from a theme named by an attribute. */
public final class ThemeUtils {

    private ThemeUtils() {
    }

    /** The resource id the theme attribute points to, or 0 when the theme does not set it. */
    public static int resolveAttribute(Context context, int attr) {
        TypedValue value = new TypedValue();
        // Passing true follows references, so an attribute that points at another attribute
        // resolves down to a concrete resource.
        if (context.getTheme().resolveAttribute(attr, value, true)) {
            return value.resourceId;
        }
        return 0;
    }

    public static Context getThemedContext(Context context, int themeRes) {
        return new ContextThemeWrapper(context, themeRes);
    }

    /** The theme's primary text colour. */
    public static int getTextColor(Context context) {
        // The fallback is used only when the theme does not define textColorPrimary.
        return getColor(context, android.R.attr.textColorPrimary, 0xDF000000);
    }

    /** The theme's secondary text colour, or fallback when the theme has none. */
    public static int getSecondaryTextColor(Context context, int fallback) {
        return getColor(context, android.R.attr.textColorSecondary, fallback);
    }

    private static int getColor(Context context, int attr, int fallback) {
        TypedArray array = context.obtainStyledAttributes(new int[]{attr});
        // Recycling in finally returns the array even if getColor throws for a value it cannot
        // convert.
        try {
            return array.getColor(0, fallback);
        } finally {
            array.recycle();
        }
    }
}
