/*
 * Holds banner placement constants and a check of the system animation setting for SlideBanner;
 * private constructors keep every holder uninstantiable.
 */
package com.mivorio.dev137436.app218323;

import android.app.Activity;
import android.provider.Settings;

/**
 * Placements and the animation switch used by SlideBanner.
 */
public final class Banners {

    private Banners() {
    }

    /** Edge of the view group a banner sits at; plain int constants compared with ==. */
    public static final class Position {
        public static final int TOP = 0;
        public static final int BOTTOM = 1;

        private Position() {
        }
    }

    public static final class Animations {

        private Animations() {
        }

        /**
         * False when the user turned animations off (animator duration scale 0 in the system
         * settings).
         */
        public static boolean isEnabled(Activity activity) {
            // An absent setting reads as 1, so animations count as enabled; any nonzero scale,
            // such as 0.5, also does.
            return Settings.Global.getFloat(activity.getContentResolver(), Settings.Global.ANIMATOR_DURATION_SCALE, 1f) != 0f;
        }
    }
}
