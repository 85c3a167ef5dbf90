/*
 * Answers theme lookups for an app with a single theme: the default index is fixed at 0 and every
 * index gets the same name.
 */
package com.mivorio.dev137436.app218323;

import android.content.Context;

/**
 * The app's colour themes. The app ships one theme (index 0, AppTheme), named after the app.
 */
public final class ThemeColors {

    private ThemeColors() {
    }

    public static int getDefaultIndex(Context context) {
        return 0;
    }

    /** The theme's display name: the app's label. */
    public static String getName(Context context, int index) {
        // The index is ignored, so any value, even an out-of-range one, yields the application
        // label.
        return String.valueOf(context.getApplicationInfo().loadLabel(context.getPackageManager()));
    }
}
