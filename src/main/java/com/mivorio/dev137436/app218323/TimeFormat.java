/*
 * Turns a seconds count into display text; minutes never roll over into hours.
 */
package com.mivorio.dev137436.app218323;

import java.util.Locale;

public final class TimeFormat {

    private TimeFormat() {
    }

    /** Seconds as "m:ss" (125 gives "2:05"); negative values read as 0. */
    public static String format(int seconds) {
        if (seconds < 0) {
            seconds = 0;
        }
        // Locale.US keeps ASCII digits on any device locale; 3725 gives "62:05".
        return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
    }
}
